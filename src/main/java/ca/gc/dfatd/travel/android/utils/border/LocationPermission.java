package ca.gc.dfatd.travel.android.utils.border;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import ca.gc.dfatd.travel.android.utils.MapUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

/**
 * The location checks of the app, and the saved fix in the gpstracker preferences.
 */
public final class LocationPermission {
    private static final String GPS_PREFS = "ca.gc.dfatd.travel.android.gpstracker.prefs";

    /**
     * Fine or coarse location is granted.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The user chose geo tracking (the location setting) and the permission is granted.
     */
    public static boolean isGeoTrackingEnabled(Context context) {
        return PreferenceHelper.isTracking(context) && hasLocationPermission(context);
    }

    /**
     * Geo tracking is on and the device's location is turned on.
     */
    public static boolean isLocationEnabled(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return isGeoTrackingEnabled(activity) && manager != null
            && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Distances can be shown: geo tracking is on and a fix is saved.
     */
    public static boolean isDistanceAvailable(Context context) {
        return isGeoTrackingEnabled(context) && getCurrentLatLng(context) != null;
    }

    /**
     * Stores whether the screens that use location ask for periodic updates.
     */
    public static void applyGeoTracking(boolean enabled, Activity activity) {
        PreferenceHelper.setGeoTrackingGranted(activity, enabled);
    }

    /**
     * The last fix of the connected client, or null.
     */
    public static Location getLastLocation(Activity activity, GoogleApiClient client) {
        try {
            return LocationServices.FusedLocationApi.getLastLocation(client);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Saves the fix and the distance moved since the previously saved one (0 for the first).
     * A null location is ignored.
     */
    public static void saveLocation(Location location, Activity activity) {
        if (location == null) {
            return;
        }
        LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng previous = getCurrentLatLng(activity);
        float moved = previous != null ? MapUtils.distanceBetween(previous, current) : 0f;
        activity.getSharedPreferences(GPS_PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("previousLatitude", (float) location.getLatitude())
            .putFloat("previousLongitude", (float) location.getLongitude())
            .putFloat("distanceInMeters", moved)
            .commit();
    }

    /**
     * The saved fix, or null when none is saved.
     */
    public static LatLng getCurrentLatLng(Context context) {
        return MapUtils.getPreviousLocation(context);
    }
}
