/*
 * The handler to hand on to is the default at construction time, so the previous default must
 * already be in place when this object is built. Each failure writes the trace to a new file under
 * localPath, named by the current milliseconds plus ".stacktrace". If the write fails, the error
 * is logged and the exception is still handed on.
 */
package be.dratano.phoneme.fpmidp;

import android.util.Log;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

// Writes an uncaught exception's stack trace into localPath, then hands it on to the handler that
// was the default before. Traces are kept locally only: url is not used.
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	private String localPath;

	public CustomExceptionHandler(String localPath, String url) {
		this.localPath = localPath;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable e) {
		StringWriter result = new StringWriter();
		e.printStackTrace(new PrintWriter(result));
		String filename = localPath + "/" + System.currentTimeMillis() + ".stacktrace";
		try {
			FileWriter writer = new FileWriter(filename);
			writer.write(result.toString());
			writer.close();
		} catch (Exception x) {
			Log.d("PhoneME", "CustomExceptionHandler: Could not write " + filename + ": " + x.getMessage());
		}
		// With no earlier default, the trace file is the only record.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, e);
		}
	}
}
