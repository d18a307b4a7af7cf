/*
 * Shows the about screen by inflating its layout and rendering the license text from a string
 * resource as HTML in a text view. Once the activity is created it logs an analytics event through
 * FlurryAgent, and any exception from that call is caught and only logged.
 */
package ca.melrilia.can24.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.melrilia.can24.R;

import com.flurry.android.FlurryAgent;

public class AboutFragment extends Fragment {
	private final String TAG = AboutFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_about, null);
		
		TextView eulaContentTextView = (TextView)v.findViewById(R.id.eulaContentTextView);
		
		// Html.fromHtml turns the markup in the resource into styled text, so its tags show as
		// formatting rather than as literal characters.
		eulaContentTextView.setText(Html.fromHtml(getString(R.string.fragment_about_eula_content)));
		
	    return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try
		{
			FlurryAgent.logEvent("Début de la session À propos");
		}
		catch(Exception e)
		{
			Log.e(LastWinnerFragment.class.getSimpleName(), "Erreur loging with Flurry : " + e.getMessage());
		}
	}
}
