/*
 * Shows a dialog the user can't cancel, with a "not now" button and an update button, and plays
 * the notification tone. Choosing "not now" stores the current epoch second in lastPopUp. From
 * then on, remind returns true once more than reminderTimeInSeconds have passed, and each true
 * result restarts that wait. A lastPopUp of 0 means no postponement is pending. setHash only takes
 * effect in that state, and notifyUser resets lastPopUp to 0.
 */
package com.torveria.android.strategy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

public final class FriendlyPopUpStrategy extends Strategy {

	private String popUpMessage;
	private String notNowButton;
	private String updateButton;
	/**
	 * Unboxed in remind. createStrategy sets it to 10800 (three hours).
	 */
	private Integer reminderTimeInSeconds;
	private String hash;
	/**
	 * Epoch second of the last "not now" click or of the last true remind. 0 means neither has
	 * happened since the last notifyUser.
	 */
	private int lastPopUp = 0;
	private AlertDialog alertDialog;

	public String getPopUpMessage() {
		return popUpMessage;
	}

	public void setPopUpMessage(final String popUpMessage) {
		this.popUpMessage = popUpMessage;
	}

	public String getNotNowButton() {
		return notNowButton;
	}

	public void setNotNowButton(final String notNowButton) {
		this.notNowButton = notNowButton;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(final String updateButton) {
		this.updateButton = updateButton;
	}

	public Integer getReminderTimeInSeconds() {
		return reminderTimeInSeconds;
	}

	public void setReminderTimeInSeconds(final Integer reminderTimeInSeconds) {
		this.reminderTimeInSeconds = reminderTimeInSeconds;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(final String hash) {
		// While a postponement is pending, the hash of the postponed notice is kept.
		if (lastPopUp == 0) {
			this.hash = hash;
		}
	}

	@Override
	public void notifyUser(final Intent intent, final Context context, final int icon, final String hash) {
		// unNotifyUser clears hash, so the new value is assigned after it. Resetting lastPopUp
		// stops reminders for the previous notice.
		unNotifyUser(context);
		this.hash = hash;
		lastPopUp = 0;

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setMessage(popUpMessage);

		// The positive slot holds "not now" and the negative slot holds update.
		builder.setPositiveButton(notNowButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Setting a non-zero time arms remind.
				lastPopUp = getCurrentTimeInSeconds();
				alertDialog.dismiss();
			}
		});
		builder.setNegativeButton(updateButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				context.startActivity(intent);
			}
		});

		alertDialog = builder.create();
		alertDialog.setTitle(appName);
		alertDialog.setIcon(icon);
		alertDialog.show();
		final MediaPlayer player = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(final MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	@Override
	public void unNotifyUser(final Context context) {
		if (alertDialog != null) {
			hash = null;
			alertDialog.dismiss();
		}
	}

	@Override
	public boolean remind() {
		boolean result = false;
		// Example: lastPopUp 1000 and reminderTimeInSeconds 10800. At second 11800 the difference
		// is exactly 10800, which isn't greater, so remind returns false. At 11801 it returns true
		// and sets lastPopUp to 11801, so the next true needs another 10801 seconds.
		if (lastPopUp != 0 && getCurrentTimeInSeconds() - lastPopUp > reminderTimeInSeconds) {
			lastPopUp = getCurrentTimeInSeconds();
			result = true;
		}
		return result;
	}

	private int getCurrentTimeInSeconds() {
		// Epoch milliseconds are divided down to whole seconds and cast to int.
		return (int) (System.currentTimeMillis() / 1000);
	}

}
