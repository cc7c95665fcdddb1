package ca.gc.dfatd.travel.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.assistance.AssistanceOffice;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * The actions of an office page: map, call, email and links. A call without the CALL_PHONE
 * permission stores the number and asks for it with request 999; TravelActivity dials the stored
 * number once it is granted.
 */
public final class ContactUtils {

    private static final String PRIVACY_PREFS = "ca.gc.dfatd.travel.android.privacy.prefs";
    private static final int CALL_PERMISSION_REQUEST = 999;

    /**
     * Offices are stored once per country and city, so the pair names one office.
     */
    public static String getSelectionKey(AssistanceOffice office) {
        return office.countryCode + "|" + office.cityName;
    }

    /**
     * Null when no office of the list has the key, or for a null list.
     */
    public static AssistanceOffice findSelection(List<AssistanceOffice> offices, String key) {
        if (offices != null) {
            for (AssistanceOffice office : offices) {
                if (getSelectionKey(office).equals(key)) {
                    return office;
                }
            }
        }
        return null;
    }

    /**
     * The office on a map, seen from the last saved location when there is one. An office without
     * a position is looked up by its address.
     */
    public static void openMap(Activity activity, AssistanceOffice office) {
        if (office.latitude == 0.0 || office.longitude == 0.0) {
            String query = office.address + ", " + office.cityName + ", " + office.countryName;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
            return;
        }
        LatLng officeLocation = new LatLng(office.latitude, office.longitude);
        LatLng userLocation = MapUtils.getPreviousLocation(activity);
        MapUtils.openInMaps(activity, office.officeType, userLocation != null ? userLocation : officeLocation, officeLocation);
    }

    public static void callEmbassy(Activity activity, String number) {
        if (canCall(activity) || !PreferenceHelper.isAskToMakeCalls(activity)) {
            dialNumber(activity, number);
        } else {
            PreferenceHelper.putPref(activity, PRIVACY_PREFS, "embassyNumber", number);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION_REQUEST);
        }
    }

    /**
     * Calls with the permission; without it the dialer opens with the number.
     */
    public static void dialNumber(Activity activity, String number) {
        String action = canCall(activity) ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
        activity.startActivity(new Intent(action, Uri.fromParts("tel", number, null)));
    }

    public static void emailContact(Activity activity, AssistanceOffice office) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", office.email1, null));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.assistance_button_email)));
    }

    /**
     * The office's first social link (facebook).
     */
    public static void openWebsite(Activity activity, AssistanceOffice office) {
        openLink(activity, office.facebook);
    }

    /**
     * The office's second social link (twitter).
     */
    public static void openSecondaryLink(Activity activity, AssistanceOffice office) {
        openLink(activity, office.twitter);
    }

    /**
     * Empty when no location has been saved yet.
     */
    public static String getDistanceText(Context context, LatLng location) {
        float meters = MapUtils.distanceBetween(MapUtils.getPreviousLocation(context), location);
        return meters >= 0 ? MapUtils.formatDistance(meters) : "";
    }

    private static boolean canCall(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    private static void openLink(Activity activity, String link) {
        String url = link.startsWith("http") ? link : "https://" + link;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
