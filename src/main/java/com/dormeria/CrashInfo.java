/*
 * Static, shared strings that start out null; one assignment changes what every later report uses.
 */
package com.dormeria;

/**
 * What the crash reporter writes into each report. CrashReporter.install fills it.
 */
public class CrashInfo {

	// folder the .stacktrace files are written to
	public static String filesPath;
	public static String reportPrefix;
	public static String reportHeader;
	public static String reportSubheader;
	public static String packageName;
}
