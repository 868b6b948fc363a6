package ca.garbenia.coffer;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the device's log to external storage's Coffer folder.
 */
public class LoggingService {

	protected static final String LOG_FILE_NAME = "coffer_log.txt";

	public static void writeLogFileToSD(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Coffer");
		dir.mkdirs();
		File file = new File(dir, LOG_FILE_NAME);
		try {
			Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			try (InputStream in = logcat.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			}
			Toast.makeText(context, "Log saved to " + file.getPath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Saving the log failed", Toast.LENGTH_LONG).show();
		}
	}
}
