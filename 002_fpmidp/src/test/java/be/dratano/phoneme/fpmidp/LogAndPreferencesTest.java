/*
 * Robolectric tests for Preferences, LogActivity.getLog and CustomExceptionHandler, using Host's
 * data-directory helpers. fields reads the six public flags in the same order as the keys array,
 * so checkbox state and fields compare index by index.
 */
package be.dratano.phoneme.fpmidp;

import static be.dratano.phoneme.fpmidp.Host.*;
import static org.junit.Assert.*;

import android.preference.CheckBoxPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogAndPreferencesTest {

	private static boolean[] fields(Preferences p) {
		return new boolean[] {p.cbSIP, p.cbBitmapFonts, p.cbInterpreter, p.cbDebug, p.cbSafeCamera, p.cbFlipCamera};
	}

	@Test
	public void preferencesScreenHasTheSixCheckBoxes() {
		ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class).setup();
		Preferences p = c.get();
		String[] keys = {"cbSIP", "cbBitmapFonts", "cbInterpreter", "cbDebug", "cbSafeCamera", "cbFlipCamera"};
		// Only cbSIP starts checked.
		boolean[] defaults = {true, false, false, false, false, false};
		assertArrayEquals(defaults, fields(p));
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], defaults[i], ((CheckBoxPreference) p.findPreference(keys[i])).isChecked());
		}
		((CheckBoxPreference) p.findPreference("cbSIP")).setChecked(false);
		((CheckBoxPreference) p.findPreference("cbFlipCamera")).setChecked(true);
		// After the pause, stop and restart cycle, the fields must show the two changed
		// checkboxes.
		c.pause().stop().restart();
		assertArrayEquals(new boolean[] {false, false, false, false, false, true}, fields(p));
	}

	@Test
	public void getLogTrimsEachLine() throws Exception {
		// Each line is trimmed and ended with a newline: the CR and tab go, the blank line stays,
		// and the unterminated last line gains a newline; a missing file gives an empty string.
		assertEquals("first\nsecond\n\nlast\n", LogActivity.getLog(write("phoneme.log", "  first  \r\n\tsecond\n\nlast").getPath()));
		assertEquals("", LogActivity.getLog(dir() + "/none.log"));
	}

	@Test
	public void exceptionHandlerWritesATraceAndHandsItOn() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<>();
		try {
			// This is set before LogActivity is built because CustomExceptionHandler takes the
			// current default at construction as the handler it hands on to.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
			Robolectric.buildActivity(LogActivity.class).setup();
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			t.start();
			t.join();
			File[] traces = new File(dir()).listFiles((d, name) -> name.endsWith(".stacktrace"));
			// Exactly one trace file means the thread's single exception was written once.
			assertEquals(1, traces.length);
			assertTrue(read("" + traces[0]).startsWith("java.lang.IllegalStateException: boom"));
			assertEquals("boom", handedOn.get(0).getMessage());

			Thread.setDefaultUncaughtExceptionHandler((t2, e) -> handedOn.add(e));
			// The none directory does not exist, so the write fails and is only logged, yet the
			// error is still handed on.
			new CustomExceptionHandler(dir() + "/none", null).uncaughtException(t, new Error("unwritten"));
			assertEquals("unwritten", handedOn.get(1).getMessage());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
