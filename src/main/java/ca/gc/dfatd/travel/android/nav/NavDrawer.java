package ca.gc.dfatd.travel.android.nav;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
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

        destinationsView.setOnClickListener(new NavDrawer$1(this));
        borderWaitView.setOnClickListener(new NavDrawer$2(this));
        assistanceView.setOnClickListener(new NavDrawer$3(this));
        settingsView.setOnClickListener(new NavDrawer$4(this));
        // [0] the contact URL, [1] the feedback email address
        String[] links = getResources().getStringArray(R.array.nav_drawer_links);
        contactView.setOnClickListener(new NavDrawer$6(this, links));
        feedbackView.setOnClickListener(new NavDrawer$7(this, links));

        navigator.listeners = new ArrayList<FragmentNavigator.PageListener>();
        navigator.listeners.add(new NavDrawer$5(this));

        drawerToggle = new NavDrawer$8(this, getActivity(), this);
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
            // Style 0 is normal; the highlight below uses 1, which is bold.
            title.setTypeface(null, 0);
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
            title.setTypeface(null, 1);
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

    /**
     * Implemented by views that must reload whenever the drawer is opened.
     */
    public interface Refreshable {
        void refresh();
    }
}
