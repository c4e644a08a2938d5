package be.dratano.phoneme.fpmidp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

/**
 * Answers string-encoded calls where args[1] names the method.
 */
class LocationManagerProxy extends AbstractProxy {
	
	/**
	 * Returns just a newline until the first fix arrives.
	 */
	private String nmeaSentence = "\n";
	private int noOfFixes = 0;
	private int noSignal = 0;
	private long timestamp = System.currentTimeMillis();
	private boolean valid = false;
	private double latitude = 0.0d;
	private double longitude = 0.0d;
	private double altitude = 0.0d;
	private float speed = 0.0f;
	private float bearing = 0.0f;
	private float accuracy = 0.0f;
	
	private Handler handler;
	private LocationManager lm;
	private LocationListener ll;
	private Runnable registration;
	
	/**
	 * The caller passes a non-negative value. For example, 4.5 becomes "04" + "30" + "." + "000",
	 * giving "0430.000".
	 */
	private String formatLatitudeCoordinate(double x) {
		
		// latitude is formatted with two characters before the minutes
		String buffer = "";	
		if (x < 10.0) {
			buffer = "0" + Integer.toString((int)x);
		}
		else {
			buffer = Integer.toString((int)x);
		}

		// add the fractional part in minutes, with two digits before the period
		double frac = (x - (int)x) * 60.0;
		int minutes = (int)frac;
		buffer += (minutes < 10 ? "0" : "") + Integer.toString(minutes);
		buffer += ".";

		frac = frac - (int)frac;
		frac *= 1000; // get three more decimal places

		int thousandths = (int)frac;
		buffer += (thousandths < 10 ? "00" : thousandths < 100 ? "0" : "") + Integer.toString(thousandths);
		return buffer;
	}
	
	/**
	 * The caller passes a non-negative value. For example, 4.75 becomes "004" + "45" + "." +
	 * "000", giving "00445.000".
	 */
	private String formatLongitudeCoordinate(double x) {

		String buffer = "";
		
		// longitude is formatted with three characters before the minutes
		if (x < 10.0) {
			buffer = "00" + Integer.toString((int)x);
		}
		else if (x < 100.0) {
			buffer = "0" + Integer.toString((int)x);
		}
		else {
			buffer = Integer.toString((int)x);
		}
		
		// add the fractional part in minutes, with two digits before the period
		double frac = (x - (int)x) * 60.0;
		int minutes = (int)frac;
		buffer += (minutes < 10 ? "0" : "") + Integer.toString(minutes);
		buffer += ".";

		frac = frac - (int)frac;
		frac *= 1000; // get three more decimal places

		int thousandths = (int)frac;
		buffer += (thousandths < 10 ? "00" : thousandths < 100 ? "0" : "") + Integer.toString(thousandths);
		return buffer;		
	}
	
	/**
	 * The loop skips '$' and stops at the first '*'. The result is two hex digits. For example,
	 * "$A*" gives "41".
	 */
	private String computeCheckSum(String sentence) {
		int checksum = 0;
		
		for (int i = 0 ; i < sentence.length() ; i++) {
			char c = sentence.charAt(i);
			if (c == '$') {
				continue;
			}
			if (c == '*') {
				break;
			}
			
			// xor all characters between $ (start marker) and * (end marker)
			checksum ^= c;
		}
		
		return String.format("%02X", checksum);
	}
	
	protected void initGpsProvider() {

		handler = FrameBufferActivity.getInstance().getHandler();
		
		// requestLocationUpdates without a Looper argument needs a Looper thread, so registration
		// is posted to the activity's handler.
		registration = new Runnable() {

			public void run() {
		
				lm = (LocationManager)FrameBufferActivity.getInstance().getSystemService(Context.LOCATION_SERVICE);
				
				ll = new LocationListener() {

					public void onProviderDisabled(String name) {
					}

					public void onProviderEnabled(String name) {
					}

					public void onStatusChanged(String name, int status, Bundle bundle) {
					}
				
					public void onLocationChanged(Location location) {
						synchronized (LocationManagerProxy.this) {
							// GGA - Global Positioning System Fix Data
							// $--GGA,hhmmss.ss,ddmm.mmmm,a,dddmm.mmmm,a,x,xx,x.x,x.x,M,x.x,M,x.x,xxxx*hh
							// time, latitude, N/S, longitude, E/W, quality indicator (1 = GPS fix),
							// followed by empty satellite, precision and height fields and the checksum
						
							noOfFixes++;
							valid = true;
							noSignal = 0;
						
							timestamp = location.getTime();
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							altitude = location.getAltitude();
							speed = location.getSpeed();
							bearing = location.getBearing();
							accuracy = location.getAccuracy();
						
							Time date = new Time("");
							date.set(timestamp);
							String buffer = "$GPGGA," + date.format("%H%M%S");
						
							if (latitude >= 0) {
								buffer += "," + formatLatitudeCoordinate(latitude) + ",N";
							}
							else {
								buffer += "," + formatLatitudeCoordinate(-latitude) + ",S";
							}
						
							if (longitude >= 0) {
								buffer += "," + formatLongitudeCoordinate(longitude) + ",E";
							}
							else {
								buffer += "," + formatLongitudeCoordinate(-longitude) + ",W";
							}
						
							// Fix quality is always 1, and the remaining fields stay empty except the
							// M units.
							buffer += ",1,,,,M,,,";
						
							String stub = buffer + "*";
							// The stub ends in '*', which ends the checksum loop.
							String csum = computeCheckSum(stub);
						
							buffer = stub + csum + "\n";
							nmeaSentence = buffer;
						}
					}
				};
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);
			}
		};
		handler.post(registration);
	}
	
	protected void finishGpsProvider() {
		// A registration that has not run yet is dropped; lm stays null then.
		if (handler != null) {
			handler.removeCallbacks(registration);
		}
		if (lm != null) {
			lm.removeUpdates(ll);
		}
	}
	
	@Override
	public synchronized String[] process(String[] args) {
		
		try {
			String method = args[1];
			Log.d("PhoneME", "LocationManagerProxy.process: method call: '" + method + "'");
			if (method.equals("initGpsProvider")) {
				initGpsProvider();
				return new String[]{};
			}
			if (method.equals("finishGpsProvider")) {
				finishGpsProvider();
				return new String[]{};
			}
			if (method.equals("getNmeaSentence")) {
				return new String[]{nmeaSentence};
			}
			if (method.equals("getLocation")) {
				
				// Each fix resets the counter. On the seventh poll with no fix in between, valid
				// becomes false.
				if (noSignal > 5) {
					valid = false;
				}
				else 
					noSignal++;
				
				// This returns the poll time, not the time of the last fix.
				timestamp = System.currentTimeMillis();
				return new String[]{
						timestamp+"",
						valid+"",
						latitude+"",
						longitude+"",
						altitude+"",
						speed+"",
						bearing+"",
						accuracy+""
						};
			}
		}
		catch(Exception x) {
			Log.d("PhoneME", "LocationManagerProxy.process: Exception in LocationManagerProxy: " + x.getMessage());
			x.printStackTrace();
		}	
		// Unknown methods and exceptions yield null, while init and finish return an empty array.
		return null;
	}

	@Override
	public void finish() {
		finishGpsProvider();
	}
}
