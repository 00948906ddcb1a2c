/*
 * Application subclass whose onCreate runs the framework's own setup first and then starts ACRA,
 * so uncaught crashes are sent as JSON reports with HTTP PUT to the configured form URI.
 */
package com.norrirex.android.soundseeder.speaker;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender.Method;
import org.acra.sender.HttpSender.Type;

@ReportsCrashes(formUri = "http://reports.example/acra/report/report.php",
        httpMethod = Method.PUT, 
        reportType = Type.JSON
        ) 
public class SoundSeederSpeakerApp extends Application {
	@Override 
	public void onCreate() {
		super.onCreate();
		// The following line triggers the initialization of ACRA 
		ACRA.init(this); 
	}
}
