/*
 * Hosts a two-tab pager of wait-time pages, restoring the open tab from the Canada-bound flag in
 * the app key-value store and saving the flag back when the user scrolls between tabs. A notice
 * bar explains the sort order, showing a generic message when location is off or no saved position
 * exists, and otherwise the saved coordinates or a reverse-geocoded address. While the fragment is
 * resumed with location enabled and Play services available, it connects a Google API client,
 * saves the last location, requests periodic updates if geo tracking is granted, and refreshes the
 * notice. Pausing disconnects the client. A menu item opens the border map.
 */
package ca.gc.dfatd.travel.android.waittime;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.json.GeoAddress;
import ca.gc.dfatd.travel.android.map.BorderMapFragment;
import ca.gc.dfatd.travel.android.nav.BaseScrollView;
import ca.gc.dfatd.travel.android.nav.SlidingScrollView;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.BorderTextFormatter;
import ca.gc.dfatd.travel.android.utils.DialogHelper;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.Result;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.border.LocationPermission;
import ca.gc.dfatd.travel.android.utils.border.ReverseGeocodeTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Border Wait Times Fragment.
 */
public class BorderWaitTimesFragment extends BaseFragment implements BaseScrollView.PositionListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {
    private static final String TAG = BorderWaitTimesFragment.class.getSimpleName();
    private SlidingScrollView tabs;
    private TextView notificationBar;
    private GoogleApiClient apiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getTravelApplication().fragmentNavigator.enableOptionsMenu(this);
        screenName = "Border Wait Times";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.border, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_border_map);
        // The map item is always enabled and visible on this screen.
        item.setEnabled(true).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasBeenHandled = true;

        switch (item.getItemId()) {
            case R.id.action_border_map:
                //Open Canada Map of Border Wait Time
                //check internet
                if (!ServerRequest.isNetworkAvailable(getContext())) {
                    SingleDialogHelper.showDialog(getFragmentManager());
                } else {
                    // Clears the crossing id that the adapter's click handlers store, so the map
                    // opens with no selected id stored.
                    AppUtils.getTravelApplication().keyValueStore.remove(WaitTimeFragment.SELECTED_ID_KEY);
                    AnalyticsTracker.trackEvent(getActivity().getApplication(), "Border", "View Canada Map", null);
                    AppUtils.getTravelApplication().fragmentNavigator.invokeFragment(getActivity(), BorderMapFragment.class, null);
                }
                break;
            default:
                // Returning false lets other items go on to normal menu handling.
                hasBeenHandled = false;
        }

        return hasBeenHandled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bwt_pager, container, false);

        // The child fragment manager belongs to the fragment registered under this fragment's id,
        // so the pager pages are nested under it.
        FragmentManager childFragmentManager = getActivity().getSupportFragmentManager()
            .findFragmentById(getId()).getChildFragmentManager();

        WaitTimePagerAdapter pagerAdapter = new WaitTimePagerAdapter(childFragmentManager, getContext());

        // With nothing stored the flag is false; BorderTextFormatter.toInt maps the flag to a tab
        // index, and onPositionChanged maps the index back with toBoolean.
        int position = BorderTextFormatter.toInt(((Boolean) AppUtils.getTravelApplication().keyValueStore.getOrDefault(
            WaitTimeFragment.IS_CANADA_BOUND_KEY, false)).booleanValue()
        );

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);

        tabs = (SlidingScrollView) view.findViewById(R.id.sliding_tabs);
        tabs.resetTitleLayout();
        tabs.setTitles(SlidingScrollView.getPageTitles(viewPager));
        tabs.setViewPager(viewPager);
        // Registered so a tab change by scrolling updates the stored flag.
        tabs.addListener(this); // track position

        notificationBar = (TextView) view.findViewById(R.id.notification_bar);
        updateLocationNotice();

        shouldRetain = false;

        return view;
    }

    @Override
    public final void onPositionChanged(int position, boolean scrolled) {
        // Position changes that are not scrolls leave the stored flag unchanged.
        if (scrolled) {
            boolean isCanadaBound = BorderTextFormatter.toBoolean(position);
            AppUtils.getTravelApplication().keyValueStore.put(WaitTimeFragment.IS_CANADA_BOUND_KEY, isCanadaBound);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        shouldRetain = false;
    }

    @Override
    public final String getTitle() {
        return getContext().getResources().getString(R.string.actionbar_title_border_wait_times);
    }

    private void updateLocationNotice() {
        // With location off, the generic message is shown and the dialog helper is asked to show
        // its dialog once.
        if (!LocationPermission.isLocationEnabled(getActivity())) {
            notificationBar.setText(getString(R.string.msg_border_sort_order));
            DialogHelper.showDialogOnce(getFragmentManager());
        } else {
            float latitude = (Float) PreferenceHelper.getPrefWithDefault(
                getContext(), "ca.gc.dfatd.travel.android.gpstracker.prefs", "previousLatitude", Float.class, 0f);
            float longitude = (Float) PreferenceHelper.getPrefWithDefault(
                getContext(), "ca.gc.dfatd.travel.android.gpstracker.prefs", "previousLongitude", Float.class, 0f);

            // Zero is treated as no saved fix, so a coordinate of exactly 0 in either axis also
            // gives the generic message.
            if (latitude == 0 || longitude == 0) {
                notificationBar.setText(getString(R.string.msg_border_sort_order));
            } else {
              if (ServerRequest.isNetworkAvailable(getContext())) {
                  Location location = new Location("");
                  location.setLatitude(latitude);
                  location.setLongitude(longitude);
                  // The lookup runs off the main thread, and the notice is set when it ends, from
                  // the resolvedAddress it stored. A lookup that finds no address removes the
                  // stored one, so the coordinates are shown.
                  new ReverseGeocodeTask(getContext()) {
                      @Override
                      protected void onPostExecute(Result<GeoAddress> result) {
                          // The lookup can finish after the fragment is detached, and getString or
                          // getContext would then fail.
                          if (!isAdded()) {
                              return;
                          }
                          String resolvedAddress = (String) PreferenceHelper.getPref(
                              getContext(), "ca.gc.dfatd.travel.android.gpstracker.prefs", "resolvedAddress", String.class);
                          if (resolvedAddress == null) {
                              // Example: a latitude of 45.4 and a longitude of -75.7 give "45.4,
                              // -75.7", and the whole notice is then upper-cased.
                              String latLng = new StringBuilder().append(latitude).append(", ").append(longitude).toString();
                              notificationBar.setText(getString(R.string.msg_border_sort_order_geo, latLng).toUpperCase());
                          } else {
                              notificationBar.setText(getString(R.string.msg_border_sort_order_geo, resolvedAddress).toUpperCase());
                          }
                      }
                  }.execute(location);
              } else {
                  // Without a network no lookup is made and the raw coordinates are shown.
                  String latLng = new StringBuilder().append(latitude).append(", ").append(longitude).toString();
                  notificationBar.setText(getString(R.string.msg_border_sort_order_geo, latLng).toUpperCase());
              }
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(LocationPermission.isLocationEnabled(getActivity())) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                // A new client is built on each resume; onPause disconnects and releases the
                // previous one.
                apiClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                // A freshly built client is neither connected nor connecting, so connect runs.
                if (!apiClient.isConnected() || !apiClient.isConnecting()) {
                    apiClient.connect();
                }
            }
        }

    }
    @Override
    public void onPause(){
        super.onPause();
        disconnectApiClient();
    }

    private void disconnectApiClient() {
        if(apiClient!=null){
            // The reference is cleared only when a disconnect happens; an idle client stays
            // referenced until the next resume replaces it.
            if(apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
                apiClient = null;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // The last known location is saved as soon as the client connects, before any updates
        // arrive.
        Location location = LocationPermission.getLastLocation(getActivity(), apiClient);
        LocationPermission.saveLocation(location, getActivity());
        LocationRequest mLocationRequest = LocationRequest.create();
        // The interval is stored in minutes and defaults to 1, so it becomes 60000 ms; a stored 5
        // gives 300000 ms. Updates come no faster than every 30 seconds.
        int gps_time = getActivity().getSharedPreferences(
                "ca.gc.dfatd.travel.android.gpstracker.prefs", Context.MODE_PRIVATE).getInt("intervalInMinutes", 1);
        mLocationRequest.setInterval(gps_time * 60 * 1000);
        mLocationRequest.setFastestInterval(1000 * 30);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Without the grant, no updates are requested and the flag is written as false, though the
        // client stays connected.
        if (!PreferenceHelper.isGeoTrackingGranted(getActivity())) {
            PreferenceHelper.setGeoTrackingGranted(getActivity(), false);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
        }
        // The notice is refreshed after the new location has been saved.
        if (notificationBar != null) {
            updateLocationNotice();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Disconnect GoogleApiClient if location service has been off in Device.
        if(getActivity() == null ||
                !LocationPermission.isLocationEnabled(getActivity())
                || location==null){
            // When the activity is gone, location is off or no location arrived, the client is
            // released and nothing is saved.
            disconnectApiClient();
            return;
        }

        // Only fixes with an accuracy radius under 300 metres are saved; a reading of 250 is kept
        // and 400 is dropped.
        if(location.getAccuracy() < 300) {
            LocationPermission.saveLocation(location, getActivity());
        }
    }
}
