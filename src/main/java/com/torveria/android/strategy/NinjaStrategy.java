package com.torveria.android.strategy;

import android.content.Context;
import android.content.Intent;

/**
 * Updates without asking: no notification and no pop-up, the install intent is started as soon
 * as the update has been downloaded.
 */
public final class NinjaStrategy extends Strategy {
	/**
	 * Hash of the download the installer was last opened for; null before any download and again
	 * after unNotifyUser, so the same download does not open it twice.
	 */
	private String hash;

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
		// The hash is kept so the same download does not start the installer again on every
		// check; icon is not used, since nothing is shown.
		this.hash = hash;
		// The context may be the application rather than an activity, which needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void unNotifyUser(final Context context) {
		// Nothing is on screen to take away; the update is no longer pending.
		hash = null;
	}

	@Override
	public boolean remind() {
		// The installer is opened once per download, never again as a reminder.
		return false;
	}
}
