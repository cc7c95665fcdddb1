package ca.gc.dfatd.travel.android.nav;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.destinations.Advisory;
import ca.gc.dfatd.travel.android.utils.AdvisoryRepository;
import ca.gc.dfatd.travel.android.utils.AppUtils;
import ca.gc.dfatd.travel.android.utils.FragmentNavigator;
import ca.gc.dfatd.travel.android.utils.UiUtils;
import ca.gc.dfatd.travel.android.utils.advisory.Country;
import ca.gc.dfatd.travel.android.utils.links.LinkLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer that keeps at most one menu item highlighted, and refreshes the destinations
 * badge and the registered listeners each time it opens.
 */
public class NavDrawer extends DrawerLayout {
    static final String TAG = NavDrawer.class.getSimpleName();

    public NavNotificationView destinationsView;
    public NavMenuView borderWaitView;
    public NavMenuView assistanceView;
    public NavMenuView settingsView;
    public NavMenuView contactView;
    public NavMenuView feedbackView;
    public FragmentNavigator navigator;

    RelativeLayout selectedItem;
    /**
     * Kept from the constructor so selectItem can resolve colours through it.
     */
    public Context context;
    public View drawerView;
    public ActionBarDrawerToggle drawerToggle;
    public List<Refreshable> refreshables;

    public NavDrawer(Context context) {
        super(context);

        // Set as view context
        this.context = context;
    }

    public NavDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set as view context
        this.context = context;
    }

    public NavDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Set as view context
        this.context = context;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Finds the menu items in the menu frame and wires their clicks, the page highlight and the
     * drawer toggle. The navigator is shared by the process, so its page listeners are replaced
     * by this drawer's.
     */
    public final void initializeNavDrawer(LinearLayout drawerContainer, FrameLayout menuFrame, FragmentNavigator navigator) {
        this.navigator = navigator;
        this.drawerView = drawerContainer;

        destinationsView = (NavNotificationView) menuFrame.findViewById(R.id.nav_destinations);
        borderWaitView = (NavMenuView) menuFrame.findViewById(R.id.nav_border_wait);
        assistanceView = (NavMenuView) menuFrame.findViewById(R.id.nav_assistance);
        settingsView = (NavMenuView) menuFrame.findViewById(R.id.nav_settings);
        contactView = (NavMenuView) menuFrame.findViewById(R.id.nav_contact);
        feedbackView = (NavMenuView) menuFrame.findViewById(R.id.nav_feedback);

        destinationsView.setOnClickListener(new DestinationsClickListener(this));
        borderWaitView.setOnClickListener(new BorderWaitClickListener(this));
        assistanceView.setOnClickListener(new AssistanceClickListener(this));
        settingsView.setOnClickListener(new SettingsClickListener(this));
        // [0] the contact URL, [1] the feedback email address
        String[] links = getResources().getStringArray(R.array.nav_drawer_links);
        contactView.setOnClickListener(new ContactClickListener(this, links));
        feedbackView.setOnClickListener(new FeedbackClickListener(this, links));

        navigator.listeners = new ArrayList<FragmentNavigator.PageListener>();
        navigator.listeners.add(new HighlightPageListener(this));

        drawerToggle = new NotifyingDrawerToggle(this, getActivity(), this);
        addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * The cast only works if the drawer was inflated with an AppCompatActivity as its context; any
     * other context throws ClassCastException.
     */
    public AppCompatActivity getActivity() {
        return (AppCompatActivity) getContext();
    }

    public void setTitle(String title){
        ActionBar supportActionBar = UiUtils.getActionBar(getActivity());

        supportActionBar.setTitle(title);
    }

    /**
     * Rebuilds the destinations badge from the repository's advisories that match a tracked
     * country.
     */
    public final void updateBadge() {
        // Get a handle on the repository
        AdvisoryRepository repository = AppUtils.getTravelApplication().advisoryRepository;

        // Grab tracked countries
        List<Country> countries = AdvisoryRepository.getTrackedCountries();

        // Get all the advisories for these countries
        ArrayList<Advisory> advisories = new ArrayList<>();
        // An advisory is added once per matching tracked entry, so duplicate countryIds in the
        // tracked list count it more than once.
        for (Advisory advisory : repository.advisories) {
            for (Country country : countries) {
                if (advisory.countryId == country.countryId) {
                    advisories.add(advisory);
                }
            }
        }

        // Get advisories that are unread
        int unread = 0;
        for (Advisory advisory : advisories) {
            if (advisory.isUnread()) {
                unread += 1;
            }
        }

        // update notification count
        destinationsView.setNotificationCount(unread);

        // The icon is only reassigned when it differs, because setIcon forces a redraw and
        // relayout.
        if (unread > 0) {
            if (destinationsView.icon != R.drawable.drawer_destinations_notification) {
                destinationsView.setIcon(R.drawable.drawer_destinations_notification);
            }

            // INVISIBLE rather than GONE keeps the badge's space, so the row layout doesn't shift.
            destinationsView.setNotificationVisible(ImageView.VISIBLE);
        } else {
            if (destinationsView.icon != R.drawable.drawer_destinations) {
                destinationsView.setIcon(R.drawable.drawer_destinations);
            }

            destinationsView.setNotificationVisible(ImageView.INVISIBLE);
        }
    }

    public final boolean isNavOpen() {
        return isDrawerOpen(drawerView);
    }

    /**
     * Static so the listener classes can call it. Clears the previous item's styling before
     * applying it to the new one; a null item only clears.
     */
    static void selectItem(NavDrawer drawer, RelativeLayout item) {
        // Restore the default look of the previous selection
        if (drawer.selectedItem != null) {
            ImageView icon = (ImageView) drawer.selectedItem.findViewById(R.id.ivIcon);
            icon.setColorFilter(null);
            icon.getDrawable().setColorFilter(null);
            TextView title = (TextView) drawer.selectedItem.findViewById(R.id.tvTitle);
            title.setTypeface(null, Typeface.NORMAL);
            title.setTextColor(ContextCompat.getColor(drawer.context, R.color.color_text));
        }
        drawer.selectedItem = item;

        // Highlight the new selection
        if (drawer.selectedItem != null) {
            // SRC_ATOP tints only the icon's opaque pixels. The filter is set on both the view and
            // its drawable.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(ContextCompat.getColor(drawer.context,
                    R.color.travel_dark_blue), PorterDuff.Mode.SRC_ATOP);
            ImageView icon = (ImageView) drawer.selectedItem.findViewById(R.id.ivIcon);
            icon.setColorFilter(filter);
            icon.getDrawable().setColorFilter(filter);
            TextView title = (TextView) drawer.selectedItem.findViewById(R.id.tvTitle);
            title.setTypeface(null, Typeface.BOLD);
            title.setTextColor(ContextCompat.getColor(drawer.context, R.color.travel_dark_blue));
        }
    }

    static void notifyDrawerClosed(NavDrawer drawer) {
        if (drawer.refreshables != null) {
            for (Refreshable listener : drawer.refreshables) {
                // Listeners are not refreshed when the drawer closes
            }
        }
    }

    /**
     * The badge is updated first, then each listener is refreshed in registration order; a null
     * list means none are refreshed.
     */
    static void notifyDrawerOpened(NavDrawer drawer) {
        drawer.updateBadge();
        if (drawer.refreshables != null) {
            for (Refreshable listener : drawer.refreshables) {
                listener.refresh();
            }
        }
    }

    private static final class DestinationsClickListener
            implements View.OnClickListener
    {

        DestinationsClickListener(NavDrawer drawer)
        {
            super();
            this.drawer = drawer;
        }

        @Override
        public final void onClick(View view)
        {
            // Destinations item: clears the back-stack flag, navigates to SELECT_COUNTRY, then closes
            // the drawer.
            drawer.navigator.hasBackStackEntry = false;
            drawer.navigator.navigateTo(drawer.getActivity(), "SELECT_COUNTRY");
            drawer.closeDrawer(drawer.drawerView);
        }

        final NavDrawer drawer;
    }

    private static final class BorderWaitClickListener
            implements View.OnClickListener
    {

        BorderWaitClickListener(NavDrawer drawer)
        {
            super();
            this.drawer = drawer;
        }

        @Override
        public final void onClick(View view)
        {
            // Border wait item: clears the back-stack flag, navigates to BORDER_WAIT_TIME, then closes
            // the drawer.
            drawer.navigator.hasBackStackEntry = false;
            drawer.navigator.navigateTo(drawer.getActivity(), "BORDER_WAIT_TIME");
            drawer.closeDrawer(drawer.drawerView);
        }

        final NavDrawer drawer;
    }

    private static final class AssistanceClickListener
            implements View.OnClickListener
    {

        AssistanceClickListener(NavDrawer drawer)
        {
            super();
            this.drawer = drawer;
        }

        @Override
        public final void onClick(View view)
        {
            // Assistance item: clears the back-stack flag, navigates to ASSISTANCE, then closes the
            // drawer.
            drawer.navigator.hasBackStackEntry = false;
            drawer.navigator.navigateTo(drawer.getActivity(), "ASSISTANCE");
            drawer.closeDrawer(drawer.drawerView);
        }

        final NavDrawer drawer;
    }

    private static final class SettingsClickListener
            implements View.OnClickListener
    {

        SettingsClickListener(NavDrawer drawer)
        {
            super();
            this.drawer = drawer;
        }

        @Override
        public final void onClick(View view)
        {
            // Settings item: clears the back-stack flag, navigates to SETTINGS, then closes the
            // drawer.
            drawer.navigator.hasBackStackEntry = false;
            drawer.navigator.navigateTo(drawer.getActivity(), "SETTINGS");
            drawer.closeDrawer(drawer.drawerView);
        }

        final NavDrawer drawer;
    }

    /**
     * Keeps the drawer highlight in step with the navigator, so back navigation also moves the
     * highlight.
     */
    private static final class HighlightPageListener
            implements FragmentNavigator.PageListener
    {

        HighlightPageListener(NavDrawer drawer)
        {
            super();
            this.drawer = drawer;
        }

        @Override
        public final void onPageChanged(String title)
        {
            // Keys must match the strings passed to navigateTo; unknown keys leave the current
            // highlight as it is.
            switch (title)
            {
            case "SELECT_COUNTRY":
                NavDrawer.selectItem(drawer, drawer.destinationsView);
                break;

            case "BORDER_WAIT_TIME":
                NavDrawer.selectItem(drawer, drawer.borderWaitView);
                break;

            case "ASSISTANCE":
                NavDrawer.selectItem(drawer, drawer.assistanceView);
                break;

            case "SETTINGS":
                NavDrawer.selectItem(drawer, drawer.settingsView);
                break;

            default:
                break;
            }
        }

        final NavDrawer drawer;
    }

    private static final class ContactClickListener
            implements View.OnClickListener
    {

        ContactClickListener(NavDrawer drawer, String links[])
        {
            super();
            this.drawer = drawer;
            this.links = links;
        }

        @Override
        public final void onClick(View view)
        {
            // Opens the first entry of the shared links array, so that array needs at least one
            // element.
            LinkLauncher.launch(links[0], drawer.getContext());
            drawer.closeDrawer(drawer.drawerView);
        }

        final NavDrawer drawer;
        final String links[];
    }

    private static final class FeedbackClickListener
            implements View.OnClickListener
    {

        FeedbackClickListener(NavDrawer drawer, String links[])
        {
            super();
            this.drawer = drawer;
            this.links = links;
        }

        @Override
        public final void onClick(View view)
        {
            // Passes the second entry of the shared links array to launchEmail, so that array needs at
            // least two elements.
            LinkLauncher.launchEmail(links[1], drawer.getContext());
            drawer.closeDrawer(drawer.drawerView);
        }

        final NavDrawer drawer;
        final String links[];
    }

    /**
     * Drawer toggle that hooks the drawer's open and close events into NavDrawer's static notify
     * methods.
     */
    private static final class NotifyingDrawerToggle extends ActionBarDrawerToggle
    {

        NotifyingDrawerToggle(NavDrawer drawer, Activity activity, DrawerLayout drawerLayout)
        {
            // These two strings are the descriptions the toggle gives for the open and close actions.
            super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            this.drawer = drawer;
        }

        @Override
        public final void onDrawerClosed(View view)
        {
            NavDrawer.notifyDrawerClosed(drawer);
        }

        @Override
        public final void onDrawerOpened(View view)
        {
            NavDrawer.notifyDrawerOpened(drawer);
        }

        final NavDrawer drawer;
    }

    /**
     * Implemented by views that must reload whenever the drawer is opened.
     */
    public interface Refreshable {
        void refresh();
    }
}
