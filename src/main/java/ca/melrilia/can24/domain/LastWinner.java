/*
 * Holds one winner record (id, name, last name, question, solution and elapsed seconds) and builds
 * it from a JSON object. Instances are Serializable, so the whole record can be passed as one
 * object.
 */
package ca.melrilia.can24.domain;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LastWinner implements Serializable {
	// pour la serialization
	private static final long serialVersionUID = 1L;
	
	long _id;
	String _name;
	String _lastName;
	String _question;
	String _solution;
	int _timeDidInSec;
	
	public long getId() {
		return _id;
	}
	public void setId(long id) {
		this._id = id;
	}
	
	public String getName() {
		return this._name;
	}
	public void setName(String name) {
		this._name = name;
	}
	
	public String getLastName() {
		return this._lastName;
	}
	public void setLastName(String lastName) {
		this._lastName = lastName;
	}
	
	public String getQuestion() {
		return this._question;
	}
	public void setQuestion(String question) {
		this._question = question;
	}
	
	public String getSolution() {
		return this._solution;
	}
	public void setSolution(String solution) {
		this._solution = solution;
	}
	
	public int getTimeDidInSec() {
		return _timeDidInSec;
	}
	public void setTimeDidInSec(int timeDidInSec) {
		this._timeDidInSec = timeDidInSec;
	}
	
	/**
	 * Returns null only for a null input. Otherwise it returns a new instance in which each key
	 * that is present is copied, and each absent key leaves its default of 0 or null.
	 */
	public static LastWinner parseFromJSONObject(JSONObject jsonObject) {
		LastWinner lastWinner = null;
		
		if (jsonObject != null) {
			lastWinner = new LastWinner();
			
			// Keys are read in order, and a JSONException such as a non-numeric "id" stops the
			// remaining reads, so the caller gets a partly filled object rather than null.
			try  { 
				if(jsonObject.has("id"))
					lastWinner.setId(jsonObject.getLong("id"));
				
				if(jsonObject.has("name"))
					lastWinner.setName(jsonObject.getString("name"));
				
				if(jsonObject.has("lastname"))
					lastWinner.setLastName(jsonObject.getString("lastname"));
				
				if(jsonObject.has("question"))
					lastWinner.setQuestion(jsonObject.getString("question"));
				
				if(jsonObject.has("solution"))
					lastWinner.setSolution(jsonObject.getString("solution"));

				 // The JSON key "timeDid" maps to the seconds field, and the value is stored as
				 // given with no unit conversion.
				 if (jsonObject.has("timeDid"))
					 lastWinner.setTimeDidInSec(jsonObject.getInt("timeDid"));
			}
			catch (JSONException e)  { 
				e.printStackTrace(); 
				Log.e(Question.class.getSimpleName(), "Error : " + e.getMessage()); 
			} 
		}
	
		return lastWinner;
	}
}
