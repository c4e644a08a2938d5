/*
 * Covers the process-level callbacks under Robolectric. exitAndroid must both finish the proxies
 * and kill the process. The monitor service runs in the foreground only when the cleanstart
 * setting is present, logs when the app's process is missing from the running list, and stops
 * checking once destroyed. Log checks go through MidletScreen.logged, which waits on the 'PhoneME'
 * tag.
 */
package be.dratano.phoneme.fpmidp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PhoneMECallbacksTest {

	@Test
	public void exitFinishesTheProxiesAndEndsTheProcess() throws Exception {
		Robolectric.buildActivity(FrameBufferActivity.class).setup();
		// Both the 'finishProxies' log and the kill are checked, so exitAndroid must finish the
		// proxies as well as end the process.
		PhoneMECallbacks.exitAndroid("done");
		assertTrue(MidletScreen.logged("finishProxies"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void monitorServiceRunsInTheForegroundAndChecksEverySecond() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Without the cleanstart setting the service stops itself
		assertTrue(shadowOf(Robolectric.buildService(PhoneMEMonitorService.class).create().get()).isStoppedBySelf());
		// With cleanstart stored as 1 the service keeps running and goes to the foreground.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("cleanstart", 1).commit();
		ServiceController<PhoneMEMonitorService> service = Robolectric.buildService(PhoneMEMonitorService.class).create().startCommand(0, 1);
		ShadowService shadow = shadowOf(service.get());
		assertFalse(shadow.isStoppedBySelf());
		Notification notice = shadow.getLastForegroundNotification();
		// The notification's title and text are joined with ': ' so that both are checked in one
		// comparison.
		assertEquals("PhoneME: PhoneME is running", notice.extras.get(Notification.EXTRA_TITLE) + ": " + notice.extras.get(Notification.EXTRA_TEXT));
		assertTrue(service.get().isProcessRunning());

		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
		other.processName = "com.example.other";
		// Listing only another process makes the next check find the app missing and log 'PhoneME
		// not running'.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
		assertTrue(MidletScreen.logged("PhoneME not running"));
		service.destroy();
		// After destroy the log is cleared, then 1.5 s pass and the main looper idles; a check
		// still scheduled would log 'not running' again.
		ShadowLog.clear();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneME")) assertFalse(item.msg.contains("not running"));
	}
}
