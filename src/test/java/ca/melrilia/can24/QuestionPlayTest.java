/*
 * Plays the question tab of MainActivity against the API and the billing service that Host
 * provides. Each test logs a user in through ApiCalls, opens the tab and takes the new question.
 * It then checks the layout shown, the answer and display stored on the server, and the purchases.
 * loadSession changes the session before the tab reads it. The tests cover free and paid sessions,
 * a purchase made through billing, a tab destroyed while replies are pending, and a session that
 * has ended or has no questions left.
 */
package ca.melrilia.can24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.melrilia.can24.domain.Purchase;
import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.helper.DateTimeFormatHelper;
import ca.melrilia.can24.helper.JSONHelper;
import ca.melrilia.can24.helper.QuestionDisplayTimeHelper;
import ca.melrilia.can24.host.ApiStandIn;
import ca.melrilia.can24.host.Host;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The question tab in a free session, in a paid one, and once the session or its
 * questions are over.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionPlayTest {

	private Host _host;
	private User _user;
	private MainActivity _main;

	@Before
	public void setUp() throws Exception {
		_host = new Host();
	}

	private void openQuestionTab() throws Exception {
		_user = ApiCalls.logIn("5145550123");
		_main = Ui.openTab(MainActivity.TAB_QUESTION_TAG);
	}

	/**
	 * Reads the base data, changes one session field and loads the data back, so only that field
	 * differs. Call it before opening the tab, so the tab fetches the changed session.
	 */
	private void loadSession(String key, Object value) throws Exception {
		JSONObject data = ApiStandIn.readData();
		data.getJSONObject("session").put(key, value);
		_host.api.load(data);
	}

	/**
	 * New question, once offered, shows the question of the current slot.
	 */
	private void takeNewQuestion() throws Exception {
		// The countdown-over layout must be showing before the button is clicked, meaning a new
		// question is on offer.
		assertTrue(Ui.shows(_main, R.id.countdownOverLinearLayout));
		_main.findViewById(R.id.getNewQuestionButton).performClick();
	}

	private String answerOnServer() throws Exception {
		// Answer of user 5145550123 to question 1. ApiCalls.get returns null for any status other
		// than 200, so null means no stored answer.
		return ApiCalls.get(ConfigFile.API_URL_GET_USER_ANSWER.replace("[PHONE_NUMBER]", "5145550123").replace("[QUESTION_PK]", "1"));
	}

	private void assertQuestionShown() throws Exception {
		assertTrue(Ui.shows(_main, R.id.questionAndAnswerRelativeLayout));
		assertEquals("Quelle est la capitale du Canada?", ((TextView) _main.findViewById(R.id.questionTextView)).getText().toString());
		RadioGroup answers = (RadioGroup) _main.findViewById(R.id.answersRadioGroup);
		assertEquals(3, answers.getChildCount());
		assertEquals("Ottawa", ((RadioButton) answers.getChildAt(1)).getText().toString());
		// The time left is shown as two-digit minutes and seconds, for example "14:59".
		assertTrue(((TextView) _main.findViewById(R.id.timeLeftTimerTextView)).getText().toString().matches("\\d\\d:\\d\\d"));
		// The first display recorded on the server must be question 1 for this user, so showing
		// the question also marks it as displayed.
		JSONObject display = _host.api.getDisplays().get(0);
		assertEquals(1, display.getJSONObject("question").getLong("id"));
		assertEquals(_user.getId(), display.getJSONArray("users").getJSONObject(0).getLong("id"));
	}

	@Test
	public void freeSessionQuestionIsShownAnsweredThenCountedDown() throws Exception {
		openQuestionTab();
		takeNewQuestion();
		assertQuestionShown();

		// Confirming with no choice shows the error dialog and sends nothing to the server.
		_main.findViewById(R.id.confirmButton).performClick();
		assertNotNull(Ui.dialog(R.string.fragment_question_error_dialog_title));
		assertNull(answerOnServer());

		((RadioGroup) _main.findViewById(R.id.answersRadioGroup)).check(1);
		// Checking id 1 stores userChoice 1 with status 1, the right answer. The tab then counts
		// down to the next slot with the new-question button disabled.
		_main.findViewById(R.id.confirmButton).performClick();
		assertTrue(Ui.shows(_main, R.id.countdownLinearLayout));
		assertFalse(_main.findViewById(R.id.getNewQuestionButton).isEnabled());
		JSONObject answer = new JSONObject(answerOnServer());
		assertEquals(1, answer.getInt("status"));
		assertEquals(1, answer.getInt("userChoice"));

		// Opened again in the same slot, the tab keeps counting down
		Activity again = Ui.openTab(MainActivity.TAB_QUESTION_TAG);
		assertTrue(Ui.shows(again, R.id.countdownLinearLayout));
		assertEquals(View.GONE, again.findViewById(R.id.questionAndAnswerRelativeLayout).getVisibility());
	}

	@Test
	public void wrongChoiceIsStoredWithStatusZero() throws Exception {
		openQuestionTab();
		takeNewQuestion();
		assertTrue(Ui.shows(_main, R.id.questionAndAnswerRelativeLayout));
		((RadioGroup) _main.findViewById(R.id.answersRadioGroup)).check(2);
		_main.findViewById(R.id.confirmButton).performClick();
		assertTrue(Ui.shows(_main, R.id.countdownLinearLayout));
		// Choice 2 is stored with status 0, the wrong answer.
		assertEquals(0, new JSONObject(answerOnServer()).getInt("status"));
	}

	@Test
	public void paidSessionShowsTheQuestionWithAPurchaseMadeToday() throws Exception {
		// isFreeSession set to 0 makes the session a paid one.
		loadSession("isFreeSession", 0);
		Purchase purchase = new Purchase();
		purchase.setPurchaseNo("order.1");
		purchase.setTransactionDate(new Date());
		openQuestionTab();
		// The purchase can name the user only after logIn has created it with its server id, and
		// it is posted before the question is taken. Dated now, it counts as a purchase made
		// today.
		purchase.setUser(_user);
		JSONHelper.postJSONFeed(ConfigFile.API_URL_CREATE_PURCHASE, Purchase.getAsJSONObject(purchase));
		takeNewQuestion();
		assertQuestionShown();
	}

	@Test
	public void phoneNumberStoredWithSpacesReachesItsQuestionAndPurchase() throws Exception {
		loadSession("isFreeSession", 0);
		// The number is stored with its spaces, and the question, the display and the purchase
		// must still be found under it.
		_user = ApiCalls.logIn("514 555 0123");
		Purchase purchase = new Purchase();
		purchase.setPurchaseNo("order.1");
		purchase.setTransactionDate(new Date());
		purchase.setUser(_user);
		JSONHelper.postJSONFeed(ConfigFile.API_URL_CREATE_PURCHASE, Purchase.getAsJSONObject(purchase));
		_main = Ui.openTab(MainActivity.TAB_QUESTION_TAG);
		takeNewQuestion();
		assertQuestionShown();
	}

	@Test
	public void questionTabLeftBeforeItsRepliesIsLeftAlone() throws Exception {
		ApiCalls.logIn("5145550123");
		// The stand-in answers under its own lock: held, the server is slow and the user leaves first
		synchronized (_host.api) {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			controller.get().changeTab(MainActivity.TAB_QUESTION_TAG);
			shadowOf(Looper.getMainLooper()).idle();
			// The activity is destroyed while the lock still holds back every reply.
			controller.pause().stop().destroy();
		}
		// The session's reply comes to a fragment without its activity
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// For three seconds the main looper is drained every 20 ms, so the delayed replies
			// reach the fragment. The test passes as long as none of them throws.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void paidSessionWithoutPurchaseGoesThroughBilling() throws Exception {
		loadSession("isFreeSession", 0);
		openQuestionTab();
		takeNewQuestion();
		// The billing stand-in answers unpaid
		assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error purchasing")));
		// After the refused payment the question stays hidden, and the server has no purchase for
		// the user.
		assertEquals(View.GONE, _main.findViewById(R.id.questionAndAnswerRelativeLayout).getVisibility());
		String purchaseUrl = ConfigFile.API_URL_GET_PURCHASE.replace("[PHONE_NUMBER]", "5145550123");
		assertNull(ApiCalls.get(purchaseUrl));

		// Once a test lets the stand-in sell, the purchase is consumed and stored
		_host.billing.handOutPurchase();
		_main.findViewById(R.id.getNewQuestionButton).performClick();
		// Waits until the activity has started the purchase intent sender. It then delivers the
		// billing result with request code 10001, which the purchase flow matches.
		assertTrue(Host.waitFor(() -> shadowOf(_main).getLastIntentSenderRequest() != null));
		_main.onActivityResult(10001, Activity.RESULT_OK, _host.billing.purchaseResult());
		assertQuestionShown();
		// The purchase number comes from the billing data. The empty purchase list afterwards
		// shows the purchase was consumed.
		assertEquals("standin.1", new JSONObject(ApiCalls.get(purchaseUrl)).getString("purchaseNo"));
		assertEquals(0, _host.billing.getPurchases(3, _main.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}

	@Test
	public void endedSessionAndPastItsQuestions() throws Exception {
		// Start of the current 900000 ms slot. A session ending at that instant is over, so the
		// tab shows the session-finished layout.
		Date slotStart = QuestionDisplayTimeHelper.getDisplayStartTime(new Date());
		loadSession("endTime", DateTimeFormatHelper.getStringFromDate(slotStart));
		openQuestionTab();
		assertTrue(Ui.shows(_main, R.id.sessionIsFinishRelativeLayout));

		// Started two slots ago with its four questions, it ends in an hour
		JSONObject data = ApiStandIn.readData();
		// The start moves back 4 × 900000 ms = 3600000 ms before the slot while the end lies after
		// it, so the session is running. The tab then shows the no-more-question layout instead.
		data.getJSONObject("session").put("startTime", DateTimeFormatHelper.getStringFromDate(new Date(slotStart.getTime() - 4 * 900000L)))
				.put("endTime", DateTimeFormatHelper.getStringFromDate(new Date(slotStart.getTime() + 3600000L)));
		_host.api.load(data);
		Activity main = Ui.openTab(MainActivity.TAB_QUESTION_TAG);
		assertTrue(Ui.shows(main, R.id.noMoreQuestionRelativeLayout));
	}
}
