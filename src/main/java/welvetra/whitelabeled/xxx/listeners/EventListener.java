/*
 * Callback that NotificationManager invokes with the name of the event fired.
 */
package welvetra.whitelabeled.xxx.listeners;

public interface EventListener {

	void onNotification(String event);

}
