/*
 * Exercises the proxies that answer the VM's calls, under Robolectric with a FrameBufferActivity
 * set up fresh for each test. call either sends an argument array (class name, operation,
 * arguments) through PhoneMECallbacks.invokeAndroid to the app's proxy, or goes straight to a
 * given proxy. A result is a string array, and null stands for an unknown class, operation, id or
 * source. snap runs a blocking snapshot call on its own thread while this thread plays the device,
 * confirming focus and delivering the JPEG. Location tests feed fixes through the shadow
 * LocationManager and idle the main looper so that the listeners run.
 */
package be.dratano.phoneme.fpmidp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.alrotia.Criteria;
import com.alrotia.LocationException;
import com.alrotia.LocationProviderSimplified;
import com.alrotia.QualifiedCoordinates;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * The VM bridge's proxies on Robolectric's devices. Its camera's pictures have no bytes (made
 * undecodable here, the proxy then fails before writing): the test focuses and delivers a JPEG.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxiesTest {
	/**
	 * Class names that the bridge routes calls by; TUNE is a media path registered in setUp.
	 */
	private static final String CAM = "android.hardware.Camera", LM = "android.location.LocationManager",
			MP = "android.media.MediaPlayer", TUNE = "/sdcard/tune.mp3";
	private ActivityController<FrameBufferActivity> controller;
	private ShadowLocationManager gps;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(FrameBufferActivity.class).setup();
		gps = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
		// TUNE gets a 5000 ms duration and no preparation delay, so create leaves it prepared and
		// getDuration answers 5000.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TUNE), new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	// With no proxy given the call goes through the VM's bridge to the app's own proxy
	private static String[] call(AbstractProxy p, String... args) {
		// args[0] is the class name and args[1] the operation.
		return p == null ? PhoneMECallbacks.invokeAndroid(args) : p.process(args);
	}

	private static String cam(AbstractProxy p, String... getters) {
		String values = "";
		// The first value of each getter's result is appended, so several getters give one
		// space-separated line such as '480 800 10 20'.
		for (String getter : getters) values += " " + call(p, CAM, getter)[0];
		return values.trim();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Camera camera() {
		// Null once the proxy has closed the camera.
		return controller.get().getCameraView().getCamera();
	}

	private String snap(String encoding) throws Exception {
		Camera camera = camera();
		// Decoding now rejects invalid data, so only the JPEG built next can be decoded.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ByteArrayOutputStream shot = new ByteArrayOutputStream();
		// A 640x480 JPEG at quality 90 is the picture delivered below.
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
		FutureTask<String[]> task = new FutureTask<>(() -> call(null, CAM, "getSnapshot", encoding));
		Thread thread = new Thread(task);
		thread.start();
		while (thread.getState() != Thread.State.TIMED_WAITING && !task.isDone()) Thread.sleep(5);
		// Focus is confirmed only if the proxy asked for it.
		if (shadowOf(camera).hasRequestedAutoFocus()) shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// Delivery repeats every 50 ms until the call returns, so a delivery that arrives before
		// the proxy is ready is not the only one.
		while (!task.isDone()) {
			camera.stopPreview(); // the device's part: taking the picture stops the preview
			((CameraProxy) PhoneMECallbacks.getProxy(CAM)).pictureCallback.onPictureTaken(shot.toByteArray(), camera);
			Thread.sleep(50);
		}
		return task.get()[0];
	}

	@Test
	public void cameraShowsAndTakesSnapshots() throws Exception {
		// setDisplaySize answers an empty array, not null; null is kept for unknown calls.
		assertArrayEquals(new String[0], call(null, CAM, "setDisplaySize", "480", "800"));
		call(null, CAM, "setDisplayLocation", "10", "20");
		assertEquals("480 800 10 20", cam(null, "getDisplayWidth", "getDisplayHeight", "getDisplayX", "getDisplayY"));
		call(null, CAM, "setVisible", "true");
		idle();
		Camera camera = camera();
		CameraView view = controller.get().getCameraView();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(View.VISIBLE, view.getVisibility());
		// The source size is the picture size chosen for this camera.
		assertEquals("640 480", cam(null, "getSourceWidth", "getSourceHeight"));

		String jpg = snap("width=480"); // JPEG at first
		assertTrue(shadowOf(camera).isPreviewing()); // ready for the next shot
		assertTrue(jpg, jpg.endsWith("/picture.jpg"));
		// Byte 1 of a JPEG file is 0xD8 from its FF D8 start marker; for a PNG file it is 'P' from
		// the signature.
		assertEquals((byte) 0xD8, Files.readAllBytes(Paths.get(jpg))[1]);
		Bitmap saved = BitmapFactory.decodeFile(jpg);
		// The 640x480 shot is saved as 480x640 for the 480x800 display.
		assertEquals("480x640", saved.getWidth() + "x" + saved.getHeight()); // turned for portrait
		// With two encodings the last one wins, so 'encoding=jpeg&encoding=png' gives PNG.
		String png = snap("encoding=jpeg&encoding=png");
		assertTrue(png, png.endsWith("/picture.png"));
		assertEquals('P', Files.readAllBytes(Paths.get(png))[1]);
		// A request without an encoding keeps the last format, here PNG, and reuses its file path.
		assertEquals(png, snap("width=480")); // the previous format stays
		assertEquals(jpg, snap("encoding=jpeg"));

		// JPEG is the only encoding listed for video snapshots.
		assertArrayEquals(new String[] {"encoding=jpeg"}, call(null, CAM, "getVideoSnapshotEncodings"));
		// An unknown operation gives null.
		assertNull(call(null, CAM, "zoom"));
		call(null, CAM, "stop");
		idle();
		assertFalse(shadowOf(camera).isPreviewing());
		assertEquals(View.INVISIBLE, view.getVisibility());
		// close releases the camera and drops it, so camera() returns null.
		call(null, CAM, "close");
		assertTrue(shadowOf(camera).isReleased());
		assertNull(camera());
		call(null, CAM, "setVisible", "true"); // the preview starts on the handler, after the surface went
		// The surface is destroyed before the looper runs the queued start, so no camera is opened
		// again.
		view.surfaceDestroyed(view.getHolder());
		idle();
		assertNull(camera());
	}

	// A fresh proxy's picture and preview sizes on the given display and size lists
	private String sizes(String w, String h, String pictures, String previews) {
		Camera.Parameters params = Camera.open().getParameters(); // shared with the proxy's camera
		params.set("picture-size-values", pictures);
		params.set("preview-size-values", previews);
		// This preset preview size is what stays in place when the proxy does not pick one, as the
		// cbSafeCamera case shows.
		params.set("preview-size", "640x480");
		// A fresh CameraProxy, not the app's own, so its choice is made on these lists.
		CameraProxy p = new CameraProxy();
		call(p, CAM, "setDisplaySize", w, h);
		call(p, CAM, "setVisible", "true");
		// Read back from the camera that this proxy opened.
		Camera.Size preview = camera().getParameters().getPreviewSize();
		String chosen = cam(p, "getSourceWidth", "getSourceHeight") + " " + preview.width + " " + preview.height;
		call(p, CAM, "close");
		return chosen;
	}

	@Test
	public void pictureAndPreviewSizeChoices() {
		// Portrait 480x800 gives picture 640x480 and preview 640x360. Landscape 800x480 gives
		// 1024x768 and 1920x1080, not the largest picture 2048x1536. With only small pictures it
		// gives 320x240 and preview 640x360, even though 800x480 is listed.
		assertEquals("640 480 640 360", sizes("480", "800", "2048x1536,640x480,320x240", "1280x720,640x360,320x240"));
		assertEquals("1024 768 1920 1080", sizes("800", "480", "1600x1200,1024x768,2048x1536", "1920x1080,1280x720"));
		assertEquals("320 240 640 360", sizes("800", "480", "176x144,320x240", "1280x720,320x240,640x360,800x480"));
		// With cbSafeCamera the picture is 640x480 and the preview stays at the preset 640x480,
		// which is not in the preview list.
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("cbSafeCamera", true).commit();
		assertEquals("640 480 640 480", sizes("800", "480", "320x240,640x480,800x600", "1280x720,320x240"));
	}

	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(120);
		l.setSpeed(2.5f);
		l.setBearing(90);
		l.setAccuracy(8);
		// 45296000 ms is 12 h 34 min 56 s after midnight, written as '123456' in the GGA sentence.
		l.setTime(45296000L); // 12:34:56 UTC
		gps.simulateLocation(l);
		idle();
	}

	private int listeners() {
		return gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
	}

	@Test
	public void gpsFixBecomesNmeaSentenceAndLocation() {
		assertArrayEquals(new String[0], call(null, LM, "initGpsProvider"));
		idle();
		assertEquals(1, listeners());
		fix(50.5, 4.25);
		// Latitude 50.5 becomes 50 degrees 30.000 minutes ('5030.000,N'), and longitude 4.25
		// becomes 4 degrees 15.000 minutes with three degree digits ('00415.000,E').
		assertEquals("$GPGGA,123456,5030.000,N,00415.000,E,1,,,,M,,,*3C\n", call(null, LM, "getNmeaSentence")[0]);
		String[] loc = call(null, LM, "getLocation");
		// Fields 1 to 7 are validity, latitude, longitude, altitude, speed, bearing and accuracy.
		assertEquals("[true, 50.5, 4.25, 120.0, 2.5, 90.0, 8.0]", Arrays.toString(Arrays.copyOfRange(loc, 1, 8)));
		// Field 0 is a millisecond time close to now, not the fix's own time.
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(loc[0])) < 5000);
		call(null, LM, "finishGpsProvider");
		assertEquals(0, listeners());
	}

	@Test
	public void alrotiaProviderGetsFixThroughBridge() throws Exception {
		// Each fix answers valid at most six times, so seven calls use up any fix left over from
		// an earlier test.
		for (int i = 0; i < 7; i++) call(null, LM, "getLocation"); // no valid fix left over
		LocationProviderSimplified provider = LocationProviderSimplified.getInstance(new Criteria());
		try {
			idle();
			assertEquals(1, listeners());
			try {
				// Before any fix, getLocation with a timeout of 1 throws LocationException.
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
		// After reset the provider reports state 2 and the GPS listener is gone. Its daemon
		// thread, found by its stack frame, must end within 3 s.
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
	public void southernWesternFixAndValidityCounter() {
		AbstractProxy proxy = new LocationManagerProxy();
		// A proxy with no fix answers an empty sentence, just the newline, and 'false'.
		assertEquals("\n", call(proxy, LM, "getNmeaSentence")[0]);
		assertEquals("false", call(proxy, LM, "getLocation")[1]);
		call(proxy, LM, "initGpsProvider");
		idle();
		// -3.1177083... is 3 degrees 7.0625 minutes, written '0307.062,S'; -43.0011 is 43 degrees
		// 0.066 minutes, written '04300.066,W'.
		fix(-3.1177083333333333, -43.0011);
		assertEquals("$GPGGA,123456,0307.062,S,04300.066,W,1,,,,M,,,*32\n", call(proxy, LM, "getNmeaSentence")[0]);
		// Six valid answers are followed by 'false', and a new fix restarts the count; this is
		// checked over two rounds.
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 6; i++) assertEquals("true", call(proxy, LM, "getLocation")[1]);
			assertEquals("false", call(proxy, LM, "getLocation")[1]);
			fix(1, 1);
		}
		call(proxy, LM, "finishGpsProvider");
	}

	private static MediaPlayer player(String id) {
		// Players sit in the proxy's objects map under the VM's string id.
		return (MediaPlayer) PhoneMECallbacks.getProxy(MP).objects.get(id);
	}

	@Test
	public void playerLifecycle() {
		// create answers an empty array and leaves the player prepared.
		assertArrayEquals(new String[0], call(null, MP, "create", "1", TUNE));
		ShadowMediaPlayer player = shadowOf(player("1"));
		assertEquals(State.PREPARED, player.getState());
		call(null, MP, "setLooping", "1", "true");
		call(null, MP, "start", "1");
		assertEquals(State.STARTED, player.getState());
		assertTrue(player("1").isLooping());
		assertEquals("5000", call(null, MP, "getDuration", "1")[0]);
		call(null, MP, "seekTo", "1", "1200");
		idle(); // the seek completes on the player's looper
		assertEquals("1200", call(null, MP, "getCurrentPosition", "1")[0]);
		call(null, MP, "pause", "1");
		assertEquals(State.PAUSED, player.getState());
		call(null, MP, "stop", "1");
		assertEquals(State.STOPPED, player.getState());
		// release answers an empty array, ends the player and removes its entry, so player('1')
		// returns null.
		assertArrayEquals(new String[0], call(null, MP, "release", "1"));
		assertEquals(State.END, player.getState());
		assertNull(player("1"));
	}

	@Test
	public void unknownOpIdSourceOrClassGivesNull() {
		call(null, MP, "create", "2", TUNE);
		// An unknown operation, an unknown id, a missing media file and an unknown class each give
		// null.
		assertNull(call(null, MP, "rewind", "2"));
		assertNull(call(null, MP, "start", "9"));
		assertNull(call(null, MP, "create", "3", "/sdcard/none.mp3"));
		assertNull(call(null, "android.hardware.Sensor", "start"));
		call(null, MP, "release", "2");
	}

	@Test
	public void finishProxiesFinishesEachProxy() {
		call(null, MP, "create", "a", TUNE);
		call(null, MP, "create", "b", TUNE);
		ShadowMediaPlayer a = shadowOf(player("a")), b = shadowOf(player("b"));
		call(null, LM, "initGpsProvider");
		// setVisible with false still opens the camera, which finishProxies then has to release.
		call(null, CAM, "setVisible", "false");
		idle();
		assertEquals(1, listeners());
		Camera camera = camera();

		// finishProxies ends every player, empties the id map, removes the GPS listener and
		// releases the camera.
		PhoneMECallbacks.finishProxies();
		assertEquals(State.END, a.getState());
		assertEquals(State.END, b.getState());
		assertTrue(PhoneMECallbacks.getProxy(MP).objects.isEmpty());
		assertEquals(0, listeners());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(camera());
	}
}
