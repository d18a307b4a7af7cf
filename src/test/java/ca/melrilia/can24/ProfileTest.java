/*
 * Checks the profile tab of MainActivity for a user logged in through ApiCalls. It covers the
 * phone rows, the ranking computed from the answers stored on the server, and the logout. Logging
 * out clears the preferences, opens LoginActivity and brings the tab host back to the CAN tab.
 */
package ca.melrilia.can24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile tab, its ranking and the logout.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() throws Exception {
		new Host();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void showsThePhonesAndHidesTheSponsorRowWithoutOne() throws Exception {
		User user = ApiCalls.logIn("5145550123");
		MainActivity main = Ui.openTab(MainActivity.TAB_PROFILE_TAG);
		assertEquals("5145550123", text(main, R.id.phoneNumberTextView));
		assertEquals(View.GONE, main.findViewById(R.id.sponsorPhoneNumberLinearLayout).getVisibility());

		// The sponsor is changed only in the preferences, and the tab is opened again to show it.
		user.setSponsorPhoneNumber("5145550199");
		new UserSharePrefs(main).setCurrentUser(user);
		main = Ui.openTab(MainActivity.TAB_PROFILE_TAG);
		assertEquals(View.VISIBLE, main.findViewById(R.id.sponsorPhoneNumberLinearLayout).getVisibility());
		assertEquals("5145550199", text(main, R.id.sponsorPhoneNumberTextView));
	}

	@Test
	public void rankingComesFromTheServersAnswers() throws Exception {
		User faster = ApiCalls.createUser("5145550001");
		// Another user answers question 1 with choice 1 and status 1 in 2000 ms.
		ApiCalls.answer(faster, 1, 1, 1, 2000);
		User user = ApiCalls.logIn("5145550123");
		MainActivity main = Ui.openTab(MainActivity.TAB_PROFILE_TAG);
		main.findViewById(R.id.showMyRankingButton).performClick();
		assertTrue(Ui.shows(main, R.id.myRankingLinearLayout));
		// Before the logged-in user has answered, the ranking shows the no-ranking label.
		assertEquals(main.getString(R.string.fragment_profile_user_no_ranking_label), text(main, R.id.userRankingTextView));

		// The same answer taking 5000 ms ranks behind the 2000 ms one, so the user comes second.
		// The reply is asynchronous, hence the wait.
		ApiCalls.answer(user, 1, 1, 1, 5000);
		main.findViewById(R.id.showMyRankingButton).performClick();
		assertTrue(Host.waitFor(() -> text(main, R.id.userRankingTextView).equals("2")));
	}

	@Test
	public void logoutClearsTheUserAndOpensLogin() throws Exception {
		ApiCalls.logIn("5145550123");
		MainActivity main = Ui.openTab(MainActivity.TAB_PROFILE_TAG);
		main.findViewById(R.id.logoutButton).performClick();
		// Logout asks for confirmation first; only the positive button logs out.
		Ui.dialog(R.string.dialogbox_confirm_logout_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.next(main) instanceof LoginActivity);
		assertNull(new UserSharePrefs(main).getCurrentUser());
		assertEquals(MainActivity.TAB_CAN_TAG, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
	}
}
