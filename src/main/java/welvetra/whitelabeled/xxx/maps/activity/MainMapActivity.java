/*
 * Base class for map screens. It holds the GoogleMap, its fragment, a Google API location client
 * and a map from markers to location ids. Subclasses call initializeMapFragment, which uses their
 * getMapFragmentId, then setUpLocationClientIfNeeded and drawLocations. Connection callbacks are
 * forwarded to onMyLocationClientConnected. For each location with a known licence holder and at
 * least one coupon, a marker icon combining the pin image and the holder's logo is built on a
 * background thread, and the marker is added in onPostExecute on the main thread. Subclasses
 * supply the snippet text.
 */
package welvetra.whitelabeled.xxx.maps.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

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

public abstract class MainMapActivity extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    protected GoogleMap map;
    protected SupportMapFragment mMapFragment;
    protected GoogleApiClient locationClient;
    /**
     * Filled as each icon task finishes and emptied by clearMarkers.
     */
    protected Map<Marker, String> markersLocationId = new HashMap<>();
    /**
     * The pin bitmap, decoded in drawLocations; getIcon reads it, so drawLocations must set it
     * first.
     */
    private Bitmap mapIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    protected void drawLocations(List<Location> locations) {
        if (locations != null) {
            // The pin is decoded again on every call.
            mapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon_nearby_place);
            Metadata metadata = MobileCouponModule.getInstance().getMetadata();
            Coupons coupons = MobileCouponModule.getInstance().getCoupons();

            for (final Location location : locations) {
                // A location without a licence holder or without coupons gets no marker.
                LicenceHolder licenceHolder = metadata.getLicenceHolderById(location.getLicenceHolderId());
                if (licenceHolder != null) {
                    final List<Coupon> locationCoupons = coupons.getCouponsByLocationId(location.getLocationId());
                    if (!locationCoupons.isEmpty()) {
                        // Stays 0 when the location client is not yet connected.
                        location.setDistance(getDistance(location.getLatLng()));
                        final String imageUrl = licenceHolder.getLogo();
                        // The logo is fetched and composed off the main thread. Markers appear in
                        // the order tasks finish, not the list order.
                        new AsyncTask<String, Void, BitmapDescriptor>() {
                            @Override
                            protected BitmapDescriptor doInBackground(String... params) {
                                return getIcon(imageUrl);
                            }

                            @Override
                            protected void onPostExecute(BitmapDescriptor bitmapDescriptor) {
                                super.onPostExecute(bitmapDescriptor);

                                // locationCoupons is non-empty here, so get(0) is safe, and the
                                // first coupon's title feeds getSnippet.
                                markersLocationId.put(
                                        map.addMarker(new MarkerOptions()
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
            // The click listener is registered only when the list is non-null.
            map.setOnMarkerClickListener(this);
        }
    }

    protected abstract String getSnippet(int locationCouponsSize, LatLng latLng, String firstCouponTitle);

    protected void clearMarkers() {
        for (Marker marker : markersLocationId.keySet())
            marker.remove();
        markersLocationId.clear();
    }

    private BitmapDescriptor getIcon(String vendorLogoUrl) {
        // The loader may return null; the draw at the second try block handles that case.
        Bitmap vendorLogoBitmap = MobileCouponModule.getInstance().getImageLoader().getBitmap(vendorLogoUrl);
        Bitmap icon;
        try {
            // The copy is mutable ARGB_8888 so a Canvas can draw on it. If memory runs out, the
            // default marker is used.
            icon = Bitmap.createBitmap(mapIcon).copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            return BitmapDescriptorFactory.defaultMarker();
        }
        Canvas canvas = new Canvas(icon);
        Matrix matrix = new Matrix();
        canvas.drawBitmap(mapIcon, matrix, null);

        //logo margin
        int width = mapIcon.getWidth();
        int height = mapIcon.getHeight();

        // The logo box spans 35%–65% of the width and 15%–50% of the height. For example, a
        // 100×120 pin gives the box (35, 18)–(65, 60). The logo is scaled into it.
        float leftMargin = 0.35F * width;
        float topMargin = 0.15F * height;
        float rightMargin = width - 0.35F * width;
        float bottomMargin = height - 0.5F * height;

        try {
            canvas.drawBitmap(vendorLogoBitmap, null, new RectF(leftMargin, topMargin, rightMargin, bottomMargin), null);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    protected abstract int getMapFragmentId();

    protected void initializeMapFragment(Bundle icicle) {
        // Needs the content view already set, so the fragment id can be found.
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(getMapFragmentId());

        // On first creation the fragment is retained across configuration changes; on recreation
        // the existing map is reused.
        if (icicle == null) {
            mMapFragment.setRetainInstance(true);
        } else {
            map = mMapFragment.getMap();
        }
    }

    /**
     * Returns distance in km.
     */
    protected float getDistance(LatLng destLocation) {
        float distance = 0;
        if (locationClient != null && locationClient.isConnected() && LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
            android.location.Location userLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            double myLat = userLocation.getLatitude();
            double myLon = userLocation.getLongitude();
            float[] results = new float[1];
            android.location.Location.distanceBetween(myLat, myLon, destLocation.latitude, destLocation.longitude, results);
            // distanceBetween returns metres, so 2500 m becomes 2.5 km. If there is no user
            // location, the result is 0.
            distance = results[0] / 1000;
        }
        return distance;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        // Returning true consumes the click, so the default camera move does not happen and the
        // info window is shown here instead.
        return true;
    }

    protected void setUpLocationClientIfNeeded() {
        // The client is built once, but connect() runs on every call.
        if (locationClient == null) {
            locationClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        locationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        onMyLocationClientConnected(connectionHint);
    }

    protected abstract void onMyLocationClientConnected(Bundle connectionHint);

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


}
