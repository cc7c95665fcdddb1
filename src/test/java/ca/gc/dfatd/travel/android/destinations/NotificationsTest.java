/*
 * Robolectric tests of push registration and push messages: each test starts a fresh process state
 * and the TravelDataServer, launches the app through Flow, then checks what the server registered,
 * which notification appears and where tapping it leads. A push is delivered by building
 * FirebaseMessageHandler and calling onMessageReceived directly, and the resulting notification is
 * read from the shadow NotificationManager. A tap is played by starting SplashScreen with the
 * notification's saved intent, then building TravelActivity from the intent the splash screen
 * starts next. Country ids are those of the bundled data: 55 for Côte d'Ivoire, 75 for France and
 * 140 for Mexico.
 */
package ca.gc.dfatd.travel.android.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.RemoteMessage;

import ca.gc.dfatd.travel.android.SplashScreen;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.gcm.FirebaseMessageHandler;
import ca.gc.dfatd.travel.android.utils.GcmRegistration;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import stubs.server.TravelDataServer;

/** Jobs 13 and 14: device registration and push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class NotificationsTest {

    /**
     * Name of the preference file in which the app keeps its registration id and app version.
     */
    private static final String USER_INFO = "ca.gc.dfatd.travel.android.userinfo.prefs";

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    @Test
    public void startRegistersTheTrackedCountriesAndUnsubscribesTheOldId() throws Exception {
        Context app = Flow.app();
        TravelActivity activity = Flow.launch(() -> {
            // France, id 75, is tracked before the main screen opens, so the first registration
            // must carry it.
            TravelDatabaseHelper.setCountrySelected(75, true);
            // an id stored by an older version of the app
            app.getSharedPreferences(USER_INFO, 0).edit().putString("gcmRegId", "old-device").putInt("appVersion", 0).commit();
        }).get();
        // The expected token is fetched from InstanceID with the app's project number; the id the
        // app stores must become equal to it.
        String token = InstanceID.getInstance(app).getToken(app.getString(ca.gc.dfatd.travel.android.R.string.project_number), "GCM");
        TestSupport.waitFor("new id", () -> token.equals(PreferenceHelper.getGcmRegId(activity)));
        assertEquals(Arrays.asList(75), TravelDataServer.registeredCountries(token));
        // An empty list for the old id shows that the server no longer holds any country for it.
        assertEquals(Collections.emptyList(), TravelDataServer.registeredCountries("old-device"));
    }

    @Test
    public void refusedRegistrationStoresNoIdAndIsRetriedOnResume() throws Exception {
        Context app = Flow.app();
        ActivityController<TravelActivity> controller = Flow.launch(() -> {
            // a tracked country that the server does not know makes it refuse the registration
            List<Country> countries = TravelDatabaseHelper.getAllCountries();
            Country unknown = new Country(999, "ZZ", "Atlantis", "Atlantide", new Date(), "", "");
            unknown.isSelected = true;
            countries.add(unknown);
            // replaceCountries is given every bundled country plus the new one, so the table keeps
            // its four countries and gains id 999 as tracked.
            TravelDatabaseHelper.replaceCountries(countries);
        });
        // The activity's messagingManager field is read by reflection so that its registering flag
        // can be watched.
        GcmRegistration registration = ReflectionHelpers.getField(controller.get(), "messagingManager");
        // registering dropping back to false marks the end of the refused attempt, after which no
        // id may be stored.
        TestSupport.waitFor("refusal", () -> !registration.registering);
        assertNull(PreferenceHelper.getGcmRegId(app));

        // Untracking 999 removes the cause of the refusal; pause then resume makes the activity
        // try again.
        TravelDatabaseHelper.setCountrySelected(999, false);
        controller.pause().resume();
        TestSupport.waitFor("registration", () -> PreferenceHelper.getGcmRegId(app) != null);
        // The retry succeeds with no tracked country, so the server lists none for the new id.
        assertEquals(Collections.emptyList(), TravelDataServer.registeredCountries(PreferenceHelper.getGcmRegId(app)));
    }

    @Test
    public void pushRefreshesTheAdvisoryAndItsNotificationOpensTheAdvisoryPageOfItsOwnCountry() throws Exception {
        ActivityController<TravelActivity> running = Flow.launch(() -> { });
        TestSupport.waitFor("registration", () -> PreferenceHelper.getGcmRegId(running.get()) != null);
        Flow.track(running.get(), "France", "Mexico");
        // The first activity is destroyed so that the push arrives while no screen of the app is
        // running.
        running.pause().stop().destroy();

        // France's stored time is set to epoch 0, so the refresh shows up as a change to
        // 1717236000.
        TravelDatabaseHelper.setCountryUpdateDate(75, new Date(0));
        // The body ends with the pair FR1717236000, which the handler uses to refresh France.
        Notification notification = push("Travel advisory France", "FRThe advisory changed     FR1717236000");
        assertEquals("GoCTravel", notification.getChannelId());
        TestSupport.waitFor("refreshed France", () -> updated(75) == 1717236000L);

        ActivityController<TravelActivity> opened = Robolectric.buildActivity(TravelActivity.class, tap(notification)).setup();
        TravelActivity activity = opened.get();
        // The tap opens the advisories section of France's advisory page.
        assertEquals("advisories", Flow.waitForPage(activity, AdvisoryDetailFragment.class).getArguments().getString(AdvisoryDetailFragment.KEY_KEY));
        assertEquals(75, Flow.page(activity).getArguments().getInt(AdvisoryDetailFragment.COUNTRY_ID_KEY));
        // Back from the advisory page leads to France's country page, so the tap builds that page
        // beneath the advisory.
        activity.onBackPressed();
        assertEquals(75, Flow.waitForPage(activity, DestinationDetailFragment.class).getArguments().getInt(DestinationDetailFragment.KEY_COUNTRY_ID));
        // coming back to the app keeps the page the user went to
        opened.pause().stop().restart().start().resume();
        Flow.waitForPage(activity, DestinationDetailFragment.class);

        // a later notification, tapped while the app runs, opens its own country
        Notification later = push("Travel advisory Mexico", "MXThe advisory changed     MX1716800000");
        Intent intent = tap(later);
        // The tapped intent goes to the running activity through newIntent, which must then switch
        // to Mexico, id 140.
        opened.pause().stop().newIntent(intent).restart().start().resume();
        TestSupport.waitFor("Mexico", () -> Flow.page(activity) instanceof AdvisoryDetailFragment
                && Flow.page(activity).getArguments().getInt(AdvisoryDetailFragment.COUNTRY_ID_KEY) == 140);
    }

    @Test
    public void missedUpdatesNotificationOpensTheDefaultPage() throws Exception {
        TravelActivity running = Flow.launch();
        // A push whose title is the gcm_message_deleted string takes the missed-updates path, and
        // tapping it opens DestinationsFragment.
        Notification missed = push(running.getString(ca.gc.dfatd.travel.android.R.string.gcm_message_deleted), "Some updates");
        TravelActivity opened = Robolectric.buildActivity(TravelActivity.class, tap(missed)).setup().get();
        Flow.waitForPage(opened, DestinationsFragment.class);
    }

    /** What the host does with a data message: hands it to the messaging service. */
    private static Notification push(String title, String body) {
        // create runs the service's onCreate, so the handler is set up before a message reaches
        // it.
        FirebaseMessageHandler service = Robolectric.buildService(FirebaseMessageHandler.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", title).addData("body", body).build());
        NotificationManager manager = (NotificationManager) Flow.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both tests read the notification under id 8689, so a later push with that id replaces
        // the earlier one in the manager.
        return shadowOf(manager).getNotification(8689);
    }

    /** The notification's intent started: SplashScreen, which passes its country on to TravelActivity. */
    private static Intent tap(Notification notification) {
        // getSavedIntent gives the intent wrapped in the PendingIntent; it is started by hand,
        // since nothing sends the PendingIntent here.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        // The returned intent is what SplashScreen started, which carries the country on to
        // TravelActivity.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void pushRefreshesTheNamedCountryAndTheTrackedOnesWithANewerTimestamp() throws Exception {
        TravelActivity activity = Flow.launch();
        Flow.track(activity, "Côte d'Ivoire", "France", "Mexico");
        // All three tracked countries get the stored time 1000, so each refresh shows up as a
        // change.
        for (int countryId : new int[] {55, 75, 140}) {
            TravelDatabaseHelper.setCountryUpdateDate(countryId, TravelDatabaseHelper.fromUnixSeconds(1000));
        }
        // France is named; Mexico's time is newer than the stored one, Côte d'Ivoire's is not
        push("Travel advisory France", "FRThe advisory changed     FR1717236000MX1716800000CI900");
        TestSupport.waitFor("France and Mexico", () -> updated(75) == 1717236000L && updated(140) == 1716800000L);
        // CI900 is older than the stored 1000, so Côte d'Ivoire keeps its time.
        assertEquals(1000L, updated(55));

        // A missed-updates push refreshes every tracked country from the server, which here gives
        // Côte d'Ivoire 1718000000.
        push(activity.getString(ca.gc.dfatd.travel.android.R.string.gcm_message_deleted), "XX");
        TestSupport.waitFor("all tracked countries", () -> updated(55) == 1718000000L);
    }

    private static long updated(int countryId) {
        // Times are compared as Unix seconds converted from the stored lastUpdatedTime.
        return TravelDatabaseHelper.toUnixSeconds(TravelDatabaseHelper.getCountryById(countryId).lastUpdatedTime);
    }

    @Test
    public void pushBodyListsTwoLetterCodesWithTheirTimesAndThePt20Region() {
        // The method is called by reflection, with StringBuffer given as its parameter type so
        // that the lookup matches its signature.
        Map<String, String> updates = ReflectionHelpers.callStaticMethod(FirebaseMessageHandler.class, "parseCountryUpdates",
                ClassParameter.from(StringBuffer.class, new StringBuffer("FR1717400000PT-201716900000MX1716900000X9CI1718000000")));
        // Each code is followed by ten digits and PT-20 is kept whole; nothing from X9 on is kept,
        // so the CI pair after it is lost too.
        assertEquals(Map.of("FR", "1717400000", "PT-20", "1716900000", "MX", "1716900000"), updates);
    }
}
