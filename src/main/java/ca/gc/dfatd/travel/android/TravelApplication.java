/*
 * Sets up the process and holds state shared across it. onCreate stores the application context in
 * a static field, records the installed version code and resets the last office update time when
 * that code rises, then initializes the database manager. Shared helpers are public fields reached
 * through the application object. runStartupTasks starts the country and location loaders for a
 * given activity, and getDefaultTracker builds the analytics tracker on first use.
 */
package ca.gc.dfatd.travel.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.BorderWaitManager;
import ca.gc.dfatd.travel.android.utils.CountryDataLoader;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.KeyValueStore;
import ca.gc.dfatd.travel.android.utils.LoadLocationsTask;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.database.DatabaseManager;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class TravelApplication extends Application {

    public static final String TAG = TravelApplication.class.getSimpleName();
    /**
     * Null until onCreate runs, so getAppContext returns null if it is called before then.
     */
    private static Context appContext;
    private Tracker tracker;
    private ReferenceCounter startupHelper = new ReferenceCounter();
    public FragmentNavigator fragmentNavigator = new FragmentNavigator();
    public KeyValueStore keyValueStore = new KeyValueStore();
    public BorderWaitManager borderWaitManager = new BorderWaitManager();
    public AdvisoryRepository advisoryRepository = new AdvisoryRepository();

    public static Context getAppContext() {
        return TravelApplication.appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        try {
            // update last office update time with each new release
            PackageInfo pInfo = getPackageManager().getPackageInfo("ca.gc.dfatd.travel.android", 0);
            int existingVersionCode = pInfo.versionCode;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            // Reads 0 when nothing is stored, so a fresh install always counts as a new release.
            int lastReleaseNumber = settings.getInt("version_code", 0);

            // Only a higher code acts. For example, a stored 0 with versionCode 12 writes 12 and
            // resets the time, while an equal or lower code changes nothing. commit writes the new
            // code synchronously before the reset.
            if (existingVersionCode > lastReleaseNumber) {
                settings.edit().putInt("version_code", existingVersionCode).commit();
                PreferenceHelper.setLastOfficeUpdate(appContext, -1627869184L);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the stack trace is printed and start-up continues to
            // the database initialization.
            e.printStackTrace();
        }

        // Runs after the version check and gives the helper the application context rather than an
        // activity.
        DatabaseManager.initialize(new TravelDatabaseHelper(appContext));
    }

    public static void runStartupTasks(Activity activityContext) {
        // Both loaders get the calling activity and a null second argument and are started with
        // execute, so this method returns without waiting for them.
        CountryDataLoader.LoadOptions loadOptions = new CountryDataLoader.LoadOptions(true);
        new CountryDataLoader(activityContext, null).execute(loadOptions);

        LoadLocationsTask.NoParams locationsOptions = new LoadLocationsTask.NoParams();
        new LoadLocationsTask(activityContext, null).execute(locationsOptions);
    }

    /**
     * synchronized, so concurrent callers get a single tracker. The EULA opt-out is checked only
     * when the tracker is first built; later calls return it without checking again.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("UA-XXXXXXXX-1");

            SharedPreferences prefs = getSharedPreferences("eula", MODE_PRIVATE);
            boolean isEulaAccepted = prefs.getBoolean("eulaAccepted", false);

            if (!isEulaAccepted) {
                analytics.setAppOptOut(true);
            }
        }
        return tracker;
    }
}
