/*
 * Drives LoginActivity through its fields and button against the API that Host serves. The tests
 * check the validation dialogs, the login of a known number and sign-up with a sponsor. Results
 * are checked both in the stored preferences and on the server.
 */
package ca.melrilia.can24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login and sign-up with a sponsor, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private LoginActivity _login;
	private UserSharePrefs _prefs;

	@Before
	public void setUp() throws Exception {
		new Host();
		_login = Robolectric.setupActivity(LoginActivity.class);
		_prefs = new UserSharePrefs(_login);
	}

	private void confirm(String phone, String sponsorPhone) {
		// Clears the dialogs Robolectric has recorded, so a lookup after this click can't return
		// an earlier dialog with the same title, as in the two invalid-field checks below.
		ShadowDialog.reset();
		((EditText) _login.findViewById(R.id.emailEditText)).setText(phone);
		((EditText) _login.findViewById(R.id.sponsorEmailEditText)).setText(sponsorPhone);
		_login.findViewById(R.id.confirmButton).performClick();
	}

	private String message(int title) {
		return shadowOf(Ui.dialog(title)).getMessage().toString();
	}

	@Test
	public void emptyOrInvalidPhoneShowsItsDialog() {
		confirm("", "");
		assertNotNull(Ui.dialog(R.string.activity_login_errordialog_no_email_title));
		confirm("not a phone", "");
		assertEquals(_login.getString(R.string.activity_login_errordialog_invalid_user_email), message(R.string.activity_login_errordialog_invalid_field));
		// A valid phone with a bad sponsor number fails only the sponsor check. None of the three
		// attempts stores a user or finishes the screen.
		confirm("5145550123", "nope");
		assertEquals(_login.getString(R.string.activity_login_errordialog_invalid_sponsor_email), message(R.string.activity_login_errordialog_invalid_field));
		assertNull(_prefs.getCurrentUser());
		assertFalse(_login.isFinishing());
	}

	@Test
	public void knownPhoneLogsIn() throws Exception {
		ApiCalls.createUser("5145550123");
		// The user exists as "5145550123" but is typed with spaces, and the stored number is the
		// server's. The reply is asynchronous, hence the wait.
		confirm("514 555 0123", "");
		assertTrue(Host.waitFor(() -> _login.isFinishing()));
		assertEquals("5145550123", _prefs.getCurrentUserPhoneNumber());
	}

	@Test
	public void unknownPhoneCreatesTheUserAndLinksTheSponsor() throws Exception {
		// The first sign-up adds the sponsor, the second links to the existing one
		for (String phone : new String[] { "5145550001", "5145550002" }) {
			// Clears the previous iteration's user, so the null check below sees only this
			// sign-up.
			_prefs.setCurrentUser(null);
			confirm(phone, "5145550199");
			assertTrue(Host.waitFor(() -> Ui.dialog(R.string.activity_login_alertdialog_user_does_not_exist_title) != null));
			// Nothing is created or stored until the dialog is confirmed.
			assertNull(_prefs.getCurrentUser());
			Ui.dialog(R.string.activity_login_alertdialog_user_does_not_exist_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.waitFor(() -> _login.isFinishing()));
			assertEquals(phone, _prefs.getCurrentUserPhoneNumber());
			assertEquals("5145550199", _prefs.getCurrentUserSponsorPhoneNumber());
			JSONObject user = new JSONObject(ApiCalls.get(ConfigFile.API_URL_GET_USER.replace("[PHONE_NUMBER]", phone)));
			// The server's user record carries its sponsor under "parrain".
			assertEquals("5145550199", user.getJSONObject("parrain").getString("phone"));
			// The previous activity finished after signing up, so the next iteration needs a new
			// one.
			_login = Robolectric.setupActivity(LoginActivity.class);
		}
	}
}
