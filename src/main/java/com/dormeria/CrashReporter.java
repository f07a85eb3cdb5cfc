/*
 * Records uncaught exceptions as ".stacktrace" files in the app's files directory and uploads
 * those files as an HTTP form POST the next time install runs. install stores the directory, file
 * name prefix and two header lines in CrashInfo's static fields, and uncaughtException later reads
 * them to name and fill each file, so install has to run before a crash for the file to land in
 * the right place. Each reporter keeps the handler that was the default when it was created and
 * passes every exception on to it after writing.
 */
package com.dormeria;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * Receives each exception after the trace has been saved.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	/**
	 * Fills CrashInfo, sends the traces earlier crashes left to url on a background thread
	 * (deleting each one sent) and puts a CrashReporter in front of the default handler. Called
	 * again, it keeps the reporter already installed.
	 */
	public static void install(Context context, final String url) {
		// If the package info lookup throws, "unknown" is kept so the prefix and headers can still
		// be built.
		String version = "unknown";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		final String packageVersion = version;
		final String packageName = context.getPackageName();
		CrashInfo.filesPath = context.getFilesDir().getAbsolutePath();
		CrashInfo.reportPrefix = packageName + "-" + version;
		CrashInfo.reportHeader = "Package: " + packageName + " Version: " + version;
		CrashInfo.reportSubheader = "Device: " + Build.MANUFACTURER + " " + Build.MODEL
				+ " Android: " + Build.VERSION.RELEASE;

		// The listing is taken here, on the calling thread, so files written after this point wait
		// for a later install.
		final File[] traces = new File(CrashInfo.filesPath).listFiles();
		if (traces != null && traces.length > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (File trace : traces) {
						// Any other file in the directory is left untouched.
						if (!trace.getName().endsWith(".stacktrace")) {
							continue;
						}
						try {
							StringBuilder stacktrace = new StringBuilder();
							FileReader reader = new FileReader(trace);
							char[] buffer = new char[4096];
							// read returns -1 at end of file, which ends the loop; each pass
							// appends only the n characters just read.
							for (int n; (n = reader.read(buffer)) > 0; ) {
								stacktrace.append(buffer, 0, n);
							}
							reader.close();
							DefaultHttpClient httpClient = new DefaultHttpClient();
							HttpPost httpPostRequest = new HttpPost(url);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// CrashInfo.packageName is sent when it is set; otherwise the
							// context's package name is used.
							params.add(new BasicNameValuePair("package_name",
									CrashInfo.packageName != null ? CrashInfo.packageName : packageName));
							params.add(new BasicNameValuePair("package_version", packageVersion));
							params.add(new BasicNameValuePair("phone_model", Build.MANUFACTURER + " " + Build.MODEL));
							params.add(new BasicNameValuePair("android_version", Build.VERSION.RELEASE));
							params.add(new BasicNameValuePair("stacktrace", stacktrace.toString()));
							httpPostRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
							HttpResponse response = httpClient.execute(httpPostRequest);
							EntityUtils.consume(response.getEntity());
							// A status below 300 deletes the file; an error status or a thrown
							// exception leaves it for the next install to send again.
							if (response.getStatusLine().getStatusCode() < 300) {
								trace.delete();
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}).start();
		}

		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// This check keeps a repeated install from wrapping one reporter inside another.
		if (!(current instanceof CrashReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(current));
		}
	}

	// Saves the stack trace to a file, then hands the exception on to the previous handler.
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		try {
			Random random = new Random();
			// The suffix is 0 to 99998, e.g. prefix "pkg-1.0" and 42 give "pkg-1.0-42.stacktrace";
			// FileWriter replaces any existing file of the same name.
			int ran = random.nextInt(99999);
			String filename = Integer.toString(ran);

			filename = CrashInfo.reportPrefix + "-" + filename;
			Log.d("UNHANDLED_EXCEPTION", "Writing unhandled exception to: "
					+ CrashInfo.filesPath + "/" + filename + ".stacktrace");

			BufferedWriter writer = new BufferedWriter(new FileWriter(
					CrashInfo.filesPath + "/" + filename + ".stacktrace"));
			try {
				// The file holds the header line, the device line, then the printed trace, and the
				// upload sends all of it as the stacktrace field.
				writer.write(CrashInfo.reportHeader + "\n");
				writer.write(CrashInfo.reportSubheader + "\n");
				writer.write(result.toString());
				writer.flush();
			} finally {
				writer.close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d("UNHANDLED_EXCEPTION", result.toString());
		defaultHandler.uncaughtException(t, e);
	}
}
