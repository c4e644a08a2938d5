/*
 * Starts PhoneMEActivity under Robolectric and prints its title and view tree to standard output,
 * followed by the tree of any dialog still showing. The output is a text picture of the main
 * screen, not a set of assertions.
 */
package be.dratano.phoneme.fpmidp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start in Robolectric, its host: prints the main screen. Run alone with -Dtest=PhoneMEStart. */
@RunWith(RobolectricTestRunner.class)
public class PhoneMEStart {

	@Test
	public void start() {
		PhoneMEActivity activity = Robolectric.buildActivity(PhoneMEActivity.class).setup().get();
		// Idles the main looper so that posted work has run before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog");
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		// Depth-first walk: a ListView prints its item count before its children, and a TextView
		// prints its own text after any children.
		ViewGroup group = view instanceof ViewGroup ? (ViewGroup) view : null;
		if (view instanceof ListView) System.out.println("-- MIDlets: " + ((ListView) view).getCount());
		for (int i = 0; group != null && i < group.getChildCount(); i++) print(group.getChildAt(i));
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty TextView falls back to its hint, and one with neither is skipped.
			CharSequence shown = text.getText().length() == 0 ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0) System.out.println(view.getClass().getSimpleName() + ": " + shown);
		}
	}
}
