/*
 * Checks the launch path: the splash activity, the terms dialog it shows until a preference
 * records acceptance, the three-page onboarding, and the hand-off to the main screen. Each test
 * starts in setUp with a new process and the data server running. A test then either leaves the
 * "eula" preference unset to reach the dialog, or writes it first so the splash shows only its
 * logo. ShellSupport helpers launch the splash, press dialog buttons, advance time and return the
 * intent an activity started. Robolectric is then given that intent to build the next activity,
 * because it does not start one by itself.
 */
package ca.gc.dfatd.travel.android;

import static ca.gc.dfatd.travel.android.ShellSupport.app;
import static ca.gc.dfatd.travel.android.ShellSupport.click;
import static ca.gc.dfatd.travel.android.ShellSupport.idle;
import static ca.gc.dfatd.travel.android.ShellSupport.launch;
import static ca.gc.dfatd.travel.android.ShellSupport.launcherIntent;
import static ca.gc.dfatd.travel.android.ShellSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the launch with its terms gate, and the onboarding. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Runs before every test, so no preference, dialog or started activity carries over from the
     * one before.
     */
    @Before
    public void setUp() throws Exception {
        // A new process leaves the eula preference unset unless a test writes it, which is what
        // puts the terms dialog in front of the first launch.
        TestSupport.newProcess();
        TestSupport.startServer();
    }

    /**
     * Reads the same file and key that Accept writes and that tests write directly to skip the
     * dialog; false when never set.
     */
    private static boolean eulaAccepted() {
        return app().getSharedPreferences("eula", 0).getBoolean("eulaAccepted", false);
    }

    @Test
    public void acceptingTheLinkedTermsOpensTheOnboarding() {
        SplashScreen splash = launch(launcherIntent());
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's own view is the TextView holding the terms, so its text carries the link
        // spans.
        TextView text = (TextView) shadowOf(terms).getView();
        assertTrue(text.getText().toString().startsWith("By using this app"));
        // Three URLSpans shows the terms are linked text, not plain text; changing the number of
        // links in the terms string changes this count.
        assertEquals(3, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);

        // button1 is the positive button, Accept: it must store acceptance and finish the splash
        // before the onboarding intent is read.
        ShellSupport.press(terms, android.R.id.button1);
        assertTrue(eulaAccepted());
        assertTrue(splash.isFinishing());
        next(splash, OnboardingActivity.class);
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        SplashScreen splash = launch(launcherIntent());
        // button2 is the negative button, Decline: the splash finishes, nothing is stored and no
        // activity starts, so the app closes.
        ShellSupport.press(ShadowAlertDialog.getLatestAlertDialog(), android.R.id.button2);
        assertTrue(splash.isFinishing());
        assertFalse(eulaAccepted());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void acceptedTermsShowTheLogoThenTheOnboardingWhichCanBeSkipped() {
        // commit() writes synchronously, so the flag is already set when the splash reads it
        // during launch and skips the dialog.
        app().getSharedPreferences("eula", 0).edit().putBoolean("eulaAccepted", true).commit();
        SplashScreen splash = launch(launcherIntent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(splash.findViewById(R.id.imgLogo).isShown());
        // With the terms accepted, nothing starts while the logo is up; only idle(3) moves time on
        // far enough for the onboarding intent to appear.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(3);
        // The intent the splash started is turned into the onboarding activity here, and setup()
        // runs its create, start and resume steps.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                next(splash, OnboardingActivity.class)).setup().get();
        assertTrue(splash.isFinishing());

        // Skip leaves from the first page straight to the main screen and finishes the onboarding.
        click(onboarding, R.id.intro_button_skip);
        next(onboarding, TravelActivity.class);
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void onboardingPagesEndInTheMainScreenAndAreNotShownAgain() {
        app().getSharedPreferences("eula", 0).edit().putBoolean("eulaAccepted", true).commit();
        SplashScreen splash = launch(launcherIntent());
        idle(3);
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                next(splash, OnboardingActivity.class)).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.container);
        // Page count and indicator dot count must agree: one dot per onboarding page, three in
        // all.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) onboarding.findViewById(R.id.intro_indicator)).getChildCount());
        assertTrue(ShellSupport.texts(pager).contains("Your destinations"));

        // Two Next taps move from page 0 to page 2, the last, where Next and Skip are GONE and
        // only Finish remains.
        click(onboarding, R.id.intro_button_next);
        click(onboarding, R.id.intro_button_next);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(ShellSupport.texts(pager).contains("Help abroad"));
        assertEquals(View.GONE, onboarding.findViewById(R.id.intro_button_next).getVisibility());
        assertEquals(View.GONE, onboarding.findViewById(R.id.intro_button_skip).getVisibility());
        click(onboarding, R.id.intro_button_finish);
        next(onboarding, TravelActivity.class);
        assertTrue(onboarding.isFinishing());

        // The next launch passes the finished onboarding on to the main screen, and nothing is left behind it.
        SplashScreen again = launch(launcherIntent());
        // On the second launch the onboarding is still started, but it passes straight on to the
        // main screen.
        OnboardingActivity passed = Robolectric.buildActivity(OnboardingActivity.class, next(again, OnboardingActivity.class)).setup().get();
        next(passed, TravelActivity.class);
        assertTrue(again.isFinishing() && passed.isFinishing());
        // A null adapter shows the pass-through built no pages at all.
        assertNull(((ViewPager) passed.findViewById(R.id.container)).getAdapter());
    }

    @Test
    public void notificationLaunchForwardsItsCountry() {
        // Called in place of writing the eula flag, so this launch goes on without the terms
        // dialog.
        ShellSupport.returningUser(true);
        Intent fromNotification = launcherIntent().putExtra("notification", true).putExtra("twoDigitCode", "FR");
        SplashScreen splash = launch(fromNotification);
        // No idle here: a notification launch forwards at once, and twoDigitCode "FR" arrives as
        // the notificationCountry extra.
        assertEquals("FR", next(splash, TravelActivity.class).getStringExtra("notificationCountry"));
        assertTrue(splash.isFinishing());
    }

    /** A start on top of the running app (not the task root): only a notification goes on to the main screen. */
    @Test
    public void startOnTopOfTheRunningAppOpensNoSecondScreen() {
        ShellSupport.returningUser(true);
        ActivityController<SplashScreen> onTop = Robolectric.buildActivity(SplashScreen.class, launcherIntent());
        // The flag is set on the activity before setup runs, so it is already in place when the
        // splash goes through create.
        shadowOf(onTop.get()).setIsTaskRoot(false);
        SplashScreen splash = onTop.setup().get();
        idle(3);
        assertTrue(splash.isFinishing());
        // Off the task root and with no notification, the splash only finishes, even after the
        // logo delay.
        assertNull(shadowOf(splash).getNextStartedActivity());

        onTop = Robolectric.buildActivity(SplashScreen.class, launcherIntent().putExtra("notification", true).putExtra("twoDigitCode", "FR"));
        shadowOf(onTop.get()).setIsTaskRoot(false);
        // The same off-root start with a notification extra still forwards its country to the main
        // screen.
        assertEquals("FR", next(onTop.setup().get(), TravelActivity.class).getStringExtra("notificationCountry"));
    }
}
