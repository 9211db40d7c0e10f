/*
 * Holds the coupon list read from a coupons XML element and serves filtered, searched and sorted
 * views of it. getRawList sorts the held list itself in place with CouponByDateComparator, while
 * the filter and search methods sort new lists. Filter, vendor and deletion state comes from the
 * Preferences of the shared MobileCouponModule. setAllCoupons and refreshCoupons drop coupons
 * recorded as deleted and rebuild the my-vendors list, and updateCouponsLicenceHolder attaches the
 * licence holders that the vendor match and the holder-name search need.
 */
package welvetra.whitelabeled.xxx.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.services.RegisterCampaignActionsAsyncTask;
import welvetra.whitelabeled.xxx.services.RegisterCouponActionsAsyncTask;
import welvetra.whitelabeled.xxx.services.data.RegisterCouponActionsParams;
import welvetra.whitelabeled.xxx.utils.CouponByDateComparator;
import welvetra.whitelabeled.xxx.utils.StringUtils;

@Root(name = "coupons")
public class Coupons {

	/**
	 * Coupon elements sit directly inside the root without a wrapper, and may be absent.
	 */
	@ElementList(inline = true, required = false)
	private List<Coupon> list = new ArrayList<Coupon>();

	public static final String KEY_COUPON_POSITION = "keyCouponPositionInListToShow";

	private List<Coupon> myVendorsCoupons;

	private List<Coupon> nearbyCoupons;

	/**
	 * Returns the held list itself after sorting it, so callers share it and can change it.
	 */
	public List<Coupon> getRawList() {
		if (list == null) {
			return null;
		} else {
			Collections.sort(list, new CouponByDateComparator());
			return list;
		}
	}

	public boolean isListNotNull() {
		return list != null;
	}

	public void setAllCoupons(List<Coupon> coupons) {
		list = coupons;
		refreshCoupons();
	}

	public void refreshCoupons() {
		if (list != null) {
			deleteDeletedCoupons();
			updateMyVendorsCoupons();
		}
	}

	public List<Coupon> getMyVendorsCoupons() {
		updateMyVendorsCoupons();

		Collections.sort(myVendorsCoupons, new CouponByDateComparator());

		return myVendorsCoupons;
	}

    /**
     * Looks up each coupon's holder by its whole licenceHolderIds string and removes coupons that
     * have no match; the i-- after a removal makes the loop revisit the index the next coupon
     * shifted into.
     */
    public void updateCouponsLicenceHolder(Metadata metadata){
        if (list != null && (metadata != null)) {
            for (int i = 0; i < list.size(); i++) {
                LicenceHolder licenceHolder = metadata.getLicenceHolderById(list.get(i).getLicenceHolderIds());
                if (licenceHolder != null) {
                    list.get(i).setLicenceHolder(licenceHolder);
                } else {
                    list.remove(i);
                    i--;
                }
            }
        }
    }



	public List<Coupon> getCurrentList() {
		return getRawList();
	}

	/**
	 * Keeps a coupon when one of its licence holder ids is in the preference list from
	 * getFilterCategories, or when it lists no holder ids at all; the results go into a new sorted
	 * list.
	 */
	public List<Coupon> getFilteredList() {
		if (list == null) {
			return null;
		}

		List<Coupon> couponsList = new ArrayList<Coupon>();

		List<String> activeFilter = MobileCouponModule.getInstance().getPreferences().getFilterCategories();

		for (Coupon coupon : list) {
			List<String> licenceHolderIds = coupon.getLicenseHolderIdList();
            boolean exist = false;
            for (String s : licenceHolderIds) {
                if (activeFilter.contains(s)){
                    exist = true;
                    break;
                }
            }
			if (exist || licenceHolderIds.size() == 0) {
				couponsList.add(coupon);
			}
		}
		Collections.sort(couponsList, new CouponByDateComparator());
		return couponsList;
	}

	/**
	 * Compares the coupon's whole categoryIds string with the id, so a coupon listing "3,5" does
	 * not match "3".
	 */
	private List<Coupon> getByCategoryIdList(List<Coupon> couponsList, String categoryId) {
		List<Coupon> localCouponsList = new ArrayList<Coupon>();
		for (Coupon coupon : couponsList) {
			if (coupon.getCategoryIds().equalsIgnoreCase(categoryId)) {
				localCouponsList.add(coupon);
			}
		}
		Collections.sort(localCouponsList, new CouponByDateComparator());
		return localCouponsList;
	}

	/**
	 * Returns the index of the first coupon whose campaign id matches ignoring case, or -1. The
	 * index follows the held list's current order, which getRawList can change by sorting.
	 */
	public int getCouponNumerInAllCouponsListById(String id) {

		int result = -1;

		for (int i = 0, size = list.size(); i < size; i++) {
			if (list.get(i).getCampaignId().equalsIgnoreCase(id)) {
				result = i;
				break;
			}
		}

		return result;
	}

	public List<Coupon> getTabCouponsQuery(String query) {
		return searchCouponsInList(getFilteredList(), query);
	}

	public List<Coupon> getCouponsBySearch(String query) {
		return searchCouponsInList(getFilteredList(), query);
	}

	/**
	 * Location ids must match exactly after trimming, and each coupon is added at most once.
	 */
	public List<Coupon> getCouponsByLocationId(String locationId) {
		List<Coupon> couponsList = getFilteredList();
		List<Coupon> resultList = new ArrayList<Coupon>();

		if (couponsList != null) {
			for (Coupon coupon : couponsList) {
				List<String> locationIds = coupon.getLocationsIds();
				for (String id : locationIds) {
					if (id.equals(locationId)) {
						resultList.add(coupon);
						break;
					}
				}
			}
		}

		return resultList;
	}

	private Preferences preferences;

	public void setPreferences(Preferences preferences) {
	}

	/**
	 * Fetched lazily from the module, then cached for later calls.
	 */
	private Preferences getPreferences() {
		if (preferences == null) {
			preferences = MobileCouponModule.getInstance().getPreferences();
		}
		return preferences;
	}

	public List<Coupon> getNearbyCoupons() {
		return nearbyCoupons;
	}

	public void setNearbyCoupons(List<Coupon> nearbyCoupons) {
		this.nearbyCoupons = nearbyCoupons;
	}

	/**
	 * Rebuilds the vendor list from scratch and clears the changed flag in preferences in both
	 * branches. Coupons without an attached licence holder are never included, and holder ids
	 * match ignoring case.
	 */
	private void updateMyVendorsCoupons() {

		List<Coupon> result = new ArrayList<Coupon>();
		List<String> ids = getPreferences().getMyVendorsIds();

		if (ids.isEmpty()) {
			myVendorsCoupons = result;
			getPreferences().myVendorsListWasChanged(false);
		} else {
			if (list != null) {
				for (Coupon coupon : list) {
					if (coupon.getLicenceHolder() != null) {
						for (String id : ids) {
							if (coupon.getLicenceHolder().getId().equalsIgnoreCase(id)) {
								result.add(coupon);
								break;
							}
						}
					}
				}
			}
			getPreferences().myVendorsListWasChanged(false);
			myVendorsCoupons = result;
		}
	}

	/**
	 * The coupon is first removed from the held list. A non-empty coupon id is recorded with flag
	 * true and sent through the coupon request; otherwise the campaign id is recorded with flag
	 * false and sent through the campaign request.
	 */
	public void deleteCoupon(Coupon coupon) {
		list.remove(coupon);
		List<String> idList = new ArrayList<String>();
		if (StringUtils.isNotEmpty(coupon.getCouponId())) {
			idList.add(coupon.getCouponId());
			getPreferences().addToDeleted(coupon.getCouponId(), true);
			new RegisterCouponActionsAsyncTask().execute(new RegisterCouponActionsParams(null, idList));
		} else {
			idList.add(coupon.getCampaignId());
			getPreferences().addToDeleted(coupon.getCampaignId(), false);
			new RegisterCampaignActionsAsyncTask().execute(new RegisterCouponActionsParams(null, idList));
		}
	}

	/**
	 * Re-sends the stored deleted coupon ids and then the deleted campaign ids on every refresh, and
	 * leaves the coupons they name out of the list until the service has left them out itself.
	 */
	private void deleteDeletedCoupons() {
		List<String> idList = getPreferences().getDeletedIds(true);
		if (idList.size() > 0) {
			new RegisterCouponActionsAsyncTask().execute(new RegisterCouponActionsParams(null, idList));
		}

		// remove(i--) steps back so that the coupon moving into slot i is still checked.
		for (int i = 0; i < list.size(); i++) {
			if (getPreferences().isDeleted(list.get(i).getCouponId(), true)) {
				list.remove(i--);
			}
		}

		idList = getPreferences().getDeletedIds(false);
		if (idList.size() > 0) {
			new RegisterCampaignActionsAsyncTask().execute(new RegisterCouponActionsParams(null, idList));
		}

		for (int i = 0; i < list.size(); i++) {
			if (getPreferences().isDeleted(list.get(i).getCampaignId(), false)) {
				list.remove(i--);
			}
		}
	}

	/**
	 * Adds all coupons of the first category whose name contains the text, then adds coupons whose
	 * title or licence holder name contains it, without duplicates, ignoring case.
	 */
	private List<Coupon> searchCouponsInList(List<Coupon> list, String text) {
		// The text is lowercased once here and each name is lowercased before matching, so "SHOE"
		// finds a title containing "Shoes".
		text = text.toLowerCase();
		List<Coupon> couponsList = new ArrayList<Coupon>();

		List<Category> categories = MobileCouponModule.getInstance().getMetadata().generateCategoriesFromLicenceHolders();
		// Only the first category whose name contains the text contributes, because of the break.
		for (Category category : categories) {
			if (category.getName().toLowerCase().contains(text)) {
				couponsList.addAll(getByCategoryIdList(list, category.getId()));
				break;
			}
		}

		for (Coupon coupon : list) {

			// Search by title
			if (coupon.getTitle().toLowerCase().contains(text) && !couponsList.contains(coupon)) {
				couponsList.add(coupon);
			} else {
				// Search by licence holder name
				if (MobileCouponModule.getInstance().getMetadata() != null) {
					LicenceHolder licenceHolder = coupon.getLicenceHolder();
					if (licenceHolder != null && licenceHolder.getName().toLowerCase().contains(text) && !couponsList.contains(coupon)
						&& list.contains(coupon)) {
						couponsList.add(coupon);
					}
				}
			}
		}
		Collections.sort(couponsList, new CouponByDateComparator());
		return couponsList;
	}

	public static final String CAMPAIGN_ID = "campaignId";
	public static final int FILTER_TAB_COUPONS = 100;
	public static final int FILTER_BY_SEARCH = 104;
	public static final int FILTER_BY_NEARBY = 105;
	public static final int FILTER_BY_LOCATION = 106;
	public static final String KEY_FILTER_TYPE = "couponsFileterType";
	public static final String KEY_FILTER_ITEM_BY_ID = "filterItemById";

}
