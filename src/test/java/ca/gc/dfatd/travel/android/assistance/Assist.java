package ca.gc.dfatd.travel.android.assistance;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.TrackingConfig;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

/** A returning user's start, and what the assistance tests look at and tap on screen. */
final class Assist {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Terms accepted, onboarding and the location question behind; page is "fragmentDefault", or null. */
    static void returningUser(String page) {
        app().getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("eulaAccepted", true).commit();
        PreferenceHelper.putPref(app(), "ca.gc.dfatd.travel.android.userinfo.prefs", "SHOW_ONBOARDING", false);
        PreferenceHelper.setGeoTrackingRequested(app());
        if (page != null) {
            AppUtils.getTravelApplication().keyValueStore.put("fragmentDefault", page);
        }
    }

    /** The user agreed to location and granted the permission. */
    static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceHelper.setGeoTrackingGranted(app(), true);
        PreferenceHelper.setPrivacyOptions(app(), TrackingConfig.TrackingLevel.GEO_TRACKING.value);
    }

    /** The launcher's start: the splash screen loads countries and offices, then opens the main screen. */
    static ActivityController<TravelActivity> launch() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestSupport.waitFor("countries and offices", () -> TravelDatabaseHelper.countCountries() > 0
                && PreferenceHelper.getLastOfficeUpdate(app()) > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return Robolectric.buildActivity(TravelActivity.class, TestSupport.mainScreenIntent(splash)).setup().visible();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment page(TravelActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens a page as the destination detail does, with its arguments. */
    static Fragment open(TravelActivity activity, Class<?> page, Bundle args) {
        AppUtils.getTravelApplication().fragmentNavigator.invokeFragment(activity, page, args);
        return page(activity);
    }

    /** The office list's rows as text (empty until it shows some). */
    static List<String> rows(TravelActivity activity) {
        idle();
        ListView list = activity.findViewById(R.id.location_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    static List<String> rowsOnceShown(TravelActivity activity) throws Exception {
        TestSupport.waitFor("office rows", () -> rows(activity).size() > 1);
        return rows(activity);
    }

    /** Taps the office list's row that reads so. */
    static void tapRow(TravelActivity activity, String row) {
        ListView list = activity.findViewById(R.id.location_list_view);
        int position = list.getHeaderViewsCount() + rows(activity).indexOf(row);
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    static Toolbar toolbar(TravelActivity activity) {
        idle();
        return activity.findViewById(R.id.toolbar);
    }

    /** Opens the search page as a tap on the search action does. */
    static SearchView openSearch(TravelActivity activity) {
        SearchView search = (SearchView) toolbar(activity).getMenu().findItem(R.id.action_search_country).getActionView();
        search.setIconified(false);
        idle();
        return search;
    }

    /** A view of the search page, which the shown office list put on top of the search container. */
    static <T extends View> T onSearchPage(TravelActivity activity, int id) {
        ViewGroup container = activity.findViewById(R.id.toolbar_extras);
        return container.getChildAt(container.getChildCount() - 1).findViewById(id);
    }

    /** Types the query and taps the result at that index. */
    static void pick(TravelActivity activity, String query, int index) {
        openSearch(activity).setQuery(query, false);
        ((ViewGroup) onSearchPage(activity, R.id.list_search)).getChildAt(index).performClick();
        idle();
    }

    /** The visible text of a view and its children, joined by "|". */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    out.append(out.length() > 0 ? "|" : "").append(child);
                }
            }
        }
        return out.toString();
    }
}
