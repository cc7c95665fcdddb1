/*
 * Supplies info-window content for map markers of assistance offices. Each marker's office is
 * looked up in a marker-to-office map given by the caller. getInfoWindow returns null, so the map
 * keeps its default frame and asks getInfoContents for the inner view. That method inflates a new
 * view on every call and fills in the country, city and office type.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

public class OfficeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private static final String TAG = OfficeInfoWindowAdapter.class.getSimpleName();

    private final Activity activity;
    /**
     * Stored as given, not copied, so markers the caller adds to this map later are found as well.
     */
    private final Map<Marker, AssistanceOffice> officeByMarker;

    public OfficeInfoWindowAdapter(Activity activity,  Map<Marker, AssistanceOffice> officeByMarker) {
        this.activity = activity;
        this.officeByMarker = officeByMarker;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Return null to indicate that the default window (white bubble) should be used.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The root is passed as null because the map itself places the returned view.
        View view = activity.getLayoutInflater().inflate(R.layout.info_map_assistance, null);
        AssistanceOffice assistanceOffice = officeByMarker.get(marker);
        // A marker missing from the map gets the inflated layout with its text views left unset.
        if (assistanceOffice != null) {
            TextView officeCountry = view.findViewById(R.id.office_country);
            TextView officeType = view.findViewById(R.id.office_type);
            String countryName = assistanceOffice.countryName;
            String officeTypeLabel = assistanceOffice.officeType;
            // The text reads country then city, for example "France, Paris".
            officeCountry.setText(countryName + ", " + assistanceOffice.cityName);
            officeType.setText(officeTypeLabel);

        }

        return view;

    }
}
