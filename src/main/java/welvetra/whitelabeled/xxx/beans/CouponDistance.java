/*
 * Pairs a coupon with a distance value; both are fixed at construction and can only be read
 * afterwards.
 */
package welvetra.whitelabeled.xxx.beans;

public class CouponDistance {

    private Coupon coupon;
    private double distance;

    public CouponDistance(Coupon coupon, double distance) {
        this.coupon = coupon;
        this.distance = distance;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public double getDistance() {
        return distance;
    }
}
