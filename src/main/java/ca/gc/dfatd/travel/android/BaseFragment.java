/*
 * Abstract base for support-library fragments. On attach it compares the activity's current
 * orientation with the one kept in the application's key-value store, then calls the activity's
 * updateOrientation and clears its created flag. On resume it sends screenName to analytics when
 * one is set, and it puts the subclass's getTitle on the action bar. Instances are retained across
 * activity re-creation.
 */
package ca.gc.dfatd.travel.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getSimpleName();

    protected Listener listener;
    protected String screenName = null;
    public boolean shouldRetain = true;
    public boolean overlayEnabled;
    private boolean loadRequired;

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // cause the system to run the orientation check logic
        TravelBaseActivity travelBaseActivity = DialogUtils.toTravelActivity(activity);

        // Also used as the default when no orientation has been stored, so a first lookup counts
        // as a match.
        int current = travelBaseActivity.getResources().getConfiguration().orientation;

        // the stored orientation is only looked up when the activity was not just created
        loadRequired = travelBaseActivity.created
                || ((Integer) AppUtils.getTravelApplication().keyValueStore.getOrDefault(TravelBaseActivity.ORIENTATION_KEY, Integer.valueOf(current))).intValue() == current;

        // The stored value is read above, before updateOrientation is called.
        travelBaseActivity.updateOrientation();

        // Cleared so that later attaches to the same activity compare against the stored
        // orientation, unless the activity sets created again.
        travelBaseActivity.created = false;
        if (listener != null) {
            listener = null;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retention, this fragment object and its fields such as screenName survive the
        // activity being rebuilt, for example on rotation.
        setRetainInstance(true);
    }

    public void onResume() {
        super.onResume();

        // A null screenName means the screen is not tracked. Subclasses set it.
        if (this.screenName != null) {
            AnalyticsTracker.trackScreen((TravelApplication) getActivity().getApplication(), screenName);
        }

        // The title is taken from the subclass on every resume, so it is applied again after
        // returning to this fragment.
        UiUtils.getActionBar(getActivity()).setTitle(getTitle());
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.listener != null) {
            this.listener = null;
        }
    }

    public abstract String getTitle();

    protected interface Listener {
    }
}
