/*
 * Reports viewed and deleted ids to the service by POSTing a couponActions XML element whose two
 * attributes hold the comma-joined ids. Simple XML reads the reply into a Response. Only when its
 * status equals OK, ignoring case, is each sent deleted id passed to removeFromDeleted. Subclasses
 * change the attribute names and the isCouponId flag through the three protected hooks.
 */
package welvetra.whitelabeled.xxx.services;

import android.os.AsyncTask;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.services.data.RegisterCouponActionsParams;
import welvetra.whitelabeled.xxx.services.data.Response;

public class RegisterCouponActionsAsyncTask extends AsyncTask<RegisterCouponActionsParams, Void, String> {

	/**
	 * Carries the sent deleted ids from doInBackground to onPostExecute, so only ids that were
	 * actually reported are cleared.
	 */
	private List<String> deletedIds;

	@Override
	protected String doInBackground(RegisterCouponActionsParams... params) {

		String url = RequestFields.URL + RequestFields.REGISTER_COUPON_ACTIONS;
		String data = getTextForRequest(params[0]);
		deletedIds = params[0].deletedIds;
		String result = DataLoader.httpPostRequest(url, data, MobileCouponModule.getInstance().getPreferences()
				.getAppToken());
		return result;
	}

	private String getTextForRequest(RegisterCouponActionsParams param) {

		// E.g. viewed ids 3 and 7 with no deleted ids give the attributes viewedCouponIds=3,7 and
		// an empty deletedCouponIds.
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<couponActions  "
				+ "xmlns=\"http://www.service.example/IAppExtension/RSI\"\n"
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "xsi:schemaLocation=\"http://www.service.example/IAppExtension/RSI Rsi.xsd\"\n"
				+ getViewedString() + "=\"" + listToString(param.viewedIds) + "\"\n" + getDeletedString() + "=\""
				+ listToString(param.deletedIds) + "\" />";
	}

	protected String getViewedString() {
		return "viewedCouponIds";
	}

	protected String getDeletedString() {
		return "deletedCouponIds";
	}

	protected boolean isCouponId() {
		return true;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Serializer serializer = new Persister();
		try {
			// Reading with strict set to false lets the reply carry elements and attributes that
			// Response does not map.
			Response response = serializer.read(Response.class, result, false);
			Preferences preferences = MobileCouponModule.getInstance().getPreferences();

			if (Response.OK.equalsIgnoreCase(response.getStatus())) {
				if (deletedIds != null) {
					for (String id : deletedIds) {
						preferences.removeFromDeleted(id, isCouponId());
					}
				}
			}
		} catch (Exception exception) {
			// Any failure, including a reply that cannot be read, leaves the deleted ids stored.
			exception.printStackTrace();
		}

	}

	/**
	 * Joins ids with commas; e.g. ["3","7"] gives "3,7". A null or empty list gives "".
	 */
	private String listToString(List<String> list) {
		String result = "";
		if (list != null && !list.isEmpty()) {
			if (list.size() == 1)
				result = list.get(0);
			else {
				for (String s : list)
					result += s + RequestFields.ITEMS_SEPARATOR;
				// The one-character trim assumes ITEMS_SEPARATOR stays a single character.
				result = result.substring(0, result.length() - 1);
			}
		}
		return result;
	}
}
