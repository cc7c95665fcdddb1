package ca.gc.dfatd.travel.android.nav;

import android.view.View;

public final class NavDrawer$4
        implements View.OnClickListener
{

    public NavDrawer$4(NavDrawer navdrawer)
    {
        super();
        drawer = navdrawer;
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
