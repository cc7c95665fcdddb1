/*
 * Hosts a child container and picks what goes in it: the destinations pager once the advisory
 * repository reports at least one tracked country, otherwise the country selection info. getTitle
 * uses the same count test, so the action bar title matches the content shown.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.gc.dfatd.travel.android.BaseFragment;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;

public class DestinationsFragment extends BaseFragment {
    private static final String TAG = DestinationsFragment.class.getSimpleName();

    public DestinationsFragment() {}
    public static DestinationsFragment newInstance() {
        DestinationsFragment fragment = new DestinationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate; screenName is a BaseFragment field.
        screenName = "My Destinations";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows the destinations pager once a country is tracked,
        // otherwise the country selection info

        View layout = inflater.inflate(R.layout.fragment_container, container, false);
        final AdvisoryRepository repository = AppUtils.getTravelApplication().advisoryRepository;

        // Any tracked country shows the pager. Before one is tracked, the country selection info
        // is shown instead.
        Fragment fragment = repository.countTrackedCountries() > 0 ?
                new CountryListFragment2() : new SelectCountryInfoFragment();

        // Gets this fragment back from the activity's manager by its own id and uses its child
        // manager, so the replaced content is nested inside this fragment. commitAllowingStateLoss
        // lets the commit go through even if the activity has already saved its state.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().findFragmentById(getId()).getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.commitAllowingStateLoss();

        return layout;
    }

    @Override
    public final String getTitle() {
        AdvisoryRepository repository = AppUtils.getTravelApplication().advisoryRepository;
        return (repository.countTrackedCountries() > 0 ?
                getContext().getResources().getString(R.string.actionbar_title_my_destinations) :
                getContext().getResources().getString(R.string.title_select_country));
    }
}
