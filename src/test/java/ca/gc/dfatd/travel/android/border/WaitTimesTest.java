/*
 * Exercises the border wait-time screen: both direction tabs ordered by distance from the fed fix,
 * the texts of a row, the download count reported by BorderUi, a pause while the location client
 * connects, a forced refresh through BorderWaitTask, bookmarks that lift a crossing to the top of
 * both tabs, the error dialog when the server can't be reached, and the reload after a switch to
 * French. Each test starts a new process and the stub server, and the fetch counts asserted below
 * rely on that starting point. BorderUi starts the activity, opens the screen and reads names,
 * rows and texts from the pages.
 */
package ca.gc.dfatd.travel.android.border;

import static ca.gc.dfatd.travel.android.border.BorderUi.CANADA_BOUND;
import static ca.gc.dfatd.travel.android.border.BorderUi.US_BOUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.nav.SystemErrorDialogFragment;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.border.BorderWaitTask;
import ca.gc.dfatd.travel.android.utils.border.LocationPermission;

@RunWith(RobolectricTestRunner.class)
public class WaitTimesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    /** Job 15: both directions from one fetch, nearest side first, the row's texts; a resume follows the new fix without fetching again. */
    @Test
    public void waitTimesNearestFirstFetchedOnce() throws Exception {
        TestSupport.feedFix(42.30, -83.03); // Windsor
        ActivityController<TravelActivity> controller = BorderUi.start(true);
        TravelActivity activity = controller.get();
        BorderUi.openWaitTimes(activity);

        // The crossing nearest the fed fix comes first and the others follow by growing distance.
        assertEquals(Arrays.asList("Ambassador Bridge", "St-Bernard-de-Lacolle: Highway 15", "Douglas (BC)"),
                BorderUi.names(activity, US_BOUND));
        // Both tabs come from one download, so they list the same crossings in the same order.
        assertEquals(BorderUi.names(activity, US_BOUND), BorderUi.names(activity, CANADA_BOUND));
        View row = BorderUi.rows(activity, CANADA_BOUND).get(0);
        // The distance is shown in whole kilometres with its unit.
        assertEquals("4 km", BorderUi.text(row, R.id.border_wait_time_distance));
        // The description puts the travellers' and the commercial waits on separate lines.
        assertEquals("Travellers: 10 min\nCommercial: 25 min", BorderUi.text(row, R.id.border_wait_time_desc));
        assertEquals("Updated: 2024-06-01 13:55:00", BorderUi.text(row, R.id.border_update_time));
        // Opening the screen triggered exactly one download.
        assertEquals(1, BorderUi.fetches());

        TestSupport.feedFix(45.0, -73.45); // the location updates bring Lacolle's
        // A full pause, stop, start and resume cycle with the new fix reorders the cached list;
        // the count staying at one shows no second download.
        controller.pause().stop().start().resume();
        TestSupport.waitFor("resume", () -> true);
        assertEquals(1, BorderUi.fetches());
        // The second fix moves Lacolle to the top of the US-bound tab.
        assertEquals("St-Bernard-de-Lacolle: Highway 15", BorderUi.names(activity, US_BOUND).get(0));
    }

    /** A pause while the location client still connects: it is let go, so no fix is taken in the background. */
    @Test
    public void pauseWhileConnectingTakesNoFix() throws Exception {
        TestSupport.feedFix(42.30, -83.03);
        ActivityController<TravelActivity> controller = BorderUi.start(true);
        BorderUi.openWaitTimes(controller.get());
        // The last pause comes right after a resume, while the location client is still
        // connecting.
        controller.pause().resume().pause();
        TestSupport.waitFor("connection", () -> true);
        TestSupport.feedFix(45.0, -73.45);
        // The latitude still matches the first fix within 1e-4, so the fix fed after the pause was
        // never taken.
        assertEquals(42.30, LocationPermission.getCurrentLatLng(controller.get()).latitude, 1e-4);
    }

    /** A forced refresh downloads the wait times. */
    @Test
    public void forcedRefreshFetches() throws Exception {
        // Location is declined, so only the forced task below can cause the download.
        TravelActivity activity = BorderUi.start(false).get();
        // Params(true) asks for the forced refresh this test is about.
        new BorderWaitTask(activity, new ReferenceCounter()).execute(new BorderWaitTask.Params(true));
        // The task runs asynchronously, so the count is polled until it reaches one.
        TestSupport.waitFor("fetch", () -> BorderUi.fetches() == 1);
    }

    /** A star puts its crossing on top of both tabs with a toast; a second tap puts it back. */
    @Test
    public void bookmarkedCrossingGoesOnTop() throws Exception {
        TestSupport.feedFix(42.30, -83.03);
        TravelActivity activity = BorderUi.start(true).get();
        BorderUi.openWaitTimes(activity);

        // With the first fix, the third US-bound row is Douglas (BC), the farthest crossing.
        BorderUi.rows(activity, US_BOUND).get(2).findViewById(R.id.border_bookmark_activate).performClick();
        assertTrue(ShadowToast.showedCustomToast("Crossing bookmarked", R.id.text));
        assertEquals("Douglas (BC)", BorderUi.names(activity, US_BOUND).get(0));
        // One tap lifts the crossing in both tabs, not only the tab it was tapped in.
        assertEquals("Douglas (BC)", BorderUi.names(activity, CANADA_BOUND).get(0));

        // The crossing now on top of the Canada-bound tab is the same one, so tapping its star
        // there removes the bookmark.
        BorderUi.rows(activity, CANADA_BOUND).get(0).findViewById(R.id.border_bookmark_activate).performClick();
        assertTrue(ShadowToast.showedCustomToast("Bookmark removed", R.id.text));
        // Without the bookmark it drops back to its distance position.
        assertEquals("Douglas (BC)", BorderUi.names(activity, US_BOUND).get(2));
    }

    /** The wait times' server unreachable (a dead proxy on the way): the error is shown, not an empty list. */
    @Test
    public void failedFetchShowsTheError() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket at once leaves a port with
        // nothing listening, so any connection through the proxy fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort));
        ProxySelector original = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            // Only the wait-time path goes to the dead proxy; every other request uses the saved
            // selector, so the rest of the stub server stays reachable.
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPath().equals("/border") ? Collections.singletonList(dead) : original.select(uri);
            }

            // Left empty so the failure surfaces only in the app.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            TravelActivity activity = BorderUi.start(false).get();
            activity.findViewById(R.id.nav_border_wait).performClick();
            TestSupport.waitFor("error", SystemErrorDialogFragment::isDialogShown);
            // After the failure the US-bound page has no rows, and the dialog is the only result
            // shown.
            assertEquals(0, BorderUi.rows(activity, US_BOUND).size());
        } finally {
            ProxySelector.setDefault(original);
            SystemErrorDialogFragment.resetDialogShown();
        }
    }

    /** Back after a language change: the names come in French and the crossings keep their coordinates. */
    @Test
    public void languageChangeKeepsTheCoordinates() throws Exception {
        TestSupport.feedFix(42.30, -83.03);
        ActivityController<TravelActivity> english = BorderUi.start(true);
        BorderUi.openWaitTimes(english.get());
        // The English activity is paused and stopped before the French one is built.
        english.pause().stop();

        // Resources are resolved in French for the activity built after this call.
        RuntimeEnvironment.setQualifiers("fr");
        // Storing BORDER_WAIT_TIME under fragmentDefault lets the new activity reach the wait-time
        // pages without a tap.
        AppUtils.getTravelApplication().keyValueStore.put("fragmentDefault", "BORDER_WAIT_TIME");
        TravelActivity activity = Robolectric.buildActivity(TravelActivity.class).setup().get();
        // Both the page and the French name are polled, as the reload arrives asynchronously.
        TestSupport.waitFor("French names", () -> BorderUi.page(activity, US_BOUND) != null
                && BorderUi.names(activity, US_BOUND).contains("Pont Ambassador"));
        View row = BorderUi.rows(activity, US_BOUND).get(0);
        assertEquals("Pont Ambassador", BorderUi.text(row, R.id.border_wait_time_office));
        // The distance still reads 4 km, so the French data kept each crossing's coordinates.
        assertEquals("4 km", BorderUi.text(row, R.id.border_wait_time_distance));
        // One download per language: the English start and the French reload.
        assertEquals(2, BorderUi.fetches());
    }
}
