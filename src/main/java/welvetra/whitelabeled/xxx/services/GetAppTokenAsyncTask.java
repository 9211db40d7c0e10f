/*
 * Registers the application with the service to obtain an app token. In the background it sends a
 * GET built from the app id, the Android id and the language, with an empty token since none is
 * stored yet, and reads the appToken attribute from the XML reply. On the UI thread a null token
 * shows a toast and finishes the caller, so the passed context must be an Activity. Otherwise the
 * token is saved first, and only then do the user-preferences request, which reads that token, and
 * the module's data load start.
 */
package welvetra.whitelabeled.xxx.services;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.services.data.AsyncTaskParams;

public class GetAppTokenAsyncTask extends AsyncTask<AsyncTaskParams, Void, String> {

	private Context context;

	@Override
	protected String doInBackground(AsyncTaskParams... params) {
		// Context is kept for onPostExecute and for building the request text on the next line, so
		// it must be stored first.
		context = params[0].context;
		String url = getRegisterApplicationRequestText();
		String rawData = DataLoader.httpGetRequest(url, "");
		if (rawData == null) {
			return null;
		} else {
			Reader in = new StringReader(rawData);
			String appToken = getAppToken(in);
			return appToken;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			Toast.makeText(context, context.getResources().getString(R.string.could_not_register_application),
					Toast.LENGTH_LONG).show();
			((Activity) context).finish();
		} else {
			MobileCouponModule.getInstance().getPreferences().saveAppToken(result);

			new GetUserPreferencesAsyncTask().execute(context);
			MobileCouponModule.getInstance().loadData();
		}

	}

	private String getAppToken(Reader in) {
		if (in == null)
			return null;
		String appToken = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in);
			// Every start tag overwrites the token with its appToken attribute, so the last
			// element wins, and that element may lack the attribute and leave null. With no
			// elements at all (an empty reply) the result stays null too.
			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
				if (eventType == XmlPullParser.START_TAG)
					appToken = xpp.getAttributeValue(null, RequestFields.APP_TOKEN);

		} catch (XmlPullParserException exception) {
			exception.printStackTrace();
			appToken = null;
		} catch (IOException exception) {
			exception.printStackTrace();
			appToken = null;
		}
		return appToken;
	}

	private String getRegisterApplicationRequestText() {
		// Concatenates URL, registerApplication?appId=, APP_ID, &vendorDeviceId=, the Android id,
		// &language= and the language, so the query string needs no separators added.
		String requestText = RequestFields.URL + RequestFields.REGISTER_APPLICATION_APP_ID + RequestFields.APP_ID
				+ RequestFields.VENDOR_DEVICE_ID + Preferences.getAndroidId(context.getContentResolver())
				+ RequestFields.LANGUAGE + Preferences.getLanguage();
		return requestText;
	}
}
