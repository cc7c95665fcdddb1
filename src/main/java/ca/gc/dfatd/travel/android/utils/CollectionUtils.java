package ca.gc.dfatd.travel.android.utils;

import java.util.ArrayList;
import java.util.List;

public final class CollectionUtils {

    public static boolean isListNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    /**
     * Zero for null.
     */
    public static int sizeOfList(List<?> list) {
        return list == null ? 0 : list.size();
    }

    /**
     * A new list holding only the first element, or an empty list.
     */
    public static <T> List<T> takeFirst(List<T> list) {
        List<T> first = new ArrayList<>();
        if (isListNotEmpty(list)) {
            first.add(list.get(0));
        }
        return first;
    }
}
