/*
 * Stand-in for Google Play services (Maps API: BitmapDescriptorFactory). The real library needs
 * the Play services app on a device, so it cannot run here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Makes the marker images for MarkerOptions.icon.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * The map's own marker image, which carries no bitmap of the app.
     */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
