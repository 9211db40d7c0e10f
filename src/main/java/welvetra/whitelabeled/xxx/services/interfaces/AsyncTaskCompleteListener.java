/*
 * Callback that receives a finished asynchronous task's result value together with its id.
 */
package welvetra.whitelabeled.xxx.services.interfaces;

public interface AsyncTaskCompleteListener {

	void onTaskComplete(Object value, String id);

}
