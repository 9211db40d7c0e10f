/*
 * Maps the text labels Coupon, BonusCard and Message to enum constants, matching them without
 * regard to case.
 */
package welvetra.whitelabeled.xxx.enums;

public enum CouponType {

    COUPON("Coupon"), BONUS_CARD("BonusCard"), MESSAGE("Message");

    private String value;

    CouponType(String value) {
        this.value = value;
    }

    public static CouponType getCouponTypeByName(String name) {
        for (CouponType couponType : CouponType.values()) {
            if (couponType.value.equalsIgnoreCase(name)) {
                return couponType;
            }
        }
        // Any name that matches no label, null included, falls back to BONUS_CARD, so "voucher"
        // yields BONUS_CARD.
        return BONUS_CARD;
    }
}
