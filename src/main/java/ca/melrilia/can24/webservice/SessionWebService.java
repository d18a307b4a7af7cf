/*
 * Fetches the current session and the server's clock from the web API without blocking the caller,
 * and hands each result to the caller's Handler as a Message. Each async method starts its own
 * Thread, which calls a blocking fetch method. It then sorts the HTTP status into the arg1 codes
 * below, and on 200 it replaces obj with a parsed value. The receiving handler must check arg1
 * before casting obj, because obj may hold the raw HttpResponse, a Session or Date, or null.
 */
package ca.melrilia.can24.webservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.domain.Session;
import ca.melrilia.can24.helper.DateTimeFormatHelper;
import ca.melrilia.can24.helper.JSONHelper;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionWebService {

	private final static String _TAG = 
			SessionWebService.class.getSimpleName();
	
	/**
	 * Result codes carried in Message.arg1 and compared by the receiving handler; the values are
	 * the same as in SponsorWebService.
	 */
	public static int SUCCESS_ID = 1;
	public static int NOT_FOUND_ID = 2;
	public static int ERROR_GENERAL_ID = 3;
	
	
	/**
	 * Récupère la session courante
	 * 
	 * @param responseHandler le handler auquel reviendra la réponse du serveur
	 */
	public void getCurrentSessionAsync(final Handler responseHandler){
		Runnable mActionRunnable = new Runnable() {
			@Override
			public void run() {
				// obj starts as the raw HttpResponse, so non-200 replies still carry the response;
				// only a successful parse overwrites it with a Session.
				Message message = new Message();
				HttpResponse httpResponse = getCurrentSession();
				message.obj = httpResponse;
				if(httpResponse!=null && httpResponse.getStatusLine() != null){ 
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						// arg1 is set before the body is read, so a null entity or a body that
						// fails to parse still yields SUCCESS_ID, with obj left as the
						// HttpResponse instead of a Session.
						message.arg1 = SUCCESS_ID;
						HttpEntity entity = httpResponse.getEntity();
						if(entity!=null){
							try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, HTTP.UTF_8);
								JSONObject responseJSONObject = new JSONObject(sHttpResponseJSONValue);
								message.obj = Session.parseFromJSONObject(responseJSONObject);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e(_TAG, "JSONException : " + e.getMessage());
							} catch (ParseException e) {
								e.printStackTrace();
								Log.e(_TAG, "ParseException : " + e.getMessage());
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(_TAG, "IOException : " + e.getMessage());
							}
						}
					} else if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND){
						message.arg1 = NOT_FOUND_ID;
					} else {
						message.arg1 = ERROR_GENERAL_ID;
						// arg2 keeps the real status, for example 500 or 403, so the handler can
						// tell which error occurred within ERROR_GENERAL_ID.
						message.arg2 = httpResponse.getStatusLine().getStatusCode();
					}
				} else {
					// Reached when getCurrentSession caught an exception and returned null; obj is
					// null in this case.
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = ERROR_GENERAL_ID;
				}
				// sendMessage queues the message on the Handler's looper, so the handler code runs
				// on that thread and not on this worker.
				responseHandler.sendMessage(message);
            }        
		};
		
		// Every call starts a new thread, so concurrent calls run independently and their replies
		// may arrive in any order.
		Thread mActionThread = new Thread(mActionRunnable);
        mActionThread.start();
	}
	
	/**
	 * Récupère la session courante
	 * 
	 * @return La réponse HttpResponse du serveur
	 */
	private HttpResponse getCurrentSession(){
		// Any exception from readJSONFeed is logged and turned into a null return, which the async
		// caller maps to ERROR_GENERAL_ID.
		HttpResponse httpResponse = null;
		try {
			httpResponse = JSONHelper.readJSONFeed(ConfigFile.API_URL_GET_CURRENT_SESSION);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(_TAG, "GET CURRENT SESSION : " + e.getMessage());
		}	
		return httpResponse;
	}
	
	
	/**
	 * Récupère la date et l'heure du serveur
	 * @param responseHandler le handler auquel reviendra la réponse du serveur
	 */
	public void getCurrentServerTimeAsync(final Handler responseHandler){
		Runnable mActionRunnable = new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				HttpResponse httpResponse = getCurrentServerTime();
				message.obj = httpResponse;
				if(httpResponse!=null && httpResponse.getStatusLine() != null){ 
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						message.arg1 = SUCCESS_ID;
						HttpEntity entity = httpResponse.getEntity();
						if(entity!=null){
							try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, HTTP.UTF_8);
								JSONObject responseJSONObject = new JSONObject(sHttpResponseJSONValue);
								// The body must contain a "serverCurrentTime" string. If it is
								// missing, getString throws a JSONException, which leaves obj as
								// the HttpResponse while arg1 stays SUCCESS_ID.
								Date date = DateTimeFormatHelper.getDateFromString(responseJSONObject.getString("serverCurrentTime"));
								message.obj = date;
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e(_TAG, "JSONException : " + e.getMessage());
							} catch (ParseException e) {
								e.printStackTrace();
								Log.e(_TAG, "ParseException : " + e.getMessage());
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(_TAG, "IOException : " + e.getMessage());
							}
						}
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
	 * Récupère la date et l'heure du serveur
	 * @return La réponse HttpResponse du serveur
	 */
	public HttpResponse getCurrentServerTime(){
		// Blocks the calling thread until readJSONFeed returns, and returns null on any exception.
		HttpResponse httpResponse = null;
		try {
			httpResponse = JSONHelper.readJSONFeed(ConfigFile.API_URL_GET_CURRENT_SERVER_TIME);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(_TAG, "GET CURRENT SERVER TIME : " + e.getMessage());
		}	
		return httpResponse;
	}
	
}
