/*
 * Lists the locations whose ids arrive in the EXTRA_LOCATION_IDS argument, sorted by name, and
 * opens coupon details or a location coupon list when one is tapped. The options menu switches to
 * TabNearbyFragment. Every navigation here replaces the fragment in the activity's current
 * container and updates MainActivity's stack and current fragment id. selectedLocationIndex is
 * applied once in onResume and then reset.
 */
package welvetra.whitelabeled.xxx.fragments.list;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.adapters.LocationsArrayAdapter;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.Location;
import welvetra.whitelabeled.xxx.fragments.TabCouponDetailsFragment;
import welvetra.whitelabeled.xxx.fragments.TabNearbyFragment;

public class LocationsListFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Argument key for the location ids, held as one string and passed unchanged to
	 * getLocationsByIds.
	 */
	public static final String EXTRA_LOCATION_IDS = "locationIds";

	private List<Location> locations;
	/**
	 * Static, so one value is shared by every instance; onResume applies it and then resets it to
	 * -1.
	 */
	private static int selectedLocationIndex = -1;

	private LocationsArrayAdapter vendorsAdapter;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_location_list, container, false);
		initVendorList(view);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
		menu.findItem(R.id.action_map_switch).setTitle(R.string.map);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The map switch is handled and consumed here; any other item goes to the superclass.
		boolean rv = true;
		if (item.getItemId() == R.id.action_map_switch) {
			openMap();
		} else {
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}

	/**
	 * Unlike the detail paths, this one uses replaceFragmentInStack rather than
	 * addFragmentToStack.
	 */
	public void openMap() {
		TabNearbyFragment fragment = new TabNearbyFragment();
		MainActivity mainActivity = (MainActivity) getActivity();

		FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
		transaction.replace(mainActivity.getCurrentFragmentId(), fragment);
		mainActivity.setCurrentFragmentId(fragment.getId());
		transaction.commit();
		mainActivity.replaceFragmentInStack(fragment);
	}

	@Override
	public void onResume() {
		super.onResume();
		list.setSelection(selectedLocationIndex);
		// The reset means a stored selection is applied on only the next resume.
		selectedLocationIndex = -1;
	}

	private void initVendorList(View view) {
		String argumentsLocations = getArguments().getString(EXTRA_LOCATION_IDS);
		locations = MobileCouponModule.getInstance().getLocations().getLocationsByIds(argumentsLocations);
		// A null result becomes an empty list, so the sort, the adapter and the empty check below
		// all work.
		if (locations == null) {
			locations = new ArrayList<Location>();
		}

		// Sorting happens before the adapter is built, so adapter positions follow the sorted
		// order.
		Collections.sort(locations, new LocationComparator());

		vendorsAdapter = new LocationsArrayAdapter(getActivity(), R.layout.row_vendor, locations);
		list = (ListView) view.findViewById(android.R.id.list);
		list.setAdapter(vendorsAdapter);

		// Row taps arrive through the adapter's own listener and do the same lookup as
		// onItemClick.
		vendorsAdapter.setOnItemClickListener(new LocationsArrayAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				Location location = vendorsAdapter.getItem(position);
				showLocationDetails(location.getLocationId());
			}
		});

		LinearLayout empty = (LinearLayout) view.findViewById(R.id.no_resultsLayout);
		if (locations.isEmpty()) {
			empty.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
		}
	}

	private void showLocationDetails(String selectedId) {
		MainActivity mainActivity = (MainActivity) getActivity();
		Coupons coupons = MobileCouponModule.getInstance().getCoupons();
		List<Coupon> couponsByLocation = coupons.getCouponsByLocationId(selectedId);
		// With exactly one coupon the details page opens directly at index 0; zero or several go
		// to the location list instead. Both use filter type FILTER_BY_LOCATION and the same id.
		if (couponsByLocation.size() == 1) {
			TabCouponDetailsFragment fragment = new TabCouponDetailsFragment();
			Bundle bundle = new Bundle();
			bundle.putInt(Coupons.KEY_COUPON_POSITION, 0);
			bundle.putInt(Coupons.KEY_FILTER_TYPE, Coupons.FILTER_BY_LOCATION);
			bundle.putString(Coupons.KEY_FILTER_ITEM_BY_ID, selectedId);
			fragment.setArguments(bundle);

			FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
			transaction.replace(mainActivity.getCurrentFragmentId(), fragment);
			mainActivity.setCurrentFragmentId(fragment.getId());
			transaction.commit();
			mainActivity.addFragmentToStack(fragment);
		} else {
			CouponsListFragment fragment = new LocationCouponListFragment();
			Bundle bundle = new Bundle();
			bundle.putInt(Coupons.KEY_FILTER_TYPE, Coupons.FILTER_BY_LOCATION);
			bundle.putString(Coupons.KEY_FILTER_ITEM_BY_ID, selectedId);
			bundle.putBoolean(CouponsListFragment.DISPLAY_SEARCH, false);
			// Passes START_POINT on, so the location list's route button gets a start point; it
			// stays null when this fragment received none.
			bundle.putString(LocationCouponListFragment.START_POINT, getArguments().getString(LocationCouponListFragment.START_POINT));
			fragment.setArguments(bundle);

			FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(mainActivity.getCurrentFragmentId(), fragment,
					"byCategoryCouponSearchList").commit();

			mainActivity.addFragmentToStack(fragment);
			mainActivity.setCurrentFragmentId(fragment.getId());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Location location = vendorsAdapter.getItem(position);
		showLocationDetails(location.getLocationId());
	}

	/**
	 * Compares names ignoring case, so "apple" sorts before "Banana"; each name must be non-null.
	 */
	class LocationComparator implements Comparator<Location> {
		@Override
		public int compare(Location lhs, Location rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
	}
}
