/*
 * Shows a log file in a scrolling text view. onCreate creates the handler, records the data
 * directory, installs a default uncaught exception handler and finds the views. onStart reads the
 * file into the static log string, and showLog posts it to the handler's thread. All fields are
 * static, so showLog depends on an earlier onCreate.
 */
package be.dratano.phoneme.fpmidp;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class LogActivity extends Activity {

	protected static Handler handler;
	
	private static TextView textView;
	private static ScrollView logView;
	
	private static String datadir;
	
	protected static String log = "";
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log);
    
    	// Bound to the thread that runs onCreate; showLog posts its update here.
    	LogActivity.handler = new Handler();
    	
    	LogActivity.datadir = getApplicationInfo().dataDir;
    	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(datadir, null));

		LogActivity.textView = (TextView)findViewById(R.id.textView);
		LogActivity.logView = (ScrollView)findViewById(R.id.logView);
    }
	
	@Override
	public void onStart() {
		super.onStart();

		// The file is read again on every start, so the view shows its current content.
		LogActivity.log = LogActivity.getLog("/sdcard/phoneme.log");
		LogActivity.showLog();
	}
	    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    public Handler getHandler() {
    	return LogActivity.handler;
    } 

    /******************************************************
	 *
	 *  Logging
	 *
	 *******************************************************/

    public static void showLog() {

    	// Captures the log at call time; later changes do not affect an update already posted.
    	final String text = LogActivity.log;
    	
    	Runnable x = new Runnable() {
    		
    		public void run() {
        		LogActivity.textView.setText(text);
        		LogActivity.logView.fullScroll(ScrollView.FOCUS_DOWN);
    		}
    	};
    	LogActivity.handler.post(x);
    }
    
	/**
	 * Returns an empty string for a missing path, a non-file or an empty file. Each line is
	 * trimmed and ends with a newline, and a failure keeps whatever was already read.
	 */
	public static String getLog(String filename) {
		
		StringBuffer content = new StringBuffer();
		
		try {
			File f = new File(filename);
			if ( f.exists() && ( f.isFile() && f.length() != 0 ) ) {
	            FileInputStream fstream = new FileInputStream(f);
	            BufferedInputStream bstream = new BufferedInputStream(fstream);
	            DataInputStream dstream = new DataInputStream(bstream);
	            while ( dstream.available() != 0 ) {
	            	content.append(dstream.readLine().trim() + "\n");
	            }
	            fstream.close();
	            bstream.close();
	            dstream.close();
			}
		} 
		catch (Exception x) {
			// keep whatever was read before the failure
		}
		
		return content.toString();
	}    
}
