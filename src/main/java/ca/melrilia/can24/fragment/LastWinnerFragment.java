/*
 * Lists the latest winners. onCreateView configures the shared image loader, shows the champion
 * background of the current session when it has a path, attaches an empty-list placeholder and
 * then calls bindLastWinners. That method opens a non-cancelable progress dialog and asks
 * WinnerWebService for the winners asynchronously. The Handler it passes closes the dialog and
 * installs a LastWinnersListAdapter over the returned list, or over an empty list for any other
 * reply. An analytics event is logged once the activity is created.
 */
package ca.melrilia.can24.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.melrilia.can24.R;
import ca.melrilia.can24.domain.LastWinner;
import ca.melrilia.can24.domain.Session;
import ca.melrilia.can24.helper.EntityListHelper;
import ca.melrilia.can24.helper.SessionHelper;
import ca.melrilia.can24.webservice.WinnerWebService;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

public class LastWinnerFragment extends Fragment {
	private final String TAG = LastWinnerFragment.class.getSimpleName();
	
	private ListView _lastWinnersListView;
	
	private ProgressDialog _progressDialog;
	private LastWinnersListAdapter _lastWinnersListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_last_winner, null);
		
		// Images are cached on disk and in memory, scaled to the exact view size and faded in over
		// 300 milliseconds.
		DisplayImageOptions oDefaultImageLoaderOptions = new DisplayImageOptions.Builder()
	        .cacheOnDisc(true).cacheInMemory(true)
	        .imageScaleType(ImageScaleType.EXACTLY)
	        .displayer(new FadeInBitmapDisplayer(300)).build();
		
		// The disk cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes, and the weak memory
		// cache lets the garbage collector reclaim bitmaps that nothing still references.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity().getApplicationContext())
	        .defaultDisplayImageOptions(oDefaultImageLoaderOptions)
	        .memoryCache(new WeakMemoryCache())
	        .discCacheSize(100 * 1024 * 1024).build();
		ImageLoader.getInstance().init(config);
		
		// Setting the background image
		Session currentSession = SessionHelper.getInstance().getCurrentSession();
		// The background needs a current session and a non-null, non-empty path; if displayImage
		// throws, the visibility call after it is skipped and the error is only logged.
		if(currentSession!=null && currentSession.getChampionBackgroundImagePath()!=null && currentSession.getChampionBackgroundImagePath().isEmpty()==false )
		{
			try
			{
				ImageLoader.getInstance().displayImage(currentSession.getChampionBackgroundImagePath(), ((ImageView)view.findViewById(R.id.lastWinnerBackgroundImageView)));
				((ImageView)view.findViewById(R.id.lastWinnerBackgroundImageView)).setVisibility(View.VISIBLE);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error while loading background image : " + e.getMessage());
			}
		}
		else
		{
			((ImageView)view.findViewById(R.id.lastWinnerBackgroundImageView)).setVisibility(View.GONE);
		}
		
		_lastWinnersListView = (ListView)view.findViewById(R.id.lastWinnersListView);
		// EntityListHelper supplies the text the list shows while it has no rows, which is also
		// what an unsuccessful reply leads to.
		_lastWinnersListView.setEmptyView(EntityListHelper.EntityListIsEmptyText(_lastWinnersListView, getString(R.string.fragment_last_winners_list_is_empty)));
		
		// Binding comes last so the list view field is already set when the asynchronous reply
		// uses it.
		bindLastWinners();
		
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try
		{
			FlurryAgent.logEvent("Début de la session DésQueDésQueur");
		}
		catch(Exception e)
		{
			Log.e(LastWinnerFragment.class.getSimpleName(), "Erreur loging with Flurry : " + e.getMessage());
		}
	}
	
	private void bindLastWinners() 
	{
		showProgressDialog();
		
		WinnerWebService winnerWebService = new WinnerWebService();
		
		winnerWebService.getLastWinnersAsync(new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// The dialog is closed first, so it goes away on every reply, successful or not.
				if(_progressDialog!=null && _progressDialog.isShowing()==true)
				{
					_progressDialog.dismiss();
				}
				
				ArrayList<LastWinner> lastWinnersList;
				
				// The result is used only when arg1 equals SUCCESS_ID and obj is an ArrayList; any
				// other reply, a null obj included, becomes an empty list. The element type is
				// unchecked and is taken from the reply as is.
				if(msg.arg1 == WinnerWebService.SUCCESS_ID && (msg.obj instanceof ArrayList))
				{
					lastWinnersList = (ArrayList<LastWinner>)msg.obj;
				}
				else
				{
					lastWinnersList = new ArrayList<LastWinner>();
				}
				
				_lastWinnersListAdapter = new LastWinnersListAdapter(lastWinnersList);
				_lastWinnersListView.setAdapter(_lastWinnersListAdapter);
			}
		});
	}
	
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
	
	public class LastWinnersListAdapter extends BaseAdapter {
		/**
		 * The adapter keeps the caller's list itself rather than a copy.
		 */
		protected ArrayList<LastWinner> data;
		
		public LastWinnersListAdapter(ArrayList<LastWinner> d) {
			data = d;
		}
		
		/**
		 * A null list counts as zero rows.
		 */
		public int getCount() {
			if (data == null) {
				return 0;
			} else {
				return data.size();
			}
		}

		/**
		 * A null list or an out-of-range position is caught and logged, and null is returned
		 * instead of an exception.
		 */
		public Object getItem(int position) {
			Object return_item = null;

			try {
				return_item = data.get(position);
			} catch(Exception e) {
				Log.e(TAG, "Error : "+e.getMessage());
			}

			return return_item;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder viewHolder;
			
			// A fresh row is inflated and its three text views are cached in a ViewHolder tag only
			// once; recycled rows read that holder back and skip findViewById.
			if(rowView == null) {
				rowView = getActivity().getLayoutInflater().inflate(R.layout.fragment_last_winner_row, null);
				viewHolder = new ViewHolder();
				viewHolder.nameTextView = (TextView)rowView.findViewById(R.id.nameTextView);
				viewHolder.questionTextView = (TextView)rowView.findViewById(R.id.questionTextView);
				viewHolder.answerTextView = (TextView)rowView.findViewById(R.id.answerTextView);
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)rowView.getTag();
			}
			
			LastWinner lastWinner = data.get(position);
			
			// For example, name A, last name B and time 42 give the text "A B (42 " followed by
			// the seconds label and ")".
			viewHolder.nameTextView.setText(lastWinner.getName()+" "+lastWinner.getLastName()+" ("+lastWinner.getTimeDidInSec()+" "+getString(R.string.fragment_last_winner_did_in_second_label)+")");
			// The labels are joined directly to the question and the solution, so any separating
			// space has to be in the string resources.
			viewHolder.questionTextView.setText(getString(R.string.fragment_last_winner_question_label)+lastWinner.getQuestion());
			viewHolder.answerTextView.setText(getString(R.string.fragment_last_winner_answer_label)+lastWinner.getSolution());
			
			return rowView;
		}
		
		class ViewHolder {
			public TextView nameTextView;
			public TextView questionTextView;
			public TextView answerTextView;
		}
	}
}
