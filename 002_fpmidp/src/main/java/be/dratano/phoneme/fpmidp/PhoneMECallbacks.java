/*
 * Provides the static bridge the PhoneME runtime uses to reach Android features. A fixed registry
 * maps Android class names to proxy objects, and invokeAndroid routes each string-array request to
 * the proxy named by its first element. finishProxies and exitAndroid handle shutdown.
 */
package be.dratano.phoneme.fpmidp;

import android.util.Log;

import java.util.HashMap;

public class PhoneMECallbacks {
    // Our classes implementing proxies
    private static HashMap<String,AbstractProxy> proxies = new HashMap<String,AbstractProxy>();

    static {
    	proxies.put("android.media.MediaPlayer", new MediaPlayerProxy());
    	proxies.put("android.location.LocationManager", new LocationManagerProxy());
    	proxies.put("android.hardware.Camera", new CameraProxy());
    }

	// Log the exit message and kill the VM
	public static void exitAndroid(String message) {
		Log.d("PhoneME", "PhoneMECallbacks.exitAndroid: '" + message + "'");
		Utilities.killVM();
	}
	
	// Return the Android class if it is known
	public static AbstractProxy getProxy(String androidClass) {
		return proxies.get(androidClass);
	}

	// Finalize proxies
	public static void finishProxies() {
		Log.d("PhoneME", "PhoneMECallbacks.finishProxies: Stop proxy server.");
		try {
			for (AbstractProxy proxy : proxies.values())
				proxy.finish();
		} catch (Exception e) {
			// Ignore any exception
		}
	}
	
	// Delegate the handling to the proxy of the class named in the first element.
	public static String[] invokeAndroid(String args[]) {
		// args[0] must name a registered class. The whole array, name included, is passed to the
		// proxy, and an unknown name returns null.
		AbstractProxy proxy = getProxy(args[0]);
		if (proxy != null) {
			return proxy.process(args);
		}
		return null;
	}
	
	public static native void init();
}
