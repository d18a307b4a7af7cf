/*
 * Talks to the sponsor endpoints: it checks whether a phone number is already a sponsor, creates a
 * sponsor with optional linked user ids, and links a user to a sponsor. Each public async method
 * starts a Thread that runs a private blocking request, sorts the HTTP status into arg1 codes, and
 * sends a Message to the caller's Handler. Phone numbers have their spaces removed before they go
 * into a URL or JSON body. Unlike the session service, obj is never replaced by a parsed object:
 * it is always the raw HttpResponse, or null when the request threw.
 */
package ca.melrilia.can24.webservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.helper.JSONHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SponsorWebService {

	private final static String _TAG = 
			SponsorWebService.class.getSimpleName();
	/**
	 * Same code values as SessionWebService; the handler reads them from arg1, and arg2 holds the
	 * HTTP status for general errors.
	 */
	public static int SUCCESS_ID = 1;
	public static int NOT_FOUND_ID = 2;
	public static int ERROR_GENERAL_ID = 3;
	
	
	/**
	 * Vérifie si cet utilisateur possède déjà le droit d'être un sponsor
	 */
	public void doesSponsorAlreadyExistAsync(final String phoneNumber, final Handler responseHandler){
		Runnable mActionRunnable = new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				// Existence is decided only by the status: 200 gives SUCCESS_ID (already a
				// sponsor), 404 gives NOT_FOUND_ID, and any other status gives ERROR_GENERAL_ID
				// with the code in arg2.
				HttpResponse httpResponse = doesSponsorAlreadyExist(phoneNumber);
				message.obj = httpResponse;
				if(httpResponse!=null && httpResponse.getStatusLine() != null){ 
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						message.arg1 = SUCCESS_ID;
					} else if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
						message.arg1 = NOT_FOUND_ID;
					} else {
						message.arg1 = ERROR_GENERAL_ID;
						message.arg2 = httpResponse.getStatusLine().getStatusCode();
					}
				} else {
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = ERROR_GENERAL_ID;
				}
				responseHandler.sendMessage(message);
            }        
		};
		
		Thread mActionThread = new Thread(mActionRunnable);
        mActionThread.start();
	}
	
	/**
	 * Vérifie si cet utilisateur possède déjà le droit d'être un sponsor
	 * @param phoneNumber Le numéro de téléphone à vérifier
	 * @return La réponse du serveur
	 */
	private HttpResponse doesSponsorAlreadyExist(String phoneNumber){
		HttpResponse httpResponse = null;
		try {
			// For example, "514 555 0100" becomes "5145550100" in place of [PHONE_NUMBER]; only
			// spaces are removed. A null phoneNumber throws a NullPointerException, which is
			// caught below, so null is returned.
			String url = ConfigFile.API_URL_DOES_SPONSOR_ALREADY_EXIST.replace("[PHONE_NUMBER]", phoneNumber.replace(" ", ""));
			httpResponse = JSONHelper.readJSONFeed(url);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(_TAG, "GET USER : " + e.getMessage());
		}	
		return httpResponse;
	}
	
	
	/**
	 * Ajoute un sponsor
	 * @param sponsorPhoneNumber Le numéro de téléphone du sponsor à ajouter
	 */
	public void addSponsorAsync(final String sponsorPhoneNumber, final long [] usersId, final Handler responseHandler){
		Runnable mActionRunnable = new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				HttpResponse httpResponse = addSponsor(sponsorPhoneNumber, usersId);
				message.obj = httpResponse;
				if(httpResponse!=null && httpResponse.getStatusLine() != null){ 
					// Both 200 and 201 count as success. There is no NOT_FOUND branch here, so a
					// 404 becomes ERROR_GENERAL_ID with 404 in arg2.
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
					|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED){
						try {
							// The body is read and the string is discarded. Read errors are only
							// printed and do not change the SUCCESS_ID result.
							EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						message.arg1 = SUCCESS_ID;
					} else {
						message.arg1 = ERROR_GENERAL_ID;
						message.arg2 = httpResponse.getStatusLine().getStatusCode();
					}
				} else {
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = ERROR_GENERAL_ID;
				}
				responseHandler.sendMessage(message);
            }        
		};
		
		Thread mActionThread = new Thread(mActionRunnable);
        mActionThread.start();
	}

	/**
	 * Ajoute un sponsor
	 * @param sponsorPhoneNumber Le numéro de téléphone du sponsor à ajouter
	 */
	private HttpResponse addSponsor(String sponsorPhoneNumber, long [] usersId){
		HttpResponse httpResponse = null;
		try {
			JSONObject sponsorJSON = new JSONObject();
			sponsorJSON.put("phone", sponsorPhoneNumber.replace(" ", ""));
			// The "users" key is left out when the array is null or empty. For example, usersId
			// {4, 9} gives {"phone":"...","users":[{"id":4},{"id":9}]}.
			if(usersId!=null && usersId.length>0){
				JSONArray usersJSONArray = new JSONArray();
				for(int compteur = 0; compteur<usersId.length; compteur++){
					JSONObject userJSONObject = new JSONObject();
					userJSONObject.put("id", usersId[compteur]);
					usersJSONArray.put(userJSONObject);
				}
				sponsorJSON.put("users", usersJSONArray);
			}
			// This is the only call in this class that sends a JSON body, through postJSONFeed;
			// the others pass everything in the URL to readJSONFeed.
			httpResponse = JSONHelper.postJSONFeed(ConfigFile.API_URL_ADD_SPONSOR, sponsorJSON);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(_TAG, "ADD USER TO SPONSOR : " + e.getMessage());
		}	
		return httpResponse;
	}
	
	
	/**
	 * Ajoute un utilisateur à un sponsor
	 * @param phoneNumber Le numéro de téléphone de l'utiisateur à lier au sponsor
	 * @param sponsorPhoneNumber Le numéro de téléphone du sponsor
	 */
	public void addUserToSponsorAsync(final String phoneNumber, final String sponsorPhoneNumber, final Handler responseHandler){
		Runnable mActionRunnable = new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				HttpResponse httpResponse = addUserToSponsor(phoneNumber, sponsorPhoneNumber);
				message.obj = httpResponse;
				if(httpResponse!=null && httpResponse.getStatusLine() != null){ 
					// Only 200 counts as success here; 201 and 404 both become ERROR_GENERAL_ID,
					// with the status in arg2.
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						message.arg1 = SUCCESS_ID;
					} else {
						message.arg1 = ERROR_GENERAL_ID;
						message.arg2 = httpResponse.getStatusLine().getStatusCode();
					}
				} else {
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = ERROR_GENERAL_ID;
				}
				responseHandler.sendMessage(message);
            }        
		};
		
		Thread mActionThread = new Thread(mActionRunnable);
        mActionThread.start();
	}
	
	/**
	 * Ajoute un utilisateur à un sponsor
	 * @param phoneNumber Le numéro de téléphone de l'utiisateur à lier au sponsor
	 * @param sponsorPhoneNumber Le numéro de téléphone du sponsor
	 */
	private HttpResponse addUserToSponsor(String phoneNumber, String sponsorPhoneNumber){
		HttpResponse httpResponse = null;
		try {
			// Both placeholders are filled with space-stripped numbers, for example "514 555 0100"
			// becomes "5145550100". The link is requested through readJSONFeed, with both numbers
			// carried only in the URL.
			String url = ConfigFile.API_URL_ADD_USER_TO_SPONSOR.replace("[PHONE_NUMBER]", phoneNumber.replace(" ", ""));
			url = url.replace("[SPONSOR_PHONE_NUMBER]", sponsorPhoneNumber.replace(" ", ""));
			httpResponse = JSONHelper.readJSONFeed(url);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(_TAG, "ADD USER TO SPONSOR : " + e.getMessage());
		}	
		return httpResponse;
	}
}
