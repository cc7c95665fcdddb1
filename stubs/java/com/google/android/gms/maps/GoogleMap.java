/*
 * Stand-in for Google Play services' GoogleMap: draws each marker as a clickable image inside its
 * MapView, placed so that all markers fit the view (north up), and the adapter's info window above
 * a marker. Camera moves only record their target.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final int NORMAL_COLOR = 0xFFE8E4D8;
    private static final int SATELLITE_COLOR = 0xFF4A5E3A;
    private static final int MARGIN_DP = 32;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView mapView;
    private final float density;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, View> markerViews = new LinkedHashMap<>();
    private int nextMarkerId;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private LatLng cameraTarget = new LatLng(0, 0);

    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    // The last layout: the box of all markers and the pixel area it was drawn into.
    private double south, north, west, east;
    private int areaLeft, areaTop, areaRight, areaBottom;

    private final Marker.InfoWindowHost infoWindowHost = new Marker.InfoWindowHost() {
        @Override
        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (marker == infoWindowMarker) {
                removeInfoWindow();
            }
        }
    };

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        this.density = mapView.getResources().getDisplayMetrics().density;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapView.setBackgroundColor(type == MAP_TYPE_SATELLITE ? SATELLITE_COLOR : NORMAL_COLOR);
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        mapView.requestLayout();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            cameraTarget = update.bounds.getCenter();
        } else if (update.target != null) {
            cameraTarget = update.target;
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(infoWindowHost, "m" + nextMarkerId++, options.getPosition());
        Context context = mapView.getContext();
        ImageView view = new ImageView(context);
        Bitmap icon = options.getIcon() != null ? options.getIcon().getBitmap() : null;
        if (icon != null) {
            view.setImageBitmap(icon);
        } else {
            view.setBackgroundColor(Color.RED);
            view.setMinimumWidth((int) (16 * density));
            view.setMinimumHeight((int) (16 * density));
        }
        view.setContentDescription(marker.getId());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerClick(marker);
            }
        });
        markerViews.put(marker, view);
        mapView.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public void clear() {
        removeInfoWindow();
        for (View view : markerViews.values()) {
            mapView.removeView(view);
        }
        markerViews.clear();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** The map counts as loaded at once, so the callback runs on the next turn of the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            mapView.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Unless the listener consumes the click, the marker's info window opens. */
    private void onMarkerClick(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            cameraTarget = marker.getPosition();
            showInfoWindow(marker);
        }
    }

    /** A click on the background closes the open info window. */
    void onMapClick(float x, float y) {
        removeInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /**
     * Shows the adapter's window, else its contents in a white frame. With neither there is no
     * window, as markers here carry no title. The window takes every touch as a click on it.
     */
    private void showInfoWindow(final Marker marker) {
        if (!markerViews.containsKey(marker)) {
            return;
        }
        removeInfoWindow();
        View content = null;
        boolean framed = false;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                content = infoWindowAdapter.getInfoContents(marker);
                framed = true;
            }
        }
        if (content == null) {
            return;
        }
        if (content.getParent() != null) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        FrameLayout window = new FrameLayout(mapView.getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return true;
            }
        };
        if (framed) {
            int padding = (int) (8 * density);
            window.setBackgroundColor(Color.WHITE);
            window.setPadding(padding, padding, padding, padding);
        }
        window.addView(content);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindowMarker = marker;
        infoWindow = window;
        mapView.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void removeInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    /**
     * Places each marker image with its bottom centre on its point, the box of all markers
     * filling the view inside the padding, and the info window above its marker.
     */
    void layoutViews(int width, int height) {
        south = Double.POSITIVE_INFINITY;
        north = Double.NEGATIVE_INFINITY;
        west = Double.POSITIVE_INFINITY;
        east = Double.NEGATIVE_INFINITY;
        for (Marker marker : markerViews.keySet()) {
            south = Math.min(south, marker.getPosition().latitude);
            north = Math.max(north, marker.getPosition().latitude);
            west = Math.min(west, marker.getPosition().longitude);
            east = Math.max(east, marker.getPosition().longitude);
        }
        int margin = (int) (MARGIN_DP * density);
        areaLeft = paddingLeft + margin;
        areaTop = paddingTop + margin;
        areaRight = Math.max(areaLeft, width - paddingRight - margin);
        areaBottom = Math.max(areaTop, height - paddingBottom - margin);
        for (Map.Entry<Marker, View> entry : markerViews.entrySet()) {
            LatLng position = entry.getKey().getPosition();
            View view = entry.getValue();
            int x = (int) scale(position.longitude, west, east, areaLeft, areaRight);
            int y = (int) scale(position.latitude, north, south, areaTop, areaBottom);
            view.layout(x - view.getMeasuredWidth() / 2, y - view.getMeasuredHeight(),
                    x + (view.getMeasuredWidth() + 1) / 2, y);
        }
        View anchor = infoWindowMarker != null ? markerViews.get(infoWindowMarker) : null;
        if (anchor != null) {
            int w = infoWindow.getMeasuredWidth();
            int h = infoWindow.getMeasuredHeight();
            int x = Math.max(0, Math.min(width - w, (anchor.getLeft() + anchor.getRight()) / 2 - w / 2));
            int y = Math.max(0, anchor.getTop() - h);
            infoWindow.layout(x, y, x + w, y + h);
        }
    }

    private LatLng fromScreen(float x, float y) {
        double latitude = north > south
                ? north + (y - areaTop) * (south - north) / Math.max(1, areaBottom - areaTop)
                : cameraTarget.latitude;
        double longitude = east > west
                ? west + (x - areaLeft) * (east - west) / Math.max(1, areaRight - areaLeft)
                : cameraTarget.longitude;
        return new LatLng(latitude, longitude);
    }

    /** Maps value from [from, to] onto [start, end]; the middle when the range is one value. */
    private static double scale(double value, double from, double to, int start, int end) {
        if (from == to) {
            return (start + end) / 2.0;
        }
        return start + (value - from) * (end - start) / (to - from);
    }
}
