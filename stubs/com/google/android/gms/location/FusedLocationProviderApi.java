/*
 * Stand-in for Google Play services (location API: FusedLocationProviderApi). The real library
 * needs the Play services app on a device, so it cannot run here.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The device position, taken from the LocationManager of the client's Context.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * The last known location from the GPS provider, else from the network provider; null when
     * neither has one. As with the real API, the client must be connected with
     * LocationServices.API.
     */
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to LocationServices.API");
        }
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
