/*
 * Runs the launcher screen that keeps a list of installed MIDlet descriptors and starts them. The
 * list lives in midletSet, loaded from appdb.txt in the app data directory. Every change goes
 * through addMidlet or removeMidlet, which call rebuildMidletList to rewrite appdb.txt and rebuild
 * the static midlets array of {display text, path} rows; the list view and the context menu index
 * that array by position. Web descriptors are cached in the data directory under the hex string of
 * the URL's hashCode with .jad and .jar suffixes, and downloadMidlet, the context menu and
 * rebuildMidletList all derive that same name. List entries, typed paths and file-picker results
 * are run by starting MidletActivity or ConsoleActivity with the path as intent data.
 */
package be.dratano.phoneme.fpmidp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

/**
 * This class is the main activity of the standalone PhoneME platform on Android.
 */
public class PhoneMEActivity extends Activity
{
   
    /**
     * Created in onCreate on the UI thread and handed out through getHandler, so runnables posted
     * to it run on that thread.
     */
    private static Handler handler;
    /**
     * Set in onCreate; getInstance returns null until the first activity has been created.
     */
    private static PhoneMEActivity instance;

    public static final String ACTION_PICK_FILE =
	"org.openintents.action.PICK_FILE";
    public static final String ACTION_PICK_DIRECTORY =
	"org.openintents.action.PICK_DIRECTORY";
    public static final String EXTRA_TITLE = "org.openintents.extra.TITLE";
    public static final String EXTRA_BUTTON_TEXT =
	"org.openintents.extra.BUTTON_TEXT";

    private Button clearButton;
    private HashSet<String> midletSet;
    private EditText pathEdit;
    private Button runButton;
    /**
     * Row order follows midletSet iteration and must match list positions, because the click and
     * context-menu handlers use the position as the row index.
     */
    protected static String[][] midlets = new String[2][0];
    private ListView midletList;
    /**
     * Set in onCreate from the application info; it is the base directory for appdb.txt and for
     * the hash-named cache files.
     */
    private String datadir;

    /**
     * Constant used to identify the call to the framebuffer activity.
     */
    protected static final int FRAMEBUFFER_ACTIVITY_REQUEST_CODE = 100;

    /**
     * Constant used to identify the call to the file selector activity.
     */
    protected static final int FILESELECTOR_ACTIVITY_REQUEST_CODE = 101;

    /**
     * Constant used to identify the context menu item to uninstall a midlet.
     */
    protected static final int CONTEXTMENU_UNINSTALLITEM = 200;
    
    /**
     * Constant used to identify the context menu item to reinstall a midlet.
     */
    protected static final int CONTEXTMENU_REINSTALLITEM = 201;

    /**
     * Constant used to identify the context menu item to run a midlet.
     */
    protected static final int CONTEXTMENU_RUNITEM = 202;

    public static PhoneMEActivity getInstance()
    {
    	return instance;
    }
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);
	
	instance = this;
	handler = new Handler();
	datadir = getApplicationInfo().dataDir;

	// Creation of the midlet set: read the content of the appdb.txt file into a hashset
	midlets = new String[0][2];
	midletSet = new HashSet<String>();
	try {
		// A missing or unreadable appdb.txt lands in the catch below and leaves the set empty,
		// which later triggers the offer to download examples.
		BufferedReader midletDb = new BufferedReader(new FileReader(datadir + "/appdb.txt"));
		String line;
		while ((line = midletDb.readLine()) != null) {
			line = line.trim();
			// Only lines ending in .jad are kept, so blank lines and other text are dropped, and
			// repeated lines collapse into one entry in the set.
			if (line.endsWith(".jad")) {
				midletSet.add(line);
			}
		}
		midletDb.close();
	} catch (Exception e) {
		Log.d("PhoneME", "PhoneMEActivity.onCreate: Exception occurred in PhoneMEActivity: "+e.getMessage());
		e.printStackTrace();
	}
	
	// Tweak the ListView to install MIDlets
	midletList = (ListView)findViewById(R.id.ListView01);
	final ColorDrawable divider = new ColorDrawable(Color.DKGRAY);
	midletList.setDivider(divider);
	midletList.setDividerHeight(2);
	midletList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// Relies on midlets being in step with the rows shown; column 1 holds the stored path
    		// or URL, not the cache file.
    		String midletpath = midlets[position][1].trim();

	   		Intent intent = new Intent(PhoneMEActivity.this, MidletActivity.class);
    		// Only file, http and https URIs are passed on; any other text sends the bare "file:"
    		// URI instead.
    		if (midletpath.startsWith("file://") || midletpath.startsWith("http://") || midletpath.startsWith("https://")) {
    			intent.setData(Uri.parse(midletpath));
    		} else {
    			intent.setData(Uri.parse("file:"));
    		}
    		// ActivityNotFoundException is caught so a failed launch shows a toast instead of
    		// ending the activity.
    		try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.d("PhoneME", "PhoneMEActivity.onItemClick: Exception occurred in PhoneMEActivity: "+e.getMessage());
				e.printStackTrace();
				Toast.makeText(PhoneMEActivity.this, "Whoops!", Toast.LENGTH_LONG).show();
			}
		}
	});
	midletList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
		
		// The item ids are the CONTEXTMENU constants that onContextItemSelected switches on.
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	        menu.setHeaderTitle("MIDlet");
	        menu.add(0, CONTEXTMENU_RUNITEM, 0, "Run");
	        menu.add(0, CONTEXTMENU_REINSTALLITEM, 1, "Reinstall");
	        menu.add(0, CONTEXTMENU_UNINSTALLITEM, 2, "Uninstall");
		}
		
	});

	// Update the listview if needed of the MIDlets
	rebuildMidletList();
	
	// Checked after rebuildMidletList, so an empty or missing appdb.txt leads to the prompt. "Yes"
	// starts four downloads through downloadMidlet and "No" does nothing.
	if (midletSet.size() == 0) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("You have no MIDlets installed. Would you like to download and install some examples?");
		alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				downloadMidlet("http://midlets.example/phoneme/public/midlets/microemu-demo.jad");
				downloadMidlet("http://midlets.example/phoneme/public/midlets/JBenchmark.jad");
				downloadMidlet("http://midlets.example/phoneme/public/midlets/JBenchmark2.jad");
				downloadMidlet("http://midlets.example/phoneme/public/midlets/5ud0ku.jad");
			}
		});
		alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.show();
	}

	// The text edit box
	pathEdit = (EditText) findViewById(R.id.pathEdit);

	// Button to run the path edit box command
	runButton = (Button) findViewById(R.id.runButton);
	runButton.setOnClickListener(new View.OnClickListener() {

		public void onClick(View view) {
			String midletpath = pathEdit.getText().toString().trim();
			
			Intent intent;
			// The .jad test ignores case, so "GAME.JAD" goes to MidletActivity and any other path
			// goes to ConsoleActivity. The scheme test below is case-sensitive.
			if (midletpath.toLowerCase().endsWith(".jad")) {
				intent = new Intent(PhoneMEActivity.this, MidletActivity.class);
			} else {
				intent = new Intent(PhoneMEActivity.this, ConsoleActivity.class);
			}
    		if (midletpath.startsWith("file://") || midletpath.startsWith("http://") || midletpath.startsWith("https://")) {
    			intent.setData(Uri.parse(midletpath));
    		} else {
    			intent.setData(Uri.parse("file:"));
    		}
    		try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.d("PhoneME", "PhoneMEActivity.onClick: Exception occurred in PhoneMEActivity: "+e.getMessage());
				e.printStackTrace();
				Toast.makeText(PhoneMEActivity.this, "Whoops!", Toast.LENGTH_LONG).show();
			}
		}
	});

	// Button to browse for a midlet file on the sdcard
	Button fileManagerButton = (Button) findViewById(R.id.file_manager);
	fileManagerButton.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {
			// Construct an intent to start a file manager
			Intent intent = new Intent(ACTION_PICK_FILE);

			// Make the sdcard the location for the file manager to open
			intent.setData(Uri.parse("file:///sdcard"));

			// Attach some additional information to the intent. This will be
			// output and used in the file manager when presenting the gui to
			// the user
			intent.putExtra(EXTRA_TITLE, getString(R.string.open_title));
			intent.putExtra(EXTRA_BUTTON_TEXT, getString(R.string.open_button));

			// The picked file comes back in onActivityResult under
			// FILESELECTOR_ACTIVITY_REQUEST_CODE. When no app handles the pick action, the catch
			// shows a toast.
			try {
				// Make the call and get a result
				startActivityForResult(intent, FILESELECTOR_ACTIVITY_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				Log.d("PhoneME", "PhoneMEActivity.onClick: Exception occurred in PhoneMEActivity: "+e.getMessage());
				e.printStackTrace();
				// No file manager installed
				Toast.makeText(PhoneMEActivity.this, R.string.no_filemanager_installed, Toast.LENGTH_LONG).show();
			}
		}
	});
	
	clearButton = (Button) findViewById(R.id.clear);
	clearButton.setOnClickListener(new View.OnClickListener() {

		public void onClick(View view) {
			pathEdit.setText("");
		}
	});
	
	// Set the focus on the "Files" button
	fileManagerButton.requestFocus();
	
	// Stop any service we might have starting while running the application
	stopService(new Intent(PhoneMEActivity.this, PhoneMEMonitorService.class));
    }
    
    /**
     * Like onCreate, this stops the monitor service, so the service is stopped both when the
     * launcher starts and when it ends.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
    	// Stop any service we might have starting while running the application
    	stopService(new Intent(PhoneMEActivity.this, PhoneMEMonitorService.class));
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
    	super.onConfigurationChanged(config);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.main, menu);
    	// Returning true makes the inflated menu appear.
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
    	switch(item.getItemId())
    	{
    	case R.id.keyboard:
    		((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(pathEdit, 0);
    		break;
    	case R.id.preferences:
    		Intent myIntent = new Intent(getBaseContext(), Preferences.class);
    		startActivity(myIntent);
    		break;
    	case R.id.close:
    		// Utilities.killVM is called before finish, so the activity closes only after the VM
    		// call returns.
    		Utilities.killVM();
    		finish();
    		break;
		default:
			// Unknown ids go to the superclass; the handled cases fall through to return true.
			return super.onOptionsItemSelected(item);
    	}
    	
    	return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	switch (requestCode) {
		case (FILESELECTOR_ACTIVITY_REQUEST_CODE): {
			// Only file-picker results are handled. A cancelled pick or null data leaves the edit
			// box and the list unchanged.
			if (resultCode == Activity.RESULT_OK && data != null) {
				// obtain the filename
				String path = data.getDataString();
				if (path != null) {
					pathEdit.setText(path);
					if (path.endsWith(".jad")) {
						if (!midletSet.contains(path)) {
							addMidlet(path);
						}
					}
				}
			}
			break;
		}
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean consumed = true;

    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	// info.position picks the long-pressed row. The hex hashCode of its trimmed path names the
    	// cache files: a path whose hashCode is 255 maps to "ff.jad" and "ff.jar" in datadir.
    	String midletpath = midlets[info.position][1].trim();
    	String midlethash = Integer.toHexString(midletpath.hashCode());

    	switch(item.getItemId()) {
    	case CONTEXTMENU_RUNITEM:
    		Intent intent = new Intent(this, MidletActivity.class);
    		intent.setData(Uri.parse(midletpath));
    		try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.d("PhoneME", "PhoneMEActivity.onContextItemSelected: Exception occurred in PhoneMEActivity: "+e.getMessage());
				e.printStackTrace();
				Toast.makeText(this, "Whoops!", Toast.LENGTH_LONG).show();
			}
    		break;
    	case CONTEXTMENU_REINSTALLITEM:
    		// Only web entries have cached files, so reinstalling a local entry does nothing.
    		if (midletpath.startsWith("http://") || midletpath.startsWith("https://")) {
    			final String cachejad = datadir + "/" + midlethash + ".jad";
    			final String cachejar = datadir + "/" + midlethash + ".jar";
    			
    			// Redownload the .jad file
    			downloadFile(midletpath, cachejad);

    			// Remove the .jar, which will be redownload later on
    			try {
    				// File.delete returns false both on failure and when no file exists, so the
    				// exists check turns only a real failure into an exception. The toast is
    				// posted through handler.
    				if (!new File(cachejar).delete() && new File(cachejar).exists()) throw new IOException("not deleted");
    			} catch (Exception ex) {
    				Log.d("PhoneME", "PhoneMEActivity.onContextItemSelected: Exception occurred in PhoneMEActivity: "+ex.getMessage());
    				ex.printStackTrace();
    				Runnable uiDeleteFailureNotifier = new Runnable() {
    					public void run() {
    						Toast.makeText(PhoneMEActivity.this, "Failed to delete " + cachejar + "!", Toast.LENGTH_LONG).show();
    					}
    				};
    				handler.post(uiDeleteFailureNotifier);
    			}
    		}
    		break;
    	case CONTEXTMENU_UNINSTALLITEM:
    		// For web entries both cached files are deleted before the entry leaves the list;
    		// local entries are only removed from the list and their files stay on disk.
    		if (midletpath.startsWith("http://") || midletpath.startsWith("https://")) {
    			final String cachejad = datadir + "/" + midlethash + ".jad";
    			final String cachejar = datadir + "/" + midlethash + ".jar";
    			
    			// Delete the .jad file
    			try {
    				if (!new File(cachejad).delete() && new File(cachejad).exists()) throw new IOException("not deleted");
    			} catch (Exception ex) {
    				Log.d("PhoneME", "PhoneMEActivity.onContextItemSelected: Exception occurred in PhoneMEActivity: "+ex.getMessage());
    				ex.printStackTrace();
    				Runnable uiDeleteFailureNotifier = new Runnable() {
    					public void run() {
    						Toast.makeText(PhoneMEActivity.this, "Failed to delete " + cachejad + "!", Toast.LENGTH_LONG).show();
    					}
    				};
    				handler.post(uiDeleteFailureNotifier);
    			}

    			// Delete the .jar
    			try {
    				if (!new File(cachejar).delete() && new File(cachejar).exists()) throw new IOException("not deleted");
    			} catch (Exception ex) {
    				Log.d("PhoneME", "PhoneMEActivity.onContextItemSelected: Exception occurred in PhoneMEActivity: "+ex.getMessage());
    				ex.printStackTrace();
    				Runnable uiDeleteFailureNotifier = new Runnable() {
    					public void run() {
    						Toast.makeText(PhoneMEActivity.this, "Failed to delete " + cachejar + "!", Toast.LENGTH_LONG).show();
    					}
    				};
    				handler.post(uiDeleteFailureNotifier);
    			}
    		}
    		
    		// Remove the application from the list
    		removeMidlet(midletpath);
    		break;
    	default:
    		// Unknown item ids return false so the framework can pass them on.
    		consumed = false;
    		break;
    	}

    	return consumed;
    }

    /**
     * Rewrites appdb.txt from midletSet, one path per line, then replaces midlets and sets a new
     * adapter. Write errors are ignored, so the list is still rebuilt when the file cannot be
     * saved.
     */
    private void rebuildMidletList() {
		try {
    	final BufferedWriter appFile = new BufferedWriter(new FileWriter(datadir + "/appdb.txt"));
		for (String midletpath : midletSet) {
	    	// Writes length+1 characters of the concatenated string, which is the path plus its
	    	// newline.
	    	appFile.write(midletpath + "\n", 0, midletpath.length() + 1);
		}
		appFile.close();
		} catch (Exception e) {}
	    	
		// Sized to the set. HashSet iteration order decides the row order and may change after any
		// add or remove.
		midlets = new String[midletSet.size()][2];

		int i = 0;
		for (String midlet : midletSet) {
			String midlethash = Integer.toHexString(midlet.hashCode());
    		midlets[i][1] = midlet;
    		
        	// Web MIDlets are read from their cached .jad file
        	if (midlet.startsWith("http://") || midlet.startsWith("https://")) {
        		midlet = "file://" + datadir + "/" + midlethash + ".jad";
        	}
    		// Paths with any other scheme get no display text, so column 0 of that row stays null.
    		if (midlet.startsWith("file://")) {
        	    	String midletName = "Unknown";
        	    	String midletVersion = "1.0";

        		try {
        			BufferedReader reader = new BufferedReader(new FileReader(midlet.substring(7)));
        			String line;
        			while ((line = reader.readLine()) != null) {
        				line = line.replaceAll("\r", "").replaceAll("\n", "").trim();
        				// The prefixes are 12 and 15 characters long, so "MIDlet-Name: Demo"
        				// yields "Demo". A missing or unreadable file keeps the defaults and shows
        				// "Unknown 1.0".
        				if (line.startsWith("MIDlet-Name:")) midletName = line.substring(12).trim();
        				if (line.startsWith("MIDlet-Version:")) midletVersion = line.substring(15).trim();
        			}
        			reader.close();
        		} catch (Exception e) {}

        		// The displayed entry is the MIDlet name followed by its version
        		midlets[i][0] = midletName + " " + midletVersion;
    		}
    		i++;
	    }					
		// Runs last, after midlets has been replaced, so the new adapter is created over the new
		// rows.
		midletList.setAdapter(new EfficientAdapter(this));
    }
    
    /**
     * Local paths are added only if the file exists, and any other string is added as is. Adding a
     * path already present leaves the set unchanged but still rewrites appdb.txt and rebuilds the
     * list.
     */
    protected void addMidlet(String midletpath) {
    	if (midletpath.startsWith("file://")) {
    		File file = new File(midletpath.substring(7));
    		if (file.exists()) {
    			midletSet.add(midletpath);
    		}
    	} else {
        	// It may be a http URL?
    		midletSet.add(midletpath);
    	}
    	
    	rebuildMidletList();
    }

    /**
     * Removing a path that is not in the set still rebuilds the list.
     */
    protected void removeMidlet(String midletpath) {
		midletSet.remove(midletpath);
		rebuildMidletList();
    }

    protected void downloadFile(String url, String filename) {
    	// Hands the url and target filename to a new DownloadTask; this method does not wait for
    	// the result.
    	new DownloadTask().execute(url, filename);
    }
    
    /**
     * Stores only the descriptor, at the same hash-named path that rebuildMidletList and the
     * context menu derive from the URL. It does not add the URL to midletSet.
     */
    protected void downloadMidlet(String midletpath) {
		String midlethash = Integer.toHexString(midletpath.hashCode());
        downloadFile(midletpath, datadir + "/" + midlethash + ".jad");
    }

    protected String getDatadir() {
    	return datadir;
    }
    
    protected Handler getHandler() {
    	return handler;
    }
    
}
