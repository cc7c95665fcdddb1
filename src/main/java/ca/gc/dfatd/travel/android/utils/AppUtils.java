/*
 * Returns the process's application object cast to TravelApplication, obtained through
 * TravelApplication's static context.
 */
package ca.gc.dfatd.travel.android.utils;

import ca.gc.dfatd.travel.android.TravelApplication;

public final class AppUtils {
  public static TravelApplication getTravelApplication() {
    return (TravelApplication) TravelApplication.getAppContext().getApplicationContext();
  }
}
