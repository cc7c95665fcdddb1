/*
 * Shows all countries in a sorted, searchable list where the user switches destinations on and
 * off, and commits the changes when the floating button is pressed. Each toggle is recorded in
 * addedIds or removedIds, and each addition starts an advisory load and an image load counted by a
 * ReferenceCounter. Once the button has set the busy flag and the count reaches zero,
 * onTrackerChange writes the pending lists to the database and the advisory repository; a task
 * error instead reaches showMessage, which reverts the switches and clears the lists. Picking a
 * search suggestion saves the pending lists to preferences, and onCreateView restores and then
 * removes them. A letter-to-position map and the single header row's offset let letter clicks and
 * a preselected country id scroll the list.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelBaseActivity;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.CollectionUtils;
import ca.gc.dfatd.travel.android.utils.DialogUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.PreferenceHelper;
import ca.gc.dfatd.travel.android.utils.ReferenceCounter;
import ca.gc.dfatd.travel.android.utils.ScreenUtils;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.advisory.AdvisoryLoadTask;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.advisory.CountryImageTask;
import ca.gc.dfatd.travel.android.utils.advisory.LocalizedCountryComparator;
import ca.gc.dfatd.travel.android.utils.database.TravelDatabaseHelper;
import ca.gc.dfatd.travel.android.utils.imageloader.DestinationImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Destination selection screen with a searchable country list and a letter index.
 */
public class SelectCountryFragment extends BaseFragment implements View.OnClickListener,
        CountryAdapter.OnCountryCheckedListener, ReferenceCounter.Listener {
    private static final String TAG = SelectCountryFragment.class.getSimpleName();

    /**
     * Names the pending task count in the arguments read by onCreate and in the state saved by
     * onSaveInstanceState.
     */
    public static String taskCountKey = "taskCount";
    /**
     * Names a country id to scroll to; it is used only when greater than zero.
     */
    public static String selectedIdKey = "selectedId";
    /**
     * Plain A to Z only, so names starting with an accented or non-Latin letter get no entry in
     * letterPositions.
     */
    private static String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private CountryAdapter adapter;
    private ListView listView;
    /**
     * Set in onCreate from the arguments and used in onCreateView once the adapter is attached.
     */
    private Integer pendingSelectedId;

    /* map from starting letters to list indexes */
    private Map<String, Integer> letterPositions = new LinkedHashMap<String, Integer>();
    private List<Country> countries;
    /**
     * Counts running load tasks and calls onTrackerChange with the new count.
     */
    private ReferenceCounter tracker = null;
    /**
     * True from a floating-button press until the pending selection is applied or a task error
     * clears it; read and written only through setBusy.
     */
    private boolean busy = false;
    private MenuItem searchItem;
    /**
     * Pixel distance from the content frame's top to the screen bottom, computed in onCreateView
     * and passed to the action bar resize animations.
     */
    int searchOffset;
    /**
     * An id is in at most one of the two pending lists, and at most once, because
     * onSelectionChanged checks contains before adding and removes it from the other list.
     */
    List<Integer> addedIds = new ArrayList<Integer>();
    List<Integer> removedIds = new ArrayList<Integer>();

    FloatingActionButton fab;

    public SelectCountryFragment() {
        super();
        tracker = new ReferenceCounter();
        tracker.addListener(this);
    }

    /**
     * Swaps in the new value and returns the old one atomically, so among repeated zero-count
     * calls only the first that finds busy true applies the selection. With busy true, the first
     * setBusy(false) returns true and applies; the next returns false and skips.
     */
    private synchronized boolean setBusy(boolean busy) {
        boolean isBusy = this.busy;
        this.busy = busy;
        return isBusy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
        FragmentNavigator.enableOptionsMenu(this);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 for a missing key, so a missing count means no pending
            // tasks.
            tracker.setCount(args.getInt(taskCountKey));
            int id = args.getInt(selectedIdKey);
            if (id > 0) {
                this.pendingSelectedId = id;
            }
        }

        screenName = "Select Destinations";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // collapse the search view again if it could be expanded
        if (searchItem  != null) {
            boolean expanded = MenuItemCompat.expandActionView(searchItem);
            if (expanded) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the task count is saved here; the pending id lists are persisted only when a search
        // suggestion is picked.
        outState.putInt(taskCountKey, tracker.getCount());
    }

    @Override
    public void onCreateOptionsMenu(
            final Menu menu,
            MenuInflater inflater) {
        inflater.inflate(R.menu.select_country, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Kept in a field so onDestroyView can collapse the search view.
        searchItem = menu.findItem(R.id.action_search_country);
        searchItem.setEnabled(true).setVisible(true);

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        final SearchView actionView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The searchable configuration is looked up for the host activity's own class, so
        // suggestions come from that activity's search setup.
        SearchableInfo searchableInfo =
                searchManager.getSearchableInfo(new ComponentName(getContext(), getContext().getClass()));
        actionView.setSearchableInfo(searchableInfo);
        actionView.setIconifiedByDefault(true);
        actionView.setFocusableInTouchMode(true);
        actionView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        actionView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.animateActionBarResize(getActivity(),
                        actionView,
                        ContextCompat.getColor(getContext(), R.color.travel_blue),
                        ContextCompat.getColor(getContext(), R.color.white),
                        searchOffset);
            }
        });

        actionView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // While the search field has focus the action bar is animated from blue to white
                // and the floating button is hidden; losing focus reverses both.
                if (hasFocus) {
                    UiUtils.animateActionBarResize(getActivity(),
                                                    actionView,
                                                    ContextCompat.getColor(getContext(), R.color.travel_blue),
                                                    ContextCompat.getColor(getContext(), R.color.white),
                                                    searchOffset);
                    if (fab != null ) {
                        fab.hide();
                    }
                } else {
                    UiUtils.animateActionBarResize(getActivity(),
                                                    actionView,
                                                    ContextCompat.getColor(getContext(), R.color.white),
                                                    ContextCompat.getColor(getContext(), R.color.travel_blue),
                                                    searchOffset);
                    if (fab != null ) {
                        fab.show();
                    }
                }
            }
        });

        actionView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int i) {
                // Returning false after saving leaves the SearchView to handle the suggestion as
                // usual.
                saveSelections();
                return false;
            }

            @Override
            public boolean onSuggestionClick(int i) {
                saveSelections();
                return false;
            }

            private void saveSelections() {
                // Ids are stored as comma-separated text, for example addedIds [12, 40] becomes
                // "12,40", which onCreateView splits and parses back.
                String selectedAdvisories = TextUtils.join(",", addedIds);
                String unselectedAdvisories = TextUtils.join(",", removedIds);

                PreferenceHelper.putPref(getActivity(),
                        "SELECT_COUNTRY_PREFS", "ADDED_COUNTRIES", selectedAdvisories);
                PreferenceHelper.putPref(getActivity(),
                        "SELECT_COUNTRY_PREFS", "REMOVED_COUNTRIES", unselectedAdvisories);
            }
        });

        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A submitted query is reported as handled, so the SearchView launches no search
                // of its own; text changes return false and keep the default suggestion behaviour.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        SearchView.SearchAutoComplete searchText =
                (SearchView.SearchAutoComplete)actionView.findViewById(R.id.search_src_text);
        // The inner text field is styled only when it is found.
        if(searchText!=null) {
            searchText.setHint(R.string.search_hint);
            searchText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.color_toolbar));
            searchText.setTextColor(ContextCompat.getColor(getContext(), R.color.color_text));
            searchText.setBackgroundColor(Color.WHITE);
            searchText.setHighlightColor(Color.WHITE);
            searchText.setLinkTextColor(Color.WHITE);
            searchText.setDropDownBackgroundResource(R.drawable.search_background);
        }

        // toggle the search item's expanded state back and forth once
        boolean expanded = MenuItemCompat.expandActionView(searchItem);
        if(expanded ){
            MenuItemCompat.collapseActionView(searchItem);
        } else{
            boolean collapsed = MenuItemCompat.collapseActionView(searchItem);
            if (collapsed) {
                MenuItemCompat.expandActionView(searchItem);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_search_country:
                // The search item's click counts as handled here; other items return false so the
                // host can handle them.
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Store newly selected countries, delete unselected ones and show the country selection again
     */
    private void applySelection() {
        // These are aliases of the fields, not copies, so clearing the fields below also empties
        // them.
        List<Integer> advisoryIdsToAdd = addedIds;
        List<Integer> advisoryIdsToRemove = removedIds;

        if (CollectionUtils.isListNotEmpty(advisoryIdsToAdd)) {
            for (int i = 0; i < advisoryIdsToAdd.size(); i++) {
                int countryId = advisoryIdsToAdd.get(i);
                TravelDatabaseHelper.setCountrySelected(countryId, true);
            }
        }

        if (advisoryIdsToRemove != null && advisoryIdsToRemove.size() > 0) {
            AdvisoryRepository repo = AppUtils.getTravelApplication().advisoryRepository;
            for (int i = 0; i < advisoryIdsToRemove.size(); i++) {
                Integer countryId = advisoryIdsToRemove.get(i);
                // Each removed id is unselected in the database, and its advisory and stored
                // images are dropped.
                TravelDatabaseHelper.setCountrySelected(countryId, false);
                repo.removeAdvisory(countryId);
                AdvisoryRepository.deleteCountryImages(countryId);
            }
        }

        // Clearing after the writes keeps a later apply from repeating the same changes.
        this.addedIds.clear();
        this.removedIds.clear();

        FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
        assert navigator != null;
        navigator.navigateTo(getActivity(), "SELECT_COUNTRY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The image downloader is initialised before restoreSelections below can start image
        // tasks.
        DestinationImageDownloader.initialize(getContext());

        AdvisoryRepository repo = AppUtils.getTravelApplication().advisoryRepository;

        View view = inflater.inflate(R.layout.fragment_select_country, parent, false);

        listView = (ListView) view.findViewById(R.id.listView1);
        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Offline, only the dialog is shown; the pending lists and busy flag stay as they
                // are.
                if (!ServerRequest.isNetworkAvailable(getContext())) {
                    SingleDialogHelper.showDialog(getFragmentManager());
                } else {
                    // Only with pending changes and a stored registration id is the device
                    // registration refreshed, with every country the adapter marks selected; the
                    // same tracker is handed to the registrar.
                    if (CollectionUtils.isListNotEmpty(addedIds) || CollectionUtils.isListNotEmpty(removedIds)) {
                        String msg = getResources().getString(R.string.loading_in_progress);
                        DialogUtils.showWait(getActivity(), msg);

                        // Refresh Device registration of user's device
                        String regId = PreferenceHelper.getGcmRegId(getContext());
                        if (regId != null) {
                            List<Country> countryList = adapter.countries;
                            List<Country> selectedCountries = new ArrayList<>();
                            for (int i = 0; i < countryList.size(); i++) {
                                Country country = countryList.get(i);
                                if (country.isSelected)
                                    selectedCountries.add(country);
                            }

                            DeviceRegistrar.registerDevice(getActivity(), regId, selectedCountries, true, tracker);
                        }
                    }

                    // With no pending change there is nothing to wait for, so the wait dialog is
                    // hidden at once.
                    if (addedIds != null && addedIds.size() == 0 && removedIds != null && removedIds.size() == 0) {
                        DialogUtils.hideWait(getActivity());
                    }
                    // Setting busy and then passing the current count applies the selection
                    // immediately when no task is running. With two loads still running the count
                    // is 2 and nothing happens yet; when both finish, the tracker reports 0 and
                    // applySelection runs.
                    setBusy(true);
                    onTrackerChange(tracker.getCount());
                }
            }
        });


        // add some pre padding so the hero will slide in
        View emptyHeader = new View(getActivity());
        final int heightHeaderDp = 8;
        emptyHeader.setMinimumHeight(UiUtils.dipToPx(heightHeaderDp, getActivity()));
        // The header shifts every country's list position by one, which is why scrolling uses
        // index + 1.
        listView.addHeaderView(emptyHeader);

        // append extra space for the floating action button so the last item is still visible
        View emptyFooter = new View(getActivity());
        final int heightFooterDp = 96;
        emptyFooter.setMinimumHeight(UiUtils.dipToPx(heightFooterDp, getActivity()));
        listView.addFooterView(emptyFooter);


        // Load the countries
        countries = AdvisoryRepository.getCountries();

        // Without cached countries and without network an error message is shown, unless the host
        // is a TravelBaseActivity whose backPressed flag is set.
        if (countries == null || countries.size() == 0) {
            if (!ServerRequest.isNetworkAvailable(getContext())) {
                Context context = getContext();
                if (!(context instanceof TravelBaseActivity)
                        || !((TravelBaseActivity) context).backPressed) {
                    final String title = getString(R.string.error_network,
                            getResources().getString(R.string.actionbar_title_my_destinations));
                    final String label = getString(R.string.loading_failed_accept);
                    DialogUtils.showMessage(getActivity(), title, label);
                }
            }
        }

        // Sort countries
        Collections.sort(countries, new LocalizedCountryComparator(getContext(), true));

        // Listen for task count changes
        tracker.addListener(this);

        // Restore previously added countries
        String added = (String) PreferenceHelper.getPref(getActivity(), "SELECT_COUNTRY_PREFS",
                "ADDED_COUNTRIES", String.class);
        if (added != null) {
            String[] ids = TextUtils.split(added, ",");
            // Each restored id goes through onSelectionChanged again, which refills the pending
            // lists and restarts loads for added ids.
            restoreSelections(ids, true, "ADDED_COUNTRIES");
        }


        // Restore previously removed countries
        String removed = (String) PreferenceHelper.getPref(getActivity(), "SELECT_COUNTRY_PREFS",
                "REMOVED_COUNTRIES", String.class);
        if (removed != null) {
            String[] ids = TextUtils.split(removed, ",");
            restoreSelections(ids, false, "REMOVED_COUNTRIES");
        }

        // The adapter copies the list but shares the Country objects, so isSelected changes made
        // in rows are visible to find and showMessage here.
        adapter = new CountryAdapter(getActivity(), countries, getFragmentManager());
        adapter.listener = this;
        listView.setAdapter(adapter);

        mapLetterPositions(LETTERS, countries);

        if (this.pendingSelectedId != null) {
            scrollToCountry(this.pendingSelectedId);
        }

        // distance from the top of the content frame to the bottom of the screen
        View content = getActivity().getWindow().getDecorView().findViewById(R.id.content_frame);
        int[] contentLocation = new int[2];

        content.getLocationOnScreen(contentLocation);
        ScreenUtils.ScreenSize screenSize = ScreenUtils.getScreenSize(getActivity());
        // For example, a screen height of 1920 px and a content frame top at 210 px give an offset
        // of 1710.
        searchOffset = screenSize.height - contentLocation[1];

        return view;
    }

    /**
     * Set restored advisories selection.
     */
    private void restoreSelections(String[] ids, boolean isSelected, String prefKey) {
        if (ids != null) {
            for (int i = 0; i < countries.size(); i++) {
                Country country = countries.get(i);
                for (String idString : ids) {
                    // Every stored id is parsed and compared with every country; a non-numeric id
                    // makes Integer.valueOf throw NumberFormatException.
                    int id = Integer.valueOf(idString);
                    if (id == country.countryId) {
                        country.isSelected = isSelected;
                        this.onSelectionChanged(country.countryId, country.isSelected);
                    }
                }

            }
            // The preference is removed after restoring so a later view creation does not apply
            // the same ids again.
            PreferenceHelper.removePref(getActivity(), "SELECT_COUNTRY_PREFS", prefKey);
        }
    }

    @Override
    public final void onSelectionChanged(int countryId, boolean selected) {
        Country country = find(countries, countryId);
        if (selected) {
            List<Integer> ids = new ArrayList<Integer>();
            ids.add(countryId);
            AdvisoryLoadTask.Params advParam = new AdvisoryLoadTask.Params(ids);
            // Both tasks receive the tracker, so the count covers them and the selection is not
            // applied until they finish.
            new AdvisoryLoadTask(getActivity(), tracker).execute(advParam);

            CountryImageTask.Params imgParam = new CountryImageTask.Params(ids);
            new CountryImageTask(getActivity(), tracker).execute(imgParam);

            // Moving an id between the lists makes the last toggle win: switching country 5 on
            // gives addedIds [5], switching it off again gives addedIds [] and removedIds [5].
            if (!addedIds.contains(countryId)) {
                addedIds.add(countryId);
            }
            if (removedIds.contains(countryId)) {
                // The cast selects remove(Object) rather than remove(int index).
                removedIds.remove((Integer) countryId);
            }
            AnalyticsTracker.trackEvent(getActivity().getApplication(), "Destination", "Add",
                    country.enName);
        } else {
            if (addedIds.contains(countryId)) {
                addedIds.remove((Integer) countryId);
            }
            if (!removedIds.contains(countryId)) {
                removedIds.add(countryId);
            }
            AnalyticsTracker.trackEvent(getActivity().getApplication(), "Destination", "Remove"
                    , country.enName);
        }
    }

    /**
     * Applies the selection once all running tasks have finished.
     */
    @Override
    public final void onTrackerChange(final int count) {
        // Nonzero counts are ignored; the wait dialog is hidden on every zero count, whether or
        // not a selection was applied.
        if (count == 0) {
            if (setBusy(false)) {
                applySelection();
            }
            DialogUtils.hideWait(getActivity());
        }
    }

    /**
     * Handles a task error by reverting the pending selection changes.
     */
    @Override
    public final void showMessage(int error, String msg) {
        // Busy is cleared first so a later zero count does not apply the changes reverted below.
        setBusy(false);

        List<Integer> advisoryIdsToAdd = addedIds;
        List<Integer> advisoryIdsToRemove = removedIds;

        if (CollectionUtils.isListNotEmpty(advisoryIdsToAdd)) {
            for (int i = 0; i < advisoryIdsToAdd.size(); i++) {
                int countryId = advisoryIdsToAdd.get(i);

                Country country = find(countries, countryId);
                if (country != null) {
                    // These ids have not been written by applySelection yet, so only the in-memory
                    // flags are reverted: additions go back to unselected, removals back to
                    // selected.
                    country.isSelected = false;
                }
            }
        }

        if (advisoryIdsToRemove != null && advisoryIdsToRemove.size() > 0) {
            AdvisoryRepository repo = AppUtils.getTravelApplication().advisoryRepository;
            for (int i = 0; i < advisoryIdsToRemove.size(); i++) {
                int countryId = advisoryIdsToRemove.get(i);
                Country country = find(countries, countryId);
                if (country != null) {
                    country.isSelected = true;
                }
            }
        }

        // Redraws visible rows so their switches show the reverted flags.
        adapter.notifyDataSetChanged();

        FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;
        FragmentNavigator.showError(getActivity(), error, msg);

        this.addedIds.clear();
        this.removedIds.clear();

        tracker.reset();
    }

    @Override
    public final String getTitle() {
        return getContext().getResources().getString(R.string.title_select_country);
    }

    /** Map starting letters to list indexes for quick access. May not have entries for all letters. */
    private void mapLetterPositions(String[] letters, List<Country> countries) {
        // we start searching always from the previous found letter in the list
        // as we assume letters to be in alphabetical order, so should be the
        // destinations they map to
        int searchFrom = 0;

        // The search for each letter resumes after the previous match because the list is sorted.
        // For Albania(0), Brazil(1), Canada(2) and no name starting with D, the letters map to
        // A→0, B→1, C→2, and D scans from 3 without a match. startsWith is case-sensitive.
        for (String letter : letters) {
            int pos = -1;
            for (int i = searchFrom; i < countries.size(); ++i) {
                if (countries.get(i).getPlainName(getContext()).startsWith(letter)) {
                    pos = i;
                    break;
                }
            }

            // A letter with no match gets no entry, and searchFrom keeps its value; entries are
            // only put, never removed, so a remap overwrites the old positions.
            if (pos >= 0) {
                // next search start at current letter count
                searchFrom = pos + 1;

                letterPositions.put(letter, pos);
            }
        }
    }

    /**
     * Upon clicking the letter, scroll down the list to go to the countries beginning with that letter. */
    @Override
    public void onClick(View v) {
        // get the (text) view we take the text as position in the list
        TextView letterView = (TextView)v;

        if (letterView != null) {
            CharSequence text = letterView.getText();
            if (text != null) {
                String label = text.toString();

                // we directly look for the entry as we are  indexing them as title view
                Integer pos = letterPositions.get(label);

                if (pos == null) {
                    // fall back to a case-insensitive match
                    for (String letter : letterPositions.keySet()) {
                        Integer idx = letterPositions.get(letter);
                        // The loop does not stop at a match, so the last key found with the same
                        // letter in another case wins.
                        if (letter.equalsIgnoreCase(label)) {
                            pos = idx;
                        }
                    }
                }

                if (pos == null) {
                    // remap the letters and look again
                    mapLetterPositions(LETTERS, countries);
                    pos = letterPositions.get(label);
                }

                if (pos != null) {
                    // the list has a header view in front of the countries
                    listView.setSelection(pos + 1);
                }
            }
        }
    }

    private void scrollToCountry(Integer id) {
        // addHeaderView makes ListView wrap the adapter in a HeaderViewListAdapter, so the
        // CountryAdapter is taken back out of it.
        CountryAdapter adapter = (CountryAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
        List<Country> countries = adapter.countries;

        for (int i=0; i < countries.size(); ++i) {
            Country country = countries.get(i);

            // id is unboxed for the comparison; the first matching country is scrolled to.
            if (country.countryId == id) {
                // the list has a header view in front of the countries
                listView.setSelection(i+1);
                break;
            }
        }
    }

    /**
     * Linear search that returns the first country with the id, or null when none matches or the
     * list is null.
     */
    private static Country find(List<Country> countries, int countryId) {
        Country result = null;
        if (countries != null) {
            for (Country country : countries) {
                if (country.countryId == countryId) {
                    result = country;
                    break;
                }
            }
        }

        return result;
    }
}
