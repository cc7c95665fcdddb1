package ca.gc.dfatd.travel.android.border;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.TrackingConfig;
import ca.gc.dfatd.travel.android.utils.border.BorderCrossing;
import ca.gc.dfatd.travel.android.utils.border.BorderWaitTimes;
import ca.gc.dfatd.travel.android.waittime.BorderWaitTimeAdapter;

/** The rules the list rests on, through the list's adapter: the order of the rows and the wait text. */
@RunWith(RobolectricTestRunner.class)
public class BorderRulesTest {
    private FragmentActivity activity;
    private BorderWaitTimeAdapter adapter;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        activity = Robolectric.setupActivity(FragmentActivity.class);
        adapter = new BorderWaitTimeAdapter(activity, activity.getSupportFragmentManager());
    }

    /** Feed order without location; with it the side of the direction, nearest first; bookmarks before all. */
    @Test
    public void sortByFeedOrderOrDistanceBookmarksFirst() throws Exception {
        hold(crossing("A", 1, 3000, 500), crossing("B", 2, 1000, 2000), crossing("C", 3, 2000, 2500));
        assertEquals(Arrays.asList("A", "B", "C"), rows(true));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceHelper.setPrivacyOptions(activity, TrackingConfig.TrackingLevel.GEO_TRACKING.value);
        assertEquals(Arrays.asList("B", "C", "A"), rows(true));
        assertEquals(Arrays.asList("A", "B", "C"), rows(false));

        PreferenceHelper.putPref(activity, "bookmarkBorder", "bookmarkBorder", "C|A");
        assertEquals(Arrays.asList("C", "A", "B"), rows(true));
    }

    /** With location, a crossing whose distance is not yet known goes after those with one. */
    @Test
    public void crossingWithoutDistanceGoesLast() throws Exception {
        hold(crossing("A", 1, 3000, 500), crossing("B", 2, 0, 0), crossing("C", 3, 1000, 2500));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceHelper.setPrivacyOptions(activity, TrackingConfig.TrackingLevel.GEO_TRACKING.value);
        assertEquals(Arrays.asList("C", "A", "B"), rows(true));
    }

    /** Minutes for a number, other text as it is, "Not available" when blank; each direction its own values. */
    @Test
    public void waitTextPerDirection() throws Exception {
        BorderCrossing crossing = new BorderCrossing("A", "", "", "", "", "", "", "", "No delay", "5", "", "15");
        crossing.sortIndex = 1;
        hold(crossing);
        rows(true);
        assertEquals("Travellers: Not available\nCommercial: No delay", BorderUi.text(row(0), R.id.border_wait_time_desc));
        rows(false);
        assertEquals("Travellers: 15 min\nCommercial: 5 min", BorderUi.text(row(0), R.id.border_wait_time_desc));
    }

    /** The feed's crossings need their name and state: one without them is not listed. */
    @Test
    public void crossingWithoutItsNameIsNotListed() throws Exception {
        JSONObject feed = new JSONObject("{'data': [{'cndCity': 'Surrey', 'usCity': 'Blaine', 'state': 'Washington'}]}");
        assertEquals(0, BorderWaitTimes.parseOffices(feed).size());
    }

    /** A server that answers an error without a body, e.g. 503 while down, is reported with its status. */
    @Test
    public void errorWithoutBodyKeepsItsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        server.start();
        try {
            String reply = BorderWaitTimes.download("http://127.0.0.1:" + server.getAddress().getPort() + "/border");
            assertEquals(503, new JSONObject(reply).getInt("responseCode"));
        } finally {
            server.stop(0);
        }
    }

    private static BorderCrossing crossing(String name, int sortIndex, int toCanadianSide, int toUsSide) {
        BorderCrossing crossing = new BorderCrossing(name, "", "", "", "", "", "", "", "1", "1", "1", "1");
        crossing.sortIndex = sortIndex;
        crossing.cbsaDistanceMeters = toCanadianSide;
        crossing.usDistanceMeters = toUsSide;
        return crossing;
    }

    private static void hold(BorderCrossing... crossings) {
        AppUtils.getTravelApplication().borderWaitManager.borderWaitTimes = new ArrayList<>(Arrays.asList(crossings));
    }

    /** The adapter's direction is the page's; the page sets it on resume. */
    private List<String> rows(boolean canadaBound) throws Exception {
        Field direction = BorderWaitTimeAdapter.class.getDeclaredField("isCanadaBound");
        direction.setAccessible(true);
        direction.setBoolean(adapter, canadaBound);
        adapter.refreshWaitTimes();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(BorderUi.text(row(i), R.id.border_wait_time_office));
        }
        return names;
    }

    private android.view.View row(int position) {
        return adapter.getView(position, null, new FrameLayout(activity));
    }
}
