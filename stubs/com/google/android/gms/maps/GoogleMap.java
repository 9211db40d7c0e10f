/*
 * Stand-in for Google Play services (Maps API: GoogleMap). The real library needs the Play
 * services app on a device, so it cannot run here.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing but keeps what the real one would show: its markers, the camera target
 * and zoom, the UI settings, the info-window adapter and the click listeners. MapView and
 * SupportMapFragment each hand out one. tapMarker and tapInfoWindow stand for the user's taps.
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        /**
         * Returns true when the tap is handled; false lets the map show the info window and
         * center the marker.
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /**
         * The whole info window, or null to use getInfoContents.
         */
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget;
    private float cameraZoom;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    /**
     * The marker whose info window is open, or null.
     */
    private Marker infoWindowMarker;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
    }

    /**
     * Lands where moveCamera would, at once; the stand-in draws no animation.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker and closes the open info window.
     */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
    }

    /**
     * Used by Marker.showInfoWindow: opens the marker's info window and returns the view the
     * adapter gives (getInfoWindow, else getInfoContents), or null without an adapter.
     */
    public View renderInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        if (infoWindowAdapter == null) {
            return null;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        return view;
    }

    /**
     * Used by Marker.remove: takes the marker off the map, closing its info window if open.
     */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
    }

    /**
     * Stand-in accessor (not in the real API): the markers on the map, in the order added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Stand-in accessor (not in the real API): the camera's center, null before any camera
     * update.
     */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /**
     * Stand-in accessor (not in the real API): the camera's zoom level, 0 before an update gives
     * one.
     */
    public float getCameraZoom() {
        return cameraZoom;
    }

    /**
     * Stand-in accessor (not in the real API): a tap on the marker. The marker-click listener gets
     * it first; when there is none or it returns false, the map does what the real one does: opens
     * the marker's info window and centers the camera on it.
     */
    public void tapMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        cameraTarget = marker.getPosition();
    }

    /**
     * Stand-in accessor (not in the real API): a tap on the open info window, reported to the
     * info-window-click listener. Does nothing when no info window is open.
     */
    public void tapInfoWindow() {
        if (infoWindowMarker != null && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
    }
}
