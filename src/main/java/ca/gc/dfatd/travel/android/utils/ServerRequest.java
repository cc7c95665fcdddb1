/*
 * Sends a JSON request over HttpURLConnection and folds the outcome into one JSON string with
 * responseCode, message and data keys, so callers never see an exception. The two shorter entry
 * points add JSON content headers and delegate to postRequestWithHeaders. Network failures and
 * unparsable bodies are reported as code 500 with a message naming the exception type, and error
 * statuses carry the server's reason phrase. isNetworkAvailable is a separate check for whether
 * any active network exists.
 */
package ca.gc.dfatd.travel.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import ca.gc.dfatd.travel.android.json.JsonFields;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {

    private static final String logTag = ServerRequest.class.getSimpleName();

    /**
     * Method names are matched case-sensitively; anything else, including null, falls back to
     * POST.
     */
    private static final Set<String> allowedMethods = new HashSet<>(Arrays.asList("POST","GET"));

    /**
     * A null method selects POST and makes the success path pull data and message out of the
     * response envelope.
     */
    public static String postRequest(String strURL, JSONObject objJson) {
        return postRequestWithMethod(strURL, objJson, null);
    }
    /**
     * This method calls postRequestWithHeaders with content and accept types set as json
     */
    public static String postRequestWithMethod(String strURL, JSONObject objJson, String method) {
        Hashtable requestHeaders = new Hashtable();
        requestHeaders.put("Content-Type", "application/json");
        requestHeaders.put("Accept", "application/json");
        return postRequestWithHeaders(strURL, objJson, method, requestHeaders);
    }

    /**
     * Sends the request (POST unless GET is given) and returns the response code, message and data as a JSON string.
     */
    public static String postRequestWithHeaders(String strURL, JSONObject objJson, String method, Hashtable headers) {
        JSONObject returnJson= new JSONObject();
        JSONObject data = null;
        String message = null;
        int responseCode = 0;
        HttpURLConnection urlconnection = null;
        try {

            URL urlPost = new URL(strURL);
            urlconnection=(HttpURLConnection)urlPost.openConnection();
            // set connection time out , read time out
            urlconnection.setConnectTimeout(12000);
            urlconnection.setReadTimeout(12000);
            urlconnection.setDoInput(true);
            // Output is enabled only when there is a body to write.
            if (objJson != null)
                urlconnection.setDoOutput(true);



            // Keys and values must be Strings; any other entry throws ClassCastException, which
            // the Throwable handler below reports as a 500.
            Enumeration headerEnum = headers.keys();
            while(headerEnum.hasMoreElements())
            {
                String key = (String)headerEnum.nextElement();
                String value = (String)headers.get(key);
                urlconnection.setRequestProperty(key, value);
            }

            if (allowedMethods.contains(method))
                urlconnection.setRequestMethod(method);
            else
                urlconnection.setRequestMethod("POST");

            if (objJson != null) {
                OutputStreamWriter writer = new OutputStreamWriter(urlconnection.getOutputStream());
                writer.write(objJson.toString());
                writer.flush();
                writer.close();
            }

            StringBuilder builder = new StringBuilder();

            responseCode = urlconnection.getResponseCode();
            List<Integer> codeList = Arrays.asList(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NOT_MODIFIED);
            // Only 200 and 304 count as success. A 304 has no body to read, so it ends with null
            // data and a null message.
            if(codeList.contains(responseCode)) {
                // set the response code
                returnJson.put("responseCode", responseCode);

                if(responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlconnection.getInputStream(),"utf-8"));
                    String line = null;
                    // Lines are joined again with newline separators, which the JSON parser treats
                    // as whitespace.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                        builder.append("\n");
                    }

                    reader.close();

                    try {
                        // A malformed body is reported as a 500 with the exception text.
                        JSONObject serverResponse = new JSONObject(builder.toString());
                        // Without an explicit method the body is treated as an envelope, and its
                        // data and message fields are read through JsonFields.getValue.
                        if (method == null) {
                            data = (JSONObject) JsonFields.getValue(serverResponse, "data", JSONObject.class);
                            message = (String) JsonFields.getValue(serverResponse, "message", String.class);
                        } else {
                            // with an explicit method the whole response is returned as data
                            data = serverResponse;
                            message = "getDataList";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
                        message = logTag + ": JSONException: Server error - " + e.getMessage();
                    }

                }

            } else {
                // An error reply without a body has no error stream.
                if (urlconnection.getErrorStream() != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlconnection.getErrorStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // the error body is read and discarded
                    }
                    reader.close();
                }
                // For other statuses the reason phrase is the only message, and data stays null.
                message = urlconnection.getResponseMessage();

                returnJson.put("message", message);
            }
        } catch( IOException e) {

            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            message=logTag + ": IOException: Server error - " + e.getMessage();
            e.printStackTrace();
        }catch (Throwable t) {
            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            message = logTag + ": Throwable: Server error - " + t.getMessage();
            t.printStackTrace();
        }finally {
            try {
                // The finally block writes all three keys on every path, so the result always
                // holds the final code, message and data. With org.json, putting a null value
                // removes the key, so a null message or data is simply absent from the string.
                returnJson.put("responseCode", responseCode);
                returnJson.put("message", message);
                returnJson.put("data", data);
            }catch (JSONException e) {
                e.printStackTrace();
            }
            // The connection is released on every path, including after exceptions.
            if (urlconnection != null)
                urlconnection.disconnect();
        }
        return  returnJson.toString();
    }


    /**
     * True whenever some network is active; the server itself is not contacted. A null context
     * yields false.
     */
    public static boolean isNetworkAvailable(Context context) {

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            return cm.getActiveNetworkInfo() != null;
        }

        return false;

    }

}
