/*
 * Supplies the two wait-time pages, one per travel direction, and keeps them in step. The
 * constructor builds both fragments at once and registers itself as their change listener. A
 * change reported by either page is passed to syncData on both, so both lists reload together.
 */
package ca.gc.dfatd.travel.android.waittime;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.utils.BorderTextFormatter;

import java.util.ArrayList;

public class WaitTimePagerAdapter extends FragmentStatePagerAdapter implements WaitTimeFragment.ChangeListener {
    public static final String TAG = WaitTimePagerAdapter.class.getSimpleName();

    private WaitTimeFragment[] fragments;
    private Context context;

    public WaitTimePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        fragments = new WaitTimeFragment[2];

        loadFragment(0);
        loadFragment(1);
    }

    private void loadFragment(int fragmentIndex) {
        // The same BorderTextFormatter.toBoolean mapping drives getPageTitle, so each page's title
        // matches the direction its fragment shows.
        fragments[fragmentIndex] = WaitTimeFragment.newInstance(BorderTextFormatter.toBoolean(fragmentIndex));
        WaitTimeFragment fragment = fragments[fragmentIndex];
        if (fragment.listeners == null) {
            fragment.listeners = new ArrayList<>();
        }
        fragment.listeners.add(this);
    }

    @Override
    public final void onChange(String borderCode, boolean scroll) {
        // Also calls back into the page that reported the change, so that page reloads and scrolls
        // as well.
        for (int i=0; i<getCount(); i++) {
            WaitTimeFragment fragment = (WaitTimeFragment) this.getItem(i);
            fragment.syncData(borderCode, scroll);
        }
    }

    @Override
    public Fragment getItem(int fragmentIndex) {
        return fragments[fragmentIndex];
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.length : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return BorderTextFormatter.toBoolean(position) ? context.getString(R.string.title_canada_bound) : context.getString(R.string.title_us_bound);
    }

    /**
     * No pager state is saved, and restoreState ignores whatever it is given.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
