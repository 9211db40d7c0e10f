/*
 * Stand-in for Google Play services (Maps API: CameraUpdate). The real library needs the Play
 * services app on a device, so it cannot run here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move for GoogleMap.moveCamera and animateCamera, made by CameraUpdateFactory: a new
 * target and, when given, a new zoom.
 */
public final class CameraUpdate {

    final LatLng target;
    /**
     * Null keeps the map's current zoom.
     */
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
