/*
 * Typed access to three private SharedPreferences files: one for registration data, one for
 * privacy and permission choices, and one for update times and image settings. The generic
 * getPref, getPrefWithDefault, putPref and removePref take a file name and a key. The named
 * accessors below either wrap them or read the files directly with fixed keys and defaults. Writes
 * go through commit, which writes synchronously before returning. loadIdList is the one member
 * that reads the database helper instead of a preferences file.
 */
package ca.gc.dfatd.travel.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Date;
import java.util.List;

import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.ImageType;

/**
 * Reads and writes the app's settings in its SharedPreferences files.
 */
public final class PreferenceHelper {

    private static final String USER_INFO_PREFS = "ca.gc.dfatd.travel.android.userinfo.prefs";
    /**
     * This is the same file name ContactUtils uses for the stored embassy number, so
     * askToMakeCalls and embassyNumber share one file.
     */
    private static final String PRIVACY_PREFS = "ca.gc.dfatd.travel.android.privacy.prefs";
    private static final String UPDATE_PREFS = "ca.gc.dfatd.travel.android.update.prefs";
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which is three days.
     */
    private static final long IMAGE_RELOAD_MS = 3L * 24 * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent.
     */
    public static Object getPref(Context context, String file, String key, Class<?> type) {
        return getPrefWithDefault(context, file, key, type, null);
    }

    public static Object getPrefWithDefault(Context context, String file, String key, Class<?> type, Object defaultValue) {
        SharedPreferences prefs = prefs(context, file);
        // The contains check comes first, so the zero and false fallbacks below never reach the
        // caller, and an absent key always yields defaultValue.
        if (!prefs.contains(key)) {
            return defaultValue;
        }
        // type picks the typed getter. Asking for a type other than the one stored makes
        // SharedPreferences throw a ClassCastException. Any type not listed, such as String.class,
        // is read as a string.
        if (type == Boolean.class) {
            return prefs.getBoolean(key, false);
        } else if (type == Integer.class) {
            return prefs.getInt(key, 0);
        } else if (type == Long.class) {
            return prefs.getLong(key, 0);
        } else if (type == Float.class) {
            return prefs.getFloat(key, 0);
        }
        return prefs.getString(key, null);
    }

    /**
     * The value's own type chooses how it is stored; anything else is stored as its text.
     */
    public static void putPref(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, file).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value goes through putString(key, null), which SharedPreferences treats as
            // removing the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.commit();
    }

    public static void removePref(Context context, String file, String key) {
        prefs(context, file).edit().remove(key).commit();
    }

    /**
     * Null while no registration id is stored.
     */
    public static String getGcmRegId(Context context) {
        return prefs(context, USER_INFO_PREFS).getString("gcmRegId", null);
    }

    /**
     * The app version that the stored registration id was saved with.
     */
    public static Integer getAppVersion(Context context) {
        // Integer.MIN_VALUE stands for no stored version, which no installed version code equals,
        // since version codes are positive.
        return prefs(context, USER_INFO_PREFS).getInt("appVersion", Integer.MIN_VALUE);
    }

    public static void setGcmError(Context context, Boolean error) {
        // A null error is stored through putString(key, null) and so removes the key.
        putPref(context, USER_INFO_PREFS, "gcmError", error);
    }

    /**
     * The installed app's version code.
     */
    public static Integer getVersionMajor(Context context) {
        try {
            // Returns the versionCode of this app's own package, or 0 if the package manager
            // cannot find it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static long getLastDestinationUpdate(Context context) {
        return prefs(context, UPDATE_PREFS).getLong("lastDestinationUpdate", 0);
    }

    public static void setLastDestinationUpdate(Context context, Long time) {
        // A null time removes the key, so the next read gives 0 again.
        putPref(context, UPDATE_PREFS, "lastDestinationUpdate", time);
    }

    public static long getLastOfficeUpdate(Context context) {
        return prefs(context, UPDATE_PREFS).getLong("lastOfficeUpdate", 0);
    }

    public static void setLastOfficeUpdate(Context context, long time) {
        putPref(context, UPDATE_PREFS, "lastOfficeUpdate", time);
    }

    /**
     * The ids of the selected countries, so a reload of the country list keeps the selection.
     */
    public static List<Integer> loadIdList() {
        return TravelDatabaseHelper.getSelectedCountryIds();
    }

    /**
     * The image type chosen for destination photos, or null when none was chosen.
     */
    public static ImageType getPhotoCategory(Context context) {
        // A stored label that matches no ImageType label, like an absent one, falls through the
        // loop to null.
        String label = prefs(context, UPDATE_PREFS).getString("photoCategory", null);
        for (ImageType type : ImageType.values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return null;
    }

    /**
     * True when the country's images were last downloaded more than three days ago, or never.
     */
    public static boolean needsImageReload(Context context, int countryId) {
        // Uses one key per country, e.g. imageDownload42. An absent key reads as 0, so a country
        // never downloaded always needs a reload.
        long last = prefs(context, UPDATE_PREFS).getLong("imageDownload" + countryId, 0);
        // Example: a download 100,000,000 ms ago gives false, while one 300,000,000 ms ago exceeds
        // 259,200,000 and gives true. Exactly three days does not trigger a reload.
        return new Date().getTime() - last > IMAGE_RELOAD_MS;
    }

    public static void setImageDownloadTime(Context context, int countryId) {
        putPref(context, UPDATE_PREFS, "imageDownload" + countryId, new Date().getTime());
    }

    public static void setGeoTrackingRequested(Context context) {
        putPref(context, PRIVACY_PREFS, "geoTrackingRequested", true);
    }

    public static boolean isGeoTrackingRequested(Context context) {
        return prefs(context, PRIVACY_PREFS).getBoolean("geoTrackingRequested", false);
    }

    public static void setGeoTrackingGranted(Context context, boolean granted) {
        putPref(context, PRIVACY_PREFS, "geoTrackingGranted", granted);
    }

    public static boolean isGeoTrackingGranted(Context context) {
        return prefs(context, PRIVACY_PREFS).getBoolean("geoTrackingGranted", false);
    }

    /**
     * The level is a TrackingConfig.TrackingLevel value.
     */
    public static void setPrivacyOptions(Context context, int level) {
        putPref(context, PRIVACY_PREFS, "privacyLevel", level);
    }

    public static boolean isTracking(Context context) {
        // An absent level reads as NO's value, and any stored level at or above GEO_TRACKING
        // counts as tracking.
        return prefs(context, PRIVACY_PREFS).getInt("privacyLevel", TrackingConfig.TrackingLevel.NO.value)
                >= TrackingConfig.TrackingLevel.GEO_TRACKING.value;
    }

    /**
     * Stops asking for the call permission, after the user refused it for good.
     */
    public static void clearAskToMakeCalls(Context context) {
        putPref(context, PRIVACY_PREFS, "askToMakeCalls", false);
    }

    /**
     * True until clearAskToMakeCalls has run.
     */
    public static boolean isAskToMakeCalls(Context context) {
        // Defaults to true, so a fresh install asks. Once this is false, ContactUtils.callEmbassy
        // goes straight to dialNumber.
        return prefs(context, PRIVACY_PREFS).getBoolean("askToMakeCalls", true);
    }
}
