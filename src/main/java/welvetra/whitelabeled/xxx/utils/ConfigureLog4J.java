/*
 * Sets up log4j to write to a log file. The file goes on external storage when that storage is
 * mounted and in the app's cache directory otherwise.
 */
package welvetra.whitelabeled.xxx.utils;

import android.content.Context;
import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLog4J
{

	private static final String DIRECTORY_NAME = "examplecoupons";
	private static final String FILE_NAME = "examplecoupons.log";
	/**
	 * Resolved once when the class loads, so it uses the external storage root as it was at that
	 * time.
	 */
	private static final String PATH =
			Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DIRECTORY_NAME + File.separator + FILE_NAME;

	public static void configure(Context context)
	{
		String filePath;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			filePath = PATH;
		}
		else
		{
			filePath = context.getCacheDir().getAbsolutePath() + File.separator + FILE_NAME;
		}

		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(filePath);
		// Everything from DEBUG up is logged, except org.apache loggers, which only log errors.
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.configure();

	}
}
