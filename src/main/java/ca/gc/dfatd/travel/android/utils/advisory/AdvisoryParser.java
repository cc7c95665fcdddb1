/*
 * Fetches advisory data with a GET request and turns the parsed JSON into Country objects. The
 * "data" object holds one entry per country, and each entry yields a Country with its id, ISO
 * code, English and French names and advisory texts, and a publish date.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ca.gc.dfatd.travel.android.json.JsonFields;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvisoryParser {


	private static final String TAG = AdvisoryParser.class.getSimpleName();

	/**
	 * Only the first URL is used, so an empty argument list fails. Any exception is printed and
	 * then rethrown unchanged.
	 */
	public static String fetchUrl(String ... urls) {
		try {
			return ServerRequest.postRequestWithMethod(urls[0], null, "GET");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}

	public static List<Country> parseAdvisories(JSONObject jsonObject) {

		List<Country> list = new ArrayList<Country>();
		// A JSONException anywhere ends parsing early, but the countries already added are still
		// returned.
		try {
			JSONObject meta = JsonFields.getField(jsonObject, "metadata", JSONObject.class);
			JSONObject gen = JsonFields.getField(meta, "generated", JSONObject.class);
			String timestamp = JsonFields.getField(gen, "timestamp", String.class);
			String sampleDateStr = JsonFields.getField(gen, "date", String.class);

			JSONObject jAdvisories = JsonFields.getField(jsonObject, "data", JSONObject.class);
			// names() gives null for an empty object, so this check makes empty data return an
			// empty list.
			JSONArray names = jAdvisories.names();
			if (names != null && names.length() > 0) {
				for (int i = 0; i < names.length(); i++) {
					// Only the value under each key is used; the Country id comes from its
					// "country-id" field, not from the key.
					JSONObject country = JsonFields.getField(jAdvisories,(String)names.get(i), JSONObject.class);
					int countryId = JsonFields.getField(country, "country-id", Integer.class);
					String countryIso3Code = JsonFields.getField(country, "country-iso", String.class);


					JSONObject countryEng = JsonFields.getField(country, "eng", JSONObject.class);
					String enName = JsonFields.getField(countryEng, "name", String.class);
					String enAdvisoryText  = JsonFields.getField(countryEng, "advisory-text", String.class);

					JSONObject countryFra = JsonFields.getField(country, "fra", JSONObject.class);
					String frName = JsonFields.getField(countryFra, "name", String.class);
					String frAdvisoryText  = JsonFields.getField(countryFra, "advisory-text", String.class);

					JSONObject datePublished = JsonFields.getField(country, "date-published", JSONObject.class);
					// The published timestamp is read as a Long before being converted into a
					// Date.
					Date lastUpdatedTime  = TravelDatabaseHelper.fromUnixSeconds(JsonFields.getField(datePublished, "timestamp", Long.class));

					Country ctr = new Country(countryId, countryIso3Code, enName, frName, lastUpdatedTime, enAdvisoryText, frAdvisoryText);

					list.add(ctr);

				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
