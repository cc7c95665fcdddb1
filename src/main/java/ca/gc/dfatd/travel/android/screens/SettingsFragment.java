/*
 * Builds the settings screen from three resource-driven groups: two lists whose row positions map
 * to actions, and a button that stops tracking every destination. onCreateView inflates the layout
 * and fills each header from settings_group_header. It gives each list a SettingsAdapter sized by
 * measureListHeight, and wires click handlers that open detail fragments through the app's
 * FragmentNavigator, launch system or browser intents, and log an analytics event. The deselect
 * flow checks for tracked countries, asks for confirmation and needs a network connection. It then
 * clears the server subscription and each country's selected flag, both in memory and in the
 * database.
 */
package ca.gc.dfatd.travel.android.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.ConnectivityErrorDialog;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.destinations.DeviceRegistrar;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Showing Settings Page
 */
public class SettingsFragment extends BaseFragment {
    /**
     * Only the first group's list is kept in a field; the second list is a local in onCreateView.
     */
    private ListView listView;

    static final String TAG = SettingsFragment.class.getSimpleName();


    /**
     * Constructor
     */
    public SettingsFragment() {

    }


    /**
     * Override onAttach method
     *
     * @param activity reference to parent activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Override onDetach method
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on the options menu through the shared navigator; screenName is set here, before
        // any view exists.
        FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
        navigator.enableOptionsMenu(this);
        this.screenName = "Settings";
    }

    /**
     * Override onCreateView
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater
                .inflate(R.layout.fragment_settings, container, false);
        // The header array must have at least three entries, read at indices 0 to 2; fewer would
        // throw ArrayIndexOutOfBoundsException.
        String[] groupList = getResources().getStringArray(
                R.array.settings_group_header);
        // display group header
        TextView settingsLabel = (TextView) view
                .findViewById(R.id.settings_group1_header);
        settingsLabel.setText(groupList[0]);
        listView = (ListView) view.findViewById(R.id.listViewSettingsGroup1);
        String[] headings = getResources().getStringArray(
                R.array.settings_group1_list_array);
        SettingsAdapter settingsAdapter = new SettingsAdapter(getActivity(),
                headings, 1, R.layout.item_settings_group1);
        listView.setAdapter(settingsAdapter);
        // This must follow setAdapter, because measureListHeight returns early when the list has
        // no adapter; it sizes the list to show every row at once.
        measureListHeight(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
                // Positions follow the order of settings_group1_list_array; only rows 0 and 1 have
                // actions, and any other position falls through and does nothing.
                switch (position) {
                    case 0:
                        Bundle bundleTC = new Bundle();
                        // The position goes in as a decimal string under the detail fragment's
                        // index key, here always "0".
                        bundleTC.putString(SettingsDetailFragment.SETTINGS_GROUP2_INDEX_KEY, Integer.toString(position));
                        navigator.invokeFragment(getActivity(), SettingsDetailFragment.class, bundleTC);
                        AnalyticsTracker.trackEvent(getActivity().getApplication(), "Settings", "View Terms and Conditions", null);
                        break;
                    case 1:
                        AnalyticsTracker.trackEvent(getActivity().getApplication(), "Settings", "View Language Select", null);
                        // Opens the system language settings as a new activity; the app's own
                        // state is not changed here.
                        Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
                        getContext().startActivity(intent);

                        break;
                }


            }
        });
        // display group header
        TextView settingsLabel2 = (TextView) view
                .findViewById(R.id.settings_group2_header);
        settingsLabel2.setText(groupList[1]);
        ListView listView2 = (ListView) view
                .findViewById(R.id.listViewSettingsGroup2);
        String[] headings2 = getResources().getStringArray(
                R.array.settings_group2_list_array);
        SettingsAdapter settingsAdapter2 = new SettingsAdapter(getActivity(),
                headings2, 2, R.layout.item_settings_group2);
        listView2.setAdapter(settingsAdapter2);
        measureListHeight(listView2);
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
                // Positions follow settings_group2_list_array: 0 opens the detail fragment, 1
                // comments, 2 help and FAQ, 3 an external link; other positions do nothing.
                switch (position) {
                    case 0:
                        Bundle bundleTC = new Bundle();
                        bundleTC.putString(SettingsDetailFragment.SETTINGS_GROUP2_INDEX_KEY, Integer.toString(position));
                        navigator.invokeFragment(getActivity(), SettingsDetailFragment.class, bundleTC);
                        AnalyticsTracker.trackEvent(getActivity().getApplication(), "Settings", "View Terms and Conditions", null);


                        break;
                    case 1:
                        Bundle bundleComments = new Bundle();
                        // The detail fragment gets a title and an asset name, both from string
                        // resources, so changing what is shown means changing those strings.
                        bundleComments.putString(AssistanceDetailFragment.ASSET_TITLE_KEY, getContext().getResources().getString(R.string.text_comments));
                        bundleComments.putString(AssistanceDetailFragment.ASSET_NAME_KEY, getContext().getResources().getString(R.string.asset_comments));
                        navigator.invokeFragment(getActivity(), AssistanceDetailFragment.class, bundleComments);
                        AnalyticsTracker.trackEvent(getActivity().getApplication(), "Settings", "View Comments", null);


                        break;
                    case 2:
                        Bundle bundleHelpFaq = new Bundle();
                        bundleHelpFaq.putString(AssistanceDetailFragment.ASSET_TITLE_KEY, getContext().getResources().getString(R.string.text_help_and_faq));
                        bundleHelpFaq.putString(AssistanceDetailFragment.ASSET_NAME_KEY, getContext().getResources().getString(R.string.asset_help_faq));
                        navigator.invokeFragment(getActivity(), AssistanceDetailFragment.class, bundleHelpFaq);
                        AnalyticsTracker.trackEvent(getActivity().getApplication(), "Settings", "View Help and FAQ", null);

                        break;
                    case 3:
                        // The URL comes from a string resource and opens in whatever app handles
                        // ACTION_VIEW; if none does, startActivity throws
                        // ActivityNotFoundException.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_ask_travel)));
                        startActivity(intent);
                        AnalyticsTracker.trackEvent(getActivity().getApplication(), "Settings", "Ask Travel", null);


                        break;
                }

            }
        });

        // display group header
        TextView settingsLabel3 = (TextView) view
                .findViewById(R.id.settings_group3_header);
        settingsLabel3.setText(groupList[2]);
        Button deselectButton = (Button) view.findViewById(R.id.deselectButton);
        deselectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdvisoryRepository repository = AppUtils.getTravelApplication().advisoryRepository;
                // With nothing tracked, a plain message replaces the confirmation dialog and
                // nothing is changed.
                if (repository.getTrackedCountries().size() == 0) {
                    DialogUtils.showMessage(getActivity(),getString(R.string.delete_destinations_no_selected_countries),getString(R.string.loading_failed_accept));
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setPositiveButton(R.string.delete_all_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // continue with delete
                            if (ServerRequest.isNetworkAvailable(getContext())) {
                                DialogUtils.showWait(getActivity(), getResources().getString(R.string.loading_in_progress));
                                String gcmRegId = PreferenceHelper.getGcmRegId(getContext());
                                // Without a stored registration id the server call is skipped, but
                                // the local countries are still deselected below.
                                if (gcmRegId != null) {
                                    // Registration replaces the device's country list on the
                                    // server, so an empty list unsubscribes it from every country.
                                    List<Country> list = new ArrayList<Country>();
                                    DeviceRegistrar.registerDevice(getActivity(), gcmRegId, list, true, null);
                                }
                                AdvisoryRepository repository2 = AppUtils.getTravelApplication().advisoryRepository;
                                // The list is fetched once and cleared by index; each country is
                                // unflagged both in memory and through the database helper.
                                List<Country> trackedCountries = repository2.getTrackedCountries();
                                for (int j = 0; j < trackedCountries.size(); j++) {
                                    Country country = trackedCountries.get(j);
                                    country.isSelected = false;
                                    TravelDatabaseHelper.setCountrySelected(country.countryId, false);
                                }
                                // A fresh query decides the outcome: the wait dialog is hidden and
                                // the snackbar shown only when that query returns no countries.
                                if (repository2.getTrackedCountries().size() == 0) {
                                    DialogUtils.hideWait(getActivity());
                                    // The snackbar is anchored to the fragment's root view, not
                                    // the clicked button; its text view is found by the support
                                    // library's id and recoloured white.
                                    Snackbar snackbar = Snackbar.make(view, R.string.delete_all_toast, Snackbar.LENGTH_LONG);
                                    View sbView = snackbar.getView();
                                    TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                                    textView.setTextColor(Color.WHITE);
                                    snackbar.show();
                                }
                            } else {
                                ConnectivityErrorDialog errorDialog = new ConnectivityErrorDialog();
                                errorDialog.show(getFragmentManager(), null);
                            }
                        }
                    });
                    // Cancel has no action of its own; the dialog simply dismisses.
                    builder.setNegativeButton(getResources().getString(R.string.delete_all_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setMessage(R.string.delete_all_message);
                    builder.setTitle(R.string.delete_all_areyousure);
                    final AlertDialog dialog = builder.create();
                    // The positive button is coloured in onShow because AlertDialog.getButton
                    // returns null until the dialog has been shown.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
                        }
                    });
                    dialog.show();
                }
            }
        });
        return view;
    }

    /**
     * Re-measure ListView height
     */
    private static void measureListHeight(ListView listView) {
        // The cast assumes the list holds a SettingsAdapter; any other adapter type throws
        // ClassCastException.
        SettingsAdapter listAdapter = (SettingsAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh, with no recycled view, so its natural height can be
            // measured.
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs for both dimensions, so each row reports the
            // height it wants with no width limit.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // The total is the row heights plus one divider between each pair of rows; three 48px rows
        // with a 2px divider give 144 + 2 * 2 = 148. With zero rows it gives the negative of one
        // divider height.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Override onResume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns title string to display in action bar
     *
     * @return title string
     */
    @Override
    public final String getTitle() {
        // The title is read from resources on each call, so it follows the current locale;
        // getContext() is null while the fragment is detached.
        return getContext().getResources().getString(R.string.actionbar_title_settings);
    }
}
