package be.dratano.phoneme.fpmidp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alrotia.Criteria;
import com.alrotia.LocationException;
import com.alrotia.LocationProviderSimplified;
import com.alrotia.QualifiedCoordinates;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 14 and 2; Robolectric's LocationManager is the GPS. */
@RunWith(RobolectricTestRunner.class)
public class LocationProxyTest {
	private static final String LM = "android.location.LocationManager";
	private ActivityController<FrameBufferActivity> controller;
	private ShadowLocationManager gps;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(FrameBufferActivity.class).setup();
		gps = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** With no proxy given the call goes through the VM's bridge to the app's own proxy. */
	private static String[] call(AbstractProxy p, String method) {
		String[] args = {LM, method};
		return p == null ? PhoneMECallbacks.invokeAndroid(args) : p.process(args);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(120);
		l.setSpeed(2.5f);
		l.setBearing(90);
		l.setAccuracy(8);
		l.setTime(45296000L); // 12:34:56 UTC
		gps.simulateLocation(l);
		idle();
	}

	private int listeners() {
		return gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
	}

	@Test
	public void gpsFixBecomesNmeaSentenceAndLocation() {
		assertArrayEquals(new String[0], call(null, "initGpsProvider"));
		idle();
		assertEquals(1, listeners());
		fix(50.5, 4.25);
		assertEquals("$GPGGA,123456,5030.000,N,00415.000,E,1,,,,M,,,*3C\n", call(null, "getNmeaSentence")[0]);
		String[] loc = call(null, "getLocation");
		assertEquals("[true, 50.5, 4.25, 120.0, 2.5, 90.0, 8.0]", Arrays.toString(Arrays.copyOfRange(loc, 1, 8)));
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(loc[0])) < 5000);
		call(null, "finishGpsProvider");
		assertEquals(0, listeners());
	}

	@Test
	public void alrotiaProviderGetsFixThroughBridge() throws Exception {
		for (int i = 0; i < 7; i++) call(null, "getLocation"); // no valid fix left over
		LocationProviderSimplified provider = LocationProviderSimplified.getInstance(new Criteria());
		try {
			idle();
			assertEquals(1, listeners());
			try {
				provider.getLocation(1);
				fail("no fix yet");
			} catch (LocationException expected) {
			}
			fix(-33.5, 151.25);
			com.alrotia.Location location = provider.getLocation(5);
			QualifiedCoordinates c = location.getQualifiedCoordinates();
			assertTrue(location.isValid());
			assertEquals("-33.5 151.25 120.0 8.0", c.getLatitude() + " " + c.getLongitude() + " "
					+ c.getAltitude() + " " + c.getHorizontalAccuracy());
		} finally {
			provider.reset();
		}
		assertEquals(2, provider.getState());
		assertEquals(0, listeners());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (Arrays.toString(t.getStackTrace()).contains("AndroidLocationDaemon.run")) {
				t.join(3000);
				assertFalse(t.isAlive());
			}
		}
	}

	@Test
	public void southernWesternFixFormatting() {
		AbstractProxy proxy = new LocationManagerProxy();
		assertEquals("\n", call(proxy, "getNmeaSentence")[0]);
		call(proxy, "initGpsProvider");
		idle();
		fix(-3.1177083333333333, -43.0011);
		assertEquals("$GPGGA,123456,0307.062,S,04300.066,W,1,,,,M,,,*32\n", call(proxy, "getNmeaSentence")[0]);
		call(proxy, "finishGpsProvider");
	}

	@Test
	public void validityDropsOnSeventhPollWithoutFix() {
		AbstractProxy proxy = new LocationManagerProxy();
		assertEquals("false", call(proxy, "getLocation")[1]);
		call(proxy, "initGpsProvider");
		idle();
		for (int round = 0; round < 2; round++) {
			fix(1, 1);
			for (int i = 0; i < 6; i++) assertEquals("true", call(proxy, "getLocation")[1]);
			assertEquals("false", call(proxy, "getLocation")[1]);
		}
		call(proxy, "finishGpsProvider");
	}
}
