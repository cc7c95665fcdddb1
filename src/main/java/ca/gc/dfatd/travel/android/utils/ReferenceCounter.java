package ca.gc.dfatd.travel.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the tasks that are still running for one screen and tells its listeners of each change
 * and of the first error. Tasks count through an ActivityCounter.
 */
public class ReferenceCounter {

    public interface Listener {
        /**
         * Called after each change of the count; zero means that every task has finished.
         */
        void onTrackerChange(int count);

        /**
         * Called when a task reports an error with its code and message.
         */
        void showMessage(int code, String message);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private int count;
    String error;

    /**
     * A listener that is already registered is not added twice.
     */
    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public int getCount() {
        return count;
    }

    /**
     * Restores a saved count in onCreate, before the screen's views exist, so no listener is told.
     */
    public void setCount(int count) {
        this.count = count;
    }

    void increment() {
        changeCount(count + 1);
    }

    void decrement() {
        changeCount(count - 1);
    }

    private void changeCount(int count) {
        this.count = count;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onTrackerChange(count);
        }
    }

    /**
     * Clears the count and the error without telling the listeners.
     */
    public void reset() {
        count = 0;
        error = null;
    }

    public void notifyError(int code, String message) {
        error = message == null ? "" : message;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.showMessage(code, message);
        }
    }
}
