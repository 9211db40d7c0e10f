/*
 * Shows a map of coupon locations and an expandable list that groups nearby coupons into distance
 * buckets, both based on the device's last known location. onCreateView wires up the MapView and,
 * only when a map is available, sets up the location client, draws every location's marker and
 * builds the list. onMyLocationClientConnected clears and rebuilds both, so distances can appear.
 * The list data is a TreeMap keyed by each bucket's upper bound; putDistanceToList fills it,
 * CouponDistanceComparator sorts it, and it is also flattened into the module's nearby-coupon
 * list. Filter-change notifications refresh the data and markers, and info windows or the menu
 * item open location and coupon fragments.
 */
package welvetra.whitelabeled.xxx.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.adapters.NearbyListAdapter;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.CouponDistance;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.Location;
import welvetra.whitelabeled.xxx.beans.Locations;
import welvetra.whitelabeled.xxx.fragments.list.CouponsListFragment;
import welvetra.whitelabeled.xxx.fragments.list.LocationCouponListFragment;
import welvetra.whitelabeled.xxx.fragments.list.LocationsListFragment;
import welvetra.whitelabeled.xxx.listeners.EventListener;
import welvetra.whitelabeled.xxx.maps.fragment.MainMapFragment;

public class TabNearbyFragment extends MainMapFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, EventListener {

    private ExpandableListView nearbyCouponsList;
    private View view;
    /**
     * Upper bounds of the distance buckets, in the unit getDistance returns; each bound becomes a
     * group key. Bucket i covers nearbyDistance[i-1] to nearbyDistance[i], and the first bucket
     * starts at zero, so the values must stay ascending for the ranges to be meaningful.
     */
    private int[] nearbyDistance = new int[]{1180, 1200, 1250};
    private MapView mapView;
    
    /**
     * Filled by setUpMap and null until a map has been set up; openList relies on that null to
     * fall back to the module's list.
     */
    private List<Location> locations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.nearby_map_activity, container, false);

        mapView = (MapView) view.findViewById(R.id.map);
        // A MapView needs the host's lifecycle calls forwarded to it, starting with onCreate here;
        // the overrides below forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        this.map = mapView.getMap();
        
        try {
            // Prepares the Maps classes, such as CameraUpdateFactory, before setUpMap uses them; a
            // failure is only printed and view creation goes on.
            MapsInitializer.initialize(this.getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gets to GoogleMap from the MapView and does initialization stuff
        GoogleMap googleMap = mapView.getMap();
        // Both map references come from the same getMap call, so this check also guards this.map.
        // When it is null, no location client, markers or list are set up, and onNotification
        // later skips its refresh.
        if (googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);

            setUpLocationClientIfNeeded();
            setUpMap();

            // setUpMap must run first so markers and the locations field exist. The list only gets
            // buckets if the client is already connected with a last location; otherwise it starts
            // empty until onMyLocationClientConnected rebuilds it.
            setUpList();
        }
        
        // Registered on every view creation and removed in onDestroyView. onNotification checks
        // isAdded() before touching views.
        MobileCouponModule.getInstance().getNotificationManager().addListener("onFilterChanged", this);
        return this.view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields when the activity is recreated, but its view does
        // not survive, so view-bound objects such as the MapView are released in onDestroyView and
        // rebuilt in onCreateView.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected int getMapFragmentId() {
        // Same id that onCreateView uses to find the MapView.
        return R.id.map;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        // Only the map-switch item is handled here; every other item goes to the parent, and the
        // parent's result is returned.
        switch (item.getItemId()) {
            case R.id.action_map_switch: {
                openList();
                retVal = true;
                break;
            }
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    public void openList() {
        LocationsListFragment fragment = new LocationsListFragment();
        MainActivity activity = (MainActivity) getActivity();
        Bundle extras = new Bundle();
        StringBuilder ids = new StringBuilder();
        // locations is set by setUpMap; without a map the module's locations are listed.
        for (Location location : locations != null ? locations : MobileCouponModule.getInstance().getLocations().getList()) {
            ids.append(location.getLocationId());
            ids.append(",");
        }
        // Trims the trailing comma, so ids 3 and 7 build "3,7," and become "3,7". With no
        // locations the builder is empty and is not cut.
        String locationIds = ids.length() > 0 ? ids.substring(0, ids.length() - 1) : "";

        extras.putString("locationIds", locationIds);
        // Stays null when the client is missing, not connected or has no last location; the list
        // fragment then receives null as its start point.
        String point = null;

        if (locationClient != null && locationClient.isConnected()) {
            if (LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
                android.location.Location androidLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                if (androidLocation != null) {
                    // Latitude then longitude, joined by a comma; %s keeps the full text of each
                    // double.
                    point = String.format("%s,%s", androidLocation.getLatitude(), androidLocation.getLongitude());
                }
            }
        }

        extras.putString(LocationCouponListFragment.START_POINT, point);

        fragment.setArguments(extras);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(activity.getCurrentFragmentId(), fragment);
        // replace() gives the fragment the container's id at once, so this is the container id.
        activity.setCurrentFragmentId(fragment.getId());
        transaction.commit();
        activity.replaceFragmentInStack(fragment);

    }

 
    /**
     * Finds the list view and computes the bucket map once. The adapter and the module's nearby
     * coupons share that map, so both show the same coupons. Group 0 is expanded only when the
     * adapter reports at least one group, so an empty map leaves nothing expanded.
     */
    private void setUpList() {
    	this.nearbyCouponsList = (ExpandableListView) view.findViewById(R.id.nearbyCouponsList);
    	
        SortedMap<Integer, List<CouponDistance>> data = getNearByLocationAdapter();

        NearbyListAdapter adapter = new NearbyListAdapter(this.getActivity(), data);
        adapter.setActivity((MainActivity) getActivity());
        this.nearbyCouponsList.setAdapter(adapter);
        setNearbyCoupons(data);

        if (adapter.getGroupCount() > 0) {
        	this.nearbyCouponsList.expandGroup(0);
        }
    }
    
    /**
     * Moves the camera to the inherited START_POINT at zoom 7 without animation. It then loads all
     * module locations into the field, draws them, and installs the custom info window and its
     * click handler. It runs again after the client connects, once the map has been cleared.
     */
    private void setUpMap() {
        // We create an instance of CameraUpdate, and move the map to it.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(START_POINT, 7));

        locations = MobileCouponModule.getInstance().getLocations().getList();
        drawLocations(locations);
        map.setInfoWindowAdapter(new CustomInfoAdapter());
        this.map.setOnInfoWindowClickListener(this);
        
    }
    
    /**
     * Builds a marker's snippet from its coupon count. One coupon shows its own snippet, more show
     * the count with the coupons caption, and zero shows only the distance text. For 3 coupons at
     * distance 12.5 the result is "3", the caption, then " - 12.5" and the km string.
     */
    @Override
	protected String getSnippet(int locationCouponsSize, LatLng locationLatLng, String snippet) {
		String couponsCaption = getResources().getString(R.string.coupons);

        String text = "";

        if (locationCouponsSize == 1) {
            text = snippet;
        } else if (locationCouponsSize > 1) {
            text = String.format("%s %s", locationCouponsSize, couponsCaption);
        }
		return  text + getDistanceText(locationLatLng);
	}

	/**
	 * Pairs each filtered coupon with each of its valid locations and sorts the pairs into
	 * distance buckets. It returns an empty map without a connected client or a last location. A
	 * location id that resolves to null or to an invalid location is skipped. A coupon with two
	 * valid locations yields two entries, possibly in different buckets.
	 */
	private SortedMap<Integer, List<CouponDistance>> getNearByLocationAdapter() {

    	List<Coupon> coupons = MobileCouponModule.getInstance().getCoupons().getFilteredList();
        Locations locations = MobileCouponModule.getInstance().getLocations();
        SortedMap<Integer, List<CouponDistance>> result = new TreeMap<Integer, List<CouponDistance>>();

        if (locationClient != null && locationClient.isConnected()) {
            if (LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
                for (Coupon coupon : coupons) {
                    List<String> couponLocationIds = coupon.getLocationsIds();

                    for (String id : couponLocationIds) {
                        Location location = locations.getLocationById(id);
                        if (location != null && location.isValid()) {
                            float distance = getDistance(location.getLatLng());
                            CouponDistance couponDistance = new CouponDistance(coupon,
                                    distance);
                            putDistanceToList(result, couponDistance);
                        }
                    }
                }

                // TreeMap keys iterate in ascending order, so buckets are visited from the
                // smallest bound up, and each bucket's list is sorted in place.
                Iterator<Integer> it = result.keySet().iterator();
                int key;

                while (it.hasNext()) {
                    key = it.next();
                    List<CouponDistance> list = result.get(key);
                    // Nearest first within a bucket.
                    Collections.sort(list, new CouponDistanceComparator());
                }
            }
        }

        return result;
    }

    /**
     * Flattens the buckets in ascending key order into one list and stores it on the module's
     * coupons. Entries are not merged, so a coupon in two buckets or at two locations appears more
     * than once; an empty map stores an empty list.
     */
    private void setNearbyCoupons(SortedMap<Integer, List<CouponDistance>> data) {
        List<Coupon> nearbyCoupons = new ArrayList<Coupon>();
        int key;
        Iterator<Integer> it = data.keySet().iterator();

        while (it.hasNext()) {
            key = it.next();
            List<CouponDistance> couponDistancelist = data.get(key);

            for (int i = 0; i < couponDistancelist.size(); i++) {
                nearbyCoupons.add(couponDistancelist.get(i).getCoupon());
            }
        }

        MobileCouponModule.getInstance().getCoupons().setNearbyCoupons(nearbyCoupons);
    }

    // Adds the coupon to every distance bucket whose range contains its distance
    private void putDistanceToList(SortedMap<Integer, List<CouponDistance>> nearByLocationAdapter,
                                   CouponDistance couponDistance) {
        List<CouponDistance> lst;
        // Both ends of each range are inclusive, so a boundary value lands in two buckets. With
        // bounds 1180, 1200 and 1250, a distance of 1190 goes only to 1200, while 1200 goes to
        // both 1200 and 1250. A distance above the last bound, such as 1300, is dropped.
        double distance = couponDistance.getDistance();

        for (int i = 0; i < this.nearbyDistance.length; i++) {
            int restrict = this.nearbyDistance[i];
            if (i == 0) {
                double criterion = 0;

                if (criterion <= distance && distance <= restrict) {
                    lst = nearByLocationAdapter.get(restrict);

                    // A bucket's list is created with its first entry, so the map holds keys only
                    // for non-empty buckets.
                    if (lst == null) {
                        lst = new ArrayList<CouponDistance>();
                        lst.add(couponDistance);
                        nearByLocationAdapter.put(restrict, lst);
                    } else {
                        lst.add(couponDistance);
                    }
                }
            } else {
                if (this.nearbyDistance[i - 1] <= distance && distance <= restrict) {
                    lst = nearByLocationAdapter.get(restrict);
                    if (lst == null) {
                        lst = new ArrayList<CouponDistance>();
                        lst.add(couponDistance);
                        nearByLocationAdapter.put(restrict, lst);
                    } else {
                        lst.add(couponDistance);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the suffix added to a snippet: " - ", the distance and the km string. It returns an
     * empty string when no position can be read or the distance is exactly zero.
     */
    private String getDistanceText(LatLng locationLatLng) {
        String distanceText = "";

        if (locationClient != null && locationClient.isConnected()) {
            if (LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
                float distance = getDistance(locationLatLng);
                if (distance == 0) {
                    return distanceText;
                }
                // "#.##" keeps at most two decimals and drops trailing zeros, so 3.0 prints as 3
                // and 1.5 as 1.5. The decimal separator follows the default locale.
                DecimalFormat df = new DecimalFormat("#.##");
                String distanseFormatted = df.format(distance);
                String km = getResources().getString(R.string.km);
                distanceText = String.format(" - %s %s", distanseFormatted, km);
            }
        }

        return distanceText;
    }
    
    /**
     * On a filter change, it recomputes the buckets from the newly filtered coupons, hands them to
     * the existing adapter and redraws the markers of every module location. The locations field
     * and the module's nearby coupons keep the values set by the last setUpMap and setUpList.
     */
    @Override
    public void onNotification(String name) {
        if ("onFilterChanged".equals(name)) {
            // Without a map at view creation neither the list nor the map was set up, so there
            // is nothing to refresh.
            if(isAdded() && map != null){
            	SortedMap<Integer, List<CouponDistance>> data = getNearByLocationAdapter();
            	
                // Only reuses the adapter that setUpList installed.
                if (nearbyCouponsList.getAdapter() != null) {
                    NearbyListAdapter adapter = (NearbyListAdapter) this.nearbyCouponsList.getExpandableListAdapter();
                    adapter.setData(data);
                }

                // Markers are cleared first so the redraw does not leave a second set on top of
                // the old ones.
                clearMarkers();

                List<Location> locations = MobileCouponModule.getInstance().getLocations().getList();

                drawLocations(locations);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
    }
    
	/**
	 * Opens what belongs to the clicked marker's location. With exactly one coupon it opens that
	 * coupon's details. Otherwise, including zero coupons, it opens the location's coupon list
	 * with search hidden and the user's position, or null, as the start point.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		String locationId = markersLocationId.get(marker);
		MainActivity activity = (MainActivity) getActivity();
		Coupons coupons = MobileCouponModule.getInstance().getCoupons();
		List<Coupon> couponsList = coupons.getCouponsByLocationId(locationId);
		
		if(couponsList.size()==1) {
			

			TabCouponDetailsFragment fragment = new TabCouponDetailsFragment();
			
			Bundle couponDetailsbundle = new Bundle();
			// Position 0 among the coupons filtered by this location, which is the single coupon
			// found above.
			couponDetailsbundle.putInt(Coupons.KEY_COUPON_POSITION, 0);
			couponDetailsbundle.putInt(Coupons.KEY_FILTER_TYPE, Coupons.FILTER_BY_LOCATION);
			couponDetailsbundle.putString(Coupons.KEY_FILTER_ITEM_BY_ID, locationId);
			fragment.setArguments(couponDetailsbundle);
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.replace(activity.getCurrentFragmentId(), fragment);
			activity.setCurrentFragmentId(fragment.getId());
			transaction.commit();
			activity.addFragmentToStack(fragment);
		}
		else {
			String point = null;

			if (locationClient != null && locationClient.isConnected()) {
				if (LocationServices.FusedLocationApi.getLastLocation(locationClient) != null) {
					android.location.Location androidLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
					if (androidLocation != null) {
						point = String.format("%s,%s", androidLocation.getLatitude(), androidLocation.getLongitude());
					}
				}
			}
			LocationCouponListFragment locationCouponsList = new LocationCouponListFragment();

			Bundle extras = new Bundle();
			extras.putInt(Coupons.KEY_FILTER_TYPE, Coupons.FILTER_BY_LOCATION);
			extras.putString(Coupons.KEY_FILTER_ITEM_BY_ID, locationId);
			extras.putBoolean(CouponsListFragment.DISPLAY_SEARCH, false);
			extras.putString(LocationCouponListFragment.START_POINT, point);

			locationCouponsList.setArguments(extras);

			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			// replace has already given the fragment its container id, so reading the id after
			// commit below gives the same value as in the detail branch.
			transaction.replace(activity.getCurrentFragmentId(), locationCouponsList, "byCategoryCouponSearchList").commit();
			activity.addFragmentToStack(locationCouponsList);

			activity.setCurrentFragmentId(locationCouponsList.getId());
		}
	}
	
    // Orders by ascending distance
    final class CouponDistanceComparator implements Comparator<CouponDistance> {
        /**
         * Equal distances return 0, so Collections.sort, which is stable, keeps such entries in
         * insertion order: coupon by coupon, then location by location.
         */
        @Override
        public int compare(CouponDistance o1, CouponDistance o2) {
            if (o1.getDistance() < o2.getDistance()) {
                return -1;
            } else if (o1.getDistance() > o2.getDistance()) {
                return +1;
            } else {
                return 0;
            }
        }
    }
    
    

    /**
     * Supplies info windows from one view, inflated once with the activity's inflater and refilled
     * from each marker's title and snippet. Reusing that view works because the map draws the
     * returned view as an image when the window opens.
     */
    private class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoView;

        CustomInfoAdapter() {
            infoView = getActivity().getLayoutInflater()
                    .inflate(R.layout.map_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, infoView);

            return infoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // A non-null result here replaces the whole default window, frame included.
            render(marker, infoView);

            return infoView;
        }

        private void render(Marker marker, View view) {
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(marker.getTitle());

            TextView snippet = (TextView) view.findViewById(R.id.snippet);
            snippet.setText(marker.getSnippet());
        }
    }
    
    @Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
            mapView.onResume();
        }
		// Disconnected in onPause; connecting again redraws markers and list with distances.
		if (locationClient != null) {
			locationClient.connect();
		}
	}

	@Override
    public void onPause() {
        super.onPause();
        // The location client is disconnected on pause and connected again in onResume.
        if (locationClient != null) {
        	locationClient.disconnect();
        }
        if (mapView != null) {
            mapView.onPause();
        }
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MobileCouponModule.getInstance().getNotificationManager().removeListener("onFilterChanged", this);
		// onCreateView connects the client again. A view removed before it was resumed had no
		// onPause, and its connection would otherwise reach a detached fragment.
		if (locationClient != null) {
			locationClient.disconnect();
		}
		// The retained fragment outlives its view, so the view's map is destroyed with it.
		if (mapView != null) {
			mapView.onDestroy();
			// Setting it to null makes the forwarding calls above skip until onCreateView creates
			// a new MapView.
			mapView = null;
		}
	}

	/**
	 * Rebuilds the map and list once a position can be read. Markers and the marker-to-location
	 * ids are cleared first, so setUpMap's drawing neither duplicates markers nor leaves stale
	 * ids. setUpList then computes buckets with real distances and installs a new adapter.
	 */
	@Override
	protected void onMyLocationClientConnected(Bundle arg0) {
		map.clear();
    	markersLocationId.clear();
    	setUpMap();

		setUpList();
		
	}
}
