package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UiUtils {

    private static final String logTag = UiUtils.class.getSimpleName();

    /**
     * A null bundle is ignored.
     */
    public static void logBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            // entries are only read, not reported
            Object value;
            for (String key : savedInstanceState.keySet()) {
                value = savedInstanceState.get(key);
            }
        }

    }

    public static void hideKeyboard(Activity activity) {
        // Only when a view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding needs the focused view's window token. Flags 0 sets no extra conditions.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
