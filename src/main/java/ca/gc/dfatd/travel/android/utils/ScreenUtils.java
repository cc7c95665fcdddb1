/*
 * Copies the two-element array from UiUtils.getScreenSize into a ScreenSize, with index 0 as the
 * width and index 1 as the height.
 */
package ca.gc.dfatd.travel.android.utils;

import android.app.Activity;

public final class ScreenUtils {

    public static class ScreenSize {
        public int width;
        public int height;
    }

    public static ScreenSize getScreenSize(Activity activity) {
        int[] widthHeight = UiUtils.getScreenSize(activity);
        ScreenSize size = new ScreenSize();
        size.width = widthHeight[0];
        size.height = widthHeight[1];
        return size;
    }
}
