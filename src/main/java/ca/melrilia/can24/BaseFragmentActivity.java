package ca.melrilia.can24;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;

import ca.melrilia.can24.helper.UserSharePrefs;

/**
 * Base of the screens that need the connectivity and login checks.
 */
public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * True when the active network is connected.
	 */
	protected boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Show a "no connectivity" alert dialog
	 */
	protected void handleNoConnectivity() {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(getString(R.string.alert_dialog_no_connectivity_error_title));
		dlgAlert.setMessage(getString(R.string.alert_dialog_no_connectivity_error_message));
		dlgAlert.setCancelable(true);
		dlgAlert.setPositiveButton(getString(R.string.alert_dialog_no_connectivity_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlgAlert.create().show();
	}

	/**
	 * True when a user is stored in the preferences.
	 */
	protected boolean isLogged() {
		return new UserSharePrefs(this).getCurrentUser() != null;
	}
}
