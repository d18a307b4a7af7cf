/*
 * Fetches the list of last winners on a background thread and reports it to a Handler.
 * getLastWinnersAsync starts a new Thread that calls getLastWinners to get the raw HTTP response.
 * It turns a 2xx JSON array body into a list of LastWinner objects. It then sends one Message with
 * a status code in arg1 and the list, null or the raw response in obj.
 */
package ca.melrilia.can24.webservice;

import android.net.ParseException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.domain.LastWinner;
import ca.melrilia.can24.helper.JSONHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class WinnerWebService {

	private static final String _TAG = WinnerWebService.class.getSimpleName();

	/**
	 * Values for Message.arg1. A new Message has arg1 0, which matches none of them, and the check
	 * after parsing relies on that to tell whether a read or JSON error already set ERROR_ID.
	 */
	public static int SUCCESS_ID = 1;
	public static int NOT_FOUND_ID = 2;
	public static int ERROR_ID = -1;

	public void getLastWinnersAsync(final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {

			@Override
			public void run() {
				Message message = new Message();

				HttpResponse httpResponse = getLastWinners();

				// obj starts as the response, so the no-response branch sends ERROR_ID with a null
				// obj.
				message.obj = httpResponse;
				if (httpResponse == null || httpResponse.getStatusLine() == null) {
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = ERROR_ID;

				} else {
					if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {

						HttpEntity entity = httpResponse.getEntity();
						JSONArray responseJSONArray = null;
						List<LastWinner> lastWinnersList = null;

						if (entity != null) {
							try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, "UTF-8");

								// JSon Array
								responseJSONArray = new JSONArray(sHttpResponseJSONValue);
								// An empty array [] leaves the list null, and that is reported
								// below as NOT_FOUND_ID, not success.
								if (responseJSONArray != null && responseJSONArray.length() > 0) {
									lastWinnersList = new ArrayList<LastWinner>();
									// If an element fails to parse, the list is dropped and the
									// reply is sent as ERROR_ID.
									for (int compteur = 0; compteur < responseJSONArray.length(); compteur++) {
										lastWinnersList.add(LastWinner.parseFromJSONObject(responseJSONArray.getJSONObject(compteur)));

									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
								lastWinnersList = null;
								message.arg1 = ERROR_ID;
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								lastWinnersList = null;
								message.arg1 = ERROR_ID;
							}
						}

						// A null list here means either no winners or a failed read, and arg1
						// already equal to ERROR_ID tells the two apart. In the error case obj is
						// left as the raw response.
						if (lastWinnersList != null) {
							// Un tableau d'objet JSON a été renvoyé par le web
							// service
							message.arg1 = SUCCESS_ID;
							message.obj = lastWinnersList;
						} else if (message.arg1 != ERROR_ID) {
							// aucun gagnant n'a été renvoyé, c'est qu'il n'a
							// pas été trouvé

							message.arg1 = NOT_FOUND_ID;
							message.obj = null;

						}

					} else {
						if (httpResponse.getStatusLine().getStatusCode() == 404) {
							message.arg1 = NOT_FOUND_ID;
							message.obj = null;
						} else {
							message.arg1 = ERROR_ID;
							message.obj = httpResponse;
							try {
								// The error body is read into a string and discarded, which
								// consumes the entity.
								EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}

					}

				}
				responseHandler.sendMessage(message);
			}
		};

		// Creation du Thread et lancement
		Thread mActionThread = new Thread(mActionRunnable);
		mActionThread.start();
	}

	/**
	 * Returns null when the request throws, and the caller turns that into ERROR_ID.
	 */
	private HttpResponse getLastWinners() {
		HttpResponse httpResponse = null;
		try {
			String url = ConfigFile.API_URL_LAST_WINNERS;
			httpResponse = JSONHelper.readJSONFeed(url);

		} catch (Exception e1) {
			e1.printStackTrace();
			Log.d(_TAG, "GET LAST WINNER : " + e1.getMessage());
		}
		return httpResponse;
	}

}
