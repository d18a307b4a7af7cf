package ca.melrilia.can24.helper;

import ca.melrilia.can24.domain.Session;

public class SessionHelper {
	
	/**
	 * **** Singleton **** 
	 */
	private static SessionHelper _INSTANCE = null;	
	
	/**
	 * La session en cours.
	 */
	private Session _currentSession = null;	
	
	/************** Constructors *****************/
	
	/**
	 * Private constructor to prevent instantiation.
	 */
	private  SessionHelper() {
		super();
	}
	
	/**
	 * Returns the single instance of this class.
	 * 
	 * @return The single instance of this class.
	 */
	public static SessionHelper getInstance() {
		
		// Created on first call. The session is kept only in memory, so it is null again in a new
		// process.
		if (_INSTANCE == null) {
			_INSTANCE = new SessionHelper();
		}

		return _INSTANCE;
	}
	
	public Session getCurrentSession() {
		return _currentSession;
	}

	/**
	 * Passing null clears the current session.
	 */
	public void setCurrentSession(Session currentSession) {
		this._currentSession = currentSession;
	}
	
}
