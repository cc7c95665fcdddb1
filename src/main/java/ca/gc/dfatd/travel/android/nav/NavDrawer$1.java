package ca.gc.dfatd.travel.android.nav;

import android.view.View;

public final class NavDrawer$1
        implements View.OnClickListener
{

    public NavDrawer$1(NavDrawer navdrawer)
    {
        super();
        drawer = navdrawer;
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
