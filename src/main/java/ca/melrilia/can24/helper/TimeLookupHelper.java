package ca.melrilia.can24.helper;

import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.net.time.TimeTCPClient;

/**
 * Classe facilitant l'obtention de la date/heure.
 * 
 */
public class TimeLookupHelper {
	final public static String TIME_SERVER = "time-a.nist.gov";
    
	/**
	 * Retourne la date UTC d'un serveur de temps Internet. En cas d'échec, retourne la date
	 * du device.
	 * @return Date
	 */
    public static Date getNtpDate() {
    
    	Date gmtDate = null;
		try 
		{
	    	// TimeTCPClient uses the RFC 868 Time protocol over TCP. This blocking network call
	    	// cannot run on the Android main thread.
	    	TimeTCPClient client = new TimeTCPClient();
	    	try { 
	       client.setDefaultTimeout(60000);	       
	       client.connect("nist.time.nosc.us");
	       
	       gmtDate = client.getDate();
	        
	       Log.d(TimeLookupHelper.class.getSimpleName(), "Date provenant du web : " + gmtDate.toString());
	    	}
			 finally {
		        // Disconnect runs even when getDate fails. Only an IOException falls back to
		        // device time; other exceptions propagate.
		        client.disconnect();
		     } 
		}
		catch(IOException e)
		{
			e.printStackTrace();
			gmtDate = new Date();
			Log.d(TimeLookupHelper.class.getSimpleName(), "Date provenant du device : " + gmtDate.toString());
		}		
		
  		return gmtDate;
  	}	
}
