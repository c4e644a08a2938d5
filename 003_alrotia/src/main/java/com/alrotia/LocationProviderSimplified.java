/*
 * Backends push fixes through updateLocation, whose notifyAll wakes a thread blocked in
 * getLocation. Both synchronize on the same provider object, so wait releases the lock the backend
 * needs.
 */
package com.alrotia;

// Base of the location providers: keeps the newest location and the state,
// and lets a caller wait for a valid location.

public abstract class LocationProviderSimplified {

    private Location lastLocation = null;
    private int state = 1; // 1 available, 2 temporarily unavailable

    /**
     * Always returns a new Android provider; the criteria are passed on.
     */
    public static LocationProviderSimplified getInstance(Criteria criteria) throws LocationException {
	return new LocationProviderAndroid(criteria);
    }

    protected abstract void startBackend() throws LocationException;

    protected abstract void stopBackend();

    protected synchronized void updateLocation(Location location) {
	lastLocation = location;
	notifyAll();
    }

    protected synchronized void updateState(int newState) {
	state = newState;
    }

    public synchronized int getState() {
	return state;
    }

    // Waits up to timeout seconds for a valid location.
    public synchronized Location getLocation(int timeout) throws LocationException {
	// Runs on every call, while holding the provider's lock.
	startBackend();
	// The timeout is in seconds: 30 gives an end 30000 ms from now. The long multiplier keeps
	// large timeouts from overflowing int.
	long end = System.currentTimeMillis() + timeout * 1000L;
	long left;
	// Rechecked after each wake-up, because a notify may bring an invalid fix or none.
	while (lastLocation == null || !lastLocation.isValid()) {
	    left = end - System.currentTimeMillis();
	    // With a timeout of zero or less, a missing or invalid fix fails at once.
	    if (left <= 0)
		throw new LocationException("No valid location within " + timeout + " s");
	    try { wait(left); } catch (InterruptedException ex) {
		throw new LocationException("Interrupted");
	    }
	}
	return lastLocation;
    }

    public void reset() {
	stopBackend();
    }
}
