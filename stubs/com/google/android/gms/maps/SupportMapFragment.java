/*
 * Stand-in for Google Play services (Maps API: SupportMapFragment). The real library needs the
 * Play services app on a device, so it cannot run here.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support-library fragment holding one GoogleMap, so a layout can place a map with a
 * &lt;fragment&gt; tag. The map belongs to the fragment instance, so a retained fragment keeps it,
 * markers and all, when its view is made again.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /**
     * An empty area where the real fragment draws the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * This fragment's map, the same one on every call.
     */
    public final GoogleMap getMap() {
        return map;
    }
}
