package welvetra.whitelabeled.xxx.maps.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Fragment form of CouponMapActivity, opened from a coupon's details: the map of one coupon's
 * locations, with the nearest one in the header and the others in a collapsible list that can
 * replace it. Arguments: DATA, the comma-separated location ids, and COUPON_URL, the coupon's link
 * that a web shop location opens.
 */
public class CouponMapFragment extends MainMapFragment {
    public static final String DATA = "data";
    public static final String COUPON_URL = "couponUrl";
    /**
     * Zoom level used when the camera first moves to the nearest location.
     */
    public static final int ZOOM = 14;
    private static final String TAG = "CouponMapFragment";
    /**
     * Whether the list of other branches is slid open; ButtonClickListener flips it on each click.
     */
    private boolean isOpen = false;
    /**
     * Collapsed height of the list in pixels; it stays 200 unless setUpMap measures a row.
     */
    private int defaultLocationsHeight = 200;
    /**
     * Slide animation length in milliseconds.
     */
    private long duration = 500;

    private View view;
    private LinearLayout locationContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.coupon_map_fragment, container, false);
        // A new view starts with the list closed at its default height.
        isOpen = false;
        defaultLocationsHeight = 200;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map fragment goes into this fragment's view, which exists from here on.
        initializeMapFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Connects the location client; its connected callback stores each location's distance
        // from the user.
        setUpLocationClientIfNeeded();
        // The child map fragment has its view (and so its map) only after this fragment's
        // activity-created step, so the map is filled here rather than in onActivityCreated.
        setUpMapIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Connected again in onResume.
        if (locationClient != null) {
            locationClient.disconnect();
        }
    }

    /**
     * Fills each map once: the map of the current map fragment, which is a new one whenever this
     * fragment's view is created again.
     */
    private void setUpMapIfNeeded() {
        // Null until the map is ready, and then nothing is drawn until the next onResume.
        GoogleMap fragmentMap = mMapFragment.getMap();
        // The comparison keeps a later onResume on the same map from drawing the markers a second
        // time.
        if (fragmentMap != null && fragmentMap != map) {
            map = fragmentMap;
            // Markers of an earlier map are gone with it.
            markersLocationId.clear();
            setUpMap();
        }
    }

    private void setUpMap() {
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Location ids separated by commas, e.g. "12,40,7".
        final String locationIds = getArguments().getString(DATA);
        final String url = getArguments().getString(COUPON_URL);

        List<Location> locationPoints = getLocationPoints(locationIds);
        drawLocations(locationPoints);

        // getLocationPoints returns null when the module has no locations yet, which counts as
        // zero here.
        int locationsCount = locationPoints == null ? 0 : locationPoints.size();
        final RelativeLayout mapHeaderLayout = (RelativeLayout) view.findViewById(R.id.mapHeaderLayout);
        if (locationsCount > 0) {

            // The first entry of the distance-sorted list; before any location fix the distances
            // may all be unset, so the order is not nearest.
            Location nearestLocation = getNearestLocation(locationPoints);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(nearestLocation.getLatLng(), ZOOM));

            final ListView locationsList = (ListView) view.findViewById(R.id.locationList);
            final LocationListAdapter adapter = new LocationListAdapter(getActivity(), R.layout.location_row, locationPoints);
            // The adapter shows the current location in the header and lists the rest.
            adapter.setLocationInfoLayout(mapHeaderLayout);
            adapter.setCurrentLocation(nearestLocation);
            locationsList.setAdapter(adapter);

            locationContainer = (LinearLayout) view.findViewById(R.id.locationListContainer);
            TextView urlTextView = (TextView) view.findViewById(R.id.locationWebsite);

            if (!TextUtils.isEmpty(nearestLocation.getUrl())) {
                urlTextView.setVisibility(View.VISIBLE);
                final String websiteUrl = nearestLocation.getUrl();

                urlTextView.setText(websiteUrl);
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

            final RelativeLayout toggleBranches = (RelativeLayout) view.findViewById(R.id.otherBranches);
            toggleBranches.setOnClickListener(new ButtonClickListener());

            locationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    Location location = adapter.getItem(position);
                    // A web shop location opens the coupon URL instead of moving the map; a URL
                    // without a scheme gets http, as the website link above does.
                    if (Location.WEB_SHOP.equals(location.getAddress1())) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url.startsWith("http") ? url : "http://" + url));
                        startActivity(browserIntent);

                    } else {

                        // Swap: the previous current location goes back into the list and the
                        // tapped one takes its place.
                        adapter.addItem(adapter.getCurrentLocation());
                        adapter.setCurrentLocation(location);

                        LatLng point = location.getLatLng();
                        map.animateCamera(CameraUpdateFactory.newLatLng(point));
                        // The route button now leads to the tapped location.
                        setPlanRouteListener(point);

                        adapter.notifyDataSetChanged();
                        // Collapses the list through the same listener that the toggle row uses.
                        toggleBranches.performClick();
                    }
                }
            });

            // The list's collapsed height shows at most three rows plus 15 px; with two or three
            // locations one row fewer than the count, because one location is in the header.
            if (locationsCount > 1) {
                // Row 0 is measured without constraints to get one row's height, which is then
                // used for every row.
                View childView = adapter.getView(0, null, locationsList);
                childView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                int childHeight = childView.getMeasuredHeight();
                if (locationsCount > 3) {
                    // E.g. five locations with 60 px rows give 3 * 60 + 15 = 195.
                    defaultLocationsHeight = childHeight * 3 + 15;
                } else {
                    // E.g. three locations with 60 px rows give 2 * 60 + 15 = 135.
                    defaultLocationsHeight = (locationsCount - 1) * childHeight + 15;
                }
            }

            // A single location needs no list of other branches, so that part of the layout is
            // taken out.
            if (locationsCount == 1) {
                LinearLayout locationListContainer = (LinearLayout) view.findViewById(R.id.locationListLayout);
                RelativeLayout parent = (RelativeLayout) locationListContainer.getParent();
                parent.removeView(locationListContainer);
            }
            // The route goes to the current location; a location picked later from the list
            // sets it again.
            LatLng destLocation = adapter.getCurrentLocation().getLatLng();
            setPlanRouteListener(destLocation);
        } else {
            // With no locations, both the list and the header are removed, and only the map stays.
            LinearLayout locationListContainer = (LinearLayout) view.findViewById(R.id.locationListLayout);
            RelativeLayout parent = (RelativeLayout) locationListContainer.getParent();
            parent.removeView(locationListContainer);

            // The header is removed from the same parent as the list.
            parent.removeView(mapHeaderLayout);
        }
        // Set whether or not there are locations.
        map.setInfoWindowAdapter(new CustomInfoAdapter());
    }

    private void setPlanRouteListener(final LatLng destLocation) {
        // Each call replaces the button's listener, so only the most recent destination is used.
        Button planRoute = (Button) view.findViewById(R.id.planRoute);
        planRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // A route needs a last known position; without one a toast is shown instead.
                if (locationClient != null && locationClient.isConnected() && LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
                    android.location.Location myLoc = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                    // Plain "latitude,longitude" text, e.g. "47.5,8.7".
                    String startPoint = String.format("%s,%s", myLoc.getLatitude(), myLoc.getLongitude());
                    String endPoint = String.format("%s,%s", destLocation.latitude, destLocation.longitude);

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=" + startPoint + "&daddr=" + endPoint));
                    // Sends the intent to the Google Maps app by its component name, as the
                    // activity does.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.unavailable_user_location, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private Location getNearestLocation(List<Location> locationPoints) {
        // setUpMap only calls this when the count is above zero.
        return MobileCouponModule.getInstance().getLocations().getSortedByDistance(locationPoints).get(0);
    }

    private List<Location> getLocationPoints(String locationIds) {
        Locations locations = MobileCouponModule.getInstance().getLocations();
        return locations == null ? null : locations.getLocationsByIds(locationIds);
    }

    @Override
    protected int getMapFragmentId() {
        return R.id.couponMapContainer;
    }

    @Override
    protected String getSnippet(int locationCouponsSize, LatLng locationLatLng, String title) {
        // Markers on this screen carry no snippet text.
        return "";
    }

    @Override
    protected void onMyLocationClientConnected(Bundle connectionHint) {
        // getLastLocation returns null when no fix is known, and then no distances are stored.
        if (locationClient != null && locationClient.isConnected() && LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
            android.location.Location userLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            // Stores distances from the user on the shared location data, which later sorting
            // depends on.
            MobileCouponModule.getInstance().getLocations().setDistances(userLocation.getLatitude(), userLocation.getLongitude());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The client restores the connection by itself; distances already stored stay as they are.
        Log.i(TAG, "Location client connection suspended, cause " + cause);
    }

    /**
     * Uses one inflated view again for every marker, showing only the marker title.
     */
    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoView;

        CustomInfoAdapter() {
            // Inflated once, with no parent, when the adapter is created.
            infoView = getActivity().getLayoutInflater().inflate(R.layout.map_coupon_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, infoView);
            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning the view here replaces the whole default window frame, so getInfoContents
            // is not reached.
            render(marker, infoView);
            return infoView;
        }

        private void render(Marker marker, View infoWindow) {
            TextView title = (TextView) infoWindow.findViewById(R.id.title);
            title.setText(marker.getTitle());
        }

    }

    // Slides the list of other branches open or closed.
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View clicked) {
            ImageView image = (ImageView) clicked.findViewById(R.id.otherBranchesArrow);
            if (isOpen) {
                // Before closing, the height is set back to the collapsed value, because the
                // animation starts from the current layout height.
                locationContainer.getLayoutParams().height = defaultLocationsHeight;
                // The arrow shows the state the list is moving to.
                image.setImageDrawable(getResources().getDrawable(R.drawable.icon_latch_arrow_close));
            } else {
                image.setImageDrawable(getResources().getDrawable(R.drawable.icon_latch_arrow_open));
            }

            // Given the state to move to, which is the opposite of isOpen before this click, and
            // the collapsed height.
            SlideAnimation animation = new SlideAnimation(!isOpen, locationContainer, defaultLocationsHeight);
            animation.setDuration(duration);

            locationContainer.startAnimation(animation);
            // Flipped after the animation is built, so the animation takes the state from before
            // the click.
            isOpen = !isOpen;
        }
    }
}
