package ca.gc.dfatd.travel.android.waittime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelBaseActivity;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.BorderWaitManager;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.LocaleUtils;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;
import ca.gc.dfatd.travel.android.utils.border.BorderCrossing;
import ca.gc.dfatd.travel.android.utils.border.BorderWaitTask;
import ca.gc.dfatd.travel.android.utils.border.BorderWaitTimes;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the border wait times for one travel direction.
 */
public class WaitTimeFragment extends Fragment implements BorderWaitTimeAdapter.BookmarkChangeListener, ReferenceCounter.Listener {
    public static final String TAG = WaitTimeFragment.class.getSimpleName();
    public static String TASK_COUNT_KEY = "taskCount";
    public static String SELECTED_ID_KEY = TAG + ".SELECTED_ID";
    public static String IS_CANADA_BOUND_KEY = TAG + ".IS_CANADA_BOUND";
    /**
     * Created by whoever registers first. While null, notifyChangeListeners does nothing.
     */
    List<ChangeListener> listeners;
    private boolean isCanadaBound;
    private BorderWaitTimeAdapter adapter;
    private ListView listView;
    private ReferenceCounter tracker = null;

    /**
     * The fragment listens to its own counter, so onTrackerChange runs as border tasks change the
     * count.
     */
    public WaitTimeFragment() {
        tracker = new ReferenceCounter();
        tracker.addListener(this);
    }

    /**
     * The direction goes into the arguments so that it survives re-creation of the fragment.
     * onCreate reads it back from there.
     */
    public static WaitTimeFragment newInstance(boolean isCanadaBound) {
        WaitTimeFragment fragment = new WaitTimeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_CANADA_BOUND_KEY, isCanadaBound);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void notifyChangeListeners(String borderCode, boolean scroll) {
        if (listeners != null) {
            for (ChangeListener listener : listeners) {
                listener.onChange(borderCode, scroll);
            }
        }
    }

    @Override
    public final void onBookmarkChanged(String borderCode, boolean scroll) {
        notifyChangeListeners(borderCode, scroll);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, so a new fragment starts with a count of
            // zero.
            tracker.setCount(bundle.getInt(TASK_COUNT_KEY));
            isCanadaBound = bundle.getBoolean(IS_CANADA_BOUND_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_CANADA_BOUND_KEY, isCanadaBound);
        outState.putInt(TASK_COUNT_KEY, tracker.getCount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wait_time, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        // The adapter reports row changes back through onBookmarkChanged, so this fragment must be in its
        // listener list.
        adapter = new BorderWaitTimeAdapter(getActivity(), getActivity().getSupportFragmentManager());
        if (adapter.listeners == null) {
            adapter.listeners = new ArrayList<>();
        }
        adapter.listeners.add(this);
        listView.setAdapter(adapter);

        boolean showDialog = !ServerRequest.isNetworkAvailable(getContext());
        if (showDialog) {
            SingleDialogHelper.showOnce(getFragmentManager());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The direction must be set before refreshWaitTimes, or the adapter loads rows for its previous
        // direction.
        adapter.isCanadaBound = isCanadaBound;
        adapter.refreshWaitTimes();
        scrollToSelected();

        // There are three cases. After back navigation, the counter is reset and nothing is
        // fetched. When offline, distances are recomputed and the list is redrawn from cache only
        // if updateDistances returns true. When online, a fetch starts if the cache is empty, the
        // language changed, or needsReload finds stale data; otherwise it is as offline.
        if (getContext() instanceof TravelBaseActivity && ((TravelBaseActivity) getContext()).backPressed) {
            tracker.reset();
        } else if (!ServerRequest.isNetworkAvailable(getContext())) {
            if (BorderWaitTimes.updateDistances(getContext()))  {
                syncData(null, false);
            }
        } else {
            BorderWaitManager borderWaitManager = AppUtils.getTravelApplication().borderWaitManager;
            List<BorderCrossing> borders = borderWaitManager.getBorderWaitTimes();
            boolean needsReload = !CollectionUtils.isListNotEmpty(borders) || borderWaitManager.hasLanguageChanged(getContext()) || needsReload(borders);
            if (needsReload) {
                // The wait dialog is hidden in onTrackerChange once the counter drops to zero.
                DialogUtils.showWait(getActivity(), getResources().getString(R.string.loading_in_progress));

                // No new task is started while one is already loading, e.g. for the other page
                if (!borderWaitManager.loading) {
                    // For example, with an empty cache forceLoad is true, so the task fetches.
                    boolean forceLoad = (borders == null || borders.size() == 0 || needsReload(borders));
                    BorderWaitTask.Params params = new BorderWaitTask.Params(forceLoad);
                    new BorderWaitTask(getActivity(), tracker).execute(new BorderWaitTask.Params[]{params});
                }
            } else if (BorderWaitTimes.updateDistances(getContext())) {
                // Complete data is not fetched again, but its distances follow the saved fix.
                syncData(null, false);
            }
        }

        // The flag is cleared after use, so only the first resume after back navigation skips
        // loading.
        if (getContext() != null && getContext() instanceof TravelBaseActivity) {
            ((TravelBaseActivity) getContext()).backPressed = false;
        }
    }

    /**
     * A null or empty list returns false, because the caller tests emptiness itself. A count that
     * differs from officeCount, a language change, or any border with a non-positive time in
     * either direction returns true.
     */
    private boolean needsReload(List<BorderCrossing> borders) {
        boolean needsReload = false;
        if (CollectionUtils.isListNotEmpty(borders)) {
            if (borders.size() != BorderWaitTimes.officeCount) {
                needsReload = true;
            } else if (AppUtils.getTravelApplication().borderWaitManager.hasLanguageChanged(getContext())) {
                needsReload = true;
            } else {
                for (int i = 0; i < borders.size(); i++) {
                    BorderCrossing border = borders.get(i);
                    if (border.canadaBoundTime <= 0 || border.usBoundTime <= 0)
                        return true;
                }
            }
        }
        return needsReload;
    }

    // From ReferenceCounter.Listener
    @Override
    public final void onTrackerChange(int count) {
        if (count <= 0) {
            // Both pages show the fetched list, so both are synced through the pager.
            notifyChangeListeners(null, true);
            DialogUtils.hideWait(getActivity());
        }
    }

    // From ReferenceCounter.Listener
    @Override
    public final void showMessage(int locatorId, String message) {
        FragmentNavigator.showError(getActivity(), locatorId, message);
        tracker.reset();
    }

    /**
     * The list is always reloaded, but it only scrolls when scroll is true. It scrolls
     * smoothly to a named border if found, otherwise to the cached selection. A blank code counts
     * as no code.
     */
    public final void syncData(String borderCode, boolean scroll) {

        adapter.refreshWaitTimes();

        if (scroll) {
            if (!LocaleUtils.isBlankOrNull(borderCode)) {
                int position = adapter.findPosition(borderCode);
                if (position >= 0) {
                    listView.smoothScrollToPosition(position);
                }
            } else {
                scrollToSelected();
            }
        }
    }

    /**
     * Scrolls to the row whose id equals the id cached under SELECTED_ID_KEY. The first
     * match wins. Nothing happens when no id is cached.
     */
    private void scrollToSelected() {
        Integer selectedBorderMarkerId = (Integer) AppUtils.getTravelApplication().keyValueStore.get(SELECTED_ID_KEY);
        if (selectedBorderMarkerId != null) {
            List<BorderCrossing> borders = adapter.borders;
            for (int i = 0; i < borders.size(); i++) {
                BorderCrossing border = borders.get(i);
                if (border.id.equals(selectedBorderMarkerId)) {
                    listView.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Receives the changes reported by a {@link WaitTimeFragment}.
     */
    public interface ChangeListener {

        /**
         * Called when a change is reported.
         */
        void onChange(String borderCode, boolean scroll);
    }

}
