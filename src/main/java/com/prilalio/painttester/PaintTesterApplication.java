/*
 * Keeps a static reference to the running application and sends error reports.
 * configureErrorReporter installs a crash reporter on that instance. reportError puts one error
 * into a shared slot and posts its stack trace, with app and device details, from a background
 * thread.
 */
package com.prilalio.painttester;

import android.app.Application;
import android.os.Build;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import com.dormeria.CrashInfo;
import com.dormeria.CrashReporter;
import com.prilalio.util.Version;

public class PaintTesterApplication extends Application
{
	public PaintTesterApplication() {
		// Set when Android creates the application, so instance is null before that.
		instance = this;
	}

	public static PaintTesterApplication instance;
	
	private static final StringBuffer logBuffer = new StringBuffer(1024);
	
    public static void configureErrorReporter() {
    	CrashReporter.install(instance, 
    			"http://reports.example/cgi-bin/android_error_reporter.php");
    	CrashInfo.packageName = "PaintTester";
	}
    
    private static Throwable lastError = null;
    
    /**
     * Tries up to 100 times, 10 ms apart (about one second in all), for an earlier report to empty
     * the slot. An interrupt during the wait ends the call without reporting. If the slot is still
     * taken, this message is not stored and the thread sends the error that is pending.
     */
    public static void reportError(String message, Throwable th) {
    	// wait some time for the already scheduled error to be reported
    	for (int i = 0;i < 100;i++) {
    		try {
    			synchronized (PaintActivity.class) {
        			if (lastError == null) {
        				lastError = new Exception(message, th);
        				break;
        			}
    			}
    			Thread.sleep(10);
    		}
    		catch (Throwable t) {
    			// ignore
    			return;
    		}
    	}
    	
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					StringWriter s = new StringWriter();
		    		// Reads and clears the slot under the same class lock used to fill it, so the
		    		// next caller can store its error.
		    		synchronized (PaintActivity.class) {
		    			lastError.printStackTrace(new PrintWriter(s));
		    			lastError = null;
		    		}
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPostRequest = new HttpPost("http://reports.example/cgi-bin/android_error_reporter.php");
					List<NameValuePair> params =new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("package_name", "PaintTester"));
					params.add(new BasicNameValuePair("package_version", Version.CURRENT.toString()));
					params.add(new BasicNameValuePair("phone_model", Build.MANUFACTURER + " " + Build.MODEL));
					params.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
					params.add(new BasicNameValuePair("stacktrace", s.toString()));
		    		// Sent as a UTF-8 form post, and any failure is only printed.
		    		httpPostRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
		            httpClient.execute(httpPostRequest);    				
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
		thread.start();
    }

	@Override
    public void onLowMemory()
	{
		// Shows a short notice when memory is low. If showing it fails, the error is printed and
		// the superclass call still runs.
		try {
			final String message = "Android is Low on RAM";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		super.onLowMemory();
	}
}
