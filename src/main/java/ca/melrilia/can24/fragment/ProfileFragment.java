/*
 * Shows the signed-in user's profile. onCreateView reads the phone number and any sponsor number
 * from UserSharePrefs, configures the shared image loader and shows the profile background of the
 * current session. The ranking panel stays hidden until the show-ranking button runs bindRanking:
 * a non-cancelable progress dialog opens, UserWebService fetches the ranking asynchronously, and
 * its Handler fills and reveals the panel before closing the dialog. The logout icon opens a
 * confirmation dialog whose positive button clears the stored user and opens LoginActivity. An
 * analytics event is logged once the activity is created.
 */
package ca.melrilia.can24.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.melrilia.can24.LoginActivity;
import ca.melrilia.can24.MainActivity;
import ca.melrilia.can24.R;
import ca.melrilia.can24.domain.Session;
import ca.melrilia.can24.helper.SessionHelper;
import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.webservice.UserWebService;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class ProfileFragment extends Fragment implements View.OnClickListener {
	private final String TAG = ProfileFragment.class.getSimpleName();
	
	private LinearLayout _sponsorPhoneNumberLinearLayout;
	private TextView _phoneNumberTextView;
	private TextView _sponsorPhoneNumberTextView;
	private LinearLayout _myRankingLinearLayout;
	private Button _showMyRankingButton;
	private TextView _userRankingTextView;
	private ImageView _logoutButton;
	
	private ProgressDialog _progressDialog;
	
	/**
	 * Created in onCreateView and reused by bindRanking for the phone number, so a ranking request
	 * needs the view to have been created first.
	 */
	UserSharePrefs _userSharePrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile, null);
		
		_sponsorPhoneNumberLinearLayout = (LinearLayout)view.findViewById(R.id.sponsorPhoneNumberLinearLayout);
		
		_phoneNumberTextView = (TextView)view.findViewById(R.id.phoneNumberTextView);
		_sponsorPhoneNumberTextView = (TextView)view.findViewById(R.id.sponsorPhoneNumberTextView);
		_myRankingLinearLayout = (LinearLayout)view.findViewById(R.id.myRankingLinearLayout);
		// The panel stays hidden until a ranking reply arrives, and a reply that matches neither
		// known id leaves it hidden.
		_myRankingLinearLayout.setVisibility(View.GONE);
		_showMyRankingButton = (Button)view.findViewById(R.id.showMyRankingButton);
		_showMyRankingButton.setOnClickListener(this);
		_userRankingTextView = (TextView)view.findViewById(R.id.userRankingTextView);
		
		_logoutButton = (ImageView)view.findViewById(R.id.logoutButton);
		// The logout icon has its own listener, so onClick below only has to handle the ranking
		// button.
		_logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutAlertDialog();
			}
		});
		

		_userSharePrefs = new UserSharePrefs(getActivity());
		_phoneNumberTextView.setText(_userSharePrefs.getCurrentUserPhoneNumber());
		
		String sponsorPhoneNumber = _userSharePrefs.getCurrentUserSponsorPhoneNumber();
		// Je check si l'utilisateur a un numero de téléphone de parrain
		if(sponsorPhoneNumber!=null && sponsorPhoneNumber.isEmpty()==false && sponsorPhoneNumber.equals("null")==false)
		{
			_sponsorPhoneNumberTextView.setText(sponsorPhoneNumber);
			_sponsorPhoneNumberLinearLayout.setVisibility(View.VISIBLE);
			Log.d(TAG, "sponsorPhoneNumber="+sponsorPhoneNumber);
		}
		else
		{
			_sponsorPhoneNumberLinearLayout.setVisibility(View.GONE);
			Log.d(TAG, "NO SPONSOR PHONE");
		}
		
		// These are the same image options as in LastWinnerFragment: disk and memory caching,
		// exact scaling, a 300 ms fade-in, a weak memory cache and a 100 MiB disk cache on the
		// process-wide loader.
		DisplayImageOptions oDefaultImageLoaderOptions = new DisplayImageOptions.Builder()
	        .cacheOnDisc(true).cacheInMemory(true)
	        .imageScaleType(ImageScaleType.EXACTLY)
	        .displayer(new FadeInBitmapDisplayer(300)).build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
	        .defaultDisplayImageOptions(oDefaultImageLoaderOptions)
	        .memoryCache(new WeakMemoryCache())
	        .discCacheSize(100 * 1024 * 1024).build();
		ImageLoader.getInstance().init(config);
		
		// Setting the background image
		Session currentSession = SessionHelper.getInstance().getCurrentSession();
		// Without a session or a path the view is hidden; if displayImage throws, the visibility
		// call after it is skipped and the error is only logged.
		if(currentSession!=null && currentSession.getProfilBackgroundImagePath()!=null && currentSession.getProfilBackgroundImagePath().isEmpty()==false )
		{
			try
			{
				ImageLoader.getInstance().displayImage(currentSession.getProfilBackgroundImagePath(), ((ImageView)view.findViewById(R.id.profileBackgroundImageView)));
				((ImageView)view.findViewById(R.id.profileBackgroundImageView)).setVisibility(View.VISIBLE);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error while loading background image : " + e.getMessage());
			}
		}
		else
		{
			((ImageView)view.findViewById(R.id.profileBackgroundImageView)).setVisibility(View.GONE);
		}
		
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try
		{
			FlurryAgent.logEvent("Début de la session Mon profil");
		}
		catch(Exception e)
		{
			Log.e(LastWinnerFragment.class.getSimpleName(), "Erreur loging with Flurry : " + e.getMessage());
		}
	}
	
	private void bindRanking() 
	{
		showProgressDialog();
		
		UserWebService userWebService = new UserWebService();
		
		// The phone number stored in the preferences identifies the user to the service.
		userWebService.getUserRankingAsync(_userSharePrefs.getCurrentUserPhoneNumber(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// There are three outcomes: success with a value, not-found, or anything else,
				// which leaves the panel unchanged. The dialog is closed after each of them.
				if(msg.arg1 == UserWebService.GET_RANKING_SUCCESS_ID) 
				{
					if(msg.obj!=null) 
					{
						// The service value is zero-based and shown one-based, so 0 displays 1 and
						// 4 displays 5. A value of -1 gives 0, and that or anything lower shows
						// the no-ranking label instead.
						int ranking = Integer.parseInt(msg.obj.toString())+1;
						
						if(ranking>0)
						{
							_userRankingTextView.setText(String.valueOf(ranking));
						}
						else
						{
							_userRankingTextView.setText(getString(R.string.fragment_profile_user_no_ranking_label));
						}
						
						_myRankingLinearLayout.setVisibility(View.VISIBLE);
					}
				}
				else if(msg.arg1 == UserWebService.GET_RANKING_NOT_FOUND_ID) {
					// Not-found also shows the no-ranking label, but only when the reply carries a
					// non-null obj.
					if(msg.obj != null) {
						_userRankingTextView.setText(getString(R.string.fragment_profile_user_no_ranking_label));
						_myRankingLinearLayout.setVisibility(View.VISIBLE);
					}
				}
				
				if(_progressDialog!=null && _progressDialog.isShowing()==true)
				{
					_progressDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Any dialog still showing is dismissed before a new one is made, so repeated presses leave
	 * only the newest one referenced. It cannot be cancelled, so only a ranking reply closes it.
	 */
	private void showProgressDialog() 
	{
		if(_progressDialog!=null && _progressDialog.isShowing()==true)
		{
			_progressDialog.dismiss();
		}
		
		_progressDialog = new ProgressDialog(getActivity());
		_progressDialog.setIndeterminate(true);
		_progressDialog.setMessage(getString(R.string.progress_dialog_generic_please_wait_message));
		_progressDialog.setCancelable(false);
		_progressDialog.show();
	}

	@Override
	public void onClick(View view) 
	{
		// Only the ranking button reaches this listener; any other view is ignored.
		if (view.equals(_showMyRankingButton)) 
		{
			bindRanking();
		}
	}
	
	private void showLogoutAlertDialog() 
	{
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
	    dlgAlert.setTitle(getString(R.string.dialogbox_confirm_logout_title));
	    dlgAlert.setMessage(getString(R.string.dialogbox_confirm_logout_message));
	    // Because the dialog is cancelable, the back key closes it like the cancel button, without
	    // logging out.
	    dlgAlert.setCancelable(true);
	    dlgAlert.setPositiveButton(getString(R.string.dialogbox_confirm_logout_ok_button), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  // Order: clear the stored user, switch the host to the can tab, then open
		    	  // LoginActivity. The cast requires the host activity to be a MainActivity.
		    	  UserSharePrefs userSharePrefs = new UserSharePrefs(getActivity());
		    	  // Je supprime l'utilisateur des préférences
		    	  userSharePrefs.setCurrentUser(null);
		    	  
		    	  // Je mets l'onglet zone de jeu
		    	  ((MainActivity)getActivity()).changeTab(MainActivity.TAB_CAN_TAG);
		    	  
		    	  // Je redirige sur la page LoginActivity
		    	  Intent intent = new Intent(getActivity(), LoginActivity.class);
		          startActivity(intent);
		    	  
		    	  dialog.dismiss();
		      }
	    });
	    
	    dlgAlert.setNegativeButton(getString(R.string.dialogbox_confirm_logout_cancel_button), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		    	  // Cancel only closes the dialog; the stored user and the selected tab stay
		    	  // unchanged.
		    	  dialog.dismiss();
		      }
	    });

	    dlgAlert.create().show();
	}
}
