/*
 * Wraps a BottomSheetDialog holding a list of assistance categories and, optionally, map and
 * satellite tabs. Picking list entry 5 opens the SOS form address with an ACTION_VIEW intent. Any
 * other entry opens AssistanceDetailFragment with the entry's index. In both cases the sheet is
 * hidden and an analytics event with the category label is logged. The tabs call
 * BottomSheetListener, move the blue indicator to the chosen tab and hide the sheet. The behavior
 * callback shows the dialog when the sheet expands and hides it when the sheet is hidden, and
 * dismiss hides the dialog rather than dismissing it.
 */
package ca.gc.dfatd.travel.android.assistance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.html.HtmlPageBuilder;

import java.util.List;

/*
 * Displays a BottomSheet dialog for navigation/selection of between list, map and satellite view options.
 */
public class AssistanceBottomSheet {
    private static final String TAG = AssistanceBottomSheet.class.getSimpleName();
    BottomSheetBehavior<View> behavior;
    BottomSheetListener listener;
    Activity activity;
    LinearLayout mapTab;
    LinearLayout satelliteTab;
    BottomSheetDialog dialog;

    public AssistanceBottomSheet(final Activity activity, BottomSheetListener listener, boolean showMapTabs) {
        this.activity = activity;
        this.listener = listener;

        View view = View.inflate(activity, R.layout.fragment_assistance_bottom_sheet, null);
        dialog = new BottomSheetDialog(activity);
        dialog.setContentView(view);

        // The behavior comes from the content view's parent, the container the dialog puts the
        // content in, so setContentView has to run first.
        behavior = BottomSheetBehavior.from((View) view.getParent());
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // keep the dialog in step with the sheet being expanded or hidden
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    dialog.show();
                } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dialog.hide();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        ListView optionsView = (ListView) view.findViewById(R.id.options_view);

        // Add blank spacer header and footer views to give some top and bottom padding in the BottomSheet
        View spacerView = new View(activity);
        // 8dp spacers, not clickable; a view can have one parent only, so each has its own.
        spacerView.setMinimumHeight(UiUtils.dipToPx(8, activity));
        // Passing false keeps the spacer from being selected or reported as an item.
        optionsView.addHeaderView(spacerView, null, false);
        View footerSpacerView = new View(activity);
        footerSpacerView.setMinimumHeight(UiUtils.dipToPx(8, activity));
        optionsView.addFooterView(footerSpacerView, null, false);

        // Indexed by destination index, so it needs a label for every list row, including entry 5.
        final List<String> categoryLabels = HtmlPageBuilder.getCategoryLabels();
        optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View clickedView, int position, long id) {
                FragmentNavigator fragmentNavigator = AppUtils.getTravelApplication().fragmentNavigator;
                // need to account for spacer header view
                int destinationIndex = position - 1;
                // List position 6, counting the header spacer, is entry 5. It leaves the app
                // instead of opening a detail fragment.
                if (destinationIndex == 5) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.asset_sos_form)));
                    activity.startActivity(intent);
                } else {
                    Bundle bundle = new Bundle();
                    // AssistanceDetailFragment reads this index to pick the category to show.
                    bundle.putInt(AssistanceDetailFragment.INDEX_ARG, destinationIndex);
                    fragmentNavigator.invokeFragment(activity, AssistanceDetailFragment.class, bundle);
                }
                // The sheet is hidden before the analytics call. An index without a label would
                // throw after navigation has already happened.
                dismiss();
                AnalyticsTracker.trackEvent(activity.getApplication(), "Assistance", "View Detail", categoryLabels.get(destinationIndex));
            }
        });

        // Without map tabs, mapTab and satelliteTab stay null, which selectMap checks.
        if (showMapTabs) {
            mapTab = (LinearLayout) view.findViewById(R.id.view_as_map);
            mapTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMap();
                }
            });

            TextView mapTextView = (TextView) mapTab.findViewById(R.id.label);
            mapTextView.setText(R.string.assistance_tabs_map);

            satelliteTab = (LinearLayout) view.findViewById(R.id.view_as_satellite);
            satelliteTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tab fields are assigned in the constructor before any click can arrive.
                    if (satelliteTab != null) {
                        AssistanceBottomSheet.this.listener.onSatelliteSelected();

                        View satelliteIndicatorView = satelliteTab.findViewById(R.id.map_indicator);
                        View mapIndicatorView = mapTab.findViewById(R.id.map_indicator);
                        // Blue marks the chosen tab and transparent clears the other, mirroring
                        // selectMap.
                        satelliteIndicatorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.travel_blue));
                        mapIndicatorView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));

                        // Relayout is requested so the new indicator colours are redrawn.
                        satelliteIndicatorView.requestLayout();
                        mapIndicatorView.requestLayout();

                        dismiss();
                    }
                }
            });

            TextView satelliteTextView = (TextView) satelliteTab.findViewById(R.id.label);
            satelliteTextView.setText(R.string.assistance_tabs_satellite);
        } else {
            // hide the map type tabs when no map is shown
            View mapTypeView = view.findViewById(R.id.map_type);
            // Hiding the container removes both tabs, so only the category list shows.
            mapTypeView.setVisibility(View.GONE);
        }

        // The list rows come from AssistanceAdapter2, and click positions are taken relative to
        // its items after the header spacer.
        optionsView.setAdapter(new AssistanceAdapter2(activity));

    }

    public final void dismiss() {
        // The dialog is hidden directly, because collapsing the sheet does not reach the
        // callback's STATE_HIDDEN branch.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        dialog.hide();
    }

    /**
     * Show the Map selected in the Bottom Sheet.
     */
    public final void selectMap() {
        // mapTab is null when the sheet was built without map tabs, so the call then does nothing,
        // not even notify the listener.
        if (mapTab != null) {
            AssistanceBottomSheet.this.listener.onMapSelected();

            View mapIndicatorView = mapTab.findViewById(R.id.map_indicator);
            // satelliteTab is always assigned together with mapTab, so it is not null once mapTab
            // is set.
            View satelliteIndicatorView = satelliteTab.findViewById(R.id.map_indicator);
            mapIndicatorView.setBackgroundColor(ContextCompat.getColor(activity, R.color.travel_blue));
            satelliteIndicatorView.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));

            mapIndicatorView.requestLayout();
            satelliteIndicatorView.requestLayout();

            dismiss();
        }
    }

    public interface BottomSheetListener {
        void onMapSelected();
        void onSatelliteSelected();
    }
}
