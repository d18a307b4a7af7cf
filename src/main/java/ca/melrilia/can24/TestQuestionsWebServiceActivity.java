/*
 * Test screen that, when its button is tapped, asks the question web service for the next question
 * for the user stored in UserSharePrefs, and shows the question text or a status in one text view.
 * The request runs asynchronously, and its outcome comes back as a Handler message whose what
 * field picks the branch.
 */
package ca.melrilia.can24;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.melrilia.can24.domain.Question;
import ca.melrilia.can24.helper.UserSharePrefs;
import ca.melrilia.can24.webservice.QuestionWebService;

import java.util.Date;

public class TestQuestionsWebServiceActivity extends Activity {

	private TextView _statusTextView = null;
	UserSharePrefs _userSharePrefs = null;
	/**
	 * Holds the last question received, or null once the service reports none; bindQuestion reads
	 * it.
	 */
	private Question _currentQuestion = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_questions_web_service);
		
		_userSharePrefs = new UserSharePrefs(this);
		
		_statusTextView = (TextView)findViewById(R.id.statusTextView);
		
		Button getQuestionButton = (Button)findViewById(R.id.getQuestionButton);
		getQuestionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initQuestion();
			}
		});
	}

	private void initQuestion() {
		
		QuestionWebService getQuestionService = new QuestionWebService();
		
		
		
		getQuestionService.getQuestionAsync(_userSharePrefs.getCurrentUserId(), _userSharePrefs.getCurrentUserPhoneNumber(), new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == QuestionWebService.SUCCESS_ID) {
					if(msg.obj != null && msg.obj instanceof Question) {
						_currentQuestion = (Question)msg.obj;
						
						// Stamps the local time the question arrived as the user's start time,
						// before it is displayed.
						_currentQuestion.setUserStartTime(new Date());
						
						bindQuestion();
					}
					else {
						// A success message without a Question object is treated the same as no
						// more questions.
						_currentQuestion = null;
						_statusTextView.setText("NO MORE QUESTION");
					}
				}
				else if (msg.what == QuestionWebService.NO_MORE_QUESTION_ID) {
					_currentQuestion = null;
					_statusTextView.setText("NO MORE QUESTION");
				}
				else {
					// Any other what code shows msg.obj in an error toast and leaves the previous
					// question in place.
					Toast.makeText(TestQuestionsWebServiceActivity.this, "Erreur API WEB : " + msg.obj, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void bindQuestion() {
		if(_currentQuestion != null) {
			_statusTextView.setText(_currentQuestion.getQuestion());
		}
		else {
			_statusTextView.setText("NO QUESTION FROM API");
		}
	}
}
