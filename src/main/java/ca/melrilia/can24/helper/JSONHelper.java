/*
 * Sends JSON over HTTP with Apache HttpClient and reads the replies. The PUT, POST and GET entry
 * points each pass a request code to one dispatcher. The dispatcher builds the request with a JSON
 * content-type header, attaches the object's text as a UTF-8 body when one is given, and runs it
 * on a new client with 45-second timeouts. Request failures are logged and rethrown. Two other
 * helpers turn a response entity into text and read one string field from the root of a JSON text;
 * both log errors and return fallback values instead of throwing.
 */
package ca.melrilia.can24.helper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	/**
	 * Request codes that handleHttpRequest switches on; any other value reaches default and
	 * returns null.
	 */
	private static final int REQUEST_PUT = 1;
	private static final int REQUEST_GET = 2;
	private static final int REQUEST_POST = 3;
	private static String _TAG = JSONHelper.class.getSimpleName();

	/**
	 * Retourne un HttpResponse permettant de consommer un feed JSON envoyé à
	 * une URL.
	 * 
	 * @param sURL
	 * @param mJSONObjectToPut
	 * @throws Exception
	 */
	public static HttpResponse putJSONFeed(String sURL, JSONObject mJSONObjectToPut) throws Exception {
		
		
		return handleHttpRequest(sURL, REQUEST_PUT,mJSONObjectToPut);

	}

	/**
	 * Retourne un HttpResponse permettant de consommer un feed JSON retourné
	 * par une URL.
	 * 
	 * @param sURL
	 * @param mJSONObjectToPost
	 * @throws Exception 
	 */
	public static HttpResponse postJSONFeed(String sURL, JSONObject mJSONObjectToPost) throws Exception{
		return handleHttpRequest(sURL, REQUEST_POST,mJSONObjectToPost);		
	}

	public static HttpResponse readJSONFeed(String sURL) throws Exception
	{
		// A GET never carries a body, so no JSON object is passed.
		return handleHttpRequest(sURL, REQUEST_GET,null);
	}

	private static HttpResponse handleHttpRequest(String sUrl, int iRequestType, JSONObject mJSONObjectToSend) throws Exception {
		
		HttpResponse mHttpResponse = null;
		
		
		switch (iRequestType) {
		case REQUEST_PUT:

			try {
				HttpPut mPutRequest = new HttpPut(sUrl);
				mPutRequest.addHeader(HTTP.CONTENT_TYPE, "application/json; charset=UTF-8");
				if (mJSONObjectToSend != null) {
					mPutRequest.setEntity(new StringEntity(mJSONObjectToSend.toString(), HTTP.UTF_8));					
				}
				
				mHttpResponse = getNewHttpClient().execute(mPutRequest);
	
				// This break sits inside the try; on failure the catch rethrows, so control never
				// falls through into the GET case.
				break;
			} catch (Exception e) {
				Log.e(_TAG, "Error lors du PUT : " + e.getMessage());
				throw e;
			}

		case REQUEST_GET:
			try {
				HttpGet httpGetRequest = new HttpGet(sUrl);				
				httpGetRequest.addHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8");			
				
				mHttpResponse = getNewHttpClient().execute(httpGetRequest);
			} catch (Exception e) {
				Log.e(_TAG, "Error lors du GET : " + e.getMessage());
				throw e;
			}
			break;

		case REQUEST_POST:
			try {
				HttpPost mPostRequest = new HttpPost(sUrl);
				mPostRequest.addHeader(HTTP.CONTENT_TYPE, "application/json; charset=utf-8");				
				if (mJSONObjectToSend != null) {
					mPostRequest.setEntity(new StringEntity(mJSONObjectToSend.toString(), HTTP.UTF_8));					
				}
	
				mHttpResponse = getNewHttpClient().execute(mPostRequest);
	
			} catch (Exception e) {
				Log.e(_TAG, "Error lors du POST : " + e.getMessage());
				throw e;
			}
			break;
		default:
			break;
		}
		return mHttpResponse;
	}

	/**
	 * Retourne la valeur d'un champ se trouvant dans l'élément racine d'un
	 * document JSON.
	 * 
	 * @param sRootJSONString
	 *            texte contenant un document JSON.
	 * @param sFieldName
	 *            nom de la propriété recherchée.
	 */
	public static String getStringFromJSONRoot(String sRootJSONString, String sFieldName) {

		// The empty string, not null, is what callers get when the text is not valid JSON or the
		// field is absent.
		String sReturn = "";
		JSONObject mRootJSONObject = null;

		try {
			// A parse failure leaves the root null, which skips the field lookup below.
			mRootJSONObject = new JSONObject(sRootJSONString);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(JSONHelper.class.getSimpleName(), e.getMessage());
		}

		if (mRootJSONObject != null) {
			try {
				sReturn = mRootJSONObject.getString(sFieldName);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(JSONHelper.class.getSimpleName(), e.getMessage());
			}
		}

		return sReturn;
	}

	/**
	 * Lit le contenu d'une entité HTTP sous forme de chaîne.
	 * 
	 * @param entity
	 * 
	 * @return String, ou null si la lecture échoue en cours de route
	 */
	public static String getHttpResponseEntityAsString(HttpEntity entity) {

		StringBuilder stringBuilder = new StringBuilder();
		InputStream inputStream = null;
		try {
			inputStream = entity.getContent();

			// Lines are appended without their separators, so a body of "a" newline "b" comes back
			// as "ab".
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
			String line = null;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			stringBuilder = null;
		}

		// Runs after both success and failure so the content stream is closed in either case.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return stringBuilder == null ? null : stringBuilder.toString();
	}

	/**
	 * Each request gets a new client, so no connection or state is shared between calls.
	 */
	private static DefaultHttpClient getNewHttpClient() {
	     
	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8); 
	    HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8); 


	    // Increase timeout limits
	    HttpConnectionParams.setConnectionTimeout(params, 45000);
	    // The same 45000 ms limit covers opening the connection (set above) and each wait for data
	    // on the socket.
	    HttpConnectionParams.setSoTimeout(params, 45000);
	    
	    DefaultHttpClient httpClient = new DefaultHttpClient(params);

	    return httpClient;

	}
}
