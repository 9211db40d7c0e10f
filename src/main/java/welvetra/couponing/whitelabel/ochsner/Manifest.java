/*
 * Holds permission name strings as public constants, grouped in a nested permission holder class.
 */
package welvetra.couponing.whitelabel.ochsner;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="welvetra.couponing.whitelabel.ochsner.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="welvetra.couponing.whitelabel.ochsner.MAPS_RECEIVE";
    }
}
