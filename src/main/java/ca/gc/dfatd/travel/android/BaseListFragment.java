package ca.gc.dfatd.travel.android;

import android.support.v4.app.Fragment;

/**
 * A page of a pager. Unlike BaseFragment it leaves the action-bar title to the fragment that
 * hosts the pager.
 */
public abstract class BaseListFragment extends Fragment {
}
