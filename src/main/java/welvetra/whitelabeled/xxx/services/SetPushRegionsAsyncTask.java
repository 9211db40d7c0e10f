/*
 * Builds a request that stores the push regions the user picked, taken from the metadata's
 * countries and each region's selected flag, as a list of country and region id pairs.
 */
package welvetra.whitelabeled.xxx.services;

import java.util.List;

import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Country;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.beans.Region;

public class SetPushRegionsAsyncTask extends SetUserPreferencesAsyncTask {


    @Override
    protected String setRequestParams(boolean init) {
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        String parameters = "vendorDeviceId=\"" + preferences.getAndroidId() +
                "\"\npushRegions=\"" + getTextPushRegions();

        return parameters;
    }

    /**
     * Without metadata or countries the result is empty; null countries, countries without regions
     * and null regions are skipped.
     */
    private String getTextPushRegions(){
        String pushRegions = "";

        Metadata metadata = MobileCouponModule.getInstance().getMetadata();
        List<Country> countries = null;
        if (metadata != null){
            countries = metadata.getRegions();
        }

        if (countries != null && countries.size() > 0){
            for (Country country : countries){
                if (country == null || country.getList() == null || country.getList().size() <= 0){
                    continue;
                }
                for (Region region : country.getList()){
                    if (region != null && region.isSelected()){
                        pushRegions += "(" + country.getId() + "," + region.getId() + "), ";
                    }
                }
            }
            if (!"".equals(pushRegions)){
                // Removes the separator after the last pair, so country 2 with selected regions 5
                // and 7 gives "(2,5), (2,7)".
                pushRegions = pushRegions.substring(0, pushRegions.lastIndexOf(", "));
            }
        }

        return pushRegions;
    }
}
