/*
 * Downloads the coupon list with the stored app token, parses it with DataParser and, when parsing
 * succeeds, saves the raw XML as a backup file. On the UI thread the module receives the coupons'
 * raw list, or null when the request or parsing failed.
 */
package welvetra.whitelabeled.xxx.services;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.List;

import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.services.data.AsyncTaskParams;
import welvetra.whitelabeled.xxx.utils.DataParser;

public class GetCouponsListAsyncTask extends AsyncTask<AsyncTaskParams, Void, Coupons> {

	private Context context;

	@Override
	protected Coupons doInBackground(AsyncTaskParams... params) {
		context = params[0].context;
		String appToken = MobileCouponModule.getInstance().getPreferences().getAppToken();
		String url = RequestFields.URL + RequestFields.GET_COUPONS;
		String rawData = DataLoader.httpGetRequest(url, appToken);
		// A failed request skips parsing and backup.
		if (rawData == null)
			return null;

		Coupons coupons = DataParser.parseCoupons(rawData);
		if (coupons != null)
			saveCouponsBackup(rawData);

		return coupons;
	}

	@Override
	protected void onPostExecute(Coupons result) {
		List coupons = null;
		if (result != null)
			coupons = result.getRawList();

		MobileCouponModule.getInstance().setCoupons(coupons);

	}

	private void saveCouponsBackup(String input) {
		// All backups share the private Preferences.APP_DIR directory; each data type has its own file
		// name.
		File dir = context.getDir(Preferences.APP_DIR, Context.MODE_PRIVATE);
		File file = new File(dir, Preferences.XML_FILE_COUPONS);

		// The write runs as its own task, so doInBackground returns without waiting for the file.
		new SaveToXMLFileAsynkTask()
				.execute(new SaveToXMLFileParams[] { new SaveToXMLFileParams(file, input) });
	}

}
