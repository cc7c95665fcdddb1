/*
 * Dialog that shows the geolocation consent layout with agree and disagree buttons and dismisses
 * itself after either one. On Android 6 and later, agreeing without both location permissions
 * opens the system permission request and records the grant as false for now. Otherwise agreeing
 * marks tracking as requested and granted and sets the privacy option to geo tracking. Declining
 * marks it requested and not granted and sets the privacy option to no tracking. Every path ends
 * in applyAgreement, which reports the outcome through the static callback.
 */
package ca.gc.dfatd.travel.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ResultListener;
import ca.gc.dfatd.travel.android.utils.TrackingConfig;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * This dialog asks to allow the app to track the user's location.
 */
public class StartupDialog extends DialogFragment {
    private static final String TAG = StartupDialog.class.getSimpleName();
    /**
     * Shared by all instances and by the static methods. It stays set until replaced and is
     * skipped when null.
     */
    static ResultListener.ResultCallback callback;
    public boolean showRationale;
    private Activity activity = null;

    public StartupDialog() {
        // The fragment is not attached yet at construction, so getActivity returns null here. The
        // field is filled in again in onCreateView.
        this.activity = getActivity();
    }

    public static void setCallback(ResultListener.ResultCallback callback) {
        StartupDialog.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        // requestFeature must be called before the window's content is added, which is why it
        // comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.white);
        // A touch outside the dialog does not close it.
        getDialog().setCanceledOnTouchOutside(false);
        View v;

        // This is the dialog skeleton holding the agree and disagree buttons
        v = inflater.inflate(R.layout.permission_geolocation, null);

        Button myButton = (Button) v.findViewById(R.id.disagreeButton);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity captured in onCreateView.
                declineLocation(activity);
                StartupDialog.this.dismiss();
            }
        });
        myButton = (Button) v.findViewById(R.id.agreeButton);
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationAccess(activity);
                StartupDialog.this.dismiss();
            }
        });
        return v;
    }

    /**
     * Called when the user agrees to turn on geo-tracking.
     */
    public static void requestLocationAccess(Activity activity) {

        /*
         * Display the (native) Android 6 permission window, but only if the user hasn't
         * already granted us permission.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity.getApplicationContext(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 123 is what the activity's permission-result callback receives for
                // this request.
                ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 123);

                // While the system request is pending, only the grant flag (false) is written. The
                // requested flag and privacy option are left unchanged on this path.
                applyAgreement(activity, false);
                return;
            }
        }
        // Reached below Android 6, or when both permissions are already granted.
        PreferenceHelper.setGeoTrackingRequested(activity);
        applyAgreement(activity, true);

        PreferenceHelper.setPrivacyOptions(activity, TrackingConfig.TrackingLevel.GEO_TRACKING.value);
    }

    /**
     * Called when the user decides they do not want to turn on geo-tracking.
     */
    public static void declineLocation(Activity activity) {
        PreferenceHelper.setGeoTrackingRequested(activity);
        applyAgreement(activity, false);
        PreferenceHelper.setPrivacyOptions(activity, TrackingConfig.TrackingLevel.NO.value);
    }

    /**
     * The grant flag is saved before the callback runs, so a callback that reads the preferences
     * sees the new value.
     */
    private static void applyAgreement(Activity activity, boolean agreed) {
        PreferenceHelper.setGeoTrackingGranted(activity, agreed);
        if (callback != null) {
            callback.onResult(agreed);
        }
    }

}
