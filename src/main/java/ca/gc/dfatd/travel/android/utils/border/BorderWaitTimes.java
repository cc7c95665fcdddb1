/*
 * Static helpers behind BorderWaitTask. download fetches the raw JSON, parseOffices turns the
 * server's data array into BorderCrossing objects numbered by position, loadOfficeCoordinates
 * merges coordinates into those objects by office name in the current language, and
 * updateDistances measures from the last stored device location to each office and saves the list.
 * officeCount is shared state: it is set from the length of the coordinate document and compared
 * by BorderWaitTask to decide whether cached geo is complete.
 */
package ca.gc.dfatd.travel.android.utils.border;

import android.content.Context;

import ca.gc.dfatd.travel.android.json.JsonFields;
import ca.gc.dfatd.travel.android.destinations.DeviceRegistrar;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.BorderWaitManager;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.MapUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and parses border wait times and computes the distances
 * to the border offices.
 * 
 */
public class BorderWaitTimes {

	private static final String TAG = BorderWaitTimes.class.getSimpleName();	

	/**
	 * Length of the last non-empty coordinate array loaded, not the number of offices matched;
	 * stays 0 until then.
	 */
	public static int officeCount;
	
	/**
	 * Only urls[0] is used, sent as a GET with no body; any exception is printed and rethrown to
	 * the caller.
	 */
	public static String download(String... urls) {
		{

			try {

				return ServerRequest.postRequestWithMethod(urls[0], null, "GET");
				
			} catch(Exception error) {
				error.printStackTrace();
				throw error;
			}
		}
	}

	/**
	 * A JSONException stops the loop and returns the offices parsed so far, possibly none, instead
	 * of throwing.
	 */
	public static List<BorderCrossing> parseOffices(JSONObject json) {

		List<BorderCrossing> borderOffices = new ArrayList<>();

		try {

			JSONArray arr = (JSONArray) JsonFields.getValue(json, "data", JSONArray.class);

			if (arr != null && arr.length() > 0) 
			{

				for (int line=0; line < arr.length(); line++) 
				{

					JSONObject item = arr.getJSONObject(line);

					//data fields
					String customOffice = (String) JsonFields.getValue(item, "customOffice", String.class, true);
					String cndCity = (String) JsonFields.getValue(item, "cndCity", String.class);
					String province = (String) JsonFields.getValue(item, "province", String.class);
					String provinceCode = (String) JsonFields.getValue(item, "provinceCode", String.class);
					String usCity = (String) JsonFields.getValue(item, "usCity", String.class);
					String state = (String) JsonFields.getValue(item, "state", String.class, true);
					String stateCode = (String) JsonFields.getValue(item, "stateCode", String.class);

					String commercialFlowCndBound = (String) JsonFields.getValue(item, "CommercialFlowCndBound", String.class);
					String commercialFlowUSBound  = (String) JsonFields.getValue(item, "CommercialFlowUSBound", String.class);

					String travelerFlowCndBound = (String) JsonFields.getValue(item, "TravelerFlowCndBound", String.class);
					String travelerFlowUSBound  = (String) JsonFields.getValue(item, "TravelerFlowUSBound", String.class);

					String lastUpdated = (String) JsonFields.getValue(item, "LastUpdated", String.class);

					BorderCrossing border = new BorderCrossing(customOffice, cndCity, province, provinceCode, usCity, state, stateCode,
                            lastUpdated,
                            commercialFlowCndBound, commercialFlowUSBound, travelerFlowCndBound, travelerFlowUSBound);
					
					// sortIndex is the 1-based position in server order. TimeOrGeoComparator falls
					// back to it when distances are missing. It is also the id the map selection is kept by.
					border.sortIndex = line + 1;
					border.id = border.sortIndex;

					borderOffices.add(border);
				}

			}
			
		} catch (JSONException error) {
			error.printStackTrace();
		}

		
		return borderOffices;
	}
	
	
	/**
	 * Leaves the office unchanged unless both locations are set, even though only one of them is
	 * measured. Meters are rounded to the nearest whole number, so 1234.6 is stored as 1235.
	 */
	private static void setGeoDistance(LatLng loc, BorderCrossing office, boolean toCbsaLocation) {
		
		// toCbsaLocation == true => distance to the CBSA (Canadian) location, otherwise to the US location
		if (loc == null || office == null ||
			office.cbsaLocation == null ||
			office.usLocation == null)
		{
			return;
		}
		
		float distanceMeters = MapUtils.distanceBetween(loc, toCbsaLocation ? 
				new LatLng(office.cbsaLocation.latitude, office.cbsaLocation.longitude) :
				new LatLng(office.usLocation.latitude, office.usLocation.longitude));
		String distanceText = MapUtils.formatDistance(distanceMeters);
		
		if (toCbsaLocation)
		{
			office.cbsaDistanceText = distanceText;
			office.cbsaDistanceMeters = Math.round(distanceMeters);
		}
		else
		{
			office.usDistanceText = distanceText;
			office.usDistanceMeters = Math.round(distanceMeters);
		}
	}


	/**
	 * Load border office geo and update the provided list of offices.
	 * 
	 * @param borderOffices		must be not null
	 * @param json				assume data points to 'data' node in the json
	 * @return					false if the json could not be parsed
	 */
	public static boolean loadOfficeCoordinates(List<BorderCrossing> borderOffices, JSONObject json, Context context) {

		// ok turns false only on JSONException; a missing or empty array leaves every office
		// untouched and still returns true.
		boolean ok = true;

		try {

			JSONArray arr = (JSONArray) JsonFields.getValue(json, "data", JSONArray.class);

			if (arr != null && arr.length() > 0) 
			{
				officeCount = arr.length();

				for (int line=0; line < arr.length(); line++) 
				{

					JSONObject entry = arr.getJSONObject(line);

					// The asset name in the current language must equal the server's customOffice
					// exactly for a match, so the server list must use that same language.
					String officeName = LocaleUtils.isEnglish(context)
	            			? (String) DeviceRegistrar.getValue(entry, "customOfficeEn", String.class)
	            			: (String) DeviceRegistrar.getValue(entry, "customOfficeFr", String.class);
					//locate the border office object, and update its geo coordinates
					BorderCrossing borderOffice = null;
					// Linear search where the first matching office wins; asset entries with no
					// match are skipped.
					for (int i=0; i < borderOffices.size(); i++) {
						BorderCrossing curOffice = borderOffices.get(i);
						if (curOffice.customOffice.equals(officeName)) {
							borderOffice = curOffice;
							break;
						}
					}
					
					if (borderOffice != null) {
                        // The English name is kept whatever the locale, and BorderWaitTask carries
                        // it over on later refreshes.
                        borderOffice.customOfficeEn = (String) DeviceRegistrar.getValue(entry, "customOfficeEn", String.class);
                       
						//geo fields
						Double cbsaLatitude = (Double) DeviceRegistrar.getValue(entry, "cbsaLatitude", Double.class, true);
						Double cbsaLongitude = (Double) DeviceRegistrar.getValue(entry, "cbsaLongitude", Double.class, true);
						Double usLatitude = (Double) DeviceRegistrar.getValue(entry, "usLatitude", Double.class, true);
						Double usLongitude = (Double) DeviceRegistrar.getValue(entry, "usLongitude", Double.class, true);
						
						borderOffice.cbsaLocation = new LatLng(cbsaLatitude, cbsaLongitude);
						borderOffice.usLocation = new LatLng(usLatitude, usLongitude);
					}
				}
			}
			
		} catch (JSONException error) {
			ok = false;
			error.printStackTrace();
		}		

		return ok;
	}

	/**
	 * Update distances
	 * Read gps prefs and update border crossing fields
	 *
	 * @param context
	 */
	public static boolean updateDistances(Context context) {

		// Returns true only when distances were recomputed and the database write reported
		// success.
		boolean ok = false;

		BorderWaitManager waitTimeManager = AppUtils.getTravelApplication().borderWaitManager;
		
		List<BorderCrossing> crossings = waitTimeManager.getBorderWaitTimes();

		if (LocationPermission.isGeoTrackingEnabled(context) && CollectionUtils.isListNotEmpty(crossings))
		{

			// Distance moved, taken from the GPS tracker preferences, with 0 when it is absent.
			Float distanceMeters = (Float)PreferenceHelper.getPrefWithDefault(context, "ca.gc.dfatd.travel.android.gpstracker.prefs", "distanceInMeters", Float.class, 0f);

			// Only the first office is checked: if either of its distances is 0 or less, every
			// office is recalculated. Otherwise a move of 300 m skips the work, while 0 or 600 m
			// redoes it.
			boolean forceRecalculate = crossings.get(0).cbsaDistanceMeters <= 0 || crossings.get(0).usDistanceMeters <= 0;

			//only do it when the distance has changed more than 500m
			if (distanceMeters.floatValue() == 0 || distanceMeters > 500 || forceRecalculate)
			{
				// Without a stored previous location nothing is computed and false is returned.
				LatLng curLatLng = MapUtils.getPreviousLocation(context);
				if (curLatLng != null)
				{ 
					for (int idx=0; idx<crossings.size(); idx++)
					{
						BorderCrossing crossing = crossings.get(idx);
						setGeoDistance(curLatLng, crossing, true);
                        setGeoDistance(curLatLng, crossing, false);
					}

					// Persists the new distances, so stored rows match the list in memory.
					ok = TravelDatabaseHelper.replaceCustomsOffices(crossings);
				}

			}
		}

		return ok;
	}


}
