/*
 * Shows the details of one coupon chosen by the campaignId argument. It narrows the inherited
 * coupon list to the first coupon in the module's raw list with that campaign id. If nothing
 * matches, it presses back and returns false to the inherited caller.
 */
package welvetra.whitelabeled.xxx.fragments;

import java.util.ArrayList;

import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Coupons;

public class SimpleCouponDetailsFragment extends TabCouponDetailsFragment {

    public static final String CAMPAIGN_ID = "campaignId";

    public SimpleCouponDetailsFragment() {
    }

    @Override
    protected boolean setUpCouponsData() {
        Coupons coupons = MobileCouponModule.getInstance().getCoupons();
        String campaignId = getArguments().getString(CAMPAIGN_ID);
        this.coupons = new ArrayList<>();
        // The loop stops at the first match, so the list holds at most one coupon. Every raw
        // coupon must have a non-null campaign id.
        for (Coupon coupon : coupons.getRawList()) {
            if (coupon.getCampaignId().equals(campaignId)) {
                this.coupons.add(coupon);
                break;
            }
        }
        listSize = this.coupons.size();
        // An empty result, such as an id that is no longer in the raw list, leaves the screen
        // instead of showing an empty page.
        if (listSize <= 0) {
            mainActivity.onBackPressed();
            return false;
        } else {
            positionOfCouponToShow = 0;
            coupon = this.coupons.get(positionOfCouponToShow);
            if (coupon == null) {
                mainActivity.onBackPressed();
                return false;
            } else {
                // Runs only after coupon and positionOfCouponToShow are set, since the inherited
                // setup reads them.
                setUpNewCoupon();
                return true;
            }
        }
    }
}
