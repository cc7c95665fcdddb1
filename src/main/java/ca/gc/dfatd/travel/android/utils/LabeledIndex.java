package ca.gc.dfatd.travel.android.utils;

/**
 * A number with a text, such as a response code with its message.
 */
public class LabeledIndex {

    public int index;
    public String label;

    public LabeledIndex(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
