/*
 * Hosts the two destination tabs, alphabetical and last updated, in a ViewPager, and fills each
 * tab with either a card list or a plain list of countries. Four values (selected tab, card or
 * list mode, and the two sort directions) are loaded from the app's KeyValueStore in onCreateView
 * and written back by saveState after every change. showCurrentPage must run after pagerAdapter is
 * built and before the tabs read their titles from the pager. A position reported with
 * userSelected false on the tab already shown flips that tab's sort direction instead of moving.
 */
package ca.gc.dfatd.travel.android.destinations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.nav.BaseScrollView;
import ca.gc.dfatd.travel.android.nav.SlidingScrollView;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.KeyValueStore;
import ca.gc.dfatd.travel.android.utils.ServerRequest;
import ca.gc.dfatd.travel.android.utils.SingleDialogHelper;

public class CountryListFragment2 extends Fragment implements BaseScrollView.PositionListener {

    private static final String TAG = CountryListFragment2.class.getSimpleName();
    /**
     * Store keys are prefixed with the class's simple name, so these entries stay apart from other
     * keys in the shared store.
     */
    public static String KEY_INDEX = TAG + ".SELECTED_INDEX";
    public static String KEY_VIEW = TAG + ".SELECTED_VIEW";
    public static String KEY_ORDER_ALPHABETICAL = TAG + ".SELECTED_ORDER_ALPHABETICAL";
    public static String KEY_ORDER_LAST_UPDATED = TAG + ".SELECTED_ORDER_LAST_UPDATED";

    private ViewPager pager;
    private SlidingScrollView tabs;

    /**
     * Tab 0 is alphabetical and tab 1 is last updated; getItem and getPageTitle depend on this
     * order.
     */
    private static final int PAGE_COUNT = 2;
    private int position = 0;
    /**
     * Defaults here match the getOrDefault fallbacks in onCreateView: tab 0, cards, alphabetical
     * ascending, last updated not ascending.
     */
    private boolean showingCards = true;

    private boolean ascendingAlphabetical = true;
    private boolean ascendingLastUpdated = false;

    private MenuItem showCardsItem;
    private MenuItem showListItem;

    private CountryPagerAdapter pagerAdapter;

    public CountryListFragment2() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentNavigator navigator = AppUtils.getTravelApplication().fragmentNavigator;

        // Show options menu in action bar
        FragmentNavigator.enableOptionsMenu(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.destinations, menu);
    }

    /**
     * Only the toggle for the mode not currently shown is visible, so in card mode the user sees
     * the list action. The item references are kept because onOptionsItemSelected swaps them
     * directly.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        showCardsItem = menu.findItem(R.id.action_show_cards);
        showListItem = menu.findItem(R.id.action_show_list);

        showCardsItem.setEnabled(!showingCards).setVisible(!showingCards);
        showListItem.setEnabled(showingCards).setVisible(showingCards);

        menu.findItem(R.id.action_select_country)
                .setEnabled(true)
                .setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.action_show_cards:
                showCardsItem.setEnabled(false).setVisible(false);
                showListItem.setEnabled(true).setVisible(true);
                // The flag must change before showCurrentPage, because getItem reads showingCards
                // when the pages are rebuilt.
                showingCards = true;
                showCurrentPage();
                saveState();
                result = true;
                break;
            case R.id.action_show_list:
                showListItem.setEnabled(false).setVisible(false);
                showCardsItem.setEnabled(true).setVisible(true);
                showingCards = false;
                showCurrentPage();
                saveState();
                result = true;
                break;
            // Country selection needs the network; without it the dialog from SingleDialogHelper
            // is shown instead. Either way the event counts as handled.
            case R.id.action_select_country:

                if (ServerRequest.isNetworkAvailable(getContext())) {
                    AppUtils.getTravelApplication().fragmentNavigator.showFragment(getActivity(), SelectCountryFragment.class, null, false, false);
                } else {
                    SingleDialogHelper.showDialog(getFragmentManager());
                }
                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_country_list_pager, container, false);

        final FragmentManager fragmentManager = getChildFragmentManager();
        pagerAdapter = new CountryPagerAdapter(fragmentManager);
        pager = (ViewPager) layout.findViewById(R.id.pager);
        tabs = (SlidingScrollView) layout.findViewById(R.id.sliding_tabs);

        KeyValueStore store = AppUtils.getTravelApplication().keyValueStore;
        // The casts assume the store hands back the same boxed types that saveState put in:
        // Integer for the index and Boolean for the rest.
        position = (int) store.getOrDefault(KEY_INDEX, 0);
        showingCards = (boolean) store.getOrDefault(KEY_VIEW, true);
        ascendingAlphabetical = (boolean) store.getOrDefault(KEY_ORDER_ALPHABETICAL, true);
        ascendingLastUpdated = (boolean) store.getOrDefault(KEY_ORDER_LAST_UPDATED, false);

        // Called before the tabs are set up so that the pager already has the adapter and the
        // restored position when SlidingScrollView reads it.
        showCurrentPage();

        // Attach the tray tabs
        tabs.resetTitleLayout();
        // The adapter is already set on the pager here, so the titles come from CountryPagerAdapter.
        tabs.setTitles(SlidingScrollView.getPageTitles(pager));
        tabs.setViewPager(pager);
        tabs.addListener(this);

        return layout;
    }

    /**
     * Save the state.
     */
    private void saveState() {
        KeyValueStore store = AppUtils.getTravelApplication().keyValueStore;
        store.put(KEY_INDEX, position);
        store.put(KEY_VIEW, showingCards);
        store.put(KEY_ORDER_ALPHABETICAL, ascendingAlphabetical);
        store.put(KEY_ORDER_LAST_UPDATED, ascendingLastUpdated);
    }

    /**
     * Show the current page in the viewpager
     */
    private void showCurrentPage() {
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);
    }

    @Override
    public final void onPositionChanged(final int newPosition, final boolean userSelected) {

        // For example, with position 0 and ascendingAlphabetical true, a report of position 0 with
        // userSelected false sets ascendingAlphabetical to false. The adapter then rebuilds the
        // tab with the reversed order.
        if (!userSelected) {
            // pos 0 (alphabetical) or pos 1 (recently updated)

            boolean newIsAlphabetical = newPosition == 0;
            boolean curIsAlphabetical = position == 0;
            // True whenever the reported tab and the current tab are the same, both alphabetical
            // or both last updated.
            if((newIsAlphabetical == true && curIsAlphabetical == true) || (newIsAlphabetical == false && curIsAlphabetical == false)) {

                if(curIsAlphabetical) {
                    ascendingAlphabetical = !ascendingAlphabetical;
                } else {
                    ascendingLastUpdated = !ascendingLastUpdated;
                }
                // Works because getItemPosition returns POSITION_NONE, so every existing page is
                // discarded and getItem runs again with the new sort flag.
                pagerAdapter.notifyDataSetChanged();
            }
        } else {
            // Only this branch moves the current tab; reports with userSelected false never change
            // position.
            position = newPosition;
        }

        saveState();
    }


    /**
     * PagerAdapter pair one for Alphabetical tab, other for Last Update Tab
     */
    public final class CountryPagerAdapter extends FragmentStatePagerAdapter {

        final int pageCount = PAGE_COUNT;

        private boolean forCards = true;

        public CountryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page forces a full rebuild on each
            // notifyDataSetChanged, so sort or mode changes always show.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 gets a null title.
            CharSequence result = null;
            switch (position) {
                case 0:
                    result = getString(R.string.title_tab_alphabetical);
                    break;
                case 1:
                    result = getString(R.string.title_tab_last_updated);
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page is built with forCards true; the card-or-list choice comes from
            // showingCards, and the sort direction is chosen per tab.
            boolean isAlphabetical = (position == 0);
            boolean isAscending = isAlphabetical ? ascendingAlphabetical : ascendingLastUpdated;
            Fragment result = showingCards ?
                    CountryCardListFragment.newInstance(forCards, isAlphabetical, isAscending) :
                    CountryListFragment.newInstance(forCards, isAlphabetical, isAscending) ;

            return result;
        }
    }
}
