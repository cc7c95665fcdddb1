/*
 * Shows the assistance offices a user can reach abroad as a list grouped by country. In portrait
 * with a network connection, a Google map header with one marker per office sits above the list,
 * and a full-screen search overlay lets the user pick a country or a recent search. Offices come
 * from TravelDatabaseHelper and are wrapped with their distance from the last saved user location,
 * then sorted. updateUi then turns that shared list into list rows, markers and the mapPoints that
 * zoomToPoints and the camera framing use. refreshLocationFlags must run before distances are
 * built, and onPrepareOptionsMenu must have set searchView and optionsMenu before the search is
 * collapsed or hidden. Background loads started in onResume share trackerHelper, and when its
 * count drops to zero onTrackerChange reloads the offices from the database.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelBaseActivity;
import ca.gc.dfatd.travel.android.nav.NavDrawer;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.ArrayUtils;
import ca.gc.dfatd.travel.android.utils.BitmapUtils;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.ContactUtils;
import ca.gc.dfatd.travel.android.utils.DialogHelper;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.IndexedValue;
import ca.gc.dfatd.travel.android.utils.LoadLocationsTask;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.MapUtils;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ScreenUtils;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.border.LocationPermission;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.utils.html.HtmlFetchTask;
import ca.gc.dfatd.travel.android.utils.models.CityCountrySearch;
import ca.gc.dfatd.travel.android.utils.models.Destination;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Registered with the activity as back-press, options-item and nav-drawer refresh handler, and all
 * three close the search. As bottom-sheet listener it switches the map type, as counter listener
 * it reloads after background tasks, and as location client callback it saves fixes and re-sorts
 * the list.
 */
public class AssistanceAbroadFragment extends BaseFragment
		implements TravelBaseActivity.BackPressHandler, TravelBaseActivity.OptionsItemHandler, AssistanceBottomSheet.BottomSheetListener, NavDrawer.Refreshable, ReferenceCounter.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback

{

	/**
	 * Also used as the prefix of selectedIdentifierKey.
	 */
	static final String TAG = AssistanceAbroadFragment.class.getSimpleName();
	/**
	 * Argument and saved-state key for countryCode; when countryCode is set, the first load is
	 * limited to that country's offices.
	 */
	public static String countryCodeKey = "COUNTRY_CODE";
	/**
	 * Key in the application keyValueStore that holds the selection key of the last clicked
	 * marker; the info window click reads it back.
	 */
	private static String selectedIdentifierKey = TAG + "SELECTED_IDENTIFIER";
	/**
	 * Argument and saved-state key for the background task count held by trackerHelper.
	 */
	private static String taskCountKey = "taskCount";
	private RelativeLayout headerLayout;

	/**
	 * These flags, userLatLng and isNetworkAvailable are set together by refreshLocationFlags; the
	 * header layout, the location button and the distance ordering depend on them.
	 */
	private boolean isPortrait;
	private boolean isNetworkAvailable;
	private boolean hasLocationPermission;
	private boolean mapVisible;
	private boolean userLocationVisible;
	/**
	 * Last saved user location read by refreshLocationFlags; it is the origin for office distances
	 * and one of the framed map points, and while it is null the location button does nothing.
	 */
	private LatLng userLatLng;
	/**
	 * Country filter for initial and post-refresh loads; empty or null means all offices.
	 */
	private String countryCode;

	/**
	 * Bottom sheet shown from the info menu item; it reports map and satellite choices back
	 * through onMapSelected and onSatelliteSelected.
	 */
	private AssistanceBottomSheet infoSheet;
	private View fragmentView;
	/**
	 * Header frame holding either the map or the offline image; its height is set to
	 * map_height_tall in both cases.
	 */
	private FrameLayout mapHeaderView;
	private View mapOverlay;
	/**
	 * Rows of the search filter view; updateUi sets the description under the closest row and
	 * shows or hides the All row.
	 */
	private View closestView;
	private View closestSeparator;
	private View allButton;
	private View allSeparator;

	// Assistance Abroad
	private ListView officeList;
	private ImageView headerIcon;
	/**
	 * Container owned by the activity that receives filterView; it is stretched to searchWidth x
	 * searchHeight while searching and shrunk to 0 x 0 otherwise.
	 */
	private FrameLayout searchContainer;
	/**
	 * Shown instead of previousList while the query is not empty.
	 */
	private LinearLayout searchResultsList;
	private LinearLayout previousList;
	/**
	 * Filled with the country names of the codes stored under searchRecent.
	 */
	private LinearLayout recentList;
	private View filterView;
	private SearchView searchView;
	private FloatingActionButton myLocationButton;

	// Map Setup
	MapView mapView;
	/**
	 * Null until a map-ready callback stores it; most map operations fall back to getMapAsync
	 * while it is null.
	 */
	GoogleMap googleMap;
	/**
	 * Points the camera frames, built by buildMapPoints after each updateUi; null when there are
	 * no usable points.
	 */
	LatLng[] mapPoints;
	/**
	 * Current offices with distances, sorted by sortByDistance. Null means not loaded or no
	 * offices found, and onTrackerChange sets it to null to force a reload.
	 */
	private List<OfficeDistance> assistanceOfficeDistances;

	// Location
	private GoogleApiClient apiClient;

	/**
	 * Maps each drawn marker to its office for the info window adapter and the marker click; it is
	 * cleared together with the map in showMarkers.
	 */
	Map<Marker, AssistanceOffice> markerOffices = new HashMap<>();
	/**
	 * Last clipped top of the map view, so the parallax offset is only reapplied when it changes.
	 */
	private int mapScrollY = 0;

	/**
	 * Full search overlay size, computed in onCreateView from the screen size minus the content
	 * frame's screen origin.
	 */
	private int searchWidth = 0;
	private int searchHeight = 0;
	/**
	 * Together with infoWindowShown, lets a repeated tap on the same marker toggle its info
	 * window.
	 */
	private Marker selectedMarker = null;
	private boolean infoWindowShown = false;
	private Menu optionsMenu;
	/**
	 * Counter shared with LoadLocationsTask and HtmlFetchTask; its changes arrive in
	 * onTrackerChange.
	 */
	private ReferenceCounter trackerHelper = null;
	/**
	 * Set by loadDestinations so that the next time the counter reaches zero the cached list is
	 * discarded and read again from the database.
	 */
	private boolean refreshPending = false;
	private TextView description;
	private MenuItem searchMenuItem;

	/**
	 * The listener is registered here, so counter changes are delivered from construction on,
	 * including the count restored in onCreate.
	 */
	public AssistanceAbroadFragment()
	{
		trackerHelper = new ReferenceCounter();
		trackerHelper.addListener(this);
	}

	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);

		// Restores the country filter and the pending task count from the arguments the fragment
		// was created with.
		Bundle args = getArguments();
		if (null != args) {
			countryCode = args.getString(countryCodeKey);
			trackerHelper.setCount(args.getInt(taskCountKey));
		}
		AppUtils.getTravelApplication().fragmentNavigator.enableOptionsMenu(this);

		screenName = "Emergency Abroad";

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(countryCodeKey, countryCode);
		outState.putInt(taskCountKey, trackerHelper.getCount());
	}

	@Override
	public void onDestroyView()
	{
		// Expanding and then collapsing when the expand succeeds leaves the search action view
		// collapsed before the view is torn down.
		super.onDestroyView();
		if (searchMenuItem != null) {
			if (MenuItemCompat.expandActionView(searchMenuItem)) {
				MenuItemCompat.collapseActionView(searchMenuItem);
			}
		}
		// onCreateView adds the filter view and the handlers again, with a new map view.
		searchContainer.removeView(filterView);
		// Unregisters the handlers added in onCreateView, so the activity stops routing back
		// presses, option clicks and drawer refreshes to a fragment without a view.
		TravelBaseActivity activity = DialogUtils.toTravelActivity(getActivity());
		activity.backPressHandlers.remove(this);
		activity.optionsItemHandlers.remove(this);
		activity.navDrawer.refreshables.remove(this);
		// Destroying and clearing the map view makes isMapReady return false until a new view
		// creates another one.
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
	}

	/**
	 * Prefers the offices from getSelectedAssistanceOffices and falls back to every office when
	 * that list is null or empty, both in the current language.
	 */
	private static List<AssistanceOffice> loadAllOffices()
	{
		List<AssistanceOffice> result = TravelDatabaseHelper.getSelectedAssistanceOffices(LocaleUtils.getLanguageCode());
		if (!CollectionUtils.isListNotEmpty(result))
			result = TravelDatabaseHelper.getAssistanceOffices(LocaleUtils.getLanguageCode());
		return result;
	}

	/**
	 * Null or empty lists are left as they are; the comparator is told whether location permission
	 * is granted.
	 */
	private void sortByDistance(List<OfficeDistance> offices)
	{
		Log.d(TAG, "sortAssistanceOfficeDistanceList, count = " + CollectionUtils.sizeOfList(offices));
		if (CollectionUtils.isListNotEmpty(offices))
			Collections.sort(offices, new DistanceComparator(hasLocationPermission));
	}

	/**
	 * Recomputes every location and layout flag from the current context. For example, in
	 * landscape with network and permission, mapVisible and userLocationVisible are both false, so
	 * no map header or location button is shown.
	 */
	private void refreshLocationFlags()
	{
		userLatLng = MapUtils.getPreviousLocation(getContext());
		hasLocationPermission = LocationPermission.hasLocationPermission(getContext());
		isPortrait = UiUtils.isPortrait(getContext());
		isNetworkAvailable = ServerRequest.isNetworkAvailable(getContext());
		mapVisible = isNetworkAvailable && isPortrait;
		userLocationVisible = mapVisible && hasLocationPermission;
	}

	/**
	 * Replaces the shared list; a null or empty input leaves it null because buildDistances
	 * returns null in that case.
	 */
	private void setOffices(List<AssistanceOffice> officeList)
	{
		Log.d(TAG, "offices count = " + CollectionUtils.sizeOfList(officeList));
		assistanceOfficeDistances = buildDistances(officeList);
		sortByDistance(assistanceOfficeDistances);
	}

	/**
	 * Stores the map when this fragment itself is the callback; the views pass anonymous callbacks
	 * that store it the same way.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		this.googleMap = googleMap;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Flags come first because buildDistances needs userLatLng, and mapVisible and isPortrait
		// decide which header is built.
		refreshLocationFlags();

		if (!hasLocationPermission)
			DialogHelper.showDialogOnce(getFragmentManager());

		// prepare office list
		if (assistanceOfficeDistances == null) {
			// Only loaded when no list is kept yet, so a view recreated for the same fragment
			// instance shows the list it had before.
			List<AssistanceOffice> offices;
			if (TextUtils.isEmpty(countryCode)) {
				offices = loadAllOffices();
			} else {
				offices = TravelDatabaseHelper.getAssistanceOfficesByCountry(LocaleUtils.getLanguageCode(), countryCode);
			}
			setOffices(offices);
		}

		// The sheet is told whether the map is shown.
		infoSheet = new AssistanceBottomSheet(getActivity(), this, mapVisible);

		fragmentView = inflater.inflate(R.layout.fragment_assistance_abroad, container, false);
		// Assistance Abroad
		officeList = (ListView) fragmentView.findViewById(R.id.location_list_view);

		// The filter view is added to the activity's container here and removed again in
		// onDestroyView, so each created view adds exactly one.
		searchContainer = UiUtils.getSearchContainer(getActivity());
		filterView = inflater.inflate(R.layout.fragment_assistance_search_filter, searchContainer, false);
		searchContainer.addView(filterView);

		closestView = filterView.findViewById(R.id.closest);
		closestSeparator = filterView.findViewById(R.id.closest_separator);
		allButton = filterView.findViewById(R.id.all);
		allSeparator = filterView.findViewById(R.id.all_separator);
		searchResultsList = (LinearLayout) filterView.findViewById(R.id.list_search);
		// The search page starts on the recent list with the result list hidden; onQueryTextChange
		// swaps them.
		searchResultsList.setVisibility(View.GONE);
		previousList = (LinearLayout) filterView.findViewById(R.id.list_previous);
		previousList.setVisibility(View.VISIBLE);
		recentList = (LinearLayout) filterView.findViewById(R.id.list_recent);

		TextView textView = (TextView) closestView.findViewById(R.id.label);
		ImageView imageView = (ImageView) closestView.findViewById(R.id.icon);
		textView.setText(R.string.assistance_closest);
		imageView.setImageResource(R.drawable.icon_near_me);

		textView = (TextView) allButton.findViewById(R.id.label);
		imageView = (ImageView) allButton.findViewById(R.id.icon);
		textView.setText(R.string.assistance_all);
		imageView.setImageResource(R.drawable.icon_destinations);

		// Receives the first office's city and country in updateUi.
		description = (TextView) closestView.findViewById(R.id.description);

		// Setup recent searches
		String[] items = loadRecentSearches();

		// Narrows mapPoints to the offices from CollectionUtils.takeFirst, closes the search page
		// and then opens the first office row as if it had been tapped.
		closestView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.d(TAG, "Calling setMarkers with assistanceOfficeDistances size = " + CollectionUtils.sizeOfList(assistanceOfficeDistances));
				if (CollectionUtils.isListNotEmpty(assistanceOfficeDistances)) {
					List<AssistanceOffice> offices = extractOffices(CollectionUtils.takeFirst(assistanceOfficeDistances));
					mapPoints = buildMapPoints(offices);
				}

				// Dismiss search page
				collapseSearch();
				hideSearchPage();

				// First office row, after the optional map header, the country divider and the
				// country's notice row when it has one
				int position = isPortrait ? 1 : 0;
				// Example: in portrait with a country notice, position becomes 1 for the header, 2
				// for the divider, then 3 because the row at 2 is a type 2 notice.
				position += 1;
				if (((IndexedValue) officeList.getItemAtPosition(position)).index == 2)
					position += 1;
				// The position goes through the list's own adapter, so in portrait it still counts
				// the header, which the item click listener subtracts again.
				officeList.performItemClick(officeList.getChildAt(position),
						position,
						officeList.getAdapter().getItemId(position));
			}
		});

		// Drops any country filter by reloading every office, redraws list and markers, and frames
		// the new mapPoints built by updateUi.
		allButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Reload the full list of offices.
				Log.d(TAG, "Calling setMarkers with assistanceOfficeDistances size = " + CollectionUtils.sizeOfList(assistanceOfficeDistances));
				List<AssistanceOffice> allOffices = loadAllOffices();
				setOffices(allOffices);

				// Display all markers
				updateUi(assistanceOfficeDistances);

				// Same framing steps as zoomToPoints: null entries are skipped, and with no points
				// the bounds stay null when passed to MapUtils.
				LatLngBounds bounds = null;
				if (mapPoints != null && mapPoints.length > 0) {
					Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@ POINTS:" + mapPoints.length);
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (int i = 0; i < mapPoints.length; i++) {
						{
							if (mapPoints[i] != null) {
								Log.d(TAG, "add lat/long, i = " + i + ", latLng " + mapPoints[i]);
								builder.include(mapPoints[i]);
							}
						}
					}
					bounds = builder.build();
				}
				final LatLngBounds adjustedBounds = MapUtils.adjustBoundsForMaxZoom(bounds, 0.0125);
				// isMapReady only checks that a map view exists; when the map object is not known
				// yet, the camera move waits for getMapAsync.
				if (isMapReady()) {
					if (googleMap == null) {
						mapView.getMapAsync(new OnMapReadyCallback()
						{
							@Override
							public void onMapReady(GoogleMap map)
							{
								Log.d(TAG, "Calling onMapReady");
								googleMap = map;
								MapUtils.animateCameraToBounds(map, adjustedBounds);
							}
						});
					} else {
						MapUtils.animateCameraToBounds(googleMap, adjustedBounds);
					}
				}

				// Dismiss search page
				collapseSearch();
				hideSearchPage();
			}

		});

		// Only portrait gets a header; it is added as a non-selectable header view, which shifts
		// every list position by one.
		if (isPortrait) {
			ViewGroup header = (ViewGroup) inflater.inflate(R.layout.fragment_assistance_abroad_header, officeList, false);

			headerIcon = (ImageView) header.findViewById(R.id.header_icon);
			headerLayout = (RelativeLayout) header.findViewById(R.id.header_layout);
			// Asks the parent not to intercept touches that start on the header.
			header.requestDisallowInterceptTouchEvent(true);

			officeList.addHeaderView(header, null, false);
			mapHeaderView = (FrameLayout) header.findViewById(R.id.map_header_view);

			myLocationButton = (FloatingActionButton) fragmentView.findViewById(R.id.my_location);
			Log.d(TAG, "Fab visible = " + userLocationVisible);
			myLocationButton.setVisibility(userLocationVisible ? View.VISIBLE : View.GONE);

			// Map mode: the offline text layout is hidden and the header grows to the tall map
			// height.
			if (mapVisible) {
				headerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.map_overlay));
				headerLayout.setVisibility(View.GONE);
				ViewGroup.LayoutParams params = mapHeaderView.getLayoutParams();
				params.height = getResources().getDimensionPixelSize(R.dimen.map_height_tall);
				mapHeaderView.setLayoutParams(params);

				mapOverlay = header.findViewById(R.id.map_overlay);
				// Lets the map inside the scrolling list be panned: during a move the list stops
				// intercepting touches, on up or cancel it intercepts again, and each event is
				// forwarded to the map view.
				mapOverlay.setOnTouchListener(new View.OnTouchListener()
				{
					// Handles touches on the map inside the scrolling list
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						Log.d(TAG, "MapOverlay onTouch: " + v.getId());

						// Disallow the touch request for parent scroll on touch of child view
						switch (event.getAction()) {
							case MotionEvent.ACTION_MOVE:
								officeList.requestDisallowInterceptTouchEvent(true);
								break;

							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								officeList.requestDisallowInterceptTouchEvent(false);
								break;
						}
						return mapView.dispatchTouchEvent(event);
					}
				});

				mapView = (MapView) header.findViewById(R.id.map_view);
				// The map view needs the fragment lifecycle forwarded; onResume, onDestroy and
				// onLowMemory pass theirs on below.
				mapView.onCreate(savedInstanceState);
				mapView.getMapAsync(new OnMapReadyCallback()
				{
					@Override
					public void onMapReady(GoogleMap map)
					{
						Log.d(TAG, "Calling onMapReady");
						googleMap = map;


						// In case updateUi was called *before* map ready:
						updateUi(assistanceOfficeDistances);
						// setMyLocationEnabled throws SecurityException when the permission is
						// missing at runtime, so it is caught and logged. The built-in location
						// button and zoom controls are turned off because the floating button
						// moves the camera instead.
						if (googleMap != null) {
							try {
								googleMap.setMyLocationEnabled(LocationPermission.hasLocationPermission(getContext()));
							} catch (SecurityException e) {
								Log.d(TAG, "Security Exception: " + e.getLocalizedMessage());
							}
							googleMap.getUiSettings().setMyLocationButtonEnabled(false);
							googleMap.getUiSettings().setZoomControlsEnabled(false);

							// Frames mapPoints once the map has finished loading, with the same
							// steps as zoomToPoints.
							googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
							{
								@Override
								public void onMapLoaded()
								{
									Log.d(TAG, "Calling onMapLoaded");
									LatLngBounds bounds = null;
									if (mapPoints != null && mapPoints.length > 0) {
										Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@ POINTS:" + mapPoints.length);
										LatLngBounds.Builder builder = new LatLngBounds.Builder();
										for (int i = 0; i < mapPoints.length; i++) {
											if (mapPoints[i] != null) {
												Log.d(TAG, "add lat/long, i = " + i + ", latLng " + mapPoints[i]);
												builder.include(mapPoints[i]);
											}
										}
										bounds = builder.build();
									}
									final LatLngBounds adjustedBounds = MapUtils.adjustBoundsForMaxZoom(bounds, 0.0125);
									if (isMapReady()) {
										if (googleMap == null) {
											mapView.getMapAsync(new OnMapReadyCallback()
											{
												@Override
												public void onMapReady(GoogleMap map)
												{
													Log.d(TAG, "Calling onMapReady");
													googleMap = map;
													MapUtils.animateCameraToBounds(map, adjustedBounds);
												}
											});
										} else {
											MapUtils.animateCameraToBounds(googleMap, adjustedBounds);
										}
									}
								}
							});

							// Applies the padding from MapUtils to the map.
							MapUtils.applyMapPadding(googleMap, getContext());
						}
					}
				});
				mapView.setVisibility(View.VISIBLE);

				MapsInitializer.initialize(getContext());

				officeList.setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState)
					{
						Log.d(TAG, "ListView onScrollStateChanged: " + view.getId());
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						Rect visibleRect = new Rect();
						mapView.getLocalVisibleRect(visibleRect);
						if (mapScrollY != visibleRect.top) {
							// Move the map at half the scroll rate for a parallax effect.
							mapScrollY = visibleRect.top;
							// Example: when the top 200 px of the map are scrolled out of view,
							// visibleRect.top is 200 and the map is moved down 100 px, so it
							// appears to scroll at half speed.
							mapView.setY((float) (visibleRect.top / 2.0));
						}
					}
				});

				myLocationButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Log.d(TAG, "Calling onClick");
						// Zoom level 13 around the last saved user location, once there is one.
						if (userLatLng == null)
							return;
						// Centers on the saved location at zoom 13, deferring to getMapAsync when
						// the map object is still unknown.
						final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(userLatLng, 13.0F);
						if (googleMap == null) {
							mapView.getMapAsync(new OnMapReadyCallback()
							{
								@Override
								public void onMapReady(GoogleMap map)
								{
									Log.d(TAG, "Calling onMapReady");
									googleMap = map;
									googleMap.animateCamera(cameraUpdate);
								}
							});
						} else {
							googleMap.animateCamera(cameraUpdate);
						}
					}
				});

				// Starts the bottom sheet on the map choice.
				infoSheet.selectMap();

			} else {
				// Offline or landscape header in portrait: an image, a settings button and a light
				// blue background take the map's place.
				headerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.assistance_offline_header));
				headerLayout.setVisibility(View.VISIBLE);
				mapHeaderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.assistance_offline_light_blue));
				Button settingsButton = (Button) headerLayout.findViewById(R.id.settings_button);
				settingsButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Intent intent = new Intent(Settings.ACTION_SETTINGS);
						// Opens the system settings screen in a new task, kept out of recents and
						// with its task cleared.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivityForResult(intent, 0);
					}
				});
				ViewGroup.LayoutParams params = mapHeaderView.getLayoutParams();
				params.height = getResources().getDimensionPixelSize(R.dimen.map_height_tall);
				mapHeaderView.setLayoutParams(params);
				// Without a map this is the first fill of the list; in map mode the fill happens
				// in the map-ready callback.
				updateUi(assistanceOfficeDistances);
			}
		} else {
			// Landscape has no header or map, so the list is filled directly.
			updateUi(assistanceOfficeDistances);
		}

		officeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Log.d(TAG, "ListView onItemClick: " + view.getId());

				Bundle args = new Bundle();

				// In portrait the adapter is a HeaderViewListAdapter, so the AssistanceAdapter is
				// unwrapped and the position reduced by one; for example, tapped position 3 reads
				// item 2.
				ListAdapter adapter = ((ListView) parent).getAdapter();
				AssistanceAdapter localAdapter;
				if (isPortrait)
					localAdapter = (AssistanceAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				else
					localAdapter = (AssistanceAdapter) adapter;
				OfficeDistance content = null;
				// Dividers (type 0) and notices (type 2) leave content null, so only office rows
				// open the detail screen.
				IndexedValue raw = (IndexedValue) localAdapter.getItem(position - (isPortrait ? 1 : 0));
				// type 1: office row
				if (raw.index == 1)
					content = (OfficeDistance) raw.payload;
				if (content != null) {
					AssistanceOffice office = content.office;
					args.putParcelable(AssistanceDetailFragment2.OFFICE_ARG_KEY, office);
					AppUtils.getTravelApplication().fragmentNavigator.invokeFragment(getActivity(), AssistanceDetailFragment2.class, args);
				}
			}
		});

		// Recent searches are shown when the page opens; a null array only empties the container.
		populateSearchList(recentList, items);

		// Each handler list is created on first use and receives this fragment; onDestroyView
		// removes it again.
		TravelBaseActivity activity = DialogUtils.toTravelActivity(getActivity());
		if (activity.backPressHandlers == null)
			activity.backPressHandlers = new ArrayList<>();
		activity.backPressHandlers.add(this);
		TravelBaseActivity optionsActivity = DialogUtils.toTravelActivity(getActivity());
		if (optionsActivity.optionsItemHandlers == null)
			optionsActivity.optionsItemHandlers = new ArrayList<>();
		optionsActivity.optionsItemHandlers.add(this);
		NavDrawer navDrawer = DialogUtils.toTravelActivity(getActivity()).navDrawer;
		if (navDrawer.refreshables == null)
			navDrawer.refreshables = new ArrayList<>();
		navDrawer.refreshables.add(this);

		// Example: on a 1080 x 1920 screen with the content frame at (0, 210), the search overlay
		// becomes 1080 x 1710.
		ScreenUtils.ScreenSize size = ScreenUtils.getScreenSize(getActivity());
		Window window = getActivity().getWindow();
		View view = window.getDecorView();
		View content = view.findViewById(R.id.content_frame);
		int leftEdge = 0;
		int topEdge = 0;
		int[] points = new int[2];
		content.getLocationOnScreen(points);
		leftEdge = points[0];
		topEdge = points[1];
		searchWidth = size.width - leftEdge;
		searchHeight = size.height - topEdge;
		Log.d(TAG, "Search width: " + size.width + " - " + leftEdge + " = " + searchWidth);
		Log.d(TAG, "Search height: " + size.height + " - " + topEdge + " = " + searchHeight);
		// The search overlay starts hidden at zero size with the fragment content visible.
		collapseSearchContainer();

		return fragmentView;
	}

	/**
	 * Rebuilds a row list from country codes: each code is turned into a country name through the
	 * advisory repository, one view is made per adapter row, and a click maps the row's holder
	 * position back to the code in items.
	 */
	private void populateSearchList(LinearLayout parentView, String[] items)
	{
		parentView.removeAllViews();

		if (items != null) {
			int count = 0;

			int length = ArrayUtils.lengthOf(items);
			String[] countries = null;
			if (length > 0) {
				countries = new String[length];
				Context context = getContext();
				AdvisoryRepository repo = AppUtils.getTravelApplication().advisoryRepository;
				for (int i = 0; i < length; i++) {
					countries[i] = repo.getCountry(items[i]).getName(context);
				}
			}

			IconLeftAdapter adapter = new IconLeftAdapter(getContext(),
					countries);
			count = adapter.getCount();

			for (int i = 0; i < count; i++) {
				View view = adapter.getView(i, null, null);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Log.d(TAG, "Calling onClick");
						IconLeftAdapter.ViewHolder holder = (IconLeftAdapter.ViewHolder) view.getTag();
						final String code = items[holder.position];
						String[] recent = loadRecentSearches();

						// Put the selected code first, drop older duplicates and keep at most three entries
						recent = ArrayUtils.removeAllOccurrences(recent, code);
						// Example: recent is [FR, MX, JP] and JP is chosen; after removal it is
						// [FR, MX], tempList has min(3, 3) = 3 slots, two are copied and it
						// becomes [JP, FR, MX]. Choosing DE instead gives [DE, FR, MX] and drops
						// JP, and a null recent gives [DE].
						int maxRecentSearches = 3;
						String[] tempList = new String[recent == null ? 1 : Math.min(recent.length + 1, maxRecentSearches)];
						int index = 0;
						if (tempList.length > 1) {
							index = tempList.length - 1;
							System.arraycopy(recent, 0, tempList, 1, index);
						}
						tempList[0] = code;
						recent = tempList;
						// Joined with a pipe and stored; loadRecentSearches splits on the same
						// separator.
						String list = TextUtils.join("|", recent);
						PreferenceHelper.putPref(getContext(), "search", "searchRecent", list);

						// The recent list is rebuilt in its new order in the same container that
						// holds the clicked row.
						populateSearchList(recentList, recent);

						// When the country has no offices, setOffices leaves the list null and the
						// no-embassy dialog is shown, after asking the repository for that
						// country's advisory.
						List<AssistanceOffice> offices = TravelDatabaseHelper.getAssistanceOfficesByCountry(LocaleUtils.getLanguageCode(), code);
						setOffices(offices);
						if (assistanceOfficeDistances != null) {
							updateUi(assistanceOfficeDistances);
						} else {
							AppUtils.getTravelApplication().advisoryRepository.getAdvisory(AdvisoryRepository.getCountry(code).countryId);
							FragmentManager manager = getFragmentManager();
							NoEmbassyDialogFragment dialog = new NoEmbassyDialogFragment();
							dialog.show(manager, null);
						}
						// Frames whatever mapPoints the last updateUi left.
						zoomToPoints(mapPoints);
						collapseSearch();
						hideSearchPage();
					}
				});
				parentView.addView(view);
			}
		}

		parentView.invalidate();
	}

	/**
	 * Rebuilds everything shown from one office list. A non-empty list gets a new grouped adapter.
	 * The description, the All row, the markers and mapPoints follow the list, so an empty or null
	 * list clears the description, hides All, clears the markers and sets mapPoints to null while
	 * the old adapter stays.
	 */
	private void updateUi(List<OfficeDistance> officeResult)
	{

		// Update the buttons based on what's needed
		if (CollectionUtils.isListNotEmpty(officeResult)) {
			final AssistanceAdapter finalAdapter = new AssistanceAdapter(getActivity(), buildListItems(officeResult));
			officeList.setAdapter(finalAdapter);

			// notifyDataSetChanged is posted to the main looper so it runs after the current pass,
			// once the adapter is attached.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					// Refresh the list once the adapter is attached
					finalAdapter.notifyDataSetChanged();
				}
			});
		}
		// May be null; showMarkers and buildMapPoints both treat null as no offices.
		List<AssistanceOffice> offices = extractOffices(officeResult);

		boolean hasResults = CollectionUtils.isListNotEmpty(offices);
		String currentLocation = null;
		if (hasResults && offices.size() > 0)
			currentLocation = offices.get(0).cityName + ", " + offices.get(0).countryName;

		description.setText(currentLocation);

		Log.d(TAG, "setSearchButtons, isUserLocationVisible = " + userLocationVisible);
		Log.d(TAG, "setSearchButtons, isMapVisible = " + mapVisible);
		closestSeparator.setVisibility(View.VISIBLE);
		closestView.setVisibility(View.VISIBLE);
		allButton.setVisibility(hasResults ? View.VISIBLE : View.GONE);
		allSeparator.setVisibility(hasResults ? View.VISIBLE : View.GONE);

		if (isMapReady()) {
			// Markers are only drawn when a map view exists; with no map object yet, drawing waits
			// for getMapAsync.
			if (googleMap != null)
				showMarkers(offices);
			else
				mapView.getMapAsync(new OnMapReadyCallback()
				{
					@Override
					public void onMapReady(GoogleMap map)
					{
						Log.d(TAG, "Calling onMapReady");
						// Take all that we have and pin them
						googleMap = map;
						showMarkers(offices);
					}
				});
		}
		// Built after the markers and kept for zoomToPoints and the camera framing that read
		// mapPoints later.
		mapPoints = buildMapPoints(offices);
	}

	/**
	 * Returns the stored country codes, or null when nothing has been stored yet.
	 */
	private String[] loadRecentSearches()
	{
		String[] countries = null;
		String list = (String) PreferenceHelper.getPref(getContext(), "search", "searchRecent", String.class);
		// TextUtils.split takes a regular expression, so the pipe is quoted; unquoted it would
		// mean an empty alternation.
		if (list != null)
			countries = TextUtils.split(list, Pattern.quote("|"));
		return countries;
	}

	/**
	 * A rotation closes the search and the info sheet.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		collapseSearch();
		infoSheet.dismiss();
	}

	/**
	 * Reports whether an open search was closed, so only that back press is consumed here.
	 */
	@Override
	public final boolean handleBackPress()
	{
		return collapseSearch();
	}

	@Override
	public final boolean handleOptionsItem()
	{
		return collapseSearch();
	}

	@Override
	public final void refresh()
	{
		collapseSearch();
	}

	/**
	 * Closes the search by clearing the query and iconifying the view; it returns true only when
	 * the fragment is added and the search was open.
	 */
	private boolean collapseSearch()
	{
		boolean collapsed = false;
		if (isAdded() && !searchView.isIconified()) {
			searchView.setQuery("", false);
			searchView.setIconified(true);
			collapsed = true;
		}
		return collapsed;
	}

	/**
	 * Both map type callbacks store the map and apply the type once it is ready when the map
	 * object is not known yet.
	 */
	@Override
	public final void onMapSelected()
	{
		if (googleMap != null)
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		else
			mapView.getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(GoogleMap map)
				{
					Log.d(TAG, "Calling onMapReady");
					googleMap = map;
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			});
	}

	@Override
	public final void onSatelliteSelected()
	{
		if (googleMap != null)
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		else
			mapView.getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(GoogleMap map)
				{
					Log.d(TAG, "Calling onMapReady");
					googleMap = map;
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
			});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.assistance, menu);
	}

	/**
	 * Runs each time the menu is prepared: it keeps the menu and SearchView for hideSearchPage and
	 * collapseSearch, wires the search listeners and styles the text field.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		optionsMenu = menu;
		menu.findItem(R.id.action_info).setEnabled(true).setVisible(true);

		searchMenuItem = menu.findItem(R.id.action_search_country);
		searchMenuItem.setEnabled(true).setVisible(true);
		Log.d(TAG, "+++Do set search item to " + searchMenuItem.isEnabled());
		Log.d(TAG, "Do get search item " + searchMenuItem);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		Log.d(TAG, "Do get search view " + searchView);
		searchView.setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchView.setIconifiedByDefault(true);
		searchView.setFocusableInTouchMode(true);
		// Each change in the query runs a new database search and rebuilds the result rows; an
		// empty query switches back to the recent list.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String s)
			{
				Log.d(TAG, "Submitted search " + TAG);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s)
			{
				Log.d(TAG, "Sent search " + TAG);
				if (TextUtils.isEmpty(s)) {
					previousList.setVisibility(View.VISIBLE);
					searchResultsList.setVisibility(View.GONE);
				} else {
					previousList.setVisibility(View.GONE);
					searchResultsList.setVisibility(View.VISIBLE);

					List<CityCountrySearch> countries = TravelDatabaseHelper.searchCountries(LocaleUtils.getLanguageCode(), s);
					SearchResultAdapter adapter = new SearchResultAdapter(getContext(), countries);
					searchResultsList.removeAllViews();
					for (int i = 0; i < countries.size(); i++) {
						View view = adapter.getView(i, null, null);
						view.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								Log.d(TAG, "Calling onClick");
								SearchResultAdapter.ViewHolder holder = (SearchResultAdapter.ViewHolder) view.getTag();
								// A result row gives its two-letter country code, which is moved
								// to the front of the recent searches exactly as in
								// populateSearchList.
								final String code = countries.get(holder.position).twoDigitCode;
								String[] recent = loadRecentSearches();

								// Put the selected code first, drop older duplicates and keep at most three entries
								recent = ArrayUtils.removeAllOccurrences(recent, code);
								int maxRecentSearches = 3;
								String[] tempList = new String[recent == null ? 1 : Math.min(recent.length + 1, maxRecentSearches)];
								int index = 0;
								if (tempList.length > 1) {
									index = tempList.length - 1;
									System.arraycopy(recent, 0, tempList, 1, index);
								}
								tempList[0] = code;
								recent = tempList;

								String list = TextUtils.join("|", recent);
								PreferenceHelper.putPref(getContext(), "search", "searchRecent", list);

								populateSearchList(recentList, recent);

								List<AssistanceOffice> offices = TravelDatabaseHelper.getAssistanceOfficesByCountry(LocaleUtils.getLanguageCode(), code);
								setOffices(offices);
								// Unlike a recent-row click, the camera only moves here when
								// offices were found.
								if (assistanceOfficeDistances != null) {
									updateUi(assistanceOfficeDistances);
									zoomToPoints(mapPoints);
								} else {
									AppUtils.getTravelApplication().advisoryRepository.getAdvisory(AdvisoryRepository.getCountry(code).countryId);
									FragmentManager manager = getFragmentManager();
									NoEmbassyDialogFragment dialog = new NoEmbassyDialogFragment();
									dialog.show(manager, null);
								}
								collapseSearch();
								hideSearchPage();
							}
						});
						searchResultsList.addView(view);
					}
					searchResultsList.invalidate();
				}
				return false;
			}
		});

		// Returning true from both callbacks lets the action view expand and collapse.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				Log.d(TAG, "Do collapse " + TAG);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				Log.d(TAG, "Do expand " + TAG);
				return true;
			}
		});

		// Opening the search hides the info item, shows the back arrow and animates the action bar
		// from blue to white to searchHeight. The fragment content is hidden and the overlay
		// stretched to the computed size; focus goes to the field in portrait and is cleared in
		// landscape.
		searchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "Do search click " + TAG);
				MenuItem info = optionsMenu.findItem(R.id.action_info);
				if (info != null)
					info.setEnabled(false).setVisible(false);
				TravelBaseActivity activity = DialogUtils.toTravelActivity(getActivity());
				activity.setActionBarArrow(true);
				UiUtils.animateActionBarResize(getActivity(),
						searchView,
						ContextCompat.getColor(getContext(), R.color.travel_blue),
						ContextCompat.getColor(getContext(), R.color.white),
						searchHeight);
				fragmentView.setVisibility(View.INVISIBLE);
				searchContainer.getLayoutParams().width = searchWidth;
				searchContainer.getLayoutParams().height = searchHeight;
				searchContainer.setVisibility(View.VISIBLE);
				searchContainer.requestLayout();
				Log.d(TAG, "Current size in expand is " + searchContainer.getLayoutParams().width + "; " + searchContainer.getLayoutParams().height);
				if (isPortrait)
					searchView.requestFocusFromTouch();
				else
					searchView.clearFocus();
			}
		});
		// Returning false lets SearchView carry out its own close after the search page is hidden.
		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				Log.d(TAG, "Do close " + TAG);
				hideSearchPage();
				return false;
			}

		});

		// Styles the SearchView's inner text field when it is found.
		SearchView.SearchAutoComplete textView = ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text));
		if (textView != null) {
			textView.setHint(R.string.search_hint);
			textView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.color_toolbar));
			textView.setTextColor(ContextCompat.getColor(getContext(), R.color.color_text));
			textView.setBackgroundColor(Color.WHITE);
			textView.setHighlightColor(Color.WHITE);
			textView.setLinkTextColor(Color.WHITE);
			textView.setDropDownBackgroundResource(R.drawable.search_background);
		}

		// Reset SearchView
		if (MenuItemCompat.expandActionView(searchMenuItem)) {
			MenuItemCompat.collapseActionView(searchMenuItem);
		} else {
			if (MenuItemCompat.collapseActionView(searchMenuItem)) {
				MenuItemCompat.expandActionView(searchMenuItem);
			}
		}
	}

	/**
	 * Undoes the search click: the info item and plain action bar come back, the bar animates from
	 * white to blue with height 0, and the overlay shrinks. It reads optionsMenu and searchView,
	 * so it needs onPrepareOptionsMenu to have run.
	 */
	private void hideSearchPage()
	{
		MenuItem info = optionsMenu.findItem(R.id.action_info);
		if (info != null)
			info.setEnabled(true).setVisible(true);
		TravelBaseActivity activity = DialogUtils.toTravelActivity(getActivity());
		activity.setActionBarArrow(false);
		UiUtils.animateActionBarResize(getActivity(),
				searchView,
				ContextCompat.getColor(getContext(), R.color.white),
				ContextCompat.getColor(getContext(), R.color.travel_blue),
				0);
		collapseSearchContainer();
		searchView.clearFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.d(TAG, "onOptionsItemSelected, item = " + item.getItemId());
		boolean success = false;
		switch (item.getItemId()) {
			case R.id.action_info: {
				// The info item opens the bottom sheet fully expanded; the search item is reported
				// as handled and the action view does the rest.
				infoSheet.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				infoSheet.dialog.show();

				success = true;
				break;
			}

			case R.id.action_search_country: {
				success = true;
				break;
			}

			default: {
				Log.d(TAG, "onOptionsItemSelected:default = " + item.toString());
			}
		}
		return success;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A location client is built only with location permission and available Play services,
		// and a new client on each resume replaces the reference cleared in onPause.
		if (LocationPermission.hasLocationPermission(getActivity())) {
			int returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			boolean hasPlayServices = returnCode == ConnectionResult.SUCCESS;
			if (hasPlayServices) {
				apiClient = new GoogleApiClient.Builder(getActivity())
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this)
						.build();

				// A freshly built client is neither connected nor connecting, so connect runs
				// here.
				if (!apiClient.isConnected() || !apiClient.isConnecting())
					apiClient.connect();
			}
		}

		// Coming back by a back press only resets the tracker count and skips both reloads. The flag
		// is cleared after use, so only the first resume after back navigation skips loading.
		if (getContext() instanceof TravelBaseActivity && ((TravelBaseActivity) getContext()).backPressed) {
			// Resets the counter without loading, and clears the flag so later resumes load again.
			trackerHelper.reset();
			((TravelBaseActivity) getContext()).backPressed = false;
		} else {
			// No list yet loads at once; otherwise a reload happens once the office data is at
			// least three days old.
			if (assistanceOfficeDistances == null) {
				loadDestinations();
			} else {
				// 259200000 ms is 3 x 24 x 60 x 60 x 1000, three days; with no stored update time
				// the elapsed time depends on what PreferenceHelper returns.
				long lastUpdate = PreferenceHelper.getLastOfficeUpdate(getActivity());
				final Date utcNow = new Date();
				long timePassed = utcNow.getTime() - lastUpdate;
				Log.d(TAG, "===Time passed since last update " + timePassed + " last update at " + lastUpdate);
				// refresh after three days
				if (timePassed >= 259200000L) {
					loadDestinations();
				}
			}
			// The page content has its own timestamp, defaulting to 0 so a first run fetches. The
			// fetch task shares trackerHelper, so its completion also reaches onTrackerChange.
			final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("lastHtmlContentUpdate", Context.MODE_PRIVATE);
			long lastContentUpdate = sharedPrefs.getLong("lastHtmlContentUpdate", 0L);
			final Date utcNowContent = new Date();
			long contentTimePassed = utcNowContent.getTime() - lastContentUpdate;
			Log.d(TAG, "===Time passed since last update " + contentTimePassed + " last update at " + lastContentUpdate);
			if (contentTimePassed >= 259200000L) {
				final HtmlFetchTask.HtmlFetchParams htmlParams = new HtmlFetchTask.HtmlFetchParams(sharedPrefs, new Date(lastContentUpdate));
				final HtmlFetchTask fetchTask = new HtmlFetchTask(getActivity(), trackerHelper);
				fetchTask.execute(htmlParams);
			}
		}
		// Forwards resume to the map view when there is one.
		if (mapView != null)
			mapView.onResume();
	}

	/**
	 * The map view is normally already destroyed and cleared in onDestroyView, so this only acts
	 * if one is still held.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mapView != null)
			mapView.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (mapView != null)
			mapView.onLowMemory();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Location updates stop on pause; onResume builds and connects a new client.
		disconnectLocation();
	}

	private void disconnectLocation()
	{
		// The client is only disconnected and cleared when it is connected.
		if (apiClient != null && apiClient.isConnected()) {
			apiClient.disconnect();
			apiClient = null;
		}
	}

	/**
	 * Redraws every marker: the map and markerOffices are cleared, offices with a zero latitude or
	 * longitude are skipped, and the info window and click listeners are set again for the given
	 * list.
	 */
	final void showMarkers(final List<AssistanceOffice> fullOfficeList)
	{
		if (googleMap != null) {
			markerOffices.clear();
			googleMap.clear();
			Log.d(TAG, "fullOfficeList count = " + CollectionUtils.sizeOfList(fullOfficeList));
			if (CollectionUtils.isListNotEmpty(fullOfficeList)) {
				int[] dimens = UiUtils.getScreenSize(getContext());
				final int small = Math.min(dimens[0], dimens[1]);
				final Bitmap bitmap = BitmapUtils.decodeResource(getContext(), R.drawable.ca);
				// The icon side is 5.5% of the shorter screen side; on a 1080 x 1920 screen that
				// is (int) 59.4 = 59 px.
				int imageSize = (int) (small * 0.055f);
				final Bitmap canadaIcon = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);

				for (int i = 0; i < CollectionUtils.sizeOfList(fullOfficeList); i++) {
					final AssistanceOffice office = fullOfficeList.get(i);
					if (office != null) {
						LatLng officePos = new LatLng(office.latitude, office.longitude);
						if (officePos.latitude == 0.0 || officePos.longitude == 0.0)
							continue;

						final MarkerOptions options = new MarkerOptions()
								.position(officePos)
								.snippet("")
								.icon(BitmapDescriptorFactory.fromBitmap(canadaIcon));
						if (googleMap == null)
							mapView.getMapAsync(new OnMapReadyCallback()
							{
								@Override
								public void onMapReady(GoogleMap map)
								{
									Log.d(TAG, "Calling onMapReady");
									googleMap = map;
									Marker marker = map.addMarker(options);
									markerOffices.put(marker, office);
								}
							});
						else {
							Marker marker = googleMap.addMarker(options);
							markerOffices.put(marker, office);
						}
					}
				}
			}
			// The adapter reads markerOffices to fill each info window.
			final OfficeInfoWindowAdapter adapter = new OfficeInfoWindowAdapter(getActivity(), markerOffices);
			googleMap.setInfoWindowAdapter(adapter);
			// A marker selected earlier has its info window shown again and recorded as shown.
			if (selectedMarker != null) {
				selectedMarker.showInfoWindow();
				infoWindowShown = true;
			}
			googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
			{
				@Override
				public boolean onMarkerClick(Marker marker)
				{
					Log.d(TAG, "Calling onMarkerClick");
					final int[] dimens = UiUtils.getScreenSize(getContext());
					mapView.getMapAsync(new OnMapReadyCallback()
					{
						@Override
						public void onMapReady(GoogleMap map)
						{
							Log.d(TAG, "Calling onMapReady");
							googleMap = map;
						}
					});
					// Top padding of a quarter of the screen height shifts the center down, so the
					// camera centers the tapped marker in the lower part of the map.
					googleMap.setPadding(0, dimens[1] / 4, 0, 0);
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
					Log.d(TAG, "++++Clicked marker " + (selectedMarker != null ? selectedMarker.getId() : null) + " " + marker.getId());
					// A new marker always shows its window; tapping the same one again toggles it.
					// For example, A then A hides A's window, and a third A shows it again.
					if (selectedMarker == null || !marker.getId().equals(selectedMarker.getId())) {
						marker.showInfoWindow();
						infoWindowShown = true;
					} else {
						if (infoWindowShown)
							marker.hideInfoWindow();
						else
							marker.showInfoWindow();
						infoWindowShown = !infoWindowShown;
					}
					selectedMarker = marker;
					// Stores the selection key of the tapped office for the info window click;
					// returning true stops the map's default marker handling.
					AssistanceOffice office = markerOffices.get(marker);
					if (office != null) {
						Log.d(TAG, "++++Clicked marker for " + office.cityName);
						AppUtils.getTravelApplication().keyValueStore.put(selectedIdentifierKey, ContactUtils.getSelectionKey(office));
					}
					return true;
				}
			});
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
			{
				@Override
				public void onInfoWindowClick(Marker marker)
				{
					Log.d(TAG, "Calling onInfoWindowClick");
					String code = (String) AppUtils.getTravelApplication().keyValueStore.get(selectedIdentifierKey);
					// Finds the office again from the stored selection key within the list that
					// was drawn, and opens its detail screen.
					final AssistanceOffice office = ContactUtils.findSelection(fullOfficeList, code);
					Bundle args = new Bundle();
					args.putParcelable(AssistanceDetailFragment2.OFFICE_ARG_KEY, office);
					AppUtils.getTravelApplication().fragmentNavigator.invokeFragment(getActivity(), AssistanceDetailFragment2.class, args);
				}
			});
		}
	}

	/**
	 * Builds the points to frame. With permission only the first two offices of the sorted list
	 * are used, otherwise all of them, and offices at a zero latitude or longitude are skipped.
	 * Returns null when no point remains.
	 */
	private LatLng[] buildMapPoints(List<AssistanceOffice> offices)
	{
		List<LatLng> points = new ArrayList<>();
		if (CollectionUtils.isListNotEmpty(offices)) {
			int len = hasLocationPermission ? Math.min(2, offices.size()) : offices.size();
			for (int i = 0; i < len; i++) {
				AssistanceOffice o = offices.get(i);
				if (o.latitude == 0.0 || o.longitude == 0.0)
					continue;

				LatLng point = new LatLng(o.latitude, o.longitude);
				Log.d(TAG, "add lat/long, i = " + i + ", latLng " + point);
				points.add(point);
			}
			// The farther of the two points is replaced by the user's position, so the bounds
			// cover the nearest office and the user. With a single point the user is simply added,
			// and with none the user is not added. Example: [P0, P1] becomes [P0, user].
			if (hasLocationPermission && points.size() > 0) {
				LatLng lastLatLng = points.get(points.size() - 1);
				// The distance is only logged.
				long distanceKm = MapUtils.metersToRoundedKm(MapUtils.distanceBetween(userLatLng, lastLatLng));
				Log.d(TAG, "User is " + distanceKm + " from farthest visible location");
				if (points.size() > 1)
					points.remove(lastLatLng);
				// userLatLng may be null here; the framing loops skip null entries.
				points.add(userLatLng);
			}
		}
		return points.size() > 0 ? points.toArray(new LatLng[points.size()]) : null;
	}

	/**
	 * Groups the sorted offices into list rows per country. The first remaining office picks the
	 * country and adds its divider and, when exactly one advisory summary has opening text, a
	 * notice row as plain text from the HTML. That country's offices follow in their sorted order.
	 * Returns null for null or empty input.
	 */
	private static List<IndexedValue> buildListItems(List<OfficeDistance> offices)
	{
		// Item types: 0 country divider, 1 office, 2 country notice
		List<IndexedValue> items = null;
		if (offices != null && offices.size() > 0) {
			items = new ArrayList<>();
			// copy so entries can be removed while grouping
			List<OfficeDistance> list = new ArrayList<>(offices);
			while (list.size() > 0) {
				OfficeDistance office = list.get(0);
				String country = office.office.countryCode;
				IndexedValue divider = new IndexedValue(0, office.office.countryName);
				items.add(divider);
				List<Destination> summaries = TravelDatabaseHelper.getAdvisorySummariesByCountry(office.office.countryCode, LocaleUtils.getLanguageCode());
				if (summaries.size() == 1) {
					Destination openingNotice = summaries.get(0);
					if (!LocaleUtils.isBlankOrNull(openingNotice.openingText)) {
						items.add(new IndexedValue(2, Html.fromHtml(openingNotice.openingText).toString()));
					}
				}
				// Offices of the country are taken from the back and each is inserted at the same
				// index, which restores their original order. Example: [X1, Y1, X2, X3] gives
				// divider X, X1, X2, X3, divider Y, Y1.
				int index = items.size();
				for (int i = list.size() - 1; i > 0; i--) {
					OfficeDistance o = list.get(i);
					if (o.office.countryCode.equals(country)) {
						OfficeDistance match = list.remove(i);
						items.add(index, new IndexedValue(1, match));
					}
				}
				// The office that picked the country goes in last at index, ending up first in its
				// group.
				OfficeDistance match = list.remove(0);
				items.add(index, new IndexedValue(1, match));
			}
		}
		return items;
	}

	/**
	 * Unwraps the offices in order; null or empty input gives null.
	 */
	private static List<AssistanceOffice> extractOffices(List<OfficeDistance> offices)
	{
		List<AssistanceOffice> result = null;
		if (offices != null && offices.size() > 0) {
			result = new ArrayList<>();
			for (OfficeDistance o : offices)
				result.add(o.office);
		}
		return result;
	}

	/**
	 * Pairs each office with its distance from userLatLng in the input order; sorting happens
	 * afterwards in setOffices.
	 */
	private List<OfficeDistance> buildDistances(List<AssistanceOffice> officeResult)
	{
		List<OfficeDistance> distances = null;
		if (CollectionUtils.isListNotEmpty(officeResult)) {
			distances = new ArrayList<>();
			for (AssistanceOffice o : officeResult) {
				float distance = MapUtils.distanceBetween(userLatLng, new LatLng(o.latitude, o.longitude));
				distances.add(new OfficeDistance(o, distance));
			}
		}
		return distances;
	}

	@Override
	public final String getTitle()
	{
		Resources res = getContext().getResources();
		return res.getString(R.string.actionbar_title_assistance);
	}

	/**
	 * True only while a portrait view with a map exists, from onCreateView until onDestroyView.
	 */
	final boolean isMapReady()
	{
		return mapView != null;
	}

	/**
	 * Hides the search overlay by zero-sizing it and shows the fragment content again.
	 */
	private void collapseSearchContainer()
	{
		searchContainer.getLayoutParams().width = 0;
		searchContainer.getLayoutParams().height = 0;
		fragmentView.setVisibility(View.VISIBLE);
		searchContainer.setVisibility(View.INVISIBLE);
		searchContainer.requestLayout();
		Log.d(TAG, "Current size in collapse is " + searchContainer.getLayoutParams().width + "; " + searchContainer.getLayoutParams().height);
	}

	/**
	 * Shows the wait dialog that onTrackerChange hides, starts the location load on the shared
	 * counter and marks the cached list for replacement.
	 */
	private void loadDestinations()
	{
		Resources res = getResources();
		DialogUtils.showWait(getActivity(), res.getString(R.string.loading_in_progress));
		final LoadLocationsTask.NoParams locationParams = new LoadLocationsTask.NoParams();
		final LoadLocationsTask locationsTask = new LoadLocationsTask(getActivity(), trackerHelper);
		locationsTask.execute(locationParams);
		refreshPending = true;
	}

	/**
	 * Once the counter is zero or below, a pending refresh drops the cached list, a missing list
	 * is read again from the database with the country filter and redrawn, and the wait dialog is
	 * hidden either way.
	 */
	@Override
	public final void onTrackerChange(int count)
	{
		Log.d(TAG, "onTrackerChange(" + count + ")");
		if (count <= 0) {
			List<AssistanceOffice> offices;
			if (refreshPending) {
				assistanceOfficeDistances = null;
				refreshPending = false;
			}
			if (assistanceOfficeDistances == null) {
				if (TextUtils.isEmpty(countryCode)) {
					offices = loadAllOffices();
				} else {
					offices = TravelDatabaseHelper.getAssistanceOfficesByCountry(LocaleUtils.getLanguageCode(), countryCode);
				}
				setOffices(offices);
				updateUi(assistanceOfficeDistances);
			}
			DialogUtils.hideWait(getActivity());
		}
	}

	@Override
	public final void showMessage(int statusCode, String responseText)
	{
		// Shows the error through the navigator and resets the counter.
		FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
		navigator.showError(getActivity(), statusCode, responseText);
		trackerHelper.reset();
	}

	/**************************************/
	/********** Location Updater ********/
	/**************************************/

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Saves the last known location first, so refreshLocationFlags below picks it up as
		// userLatLng.
		LocationPermission.saveLocation(LocationPermission.getLastLocation(getActivity(), apiClient), getActivity());

		//Location update intervals
		final LocationRequest locationRequest = LocationRequest.create();
		final SharedPreferences sharedPrefs = getActivity().getSharedPreferences("ca.gc.dfatd.travel.android.gpstracker.prefs", Context.MODE_PRIVATE);
		// The update interval is stored in minutes, defaulting to 1; for example 5 gives 300000
		// ms, with fixes no more often than every 30 s.
		int intervalMinutes = sharedPrefs.getInt("intervalInMinutes", 1);
		locationRequest.setInterval(intervalMinutes * 60 * 1000);
		locationRequest.setFastestInterval(30 * 1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

		//Request location updates
		if (PreferenceHelper.isGeoTrackingGranted(getActivity())) {
			// Updates are only requested when geo tracking is granted; otherwise the flag is
			// stored as false.
			try {
				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
			} catch (SecurityException e) {
				Log.d(TAG, "Security exception: " + e.getLocalizedMessage());
			}
		} else {
			PreferenceHelper.setGeoTrackingGranted(getActivity(), false);
			Log.d(TAG, "++++Here update " + PreferenceHelper.isGeoTrackingGranted(getActivity()));
		}
		// The saved location may have changed, so the flags are refreshed and the distances are
		// measured again, resorted and redrawn, but only with permission.
		refreshLocationFlags();
		// Distances are measured again from the new location, resorted and redrawn only with
		// permission.
		if (hasLocationPermission) {
			setOffices(extractOffices(assistanceOfficeDistances));
			updateUi(assistanceOfficeDistances);
		}
	}

	/**
	 * Suspension and connection failure are not handled; the client is rebuilt on the next resume.
	 */
	@Override
	public void onConnectionSuspended(int cause)
	{
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Saved fixes are read the next time refreshLocationFlags runs; a detached fragment or a
		// lost permission stops the updates instead.
		if (getActivity() != null && LocationPermission.hasLocationPermission(getActivity()) && location != null) {
			Log.d(TAG, "GeoLocation: " + location.getLatitude() + ", " + location.getLongitude() + " accuracy: " + location.getAccuracy());
			// only keep fixes more accurate than 300 meters
			if (location.getAccuracy() < 300.0F)
				LocationPermission.saveLocation(location, getActivity());
		} else
			disconnectLocation();
	}

	/**
	 * Frames the given points: null entries are skipped, with no points the bounds stay null when
	 * passed to MapUtils, nothing happens without a map view, and the camera move waits for
	 * getMapAsync when the map object is unknown.
	 */
	private void zoomToPoints(LatLng[] points)
	{
		LatLngBounds bounds = null;
		if (points != null && points.length > 0) {
			Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@ POINTS:" + points.length);
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < points.length; i++) {
				if (points[i] != null) {
					Log.d(TAG, "add lat/long, i = " + i + ", latLng " + points[i]);
					builder.include(points[i]);
				}
			}
			bounds = builder.build();
		}
		final LatLngBounds adjustedBounds = MapUtils.adjustBoundsForMaxZoom(bounds, 0.0125);
		if (isMapReady()) {
			if (googleMap == null) {
				mapView.getMapAsync(new OnMapReadyCallback()
				{
					@Override
					public void onMapReady(GoogleMap map)
					{
						Log.d(TAG, "Calling onMapReady");
						googleMap = map;
						MapUtils.animateCameraToBounds(map, adjustedBounds);
					}
				});
			} else {
				MapUtils.animateCameraToBounds(googleMap, adjustedBounds);
			}
		}
	}
}
