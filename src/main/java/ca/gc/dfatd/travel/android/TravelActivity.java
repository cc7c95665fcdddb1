/*
 * Main screen built on TravelBaseActivity. It starts messaging registration on every create, and
 * on resume it retries when no registration id is stored and no attempt is running. It keeps a
 * showMessagingError flag across recreation through the saved-state bundle. It routes two
 * permission results: one to StartupDialog's location handlers and one that dials a stored embassy
 * number.
 */
package ca.gc.dfatd.travel.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import ca.gc.dfatd.travel.android.utils.ContactUtils;
import ca.gc.dfatd.travel.android.utils.GcmRegistration;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;

public class TravelActivity extends TravelBaseActivity {

    private static final String TAG = TravelActivity.class.getSimpleName();
    /**
     * Starts as true, is restored from saved state, and is set to false on the first onStart.
     */
    private boolean showMessagingError = true;
    private GcmRegistration messagingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for GCM check
        messagingManager = new GcmRegistration(this);
        // Registration runs on every creation, including recreations after a configuration change;
        // onResume only retries.
        messagingManager.register();

        if (savedInstanceState != null) {
            showMessagingError = savedInstanceState.getBoolean("showMessagingError");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retries only when the stored id is blank or null and this manager is not already
        // registering, so a resume during an attempt does not start a second one.
        if (LocaleUtils.isBlankOrNull(PreferenceHelper.getGcmRegId(this)) && !messagingManager.registering) {
            messagingManager.register();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (showMessagingError) {
            showMessagingError = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // The flag is written before super, so it stays in outState even if super throws
            // IllegalStateException, which is dropped here.
            outState.putBoolean("showMessagingError", showMessagingError);
            super.onSaveInstanceState(outState);
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 123:
                // Only the first entry of grantResults is checked. A cancelled request has none,
                // and nothing is stored.
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StartupDialog.requestLocationAccess(this);
                } else {
                    StartupDialog.declineLocation(this);
                }
                break;
            // When this request is granted, the number stored under embassyNumber is dialled, and
            // nothing happens if no number is stored. When it is denied and no rationale should be
            // shown, the ask-to-make-calls preference is cleared.
            case 999:
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences prefs = getSharedPreferences("ca.gc.dfatd.travel.android.privacy.prefs", Context.MODE_PRIVATE);
                    String numberToDial = prefs.getString("embassyNumber", null);
                    if (numberToDial != null) {
                        ContactUtils.dialNumber(this, numberToDial);
                    }
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                    PreferenceHelper.clearAskToMakeCalls(getApplicationContext());
                }
                break;
            default:
                // Any other request code is passed to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
