/*
 * Routes wait and message overlays to the OverlayView that a TravelBaseActivity holds, and falls
 * back to an application-context toast when that overlay is null. All three overlay methods go
 * through toTravelActivity and then getWaitDialog, so passing any activity that is not a
 * TravelBaseActivity throws IllegalArgumentException. createCustomToast separately builds a toast
 * from the custom_toast layout.
 */
package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ca.gc.dfatd.travel.android.OverlayView;
import ca.gc.dfatd.travel.android.R;
import ca.gc.dfatd.travel.android.TravelApplication;
import ca.gc.dfatd.travel.android.TravelBaseActivity;

/**
 * Provides a number of utility methods pertaining to the showing/hiding of wait and message overlays and toasts.
 */
public class DialogUtils {
  private static final String TAG = DialogUtils.class.getSimpleName();

  /**
   * Throws instead of returning null, so callers never receive an unchecked cast or a null result.
   */
  public static TravelBaseActivity toTravelActivity(Activity activity) {
    if (activity == null) {
      throw new IllegalArgumentException("Activity must not be null");
    }
    if (!(activity instanceof TravelBaseActivity)) {
      throw new IllegalArgumentException("Activity must be an instance of TravelBaseActivity");
    }
    return (TravelBaseActivity) activity;
  }

  private static OverlayView getWaitDialog(TravelBaseActivity travelActivity) {
    if (travelActivity == null) {
      throw new IllegalArgumentException("TravelBaseActivity must not be null");
    }
    return travelActivity.overlayView;
  }

  /**
   * The activity is not null-checked here, so a null activity throws through toTravelActivity,
   * whereas showMessage and hideWait treat null as no overlay.
   */
  public static void showWait(Activity activity, String message) {
    OverlayView waitDialog = getWaitDialog(toTravelActivity(activity));
    if (waitDialog != null) {
      waitDialog.setWaitMessage(message);
      waitDialog.show();
    } else {
      // Without an overlay the message still reaches the user as a long toast.
      Toast.makeText(TravelApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
    }
  }

  public static void showMessage(Activity activity, String message, String buttonText) {
    OverlayView errorDialog = null;
    if (activity != null) {
      // Uses the same overlay as the wait display, so a visible wait overlay is switched to the
      // message and button.
      errorDialog = getWaitDialog(toTravelActivity(activity));
    }
    if (errorDialog != null) {
      errorDialog.setMessageText(message);
      errorDialog.setButtonText(buttonText);
      // Show the button instead of the progress bar
      errorDialog.setProgressBarVisible(false);
      errorDialog.setButtonVisible(true);
      errorDialog.show();
    } else {
      // Used when the activity is null or has no overlay; the button text is dropped.
      Toast.makeText(TravelApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }
  }

  public static void hideWait(Activity activity) {
    OverlayView waitDialog = null;
    if (activity != null) {
      waitDialog = getWaitDialog(toTravelActivity(activity));
    }else
    {
      // A null activity means there is nothing to hide.
      return;
    }
    if (waitDialog != null) {
      waitDialog.hide();
    }
  }

  public static Toast createCustomToast(Activity activity, String toastText) {
    LayoutInflater inflater = activity.getLayoutInflater();
    View layout  = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id));

    TextView text = (TextView) layout.findViewById(R.id.text);
    text.setText(toastText);

    Toast toast = new Toast(activity);
    toast.setView(layout);

    // Returned unshown; the caller must call show().
    return toast;
  }
}
