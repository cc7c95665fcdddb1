/*
 * Shows a ConnectivityErrorDialog through the given FragmentManager, and uses one static flag so
 * that showOnce skips the dialog once it has been shown by either method.
 */
package ca.gc.dfatd.travel.android.utils;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import ca.gc.dfatd.travel.android.ConnectivityErrorDialog;

public class SingleDialogHelper {
    private static final String logTag = SingleDialogHelper.class.getSimpleName();
    private static boolean dialogShown = false;

    private SingleDialogHelper() {
        // no op. static utility class
    }

    /**
     * Returns the flag's previous value and sets it to true; nothing in this class clears it, so
     * every call after the first returns true.
     */
    private static boolean testAndSetShown() {
        boolean wasShown = dialogShown;
        dialogShown = true;
        return wasShown;
    }

    public static void showOnce(FragmentManager fm) {
        if (!testAndSetShown()) {
            DialogFragment dialogFragment = new ConnectivityErrorDialog();
            dialogFragment.show(fm, null);
        }
    }

    /**
     * Shows the dialog unconditionally, then sets the flag so that later showOnce calls skip it.
     */
    public static void showDialog(FragmentManager fm) {
        DialogFragment dialogFragment = new ConnectivityErrorDialog();
        dialogFragment.show(fm, null);
        testAndSetShown();
    }
}
