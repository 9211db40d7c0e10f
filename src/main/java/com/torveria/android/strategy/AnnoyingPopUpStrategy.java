/*
 * Shows an alert dialog that the user can't cancel, with a single button that starts the given
 * intent, and plays the default notification sound when it appears. The hash field holds the
 * notice currently shown. unNotifyUser dismisses the dialog and clears hash, and remind returns
 * true only while hash is null.
 */
package com.torveria.android.strategy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

public final class AnnoyingPopUpStrategy extends Strategy {

	private String popUpMessage;
	private String updateButton;
	private AlertDialog alertDialog;
	private String hash;

	public String getPopUpMessage() {
		return popUpMessage;
	}

	public void setPopUpMessage(final String popUpMessage) {
		this.popUpMessage = popUpMessage;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(final String updateButton) {
		this.updateButton = updateButton;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(final String hash) {
		this.hash = hash;
	}

	@Override
	public void notifyUser(final Intent intent, final Context context, final int icon, final String hash) {
		// Any dialog from an earlier call is dismissed before alertDialog is replaced. The hash
		// must be set after this call, because unNotifyUser sets it to null.
		unNotifyUser(context);
		this.hash = hash;

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The back key and touches outside the dialog don't close it, so the button is the only
		// way out.
		builder.setCancelable(false);
		builder.setMessage(popUpMessage);

		builder.setPositiveButton(updateButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				context.startActivity(intent);
			}
		});
		alertDialog = builder.create();
		// appName is filled in by Strategy.createStrategy.
		alertDialog.setTitle(appName);
		alertDialog.setIcon(icon);
		alertDialog.show();
		// The player is released when playback completes, so each notice frees its own player.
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
		// Before the first notifyUser there is no dialog, so nothing happens and hash keeps
		// whatever setHash stored.
		if (alertDialog != null) {
			hash = null;
			alertDialog.dismiss();
		}
	}

	@Override
	public boolean remind() {
		// True before any notice is shown and again after unNotifyUser.
		return (hash == null);
	}

}
