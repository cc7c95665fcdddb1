/*
 * Orders country images by date, oldest first, for use with the collection sort methods; if either
 * image is null, the pair counts as equal.
 */
package ca.gc.dfatd.travel.android.utils.advisory;

import java.util.Comparator;

public class CountryImageDateComparator implements Comparator {
    private static final String TAG = CountryImageDateComparator.class.getSimpleName();
    public int compare(Object object1, Object object2) {
        CountryImageInfo image1 = (CountryImageInfo) object1;
        CountryImageInfo image2 = (CountryImageInfo) object2;
        int result = 0;
        if ((image1 != null) && (image2 != null)) {
            // Both images must have a non-null date at this point.
            result = image1.date.compareTo(image2.date);
        }
        return result;
    }
}
