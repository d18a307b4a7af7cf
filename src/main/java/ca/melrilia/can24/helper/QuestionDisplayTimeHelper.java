package ca.melrilia.can24.helper;

import ca.melrilia.can24.ConfigFile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Classe capable d'ajuster les dates de départs et de fin d'affichages
 * des questions.
 * 
 */
public class QuestionDisplayTimeHelper {

	/**
	 * Milliseconds are converted to whole minutes by integer division, for example 900000 ms gives
	 * 15. A value under 60000 ms gives 0, and then the % below throws ArithmeticException.
	 */
	private static final int _questionDayIntervalInMinutes = ConfigFile.QUESTION_DAY_INTERVAL_MILLISECONDES / 1000 / 60; 
	
	/**
	 * Retourne la date de départ d'affichage ajustée en fonction de l'intervalle 
	 * d'affichage des questions.
	 * Ex.: Si une question doit apparraitre à chaque 15 minutes et que la date en entrée est 11h33'33",
	 * la date ajustée en sortie sera 11h30'0".
	 * @param currentDate La date d'affichage à transformer.
	 * @return La date ajustée.
	 */
	public static Date getDisplayStartTime(Date currentDate)
	{
		// Uses the default time zone. Boundaries are counted from the top of each hour: with 15,
		// 11:33:33 becomes 11:30:00.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int unroundedMinutes = calendar.get(Calendar.MINUTE);
		int mod = unroundedMinutes % _questionDayIntervalInMinutes;
		calendar.set(Calendar.MINUTE, unroundedMinutes - mod);        
		
		return calendar.getTime();
	}
	
	/**
	 * Retourne la date de fin d'affichage ajustée en fonction de l'intervalle 
	 * d'affichage des questions.
	 * Ex.: Si une question doit apparraitre à chaque 15 minutes et que la date en entrée est 11h33'33",
	 * la date ajustée en sortie sera 11h45'0".
	 * @param currentDate La date d'affichage à transformer.
	 * @return La date ajustée.
	 */
	public static Date getDisplayEndTime(Date currentDate)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int unroundedMinutes = calendar.get(Calendar.MINUTE);
		int mod = unroundedMinutes % _questionDayIntervalInMinutes;
		// An input already on a boundary still moves a full interval forward (11:30 gives 11:45),
		// so end is always after start. Minutes of 60 or more roll into the next hour (11:50 gives
		// 12:00).
		calendar.set(Calendar.MINUTE, (_questionDayIntervalInMinutes - mod) + unroundedMinutes);    
		
		return calendar.getTime();
	}
	
	/**
	 * Retourne un date en chaîne de caractère selon la chaîne de format spécifié.
	 * @param currentTime L'heure à convertir en chaîne.
	 * @param formatExpression  Chaîne donnant le format d'affichage.
	 * Utiliser "yyyy/MM/dd HH:mm:ss"
	 */
	public static String getTimeAsString(Date currentTime, String formatExpression)
	{
		SimpleDateFormat fmt = new SimpleDateFormat(formatExpression);
		// Formats in the default time zone and locale.
		return fmt.format(currentTime);
	}
	
	/**
	 * Retourne le nombre de millisecondes restantes avant l'entrée de la prochaine question
	 * selon une heure spécifiée.
	 * @param currentDate La date d'affichage.
	 * @return  nombre de millisecondes restantes avant l'entrée de la prochaine question.
	 */
	public static long getTimeLeft(Date currentDate)
	{
		
		// Always positive and at most one interval: 11:33:33 gives 11:45:00 minus the input, which
		// is 687,000 ms.
		return getDisplayEndTime(currentDate).getTime() - currentDate.getTime();
	}
	
	/**
	 * Formatte un nombre de millisecondes passé en entrée en chaine "mm:ss".
	 * @param millisecondes
	 */
	public static String formatTimeLeftToString(long millisecondes)
	{
		// Read in UTC as a duration. Hours are dropped and mm wraps at 60: 687,000 gives "11:27"
		// and 3,660,000 gives "01:00".
		TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat df = new SimpleDateFormat("mm:ss");
        df.setTimeZone(tz);
        String time = df.format(new Date(millisecondes));
        return time;
	}
	
	/**
	 * Valide s'il y a un quiz ouvert pour aujourd'hui (toujours vrai).
	 */
	public static boolean isQuizOpenForToday()
	{
		return true;
	}
	
	/**
	 * Convertit une chaine de caractère au format "HH:mm:ss" en objet Date.
	 * @param timeString Chaine contenant une heure au format "HH:mm:ss".
	 * @param formatExpression Non utilisé.
	 */
	private static Date getTimeStringAsDate(String timeString, String formatExpression)
	{
		// Parses onto the epoch day in the default time zone. Returns null on a parse failure.
		// formatExpression is ignored.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		Date date = null;
		try {
			date = format.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	
}
