/*
 * Fetches two values from the server, an AFP link and the current server time, and delivers each
 * to a caller's Handler as a Message. Each async method starts a new thread that calls its
 * synchronous fetch, which wraps JSONHelper.readJSONFeed and turns any exception into a null
 * response. The thread then sorts the response by status code into Message.arg1, with an HTTP
 * status in arg2 on error, and puts either the parsed value or the raw HttpResponse into obj.
 * Calls share no state; only the public result codes are common to both methods.
 */
package ca.melrilia.can24.webservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.helper.DateTimeFormatHelper;
import ca.melrilia.can24.helper.JSONHelper;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CanWebService {
	
	private final static String _TAG 							= CanWebService.class.getSimpleName();
	
	/**
	 * Result codes written to Message.arg1 by both async methods; handlers compare arg1 against
	 * these fields.
	 */
	public static int			SUCCESS_ID						= 1;
	public static int			NOT_FOUND_ID					= 2;
	public static int			ERROR_GENERAL_ID				= 3;
	
	public CanWebService() {
	}
	
	/**
	 * Returns at once; the handler gets one message from the worker thread. If reading or parsing
	 * a 200 body fails, arg1 is still SUCCESS_ID but obj remains the HttpResponse rather than a
	 * String, so a handler should check the type of obj.
	 */
	public void getAfpLinkAsync(final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {
			
	        @Override
	        public void run() {
	        	Message message = new Message();
				HttpResponse httpResponse = getAfpLink();
	        	// obj defaults to the raw response and is replaced only when the link is parsed
	        	// out.
	        	message.obj = httpResponse;
	        	
	        	if (httpResponse!=null && httpResponse.getStatusLine()!=null) {

	        		// Unlike the server-time call, there is no 404 branch here, so a 404 gives
	        		// ERROR_GENERAL_ID with arg2 = 404.
	        		if (httpResponse.getStatusLine().getStatusCode() == 200) {
						message.arg1 = SUCCESS_ID;
				    	HttpEntity entity = httpResponse.getEntity();
				    	if (entity != null) {
				    		try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, "UTF-8");
				    			JSONArray object = new JSONArray(sHttpResponseJSONValue);
				    			// Expects a JSON array whose first element holds "afpLink", e.g.
				    			// [{"afpLink":"..."}]; an empty array makes getJSONObject(0) throw
				    			// JSONException, which is caught below.
				    			String afpLink = object.getJSONObject(0).getString("afpLink");
								message.obj = afpLink;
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
					} else {
						message.arg1 = ERROR_GENERAL_ID;
						 message.arg2 = httpResponse.getStatusLine().getStatusCode();
					}
				}
				else {
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = ERROR_GENERAL_ID;
				}
				
				// Sent from the worker thread; the Handler's Looper decides which thread runs
				// handleMessage.
				responseHandler.sendMessage(message);
	        }
		};
		Thread mActionThread = new Thread(mActionRunnable);
		mActionThread.start();

	}
	
	/**
	 * Any exception from readJSONFeed is logged and becomes null, which the caller reports as
	 * ERROR_GENERAL_ID with no arg2.
	 */
	private HttpResponse getAfpLink() {
		HttpResponse httpResponse = null;
    	try {
    		httpResponse = JSONHelper.readJSONFeed(ConfigFile.API_URL_GET_AFP_LINK);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(_TAG, "GET AFP LINK : "+e1.getMessage());
		}
    	return httpResponse;
	}
	
	/**
	 * Same flow as getAfpLinkAsync, except that a 404 maps to NOT_FOUND_ID and a parsed 200 puts a
	 * Date in obj.
	 */
	public void getCurrentServerTimeAsync(final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {
			
	        @Override
	        public void run() {
	        	Message message = new Message();
				HttpResponse httpResponse = getCurrentServerTime();
	        	message.obj = httpResponse;
	        	
	        	if (httpResponse!=null && httpResponse.getStatusLine()!=null) {
	        		
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						message.arg1 = SUCCESS_ID;
				    	HttpEntity entity = httpResponse.getEntity();
				    	if (entity != null) {
				    		try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, "UTF-8");
				    			// The body here is a single JSON object with a "serverCurrentTime"
				    			// string, not an array.
				    			JSONObject object = new JSONObject(sHttpResponseJSONValue);
				    			String sServerCurrentTime = object.getString("serverCurrentTime");
				    			// The string is converted by
				    			// DateTimeFormatHelper.getDateFromString, so its format must be
				    			// one that helper accepts.
				    			Date serverCurrentTime = DateTimeFormatHelper.getDateFromString(sServerCurrentTime);
								message.obj = serverCurrentTime;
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
					}
					else if (httpResponse.getStatusLine().getStatusCode() == 404) {
						message.arg1 = NOT_FOUND_ID;
					}
					else {
						message.arg1 = ERROR_GENERAL_ID;
						message.arg2 = httpResponse.getStatusLine().getStatusCode();
					}
				}
				else {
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
	 * Public and synchronous: it runs the request on the calling thread and returns null if the
	 * request throws.
	 */
	public HttpResponse getCurrentServerTime() {
		HttpResponse httpResponse = null;
    	try {
    		httpResponse = JSONHelper.readJSONFeed(ConfigFile.API_URL_GET_CURRENT_SERVER_TIME);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(_TAG, "GET CURRENT SERVER TIME : "+e1.getMessage());
		}
    	return httpResponse;
	}
}
