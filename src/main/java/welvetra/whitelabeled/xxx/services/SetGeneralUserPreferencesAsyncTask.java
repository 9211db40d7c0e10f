/*
 * Builds the full attribute set for a user preferences request from the stored Preferences: push
 * registration id, device id, phone, language, selected categories, sex and birth date. A null
 * phone, registration id or birth date becomes an empty string, and the category list may be
 * dropped on init.
 */
package welvetra.whitelabeled.xxx.services;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Category;
import welvetra.whitelabeled.xxx.beans.Metadata;

public class SetGeneralUserPreferencesAsyncTask extends SetUserPreferencesAsyncTask {

	private Metadata metadata;

	public void setMetadata(final Metadata metadata) {
		this.metadata = metadata;

	}

	@Override
	protected String setRequestParams(boolean init) {
		Preferences preferences = MobileCouponModule.getInstance().getPreferences();
		List<Category> categories = MobileCouponApplication.getMetadata().generateCategoriesFromLicenceHolders();
		List<String> selCategories = preferences.getFilterCategories();
		// On init, when every category is selected, pushCategoryIds is left out of the
		// request entirely. The check only compares sizes, not contents.
		boolean notIncludeCategories = init && (categories.size() == selCategories.size());
		
		String gcmRegistrationId;
		// With automatic notifications off, the registration id is set to null and so is sent as
		// an empty pushId.
		if (preferences.isAutomaticNotifications()) {
			gcmRegistrationId = preferences.getGcmRegistrationId();
		} else {
			gcmRegistrationId = null;
		}

		// closing quote of the last attribute is appended by getTextForRequest
		String parameters = "pushId=\"" + (gcmRegistrationId == null ? "" : gcmRegistrationId) + "\"\n"
				+ "vendorDeviceId=\"" + preferences.getAndroidId() + "\"\n" + "msisdn=\""
				+ (preferences.getPhone() == null ? "" : preferences.getPhone()) + "\"\n" + "lang=\""
				+ Preferences.getLanguage() + "\"\n" + (!notIncludeCategories ? "pushCategoryIds=\"" + getFilterCategories(preferences) + "\"\n" : "") + "sex=\""
				+ preferences.getSex() + "\"\n" + "birthdate=\"" + getTextDate(preferences.getBirthDay());

		return parameters;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

	}

	/**
	 * Joins the selected categories with commas and no trailing separator, e.g. ["3", "8"] gives
	 * "3,8"; an empty list gives an empty string.
	 */
	private String getFilterCategories(Preferences preferences) {
		List<String> filterCategories = preferences.getFilterCategories();
		String line = "";
		for (int i = 0; i < filterCategories.size(); i++) {
			line += filterCategories.get(i) + (i == filterCategories.size() - 1 ? "" : ",");
		}
		return line;
	}

	/**
	 * Formats the birth date as yyyy-MM-dd, e.g. 1990-04-02; a missing date yields an empty
	 * birthdate attribute.
	 */
	private String getTextDate(Calendar preferenceDate) {
		String result = "";
		if (preferenceDate != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			result = sdf.format(preferenceDate.getTime());
		}
		return result;
	}

}
