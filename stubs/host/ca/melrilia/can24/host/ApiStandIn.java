/*
 * Stand-in for the app's REST API server, which can't be had: a JDK HttpServer that keeps users,
 * sponsors, answers, purchases and question displays in memory, and reads its session, questions
 * and AFP link from a data file (stubs/data/api-data.json). Every reply is computed from that data
 * and from what the app posted.
 */
package ca.melrilia.can24.host;

import ca.melrilia.can24.ConfigFile;
import ca.melrilia.can24.domain.Purchase;
import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.domain.UserAnswer;
import ca.melrilia.can24.helper.DateTimeFormatHelper;
import ca.melrilia.can24.helper.QuestionDisplayTimeHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStandIn implements HttpHandler {

	private static final long _SLOT = ConfigFile.QUESTION_DAY_INTERVAL_MILLISECONDES;
	private static ApiStandIn _shared;

	private final HttpServer _server;
	private JSONObject _data;
	private Date _startTime;
	private Date _endTime;
	private final List<User> _users = new ArrayList<User>();
	private final List<String> _sponsors = new ArrayList<String>();
	private final List<UserAnswer> _answers = new ArrayList<UserAnswer>();
	private final List<Purchase> _purchases = new ArrayList<Purchase>();
	private final List<JSONObject> _displays = new ArrayList<JSONObject>();

	/**
	 * Starts the server on the given port of this machine; 0 takes any free one.
	 */
	public ApiStandIn(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		_server.createContext("/api/", this);
		_server.start();
	}

	/**
	 * The server of this process, started on a free port the first time, with the app's
	 * can24.api.url pointing at it, and loaded with the shipped data file.
	 */
	public static ApiStandIn shared() throws IOException, JSONException {
		if (_shared == null) {
			_shared = new ApiStandIn(0);
			System.setProperty("can24.api.url", _shared.getUrl());
		}
		_shared.load(readData());
		return _shared;
	}

	public String getUrl() {
		return "http://localhost:" + _server.getAddress().getPort() + "/api/";
	}

	/**
	 * The shipped data file, stubs/data/api-data.json.
	 */
	public static JSONObject readData() throws IOException, JSONException {
		InputStream in = ApiStandIn.class.getClassLoader().getResourceAsStream("api-data.json");
		try {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	/**
	 * Forgets everything posted and takes this data. A session without startTime starts with the
	 * display slot in which it is loaded; one without endTime ends after a slot per question.
	 */
	public synchronized void load(JSONObject data) throws JSONException {
		_data = data;
		JSONObject session = data.getJSONObject("session");
		_startTime = session.has("startTime") ? DateTimeFormatHelper.getDateFromString(session.getString("startTime"))
				: QuestionDisplayTimeHelper.getDisplayStartTime(new Date());
		_endTime = session.has("endTime") ? DateTimeFormatHelper.getDateFromString(session.getString("endTime"))
				: new Date(_startTime.getTime() + _SLOT * data.getJSONArray("questions").length());
		_users.clear();
		_sponsors.clear();
		_answers.clear();
		_purchases.clear();
		_displays.clear();
	}

	public synchronized List<JSONObject> getDisplays() {
		return new ArrayList<JSONObject>(_displays);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getRawPath().substring("/api/".length()).split("/");
		for (int i = 0; i < path.length; i++) {
			path[i] = URLDecoder.decode(path[i], "UTF-8");
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object[] reply;
		try {
			synchronized (this) {
				reply = "POST".equals(method) ? post(path[0], new JSONObject(body)) : get(path);
			}
		} catch (JSONException e) {
			reply = reply(400, e.getMessage());
		}
		byte[] bytes = String.valueOf(reply[1]).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Object[] reply(int status, Object body) {
		return new Object[] { status, body };
	}

	private static final Object[] NOT_FOUND = reply(404, "{}");

	private Object[] get(String[] path) throws JSONException {
		Date now = new Date();
		String resource = path[0];
		User user = path.length > 1 ? findUser(path[1]) : null;

		if (resource.equals("afplink")) {
			return reply(200, new JSONArray().put(new JSONObject().put("afpLink", _data.getString("afpLink"))));
		}
		if (resource.equals("servertime")) {
			return reply(200, new JSONObject().put("serverCurrentTime", DateTimeFormatHelper.getStringFromDate(now)));
		}
		if (resource.equals("sessions")) {
			if (now.before(_startTime) || !now.before(_endTime)) return NOT_FOUND;
			JSONObject session = new JSONObject(_data.getJSONObject("session").toString());
			session.put("startTime", DateTimeFormatHelper.getStringFromDate(_startTime));
			session.put("endTime", DateTimeFormatHelper.getStringFromDate(_endTime));
			session.put("serverCurrentTime", DateTimeFormatHelper.getStringFromDate(now));
			session.put("afpLink", _data.getString("afpLink"));
			return reply(200, session);
		}
		if (resource.equals("questions")) {
			long slot = (now.getTime() - _startTime.getTime()) / _SLOT;
			if (now.before(_startTime) || !now.before(_endTime) || slot >= questions().length()) return NOT_FOUND;
			return reply(200, question(slot + 1));
		}
		if (resource.equals("useranswers")) {
			UserAnswer answer = user == null ? null : findAnswer(user.getId(), Long.parseLong(path[2]));
			return answer == null ? NOT_FOUND : reply(200, UserAnswer.getAsJSONObject(answer));
		}
		if (resource.equals("purchases")) {
			for (Purchase purchase : _purchases) {
				if (user != null && purchase.getUser() != null && purchase.getUser().getId() == user.getId()
						&& DateTimeFormatHelper.compareToDay(purchase.getTransactionDate(), now) == 0) {
					return reply(200, Purchase.getAsJSONObject(purchase));
				}
			}
			return NOT_FOUND;
		}
		if (resource.equals("users") && user != null) {
			if (path.length == 2) return reply(200, userJSON(user));
			JSONObject ranking = new JSONObject().put("ranking", ranking(user));
			return reply(200, new JSONObject().put("users", new JSONArray().put(ranking)));
		}
		if (resource.equals("sponsors") && _sponsors.contains(phone(path[1]))) {
			if (path.length == 2) return reply(200, new JSONObject().put("phone", phone(path[1])));
			User sponsored = findUser(path[3]);
			if (sponsored == null) return NOT_FOUND;
			sponsored.setSponsorPhoneNumber(phone(path[1]));
			return reply(200, userJSON(sponsored));
		}
		if (resource.equals("winners")) {
			return reply(200, winners());
		}
		return NOT_FOUND;
	}

	private Object[] post(String resource, JSONObject body) throws JSONException {
		if (resource.equals("questions")) {
			_displays.add(body);
			return reply(200, body);
		}
		if (resource.equals("useranswers")) {
			UserAnswer answer = UserAnswer.parseFromJSONObject(body);
			if (findAnswer(answer.getUserId(), answer.getQuestionId()) != null) return reply(409, "{}");
			_answers.add(answer);
			return reply(201, body);
		}
		if (resource.equals("purchases")) {
			_purchases.add(Purchase.parseFromJSON(body));
			return reply(201, body);
		}
		if (resource.equals("users")) {
			String phone = phone(body.getString("phone"));
			if (findUser(phone) != null) return reply(302, "{}");
			User user = new User();
			user.setId(_users.size() + 1);
			user.setPhoneNumber(phone);
			_users.add(user);
			return reply(201, userJSON(user));
		}
		if (resource.equals("sponsors")) {
			String sponsorPhone = phone(body.getString("phone"));
			_sponsors.add(sponsorPhone);
			JSONArray ids = body.optJSONArray("users");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				for (User user : _users) {
					if (user.getId() == ids.getJSONObject(i).getLong("id")) user.setSponsorPhoneNumber(sponsorPhone);
				}
			}
			return reply(201, body);
		}
		return NOT_FOUND;
	}

	private JSONArray questions() throws JSONException {
		return _data.getJSONArray("questions");
	}

	/**
	 * The question of the given id, its position + 1 in the data file.
	 */
	private JSONObject question(long id) throws JSONException {
		return new JSONObject(questions().getJSONObject((int) id - 1).toString()).put("id", id);
	}

	/**
	 * Phone numbers are kept without spaces, as the app sends them in its URLs.
	 */
	private static String phone(String phone) {
		return phone.replace(" ", "");
	}

	private User findUser(String phone) {
		for (User user : _users) {
			if (user.getPhoneNumber().equals(phone(phone))) return user;
		}
		return null;
	}

	private UserAnswer findAnswer(long userId, long questionId) {
		for (UserAnswer answer : _answers) {
			if (answer.getUserId() == userId && answer.getQuestionId() == questionId) return answer;
		}
		return null;
	}

	private static JSONObject userJSON(User user) throws JSONException {
		JSONObject json = new JSONObject().put("id", user.getId()).put("phone", user.getPhoneNumber());
		if (user.getSponsorPhoneNumber() != null) json.put("parrain", new JSONObject().put("phone", user.getSponsorPhoneNumber()));
		return json;
	}

	/**
	 * Zero-based rank among the users with a correct answer: more correct answers first, then less
	 * total reflexion time on them. -1 for a user without a correct answer.
	 */
	private int ranking(User user) {
		final List<long[]> scores = new ArrayList<long[]>();
		long[] own = null;
		for (User other : _users) {
			long[] score = { 0, 0 };
			for (UserAnswer answer : _answers) {
				if (answer.getUserId() == other.getId() && answer.getStatus() == 1) {
					score[0]++;
					score[1] += answer.getDeviceReflexionLength();
				}
			}
			if (score[0] > 0) scores.add(score);
			if (other == user) own = score;
		}
		if (own[0] == 0) return -1;
		int rank = 0;
		for (long[] score : scores) {
			if (score[0] > own[0] || (score[0] == own[0] && score[1] < own[1])) rank++;
		}
		return rank;
	}

	/**
	 * For each question with a correct answer, newest question first, its fastest correct answer.
	 */
	private JSONArray winners() throws JSONException {
		JSONArray winners = new JSONArray();
		for (long questionId = questions().length(); questionId > 0; questionId--) {
			UserAnswer fastest = null;
			for (UserAnswer answer : _answers) {
				if (answer.getQuestionId() == questionId && answer.getStatus() == 1
						&& (fastest == null || answer.getDeviceReflexionLength() < fastest.getDeviceReflexionLength())) {
					fastest = answer;
				}
			}
			if (fastest == null) continue;
			JSONObject question = question(questionId);
			String phone = "";
			for (User user : _users) {
				if (user.getId() == fastest.getUserId()) phone = user.getPhoneNumber();
			}
			winners.put(new JSONObject().put("id", questionId).put("name", phone).put("lastname", "")
					.put("question", question.getString("questionText"))
					.put("solution", question.getString("choice" + (question.getInt("goodChoiceIndex") + 1)))
					.put("timeDid", fastest.getDeviceReflexionLength() / 1000));
		}
		return winners;
	}
}
