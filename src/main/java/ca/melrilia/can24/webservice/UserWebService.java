/*
 * Talks to the user web service on background threads to create a user, fetch a user by phone
 * number and fetch a user's ranking. Each public async method starts a new Thread. That thread
 * runs a private method that makes the HTTP call through JSONHelper. It then sorts the response by
 * status code and body and sends one Message to the caller's Handler, with a status code in arg1
 * and the result in obj. Private helpers convert between User and JSON. Calls share no state
 * beyond the static code constants.
 */
package ca.melrilia.can24.webservice;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.helper.JSONHelper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWebService {

	private static final String _TAG = UserWebService.class.getSimpleName();

	/**
	 * Status codes are carried in Message.arg1, and their values overlap across operations. 1
	 * means success for all three calls, while 2 means not found for user and ranking but a
	 * general error for creation. A handler must therefore know which call it made before reading
	 * arg1.
	 */
	public static int GENERAL_ERROR_ID = -1;
	public static int WEB_SERVICE_ERROR_ID = -2;
	public static int GET_USER_SUCCESS_ID = 1;
	public static int GET_USER_NOT_FOUND_ID = 2;
	public static int GET_RANKING_SUCCESS_ID = 1;
	public static int GET_RANKING_NOT_FOUND_ID = 2;
	public static int CREATE_USER_SUCCESS_ID = 1;
	public static int CREATE_USER_ERROR_GENERAL = 2;
	public static int CREATE_USER_ERROR_ALREADY_EXIST_ID = 3;

	/**
	 * Posts the user and reports back on responseHandler. arg1 is CREATE_USER_SUCCESS_ID with the
	 * created User in obj when a 2xx reply's body parses as a JSON object, and
	 * CREATE_USER_ERROR_ALREADY_EXIST_ID on 302. Every other case gives CREATE_USER_ERROR_GENERAL.
	 * The method returns at once, and the handler receives the reply on the thread its Looper
	 * belongs to.
	 */
	public void createUserAsync(final User user, final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {

			@Override
			public void run() {
				Message message = new Message();

				HttpResponse httpResponse = createUser(user);

				// obj starts as the raw response, so error branches that do not overwrite it still
				// pass the response to the handler. When no response came back, obj is null.
				message.obj = httpResponse;
				if (httpResponse == null || httpResponse.getStatusLine() == null) {
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = CREATE_USER_ERROR_GENERAL;

				} else {
					if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {

						HttpEntity entity = httpResponse.getEntity();
						JSONObject responseJSONObject = null;

						// A missing entity, an unreadable body or invalid JSON each leave
						// responseJSONObject null. That falls through to the general error below
						// instead of throwing.
						if (entity != null) {
							try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, "UTF-8");

								// JSon Object
								responseJSONObject = new JSONObject(sHttpResponseJSONValue);

							} catch (JSONException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						if (responseJSONObject != null) {
							// Un objet JSON a été renvoyé par le web service,
							// la récupération du compte a réussie, on la
							// parse en objet User et on le renvoi
							User userCreated = getUserFromJSONObject(responseJSONObject);

							// Ajout du code sponsor manuellement
							userCreated.setSponsorPhoneNumber(user.getSponsorPhoneNumber());

							// The sponsor set just above is the one from the request, and it
							// overwrites any sponsor parsed from the response.
							message.arg1 = CREATE_USER_SUCCESS_ID;
							message.obj = userCreated;

						} else {
							// L'objet JSON n'a pas été renvoyé par le web service
							message.arg1 = CREATE_USER_ERROR_GENERAL;
						}

					} else {
						// Any non-2xx status other than 302, for example 500, ends as
						// CREATE_USER_ERROR_GENERAL with the raw response left in obj.
						if (httpResponse.getStatusLine().getStatusCode() == 302) {
							// Le numéro existe déjà
							message.arg1 = CREATE_USER_ERROR_ALREADY_EXIST_ID;

						} else {
							message.arg1 = CREATE_USER_ERROR_GENERAL;
						}

					}
				}
				// A single message is sent here after whichever branch ran.
				responseHandler.sendMessage(message);
			}
		};

		// Creation du Thread et lancement
		Thread mActionThread = new Thread(mActionRunnable);
		mActionThread.start();
	}

	/**
	 * Returns null instead of throwing when the POST fails, and the caller treats that as a
	 * general error.
	 */
	private HttpResponse createUser(User user) {
		// Creation de l'objet JSON
		JSONObject userJSONObject = getCreateUserJSONObject(user);
		HttpResponse httpResponse = null;

		// Appel du web service
		try {
			httpResponse = JSONHelper.postJSONFeed(ConfigFile.API_URL_CREATE_USER, userJSONObject);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(_TAG, "CREATE USER POST Error : " + e1.getMessage());
		}
		return httpResponse;
	}

	/**
	 * Fetches the user for phoneNumber and reports one of four outcomes. arg1 is
	 * GET_USER_SUCCESS_ID with a User in obj for a 2xx JSON body. It is GET_USER_NOT_FOUND_ID with
	 * null obj on 404, or on a 2xx reply that has no parseable JSON object. Other statuses give
	 * WEB_SERVICE_ERROR_ID with the raw response in obj, and GENERAL_ERROR_ID means no response
	 * came back.
	 */
	public void getUserAsync(final String phoneNumber, final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {

			@Override
			public void run() {
				Message message = new Message();

				HttpResponse httpResponse = getUser(phoneNumber);

				message.obj = httpResponse;
				if (httpResponse == null || httpResponse.getStatusLine() == null) {
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = GENERAL_ERROR_ID;

				} else {
					if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {

						HttpEntity entity = httpResponse.getEntity();
						JSONObject responseJSONObject = null;

						if (entity != null) {
							try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, "UTF-8");

								// JSon Object
								responseJSONObject = new JSONObject(sHttpResponseJSONValue);

								// Logged only after parsing succeeds, so invalid JSON skips this
								// line.
								Log.i(_TAG, "RESPONSE = " + sHttpResponseJSONValue);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						if (responseJSONObject != null) {
							// Un objet JSON a été renvoyé par le web service,
							// la récupération du compte a réussie, on la
							// parse en objet User et on le renvoi
							User newUser = getUserFromJSONObject(responseJSONObject);
							message.arg1 = GET_USER_SUCCESS_ID;
							message.obj = newUser;
						} else {
							// l'objet JSON n'a pas été renvoyé, c'est qu'il n'a
							// pas été trouvé

							message.arg1 = GET_USER_NOT_FOUND_ID;
							message.obj = null;

						}

					} else {
						if (httpResponse.getStatusLine().getStatusCode() == 404) {
							message.arg1 = GET_USER_NOT_FOUND_ID;
							message.obj = null;
						} else {
							message.arg1 = WEB_SERVICE_ERROR_ID;
							message.obj = httpResponse;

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

	private HttpResponse getUser(String phoneNumber) {
		HttpResponse httpResponse = null;
		// Example: "12 34 56" fills the [PHONE_NUMBER] placeholder as "123456". A null phoneNumber
		// throws inside this try, and the method returns null.
		try {
			// Le numéro de téléphone, sans espaces, sert d'identifiant
			String url = ConfigFile.API_URL_GET_USER.replace("[PHONE_NUMBER]", phoneNumber.replace(" ", ""));
			httpResponse = JSONHelper.readJSONFeed(url);

		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(_TAG, "GET USER : " + e1.getMessage());
		}
		return httpResponse;
	}

	/**
	 * Same flow as getUserAsync, but obj carries an Integer ranking. On 404 arg1 is
	 * GET_RANKING_NOT_FOUND_ID with -1, and other non-2xx statuses give WEB_SERVICE_ERROR_ID with
	 * -1. When no response came back, arg1 is GENERAL_ERROR_ID and obj is null.
	 */
	public void getUserRankingAsync(final String phoneNumber, final Handler responseHandler) {
		Runnable mActionRunnable = new Runnable() {

			@Override
			public void run() {
				Message message = new Message();

				HttpResponse httpResponse = getUserRanking(phoneNumber);

				message.obj = httpResponse;
				if (httpResponse == null || httpResponse.getStatusLine() == null) {
					Log.e(_TAG, "Erreur : la réponse est null");
					message.arg1 = GENERAL_ERROR_ID;

				} else {
					if (httpResponse.getStatusLine().getStatusCode() >= 200 && httpResponse.getStatusLine().getStatusCode() < 300) {

						HttpEntity entity = httpResponse.getEntity();
						// -1 marks that no ranking was read. It survives when the body is missing
						// or parsing fails, yet it is still sent under GET_RANKING_SUCCESS_ID, so
						// a success code paired with -1 means the body gave no ranking.
						int userRanking = -1;

						if (entity != null) {
							try {
								String sHttpResponseJSONValue = EntityUtils.toString(entity, "UTF-8");

								// JSon Object
								JSONObject jsonObject = new JSONObject(sHttpResponseJSONValue);
								// Reads users[0].ranking, so {"users":[{"ranking":7}]} gives 7. An
								// empty users array or a missing key throws JSONException and
								// keeps -1.
								userRanking = jsonObject.getJSONArray("users").getJSONObject(0).getInt("ranking");

							} catch (JSONException e) {
								e.printStackTrace();
								Log.e(_TAG, "Error : " + e.getMessage());
							} catch (ParseException e) {
								e.printStackTrace();
								Log.e(_TAG, "Error : " + e.getMessage());
							} catch (IOException e) {
								e.printStackTrace();
								Log.e(_TAG, "Error : " + e.getMessage());
							}
						}

						message.arg1 = GET_RANKING_SUCCESS_ID;
						message.obj = userRanking;

					} else {
						if (httpResponse.getStatusLine().getStatusCode() == 404) {
							message.arg1 = GET_RANKING_NOT_FOUND_ID;
							message.obj = -1;
						} else {
							message.arg1 = WEB_SERVICE_ERROR_ID;
							message.obj = -1;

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

	private HttpResponse getUserRanking(String phoneNumber) {
		HttpResponse httpResponse = null;
		try {
			// Le numéro de téléphone, sans espaces, sert d'identifiant
			String url = ConfigFile.API_URL_GET_USER_RANKING.replace("[PHONE_NUMBER]", phoneNumber.replace(" ", ""));
			httpResponse = JSONHelper.readJSONFeed(url);

		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(_TAG, "GET USER RANKING: " + e1.getMessage());
		}
		return httpResponse;
	}

	/**
	 * Builds a User from whichever of id, phone and parrain.phone are present, and fields absent
	 * from the JSON stay unset. A JSONException stops the filling but still returns the partly
	 * filled User. The result is therefore null only for a null argument.
	 */
	private User getUserFromJSONObject(JSONObject jsonObject) {
		User newUser = null;

		if (jsonObject != null) {
			newUser = new User();

			try {
				if (jsonObject.has("id")) {
					newUser.setId(jsonObject.getLong("id"));
				}

				// An empty phone string is skipped, which leaves the User's phone unset.
				if (jsonObject.has("phone") && jsonObject.getString("phone") != null && !jsonObject.getString("phone").isEmpty()) {
					newUser.setPhoneNumber(jsonObject.getString("phone"));
				}

				if (jsonObject.has("parrain")) {
					String phone = jsonObject.getJSONObject("parrain").getString("phone");
					// A sponsor phone equal to the text "null", in any letter case, is stored as
					// no sponsor.
					if (phone.toLowerCase().equals("null")) {
						phone = null;
					}
					newUser.setSponsorPhoneNumber(phone);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(_TAG, "Error : " + e.getMessage());
			}
		}

		return newUser;
	}

	/**
	 * Retourne un objet JSON permettant d'être posté pour la création d'un
	 * utilisateur, avec son numéro de téléphone et celui de son parrain
	 * 
	 * @param user l'utilisateur à créer
	 * @return l'objet JSON, ou null si user est null
	 */
	private JSONObject getCreateUserJSONObject(User user) {
		JSONObject mJSONObject = null;

		if (user != null) {
			mJSONObject = new JSONObject();

			try {
				// The sponsor number goes under the key parrain, the same key
				// getUserFromJSONObject reads. Here it is a plain value, while that method reads
				// it as a nested object holding phone.
				mJSONObject.put("phone", user.getPhoneNumber());
				mJSONObject.put("parrain", user.getSponsorPhoneNumber());

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(_TAG, "ERREUR en créant l'objet JSON à poster a l'API");
			}

		}
		return mJSONObject;
	}
}
