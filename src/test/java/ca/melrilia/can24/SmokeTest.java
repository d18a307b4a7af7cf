package ca.melrilia.can24;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void opens() {
		TestSponsorWebServiceActivity a = Robolectric.setupActivity(TestSponsorWebServiceActivity.class);
		assertNotNull(a.findViewById(R.id.getSponsorButton));
		assertEquals("Can 24", a.getString(R.string.app_name));
	}
}
