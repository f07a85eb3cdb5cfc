/*
 * Checks that error reports reach a ReplacementServer, which the tests read through its reports
 * queue. One report is made directly through PaintTesterApplication.reportError. The other is sent
 * at start-up from a stacktrace file left in the app's files folder, and that file must then be
 * removed. Each test stops its server in a finally block, even when an assertion fails.
 */
package com.prilalio.painttester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    @Test
    public void reportArrivesWithItsFields() throws Exception {
        ReplacementServer server = new ReplacementServer(new File("missing"), null);
        try {
            // The report's stacktrace field carries both a java.lang.Exception holding the message
            // and the passed exception, as the two contains checks below require.
            PaintTesterApplication.reportError("shop failed", new IllegalStateException("no paint"));
            Map<String, String> report = nextReport(server);
            assertEquals("PaintTester", report.get("package_name"));
            assertEquals("-1.-1", report.get("package_version"));
            assertEquals(Build.MANUFACTURER + " " + Build.MODEL, report.get("phone_model"));
            assertEquals(Build.VERSION.RELEASE, report.get("android_version"));
            assertTrue(report.get("stacktrace").contains("java.lang.Exception: shop failed"));
            assertTrue(report.get("stacktrace").contains("IllegalStateException: no paint"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void earlierCrashIsSentAtTheNextStartThenDeleted() throws Exception {
        ReplacementServer server = new ReplacementServer(new File("missing"), null);
        try {
            File trace = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old-1.stacktrace");
            Files.write(trace.toPath(), "java.lang.IllegalStateException: crashed last time".getBytes());
            // Configuring the reporter is what picks up the leftover .stacktrace file; nothing
            // else in this test triggers the send.
            PaintTesterApplication.configureErrorReporter();
            Map<String, String> report = nextReport(server);
            assertEquals("java.lang.IllegalStateException: crashed last time", report.get("stacktrace"));
            // The file may still exist when its report arrives, so the loop waits up to 50 times
            // 100 ms, 5 s, for its removal before the final check.
            for (int i = 0; i < 50 && trace.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse(trace.exists());
        } finally {
            server.stop();
        }
    }

    /** The next report, past those of a product database sync that an earlier test's app left running. */
    private static Map<String, String> nextReport(ReplacementServer server) throws InterruptedException {
        Map<String, String> report;
        // poll gives null after 30 s without a report, which ends the loop and is returned; a
        // report whose stacktrace holds DB Sync Failed is dropped and the next one awaited.
        do {
            report = server.reports.poll(30, TimeUnit.SECONDS);
        } while (report != null && report.get("stacktrace").contains("DB Sync Failed"));
        return report;
    }
}
