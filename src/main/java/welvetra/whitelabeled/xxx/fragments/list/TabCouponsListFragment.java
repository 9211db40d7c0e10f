/*
 * Main coupon tab: shows the module's filtered list, or search results while a query is set, and
 * reloads on every resume. setUpList, onResume and the observer callback all go through
 * updateData.
 */
package welvetra.whitelabeled.xxx.fragments.list;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Coupons;

public class TabCouponsListFragment extends CouponsListFragment {

	@Override
	protected void showNoCoupons() {
		getHolder().noCouponsTextView.setText(getResources().getString(R.string.coupons_no_search));
		getHolder().noCouponsLayout.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
	}

	@Override
	protected void setUpView(View view) {

	}

	@Override
	public void setUpList(Bundle savedInstanceState) {
		updateData();
	}

	@Override
	public void updateData() {

		List<Coupon> filtered;
		// Null and the empty string both mean there is no search.
		if ((searchQuery == null || "".equals(searchQuery))) {
			filtered = MobileCouponModule.getInstance().getCoupons().getFilteredList();
		} else {
			filtered = MobileCouponModule.getInstance().getCoupons().getCouponsBySearch(searchQuery);
		}

		// Any exception from storing or showing the list is printed and swallowed, so a failed
		// refresh does not end the screen.
		try {
			setCoupons(filtered);
			updateList(getCoupons());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateData();
	}

	@Override
	protected void putFilterItemTag(Bundle bundle) {
		// The query goes in under KEY_FILTER_ITEM_BY_ID; when no query exists, nothing is added.
		if (searchQuery != null) {
			bundle.putString(Coupons.KEY_FILTER_ITEM_BY_ID, searchQuery);
		}
	}

}
