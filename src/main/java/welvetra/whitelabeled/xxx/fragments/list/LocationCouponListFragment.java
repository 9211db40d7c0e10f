/*
 * setUpView runs inside the base onCreateView, before setUpList runs in onActivityCreated, so the
 * header is built before the list is filled. Both look up the location by the same argument, and
 * the base search bar is turned off.
 */
package welvetra.whitelabeled.xxx.fragments.list;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.Location;

/**
 * Coupons of one location, selected by the KEY_FILTER_ITEM_BY_ID argument, with a header of address,
 * website, distance and a route button.
 */
public class LocationCouponListFragment extends CouponsListFragment {

	/**
	 * Argument key for the user's start position as text. LocationsListFragment copies it from its
	 * own arguments, and when it is absent the route button only shows a toast.
	 */
	public static final String START_POINT = "startPoint";

	@Override
	public void setUpList(Bundle savedInstanceState) {
		String locationId = getArguments().getString(
				Coupons.KEY_FILTER_ITEM_BY_ID);
		// The same KEY_FILTER_ITEM_BY_ID argument is also read by putFilterItemTag and setUpView, so
		// all three must agree.
		setCoupons(MobileCouponModule.getInstance().getCoupons()
				.getCouponsByLocationId(locationId));
		updateList(getCoupons());
	}

	@Override
	protected void putFilterItemTag(Bundle bundle) {
		// Passes the location id on, so the details screen opened from this list gets the same
		// filter item.
		bundle.putString(Coupons.KEY_FILTER_ITEM_BY_ID, getArguments()
				.getString(Coupons.KEY_FILTER_ITEM_BY_ID));

	}

	@Override
	protected void showNoCoupons() {
		// Uses the same empty message as the main coupon tab, then hides the list.
		getHolder().noCouponsTextView.setText(getResources().getString(
				R.string.coupons_no_search));
		getHolder().noCouponsLayout.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.nearby_coupons;
	}

	@Override
	protected boolean supportSearch() {
		return false;
	}

	@Override
	protected void setUpView(final View view) {

		String locationId = getArguments().getString(
				Coupons.KEY_FILTER_ITEM_BY_ID);
		// The result is used without a null check, so the id argument must match a known location.
		final Location location = MobileCouponModule.getInstance().getLocations()
				.getLocationById(locationId);

		// For example, name "Shop", address "Main St 1", zip "1010" and city "Town" give
		// "Shop\nMain St 1\n1010 Town"; the third line is left out if either zip or city is null.
		String titleValue = String.format("%s\n%s", location.getName(),
				location.getAddress1());
		if (location.getZip() != null && location.getCity() != null)
			titleValue += "\n"
					+ String.format("%s %s", location.getZip(),
							location.getCity());

		TextView title = (TextView) view.findViewById(R.id.locationTitle);
		title.setText(titleValue);

		if (!TextUtils.isEmpty(location.getUrl())) {
			final String url = location.getUrl();
			TextView urlTextView = (TextView) view
					.findViewById(R.id.locationWebsite);
			urlTextView.setText(location.getUrl());
			urlTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);

					// A bare host name gets the http scheme in front; a url that starts with https
					// also starts with "http", so it is kept unchanged.
					i.setData(Uri.parse(url.startsWith("http") ? url
							: String.format("http://%s", url)));
					LocationCouponListFragment.this.startActivity(i);
				}
			});
		}
		// A distance of exactly 0 counts as unknown and leaves the field unset. Otherwise the
		// "#.##" format gives at most two decimals, so 1.234 shows as "1.23" and 2.5 as "2.5",
		// followed by the km string.
		if (location.getDistance() != 0.0F) {
			TextView distance = (TextView) view
					.findViewById(R.id.locationDistance);
			distance.setText(new DecimalFormat("#.##").format(location.getDistance())
					+ getResources().getString(R.string.km));
		}

		// Read once while the view is built; the click handler uses this captured value.
		final String startPoint = getArguments().getString(START_POINT);
		Button planRoute = (Button) view.findViewById(R.id.planRoute);
		planRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (startPoint == null) {
					Toast.makeText(
							LocationCouponListFragment.this.getActivity(),
							R.string.unavailable_user_location, Toast.LENGTH_LONG).show();
				} else {
					// The destination is "latitude,longitude", and the intent is pinned to one
					// maps app activity by its package and class name.
					String endPoint = String.format("%s,%s",
							location.getLatLng().latitude,
							location.getLatLng().longitude);
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?saddr="
									+ startPoint + "&daddr=" + endPoint));
					intent.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity");
					LocationCouponListFragment.this.startActivity(intent);
				}
			}
		});
	}

}
