/*
 * The host's part that Robolectric leaves to its caller: it starts the API stand-in, binds the
 * billing stand-in as Google Play's service, clears what an earlier run left in memory, runs the
 * main looper while the app's web services answer, and starts the activity that a screen asked
 * for.
 */
package ca.melrilia.can24.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import ca.melrilia.can24.helper.QuestionDisplayTimeHelper;
import ca.melrilia.can24.helper.SessionHelper;

import java.util.Date;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {

	public interface Condition {
		boolean holds();
	}

	public final ApiStandIn api;
	public final BillingStandIn billing;

	/**
	 * Each test is a new run of the app, so the statics that the last one left go, as they would
	 * with a new process: the session kept in memory.
	 */
	public Host() throws Exception {
		// A run that straddles two display slots would meet two questions: wait out a slot's last seconds
		long slotTimeLeft = QuestionDisplayTimeHelper.getTimeLeft(new Date());
		if (slotTimeLeft < 10000) Thread.sleep(slotTimeLeft + 100);
		SessionHelper.getInstance().setCurrentSession(null);
		api = ApiStandIn.shared();
		billing = BillingStandIn.bindAsPlayService(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs the main looper until the condition holds, for ten seconds at most.
	 */
	public static boolean waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Waits for the activity to start another one, then starts it as the system would.
	 */
	public static Activity next(final Activity activity) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
