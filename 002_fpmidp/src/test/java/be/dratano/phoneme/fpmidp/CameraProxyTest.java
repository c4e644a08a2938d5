package be.dratano.phoneme.fpmidp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Job 15 on Robolectric's camera. Its takePicture hands over no bytes, which the test makes
 * undecodable (as on a device; the proxy then fails before writing, the display being portrait),
 * and does the device's part: it focuses when asked and delivers a 640x480 JPEG.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraProxyTest {
	private static final String CAM = "android.hardware.Camera";
	private ActivityController<FrameBufferActivity> controller;
	private CameraView view;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(FrameBufferActivity.class).setup();
		view = controller.get().getCameraView();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	/** With no proxy given the call goes through the VM's bridge to the app's own proxy. */
	private static String[] cam(CameraProxy p, String... a) {
		String[] args = new String[a.length + 1];
		args[0] = CAM;
		System.arraycopy(a, 0, args, 1, a.length);
		return p == null ? PhoneMECallbacks.invokeAndroid(args) : p.process(args);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String snap(CameraProxy p, String encoding) throws Exception {
		Camera camera = view.getCamera();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ByteArrayOutputStream shot = new ByteArrayOutputStream();
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
		FutureTask<String[]> task = new FutureTask<>(() -> cam(p, "getSnapshot", encoding));
		Thread thread = new Thread(task);
		thread.start();
		while (thread.getState() != Thread.State.TIMED_WAITING && !task.isDone()) Thread.sleep(5);
		if (shadowOf(camera).hasRequestedAutoFocus()) shadowOf(camera).invokeAutoFocusCallback(true, camera);
		while (!task.isDone()) {
			(p == null ? (CameraProxy) PhoneMECallbacks.getProxy(CAM) : p).pictureCallback.onPictureTaken(shot.toByteArray(), camera);
			Thread.sleep(50);
		}
		return task.get()[0];
	}

	@Test
	public void cameraShowsAndTakesSnapshots() throws Exception {
		assertArrayEquals(new String[0], cam(null, "setDisplaySize", "480", "800"));
		cam(null, "setDisplayLocation", "10", "20");
		assertEquals("480 800 10 20", cam(null, "getDisplayWidth")[0] + " " + cam(null, "getDisplayHeight")[0] + " "
				+ cam(null, "getDisplayX")[0] + " " + cam(null, "getDisplayY")[0]);
		cam(null, "setVisible", "true");
		idle();
		Camera camera = view.getCamera();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("640x480", cam(null, "getSourceWidth")[0] + "x" + cam(null, "getSourceHeight")[0]);

		String jpg = snap(null, "encoding=jpeg");
		assertTrue(jpg, jpg.endsWith("/picture.jpg"));
		assertEquals((byte) 0xD8, Files.readAllBytes(Paths.get(jpg))[1]);
		Bitmap saved = BitmapFactory.decodeFile(jpg);
		assertEquals("480x640", saved.getWidth() + "x" + saved.getHeight()); // turned for portrait
		String png = snap(null, "encoding=png");
		assertTrue(png, png.endsWith("/picture.png"));
		assertEquals('P', Files.readAllBytes(Paths.get(png))[1]);

		assertArrayEquals(new String[] {"encoding=jpeg"}, cam(null, "getVideoSnapshotEncodings"));
		assertNull(cam(null, "zoom"));
		cam(null, "stop");
		idle();
		assertFalse(shadowOf(camera).isPreviewing());
		assertEquals(View.INVISIBLE, view.getVisibility());
		cam(null, "close");
		assertTrue(shadowOf(camera).isReleased());
		assertNull(view.getCamera());
	}

	/** Opens a fresh proxy's camera on the given display and size lists: "picture preview". */
	private String sizes(String w, String h, String pictures, String previews) {
		Camera.Parameters params = Camera.open().getParameters(); // shared with the proxy's camera
		params.set("picture-size-values", pictures);
		params.set("preview-size-values", previews);
		params.set("preview-size", "640x480");
		CameraProxy p = new CameraProxy();
		cam(p, "setDisplaySize", w, h);
		cam(p, "setVisible", "true");
		Camera.Size preview = view.getCamera().getParameters().getPreviewSize();
		String chosen = cam(p, "getSourceWidth")[0] + "x" + cam(p, "getSourceHeight")[0] + " " + preview.width + "x" + preview.height;
		cam(p, "close");
		return chosen;
	}

	@Test
	public void pictureAndPreviewSizeChoices() {
		assertEquals("640x480 640x360", sizes("480", "800", "2048x1536,640x480,320x240", "1280x720,640x360,320x240"));
		assertEquals("1024x768 1920x1080", sizes("800", "480", "1600x1200,1024x768,2048x1536", "1920x1080,1280x720"));
		assertEquals("320x240 640x360", sizes("800", "480", "176x144,320x240", "1280x720,320x240,640x360,800x480"));
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("cbSafeCamera", true).commit();
		assertEquals("640x480 640x480", sizes("800", "480", "320x240,640x480,800x600", "1280x720,320x240"));
	}

	@Test
	public void snapshotEncodingChoice() throws Exception {
		CameraProxy p = new CameraProxy();
		cam(p, "setDisplaySize", "480", "800");
		cam(p, "setVisible", "true");
		assertTrue(snap(p, "width=320").endsWith(".jpg"));
		assertTrue(snap(p, "encoding=jpeg&encoding=png").endsWith(".png"));
		assertTrue(snap(p, "width=320").endsWith(".png"));
		cam(p, "close");
	}
}
