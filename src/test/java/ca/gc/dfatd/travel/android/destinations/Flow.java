/*
 * Drives the app under Robolectric the way a user would, for the destinations tests. launch sets
 * the preferences, runs SplashScreen until the bundled data is in the database, then builds
 * TravelActivity from the intent the splash screen made. The other helpers find the current page
 * in the content frame, wait for a page type, pick menu items, tap list children by sending touch
 * events and read the rows of lists. Most of them idle the main looper so that posted work has run
 * before or after they act. online keeps the network info it removes in a static field so a later
 * call can restore it, so calls must pair off, false before true.
 */
package ca.gc.dfatd.travel.android.destinations;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.SplashScreen;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

/** The user's ways through the destinations screens, for the tests of this package. */
final class Flow {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * An installed app whose terms, onboarding and location question are done: the launcher starts
     * SplashScreen, which loads the bundled data and then opens TravelActivity. beforeMain runs
     * between the two, on the data of an earlier session.
     */
    static ActivityController<TravelActivity> launch(Runnable beforeMain) throws Exception {
        Context app = app();
        // Both preference files are written with commit, which is synchronous, so the values are
        // stored before SplashScreen reads them.
        app.getSharedPreferences("eula", 0).edit().putBoolean("eulaAccepted", true).commit();
        app.getSharedPreferences("ca.gc.dfatd.travel.android.userinfo.prefs", 0).edit().putBoolean("SHOW_ONBOARDING", false).commit();
        PreferenceHelper.setGeoTrackingRequested(app);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The wait ends once the four bundled countries and at least one English assistance office
        // are stored, that is, once the splash screen's data load has finished.
        TestSupport.waitFor("bundled data", () -> TravelDatabaseHelper.getAllCountries().size() == 4
                && TravelDatabaseHelper.getAssistanceOffices("en").size() > 0);
        // beforeMain runs after the data load and before TravelActivity exists, so whatever it
        // changes in the database or preferences is what the main screen first sees.
        beforeMain.run();
        // Advancing the clock three seconds runs every main-looper task that falls due in that
        // window, so anything the splash screen scheduled has happened before the main activity is
        // built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // setup takes TravelActivity through create, start and resume, so the caller gets a
        // visible activity.
        return Robolectric.buildActivity(TravelActivity.class, TestSupport.mainScreenIntent(splash)).setup();
    }

    static TravelActivity launch() throws Exception {
        TravelActivity activity = launch(() -> { }).get();
        // This form also waits until a registration id is stored, so the tests that use it start
        // after registration has completed.
        TestSupport.waitFor("registration", () -> PreferenceHelper.getGcmRegId(activity) != null);
        return activity;
    }

    static Fragment page(TravelActivity activity) {
        // The current page is whatever fragment fills content_frame; this is null before the first
        // fragment is added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static <T extends Fragment> T waitForPage(TravelActivity activity, Class<T> type) throws InterruptedException {
        // Both the type and a created view are required, because a fragment can already be in the
        // manager before its view exists.
        TestSupport.waitFor(type.getSimpleName(), () -> type.isInstance(page(activity)) && page(activity).getView() != null);
        return type.cast(page(activity));
    }

    /** The page that My destinations shows inside itself: the intro or the pager. */
    static Fragment myDestinations(TravelActivity activity) throws InterruptedException {
        // Only the DestinationsFragment is waited for; its child is read at once, so it can be
        // null while the child transaction is still pending.
        return waitForPage(activity, DestinationsFragment.class).getChildFragmentManager().findFragmentById(R.id.container);
    }

    /** The page of a tab of My destinations, once laid out. */
    static Fragment tab(CountryListFragment2 pager, int tab) {
        // A short idle lets the pager lay out its pages before its adapter is asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager viewPager = pager.getView().findViewById(R.id.pager);
        // Asking the adapter directly gives the fragment for a position, with tab 0 as the first,
        // without swiping to it.
        return (Fragment) viewPager.getAdapter().instantiateItem(viewPager, tab);
    }

    static SwitchCompat row(ListView list, String name) {
        // Only rows laid out as children of the ListView are searched, so a country scrolled out
        // of view is not found and the method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            SwitchCompat toggle = list.getChildAt(i).findViewById(R.id.ivSelect);
            // The switch's own text holds the country name, which must match exactly, accents
            // included, as in Côte d'Ivoire.
            if (toggle != null && toggle.getText().toString().equals(name)) {
                return toggle;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void menu(TravelActivity activity, int id) {
        // Idling before and after means the action acts on a settled screen, and the work it posts
        // has run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Switches the named countries in the selection page and saves it with its button. */
    static void track(TravelActivity activity, String... names) throws InterruptedException {
        // With no tracked country My destinations shows the intro and its add button; otherwise it
        // shows the pager and the toolbar action is used.
        if (myDestinations(activity) instanceof SelectCountryInfoFragment) {
            activity.findViewById(R.id.add_country_fab).performClick();
        } else {
            menu(activity, R.id.action_select_country);
        }
        SelectCountryFragment select = waitForPage(activity, SelectCountryFragment.class);
        ListView list = select.getView().findViewById(R.id.listView1);
        for (String name : names) {
            // Each click toggles a switch, so naming a country that is already tracked stops
            // tracking it.
            row(list, name).performClick();
        }
        select.getView().findViewById(R.id.fab).performClick();
        // Saving returns to My destinations; the final idle lets it rebuild its child page.
        TestSupport.waitFor("my destinations", () -> page(activity) instanceof DestinationsFragment);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a card of the first tab of My destinations and waits for the country's page. */
    static DestinationDetailFragment openDetail(TravelActivity activity, int card) throws InterruptedException {
        CountryListFragment2 pager = (CountryListFragment2) myDestinations(activity);
        // card is the index among the RecyclerView's laid-out children, counting from 0.
        tap((RecyclerView) tab(pager, 0).getView().findViewById(R.id.my_recycler_view), card);
        return waitForPage(activity, DestinationDetailFragment.class);
    }

    /** The labels of the section rows that a country's page shows, or of those with the unread mark. */
    static List<String> sections(ListView list, boolean unreadOnly) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(R.id.info_text);
            // With unreadOnly, a row counts only if its advisory_state mark is visible; rows with
            // no info_text label are always skipped.
            if (label != null && (!unreadOnly || row.findViewById(R.id.advisory_state).getVisibility() == View.VISIBLE)) {
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    /** The page that the app's WebViewClient serves for the URL the WebView was last given. */
    static String html(WebView page) throws IOException {
        // The app's shouldInterceptRequest is called directly, because Robolectric's WebView loads
        // nothing itself; the response is what the app would serve for that URL.
        WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, shadowOf(page).getLastLoadedUrl());
        // The body is decoded as UTF-8 whatever encoding the response declares.
        return new String(response.getData().readAllBytes(), "UTF-8");
    }

    static int imageWidth(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        // A view with no drawable reports width 0, so a test can check that no image was set.
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    static void tap(ViewGroup list, int index) {
        View child = list.getChildAt(index);
        // The tap lands on the child's centre in the list's coordinates: a child at left 0, width
        // 400, top 200 and height 100 is tapped at (200, 250).
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down event so that the pair reads as a tap
        // rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the network info taken away by online(false) so that online(true) can put it back; it
     * is null until the first online(false).
     */
    private static NetworkInfo network;

    static void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }
}
