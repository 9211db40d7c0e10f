/*
 * Holds two lists of campaign ids, those viewed and those deleted, kept side by side in public
 * fields.
 */
package welvetra.whitelabeled.xxx.services.data;

import java.util.List;

public class RegisterCouponActionsParams {

    public List<String> viewedIds;
    public List<String> deletedIds;

    public RegisterCouponActionsParams(List<String> viewedCampaignIds,
                                       List<String> deletedCampaignIds) {
        this.viewedIds = viewedCampaignIds;
        this.deletedIds = deletedCampaignIds;
    }

}
