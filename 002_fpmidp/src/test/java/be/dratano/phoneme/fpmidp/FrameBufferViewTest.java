package be.dratano.phoneme.fpmidp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.nio.ShortBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class FrameBufferViewTest {

	@Test
	public void textCallbacksDrawAndMeasure() throws Exception {
		FrameBufferView view = MidletScreen.start(new Intent()).get().getView();
		Bitmap bitmap = view.getTextBitmap(40, 20);
		assertSame(bitmap, view.getTextBitmap(30, 10));
		assertEquals(50, view.getTextBitmap(50, 10).getWidth());

		view.drawChars(0x123456, bitmap, 0, FrameBufferView.STYLE_BOLD, 12, "Hi", 15);
		assertText("Hi", 15, 0xFF123456, 12, Typeface.BOLD);

		short[] pixels = {0x1234, (short) 0xF800, 0x07E0, 0x001F, 0, -1};
		view.drawChars(0x00FF0000, pixels, 3, 2, 0, FrameBufferView.STYLE_BOLD | FrameBufferView.STYLE_ITALIC, 10, "A", 8);
		assertText("A", 8, 0xFFFF0000, 10, Typeface.BOLD_ITALIC);
		assertArrayEquals(new short[] {0x1234, (short) 0xF800, 0x07E0, 0x001F, 0, -1}, pixels);

		ShortBuffer buffer = ShortBuffer.wrap(pixels.clone());
		view.drawChars(0x0000FF, buffer, 3, 2, 0, FrameBufferView.STYLE_UNDERLINED, 9, "B", 7);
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
		assertArrayEquals(new int[] {Math.abs(metrics.ascent), metrics.descent, metrics.leading}, info);
		// Robolectric's text measure is the character count: only the first three count here.
		assertEquals(3, view.getCharsWidth(0, FrameBufferView.STYLE_BOLD, 12, "Hello", 3));
	}

	private static void assertText(String text, float y, int color, float size, int style) throws Exception {
		Field field = FrameBufferView.class.getDeclaredField("txtCanvas");
		field.setAccessible(true);
		ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) shadowOf((Canvas) field.get(null));
		ShadowCanvas.TextHistoryEvent event = canvas.getDrawnTextEvent(canvas.getTextHistoryCount() - 1);
		assertEquals(text, event.text);
		assertEquals(0, event.x, 0);
		assertEquals(y, event.y, 0);
		assertEquals(color, event.paint.getColor());
		assertEquals(size, event.paint.getTextSize(), 0);
		assertEquals(style, event.paint.getTypeface().getStyle());
	}

	@Test
	public void cameraPreviewAndKeyboardStripAreDrawnOverTheScreen() throws Exception {
		FrameBufferView view = MidletScreen.start(new Intent()).get().getView();
		String frame = "Bitmap (" + view.getWidth() + " x " + view.getHeight() + ")";
		String keyboard = "drawable/keyboard at (" + (view.getWidth() - 50) / 2 + "," + (view.getHeight() - 40) + ")";
		view.paintCameraPreview(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 5, 6);
		assertTrue(drawn(), drawn().endsWith(frame + "\nBitmap (10 x 10) at (5,6)\nBitmap for resource:be.dratano.phoneme.fpmidp:" + keyboard));
		FrameBufferActivity.enableSIP = false;
		view.paintCameraPreview(null, 0, 0);
		FrameBufferActivity.enableSIP = true;
		assertTrue(drawn(), drawn().endsWith(keyboard + "\n" + frame));
	}

	private static String drawn() {
		return ((ShadowLegacyCanvas) shadowOf(MidletScreen.canvas)).getDescription();
	}
}
