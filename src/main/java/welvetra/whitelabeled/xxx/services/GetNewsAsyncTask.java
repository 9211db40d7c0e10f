/*
 * Downloads news with the stored app token, parses it with DataParser and saves the raw XML as a
 * backup once it parses. On the UI thread only the inner news list reaches the module, or null
 * when the request or parsing failed.
 */
package welvetra.whitelabeled.xxx.services;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.List;

import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.News;
import welvetra.whitelabeled.xxx.services.data.AsyncTaskParams;
import welvetra.whitelabeled.xxx.utils.DataParser;

public class GetNewsAsyncTask extends AsyncTask<AsyncTaskParams, Void, News> {

	private Context context;

	@Override
	protected News doInBackground(AsyncTaskParams... params) {
		context = params[0].context;
		String url = RequestFields.URL + RequestFields.GET_NEWS;
		String appToken = MobileCouponModule.getInstance().getPreferences().getAppToken();
		String rawData = DataLoader.httpGetRequest(url, appToken);
		if (rawData == null)
			return null;

		News news = DataParser.parseNews(rawData);
		// A reply that fails to parse leaves the previous news backup file untouched.
		if (news != null)
			saveNewsBackup(rawData);

		return news;
	}

	@Override
	protected void onPostExecute(News news) {
		List newsList = null;
		if (news != null)
			newsList = news.getNewsList();

		MobileCouponModule.getInstance().setNews(newsList);
	}

	private void saveNewsBackup(String input) {
		File dir = context.getDir(Preferences.APP_DIR, Context.MODE_PRIVATE);
		File file = new File(dir, Preferences.XML_FILE_NEWS);

		// Written by a separate task, so the news is delivered without waiting for the file.
		new SaveToXMLFileAsynkTask()
				.execute(new SaveToXMLFileParams[] { new SaveToXMLFileParams(file, input) });
	}
}
