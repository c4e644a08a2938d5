/*
 * Drives MidletActivity and ConsoleActivity under Robolectric with a file or web URI, then checks
 * what each one hands on. Every test launches through run. It then either reads the
 * FrameBufferActivity intent that the activity starts as it finishes (started), or reads the error
 * text it prints instead (console). runsOnVm takes the intent kept by started, opens the MIDlet
 * screen with it, and checks the logged VM call and the opening and closing of the input. Files
 * live in Host's dir(), and while a Host is open, web paths are served from its files map.
 */
package be.dratano.phoneme.fpmidp;

import static be.dratano.phoneme.fpmidp.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MidletActivityTest {
	/**
	 * Intent most recently found by started. runsOnVm opens the MIDlet screen from it, so every
	 * runsOnVm call must follow a started call in the same test.
	 */
	private static Intent last;

	/**
	 * Builds an Intent for class c with an optional data URI and extra properties, then drives it
	 * through setup, so the launch has run its create and resume steps by the time this returns.
	 */
	private static ConsoleActivity run(Class<? extends ConsoleActivity> c, String uri, String extraProperties) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), c);
		if (uri != null) in.setData(Uri.parse(uri));
		if (extraProperties != null) in.putExtra("be.dratano.phoneme.fpmidp.extraproperties", extraProperties);
		return Robolectric.buildActivity(c, in).setup().get();
	}

	// The started FrameBufferActivity's "jadFile|jarFile|mainClass"
	private static String started(ConsoleActivity a) throws Exception {
		// The activity finishes once it has handed off, so this waits for isFinishing before
		// reading the next started intent, and keeps that intent in last.
		Intent i = last = await(() -> a.isFinishing() ? shadowOf(a).getNextStartedActivity() : null);
		assertEquals(FrameBufferActivity.class.getName(), i.getComponent().getClassName());
		// An intent without extras, as when no URI was given, gives null instead of the three
		// fields joined by '|'.
		return i.getExtras() == null ? null : i.getStringExtra("jadFile") + "|" + i.getStringExtra("jarFile") + "|" + i.getStringExtra("mainClass");
	}

	// The MIDlet screen started that way hands the MIDlet to the VM once its view is ready
	private static void runsOnVm(String call) throws Exception {
		ActivityController<FrameBufferActivity> screen = MidletScreen.start(last);
		assertTrue(call, MidletScreen.logged(call));
		assertTrue(MidletScreen.inputOpen());
		screen.destroy();
		assertTrue(MidletScreen.logged("input closed"));
	}

	private static String console(ConsoleActivity a) throws Exception {
		TextView out = a.findViewById(R.id.outputView);
		// Waits until the output view holds any text, then returns all of it.
		return await(() -> out.getText().length() > 0 ? out.getText().toString() : null);
	}

	private static File jar(String name, String midlet) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().putValue("Manifest-Version", "1.0");
		if (midlet != null) m.getMainAttributes().putValue("MIDlet-1", midlet);
		File jar = new File(dir(), name);
		// The jar holds nothing but the manifest. With a null midlet the MIDlet-1 attribute is
		// left out, which is the case consoleReportsWhatItCannotRun needs.
		new JarOutputStream(new FileOutputStream(jar), m).close();
		return jar;
	}

	@Test
	public void midletStartsTheMidletScreenFromAJad() throws Exception {
		File jad = write("g.jad", "MIDlet-Name: G\r\nMIDlet-Jar-URL: g.jar\r\nMIDlet-Jar-Size: 3\r\nMIDlet-1: G, /g.png, com.example.G\r\n");
		write("g.jar", "jar");
		// The jar path is MIDlet-Jar-URL resolved against the jad's own directory, and the main
		// class is the third comma field of MIDlet-1.
		assertEquals(jad + "|" + dir() + "/g.jar|com.example.G", started(run(MidletActivity.class, "file://" + jad, null)));
		// A successful launch records the jad's URI as one line of appdb.txt.
		assertEquals("file://" + jad + "\n", read(dir() + "/appdb.txt"));
		runsOnVm("callCVM jad=" + jad + " suite=" + dir() + "/g.jar midlet=com.example.G");
	}

	@Test
	public void midletDownloadsAWebJadWithExtraPropertiesAndItsJar() throws Exception {
		try (Host host = new Host()) {
			// A web jad and its jar are cached in dir() under hash(url), with the .jad and .jar
			// suffixes.
			String url = "http://midlets.example/m/w.jad", jad = dir() + "/" + hash(url) + ".jad", jar = dir() + "/" + hash(url) + ".jar";
			host.files.put("/m/w.jad", "MIDlet-Jar-URL: w.jar\n\nMIDlet-1: W,,com.example.W\n".getBytes());
			host.files.put("/m/w.jar", "JAR".getBytes());
			assertEquals(jad + "|" + jar + "|com.example.W", started(run(MidletActivity.class, url, "X-Extra: 1\n")));
			// The saved jad loses the blank line and ends with the extra properties passed to run.
			assertEquals("MIDlet-Jar-URL: w.jar\nMIDlet-1: W,,com.example.W\nX-Extra: 1\n", read(jad));
			assertEquals("JAR", read(jar));
		}
	}

	@Test
	public void midletReportsAnUnreadableJadAndAMissingJar() throws Exception {
		File empty = write("e.jad", "");
		// An empty jad counts as unreadable, and the message quotes its path.
		assertEquals("\nCannot read JAD file '" + empty + "'!\n", console(run(MidletActivity.class, "file://" + empty, null)));
		File jad = write("n.jad", "MIDlet-Jar-URL: n.jar\nMIDlet-1: N,,N\n");
		String missing = "JAR file '" + dir() + "/n.jar' is missing!";
		// A missing jar is reported both in the console and as a toast with the same text.
		assertEquals("\n" + missing + "\n", console(run(MidletActivity.class, "file://" + jad, null)));
		assertTrue(ShadowToast.showedToast(missing));
		// A jad that does not exist ends in the generic error rather than the 'Cannot read'
		// message.
		assertTrue(console(run(MidletActivity.class, "file:///gone.jad", null)).startsWith("\nError occurred while running midlet!"));
		// Without a URI a FrameBufferActivity is still started, but with no extras.
		assertNull(started(run(MidletActivity.class, null, null)));
	}

	@Test
	public void consoleRunsASuiteJarFromFileOrWeb() throws Exception {
		File jar = jar("s.jar", "Suite, /s.png, com.example.S");
		// A suite jar has no jad, so jadFile is empty and the main class comes from the manifest's
		// MIDlet-1.
		assertEquals("|" + jar + "|com.example.S", started(run(ConsoleActivity.class, "file://" + jar, null)));
		runsOnVm("callCVM jad= suite=" + jar + " midlet=com.example.S");
		try (Host host = new Host()) {
			host.files.put("/m/s.jar", Files.readAllBytes(jar.toPath()));
			String url = "http://midlets.example/m/s.jar";
			// A web jar is cached as hash(url).jar in dir().
			assertEquals("|" + dir() + "/" + hash(url) + ".jar|com.example.S", started(run(ConsoleActivity.class, url, null)));
		}
	}

	@Test
	public void consoleReportsWhatItCannotRun() throws Exception {
		// A 'file:' URI with no path is refused, and the message quotes it.
		assertEquals("\nCannot run 'file:'!\n", console(run(ConsoleActivity.class, "file:", null)));
		File jar = jar("n.jar", null);
		assertEquals("\nNo MIDlet-1 in the manifest of '" + jar + "'!\n", console(run(ConsoleActivity.class, "file://" + jar, null)));
		String text = "file://" + write("t.jar", "text");
		// A file that is not a jar fails while the suite is read and gets the generic suite error.
		assertTrue(console(run(ConsoleActivity.class, text, null)).startsWith("\nError occurred while running MIDlet suite!"));
	}
}
