/*
 * Sends screen-view, event and timing hits to the Google Analytics tracker that the application
 * object supplies. Each method first checks that the given Application is a TravelApplication, and
 * does nothing otherwise, including when it is null. All three methods send through the same
 * default tracker.
 */
package ca.gc.dfatd.travel.android.utils.analytics;

import android.app.Application;

import ca.gc.dfatd.travel.android.TravelApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class AnalyticsTracker {
    public static void trackScreen(Application app, String screenName) {
        if (app instanceof TravelApplication) {
            TravelApplication application = (TravelApplication) app;
            Tracker tracker = application.getDefaultTracker();
            // The screen name is set on the tracker itself, so it also applies to hits sent after
            // this one, not only to this screen view.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void trackEvent(Application app, String category, String action, String label) {
        if (app instanceof TravelApplication) {
            TravelApplication application = (TravelApplication) app;
            Tracker tracker = application.getDefaultTracker();
            // The event value is fixed at 0; callers can vary only the category, action and label.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(0)
                    .build());
        }
    }

    public static void trackTiming(Application app, String category, String name, String label, long duration) {
        if (app instanceof TravelApplication) {
            TravelApplication application = (TravelApplication) app;
            Tracker tracker = application.getDefaultTracker();
            // The name goes out as the timing variable, and the duration is passed on unchanged as
            // the timing value.
            tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(category)
                    .setVariable(name)
                    .setLabel(label)
                    .setValue(duration)
                    .build());
        }
    }
}
