package ca.gc.dfatd.travel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import ca.gc.dfatd.travel.android.utils.PreferenceHelper;

/** The shell tests' way through the app: the launcher start, the activities it opens, taps. */
final class ShellSupport {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A user who accepted the terms, finished the onboarding and, if so, answered the location question. */
    static void returningUser(boolean locationAnswered) {
        app().getSharedPreferences("eula", 0).edit().putBoolean("eulaAccepted", true).commit();
        PreferenceHelper.putPref(app(), "ca.gc.dfatd.travel.android.userinfo.prefs", "SHOW_ONBOARDING", false);
        if (locationAnswered) {
            PreferenceHelper.setGeoTrackingRequested(app());
        }
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), SplashScreen.class.getName());
    }

    static SplashScreen launch(Intent intent) {
        return Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
    }

    /** Launches the app as the launcher does and follows the splash screen, through the finished onboarding, to the main screen. */
    static ActivityController<TravelActivity> startMain() {
        SplashScreen splash = launch(launcherIntent());
        idle(3);
        return Robolectric.buildActivity(TravelActivity.class, TestSupport.mainScreenIntent(splash)).setup();
    }

    /** The activity that `from` started last, checked to be of the given class. */
    static Intent next(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the screen run its animations (the drawer slides as it is drawn) and its queued work. */
    static void settle(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    static void press(android.app.Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(1);
    }

    /** Taps the toolbar's navigation button: the drawer icon, or the up arrow. */
    static void tapHome(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(activity);
    }

    /** Opens the drawer from the toolbar and taps one of its items. */
    static void drawer(TravelActivity activity, int item) {
        tapHome(activity);
        assertTrue(activity.navDrawer.isNavOpen());
        click(activity, item);
    }

    /** A browser for the links the app opens, as a device has. */
    static void installBrowser() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    static Fragment page(Activity activity) {
        return ((TravelActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The location questions (StartupDialog) the screen holds. */
    static List<android.app.Fragment> consents(TravelActivity main) {
        List<android.app.Fragment> shown = new ArrayList<>();
        for (android.app.Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof StartupDialog) {
                shown.add(fragment);
            }
        }
        return shown;
    }

    static StartupDialog consent(TravelActivity main) {
        assertEquals(1, consents(main).size());
        return (StartupDialog) consents(main).get(0);
    }

    /** The notices of that class showing on the screen. */
    static <T extends DialogFragment> List<T> notices(TravelActivity main, Class<T> type) {
        List<T> shown = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog().isShowing()) {
                shown.add(type.cast(fragment));
            }
        }
        return shown;
    }

    /** Every text shown under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
