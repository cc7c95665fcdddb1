/* Stand-in for Google Play services' BitmapDescriptor: the image a marker is drawn with. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Read by the stand-in GoogleMap, which draws the marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
