/*
 * The app's start under Robolectric, its host: the launcher activity SplashScreenActivity, then
 * each screen it opens, against the API and billing stand-ins, printing what each screen shows.
 * Run it with: mvn -q test -Dtest=AppStart
 */
package ca.melrilia.can24.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.webkit.WebView;
import android.widget.TextView;

import ca.melrilia.can24.MainActivity;
import ca.melrilia.can24.R;
import ca.melrilia.can24.SplashScreenActivity;
import ca.melrilia.can24.helper.UserSharePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		System.out.println("API stand-in: " + host.api.getUrl());

		Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
		System.out.println("SplashScreenActivity");
		final Activity introduction = Host.next(splash);
		System.out.println("  AFP link stored: " + new UserSharePrefs(splash).getAfpLink());

		final WebView introWebView = (WebView) introduction.findViewById(R.id.introWebView);
		Host.waitFor(new Host.Condition() {
			public boolean holds() {
				return shadowOf(introWebView).getLastLoadDataWithBaseURL() != null;
			}
		});
		System.out.println(introduction.getClass().getSimpleName());
		System.out.println("  introduction: " + shadowOf(introWebView).getLastLoadDataWithBaseURL().data);

		introduction.findViewById(R.id.nextButton).performClick();
		final Activity main = Host.next(introduction);
		System.out.println(main.getClass().getSimpleName());
		FragmentTabHost tabHost = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		for (String tag : new String[] { MainActivity.TAB_CAN_TAG, MainActivity.TAB_QUESTION_TAG, MainActivity.TAB_LAST_WINNER_TAG, MainActivity.TAB_PROFILE_TAG, MainActivity.TAB_ABOUT_TAG }) {
			// Robolectric's TabHost keeps each tab's indicator view with its spec
			TextView label = (TextView) shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView().findViewById(R.id.TabTextView);
			System.out.println("  tab: " + label.getText());
		}
		Host.waitFor(new Host.Condition() {
			public boolean holds() {
				return main.findViewById(R.id.canWebView) != null;
			}
		});
		WebView canWebView = (WebView) main.findViewById(R.id.canWebView);
		System.out.println("  news tab loads: " + shadowOf(canWebView).getLastLoadedUrl());
	}
}
