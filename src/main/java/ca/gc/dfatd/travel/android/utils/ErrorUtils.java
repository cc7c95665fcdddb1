package ca.gc.dfatd.travel.android.utils;

public final class ErrorUtils {

    /**
     * The error's message, or its class name when it has none.
     */
    public static String describe(Throwable error) {
        String message = error.getMessage();
        return message != null ? message : error.getClass().getSimpleName();
    }
}
