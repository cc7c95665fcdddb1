/*
 * Refreshes border crossing wait times in the background and publishes them to the application's
 * shared BorderWaitManager. onPreExecute raises the manager's loading flag and increments the
 * activity counter. doInBackground downloads only when forceRefresh is set and a network is
 * available. onPostExecute clears the flag, then either reports the failure through the counter or
 * recomputes distances, marks the "BWT" preference as updated and decrements. fetchWaitTimes
 * parses the JSON, copies coordinates from the previous list when they are complete and in the
 * same language, otherwise reads them from the bundled border_offices.json asset, and saves the
 * list to the database and the manager.
 */
package ca.gc.dfatd.travel.android.utils.border;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.ActivityCounter;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.ServerResponse;
import ca.gc.dfatd.travel.android.utils.BorderWaitManager;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load border crossing wait times
 */
public class BorderWaitTask extends AsyncTask<BorderWaitTask.Params, Void, ServerResponse> {
    private static final String TAG = BorderWaitTask.class.getSimpleName();

    /**
     * Carries the single forceRefresh flag into doInBackground, which reads only params[0].
     */
    public static final class Params {
        boolean forceRefresh;
        public Params(boolean forceRefresh_) {
            forceRefresh = forceRefresh_;
        }
    }

    /**
     * Pairs the activity with its ReferenceCounter; a non-null error on it makes both
     * doInBackground and onPostExecute skip their work, and onPreExecute's increment is matched by
     * one decrement in whichever onPostExecute branch runs.
     */
    private ActivityCounter state;
    private boolean forceRefresh;

    public BorderWaitTask(Activity activity, ReferenceCounter counter) {
        this.state = new ActivityCounter(activity, counter);
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        // Set on the main thread before the background work starts; onPostExecute clears it first,
        // whatever the outcome.
        AppUtils.getTravelApplication().borderWaitManager.loading = true;
        this.state.increment();

    }

    @Override
    protected ServerResponse doInBackground(Params... params) {
        ServerResponse response = null;
        // A cancelled task, or one whose counter already holds an error, returns null without
        // touching the network.
        if(!isCancelled() && state.error == null) {
            forceRefresh = params[0].forceRefresh;
            // The fetch runs only with a network and forceRefresh true. A null response takes the
            // success branch in onPostExecute.
            if (ServerRequest.isNetworkAvailable(state.activity) && forceRefresh)
                response = fetchWaitTimes();
        }
        return response;
    }

    @Override
    protected void onPostExecute(ServerResponse response) {

        super.onPostExecute(response);
        // Cleared before the cancel and error checks, so the flag never stays set after the task
        // finishes.
        AppUtils.getTravelApplication().borderWaitManager.loading = false;

        if (!isCancelled() && state.error == null) {

            // fetchWaitTimes leaves message null on success, so a non-null message alone signals
            // failure; the code is passed on but not tested here.
            if (response != null && response.message != null) {
                state.decrement();
                this.state.counter.notifyError(response.code, response.message);
            } else {
                BorderWaitManager waitTimeManager = AppUtils.getTravelApplication().borderWaitManager;
                // The ready flag is held only for the length of updateDistances and reset straight
                // after it.
                waitTimeManager.setReady(true);
                // Reads the manager's list, which fetchWaitTimes has already replaced when the
                // download succeeded.
                BorderWaitTimes.updateDistances(state.activity);
                waitTimeManager.setReady(false);
                // Recorded on the success branch, which also covers the no-network and no-refresh
                // case, where the response is null.
                PreferenceHelper.putPref(state.activity, "BWT", "updated", true);
                // After the distances, so the pages sort on the new ones.
                state.decrement();
            }
        }

    }

    /**
     * Returns 200 with a null message on success, a non-200 responseCode with the server's
     * message, or 500 for any thrown error, with the error's message or, when that is null, its
     * toString().
     */
    private ServerResponse fetchWaitTimes() {


        String message = null;
        //assume failure
        int code = 500;

        // Track timing
        long fetchStart = System.currentTimeMillis();
        
        String datasource = state.activity.getString(R.string.url_border_wait_time);

        try {

            String json = BorderWaitTimes.download(datasource);
            JSONObject jsonResponse = new JSONObject(json);
            // getInt and getString throw JSONException when a key is missing, which the catch
            // turns into code 500; the message value read here is discarded, so the call only
            // checks that the key is there.
            code = jsonResponse.getInt("responseCode");
            jsonResponse.getString("message");

            if (code == 200) {

                JSONObject data = jsonResponse.getJSONObject("data");

                // parseOffices reads another "data" array inside this object, so the body is
                // nested as data.data.
                List<BorderCrossing> waitTimes = BorderWaitTimes.parseOffices(data);

                // Track timing
                long fetchLength = System.currentTimeMillis() - fetchStart;
                // The measured time covers the download and parse only, not the geo merge or the
                // database write.
                AnalyticsTracker.trackTiming(state.activity.getApplication(),
                    "Network Timing",
                    "Network Resource Load Time",
                    "Border Wait Times",
                    fetchLength);

                BorderWaitManager waitTimeManager = AppUtils.getTravelApplication().borderWaitManager;

                // The list still held in memory, read before it is replaced below.
                List<BorderCrossing> previous = waitTimeManager.getBorderWaitTimes();

                // When the previous list already has full coordinates in the same language, they
                // are copied by customOffice and the bundled asset is not read again.
                if (BorderWaitTask.hasCompleteGeo(previous) && !waitTimeManager.hasLanguageChanged(state.activity)) {
                    for (int idx=0; idx<previous.size(); idx++) {
                        BorderCrossing previousOffice = previous.get(idx);

                        // Offices with neither location are skipped; matches copy both locations
                        // and the English name as they are.
                        if (previousOffice.cbsaLocation != null || previousOffice.usLocation != null) {
                            for (int i=0; i<waitTimes.size(); i++) {
                                BorderCrossing crossing = waitTimes.get(i);
                                // Matching is by exact customOffice string, which holds only while
                                // both lists use the same language, hence the language check
                                // above.
                                if (crossing.customOffice.equals(previousOffice.customOffice)) {
                                    crossing.cbsaLocation = previousOffice.cbsaLocation;
                                    crossing.usLocation = previousOffice.usLocation;
                                    crossing.customOfficeEn = previousOffice.customOfficeEn;
                                }
                            }
                        }

                    }

                } else {
                    //refresh geo only if not previously downloaded
                    loadBorderGeo(waitTimes);
                }



                //save to Database
                TravelDatabaseHelper.replaceCustomsOffices(waitTimes);

                //save to In Memory store

                waitTimeManager.borderWaitTimes = waitTimes;

                // lastChanged and previousLang record when the list was built and whether the
                // locale was English at that time.
                waitTimeManager.lastChanged = LocaleUtils.now();
                waitTimeManager.previousLang = LocaleUtils.isEnglish(state.activity);
            }

            // A non-200 responseCode keeps the server's message, so it is reported as a failure.
            message = (code == 200) ? null : jsonResponse.getString("message");

        } catch (Throwable error) {
            error.printStackTrace();
            message = error.getMessage() != null ? error.getMessage() : error.toString();
            code = 500;//server related error
        }

        return new ServerResponse(code, message);
    }

    /**
     * Private method to load border geo.
     *
     * @return error message if the geo could not be loaded, null otherwise.
     */
    private String loadBorderGeo(List<BorderCrossing> borderOffices) {

        // ok starts true, so an IOException or JSONException thrown here returns a message but
        // zeroes no coordinates; only a false result from loadOfficeCoordinates sets every office
        // to (0, 0).
        boolean ok = true;

        AssetManager aMgr = state.activity.getAssets();
        InputStream input = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        String message = null;
        int n = 0;
        // Reads the asset in 1 KB chunks; bytes collects the whole file before parsing.
        byte[] b = new byte[1024];

        try {

            input = aMgr.open("border_offices.json");
            while( (n=input.read(b))!=-1) {
                bytes.write(b,0,n);
            }

            // ByteArrayOutputStream.toString() decodes with the platform default charset.
            String json = bytes.toString();
            JSONObject jsonResponse = new JSONObject(json);
            ok = BorderWaitTimes.loadOfficeCoordinates(borderOffices, jsonResponse, state.activity);

            if (!ok) {
                message = state.activity.getResources().getString(R.string.error_fetch_border_office_geo);
            } 

        } catch (IOException | JSONException error) {
            error.printStackTrace();
            message = error.getMessage();
        } finally {
            // Close failures are ignored; closing a ByteArrayOutputStream has no effect anyway.
            if(input!=null){try{input.close();}catch (Exception e){}}
            try {bytes.close();} catch (Exception e){}
        }

        // (0, 0) marks missing geo: hasCompleteGeo rejects any zero latitude or longitude, so the
        // next fetch reads the asset again instead of copying these.
        if (!ok) {
            // Set coordinate to (0, 0)
            for (int idx=0; idx<borderOffices.size(); idx++) {
                BorderCrossing o = borderOffices.get(idx);
                o.cbsaLocation = new LatLng(0, 0);
                o.usLocation = new LatLng(0, 0);
            }
        }

        // Null on success, otherwise the resource error text or the exception's message.
        return message;

    }

    /**
     * Return whether there is enough data to not attempt to load geo
     */
    private static boolean hasCompleteGeo(List<BorderCrossing> borderOffices) {

        boolean hasGeo = false;

        // Complete means a non-empty list whose size equals officeCount and where every office has
        // both locations with nonzero latitude and longitude. officeCount is 0 until an asset has
        // been loaded, so before that this is always false. For example, 30 offices with one at
        // (0, 0) gives false.
        if (CollectionUtils.isListNotEmpty(borderOffices) && borderOffices.size() == BorderWaitTimes.officeCount) {
            hasGeo = true;
            for (int idx = 0; idx<borderOffices.size(); idx++) {
                BorderCrossing o = borderOffices.get(idx);
                if (o.cbsaLocation == null ||
                    o.usLocation == null ||
                    o.cbsaLocation == null ||
                    o.cbsaLocation.latitude == 0 ||
                    o.cbsaLocation == null ||
                    o.cbsaLocation.longitude == 0 ||
                    o.usLocation == null ||
                    o.usLocation.latitude == 0 ||
                    o.usLocation == null ||
                    o.usLocation.longitude == 0
                )
                {
                    hasGeo = false;
                    break;
                }
            }
        }

        return hasGeo;
    }

}
