/*
 * Shows border crossings as markers on a Google map for one travel direction at a time, with two
 * tabs to switch between the directions. The direction and the selected crossing's id are kept in
 * the application's key-value store under WaitTimeFragment's keys. onCreateView reads the
 * direction to pick the first tab, onPositionChanged writes it, and addMarkers reads both back
 * each time it rebuilds the markers. The map is delivered asynchronously, so googleMap stays null
 * until onMapReady runs and makes the first addMarkers call. Marker clicks store the selected id,
 * map clicks remove it, and info window clicks pass the stored crossing's point and name to
 * MapUtils.openInMaps.
 */
package ca.gc.dfatd.travel.android.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.nav.BaseScrollView;
import ca.gc.dfatd.travel.android.nav.BasicScrollView;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.BitmapUtils;
import ca.gc.dfatd.travel.android.utils.BorderTextFormatter;
import ca.gc.dfatd.travel.android.utils.BorderWaitManager;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.KeyValueStore;
import ca.gc.dfatd.travel.android.utils.MapUtils;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.border.BorderCrossing;
import ca.gc.dfatd.travel.android.utils.border.LocationPermission;
import ca.gc.dfatd.travel.android.waittime.WaitTimeFragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BorderMapFragment extends BaseFragment implements BaseScrollView.PositionListener {
    static final String TAG = BorderMapFragment.class.getSimpleName();

    private MapView mapView;

    GoogleMap googleMap;

    /**
     * Maps each marker on the map to the crossing it shows. addMarker fills it, and addMarkers
     * clears it on every rebuild so that its keys match the markers on the map. It is also passed
     * to the info window adapter, and the click listeners use it to find a crossing.
     */
    Map<Marker, BorderCrossing> markers = new HashMap<>();

    /**
     * The marker whose info window the click listeners toggle. It is null when nothing is
     * selected, and it is reset on each rebuild from the stored id.
     */
    Marker selectedMarker = null;

    /**
     * Whether the selected marker's info window is open. The marker click listener flips it when
     * the same marker is clicked again.
     */
    boolean infoWindowShown = false;

    private BasicScrollView tabs;

    private FloatingActionButton myLocationButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the options menu through the application's navigator, and sets the screenName
        // field inherited from BaseFragment.
        FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
        navigator.enableOptionsMenu(this);
        screenName = "Border Wait Times Map";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Both values are read once, when the view is created, so the FAB later moves to this
        // stored fix rather than to a fresh location.
        boolean hasLocationPermission = LocationPermission.hasLocationPermission(getContext());
        final LatLng currentLatLng = LocationPermission.getCurrentLatLng(getContext());
        // The FAB is shown only with a network connection, location permission and a saved fix. A
        // visible FAB therefore always has the click listener that is installed under the
        // permission check, and a point to go to.
        boolean showFAB = ServerRequest.isNetworkAvailable(getContext()) && hasLocationPermission && currentLatLng != null;


        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        mapView = (MapView) rootView.findViewById(R.id.map_view);
        // MapView requires the host's lifecycle calls to be forwarded to it. onStart, onResume,
        // onPause, onStop, onDestroy and onLowMemory below do the same.
        mapView.onCreate(savedInstanceState);
        // Initializes the Maps library before the map is requested, so that map classes such as
        // CameraUpdateFactory can be used in the callback.
        MapsInitializer.initialize(getContext());

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public final void onMapReady(GoogleMap googleMapInput) {
                // Every other method that touches googleMap depends on this assignment, which
                // happens only when the map is ready.
                googleMap = googleMapInput;

                // Set my-location layer
                try {
                    // setMyLocationEnabled can throw SecurityException when the location
                    // permission is missing, so the exception is caught and logged instead of
                    // crashing the fragment.
                    googleMap.setMyLocationEnabled(hasLocationPermission);
                } catch (SecurityException e) {
                    Log.e(TAG, "Security Exception: " + e.getLocalizedMessage());
                }
                // The built-in my-location button and zoom controls are turned off. The FAB set up
                // below takes the place of the location button.
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);

                // setup the initial camera position
                LatLngBounds bounds = addMarkers();
                // Zoom 0 first centers the whole world on the middle of the bounds. Once the map
                // has loaded, the callback that addMarkers installs animates the camera to the
                // bounds themselves.
                CameraUpdate initialCameraPosition = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 0);
                MapUtils.moveCamera(googleMap, initialCameraPosition);


                // Setup my-location FAB
                myLocationButton = (FloatingActionButton) rootView.findViewById(R.id.my_location);
                if (hasLocationPermission) {
                    myLocationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Log.d(TAG, "currentLatLng is null? " + (currentLatLng == null));
                            // Zoom 13 frames the area around the fix captured in onCreateView.
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng, 13);
                            googleMap.animateCamera(cameraUpdate);
                        }
                    });
                }
                Log.d(TAG, "Fab visible = " + showFAB);
                myLocationButton.setVisibility(showFAB ? View.VISIBLE : View.GONE);

            }
        });


        // The default of false is used when no direction has been stored yet, so the first visit
        // opens on tab 0.
        boolean isCanadaBound = ((Boolean)AppUtils.getTravelApplication().keyValueStore.getOrDefault(WaitTimeFragment.IS_CANADA_BOUND_KEY, false));

        int position = 0;
        // The stored direction picks the initial tab, using the same indices as titles.
        if (isCanadaBound) {  position = 1;  }

        String[] titles = new String[2];
        titles[0] = getString(R.string.title_us_bound);
        titles[1] = getString(R.string.title_canada_bound);

        // The tabs listen through onPositionChanged, which stores the new direction and rebuilds
        // the markers.
        tabs = (BasicScrollView)rootView.findViewById(R.id.basic_tabs);
        tabs.resetTitleLayout();
        tabs.setTitles(titles);
        tabs.setSelectedTab(position);
        tabs.addListener(this);

        return rootView;
    }

    @Override
    public final void onPositionChanged(int position, boolean triggeredByAction) {
        // The direction must be written to the store before addMarkers runs, because addMarkers
        // reads it back from the store instead of taking it as an argument.
        boolean isCanadaBound = BorderTextFormatter.toBoolean(position);
        AppUtils.getTravelApplication().keyValueStore.put(WaitTimeFragment.IS_CANADA_BOUND_KEY, isCanadaBound);
        addMarkers();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Rebuilds the markers for the current direction and sets up the map listeners.
     *
     * @return bounds to show on the map
     */
    public final LatLngBounds addMarkers() {

        // Both the lookup map and the map's own markers are cleared so that markers for the other
        // direction do not stay behind. googleMap.clear also removes any info window that is open.
        markers.clear();
        googleMap.clear();

        KeyValueStore keyValueStore = AppUtils.getTravelApplication().keyValueStore;

        Boolean isCanadaBound = (Boolean)keyValueStore.getOrDefault(WaitTimeFragment.IS_CANADA_BOUND_KEY, false);
        Log.d(TAG, "setMarkers, is Canada bound = " + isCanadaBound);


        // The selected id is either null or the id written by the marker click listener. When it
        // is set, only that crossing is drawn.
        Integer selectedId = (Integer)keyValueStore.get(WaitTimeFragment.SELECTED_ID_KEY);
        Log.d(TAG, "Selected border id = " + selectedId);

        List<BorderCrossing> borderWaitTimes = AppUtils.getTravelApplication().borderWaitManager.getBorderWaitTimes();

        // Returns null when no id is stored, the list is empty, or no crossing has the stored id.
        // In each of those cases all crossings are drawn instead.
        BorderCrossing selected = findSelected(borderWaitTimes, selectedId);

        LatLngBounds bounds;

        if (selected != null) {
            int[] size = UiUtils.getScreenSize(getContext());
            int screenSize = Math.min(size[0], size[1]);

            // The pin's side is 5.5% of the shorter screen side. For example, a 1080 by 1920
            // screen gives min 1080, and 1080 * 0.055 = 59.4, which becomes 59 pixels.
            float factor = 0.055f;

            Bitmap ic_pin;

            if (isCanadaBound) {
                Bitmap decodeResource = BitmapUtils.decodeResource(getContext(), R.drawable.ca);
                int newSize = (int) (screenSize * factor);
                ic_pin = Bitmap.createScaledBitmap(decodeResource, newSize, newSize, true);
            } else {
                Bitmap decodeResource = BitmapUtils.decodeResource(getContext(), R.drawable.us);
                int newSize = (int) (screenSize * factor);
                ic_pin = Bitmap.createScaledBitmap(decodeResource, newSize, newSize, true);
            }

            // addMarker adds no marker when the chosen point is missing or has a zero coordinate.
            // The bounds below still get points in that case.
            addMarker(selected, ic_pin, isCanadaBound);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            if (selected != null) {

                LatLng latLng;
                if (isCanadaBound) {
                    latLng = selected.cbsaLocation;
                } else {
                    latLng = selected.usLocation;
                }

                // A point with latitude or longitude exactly 0 is treated as missing, by the same
                // test that addMarker and computeBounds use.
                boolean validLatLng = (latLng != null
                        && latLng.latitude != 0
                        && latLng.longitude != 0);

                if (validLatLng) {
                    Log.d(TAG, "setMarkers, latLng " + latLng);
                    builder.include(latLng);
                } else {
                    // Without a point the bounds span the border from east to west.
                    LatLng eastPoint = new LatLng(45.19234, -67.28349);
                    LatLng westPoint = new LatLng(49.00221, -123.06859);

                    builder.include(eastPoint);
                    builder.include(westPoint);
                }
            }

            // The builder always holds at least one point at this step, either the selected
            // crossing's point or the two fixed points.
            bounds = builder.build();

        } else {
            addMarkers(borderWaitTimes, isCanadaBound);
            bounds = computeBounds(borderWaitTimes, isCanadaBound);
        }

        BorderWaitManager borderWaitManager = AppUtils.getTravelApplication().borderWaitManager;
        // Looks up the marker for the stored id among the markers that were just added. For a
        // direction without a valid point for that crossing, no marker was added to find.
        selectedMarker = borderWaitManager.findMarkerById(markers, selectedId);
        // A new adapter is built on each rebuild, so that it sees the current direction and the
        // lookup map.
        WaitTimeInfoWindowAdapter adapter = new WaitTimeInfoWindowAdapter(getActivity(), markers, isCanadaBound);
        googleMap.setInfoWindowAdapter(adapter);

        // When a marker is selected, its info window is treated as open, and the load callback
        // below shows it.
        infoWindowShown = (selectedMarker != null);

        // Each set call replaces the listener from the previous rebuild, so only the listeners for
        // the current list and direction stay installed.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public final void onMapLoaded() {
                if (bounds != null) {
                    if (infoWindowShown) {
                        setMapPadding();
                        selectedMarker.showInfoWindow();
                    }

                    // The 5% ratio passed to MapUtils.buildBoundsUpdate leaves a margin around the
                    // markers when the camera fits the bounds.
                    double padRatio = 0.05;
                    CameraUpdate update = MapUtils.buildBoundsUpdate(bounds, padRatio);
                    MapUtils.animateCamera(googleMap, update);
                }
            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public final boolean onMarkerClick(Marker marker) {
                // The padding is set before the camera moves, so the marker is centered inside the
                // padded area below the top quarter of the screen.
                setMapPadding();

                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                Log.d(TAG, "++++Clicked selected " + (selectedMarker != null ? selectedMarker.getId() : null) + " " + marker.getId());

                // A second click on the selected marker toggles its window. A click on any other
                // marker shows that marker's window and makes it the selected one.
                if (selectedMarker != null && marker.getId().equals(selectedMarker.getId())) {
                    if (infoWindowShown) {
                        marker.hideInfoWindow();
                    } else {
                        marker.showInfoWindow();
                    }
                    infoWindowShown = !infoWindowShown;
                } else {
                    marker.showInfoWindow();
                }
                selectedMarker = marker;

                BorderCrossing borderCrossing = markers.get(marker);

                if (borderCrossing != null) {
                    // Storing the id means that the next rebuild, for example after a tab change,
                    // draws only this crossing.
                    AppUtils.getTravelApplication().keyValueStore.put(WaitTimeFragment.SELECTED_ID_KEY, borderCrossing.id);
                }

                // Returning true consumes the event, which stops the map's default marker
                // handling. This method has already moved the camera and handled the info window
                // itself.
                return true;
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public final void onMapClick(LatLng latLng) {
                // Clearing the selection and removing the stored id means that the next rebuild
                // draws all crossings again.
                infoWindowShown = false;
                selectedMarker = null;
                AppUtils.getTravelApplication().keyValueStore.remove(WaitTimeFragment.SELECTED_ID_KEY);
            }
        });
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public final void onInfoWindowClick(Marker marker) {
                Log.d(TAG, "++++Clicked window " + (selectedMarker != null ? selectedMarker.getId() : null) + " " + marker.getId());

                KeyValueStore keyValueStore = AppUtils.getTravelApplication().keyValueStore;

                // Reads the direction and the id from the store at click time rather than
                // capturing them, so they reflect the latest tab and marker clicks.
                Boolean isCanadaBound = (Boolean)keyValueStore.getOrDefault(WaitTimeFragment.IS_CANADA_BOUND_KEY, false);
                Integer selectedBorderId = (Integer)keyValueStore.get(WaitTimeFragment.SELECTED_ID_KEY);

                Log.d(TAG, "openMapDirections(List<BorderWaitTime>," + selectedBorderId + ")");

                if (selectedBorderId != null) {

                    // Searches the list captured by the addMarkers call that installed this
                    // listener.
                    BorderCrossing borderCrossing = getCurrentSelection(borderWaitTimes, selectedBorderId);

                    if (borderCrossing != null) {

                        LatLng origin = new LatLng(0, 0);
                        // The destination is the Canadian-side point when the direction is
                        // Canada-bound, and the US-side point otherwise. The city comes from the
                        // same side.
                        LatLng destination = (isCanadaBound) ? borderCrossing.cbsaLocation : borderCrossing.usLocation;

                        // The label has the form "office, city", built from the crossing's
                        // customOffice and the city on the chosen side.
                        String locationName = borderCrossing.customOffice
                                + ", "
                                + ((isCanadaBound) ? borderCrossing.cndCity : borderCrossing.usCity);

                        MapUtils.openInMaps(getActivity(), locationName, origin, destination);
                    }
                }
            }
        });

        return bounds;
    }

    final void setMapPadding() {
        int[] screenSize = UiUtils.getScreenSize(getContext());
        // Only the top edge is padded, by a quarter of the screen height. For example, a height of
        // 1920 gives 480 pixels.
        googleMap.setPadding(0, screenSize[1] / 4, 0, 0);
    }

    @Override
    public final String getTitle() {
        // The action bar title comes from a string resource, so it follows the device language.
        return getContext().getResources().getString(R.string.actionbar_title_border_wait_times);
    }

    /**
     * A linear scan that returns the first crossing whose id equals the given one. A null id, or a
     * list that is null or empty, returns null.
     */
    private static BorderCrossing findSelected(List<BorderCrossing> borderWaitTimes, Integer selectedId) {
        if (selectedId != null
                && CollectionUtils.isListNotEmpty(borderWaitTimes)) {

            for ( int i = 0; i < borderWaitTimes.size(); i++ ) {
                BorderCrossing borderWaitTime = borderWaitTimes.get(i);

                if (borderWaitTime.id.equals(selectedId)) {
                    return borderWaitTime;
                }
            }
        }
        return null;
    }

    /**
     * Adds a marker for each border crossing in the list
     */
    private void addMarkers(List<BorderCrossing> borderWaitTimes, boolean isCanada) {

        // A null or empty list adds nothing. Only then is the pin bitmap decoded and scaled, once
        // for the whole list.
        if (CollectionUtils.isListNotEmpty(borderWaitTimes)) {

            // Get custom marker
            int[] size = UiUtils.getScreenSize(getContext());
            int screenSize = Math.min(size[0], size[1]);

            float factor = 0.055f;

            Bitmap ic_pin;

            if (isCanada) {
                Bitmap decodeResource = BitmapUtils.decodeResource(getContext(), R.drawable.ca);
                int newSize = (int) (screenSize * factor);
                ic_pin = Bitmap.createScaledBitmap(decodeResource, newSize, newSize, true);
            } else {
                Bitmap decodeResource = BitmapUtils.decodeResource(getContext(), R.drawable.us);
                int newSize = (int) (screenSize * factor);
                ic_pin = Bitmap.createScaledBitmap(decodeResource, newSize, newSize, true);
            }

            // Add the markers to the map with bitmap
            for (int i = 0; i < borderWaitTimes.size(); i++) {
                BorderCrossing borderWaitTime = borderWaitTimes.get(i);
                // Each crossing is added with the same scaled pin. Crossings without a valid point
                // for the direction are skipped inside addMarker.
                addMarker(borderWaitTime, ic_pin, isCanada);
            }
        }
    }

    /**
     * Adds a marker only for a non-null crossing whose point for the chosen side is valid. The
     * marker returned by the map is recorded with its crossing in markers.
     */
    private void addMarker(BorderCrossing borderCrossing, Bitmap ic_pin, boolean isCanada) {
        if (borderCrossing != null) {

            LatLng latLng;
            if (isCanada) {
                latLng = borderCrossing.cbsaLocation;
            } else {
                latLng = borderCrossing.usLocation;
            }

            boolean validLatLng = (latLng != null
                    && latLng.latitude != 0
                    && latLng.longitude != 0);

            if (validLatLng) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .snippet("")
                        .icon(BitmapDescriptorFactory.fromBitmap(ic_pin));
                Marker marker = googleMap.addMarker(markerOptions);
                markers.put(marker, borderCrossing);
            }
        }
    }

    /**
     * Covers every valid point for the direction. A list without valid points falls back to two
     * fixed points so that build() has points to work with.
     */
    private static LatLngBounds computeBounds(List<BorderCrossing> borderWaitTimes, boolean isCanada) {
        // For example, valid points at two crossings give bounds whose corners are the smallest
        // and largest latitude and longitude of those two points.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean included = false;

        if (CollectionUtils.isListNotEmpty(borderWaitTimes)) {
            for (int i = 0; i < borderWaitTimes.size(); i++) {
                BorderCrossing borderWaitTime = borderWaitTimes.get(i);
                LatLng latLng;
                if (isCanada) {
                    latLng = borderWaitTime.cbsaLocation;
                } else {
                    latLng = borderWaitTime.usLocation;
                }

                boolean validLatLng = (latLng != null
                        && latLng.latitude != 0
                        && latLng.longitude != 0);

                if (validLatLng) {
                    Log.d(TAG, "setMarkers, i = " + i + ", latLng " + latLng);
                    builder.include(latLng);
                    // The flag records whether at least one valid point was found. If none was,
                    // the fixed points are used below.
                    included = true;
                }
            }

        }
        if (!included) {
            LatLng eastPoint = new LatLng(45.19234, -67.28349);
            LatLng westPoint = new LatLng(49.00221, -123.06859);

            builder.include(eastPoint);
            builder.include(westPoint);
        }
        return builder.build();
    }

    /**
     * Used only by the info window listener. It returns the first crossing whose id equals the
     * given one, and null when the id is null or no crossing matches.
     */
    private static BorderCrossing getCurrentSelection(List<BorderCrossing> borderWaitTimes, Integer selectedBorderId) {
        Log.d(TAG, "getCurrentSelection(" + selectedBorderId + ")");

        if (selectedBorderId != null) {
            for (int i = 0; i < borderWaitTimes.size(); i++) {
                BorderCrossing borderWaitTime = borderWaitTimes.get(i);

                if (borderWaitTime.id.equals(selectedBorderId)) {
                    return borderWaitTime;
                }
            }
        }

        return null;
    }


}
