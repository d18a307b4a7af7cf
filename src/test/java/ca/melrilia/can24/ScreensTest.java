/*
 * Opens every activity under Robolectric and checks that each view id the code looks up resolves
 * to a view of the expected class. With a stored user, it switches the main activity through its
 * five tabs and checks each fragment's views and tab indicator. assertViews takes its ids and
 * classes as alternating pairs. setUp builds a new Host before each test.
 */
package ca.melrilia.can24;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every screen opens, and each view that the code looks up is there with its type, so a missing
 * resource or a number that R.java and the packed resources disagree on fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		// The Host is only constructed here, not kept.
		new Host();
	}

	/**
	 * idsAndTypes alternates an Integer id and a Class. An odd count throws
	 * ArrayIndexOutOfBoundsException at the pair's missing class.
	 */
	private static void assertViews(View root, Object... idsAndTypes) {
		for (int i = 0; i < idsAndTypes.length; i += 2) {
			View view = root.findViewById((Integer) idsAndTypes[i]);
			// getResourceEntryName throws Resources.NotFoundException for an id the packed
			// resources don't hold, so a mismatch fails here. Otherwise the name becomes the
			// failure message.
			String name = root.getResources().getResourceEntryName((Integer) idsAndTypes[i]);
			assertNotNull(name, view);
			// isInstance also accepts subclasses, so a View.class entry only checks that the view
			// is present.
			assertTrue(name, ((Class<?>) idsAndTypes[i + 1]).isInstance(view));
		}
	}

	private static View open(Class<? extends Activity> activityClass) {
		// setupActivity takes the activity through create, start and resume. The decor view is the
		// window's root, so findViewById from it reaches the whole content.
		return Robolectric.setupActivity(activityClass).getWindow().getDecorView();
	}

	@Test
	public void activitiesHoldTheirViews() {
		// The splash screen only has to open without throwing. None of its views are checked.
		open(SplashScreenActivity.class);
		assertViews(open(IntroductionActivity.class), R.id.nextButton, Button.class, R.id.introWebView, WebView.class);
		assertViews(open(LoginActivity.class), R.id.emailEditText, EditText.class, R.id.sponsorEmailEditText, EditText.class, R.id.confirmButton, Button.class);
		assertViews(open(TestInAppPurchaseActivity.class), R.id.screen_main, View.class, R.id.screen_wait, View.class,
				R.id.statusTextView, TextView.class, R.id.buyOneDayAccessButton, Button.class);
		assertViews(open(TestQuestionsWebServiceActivity.class), R.id.statusTextView, TextView.class, R.id.getQuestionButton, Button.class);
		assertViews(open(TestSessionWebServiceActivity.class), R.id.statusTextView, TextView.class,
				R.id.getCurrentSessionButton, Button.class, R.id.getCurrentServerTimeButton, Button.class);
		assertViews(open(TestSponsorWebServiceActivity.class), R.id.statusTextView, TextView.class, R.id.getSponsorButton, Button.class);
		// The row layout belongs to no activity, so it is inflated on its own with no parent.
		assertViews(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_last_winner_row, null),
				R.id.nameTextView, TextView.class, R.id.questionTextView, TextView.class, R.id.answerTextView, TextView.class);
	}

	@Test
	public void mainActivityOpensEachTabOnceLogged() throws Exception {
		User user = new User();
		user.setId(1);
		user.setPhoneNumber("5145550123");
		// A stored user lets the question and profile tabs open. Without one, StartTest shows they
		// bring up the login dialog and stay on the news tab.
		new UserSharePrefs(RuntimeEnvironment.getApplication()).setCurrentUser(user);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		FragmentTabHost tabHost = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertViews(main.getWindow().getDecorView(), android.R.id.tabhost, FragmentTabHost.class, R.id.container, FrameLayout.class);

		// Each row pairs a tab tag with the id and class pairs its fragment view must hold.
		Object[][] tabs = {
			{ MainActivity.TAB_CAN_TAG, new Object[] { R.id.canWebView, WebView.class, R.id.sessionIsFinishRelativeLayout, RelativeLayout.class } },
			{ MainActivity.TAB_QUESTION_TAG, new Object[] { R.id.questionAndAnswerRelativeLayout, RelativeLayout.class,
				R.id.sessionIsFinishRelativeLayout, RelativeLayout.class, R.id.countdownForNextQuestionRelativeLayout, RelativeLayout.class,
				R.id.noMoreQuestionRelativeLayout, RelativeLayout.class, R.id.countdownOverLinearLayout, LinearLayout.class,
				R.id.countdownLinearLayout, LinearLayout.class, R.id.getNewQuestionButton, Button.class, R.id.confirmButton, Button.class,
				R.id.timeLeftTimerTextView, TextView.class, R.id.userTimerTextView, TextView.class, R.id.questionTextView, TextView.class,
				R.id.answersRadioGroup, RadioGroup.class, R.id.questionBackgroundImageView, ImageView.class } },
			{ MainActivity.TAB_LAST_WINNER_TAG, new Object[] { R.id.lastWinnerBackgroundImageView, ImageView.class, R.id.lastWinnersListView, ListView.class } },
			{ MainActivity.TAB_PROFILE_TAG, new Object[] { R.id.sponsorPhoneNumberLinearLayout, LinearLayout.class,
				R.id.myRankingLinearLayout, LinearLayout.class, R.id.phoneNumberTextView, TextView.class,
				R.id.sponsorPhoneNumberTextView, TextView.class, R.id.userRankingTextView, TextView.class,
				R.id.showMyRankingButton, Button.class, R.id.logoutButton, ImageView.class, R.id.profileBackgroundImageView, ImageView.class } },
			{ MainActivity.TAB_ABOUT_TAG, new Object[] { R.id.eulaContentTextView, TextView.class } },
		};
		for (Object[] tab : tabs) {
			String tag = (String) tab[0];
			main.changeTab(tag);
			// The fragment may not be attached right after changeTab, so the test waits for the
			// fragment manager to find it by tag. A false result fails with the tag as message.
			assertTrue(tag, Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null));
			Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
			assertViews(fragment.getView(), (Object[]) tab[1]);
			// Robolectric's TabHost keeps each tab's indicator view with its spec
			View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView();
			assertViews(indicator, R.id.TabImageView, ImageView.class, R.id.TabTextView, TextView.class);
			// Each indicator must show an icon and a label that isn't empty.
			assertNotNull(((ImageView) indicator.findViewById(R.id.TabImageView)).getDrawable());
			assertFalse(((TextView) indicator.findViewById(R.id.TabTextView)).getText().toString().isEmpty());
		}
		// Looked up by the tab labels' loop
		assertNotNull(main.getResources().getColorStateList(R.color.tab_text_color_selector));
		// getColor throws Resources.NotFoundException if the color is missing. The value itself is
		// not needed.
		main.getResources().getColor(R.color.tabhost_bg_color);
	}
}
