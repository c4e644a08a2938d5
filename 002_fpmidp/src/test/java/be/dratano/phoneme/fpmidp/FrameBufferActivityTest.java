/*
 * Robolectric tests drive FrameBufferActivity and FrameBufferView and observe them through the
 * PhoneME log tag, shadows and MidletScreen. records keeps only the logged "pointer" and "key"
 * messages, in order, which is the form input reaching the VM takes in the log. Tests that clear
 * enableSIP set it back to true, because that static field outlives a single test.
 */
package be.dratano.phoneme.fpmidp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FrameBufferActivityTest {

	@Test
	public void touchesAndKeysReachTheVm() throws Exception {
		ActivityController<FrameBufferActivity> screen = MidletScreen.start(new Intent().putExtra("mainClass", "game.Main"));
		FrameBufferActivity activity = screen.get();
		FrameBufferView view = activity.getView();
		assertTrue(MidletScreen.inputOpen());
		// Each touch is expected to log x, y and then 1 for down or 0 for up: "pointer 10 20 1"
		// here and "pointer 12 22 0" next.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
		key(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		key(view, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
		key(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		key(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
		// The keyboard's part: a dead acute accent key
		key(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APOSTROPHE) {
			public int getUnicodeChar(int metaState) {
				return KeyCharacterMap.COMBINING_ACCENT | '\u00B4';
			}
		});
		key(view, new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_B, 2));
		// This constructor makes an ACTION_MULTIPLE event with KEYCODE_UNKNOWN that carries the
		// characters "ç", expected in the log as 0x00e7.
		key(view, new KeyEvent(0, "\u00E7", 0, 0));
		assertTrue(MidletScreen.logged("key 0x00e7"));
		// The twelve records are in dispatch order, with each code as four hex digits: A gives
		// 0x0061, shifted A 0x0041 and DPAD_UP 0x0001.
		assertEquals(Arrays.asList("pointer 10 20 1", "pointer 12 22 0", "key 0x0061", "key 0x0041", "key 0x0001", "key 0x0065",
				"key 0x0008", "key 0x00e9", "key 0x0008", "key 0x0062", "key 0x0008", "key 0x00e7"), records());

		// A touch on the soft-keyboard strip shows the soft input instead
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() - 1, 0));
		assertTrue(shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());

		// The close item kills the process, which the shadow only records, and finishes the
		// activity; destroying it afterwards logs the input close and cleanUpCVM.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.close));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(activity.isFinishing());
		screen.destroy();
		assertTrue(MidletScreen.logged("input closed"));
		assertTrue(MidletScreen.logged("cleanUpCVM"));
		assertEquals(12, records().size());
	}

	private static void key(FrameBufferView view, KeyEvent event) {
		view.dispatchKeyEvent(event);
	}

	private static List<String> records() {
		return ShadowLog.getLogsForTag("PhoneME").stream().map(item -> item.msg)
				.filter(msg -> msg.startsWith("pointer") || msg.startsWith("key")).collect(Collectors.toList());
	}

	@Test
	public void notifyExitCleansUpOnTheUiThread() throws Exception {
		FrameBufferActivity activity = Robolectric.buildActivity(FrameBufferActivity.class).setup().get();
		// notifyExit runs on another thread and only posts its work, so the activity is not
		// finishing until the main looper is idled.
		Thread vm = new Thread(activity::notifyExit);
		vm.start();
		vm.join();
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(MidletScreen.logged("cleanUpCVM"));
	}

	@Test
	public void preferencesApplyOnStartAndOnChange() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The preference is stored before the activity starts, so startup must read it; changing
		// cbSIP afterwards must reach the static field while the activity runs.
		prefs.edit().putBoolean("cbBitmapFonts", true).commit();
		Robolectric.buildActivity(FrameBufferActivity.class).setup();
		assertTrue(FrameBufferActivity.enableBitmapFonts);
		prefs.edit().putBoolean("cbSIP", false).commit();
		assertFalse(FrameBufferActivity.enableSIP);
		FrameBufferActivity.enableSIP = true;
	}

	@Test
	public void inputRules() {
		FrameBufferActivity activity = Robolectric.buildActivity(FrameBufferActivity.class).setup().get();
		// Pairs of key code and expected mapChar result; KEYCODE_A expects 0, so letters fall
		// outside this mapping.
		int[][] keys = {{KeyEvent.KEYCODE_DPAD_UP, 1}, {KeyEvent.KEYCODE_DPAD_DOWN, 2}, {KeyEvent.KEYCODE_DPAD_LEFT, 3},
				{KeyEvent.KEYCODE_DPAD_RIGHT, 4}, {KeyEvent.KEYCODE_SOFT_LEFT, 5}, {KeyEvent.KEYCODE_SOFT_RIGHT, 6},
				{KeyEvent.KEYCODE_CLEAR, 0x1b}, {KeyEvent.KEYCODE_DEL, 0x1b}, {KeyEvent.KEYCODE_ENTER, 0x0d},
				{KeyEvent.KEYCODE_DPAD_CENTER, 0x0d}, {KeyEvent.KEYCODE_POWER, 0x11}, {KeyEvent.KEYCODE_STAR, '*'},
				{KeyEvent.KEYCODE_POUND, '#'}, {KeyEvent.KEYCODE_A, 0}};
		for (int[] key : keys) {
			assertEquals(key[1], activity.mapChar(key[0], new KeyEvent(KeyEvent.ACTION_DOWN, key[0])));
		}

		// The soft-keyboard strip: 50 wide, centred, over the bottom 40 pixels, only with cbSIP
		int w = activity.getView().getWidth(), h = activity.getView().getHeight();
		assertTrue(hitsStrip(activity, (w - 50) / 2 + 1, h - 39));
		assertTrue(hitsStrip(activity, (w + 50) / 2 - 1, h - 1));
		assertFalse(hitsStrip(activity, (w - 50) / 2, h - 1));
		assertFalse(hitsStrip(activity, (w + 50) / 2, h - 1));
		assertFalse(hitsStrip(activity, w / 2, h - 40));
		FrameBufferActivity.enableSIP = false;
		assertFalse(hitsStrip(activity, w / 2, h - 1));
		FrameBufferActivity.enableSIP = true;

		// -2 is 0xFFFFFFFE, so the expected bytes FE FF FF FF put the low byte first; converting
		// them back must give -2.
		assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, FrameBufferActivity.intToByteArray(-2));
		assertEquals(-2, FrameBufferActivity.byteArrayToInt(FrameBufferActivity.intToByteArray(-2)));
	}

	private static boolean hitsStrip(FrameBufferActivity activity, int x, int y) {
		ShadowLog.clear();
		// A press at (x, y) counts as a strip hit only if a "Show soft input" message is logged;
		// clearing the log first ties that message to this press.
		activity.mouseEvent(x, y, 1);
		return ShadowLog.getLogsForTag("PhoneME").stream().anyMatch(item -> item.msg.startsWith("Show soft input"));
	}

	@Test
	public void textCallbacksDrawAndMeasure() throws Exception {
		FrameBufferView view = MidletScreen.start(new Intent()).get().getView();
		Bitmap bitmap = view.getTextBitmap(40, 20);
		// A 30 by 10 request fits the 40 by 20 bitmap and gets the same bitmap back, while a width
		// of 50 yields a bitmap 50 wide.
		assertSame(bitmap, view.getTextBitmap(30, 10));
		assertEquals(50, view.getTextBitmap(50, 10).getWidth());

		view.drawChars(0x123456, bitmap, 0, FrameBufferView.STYLE_BOLD, 12, "Hi", 15);
		// The colour arrives without alpha and is drawn fully opaque: 0x123456 becomes 0xFF123456.
		assertText("Hi", 15, 0xFF123456, 12, Typeface.BOLD);

		short[] pixels = {0x1234, (short) 0xF800, 0x07E0, 0x001F, 0, -1};
		view.drawChars(0x00FF0000, pixels, 3, 2, 0, FrameBufferView.STYLE_BOLD | FrameBufferView.STYLE_ITALIC, 10, "A", 8);
		assertText("A", 8, 0xFFFF0000, 10, Typeface.BOLD_ITALIC);
		assertArrayEquals(new short[] {0x1234, (short) 0xF800, 0x07E0, 0x001F, 0, -1}, pixels);

		ShortBuffer buffer = ShortBuffer.wrap(pixels.clone());
		view.drawChars(0x0000FF, buffer, 3, 2, 0, FrameBufferView.STYLE_UNDERLINED, 9, "B", 7);
		// Underline alone leaves the typeface from the previous call, BOLD_ITALIC, in place, while
		// PLAIN below resets it to NORMAL.
		assertText("B", 7, 0xFF0000FF, 9, Typeface.BOLD_ITALIC);
		assertArrayEquals(pixels, buffer.array());
		buffer.rewind();
		view.drawChars(0x0000FF, buffer, 3, 2, 0, FrameBufferView.STYLE_PLAIN, 9, "C", 7);
		assertText("C", 7, 0xFF0000FF, 9, Typeface.NORMAL);

		int[] info = new int[3];
		view.getFontInfo(0, FrameBufferView.STYLE_ITALIC, 16, info);
		Paint paint = new Paint();
		paint.setTextSize(16);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// The expected values come from a plain Paint at size 16, so the italic style must not
		// change the ascent magnitude, descent or leading.
		assertArrayEquals(new int[] {Math.abs(metrics.ascent), metrics.descent, metrics.leading}, info);
		// Robolectric's text measure is the character count: only the first three count here.
		assertEquals(3, view.getCharsWidth(0, FrameBufferView.STYLE_BOLD, 12, "Hello", 3));
	}

	private static void assertText(String text, float y, int color, float size, int style) throws Exception {
		Field field = FrameBufferView.class.getDeclaredField("txtCanvas");
		field.setAccessible(true);
		// txtCanvas is private and static, hence reflection and a null receiver; the newest text
		// event is compared as one string so that a mismatch shows every field.
		ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) shadowOf((Canvas) field.get(null));
		ShadowCanvas.TextHistoryEvent e = canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1);
		assertEquals(text + " 0.0 " + y + " " + color + " " + size + " " + style, e.text + " " + e.x + " " + e.y + " "
				+ e.paint.getColor() + " " + e.paint.getTextSize() + " " + e.paint.getTypeface().getStyle());
	}

	@Test
	public void cameraPreviewAndKeyboardStripAreDrawnOverTheScreen() throws Exception {
		FrameBufferView view = MidletScreen.start(new Intent()).get().getView();
		String frame = "Bitmap (" + view.getWidth() + " x " + view.getHeight() + ")";
		String keyboard = "drawable/keyboard at (" + (view.getWidth() - 50) / 2 + "," + (view.getHeight() - 40) + ")";
		view.updateView(); // the VM's next frame, copied again from the shared buffer
		view.paintCameraPreview(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 5, 6);
		// The canvas description accumulates, so its tail shows the latest draws: the frame, then
		// the preview at (5,6), then the keyboard drawable at ((w-50)/2, h-40).
		assertTrue(drawn(), drawn().endsWith(frame + "\nBitmap (10 x 10) at (5,6)\nBitmap for resource:be.dratano.phoneme.fpmidp:" + keyboard));
		FrameBufferActivity.enableSIP = false;
		view.paintCameraPreview(null, 0, 0);
		FrameBufferActivity.enableSIP = true;
		// With enableSIP off and a null preview, the newest draw is the frame alone, right after
		// the keyboard from the earlier paint.
		assertTrue(drawn(), drawn().endsWith(keyboard + "\n" + frame));
	}

	private static String drawn() {
		return ((ShadowLegacyCanvas) shadowOf(MidletScreen.canvas)).getDescription();
	}
}
