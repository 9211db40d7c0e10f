/*
 * Base for tasks that post user preferences to the server: a subclass supplies the attribute text,
 * this class wraps it in a userpreferences XML element, sends it with the app token off the main
 * thread and returns the raw response text.
 */
package welvetra.whitelabeled.xxx.services;

import android.os.AsyncTask;

import welvetra.whitelabeled.xxx.DataLoader;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;

public abstract class SetUserPreferencesAsyncTask extends AsyncTask<Boolean, Void, String> {

    @Override
    protected String doInBackground(Boolean... params) {

        Preferences pref = MobileCouponModule.getInstance().getPreferences();

        // Without stored preferences no request is sent and the task's result is null.
        if (pref == null) {
            return null;
        }

        String preferencesURL = RequestFields.URL + RequestFields.SET_USER_PREFERENCES;

        // The first Boolean argument, or false when none is passed, is handed on to
        // setRequestParams.
        String request = getTextForRequest(params.length == 0 ? false : params[0]);
        String response = DataLoader.httpPostRequest(preferencesURL, request, MobileCouponModule.getInstance().getPreferences().getAppToken());

        return response;
    }

    protected String getTextForRequest(boolean isPushSwitcher) {
        // The quote appended after the subclass text closes its last attribute, so
        // setRequestParams must end with an open value.
        String format = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>\n" + "<userpreferences  " + "xmlns=\"http://www.coupon-vendor.example/IAppExtension/RSI\"\n"
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n"
                + setRequestParams(isPushSwitcher) + "\" " + "/>";
        return format;
    }

    protected abstract String setRequestParams(boolean isPushSwitcher);
}
