/*
 * Checks PhoneMEActivity, the list screen, under Robolectric. Test data is written in Host's
 * dir(): appdb.txt, jads, and cached web files under hash(url). Web jads are served from a Host's
 * files map. rows reads the list back through the adapter as 'entry|path' strings, item builds
 * long-press menu items for a given path, and assertStarted checks the next activity started. The
 * tests cover listing, the first-run download, tapping and running, file picking, the context menu
 * and the options menu.
 */
package be.dratano.phoneme.fpmidp;

import static be.dratano.phoneme.fpmidp.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneMEActivityTest {
	/**
	 * Folder that the first-run examples are downloaded from; the paths put in Host's files map
	 * must match its path part.
	 */
	private static final String WEB = "http://midlets.example/phoneme/public/midlets/";

	private static PhoneMEActivity start() {
		return Robolectric.buildActivity(PhoneMEActivity.class).setup().get();
	}

	// The list's rows as "entry|path", through EfficientAdapter's views
	private static Set<String> rows(PhoneMEActivity a) {
		ListView list = a.findViewById(R.id.ListView01);
		Set<String> rows = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView is asked for each position with no view to reuse, so each row shows the
			// adapter's data for that position.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.TextView01)).getText() + "|" + ((TextView) row.findViewById(R.id.TextView02)).getText());
		}
		return rows;
	}

	private static void assertStarted(Activity a, Class<?> c, String data) {
		// Takes the next started intent, so consecutive calls check the starts in the order they
		// happened.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(data, i.getDataString());
	}

	// A long-press menu item on the row of path
	private static MenuItem item(PhoneMEActivity a, int id, String path) {
		// path must be the second field of some row of PhoneMEActivity.midlets.
		int row = 0;
		while (!PhoneMEActivity.midlets[row][1].equals(path)) row++;
		// The row index serves as both position and id in the menu info that onContextItemSelected
		// reads.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(a.findViewById(R.id.ListView01), row, row);
		// getMenuInfo is overridden so that the item carries this row's info.
		return new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void listsInstalledMidletsFromAppdbAndJadFiles() throws Exception {
		String local = "file://" + write("a.jad", "MIDlet-Name: Alpha\r\nMIDlet-Version: 2.1\r\n");
		String web = "http://midlets.example/m/b.jad";
		// Cached web jads are read from hash(url).jad. Leading spaces and blanks around values are
		// trimmed, so this row shows 'Beta 3.0'.
		write(hash(web) + ".jad", " MIDlet-Version: 3.0\n MIDlet-Name:  Beta \n");
		// appdb.txt lines are trimmed. A jad that is gone is listed as 'Unknown 1.0', and the .jar
		// entry is not listed at all.
		write("appdb.txt", local + "\n " + web + " \nfile:///gone.jad\nfile:///sdcard/app.jar\n");
		assertEquals(Set.of("Alpha 2.1|" + local, "Beta 3.0|" + web, "Unknown 1.0|file:///gone.jad"), rows(start()));
		// An existing appdb.txt means no first-run dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstRunYesDownloadsTheExamples() throws Exception {
		try (Host host = new Host()) {
			Set<String> expected = new HashSet<>();
			for (String name : new String[] {"microemu-demo", "JBenchmark", "JBenchmark2", "5ud0ku"}) {
				host.files.put("/phoneme/public/midlets/" + name + ".jad", ("MIDlet-Name: " + name + "\nMIDlet-Version: 1.0\n").getBytes());
				expected.add(name + " 1.0|" + WEB + name + ".jad");
			}
			PhoneMEActivity a = start();
			// Yes on the first-run dialog downloads the four example jads from WEB, and the rows
			// appear once all four are fetched.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(expected, await(() -> rows(a).size() == 4 ? rows(a) : null));

			// A failed download only shows a toast. Both the list in memory and the one rebuilt by
			// a fresh start keep the four examples.
			a.downloadMidlet(WEB + "none.jad");
			await(() -> ShadowToast.showedToast("Download of '" + WEB + "none.jad' failed!"));
			assertEquals(expected, rows(a));
			assertEquals(expected, rows(start()));
		}
	}

	@Test
	public void tapAndRunStartTheMidletOrConsoleScreen() throws Exception {
		String local = "file://" + write("a.jad", "MIDlet-Name: A\n");
		write("appdb.txt", local + "\n");
		PhoneMEActivity a = start();
		((ListView) a.findViewById(R.id.ListView01)).performItemClick(null, 0, 0);
		assertStarted(a, MidletActivity.class, local);

		TextView path = a.findViewById(R.id.pathEdit);
		// The run button trims the path, and '.JAD' in upper case still counts as a jad for
		// MidletActivity.
		path.setText(" http://midlets.example/x.JAD ");
		a.findViewById(R.id.runButton).performClick();
		assertStarted(a, MidletActivity.class, "http://midlets.example/x.JAD");
		// A bare name that is not a URI reaches ConsoleActivity as just 'file:'.
		path.setText("app.jar");
		a.findViewById(R.id.runButton).performClick();
		assertStarted(a, ConsoleActivity.class, "file:");
		a.findViewById(R.id.clear).performClick();
		assertEquals("", "" + path.getText());
	}

	@Test
	public void filesAsksTheFileManagerOrToastsWithoutOne() throws Exception {
		PhoneMEActivity a = start();
		// With checkActivities(true) no activity resolves the pick intent, so the toast is all
		// that happens.
		shadowOf(a.getApplication()).checkActivities(true);
		a.findViewById(R.id.file_manager).performClick();
		assertEquals(a.getString(R.string.no_filemanager_installed), ShadowToast.getTextOfLatestToast());

		shadowOf(a.getApplication()).checkActivities(false); // a file manager installed
		a.findViewById(R.id.file_manager).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PhoneMEActivity.ACTION_PICK_FILE, pick.intent.getAction());
		String jad = "file://" + write("p.jad", "MIDlet-Name: P\nMIDlet-Version: 1\n");
		// An accepted jad fills the path box and is added to the list.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(jad)));
		TextView path = a.findViewById(R.id.pathEdit);
		assertEquals(jad, "" + path.getText());
		assertEquals(Set.of("P 1|" + jad), rows(a));

		int code = pick.requestCode;
		// A jad that is gone still lands in the path box but adds no row, and a cancelled result
		// changes nothing.
		shadowOf(a).callOnActivityResult(code, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///gone.jad")));
		shadowOf(a).callOnActivityResult(code, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("file:///x.jar")));
		assertEquals("file:///gone.jad", "" + path.getText());
		assertEquals(Set.of("P 1|" + jad), rows(a));
	}

	@Test
	public void longPressMenuRunsReinstallsAndUninstalls() throws Exception {
		try (Host host = new Host()) {
			String web = "http://midlets.example/m/w.jad";
			File jad = write(hash(web) + ".jad", "MIDlet-Name: Old\nMIDlet-Version: 1\n"), jar = write(hash(web) + ".jar", "jar");
			File localJad = write("l.jad", "MIDlet-Name: L\nMIDlet-Version: 1\n");
			String local = "file://" + localJad;
			write("appdb.txt", web + "\n" + local + "\n");
			host.files.put("/m/w.jad", "MIDlet-Name: New\nMIDlet-Version: 2\n".getBytes());
			PhoneMEActivity a = start();
			// Run starts MidletActivity with the row's URI and reports the item as handled.
			assertTrue(a.onContextItemSelected(item(a, PhoneMEActivity.CONTEXTMENU_RUNITEM, web)));
			assertStarted(a, MidletActivity.class, web);

			// Reinstall deletes the cached jar and downloads the jad again, so the row takes the
			// new name and version.
			a.onContextItemSelected(item(a, PhoneMEActivity.CONTEXTMENU_REINSTALLITEM, web));
			assertFalse(jar.exists());
			await(() -> rows(a).contains("New 2|" + web));

			// Uninstalling a web entry deletes its cached jad as well as its row.
			a.onContextItemSelected(item(a, PhoneMEActivity.CONTEXTMENU_UNINSTALLITEM, web));
			assertFalse(jad.exists());
			assertEquals(Set.of("L 1|" + local), rows(a));
			// A local jad is only taken off the list and the file stays; with both entries gone,
			// appdb.txt is empty.
			a.onContextItemSelected(item(a, PhoneMEActivity.CONTEXTMENU_UNINSTALLITEM, local));
			assertTrue(localJad.exists());
			assertEquals(Set.of(), rows(a));
			assertEquals("", read(dir() + "/appdb.txt"));
		}
	}

	@Test
	public void optionsMenuKeyboardPreferencesClose() {
		PhoneMEActivity a = start();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The keyboard item shows the soft input.
		a.onOptionsItemSelected(menu.findItem(R.id.keyboard));
		assertTrue(shadowOf((InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		a.onOptionsItemSelected(menu.findItem(R.id.preferences));
		assertStarted(a, Preferences.class, null);
		// Close kills this process and finishes the activity.
		a.onOptionsItemSelected(menu.findItem(R.id.close));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(a.isFinishing());
	}
}
