/*
 * Turns the advisory feed's JSON into a list of CountryInfo records, one for each key of the
 * "data" object. parseAdvisories reads every field of a country through JsonFields.getValue, in
 * English and in French. It passes the "offices" array of each language to parseOffices, which
 * builds one AssistanceOffice for each element through parseOffice. All methods are static and
 * share no state. A JSONException while reading a country stops the walk, and the countries
 * finished before it are still returned.
 */
package ca.gc.dfatd.travel.android.utils.models;

import ca.gc.dfatd.travel.android.assistance.AssistanceOffice;
import ca.gc.dfatd.travel.android.json.JsonFields;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssistanceParser {

  private static final String TAG = AssistanceParser.class.getSimpleName();

  /**
   * Returns a list that this method never sets to null. The list is empty when "data" has no keys,
   * or when a JSONException comes before the first country is complete.
   */
  public static List<CountryInfo> parseAdvisories(final JSONObject json) {

    final List<CountryInfo> countries = new ArrayList<CountryInfo>();

    try {

      final JSONObject metadata =
          (JSONObject) JsonFields.getValue(json, "metadata", JSONObject.class);

      final JSONObject generated =
          (JSONObject) JsonFields.getValue(metadata, "generated", JSONObject.class);

      JsonFields.getValue(generated, "timestamp", String.class);

      JsonFields.getValue(generated, "date", String.class);

      final JSONObject data =
          (JSONObject) JsonFields.getValue(json, "data", JSONObject.class);

      // JSONObject.names() gives null for an object with no keys, so the check covers both an
      // absent and an empty key set.
      final JSONArray ids = data.names();

      if ((ids != null) && (ids.length() > 0)) {

        for (int i = 0; i < ids.length(); ++i) {

          final String id = (String) ids.get(i);

          final JSONObject country =
              (JSONObject) JsonFields.getValue(data, id, JSONObject.class);

          final int countryId =
              (Integer) JsonFields.getValue(country, "country-id", Integer.class);

          final String twoDigitCode =
              (String) JsonFields.getValue(country, "country-iso", String.class);

          final String recentUpdatesType =
              (String) JsonFields.getValue(country, "recent-updates-type", String.class);

          final int advisoryState =
              (Integer) JsonFields.getValue(country, "advisory-state", Integer.class);

          // Flags come as numbers and any value above zero counts as set, e.g. 1 or 2 give true
          // while 0 or a negative value give false. The same rule holds for the regional-advisory
          // and content flags below.
          final boolean hasAdvisoryWarning =
              ((Integer) JsonFields.getValue(country, "has-advisory-warning", Integer.class)) > 0;

          final boolean hasRegionalAdvisory =
              ((Integer) JsonFields.getValue(country, "has-regional-advisory", Integer.class)) > 0;

          final boolean hasContent =
              ((Integer) JsonFields.getValue(country, "has-content", Integer.class)) > 0;

          final JSONObject datePublished =
              (JSONObject) JsonFields.getValue(country, "date-published", JSONObject.class);

          // The published time is read as a Long and turned into a Date by
          // TravelDatabaseHelper.fromUnixSeconds.
          final long updated =
              (Long) JsonFields.getValue(datePublished, "timestamp", Long.class);

          final Date lastUpdated = TravelDatabaseHelper.fromUnixSeconds(updated);

          final JSONObject eng =
              (JSONObject) JsonFields.getValue(country, "eng", JSONObject.class);

          final String nameEn =
              (String) JsonFields.getValue(eng, "name", String.class);

          final String advisoryTextEn =
              (String) JsonFields.getValue(eng, "advisory-text", String.class);

          final JSONObject fra =
              (JSONObject) JsonFields.getValue(country, "fra", JSONObject.class);

          final String nameFr =
              (String) JsonFields.getValue(fra, "name", String.class);

          final String advisoryTextFr =
              (String) JsonFields.getValue(fra, "advisory-text", String.class);

          // The opening, closing and emergency-number texts of each language come from that
          // language's own offices-help-abroad object. The French ones are read from fra below.
          final JSONObject offices = (JSONObject) JsonFields.getValue(eng, "offices-help-abroad", JSONObject.class);

          final String openingTextEn =
              (String) JsonFields.getValue(offices, "opening-text", String.class);

          final String closingTextEn =
              (String) JsonFields.getValue(offices, "closing-text", String.class);

          final String emergencyNumbersEn =
              (String) JsonFields.getValue(offices, "emergency-numbers", String.class);

          final JSONObject officesFra = (JSONObject) JsonFields.getValue(fra, "offices-help-abroad", JSONObject.class);

          final String openingTextFr =
              (String) JsonFields.getValue(officesFra, "opening-text", String.class);

          final String closingTextFr =
              (String) JsonFields.getValue(officesFra, "closing-text", String.class);

          final String emergencyNumbersFr =
              (String) JsonFields.getValue(officesFra, "emergency-numbers", String.class);

          final JSONArray officeArrayEn = (JSONArray) JsonFields.getValue(eng, "offices", JSONArray.class);

          // Each language's office list is parsed on its own but with the country's ISO code, so
          // the English and French lists are separate objects. Either list is null when its array
          // is absent or empty.
          final List<AssistanceOffice> officesEn = parseOffices(twoDigitCode, officeArrayEn);

          final JSONArray officeArrayFr = (JSONArray) JsonFields.getValue(fra, "offices", JSONArray.class);

          final List<AssistanceOffice> officesFr = parseOffices(twoDigitCode, officeArrayFr);

          final CountryInfo countryInfo = new CountryInfo(
              countryId,
              twoDigitCode,
              hasAdvisoryWarning,
              hasRegionalAdvisory,
              hasContent,
              nameEn,
              nameFr,
              lastUpdated,
              recentUpdatesType,
              advisoryState,
              advisoryTextEn,
              advisoryTextFr,
              emergencyNumbersEn,
              emergencyNumbersFr,
              openingTextEn,
              openingTextFr,
              closingTextEn,
              closingTextFr,
              officesEn,
              officesFr);

          // A country is added only after all its fields have been read. A JSONException in the
          // middle of a country therefore drops that country and ends the loop, keeping the
          // earlier ones.
          countries.add(countryInfo);
        }
      }
    } catch (final JSONException e) {

      // The error is only printed and the partial list is still returned, so a caller cannot tell
      // a cut-off feed from a short one.
      e.printStackTrace();
    }
    return countries;
  }

  /**
   * Returns null, not an empty list, for a null or empty array, so callers must check for null
   * before they iterate.
   */
  private static List<AssistanceOffice> parseOffices(final String countryCode, final JSONArray officesArray) {

    if ((officesArray == null) || (officesArray.length() <= 0)) {

      return null;
    }

    final List<AssistanceOffice> offices = new ArrayList<AssistanceOffice>();

    try {

      for (int i = 0; i < officesArray.length(); ++i) {

        // getJSONObject throws JSONException when an element is not an object. That ends the loop
        // at that element.
        offices.add(parseOffice(countryCode, officesArray.getJSONObject(i)));
      }
    } catch (final JSONException e) {

      // keep the offices parsed so far
    }
    return offices;
  }

  private static AssistanceOffice parseOffice(
      final String countryCode,
      final JSONObject office) throws JSONException {

    final String officeCountryCode =
        (String) JsonFields.getValue(office, "country-iso", String.class);

    final String countryName =
        (String) JsonFields.getValue(office, "country", String.class);

    final String cityName =
        (String) JsonFields.getValue(office, "city", String.class);

    final String address =
        (String) JsonFields.getValue(office, "address", String.class);

    final String postalAddress =
        (String) JsonFields.getValue(office, "postal-address", String.class);

    // A zero coordinate means no position. ContactUtils.openMap treats a zero latitude or a zero
    // longitude as missing and searches the map by address, city and country instead.
    double lat = 0.00;
    double lng = 0.00;

    try {

      // Latitude is parsed before longitude. If only the longitude text fails, lat keeps its
      // parsed value and lng stays 0.0, which openMap still treats as no position.
      lat = Double.parseDouble((String) JsonFields.getValue(office, "lat", String.class));
      lng = Double.parseDouble((String) JsonFields.getValue(office, "lng", String.class));

    } catch (NumberFormatException e) {

      e.printStackTrace();
    }
    // The office flags arrive as text and TravelDatabaseHelper.parseFlag turns them into booleans,
    // unlike the numeric country flags above.
    final boolean isHonorary =
        TravelDatabaseHelper.parseFlag((String) JsonFields.getValue(office, "honorary-consul", String.class));

    final boolean hasPassportService =
        TravelDatabaseHelper.parseFlag((String) JsonFields.getValue(office, "has-passport-services", String.class));

    final String officeType =
        (String) JsonFields.getValue(office, "type", String.class);

    final String phone =
        (String) JsonFields.getValue(office, "tel-legacy", String.class);

    final String emergencyTollFree =
        (String) JsonFields.getValue(office, "emergency-toll-free-legacy", String.class);

    final String fax =
        (String) JsonFields.getValue(office, "fax-legacy", String.class);

    final String email1 =
        (String) JsonFields.getValue(office, "email-1", String.class);

    final String email2 =
        (String) JsonFields.getValue(office, "email-2", String.class);

    final String email3 =
        (String) JsonFields.getValue(office, "email-3", String.class);

    final String website =
        (String) JsonFields.getValue(office, "internet", String.class);

    final String facebook =
        (String) JsonFields.getValue(office, "facebook", String.class);

    final String facebookLabel =
        (String) JsonFields.getValue(office, "facebook-label", String.class);

    final String twitter =
        (String) JsonFields.getValue(office, "twitter", String.class);

    final String twitterLabel =
        (String) JsonFields.getValue(office, "twitter-label", String.class);

    final String consularDistrict =
        (String) JsonFields.getValue(office, "consular-district", String.class);

    final String note1Title =
        (String) JsonFields.getValue(office, "note-1-title", String.class);

    final String note1Text =
        (String) JsonFields.getValue(office, "note-1-text", String.class);

    final String note2Title =
        (String) JsonFields.getValue(office, "note-2-title", String.class);

    final String note2Text =
        (String) JsonFields.getValue(office, "note-2-text", String.class);

    final String note3Title =
        (String) JsonFields.getValue(office, "note-3-title", String.class);

    final String note3Text =
        (String) JsonFields.getValue(office, "note-3-text", String.class);

    // countryCode is the parent country's code passed in, while officeCountryCode is the office's
    // own country-iso, and both are stored. Most parameters are Strings, so a swapped pair still
    // compiles: keep this order in step with the AssistanceOffice constructor.
    return new AssistanceOffice(
        countryCode,
        officeCountryCode,
        countryName,
        cityName,
        address,
        postalAddress,
        lat,
        lng,
        isHonorary,
        hasPassportService,
        officeType,
        phone,
        emergencyTollFree,
        fax,
        email1,
        email2,
        email3,
        website,
        facebook,
        facebookLabel,
        twitter,
        twitterLabel,
        consularDistrict,
        note1Title,
        note1Text,
        note2Title,
        note2Text,
        note3Title,
        note3Text);
  }
}
