/*
 * Shows the tracked countries as cards in a RecyclerView. onCreateView initializes the destination
 * image downloader, sets up a vertical LinearLayoutManager and adds a touch listener that opens
 * DestinationDetailFragment for the tapped card. onResume then fetches the tracked countries from
 * the application's AdvisoryRepository, sorts them and attaches a new CountryCardAdapter, so the
 * list is rebuilt each time the fragment comes back into view. onResume uses the recyclerView
 * field that onCreateView sets, relying on the fragment lifecycle running onCreateView first.
 * newInstance writes the options straight into fields, so an instance made with the no-arg
 * constructor uses the field defaults.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.gc.dfatd.travel.android.BaseListFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.nav.RecyclerItemClickListener;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.analytics.AnalyticsTracker;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.advisory.LastUpdatedCountryComparator;
import ca.gc.dfatd.travel.android.utils.advisory.LocalizedCountryComparator;
import ca.gc.dfatd.travel.android.utils.imageloader.DestinationImageDownloader;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * This fragment displays the country list using a card view for each tracked country
 */
public class CountryCardListFragment extends BaseListFragment {
    public static final String TAG = CountryCardListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    /**
     * Replaced on every onResume; the tap handler reads this field when the tap happens, so it
     * always uses the list that is currently shown.
     */
    private RecyclerView.Adapter adapter;

    private boolean showHeader = false;
    /**
     * true orders the list by localized name; false orders it by last-updated time.
     */
    private boolean sortByName = true;
    /**
     * Passed on to whichever comparator onResume picks.
     */
    private boolean sortByLevel = true;
    private String title;

    public static CountryCardListFragment newInstance(boolean showHeader, boolean sortByName, boolean sortByLevel) {
        CountryCardListFragment fragment = new CountryCardListFragment();
        fragment.showHeader = showHeader;
        fragment.sortByName = sortByName;
        fragment.sortByLevel = sortByLevel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the shared ImageLoader singleton is already initialized, it is destroyed here, which
        // happens before onCreateView calls DestinationImageDownloader.initialize.
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Destroys ImageLoader (frees memory and resources)
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-assign the list adapter to ensure the country list is up to date.
        AdvisoryRepository ar = AppUtils.getTravelApplication().advisoryRepository;
        // Collections.sort below reorders this list in place, so the repository's list is sorted
        // if that is what it returned.
        List<Country> countries = ar.getTrackedCountries();

        if (sortByName) {
            // sortByName picks localized-name ordering over last-updated ordering, and
            // sortByLevel is passed to whichever comparator is used.
            Collections.sort(countries, new LocalizedCountryComparator(getContext(), sortByLevel));
        } else {
            Collections.sort(countries, new LastUpdatedCountryComparator(sortByLevel));
        }

        // A new adapter is built each time so that the sorted list and advisory states are current
        // whenever the fragment resumes.
        adapter = new CountryCardAdapter(getActivity(), countries);
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialize the image downloader.
        DestinationImageDownloader.initialize(getContext());

        AdvisoryRepository ar = AppUtils.getTravelApplication().advisoryRepository;

        View v = inflater.inflate(R.layout.fragment_country_list_cardview, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        // A LinearLayoutManager built this way lays the cards out vertically.
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The cast holds because onResume is the only place that assigns the
                        // adapter, and it always assigns a CountryCardAdapter.
                        CountryCardAdapter adapter = (CountryCardAdapter) CountryCardListFragment.this.adapter;
                        Country country = null;
                        if (position < 0 || position >= adapter.getItemCount()) {
                            // Ignore positions outside of the list bounds.
                            country = null;
                        } else {
                            country = adapter.countries.get(position);
                        }
                        if (country != null) {
                            Bundle b = new Bundle();
                            // KEY_SECTION is set to null, so the detail screen opens without a
                            // preselected section.
                            b.putInt(DestinationDetailFragment.KEY_COUNTRY_ID, country.countryId);
                            b.putString(DestinationDetailFragment.KEY_SECTION, null);
                            AppUtils.getTravelApplication().fragmentNavigator
                                    .invokeFragment(getActivity(), DestinationDetailFragment.class, b);
                            // The event label is the country's enName, whatever the display
                            // language.
                            AnalyticsTracker.trackEvent(getActivity().getApplication(),
                                    "Destination", "View", country.enName);
                        }
                    }
                })
        );

        // The title is resolved from resources while a context is available.
        title = getContext().getResources().getString(R.string.actionbar_title_my_destinations);

        return v;
    }
}
