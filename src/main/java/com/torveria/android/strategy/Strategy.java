/*
 * Base type for the ways of announcing a new version. createStrategy turns a StrategyEnum value
 * into a subclass, fills in default English texts and stores the app label in appName, which the
 * pop-up dialogs use as their title. Subclasses implement the shared contract: notifyUser shows a
 * notice and records its hash, unNotifyUser removes it, and remind tells whether to show it again.
 */
package com.torveria.android.strategy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class Strategy {
	/**
	 * Package-private and assigned only in createStrategy. A subclass created directly with new
	 * keeps it null.
	 */
	String appName;

	public boolean isStatusBarStrategy() {
		return this instanceof StatusBarStrategy;
	}

	public boolean isFriendlyPopUpStrategy() {
		return this instanceof FriendlyPopUpStrategy;
	}

	public boolean isAnnoyingPopUpStrategy() {
		return this instanceof AnnoyingPopUpStrategy;
	}

	public static Strategy createStrategy(final StrategyEnum strategyEnum, final Context context) {
		final String appName = getAppName(context);
		Strategy result = null;
		switch (strategyEnum) {
		case STATUS_BAR:
			final StatusBarStrategy statusBarStrategy = new StatusBarStrategy();
			statusBarStrategy.setStatusBarTitle("New version of " + appName);
			statusBarStrategy.setStatusBarDescription("Click to Update");
			result = statusBarStrategy;
			break;
		case FRIENDLY_POPUP:
			final FriendlyPopUpStrategy friendlyPopUpStrategy = new FriendlyPopUpStrategy();
			friendlyPopUpStrategy.setPopUpMessage("New version of " + appName + ". Do you want to update it?");
			friendlyPopUpStrategy.setNotNowButton("Not now");
			friendlyPopUpStrategy.setUpdateButton("Update");
			// 3 * 60 * 60 = 10800 seconds between reminders after "Not now".
			friendlyPopUpStrategy.setReminderTimeInSeconds(3 * 60 * 60);
			result = friendlyPopUpStrategy;
			break;
		case ANNOYING_POPUP:
			final AnnoyingPopUpStrategy annoyingPopUpStrategy = new AnnoyingPopUpStrategy();
			annoyingPopUpStrategy.setPopUpMessage("For security reasons " + appName + " needs to be updated!");
			annoyingPopUpStrategy.setUpdateButton("Update");
			result = annoyingPopUpStrategy;
			break;
		case NINJA:
			// No texts are configured for this kind. Only appName is set below.
			result = new NinjaStrategy();
			break;
		}
		// Every branch shares this assignment, so appName is set after the subclass setters run.
		result.appName = appName;
		return result;
	}

	public abstract String getHash();

	public abstract void setHash(String hash);

	public abstract void notifyUser(Intent intent, Context context, int icon, String hash);

	public abstract void unNotifyUser(Context context);
	
	public abstract boolean remind();

	private static String getAppName(final Context context) {
		// Returned whenever the label lookup throws.
		String result = "Application";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// PackageManager resolves the label from the application info and converts it to a
			// String.
			result = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
		} catch (final Throwable t) {
		}
		return result;
	}

}
