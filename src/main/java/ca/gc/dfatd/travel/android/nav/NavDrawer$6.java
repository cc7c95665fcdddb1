package ca.gc.dfatd.travel.android.nav;

import android.view.View;

import ca.gc.dfatd.travel.android.utils.links.LinkLauncher;

public final class NavDrawer$6
        implements View.OnClickListener
{

    public NavDrawer$6(NavDrawer navdrawer, String as[])
    {
        super();
        drawer = navdrawer;
        links = as;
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
