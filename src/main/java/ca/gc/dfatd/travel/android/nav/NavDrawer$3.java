package ca.gc.dfatd.travel.android.nav;

import android.view.View;

public final class NavDrawer$3
        implements View.OnClickListener
{

    public NavDrawer$3(NavDrawer navdrawer)
    {
        super();
        drawer = navdrawer;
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
