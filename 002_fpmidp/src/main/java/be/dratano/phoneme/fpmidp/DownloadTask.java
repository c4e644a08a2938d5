/*
 * downloadFile swallows its errors, so doInBackground uses the target file's existence as success
 * and returns the URL or null; onPostExecute, on the UI thread, adds only a URL that succeeded.
 */
package be.dratano.phoneme.fpmidp;

import android.os.AsyncTask;

import java.io.File;

// Downloads args[0] into the file args[1] off the UI thread, then adds the MIDlet to the list.
class DownloadTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... args) {
		Utilities.downloadFile(PhoneMEActivity.getInstance(), args[0], args[1]);
		return new File(args[1]).exists() ? args[0] : null;
	}

	@Override
	protected void onPostExecute(String url) {
		if (url != null) {
			PhoneMEActivity.getInstance().addMidlet(url);
		}
	}
}
