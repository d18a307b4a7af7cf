package ca.melrilia.can24.domain;

import java.io.Serializable;

/**
 * Un choix de réponse d'une question, avec son numéro (1 à 3).
 */
public class Answer implements Serializable {
	// pour la serialization
	private static final long serialVersionUID = 1L;

	int _number;
	String _answer;

	public Answer(int number, String answer) {
		this._number = number;
		this._answer = answer;
	}

	public String getAnswer() {
		return _answer;
	}
}
