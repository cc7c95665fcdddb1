package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryParser;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class responsible for loading data for Destination screen
 *
 */
public class CountryDataLoader extends AsyncTask<CountryDataLoader.LoadOptions, Void, ServerResponse> {
  private static final String TAG = CountryDataLoader.class.getSimpleName();

  /**
   * Options for loading the destination list
   */
  public static final class LoadOptions {
    /**
     * If true, skip the server and load the bundled asset only
     */
    boolean refresh;

    public LoadOptions( boolean refresh ) {
      this.refresh = refresh;
    }
  }

  private ActivityCounter helper;

  private boolean forceRefresh;

  /**
   * The activity and counter are wrapped together; the counter is incremented in onPreExecute and
   * decremented in onPostExecute.
   */
  public CountryDataLoader( Activity activity, ReferenceCounter counter ) { this.helper = new ActivityCounter( activity, counter ); }

  @Override
  protected void onPreExecute() { super.onPreExecute(); helper.increment(); }

  @Override
  protected ServerResponse doInBackground( LoadOptions... params ) {
    // Only the first option is read, so execute must be given at least one LoadOptions, or this
    // throws ArrayIndexOutOfBoundsException.
    LoadOptions options = params[0];

    // Kept in a field because onPostExecute reads it to decide whether to save the update time.
    forceRefresh = options.refresh;

    ServerResponse status = null;

    if (!isCancelled() && helper.error == null) {
      boolean empty = TravelDatabaseHelper.getSelectedCountries().size() == 0;
      // Emptiness is judged by the selected countries, so the list is reloaded only while no
      // country is selected; null here reports success.
      if(!empty) return null; // database already loaded, do nothing
      else {
        // database is empty
        if (forceRefresh == false) {
          ServerResponse fetched = null;
          if (ServerRequest.isNetworkAvailable( helper.activity )) {
            // The status returned here decides whether the asset is loaded; only the asset
            // load's status reaches onPostExecute.
            fetched = fetchCountries();
          }
          // the bundled asset is loaded only when the server gave no list, and then no update
          // time is saved
          if (fetched == null || fetched.code != 200) {
            status = loadCountriesFromAssets();
            forceRefresh = true;
          }
        } else {
          status = loadCountriesFromAssets();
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
      // A status carrying a message is an error; a null status, or one with a null message, counts
      // as success.
      if (status != null && status.message != null) {
        helper.counter.notifyError( status.code, status.message );
      } else {
        // successfully updated data
        if (ServerRequest.isNetworkAvailable( helper.activity ) && !forceRefresh) {
          Long lastCountryUpdate = new Date().getTime();
          PreferenceHelper.setLastDestinationUpdate( helper.activity, lastCountryUpdate );
        }
      }
    }
  }

  /**
   * Rebuilds every country's selection flag from the saved id list, so the user's selection
   * survives a reload.
   */
  private static void saveCountries( JSONObject json ) {
    // parse the JSON and insert into database
    List<Country> countries = AdvisoryParser.parseAdvisories( json );
    List<Integer> ids = PreferenceHelper.loadIdList();
    for(int i=0;i<countries.size();i++) {
        Country country = countries.get( i );
        if( ids.indexOf( country.countryId ) != -1 ) {
            country.isSelected = true;
        }
        else {
            country.isSelected = false;
        }
    }
    // Must come after the flags are set, since the list is written as given.
    TravelDatabaseHelper.replaceCountries( countries );
  }

  /**
   * Returns null on success, or a 500 status with the exception message when reading or parsing
   * fails.
   */
  private ServerResponse loadCountriesFromAssets() {
    // load the destination list bundled with the app

    AssetManager assetManager = helper.activity.getAssets();
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte buf[] = new byte[1024];
    InputStream inputStream = null;
    ServerResponse status = null;
    try {
      String fileName = helper.activity.getString( R.string.url_country_asset );
      inputStream = assetManager.open( fileName );
      int len;
      while ((len = inputStream.read( buf )) != -1) {
        outputStream.write( buf, 0, len );
      }
      // ByteArrayOutputStream.toString decodes with the platform default charset.
      final String outputString = outputStream.toString();
      saveCountries( new JSONObject( outputString ) );
    } catch (IOException | JSONException f) {
      f.printStackTrace();
      status = new ServerResponse( 500, f.getMessage() );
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

  /**
   * Any Throwable becomes code 500 with its message; otherwise message is null even when the code
   * is not 200.
   */
  private ServerResponse fetchCountries() {

    long startTime = System.currentTimeMillis();
    int code;
    String message;
    String urlWithParams = helper.activity.getString( R.string.url_country_list );

    try {

      String resp = AdvisoryParser.fetchUrl( urlWithParams );
      JSONObject jsonObj = new JSONObject( resp );

      code = jsonObj.getInt( "responseCode" );
      // getString throws when "message" is missing, so such a reply is reported as a 500.
      jsonObj.getString( "message" );

      if (code == 200) {
        long endTime = System.currentTimeMillis();
        // Covers the download and the JSON parse, e.g. a start of 1000 and an end of 1350 report
        // 350 ms.
        long spentSoFar = endTime - startTime;
        // Tracking how long it takes to load the Json from the server
        AnalyticsTracker.trackTiming( helper.activity.getApplication(), "Network Timing", "Network Resource Load Time", "Destination List", spentSoFar );
        saveCountries( jsonObj.getJSONObject( "data" ) );
      }
      message = null;
    } catch (Throwable e) {
      e.printStackTrace();
      code = 500;
      message = e.getMessage();
    }
    return new ServerResponse( code, message );
  }

}
