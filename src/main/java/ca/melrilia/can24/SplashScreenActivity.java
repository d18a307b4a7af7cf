package ca.melrilia.can24;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.webservice.CanWebService;

import com.flurry.android.FlurryAgent;

/**
 * Fetches a link from the server and stores it, then waits briefly and opens the introduction
 * screen.
 */
public class SplashScreenActivity extends FragmentActivity {

		// Splash screen timer
		private final int _SPLASH_SCREEN_TIME = 1000;
			

		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_splashscreen);
			
			// Retrieve AfP link from server
			CanWebService canWebService = new CanWebService();
			canWebService.getAfpLinkAsync(new Handler() {
				public void handleMessage(Message msg) {
					// Only a reply carrying the link (a String) stores it. The next screen starts
					// after any reply, so a failed request leaves the news tab without a new link.
					if(msg != null && msg.obj instanceof String) {
						// Save value
						UserSharePrefs userSharePrefs = new UserSharePrefs(SplashScreenActivity.this);
						userSharePrefs.setAfpLink(msg.obj.toString());
					}
					
					// Next activity
					new SplashAsyncTask().execute();
				}
				});
				
			
		}
		// ---------------- END - onCreate -----------------
		
		
		
		class SplashAsyncTask extends AsyncTask<String, String, String> {

			@Override
			protected String doInBackground(String... uri) {
				// Wait before loading next activity
				int iWaited = 0;
				// 1000 ms in 100 ms steps gives ten sleeps. An interrupt ends the wait early, and
				// the next screen opens at once.
				while(iWaited < _SPLASH_SCREEN_TIME) {
					try {
						Thread.sleep(100);
						iWaited +=100;
		 
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				return "ok";
			}
		 
			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
	
			}
		 
			@Override
			protected void onPostExecute(String sResult) {
				super.onPostExecute(sResult);
				// A splash screen left (Back) or rebuilt (rotation) meanwhile opens nothing
				if(isFinishing() || isChangingConfigurations()) return;
				// Load introduction screen
				Intent introductionActivity = new Intent(SplashScreenActivity.this, IntroductionActivity.class);
				startActivity(introductionActivity);
				// Finishing removes the splash screen, so Back from the introduction screen does
				// not return here.
				finish();
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
		}
		// -------------- END - onPause ---------------

		
		
		// Start Analytics tracker
		@Override
		protected void onStart() {
			super.onStart();
			// Create Flurry Analytics Session
			try {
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
