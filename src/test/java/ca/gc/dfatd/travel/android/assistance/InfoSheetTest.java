package ca.gc.dfatd.travel.android.assistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class InfoSheetTest {

    /**
     * newProcess must run before anything touches the database, because Robolectric keeps static
     * fields between tests; the server is started so that launch can load countries and offices.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    /** Taps the information action and returns the sheet's topic list. */
    static ListView openSheet(TravelActivity activity) {
        // performIdentifierAction stands in for a tap on the menu item, and the sheet is taken as
        // the latest dialog Robolectric recorded.
        Assist.toolbar(activity).getMenu().performIdentifierAction(R.id.action_info, 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet.findViewById(R.id.options_view);
    }

    /** Taps the topic and returns the page that opens. */
    static String topic(TravelActivity activity, int index) {
        // Topic index n is clicked at list position n + 1, so topic 2 is position 3. After idling,
        // the content page must be the detail fragment, and its web view's last loaded HTML is
        // returned.
        openSheet(activity).performItemClick(null, index + 1, index + 1);
        Assist.idle();
        assertTrue(Assist.page(activity) instanceof AssistanceDetailFragment);
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void sheetOpensServerTopicPagesTheSosFormAndSwitchesTheMap() throws Exception {
        Assist.returningUser("ASSISTANCE");
        TravelActivity activity = Assist.launch().get();
        Assist.rowsOnceShown(activity);
        // The office rows can show before the help pages are stored, so the test also waits until
        // the ROCA page is in the database.
        TestSupport.waitFor("help pages", () -> TravelDatabaseHelper.getHtmlContent("en", TravelDatabaseHelper.ContactCategory.ROCA) != null);

        ListView topics = openSheet(activity);
        // The adapter holds two rows besides the six topics, so six topics give a count of 8.
        assertEquals(6, topics.getAdapter().getCount() - 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.view_as_satellite).performClick();
        Assist.idle();
        assertEquals(0xFF4A5E3A, ((ColorDrawable) activity.findViewById(R.id.map_view).getBackground()).getColor());
        // Position 6 is the SOS form row, and it starts an activity whose data is the
        // asset_sos_form string.
        openSheet(activity).performItemClick(null, 6, 6);
        Intent sos = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.asset_sos_form), sos.getDataString());

        String page = topic(activity, 2);
        assertTrue(page.contains("<h2>Registration of travellers abroad</h2><p>Register before you travel"));
    }

    @Test
    public void withoutStoredPagesTheBundledPageShows() throws Exception {
        Assist.returningUser("ASSISTANCE");
        // With no network and the main screen built without the splash screen, no help pages get
        // stored, so topic 0 falls back to the bundled text.
        TestSupport.offline();
        TravelActivity activity = Robolectric.buildActivity(TravelActivity.class).setup().visible().get();
        Assist.rowsOnceShown(activity);
        assertTrue(topic(activity, 0).contains("first call the local police"));
    }
}
