/*
 * Signs a user in by phone number, or signs up a new one with an optional sponsor. login checks
 * the two fields, then asks the server for the user; a known user is stored in UserSharePrefs and
 * the screen finishes. An unknown one gets a confirmation dialog whose positive button runs
 * createUser. createUser stores the created user and, when a sponsor number was given, runs
 * linkSponsor before finishing. Every server reply arrives through a Handler on the main thread,
 * and any unexpected reply shows the general error dialog and leaves the screen open.
 */
package ca.melrilia.can24;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.webservice.SponsorWebService;
import ca.melrilia.can24.webservice.UserWebService;

import com.flurry.android.FlurryAgent;

/**
 * Logs a user in by phone number, or creates the user and links the optional sponsor's phone
 * number. The "email" resource names hold phone numbers.
 */
public class LoginActivity extends FragmentActivity {

	private static final String _TAG = LoginActivity.class.getSimpleName();

	private EditText _phoneNumberEditText;
	private EditText _sponsorPhoneNumberEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		_phoneNumberEditText = (EditText) findViewById(R.id.emailEditText);
		_sponsorPhoneNumberEditText = (EditText) findViewById(R.id.sponsorEmailEditText);

		Button confirmButton = (Button) findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}
	// ---------------- END - onCreate -----------------



	/**
	 * Valide les champs puis récupère l'utilisateur sur le serveur
	 */
	private void login() {
		// Both fields are trimmed, so a field holding only spaces counts as empty. Inner spaces
		// stay, and Patterns.PHONE accepts a number such as "514 555 0123".
		final String phoneNumber = _phoneNumberEditText.getText().toString().trim();
		final String sponsorPhoneNumber = _sponsorPhoneNumberEditText.getText().toString().trim();

		if(phoneNumber.isEmpty()) {
			showErrorDialog(getString(R.string.activity_login_errordialog_no_email_title), getString(R.string.activity_login_errordialog_no_email_message));
			return;
		}
		// The checks run in order and stop at the first failure: empty phone, malformed phone,
		// then malformed sponsor phone. For example, "5145550123" with sponsor "nope" fails only
		// the third.
		if(!Patterns.PHONE.matcher(phoneNumber).matches()) {
			showErrorDialog(getString(R.string.activity_login_errordialog_invalid_field), getString(R.string.activity_login_errordialog_invalid_user_email));
			return;
		}
		// Le numéro du parrain est optionnel
		if(!sponsorPhoneNumber.isEmpty() && !Patterns.PHONE.matcher(sponsorPhoneNumber).matches()) {
			showErrorDialog(getString(R.string.activity_login_errordialog_invalid_field), getString(R.string.activity_login_errordialog_invalid_sponsor_email));
			return;
		}

		new UserWebService().getUserAsync(phoneNumber, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1 == UserWebService.GET_USER_SUCCESS_ID) {
					// The stored user is the one the server returned, not the typed text. A typed
					// "514 555 0123" for a user saved as "5145550123" stores the latter.
					loginUser((User) msg.obj);
				}
				else if(msg.arg1 == UserWebService.GET_USER_NOT_FOUND_ID) {
					// Nothing is created yet; the user must confirm in the dialog, and cancelling
					// leaves the fields as they are for another try.
					showUserDoesNotExistDialog(phoneNumber, sponsorPhoneNumber);
				}
				else {
					showGeneralErrorDialog();
				}
			}
		});
	}

	/**
	 * Crée l'utilisateur, puis le lie à son parrain s'il en a donné un
	 */
	private void createUser(String phoneNumber, final String sponsorPhoneNumber) {
		User user = new User();
		user.setPhoneNumber(phoneNumber);
		// An empty sponsor field leaves the user's sponsor unset rather than setting an empty
		// string.
		if(!sponsorPhoneNumber.isEmpty())
			user.setSponsorPhoneNumber(sponsorPhoneNumber);

		new UserWebService().createUserAsync(user, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1 != UserWebService.CREATE_USER_SUCCESS_ID) {
					showGeneralErrorDialog();
					return;
				}
				User userCreated = (User) msg.obj;
				// The user is stored as soon as the server creates it, before any sponsor call, so
				// the id that linkSponsor sends is the server's. If linking then fails, the user
				// stays stored while the screen stays open behind the error dialog.
				new UserSharePrefs(LoginActivity.this).setCurrentUser(userCreated);
				if(sponsorPhoneNumber.isEmpty())
					finish();
				else
					linkSponsor(userCreated, sponsorPhoneNumber);
			}
		});
	}

	/**
	 * Links the new user to a sponsor number in two calls. The existence check chooses
	 * addUserToSponsorAsync for a known sponsor, or addSponsorAsync for a new one, which creates
	 * the sponsor with this user's id as its only member. Both calls share linkedHandler, which
	 * finishes the screen on success.
	 */
	private void linkSponsor(final User user, final String sponsorPhoneNumber) {
		final SponsorWebService sponsorWebService = new SponsorWebService();
		final Handler linkedHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1 == SponsorWebService.SUCCESS_ID)
					finish();
				else
					showGeneralErrorDialog();
			}
		};
		sponsorWebService.doesSponsorAlreadyExistAsync(sponsorPhoneNumber, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1 == SponsorWebService.SUCCESS_ID)
					sponsorWebService.addUserToSponsorAsync(user.getPhoneNumber(), sponsorPhoneNumber, linkedHandler);
				else if(msg.arg1 == SponsorWebService.NOT_FOUND_ID)
					sponsorWebService.addSponsorAsync(sponsorPhoneNumber, new long[] { user.getId() }, linkedHandler);
				else
					showGeneralErrorDialog();
			}
		});
	}

	private void loginUser(User user) {
		new UserSharePrefs(this).setCurrentUser(user);
		finish();
	}

	private void showUserDoesNotExistDialog(final String phoneNumber, final String sponsorPhoneNumber) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(getString(R.string.activity_login_alertdialog_user_does_not_exist_title));
		dlgAlert.setMessage(getString(R.string.activity_login_alertdialog_user_does_not_exist_message));
		dlgAlert.setCancelable(true);
		dlgAlert.setPositiveButton(getString(R.string.activity_login_alertdialog_user_does_not_exist_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				createUser(phoneNumber, sponsorPhoneNumber);
			}
		});
		dlgAlert.setNegativeButton(getString(R.string.activity_login_alertdialog_user_does_not_exist_button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlgAlert.create().show();
	}

	private void showGeneralErrorDialog() {
		// The general error reuses the no-connectivity title and message.
		showErrorDialog(getString(R.string.alert_dialog_no_connectivity_error_title), getString(R.string.alert_dialog_no_connectivity_error_message));
	}

	private void showErrorDialog(String title, String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		dlgAlert.setCancelable(true);
		dlgAlert.setPositiveButton(getString(R.string.activity_login_errordialog_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlgAlert.create().show();
	}



	// Start Analytics tracker
	@Override
	protected void onStart() {
		super.onStart();
		// Create Flurry Analytics Session
		try {
			FlurryAgent.onStartSession(this, ConfigFile.API_FLURRY_KEY);
		}
		catch(Exception e) {
			Log.e(_TAG, "Flurry Start error : " + e.getMessage());
		}
	};
	// ---------------- END - onStart -----------------



	// Stop Analytics tracker
	@Override
	protected void onStop() {
		super.onStop();
		// Close Flurry Analytics Session
		try {
			FlurryAgent.onEndSession(this);
		}
		catch(Exception e) {
			Log.e(_TAG, "Flurry End error : " + e.getMessage());
		}
	};
	// ---------------- END - onStop -----------------
}
