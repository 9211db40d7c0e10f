/*
 * Reverses an authorization by sending the request parameters as a GET query, with the stored app
 * token, to the ReverseAuthorization endpoint on a background thread. A pull parser reads the
 * AuthorizationCode text and, from AuthorizationDetails onward, the text of an anyType element.
 * Both go into a ReverseAuthorizationResponse, with null for anything not found. The result
 * reaches the listener on the UI thread, tagged with REVERSE_AUTHORIZATION, so addListener must be
 * called before the task finishes.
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
import welvetra.whitelabeled.xxx.services.data.RequestParams;
import welvetra.whitelabeled.xxx.services.data.ReverseAuthorizationResponse;
import welvetra.whitelabeled.xxx.services.interfaces.AsyncTaskCompleteHandler;
import welvetra.whitelabeled.xxx.services.interfaces.AsyncTaskCompleteListener;

public class ReverseAuthorizationAsyncTask extends AsyncTask<RequestParams, Void, ReverseAuthorizationResponse>
		implements
		AsyncTaskCompleteHandler {

	public static final String REVERSE_AUTHORIZATION = "ReverseAuthorization";

	private AsyncTaskCompleteListener listener;

	@Override
	protected ReverseAuthorizationResponse doInBackground(RequestParams... params) {
		// Uses only the first RequestParams.
		String request = getTextForRequest(params[0]);
		String appToken = MobileCouponModule.getInstance().getPreferences().getAppToken();
		String url = RequestFields.URL + RequestFields.REVERSE_AUTHORIZATION + "?" + request;
		// response is null on a failed request; it is parsed as an empty reply, which has no code
		// and so is an error.
		String response = DataLoader.httpGetRequest(url, appToken);

		return parseResponse(response);
	}

	@Override
	protected void onPostExecute(ReverseAuthorizationResponse result) {
		super.onPostExecute(result);
		listener.onTaskComplete(result, REVERSE_AUTHORIZATION);
	}

	private ReverseAuthorizationResponse parseResponse(String response) {

		Reader in = new StringReader(response == null ? "" : response);
		String authorizationCode = null, authorizationDetais = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(in);
			// After a reader returns, next() moves on from wherever it left the parser, so
			// elements it passed over are not seen again.
			for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					String name = xpp.getName();

					if (name.equals(RequestFields.AUTHORIZATION_CODE)) {
						authorizationCode = readNode(xpp);
					} else if (name.equals(RequestFields.AUTHORIZATION_DETAILS)) {
						// This search is not bounded by the AuthorizationDetails end tag; it can
						// read on into later elements, and an AuthorizationCode passed over this
						// way is not picked up.
						authorizationDetais = readAuthorizationDetailsNode(xpp);
					}
				}
			}
		} catch (XmlPullParserException exception) {
			exception.printStackTrace();
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		return new ReverseAuthorizationResponse(authorizationCode, authorizationDetais);
	}

	/**
	 * Returns the element's text and stops on its end tag; an empty element yields END_TAG first
	 * and so an empty string.
	 */
	private String readNode(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	// Returns the text of the first anyType element with text content
	private String readAuthorizationDetailsNode(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = null;
		boolean finished = false;
		// Scans forward until an anyType with text is found or the document ends, returning null
		// in the latter case; e.g.
		// <AuthorizationDetails><anyType>ok</anyType></AuthorizationDetails> returns ok, while an
		// empty <anyType/> is skipped and the search goes on.
		while (!finished && parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals(RequestFields.ANY_TYPE))
				if (parser.next() == XmlPullParser.TEXT) {
					finished = true;
					result = parser.getText();
				}
		}

		return result;
	}

	private String getTextForRequest(RequestParams param) {
		Map<String, String> data = param.getData();
		String dataStr = "";
		String key, value;
		// Appends key=value& after each entry in keySet order; e.g. {id=5, x=2} becomes id=5&x=2&
		// before the trim.
		for (Iterator<String> it = data.keySet().iterator(); it.hasNext(); dataStr = dataStr + key + "=" + value + "&") {
			key = it.next();
			value = data.get(key);
		}
		// Removes the trailing &; with an empty map this is substring(0, -1), which throws, so at
		// least one entry is needed.
		dataStr = dataStr.substring(0, dataStr.length() - 1);
		return dataStr;
	}

	@Override
	public void addListener(AsyncTaskCompleteListener listener) {
		this.listener = listener;

	}
}
