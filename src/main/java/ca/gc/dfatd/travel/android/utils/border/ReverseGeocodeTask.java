/*
 * Turns a device Location into a one-line address with the platform Geocoder on a background
 * thread and saves it under resolvedAddress in the GPS tracker preferences. doInBackground runs
 * reverseGeocode, which returns a Result holding either a GeoAddress or an Exception, then
 * storeAddress writes the address, or removes the old one on error, before the result is returned.
 */
package ca.gc.dfatd.travel.android.utils.border;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.json.GeoAddress;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.Result;
import ca.gc.dfatd.travel.android.utils.ServerRequest;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Task to perform reverse geocode for the current device location.
 * 
 */
public class ReverseGeocodeTask extends AsyncTask<Location, Void, Result<GeoAddress>> {

    private static String TAG = ReverseGeocodeTask.class.getSimpleName();

    Context context;

    public ReverseGeocodeTask(Context context) {
        this.context = context;
    }

    @Override
    protected Result<GeoAddress> doInBackground(Location... location) {
        // The address is stored before the task ends, so onPostExecute reads the new one.
        Result<GeoAddress> result = reverseGeocode(location);
        storeAddress(result);
        return result;
    }

    /**
     * Only location[0] is used, and the geocoder is asked for at most one address.
     */
    private Result<GeoAddress> reverseGeocode(Location... location) {

        Result<GeoAddress> geoResult = null;

        // Without a network, an error result is built from error_network with an empty argument.
        boolean isNetworkAvailable = context != null && ServerRequest.isNetworkAvailable(context);

        if (isNetworkAvailable) {

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            Location loc = location[0];
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();

            List<Address> addresses = null;
            try {
                // The IOException case returns a localized message in place of the original; the
                // IllegalArgumentException is returned unchanged.
                addresses = geocoder.getFromLocation( latitude, longitude, 1 );
            } catch (IOException e) {
                e.printStackTrace();

                Exception error = new Exception(context.getString(R.string.IO_Exception_getFromLocation));
                geoResult = new Result<>(error);

                return geoResult;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                geoResult = new Result<>(e);

                return geoResult;
            }

            // A null or empty list becomes a no_address_found error, not a blank address.
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                GeoAddress geoAddress = new GeoAddress();
                geoAddress.latitude = loc.getLatitude();
                geoAddress.longitude = loc.getLongitude();
                // getMaxAddressLineIndex is -1 when the address has no lines, so an empty string
                // is used then.
                geoAddress.addressLine = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
                // Falls back from locality to sub-admin area, then to an empty string.
                geoAddress.locality = (address.getLocality() != null)
                        ? address.getLocality()
                        : (address.getSubAdminArea() != null ? address.getSubAdminArea() : "");
				geoAddress.country = address.getCountryName();

                geoResult = new Result<>(geoAddress);

            } else {
                Exception error = new Exception(context.getString(R.string.no_address_found));
                geoResult = new Result<>(error);
            }

        } else {
            Exception error = new Exception(context.getString(R.string.error_network, ""));
            geoResult = new Result<>(error);
        }

        return geoResult;
    }

    /**
     * Runs on the background thread. It joins the three fields with ", ", so "1 Main St", "Ottawa"
     * and "Canada" are stored as "1 Main St, Ottawa, Canada".
     */
    private void storeAddress(Result<GeoAddress> result) {
        if (result.error != null)
        {
            // errors are not reported to the user
            // The stored address belongs to an earlier fix, so the coordinates are shown instead.
            PreferenceHelper.removePref(this.context, "ca.gc.dfatd.travel.android.gpstracker.prefs", "resolvedAddress");
        }
        else
        {
            GeoAddress geoAddress = result.value;
            String address = geoAddress.addressLine
                + ", "
                + geoAddress.locality
                + ", "
                + geoAddress.country;

            PreferenceHelper.putPref(this.context,
                "ca.gc.dfatd.travel.android.gpstracker.prefs",
                "resolvedAddress",
                address);
        }
    }
}
