/*
 * Downloads the locations with the stored app token, parses them with DataParser and backs up the
 * raw XML when parsing succeeds. The UI thread then passes the Locations object, or null on
 * failure, to the module.
 */
package welvetra.whitelabeled.xxx.services;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Locations;
import welvetra.whitelabeled.xxx.services.data.AsyncTaskParams;
import welvetra.whitelabeled.xxx.utils.DataParser;

public class GetLocationsAsyncTask extends AsyncTask<AsyncTaskParams, Void, Locations> {

	private Context context;

	@Override
	protected Locations doInBackground(AsyncTaskParams... params) {
		context = params[0].context;
		String appToken = MobileCouponModule.getInstance().getPreferences().getAppToken();
		String url = RequestFields.URL + RequestFields.GET_LOCATIONS;
		String rawData = DataLoader.httpGetRequest(url, appToken);
		// Here rawData is passed to the parser even when the request returned null.
		Locations locations = DataParser.parseLocation(rawData);
		// The backup is written only for a reply that parsed, keeping the previous locations.xml
		// otherwise.
		if (locations != null)
			saveLocationsBackup(rawData);

		return locations;
	}

	@Override
	protected void onPostExecute(Locations result) {
		MobileCouponModule.getInstance().setLocations(result);
	}

	private void saveLocationsBackup(String input) {
		File dir = context.getDir(Preferences.APP_DIR, Context.MODE_PRIVATE);
		File file = new File(dir, Preferences.XML_FILE_LOCATIONS);

		// Writing is handed to a separate SaveToXMLFileAsynkTask, so the result is delivered
		// without waiting for the file.
		new SaveToXMLFileAsynkTask()
				.execute(new SaveToXMLFileParams[] { new SaveToXMLFileParams(file, input) });
	}
}
