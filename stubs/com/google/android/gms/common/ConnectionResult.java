/*
 * Stand-in for Google Play services (common API: ConnectionResult). The real library needs the
 * Play services app on a device, so it cannot run here.
 */
package com.google.android.gms.common;

/**
 * The outcome of a failed GoogleApiClient connection, given to OnConnectionFailedListener. The
 * stand-in's connections do not fail, so none is ever made.
 */
public final class ConnectionResult {

    /**
     * Unlike Play services, this class has no public constructor.
     */
    private ConnectionResult() {
    }
}
