/*
 * Stand-in for Google Play services (common API: Api). The real library needs the Play services
 * app on a device, so it cannot run here.
 */
package com.google.android.gms.common.api;

/**
 * Names one Play services API that a GoogleApiClient is built for (e.g. LocationServices.API).
 */
public final class Api {

    private final String name;

    /**
     * Only a name, unlike Play services, whose Api also takes a client builder and a key.
     */
    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
