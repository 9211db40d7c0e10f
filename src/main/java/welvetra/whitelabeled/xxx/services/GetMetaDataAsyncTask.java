/*
 * Downloads the metadata with the stored app token, parses it with DataParser and, on success,
 * backs up the raw XML to the metadata file in the private app directory. The UI thread then hands
 * the Metadata, or null when the request or parsing failed, to the module.
 */
package welvetra.whitelabeled.xxx.services;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.services.data.AsyncTaskParams;
import welvetra.whitelabeled.xxx.utils.DataParser;

public class GetMetaDataAsyncTask extends AsyncTask<AsyncTaskParams, Void, Metadata> {

	private Context context;

	@Override
	protected Metadata doInBackground(AsyncTaskParams... params) {
		context = params[0].context;
		String url = RequestFields.URL + RequestFields.GET_META_DATA;
		String appToken = MobileCouponModule.getInstance().getPreferences().getAppToken();
		String rawData = DataLoader.httpGetRequest(url, appToken);
		// A failed request returns null at once, so the module is set to null and no backup is
		// written.
		if (rawData == null)
			return null;

		Metadata metadata = DataParser.parseMetadata(rawData);
		// The backup is saved only when the reply parsed, keeping the previous metadata.xml otherwise.
		if (metadata != null)
			saveMetadataBackup(rawData);

		return metadata;
	}

	@Override
	protected void onPostExecute(Metadata metadata) {
		MobileCouponModule.getInstance().setMetadata(metadata);
	}

	private void saveMetadataBackup(String input) {
		File dir = context.getDir(Preferences.APP_DIR, Context.MODE_PRIVATE);
		File file = new File(dir, Preferences.XML_FILE_METADATA);
		// The file is written by a separate task; this call does not wait for it.
		new SaveToXMLFileAsynkTask()
				.execute(new SaveToXMLFileParams[] { new SaveToXMLFileParams(file, input) });
	}
}
