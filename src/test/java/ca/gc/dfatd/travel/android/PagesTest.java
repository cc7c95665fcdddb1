/*
 * Checks the pages opened by name through fragmentDefault (PASSPORT, ROCA and CRISIS) and the
 * social message activity. startOn writes the page name into keyValueStore before startMain, so
 * the main screen opens on that page. The passport reminder is checked in two ways. First as an
 * ACTION_INSERT intent. Then as direct writes into CalendarStore, a provider kept in memory and
 * registered under the calendar authority, which records each insert and can be told to refuse
 * them.
 */
package ca.gc.dfatd.travel.android;

import static ca.gc.dfatd.travel.android.ShellSupport.click;
import static ca.gc.dfatd.travel.android.ShellSupport.page;
import static ca.gc.dfatd.travel.android.ShellSupport.press;
import static ca.gc.dfatd.travel.android.ShellSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ca.gc.dfatd.travel.android.crisis.CrisisFragment;
import ca.gc.dfatd.travel.android.passport.PassportDateFragment;
import ca.gc.dfatd.travel.android.roca.RocaFragment;
import ca.gc.dfatd.travel.android.socialmedia.TwitterActivity;

/** Jobs 24 to 26: the registered pages PASSPORT, ROCA and CRISIS, and the social message screen. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /** The device's calendar, as far as the reminder writes to it. */
    public static final class CalendarStore extends ContentProvider {
        /**
         * Every accepted insert in call order; the reminder test expects the event first and its
         * reminder second.
         */
        final List<ContentValues> inserted = new ArrayList<>();
        /**
         * When true, insert returns null and records nothing, as a calendar that refuses the
         * write.
         */
        boolean refuses;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuses) {
                return null;
            }
            inserted.add(values);
            // The returned id is the insert count after adding, counted from 1, so the first event
            // gets id 1; the reminder check relies on this.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // An empty cursor with the asked-for columns, so every query finds no rows.
            return new MatrixCursor(columns);
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
        ShellSupport.returningUser(true);
    }

    /**
     * The name must be stored before startMain, since the main screen picks its first page as it
     * starts.
     */
    private static TravelActivity startOn(String page) {
        ((TravelApplication) ShellSupport.app()).keyValueStore.put("fragmentDefault", page);
        return startMain().get();
    }

    /**
     * Compares only the local calendar date in 2027, not the time of day. month is zero-based, as
     * in Calendar.
     */
    private static void assertDay(int month, int day, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        assertEquals(2027, calendar.get(Calendar.YEAR));
        assertEquals(month, calendar.get(Calendar.MONTH));
        assertEquals(day, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void passportReminderIsForThePickedDate() {
        TravelActivity main = startOn("PASSPORT");
        assertTrue(page(main) instanceof PassportDateFragment);
        click(main, R.id.txtWhen);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, Calendar.MAY; button1 confirms the pick, and the
        // field then shows it as "Thu, May 20, 2027".
        picker.updateDate(2027, Calendar.MAY, 20);
        press(picker, android.R.id.button1);
        assertEquals("Thu, May 20, 2027", ((TextView) main.findViewById(R.id.txtWhen)).getText().toString());

        click(main, R.id.createButtonIntent);
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Events.CONTENT_URI, insert.getData());
        // The intent's event spans one month: it starts April 20 and ends on the picked May 20, in
        // UTC.
        assertDay(Calendar.APRIL, 20, insert.getLongExtra(Events.DTSTART, 0));
        assertDay(Calendar.MAY, 20, insert.getLongExtra(Events.DTEND, 0));
        assertEquals("UTC", insert.getStringExtra(Events.EVENT_TIMEZONE));

        // Registered before the content-resolver button is tapped, so its writes land in this
        // provider.
        CalendarStore calendar = Robolectric.setupContentProvider(CalendarStore.class, CalendarContract.AUTHORITY);
        click(main, R.id.createButtonContentResolver);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_CALENDAR), List.of(asked.requestedPermissions));
        // Answering the WRITE_CALENDAR request with denied must write nothing and leave the
        // passport page in place.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(calendar.inserted.isEmpty());
        assertTrue(page(main) instanceof PassportDateFragment);

        // Once the permission is granted, the same button writes the event and its reminder
        // directly.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        click(main, R.id.createButtonContentResolver);
        ContentValues event = calendar.inserted.get(0);
        assertEquals("Renew Passport", event.getAsString(Events.TITLE));
        assertDay(Calendar.MAY, 20, event.getAsLong(Events.DTEND));
        assertEquals("UTC", event.getAsString(Events.EVENT_TIMEZONE));
        ContentValues reminder = calendar.inserted.get(1);
        // EVENT_ID 1 is the id CalendarStore returned for the event insert, so the reminder is
        // tied to that event.
        assertEquals(1L, (long) reminder.getAsLong(Reminders.EVENT_ID));
        // The reminder is 30 days before the event, in minutes: 30 * 24 * 60 = 43200.
        assertEquals(30 * 24 * 60, (int) reminder.getAsInteger(Reminders.MINUTES));
    }

    @Test
    public void passportReminderThatTheCalendarRefusesLeavesThePageOpen() {
        TravelActivity main = startOn("PASSPORT");
        CalendarStore calendar = Robolectric.setupContentProvider(CalendarStore.class, CalendarContract.AUTHORITY);
        // With refuses set, insert returns null; the page must stay open with nothing recorded.
        calendar.refuses = true;
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        click(main, R.id.createButtonContentResolver);
        assertTrue(calendar.inserted.isEmpty());
        assertTrue(page(main) instanceof PassportDateFragment);
    }

    @Test
    public void rocaAndCrisisPagesOpenByTheirNamesInTheUsersLanguage() {
        TravelActivity main = startOn("ROCA");
        assertTrue(page(main) instanceof RocaFragment);
        assertEquals("Registration of travellers abroad", main.getSupportActionBar().getTitle());
        assertTrue(shown(main).contains("Register before you leave"));

        main = startOn("CRISIS");
        assertTrue(page(main) instanceof CrisisFragment);
        assertEquals("Crisis", main.getSupportActionBar().getTitle());
        assertTrue(shown(main).contains("The emergency line is open 24 hours a day"));

        // setQualifiers("fr") switches resources to French for activities started after it, so
        // titles and page text come from the French strings.
        RuntimeEnvironment.setQualifiers("fr");
        main = startOn("ROCA");
        assertEquals("Inscription des voyageurs à l'étranger", main.getSupportActionBar().getTitle());
        assertTrue(shown(main).contains("Inscrivez-vous avant votre départ"));
        main = startOn("CRISIS");
        assertEquals("Crise", main.getSupportActionBar().getTitle());
        assertTrue(shown(main).contains("La ligne d'urgence est ouverte 24 heures sur 24"));
    }

    /** The page that the screen's WebView was last given. */
    private static String shown(TravelActivity main) {
        // Reads the data of the last loadDataWithBaseURL call, since these pages are handed to the
        // WebView as text and not loaded from a URL.
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void socialMessageShowsItsTextAndHomeOpensTheMainScreen() {
        Intent message = new Intent(ShellSupport.app(), TwitterActivity.class)
                .putExtra("title", "Travel advice changed").putExtra("message", "Read the new advice for France.");
        TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, message).setup().get();
        assertEquals("Travel advice changed", ((TextView) twitter.findViewById(R.id.title)).getText().toString());
        assertEquals("Read the new advice for France.", ((TextView) twitter.findViewById(R.id.message)).getText().toString());

        Toolbar toolbar = (Toolbar) twitter.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        // performIdentifierAction runs the home item as a tap would and returns true when it was
        // handled; the started intent must then be for TravelActivity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_home, 0));
        ShellSupport.next(twitter, TravelActivity.class);
    }
}
