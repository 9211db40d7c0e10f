/*
 * Stand-in for Google Play services (Maps API: MarkerOptions). The real library needs the Play
 * services app on a device, so it cannot run here.
 */
package com.google.android.gms.maps.model;

/**
 * Describes a marker for GoogleMap.addMarker. Each setter returns this options object, so calls
 * can be chained.
 */
public final class MarkerOptions {

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();
    float anchorU = 0.5f;
    float anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * The point of the image placed on the position, as fractions of its width and height
     * (0.5, 1 is the middle of the bottom edge, the default).
     */
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }
}
