/*
 * Stand-in for Google Play services (location API: LocationServices). The real library needs the
 * Play services app on a device, so it cannot run here.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry point to the location API: add API to a GoogleApiClient and ask FusedLocationApi.
 */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
