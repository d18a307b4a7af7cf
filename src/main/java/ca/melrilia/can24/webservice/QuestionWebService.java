/*
 * Fetches the current question for a phone number and marks a question as shown to a user, each on
 * a new worker thread that reports through Message.what. Fetching chains a second request on the
 * same thread through UserAnswerWebService.getUserAnswer, which sets the question's selected
 * choice index, with -1 meaning no answer was found. Marking builds a JSON body with the user id,
 * question id and the device's current time, and POSTs it. In the marking call the handler is
 * optional, so it can be used without waiting for a result.
 */
package ca.melrilia.can24.webservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.domain.Question;
import ca.melrilia.can24.domain.UserAnswer;
import ca.melrilia.can24.helper.DateTimeFormatHelper;
import ca.melrilia.can24.helper.JSONHelper;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionWebService {

	private final static String _TAG 				= QuestionWebService.class.getSimpleName();
	
	public static int			SUCCESS_ID			= 1;
	/**
	 * Returned both for a 404 and for a 2xx response whose body does not yield a Question.
	 */
	public static int			NO_MORE_QUESTION_ID	= 2;
	public static int			ERROR_GENERAL_ID	= -1;
	
	public QuestionWebService() {
	}
	
	/**
	 * SUCCESS_ID comes with a Question in obj; NO_MORE_QUESTION_ID with a null obj;
	 * ERROR_GENERAL_ID with the error body string, or with a null obj when the response itself was
	 * null.
	 */
	public void getQuestionAsync(final long userId, final String phoneNumber, final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {
			@Override
	        public void run() {
	        	Message message = new Message();
	        	HttpResponse httpResponse = getQuestion(phoneNumber);
	        	
	        	message.obj = httpResponse;
	        	
	        	if (httpResponse!=null && httpResponse.getStatusLine()!=null) {

	        		if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {
				    	HttpEntity entity = httpResponse.getEntity();
				    	Question question = null;
				    	if (entity != null) {
				    		try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, "UTF-8");
								JSONObject responseJSONObject = new JSONObject(sHttpResponseJSONValue);
								// If reading or parsing fails, question stays null, which is
								// reported as NO_MORE_QUESTION_ID rather than as an error.
								question = Question.parseFromJSONObject(responseJSONObject);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e(_TAG, "JSONException : " + e.getMessage());
							} catch (ParseException e) {
								e.printStackTrace();
								Log.e(_TAG, "ParseException : " + e.getMessage());
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(_TAG, "IOException : " + e.getMessage());
							}
				    	}
				    	
				    	if (question != null) {
				    		
				    		UserAnswerWebService userAnswerWebService = new UserAnswerWebService();
				    		// The answer lookup runs on this same worker thread, so the message is
				    		// sent only after both requests have finished.
				    		HttpResponse userAnswerHttpResponse = userAnswerWebService.getUserAnswer(phoneNumber, question.getId());
				    		// Only exactly 200 counts here; any other status, including other 2xx
				    		// codes, leaves the question marked unanswered.
				    		if (userAnswerHttpResponse.getStatusLine().getStatusCode() == 200) {
				    			HttpEntity userAnswerEntity = userAnswerHttpResponse.getEntity();
						    	UserAnswer userAnswer = null;
						    	if (userAnswerEntity != null) {
						    		try {
										String userAnswerHttpResponseJSONValue = EntityUtils.toString(userAnswerEntity, "UTF-8");
										userAnswer = UserAnswer.parseFromJSONObject(new JSONObject(userAnswerHttpResponseJSONValue));
									} catch (JSONException e) {
										e.printStackTrace();
										Log.e(_TAG, "JSONException : " + e.getMessage());
									} catch (ParseException e) {
										e.printStackTrace();
										Log.e(_TAG, "ParseException : " + e.getMessage());
									} catch (IOException e) {
										e.printStackTrace();
										Log.e(_TAG, "IOException : " + e.getMessage());
									}
						    	}
						    	if (userAnswer != null) {
						    		// Copies the user's stored choice index onto the question so
						    		// the handler receives it already selected.
						    		question.setSelectedChoiceIndex(userAnswer.getUserChoiceIndex());
						    	}
						    	else {
						    		// -1 is set in each path that lacks a usable answer, so
						    		// handlers can read -1 as unanswered.
						    		question.setSelectedChoiceIndex(-1);
						    	}
				    		}
				    		else {
					    		question.setSelectedChoiceIndex(-1);
				    		}
				    		message.what = SUCCESS_ID;
					    	message.obj = question;
				    	}
				    	else {
				    		message.what = NO_MORE_QUESTION_ID;
				    		message.obj = null;
				    	}
			    	}
			    	else if (httpResponse.getStatusLine().getStatusCode() == 404) {
			    		message.what = NO_MORE_QUESTION_ID;
			    		message.obj = null;
			    	}
			    	else {
			    		// If the body can't be read, the exception message is sent in its place.
			    		String httpResponseAsString = null;
						try {
							httpResponseAsString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						} catch (ParseException e) {
							e.printStackTrace();
							httpResponseAsString = e.getMessage();
						} catch (IOException e) {
							e.printStackTrace();
							httpResponseAsString = e.getMessage();
						}
			    		message.what = ERROR_GENERAL_ID;
			    		message.obj = httpResponseAsString;
			    	}
				}
				else {
					Log.e(_TAG, "Erreur : la réponse est null");
					// obj stays null here because it was set from the null response.
					message.what = ERROR_GENERAL_ID;
				}
				
				responseHandler.sendMessage(message);
	        }
		};
		Thread mActionThread = new Thread(mActionRunnable);
		mActionThread.start();

	}
	
	/**
	 * The phone number, stripped of spaces, replaces the [PHONE_NUMBER] token just as in
	 * PurchaseWebService; a null number is caught and gives a null response.
	 */
	private HttpResponse getQuestion(String phoneNumber) {
		HttpResponse httpResponse = null;
    	try {
    		httpResponse = JSONHelper.readJSONFeed(ConfigFile.API_URL_GET_QUESTION.replace("[PHONE_NUMBER]", phoneNumber.replace(" ", "")));
		} catch (Exception e1) {
			Log.e(_TAG, "getQuestion() Error : "+e1.getMessage());
		}
    	return httpResponse;
	}
	
	/**
	 * responseHandler may be null; the POST still runs and its outcome is then only logged on
	 * failure.
	 */
	public void markQuestionAsDisplayedToUserAsync(final long questionId, final long userId, final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {
			@Override
	        public void run() {
				Message message = new Message();
				// The displayed date is taken when the worker runs, not when this method is
				// called.
				JSONObject objJSONObject = getAsJSONObject(questionId, userId, new Date());
				HttpResponse httpResponse = null;
				try {
					// A thrown exception leaves httpResponse null, which falls into the
					// null-response branch below.
					httpResponse = JSONHelper.postJSONFeed(ConfigFile.API_MARK_QUESTION_AS_DISPLAYED, objJSONObject);
				} catch (Exception e1) {
					Log.e(_TAG, "MARK QUESTION AS DISPLAYED TO USER POST Error : " + e1.getMessage());
				}
	        	message.obj = httpResponse;
	        	
	        	String errorMessage = "";
	        	if (httpResponse!=null && httpResponse.getStatusLine()!=null) {
	        		
	        		if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {
	        			message.what = SUCCESS_ID;
					}
	        		else {
	        			message.what = ERROR_GENERAL_ID;
	        			String httpResponseAsString = null;
	        			try {
							httpResponseAsString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
	        			errorMessage = "Erreure générale du serveur : " + httpResponseAsString;
	        			message.obj = errorMessage;
					}
				}
				else {
					errorMessage = "Erreur : la réponse du serveur est null";
					Log.e(_TAG, errorMessage);
					message.what = ERROR_GENERAL_ID;
					message.obj = errorMessage;
				}
				
				// This null check is what makes the handler optional for this method alone.
				if (responseHandler != null) {
					responseHandler.sendMessage(message);
				}
	        }
		};
		Thread mActionThread = new Thread(mActionRunnable);
		mActionThread.start();

	}
	
	/**
	 * For questionId 7 and userId 42 the result is
	 * {"users":[{"id":42}],"question":{"id":7},"deviceDisplayedDate":"<formatted date>"}; a
	 * JSONException is logged and returns the object filled only up to the failing put.
	 */
	private JSONObject getAsJSONObject(long questionId, long userId, Date date) {
 		JSONObject jsonObject = new JSONObject();
 		try {
 			
 			JSONArray userJSONArray = new JSONArray();
 			
 			JSONObject userJSONObject = new JSONObject();
 			userJSONObject.put("id", userId);
 			userJSONArray.put(userJSONObject);
 			// The user goes inside a one-element array under "users", not as a single object.
 			jsonObject.put("users", userJSONArray);
 			
 			JSONObject questionJSONObject = new JSONObject();
 			questionJSONObject.put("id", questionId);
 			jsonObject.put("question", questionJSONObject);
 			
 			// The date string comes from DateTimeFormatHelper.getStringFromDate, so its format
 			// follows that helper.
 			jsonObject.put("deviceDisplayedDate", DateTimeFormatHelper.getStringFromDate(date));
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(_TAG, "JSONException while parsing data to post");
		}
 		return jsonObject;
 	}
}
