package ca.gc.dfatd.travel.android.utils;

import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Background task that fetches a token and sends it to the backend.
 */
final class GcmRegistration$1 extends AsyncTask
{

    GcmRegistration$1(GcmRegistration gcmregistration)
    {

        gcmRegistration = gcmregistration;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return registerInBackground();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // The id is re-read from preferences instead of keeping the fetched token. It stays ""
        // unless the backend accepted the token, since only then is it saved.
        gcmRegistration.registrationId = gcmRegistration.getStoredRegistrationId();
        GcmRegistration.stopRegistering(gcmRegistration);
    }

    private String registerInBackground()
    {
        String s;
        try
        {
            if(gcmRegistration.gcm == null)
                gcmRegistration.gcm = GoogleCloudMessaging.getInstance(gcmRegistration.activity);
            String s9 = gcmRegistration.activity.getString(R.string.project_number);
            // The token is requested for the project number held in resources, with the "GCM"
            // scope.
            gcmRegistration.registrationId = InstanceID.getInstance(gcmRegistration.activity).getToken(s9, "GCM");
            s = (new StringBuilder("Device registered, registration ID=")).append(gcmRegistration.registrationId).toString();
            GcmRegistration.sendRegistrationIdToBackend(gcmRegistration);
        }
        catch(IOException ioexception)
        {
            // An IOException ends the attempt with an error text. Nothing is stored, so the next
            // register call tries again.
            String s4 = (new StringBuilder("Error :")).append(ioexception.getMessage()).toString();
            s = s4;
        }
        return s;
    }

    final GcmRegistration gcmRegistration;
}
