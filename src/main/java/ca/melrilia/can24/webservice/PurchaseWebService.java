/*
 * Creates a purchase on the server and looks one up by phone number, each on a new worker thread
 * that reports to a Handler. Unlike CanWebService, results go in Message.what, and the general
 * error code is -1. Private helpers make the HTTP call through JSONHelper and return null on any
 * exception, which the async methods report as a fixed null-response error string. On a non-2xx
 * status, the response body is read as a string and sent as the error detail.
 */
package ca.melrilia.can24.webservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.domain.Purchase;
import ca.melrilia.can24.helper.JSONHelper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseWebService {

	private final static String _TAG = PurchaseWebService.class.getSimpleName();

	public static int			SUCCESS_ID							= 1;
	public static int			NOT_FOUND_ID						= 2;
	/**
	 * Set to -1 here and 3 in CanWebService, so codes from different services must not be compared
	 * across classes.
	 */
	public static int			ERROR_GENERAL_ID					= -1;
	
	public PurchaseWebService() {
		
	}
	
	/**
	 * Any 2xx status gives SUCCESS_ID with obj left as the HttpResponse; any other status gives
	 * ERROR_GENERAL_ID with a prefixed error string; a null response gives ERROR_GENERAL_ID with a
	 * fixed message.
	 */
	public void createPurchaseAsync(final Purchase purchase, final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {
			@Override
	        public void run() {
	        	Message message = new Message();
				HttpResponse httpResponse = createPurchase(purchase);
	        	message.obj = httpResponse;
	        	String errorMessage = "";
	        	if (httpResponse!=null && httpResponse.getStatusLine()!=null) {
	        		Log.d(_TAG, "createPurchaseAsync() httpResponse StatusCode : " + httpResponse.getStatusLine().getStatusCode());
	        		if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {
	        			message.what = SUCCESS_ID;
					}
	        		else {
	        			message.what = ERROR_GENERAL_ID;
	        			String httpResponseAsString = null;
	        			try {
							// If the body cannot be read, httpResponseAsString stays null and the
							// concatenation below produces the text "null" after the prefix.
							httpResponseAsString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
	        			errorMessage = "Erreure générale du serveur : " + httpResponseAsString;
	        			message.obj = errorMessage;
					}
				}
				else {
					errorMessage = "Erreur : la réponse du serveur est null";
					Log.e(_TAG, errorMessage);
					message.what = ERROR_GENERAL_ID;
					message.obj = errorMessage;
				}
				
				responseHandler.sendMessage(message);
	        }
		};
		Thread mActionThread = new Thread(mActionRunnable);
		mActionThread.start();
	}
	
	/**
	 * Serialises the purchase with Purchase.getAsJSONObject and POSTs it; a failed post is logged
	 * without a stack trace and yields null.
	 */
	private HttpResponse createPurchase(Purchase purchase) {
		
		JSONObject purchaseJSONObject = Purchase.getAsJSONObject(purchase);
		HttpResponse httpResponse = null;
		try {
			httpResponse = JSONHelper.postJSONFeed(ConfigFile.API_URL_CREATE_PURCHASE, purchaseJSONObject);
		} catch (Exception e1) {
			Log.e(_TAG, "createPurchase POST Error : " + e1.getMessage());
		}
		
		return httpResponse;
	}
	
	/**
	 * A 2xx body is parsed into a Purchase for SUCCESS_ID; a 404 gives NOT_FOUND_ID with obj still
	 * the HttpResponse; other statuses give ERROR_GENERAL_ID.
	 */
	public void getPurchaseAsync(final String phoneNumber, final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {
        @Override
            public void run() {
        		// Stays "" when a 2xx response has no entity, so the handler then receives
        		// ERROR_GENERAL_ID with an empty string.
        		String errorMessage = "";
        		Message message = new Message();
        		HttpResponse httpResponse = getPurchase(phoneNumber);
        		message.obj = httpResponse;
	        	
	        	if (httpResponse!=null && httpResponse.getStatusLine()!=null) {
	        		
	        		if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {
				    	HttpEntity entity = httpResponse.getEntity();
				    	JSONObject responseJSONObject = null;
				    	if (entity != null) {
				    		try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, "UTF-8");
								responseJSONObject = new JSONObject(sHttpResponseJSONValue);
							} catch (JSONException e) {
								e.printStackTrace();
								errorMessage = e.getMessage();
							} catch (ParseException e) {
								e.printStackTrace();
								errorMessage = e.getMessage();
							} catch (IOException e) {
								e.printStackTrace();
								errorMessage = e.getMessage();
							}
				    	}
				    	// A null here covers both a missing entity and a read or JSON failure
				    	// caught above.
				    	if (responseJSONObject != null) {
				    		Purchase purchase = Purchase.parseFromJSON(responseJSONObject);
				    		message.what = SUCCESS_ID;
				    		message.obj = purchase;
				    	}
				    	else {
				    		message.what = ERROR_GENERAL_ID;
				    		message.obj = errorMessage;
				    	}
					}
					else if (httpResponse.getStatusLine().getStatusCode() == 404) {
						message.what = NOT_FOUND_ID;
					}
					else {
						String httpResponseAsString = null;
						try {
							httpResponseAsString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
	        			errorMessage = "Erreure générale du serveur : " + httpResponseAsString;
	        			message.what = ERROR_GENERAL_ID;
	        			// Here obj carries the raw, unprefixed body, or null if reading it failed,
	        			// unlike createPurchaseAsync, which sends the prefixed string.
	        			message.obj = httpResponseAsString;
					}
				}
				else {
					errorMessage = "Erreur : la réponse du serveur est null";
					Log.e(_TAG, errorMessage);
					message.what = ERROR_GENERAL_ID;
					message.obj = errorMessage;
				}
				
				responseHandler.sendMessage(message);
	        }
		};
		Thread mActionThread = new Thread(mActionRunnable);
		mActionThread.start();
	}
	
	/**
	 * A null phoneNumber makes replace throw a NullPointerException inside the try, which is
	 * caught and gives a null response; e.g. "514 555 0100" becomes "5145550100" in the URL.
	 */
	private HttpResponse getPurchase(String phoneNumber) {
		HttpResponse httpResponse = null;
    	try {
    		// The phone number, without spaces, replaces the [PHONE_NUMBER] token. No URL encoding
    		// is applied at this point.
    		String url = ConfigFile.API_URL_GET_PURCHASE.replace("[PHONE_NUMBER]", phoneNumber.replace(" ", ""));
    		httpResponse = JSONHelper.readJSONFeed(url);
		} catch (Exception e1) {
			Log.e(_TAG, "GET PURCHASE : "+e1.getMessage());
		}
    	return httpResponse;
	}
}
