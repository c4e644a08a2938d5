/*
 * Runs a native Java ME VM inside an Android activity and bridges its screen and input. onCreate
 * loads the framebuffer view and an invisible camera overlay, starts a thread that opens two fifos
 * in the app data directory, and, when the intent carries jad/jar/main-class extras, starts the VM
 * on its own thread through callCVM. Touches and keys are encoded as fixed-size little-endian byte
 * records and written to the mouse and keyboard fifos. A watchdog thread finishes the activity
 * once either fifo disappears, and cleanUp closes the streams, deletes the fifos and calls
 * cleanUpCVM. Static fields (instance, handler, fbView, the preference flags) let other classes
 * reach the running activity.
 */
package be.dratano.phoneme.fpmidp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.MetaKeyKeyListener;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

/************************************************************************
 * The Activity to run MIDLets in.
 *
 */
public class FrameBufferActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public  static final int    SUCCESS_RETURN_CODE = 1;

    /**
     * Static, so getView and other classes see the view of the most recent onCreate; the CVM
     * thread polls its isReady before starting the VM.
     */
    private static FrameBufferView     fbView;
    private        CameraView          cameraView;
    /**
     * Set in onCreate and returned by getInstance; it always refers to the last created activity.
     */
    private static FrameBufferActivity instance;
    private static Thread     cvmThread;
    /**
     * Created on the UI thread in onCreate; background threads post finish and cleanUp through it
     * so they run on that thread.
     */
    private static Handler    handler;
    private        String     datadir;
    /**
     * Computed once in the static block and handed to callCVM as the VM's time zone id.
     */
    private static String     tzid = "GMT";
    /**
     * When true, touches in a small bottom-center strip open the soft keyboard instead of reaching
     * the mouse fifo; refreshed from preference "cbSIP".
     */
    public    static boolean    enableSIP = true;
    public    static boolean    enableBitmapFonts = false;
    /**
     * Time of the last soft-input toggle, used to throttle toggling on 2.3.3.
     */
    private static long       softInputLastShown = 0L;

    /**
     * Set in onCreate to dataDir/mouse_fd; read by the input server, the watchdog and
     * cleanUpFifos.
     */
    private static String MOUSE_FD;
    private static String KEYBOARD_FD;

    /**
     * Null until runInputServer opens the fifo and again after cleanUp closes it; events arriving
     * while null are logged and dropped.
     */
    private BufferedOutputStream    mouseOutputStream;
    private BufferedOutputStream    keyboardOutputStream;
    /**
     * Packed meta-key state carried across key events by MetaKeyKeyListener, so shift or alt
     * pressed earlier affects the next character.
     */
    private long                    metaState;
    /**
     * Previous raw Unicode value (accent flag included), used to compose a dead accent with it.
     */
    private int                     lastChar = 0;

    static {
        // Raw offset in minutes, without daylight saving. Example: +5:30 gives 330, so "GMT+5:"
        // then 330 % 60 = 30 gives "GMT+5:30"; -3:00 gives "GMT-3:" then 0, padded to "GMT-3:00".
        int offset = TimeZone.getDefault().getRawOffset() / (1000 * 60);
        tzid = "GMT";
        if (offset < 0) {
            offset = -offset;
            tzid += "-"+(offset/60)+":";
        }
        else {
            tzid += "+"+(offset/60)+":";
        }
        offset = offset % 60;
        if (offset < 10) tzid += "0";
        tzid += offset;

        // A load failure is only logged; the native methods below are then unlinked and throw when
        // called.
        try {
            Log.d("PhoneME", "Trying to load libjniphoneme.so");
            System.loadLibrary("jniphoneme");
        } catch (UnsatisfiedLinkError e) {
            Log.d("PhoneME", "Could not load libjniphoneme.so");
        }
    }

    // -----------------------------------------------------------
    // ------- Main entry point --------------------------------
    // -----------------------------------------------------------
    /*
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("PhoneME","FrameBufferActivity.onCreate");

        PhoneMECallbacks.init();

        instance = this;
        handler  = new Handler();
        datadir  = getApplicationInfo().dataDir;
        // Everything under dataDir/tmp is removed on each create, recursively through
        // deleteDirectory.
        deleteDirectory(new File(datadir+"/tmp"));

        // Setup the default exception handler.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(datadir,null));

        // Window features must be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Load the codeset for the key conversion
        KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);

        MOUSE_FD    = datadir+"/mouse_fd";
        KEYBOARD_FD = datadir+"/keyboard_fd";

        // Create a listener
        OnFrameBufferListener listener = new OnFrameBufferListener() {
            // A multiple-key event is treated as a key down with the same key code.
            public boolean onFrameBufferMultipleKeyEvent(KeyEvent event) {
                return onFrameBufferKeyDownEvent(event.getKeyCode(), event);
            }
            public boolean onFrameBufferMotionEvent(MotionEvent event) {
                boolean handled = true;
                // DOWN and MOVE send action 1 (pressed), UP sends 0; any other action, such as
                // cancel, is reported unhandled and nothing is written.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        int x = (int)event.getX();
                        int y = (int)event.getY();
                        mouseEvent(x,y,1);
                    } break;
                    case MotionEvent.ACTION_UP: {
                        int x = (int)event.getX();
                        int y = (int)event.getY();
                        mouseEvent(x,y,0);
                    } break;
                    default:    handled = false;    break;
                }
                return handled;
            }
            public boolean onFrameBufferKeyDownEvent(int keyCode, KeyEvent event) {
                // Back is consumed without writing anything to the keyboard fifo.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // No need to handle these keys.
                } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // Open the options
                    openOptionsMenu();
                    // Holding menu or search long enough to repeat also brings up the soft
                    // keyboard.
                    if (event.getRepeatCount() > 0) {
                        showSoftInput();
                    }
                } else {
                    // The meta state is updated, used to pick the character, then cleared of
                    // one-shot modifiers, in that order.
                    metaState = MetaKeyKeyListener.handleKeyDown(metaState, keyCode, event);
                    int unicodeChar = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(metaState));
                    metaState = MetaKeyKeyListener.adjustMetaAfterKeypress(metaState);
                    int c = unicodeChar;
                    // A dead accent that combines with the previous character sends a backspace
                    // first, so the already sent character is replaced by the composed one.
                    if ((c & KeyCharacterMap.COMBINING_ACCENT) != 0) {
                        c &= KeyCharacterMap.COMBINING_ACCENT_MASK;
                        int c2 = KeyEvent.getDeadChar(c, lastChar);
                        if (c2 != 0) {
                            c = c2;
                            keyboardEvent((char)8);
                        }
                    }
                    lastChar = unicodeChar;
                    // Scan codes from mapChar take precedence; the Unicode value is used only when
                    // the key has none.
                    char ch = mapChar(keyCode, event);
                    if (ch == 0) ch = (char)c;
                    if (ch != 0) {
                        // For a multiple-key event a backspace precedes the character, overwriting
                        // the last one sent.
                        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                            // Backspace
                            keyboardEvent((char)8);
                        }
                        // Case follows the shift key alone, so an uppercase 'A' typed without
                        // shift is sent as 'a'.
                        ch = event.isShiftPressed() ? Character.toUpperCase(ch) : Character.toLowerCase(ch);
                        keyboardEvent(ch);
                    }
                }
                return true;
            }
            public boolean onFrameBufferKeyUpEvent(int keyCode, KeyEvent event) {
                // Key up only updates the meta state; nothing is written to the keyboard fifo.
                metaState = MetaKeyKeyListener.handleKeyUp(metaState, keyCode, event);
                char ch = mapChar(keyCode, event);
                if (ch == 0) ch = (char)event.getUnicodeChar();
                if (ch != 0) {
                    ch = event.isShiftPressed() ? Character.toUpperCase(ch) : Character.toLowerCase(ch);
                }
                return true;
            }
        };

        // Create a layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,0);
        // Create the view and the layout parameters to embed the view into
        fbView = new FrameBufferView(this,listener);
        layout.addView(fbView, params);

        // Use the created layout as the main screen
        setContentView(layout);

        // The camera preview lies over the screen, hidden until the camera proxy shows it
        cameraView = new CameraView(this);
        cameraView.setVisibility(SurfaceView.INVISIBLE);
        addContentView(cameraView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Start the mouse and keyboard servers
        startInputServer();

        // If we have intent parameters, start the MIDlet
        Bundle  b = getIntent().getExtras();
        // Without extras no VM is started, but the input server and activity still run.
        if (b != null) {
            String jarFile = b.getString("jarFile");
            String jadFile = b.getString("jadFile");
            String midlet  = b.getString("mainClass");
            runMidlet(jadFile,jarFile,midlet);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Close kills the VM first, then finishes the activity.
            case R.id.close: 		Utilities.killVM();
                                    finish();
                                    break;
            case R.id.preferences:  startActivity(new Intent(getBaseContext(), Preferences.class));
                                    break;
            case R.id.keyboard: 	showSoftInput();
                                    break;
	        default: 				handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Defaults match those in onSharedPreferenceChanged: soft-input area on, bitmap fonts off.
        enableSIP = prefs.getBoolean("cbSIP",true);
        enableBitmapFonts = prefs.getBoolean("cbBitmapFonts",false);
        fbView.setBitmapFonts(enableBitmapFonts);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The view is paused and resumed together with the activity.
        fbView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        fbView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cleanUp also calls finish; calling it here during destroy just repeats that.
        cleanUp();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both flags are re-read whatever key changed.
        enableSIP = sharedPreferences.getBoolean("cbSIP",true);
        enableBitmapFonts = sharedPreferences.getBoolean("cbBitmapFonts",false);

        fbView.setBitmapFonts(enableBitmapFonts);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Callable from any thread; cleanUp is posted to the UI-thread handler.
     */
    public void notifyExit() {
        Runnable r = new Runnable() {
            public void run() {
                cleanUp();
            }
        };
        handler.post(r);
    }

    // -----------------------------------------------------------
    // ------- Instance getters --------------------------------
    // -----------------------------------------------------------
    public static FrameBufferActivity getInstance() {
        return instance;
    }
    public FrameBufferView getView() {
        return fbView;
    }
    CameraView getCameraView() {
        return cameraView;
    }
    public boolean isSafeCameraEnabled() {
        // Read from preferences on each call, so a change applies to the next camera use without a
        // restart.
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("cbSafeCamera", false);
    }
    public boolean isFlipCameraEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("cbFlipCamera", false);
    }

    protected Handler getHandler() {
        return handler;
    }

    protected String getDatadir() {
        return datadir;
    }

    /**
     * The view is updated and repainted because it depends on enableSIP.
     */
    protected void toggleSIP() {
        enableSIP = !enableSIP;
        fbView.updateView();
        fbView.repaintView();
    }

    public void showSoftInput() {
        long now = System.currentTimeMillis();
        InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.d("PhoneME","Show soft input (RELEASE="+Build.VERSION.RELEASE+", SDK="+Build.VERSION.SDK_INT+")");
        // On 2.3.3 the soft input is toggled instead, at most once every 250 ms.
        if (Build.VERSION.RELEASE.startsWith("2.3.3")) {
            // At most one toggle per 250 ms, so a second request within that window is ignored.
            if (now-250 > softInputLastShown) {
                softInputLastShown = now;
                m.toggleSoftInputFromWindow(fbView.getWindowToken(), 0, 0);
            }
        } else {
            m.showSoftInput(fbView, 0);
        }
    }

    // -----------------------------------------------------------
    // ------- Main stuff --------------------------------
    // -----------------------------------------------------------
    public boolean deleteDirectory(File file) {
        // Recurses into subdirectories and deletes files first, since a directory must be empty
        // before it can be deleted; returns only whether the top directory itself was deleted.
        if (file.exists()) {
            File[] files = file.listFiles();
            for (int i=0; i<files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return(file.delete());
    }

    /**
     * Synchronized like cleanUp; a fifo that still exists after delete is only logged.
     */
    private synchronized void cleanUpFifos() {
        File f = new File(MOUSE_FD);
        f.delete();
        if (f.exists()) Log.d("PhoneME", "FrameBufferActivity.cleanUpFifos: Could not delete fifo "+f);

        f = new File(KEYBOARD_FD);
        f.delete();
        if (f.exists()) Log.d("PhoneME", "FrameBufferActivity.cleanUpFifos: Could not delete fifo "+f);
    }

    /**
     * Synchronized with keyboardEvent, so a record is never cut off by closing the stream. Streams
     * close before the fifos are deleted and the VM is cleaned up; a close that throws is ignored
     * and leaves that field set.
     */
    protected synchronized void cleanUp() {
        // Close the pipes
        if (mouseOutputStream != null) {
            try {
                mouseOutputStream.close();
                mouseOutputStream = null;
            } catch (Exception e) {
            }
        }
        if (keyboardOutputStream != null) {
            try {
                keyboardOutputStream.close();
                keyboardOutputStream = null;
            } catch (Exception e) {
            }
        }

        // Clean up the fifo's
        cleanUpFifos();

        // Clean up CVM
        cleanUpCVM();

        // Close the Activity
        finish();
    }

    /**
     * Little-endian: 300 gives {44, 1, 0, 0}.
     */
    public final static byte[] intToByteArray(int value) {
        return new byte[] { (byte)value, (byte)(value >>> 8), (byte)(value >>> 16), (byte)(value >>> 24) };
    }
    public final static int byteArrayToInt(byte [] b) {
        // Inverse of intToByteArray; only b[3] is left unmasked, so the sign comes back: {-1, -1,
        // -1, -1} gives -1.
        return (b[3] << 24) + ((b[2] & 0xFF) << 16) + ((b[1] & 0xFF) << 8) + (b[0] & 0xFF);
    }
    public void mouseEvent(int x, int y, int action) {
        // If it is hit, show the soft input keyboard
        if (enableSIP && x > (fbView.getWidth()-50)/2 && x < (fbView.getWidth()+50)/2 && y > ((fbView.getHeight()-40))) {
            showSoftInput();
        } else {
            try {
                if (mouseOutputStream != null) {
                    // Each touch is a 12-byte record of x, y and action, each four little-endian
                    // bytes; a write failure tears the activity down through cleanUp.
                    mouseOutputStream.write(intToByteArray(x));
                    mouseOutputStream.write(intToByteArray(y));
                    mouseOutputStream.write(intToByteArray(action));
                    mouseOutputStream.flush();
                } else {
                    Log.d("PhoneME", "FrameBufferActivity.mouseEvent: Mouse output stream is null");
                }
            } catch (Exception e) {
                Log.d("PhoneME", "FrameBufferActivity.mouseEvent: Exception in mouseEvent(): "+e.getMessage());
                e.printStackTrace();
                cleanUp();
            }
        }
    }
    /**
     * Returns 0 for keys without a scan code, which makes callers fall back to the Unicode value;
     * DEL and CLEAR both map to 0x1b, ENTER and DPAD_CENTER both to 0x0d.
     */
    public char mapChar(int keyCode, KeyEvent event) {
        char scanCode = 0;
        Log.d("PhoneME","FrameBufferActivity.mapChar: keyEvent: "+event+", Unicode: "+event.getUnicodeChar());

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:     scanCode        = 0x01;
                                               break;
            case KeyEvent.KEYCODE_DPAD_DOWN:   scanCode        = 0x02;
                                               break;
            case KeyEvent.KEYCODE_DPAD_LEFT:   scanCode        = 0x03;
                                               break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:  scanCode        = 0x04;
                                               break;
            case KeyEvent.KEYCODE_SOFT_LEFT:   scanCode        = 0x05;
                                               break;
            case KeyEvent.KEYCODE_SOFT_RIGHT:  scanCode        = 0x06;
                                               break;
            case KeyEvent.KEYCODE_CLEAR:       scanCode        = 0x1b;
                                               break;
            case KeyEvent.KEYCODE_DEL:         scanCode        = 0x1b;
                                               break;
            case KeyEvent.KEYCODE_ENTER:       scanCode        = 0x0d;
                                               break;
            case KeyEvent.KEYCODE_DPAD_CENTER: scanCode        = 0x0d;
                                               break;
            case KeyEvent.KEYCODE_POWER:       scanCode        = 0x11;
                                               break;
            case KeyEvent.KEYCODE_STAR:        scanCode        = '*';
                                               break;
            case KeyEvent.KEYCODE_POUND:       scanCode        = '#';
                                               break;
        }
        return scanCode;
    }
    public synchronized void keyboardEvent(char ch) {
        try {
            if (keyboardOutputStream != null) {
                // Each character is a 6-byte record: low byte, high byte, 128, 0, low byte, high
                // byte (write keeps the low 8 bits). Example: U+20AC writes AC 20 80 00 AC 20.
                keyboardOutputStream.write(ch);
                keyboardOutputStream.write(ch/256);
                keyboardOutputStream.write(128);
                keyboardOutputStream.write(0);
                keyboardOutputStream.write(ch);
                keyboardOutputStream.write(ch/256);
                keyboardOutputStream.flush();
            } else {
                Log.d("PhoneME", "FrameBufferActivity.keyboardEvent: Keyboard output stream is null");
            }
        } catch (Exception e) {
            Log.d("PhoneME", "FrameBufferActivity.keyboardEvent: Exception in keyboardEvent(): "+e.getMessage());
            e.printStackTrace();
            // A failed write closes everything and finishes the activity.
            cleanUp();
        }
    }

    public void runMidlet(final String jadpath, final String suitepath, final String midletclass) {
        // The VM thread polls every 250 ms until the view is ready, then calls callCVM with the
        // paths, class and time zone; the field is cleared once callCVM returns.
        cvmThread = new Thread(new Runnable() {
            public void run() {
                while (!fbView.isReady()) {
                    try { Thread.sleep(250); } catch (InterruptedException ie) {};
                }
                callCVM(jadpath,suitepath,midletclass,tzid);
                cvmThread = null;
            }
        });
        cvmThread.start();

        // Watchdog: every 10 seconds it checks both fifos and, once either is gone, posts finish
        // to the UI thread and stops. cleanUpFifos deleting the fifos also ends it this way.
        new Thread(new Runnable() {
            public void run() {
                try {
                    File mouseFifo = new File(MOUSE_FD);
                    File keyboardFifo = new File(KEYBOARD_FD);
                    Runnable r;
                    while (true) {
                        Thread.sleep(10000);
                        if (!mouseFifo.exists()) {
                            Log.d("PhoneME", "FrameBufferActivity.runMidlet: Mouse handle disappeared. Cleaning up stale framebuffer.");
                            r = new Runnable() {
                                public void run() {
                                    finish();
                                }
                            };
                            handler.post(r);
                            break;
                        }
                        if (!keyboardFifo.exists()) {
                            Log.d("PhoneME", "FrameBufferActivity.runMidlet: Keyboard handle disappeared. Cleaning up stale framebuffer.");
                            r = new Runnable() {
                                public void run() {
                                    finish();
                                }
                            };
                            handler.post(r);
                            break;
                        }
                    }
                } catch (InterruptedException ie) {}
            }
        }).start();
    }

    public void runInputServer() {
        // Streams are reset so events are dropped until each fifo has been opened anew.
        mouseOutputStream    = null;
        keyboardOutputStream = null;

        try {
            File f = new File(MOUSE_FD);
            // Polls every 200 ms until the fifo exists, mouse first and then keyboard. Opening a
            // fifo for writing blocks until a reader has it open, so this must stay off the UI
            // thread. Until both streams are set, events are logged and dropped. A finished
            // activity stops waiting.
            while (!f.exists()) {
                if (isFinishing()) return;
                Thread.sleep(200);
            }
            // Opening for writing blocks until the reader opens the fifo; the mouse stream is set
            // before the keyboard fifo is awaited.
            FileOutputStream fOut = new FileOutputStream(f);
            mouseOutputStream = new BufferedOutputStream(fOut);

            f = new File(KEYBOARD_FD);
            while (!f.exists()) {
                if (isFinishing()) return;
                Thread.sleep(200);
            }
            fOut = new FileOutputStream(f);
            keyboardOutputStream = new BufferedOutputStream(fOut);

        } catch (Exception e) {
            Log.d("PhoneME", "FrameBufferActivity.runInputServer: Exception in runInputServer(): "+e.getMessage());
            e.printStackTrace();
            // Any failure while waiting or opening tears everything down through cleanUp.
            cleanUp();
        }
    }

    public void startInputServer() {
        // The blocking wait in runInputServer runs on a new thread so onCreate can return.
        new Thread(new Runnable() {
            public void run() {
                runInputServer();
            }
        }).start();
    }

    /**
     * Native entry that runs the VM; in the code shown it is called only from the VM thread
     * started by runMidlet.
     */
    public static native void callCVM(String jadPath, String suitePath, String midletClass, String tzID);
    /**
     * Native counterpart called from cleanUp after the fifos are deleted.
     */
    public static native void cleanUpCVM();
}
