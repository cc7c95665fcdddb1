package ca.gc.dfatd.travel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ca.gc.dfatd.travel.android.destinations.SystemUnavailableDialog;
import ca.gc.dfatd.travel.android.nav.SystemErrorDialogFragment;
import ca.gc.dfatd.travel.android.utils.DialogHelper;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;
import ca.gc.dfatd.travel.android.utils.database.DatabaseManager;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import stubs.server.TravelDataServer;

/**
 * What the host does around each test: a new process's static state, the stand-in data server,
 * and waiting for the app's background tasks to show their results.
 */
public final class TestSupport {

    /**
     * Robolectric keeps static fields from one test to the next, and runs the application's
     * onCreate before each test: this gives the statics that a new process would have.
     */
    public static void newProcess() throws Exception {
        // The background tasks of the test before would open and close the new database.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 15000; tasks.getActiveCount() + tasks.getQueue().size() > 0
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        setStatic(DatabaseManager.class, "instance", null);
        DatabaseManager.initialize(new TravelDatabaseHelper(RuntimeEnvironment.getApplication()));
        setStatic(SplashScreen.class, "firstLaunch", true);
        setStatic(SingleDialogHelper.class, "dialogShown", false);
        setStatic(DialogHelper.class, "dialogShown", false);
        SystemUnavailableDialog.clearShowing();
        SystemErrorDialogFragment.resetDialogShown();
    }

    public static void startServer() throws Exception {
        TravelDataServer.start(TravelDataServer.PORT);
    }

    /**
     * The main screen's intent as a returning user's launch gives it: the splash screen opens the
     * onboarding, which passes a finished onboarding on to the main screen.
     */
    public static Intent mainScreenIntent(Activity splash) {
        Intent onboarding = shadowOf(splash).getNextStartedActivity();
        OnboardingActivity passed = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        return shadowOf(passed).getNextStartedActivity();
    }

    /** From now on the stand-in server answers from a copy of its data with one file edited (from, to, ...). */
    public static void serverData(String file, String... fromTo) throws IOException {
        Path data = Paths.get("stubs/server/data"), copy = Files.createTempDirectory("travel-data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                if (!path.equals(data)) {
                    Files.copy(path, copy.resolve(data.relativize(path).toString()));
                }
            }
        }
        String text = Files.readString(data.resolve(file));
        for (int i = 0; i < fromTo.length; i += 2) {
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.writeString(copy.resolve(file), text);
        System.setProperty("travel.data.dir", copy.toString());
    }

    /** The device has no network. */
    public static void offline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The device's GPS provider reports a fix. */
    public static void feedFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks go on.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
