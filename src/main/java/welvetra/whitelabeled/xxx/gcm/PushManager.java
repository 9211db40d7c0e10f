/*
 * Drives push registration and the user's push setting. Constructing it either shows a one-time
 * question dialog or registers at once. Either answer to the dialog records that it was answered,
 * stores the choice and registers. A completed registration stores a changed id and uploads the
 * metadata with SetGeneralUserPreferencesAsyncTask. setPushState changes the setting and then
 * uploads again, or registers first when no id is stored.
 */
package welvetra.whitelabeled.xxx.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.services.SetGeneralUserPreferencesAsyncTask;

public class PushManager implements OnGcmRegistrationListener {

	public PushManager(Context context) {
		Preferences preferences = MobileCouponModule.getInstance().getPreferences();
		// Until the question is answered, registration waits for the user's choice instead of
		// starting here.
		if (!preferences.isFirstTimePushAnswered()) {
			askFirstTimePushEnable(context);
		} else {
			register(context);
		}
	}

	private void askFirstTimePushEnable(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.notifications_question);
		builder.setNegativeButton(R.string.notifications_negative_anser, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				togglePushesEnabled(false, context);
			}
		});
		builder.setPositiveButton(R.string.notifications_positive_answer, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				togglePushesEnabled(true, context);
			}
		});
		builder.create().show();
	}

	/**
	 * Registration runs for both answers, so a no also leads to a stored id and a metadata upload
	 * when the id is new.
	 */
	private void togglePushesEnabled(boolean pushesOn, Context context) {
		Preferences preferences = MobileCouponModule.getInstance().getPreferences();
		preferences.setFirstTimePushAnswered();
		preferences.setAutomaticNotifications(pushesOn);
		register(context);

	}

	private void register(Context context) {
		GcmHelper gcmHelper = new GcmHelper(context);
		gcmHelper.register(this);
	}

	@Override
	public void onGcmRegistrationCompleted(String registrationId) {
		Preferences preferences = MobileCouponModule.getInstance().getPreferences();
		Metadata metadata = MobileCouponModule.getInstance().getMetadata();
		// A new id is stored here and then sent; a reused stored id is not sent again.
		if (!registrationId.equals(preferences.getGcmRegistrationId())) {
			preferences.setGcmRegistrationId(registrationId);

			SetGeneralUserPreferencesAsyncTask task = new SetGeneralUserPreferencesAsyncTask();
			task.setMetadata(metadata);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}

	}

	/**
	 * A failure is ignored with no retry here; a later PushManager, or a setPushState call with no
	 * stored id, registers again.
	 */
	@Override
	public void onGcmRegistrationFailed() {

	}

	public void setPushState(boolean isPushOn, Context context) {
		Preferences preferences = MobileCouponModule.getInstance().getPreferences();
		preferences.setAutomaticNotifications(isPushOn);
		Metadata metadata = MobileCouponModule.getInstance().getMetadata();
		// With no stored id, register is used instead; its completion sees a new id that differs
		// from the empty stored one, so it stores that id and uploads the metadata itself.
		if (!TextUtils.isEmpty(preferences.getGcmRegistrationId())) {

			SetGeneralUserPreferencesAsyncTask task = new SetGeneralUserPreferencesAsyncTask();
			task.setMetadata(metadata);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		} else {
			register(context);
		}
	}
}
