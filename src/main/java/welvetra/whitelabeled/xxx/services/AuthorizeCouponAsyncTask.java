/*
 * Authorizes a coupon by sending the request parameters as a GET query, with the stored app token,
 * to the coupon authorization endpoint on a background thread. A pull parser reads the XML reply
 * and picks four elements by local name, wrapping their texts in an AuthorizeCouponResponse;
 * missing elements stay null. On the UI thread the result goes to the listener set through
 * addListener, tagged with AUTHORIZE_COUPON so a shared listener can tell tasks apart; with no
 * listener the result is dropped.
 */
package welvetra.whitelabeled.xxx.services;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.services.data.AuthorizeCouponResponse;
import welvetra.whitelabeled.xxx.services.data.RequestParams;
import welvetra.whitelabeled.xxx.services.interfaces.AsyncTaskCompleteHandler;
import welvetra.whitelabeled.xxx.services.interfaces.AsyncTaskCompleteListener;

public class AuthorizeCouponAsyncTask extends AsyncTask<RequestParams, Void, AuthorizeCouponResponse> implements
		AsyncTaskCompleteHandler {

	/**
	 * Tag passed to the listener; it differs in case from RequestFields.AUTHORIZE_COUPON, which
	 * names the endpoint in the URL.
	 */
	public static final String AUTHORIZE_COUPON = "AuthorizeCoupon";

	private AsyncTaskCompleteListener listener;

	@Override
	protected AuthorizeCouponResponse doInBackground(RequestParams... params) {
		// Only the first RequestParams is used.
		String request = getTextForRequest(params[0]);
		String appToken = MobileCouponModule.getInstance().getPreferences().getAppToken();
		String url = RequestFields.URL + RequestFields.AUTHORIZE_COUPON + "?" + request;
		String response = DataLoader.httpGetRequest(url, appToken);
		return parseResponse(response);
	}

	@Override
	protected void onPostExecute(AuthorizeCouponResponse result) {
		super.onPostExecute(result);
		if (listener != null)
			listener.onTaskComplete(result, AUTHORIZE_COUPON);
	}

	private String getTextForRequest(RequestParams param) {
		Map<String, String> data = param.getData();
		String dataStr = "";
		String key, value;
		// The update clause runs after the body, so each entry is appended as key=value& once its
		// key and value are read; e.g. {a=1, b=2} gives a=1&b=2& in keySet order.
		for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); dataStr = dataStr + key + "=" + value + "&") {
			key = it.next();
			value = data.get(key);
		}
		// Drops the trailing &; an empty map leaves an empty string, and substring(0, -1) then
		// throws, so the map needs at least one entry.
		dataStr = dataStr.substring(0, dataStr.length() - 1);
		return dataStr;
	}

	private AuthorizeCouponResponse parseResponse(String response) {
		// A failed request (null) is read as an empty reply: no code, so an error.
		Reader in = new StringReader(response == null ? "" : response);
		String responseCode = null, referenceNumber = null, voucherText = null, campaignId = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in);
			// Starts with next() to skip START_DOCUMENT; with namespace awareness on, getName
			// returns the local name, so prefixed tags still match.
			for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					if (name.equals(RequestFields.RESPONSE_CODE)) {
						responseCode = readNode(xpp);
					} else if (name.equals(RequestFields.REFERENCE_NUMBER)) {
						referenceNumber = readNode(xpp);
					} else if (name.equals(RequestFields.VOUCHER_TEXT)) {
						voucherText = readNode(xpp);
					} else if (name.equals(RequestFields.CAMPAIGN_ID)) {
						campaignId = readNode(xpp);
					}
				}
			}
		} catch (XmlPullParserException exception) {
			// A parse error stops reading but keeps the fields found so far, and the response is
			// still built below.
			exception.printStackTrace();
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		return new AuthorizeCouponResponse(responseCode, referenceNumber,
				voucherText, campaignId);
	}

	/**
	 * Returns the element's text and moves to its end tag, so the outer loop resumes after the
	 * element; an empty element yields END_TAG first and so an empty string.
	 */
	private String readNode(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	@Override
	public void addListener(AsyncTaskCompleteListener listener) {
		this.listener = listener;

	}
}
