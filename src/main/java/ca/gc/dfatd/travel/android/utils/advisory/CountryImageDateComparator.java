package ca.gc.dfatd.travel.android.utils.advisory;

import java.util.Comparator;

/**
 * Orders images by date, oldest first. A null item compares equal to anything; if both items are
 * present, both dates must be non-null.
 */
public class CountryImageDateComparator implements Comparator {
    private static final String TAG = CountryImageDateComparator.class.getSimpleName();
    public int compare(Object paramObject1, Object paramObject2) {
        CountryImageInfo param1 = (CountryImageInfo) paramObject1;
        CountryImageInfo param2 = (CountryImageInfo) paramObject2;
        int result = 0;
        if ((param1 != null) && (param2 != null)) {
            result = param1.date.compareTo(param2.date);
        }
        return result;
    }
}
