/*
 * Builds the info-window contents for border-crossing markers on a Google map. It looks up the
 * BorderCrossing for the marker in a map supplied by the caller. It then fills a layout with the
 * office name and with wait-time text from BorderTextFormatter, which also takes the direction
 * flag.
 */
package ca.gc.dfatd.travel.android.map;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.BorderTextFormatter;
import ca.gc.dfatd.travel.android.utils.border.BorderCrossing;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

public class WaitTimeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private static final String TAG = WaitTimeInfoWindowAdapter.class.getSimpleName();
    private final Activity activity;
    private final Map<Marker,BorderCrossing> markerInfoMap;
    private final boolean isCanadaBound;

    public WaitTimeInfoWindowAdapter(Activity activity,
                                     Map<Marker, BorderCrossing> markerInfoMap,
                                     boolean isCanadaBound){
        this.activity = activity;
        this.markerInfoMap = markerInfoMap;
        this.isCanadaBound = isCanadaBound;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the default window frame, and Maps then asks getInfoContents for
        // the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        final View view =
                activity.getLayoutInflater().inflate(R.layout.info_map_border, null);
        // A marker missing from the map gets the layout with its text views left unfilled.
        BorderCrossing bc = markerInfoMap.get(marker);

        if(bc != null){
            ((TextView) view.findViewById(R.id.tv_name)).setText(bc.customOffice);
            ((TextView) view.findViewById(R.id.tv_wait_time))
                    .setText(Html.fromHtml(BorderTextFormatter.buildBorderText(activity,bc,isCanadaBound)));
        }

        return view;
    }
}
