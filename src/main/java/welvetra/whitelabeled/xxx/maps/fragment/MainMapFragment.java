package welvetra.whitelabeled.xxx.maps.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.LicenceHolder;
import welvetra.whitelabeled.xxx.beans.Location;
import welvetra.whitelabeled.xxx.beans.Metadata;

/**
 * Fragment form of MainMapActivity, for maps shown inside MainActivity's tabs: draws location
 * markers with vendor logos and keeps a Google API client for the user's position.
 */
public abstract class MainMapFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Where a map starts before it is moved to a location: the geographic centre of Switzerland
     * (Aelggi-Alp, canton Obwalden), the region the app serves. At zoom 7 the whole country is in
     * view.
     */
    protected static final LatLng START_POINT = new LatLng(46.8011, 8.2266);

    private static final String TAG = "MainMapFragment";

    /**
     * Must be set before drawLocations runs; each marker goes onto the map held here at the time
     * of that call.
     */
    protected GoogleMap map;
    protected SupportMapFragment mMapFragment;
    /**
     * Null until setUpLocationClientIfNeeded; while it is null or not connected, getDistance gives
     * 0.
     */
    protected GoogleApiClient locationClient;
    /**
     * Maps each added marker to its location id, so all markers can be removed later.
     */
    protected Map<Marker, String> markersLocationId = new HashMap<>();
    /**
     * The base marker picture; replaced on each drawLocations call and read by getIcon on worker
     * threads.
     */
    private Bitmap mapIcon;
    /**
     * Counts drawLocations calls. Each call follows a clearing of the markers, so logos still
     * loading for an earlier call add no marker (it would be a second one for its location).
     */
    private int drawings;

    /**
     * Adds one marker per location that has a known licence holder and coupons, each once its logo
     * has loaded. A null list does nothing, and earlier markers are not removed here. Metadata and
     * coupons must be non-null, and getCouponsByLocationId must give a list, not null.
     */
    protected void drawLocations(List<Location> locations) {
        if (locations != null) {
            // Decoded before the tasks start, because getIcon draws on this bitmap in the
            // background.
            mapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon_nearby_place);
            Metadata metadata = MobileCouponModule.getInstance().getMetadata();
            Coupons coupons = MobileCouponModule.getInstance().getCoupons();
            final int drawing = ++drawings;

            for (final Location location : locations) {
                // A location is drawn only if it has a known licence holder and at least one
                // coupon.
                LicenceHolder licenceHolder = metadata.getLicenceHolderById(location.getLicenceHolderId());
                if (licenceHolder != null) {
                    final List<Coupon> locationCoupons = coupons.getCouponsByLocationId(location.getLocationId());
                    if (!locationCoupons.isEmpty()) {
                        // Gives 0 when no position fix is available yet.
                        location.setDistance(getDistance(location.getLatLng()));
                        // A missing or unloadable logo URL gives the plain marker icon, since
                        // getBitmap then returns null.
                        final String imageUrl = licenceHolder.getLogo();
                        // The map the marker belongs to is taken now, so a logo that finishes
                        // loading after the view was replaced does not land on a newer map.
                        final GoogleMap targetMap = map;
                        // Each logo is loaded off the UI thread. Markers are added in
                        // onPostExecute on the UI thread, in whatever order the loads finish.
                        new AsyncTask<String, Void, BitmapDescriptor>() {
                            @Override
                            protected BitmapDescriptor doInBackground(String... params) {
                                return getIcon(imageUrl);
                            }

                            @Override
                            protected void onPostExecute(BitmapDescriptor bitmapDescriptor) {
                                super.onPostExecute(bitmapDescriptor);
                                // Nor on a fragment that has left its activity meanwhile.
                                if (drawing != drawings || !isAdded()) {
                                    return;
                                }

                                // locationCoupons was checked non-empty, so get(0) exists.
                                markersLocationId.put(
                                        targetMap.addMarker(new MarkerOptions()
                                                .position(location.getLatLng())
                                                .title(location.getName())
                                                .anchor(0.5f, 0.9f)
                                                .snippet(getSnippet(locationCoupons.size(), location.getLatLng(), locationCoupons.get(0).getTitle()))
                                                .icon(bitmapDescriptor)
                                        ), location.getLocationId());
                            }
                        }.execute();
                    }
                }
            }
            // Registered even when no marker ends up being added.
            map.setOnMarkerClickListener(this);
        }
    }

    /**
     * Text for a marker's info window, built from the coupon count, the position and the first
     * coupon title.
     */
    protected abstract String getSnippet(int locationCouponsSize, LatLng latLng, String firstCouponTitle);

    /**
     * Removes each tracked marker from its map and empties the table; the drawing count is not
     * changed.
     */
    protected void clearMarkers() {
        for (Marker marker : markersLocationId.keySet()) {
            marker.remove();
        }
        markersLocationId.clear();
    }

    /**
     * Runs on an AsyncTask worker thread: the logo is downloaded there and drawn onto a copy of
     * mapIcon.
     */
    private BitmapDescriptor getIcon(String vendorLogoUrl) {
        Bitmap vendorLogoBitmap = MobileCouponModule.getInstance().getImageLoader().getBitmap(vendorLogoUrl);
        Bitmap icon;
        try {
            // A mutable ARGB_8888 copy is needed for a Canvas. Out of memory falls back to the
            // default marker.
            icon = Bitmap.createBitmap(mapIcon).copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return BitmapDescriptorFactory.defaultMarker();
        }
        Canvas canvas = new Canvas(icon);
        canvas.drawBitmap(mapIcon, new Matrix(), null);

        // The logo fills 35%..65% of the width and 15%..50% of the height.
        int width = mapIcon.getWidth();
        int height = mapIcon.getHeight();
        // For a 100 x 120 icon, the logo rectangle is left 35, top 18, right 65, bottom 60.
        float leftMargin = 0.35F * width;
        float topMargin = 0.15F * height;
        float rightMargin = width - 0.35F * width;
        float bottomMargin = height - 0.5F * height;

        // A logo that could not be loaded leaves the plain marker icon.
        if (vendorLogoBitmap != null) {
            // A null source rectangle takes the whole logo, stretched to fit, so its aspect ratio
            // is not kept.
            canvas.drawBitmap(vendorLogoBitmap, null, new RectF(leftMargin, topMargin, rightMargin, bottomMargin), null);
        }
        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    /**
     * The id of the view that holds the map: for a SupportMapFragment, the container it is put
     * into.
     */
    protected abstract int getMapFragmentId();

    /**
     * Finds the map fragment in this fragment's child fragments (a map fragment kept in the saved
     * state comes back there), or puts a new one into the container given by getMapFragmentId.
     * A layout <fragment> cannot sit inside a fragment, so the map fragment is added in code. It
     * is not retained: the support library does not retain nested fragments.
     */
    protected void initializeMapFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        mMapFragment = (SupportMapFragment) fragmentManager.findFragmentById(getMapFragmentId());
        if (mMapFragment == null) {
            mMapFragment = new SupportMapFragment();
            // commit() runs the transaction later, so the map fragment is not attached yet when
            // this returns.
            fragmentManager.beginTransaction().add(getMapFragmentId(), mMapFragment).commit();
        }
    }

    /**
     * Returns distance in km.
     */
    protected float getDistance(LatLng destLocation) {
        // 0 also stands for an unknown distance, so it cannot be told apart from standing at the
        // place.
        float distance = 0;
        if (locationClient != null && locationClient.isConnected() && LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
            android.location.Location userLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            float[] results = new float[1];
            android.location.Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), destLocation.latitude, destLocation.longitude, results);
            // distanceBetween gives metres, for example 2500 m becomes 2.5 km.
            distance = results[0] / 1000;
        }
        return distance;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        // Returning true stops the default behaviour (camera move), so only the info window is
        // shown.
        return true;
    }

    /**
     * Builds the client once and connects it. getActivity() must be non-null, so call this only
     * while attached. The outcome arrives in onConnected or onConnectionFailed.
     */
    protected void setUpLocationClientIfNeeded() {
        if (locationClient == null) {
            locationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        // connect is called on every setup, including when a client already exists.
        locationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        onMyLocationClientConnected(connectionHint);
    }

    /**
     * Called when the location client connects; from then on getDistance can give real distances.
     */
    protected abstract void onMyLocationClientConnected(Bundle connectionHint);

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without a connection the map works on: distances stay 0 and routes are not offered.
        Log.w(TAG, "Location client connection failed: " + connectionResult);
    }
}
