/*
 * Stand-in for Google Play services (Maps API: MapView). The real library needs the Play services
 * app on a device, so it cannot run here.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;

/**
 * A view holding one GoogleMap. As with the real view, the hosting screen forwards its lifecycle
 * calls: the map exists from onCreate until onDestroy, and its camera is kept in the saved state.
 */
public class MapView extends FrameLayout {

    private static final String CAMERA_LATITUDE = "com.google.android.gms.maps.MapView.latitude";
    private static final String CAMERA_LONGITUDE = "com.google.android.gms.maps.MapView.longitude";
    private static final String CAMERA_ZOOM = "com.google.android.gms.maps.MapView.zoom";

    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the map, with the camera saved by onSaveInstanceState when there is one.
     */
    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap();
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_LATITUDE)) {
            LatLng target = new LatLng(savedInstanceState.getDouble(CAMERA_LATITUDE),
                    savedInstanceState.getDouble(CAMERA_LONGITUDE));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, savedInstanceState.getFloat(CAMERA_ZOOM)));
        }
    }

    public void onResume() {
        // The real view starts drawing tiles here; the stand-in draws none, so there is nothing
        // to start.
    }

    public void onPause() {
        // The real view stops drawing tiles here; the stand-in draws none, so there is nothing to
        // stop.
    }

    /**
     * Drops the map; getMap returns null afterwards.
     */
    public void onDestroy() {
        map = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null && map.getCameraTarget() != null) {
            outState.putDouble(CAMERA_LATITUDE, map.getCameraTarget().latitude);
            outState.putDouble(CAMERA_LONGITUDE, map.getCameraTarget().longitude);
            outState.putFloat(CAMERA_ZOOM, map.getCameraZoom());
        }
    }

    public void onLowMemory() {
        // The real view frees its tile cache here; the stand-in keeps no tiles, so there is
        // nothing to free.
    }

    /**
     * The view's map, the same one on every call; null before onCreate and after onDestroy.
     */
    public final GoogleMap getMap() {
        return map;
    }
}
