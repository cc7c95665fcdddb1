package ca.gc.dfatd.travel.android.utils;

/**
 * A list row: its kind and the value that it shows.
 */
public class IndexedValue {

    public int index;
    public Object payload;

    public IndexedValue(int index, Object payload) {
        this.index = index;
        this.payload = payload;
    }
}
