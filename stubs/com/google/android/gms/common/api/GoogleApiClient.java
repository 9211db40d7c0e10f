/*
 * Stand-in for Google Play services (common API: GoogleApiClient). The real library needs the
 * Play services app on a device, so it cannot run here.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client for the Play services APIs added to its Builder. connect() succeeds: like the real
 * client, it reports onConnected later on the main thread, and only then is the client connected.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        /**
         * Builds even when no api was added, unlike Play services, whose build() throws
         * IllegalArgumentException if addApi was never called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    /**
     * Kept as the real client keeps them; the stand-in's connection never fails, so they are not
     * called.
     */
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The posted connection while connecting, else null.
     */
    private Runnable pendingConnection;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apis = new ArrayList<>(builder.apis);
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        this.connectionFailedListeners = new ArrayList<>(builder.connectionFailedListeners);
    }

    /**
     * Starts connecting. On the main thread, the client becomes connected and each
     * ConnectionCallbacks gets onConnected(null). Does nothing while connected or connecting.
     */
    public void connect() {
        if (connected || pendingConnection != null) {
            return;
        }
        pendingConnection = new Runnable() {
            @Override
            public void run() {
                pendingConnection = null;
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        };
        mainHandler.post(pendingConnection);
    }

    /**
     * Closes the connection, or cancels one still being made.
     */
    public void disconnect() {
        if (pendingConnection != null) {
            mainHandler.removeCallbacks(pendingConnection);
            pendingConnection = null;
        }
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The Context given to the Builder.
     */
    public Context getContext() {
        return context;
    }

    /**
     * True when the client is connected and was built with the api.
     */
    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }
}
