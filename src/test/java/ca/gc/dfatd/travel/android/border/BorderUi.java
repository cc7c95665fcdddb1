/*
 * Supplies the border tests with a launch path and screen readers. start prepares static and
 * stored state for a returning user, then answers the startup dialog. openWaitTimes opens the page
 * from the drawer and waits for the crossings. The other methods pull list pages, rows, texts and
 * analytics log counts out of the live views. The page constants are pager positions, 0 for
 * US-bound and 1 for Canada-bound.
 */
package ca.gc.dfatd.travel.android.border;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.StartupDialog;
import ca.gc.dfatd.travel.android.TestSupport;
import ca.gc.dfatd.travel.android.TravelActivity;
import ca.gc.dfatd.travel.android.nav.SystemErrorDialogFragment;
import ca.gc.dfatd.travel.android.utils.DialogHelper;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.border.BorderWaitTimes;
import ca.gc.dfatd.travel.android.waittime.WaitTimeFragment;

/** The user's steps to the border wait times, and what the screens show. */
final class BorderUi {
    static final int US_BOUND = 0;
    static final int CANADA_BOUND = 1;

    /** A returning user (terms accepted, onboarding done) who answers the location dialog. */
    static ActivityController<TravelActivity> start(boolean allowLocation) throws Exception {
        // Static state outlives an activity across tests in the same JVM, so the crossing count
        // and both dialogShown flags are reset before launch.
        BorderWaitTimes.officeCount = 0;
        for (Class<?> type : new Class<?>[] {DialogHelper.class, SystemErrorDialogFragment.class}) {
            Field shown = type.getDeclaredField("dialogShown");
            shown.setAccessible(true);
            // The flags are set through reflection with setAccessible. Passing null as the owner
            // works because the fields are static.
            shown.set(null, false);
        }
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the accepted terms are stored before setup reads them.
        app.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eulaAccepted", true).commit();
        PreferenceHelper.putPref(app, "ca.gc.dfatd.travel.android.userinfo.prefs", "SHOW_ONBOARDING", false);
        if (allowLocation) {
            // Permissions are granted only when the user will agree, so the disagree path runs
            // without them.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ActivityController<TravelActivity> controller = Robolectric.buildActivity(TravelActivity.class).setup();
        // The startup dialog is looked up in the framework fragment manager, not the support one,
        // under the tag SHOW. If it is absent, the cast yields null and the next line throws.
        StartupDialog dialog = (StartupDialog) controller.get().getFragmentManager().findFragmentByTag("SHOW");
        dialog.getView().findViewById(allowLocation ? R.id.agreeButton : R.id.disagreeButton).performClick();
        return controller;
    }

    /** The drawer's Border wait times item, then the wait until both pages show the crossings. */
    static void openWaitTimes(TravelActivity activity) throws Exception {
        activity.findViewById(R.id.nav_border_wait).performClick();
        // Ready means the US-bound page exists and both pages lay out three rows.
        TestSupport.waitFor("crossings", () -> page(activity, US_BOUND) != null
                && rows(activity, US_BOUND).size() == 3 && rows(activity, CANADA_BOUND).size() == 3);
    }

    /**
     * Returns null while the pager or the fragment's view is missing, so waitFor can poll it
     * without an exception.
     */
    static ListView page(TravelActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        if (pager == null) {
            return null;
        }
        View view = ((WaitTimeFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(position)).getView();
        return view == null ? null : (ListView) view.findViewById(R.id.list);
    }

    /** The rows the page shows, laid out as on screen. */
    static List<View> rows(TravelActivity activity, int position) {
        ListView list = page(activity, position);
        // ListView creates child views only during layout, so without this measure and layout at
        // 480 by 2000 pixels getChildCount could be 0. Rows that fall below 2000 pixels are not
        // returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> names(TravelActivity activity, int position) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity, position)) {
            names.add(text(row, R.id.border_wait_time_office));
        }
        return names;
    }

    /**
     * Throws if the id is absent or its view is not a TextView.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first view under root that shows exactly this text. */
    static View findText(View root, String text) {
        // Searches depth-first with children in index order, so the earliest match in that order
        // wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each fetch of the wait times sends one timing hit to the analytics log. */
    static long fetches() {
        // Counts only log messages that mention both the wait times and the network, leaving out
        // other analytics hits.
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream()
                .filter(log -> log.msg.contains("Border Wait Times") && log.msg.contains("Network")).count();
    }
}
