package ca.gc.dfatd.travel.android.nav;

import android.view.View;

import ca.gc.dfatd.travel.android.utils.links.LinkLauncher;

public final class NavDrawer$7
        implements View.OnClickListener
{

    public NavDrawer$7(NavDrawer navdrawer, String as[])
    {
        super();
        drawer = navdrawer;
        links = as;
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
