/*
 * Drives the screens for trying the web services and in-app billing by hand. Each screen reports
 * its result in statusTextView. statusAfter clicks a button, or none for id 0, then waits for the
 * status to start with the expected text. endSession sets the session's endTime to now and reloads
 * the data, so the next call finds no active session. The last test builds no Host and expects
 * billing setup to fail.
 */
package ca.melrilia.can24;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import ca.melrilia.can24.helper.DateTimeFormatHelper;
import ca.melrilia.can24.helper.JSONHelper;
import ca.melrilia.can24.host.ApiStandIn;
import ca.melrilia.can24.host.Host;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens for trying the web services by hand, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceScreensTest {

	/**
	 * Clicks the button, then waits for the status to start with the text.
	 */
	private static boolean statusAfter(Activity activity, int button, String start) throws InterruptedException {
		// Id 0 skips the click, for a status written during setup or after an activity result.
		if (button != 0) activity.findViewById(button).performClick();
		TextView status = (TextView) activity.findViewById(R.id.statusTextView);
		return Host.waitFor(() -> status.getText().toString().startsWith(start));
	}

	private static void endSession(Host host) throws Exception {
		JSONObject data = ApiStandIn.readData();
		// With endTime at now, the session is over by the next request.
		data.getJSONObject("session").put("endTime", DateTimeFormatHelper.getStringFromDate(new Date()));
		host.api.load(data);
	}

	@Test
	public void sessionScreenShowsTheSessionOrNoneAndTheServerTime() throws Exception {
		Host host = new Host();
		Activity screen = Robolectric.setupActivity(TestSessionWebServiceActivity.class);
		// The prefix covers the id, the type and the start of the HTML introduction text.
		assertTrue(statusAfter(screen, R.id.getCurrentSessionButton, "GET SESSION SUCCESS : \ngetId() = 1\ngetType() = daily\ngetIntroductionText() = <h2>Bienvenue"));
		assertTrue(statusAfter(screen, R.id.getCurrentServerTimeButton, "GET CURRENT SERVER TIME SUCCESS : \n ("));
		endSession(host);
		assertTrue(statusAfter(screen, R.id.getCurrentSessionButton, "GET SESSION SUCCESS : \nAucune session n'est active"));
	}

	@Test
	public void questionsScreenShowsTheSlotsQuestionOrNone() throws Exception {
		Host host = new Host();
		// The question call is made after logging in a user through ApiCalls.
		ApiCalls.logIn("5145550123");
		Activity screen = Robolectric.setupActivity(TestQuestionsWebServiceActivity.class);
		assertTrue(statusAfter(screen, R.id.getQuestionButton, "Quelle est la capitale du Canada?"));
		endSession(host);
		assertTrue(statusAfter(screen, R.id.getQuestionButton, "NO MORE QUESTION"));
	}

	@Test
	public void sponsorScreenTellsWhetherItsSponsorExists() throws Exception {
		new Host();
		Activity screen = Robolectric.setupActivity(TestSponsorWebServiceActivity.class);
		assertTrue(statusAfter(screen, R.id.getSponsorButton, "Appel de GetSponsor : Sponsor N'existe pas"));
		// Posting this phone to the add-sponsor URL changes the screen's next lookup from "doesn't
		// exist" to "already exists".
		JSONHelper.postJSONFeed(ConfigFile.API_URL_ADD_SPONSOR, new JSONObject().put("phone", "1234567890"));
		assertTrue(statusAfter(screen, R.id.getSponsorButton, "Appel de GetSponsor : Sponsor Existe d\u00e9ja"));
	}

	@Test
	public void inAppPurchaseScreenBuysThroughTheBillingStandIn() throws Exception {
		Host host = new Host();
		TestInAppPurchaseActivity screen = Robolectric.setupActivity(TestInAppPurchaseActivity.class);
		assertTrue(statusAfter(screen, 0, "In app billing signed in correctly"));
		// With no purchase handed out, buying ends in an error.
		assertTrue(statusAfter(screen, R.id.buyOneDayAccessButton, "Error purchasing: "));

		host.billing.handOutPurchase();
		screen.findViewById(R.id.buyOneDayAccessButton).performClick();
		// No purchase screen returns here, so the result is delivered by calling onActivityResult
		// with RC_REQUEST and the billing's result intent. The status then reports the purchase
		// consumed.
		screen.onActivityResult(TestInAppPurchaseActivity.RC_REQUEST, Activity.RESULT_OK, host.billing.purchaseResult());
		assertTrue(statusAfter(screen, 0, "Consumption successful. Provisioning."));
	}

	@Test
	public void inAppPurchaseSetupFailsWithoutABillingService() throws Exception {
		Activity screen = Robolectric.setupActivity(TestInAppPurchaseActivity.class);
		assertTrue(statusAfter(screen, 0, "Problem setting up in-app billing: "));
	}
}
