/*
 * Shows the map for a single coupon. It reads location ids and a coupon URL from the launching
 * Intent, has the base class draw markers for those locations, centres the camera on the nearest
 * one and fills a slide-out list with the other branches. onCreate must run its steps in order:
 * the map fragment is looked up and the location client started before setUpMap reads the map.
 * Picking a branch makes it the current location, returns the previous current location to the
 * adapter, points the route button at the new branch and toggles the list. A "Webshop" entry opens
 * the coupon URL instead.
 */
package welvetra.whitelabeled.xxx.maps.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.adapters.LocationListAdapter;
import welvetra.whitelabeled.xxx.beans.Location;
import welvetra.whitelabeled.xxx.beans.Locations;
import welvetra.whitelabeled.xxx.controls.SlideAnimation;

public class CouponMapActivity extends MainMapActivity {
    public static final String DATA = "data";
    public static final String COUPON_URL = "couponUrl";
    public static final int ZOOM = 14;
    /**
     * True while the branch list is expanded; ButtonClickListener flips it on every toggle.
     */
    private boolean isOpen = false;
    /**
     * Height in pixels that the branch list container slides to. It stays 200 unless setUpMap
     * measures a row, which happens only when there are at least two locations.
     */
    private int defaultLocationsHeight = 200;
    /**
     * Animation length in milliseconds, passed to SlideAnimation.setDuration.
     */
    private long duration = 500;

    private LinearLayout locationContainer;

    @Override
    public void onBackPressed() {
        // Back navigation is handed to the hosting activity, so this screen expects to be embedded
        // in a parent; getParent() returns null otherwise.
        getParent().onBackPressed();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.coupon_map_activity);
        // The fragment must be found first, because setUpMapIfNeeded reads mMapFragment. connect()
        // is asynchronous, so distances computed while markers are drawn may still be 0.
        initializeMapFragment(icicle);
        setUpLocationClientIfNeeded();

        setUpMapIfNeeded();
    }


    private void setUpMapIfNeeded() {
        // If initializeMapFragment already restored map from saved state, setUpMap is skipped
        // here.
        if (map == null) {
            // getMap() can return null while the map is not ready; in that case nothing further is
            // set up.
            map = mMapFragment.getMap();
            if (map != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // The id string is passed unchanged to Locations.getLocationsByIds.
        final String locationIds = getIntent().getStringExtra(DATA);
        final String url = getIntent().getStringExtra(COUPON_URL);

        List<Location> locationPoints = getLocationPoints(locationIds);
        drawLocations(locationPoints);

        // A null list, which happens when the module has no Locations loaded, counts as zero and
        // takes the branch that removes the list and header.
        int locationsCount = locationPoints == null ? 0 : locationPoints.size();
        final RelativeLayout mapHeaderLayout = (RelativeLayout) findViewById(R.id.mapHeaderLayout);
        if (locationsCount > 0) {

            // This is the first entry after sorting by distance. Distances come from setDistances
            // in onMyLocationClientConnected, or from drawLocations.
            Location nearestLocation = getNearestLocation(locationPoints);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(nearestLocation.getLatLng(), ZOOM));

            final ListView locationsList = (ListView) findViewById(R.id.locationList);
            final LocationListAdapter adapter = new LocationListAdapter(this, R.layout.location_row, locationPoints);
            adapter.setLocationInfoLayout(mapHeaderLayout);
            adapter.setCurrentLocation(nearestLocation);
            locationsList.setAdapter(adapter);

            locationContainer = (LinearLayout) findViewById(R.id.locationListContainer);
            TextView urlTextView = (TextView) findViewById(R.id.locationWebsite);

            if (!TextUtils.isEmpty(nearestLocation.getUrl())) {
                urlTextView.setVisibility(View.VISIBLE);
                final String websiteUrl = nearestLocation.getUrl();

                urlTextView.setText(nearestLocation.getUrl());
                urlTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(websiteUrl.startsWith("http") ? websiteUrl : String.format("http://%s", websiteUrl)));
                        startActivity(i);
                    }
                });
            } else {
                urlTextView.setVisibility(View.GONE);
            }

            final RelativeLayout toggleBranches = (RelativeLayout) findViewById(R.id.otherBranches);
            toggleBranches.setOnClickListener(new ButtonClickListener());

            locationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Location location = adapter.getItem(position);
                    // A location whose first address line is "Webshop" opens the coupon URL
                    // instead of moving the map; a URL without a scheme gets http.
                    if ("Webshop".equals(location.getAddress1())) {
                        Intent browserIntent;
                        if (!url.startsWith("http")) {
                            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
                        } else {
                            browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }
                        startActivity(browserIntent);

                    } else {

                        // The previous current location is returned to the list before the tapped
                        // one takes its place.
                        adapter.addItem(adapter.getCurrentLocation());
                        adapter.setCurrentLocation(location);

                        LatLng point = location.getLatLng();
                        map.animateCamera(CameraUpdateFactory.newLatLng(point));
                        // Replaces the route button's listener so routes lead to the newly picked
                        // branch.
                        setPlanRouteListener(point);

                        adapter.notifyDataSetChanged();
                        // Reuses the header's toggle listener, which flips isOpen and slides the
                        // list.
                        toggleBranches.performClick();
                    }
                }
            });

            // Measures one row without constraints to size the list. At most three rows show, plus
            // 15 pixels.
            if (locationsCount > 1) {
                View childView = adapter.getView(0, null, locationsList);
                childView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int childHeight = childView.getMeasuredHeight();
                if (locationsCount > 3) {
                    // For example, with 5 locations and rows 60 pixels high: 60 * 3 + 15 = 195.
                    defaultLocationsHeight = childHeight * 3 + 15;
                } else {
                    // For example, with 3 locations and rows 60 pixels high: (3 - 1) * 60 + 15 =
                    // 135. The current location is not counted as a row.
                    defaultLocationsHeight = (locationsCount - 1) * childHeight + 15;
                }
            }

            // With a single location there are no other branches, so the whole list layout is
            // removed.
            if (locationsCount == 1) {
                LinearLayout locationListContainer = (LinearLayout) findViewById(R.id.locationListLayout);
                RelativeLayout parent = (RelativeLayout) locationListContainer.getParent();
                parent.removeView(locationListContainer);
            }
            // The route goes to the current location; a location picked later from the list
            // sets it again.
            LatLng destLocation = adapter.getCurrentLocation().getLatLng();
            setPlanRouteListener(destLocation);
        } else {
            LinearLayout locationListContainer = (LinearLayout) findViewById(R.id.locationListLayout);
            RelativeLayout parent = (RelativeLayout) locationListContainer.getParent();
            // With no locations, both the list and the header are removed from the same parent,
            // which assumes they share it.
            parent.removeView(locationListContainer);

            parent.removeView(mapHeaderLayout);
        }
        map.setInfoWindowAdapter(new CustomInfoAdapter());
    }

    /**
     * Each call replaces the button's click listener, so only the latest destination is used.
     */
    private void setPlanRouteListener(final LatLng destLocation) {
        Button planRoute = (Button) findViewById(R.id.planRoute);
        final MainMapActivity activity = this;
        planRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A route needs a connected client and a known last location; otherwise a toast is
                // shown.
                if (locationClient != null && locationClient.isConnected() && LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
                    android.location.Location myLoc = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                    // %s formats a double via Double.toString, so the decimal point is always a
                    // dot, for example "48.2,16.37".
                    String startPoint = String.format("%s,%s", myLoc.getLatitude(), myLoc.getLongitude());
                    String endPoint = String.format("%s,%s", destLocation.latitude, destLocation.longitude);

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=" + startPoint + "&daddr=" + endPoint));
                    // Targets the Google Maps app directly. startActivity throws
                    // ActivityNotFoundException if that activity is missing.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                } else {
                    Toast.makeText(activity, R.string.unavailable_user_location, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private Location getNearestLocation(List<Location> locationPoints) {
        // Needs a non-empty list and loaded Locations; it is only called when locationsCount > 0.
        return MobileCouponModule.getInstance().getLocations().getSortedByDistance(locationPoints).get(0);
    }

    private List<Location> getLocationPoints(String locationIds) {
        Locations locations = MobileCouponModule.getInstance().getLocations();
        // Null when the module has no Locations yet.
        return locations == null ? null : locations.getLocationsByIds(locationIds);
    }

    @Override
    protected int getMapFragmentId() {
        return R.id.couponMap;
    }

    @Override
    protected String getSnippet(int locationCouponsSize, LatLng locationLatLng, String title) {
        // The snippet is empty because the info window renders only the marker title.
        return "";
    }

    @Override
    protected void onMyLocationClientConnected(Bundle connectionHint) {
        if (locationClient != null && locationClient.isConnected() && LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
            android.location.Location userLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            double myLat = userLocation.getLatitude();
            double myLon = userLocation.getLongitude();
            // Writes user distances into the shared Locations model that getSortedByDistance later
            // reads.
            MobileCouponModule.getInstance().getLocations().setDistances(myLat, myLon);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A single inflated view is reused for every marker. Because getInfoWindow returns it and not
     * null, the Maps API uses it as the whole window, and getInfoContents is not called.
     */
    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoView;

        CustomInfoAdapter() {
            infoView = getLayoutInflater().inflate(R.layout.map_coupon_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, infoView);
            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, infoView);
            return infoView;
        }

        private void render(Marker marker, View view) {
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(marker.getTitle());
        }

    }

    // Slides the list of other branches open or closed.
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The arrow is looked up inside the clicked header view.
            ImageView image = (ImageView) view.findViewById(R.id.otherBranchesArrow);
            if (isOpen) {
                // Before the collapse animation is built, the container height is set back to
                // defaultLocationsHeight.
                locationContainer.getLayoutParams().height = defaultLocationsHeight;
                image.setImageDrawable(getResources().getDrawable(R.drawable.icon_latch_arrow_close));
            } else {
                image.setImageDrawable(getResources().getDrawable(R.drawable.icon_latch_arrow_open));
            }

            // Expands when the list is closed and collapses when it is open.
            SlideAnimation animation = new SlideAnimation(!isOpen, locationContainer, defaultLocationsHeight);
            animation.setDuration(duration);

            locationContainer.startAnimation(animation);
            // Flipped after the animation starts, so the next click reverses it.
            isOpen = !isOpen;
        }
    }
}
