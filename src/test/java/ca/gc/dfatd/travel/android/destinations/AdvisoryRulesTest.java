/*
 * Tests the advisory and country-data rules below the screens. Parsing a server advisory into
 * sections, offices and a state. The read mark surviving a resave of the same publication and
 * clearing on a newer one. Accent and case folding in country search. A country lookup with no
 * column list. Loading the country list from the server, or from the bundled asset when offline.
 * Refusing to select a country the server has no advisory for. Each test starts a new process and
 * the stub server, and tearDown clears the travel.data.dir system property so no test sees
 * another's data directory.
 */
package ca.gc.dfatd.travel.android.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.CountryDataLoader;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryHelper;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.database.CountrySearchDatabase;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

/** The rules that jobs 6 to 12 rest on. */
@RunWith(RobolectricTestRunner.class)
public class AdvisoryRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        System.clearProperty("travel.data.dir");
    }

    /** An advisory body as the server sends it, published at the given Unix seconds. */
    private static FullAdvisory advisory(long published) throws Exception {
        // Single-quoted JSON as org.json accepts it: country 55 with state 3, one English office
        // whose lng is not a number, and an empty French part.
        return AdvisoryHelper.parseCountry(new JSONObject("{'data': {'country-id': 55, 'advisory-state': 3,"
                + " 'advisory-tab-change': {'code': 2}, 'date-published': {'timestamp': " + published + "},"
                + " 'eng': {'advisories': '<p>See <a href=\"#health\">Health</a>.</p>', 'offices-help-abroad': {'closing-text':"
                + " '<p>Call us.</p>', 'emergency-numbers': '<p>112</p>'}, 'offices': [{'city': 'Abidjan', 'lat': '5.3', 'lng': 'east',"
                + " 'has-passport-services': '1', 'note-1-title': 'Office hours', 'note-1-text': '8 to 4'}]}, 'fra': {}}}"));
    }

    @Test
    public void advisoryParsesIntoSectionsOfficesAndItsState() throws Exception {
        FullAdvisory parsed = advisory(1718000000);
        // lastUpdated equals fromUnixSeconds of the same number, so date-published.timestamp is
        // read as Unix seconds.
        assertEquals(TravelDatabaseHelper.fromUnixSeconds(1718000000), parsed.lastUpdated);
        assertEquals("<p>112</p>", parsed.helpAbroadEn.emergencyNumbers);
        AdvisoryOffice office = parsed.helpAbroadEn.offices.get(0);
        // The unreadable longitude becomes 0.0, the string '1' becomes true, and notes carries the
        // note's text without its title.
        assertEquals("Abidjan 5.3 0.0 true 8 to 4", office.cityName + " " + office.latitude + " " + office.longitude + " " + office.hasPassportServices + " " + office.notes);
        // An empty fra object leaves the French offices null rather than an empty list.
        assertNull(parsed.helpAbroadFr.offices);

        Context context = Flow.app();
        // The in-page #health link becomes a sectionData URL carrying the section, country id 55
        // and reload=true.
        assertTrue(AdvisoryHelper.buildSectionHtml(parsed, "advisories", context)
                .contains("<a href=\"file:///data/sectionData?section=health&countryId=55&reload=true\">Health</a>"));
        // A null advisory still yields a page, holding the no-information message.
        assertTrue(AdvisoryHelper.buildSectionHtml(null, "health", context).contains(context.getString(R.string.error_no_info)));
        assertEquals("<p>Call us.</p>", parsed.helpAbroadEn.closingText);

        AppUtils.getTravelApplication().advisoryRepository.saveAdvisory(parsed);
        // Only after saving can the state and tab code be read back by country id.
        assertTrue(AdvisoryHelper.isWarningState(55));
        assertEquals(1, AdvisoryHelper.getAdvisoryTabCode(55));
        // A country this test never saved gives -1.
        assertEquals(-1, AdvisoryHelper.getAdvisoryTabCode(75));
    }

    @Test
    public void advisoryStaysReadUntilANewerOneIsSaved() throws Exception {
        AdvisoryRepository repository = AppUtils.getTravelApplication().advisoryRepository;
        repository.saveAdvisory(advisory(1718000000));
        // A newly saved advisory starts unread.
        assertFalse(AdvisoryHelper.isAdvisoryRead(55));
        repository.markAdvisoryAsRead(repository.getAdvisory(55));
        assertTrue(AdvisoryHelper.isAdvisoryRead(55));

        // Saving again with the same published time keeps the read mark.
        repository.saveAdvisory(advisory(1718000000));
        assertFalse(TravelDatabaseHelper.getAdvisoryMessage(55).isUnread());
        // A later published time makes the advisory unread again.
        repository.saveAdvisory(advisory(1718100000));
        assertTrue(TravelDatabaseHelper.getAdvisoryMessage(55).isUnread());
    }

    @Test
    public void countrySearchFoldsAccentsOfTheQuery() throws Exception {
        // The app is launched first; the searches below read the country data it leaves in the
        // database.
        Flow.launch(() -> { });
        // A plain, an upper-case accented and a partial query with an apostrophe must all find the
        // same single row, so both case and accents of the query are folded.
        for (String query : new String[] {"cote", "CÔTE", "Côte d'"}) {
            List<String> found = TravelDatabaseHelper.searchCountries("en", query).stream().map(c -> c.name).collect(Collectors.toList());
            // The query is the assertion message, naming whichever input failed.
            assertEquals(query, Arrays.asList("Abidjan - Côte d'Ivoire"), found);
        }
    }

    @Test
    public void countryLookupWithoutColumnsGivesThemAll() throws Exception {
        Flow.launch(() -> { });
        // Null columns return every column, including the suggestion id and the country name
        // checked below.
        Cursor france = new CountrySearchDatabase(Flow.app()).getWord("75", null);
        assertEquals("75", france.getString(france.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
        assertTrue(france.getString(france.getColumnIndex(CountrySearchDatabase.KEY_COUNTRY_NAME)).endsWith("France"));
        france.close();
    }

    @Test
    public void countryListComesFromTheServerAndFromTheBundledAssetWhenOffline() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The server's Bhutan name is altered so data from the server can be told apart from the
        // bundled asset.
        TestSupport.serverData("countries.json", "\"name\": \"Bhutan\"", "\"name\": \"Bhutan (server)\"");
        new CountryDataLoader(activity, null).execute(new CountryDataLoader.LoadOptions(false));
        // The last-update time turns positive once the server list is stored.
        TestSupport.waitFor("server list", () -> PreferenceHelper.getLastDestinationUpdate(activity) > 0);
        assertEquals("Bhutan (server)", TravelDatabaseHelper.getCountryById(25).enName);

        // Offline, the loader falls back to the bundled asset, which brings back the plain name.
        Flow.online(false);
        new CountryDataLoader(activity, null).execute(new CountryDataLoader.LoadOptions(false));
        TestSupport.waitFor("bundled list", () -> TravelDatabaseHelper.getCountryById(25).enName.equals("Bhutan"));
        // Both sources hold the same four countries.
        assertEquals(4, TravelDatabaseHelper.countCountries());
    }

    @Test
    public void countryWithoutAnAdvisoryOnTheServerIsNotSelected() throws Exception {
        TravelActivity activity = Flow.launch(() -> {
            // The list is marked as just updated and country 999 is added, which the stub server
            // has no advisory for.
            PreferenceHelper.setLastDestinationUpdate(Flow.app(), new Date().getTime());
            List<Country> countries = TravelDatabaseHelper.getAllCountries();
            countries.add(new Country(999, "ZZ", "Atlantis", "Atlantide", new Date(), "", ""));
            TravelDatabaseHelper.replaceCountries(countries);
        }).get();
        activity.findViewById(R.id.add_country_fab).performClick();
        ListView list = Flow.waitForPage(activity, SelectCountryFragment.class).getView().findViewById(R.id.listView1);
        Flow.row(list, "Atlantis").performClick();
        // Tapping that country brings up the unavailable dialog.
        TestSupport.waitFor("unavailable", SystemUnavailableDialog::isShowing);
        // A failed advisory download leaves the row unchecked, stores no advisory and selects
        // nothing.
        assertFalse(Flow.row(list, "Atlantis").isChecked());
        assertNull(TravelDatabaseHelper.getAdvisoryMessage(999));
        assertEquals(Arrays.asList(), TravelDatabaseHelper.getSelectedCountryIds());
    }
}
