/*
 * Orders BorderCrossing objects so that those whose customOffice is in the given name list come
 * before those that are not. Pairs on the same side, and every pair when the list is null, compare
 * as 0, so it only splits the list into two groups and leaves the order within each group to the
 * sort.
 */
package ca.gc.dfatd.travel.android.utils.border;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Compares two {@link BorderCrossing} by customOffice code.
 * If a filter is set, then sort the filtered results first.
 * 
 */
public class OfficeNameComparator implements Comparator {

    private static final String TAG = OfficeNameComparator.class.getSimpleName();
    private List<String> officeNames = null;

	public OfficeNameComparator(String[] officeNames_) {

        // Arrays.asList wraps the array, so each contains call is a linear scan over the names.
        this.officeNames = officeNames_ != null ? Arrays.asList(officeNames_) : null;

	}

	@Override
	public int compare(Object a, Object b) {
		BorderCrossing oa = (BorderCrossing) a;
		BorderCrossing ob = (BorderCrossing) b;
        int diff = 0;

        if (officeNames != null) {
			boolean aIn = officeNames.contains(oa.getCustomOffice());
            boolean bIn = officeNames.contains(ob.getCustomOffice());
            if (aIn != bIn) {
                diff = aIn ? -1 : 1;
            }
        }

		return diff;
	}
}
