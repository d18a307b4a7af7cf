/*
 * Shows the game area as a web page whose address comes from the user preferences. When a link is
 * stored, the web view is revealed, JavaScript is enabled and the page is loaded. Otherwise both
 * the web view and the session-finished panel stay hidden. A WebViewClient opens a progress dialog
 * each time a page starts and closes it when the page finishes. The _progressDialog field is
 * shared by those callbacks, showProgressDialog and onDestroyView, and an analytics event is
 * logged once the activity is created.
 */
package ca.melrilia.can24.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import ca.melrilia.can24.R;
import ca.melrilia.can24.helper.UserSharePrefs;

import com.flurry.android.FlurryAgent;

public class CanFragment extends Fragment {
	private final String TAG = CanFragment.class.getSimpleName();
	
	/**
	 * These are held as fields so the client callbacks and onDestroyView can reach the web view
	 * and the dialog after onCreateView has returned.
	 */
	private WebView _canWebView = null;
	private RelativeLayout _sessionIsFinishRelativeLayout = null;
	private ProgressDialog _progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_can, null);
		
		_canWebView = (WebView)v.findViewById(R.id.canWebView);
		// Both views start hidden, and only a usable link below makes the web view visible.
		_canWebView.setVisibility(View.GONE);
		
		_sessionIsFinishRelativeLayout = (RelativeLayout)v.findViewById(R.id.sessionIsFinishRelativeLayout);
		_sessionIsFinishRelativeLayout.setVisibility(View.GONE);
		
		UserSharePrefs userSharePrefs = new UserSharePrefs(getActivity());
		
		// A null link and an empty string both skip loading, which leaves neither view visible.
		if(userSharePrefs.getAfpLink()!=null && userSharePrefs.getAfpLink().isEmpty()==false)
		{
			Log.i(TAG, "AFP URL = "+userSharePrefs.getAfpLink());
			
			_canWebView.setVisibility(View.VISIBLE);
			
			_canWebView.getSettings().setJavaScriptEnabled(true);
			
			// Every onPageStarted goes through showProgressDialog, which replaces any open dialog,
			// so onPageFinished only has to close the one held in the field.
			_canWebView.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			    }
			    
			    @Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			        // Afficher le ProgressDialog
			        showProgressDialog();
			    }

			    @Override
			    public void onPageFinished(WebView view, String url) {
			    	// Fermé le ProgressDialog
			    	if(_progressDialog!=null && _progressDialog.isShowing()==true)
					{
						_progressDialog.dismiss();
					}
			    }
			});
			
			// Loading starts only after the client is installed, so the very first onPageStarted
			// already opens the dialog.
			_canWebView.loadUrl(userSharePrefs.getAfpLink());
		}
		
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try
		{
			FlurryAgent.logEvent("Début de la session CanFragment");
		}
		catch(Exception e)
		{
			Log.e(LastWinnerFragment.class.getSimpleName(), "Erreur loging with Flurry : " + e.getMessage());
		}
	}
	
	/**
	 * La vue quittée, la page cesse de charger et son ProgressDialog est fermé.
	 */
	@Override
	public void onDestroyView() {
		_canWebView.stopLoading();
		if(_progressDialog!=null && _progressDialog.isShowing()==true)
		{
			_progressDialog.dismiss();
		}
		super.onDestroyView();
	}
	
	/**
	 * Any dialog still showing is dismissed first, so only the newest one is referenced and can
	 * later be closed. It is not cancelable, so only onPageFinished or onDestroyView removes it.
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
}
