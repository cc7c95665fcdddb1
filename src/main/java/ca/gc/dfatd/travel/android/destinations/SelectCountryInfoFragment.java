package ca.gc.dfatd.travel.android.destinations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelBaseActivity;
import ca.gc.dfatd.travel.android.nav.FloatingActionButton;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.AutoScaleTextView;
import ca.gc.dfatd.travel.android.utils.CountryDataLoader;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.imageloader.DestinationImageDownloader;

import java.util.Date;

/**
 * Intro screen for choosing a country. It listens to its own task counter so it can close the busy
 * dialog once background work finishes.
 */
public class SelectCountryInfoFragment extends Fragment implements
        ReferenceCounter.Listener {
    static final String TAG = SelectCountryInfoFragment.class.getSimpleName();
    /**
     * Key under which the pending task count is kept in the argument and saved-state bundles.
     */
    private static String taskCountKey = "taskCount";
    //3 minutes (in milliseconds).
    private static long updateIntervalMs = 1000 * 60 * 3;
    private FloatingActionButton addCountryFab;
    private AutoScaleTextView infoText1;
    private AutoScaleTextView infoText2;
    private ImageView icon;
    private ReferenceCounter taskCounter = null;
    /**
     * Starts at 0, so the three-minute throttle never blocks the first check. For example, now
     * minus 0 is far above 180,000 ms.
     */
    private long lastLoadTime = 0;

    /**
     * The counter is created and subscribed here, before onCreate runs. That way setCount has a
     * target and count changes reach onTrackerChange.
     */
    public SelectCountryInfoFragment() {
        taskCounter = new ReferenceCounter();
        taskCounter.addListener(this);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Restore the task count passed in the arguments.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // If the key is absent, getInt returns 0 and the counter starts empty.
            taskCounter.setCount(arguments.getInt(taskCountKey));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(taskCountKey, taskCounter.getCount());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle state) {
        // Initialize the destination image downloader, the images are needed here.
        DestinationImageDownloader.initialize(this.getContext());

        final View view = inflater.inflate(R.layout.fragment_select_country_info,
                container, false);
        icon = view.findViewById(R.id.ivIcon);
        infoText1 = view.findViewById(R.id.info_text1);
        infoText2 = view.findViewById(R.id.info_text2);

        icon.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.rectangle_598));
        infoText1.setText(getString(R.string.select_country_desc1));
        infoText2.setText(getString(R.string.select_country_desc2));

        infoText1.fitText(getContext(), 1.0, -1, 16, 12);
        infoText2.fitText(getContext(), 1.0, -1, 16, 12);

        this.addCountryFab = view
                .findViewById(R.id.add_country_fab);
        this.addCountryFab.activate();
        this.addCountryFab
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(final View v) {
                        //If there's no network show the dialog letting the user know
                        //and don't go further. Otherwise show the page for adding a country.
                        if (!ServerRequest.isNetworkAvailable(getContext())) {
                            SingleDialogHelper.showDialog(getFragmentManager());
                        } else {
                            final FragmentNavigator navigator = AppUtils
                                    .getTravelApplication().fragmentNavigator;

                            final Bundle fragmentArgs = null;
                            final boolean clearBack = false;
                            final boolean historyEligible = false;

                            navigator.showFragment(
                                    getActivity(), SelectCountryFragment.class,
                                    fragmentArgs, clearBack, historyEligible);
                        }
                    }
                });

        UiUtils.setPressHighlight(addCountryFab);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
            // Coming back through a back press skips the refresh check and only resets the
            // counter.
            if((getContext() instanceof TravelBaseActivity) && ((TravelBaseActivity)getContext()).backPressed){
                taskCounter.reset();
            }
        //loads new country data if it has not been updated for some time
        else {
            long now = (new Date()).getTime();

            long last = PreferenceHelper.getLastDestinationUpdate(getActivity());

            // The threshold below is computed in int: 1000*60*60*24*3 = 259,200,000 ms. That fits,
            // but 25 or more days would exceed Integer.MAX_VALUE and overflow.
            long timePassed = (new Date()).getTime() - last;
            //We want to update every 3 days
            if (timePassed >= (1000 * 60 * 60 * 24 * 3) &&
                    ServerRequest.isNetworkAvailable(getActivity()) &&
                    (now - lastLoadTime) > updateIntervalMs) {
                //Show the loading dialog when we are updating the data
                DialogUtils.showWait(getActivity(), getResources().getString(R.string.loading_in_progress));
                // Recorded before the load starts. Any resume within the next three minutes then
                // skips loading, even if this load fails.
                lastLoadTime = now;
                CountryDataLoader.LoadOptions loadOptions = new CountryDataLoader.LoadOptions(false);
                // The wait dialog is closed only through onTrackerChange, so the loader has to
                // share this fragment's counter.
                CountryDataLoader loader = new CountryDataLoader(SelectCountryInfoFragment.this.getActivity(), taskCounter);
                loader.execute(loadOptions);
            }
        }
    }

    /**
     * Called when the current background task status changes.
     */
    @Override
    public final void onTrackerChange(final int status) {
        // If there are no more active background tasks, hide the busy dialog.
        if (status <= 0) {
            // A count that has dropped below zero also closes the dialog.
            DialogUtils.hideWait(getActivity());
        }
    }

    /**
     * Called when a country has been added to the user's list.
     *
     * @param status     the completion status.
     * @param errmessage an error message, if any, to be reported.
     */
    @Override
    public final void showMessage(final int status, final String errmessage) {
        final FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;

        // Show a dialog if an error occurred.
        FragmentNavigator.showError(this.getActivity(), status, errmessage);

        // The counter is cleared after any error has been reported.
        taskCounter.reset();
    }
}
