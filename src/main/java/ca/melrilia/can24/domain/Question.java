/*
 * Represents one multiple-choice question with its answers, the index of the correct choice, the
 * choice the player selected, and two pairs of timestamps: the display window and the player's own
 * start and end. getAsJSONObject and parseFromJSONObject use the same keys, with answers flattened
 * to "choice1" through "choice3", and dates pass through DateTimeFormatHelper both ways.
 * getIsViewed derives its result from the user start time, so setting that date is what marks the
 * question as seen.
 */
package ca.melrilia.can24.domain;

import android.util.Log;

import ca.melrilia.can24.helper.DateTimeFormatHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Serializable {
	// pour la serialization
	private static final long serialVersionUID = 1L;

	private long _id;
	private String _question;

	/**
	 * Created lazily by addAnswer, and stays null until the first answer is added unless it is set
	 * directly.
	 */
	private ArrayList<Answer> _answersList;

	// Nombre representant l'index d'une reponse
	private int _goodChoiceIndex = -1;

	// Nombre representant l'index d'une reponse
	private int _selectedChoiceIndex = -1;

	private Date _displayStartTime;
	private Date _displayEndTime;
	
	private Date _userStartTime;
	private Date _userEndTime;
	
	public int getGoodChoiceIndex() {
		return _goodChoiceIndex;
	}
	public void setGoodChoiceIndex(int goodChoiceIndex) {
		this._goodChoiceIndex = goodChoiceIndex;
	}
	
	public int getSelectedChoiceIndex() {
		return _selectedChoiceIndex;
	}
	public void setSelectedChoiceIndex(int selectedChoiceIndex) {
		this._selectedChoiceIndex = selectedChoiceIndex;
	}
	
	public Date getDisplayStartTime() {
		return this._displayStartTime;
	}
	public void setDisplayStartTime(Date displayStartTime) {
		this._displayStartTime = displayStartTime;
	}
	
	public Date getDisplayEndTime() {
		return this._displayEndTime;
	}
	public void setDisplayEndTime(Date displayEndTime) {
		this._displayEndTime = displayEndTime;
	}
	
	public Date getUserStartTime() {
		return this._userStartTime;
	}
	public void setUserStartTime(Date userStartTime) {
		this._userStartTime = userStartTime;
	}
	
	public Date getUserEndTime() {
		return this._userEndTime;
	}
	public void setUserEndTime(Date userEndTime) {
		this._userEndTime = userEndTime;
	}

	public long getId() {
		return _id;
	}
	public void setId(long id) {
		this._id = id;
	}

	public String getQuestion() {
		return _question;
	}
	public void setQuestion(String question) {
		this._question = question;
	}
	
	public ArrayList<Answer> getAnswersList() {
		return _answersList;
	}
	public void setAnswersList(ArrayList<Answer> answersList) {
		this._answersList = answersList;
	}
	/**
	 * Appends in call order, so a position in the list follows the order answers are added, not
	 * the number passed to each Answer.
	 */
	public void addAnswer(Answer answer) {
		if (_answersList == null)
			_answersList = new ArrayList<Answer>();

		_answersList.add(answer);
	}
	/**
	 * ArrayList.remove drops only the first element equal to the argument by equals and does
	 * nothing when there is no match. With a null list the call is a no-op.
	 */
	public void removeAnswer(Answer answer) {
		// On doit enlever une suggestion (CONDITION : il doit y en avoir une)
		if (_answersList != null) {
			_answersList.remove(answer);
		}
	}
	
	/**
	 * True as soon as a user start time is set, whatever the other dates hold.
	 */
	public boolean getIsViewed() {
		return getUserStartTime() != null;
	}

	/**
	 * A null input gives null. It reads list positions 0, 1 and 2, so the question needs a
	 * non-null answer list with at least three entries. With fewer entries, get throws
	 * IndexOutOfBoundsException, which the JSONException handler below does not catch.
	 */
	public static JSONObject getAsJSONObject(Question question)  {
		JSONObject questionJSONObject = null;

		if (question != null) {
			questionJSONObject = new JSONObject();

			try {
				questionJSONObject.put("id", question.getId());
				questionJSONObject.put("questionText", question.getQuestion());
				questionJSONObject.put("choice1", question.getAnswersList().get(0).getAnswer());
				questionJSONObject.put("choice2", question.getAnswersList().get(1).getAnswer());
				questionJSONObject.put("choice3", question.getAnswersList().get(2).getAnswer());
				questionJSONObject.put("displayStartTime", DateTimeFormatHelper.getStringFromDate(question.getDisplayStartTime()));
				questionJSONObject.put("displayEndTime", DateTimeFormatHelper.getStringFromDate(question.getDisplayEndTime()));
				questionJSONObject.put("userStartTime", DateTimeFormatHelper.getStringFromDate(question.getUserStartTime()));
				questionJSONObject.put("userEndTime", DateTimeFormatHelper.getStringFromDate(question.getUserEndTime()));
				questionJSONObject.put("goodChoiceIndex", question.getGoodChoiceIndex());
				questionJSONObject.put("selectedChoiceIndex", question.getSelectedChoiceIndex());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(Question.class.getSimpleName(), "ERROR : " + e.getMessage());
			}
		}

		return questionJSONObject;
	}

	/**
	 * A null input gives null. Each choice key that is present becomes an Answer numbered 1, 2 or
	 * 3 and is appended, so if "choice1" is absent the "choice2" answer lands at list position 0.
	 * A JSONException stops the remaining keys, and the partly filled question is still returned.
	 */
	public static Question parseFromJSONObject(JSONObject jsonObject) {
		Question question = null;

		if (jsonObject != null) {
			question = new Question();

			try  { 
				if(jsonObject.has("id"))
					question.setId(jsonObject.getLong("id"));	 					

				if(jsonObject.has("questionText"))
					question.setQuestion(jsonObject.getString("questionText"));	 					

				if(jsonObject.has("choice1"))
					question.addAnswer(new Answer(1, jsonObject.getString("choice1")));	 					

				if(jsonObject.has("choice2"))
					question.addAnswer(new Answer(2, jsonObject.getString("choice2")));	 					

				if(jsonObject.has("choice3"))
					question.addAnswer(new Answer(3, jsonObject.getString("choice3")));	 					

				if (jsonObject.has("displayStartTime"))
					question.setDisplayStartTime(DateTimeFormatHelper.getDateFromString(jsonObject.getString("displayStartTime")));

				if (jsonObject.has("displayEndTime"))
					question.setDisplayEndTime(DateTimeFormatHelper.getDateFromString(jsonObject.getString("displayEndTime")));

				if (jsonObject.has("userStartTime"))
					question.setUserStartTime(DateTimeFormatHelper.getDateFromString(jsonObject.getString("userStartTime")));

				if (jsonObject.has("userEndTime"))
					question.setUserEndTime(DateTimeFormatHelper.getDateFromString(jsonObject.getString("userEndTime")));

				if(jsonObject.has("goodChoiceIndex"))
					question.setGoodChoiceIndex(jsonObject.getInt("goodChoiceIndex"));	 					

				if(jsonObject.has("selectedChoiceIndex"))
					question.setSelectedChoiceIndex(jsonObject.getInt("selectedChoiceIndex"));	 					
			}
			catch (JSONException e)  { 
				e.printStackTrace(); 
				Log.e(Question.class.getSimpleName(), "Error : " + e.getMessage());
			} 
		}

		return question;
	}
	
	public Question() {
		
	}
	
	/**
	 * The int id widens to the long field.
	 */
	public Question(int id) {
		this._id = id;
	}

	public Question(int id, String question) {
		this._id = id;
		this._question = question;
	}
}
