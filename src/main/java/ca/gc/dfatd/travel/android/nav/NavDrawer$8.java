package ca.gc.dfatd.travel.android.nav;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import ca.gc.dfatd.travel.android.R;

/**
 * Drawer toggle that hooks the drawer's open and close events into NavDrawer's static notify
 * methods.
 */
public final class NavDrawer$8 extends ActionBarDrawerToggle
{

    public NavDrawer$8(NavDrawer navdrawer, Activity activity, DrawerLayout drawerlayout)
    {
        // These two strings are the descriptions the toggle gives for the open and close actions.
        super(activity, drawerlayout, R.string.drawer_open, R.string.drawer_close);
        drawer = navdrawer;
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
