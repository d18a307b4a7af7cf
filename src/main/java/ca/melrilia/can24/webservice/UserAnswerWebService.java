package ca.melrilia.can24.webservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.domain.UserAnswer;
import ca.melrilia.can24.helper.JSONHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Unlike the other services, this one puts the result code in Message.what rather than arg1.
 */
public class UserAnswerWebService {

	private final static String _TAG = 
			UserAnswerWebService.class.getSimpleName();
	
	public static int SUCCESS_ID = 1;
	public static int ERROR_GENERAL_ID = 3;
	
	
	public void createUserAnswerAsync(final UserAnswer userAnswer, final Handler responseHandler){
		Runnable mActionRunnable = new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				HttpResponse httpResponse = createUserAnswer(userAnswer);
				message.obj = httpResponse;
				if(httpResponse!=null && httpResponse.getStatusLine() != null){ 
					// Any 2xx status counts as success, e.g. 200, 201 or 204. Statuses from 300 up
					// are errors.
					if(httpResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_OK
					&& httpResponse.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES){
						message.what = SUCCESS_ID;
					} else {
						message.what = ERROR_GENERAL_ID;
						
						// On error, obj becomes a String with the body appended. If the body
						// cannot be read, the text ends with "null".
						String httpResponseAsString = null;
						try {
							httpResponseAsString = EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						String errorMessage = "Erreure générale du serveur : " + httpResponseAsString;
						message.obj = errorMessage;
					}
				} else {
					// Here obj is a String, not null, so the handler can show the same text in
					// both error paths.
					String errorMessage = "Erreur : la réponse du serveur est null";
					Log.e(_TAG, errorMessage);
					message.what = ERROR_GENERAL_ID;
					message.obj = errorMessage;
				}
				responseHandler.sendMessage(message);
            }        
		};
		
		Thread mActionThread = new Thread(mActionRunnable);
        mActionThread.start();
	}
	
	/**
	 * Envoie la réponse de l'utilisateur au serveur
	 * @param userAnswer La réponse de l'utilisateur
	 * @return Le corps de réponse
	 */
	private HttpResponse createUserAnswer(UserAnswer userAnswer){
		JSONObject userAnswerJSONObject = UserAnswer.getAsJSONObject(userAnswer);
		HttpResponse httpResponse = null;
		try {
			httpResponse = JSONHelper.postJSONFeed(ConfigFile.API_URL_CREATE_USER_ANSWER, userAnswerJSONObject);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(_TAG, "POST createUserAnswer Error : " + e.getMessage());
		}	
		return httpResponse;
	}
	
	
	/**
	 * Récupère la réponse d'un utilisateur
	 * @param phoneNumber Le numéro de l'utilisateur
	 * @param questionPk L'id de la question
	 * @return La réponse HttpResponse du serveur
	 */
	public HttpResponse getUserAnswer(String phoneNumber, long questionPk){
		// This is blocking and must be called off the main thread. The phone number is inserted
		// without spaces, as in SponsorWebService. Failures return null.
		HttpResponse httpResponse = null;
		try {
			String url = ConfigFile.API_URL_GET_USER_ANSWER.replace("[PHONE_NUMBER]", phoneNumber.replace(" ", ""));
			url = url.replace("[QUESTION_PK]", String.valueOf(questionPk));
			httpResponse = JSONHelper.readJSONFeed(url);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(_TAG, "getQuestion() Error : " + e.getMessage());
		}	
		return httpResponse;
	}
	
}
