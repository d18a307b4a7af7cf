/*
 * Builds the main screen as a host of five tabs, each showing its own fragment in the container
 * view. A tab-change listener checks connectivity on each switch. When the user is not logged in,
 * it refuses the question and profile tabs: it restores the last accepted tab, kept in
 * _currentTabTag, and offers a login dialog. Analytics sessions open in onStart and close in
 * onStop. Activity results are handed to the question fragment, and changeTab lets other code
 * switch tabs through the same listener.
 */
package ca.melrilia.can24;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import ca.melrilia.can24.fragment.AboutFragment;
import ca.melrilia.can24.fragment.CanFragment;
import ca.melrilia.can24.fragment.LastWinnerFragment;
import ca.melrilia.can24.fragment.ProfileFragment;
import ca.melrilia.can24.fragment.QuestionFragment;

import com.flurry.android.FlurryAgent;

public class MainActivity extends BaseFragmentActivity {


	
	/**
	 * Each tag serves as the tab id that the listener receives and as the tag of that tab's
	 * fragment in the fragment manager. onActivityResult relies on the second use to find the
	 * question fragment.
	 */
	public static final String TAB_CAN_TAG = "canTab";
	public static final String TAB_QUESTION_TAG = "questionTab";
	public static final String TAB_LAST_WINNER_TAG = "lastWinnerTab";
	public static final String TAB_PROFILE_TAG = "profileTab";
	public static final String TAB_ABOUT_TAG = "aboutTab";
	
	// Helpers constants
	private static final String _TAG = MainActivity.class.getSimpleName();
	private FragmentTabHost _tabHost;
	
	/**
	 * Holds the last tab the listener accepted, so a refused switch can go back to it. It starts
	 * at the can tab because that tab is added first and is the one shown at launch.
	 */
	private String _currentTabTag = TAB_CAN_TAG;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		/*******************************************************
		 * TABHOST SETTINGS
		 *******************************************************/
		// Setup TabHost
		_tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);		
		// Must run before any addTab. It binds the host to the support fragment manager and to the
		// container that receives each tab's fragment.
		_tabHost.setup(this, getSupportFragmentManager(), R.id.container);
						
		// Add one tab per content fragment
		_tabHost.addTab(_tabHost.newTabSpec(TAB_CAN_TAG).setIndicator(prepareTabView(getString(R.string.main_tabhost_can_label), R.drawable.tab_can_bg_selector)), CanFragment.class, new Bundle());
		_tabHost.addTab(_tabHost.newTabSpec(TAB_QUESTION_TAG).setIndicator(prepareTabView(getString(R.string.main_tabhost_question_label), R.drawable.tab_questions_bg_selector)), QuestionFragment.class, new Bundle());
		_tabHost.addTab(_tabHost.newTabSpec(TAB_LAST_WINNER_TAG).setIndicator(prepareTabView(getString(R.string.main_tabhost_last_winner_label), R.drawable.tab_last_winners_bg_selector)), LastWinnerFragment.class, new Bundle());
		_tabHost.addTab(_tabHost.newTabSpec(TAB_PROFILE_TAG).setIndicator(prepareTabView(getString(R.string.main_tabhost_profile_label), R.drawable.tab_profile_bg_selector)), ProfileFragment.class, new Bundle());
		_tabHost.addTab(_tabHost.newTabSpec(TAB_ABOUT_TAG).setIndicator(prepareTabView(getString(R.string.main_tabhost_about_label), R.drawable.tab_info_bg_selector)), AboutFragment.class, new Bundle());

		
		// Change color of TabHost's labels
		for(int i=0; i<_tabHost.getTabWidget().getChildCount(); i++) {
		    // Every indicator comes from prepareTabView, so each child of the tab widget has a
		    // TabTextView to recolor.
		    TextView tv = (TextView) _tabHost.getTabWidget().getChildAt(i).findViewById(R.id.TabTextView);
		    tv.setTextColor(getResources().getColorStateList(R.color.tab_text_color_selector));
		    
		    // Set explicitly color for every TabHost to match actionBar color
		    _tabHost.getTabWidget().getChildAt(i).setBackgroundColor(getResources().getColor(R.color.tabhost_bg_color));
		}
		
		// Event OnTabChangeListener
		_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// When tab changed
			@Override
			public void onTabChanged(String tabId) {
				// Make sure there is Internet connectivity for that Fragment
				if(!isOnline())
					handleNoConnectivity();
				
				// If change tab to change for "question" or "profile", and user is not logged
				if(!isLogged() && (tabId.equals(TAB_QUESTION_TAG) || tabId.equals(TAB_PROFILE_TAG) )) {
					// Change back the tab, and remind user he needs to login
					_tabHost.setCurrentTabByTag(_currentTabTag);
					// Restoring the tab above re-enters this listener with the previously accepted
					// tag. That call passes the login check and only stores the same tag again, so
					// _currentTabTag is unchanged when the dialog opens.
					showAuthentificationAlertDialog();
				}
				else {
					// Fin, change tab
					_currentTabTag = tabId;
				}
			}
			// ----- END - OnTabChangeListener.onTabChanged -----
		});
		// ---- END - setOnTabChangedListener -----

	}
	// ----------------- END - onCreate -----------------
	
	
	
	/**
	 * Helper to load custom tab view
	 */
	private View prepareTabView(final String text, final int resId) {
	    // Builds one indicator view per call, so no two tabs share a view.
	    final View view = LayoutInflater.from(this).inflate(R.layout.view_tab, null);
	    ImageView iv = (ImageView) view.findViewById(R.id.TabImageView);
	    TextView tv = (TextView) view.findViewById(R.id.TabTextView);
	    // A resource id of zero or less leaves the layout's own image in place.
	    if (resId > 0)
	        iv.setImageResource(resId);
	    tv.setText(text);
	    return view;
	}
	// ----------------- END - prepareTabView -----------------
	
	
	
	/**
	 * Start Analytics tracker
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Create Flurry Analytics Session
		try {
			// Paired with onEndSession in onStop. Any exception is only logged, so an analytics
			// failure never stops the activity from starting.
			FlurryAgent.onStartSession(this, ConfigFile.API_FLURRY_KEY);
		}
		catch(Exception e) {
			Log.e(IntroductionActivity.class.getSimpleName(), "Flurry Start error : " + e.getMessage());
		}
	};
	// ---------------- END - onStart -----------------
	
	
	
	/**
	 * Stop Analytics tracker
	 */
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
	
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The question fragment is created only once its tab has been shown. Before that the
    	// lookup returns null and the result is dropped.
    	super.onActivityResult(requestCode, resultCode, data);
		// Forward the result to the question fragment
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_QUESTION_TAG);
		if(fragment != null)
			((QuestionFragment)fragment).onActivityResult(requestCode, resultCode, data);
    }
   
    
    
	/**
	 * Show a "need to login" alert dialog 
	 */
	private void showAuthentificationAlertDialog() {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.this);
		dlgAlert.setTitle(getString(R.string.dialogbox_need_login_title));
		dlgAlert.setMessage(getString(R.string.dialogbox_need_login_message));
		dlgAlert.setCancelable(true);
		
		// Opens the login screen on top of this activity without finishing it. Returning shows the
		// same tab that was displayed before the refused switch.
		dlgAlert.setPositiveButton(getString(R.string.dialogbox_need_login_ok_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Launch LoginActivity
				Intent loginActivity = new Intent(MainActivity.this, LoginActivity.class);
				startActivity(loginActivity);
				dialog.dismiss();

			}
		});
		
		// Cancel only closes the dialog, leaving the user on the restored tab.
		dlgAlert.setNegativeButton(getString(R.string.dialogbox_need_login_cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		
		dlgAlert.create().show();
	}
	// ----------------- END - showAuthentificationAlertDialog -----------------
	

	/**
	 * Programmatical change of tab
	 */
	public void changeTab(String tabTag) {
		// Goes through the tab-change listener whenever the tab actually changes. A call for the
		// question or profile tab while logged out is therefore reverted and shows the login
		// dialog.
		_tabHost.setCurrentTabByTag(tabTag);
	}

	
	
	
	
}
