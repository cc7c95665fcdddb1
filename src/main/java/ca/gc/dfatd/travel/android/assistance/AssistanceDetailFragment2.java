/*
 * Shows one assistance office passed in as a parcelable argument. The screen has a map header with
 * the office marker when the device is online and in portrait, and a list of contact rows that
 * appear only when the office, or the advisory data for its country, has a value. onCreate reads
 * the office. onCreateView builds the header, registers map callbacks and fills the rows. The
 * MapView created there gets onResume, onLowMemory and onDestroy forwarded from the fragment. The
 * map callbacks and marker listeners share googleMap, markerOffices, selectedMarker and
 * infoWindowShown.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.utils.ObservableScrollView;
import ca.gc.dfatd.travel.android.utils.ContactUtils;
import ca.gc.dfatd.travel.android.utils.BitmapUtils;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.MapUtils;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.border.LocationPermission;
import ca.gc.dfatd.travel.android.utils.models.Destination;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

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

public class AssistanceDetailFragment2 extends BaseFragment {

    static final String TAG = AssistanceDetailFragment2.class.getSimpleName();
    /**
     * Bundle key under which callers store the AssistanceOffice parcelable that onCreate reads
     * back.
     */
    public static String OFFICE_ARG_KEY = TAG + "office";
    private FrameLayout mapHeaderView;
    private MapView mapView;
    GoogleMap googleMap;
    private FloatingActionButton myLocationButton;
    private View rootView;
    private ObservableScrollView scrollView;
    private LinearLayout detailsView;
    private View mapOverlay;
    private ImageView headerIcon;
    private AssistanceOffice office;
    /**
     * Links each marker added to the map to its office. The same map object is handed to
     * OfficeInfoWindowAdapter, so it is cleared together with the map before markers are added
     * again.
     */
    private Map<Marker, AssistanceOffice> markerOffices = new HashMap<Marker, AssistanceOffice>();

    /**
     * Top of the map's visible rectangle at the last scroll event, so the parallax offset is only
     * reapplied when that value changes.
     */
    private int lastScrollY = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments office stays null, and getTitle then falls back to the generic
            // assistance title.
            office = args.getParcelable(OFFICE_ARG_KEY);
        }
        FragmentNavigator.enableOptionsMenu(this);

        screenName = "Assistance Detail";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView makes a new map view when the page shows again.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
    }

    /**
     * selectedMarker is the last marker tapped, and infoWindowShown records whether its window is
     * open, because repeated taps on the same marker toggle the window.
     */
    Marker selectedMarker = null;
    boolean infoWindowShown = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LatLng previousLocation = MapUtils.getPreviousLocation(getContext());

        boolean hasLocationPermission = LocationPermission.hasLocationPermission(getContext());
        final boolean isPortrait = UiUtils.isPortrait(getContext());
        // The map needs both a network and portrait, and the location button also needs location
        // permission. For example, landscape with a network gives no map and no button, and
        // portrait offline gives the offline header image instead.
        final boolean showMap = ServerRequest.isNetworkAvailable(getContext()) && isPortrait;
        final boolean locateEnabled = showMap && hasLocationPermission;

        rootView = inflater.inflate(R.layout.fragment_assistance_location, container, false);
        scrollView = (ObservableScrollView) rootView.findViewById(R.id.location_scroll_view);
        detailsView = (LinearLayout) rootView.findViewById(R.id.location_details_view);
        headerIcon = (ImageView) rootView.findViewById(R.id.header_icon);
        mapHeaderView = (FrameLayout) rootView.findViewById(R.id.map_header_view);
        myLocationButton = (FloatingActionButton) rootView.findViewById(R.id.my_location);

        // In landscape the header is collapsed to height 0 and no MapView is set up, so mapView
        // stays null and the lifecycle forwarders skip it.
        if (!isPortrait) {
            headerIcon.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = mapHeaderView.getLayoutParams();
            params.height = 0;
            mapHeaderView.setLayoutParams(params);
        } else {
            if (!showMap) {
                //If we can't show the map, show the offline header image
                headerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.assistance_offline_header));
                ViewGroup.LayoutParams params = mapHeaderView.getLayoutParams();
                // The offline header keeps the same short height as the map header, so the rows
                // below start at the same place either way.
                params.height = getResources().getDimensionPixelSize(R.dimen.map_height_short);
                mapHeaderView.setLayoutParams(params);
            } else {
                headerIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.map_overlay));
                ViewGroup.LayoutParams params = mapHeaderView.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.map_height_short);
                mapHeaderView.setLayoutParams(params);

                mapOverlay = rootView.findViewById(R.id.map_overlay);
                mapOverlay.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        // keep the parent from intercepting while the map is dragged
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            detailsView.requestDisallowInterceptTouchEvent(true);
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            detailsView.requestDisallowInterceptTouchEvent(false);
                        }
                        // send the map the touch event
                        return mapView.dispatchTouchEvent(event);
                    }
                });

                mapView = (MapView) rootView.findViewById(R.id.map_view);
                // MapView needs the fragment's lifecycle calls forwarded. This is onCreate;
                // onResume, onLowMemory and onDestroy (from onDestroyView) are forwarded below.
                mapView.onCreate(savedInstanceState);
                // The first map callback builds camera bounds around the office and moves the
                // camera there.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        googleMap = map;
                        LatLngBounds bounds = null;
                        if (office != null) {
                            // A latitude or longitude of exactly 0 counts as missing. An office at
                            // (0, 30) gets no bounds here and no marker below, and bounds stays
                            // null when passed to adjustBoundsForMaxZoom.
                            if (office.latitude != 0 && office.longitude != 0) {
                                LatLng location = new LatLng(office.latitude, office.longitude);
                                bounds = MapUtils.boundsAround(location);
                            }
                        }
                        bounds = MapUtils.adjustBoundsForMaxZoom(bounds, 0.0125);
                        // mapView is still set inside this callback unless the view was destroyed
                        // first. A further callback turns on the location layer, and then the
                        // camera is moved to the bounds.
                        if (hasMap()) {
                            mapView.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap map) {
                                    googleMap = map;
                                    // setMyLocationEnabled throws SecurityException when location
                                    // permission is missing, so each call is wrapped and a failure
                                    // leaves the location layer unchanged.
                                    try {
                                        googleMap.setMyLocationEnabled(LocationPermission.hasLocationPermission(getContext()));
                                    } catch (SecurityException e) {
                                    }
                                }
                            });
                            MapUtils.moveCameraToBounds(googleMap, bounds);
                        }
                        try {
                            googleMap.setMyLocationEnabled(LocationPermission.hasLocationPermission(getContext()));
                        } catch (SecurityException e) {
                        }
                    }
                });
                // BitmapDescriptorFactory, used for the marker icon in the next callback, needs
                // the Maps library initialized first.
                MapsInitializer.initialize(getContext());

                // The second registered callback configures the map UI, rebuilds the office
                // marker, and wires marker taps, info-window taps and the location button.
                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        googleMap = map;
                        try {
                            googleMap.setMyLocationEnabled(LocationPermission.hasLocationPermission(getContext()));
                        } catch (SecurityException e) {
                        }
                        // The built-in location button is turned off because the fragment's own
                        // floating button, wired below, does the zooming.
                        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        MapUtils.applyMapPadding(googleMap, getContext());

                        if (hasMap()) {
                            // Clearing the lookup map and the GoogleMap together keeps the adapter
                            // from holding markers that are no longer on the map.
                            markerOffices.clear();
                            googleMap.clear();

                            //Scale the marker icon relative to the smallest screen dimension
                            final int[] screenSize = UiUtils.getScreenSize(getContext());
                            // The icon is 5.5% of the shorter screen side. On a 1080x1920 screen
                            // that gives 1080 * 0.055 = 59.4, truncated to a 59x59 px square.
                            int smallestDimension = Math.min(screenSize[0], screenSize[1]);

                            Bitmap icon = BitmapUtils.decodeResource(getContext(), R.drawable.ca);
                            int width = (int) (smallestDimension * 0.055f);
                            int height = width;
                            Bitmap markerImage = Bitmap.createScaledBitmap(icon, width, height, true);

                            // Captured as final so the info-window listener below opens directions
                            // for this office.
                            final AssistanceOffice selectedOffice = office;
                            //We've got a single office to display
                            if (selectedOffice != null) {
                                LatLng location = new LatLng(selectedOffice.latitude, selectedOffice.longitude);
                                if (location.latitude != 0 && location.longitude != 0) {
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    // Setting the position for the marker
                                    markerOptions.position(location);
                                    markerOptions.snippet("");
                                    // Changing marker icon
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerImage));
                                    // Adding the marker to the map
                                    final Marker marker = googleMap.addMarker(markerOptions);

                                    markerOffices.put(marker, selectedOffice);
                                }
                            }
                            OfficeInfoWindowAdapter adapter = new OfficeInfoWindowAdapter(getActivity(), markerOffices);
                            googleMap.setInfoWindowAdapter(adapter);
                            // If a marker was tapped before this callback ran, its info window is
                            // opened again and the flag is set to match.
                            if ((selectedMarker != null)) {
                                selectedMarker.showInfoWindow();
                                infoWindowShown = true;
                            }
                            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                @Override
                                public boolean onMarkerClick(final Marker marker) {
                                    int[] screenSize = UiUtils.getScreenSize(getContext());
                                    // Top padding of a quarter of the screen height shifts the
                                    // camera centre down. On a 1920 px tall screen the padding is
                                    // 480 px, so the tapped marker sits lower and its info window
                                    // has room above it.
                                    googleMap.setPadding(0, screenSize[1] / 4, 0, 0);
                                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                                    // Tapping a marker other than the current one opens its
                                    // window. Tapping the same marker flips the window: tap A
                                    // shows it, tap A again hides it, and a third tap shows it
                                    // again.
                                    if (selectedMarker == null || !marker.getId().equals(selectedMarker.getId())) {
                                        //Just show the new one. The old one will hide automatically
                                        marker.showInfoWindow();
                                        infoWindowShown = true;
                                    } else if (marker.getId().equals(selectedMarker.getId())) {
                                        if (infoWindowShown) {
                                            marker.hideInfoWindow();
                                        } else {
                                            marker.showInfoWindow();
                                        }
                                        infoWindowShown = !infoWindowShown;
                                    }
                                    selectedMarker = marker;
                                    // Returning true consumes the tap, so the map's default
                                    // centering and window display do not run on top of the
                                    // handling above.
                                    return true;
                                }
                            });

                            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                @Override
                                public void onInfoWindowClick(final Marker marker) {
                                    ContactUtils.openMap(getActivity(), selectedOffice);
                                }
                            });
                        }

                        // The location button only gets a listener when locateEnabled is true, and
                        // it is hidden otherwise.
                        if (locateEnabled) {

                            myLocationButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    // Zooms to level 13 on the location read when the view was
                                    // created, not on a fresh fix; without one there is nothing to zoom to.
                                    if (previousLocation == null) {
                                        return;
                                    }
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(previousLocation, 13);
                                    googleMap.animateCamera(cameraUpdate);
                                }
                            });
                        }
                    }
                });

                scrollView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
                    @Override
                    public final void onScrolled(ObservableScrollView v) {
                        Rect scrollBounds = new Rect();
                        mapView.getLocalVisibleRect(scrollBounds);

                        if (lastScrollY != scrollBounds.top) {
                            lastScrollY = scrollBounds.top;
                            mapView.setY((float) (scrollBounds.top / 2.0));
                        }

                    }
                });
            }

        }
        // This runs in every orientation, so the button is hidden whenever there is no map, no
        // network or no location permission.
        myLocationButton.setVisibility(locateEnabled ? View.VISIBLE : View.GONE);

        // The phone field can hold several entries separated by "/". For example, "Main: 111 /
        // Fax: 222" becomes ["Main: 111", "Fax: 222"] after trimming.
        final String[] phoneNumbers = TextUtils.split(office.phone, "/");
        //remove whitespace
        for (int i = 0; i < phoneNumbers.length; i++) {
            phoneNumbers[i] = phoneNumbers[i].trim();
        }

        View directionsButton = rootView.findViewById(R.id.directions);
        View callButton = rootView.findViewById(R.id.call);
        View emailButton = rootView.findViewById(R.id.email);
        View facebookButton = rootView.findViewById(R.id.facebook);
        View twitterButton = rootView.findViewById(R.id.twitter);
        View emergencyNumbersButton = rootView.findViewById(R.id.emergencyNumbers);
        View note1Button = rootView.findViewById(R.id.note_1_content);
        View note2Button = rootView.findViewById(R.id.note_2_content);
        View note3Button = rootView.findViewById(R.id.note_3_content);
        View servicesButton = rootView.findViewById(R.id.services);
        View disclaimerButton = rootView.findViewById(R.id.closing_text_content);

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUtils.openMap(getActivity(), office);
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A single entry is dialed directly. Several entries open a cancellable chooser
                // that lists them as written.
                if (phoneNumbers.length == 1) {
                    ContactUtils.callEmbassy(getActivity(), phoneNumbers[0]);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.assistance_button_call);
                    builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the text after the last ":" is dialed, trimmed, so "Fax: 222"
                            // dials "222". An entry without a colon is dialed whole.
                            String[] numbers = TextUtils.split(phoneNumbers[which], ":");
                            String number = numbers[numbers.length - 1].trim();
                            ContactUtils.callEmbassy(getActivity(), number);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    dialog.show();
                }
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUtils.emailContact(getActivity(), office);

            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUtils.openWebsite(getActivity(), office);

            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUtils.openSecondaryLink(getActivity(), office);

            }
        });

        ((TextView) directionsButton.findViewById(R.id.label)).setText(R.string.assistance_button_directions);
        ((TextView) directionsButton.findViewById(R.id.description)).setText(office.address);
        ((ImageView) directionsButton.findViewById(R.id.icon)).setImageResource(R.drawable.icon_navigate);

        // The distance label needs location permission and is hidden without it.
        if (LocationPermission.hasLocationPermission(getActivity())) {
            LatLng officeLocation = new LatLng(office.latitude, office.longitude);
            // getDistanceText receives the office coordinates and returns the text shown in the
            // directions row.
            String distanceLabel = ContactUtils.getDistanceText(getContext(), officeLocation);
            ((TextView) directionsButton.findViewById(R.id.distance)).setText(distanceLabel);
        } else {
            directionsButton.findViewById(R.id.distance).setVisibility(View.GONE);
        }

        // Each optional row below follows the same rule: when its field is non-blank the row is
        // filled, otherwise the row and its separator are hidden.
        if (!LocaleUtils.isBlankOrNull(office.phone)) {
            ((TextView) callButton.findViewById(R.id.label)).setText(R.string.assistance_button_call);
            ((TextView) callButton.findViewById(R.id.description)).setText(Html.fromHtml(TextUtils.join("<br/>", phoneNumbers)));
            ((ImageView) callButton.findViewById(R.id.icon)).setImageResource(R.drawable.icon_phone);
        } else {
            callButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.call_separator).setVisibility(View.GONE);
        }

        if (!LocaleUtils.isBlankOrNull(office.email1)) {
            ((TextView) emailButton.findViewById(R.id.label)).setText(R.string.assistance_button_email);
            ((TextView) emailButton.findViewById(R.id.description)).setText(office.email1);
            ((ImageView) emailButton.findViewById(R.id.icon)).setImageResource(R.drawable.icon_email);
        } else {
            emailButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.email_separator).setVisibility(View.GONE);
        }

        if (!LocaleUtils.isBlankOrNull(office.facebook)) {
            ((TextView) facebookButton.findViewById(R.id.label)).setText(TextUtils.isEmpty(office.facebookLabel) ? getText(R.string.assistance_facebook) : office.facebookLabel);
            ((ImageView) facebookButton.findViewById(R.id.icon)).setImageResource(R.drawable.icon_facebook);
        } else {
            facebookButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.social_media_divider).setVisibility(View.GONE);
        }

        if (!LocaleUtils.isBlankOrNull(office.twitter)) {
            ((TextView) twitterButton.findViewById(R.id.label)).setText(TextUtils.isEmpty(office.twitterLabel) ? getText(R.string.assistance_twitter) : office.twitterLabel);
            ((ImageView) twitterButton.findViewById(R.id.icon)).setImageResource(R.drawable.icon_twitter);
        } else {
            twitterButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.social_media_divider).setVisibility(View.GONE);
        }

        // The separator for the social group is hidden only when both the Facebook and Twitter
        // fields are blank.
        if (LocaleUtils.isBlankOrNull(office.facebook) && LocaleUtils.isBlankOrNull(office.twitter)) {
            rootView.findViewById(R.id.social_media_separator).setVisibility(View.GONE);
        }

        if (!LocaleUtils.isBlankOrNull(office.note1Text)) {
            ((TextView) note1Button.findViewById(R.id.label)).setText(office.note1Title);
            TextView description = (TextView) note1Button.findViewById(R.id.description);
            description.setText(Html.fromHtml(office.note1Text));
            // LinkMovementMethod makes links inside the note's HTML tappable. Without it they
            // would show but not respond to taps.
            description.setMovementMethod(LinkMovementMethod.getInstance());
            description.setLinksClickable(true);
        } else {
            note1Button.setVisibility(View.GONE);
            rootView.findViewById(R.id.note_1_separator).setVisibility(View.GONE);
        }

        if (!LocaleUtils.isBlankOrNull(office.note2Text)) {
            ((TextView) note2Button.findViewById(R.id.label)).setText(office.note2Title);
            TextView description = (TextView) note2Button.findViewById(R.id.description);
            description.setText(Html.fromHtml(office.note2Text));
            description.setMovementMethod(LinkMovementMethod.getInstance());
            description.setLinksClickable(true);
            rootView.findViewById(R.id.note_2_separator).setVisibility(View.GONE);
        } else {
            note2Button.setVisibility(View.GONE);
            rootView.findViewById(R.id.note_2_separator).setVisibility(View.GONE);
        }

        if (!LocaleUtils.isBlankOrNull(office.note3Text)) {
            ((TextView) note3Button.findViewById(R.id.label)).setText(office.note3Title);
            TextView description = (TextView) note3Button.findViewById(R.id.description);
            description.setText(Html.fromHtml(office.note3Text));
            description.setMovementMethod(LinkMovementMethod.getInstance());
            description.setLinksClickable(true);
            rootView.findViewById(R.id.note_3_separator).setVisibility(View.GONE);
        } else {
            note3Button.setVisibility(View.GONE);
            rootView.findViewById(R.id.note_3_separator).setVisibility(View.GONE);
        }

        if (office.passportServices) {
            ((TextView) servicesButton.findViewById(R.id.label)).setText(R.string.assistance_label_services);
            ((TextView) servicesButton.findViewById(R.id.description)).setText(this.getContext().getResources().getString(R.string.assistance_office_passport));
            rootView.findViewById(R.id.services_separator).setVisibility(View.GONE);
        } else {
            servicesButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.services_separator).setVisibility(View.GONE);
        }

        //Display Disclaimer if any
        List<Destination> destinations = TravelDatabaseHelper.getAdvisorySummariesByCountry(office.countryCode, LocaleUtils.getLanguageCode());
        String disclaimer = "";

        String emergencyNumber = getContext().getResources().getString(R.string.emergency_numbers_no_data);
        // The loop keeps the values of the last destination in the list. With an empty list, the
        // disclaimer stays "" and is hidden. The emergency text stays the no-data string, so the
        // row still appears if that string is not blank.
        for (int i = 0; i < destinations.size(); i++) {

            Destination destination = destinations.get(i);
            disclaimer = destination.closingText;
            emergencyNumber = destination.emergencyNumbers;
        }

        if (!LocaleUtils.isBlankOrNull(disclaimer)) {
            TextView disclaimerDescription = (TextView) disclaimerButton.findViewById(R.id.description);
            disclaimerDescription.setText(Html.fromHtml(disclaimer));
            disclaimerDescription.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimerDescription.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.grey_background));
            disclaimerDescription.setLinksClickable(true);
        } else {
            disclaimerButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.closing_text_separator).setVisibility(View.GONE);
        }

        //Display emergency info
        if (!LocaleUtils.isBlankOrNull(emergencyNumber)) {
            ((TextView) emergencyNumbersButton.findViewById(R.id.label)).setText(R.string.emergency_numbers_text);
            ((ImageView) emergencyNumbersButton.findViewById(R.id.icon)).setImageResource(R.drawable.icon_emergencynumbers);
            // Copied to a final local so the anonymous click listener can capture it.
            final String numbers = emergencyNumber;
            emergencyNumbersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bottom sheet shows the numbers text under the office's country name.
                    new EmergencyNumbersBottomSheet(v.getContext(), numbers, office.countryName).show();

                }
            });

        } else {
            emergencyNumbersButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.emergency_numbers_divider).setVisibility(View.GONE);
        }

        // These five action rows get the list selector background and are made clickable so they
        // show a pressed state.
        directionsButton.setBackgroundResource(R.drawable.list_selector);
        directionsButton.setClickable(true);
        callButton.setBackgroundResource(R.drawable.list_selector);
        callButton.setClickable(true);
        emailButton.setBackgroundResource(R.drawable.list_selector);
        emailButton.setClickable(true);
        facebookButton.setBackgroundResource(R.drawable.list_selector);
        facebookButton.setClickable(true);
        twitterButton.setBackgroundResource(R.drawable.list_selector);
        twitterButton.setClickable(true);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mapView is null in landscape, when offline, or after onDestroyView, and then nothing is
        // forwarded.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView normally destroys and clears mapView first, so this only acts if the view
        // was never torn down.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public final String getTitle() {
        // With no office the generic assistance title is used. Portrait shows only officeType, and
        // landscape adds the city, so "Embassy" in "Paris" becomes "Embassy, Paris".
        return office != null ? UiUtils.getOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT ? office.officeType : office.officeType + ", " + office.cityName : getContext().getResources().getString(R.string.actionbar_title_assistance);
    }


    /**
     * Check if this fragment contains a map object
     *
     * @return true if the map object is not null, otherwise false
     */
    private boolean hasMap() {
        // Tests the MapView field, not googleMap, so it can be true before any map callback has
        // delivered a GoogleMap.
        return mapView != null;
    }

}
