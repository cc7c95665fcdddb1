/*
 * Obtains a push-messaging token and registers it with the backend. register checks Play Services,
 * then starts RegistrationTask only when no usable id is stored; the task fetches a token off the
 * main thread, hands it to sendRegistrationIdToBackend, and on completion reloads the stored id
 * and clears the registering flag. An id counts as stored only after the backend answers 200
 * "created", since that is when it is saved together with the app version. A later version change
 * makes getStoredRegistrationId return empty, which triggers registration again.
 */
package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;
import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.destinations.DeviceRegistrar;
import ca.gc.dfatd.travel.android.utils.advisory.Country;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.ArrayList;

public class GcmRegistration {

    static final String logTag = GcmRegistration.class.getSimpleName();

    /**
     * True from the moment a RegistrationTask is started until its onPostExecute runs.
     */
    public boolean registering;

    GoogleCloudMessaging gcm;
    String registrationId;
    Activity activity;

    /**
     * Called from the background thread of RegistrationTask.
     */
    static void sendRegistrationIdToBackend(GcmRegistration registration) {
        LabeledIndex response = DeviceRegistrar.registerDevice(registration.activity, registration.registrationId);
        // Offline there is no response; nothing is stored, so the next register call tries again.
        if (response == null) {
            return;
        }
        // Success needs status 200 and the label "created", compared without regard to case; the
        // new id and the current major version are then saved, and the error flag is cleared.
        // Statuses outside this branch and the listed error codes change nothing.
        if (response.index == 200 && response.label.equalsIgnoreCase("created")) {
            String newRegId = registration.registrationId;
            String oldRegId = PreferenceHelper.getGcmRegId(registration.activity);
            // a previously stored, different id is sent with an empty country list
            if (!LocaleUtils.isBlankOrNull(oldRegId) && !oldRegId.equalsIgnoreCase(newRegId)) {
                ArrayList<Country> countries = new ArrayList<>();
                // The result of this call is not checked, so the new id is stored whether or not
                // the old one was updated.
                DeviceRegistrar.registerDevice(registration.activity, oldRegId, countries, false, null);
            }
            int appVersion = PreferenceHelper.getVersionMajor(registration.activity);
            PreferenceHelper.putPref(registration.activity, "ca.gc.dfatd.travel.android.userinfo.prefs", "gcmRegId", newRegId);
            PreferenceHelper.putPref(registration.activity, "ca.gc.dfatd.travel.android.userinfo.prefs", "appVersion", Integer.valueOf(appVersion));
            PreferenceHelper.setGcmError(registration.activity, Boolean.valueOf(false));
        } else if (response.index == 500 || response.index == -100 || response.index == 503 || response.index == 404 || response.index == -100) {
            FragmentNavigator.showError(registration.activity, response.index, response.label);
            PreferenceHelper.setGcmError(registration.activity, Boolean.valueOf(true));
        }
    }

    /**
     * Always returns false; callers rely only on its side effect of clearing registering.
     */
    static boolean stopRegistering(GcmRegistration registration) {
        registration.registering = false;
        return false;
    }

    public GcmRegistration(Activity activity) {
        this.activity = activity;
    }

    public final void register() {
        // Check device for Play Services APK.
        boolean playServices = true;


        // Play Services must report SUCCESS. A recoverable problem shows the system dialog with
        // request code 9000, and in every failure case no registration is attempted.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        9000).show();
            } else {
                String errorMsg = activity.getString(R.string.gcm_not_supported);
            }
            playServices = false;
        }

        if (playServices) {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(activity);
            }

            // Registration is skipped when an id for the current app version is already stored, so
            // repeated calls after a successful registration only run these checks.
            registrationId = getStoredRegistrationId();
            if (LocaleUtils.isBlankOrNull(registrationId)) {
                registering = true;
                new RegistrationTask(this).execute(new Void[]{null, null, null});
            }
        }
    }

    /**
     * Returns an empty string rather than null when nothing is stored, and also when the version
     * saved with the id differs from the current major version. This forces a new registration
     * after an upgrade.
     */
    final String getStoredRegistrationId() {
        String gcmRegId = PreferenceHelper.getGcmRegId(activity);
        if(LocaleUtils.isBlankOrNull(gcmRegId))
            gcmRegId = "";
        else {
            int currentVersion = PreferenceHelper.getAppVersion(activity).intValue();
            if(currentVersion != PreferenceHelper.getVersionMajor(activity))
                gcmRegId = "";
        }

        return gcmRegId;

    }

    /**
     * Raw AsyncTask whose background work returns a status string. onPostExecute ignores that
     * string and reloads the id from preferences, so a token the backend did not accept is
     * replaced with an empty string.
     */
    private static final class RegistrationTask extends AsyncTask
    {

        RegistrationTask(GcmRegistration registration)
        {

            this.gcmRegistration = registration;
        }

        @Override
        protected final Object doInBackground(Object params[])
        {
            return registerInBackground();
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            gcmRegistration.registrationId = gcmRegistration.getStoredRegistrationId();
            GcmRegistration.stopRegistering(gcmRegistration);
        }

        private String registerInBackground()
        {
            String message;
            try
            {
                if(gcmRegistration.gcm == null)
                    gcmRegistration.gcm = GoogleCloudMessaging.getInstance(gcmRegistration.activity);
                String projectNumber = gcmRegistration.activity.getString(R.string.project_number);
                // The token is placed on the registration object before the backend call, because
                // sendRegistrationIdToBackend reads it from there.
                gcmRegistration.registrationId = InstanceID.getInstance(gcmRegistration.activity).getToken(projectNumber, "GCM");
                message = (new StringBuilder("Device registered, registration ID=")).append(gcmRegistration.registrationId).toString();
                GcmRegistration.sendRegistrationIdToBackend(gcmRegistration);
            }
            catch(IOException ioexception)
            {
                // On IOException the backend is not contacted and the text is only returned;
                // onPostExecute still runs and clears the registering flag.
                message = (new StringBuilder("Error :")).append(ioexception.getMessage()).toString();
            }
            return message;
        }

        final GcmRegistration gcmRegistration;
    }
}
