package ca.gc.dfatd.travel.android.destinations;

import android.app.Activity;
import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.ActivityCounter;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.ErrorUtils;
import ca.gc.dfatd.travel.android.utils.LabeledIndex;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.Result;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.advisory.Country;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device registration id and the countries to track to the registration service, either
 * inline or in an AsyncTask.
 */
public class DeviceRegistrar {

    private static final String TAG = DeviceRegistrar.class.getSimpleName();

    /**
     * Register device to the server side, this is a synchronized call
     * @param activity the calling activity
     * @param refId the device registration id
     * @return a pair of response code and message, or null when no network is available
     */
    public static LabeledIndex registerDevice(final Activity activity, final String refId) {
        return registerDevice(activity, refId, null, false, null);
    }

    /**
     * Register device to the server side, this can be a synchronized or asynchronized call
     * @param activity the calling activity
     * @param refId the device registration id
     * @param countries a list of country, this is optional, the tracked countries are used when null
     * @param isAsynchronous true means the request runs in a background task
     * @param listener call back listener once the task is completed
     * @return a pair of response code and message, or null when no network is available
     */
    public static LabeledIndex registerDevice(final Activity activity, final String refId, List<Country> countries, boolean isAsynchronous, ReferenceCounter listener) {
        // Stays 500 unless a synchronous response supplies a code. The asynchronous path always
        // returns 500 with an empty message and reports the real outcome through the listener.
        int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        String respMsg = "";
        if (!ServerRequest.isNetworkAvailable(activity)) {
            return null;
        }
        AdvisoryRepository repo = AppUtils.getTravelApplication().advisoryRepository;
        try {
            String requestUrl = activity.getString(R.string.url_register_device);
            if(countries == null) {
                // Register all tracked countries when none are given
                countries = AdvisoryRepository.getTrackedCountries();
            }
            // appVersion is unboxed to int when the json is built. A null version throws
            // NullPointerException, which lands in the Throwable handler when synchronous, or in
            // the task's error result.
            Integer appVersion = PreferenceHelper.getVersionMajor(activity);
            if(isAsynchronous) {
                // Parameter order must match the casts in sendRegistration: url, version, id,
                // countries.
                new RegisterDeviceTask(activity, listener).execute(requestUrl, appVersion, refId, countries);
            } else {
                String respStr = ServerRequest.postRequest(requestUrl, buildRegistrationJson(refId, appVersion, countries));
                JSONObject jsonResp = new JSONObject(respStr);

                if(jsonResp != null) {
                    responseCode = jsonResp.getInt("responseCode");
                    respMsg = jsonResp.getString("message");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            respMsg = activity.getString(R.string.internal_error, e.getMessage());
        } catch (Throwable t) {
            t.printStackTrace();
            respMsg = activity.getString(R.string.internal_error, t.getMessage());
        }

        return new LabeledIndex(responseCode, respMsg);
    }

    /**
     * Read a value of the given type from the json; a missing key gives null (false for Boolean)
     */
    public static Object getValue(JSONObject jsonResp, String key, Class<?> type) throws JSONException {
        return getValue(jsonResp, key, type, false);
    }

    /**
     * Read a value of the given type from the json
     * @param isNotNullResp true rethrows the exception for a missing key instead of returning null (false for Boolean)
     */
    public static Object getValue(JSONObject jsonResp, String key, Class<?> type, boolean isNotNullResp) throws JSONException {
        Object result = null;

        try {
            if (type == String.class) {
                result = jsonResp.getString(key);
            } else if (type == Integer.class) {
                result = jsonResp.getInt(key);
            } else if (type == Long.class) {
                result = jsonResp.getLong(key);
            } else if (type == Boolean.class) {
                result = jsonResp.getBoolean(key);
            } else if (type == Double.class) {
                result = jsonResp.getDouble(key);
            } else if (type == JSONArray.class) {
                result = jsonResp.getJSONArray(key);
            } else if (type == JSONObject.class) {
                result = jsonResp.getJSONObject(key);
            } else {
                // This is not a JSONException, so it escapes the catch below whatever
                // isNotNullResp is.
                throw new UnsupportedOperationException("Class type " + type + " not supported yet");
            }

        } catch(JSONException ex) {
            String exMsg = ErrorUtils.describe(ex);
            // A missing key is recognised only by the exception text; other failures, such as a
            // type mismatch, are rethrown. A missing Boolean reads as false, and every other type
            // as null.
            if((exMsg.contains("not found") || exMsg.contains("No value")) && !isNotNullResp) {
                if(type == Boolean.class) {
                    result = false;
                }
            } else {
                throw ex;
            }
        }

        return result;
    }

    /**
     * Prepare registration request JSON string, format out like this:
     * {
     *  "countries": [
     *     {
     *         "countryId": "AG"
     *     },
     *     {
     *         "countryId": "AU"
     *     }
     *    ],
     *      "deviceAppVersion": 24
     *      "deviceRegId": "erer"
     *      "deviceType": 1
     * }
     */
    public static JSONObject buildRegistrationJson(final String refId, final int appVersion, List<Country> countries) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray jsonCountries = new JSONArray();

        // countries must not be null; an empty list gives an empty "countries" array.
        for(int i = 0; i < countries.size(); ++i) {
            Country c = countries.get(i);

            JSONObject jsonCountry = new JSONObject();
            jsonCountry.put("countryId", c.countryId);

            jsonCountries.put(jsonCountry);
        }

        result.put("countries", jsonCountries);
        result.put("deviceRegId", refId);
        result.put("deviceAppVersion", appVersion);
        // deviceType is always sent as 1.
        result.put("deviceType", 1);

        return result;
    }

    /**
     * An asynchronized http request for device service registration
     */
    final static class RegisterDeviceTask extends AsyncTask<Object, Void, Result<String>> {

        private ActivityCounter progress;

        public RegisterDeviceTask(final Activity activity, ReferenceCounter counter) {
            progress = new ActivityCounter(activity, counter);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Counts the request as pending. Only an HTTP_OK response decrements it; errors go to
            // the listener instead.
            progress.increment();
        }

        @Override
        protected final Result<String> doInBackground(Object... params) {
            return sendRegistration(params);
        }

        /**
         * When the task is completed, take appropriate action
         */
        @Override
        protected final void onPostExecute(Result<String> result) {
            super.onPostExecute(result);
            // Nothing is reported once the task is cancelled or the counter already holds an
            // error.
            if(this.isCancelled() || progress.error != null) {
                return;
            }
            Activity act = progress.activity;
            ReferenceCounter listener = progress.counter;

            if(result.error != null) {
                if(listener != null) {
                    listener.notifyError(HttpURLConnection.HTTP_INTERNAL_ERROR, result.error.getMessage());
                }
            } else {
                try {
                    JSONObject jsonResp = new JSONObject(result.value);

                    int responseCode = jsonResp.getInt("responseCode");
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        if(listener != null) {
                            listener.notifyError(responseCode, jsonResp.getString("message"));
                        }
                    } else {
                        progress.decrement();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if(listener != null) {
                        listener.notifyError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
                    }
                }
            }
        }

        /**
         * Do the http request in background thread
         */
        private Result<String> sendRegistration(Object... params) {
            Result<String> result = null;
            // Returns null without sending when the task is cancelled or the counter already holds
            // an error.
            if(!this.isCancelled() && progress.error == null) {
                try {
                    String requestUrl = (String) params[0];
                    Integer appVersion = (Integer) params[1];
                    String refId = (String) params[2];
                    List<Country> countries = (List<Country>) params[3];
                    String jsonStr = ServerRequest.postRequest(requestUrl, buildRegistrationJson(refId, appVersion, countries));
                    result = new Result<>(jsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new Result<>(e);
                }
            }
            return result;
        }
    }
}
