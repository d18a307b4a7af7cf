package ca.melrilia.can24.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ca.melrilia.can24.domain.Question;
import ca.melrilia.can24.domain.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permet de persister l'utilisateur en cours à l'aide des préférences partagées.
 *  
 */
public class UserSharePrefs {
	
	/**
	 * State is kept in the default SharedPreferences under the keys "currentUser", "lastQuestion"
	 * and "afpLink".
	 */
	private Context _context;
	
	public UserSharePrefs(Context context)
	{		
		_context = context;
	}

	/**
	 * Efface l'utilisateur courant du SharedPrefs.
	 */
	public void clearAuthentificationInfo()
	{	
		setCurrentUser(null);
	}
	
    /**
     * Définit le paramètre utilisateur courant.
     * @param user l'objet User à enregistrer.
     */
    public void setCurrentUser(User user)
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	if(user != null)
    	{
    		// Stored with toString and read back with new User(String), so those two must stay
    		// inverse.
    		editor.putString("currentUser", user.toString());
    	} else {
    		editor.remove("currentUser");    	
    	}
    	
    	// commit writes synchronously before returning.
    	editor.commit();
	}
    
    /**
     * Retourne l'objet User courant.
     */
    public User getCurrentUser()
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
    	
    	User user = null;
    	String userAfterEdit = settings.getString("currentUser", null);
    	
    	// A missing or empty value both mean no user.
    	if(userAfterEdit != null && !userAfterEdit.isEmpty()) 
    	{
    		user = new User(userAfterEdit);
    	}
    	
    	return user;
    }
    
    /**
     * Retourne l'id de l'utilisateur courant
     * @return l'id de l'utilisateur courant ou -1 si aucun utilisateur a été trouvé.
     */
    public long getCurrentUserId(){
    	User user = getCurrentUser();
    	// -1 is the sentinel for no stored user.
    	long returnValue = -1;
    	if(user != null)
    		returnValue = user.getId();
    	
    	return returnValue;
    }

    /**
     * Retourne le numéro de téléphone de l'utilisateur courant
     * @return le numéro de téléphone de l'utilisateur courant ou null si aucun utilisateur a été trouvé.
     */
    public String getCurrentUserPhoneNumber(){
    	User user = getCurrentUser();
    	String returnValue = null;
    	if(user != null)
    		returnValue = user.getPhoneNumber();
    	
    	return returnValue;
    }
    
    /**
     * Retourne le numéro de téléphone du parrain de l'utilisateur courant
     * @return le numéro de téléphone du parrain de l'utilisateur courant ou null s'il n'existe pas
     */
    public String getCurrentUserSponsorPhoneNumber(){
    	User user = getCurrentUser();
    	String returnValue = null;
    	// A literal "null" string counts as no sponsor, as does a null number.
    	if(user != null && ! "null".equals(user.getSponsorPhoneNumber()))
    		returnValue = user.getSponsorPhoneNumber();
    	
    	return returnValue;
    }
    
    /**
     * Définit la dernière question.
     * @param question l'objet Question à enregistrer.
     */
    public void setLastQuestion(Question question)
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	if(question != null)
    	{
    		// Written with getAsJSONObject and read with parseFromJSONObject, so the two formats
    		// must match.
    		editor.putString("lastQuestion", Question.getAsJSONObject(question).toString());
    	} else {
    		editor.remove("lastQuestion");    	
    	}
    	
    	editor.commit();
	}
    
	public Question getLastQuestion()
	{
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
    	
    	Question currentQuestion = null;
    	String questionAfterEdit = settings.getString("lastQuestion", null);
    	
    	if(questionAfterEdit != null && !questionAfterEdit.isEmpty()) 
    	{
    		JSONObject currentQuestionJSONObject;
			try {
				currentQuestionJSONObject = new JSONObject(questionAfterEdit);
				currentQuestion = Question.parseFromJSONObject(currentQuestionJSONObject);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(UserSharePrefs.class.getSimpleName(), "JSONException : " + e.getMessage());
			}
			
			
    	}
    	
    	return currentQuestion;
    }
	
    public void setAfpLink(String afpLink)
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	// A null or empty link removes the key, so getAfpLink returns null, never "".
    	if(afpLink != null && !afpLink.isEmpty())
    	{
    		editor.putString("afpLink", afpLink);
    	} else {
    		editor.remove("afpLink");    	
    	}
    	
    	editor.commit();
	}
    
    public String getAfpLink()
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);
    	String afpLink = null;
    	
    	afpLink = settings.getString("afpLink", null);
    	
    	return afpLink;
    }

	
}
