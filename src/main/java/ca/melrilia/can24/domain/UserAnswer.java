/*
 * Records one answer a user gave to a question: the device-side execution date, a reflexion
 * length, the chosen index, a status code, and the question and user ids. getAsJSONObject and
 * parseFromJSONObject share one layout, in which each id sits inside a one-element array of
 * objects under "questions" and "users". Unlike the other domain types here, this class does not
 * implement Serializable.
 */
package ca.melrilia.can24.domain;

import android.util.Log;

import ca.melrilia.can24.helper.DateTimeFormatHelper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAnswer {
	private Date _deviceExecutionDate;
	private long _deviceReflexionLength;
	private int _userChoiceIndex;
	private int _status;
	
	private long _userId;
	private long _questionId;
	
	public UserAnswer() {}
    /**
     * Takes questionId before userId, the reverse of the field declaration order, so positional
     * callers must pass the question id fifth and the user id sixth.
     */
    public UserAnswer(Date deviceExecutionDate, long deviceReflexionLength, int userChoiceIndex, int status, long questionId, long userId) {
        _deviceExecutionDate = deviceExecutionDate;
        _deviceReflexionLength = deviceReflexionLength;
        _userChoiceIndex = userChoiceIndex;
        _status = status;
        _questionId = questionId;
        _userId = userId;
    }
    
    public void setDeviceExecutionDate(Date deviceExecutionDate) {
    	this._deviceExecutionDate = deviceExecutionDate;
    }
    public Date getDeviceExecutionDate() {
    	return _deviceExecutionDate;
    }
    
    public void setDeviceReflexionLength(long deviceReflexionLength) {
    	this._deviceReflexionLength = deviceReflexionLength;
    }
    public long getDeviceReflexionLength() {
    	return _deviceReflexionLength;
    }
    

    public void setUserChoiceIndex(int userChoice) {
    	this._userChoiceIndex = userChoice;
    }
    public int getUserChoiceIndex() {
    	return _userChoiceIndex;
    }

    public void setStatus(int status) {
    	this._status = status;
    }
    public int getStatus() {
    	return _status;
    }

    public void setQuestionId(long questionId) {
        _questionId = questionId;
    }
    public long getQuestionId() {
        return _questionId;
    }

    public void setUserId(long userId) {
    	this._userId = userId;
    }
    public long getUserId() {
        return _userId;
    }

    /**
     * A null input gives null. The output has the form {"deviceExecutionDate":...,
     * "deviceReflexionLength":..., "status":..., "userChoice":..., "questions":[{"id":q}],
     * "users":[{"id":u}]}, and the choice index goes under "userChoice", not "userChoiceIndex".
     */
    public static JSONObject getAsJSONObject(UserAnswer userAnswer)  {
        JSONObject userAnswerJSONObject = null;

        if (userAnswer != null) {
            userAnswerJSONObject = new JSONObject();

            try {
            	userAnswerJSONObject.put("deviceExecutionDate", DateTimeFormatHelper.getStringFromDate(userAnswer.getDeviceExecutionDate()));
                userAnswerJSONObject.put("deviceReflexionLength", userAnswer.getDeviceReflexionLength());
            	userAnswerJSONObject.put("status", userAnswer.getStatus());
            	userAnswerJSONObject.put("userChoice", userAnswer.getUserChoiceIndex());

                // Both ids are always written, so an answer built with the no-argument constructor
                // sends 0 for each.
                JSONObject questionJSONObject = new JSONObject();
                questionJSONObject.put("id", userAnswer.getQuestionId());

                JSONArray questionsJSONArray = new JSONArray();
                questionsJSONArray.put(questionJSONObject);
            	userAnswerJSONObject.put("questions", questionsJSONArray);

                JSONObject userJSONObject = new JSONObject();
                userJSONObject.put("id", userAnswer.getUserId());

                JSONArray usersJSONArray = new JSONArray();
                usersJSONArray.put(userJSONObject);
            	userAnswerJSONObject.put("users", usersJSONArray);
            } 
            catch (JSONException e) {
                e.printStackTrace();
                Log.e(UserAnswer.class.getSimpleName(), e.getMessage());
            }
        }

        return userAnswerJSONObject;
    }

    /**
     * A null input gives null. Present keys fill their fields, and missing keys leave 0 or null. A
     * JSONException, such as a "questions" value that is not an array, stops the remaining reads,
     * and the partly filled answer is still returned.
     */
    public static UserAnswer parseFromJSONObject(JSONObject jsonObject)  {
        UserAnswer userAnswer = null;

        if (jsonObject != null) {
            userAnswer = new UserAnswer();
            
            try {
                if (jsonObject.has("deviceExecutionDate"))
                	userAnswer.setDeviceExecutionDate(DateTimeFormatHelper.getDateFromString(jsonObject.getString("deviceExecutionDate")));
                
                if (jsonObject.has("deviceReflexionLength"))
                	userAnswer.setDeviceReflexionLength(jsonObject.getLong("deviceReflexionLength"));

                if (jsonObject.has("status"))
                	userAnswer.setStatus(jsonObject.getInt("status"));

                if (jsonObject.has("userChoice"))
                	userAnswer.setUserChoiceIndex(jsonObject.getInt("userChoice"));

                if (jsonObject.has("questions")) {
                    JSONArray questionJsonArray = jsonObject.getJSONArray("questions");

                    // Only the first element is read, so "questions":[{"id":7},{"id":9}] sets
                    // question id 7 and ignores 9. An empty array leaves the id at 0.
                    if (questionJsonArray.length() > 0) {
                        JSONObject questionJsonObject = questionJsonArray.getJSONObject(0);

                        if (questionJsonObject.has("id"))
                            userAnswer.setQuestionId(questionJsonObject.getLong("id"));
                    }
                }

                if (jsonObject.has("users")) {
                    JSONArray usersJsonArray = jsonObject.getJSONArray("users");

                    // The same rule applies to users: only the first user object is read, and the
                    // id stays at 0 when the array is empty or its first object has no "id".
                    if (usersJsonArray.length() > 0) {
                        JSONObject userJsonObject = usersJsonArray.getJSONObject(0);

                        if (userJsonObject.has("id"))
                            userAnswer.setUserId(userJsonObject.getLong("id"));
                    }
                }
            } 
            catch (JSONException e) {
                e.printStackTrace();
                Log.e(Question.class.getSimpleName(), "Error : " + e.getMessage());
            }
        }

        return userAnswer;
    }
}
