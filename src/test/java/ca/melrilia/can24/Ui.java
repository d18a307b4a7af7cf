/*
 * Shared helpers for the tests: open the main activity on a tab, find a shown alert dialog by its
 * title, and wait until a view is shown.
 */
package ca.melrilia.can24;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import ca.melrilia.can24.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user sees and touches, as the tests read it.
 */
class Ui {

	static MainActivity openTab(String tag) throws InterruptedException {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.changeTab(tag);
		// The result of waitFor is ignored. Callers assert on the returned activity themselves.
		Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return main;
	}

	/**
	 * The shown dialog with this title, or null.
	 */
	static AlertDialog dialog(int title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The title id is resolved to text and compared with the shadow's title.
			// String.valueOf turns a null title into "null". The first match is returned.
			if (dialog instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
		}
		return null;
	}

	static boolean shows(Activity activity, int id) throws InterruptedException {
		// isShown is true only when the view and all of its ancestors are visible.
		return Host.waitFor(() -> activity.findViewById(id).isShown());
	}
}
