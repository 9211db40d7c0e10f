/*
 * Stand-in for Google Play services (Maps API: Marker). The real library needs the Play services
 * app on a device, so it cannot run here.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker from MarkerOptions. Equality is identity,
 * so a marker can be used as a map key.
 */
public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private View infoWindowView;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * Opens this marker's info window, rendered by the map's InfoWindowAdapter. Any other open
     * window on the map closes.
     */
    public void showInfoWindow() {
        infoWindowView = map.renderInfoWindow(this);
    }

    /**
     * Takes the marker off its map. Removing it again does nothing.
     */
    public void remove() {
        map.removeMarker(this);
    }

    /**
     * Stand-in accessor (not in the real API): the view that the last showInfoWindow rendered, or
     * null when it was never shown or no adapter gave a view.
     */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /**
     * Stand-in accessor (not in the real API): the image given by MarkerOptions.icon.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
