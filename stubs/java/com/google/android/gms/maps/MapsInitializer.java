/* Stand-in for Google Play services' MapsInitializer: nothing to set up here, so it always succeeds (0). */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
