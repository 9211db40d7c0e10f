package welvetra.whitelabeled.xxx.services.data;

import android.content.Context;

/**
 * Contains common parameters, that needed for all AsyncTask's
 */
public class AsyncTaskParams {

	/**
	 * Held as given; no copy or lifetime handling is done here.
	 */
	public Context context;

    public AsyncTaskParams(Context context) {
        this.context = context;
    }

}
