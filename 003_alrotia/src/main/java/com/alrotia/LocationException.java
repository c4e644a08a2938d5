/*
 * Signals that no usable location was obtained, carrying a message.
 */
package com.alrotia;

public class LocationException extends Exception {

    public LocationException(String message) {
	super(message);
    }
}
