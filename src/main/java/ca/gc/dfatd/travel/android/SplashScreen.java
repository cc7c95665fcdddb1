/*
 * Decides where a launch goes. On the first creation in the process it starts the startup loaders
 * and refills the shared advisory list from the database, then requires the EULA before moving on.
 * Once the EULA is accepted, a notification launch goes straight to TravelActivity with its
 * country code, a first launch shows a language-specific logo for three seconds, and later
 * launches move on at once. proceedToNextScreen chooses onboarding or the main screen from a
 * stored flag, and handleNotificationIntent logs notification opens to analytics.
 */
package ca.gc.dfatd.travel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import java.util.List;

public class SplashScreen extends AppCompatActivity {

    private static final String TAG = SplashScreen.class.getSimpleName();

    /**
     * Static, so it lasts for the life of the process and only the first SplashScreen runs the
     * startup work and the timed logo. It is cleared at the end of onCreate only when neither
     * early return is taken; both the non-root return and the notification return skip the
     * clearing.
     */
    private static boolean firstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this is not the task root, the notification open is tracked and the activity is
        // finished. Only a notification goes on, to hand its country to the main screen below.
        if (!isTaskRoot()) {
            handleNotificationIntent();
            finish();
            if (!getIntent().getBooleanExtra("notification", false)) {
                return;
            }
        }

        if (firstLaunch) {
            // Starts the loaders and then replaces the repository's advisories with the database
            // copy. Using clear then addAll keeps the same list object that the repository already
            // holds.
            TravelApplication.runStartupTasks(this);

            AdvisoryRepository countryCache = ((TravelApplication) getApplication()).advisoryRepository;
            List<Advisory> advisories = TravelDatabaseHelper.getAdvisoryMessages(true);
            countryCache.advisories.clear();
            countryCache.advisories.addAll(advisories);
        }

        SharedPreferences prefs = getSharedPreferences("eula", MODE_PRIVATE);
        boolean isEulaAccepted = prefs.getBoolean("eulaAccepted", false);

        // Without an accepted EULA only the prompt is shown; this activity starts no next screen
        // on that path.
        if (!isEulaAccepted) {
            EulaPrompt.showEula(this);
        } else {
            // check for notification countryCode
            Intent intent = getIntent();
            boolean fromNotification = intent.getBooleanExtra("notification", false);
            if (fromNotification) {
                String twoDigitCode = intent.getStringExtra("twoDigitCode");
                Intent newIntent = new Intent(this, TravelActivity.class);
                newIntent.putExtra("fromActivity", SplashScreen.class.getName());
                newIntent.putExtra("notificationCountry", twoDigitCode);
                startActivity(newIntent);
                finish();
                return;
            }

            if (firstLaunch) {
                setContentView(R.layout.activity_splash_screen);
                ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
                Drawable drawable;
                if (LocaleUtils.isEnglish(this)) {
                    drawable = ContextCompat.getDrawable(this, R.drawable.splash);
                } else {
                    drawable = ContextCompat.getDrawable(this, R.drawable.splash_fr);
                }
                assert imgLogo != null;
                imgLogo.setImageDrawable(drawable);

                // The Handler is created on the main thread, so proceedToNextScreen runs there
                // after 3000 ms.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        proceedToNextScreen();
                    }
                }, 3000);
            } else {
                proceedToNextScreen();
            }
        }

        firstLaunch = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so an intent that still carries notification=true is logged
        // again each time the activity comes back to the foreground.
        handleNotificationIntent();
    }

    private void proceedToNextScreen() {
        SharedPreferences prefs = getSharedPreferences("ca.gc.dfatd.travel.android.userinfo.prefs", MODE_PRIVATE);
        // The default is false, so with nothing stored the user is sent to OnboardingActivity.
        // That activity reads the same key with a default of true and forwards to TravelActivity
        // once the key holds false.
        boolean showOnboarding = prefs.getBoolean("SHOW_ONBOARDING", false);

        if (!showOnboarding) {
            Intent intent = new Intent(SplashScreen.this, OnboardingActivity.class);
            // The extra carries the TravelBaseActivity name, not this class's name.
            intent.putExtra("fromActivity", TravelBaseActivity.class.getName());
            startActivity(intent);
        } else {
            TravelApplication app = AppUtils.getTravelApplication();
            app.fragmentNavigator.invokeClass(SplashScreen.this, TravelActivity.class, null, false, false);
        }
        // Both branches end here, so the splash never stays behind the screen it opened.
        finish();
    }

    private void handleNotificationIntent() {
        Intent intent = getIntent();
        boolean fromNotification = intent.getBooleanExtra("notification", false);
        String twoDigitCode = intent.getStringExtra("twoDigitCode");
        if (fromNotification) {
            // The event label is the country's English name. It is null when the code is missing
            // or when no country matches it.
            Country country = (twoDigitCode != null ?
                    TravelDatabaseHelper.getCountryByCode(twoDigitCode) : null);
            AnalyticsTracker.trackEvent(getApplication(), "Notification", "Open", country != null ? country.enName : null);
        }
    }
}
