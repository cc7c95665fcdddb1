/*
 * Checks the notification bar above the border wait-time pages. With location granted, the bar
 * names the reverse-geocoded address of the last fix, or that fix's coordinates when the geocoder
 * finds nothing. A slow lookup doesn't stop the pages from appearing. With location declined, the
 * list keeps crossing order and the no-location dialog is added. Each test starts a new process
 * and the stub server, feeds a fix through TestSupport, starts the activity through BorderUi and
 * reads the bar through notice. The geocoder shadow is driven through its two static fields, which
 * the tests set before the lookup runs.
 */
package ca.gc.dfatd.travel.android.border;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ca.gc.dfatd.travel.android.NoGeoErrorDialog;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationNoticeTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    /** The device's geocoder knows Windsor's address, or nothing (Robolectric's own keeps its result per instance). */
    @Implements(Geocoder.class)
    public static class WindsorGeocoder {
        /**
         * Static because Robolectric creates the shadow instance itself, so the test can only
         * reach it through class fields; when false the lookup returns an empty list.
         */
        static boolean known;
        /**
         * A latch of count zero lets await return at once; a test that installs a latch of one
         * holds every lookup until countDown or the five-second limit.
         */
        static CountDownLatch answer = new CountDownLatch(0);

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
            // The boolean from await is ignored, so after five seconds the lookup answers anyway
            // instead of failing.
            answer.await(5, TimeUnit.SECONDS);
            Address address = new Address(Locale.CANADA);
            address.setAddressLine(0, "400 Huron Church Rd");
            address.setLocality("Windsor");
            address.setCountryName("Canada");
            // The address is built either way; only the returned list differs, and the empty list
            // is what sends the notice to coordinates.
            return known ? Collections.singletonList(address) : Collections.emptyList();
        }
    }

    /** Job 17: the notice names the reverse-geocoded address of the saved fix, else its coordinates. */
    @Test
    @Config(shadows = WindsorGeocoder.class)
    public void noticeShowsTheAddressOrTheCoordinates() throws Exception {
        WindsorGeocoder.known = true;
        TestSupport.feedFix(42.30, -83.03);
        ActivityController<TravelActivity> controller = BorderUi.start(true);
        TravelActivity activity = controller.get();
        BorderUi.openWaitTimes(activity);
        // The expected text is the address line, locality and country from the shadow, joined by
        // commas and upper-cased.
        assertEquals("SORTED BY DISTANCE FROM 400 HURON CHURCH RD, WINDSOR, CANADA", notice(activity));

        WindsorGeocoder.known = false;
        TestSupport.feedFix(45.0, -73.45);
        // The pause and resume make the activity read the second fix; the notice changes only
        // after the new lookup ends, hence the wait.
        controller.pause().resume();
        TestSupport.waitFor("notice", () -> !notice(activity).contains("WINDSOR"));
        // The coordinates appear as the fed doubles print, so 45.0 keeps its trailing zero.
        assertEquals("SORTED BY DISTANCE FROM 45.0, -73.45", notice(activity));
    }

    /** A slow lookup holds not the screen: it shows, and the address follows when the lookup ends. */
    @Test
    @Config(shadows = WindsorGeocoder.class)
    public void slowLookupDoesNotHoldTheScreen() throws Exception {
        WindsorGeocoder.known = true;
        // With this latch the lookup blocks until countDown, so the page has to appear while the
        // geocoder is still busy.
        WindsorGeocoder.answer = new CountDownLatch(1);
        TestSupport.feedFix(42.30, -83.03);
        TravelActivity activity = BorderUi.start(true).get();
        activity.findViewById(R.id.nav_border_wait).performClick();
        // The US-bound page existing while the lookup is held shows the screen did not wait for
        // the geocoder.
        TestSupport.waitFor("screen", () -> BorderUi.page(activity, BorderUi.US_BOUND) != null);
        assertFalse(notice(activity).contains("WINDSOR"));
        // Releasing the latch lets the lookup return, after which the address replaces the earlier
        // notice.
        WindsorGeocoder.answer.countDown();
        TestSupport.waitFor("address", () -> notice(activity).contains("WINDSOR"));
    }

    /** Location declined: crossing order, said in the notice, and the no-location dialog. */
    @Test
    public void locationDeclinedKeepsCrossingOrder() throws Exception {
        TestSupport.feedFix(42.30, -83.03);
        TravelActivity activity = BorderUi.start(false).get();
        BorderUi.openWaitTimes(activity);
        assertEquals("Sorted by crossing order", notice(activity));
        // A fix was fed, yet the Canada-bound tab keeps this order rather than the nearest-first
        // one.
        assertEquals(Arrays.asList("St-Bernard-de-Lacolle: Highway 15", "Douglas (BC)", "Ambassador Bridge"),
                BorderUi.names(activity, BorderUi.CANADA_BOUND));
        // Every fragment the support manager holds is scanned, since the dialog is looked up by
        // type only.
        boolean dialog = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            dialog |= fragment instanceof NoGeoErrorDialog;
        }
        assertTrue(dialog);
    }

    private static String notice(TravelActivity activity) {
        // The bar is found from the pager's root view because it sits outside the pager in the
        // same window.
        return BorderUi.text(activity.findViewById(R.id.pager).getRootView(), R.id.notification_bar);
    }
}
