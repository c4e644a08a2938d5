/*
 * Connects a native frame buffer to an Android SurfaceView. Native code fills either a direct
 * short buffer or the bitmap itself, updateView turns that into an RGB_565 bitmap, and repaintView
 * posts it with an optional camera bitmap and keyboard image on top. The surface callbacks
 * allocate the bitmap and buffer, hand them to native code and clear fbCanvasReady while they do,
 * so drawing is skipped during the change. All state is static and shared through the last
 * constructed instance, and the class object is the lock between resizing and drawing. Text is
 * drawn and measured with one shared Paint, set per call from MIDP style bits, and touch and key
 * events go to the listener.
 */
package be.dratano.phoneme.fpmidp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

// View for drawing Frame Buffer images. This class takes care of the MIDP graphics primitives implementation
// using Android graphics primitives.
public class FrameBufferView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Called with true before and false after the bitmap and buffer are replaced in
	 * surfaceChanged.
	 */
	public native void setBusy(boolean b);
	
	public native void toRGB565(byte[] input, int offset, int width, int height, int orientation);
	
	public native boolean initFrameBufferView();
	
	public native int getNativeAPIVersion();
	
	/**
	 * initFrameBufferSize registers the first buffer from surfaceCreated, and resizeFrameBuffer
	 * registers each later one from surfaceChanged.
	 */
	public native boolean initFrameBufferSize(int dispWidth, int dispHeight, ShortBuffer bitmapBuffer, int maxTextSize);
	public native boolean resizeFrameBuffer(int newWidth, int newHeight, ShortBuffer bitmapBuffer);

	/**
	 * Used when the native API version is 8 or more to fill the bitmap directly; a false result
	 * makes updateView skip the repaint.
	 */
	public native static boolean renderFrame(Bitmap fbBitmap);

	public native void setBitmapFonts(boolean enable);
	
	public native static boolean copyToBuffer(Buffer bitmapBuffer);

	/**
	 * Style values are bits that may be ORed together. The typeface code tests only BOLD and
	 * ITALIC and treats 0 as plain, so a value such as 4 alone leaves the Paint's previous
	 * typeface in place.
	 */
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;
	
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_LARGE = 16;
	
	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	
	public static final int LEFT = 4;
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int RIGHT = 8;

	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;
	
	/**
	 * Overwritten by every constructor call, so it refers to the newest view.
	 */
	private static FrameBufferView instance;
	
	public static FrameBufferView getInstance() {
		return FrameBufferView.instance;
	}

	/**
	 * Read once in the constructor and used to choose between the two render paths in updateView.
	 */
	private static int apiVersion = 0;
	private static SurfaceHolder fbHolder = null;
	private static Bitmap fbBitmap = null;
	private static Paint fbPaint = null;
	private static OnFrameBufferListener fbListener = null;
	/**
	 * False from construction until surfaceCreated finishes, during surfaceChanged and after
	 * surfaceDestroyed; while false, updateView and repaintView do nothing.
	 */
	private static boolean fbCanvasReady = false;
	private static Bitmap fbKeyboard = null;
	/**
	 * Two bytes per RGB_565 pixel, so a 480x800 surface gives 768000 bytes, or 384000 shorts.
	 */
	private static ShortBuffer bitmapBuffer = null;
	/**
	 * Drawn over the frame at cameraX, cameraY while not null.
	 */
	private static Bitmap cameraBitmap = null;
	private static int cameraX = 0; 
	private static int cameraY = 0;
	
	/**
	 * Reused by getTextBitmap until a request exceeds txtW or txtH.
	 */
	private static Bitmap txtBitmap = null;
	private static Canvas txtCanvas = null;
	private static int txtW = 0;
	private static int txtH = 0;
	
	/**
	 * initFrameBufferView runs before getNativeAPIVersion is read. The holder callback is added
	 * here, so surfaceCreated can only follow construction.
	 */
	FrameBufferView(FrameBufferActivity context, OnFrameBufferListener fbl) {
		super(context);

		FrameBufferView.instance = this;
		
		// load the keyboard bitmap
		FrameBufferView.fbKeyboard = BitmapFactory.decodeResource(context.getResources(), R.drawable.keyboard);
		
		initFrameBufferView();
		FrameBufferView.fbListener = fbl;
				
		FrameBufferView.fbCanvasReady = false;
		FrameBufferView.fbHolder = getHolder();
		FrameBufferView.fbHolder.addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// create the Paint instance
		FrameBufferView.fbPaint = new Paint();
		FrameBufferView.fbPaint.setAntiAlias(true);
		FrameBufferView.fbPaint.setTextAlign(Paint.Align.LEFT);	
		
		FrameBufferView.apiVersion = getNativeAPIVersion();
	}
	
	public void onPause() {
		
	}
	
	public void onResume() {
	
	}
	
	/**
	 * Replaces the bitmap and buffer under the class lock, so updateView and repaintView never see
	 * a bitmap and buffer of different sizes.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		setBusy(true);
		
		FrameBufferView.fbCanvasReady = false;
		
		// The class, not the bitmap that is replaced here, is the lock that drawing shares.
		synchronized(FrameBufferView.class) {
			FrameBufferView.fbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			// width * 2 * height bytes viewed as shorts gives exactly one short per pixel of the
			// new bitmap.
			FrameBufferView.bitmapBuffer = ByteBuffer.allocateDirect(width * 2 * height).asShortBuffer();
			resizeFrameBuffer(width, height, bitmapBuffer);
			// Character code 21 is sent to the activity while the lock is still held, after native
			// code has the new buffer.
			FrameBufferActivity.getInstance().keyboardEvent((char)21);
		}

		FrameBufferView.fbCanvasReady = true;
		
		setBusy(false);
	}

	public void surfaceCreated(SurfaceHolder holder) {

		// Sized from the view, not from the width and height that surfaceChanged later receives.
		FrameBufferView.fbBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
		
		FrameBufferView.bitmapBuffer = ByteBuffer.allocateDirect(getWidth() * 2 * getHeight()).asShortBuffer();

		// drawChars draws through this canvas, so it needs surfaceCreated to have run first.
		FrameBufferView.txtCanvas = new Canvas();
		
		WindowManager wm = (WindowManager)FrameBufferActivity.getInstance().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// The square of the longer display side, so it fits either orientation. For example,
		// 480x800 gives 640000.
		int maxTextSize;
		if (display.getWidth() > display.getHeight()) {
			maxTextSize = display.getWidth() * display.getWidth();
		}
		else {
			maxTextSize = display.getHeight() * display.getHeight();
		}
		
		// The buffer is registered before the ready flag is set, so updateView cannot copy from a
		// buffer native code has not been given.
		initFrameBufferSize(getWidth(), getHeight(), FrameBufferView.bitmapBuffer, maxTextSize);
		FrameBufferView.fbCanvasReady = true;

		updateView();
	}
	
	public boolean isReady() {
		return FrameBufferView.fbCanvasReady;
	}
		
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		FrameBufferView.fbCanvasReady = false;	
	}
	
	/**
	 * Draws the frame first, then the camera bitmap, then the keyboard, so later layers cover
	 * earlier ones.
	 */
	public void repaintView() {
		
		// calling Canvas.drawBitmap() requires a locked canvas
		if (FrameBufferView.fbCanvasReady) {
			synchronized(FrameBufferView.class) {
				// The surface can become invalid between the ready check and taking the lock;
				// lockCanvas is only called while it is valid.
				if (FrameBufferView.fbHolder.getSurface().isValid()) {
					Canvas canvas = FrameBufferView.fbHolder.lockCanvas();
					canvas.drawBitmap(FrameBufferView.fbBitmap, 0, 0, null);
					if (cameraBitmap != null) {
						canvas.drawBitmap(cameraBitmap, cameraX, cameraY, null);
					}
					if (FrameBufferActivity.enableSIP) {
						// Centres the keyboard horizontally and aligns it to the bottom edge. For
						// example, a 480-wide view and a 400-wide image give x = 40.
						canvas.drawBitmap(FrameBufferView.fbKeyboard, (getWidth() - FrameBufferView.fbKeyboard.getWidth()) / 2, getHeight() - FrameBufferView.fbKeyboard.getHeight(), null);
					}
					FrameBufferView.fbHolder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
	
	public void paintCameraPreview(Bitmap bitmap, int x, int y) {
		
		// Keeps the bitmap by reference; passing null removes the overlay on the next repaint.
		cameraBitmap = bitmap;
		cameraX = x;
		cameraY = y;
		
		repaintView();	
	}

	/**
	 * Pulls the native frame into fbBitmap under the lock, then repaints outside it; repaintView
	 * takes the same lock again.
	 */
	public void updateView() {

		if (FrameBufferView.fbCanvasReady) {
			synchronized(FrameBufferView.class) {
				if (FrameBufferView.apiVersion >= 8) {
					if (!renderFrame(FrameBufferView.fbBitmap)) {
						return;
					}
				}
				else {
					// Each copy moves the buffer's position to its end, so every frame starts over.
					FrameBufferView.bitmapBuffer.rewind();
					FrameBufferView.fbBitmap.copyPixelsFromBuffer(bitmapBuffer);
				}
			}
			
			repaintView();
		}
	}

	//calling drawText() on a bitmap requires a mutable bitmap!!!
	public Bitmap getTextBitmap(int width, int height) {
		// Grows to the requested size when either side is too small, so the other side can shrink.
		// For example, a 100x20 cache asked for 50x30 becomes 50x30.
		if (width > txtW || height > txtH) {
			txtW = width;
			txtH = height;
			txtBitmap = Bitmap.createBitmap(txtW, txtH, Bitmap.Config.RGB_565);
		}
		return txtBitmap;
	}
	
	/**
	 * Draws onto the caller's bitmap at x 0, with anchor used as the baseline y. ORing 0xFF000000
	 * forces full alpha, so 0x00FF0000 becomes 0xFFFF0000.
	 */
	public synchronized void drawChars(int charArgb, Bitmap bitmap, int face, int style, int sizeAndFace, String text, int anchor) {		
		FrameBufferView.fbPaint.setTextSize(sizeAndFace);
		charArgb |= 0xFF000000; //SRC_OPAQUE
		FrameBufferView.fbPaint.setColor(charArgb);
				
		if (style == STYLE_PLAIN) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		else if (((style & STYLE_BOLD) != 0) && ((style & STYLE_ITALIC) != 0)) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		}
		else if ((style & STYLE_BOLD) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		else if ((style & STYLE_ITALIC) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		}

		txtCanvas.setBitmap(bitmap);
		txtCanvas.drawText(text, 0, anchor, FrameBufferView.fbPaint);				
	}
	
	/**
	 * x and y are the width and height of a temporary bitmap; pixels must hold at least x * y
	 * RGB_565 values. The text is drawn over them and written back into the array.
	 */
	public synchronized void drawChars(int charArgb, short[] pixels, int x, int y, int face, int style, int sizeAndFace, String text, int anchor) {
		
		FrameBufferView.fbPaint.setTextSize(sizeAndFace);
		charArgb |= 0xFF000000; //SRC_OPAQUE
		FrameBufferView.fbPaint.setColor(charArgb);
				
		if (style == STYLE_PLAIN) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		else if (((style & STYLE_BOLD) != 0) && ((style & STYLE_ITALIC) != 0)) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		}
		else if ((style & STYLE_BOLD) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		else if ((style & STYLE_ITALIC) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		}
		
	    ShortBuffer jbuffer = ShortBuffer.wrap(pixels);    					
		
		Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(jbuffer);
		txtCanvas.setBitmap(bitmap);
		txtCanvas.drawText(text, 0, anchor, FrameBufferView.fbPaint);
		// The copy in moved the position to the end; the copy out starts over.
		jbuffer.rewind();
		bitmap.copyPixelsToBuffer(jbuffer);
	}
	
	/**
	 * Same as the array version, but it reads from the buffer's current position and needs x * y
	 * pixels remaining there; the result is written back from the start.
	 */
	public synchronized void drawChars(int charArgb, Buffer jbuffer, int x, int y, int face, int style, int sizeAndFace, String text, int anchor) {
		
		FrameBufferView.fbPaint.setTextSize(sizeAndFace);
		charArgb |= 0xFF000000; //SRC_OPAQUE
		FrameBufferView.fbPaint.setColor(charArgb);
				
		if (style == STYLE_PLAIN) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		
		else if (((style & STYLE_BOLD) != 0) && ((style & STYLE_ITALIC) != 0)) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		}
		else if ((style & STYLE_BOLD) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		else if ((style & STYLE_ITALIC) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		}
		

		Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.RGB_565);
		bitmap.copyPixelsFromBuffer(jbuffer);
		txtCanvas.setBitmap(bitmap);
		txtCanvas.drawText(text, 0, anchor, FrameBufferView.fbPaint);
		// The copy in moved the position to the end; the copy out starts over.
		jbuffer.rewind();
		bitmap.copyPixelsToBuffer(jbuffer);
	}
	
	/**
	 * infoArray needs at least three slots: ascent made positive, because Android reports it as
	 * negative, then descent, then leading.
	 */
	public void getFontInfo(int face, int style, int sizeAndFace, int[] infoArray) {
		FrameBufferView.fbPaint.setTextSize(sizeAndFace);

		if (style == STYLE_PLAIN) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		else if (((style & STYLE_BOLD) != 0) && ((style & STYLE_ITALIC) != 0)) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		}
		else if ((style & STYLE_BOLD) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		else if ((style & STYLE_ITALIC) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		}

		Paint.FontMetricsInt metrics = FrameBufferView.fbPaint.getFontMetricsInt();
		infoArray[0] = Math.abs(metrics.ascent); 
		infoArray[1] = metrics.descent;
		infoArray[2] = metrics.leading;
	}
	
	/**
	 * Measures the first length characters and truncates the width, so 42.7 becomes 42.
	 */
	public int getCharsWidth(int face, int style, int sizeAndFace, String text, int length) {
		FrameBufferView.fbPaint.setTextSize(sizeAndFace);
		
		if (style == STYLE_PLAIN) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
		else if (((style & STYLE_BOLD) != 0) && ((style & STYLE_ITALIC) != 0)) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		}
		else if ((style & STYLE_BOLD) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		else if ((style & STYLE_ITALIC) != 0) {
			FrameBufferView.fbPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		}
		
		return (int)FrameBufferView.fbPaint.measureText(text, 0, length);
	}
	
	// forward some motion and key events to a FrameBufferListener
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is reported as handled, so it never reaches the parent view.
		FrameBufferView.fbListener.onFrameBufferMotionEvent(event);
		return true;
	}
			
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass sees the key first, but only the listener's answer is returned.
		super.onKeyDown(keyCode, event);
		return FrameBufferView.fbListener.onFrameBufferKeyDownEvent(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return FrameBufferView.fbListener.onFrameBufferMultipleKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		super.onKeyUp(keyCode, event);
		return FrameBufferView.fbListener.onFrameBufferKeyUpEvent(keyCode, event);
	}
 
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	
    	// a single character delivered as a multiple-key event replaces the previous character
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null &&
			event.getCharacters().length() == 1 && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {

			FrameBufferActivity.getInstance().keyboardEvent('\b');
			FrameBufferActivity.getInstance().keyboardEvent(event.getCharacters().charAt(0));
	    }
    	// The event still goes on to normal dispatch, so onKeyMultiple also receives it.
    	return super.dispatchKeyEvent(event);
    }
}
