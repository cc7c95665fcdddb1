/*
 * Shows the no-geo error dialog at most once per process, because the static flag is set on the
 * first call before the dialog is shown and every later call then does nothing.
 */
package ca.gc.dfatd.travel.android.utils;

import android.support.v4.app.FragmentManager;

import ca.gc.dfatd.travel.android.NoGeoErrorDialog;

public class DialogHelper
{
    
    private static final String logTag = DialogHelper.class.getSimpleName();
    
    private static boolean dialogShown = false;
    
    private DialogHelper(){}
    
    public static void showDialogOnce(FragmentManager fragmentManager)
    {
        boolean show = !dialogShown;
        dialogShown = true;
        if(show)
        {
            NoGeoErrorDialog dialog = new NoGeoErrorDialog();
            dialog.show(fragmentManager, null); 
        }
    }
}
