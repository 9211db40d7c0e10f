/*
 * Wraps one private SharedPreferences file and one Editor shared by all methods, giving typed
 * getters and setters for app settings. Scalars sit under fixed keys. Lists of ids (my vendors,
 * deleted campaigns and coupons, filter categories) are kept as comma-joined strings through
 * getList and setList. Regions are kept as a comma-joined run of "(country,region)" pairs, parsed
 * back two tokens at a time. Most setters commit at once, a few go through commitChanges, and
 * settingsWasCleared only stages its value. Vendor-list edits raise a flag read by
 * isMyVendorListWasChanged, and filter-category edits emit "onFilterChanged" through
 * MobileCouponModule.
 */
package welvetra.whitelabeled.xxx;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import welvetra.whitelabeled.xxx.beans.Country;
import welvetra.whitelabeled.xxx.beans.LicenceHolder;
import welvetra.whitelabeled.xxx.beans.Region;
import welvetra.whitelabeled.xxx.beans.UserPreferences;
import welvetra.whitelabeled.xxx.utils.Gender;

/**
 * Class for storing application property value
 */
public class Preferences {

    public static final String EXTENDED_ACCESS = "extendedAccess";
    private static final String DELETED_CAMPAIGNS_IDS = "deletedCampaignsIds";
    private static final String DELETED_COUPONS_IDS = "deletedCouponsIds";
    private static final String FIRST_PROGRAM_LAUNCH = "firstProgramLaunch";
    /**
     * Joins and splits every list and region string here, so an id containing a comma would split
     * into extra tokens.
     */
    private static final String SEPERATOR = ",";

    private static final String INIT_FILTER_CATEGORY = "initFilterCategory";
    private static final String FILTER_CATEGORY = "filterCategory";
    public static final String AUTOMATIC_NOTIFICATIONS = "automaticNotifications";
    private static final String MY_VENDORS_SET = "myVendorsSet";
    private static final String MY_VENDORS_LIST_WAS_CHANGED = "myVendorsListWasChanged";

    public static final String SHARED_PREFS = "com.mobile.coupon.ochsner.preferences";
    private static final String KEY_APPTOKEN = "app_token";
    private static final String WAS_SETTING_CLEARED = "was_setting_cleared";

    /**
     * Returned by getAppToken when no token is stored, so callers compare against this constant
     * rather than null.
     */
    public static final String KEY_IS_ABSENT = "Key is absent";

    private static final String COUPON_SCROLL_POSITION = "couponScrollPosition";

    private static final String GCM_REGISTRATION_ID = "gcmRegistrationId";

    public static final String APP_DIR = "ochsner_dir";
    public static final String XML_FILE_METADATA = "metadata.xml";
    public static final String XML_FILE_NEWS = "news.xml";
    public static final String XML_FILE_COUPONS = "coupons.xml";
    public static final String XML_FILE_LOCATIONS = "locations.xml";

    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String GENDER = "gender";
    public static final String BIRTHDAY = "birthday";
    public static final String PHONE = "phone";
    public static final String REGIONS = "regions";
    public static final String FIRST_TIME_PUSH_QUESTION = "firstTimePushQuestion";
    public static final String NOTIFICATION_CAMPAIGN_ID = "notificationCampaignID";
    public static final String LOCATION_TRACKING_ENABLED = "locationTrackingEnabled";
    public static final String LOCATION_TRACKING_SET = "locationTrackingSet";
    public static final String LOCATION_SERVICES_CANCELLED = "locationServicesCancelled";

    private SharedPreferences sharedPreferences;
    /**
     * Single editor reused by every setter; each commit or apply writes all edits staged on it so
     * far, including those staged by other methods.
     */
    private SharedPreferences.Editor editor;

    private Context context;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        this.context = context;
        // Every new instance marks the vendor list as changed, so isMyVendorListWasChanged reads
        // true right after construction.
        myVendorsListWasChanged(true);
    }

    public void setLocation(Location location) {
        editor.putString(LATITUDE, String.valueOf(location.getLatitude()));
        editor.putString(LONGITUDE, String.valueOf(location.getLongitude()));
        // Both coordinates are stored as decimal text, e.g. 48.2 becomes "48.2", and committed
        // together.
        editor.commit();
    }

    public boolean wasSettingsCleared() {
        return sharedPreferences.getBoolean(WAS_SETTING_CLEARED, false);
    }

    public void clear() {
        editor.clear().commit();
    }

    public void settingsWasCleared(boolean value) {
        // Only staged on the shared editor; it reaches storage with the next commit or apply made
        // by any other method.
        editor.putBoolean(WAS_SETTING_CLEARED, value);
    }

    public Location getLocation() {

        String latitude = sharedPreferences.getString(LATITUDE, null);
        String longitude = sharedPreferences.getString(LONGITUDE, null);
        Location location = null;

        // Both coordinates must be present, otherwise null is returned. The provider is always
        // GPS_PROVIDER, whatever produced the saved fix.
        if (latitude != null && longitude != null) {

            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(latitude));
            location.setLongitude(Double.parseDouble(longitude));
        }

        return location;
    }

    public boolean getPropertyBoolean(String tag) {
        // An absent key yields false, the same result getBoolean's default would give.
        return sharedPreferences.contains(tag) ? sharedPreferences.getBoolean(tag, false) : false;
    }

    public void setPropertyBoolean(String tag, boolean state) {
        editor.putBoolean(tag, state);
        editor.commit();
    }

    public String getNotificationCampaignId() {
        return sharedPreferences.getString(NOTIFICATION_CAMPAIGN_ID, "");
    }

    public void clearNotificationCampaignId() {
        editor.putString(NOTIFICATION_CAMPAIGN_ID, "");
        editor.commit();
    }

    public void saveCouponNumberToShow(int listFilterKey, int number) {
        // The key is the decimal text of the filter key, e.g. 2 becomes "2", so it shares the
        // file's key space with the named keys.
        String tag = String.valueOf(listFilterKey);
        editor.putInt(tag, number);
        editor.commit();
    }

    public int getCouponScrollPosition() {
        return sharedPreferences.getInt(COUPON_SCROLL_POSITION, 0);
    }

    public void saveCouponScrollPosition(int scrollPosition) {
        editor.putInt(COUPON_SCROLL_POSITION, scrollPosition);
        editor.commit();
    }

    public int getCouponNumberToShow(int listFilterKey) {
        String tag = String.valueOf(listFilterKey);
        return sharedPreferences.getInt(tag, 0);
    }

    public void saveAppToken(String appToken) {
        editor.putString(KEY_APPTOKEN, appToken);
        editor.commit();
    }

    public String getAppToken() {
        return sharedPreferences.getString(KEY_APPTOKEN, KEY_IS_ABSENT);
    }

    public static String getAndroidId(ContentResolver contentResolver) {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public void setGender(Gender gender) {
        editor.putString(GENDER, gender.getGender());
        editor.commit();
    }

    public Gender getGender() {
        String genderStr = sharedPreferences.getString(GENDER, null);
        Gender gender = null;
        // Matches the stored text against each constant's getGender() value; any other text, or
        // nothing stored, gives null.
        if (genderStr != null && genderStr.equals(Gender.MALE.getGender())) {
            gender = Gender.MALE;
        } else {
            if (genderStr != null && genderStr.equals(Gender.FEMALE.getGender())) {
                gender = Gender.FEMALE;
            }
        }

        return gender;
    }

    public String getSex() {
        Gender gender = getGender();
        // Maps the stored gender to "male" or "female", or to "" when none is stored.
        return (gender == null || "".equals(gender)) ? "" : (gender == Gender.MALE ? "male" : "female");
    }

    public void setPhone(String phone) {
        editor.putString(PHONE, phone);
        editor.commit();
    }

    public String getPhone() {
        return sharedPreferences.getString(PHONE, null);
    }

    public void addRegion(Country country, Region region) {
        addRegion(country.getId(), region.getId());
    }

    /**
     * Builds the pair text, rebuilds the saved pairs and appends the new pair only if it is not
     * already there.
     */
    private void addRegion(String countryId, String regionId) {
        String newRegion = "(" + countryId + "," + regionId + ")";
        String items = sharedPreferences.getString(REGIONS, null);
        if (items == null) {
            items = "";
        }
        String[] splitItems = items.split(SEPERATOR);
        List<String> result = new ArrayList<String>();
        // Splitting "(c1,r1),(c2,r2)" on commas gives "(c1", "r1)", "(c2", "r2)"; joining tokens i
        // and i+1 restores "(c1,r1)" and "(c2,r2)". An empty store splits to a single empty token,
        // so the length check leaves the list empty.
        if (splitItems.length > 1) {
            for (int i = 0; i < splitItems.length; i += 2) {
                result.add(splitItems[i] + SEPERATOR + splitItems[i + 1]);
            }
        }

        if (!result.contains(newRegion)) {

            result.add(newRegion);

            String itemsString = "";
            for (String item : result) {
                itemsString += item + SEPERATOR;
            }
            // Drops the final separator, e.g. "(c1,r1),(c2,r2)," becomes "(c1,r1),(c2,r2)". The
            // string is never empty here because newRegion was just added.
            itemsString = itemsString.substring(0, itemsString.length() - 1);
            editor.putString(REGIONS, itemsString);
            editor.commit();
        }
    }

    public List<String> getPushRegions() {
        // Returns raw comma tokens, not rebuilt pairs: a stored "(c1,r1)" yields "(c1" and "r1)",
        // and nothing stored yields a list holding one empty string.
        String items = sharedPreferences.getString(REGIONS, "");
        String[] splitItems = items.split(SEPERATOR);
        return new ArrayList<String>(Arrays.asList(splitItems));
    }

    public void removeRegion(Country country, Region region) {
        String oldRegion = "(" + country.getId() + "," + region.getId() + ")";
        String items = sharedPreferences.getString(REGIONS, "");

        String[] splitItems = items.split(SEPERATOR);
        List<String> result = new ArrayList<String>();
        if (splitItems.length > 1) {
            for (int i = 0; i < splitItems.length; i += 2) {
                result.add(splitItems[i] + SEPERATOR + splitItems[i + 1]);
            }
        }

        if (result.contains(oldRegion)) {

            result.remove(oldRegion);

            String itemsString = "";
            for (String item : result) {
                itemsString += item + SEPERATOR;
            }
            // Removing the last pair leaves an empty string, which is stored as is.
            itemsString = !"".equals(itemsString) ? itemsString.substring(0, itemsString.length() - 1)
                    : "";

            editor.putString(REGIONS, itemsString);
            editor.commit();
        }
    }

    public boolean isAtRegion(Country country, Region region) {
        String regionToCheck = "(" + country.getId() + "," + region.getId() + ")";
        String items = sharedPreferences.getString(REGIONS, null);

        // Nothing stored means no region is selected.
        if (items == null) {
            return false;
        }

        String[] splitItems = items.split(SEPERATOR);
        List<String> result = new ArrayList<String>();
        if (splitItems.length > 1) {
            for (int i = 0; i < splitItems.length; i += 2) {
                result.add(splitItems[i] + SEPERATOR + splitItems[i + 1]);
            }
        }
        return result.contains(regionToCheck);
    }

    public void addToMyVendors(String vendorId) {
        // The duplicate check keeps each id once, yet the changed flag is set even when the id was
        // already present.
        if (!isMyVendor(vendorId)) {
            addToList(MY_VENDORS_SET, vendorId);
        }

        myVendorsListWasChanged(true);
    }

    public List<String> getMyVendorsIds() {
        return getList(MY_VENDORS_SET);
    }

    public void removeFromMyVendors(String vendorId) {
        removeFromList(MY_VENDORS_SET, vendorId);

        myVendorsListWasChanged(true);
    }

    public void addToMyVendors(List<String> vendorIds) {
        List<String> itemsList = getList(MY_VENDORS_SET);
        boolean changed = false;

        // New ids are appended in the given order. The list is written and the flag set only if at
        // least one id was new.
        for (int i = 0; i < vendorIds.size(); i++) {
            String vendorId = vendorIds.get(i);
            if (!itemsList.contains(vendorId)) {
                itemsList.add(vendorId);
                changed = true;
            }
        }

        if (changed) {
            setList(MY_VENDORS_SET, itemsList);
            myVendorsListWasChanged(true);
        }
    }

    public void selectAllMyVendors() {
        // Collects every licence holder id from the module metadata and merges them through
        // addToMyVendors(List), which skips ids already saved.
        List<LicenceHolder> vendors = MobileCouponModule.getInstance().getMetadata()
                .getLicenceHolders();
        List<String> vendorIds = new ArrayList<String>();

        for (LicenceHolder vendor : vendors) {
            vendorIds.add(vendor.getId());
        }
        addToMyVendors(vendorIds);
    }

    public void clearMyVendors() {
        setList(MY_VENDORS_SET, new ArrayList<String>());
        myVendorsListWasChanged(true);
    }

    public boolean isMyVendor(String vendorId) {
        return getList(MY_VENDORS_SET).contains(vendorId);
    }

    public void myVendorsListWasChanged(boolean myVendorsListWasChanged) {
        editor.putBoolean(MY_VENDORS_LIST_WAS_CHANGED, myVendorsListWasChanged);
        editor.commit();
    }

    public void setAutomaticNotifications(boolean automaticNotifications) {
        editor.putBoolean(AUTOMATIC_NOTIFICATIONS, automaticNotifications);
        editor.commit();
    }

    public boolean isAutomaticNotifications() {
        return sharedPreferences.getBoolean(AUTOMATIC_NOTIFICATIONS, false);
    }

    public boolean isMyVendorListWasChanged() {
        // Defaults to true when the flag was never written.
        return sharedPreferences.getBoolean(MY_VENDORS_LIST_WAS_CHANGED, true);
    }

    public void setUserPreferencesAfterReinstallation(UserPreferences userPreferences) {
        // Each block copies a server value only when the matching local value is empty, so values
        // already set on the device win.
        if (userPreferences != null) {
            // set birthdate
            if (userPreferences.getBirthdate() != null && getBirthDay() == null) {
                setBirthDay(userPreferences.getBirthdate());
            }

            // set sex
            if (userPreferences.getSex() != null && !"".equals(userPreferences.getSex())
                    && getGender() == null) {
                String gender = userPreferences.getSex();
                // The comparison ignores case; any other text leaves gender unset.
                if (gender.equalsIgnoreCase("male")) {
                    setGender(Gender.MALE);
                }
                if (gender.equalsIgnoreCase("female")) {
                    setGender(Gender.FEMALE);
                }
            }

            // set phone number - from server to client
            if (userPreferences.getMsisdn() != null && !"".equals(userPreferences.getMsisdn())) {
                if (getPhone() == null || "".equals(getPhone())) {
                    setPhone(userPreferences.getMsisdn());
                }
            }

            // set my vendors
            String vendorsFromServer = userPreferences.getPushLicenceHolderIds();
            if (vendorsFromServer != null && !"".equals(vendorsFromServer)) {
                // getMyVendorsIds never returns null, so this runs only when the saved list is
                // empty. Each non-empty id is trimmed and added one at a time, and every addition
                // rewrites the list.
                if (getMyVendorsIds() == null || getMyVendorsIds().size() <= 0) {

                    String[] array = vendorsFromServer.split(",");
                    for (int i = 0; i < array.length; i++) {
                        if (!"".equals(array[i])) {
                            addToMyVendors(array[i].trim());
                        }
                    }
                }
            }

            // set regions
            String regionsFromServer = userPreferences.getPushRegions();
            if (regionsFromServer != null && !"".equals(regionsFromServer)) {
                String savedRegions = sharedPreferences.getString(REGIONS, null);
                if (savedRegions == null || "".equals(savedRegions)) {
                    // The server string is stored without parsing once spaces are removed, and the
                    // region methods later split it as comma-separated pairs.
                    regionsFromServer = regionsFromServer.replace(" ", "");
                    editor.putString(REGIONS, regionsFromServer);
                    editor.commit();
                }
            }

            // category filters from server - from server to client
            String filterCategories = userPreferences.getPushCategoryIds();
            if (filterCategories != null && !"".equals(filterCategories)) {
                // Each id goes through addFilterCategory, so each new one can fire its own
                // onFilterChanged event.
                if (getFilterCategories().isEmpty()) {
                    String[] categoriesArray = filterCategories.split(",");
                    for (int i = 0; i < categoriesArray.length; i++) {
                        addFilterCategory(categoriesArray[i].trim());
                    }
                }
            }
        }
    }

    public String getRawRegions() {
        return sharedPreferences.getString(REGIONS, null);
    }

    public String getRawMyVendors() {
        return sharedPreferences.getString(MY_VENDORS_SET, null);
    }

    public void addToDeleted(String id, boolean isCampaign) {
        if (isCampaign) {
            addToList(DELETED_CAMPAIGNS_IDS, id);
        } else {
            // A non-campaign id is not recorded when it appears in the my-vendors list.
            if (!isMyVendor(id)) {
                addToList(DELETED_COUPONS_IDS, id);
            }
        }
    }

    public List<String> getDeletedIds(boolean isCampaign) {
        return isCampaign ? getList(DELETED_CAMPAIGNS_IDS) : getList(DELETED_COUPONS_IDS);
    }

    /**
     * campaignId holds either kind of id; isCampaign picks the list.
     */
    public void removeFromDeleted(String campaignId, boolean isCampaign) {
        if (isCampaign) {
            removeFromList(DELETED_CAMPAIGNS_IDS, campaignId);
        } else {
            removeFromList(DELETED_COUPONS_IDS, campaignId);
        }
    }

    public boolean isDeleted(String id, boolean isCampaign) {
        return isCampaign ? getList(DELETED_CAMPAIGNS_IDS).contains(id)
                : getList(DELETED_COUPONS_IDS).contains(id);
    }

    public void setBirthDay(Calendar birthDayCalendar) {
        @SuppressLint("SimpleDateFormat")
        DateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        String birthDay = sdf.format(birthDayCalendar.getTime());
        editor.putString(BIRTHDAY, birthDay);
        editor.commit();
    }

    public Calendar getBirthDay() {
        String birthDay = sharedPreferences.getString(BIRTHDAY, null);
        Calendar birthDayCalendar = null;
        if (birthDay != null) {
            try {
                @SuppressLint("SimpleDateFormat")
                DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
                Date birthDayDate = df.parse(birthDay);
                birthDayCalendar = Calendar.getInstance();
                birthDayCalendar.setTime(birthDayDate);
            } catch (ParseException exception) {
                exception.printStackTrace();
            }

        }
        return birthDayCalendar;
    }

    public boolean isFirstApplicationLaunch() {
        // Reads true until setApplicationWasLaunched has been called.
        return sharedPreferences.getBoolean(FIRST_PROGRAM_LAUNCH, true);
    }

    public void setApplicationWasLaunched() {
        editor.putBoolean(FIRST_PROGRAM_LAUNCH, false);
        editor.commit();
    }

    /**
     * Splits the stored string on commas, skips empty tokens and trims each item. A missing key
     * gives an empty list, never null. Skipping empty tokens lets the trailing separator written
     * by setList read back cleanly.
     */
    private List<String> getList(String tag) {
        List<String> list = new ArrayList<String>();
        String items = sharedPreferences.getString(tag, null);
        if (items != null) {
            String[] array = items.split(SEPERATOR);
            for (int i = 0; i < array.length; i++) {
                if (!"".equals(array[i])) {
                    list.add(array[i].trim());
                }
            }
        }

        return list;
    }

    /**
     * Writes each item followed by a separator, so ["a","b"] is stored as "a,b," and an empty list
     * as "". getList reads both back correctly.
     */
    private void setList(String tag, List<String> itemsList) {
        String itemsString = "";
        for (String item : itemsList) {
            itemsString += item + SEPERATOR;
        }
        itemsString = itemsString.substring(0, itemsString.length());

        editor.putString(tag, itemsString);
        editor.commit();
    }

    /**
     * Removes the first equal item and rewrites the list even when nothing matched.
     */
    private void removeFromList(String tag, String item) {
        List<String> itemsList = getList(tag);
        itemsList.remove(item);
        setList(tag, itemsList);
    }

    /**
     * Appends without a duplicate check; callers check first where duplicates matter.
     */
    private void addToList(String tag, String item) {
        List<String> itemsList = getList(tag);
        itemsList.add(item);
        setList(tag, itemsList);
    }

    public boolean isFilterCategoryInit() {
        return sharedPreferences.getBoolean(INIT_FILTER_CATEGORY, false);
    }

    public void initFilterCategory() {
        editor.putBoolean(INIT_FILTER_CATEGORY, true);
        editor.commit();
    }

    public void addFilterCategory(String id) {
        List<String> itemsList = getList(FILTER_CATEGORY);

        boolean change = false;
        // Adds only unseen ids. The list is written and onFilterChanged fired only when it
        // actually changed.
        if (itemsList.indexOf(id) == -1) {
            itemsList.add(id);
            change = true;
        }

        if (change) {
            setList(FILTER_CATEGORY, itemsList);
            MobileCouponModule.getInstance().getNotificationManager()
                    .notifyEvent("onFilterChanged");
        }
    }

    public void removeFilterCategory(String id) {
        List<String> itemsList = getList(FILTER_CATEGORY);

        boolean change = false;
        // Mirrors addFilterCategory: an unknown id causes no write and no event.
        if (itemsList.indexOf(id) != -1) {
            itemsList.remove(id);
            change = true;
        }

        if (change) {
            setList(FILTER_CATEGORY, itemsList);
            MobileCouponModule.getInstance().getNotificationManager()
                    .notifyEvent("onFilterChanged");
        }
    }

    public List<String> getFilterCategories() {
        return getList(FILTER_CATEGORY);
    }

    public String getGcmRegistrationId() {
        return sharedPreferences.getString(GCM_REGISTRATION_ID, "");
    }

    public void setGcmRegistrationId(String registrationId) {
        // The chained commit writes synchronously, unlike setters that use commitChanges.
        editor.putString(GCM_REGISTRATION_ID, registrationId).commit();
    }

    public boolean isFirstTimePushAnswered() {
        return sharedPreferences.getBoolean(FIRST_TIME_PUSH_QUESTION, false);
    }

    public void setFirstTimePushAnswered() {
        editor.putBoolean(FIRST_TIME_PUSH_QUESTION, true);
        commitChanges();
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        commitChanges();
    }

    private void commitChanges() {
        // apply updates memory at once and writes to disk in the background, and it is only
        // available from API 11. Older versions fall back to the synchronous commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public void setLocationTrackingEnabled(boolean enable) {
        editor.putBoolean(LOCATION_TRACKING_ENABLED, enable);
        commitChanges();
    }

    public boolean isLocationTrackingEnabled() {
        return sharedPreferences.getBoolean(LOCATION_TRACKING_ENABLED, false);
    }

    public void setLocationTrackingSet(boolean set) {
        editor.putBoolean(LOCATION_TRACKING_SET, set);
        commitChanges();
    }

    public boolean isLocationTrackingSet() {
        return sharedPreferences.getBoolean(LOCATION_TRACKING_SET, false);
    }

    public void setLocationServicesCancelled(boolean cancelled) {
        editor.putBoolean(LOCATION_SERVICES_CANCELLED, cancelled);
        commitChanges();
    }

    public boolean isLocationServicesCancelled() {
        return sharedPreferences.getBoolean(LOCATION_SERVICES_CANCELLED, false);
    }

}
