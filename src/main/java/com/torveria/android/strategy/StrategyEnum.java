package com.torveria.android.strategy;

/**
 * The ways PushLink can tell the user about a downloaded update; Strategy.createStrategy builds
 * the matching Strategy.
 */
public enum StrategyEnum {
	/** A notification in the status bar that opens the installer. The default. */
	STATUS_BAR,
	/** A pop-up that asks, with "Not now" and a reminder later. */
	FRIENDLY_POPUP,
	/** A pop-up that cannot be dismissed, with only an update button. */
	ANNOYING_POPUP,
	/** No notice at all: the installer is opened straight away. */
	NINJA
}
