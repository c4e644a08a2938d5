/*
 * Callbacks receiving a frame buffer's key-down, key-up, multiple-key and touch events, each
 * returning a boolean result.
 */
package be.dratano.phoneme.fpmidp;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface OnFrameBufferListener {
    boolean onFrameBufferMultipleKeyEvent(KeyEvent event);
	boolean onFrameBufferKeyDownEvent(int keyCode, KeyEvent event);
	boolean onFrameBufferKeyUpEvent(int keyCode, KeyEvent event);
	boolean onFrameBufferMotionEvent(MotionEvent event);
}
