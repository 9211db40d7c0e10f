/*
 * Gets a GCM registration id off the main thread and reports it to an OnGcmRegistrationListener.
 * The id stored in Preferences is reused when it is not empty; otherwise GoogleCloudMessaging
 * registers with SENDER_ID. A null result means failure.
 */
package welvetra.whitelabeled.xxx.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;

public class GcmHelper {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private GoogleCloudMessaging gcm;
	private String registrationId;
	private Context context;

	public GcmHelper(Context context) {
		this.context = context;
	}

	public void register(final OnGcmRegistrationListener listener) {
		final Preferences preferences = MobileCouponModule.getInstance().getPreferences();
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				if (!preferences.getGcmRegistrationId().isEmpty()) {
					registrationId = preferences.getGcmRegistrationId();
					return registrationId;
				}
				gcm = GoogleCloudMessaging.getInstance(context);

				try {
					registrationId = gcm.register(SENDER_ID);
				} catch (IOException e) {
					e.printStackTrace();
					// onPostExecute turns this null into onGcmRegistrationFailed.
					return null;
				}
				return registrationId;
			}

			@Override
			protected void onPostExecute(String registrationId) {
				if (registrationId == null) {
					listener.onGcmRegistrationFailed();
				} else {
					listener.onGcmRegistrationCompleted(GcmHelper.this.registrationId);
				}
			}
		};
		// On Honeycomb and later, execute would queue behind other AsyncTasks on the serial
		// executor; the thread pool lets registration run alongside them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
}
