package ca.gc.dfatd.travel.android.nav;

import android.view.View;

public final class NavDrawer$2
        implements View.OnClickListener
{

    public NavDrawer$2(NavDrawer navdrawer)
    {
        super();
        drawer = navdrawer;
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
