/*
 * Stand-in for Google Play services' Marker: a point drawn on a map. The map that drew it hands
 * this same instance to its listeners.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** What the map that drew the marker does for it (the stand-in GoogleMap). */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);
    }

    private final InfoWindowHost host;
    private final String id;
    private final LatLng position;

    public Marker(InfoWindowHost host, String id, LatLng position) {
        this.host = host;
        this.id = id;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }
}
