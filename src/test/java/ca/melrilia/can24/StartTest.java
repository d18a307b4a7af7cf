/*
 * Follows the app from the splash screen to its tabs: the splash's link request and handoff to the
 * introduction, the introduction's session text, the login gate on two tabs, the offline alert,
 * the news, last-winner and about tabs, analytics logging and crash reporting. setUp builds a
 * fresh Host for each test. Tests reach its api field to load changed data. _prefs reads and
 * writes the stored user and link that the screens consult. Host.next and Host.waitFor let a test
 * wait for the next activity and for background replies.
 */
package ca.melrilia.can24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.helper.SessionHelper;
import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.host.ApiStandIn;
import ca.melrilia.can24.host.Host;

import java.util.stream.Collectors;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the app's start to its tabs, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Context _context = RuntimeEnvironment.getApplication();
	private final UserSharePrefs _prefs = new UserSharePrefs(_context);
	/**
	 * Rebuilt before each test. The second splash test loads changed data through its api field.
	 */
	private Host _host;

	@Before
	public void setUp() throws Exception {
		_host = new Host();
	}

	@Test
	public void splashStoresTheAfpLinkThenOpensTheIntroduction() throws Exception {
		Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		// Host.next gives the activity that the splash screen started.
		Activity next = Host.next(splash);
		assertTrue(next instanceof IntroductionActivity);
		// The splash screen stores the link it gets back. Removing "afpLink" from the data in the
		// next test leaves none stored.
		assertEquals("https://www.afp.com/fr", _prefs.getAfpLink());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashGoesOnWithoutALinkAndStopsWhenLeft() throws Exception {
		// Left before the reply: the link is stored, but no screen opens behind the user's back
		Activity left = Robolectric.setupActivity(SplashScreenActivity.class);
		left.onBackPressed();
		// After the user leaves, the stored link shows the reply still came. The 1.5 s sleep and
		// idling the main looper run any delayed posts before the test checks that no activity was
		// started.
		assertTrue(Host.waitFor(() -> _prefs.getAfpLink() != null));
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(left).peekNextStartedActivity());

		// A failed link request stores nothing and the introduction still opens
		JSONObject data = ApiStandIn.readData();
		// Without the "afpLink" entry, the link request fails. Clearing the link stored by the
		// first part keeps a leftover from passing the null check below.
		data.remove("afpLink");
		_host.api.load(data);
		_prefs.setAfpLink(null);
		Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		assertTrue(Host.next(splash) instanceof IntroductionActivity);
		assertNull(_prefs.getAfpLink());
	}

	@Test
	public void introductionShowsTheSessionTextAndNextOpensMain() throws Exception {
		Activity introduction = Robolectric.setupActivity(IntroductionActivity.class);
		WebView introWebView = (WebView) introduction.findViewById(R.id.introWebView);
		// The introduction text arrives through loadDataWithBaseURL once the session reply is in,
		// so the test waits for that call.
		assertTrue(Host.waitFor(() -> shadowOf(introWebView).getLastLoadDataWithBaseURL() != null));
		assertTrue(shadowOf(introWebView).getLastLoadDataWithBaseURL().data.contains("Bienvenue au concours"));
		// The same session reply fills the SessionHelper singleton, here with session id 1.
		assertEquals(1, SessionHelper.getInstance().getCurrentSession().getId());

		introduction.findViewById(R.id.nextButton).performClick();
		assertTrue(Host.next(introduction) instanceof MainActivity);
		assertTrue(introduction.isFinishing());
	}

	@Test
	public void questionAndProfileTabsNeedALogin() throws Exception {
		// With no stored user, both tabs stay on the news tab and show the login dialog. Its
		// positive button opens LoginActivity.
		for (String tag : new String[] { MainActivity.TAB_QUESTION_TAG, MainActivity.TAB_PROFILE_TAG }) {
			MainActivity main = Ui.openTab(tag);
			assertEquals(MainActivity.TAB_CAN_TAG, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
			Ui.dialog(R.string.dialogbox_need_login_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.next(main) instanceof LoginActivity);
		}

		User user = new User();
		user.setId(1);
		user.setPhoneNumber("5145550123");
		_prefs.setCurrentUser(user);
		// Forgets the dialogs shown in the loop, so Ui.dialog can't find an old login dialog.
		org.robolectric.shadows.ShadowDialog.reset();
		MainActivity main = Ui.openTab(MainActivity.TAB_PROFILE_TAG);
		assertEquals(MainActivity.TAB_PROFILE_TAG, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertNull(Ui.dialog(R.string.dialogbox_need_login_title));
	}

	@Test
	public void offlineTabChangeShowsTheNoConnectivityAlert() throws Exception {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = Ui.openTab(MainActivity.TAB_ABOUT_TAG);
		assertNotNull(Ui.dialog(R.string.alert_dialog_no_connectivity_error_title));
		// The alert does not stop the about tab's fragment from being added.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ABOUT_TAG));
	}

	@Test
	public void newsTabLoadsTheStoredLinkAndHidesWithoutOne() throws Exception {
		_prefs.setAfpLink("https://www.afp.com/fr");
		WebView canWebView = (WebView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.canWebView);
		// With a stored link, the news web view is visible and loads it. With none, the view is
		// gone and loads nothing.
		assertEquals(View.VISIBLE, canWebView.getVisibility());
		assertEquals("https://www.afp.com/fr", shadowOf(canWebView).getLastLoadedUrl());

		_prefs.setAfpLink(null);
		canWebView = (WebView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.canWebView);
		assertEquals(View.GONE, canWebView.getVisibility());
		assertNull(shadowOf(canWebView).getLastLoadedUrl());
	}

	@Test
	public void lastWinnersListTheFastestGoodAnswers() throws Exception {
		ListView empty = (ListView) Ui.openTab(MainActivity.TAB_LAST_WINNER_TAG).findViewById(R.id.lastWinnersListView);
		assertTrue(Host.waitFor(() -> empty.getAdapter() != null));
		// Before any answers, the list is empty and its empty view shows the empty-list string.
		assertEquals(0, empty.getCount());
		assertEquals(_context.getString(R.string.fragment_last_winners_list_is_empty), ((TextView) empty.getEmptyView()).getText().toString());

		// Two users answer through ApiCalls. The one row expected is 5145550002, whose call ends
		// in 3100, shown with "(3 s)", so that value reads as milliseconds shown in whole seconds.
		User first = ApiCalls.createUser("5145550001");
		User second = ApiCalls.createUser("5145550002");
		ApiCalls.answer(first, 1, 1, 1, 4200);
		ApiCalls.answer(second, 1, 1, 1, 3100);
		ApiCalls.answer(first, 2, 1, 0, 1000);
		ListView list = (ListView) Ui.openTab(MainActivity.TAB_LAST_WINNER_TAG).findViewById(R.id.lastWinnersListView);
		assertTrue(Host.waitFor(() -> list.getAdapter() != null));
		assertEquals(1, list.getCount());
		// A null convertView makes the adapter build the row fresh.
		View row = list.getAdapter().getView(0, null, list);
		String name = ((TextView) row.findViewById(R.id.nameTextView)).getText().toString();
		assertTrue(name, name.startsWith("5145550002") && name.endsWith("(3 s)"));
		assertEquals("Question : Quelle est la capitale du Canada?", ((TextView) row.findViewById(R.id.questionTextView)).getText().toString());
		assertEquals("Réponse : Ottawa", ((TextView) row.findViewById(R.id.answerTextView)).getText().toString());
	}

	@Test
	public void aboutShowsTheEulaAsStyledText() throws Exception {
		TextView eula = (TextView) Ui.openTab(MainActivity.TAB_ABOUT_TAG).findViewById(R.id.eulaContentTextView);
		String text = eula.getText().toString();
		assertTrue(text, text.startsWith("Conditions d'utilisation"));
		// No "<" left in the text means the markup was rendered as styled text, not shown raw.
		assertFalse(text, text.contains("<"));
	}

	@Test
	public void screensReportToTheAnalyticsAgent() throws Exception {
		Ui.openTab(MainActivity.TAB_ABOUT_TAG);
		// ShadowLog keeps log lines by tag. The messages are joined with "|" so that a failure
		// message shows all of them.
		String log = ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.joining("|"));
		assertTrue(log, log.contains("session start: MainActivity") && log.contains("event: Début de la session À propos"));
	}

	@Test
	public void debuggableBuildReportsCrashesWithTheToast() throws Exception {
		// The test expects a debuggable build.
		assertTrue((_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		assertEquals(R.string.fatal_error_toast_message, ACRA.getConfig().resToastText());
		// Handling an exception through ACRA should show the configured toast. It may come later,
		// so the test waits for it.
		ACRA.getErrorReporter().handleException(new RuntimeException("crash"));
		String toast = _context.getString(R.string.fatal_error_toast_message);
		assertTrue(Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
	}
}
