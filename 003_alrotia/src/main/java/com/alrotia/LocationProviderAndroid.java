/*
 * Supplies locations through a native Android location bridge polled by one background thread.
 * startBackend creates the shared daemon, whose constructor asks the bridge to start the GPS
 * provider. The daemon then fetches a reading, parses it into a Location, hands it to
 * updateLocation and sleeps, repeating until ended. stopBackend ends the daemon, which sets state
 * 2 and asks the bridge to finish the provider.
 */
package com.alrotia;

import java.util.Vector;

// LocationProvider for Android.
// Utilizes the Android Location API.

public class LocationProviderAndroid extends LocationProviderSimplified {

    /**
     * Static, so all providers share one daemon; null means no polling thread has been started
     * since the last stop.
     */
    private static volatile AndroidLocationDaemon daemon = null;

    /**
     * Takes a class name and an action name; for getLocation the result is read as eight strings
     * in a fixed order.
     */
    private static native String[] androidLocationManager(String[] args);

    LocationProviderAndroid(Criteria criteria) throws LocationException {
	startBackend();
    }

    protected void startBackend() throws LocationException {
	// A second provider reuses the running daemon rather than starting another thread.
	if (daemon != null)
	    return;

	// daemon thread to collect locations at a maximum rate
	// of once a second
	daemon = new AndroidLocationDaemon(1000);
	(new Thread(daemon)).start();
    }

    protected void stopBackend() {
	if (daemon == null)
	    return;

	daemon.end();
	// end() only sets a flag, so the old thread may finish one more pass after this; clearing lets
	// a later start create a fresh daemon.
	daemon = null;
    }


    class AndroidLocationDaemon implements Runnable {
	/**
	 * Volatile so the polling thread sees end() called from another thread.
	 */
	private volatile boolean end = false;
	private final long interval;
        
	AndroidLocationDaemon(long interval) {
	    super();
	    this.interval = interval;
	    androidLocationManager(new String[] { 
		"android.location.LocationManager", "initGpsProvider" });
	}
        
	public void end() {
	    end = true;
	    updateState(2);
	    androidLocationManager(new String[] { 
		"android.location.LocationManager", "finishGpsProvider" });
	}
	    
	public void run() {
	    while (!end) {
		updateLocation(getAndroidLocation());
		// Interrupts are swallowed; only the end flag stops the loop.
		try { Thread.sleep(interval); } catch (InterruptedException ex) {}
	    }
	}
        
	/**
	 * Consecutive delimiters yield no empty tokens: "a,,b" with "," gives ["a","b"].
	 */
	public String [] split(String source, String delims) {
	    StringBuffer curToken = new StringBuffer();
	    Vector tokens = new Vector();
	    char[] chars = source.toCharArray();
            
	    for (int i = 0; i < chars.length; i++) {
		if (delims.indexOf(chars[i]) != -1) {
		    if (curToken.length() > 0) {
			tokens.addElement(curToken.toString());
			curToken.setLength(0);
		    }
		}
		else {
		    curToken.append(chars[i]);
		}
	    }
            
	    if (curToken.length() > 0)
		tokens.addElement(curToken.toString());
            
	    String[] result = new String[tokens.size()];
	    for (int j = 0; j < result.length; j++)
		result[j] = (String) tokens.elementAt(j);
            
	    return result;
	}
        
        
        
	private synchronized Location getAndroidLocation() {
	    long timestamp = 1;
	    int validity = 1;
	    float course = 0.0f;
	    float speed = 0.0f;
	    float accuracy = 0.0f;
	    double latitude = 0.0;
	    double longitude = 0.0;
	    float altitude = 0.0f;

	    String[] parts = androidLocationManager(new String[] { 
		"android.location.LocationManager", 
		"getLocation" });

	    // Order is timestamp, validity, latitude, longitude, altitude, speed, course, accuracy; a
	    // malformed number throws out of run and stops polling.
	    timestamp = Long.parseLong(parts[0]);
	    validity = Boolean.valueOf(parts[1]).booleanValue() ? 1 : 0;
	    latitude = Double.parseDouble(parts[2]);
	    longitude = Double.parseDouble(parts[3]);
	    altitude = Float.parseFloat(parts[4]);
	    speed = Float.parseFloat(parts[5]);
	    course = Float.parseFloat(parts[6]);
	    accuracy = Float.parseFloat(parts[7]);
            
	    System.gc();
            
	    Location l = new Location();
	    l.timestamp = timestamp;
	    l.valid = validity == 1;
            
	    // The one accuracy value fills both of the last two arguments.
	    QualifiedCoordinates qc = 
		new QualifiedCoordinates(latitude, longitude, 
					 altitude, accuracy, accuracy);
	    l.qualifiedCoordinates = qc;
	    l.setSpeed(speed);
	    l.setCourse(course);
            
	    return l;
	}




    }
}
