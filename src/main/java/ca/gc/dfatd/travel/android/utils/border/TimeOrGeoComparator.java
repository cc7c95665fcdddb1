package ca.gc.dfatd.travel.android.utils.border;

import android.content.Context;

import java.util.Comparator;

/**
 * Sort by geo distance (with fallback to the original order if geo not available).
 */
public class TimeOrGeoComparator implements Comparator {

    private static final String TAG = TimeOrGeoComparator.class.getSimpleName();

    boolean trackingGeo = false;
    boolean isCanadaBound = true;

	/**
	 * A null context leaves trackingGeo false, so ordering is by sortIndex only.
	 */
	public TimeOrGeoComparator(Context context, boolean isCanadaBound_) {

        if (context != null) {
            trackingGeo = LocationPermission.isGeoTrackingEnabled(context);
        }

		isCanadaBound = isCanadaBound_;
	}

	@Override
	public int compare(Object a, Object b) {
		BorderCrossing oa = (BorderCrossing) a;
		BorderCrossing ob = (BorderCrossing) b;
        int diff = 0;

        if (trackingGeo) {

            // isCanadaBound picks cbsaDistanceMeters; otherwise usDistanceMeters is used.
            long aGeo = isCanadaBound ? oa.cbsaDistanceMeters : oa.usDistanceMeters;
            long bGeo = isCanadaBound ? ob.cbsaDistanceMeters : ob.usDistanceMeters;

            // A 0 means that distance was never computed: such an office goes after those with a
            // distance, and two of them keep server order.
            if (aGeo == 0 && bGeo == 0) {
                diff = oa.sortIndex.compareTo(ob.sortIndex);
            } else if (aGeo == 0 || bGeo == 0) {
                diff = (aGeo == 0) ? 1 : -1;
            } else {
                // For example, 1200 and 800 metres give 400, placing the farther office after the
                // nearer one.
                diff = (int)(aGeo - bGeo);
            }

        } else {

            diff = oa.sortIndex.compareTo(ob.sortIndex);

        }

		return diff;
	}
}
