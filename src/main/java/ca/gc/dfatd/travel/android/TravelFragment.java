/*
 * Empty abstract support fragment with no members of its own.
 */
package ca.gc.dfatd.travel.android;

import android.support.v4.app.Fragment;

public abstract class TravelFragment extends Fragment {
}
