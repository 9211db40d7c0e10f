/*
 * Sends the same couponActions request for campaign ids, renaming both id attributes and passing
 * false as isCouponId when clearing deleted ids.
 */
package welvetra.whitelabeled.xxx.services;

public class RegisterCampaignActionsAsyncTask extends RegisterCouponActionsAsyncTask {

	@Override
	protected String getViewedString() {
		return "viewedCampaignIds";
	}

	@Override
	protected String getDeletedString() {
		return "deletedCampaignIds";
	}

	@Override
	protected boolean isCouponId() {
		return false;
	}
}
