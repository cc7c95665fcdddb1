/*
 * Stand-in for Google Play services' MapView: a plain view that its GoogleMap draws markers and
 * info windows into. A click on the background is a click on the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private float touchX;
    private float touchY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(GoogleMap.NORMAL_COLOR);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMap().onMapClick(touchX, touchY);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    /** The callback gets the map on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap googleMap = getMap();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    private GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (map != null) {
            map.layoutViews(getWidth(), getHeight());
        }
    }
}
