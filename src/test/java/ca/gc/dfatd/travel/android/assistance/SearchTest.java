/*
 * Exercises the assistance search page. It covers narrowing the list to one country, the dialog
 * for a country without offices, the All and Closest shortcuts, a country whose office lacks a
 * position, and the list of recent searches. Each test starts from a fresh process and server, and
 * tearDown clears a system property so it does not carry into the next test. The search and recent
 * lists read back as their rows joined by bars.
 */
package ca.gc.dfatd.travel.android.assistance;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    @Test
    public void searchLimitsTheListToACountryOrTellsItHasNoOffice() throws Exception {
        Assist.returningUser("ASSISTANCE");
        TravelActivity activity = Assist.launch().get();
        List<String> all = Assist.rowsOnceShown(activity);
        Assist.openSearch(activity).setQuery("mex", false);
        // Typing mex lists each matching office as its city, then its country.
        assertEquals("Cancún - Mexico|Mexico City - Mexico", Assist.text(Assist.onSearchPage(activity, R.id.list_search)));
        // Picking a result replaces the list with Mexico's header, notice and offices, and records
        // Mexico as a recent search.
        Assist.pick(activity, "mex", 1);
        assertEquals(asList("Mexico", OfficeListTest.NOTICE, "Mexico, Cancún|Consulate", "Mexico, Mexico City|Embassy"), Assist.rows(activity));
        assertEquals("Mexico", Assist.text(Assist.onSearchPage(activity, R.id.list_recent)));

        // Bhutan has no office, so picking it shows the no-embassy dialog instead of changing the
        // list.
        Assist.pick(activity, "bhu", 0);
        Fragment dialog = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NoEmbassyDialogFragment).findFirst().get();
        dialog.getView().findViewById(R.id.dismiss).performClick();
        Assist.idle();
        // The dialog counts as dismissed once the fragment is being removed or is already
        // detached, since either state can hold after the looper is idled.
        assertTrue(dialog.isRemoving() || !dialog.isAdded());

        Assist.openSearch(activity);
        Assist.onSearchPage(activity, R.id.all).performClick();
        // All brings back exactly the rows captured before the first search.
        assertEquals(all, Assist.rows(activity));
        Assist.openSearch(activity);
        Assist.onSearchPage(activity, R.id.closest).performClick();
        assertTrue(Assist.page(activity) instanceof AssistanceDetailFragment2);
        // Without a fix, Closest is expected to open Abidjan's detail page.
        assertTrue(Assist.text(activity.findViewById(R.id.directions)).contains("Abidjan"));
    }

    @After
    public void tearDown() {
        // System properties last for the whole JVM, so this one is cleared after every test.
        System.clearProperty("travel.data.dir");
    }

    @Test
    public void countryWhoseOnlyOfficeHasNoPositionIsListedWithLocationOn() throws Exception {
        // countries.json is served with Paris's coordinates replaced by empty strings, which
        // leaves France's only office with no position.
        TestSupport.serverData("countries.json", "\"lat\": \"48.8683\", \"lng\": \"2.3026\"", "\"lat\": \"\", \"lng\": \"\"");
        Assist.returningUser("ASSISTANCE");
        Assist.allowLocation();
        TestSupport.feedFix(21.1619, -86.8515);
        TravelActivity activity = Assist.launch().get();
        Assist.rowsOnceShown(activity);
        Assist.pick(activity, "paris", 0);
        List<String> rows = Assist.rows(activity);
        assertEquals("France", rows.get(0));
        // With a fix, the office row may end with a distance, hence the prefix check.
        assertTrue(rows.get(1).startsWith("France, Paris|Embassy"));
    }

    @Test
    public void recentSearchesKeepTheLastThreeNewestFirst() throws Exception {
        Assist.returningUser("ASSISTANCE");
        TravelActivity activity = Assist.launch().get();
        Assist.rowsOnceShown(activity);
        Assist.pick(activity, "mex", 0);
        Assist.pick(activity, "fra", 0);
        Assist.pick(activity, "ivoire", 0);
        Assist.pick(activity, "bhu", 0);
        Assist.openSearch(activity);
        // Four picks are made but only three are kept: Mexico, the oldest, has dropped out, and
        // the newest comes first.
        assertEquals("Bhutan|Côte d'Ivoire|France", Assist.text(Assist.onSearchPage(activity, R.id.list_recent)));
        // Picking France from the recent searches moves it to the front. The list is also stored
        // as country codes in the same order.
        Assist.<android.view.ViewGroup>onSearchPage(activity, R.id.list_recent).getChildAt(2).performClick();
        Assist.idle();
        assertEquals("France|Bhutan|Côte d'Ivoire", Assist.text(Assist.onSearchPage(activity, R.id.list_recent)));
        assertEquals("FR|BT|CI", PreferenceHelper.getPref(activity, "search", "searchRecent", String.class));
        assertEquals(asList("France", "France, Paris|Embassy"), Assist.rows(activity));
    }
}
