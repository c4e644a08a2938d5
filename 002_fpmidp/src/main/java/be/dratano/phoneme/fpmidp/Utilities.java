/*
 * killVM finishes the proxies before killing the current process, since nothing runs after the
 * kill. downloadFile copies the URL's stream to the file in 4096-byte chunks and never throws, so
 * callers check whether the file exists.
 */
package be.dratano.phoneme.fpmidp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class Utilities {

	// Finish the proxies and end the process the VM runs in
	public static void killVM() {
		PhoneMECallbacks.finishProxies();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// Fetch url into filename. A failure is logged and shown as a toast on the main thread.
	public static void downloadFile(final Context context, final String url, String filename) {
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(filename);
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			Log.d("PhoneME", "Utilities.downloadFile: Exception occurred while downloading '" + url + "': " + e.getMessage());
			// Posting to the main looper lets the toast show even when the caller runs on a
			// background thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "Download of '" + url + "' failed!", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
