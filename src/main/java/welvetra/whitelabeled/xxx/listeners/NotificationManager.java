/*
 * Keeps listeners per event name in a map of lists. When notifyEvent fires an event, it calls each
 * listener registered under it, in registration order.
 */
package welvetra.whitelabeled.xxx.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationManager {

	public static final String ON_FILTER_CHANGED = "onFilterChanged";

	private Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();

	public void notifyEvent(String event) {

		if (listeners.containsKey(event)) {
			List<EventListener> listenersList = listeners.get(event);
			// The loop walks the live list, so a listener must not add or remove listeners for
			// this event from inside onNotification.
			for (EventListener listener : listenersList) {
				listener.onNotification(event);
			}
		}
	}

	public void addListener(String event, EventListener eventListener) {
		List<EventListener> listenersList;
		if (listeners.containsKey(event)) {
			listenersList = listeners.get(event);
		} else {
			listenersList = new ArrayList<EventListener>();
			listeners.put(event, listenersList);
		}
		// Adding the same listener twice means it gets called twice.
		listenersList.add(eventListener);
	}

	public void removeListener(String event, EventListener eventListener) {
		if (listeners.containsKey(event)) {
			// Removes one matching occurrence; an emptied list stays in the map.
			listeners.get(event).remove(eventListener);
		}
	}
}
