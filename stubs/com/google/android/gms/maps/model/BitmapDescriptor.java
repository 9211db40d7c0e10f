/*
 * Stand-in for Google Play services (Maps API: BitmapDescriptor). The real library needs the Play
 * services app on a device, so it cannot run here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: either a bitmap of the app's own or the map's default marker. Made by
 * BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Stand-in accessor (not in the real API): the image given to fromBitmap, or null for the
     * default marker.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
