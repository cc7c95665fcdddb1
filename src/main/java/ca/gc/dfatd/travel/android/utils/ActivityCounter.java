package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;

/**
 * One task's hold on a shared ReferenceCounter, with the activity the task runs for. Once any
 * task of the counter has reported an error, error holds its message and the other tasks stop.
 */
public class ActivityCounter implements ReferenceCounter.Listener {

    public final Activity activity;
    public final ReferenceCounter counter;
    public String error;

    /**
     * Without a counter the task counts on a private one, so errors are reported to no one.
     */
    public ActivityCounter(Activity activity, ReferenceCounter counter) {
        this.activity = activity;
        this.counter = counter != null ? counter : new ReferenceCounter();
        this.error = this.counter.error;
    }

    public void increment() {
        counter.addListener(this);
        counter.increment();
    }

    public void decrement() {
        counter.removeListener(this);
        counter.decrement();
    }

    @Override
    public void onTrackerChange(int count) {
    }

    @Override
    public void showMessage(int code, String message) {
        error = message == null ? "" : message;
        counter.removeListener(this);
    }
}
