/*
 * Posts a status-bar notification that opens the given intent when tapped and plays the default
 * sound. The package name's hashCode is the notification id, so each post replaces the last one
 * and unNotifyUser removes it by the same id. FLAG_NO_CLEAR keeps it from being cleared together
 * with other notifications. remind always returns false.
 */
package com.torveria.android.strategy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class StatusBarStrategy extends Strategy {
	private String statusBarTitle;
	private String statusBarDescription;
	private String hash;

	public String getStatusBarTitle() {
		return statusBarTitle;
	}

	public void setStatusBarTitle(final String statusBarTitle) {
		this.statusBarTitle = statusBarTitle;
	}

	public String getStatusBarDescription() {
		return statusBarDescription;
	}

	public void setStatusBarDescription(final String statusBarDescription) {
		this.statusBarDescription = statusBarDescription;
	}

	@Override
	public String getHash() {
		return hash;
	}

	@Override
	public void setHash(final String hash) {
		this.hash = hash;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void notifyUser(final Intent intent, final Context context, final int icon, final String hash) {
		this.hash = hash;
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title doubles as ticker text, and the timestamp is the moment of posting.
		final Notification notification = new Notification(icon, statusBarTitle, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Request code 0 and no flags.
		final PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, statusBarTitle, statusBarDescription, pi);
		// Cancelling first makes the notify below post a new notification rather than update one
		// already shown under this id.
		notificationManager.cancel(context.getPackageName().hashCode());
		notificationManager.notify(context.getPackageName().hashCode(), notification);
	}

	@Override
	public void unNotifyUser(final Context context) {
		// Cleared unconditionally, even if nothing was ever posted.
		hash = null;
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the update notice, posted under the package name's hashCode, is removed.
		notificationManager.cancel(context.getPackageName().hashCode());
	}

	@Override
	public boolean remind() {
		// The notice stays in the status bar, so this strategy never asks for it to be shown
		// again.
		return false;
	}
}
