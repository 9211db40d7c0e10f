/*
 * Writes one string to one file on a background thread, replacing any earlier contents; write
 * failures are only printed and never reported back.
 */
package welvetra.whitelabeled.xxx.services;

import android.os.AsyncTask;

import java.io.FileWriter;
import java.io.IOException;

public class SaveToXMLFileAsynkTask extends AsyncTask<SaveToXMLFileParams, Void, Void> {
	@Override
	protected Void doInBackground(SaveToXMLFileParams... params) {
		try (FileWriter fw = new FileWriter(params[0].file)) {
			fw.write(params[0].input);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
