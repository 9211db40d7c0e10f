/*
 * Fetches the user's preferences with the stored app token and, on the UI thread, hands the parsed
 * result, possibly null, to setUserPreferencesAfterReinstallation. GetAppTokenAsyncTask starts it
 * right after saving a new token, which this request reads.
 */
package welvetra.whitelabeled.xxx.services;

import android.content.Context;
import android.os.AsyncTask;

import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.UserPreferences;
import welvetra.whitelabeled.xxx.utils.DataParser;

public class GetUserPreferencesAsyncTask extends AsyncTask<Context, Void, UserPreferences> {

	@Override
	protected UserPreferences doInBackground(Context... params) {
		String appToken = MobileCouponModule.getInstance().getPreferences().getAppToken();
		String url = RequestFields.URL + RequestFields.GET_USER_PREFERENCES;
		String rawData = DataLoader.httpGetRequest(url, appToken);

		return DataParser.parseUserPreferences(rawData);
	}

	@Override
	protected void onPostExecute(UserPreferences result) {
		MobileCouponModule.getInstance().getPreferences().setUserPreferencesAfterReinstallation(result);
	}

}
