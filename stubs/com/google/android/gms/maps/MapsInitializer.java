/*
 * Stand-in for Google Play services (Maps API: MapsInitializer). The real library needs the Play
 * services app on a device, so it cannot run here.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Prepares the maps classes before use.
 */
public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        // The real call loads the map renderer from the Play services app; the stand-in's maps
        // classes are plain Java and need no loading.
    }
}
