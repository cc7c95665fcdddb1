/*
 * Drives the assistance screens of TravelActivity under Robolectric and checks the rows, notices,
 * map markers and detail pages they show. Each test starts from a fresh process and a running
 * server in setUp. It then sets up a returning user, launches the activity and navigates by
 * clicking views, with Assist and TestSupport handling launching, row reading and waiting. Rows
 * read back as strings: a country name, its notice text, or an office as country and city then
 * type joined by a bar. A distance is appended to an office row once a fix is known.
 */
package ca.gc.dfatd.travel.android.assistance;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.utils.MapUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class OfficeListTest {

    /**
     * Expected notice row text. SearchTest uses it too, so a change here affects both classes.
     */
    static final String NOTICE = "Consular services are available in Mexico City and Cancún.";

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    @Test
    public void drawerItemListsOfficesByCountryWithTheirNoticeAndMarkers() throws Exception {
        Assist.returningUser(null);
        TravelActivity activity = Assist.launch().get();
        activity.findViewById(R.id.nav_assistance).performClick();
        // Rows are grouped by country in alphabetical order. Each country header is followed by
        // its notice (only Mexico has one here) and then its offices ordered by city.
        assertEquals(asList("Côte d'Ivoire", "Côte d'Ivoire, Abidjan|Embassy", "France", "France, Paris|Embassy",
                "Mexico", NOTICE, "Mexico, Cancún|Consulate", "Mexico, Mexico City|Embassy"), Assist.rowsOnceShown(activity));

        ListView list = activity.findViewById(R.id.location_list_view);
        list.setSelection(6);
        Assist.idle();
        // ListView keeps children only for visible rows, so the adapter position is turned into a
        // child index by subtracting the first visible position. The row at position 6 is expected
        // to hold the opening text view.
        TextView notice = list.getChildAt(6 - list.getFirstVisiblePosition()).findViewById(R.id.opening_text_content);
        notice.performClick();
        // The main looper is advanced one second so work the click posts with a delay runs before
        // the line limit is read. A limit above two lines means the notice expanded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(notice.getMaxLines() > 2);

        ViewGroup map = activity.findViewById(R.id.map_view);
        // There is one marker child for each listed office, four in all, in the list's order, so
        // the child at index 2 is Cancún's.
        assertEquals(4, map.getChildCount());
        map.getChildAt(2).performClick();
        // The info window for the tapped marker is appended as a fifth child, hence index 4.
        View window = map.getChildAt(4);
        assertEquals("Mexico, Cancún|Consulate", Assist.text(window));
        window.performClick();
        // Tapping the window opens the office's detail page, whose directions text names the city.
        assertTrue(Assist.page(activity) instanceof AssistanceDetailFragment2);
        assertTrue(Assist.text(activity.findViewById(R.id.directions)).contains("Cancún"));
    }

    @Test
    public void trackedCountriesOfficesAreListedAlone() throws Exception {
        Assist.returningUser(null);
        TravelActivity activity = Assist.launch().get();
        // Marking one country as tracked before opening the assistance page narrows the list to a
        // single header and its office.
        TravelDatabaseHelper.setCountrySelected(75, true);
        activity.findViewById(R.id.nav_assistance).performClick();
        assertEquals(asList("France", "France, Paris|Embassy"), Assist.rowsOnceShown(activity));
    }

    @Test
    public void nearestOfficeComesFirstOnceAFixIsStored() throws Exception {
        Assist.returningUser("ASSISTANCE");
        Assist.allowLocation();
        // The fix sits on the Cancún office, so its distance reads 0 km and Mexico's rows move to
        // the top: header at 0, notice at 1, Cancún at 2.
        TestSupport.feedFix(21.1619, -86.8515);
        ActivityController<TravelActivity> controller = Assist.launch();
        TravelActivity activity = controller.get();
        TestSupport.waitFor("Cancún first", () -> Assist.rows(activity).indexOf("Mexico, Cancún|Consulate|0 km") == 2);

        TestSupport.feedFix(48.8683, 2.3026);
        // The second fix must be stored before pause and resume, since resuming re-sorts from the
        // stored location. Paris then follows the France header at index 1.
        assertEquals(48.8683, MapUtils.getPreviousLocation(activity).latitude, 0.001);
        controller.pause().resume();
        TestSupport.waitFor("Paris first", () -> Assist.rows(activity).indexOf("France, Paris|Embassy|0 km") == 1);
    }

    @Test
    public void backFromAnOfficeTheListHasOneSearchPageAndOneBackHandler() throws Exception {
        Assist.returningUser("ASSISTANCE");
        TravelActivity activity = Assist.launch().get();
        Assist.rowsOnceShown(activity);
        ViewGroup extras = activity.findViewById(R.id.toolbar_extras);
        // The toolbar child count is taken before visiting an office, so the check after coming
        // back can show that no second copy of the search views was added.
        int views = extras.getChildCount();
        Assist.tapRow(activity, "France, Paris|Embassy");
        activity.onBackPressed();
        assertTrue(Assist.page(activity) instanceof AssistanceAbroadFragment);
        assertEquals(views, extras.getChildCount());
        // The list page must appear exactly once among the back handlers. Counting occurrences
        // catches the page being registered again when it returns.
        assertEquals(1, Collections.frequency(activity.backPressHandlers, Assist.page(activity)));
    }

    @Test
    public void offlineTheBundledOfficesShowUnderTheOfflineHeader() throws Exception {
        Assist.returningUser("ASSISTANCE");
        TestSupport.offline();
        TravelActivity activity = Robolectric.buildActivity(TravelActivity.class).setup().visible().get();
        assertTrue(Assist.rowsOnceShown(activity).contains("France, Paris|Embassy"));
        // While offline, the header row is visible and its settings button starts the system
        // settings screen, checked through the next started intent.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_layout).getVisibility());
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void officesAreReloadedAfterThreeDays() throws Exception {
        Assist.returningUser(null);
        TravelActivity activity = Assist.launch().get();
        // 2 × 86 400 000 ms is two days, under the three-day limit, so opening the page must leave
        // the stored time unchanged. The help-pages timestamp becoming nonzero is the sign that
        // loading has run.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        PreferenceHelper.setLastOfficeUpdate(activity, twoDaysAgo);
        activity.findViewById(R.id.nav_assistance).performClick();
        TestSupport.waitFor("help pages", () -> activity.getSharedPreferences("lastHtmlContentUpdate", 0).getLong("lastHtmlContentUpdate", 0) > 0);
        assertEquals(twoDaysAgo, PreferenceHelper.getLastOfficeUpdate(activity));

        // Four days exceeds the limit, so the offices reload and the stored time moves past the
        // value set here.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 86400000L;
        PreferenceHelper.setLastOfficeUpdate(activity, fourDaysAgo);
        activity.findViewById(R.id.nav_assistance).performClick();
        TestSupport.waitFor("reload", () -> PreferenceHelper.getLastOfficeUpdate(activity) > fourDaysAgo);
    }

    @Test
    public void pagesOpenForOneCountryOrOneOffice() throws Exception {
        Assist.returningUser(null);
        TravelActivity activity = Assist.launch().get();
        Bundle country = new Bundle();
        // A country code argument limits the list page to that country's header, notice and
        // offices.
        country.putString(AssistanceAbroadFragment.countryCodeKey, "MX");
        Assist.open(activity, AssistanceAbroadFragment.class, country);
        assertEquals(asList("Mexico", NOTICE, "Mexico, Cancún|Consulate", "Mexico, Mexico City|Embassy"), Assist.rowsOnceShown(activity));

        Bundle office = new Bundle();
        // An office argument opens its detail page directly. The first French office from the
        // database is passed as the parcelable.
        office.putParcelable(AssistanceDetailFragment2.OFFICE_ARG_KEY, TravelDatabaseHelper.getAssistanceOfficesByCountry("en", "FR").get(0));
        Assist.open(activity, AssistanceDetailFragment2.class, office);
        assertTrue(Assist.text(activity.findViewById(R.id.directions)).contains("1 Example Avenue"));
    }
}
