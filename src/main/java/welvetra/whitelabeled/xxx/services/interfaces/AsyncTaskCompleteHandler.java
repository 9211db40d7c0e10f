/*
 * Registers listeners to be notified when an asynchronous task completes.
 */
package welvetra.whitelabeled.xxx.services.interfaces;

public interface AsyncTaskCompleteHandler {

	void addListener(AsyncTaskCompleteListener listener);

}
