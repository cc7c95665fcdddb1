package ca.gc.dfatd.travel.android.nav;

import ca.gc.dfatd.travel.android.utils.FragmentNavigator;

/**
 * Keeps the drawer highlight in step with the navigator, so back navigation also moves the
 * highlight.
 */
public final class NavDrawer$5
        implements FragmentNavigator.PageListener
{

    public NavDrawer$5(NavDrawer navdrawer)
    {
        super();
        drawer = navdrawer;
    }

    @Override
    public final void onPageChanged(String title)
    {
        new StringBuilder("onChange(").append(title).append(")");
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
