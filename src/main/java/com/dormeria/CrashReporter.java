package com.dormeria;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	// Saves the stack trace to a file, then hands the exception on to the previous handler.
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The trace is rendered to a string first so it can be both written to the file and
		// logged, even if the file write fails.
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		try {
			Random random = new Random();
			// ran is 0 to 99998, so a file is named like "<reportPrefix>-4217.stacktrace".
			int ran = random.nextInt(99999);
			String filename = Integer.toString(ran);

			filename = CrashInfo.reportPrefix + "-" + filename;
			Log.d("UNHANDLED_EXCEPTION", "Writing unhandled exception to: "
					+ CrashInfo.filesPath + "/" + filename + ".stacktrace");

			BufferedWriter bos = new BufferedWriter(new FileWriter(
					CrashInfo.filesPath + "/" + filename + ".stacktrace"));
			bos.write(CrashInfo.reportHeader + "\n");
			bos.write(CrashInfo.reportSubheader + "\n");
			bos.write(result.toString());
			bos.flush();
			bos.close();

		} catch (Exception ebos) {
			ebos.printStackTrace();
		}
		Log.d("UNHANDLED_EXCEPTION", result.toString());
		// This runs after the catch, so the previous handler still gets the exception when writing
		// the file failed.
		defaultHandler.uncaughtException(t, e);
	}
}
