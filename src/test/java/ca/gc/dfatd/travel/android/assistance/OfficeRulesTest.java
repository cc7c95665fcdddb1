/*
 * Checks the office feed parser, the distance ordering of offices, parceling of an office with its
 * distance, and the adapter on empty input, without launching the activity. Every parsing test
 * goes through parse(), so each one sees the bundled feed with the first English Côte d'Ivoire
 * office's latitude blanked. The index lookups rely on the order of the parsed countries: the one
 * whose first office is Paris, then Mexico, then Côte d'Ivoire, then one with no offices.
 */
package ca.gc.dfatd.travel.android.assistance;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ca.gc.dfatd.travel.android.utils.IndexedValue;
import ca.gc.dfatd.travel.android.utils.MapUtils;
import ca.gc.dfatd.travel.android.utils.models.AssistanceParser;
import ca.gc.dfatd.travel.android.utils.models.CountryInfo;

import com.google.android.gms.maps.model.LatLng;

@RunWith(RobolectricTestRunner.class)
public class OfficeRulesTest {

    /** The bundled offices file, one office's position made unreadable. */
    static List<CountryInfo> parse() throws Exception {
        // The asset is read whole and decoded as UTF-8 so accented names such as Cancún come
        // through intact.
        JSONObject feed = new JSONObject(new String(Assist.app().getAssets().open("offices.json").readAllBytes(), UTF_8));
        // Blanking this latitude exercises the unreadable-position path: the parsed Abidjan office
        // is expected to come out at 0,0.
        feed.getJSONObject("data").getJSONObject("CI").getJSONObject("eng").getJSONArray("offices").getJSONObject(0).put("lat", "");
        return AssistanceParser.parseAdvisories(feed);
    }

    @Test
    public void officesAreParsedPerLanguageUnderTheCountryThatListsThem() throws Exception {
        List<CountryInfo> countries = parse();
        assertEquals(4, countries.size());
        CountryInfo mexico = countries.get(1);
        assertEquals(140, mexico.countryId);
        assertTrue(mexico.hasAdvisory);
        assertEquals("<p>Consular services are available in Mexico City and Cancún.</p>", mexico.openingTextEn);
        AssistanceOffice cancun = mexico.offices.get(1);
        // Mexico's second office is Cancún, and both its assistance country code and its office
        // country code are MX.
        assertEquals("MX|MX|Cancún|Consulate|+52 998 000 0000", cancun.assistanceCountryCode + "|" + cancun.countryCode
                + "|" + cancun.cityName + "|" + cancun.officeType + "|" + cancun.phone);
        assertEquals(21.1619, cancun.latitude, 1e-9);
        assertTrue(cancun.isHonorary);
        assertFalse(cancun.passportServices);
        // French offices come in a parallel list, and index 1 there is expected to be the
        // consulate too.
        assertEquals("Consulat", mexico.officesFr.get(1).officeType);
        AssistanceOffice abidjan = countries.get(2).offices.get(0);
        assertEquals(0.0, abidjan.latitude + abidjan.longitude, 0);
        // A country with no offices has a null list rather than an empty one, which is why the
        // sort test guards against null.
        assertNull(countries.get(3).offices);
    }

    @Test
    public void nearerOfficesComeFirstAndUnknownDistancesGoByCountryAndName() throws Exception {
        List<OfficeDistance> offices = new ArrayList<>();
        for (CountryInfo country : parse()) {
            for (AssistanceOffice office : country.offices == null ? new ArrayList<AssistanceOffice>() : country.offices) {
                // A latitude of 0 is taken as no position, so a null LatLng reaches
                // distanceBetween.
                LatLng position = office.latitude == 0.0 ? null : new LatLng(office.latitude, office.longitude);
                // The reference point 19.4, -99.1 lies by Mexico City, so the expected order by
                // distance is Mexico City, then Cancún, then Paris.
                offices.add(new OfficeDistance(office, MapUtils.distanceBetween(new LatLng(19.4, -99.1), position)));
            }
        }
        // Sorting by distance is expected to put the office without a position first and the rest
        // nearest first.
        Collections.sort(offices, new DistanceComparator(true));
        assertEquals("Abidjan Mexico City Cancún Paris", cities(offices));
        // Sorting without distance goes by country name, then city, so Cancún precedes Mexico
        // City.
        Collections.sort(offices, new DistanceComparator(false));
        assertEquals("Abidjan Paris Cancún Mexico City", cities(offices));
    }

    @Test
    public void distancesUnderAMetreApartStillSortNearestFirst() throws Exception {
        List<CountryInfo> countries = parse();
        // The distances 1.2, 0.6 and 0 metres are each less than a metre apart, yet they must
        // still sort 0, 0.6, 1.2: Abidjan, Mexico City, Paris.
        List<OfficeDistance> offices = new ArrayList<>(Arrays.asList(new OfficeDistance(countries.get(0).offices.get(0), 1.2f),
                new OfficeDistance(countries.get(1).offices.get(0), 0.6f), new OfficeDistance(countries.get(2).offices.get(0), 0f)));
        Collections.sort(offices, new DistanceComparator(true));
        assertEquals("Abidjan Mexico City Paris", cities(offices));
    }

    @Test
    public void anOfficeWithItsDistanceComesBackFromAParcel() throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new OfficeDistance(parse().get(1).offices.get(1), 1500f), 0);
        // Rewinding to the start is needed because the read would otherwise begin at the end of
        // the written data.
        parcel.setDataPosition(0);
        OfficeDistance office = parcel.readParcelable(OfficeDistance.class.getClassLoader());
        // The float 1500 prints as 1500.0, so the check shows that both the office and its
        // distance survive the round trip.
        assertEquals("Cancún 1500.0", office.office.cityName + " " + office.distance);
    }

    @Test
    public void anEmptyOfficeListIsAnEmptyListView() {
        ListView list = new ListView(Assist.app());
        list.setAdapter(new AssistanceAdapter(Assist.app(), new ArrayList<IndexedValue>()));
        // An adapter over an empty list gives a list view with zero rows rather than failing.
        assertEquals(0, list.getCount());
    }

    /**
     * Joins the city names in list order with single spaces, with no space at the start or end.
     */
    static String cities(List<OfficeDistance> offices) {
        StringBuilder out = new StringBuilder();
        for (OfficeDistance office : offices) {
            out.append(out.length() > 0 ? " " : "").append(office.office.cityName);
        }
        return out.toString();
    }
}
