package ca.melrilia.can24;

import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.domain.UserAnswer;
import ca.melrilia.can24.helper.JSONHelper;
import ca.melrilia.can24.helper.UserSharePrefs;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls to the API stand-in, through the app's own JSONHelper, that set up what a test needs.
 */
class ApiCalls {

	static String get(String url) throws Exception {
		HttpResponse response = JSONHelper.readJSONFeed(url);
		return response.getStatusLine().getStatusCode() == 200 ? EntityUtils.toString(response.getEntity()) : null;
	}

	static User createUser(String phone) throws Exception {
		JSONObject json = new JSONObject(EntityUtils.toString(JSONHelper.postJSONFeed(ConfigFile.API_URL_CREATE_USER, new JSONObject().put("phone", phone)).getEntity()));
		User user = new User();
		user.setId(json.getLong("id"));
		user.setPhoneNumber(phone);
		return user;
	}

	/**
	 * A user created on the server and stored as the app's current user.
	 */
	static User logIn(String phone) throws Exception {
		User user = createUser(phone);
		new UserSharePrefs(RuntimeEnvironment.getApplication()).setCurrentUser(user);
		return user;
	}

	static void answer(User user, long questionId, int choice, int status, long reflexionLength) throws Exception {
		UserAnswer answer = new UserAnswer(new Date(), reflexionLength, choice, status, questionId, user.getId());
		JSONHelper.postJSONFeed(ConfigFile.API_URL_CREATE_USER_ANSWER, UserAnswer.getAsJSONObject(answer));
	}
}
