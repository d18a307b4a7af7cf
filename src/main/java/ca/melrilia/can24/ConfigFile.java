package ca.melrilia.can24;

/**
 * Constantes de configuration de l'application.
 */
public class ConfigFile {

	/**
	 * Base de l'API REST. La propriété système can24.api.url la remplace (ex.: le serveur de
	 * remplacement des tests).
	 */
	public static final String API_URL = System.getProperty("can24.api.url", "http://localhost:8080/api/");

	// Points d'entrée de l'API ; [PHONE_NUMBER], [QUESTION_PK] et [SPONSOR_PHONE_NUMBER] sont remplacés par les services
	public static final String API_URL_GET_AFP_LINK = API_URL + "afplink";
	public static final String API_URL_GET_CURRENT_SERVER_TIME = API_URL + "servertime";
	public static final String API_URL_GET_CURRENT_SESSION = API_URL + "sessions/current";
	public static final String API_URL_GET_QUESTION = API_URL + "questions/[PHONE_NUMBER]";
	public static final String API_MARK_QUESTION_AS_DISPLAYED = API_URL + "questions/displayed";
	public static final String API_URL_GET_USER_ANSWER = API_URL + "useranswers/[PHONE_NUMBER]/[QUESTION_PK]";
	public static final String API_URL_CREATE_USER_ANSWER = API_URL + "useranswers";
	public static final String API_URL_GET_PURCHASE = API_URL + "purchases/[PHONE_NUMBER]";
	public static final String API_URL_CREATE_PURCHASE = API_URL + "purchases";
	public static final String API_URL_GET_USER = API_URL + "users/[PHONE_NUMBER]";
	public static final String API_URL_CREATE_USER = API_URL + "users";
	public static final String API_URL_GET_USER_RANKING = API_URL + "users/[PHONE_NUMBER]/ranking";
	public static final String API_URL_DOES_SPONSOR_ALREADY_EXIST = API_URL + "sponsors/[PHONE_NUMBER]";
	public static final String API_URL_ADD_SPONSOR = API_URL + "sponsors";
	public static final String API_URL_ADD_USER_TO_SPONSOR = API_URL + "sponsors/[SPONSOR_PHONE_NUMBER]/users/[PHONE_NUMBER]";
	public static final String API_URL_LAST_WINNERS = API_URL + "winners";

	// Une question toutes les 15 minutes
	public static final int QUESTION_DAY_INTERVAL_MILLISECONDES = 900000;

	// Achat in app : la vérification du paiement reste active
	public static final boolean IN_APP_PURCHASE_IS_ACTIVE = true;
	public static final String IN_APP_KEY = "IN_APP_PUBLIC_KEY";
	public static final String IN_APP_SKU_ONE_DAY_ACCESS = "one_day_access";
	public static final String IN_APP_PAYLOAD_ONE_DAY_ACCESS = "one_day_access_payload";

	public static final boolean DEBUG_TOAST_IS_ACTIVE = true;

	public static final String API_FLURRY_KEY = "FLURRY_API_KEY";
}
