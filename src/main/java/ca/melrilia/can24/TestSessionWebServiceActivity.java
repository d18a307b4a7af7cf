/*
 * Test screen with two buttons that each call the session web service asynchronously. One fetches
 * the current session and lists each getter of the returned Session in the status view; the other
 * fetches the server's current time. Both results return as Handler messages where arg1 holds the
 * outcome code and arg2 an error detail shown on failure. onClick tells the buttons apart by
 * comparing the clicked view with the stored fields.
 */
package ca.melrilia.can24;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ca.melrilia.can24.domain.Session;
import ca.melrilia.can24.webservice.SessionWebService;

import java.util.Date;

public class TestSessionWebServiceActivity extends Activity implements View.OnClickListener {

	private TextView _statusTextView = null;
	/**
	 * Kept as fields so onClick can match the clicked view against them; both buttons share this
	 * activity as listener.
	 */
	private Button _getCurrentSessionButton;
	private Button _getCurrentServerTimeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_session_web_service);
		
		_statusTextView = (TextView)findViewById(R.id.statusTextView);
		
		_getCurrentSessionButton = (Button)findViewById(R.id.getCurrentSessionButton);
		_getCurrentSessionButton.setOnClickListener(this);
		
		_getCurrentServerTimeButton = (Button)findViewById(R.id.getCurrentServerTimeButton);
		_getCurrentServerTimeButton.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if(v.equals(_getCurrentSessionButton)) {
			
			// Each click creates a new service, so repeated taps start separate requests whose
			// results overwrite the status text in arrival order.
			SessionWebService getCurrentSessionService = new SessionWebService();
			getCurrentSessionService.getCurrentSessionAsync(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg != null) {
						if(msg.arg1 == SessionWebService.SUCCESS_ID) {
							// Stays null when arg1 reports success but obj is not a Session, so
							// the status view is then given null.
							String sStatusText = null; 
							if(msg.obj != null && msg.obj instanceof Session) {
								sStatusText = "GET SESSION SUCCESS : ";
								sStatusText += "\ngetId() = " + ((Session)msg.obj).getId();
								sStatusText += "\ngetType() = " + ((Session)msg.obj).getType();
								sStatusText += "\ngetIntroductionText() = " + ((Session)msg.obj).getIntroductionText();
								sStatusText += "\ngetChampionBackgroundImagePath() = " + ((Session)msg.obj).getChampionBackgroundImagePath();
								sStatusText += "\ngetProfilBackgroundImagePath() = " + ((Session)msg.obj).getProfilBackgroundImagePath();
								sStatusText += "\ngetQuestionBackgroundImagePath() = " + ((Session)msg.obj).getQuestionBackgroundImagePath();
								sStatusText += "\ngetCurrency() = " + ((Session)msg.obj).getCurrency();
								sStatusText += "\ngetIsFreeSession() = " + ((Session)msg.obj).getIsFreeSession();
								sStatusText += "\ngetJackpotAmount() = " + ((Session)msg.obj).getJackpotAmount();
								sStatusText += "\ngetParticipationAmount() = " + ((Session)msg.obj).getParticipationAmount();
								sStatusText += "\ngetStartTime() = " + ((Session)msg.obj).getStartTime();
								sStatusText += "\ngetEndTime() = " + ((Session)msg.obj).getEndTime();
								sStatusText += "\ngetServerCurrentTime() = " + ((Session)msg.obj).getServerCurrentTime();
							}
							_statusTextView.setText(sStatusText);
						} else if(msg.arg1 == SessionWebService.NOT_FOUND_ID){
							_statusTextView.setText("GET SESSION SUCCESS : \nAucune session n'est active");
						} else {
							// Any other code shows arg2 in parentheses, for example arg2 of 3
							// gives Erreur générale (3).
							_statusTextView.setText("GET SESSION ERROR : \nErreur g\u00e9n\u00e9rale (" + msg.arg2 + ")");
						}
					}
				}
			});
			return;
		}
		
		if(v.equals(_getCurrentServerTimeButton)) {
			
			SessionWebService getCurrentServerTimeService = new SessionWebService();
			getCurrentServerTimeService.getCurrentServerTimeAsync(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg != null) {
						if(msg.arg1 == SessionWebService.SUCCESS_ID) {
							String sStatusText = null; 
							// Success with a non-Date obj still reports success and prints obj,
							// which reads null when nothing was returned.
							if(msg.obj != null && msg.obj instanceof Date) {
								sStatusText = "GET CURRENT SERVER TIME SUCCESS : \n (" + msg.obj + ")";
							}else {
								sStatusText = "GET CURRENT SERVER TIME SUCCESS : \n Aucune date n'a \u00e9t\u00e9 retourn\u00e9 (" + msg.obj + ")";
							}
							_statusTextView.setText(sStatusText);
						} else {
							// The server-time handler has no NOT_FOUND_ID branch, so that code
							// also lands here.
							_statusTextView.setText("GET CURRENT SERVER TIME ERROR : \nErreur g\u00e9n\u00e9rale (" + msg.arg2 + ")");
						}
					}
				}
			});
			return;
		}
	}
}
