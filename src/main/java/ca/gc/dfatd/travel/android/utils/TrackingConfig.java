/*
 * Defines three tracking levels, each paired with a fixed int value from 0 to 2.
 */
package ca.gc.dfatd.travel.android.utils;

public final class TrackingConfig {
    public enum TrackingLevel {
        NO(0), GEO_TRACKING(1), GEO_TRACKING_USER_INFO(2);

        public final int value;

        TrackingLevel(final int value) {this.value = value;}
    }
}
