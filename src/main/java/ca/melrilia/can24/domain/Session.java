/*
 * Holds the settings of one game session and builds them from a server JSON object. The settings
 * are type, three background image paths, currency, introduction text, a free flag, start, end and
 * server-reported times, jackpot and participation amounts, and a link. Unlike the other parsers
 * in this package, parseFromJSONObject treats every key as required and lets JSONException reach
 * the caller. Only the JSON-to-object direction is provided here.
 */
package ca.melrilia.can24.domain;

import ca.melrilia.can24.helper.DateTimeFormatHelper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Serializable {
	// pour la serialization
	private static final long serialVersionUID = 1L;
	
	
	private long _id;

	private String _type;
	
	private String _championBackgroundImagePath;
	private String _profilBackgroundImagePath;
	private String _questionBackgroundImagePath;

	private String _currency;
	private String _introductionText;
	
	private boolean _isFreeSession;
	
	private Date _startTime;
	private Date _endTime;
	
	/**
	 * A time value read from the server's JSON and stored apart from the start and end times.
	 */
	private Date _serverCurrentTime;
	
	private int _jackpotAmount;

	private int _participationAmount;
	
	private String _afpLink;

	public void setId(long id) {
		this._id = id;
	}
	public long getId() {
		return _id;
	}

	public void setType(String type) {
		this._type = type;
	}
	public String getType() {
		return _type;
	}

	public void setChampionBackgroundImagePath(String championBackgroundImagePath) {
		this._championBackgroundImagePath = championBackgroundImagePath;
	}
	public String getChampionBackgroundImagePath() {
		return _championBackgroundImagePath;
	}

	public void setProfilBackgroundImagePath(String profilBackgroundImagePath) {
		this._profilBackgroundImagePath = profilBackgroundImagePath;
	}
	public String getProfilBackgroundImagePath() {
		return _profilBackgroundImagePath;
	}

	public void setQuestionBackgroundImagePath(String questionBackgroundImagePath) {
		this._questionBackgroundImagePath = questionBackgroundImagePath;
	}
	public String getQuestionBackgroundImagePath() {
		return _questionBackgroundImagePath;
	}

	public void setCurrency(String currency) {
		this._currency = currency;
	}
	public String getCurrency() {
		return _currency;
	}

	public void setIntroductionText(String introductionText) {
		this._introductionText = introductionText;
	}
	public String getIntroductionText() {
		return _introductionText;
	}

	public void setIsFreeSession(boolean isFreeSession) {
		this._isFreeSession = isFreeSession;
	}
	public boolean getIsFreeSession() {
		return _isFreeSession;
	}

	public void setJackpotAmount(int jackpotAmount) {
		this._jackpotAmount = jackpotAmount;
	}
	public int getJackpotAmount() {
		return _jackpotAmount;
	}

	public void setParticipationAmount(int participationAmount) {
		this._participationAmount = participationAmount;
	}
	public int getParticipationAmount() {
		return _participationAmount;
	}

	public void setStartTime(Date startTime) {
		this._startTime = startTime;
	}
	public Date getStartTime() {
		return _startTime;
	}

	public void setEndTime(Date endTime) {
		this._endTime = endTime;
	}
	public Date getEndTime() {
		return _endTime;
	}

	public void setServerCurrentTime(Date serverCurrentTime) {
		this._serverCurrentTime = serverCurrentTime;
	}
	public Date getServerCurrentTime() {
		return _serverCurrentTime;
	}
	
	public void setAfpLink(String afpLink) {
		this._afpLink = afpLink;
	}
	public String getAfpLink() {
		return _afpLink;
	}

	/**
	 * A null input returns null. Each get call throws JSONException when its key is absent, so a
	 * single missing field such as "afpLink" aborts the whole parse, and no partial Session
	 * reaches the caller.
	 */
	public static Session parseFromJSONObject(JSONObject jsonObject) throws JSONException {
		Session session = null;

		if (jsonObject != null) {
			session = new Session();

            // The order of these reads does not change the result, because any failure discards
            // the instance.
            session.setId(jsonObject.getLong("id"));
            session.setType(jsonObject.getString("type"));

            session.setChampionBackgroundImagePath(jsonObject.getString("championBackgroundImagePath"));
            session.setProfilBackgroundImagePath(jsonObject.getString("profilBackgroundImagePath"));
            session.setQuestionBackgroundImagePath(jsonObject.getString("questionBackgroundImagePath"));

            session.setCurrency(jsonObject.getString("currency"));
            session.setIntroductionText(jsonObject.getString("introductionText"));

            // The flag arrives as an int, and only 1 maps to true, so 0, 2 or -1 all give false.
            session.setIsFreeSession(jsonObject.getInt("isFreeSession") == 1);

			// The three time strings are converted through DateTimeFormatHelper, so they must use
			// the format it parses.
			session.setStartTime(DateTimeFormatHelper.getDateFromString(jsonObject.getString("startTime")));
			session.setEndTime(DateTimeFormatHelper.getDateFromString(jsonObject.getString("endTime")));

			session.setServerCurrentTime(DateTimeFormatHelper.getDateFromString(jsonObject.getString("serverCurrentTime")));

            // The amounts are read with getInt and stored as whole numbers. No currency conversion
            // happens here, and the currency string is kept separately.
            session.setJackpotAmount(jsonObject.getInt("jackpotAmount"));
            session.setParticipationAmount(jsonObject.getInt("participationAmount"));
            
            session.setAfpLink(jsonObject.getString("afpLink"));
        }

		return session;
	}
}
