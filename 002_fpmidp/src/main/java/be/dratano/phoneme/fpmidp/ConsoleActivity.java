/*
 * onCreate builds the console and a Handler bound to the UI thread, then starts a background
 * thread for runApplication. That method maps the intent's URI to a local jar, downloading http
 * and https jars into the data directory when they are not there yet, and reads the MIDlet-1
 * manifest entry. It then starts FrameBufferActivity with the main class and jar path and finishes
 * itself. Any failure goes through reportError, which appends to output and posts the console
 * update and a toast through handler, so handler must be set before the thread starts.
 */
package be.dratano.phoneme.fpmidp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.jar.JarFile;

/**
 * Shows a console and runs the application named by the intent off the UI thread. This class
 * runs a MIDlet suite .jar; MidletActivity runs a .jad.
 */
public class ConsoleActivity extends Activity {

	private static Handler handler;

	private TextView outputView;
	private ScrollView consoleView;
	private StringBuffer output = new StringBuffer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.console);

		handler = new Handler();
		outputView = (TextView) findViewById(R.id.outputView);
		consoleView = (ScrollView) findViewById(R.id.consoleView);

		new Thread(new Runnable() {
			public void run() {
				runApplication();
			}
		}).start();
	}

	protected Handler getHandler() {
		return handler;
	}

	protected void appendOutput(String text) {
		output.append(text);
	}

	// Shows the output and scrolls to its end on the UI thread
	protected void outputConsole() {
		// The text is copied now, so the posted update shows the output as of this call.
		final String text = output.toString();
		handler.post(new Runnable() {
			public void run() {
				outputView.setText(text);
				consoleView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	protected void runApplication() {
		try {
			final String uri = getIntent().getData().toString().trim();
			String jarFile;
			if (uri.startsWith("file://")) {
				jarFile = uri.substring(7);
			} else if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// The name comes from the URL's hash code, so the same URL reuses a file already
				// downloaded.
				jarFile = getApplicationInfo().dataDir + "/" + Integer.toHexString(uri.hashCode()) + ".jar";
				if (!(new File(jarFile)).exists()) {
					// downloadFile reports its own failures and returns normally; a missing jar
					// then fails in JarFile below and lands in the catch.
					Utilities.downloadFile(this, uri, jarFile);
				}
			} else {
				reportError("Cannot run '" + uri + "'!");
				return;
			}

			Log.d("PhoneME", "ConsoleActivity.runApplication: " + jarFile);
			JarFile jar = new JarFile(jarFile);
			String midlet = jar.getManifest().getMainAttributes().getValue("MIDlet-1");
			jar.close();
			if (midlet == null) {
				reportError("No MIDlet-1 in the manifest of '" + jarFile + "'!");
				return;
			}

			Intent frameBufferIntent = new Intent(ConsoleActivity.this, FrameBufferActivity.class);
			frameBufferIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			Bundle frameBufferIntentBundle = new Bundle();
			// MIDlet-1 is comma-separated and the class is its last field: "Game, /i.png,
			// game.Main" gives "game.Main".
			frameBufferIntentBundle.putString("mainClass", midlet.substring(midlet.lastIndexOf(',') + 1).trim());
			frameBufferIntentBundle.putString("jarFile", jarFile);
			frameBufferIntentBundle.putString("jadFile", "");
			frameBufferIntent.putExtras(frameBufferIntentBundle);

			startActivity(frameBufferIntent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			reportError("Error occurred while running MIDlet suite!\n\nException: " + e.getMessage());
		}
	}

	// Writes the message to the log and the console, and shows it as a toast
	private void reportError(final String message) {
		Log.d("PhoneME", "ConsoleActivity.runApplication: " + message);
		appendOutput("\n" + message + "\n");
		outputConsole();
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(ConsoleActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
