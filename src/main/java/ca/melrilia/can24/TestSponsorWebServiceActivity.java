/*
 * Test screen that, when its button is tapped, asks the sponsor web service whether a sponsor
 * exists for a hard-coded identifier and writes the answer to the status view. The reply arrives
 * as a Handler message whose arg1 holds the outcome code.
 */
package ca.melrilia.can24;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ca.melrilia.can24.webservice.SponsorWebService;

public class TestSponsorWebServiceActivity extends Activity implements View.OnClickListener{

	private TextView _statusTextView = null;
	private Button _getSponsorButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_sponsor_web_service);
		
		_statusTextView = (TextView)findViewById(R.id.statusTextView);
		_getSponsorButton = (Button)findViewById(R.id.getSponsorButton);
		_getSponsorButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.equals(_getSponsorButton)) {
			
			SponsorWebService sponsorService = new SponsorWebService();
			// The identifier is fixed, so every tap checks the same value; the Handler is created
			// on the UI thread, so handleMessage can set the view directly.
			sponsorService.doesSponsorAlreadyExistAsync("1234567890", new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					if(msg != null) {
						if(msg.arg1 == SponsorWebService.SUCCESS_ID) {
							_statusTextView.setText("Appel de GetSponsor : Sponsor Existe d\u00e9ja");
						}else if(msg.arg1 == SponsorWebService.NOT_FOUND_ID) {
							_statusTextView.setText("Appel de GetSponsor : Sponsor N'existe pas");
						}else {
							// Codes other than SUCCESS_ID and NOT_FOUND_ID show arg2 as the error
							// detail.
							_statusTextView.setText("Appel de GetSponsor : Erreur g\u00e9n\u00e9rale (" + msg.arg2 + ")");
						}
					}
				}
			});
			
			return;
		}
	}
}
