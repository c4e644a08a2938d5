package be.dratano.phoneme.fpmidp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Job 16 on Robolectric's MediaPlayer, and PhoneMECallbacks.finishProxies (job 13). */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerProxyTest {
	private static final String MP = "android.media.MediaPlayer", TUNE = "/sdcard/tune.mp3";
	private ActivityController<FrameBufferActivity> controller;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(FrameBufferActivity.class).setup();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TUNE), new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static String[] media(String... args) {
		return PhoneMECallbacks.invokeAndroid(args);
	}

	private static MediaPlayer player(String id) {
		return (MediaPlayer) PhoneMECallbacks.getProxy(MP).objects.get(id);
	}

	@Test
	public void playerLifecycle() {
		assertArrayEquals(new String[0], media(MP, "create", "1", TUNE));
		ShadowMediaPlayer player = shadowOf(player("1"));
		assertEquals(State.PREPARED, player.getState());
		media(MP, "setLooping", "1", "true");
		media(MP, "start", "1");
		assertEquals(State.STARTED, player.getState());
		assertTrue(player("1").isLooping());
		assertEquals("5000", media(MP, "getDuration", "1")[0]);
		media(MP, "seekTo", "1", "1200");
		shadowOf(Looper.getMainLooper()).idle(); // the seek completes on the player's looper
		assertEquals("1200", media(MP, "getCurrentPosition", "1")[0]);
		media(MP, "pause", "1");
		assertEquals(State.PAUSED, player.getState());
		media(MP, "stop", "1");
		assertEquals(State.STOPPED, player.getState());
		assertArrayEquals(new String[0], media(MP, "release", "1"));
		assertEquals(State.END, player.getState());
		assertNull(player("1"));
	}

	@Test
	public void unknownOpIdSourceOrClassGivesNull() {
		media(MP, "create", "2", TUNE);
		assertNull(media(MP, "rewind", "2"));
		assertNull(media(MP, "start", "9"));
		assertNull(media(MP, "create", "3", "/sdcard/none.mp3"));
		assertNull(media("android.hardware.Sensor", "start"));
		media(MP, "release", "2");
	}

	@Test
	public void finishProxiesFinishesEachProxy() {
		media(MP, "create", "a", TUNE);
		media(MP, "create", "b", TUNE);
		ShadowMediaPlayer a = shadowOf(player("a")), b = shadowOf(player("b"));
		media("android.location.LocationManager", "initGpsProvider");
		media("android.hardware.Camera", "setVisible", "false");
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager lm = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		Camera camera = controller.get().getCameraView().getCamera();

		PhoneMECallbacks.finishProxies();
		assertEquals(State.END, a.getState());
		assertEquals(State.END, b.getState());
		assertTrue(PhoneMECallbacks.getProxy(MP).objects.isEmpty());
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(controller.get().getCameraView().getCamera());
	}
}
