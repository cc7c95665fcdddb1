/*
 * List adapter for the settings screen that builds each row from its listType (1, 2 or 3) and
 * position, choosing layout, icon, text and accessibility description. Row 0 of type 1 is the
 * location-tracking switch. Turning it on without a granted permission opens StartupDialog with
 * this adapter as its callback, and the answer comes back through onResult to set the switch.
 * Other switch changes store the privacy level, log an analytics event and apply geo tracking.
 * Each call inflates a new view; convertView is not reused.
 */
package ca.gc.dfatd.travel.android.screens;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.StartupDialog;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ResultListener;
import ca.gc.dfatd.travel.android.utils.TrackingConfig;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.border.LocationPermission;

/**
 * created to handle images and content description in the group one the settings
 * listView
 */
public class SettingsAdapter extends ArrayAdapter<String> implements ResultListener.ResultCallback {

    private static final String TAG = SettingsAdapter.class.getSimpleName();

    final Activity activity;

    /**
     * Selects the row set: 1, 2 and 3 have layouts below, and any other value makes getView return
     * null.
     */
    private final int listType;

    private final String[] items;

    private SwitchCompat switchView;

    public SettingsAdapter(Activity activity, String[] items,  int listType, int resource) {
        super(activity,  resource, items);
        this.activity = activity;
        this.items = items;
        this.listType = listType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final LayoutInflater inflater = activity.getLayoutInflater();

        View view = null;
        ImageView imageView;

        // group 1
        if (listType == 1) {
            // Positions other than 0 and 1 in type 1 leave view null.
            switch(position) {
                case 0:
                    view = inflater.inflate(R.layout.item_settings_group1, parent, false);

                    // A11Y - set view to not for accessibility
                    ViewCompat.setImportantForAccessibility(
                            view,
                            ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO
                    );

                    // The field keeps the switch from the last row-0 inflation, and
                    // onResult acts on that one. It stays null until row 0 of group 1 has
                    // been built.
                    switchView = (SwitchCompat) view.findViewById(R.id.settingsGroup1Switch);
                    // A11Y - set contentDescription for the switch on the group one
                    switchView.setContentDescription(items[position]);
                    switchView.setText(items[position]);

                    imageView = (ImageView) view.findViewById(R.id.ivIcon);
                    Drawable dr = ContextCompat.getDrawable(getContext(), R.drawable.location);
                    imageView.setImageDrawable(dr);

                    boolean isChecked = LocationPermission.isGeoTrackingEnabled(getContext());

                    // The state is set before the listener is attached, so filling the row does
                    // not run the change logic below.
                    switchView.setChecked(isChecked);

                    final LocationManager manager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );

                    // With GPS off, the switch still shows its state but cannot be toggled.
                    if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                        switchView.setEnabled(false);
                    }
                    else{
                        switchView.setEnabled(true);
                    }

                    switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            Log.i(TAG, "Item pressed position " +position  + " " + R.id.settingsGroup1Switch);

                            // one of the group 1 switches (e.g. location services)
                            if (buttonView.getId() == R.id.settingsGroup1Switch) {
                                    Log.i(TAG, "Item pressed settingsGroup1Switch");

                                boolean isTracking = PreferenceHelper.isGeoTrackingGranted(activity);

                                Log.i(TAG, "++++Is granted " + isTracking + "; checked " + isChecked);

                                // Turning the switch on without a granted permission shows the
                                // rationale dialog, which reports back through onResult.
                                // The dialog is not shown if PreferenceHelper.isTracking already
                                // returns true.
                                if (!isTracking && isChecked){
                                    FragmentManager fragmentManager = activity.getFragmentManager();
                                    StartupDialog dialog = new StartupDialog();
                                    StartupDialog.setCallback(SettingsAdapter.this);
                                    dialog.showRationale = true;

                                    PreferenceHelper.isGeoTrackingRequested(activity);
                                    if (!PreferenceHelper.isTracking(activity)) {
                                        dialog.show(fragmentManager, "SHOW");
                                    }
                                }
                                else {
                                    // This branch runs when the switch is turned off, or turned on
                                    // with permission already granted. privacyLevel always ends up
                                    // equal to trackingLevel: GEO_TRACKING's value when on, NO's
                                    // value when off.
                                    int trackingLevel =
                                            isChecked ? TrackingConfig.TrackingLevel.GEO_TRACKING.value :
                                                    TrackingConfig.TrackingLevel.NO.value;
                                    boolean checked = trackingLevel != TrackingConfig.TrackingLevel.NO.value;
                                    int privacyLevel = checked ? TrackingConfig.TrackingLevel.GEO_TRACKING.value : TrackingConfig.TrackingLevel.NO.value;

                                    PreferenceHelper.setPrivacyOptions(activity, privacyLevel);

                                    Application application = activity.getApplication();
                                    // The event label is "true" or "false", following the new
                                    // switch state.
                                    AnalyticsTracker.trackEvent(application,
                                            "Settings",
                                            "Change Privacy",
                                            Boolean.toString(checked));
                                    LocationPermission.applyGeoTracking(checked, activity);

                                }
                            }
                        }
                    });
                    break;
                case 1:
                    view = inflater.inflate(R.layout.item_settings_group2, parent, false);
                    TextView textView = (TextView) view.findViewById(R.id.settings_group2_desc);
                    textView.setText(items[position]);
                    imageView = (ImageView) view.findViewById(R.id.ivIcon);
                    dr = ContextCompat.getDrawable(getContext(), R.drawable.language);
                    imageView.setImageDrawable(dr);
                    // A11Y - set contentDescription for the settings item
                    view.setContentDescription( activity.getString(R.string.text_change_language) );
                    break;
            }
        }
        // group 2
        else if (listType == 2) {

            // Positions 0 to 3 get icons, and higher positions keep the layout's default image;
            // only 0 and 1 get a row content description.
            view = inflater.inflate(R.layout.item_settings_group2, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.settings_group2_desc);
            textView.setText(items[position]);
            imageView = (ImageView) view.findViewById(R.id.ivIcon);

            Drawable dr;
            switch (position) {
                case 0:
                    dr = ContextCompat.getDrawable(getContext(), R.drawable.terms);
                    imageView.setImageDrawable(dr);
                    break;
                case 1:
                    dr = ContextCompat.getDrawable(getContext(), R.drawable.comments);
                    imageView.setImageDrawable(dr);
                    break;
                case 2:
                    dr = ContextCompat.getDrawable(getContext(), R.drawable.faq);
                    imageView.setImageDrawable(dr);
                    break;
                case 3:
                    dr = ContextCompat.getDrawable(getContext(), R.drawable.ask_travel);
                    imageView.setImageDrawable(dr);
                    break;
            }

            switch (position) {
                case 0:
                    // A11Y - set contentDescription for the first element
                    view.setContentDescription( activity.getString(R.string.settings_terms_content_description) );
                    break;
                case 1:
                    // A11Y - set contentDescription for the second element
                    view.setContentDescription( activity.getString(R.string.settings_welcome_content_description) );
                    break;
            }
        }
        // group 3
        else if (listType == 3) {

            // Type 3 rows have no icon; only position 0 gets a content description.
            view = inflater.inflate(R.layout.item_settings_group3, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.settings_group3_desc);
            textView.setText(items[position]);

            switch (position) {
                case 0:
                    // A11Y - set contentDescription for the first element
                    view.setContentDescription( activity.getString(R.string.settings_destinations_content_description) );
                    break;
            }
        }

        return(view);
    }

    /**
     * setChecked runs the switch's change listener when the state actually changes, so a true
     * answer on an unchecked switch goes through the change logic above again. Row 0 of group 1
     * must have been built first.
     */
    @Override
    public final void onResult(boolean stayOn){
        if(!stayOn){
            switchView.setChecked(false);
        }
        else{
            switchView.setChecked(true);
        }
    }
}
