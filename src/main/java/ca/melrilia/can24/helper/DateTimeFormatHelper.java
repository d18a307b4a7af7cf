package ca.melrilia.can24.helper;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateTimeFormatHelper {

	/**
	 * Retourne une date à partir d'une représentation en chaîne de caractères.
	 * 
	 * @param sDate
	 *            Date sous forme d'une chaine (ex.: 2012-01-01T03:51:00Z).
	 * @return Date
	 */
	public static Date getDateFromString(String sDate) {

		// Stays null for null, empty or unparseable input; parse failures are logged, never
		// thrown.
		Date mDate = null;

		if (sDate != null && sDate.length() > 0) {

			// The 'Z' is quoted, so it is matched as a literal character and not read as a zone;
			// the time is parsed in the device's default time zone.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

			try {
				mDate = format.parse(sDate);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(DateTimeFormatHelper.class.getSimpleName(), "ERROR getDateFromString : " + e.getMessage());
			}
		}
		return mDate;
	}

	/**
	 * Retourne une représentation en chaîne de caractère d'une date.
	 * 
	 * @param mDate
	 *            Date à convertir.
	 * @return Date sous forme d'une chaine (ex.: 2012-01-01T03:51:00Z).
	 */
	public static String getStringFromDate(Date mDate) {
		SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		String mDatetime = null;
		try {
			// A null date gives a null string.
			if (mDate != null) {
				mDatetime = mDateFormat.format(mDate);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(DateTimeFormatHelper.class.getSimpleName(), "ERROR getStringFromDate : " + e.getMessage());
		}
		return mDatetime;
	}

	/**
	 * Valide si une date est plus vieille qu'une autre au compte du jour (ex2.:
	 * 2012-04-22T01:00:00 serait considéré comme juste "2012-04-22").
	 * 
	 * @param date1
	 * @param date2
	 * @return 1 si date1 > date2 0 si date1 == date2 et -1 si date1 < date2
	 */
	public static int compareToDay(Date date1, Date date2) {
		int iResult = 0;
		if (date1 != null && date2 != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Fixed-width "yyyyMMdd" strings put the most significant field first, so string order
			// is calendar-day order. Only the sign of the result matters. If either date is null,
			// the result is 0.
			iResult = sdf.format(date1).compareTo(sdf.format(date2));
		}
		return iResult;
	}

	/**
	 * Retourne la différence en secondes entre deux objets Date.
	 * 
	 * @param startDate
	 * @param endDate
	 */
	public static long getTimeDifferenceInSecond(Date startDate, Date endDate) {

		// Negative when endDate is before startDate. Conversion truncates toward zero: 1999 ms
		// gives 1 s and -1999 ms gives -1 s.
		long diffInMs = endDate.getTime() - startDate.getTime();
		long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

		return diffInSec;
	}

	public static long getTimeDifferenceInMillisecondes(Date startDate, Date endDate) {

		return endDate.getTime() - startDate.getTime();
	}

	/**
	 * Ajoute un nombre de minute à une date.
	 * 
	 * @param date
	 * @param minutesToAdd
	 */
	public static Date addMinuteToDate(Date date, int minutesToAdd) {
		long t = date.getTime();
		// The L suffix makes the multiplication long, so large minute counts cannot overflow int;
		// 90 minutes adds 5,400,000 ms.
		Date afterAddingMins = new Date(t + (minutesToAdd * 60000L));
		return afterAddingMins;
	}

	/**
	 * Ajoute un nombre de secondes à une date.
	 * 
	 * @param date
	 * @param secondsToAdd
	 */
	public static Date addSecondsToDate(Date date, int secondsToAdd) {
		long t = date.getTime();
		Date afterAddingSecs = new Date(t + (secondsToAdd * 1000L));
		return afterAddingSecs;
	}

	/**
	 * Retourne un nombre de secondes en chaine au format "HH:mm:ss".
	 * 
	 * @param lSeconds
	 */
	public static String getSecondAsString(long lSeconds) {

		// The count is formatted in UTC as an offset from the epoch, so HH wraps at 24 hours:
		// 90061 s gives "01:01:01".
		long millis = lSeconds * 1000;

		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		df.setTimeZone(tz);
		String time = df.format(new Date(millis));

		return time;
	}

}
