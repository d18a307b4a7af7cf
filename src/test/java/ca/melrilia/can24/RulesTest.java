/*
 * Checks that UserSharePrefs reads back the stored user and last question with their fields, that
 * JSONHelper returns null for a response body cut off by an IOException, and that
 * QuestionDisplayTimeHelper places any moment in its quarter-hour slot. The prefs run on
 * Robolectric's application context.
 */
package ca.melrilia.can24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ca.melrilia.can24.domain.Answer;
import ca.melrilia.can24.domain.Question;
import ca.melrilia.can24.domain.User;
import ca.melrilia.can24.helper.DateTimeFormatHelper;
import ca.melrilia.can24.helper.JSONHelper;
import ca.melrilia.can24.helper.QuestionDisplayTimeHelper;
import ca.melrilia.can24.helper.UserSharePrefs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Date;

import org.apache.http.entity.InputStreamEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stored user and question that the screens read back, and the question display slots.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * JUnit builds a new test object for each test method, so each test gets its own prefs wrapper
	 * over the same application context.
	 */
	private final UserSharePrefs _prefs = new UserSharePrefs(RuntimeEnvironment.getApplication());

	@Test
	public void storedUserRoundTrip() {
		User user = new User();
		user.setId(7);
		user.setPhoneNumber("5145550123");
		_prefs.setCurrentUser(user);
		// Id and phone number are read through their own getters as well as through
		// getCurrentUser.
		assertEquals(7, _prefs.getCurrentUserId());
		assertEquals("5145550123", _prefs.getCurrentUserPhoneNumber());
		// Without a sponsor, stored as the text "null" and read back as no sponsor
		assertNull(_prefs.getCurrentUser().getSponsorPhoneNumber());
		assertNull(_prefs.getCurrentUserSponsorPhoneNumber());

		// Storing the same object again after the change replaces the stored copy, so the sponsor
		// read next is the new one.
		user.setSponsorPhoneNumber("5145550199");
		_prefs.setCurrentUser(user);
		assertEquals("5145550199", _prefs.getCurrentUserSponsorPhoneNumber());

		// A null user clears the store: getCurrentUser gives null and the id getter falls back to
		// -1.
		_prefs.setCurrentUser(null);
		assertNull(_prefs.getCurrentUser());
		assertEquals(-1, _prefs.getCurrentUserId());
	}

	@Test
	public void storedLastQuestionRoundTrip() {
		// Answer indices run 0 to 2, so good choice 1 is "Ottawa" and selected choice 2 is
		// "Montréal".
		Question question = new Question(3, "Capitale?");
		question.addAnswer(new Answer(1, "Toronto"));
		question.addAnswer(new Answer(2, "Ottawa"));
		question.addAnswer(new Answer(3, "Montréal"));
		question.setGoodChoiceIndex(1);
		question.setSelectedChoiceIndex(2);
		Date start = DateTimeFormatHelper.getDateFromString("2026-12-16T11:30:00Z");
		question.setDisplayStartTime(start);
		question.setUserStartTime(DateTimeFormatHelper.getDateFromString("2026-12-16T11:31:05Z"));
		_prefs.setLastQuestion(question);

		Question stored = _prefs.getLastQuestion();
		assertEquals(3, stored.getId());
		assertEquals("Capitale?", stored.getQuestion());
		assertEquals("Montréal", stored.getAnswersList().get(2).getAnswer());
		assertEquals(1, stored.getGoodChoiceIndex());
		assertEquals(2, stored.getSelectedChoiceIndex());
		assertEquals(start, stored.getDisplayStartTime());
		// The question reads back as viewed, though no viewed flag is set in this test.
		assertEquals(true, stored.getIsViewed());
		// No user end time was set before storing, so none comes back.
		assertNull(stored.getUserEndTime());

		_prefs.setLastQuestion(null);
		assertNull(_prefs.getLastQuestion());
	}

	@Test
	public void bodyCutShortIsNoBody() {
		// The stream yields a partial JSON array, then throws an IOException on the next read, as
		// a dropped connection would mid-body.
		InputStream cut = new SequenceInputStream(new ByteArrayInputStream("[{\"id\":1},\n{\"id\"".getBytes()), new InputStream() {
			public int read() throws IOException {
				throw new IOException("Connection reset");
			}
		});
		// A length of -1 marks the content length as unknown. The helper must give null, not the
		// partial text it had read.
		assertNull(JSONHelper.getHttpResponseEntityAsString(new InputStreamEntity(cut, -1)));
	}

	@Test
	public void displaySlotsAreQuartersOfTheHour() {
		String[][] cases = {
			// now, slot start, slot end
			{ "2026-12-16T11:33:33Z", "2026-12-16T11:30:00Z", "2026-12-16T11:45:00Z" },
			{ "2026-12-16T11:30:00Z", "2026-12-16T11:30:00Z", "2026-12-16T11:45:00Z" },
			{ "2026-12-16T23:50:10Z", "2026-12-16T23:45:00Z", "2026-12-17T00:00:00Z" },
		};
		for (String[] c : cases) {
			Date now = DateTimeFormatHelper.getDateFromString(c[0]);
			// The row's "now" is the assertion message, so a failing row names itself.
			assertEquals(c[0], DateTimeFormatHelper.getDateFromString(c[1]), QuestionDisplayTimeHelper.getDisplayStartTime(now));
			assertEquals(c[0], DateTimeFormatHelper.getDateFromString(c[2]), QuestionDisplayTimeHelper.getDisplayEndTime(now));
		}
		// At 11:33:33 the slot ends at 11:45:00, leaving 11 min 27 s, which is formatted as
		// minutes and seconds: "11:27".
		assertEquals("11:27", QuestionDisplayTimeHelper.formatTimeLeftToString(
				QuestionDisplayTimeHelper.getTimeLeft(DateTimeFormatHelper.getDateFromString("2026-12-16T11:33:33Z"))));
	}
}
