/*
 * Shows the running session's introduction as HTML, then leads on to the main screen. onCreate
 * wires the next button, which starts MainActivity and finishes this screen. It then asks
 * SessionWebService for the current session; the reply is stored in the SessionHelper singleton
 * for later screens and loaded into the web view. onStart and onStop open and close the analytics
 * session in pairs.
 */
package ca.melrilia.can24;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import ca.melrilia.can24.domain.Session;
import ca.melrilia.can24.helper.SessionHelper;
import ca.melrilia.can24.webservice.SessionWebService;

import com.flurry.android.FlurryAgent;

/**
 * Shows the current session's introduction text, then opens the main screen.
 */
public class IntroductionActivity extends FragmentActivity {

	private WebView _introWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);

		_introWebView = (WebView) findViewById(R.id.introWebView);

		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Load main screen
				startActivity(new Intent(IntroductionActivity.this, MainActivity.class));
				// Finishing takes this screen off the back stack, so going back from the main
				// screen doesn't return here.
				finish();
			}
		});

		// Retrieve the current session and show its introduction
		new SessionWebService().getCurrentSessionAsync(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The Handler built in onCreate runs this on the main thread, which is why it may
				// touch the web view. Any other reply, or a success whose object is not a Session,
				// stores nothing and leaves the web view blank.
				if(msg.arg1 == SessionWebService.SUCCESS_ID && msg.obj instanceof Session) {
					Session session = (Session) msg.obj;
					SessionHelper.getInstance().setCurrentSession(session);
					_introWebView.loadDataWithBaseURL(null, session.getIntroductionText(), "text/html", "UTF-8", null);
				}
			}
		});
	}
	// ---------------- END - onCreate -----------------



	// Start Analytics tracker
	@Override
	protected void onStart() {
		super.onStart();
		// Create Flurry Analytics Session
		try {
			// Analytics failures are only logged, so they never stop the screen from starting or
			// stopping.
			FlurryAgent.onStartSession(this, ConfigFile.API_FLURRY_KEY);
		}
		catch(Exception e) {
			Log.e(IntroductionActivity.class.getSimpleName(), "Flurry Start error : " + e.getMessage());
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
			Log.e(IntroductionActivity.class.getSimpleName(), "Flurry End error : " + e.getMessage());
		}
	};
	// ---------------- END - onStop -----------------
}
