package ca.gc.dfatd.travel.android.utils;

import java.util.ArrayList;
import java.util.List;

public final class ArrayUtils {

    /**
     * Zero for null.
     */
    public static int lengthOf(String[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * A copy without any entry equal to value, or null for a null array.
     */
    public static String[] removeAllOccurrences(String[] array, String value) {
        if (array == null) {
            return null;
        }
        List<String> kept = new ArrayList<>();
        for (String entry : array) {
            if (entry == null ? value != null : !entry.equals(value)) {
                kept.add(entry);
            }
        }
        return kept.toArray(new String[0]);
    }
}
