/*
 * Builds a request that stores which licence holders the device receives push messages from, as a
 * comma-separated id list next to the device id.
 */
package welvetra.whitelabeled.xxx.services;

import java.util.List;

import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;

public class SetPushLicenseHoldersAsyncTask extends SetUserPreferencesAsyncTask {

    @Override
    protected String setRequestParams(boolean init) {
        Preferences preferences = MobileCouponModule.getInstance().getPreferences();

        String parameters = "vendorDeviceId=\"" + preferences.getAndroidId() +
                "\"\npushLicenceHolderIds=\"" + getTextPushLicenceHolderIds(preferences.getMyVendorsIds());

        return parameters;
    }

    /**
     * Null or empty input gives an empty string, and a single id is returned unchanged; otherwise
     * each id gets a trailing comma and the last one is cut, so ["4", "9"] becomes "4,9," and then
     * "4,9".
     */
    private String getTextPushLicenceHolderIds(List<String> array){
        String ids = "";

        if (array == null || array.size() == 0){
            return ids;
        }

        if (array.size() == 1){
            ids = array.get(0);
        } else {
            for (String arrayId : array){
                ids += arrayId + ",";
            }
            if (!"".equals(ids)){
                ids = ids.substring(0, ids.lastIndexOf(","));
            }
        }
        return ids;
    }
}
