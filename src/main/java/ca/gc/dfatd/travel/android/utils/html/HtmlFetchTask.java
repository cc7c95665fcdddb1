/*
 * Downloads HTML content pages from the configured service on a background thread, stores each
 * decoded page through TravelDatabaseHelper, and records when the last successful check ran. The
 * caller passes one HtmlFetchParams with the preferences and the last update date. onPreExecute
 * increments the shared activity counter, doInBackground runs fetchContent, and onPostExecute
 * decrements it, saves the check time and forwards any error to the counter. Database writes are
 * posted to the UI thread instead of running in the background.
 */
package ca.gc.dfatd.travel.android.utils.html;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.json.JsonFields;
import ca.gc.dfatd.travel.android.utils.ActivityCounter;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.ServerResponse;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper.ContactCategory;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlFetchTask extends AsyncTask<HtmlFetchTask.HtmlFetchParams, Object, ServerResponse>
{
    private static final String TAG = HtmlFetchTask.class.getSimpleName();
    private static final String CANCELLED_MESSAGE = TAG + ": Task has been cancelled.";

    /**
     * Copied from the params in doInBackground and read in onPostExecute to write the check time.
     */
    SharedPreferences prefs;
    /**
     * When non-null it is sent as If-Modified-Since, letting the server answer 304 with no data.
     */
    private Date lastUpdate;

    private ActivityCounter progressHelper;

    public HtmlFetchTask( Activity activity, ReferenceCounter counter )
    {
        // The counter links this task to the activity, used for resources and network checks, and
        // to the shared ReferenceCounter that receives errors.
        progressHelper = new ActivityCounter( activity, counter );
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Paired with the decrement in onPostExecute, so the counter includes this task while it
        // runs.
        progressHelper.increment();
    }

    @Override
    protected ServerResponse doInBackground( final HtmlFetchParams[] params )
    {
        ServerResponse response = null;
        // Skips the fetch when the task is cancelled or the counter already holds an error,
        // leaving a null result; only the first params element is read.
        if( !isCancelled() && progressHelper.error == null )
        {
            prefs = params[0].prefs;
            lastUpdate = params[0].lastUpdate;
            response = fetchContent();
        }
        return response;
    }

    @Override
    protected void onPostExecute( final ServerResponse result )
    {
        super.onPostExecute( result );
        if( !isCancelled() && progressHelper.error == null )
        {
            progressHelper.decrement();

            // A null result or one without a message counts as success, but the time is stored
            // only if the network is available now. A 304 reply also lands here, so the check time
            // advances even when nothing new came back.
            if( ( result == null || result.message == null ) && ServerRequest.isNetworkAvailable( progressHelper.activity ) )
                progressHelper.activity.runOnUiThread( new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            SharedPreferences.Editor editor = prefs.edit();
                                                            editor.putLong( "lastHtmlContentUpdate", new Date().getTime() );
                                                            editor.commit();
                                                        }
                                                    }
                );

            if( result != null && result.message != null )
            {  
               Log.v( TAG, "+++++has error " + result.message + " notify listener" );
               // Errors reach listeners with their code, for example 500 with the exception
               // message, or the server code with the localized fetch error.
               progressHelper.counter.notifyError( result.code, result.message );                   
            }
        }

    }

    private ServerResponse fetchContent()
    {
        ServerResponse response = null;
        
        // Without a network the method returns null, and onPostExecute then reports no error.
        if( ServerRequest.isNetworkAvailable( progressHelper.activity ) )
        {
            long startTime;
            startTime = System.currentTimeMillis();

            // Cancellation is checked before and after the request, so a cancelled task returns
            // code -100 instead of parsing. The early return after the request also skips the
            // timing report.
            if( isCancelled() )
                response = new ServerResponse( -100, CANCELLED_MESSAGE );
            else
            {
                int responseCode;
                String errorMessage = null;
                try
                {
                    String serviceUrl = progressHelper.activity.getString( R.string.url_html_content );
                    Hashtable<String, String> headers = new Hashtable<String, String>();
                    headers.put( "Content-Type", "application/json" );
                    headers.put( "Accept", "application/json" );
                    if ( lastUpdate != null )
                    {
                        headers.put( "If-Modified-Since", LocaleUtils.formatHttpDate( lastUpdate ) );
                        Log.v( TAG, "Set If-Modified-Since to " + lastUpdate.getTime() + " with value " + LocaleUtils.formatHttpDate( lastUpdate ) );
                    }
                    // The reply must be a JSON object with an integer responseCode and, when that
                    // is 200, a data object holding an htmlContent array.
                    String strResponse = ServerRequest.postRequestWithHeaders( serviceUrl, null, "GET", headers );
                    if( isCancelled() )
                        return new ServerResponse( -100, CANCELLED_MESSAGE );
                    else
                    {
                        JSONObject json = new JSONObject( strResponse );
                        responseCode = json.getInt( "responseCode" );
                        // 200 stores the pages, 304 means nothing changed and leaves errorMessage
                        // null, and any other code sets the localized fetch error.
                        if( responseCode == 200 )
                        {
                            final JSONObject data = json.getJSONObject( "data" );
                            // make sure that code starts outside of this background thread
                            progressHelper.activity.runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // Each entry gives a content label mapped to a
                                        // ContactCategory, a lang code and a Base64 html body. The
                                        // body is decoded and saved under that language and
                                        // category, the same key HtmlPageBuilder.buildPage reads.
                                        JSONArray htmlContent = (JSONArray) JsonFields.getValue( data, "htmlContent", JSONArray.class );
                                        for( int i = 0; i < htmlContent.length(); i++ )
                                        {
                                            JSONObject current = htmlContent.getJSONObject( i );

                                            TravelDatabaseHelper.ContactCategory category = ContactCategory.fromLabel( (String) JsonFields.getValue( current, "content", String.class ) );
                                            String languageCode = (String) JsonFields.getValue( current, "lang", String.class );
                                            String base64String = (String) JsonFields.getValue( current, "html", String.class );

                                            byte[] textContent = android.util.Base64.decode( base64String, android.util.Base64.DEFAULT );

                                            TravelDatabaseHelper.saveHtmlContent( new String( textContent ), languageCode, category );
                                        }
                                    }
                                    catch( JSONException e )
                                    {
                                        // A JSON error here is only printed; the runnable runs
                                        // apart from the response this method builds, so no error
                                        // is reported for it.
                                        e.printStackTrace();
                                    }
                                }
                            } );

                        }
                        else if( responseCode != 304 )
                        {
                            errorMessage = progressHelper.activity.getResources().getString(
                                    R.string.error_fetch_html_content );
                            
                        }
                    }
                }
                catch( Throwable th )
                {
                    // Any failure, including network and parse errors, becomes code 500. A
                    // throwable without a message is reported by its name, so onPostExecute
                    // does not treat the result as a success.
                    th.printStackTrace();

                    responseCode = 500;
                    errorMessage = th.getMessage() != null ? th.getMessage() : th.toString();
                    
                }
                // The time covers every attempt that reaches this point, including failures that
                // became code 500.
                long endTime = System.currentTimeMillis();
            	long duration = (endTime - startTime);
            	AnalyticsTracker.trackTiming(progressHelper.activity.getApplication(),"Network Timing", "Network Resource Load Time", "Html", duration);
                // On 200 or 304 the message stays null, which onPostExecute treats as success.
                response = new ServerResponse(responseCode, errorMessage);
            }
        }
        return response;
    }

    /**
     * Carries the preferences that receive the check time and the date of the last fetch into
     * doInBackground.
     */
    public static final class HtmlFetchParams
    {

        SharedPreferences prefs;
        Date lastUpdate;

        public HtmlFetchParams( SharedPreferences prefs, Date lastUpdate )
        {
            this.prefs = prefs;
            this.lastUpdate = lastUpdate;
        }
    }

}
