/* Stand-in for Google Play services' analytics Tracker: each hit is written to the log, none while opted out. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** The name is sent with this and every later hit. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (analytics.appOptOut) {
            return;
        }
        Log.i(TAG, trackingId + " screen=" + screenName + " " + hit);
    }
}
