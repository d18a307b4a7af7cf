package ca.melrilia.can24;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formKey = "",
		mailTo = "crash-reports@app.example",
		mode = ReportingInteractionMode.TOAST, 
		resToastText = R.string.fatal_error_toast_message)
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The following line triggers the initialization of ACRA when the app is debuggable
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {		
			// Only debuggable builds initialise ACRA, so only those report crashes through it.
			ACRA.init(this);
		}
	}
}
