/*
 * Opens a FrameBufferActivity from a given intent and supplies its view with a working surface,
 * then reports that surface as created. logged and inputOpen let tests wait for what the VM side
 * writes to the 'PhoneME' log tag.
 */
package be.dratano.phoneme.fpmidp;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The host's part: gives FrameBufferView a surface and reports it created, so the VM stand-in starts. */
class MidletScreen {

	/**
	 * Canvas from the last lockCanvas call made through the proxy holder; null until the view
	 * draws.
	 */
	static Canvas canvas;

	static ActivityController<FrameBufferActivity> start(Intent intent) throws Exception {
		ActivityController<FrameBufferActivity> controller = Robolectric.buildActivity(FrameBufferActivity.class, intent).setup();
		FrameBufferView view = controller.get().getView();
		final SurfaceHolder fake = view.getHolder();
		final Surface surface = new Surface(new SurfaceTexture(0));
		// getSurface and the two canvas calls go to a real Surface over a SurfaceTexture, and
		// every other call goes to the view's own holder.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "getSurface": return surface;
						case "lockCanvas": return canvas = surface.lockCanvas(null);
						case "unlockCanvasAndPost": surface.unlockCanvasAndPost((Canvas) args[0]); return null;
						default: return method.invoke(fake, args);
					}
				});
		// fbHolder is set on null, so it is static, and FrameBufferView uses the proxy holder from
		// here on.
		Field field = FrameBufferView.class.getDeclaredField("fbHolder");
		field.setAccessible(true);
		field.set(null, holder);
		// Called directly, since nothing else reports the surface as created here.
		view.surfaceCreated(holder);
		return controller;
	}

	static boolean logged(String text) throws Exception {
		// Only the 'PhoneME' tag is searched, and the text may appear anywhere in a message.
		return Host.await(() -> ShadowLog.getLogsForTag("PhoneME").stream().anyMatch(item -> item.msg.contains(text)));
	}

	// Waits for the VM to open the input fifos, and for the activity to keep their ends
	static boolean inputOpen() throws Exception {
		boolean open = logged("input open");
		Thread.sleep(300);
		return open;
	}
}
