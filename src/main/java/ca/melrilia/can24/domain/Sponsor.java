/*
 * Holds a sponsor's id and phone number together with the list of users it sponsors. The list is
 * created on the first addUser call, and removeUser does nothing until then.
 */
package ca.melrilia.can24.domain;

import java.io.Serializable;
import java.util.ArrayList;

public class Sponsor implements Serializable {
	// pour la serialization
	private static final long serialVersionUID = 1L;
	
	long _id;
	String _phoneNumber;
	
	ArrayList<User> _sponsoredUsersList;
	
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
	
	public ArrayList<User> getSponsoredUsersList() {
		return _sponsoredUsersList;
	}
	public void setSponsoredUsersList(ArrayList<User> sponsoredUsersList) {
		this._sponsoredUsersList = sponsoredUsersList;
	}
	public void addUser(User user) {
		if (_sponsoredUsersList == null)
			_sponsoredUsersList = new ArrayList<User>();

		_sponsoredUsersList.add(user);
	}
	/**
	 * Removes the first user equal to the argument by equals, and leaves the list unchanged when
	 * no user matches.
	 */
	public void removeUser(User user) {
		if (_sponsoredUsersList != null) {
			_sponsoredUsersList.remove(user);
		}
	}
}
