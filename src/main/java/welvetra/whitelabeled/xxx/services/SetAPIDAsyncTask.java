/*
 * Sends a preferences request whose only attribute is an empty pushId, then parses the server's
 * XML reply into a Response and hands it, tagged with TOGGLE_PUSH, to the single registered
 * listener.
 */
package welvetra.whitelabeled.xxx.services;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import welvetra.whitelabeled.xxx.services.data.Response;
import welvetra.whitelabeled.xxx.services.interfaces.AsyncTaskCompleteHandler;
import welvetra.whitelabeled.xxx.services.interfaces.AsyncTaskCompleteListener;

public class SetAPIDAsyncTask extends SetUserPreferencesAsyncTask implements AsyncTaskCompleteHandler {

	public static final String TOGGLE_PUSH = "togglePush";

	/**
	 * Listener, who will receive the result, once the response will arrive.
	 */
	private AsyncTaskCompleteListener listener;

	@Override
	protected String setRequestParams(boolean init) {
		String pushId = "";
		// The closing quote is left off because getTextForRequest appends it, so the request
		// carries pushId="".
		String parameters = "pushId=\"" + pushId;
		return parameters;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (this.listener != null) {

			Serializer serializer = new Persister();
			Response response = null;

			try {
				// If parsing fails, response stays null and the listener still receives that null.
				response = serializer.read(Response.class, result, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			listener.onTaskComplete(response, TOGGLE_PUSH);
		}
	}
	
	@Override
	public void addListener(AsyncTaskCompleteListener listener) {
		this.listener = listener;
	}

}
