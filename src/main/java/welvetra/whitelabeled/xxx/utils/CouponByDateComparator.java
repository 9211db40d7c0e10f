/*
 * Sorts coupons by their valid-from date, newest first.
 */
package welvetra.whitelabeled.xxx.utils;

import java.util.Comparator;

import welvetra.whitelabeled.xxx.beans.Coupon;

/**
 * Comparator to sort coupons by date
 */
public class CouponByDateComparator implements Comparator<Coupon>
{

	@Override
	public int compare(Coupon coupon1, Coupon coupon2)
	{
		// Negating the natural comparison turns ascending order into descending.
		return -coupon1.getCpnValidFrom().compareTo(coupon2.getCpnValidFrom());
	}

}
