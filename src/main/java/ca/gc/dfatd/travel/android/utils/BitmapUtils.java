/*
 * Bitmap helpers: a downsampling factor for BitmapFactory.Options.inSampleSize from already
 * measured outWidth and outHeight, and a plain decode of a drawable resource.
 */
package ca.gc.dfatd.travel.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {

    /**
     * The largest power of two that keeps both sides at or above the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            final int halfHeight = options.outHeight / 2;
            final int halfWidth = options.outWidth / 2;
            // Example: a 2000x1500 image requested at 500x500 halves to 1000x750. At a factor of 2
            // the halves give 500 and 375, and 375 < 500 stops the loop, so 2 is returned.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
