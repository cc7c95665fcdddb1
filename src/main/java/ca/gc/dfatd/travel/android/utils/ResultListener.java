/*
 * Holds a callback interface that reports whether an operation succeeded; the private constructor
 * prevents instances.
 */
package ca.gc.dfatd.travel.android.utils;

public class ResultListener {
  private static final String TAG = ResultListener.class.getSimpleName();

  private ResultListener() {
  }

  public interface ResultCallback {
    void onResult( boolean success );
  }
}
