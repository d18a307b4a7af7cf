/*
 * Holds a user's id, phone number and sponsor's phone number. toString turns the user into a
 * pipe-separated text form, and the String constructor rebuilds a user from that same form.
 */
package ca.melrilia.can24.domain;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

public class User implements Serializable {
	// pour la serialization
	private static final long serialVersionUID = 1L;
	
	long _id;
	String _phoneNumber;
	String _sponsorPhoneNumber;
	
	public User() {
		
	}
	
	/**
	 * Méthode permettant de récupérer un User à partir d'un string (serialisé)
	 * @param stringObject
	 */
	public User(String stringObject) {
		stringToObject(stringObject);
	}
	
	public long getId() {
		return _id;
	}
	public void setId(long id) {
		this._id = id;
	}
	
	public String getPhoneNumber() {
		return _phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this._phoneNumber = phoneNumber;
	}
	
	public String getSponsorPhoneNumber() {
		return _sponsorPhoneNumber;
	}
	public void setSponsorPhoneNumber(String sponsorPhoneNumber) {
		this._sponsorPhoneNumber = sponsorPhoneNumber;
	}
	
	@Override
	public String toString() {
		// Null phone numbers print as the text "null", which stringToObject recognizes and skips,
		// so a null value survives a round trip.
		return "id=" + _id + "|phoneNumber=" + _phoneNumber + "|sponsorPhoneNumber=" + _sponsorPhoneNumber;
	}
	
	/**
	 * Méthode permettant d'initialiser l'objet par un string
	 * @param stringObject format : id=...|phoneNumber=...|sponsorPhoneNumber=...
	 */
	private void stringToObject(String stringObject) {
		String[] objectArray = TextUtils.split(stringObject, "\\|");
		
		for (String singleKeyValuePairs : objectArray) {
			// A pair is used only when it splits into exactly two parts, so "id=" or a value that
			// contains "=" is skipped, and unknown keys are ignored. For example,
			// "id=5|phoneNumber=NULL|sponsorPhoneNumber=555" gives id 5, no phone number and
			// sponsor "555", while input with no id pair leaves the id at 0.
			String[] pairArray = singleKeyValuePairs.split("=");
			
			if (pairArray.length == 2) {
				if (pairArray[0].equals("id")) {
					try {
						_id = Long.parseLong(pairArray[1]);
					}
					catch (Exception ex) {
                        // A non-numeric id such as "id=abc" leaves -1 as the id.
                        _id = -1;
                        Log.e(User.class.getSimpleName(), "Erreur conversion string a objet User : " + ex.getMessage());
					}
				}
				else if (pairArray[0].equals("phoneNumber")) {
					if (!"null".equals(pairArray[1].toLowerCase()))
						_phoneNumber = pairArray[1];
				}
				else if (pairArray[0].equals("sponsorPhoneNumber")) {
					if (!"null".equals(pairArray[1].toLowerCase()))
						_sponsorPhoneNumber = pairArray[1];
				} 
			}
		}
	}
}
