/*
 * Holds coupons read from a coupons XML element and returns them in the order
 * CouponByDateComparator gives. getFilteredNews keeps coupons that match the user's filter
 * categories, and getNewsBySearch narrows that filtered list by a text query. getNewsList reorders
 * the stored list in place.
 */
package welvetra.whitelabeled.xxx.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.utils.CouponByDateComparator;

@Root(name="coupons")
public class News {	
	public static final String CAMPAIGN_ID = "campaignId";
	
	@ElementList(inline=true , required=false)
	private List<Coupon> newsList = new ArrayList<Coupon>();

	
	public List<Coupon> getNewsList() {
		if (newsList != null)
			Collections.sort(newsList, new CouponByDateComparator());
		return newsList;
	}
	
	public void setNewsList(List<Coupon> newsList) {
        this.newsList = newsList;
    }

    /**
     * Returns the first coupon whose campaign id equals the argument, or null; campaignId must be
     * non-null.
     */
    public Coupon findCouponByCampaignId(String campaignId) {
        for (Coupon coupon : newsList)
			if(campaignId.equals(coupon.getCampaignId()))
				return coupon;
		return null;
	}
		
	public List<Coupon> getNewsBySearch(String search){
		return searchCouponsInList(getFilteredNews(), search);
	}
	
	public List<Coupon> getFilteredNews(){
		
		if (newsList == null)
			return null;
			
		List<Coupon> result = new ArrayList<Coupon>();

		List<String> filterCategories = MobileCouponModule.getInstance().getPreferences().getFilterCategories();

		for (Coupon coupon : newsList) {
			List<String> categoriesList = coupon.getCategoryIdList();
			boolean exist = false;
			for (String category : categoriesList) {
				if (filterCategories.contains(category)) {
					exist = true;
					break;
				}
			}
			// A coupon with no category ids is always kept, and one with ids is kept when any of
			// them is in the filter list.
			if (exist || categoriesList.size() == 0)
				result.add(coupon);
		}
		
		Collections.sort(result, new CouponByDateComparator());
		
		return result;
	}
	
	private List<Coupon> getByCategoryIdList(List <Coupon> couponsList, String categoryId){
		List<Coupon> result = new ArrayList<Coupon>();
		for (Coupon coupon : couponsList){
			// Matches only when the coupon's whole category id string equals the id, ignoring
			// case.
			boolean contains = categoryId.equalsIgnoreCase(coupon.getCategoryIds());
			if(contains)
				result.add(coupon);
		}
		Collections.sort(result, new CouponByDateComparator());
		return result;
	}

	/**
	 * Coupons come from the first matching licence holder name only, then from title matches, then
	 * from licence holder name matches. A coupon is never added twice. Case is ignored.
	 */
	private List<Coupon> searchCouponsInList(List <Coupon> couponsList, String search){
		// Lowercasing the query once lets each contains test below compare lowercase text on both
		// sides.
		search = search.toLowerCase();
		List<Coupon> coupons = new ArrayList<Coupon>();
		List<Category> categories = MobileCouponModule.getInstance().getMetadata().generateCategoriesFromLicenceHolders();
		for (Category category : categories)
			if (category.getName().toLowerCase().contains(search)){
				 coupons.addAll(getByCategoryIdList(couponsList, category.getId()));
				 break;
			}
		
		// The else branch also runs for a title match that is already in the list; there the name
		// test finds it present and adds nothing.
		for (Coupon coupon: couponsList)
			if(coupon.getTitle().toLowerCase().contains(search) && !coupons.contains(coupon))
				coupons.add(coupon);
			else
				if(MobileCouponModule.getInstance().getMetadata() != null) {
					LicenceHolder licenceHolder = coupon.getLicenceHolder();
					if (licenceHolder != null && licenceHolder.getName().toLowerCase().contains(search) && !coupons.contains(coupon) && couponsList.contains(coupon))
						coupons.add(coupon);
				}

		Collections.sort(coupons, new CouponByDateComparator());
		
		return coupons;
	}
}
