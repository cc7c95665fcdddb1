/*
 * Loads the advisory and assistance data into the local database on a background thread, from the
 * server when a network is available and from a bundled asset otherwise. onPreExecute increments
 * the shared reference counter before work begins, and onPostExecute decrements it afterward.
 * doInBackground picks the source, fetchOffices or loadOfficesFromAssets reads the JSON, and
 * saveOffices writes it through the database helper. The returned ServerResponse carries a message
 * only on failure. onPostExecute then either passes that failure to the counter or records the
 * update time.
 */
package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryParser;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.utils.models.AssistanceParser;
import ca.gc.dfatd.travel.android.utils.models.CountryInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadLocationsTask extends AsyncTask<LoadLocationsTask.NoParams, Void, ServerResponse> {
  private static final String TAG = LoadLocationsTask.class.getSimpleName();

  /**
   * Marker parameter type: it exists only to fill the AsyncTask signature, and doInBackground
   * never reads the values it is given.
   */
  public static final class NoParams {}

  private ActivityCounter helper;

  public LoadLocationsTask( Activity activity, ReferenceCounter counter ) { this.helper = new ActivityCounter( activity, counter ); }

  @Override
  protected void onPreExecute() { super.onPreExecute(); helper.increment(); }

  @Override
  protected ServerResponse doInBackground( NoParams... params ) {
    // Stays null when the task is cancelled, when the helper already holds an error, or when the
    // database has data and no network is available; onPostExecute treats null as success.
    ServerResponse status = null;
    if (!isCancelled() && helper.error == null) {
      String lang = LocaleUtils.getLanguageCode();
      // The emptiness check uses the code from LocaleUtils.getLanguageCode, which is always "fr"
      // or "en".
      boolean empty = TravelDatabaseHelper.getAdvisorySummaries( lang ).size() == 0;
      if (empty) {
        // database is empty; fetch, and load from assets if failed
        boolean done = false;
        if (ServerRequest.isNetworkAvailable( helper.activity )) {
          // fetchOffices always returns a response, so status.message can be read without a null
          // check.
          status = fetchOffices();
          // Done means a 200 reply; otherwise the asset is loaded.
          done = (status.message == null);
        }
        if (!done) {
          // Reached when offline or when the fetch failed.
          status = loadOfficesFromAssets();
        }
      } else {
        // database already loaded; update if needed
        if (ServerRequest.isNetworkAvailable( helper.activity )) {
          // With data already present, a failed refresh is not followed by the asset load: the
          // stored data stays, and the failure reaches onPostExecute as an error.
          status = fetchOffices();
        }
      }
    }
    return status; // by default, return null if there is no error
  }

  @Override
  protected void onPostExecute( ServerResponse status ) {
    // if we have an error, we skip processing
    super.onPostExecute( status );
    if (!isCancelled() && helper.error == null) {
      helper.decrement();
      // A non-null message means a failure from either source; code is the server's responseCode,
      // or 500 for a caught exception.
      if (status != null && status.message != null) {
        helper.counter.notifyError( status.code, status.message );
      } else {
        // successfully updated data
        if (ServerRequest.isNetworkAvailable( helper.activity )) {
          // After a failed fetch followed by a successful asset load, status is null, so this time
          // is still saved whenever the network is available here.
          Long lastOfficeUpdate = new Date().getTime();
          PreferenceHelper.setLastOfficeUpdate( helper.activity, lastOfficeUpdate );
        }
      }
    }
  }

  /**
   * All three tables are replaced from the same parsed list, so advisories, their texts and
   * offices all come from one response.
   */
  private static void saveOffices( JSONObject json ) {
    // parse the JSON and insert into database
    List<CountryInfo> countries = AssistanceParser.parseAdvisories( json );
    TravelDatabaseHelper.replaceAdvisories( countries );
    TravelDatabaseHelper.replaceAdvisoryTexts( countries );
    TravelDatabaseHelper.replaceAssistanceOffices( countries );
  }

  private ServerResponse loadOfficesFromAssets() {
    // load the assistance list bundled with the app

    AssetManager assetManager = helper.activity.getAssets();
    // The asset is read into memory in 1024-byte chunks, then turned into text with the platform
    // default charset by toString before the JSON is parsed.
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte buf[] = new byte[1024];
    InputStream inputStream = null;
    ServerResponse status = null;
    try {
      String fileName = helper.activity.getString( R.string.url_search_asset );
      inputStream = assetManager.open( fileName );
      int len;
      while ((len = inputStream.read( buf )) != -1) {
        outputStream.write( buf, 0, len );
      }
      final String outputString = outputStream.toString();
      saveOffices( new JSONObject( outputString ) );
    } catch (IOException | JSONException e) {
      e.printStackTrace();
      // Only I/O and JSON errors become a 500 response; a runtime exception thrown by saveOffices
      // is not caught here.
      status = new ServerResponse( 500, e.getMessage() );
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
      try {
        outputStream.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return status;
  }

  private ServerResponse fetchOffices() {

    // The timing covers the download and the JSON parse but ends before saveOffices, so database
    // writes are not counted.
    long startTime = System.currentTimeMillis();
    int code;
    String message;
    String urlWithParams = helper.activity.getString( R.string.url_search_list );

    try {

      String resp = AdvisoryParser.fetchUrl( urlWithParams );
      JSONObject jsonObj = new JSONObject( resp );

      code = jsonObj.getInt( "responseCode" );
      // getString throws JSONException when "message" is absent, so a reply without it becomes a
      // code-500 failure and nothing is saved, even when responseCode is 200.
      jsonObj.getString( "message" );

      if (code == 200) {
        long endTime = System.currentTimeMillis();
        long spentSoFar = endTime - startTime;
        // Tracking how long it takes to load the Json from the server
        AnalyticsTracker.trackTiming( helper.activity.getApplication(), "Network Timing", "Network Resource Load Time", "Assistance List", spentSoFar );
        saveOffices( jsonObj.getJSONObject( "data" ) );
      }
      // For a non-200 code the server's message becomes the error; e.g. responseCode 404 with
      // message "x" yields ServerResponse(404, "x") and no database write.
      message = (code == 200) ? null : jsonObj.getString( "message" );
    } catch (Throwable e) {
      e.printStackTrace();
      code = 500;
      // An exception without a message still reports a failure.
      message = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    return new ServerResponse( code, message );
  }

}
