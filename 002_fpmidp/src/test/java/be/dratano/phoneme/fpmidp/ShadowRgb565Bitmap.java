/*
 * Converts between packed RGB_565 shorts and the bitmap's ARGB ints when a ShortBuffer is passed;
 * any other buffer goes to the legacy shadow unchanged.
 */
package be.dratano.phoneme.fpmidp;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The host's part: the app copies RGB_565 pixels through ShortBuffers, which Robolectric's legacy
 * Bitmap lacks. A copy moves the buffer's position on. Registered in robolectric.properties.
 */
@Implements(Bitmap.class)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {

	@Implementation
	protected void copyPixelsFromBuffer(Buffer src) {
		if (!(src instanceof ShortBuffer)) {
			super.copyPixelsFromBuffer(src);
			return;
		}
		int[] colors = new int[realBitmap.getWidth() * realBitmap.getHeight()];
		for (int i = 0; i < colors.length; i++) {
			int p = ((ShortBuffer) src).get();
			// Each 5- or 6-bit field moves to the top of its 8-bit channel, with zero low bits and
			// full alpha, so 0xFFFF gives 0xFFF8FCF8. The masks also drop the sign bits that get()
			// spreads into the int.
			colors[i] = 0xFF000000 | (p & 0xF800) << 8 | (p & 0x07E0) << 5 | (p & 0x001F) << 3;
		}
		realBitmap.setPixels(colors, 0, realBitmap.getWidth(), 0, 0, realBitmap.getWidth(), realBitmap.getHeight());
	}

	@Implementation
	protected void copyPixelsToBuffer(Buffer dst) {
		if (!(dst instanceof ShortBuffer)) {
			super.copyPixelsToBuffer(dst);
			return;
		}
		int[] colors = new int[realBitmap.getWidth() * realBitmap.getHeight()];
		realBitmap.getPixels(colors, 0, realBitmap.getWidth(), 0, 0, realBitmap.getWidth(), realBitmap.getHeight());
		// The shifts mirror those of copyPixelsFromBuffer, keeping only the top 5, 6 and 5 bits of
		// red, green and blue.
		for (int c : colors) {
			((ShortBuffer) dst).put((short) ((c >> 8 & 0xF800) | (c >> 5 & 0x07E0) | (c >> 3 & 0x001F)));
		}
	}
}
