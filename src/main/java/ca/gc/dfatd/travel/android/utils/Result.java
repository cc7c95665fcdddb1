package ca.gc.dfatd.travel.android.utils;

/**
 * The outcome of a background task: either a value or the error that stopped it.
 */
public class Result<T> {

    public T value;
    public Throwable error;

    public Result(T value) {
        this.value = value;
    }

    public Result(Throwable error) {
        this.error = error;
    }
}
