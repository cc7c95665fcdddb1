/*
 * Shows the tracked countries as plain ListView rows rendered by CountryListAdapter. onCreateView
 * initializes the image downloader for the flags, adds blank header and footer rows and a tap
 * listener that opens DestinationDetailFragment. onResume fetches and sorts the tracked countries
 * and attaches a new adapter each time the fragment resumes, using the listView that onCreateView
 * set. newInstance writes the options straight into fields, so an instance made with the no-arg
 * constructor uses the field defaults.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ca.gc.dfatd.travel.android.BaseListFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.advisory.LastUpdatedCountryComparator;
import ca.gc.dfatd.travel.android.utils.advisory.LocalizedCountryComparator;
import ca.gc.dfatd.travel.android.utils.imageloader.DestinationImageDownloader;

import java.util.Collections;
import java.util.List;

public class CountryListFragment extends BaseListFragment  {
    public static final String TAG = CountryListFragment.class.getSimpleName();

    private ListView listView;

    private boolean showHeader;
    /**
     * true orders the list by localized name; false orders it by last-updated time. sortByLevel is
     * passed on to whichever comparator is used.
     */
    private boolean sortByName = true;
    private boolean sortByLevel = true;

    public static CountryListFragment newInstance(boolean showHeader, boolean sortByName, boolean sortByLevel) {
        CountryListFragment fragment = new CountryListFragment();
        fragment.showHeader = showHeader;
        fragment.sortByName = sortByName;
        fragment.sortByLevel = sortByLevel;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-assign the list adapter to ensure the country list is up to date.
        AdvisoryRepository ar = AppUtils.getTravelApplication().advisoryRepository;
        // Collections.sort below reorders this list in place.
        List<Country> countries = ar.getTrackedCountries();

        if (sortByName) {
            Collections.sort(countries, new LocalizedCountryComparator(getContext(), sortByLevel));
        } else {
            Collections.sort(countries, new LastUpdatedCountryComparator(sortByLevel));
        }

        // A fresh adapter gives the current sort order and advisory states on every resume.
        CountryListAdapter adapter = new CountryListAdapter(getContext(), countries);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialize the image downloader, the flags are needed here.
        DestinationImageDownloader.initialize(getContext());

        View v = inflater.inflate(R.layout.fragment_country_list, container, false);

        listView = (ListView) v.findViewById(R.id.listView1);

        // An 8dp spacer shown above and below the rows; taps on them do not reach the listener.
        View header = new View(getActivity());
        header.setMinimumHeight(UiUtils.dipToPx(8, getActivity()));
        // The header and footer are added here, before onResume calls setAdapter; older platforms
        // only accept header views before an adapter is set.
        listView.addHeaderView(header, null, false);
        View footer = new View(getActivity());
        footer.setMinimumHeight(UiUtils.dipToPx(8, getActivity()));
        listView.addFooterView(footer, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // With a header present, ListView wraps the adapter, so getItemAtPosition resolves
                // the offset: pos 1 is the first country. The header and footer were added as not
                // selectable, so they never reach here.
                Country row = (Country) av.getItemAtPosition(pos);

                // Display the country fragment.
                Bundle b = new Bundle();
                b.putInt(DestinationDetailFragment.KEY_COUNTRY_ID, row.countryId);
                b.putString(DestinationDetailFragment.KEY_SECTION, null);

                // Here the event is logged before navigation, with enName as its label.
                AnalyticsTracker.trackEvent(getActivity().getApplication(), "Destination", "View", row.enName);
                AppUtils.getTravelApplication().fragmentNavigator
                        .invokeFragment(getActivity(), DestinationDetailFragment.class, b);
            }
        });

        return v;
    }
}
