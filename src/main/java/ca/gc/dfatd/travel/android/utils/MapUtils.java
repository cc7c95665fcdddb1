/*
 * Wraps common Google Maps camera moves, widening and padding of bounds, distance calculation and
 * formatting, and reading the last stored location. Bounds built by boundsAround or
 * adjustBoundsForMaxZoom can be passed to the two bounds camera methods, which do nothing when
 * given null. Distances use -1 for an unknown value, and metersToRoundedKm and formatDistance
 * carry that case through. All methods are static, and none keep state.
 */
package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapUtils {
    private static final String TAG = MapUtils.class.getSimpleName();


    //
    // adjust the map so that the markers don't touch the sides
    //

    public static void moveCameraToBounds( GoogleMap map, LatLngBounds bounds ) {
        // The 50 pixel padding keeps markers off the edges; this overload throws
        // IllegalStateException before the map is laid out. Null bounds (no points) leave the
        // camera as it is.
        if( bounds != null ) map.moveCamera( CameraUpdateFactory.newLatLngBounds( bounds, 50 ) );
    }

    /**
     * Uses the same 50-pixel padding as moveCameraToBounds, but animates the move.
     */
    public static void animateCameraToBounds( GoogleMap map, LatLngBounds bounds ) {
        if( bounds != null ) map.animateCamera( CameraUpdateFactory.newLatLngBounds( bounds, 50 ) );
    }

    public static void moveCamera( GoogleMap map, CameraUpdate update ) { map.moveCamera( update ); }

    public static void animateCamera( GoogleMap map, CameraUpdate update ) { map.animateCamera( update ); }

    /**
     * The bounds widened on each side by padRatio of their span, e.g. 0.05 adds 5 %.
     */
    public static CameraUpdate buildBoundsUpdate( LatLngBounds bounds, double padRatio ) {
        // Example: latitudes 40 to 50 with padRatio 0.05 give latPad 0.5 and a frame of 39.5 to
        // 50.5; the padding of 0 leaves all margin to this widening.
        double latPad = ( bounds.northeast.latitude - bounds.southwest.latitude ) * padRatio;
        double lngPad = ( bounds.northeast.longitude - bounds.southwest.longitude ) * padRatio;
        return CameraUpdateFactory.newLatLngBounds( new LatLngBounds(
                new LatLng( bounds.southwest.latitude - latPad, bounds.southwest.longitude - lngPad ),
                new LatLng( bounds.northeast.latitude + latPad, bounds.northeast.longitude + lngPad ) ), 0 );
    }

    public static void applyMapPadding( GoogleMap map, Context context ) {
        // The values are in dp and are converted with UiUtils.dipToPx for this context before
        // setPadding, which takes left, top, right, bottom.
        int topPadding = UiUtils.dipToPx( 24, context );
        int sidePadding = UiUtils.dipToPx( 16, context );
        int bottomPadding = UiUtils.dipToPx( 8, context );
        map.setPadding( sidePadding, topPadding, sidePadding, bottomPadding );
    }

    public static LatLngBounds adjustBoundsForMaxZoom( LatLngBounds bounds, final double maxDegreesDelta ) {
        // no points to frame
        if( bounds == null ) return null;

        LatLng lo = bounds.southwest;
        LatLng hi = bounds.northeast;
        double latDelta = Math.abs( lo.latitude - hi.latitude );
        double lngDelta = Math.abs( lo.longitude - hi.longitude );

        // Each axis is handled on its own; an axis already at least maxDegreesDelta wide keeps its
        // corners.
        boolean adjustLatitude = latDelta < maxDegreesDelta;
        boolean adjustLongitude = lngDelta < maxDegreesDelta;

        // A narrow axis is widened by maxDegreesDelta - delta/2 on each side, so its span becomes
        // exactly 2 * maxDegreesDelta; e.g. latitudes 45.0 to 45.2 with max 1.0 become 44.1 to
        // 46.1.
        LatLng loUpdated = new LatLng( adjustLatitude? (lo.latitude - (maxDegreesDelta - latDelta/2.0)) : lo.latitude,
                adjustLongitude? (lo.longitude - (maxDegreesDelta - lngDelta/2.0)) : lo.longitude );
        LatLng hiUpdated = new LatLng( adjustLatitude? (hi.latitude + (maxDegreesDelta - latDelta/2.0)) : hi.latitude,
                adjustLongitude? (hi.longitude + (maxDegreesDelta - lngDelta/2.0)) : hi.longitude );

        bounds = new LatLngBounds( loUpdated, hiUpdated );

        return bounds;
    }

    public static void openInMaps( Activity activity, String title, LatLng from, LatLng to ) {
        // GO to Maps
        String geoUri = "geo:" + from.latitude
                              + "," + from.longitude + "?q="
                              + to.latitude + "," + to.longitude +
                              " (" + title + ")";
        // In the geo URI, "from" is the map position and "to" is the query point, with the title
        // in parentheses after it as the label.
        Intent intent = new Intent( android.content.Intent.ACTION_VIEW, Uri.parse( geoUri ) );
        activity.startActivity( intent );
    }


    //
    // Retrieve previous location
    //

    public static LatLng getPreviousLocation( Context context ) {
        // if there is previous location, bring that one.
        LatLng result = null;
        SharedPreferences prefs = context.getSharedPreferences( "ca.gc.dfatd.travel.android.gpstracker.prefs", Context.MODE_PRIVATE );
        // Both keys must exist; if only one coordinate is stored, the result is null. Values are
        // read as floats, so precision is that of float.
        if( prefs.contains( "previousLatitude" ) && prefs.contains( "previousLongitude" ) ) {
            float prevLat = prefs.getFloat( "previousLatitude", 0.0f );
            float prevLng = prefs.getFloat( "previousLongitude", 0.0f );
            result = new LatLng( prevLat, prevLng );
        }
        return result;
    }


    //
    // Distance Utils
    //

    public static float distanceBetween( LatLng prev, LatLng curr ) {
        // -1 marks an unknown distance when either point is null; otherwise the result is in
        // metres from Location.distanceTo.
        float result = -1;

        if( prev != null && curr != null ) {
            Location previous = new Location( "" );
            previous.setLatitude( prev.latitude );
            previous.setLongitude( prev.longitude );

            Location current = new Location( "" );
            current.setLatitude( curr.latitude );
            current.setLongitude( curr.longitude );

            result = previous.distanceTo( current );
        }
        return result;
    }

    /**
     * Negative input returns -1; e.g. 1499 m gives 1 km and 1500 m gives 2 km.
     */
    public static long metersToRoundedKm( float meters ) {
        // round to the nearest kilometer
        return meters >= 0? Math.round( meters/1000f ) : -1;
    }

    public static String formatDistance( float meters ) {
        // The unknown case returns the fixed text distance_not_known, not a localized string.
        return meters >= 0? (metersToRoundedKm( meters ) + " km") : "distance_not_known";
    }


    //
    // Bounds maker
    //

    public static LatLngBounds boundsAround( LatLng latLng ) {
        // Bounds built from a single point have both corners at that point, so they frame a
        // zero-size area.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include( latLng );
        LatLngBounds bounds = builder.build();
        return bounds;
    }

}
