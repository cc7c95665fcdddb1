/*
 * Drives the My destinations screens of TravelActivity against the stub TravelDataServer. It
 * covers the intro that loads the server's country list and the selection list, whose switches
 * download each advisory and its images. It also covers the button that saves and registers the
 * selection, the search suggestion that reopens the selection at a country, and the
 * tracked-country pager with card and list views sorted per tab. Last is the detail page: its
 * eight sections, unread marks, reload on open and the handling of links inside a section. Flow
 * launches the app, tracks countries and opens pages; rows reads one value per laid-out child, so
 * the checks rely on the tall h900dp configuration fitting every row.
 */
package ca.gc.dfatd.travel.android.destinations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.assistance.AssistanceAbroadFragment;
import ca.gc.dfatd.travel.android.assistance.AssistanceDetailFragment2;
import ca.gc.dfatd.travel.android.assistance.AssistanceOffice;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryHelper;
import ca.gc.dfatd.travel.android.utils.database.CountrySearchProvider;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.ImageType;
import stubs.server.TravelDataServer;

/** Jobs 6 to 12: My destinations, reached from the default page of TravelActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class DestinationsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    @Test
    public void introLoadsTheServersCountryListAndOpensTheSelection() throws Exception {
        TravelActivity activity = Flow.launch();
        // With nothing tracked the first page is the intro.
        assertTrue(Flow.myDestinations(activity) instanceof SelectCountryInfoFragment);
        TestSupport.waitFor("server list", () -> PreferenceHelper.getLastDestinationUpdate(activity) > 0);
        // The server's list holds four countries.
        assertEquals(4, TravelDatabaseHelper.getAllCountries().size());

        activity.findViewById(R.id.add_country_fab).performClick();
        ListView list = Flow.waitForPage(activity, SelectCountryFragment.class).getView().findViewById(R.id.listView1);
        assertEquals("Côte d'Ivoire", Flow.row(list, "Côte d'Ivoire").getText().toString());
        // The list holds two rows besides the four countries.
        assertEquals(4 + 2, list.getCount());
    }

    @Test
    public void switchesLoadEachCountryAndTheButtonRegistersAndSavesTheSelection() throws Exception {
        TravelActivity activity = Flow.launch();
        activity.findViewById(R.id.add_country_fab).performClick();
        SelectCountryFragment select = Flow.waitForPage(activity, SelectCountryFragment.class);
        ListView list = select.getView().findViewById(R.id.listView1);
        // Offline, the tap on Bhutan can't download its advisory, so the switch stays off.
        Flow.online(false);
        Flow.row(list, "Bhutan").performClick();
        assertFalse(Flow.row(list, "Bhutan").isChecked());
        // Back online before the next taps, which must succeed.
        Flow.online(true);

        Flow.row(list, "France").performClick();
        Flow.row(list, "Mexico").performClick();
        // Waits until Mexico's advisory and flag image are stored.
        TestSupport.waitFor("advisory and images", () -> TravelDatabaseHelper.getAdvisoryMessage(140) != null
                && TravelDatabaseHelper.getCountryImage(140, ImageType.FLAG) != null);
        // Switching rows downloads data but selects nothing until the button is pressed.
        assertEquals(0, TravelDatabaseHelper.countSelectedCountries());
        // The button saves the selection and replaces the page with the tracked-country pager.
        select.getView().findViewById(R.id.fab).performClick();
        assertTrue(Flow.myDestinations(activity) instanceof CountryListFragment2);
        assertEquals(Arrays.asList(75, 140), TravelDatabaseHelper.getSelectedCountryIds());
        String device = PreferenceHelper.getGcmRegId(activity);
        // The stub server holds the same ids registered under this device's id.
        assertEquals(Arrays.asList(75, 140), TravelDataServer.registeredCountries(device));

        // Tracking Mexico again turns it off.
        Flow.track(activity, "Mexico");
        // Turning it off removes Mexico from the saved selection, the server registration, the
        // stored advisory and the landmark image, and leaves France's advisory in place.
        assertEquals(Arrays.asList(75), TravelDatabaseHelper.getSelectedCountryIds());
        assertEquals(Arrays.asList(75), TravelDataServer.registeredCountries(device));
        assertNull(TravelDatabaseHelper.getAdvisoryMessage(140));
        assertNull(TravelDatabaseHelper.getCountryImage(140, ImageType.LANDMARK));
        assertNotNull(TravelDatabaseHelper.getAdvisoryMessage(75));
    }

    @Test
    public void searchSuggestionOpensTheSelectionAtThatCountryKeepingWhatWasSwitched() throws Exception {
        ActivityController<TravelActivity> controller = Flow.launch(() -> { });
        TravelActivity activity = controller.get();
        activity.findViewById(R.id.add_country_fab).performClick();
        SelectCountryFragment select = Flow.waitForPage(activity, SelectCountryFragment.class);
        Flow.row((ListView) select.getView().findViewById(R.id.listView1), "France").performClick();

        // The host's part: what SearchView asks the provider that searchable.xml names, and the
        // VIEW intent it sends for the chosen suggestion.
        Cursor suggestions = activity.getContentResolver().query(Uri.parse("content://" + CountrySearchProvider.AUTHORITY
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/cote"), null, " ?", new String[] {"cote"}, null);
        // Suggestion text 2 combines city and country; its intent data id is the one sent in the
        // VIEW intent below.
        assertEquals("Abidjan - Côte d'Ivoire", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        String countryId = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        suggestions.close();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The private listener is reached by reflection so the tap goes through the app's own
        // suggestion handler.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search_country).getActionView();
        ((SearchView.OnSuggestionListener) ReflectionHelpers.getField(search, "mOnSuggestionListener")).onSuggestionClick(0);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://" + CountrySearchProvider.AUTHORITY + "/country/" + countryId)));

        // The new page must be a different fragment from the old selection, with its view created.
        TestSupport.waitFor("new selection page", () -> Flow.page(activity) != select && Flow.page(activity).getView() != null);
        SelectCountryFragment opened = (SelectCountryFragment) Flow.page(activity);
        // The page opens at id 55, the country from the suggestion.
        assertEquals(55, opened.getArguments().getInt(SelectCountryFragment.selectedIdKey));
        // France, switched on before the search, stays checked on the new page.
        assertTrue(Flow.row((ListView) opened.getView().findViewById(R.id.listView1), "France").isChecked());
    }

    @Test
    public void myDestinationsSortsByTabFlipsOnTheSameTabAndShowsCardsOrList() throws Exception {
        TravelActivity activity = Flow.launch();
        Flow.track(activity, "Bhutan", "Côte d'Ivoire", "France");
        CountryListFragment2 pager = (CountryListFragment2) Flow.myDestinations(activity);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) pager.getView().findViewById(R.id.sliding_tabs)).getChildAt(0);
        ViewGroup cards = Flow.tab(pager, 0).getView().findViewById(R.id.my_recycler_view);
        // The first tab's initial order is alphabetical.
        assertEquals(Arrays.asList("Bhutan", "Côte d'Ivoire", "France"), rows(cards, R.id.info_text, v -> ((TextView) v).getText().toString()));
        // The landmark photos come from the database; Bhutan has none and keeps the generic image.
        TestSupport.waitFor("photos", () -> rows(cards, R.id.image, Flow::imageWidth).equals(Arrays.asList(64, 96, 96)));
        // Only the second card shows the alert; all three show their advisory state.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), rows(cards, R.id.alert, View::getVisibility));
        assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), rows(cards, R.id.advisory_state, View::getVisibility));

        // Tapping the tab that is already selected reverses its order.
        tabs.getChildAt(0).performClick();
        assertEquals(Arrays.asList("France", "Côte d'Ivoire", "Bhutan"), rows(Flow.tab(pager, 0).getView().findViewById(R.id.my_recycler_view), R.id.info_text, v -> ((TextView) v).getText().toString()));
        // The second tab sorts by another key, putting Côte d'Ivoire first.
        tabs.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Côte d'Ivoire", "France", "Bhutan"), rows(Flow.tab(pager, 1).getView().findViewById(R.id.my_recycler_view), R.id.info_text, v -> ((TextView) v).getText().toString()));

        // The menu switches to the list view, which keeps the first tab's reversed order.
        Flow.menu(activity, R.id.action_show_list);
        ListView list = Flow.tab(pager, 0).getView().findViewById(R.id.listView1);
        assertEquals(Arrays.asList("France", "Côte d'Ivoire", "Bhutan"), rows(list, R.id.info_text, v -> ((TextView) v).getText().toString()));
        // Each flag is polled until it is 60 wide, as images load asynchronously.
        TestSupport.waitFor("flags", () -> rows(list, R.id.ivIcon, Flow::imageWidth).equals(Arrays.asList(60, 60, 60)));
        int red = ContextCompat.getColor(activity, R.color.advisory_unread);
        // Only Côte d'Ivoire's name is in the unread colour, matching its exclamation mark below.
        assertEquals(Arrays.asList(false, true, false), rows(list, R.id.info_text, v -> ((TextView) v).getCurrentTextColor() == red));
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), rows(list, R.id.ivExclamation, View::getVisibility));
    }

    @Test
    public void listHasASpacerAboveAndBelowTheRowsAndATapOnOneOpensNothing() throws Exception {
        TravelActivity activity = Flow.launch();
        Flow.track(activity, "Bhutan", "France");
        CountryListFragment2 pager = (CountryListFragment2) Flow.myDestinations(activity);
        Flow.menu(activity, R.id.action_show_list);
        ListView list = Flow.tab(pager, 0).getView().findViewById(R.id.listView1);
        // Two rows plus a spacer above and below, and the first and last children are distinct
        // views.
        assertEquals(2 + 2, list.getChildCount());
        assertNotSame(list.getChildAt(0), list.getChildAt(3));
        Flow.tap(list, 0);
        // The main looper is idled for a second so any navigation a tap triggers has run before
        // the page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tapping the top spacer leaves the My destinations page in place.
        assertTrue(Flow.page(activity) instanceof DestinationsFragment);
        Flow.tap(list, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Tapping the first real row opens Bhutan's detail, id 25.
        assertEquals(25, Flow.waitForPage(activity, DestinationDetailFragment.class).getArguments().getInt(DestinationDetailFragment.KEY_COUNTRY_ID));
    }

    /** One value per row of a list, from the view with the given id. */
    private static <T> List<T> rows(ViewGroup list, int id, Function<View, T> value) {
        // Children without the view, such as spacers, are skipped, so the list has one value per
        // real row.
        List<T> values = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                values.add(value.apply(view));
            }
        }
        return values;
    }

    @Test
    public void detailShowsTheEightSectionsTheUnreadMarkAndTheStateAndReloadsOnOpen() throws Exception {
        TravelActivity activity = Flow.launch();
        Flow.track(activity, "Côte d'Ivoire", "France");
        // France's stored advisory is an older one, already read
        AdvisoryRepository repository = AppUtils.getTravelApplication().advisoryRepository;
        // France's stored advisory is resaved with an older timestamp and marked read, so opening
        // it later must fetch the server's newer one; the replace relies on the stored text
        // holding that exact timestamp.
        repository.saveAdvisory(AdvisoryHelper.parseCountry(new JSONObject(TravelDatabaseHelper.getAdvisoryMessage(75).fullText.replace("1717236000", "1700000000"))));
        repository.markAdvisoryAsRead(repository.getAdvisory(75));
        // The first tracked country, Côte d'Ivoire, opens without a reload changing it.
        DestinationDetailFragment detail = Flow.openDetail(activity, 0);
        ListView sections = detail.getView().findViewById(R.id.listView1);
        TextView bar = detail.getView().findViewById(R.id.notification_bar);
        // The landmark photo in the first child is polled until it is 96 wide.
        TestSupport.waitFor("landmark photo", () -> Flow.imageWidth(sections.getChildAt(0)) == 96);
        assertEquals(Arrays.asList("Risk level", "Safety and security", "Entry and exit requirements", "Health",
                "Laws and culture", "Natural disasters and climate", "Offices and help abroad", "Emergency numbers"), Flow.sections(sections, false));
        // Sections(true) lists the sections marked as changed; here only one.
        assertEquals(Arrays.asList("Safety and security"), Flow.sections(sections, true));
        assertEquals("Last updated: Jun 10 2024", bar.getText().toString());
        // The bar takes the unread colour because this advisory hasn't been read.
        assertEquals(ContextCompat.getColor(activity, R.color.advisory_unread), ((ColorDrawable) bar.getBackground()).getColor());

        // the reload on open brings the server's newer one
        activity.onBackPressed();
        // France opens from its older read copy, and the reload on open brings the server's newer
        // one.
        DestinationDetailFragment france = Flow.openDetail(activity, 1);
        TextView franceBar = france.getView().findViewById(R.id.notification_bar);
        TestSupport.waitFor("newer advisory", () -> franceBar.getText().toString().equals("Last updated: Jun 01 2024"));
        // The newer copy marks its changed section again.
        assertEquals(Arrays.asList("Safety and security"), Flow.sections((ListView) france.getView().findViewById(R.id.listView1), true));
    }

    @Test
    public void detailOpensBeforeTheLandmarkPhotoIsDownloadedAndShowsItAfter() throws Exception {
        TravelActivity activity = Flow.launch();
        Flow.track(activity, "France");
        // France's images are deleted so opening the detail must download the landmark photo.
        TravelDatabaseHelper.deleteCountryImages(75);
        // The background tasks wait until the page is open, or 5 seconds if the page waits for them.
        CountDownLatch opened = new CountDownLatch(1);
        // Every background task runs on its own thread that first waits for the latch; a
        // five-second timeout on any task sets the flag, meaning the page waited for the tasks.
        AtomicBoolean waited = new AtomicBoolean();
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                // compareAndSet from false keeps the flag true once any task has timed out.
                waited.compareAndSet(false, !opened.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            task.run();
        }).start());
        ListView sections = Flow.openDetail(activity, 0).getView().findViewById(R.id.listView1);
        // The latch is released only after openDetail returns, so openDetail must not block on the
        // tasks.
        opened.countDown();
        // False means no task timed out, so the page opened before the photo download.
        assertFalse(waited.get());
        TestSupport.waitFor("landmark photo", () -> Flow.imageWidth(sections.getChildAt(0)) == 96);
    }

    @Test
    public void sectionPageRendersTheStoredAdvisoryFollowsItsLinksAndOpeningTheChangedSectionMarksItRead() throws Exception {
        TravelActivity activity = Flow.launch();
        Flow.track(activity, "France");
        ListView sections = Flow.openDetail(activity, 0).getView().findViewById(R.id.listView1);
        // Offsetting by the header count opens the first section, Risk level.
        sections.performItemClick(null, sections.getHeaderViewsCount(), 0);
        WebView page = Flow.waitForPage(activity, AdvisoryDetailFragment.class).getView().findViewById(R.id.webview);
        String html = Flow.html(page);
        // The stored section renders with a centred heading, and its internal link is rewritten to
        // a sectionData URL.
        assertTrue(html, html.contains("<h1 class=\"textcenter\">Risk level</h1><p>Take normal security precautions in France. See <a href=\""
                + "file:///data/sectionData?section=security&countryId=75&reload=true\">"));
        // Opening Risk level leaves the advisory unread.
        assertFalse(AdvisoryHelper.isAdvisoryRead(75));

        WebViewClient links = shadowOf(page).getWebViewClient();
        String inPage = "file:///data/sectionData?section=security&countryId=75&reload=true";
        // Returning false keeps the sectionData URL inside the WebView.
        assertFalse(links.shouldOverrideUrlLoading(page, inPage));
        assertEquals(inPage, shadowOf(page).getLastLoadedUrl());
        // The advisory site's https link also loads in place.
        assertFalse(links.shouldOverrideUrlLoading(page, "https://advisories.example/travel"));
        assertEquals("https://advisories.example/travel", shadowOf(page).getLastLoadedUrl());
        // The call action is handled by the app and turned into a tel: URI inside a chooser.
        assertTrue(links.shouldOverrideUrlLoading(page, "file:///action/action_call/?phone=+33 1 00 00 00 00"));
        assertEquals(Uri.parse("tel:+33 1 00 00 00 00"), chosen(activity).getData());
        // A mailto link becomes an email chooser with the address and the decoded subject.
        assertTrue(links.shouldOverrideUrlLoading(page, "mailto:paris@example.org?subject=Lost%20passport"));
        Intent email = chosen(activity);
        assertEquals("paris@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Lost passport", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Any other https link is handled by starting an outside activity directly, without a
        // chooser.
        assertTrue(links.shouldOverrideUrlLoading(page, "https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(activity).getNextStartedActivity().getData());

        activity.onBackPressed();
        sections = Flow.waitForPage(activity, DestinationDetailFragment.class).getView().findViewById(R.id.listView1);
        // Opening the second section, the changed one, marks the advisory read.
        sections.performItemClick(null, sections.getHeaderViewsCount() + 1, 1);
        assertTrue(Flow.html(Flow.waitForPage(activity, AdvisoryDetailFragment.class).getView().findViewById(R.id.webview)).contains("Petty crime"));
        assertTrue(AdvisoryHelper.isAdvisoryRead(75));
        activity.onBackPressed();
        sections = Flow.waitForPage(activity, DestinationDetailFragment.class).getView().findViewById(R.id.listView1);
        // No section stays marked as changed once the advisory is read.
        assertEquals(Arrays.asList(), Flow.sections(sections, true));
    }

    private static Intent chosen(TravelActivity activity) {
        // The started activity is a chooser, so the real intent is read from EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void officesRowOpensTheOfficeOrTheCountrysListOrTheClosingTextAndEmergencyNumbersTheSheet() throws Exception {
        TravelActivity activity = Flow.launch();
        Flow.track(activity, "Bhutan", "France", "Mexico");
        // France's offices row opens the office detail for Paris.
        ListView sections = Flow.openDetail(activity, 1).getView().findViewById(R.id.listView1);
        sections.performItemClick(null, sections.getHeaderViewsCount() + 6, 6);
        AssistanceOffice office = Flow.waitForPage(activity, AssistanceDetailFragment2.class).getArguments().getParcelable(AssistanceDetailFragment2.OFFICE_ARG_KEY);
        assertEquals("Paris", office.cityName);
        activity.onBackPressed();
        sections = Flow.waitForPage(activity, DestinationDetailFragment.class).getView().findViewById(R.id.listView1);
        // The emergency numbers row opens a bottom sheet whose WebView holds the numbers.
        sections.performItemClick(null, sections.getHeaderViewsCount() + 7, 7);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertTrue(shadowOf((WebView) sheet.findViewById(R.id.content_webview)).getLastLoadDataWithBaseURL().data.contains("<summary>Police</summary><p>17</p>"));
        sheet.dismiss();

        activity.onBackPressed();
        // For Mexico the offices row opens the country's office list, keyed by code MX.
        sections = Flow.openDetail(activity, 2).getView().findViewById(R.id.listView1);
        sections.performItemClick(null, sections.getHeaderViewsCount() + 6, 6);
        assertEquals("MX", Flow.waitForPage(activity, AssistanceAbroadFragment.class).getArguments().getString(AssistanceAbroadFragment.countryCodeKey));

        // Two backs leave the country list; then Bhutan's offices row opens a section page with
        // the closing text.
        activity.onBackPressed();
        activity.onBackPressed();
        sections = Flow.openDetail(activity, 0).getView().findViewById(R.id.listView1);
        sections.performItemClick(null, sections.getHeaderViewsCount() + 6, 6);
        WebView page = Flow.waitForPage(activity, AdvisoryDetailFragment.class).getView().findViewById(R.id.webview);
        assertTrue(Flow.html(page).contains("<h1 class=\"textcenter\">Offices and help abroad</h1><p>Contact the emergency watch"));
    }
}
