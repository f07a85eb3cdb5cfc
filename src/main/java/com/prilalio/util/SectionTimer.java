package com.prilalio.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Utility class to time code for timing/performance analysis.
 *
 * Example usage:
 * {@code
 * SectionTimer t = new SectionTimer(null);
 * t.start("a");
 * t.start("b");
 * t.stop();
 * t.start("c");
 * t.start("d");
 * t.finish();
 *
 * String report = t.toString();
 * }
 *
 */
public class SectionTimer {

    /**
     * totalsMs holds summed milliseconds and counts holds the number of starts. sections keeps
     * first-start order for the report.
     */
    final Hashtable<String, Long> totalsMs = new Hashtable<>();
    final Hashtable<String, Integer> counts = new Hashtable<>();
    final List<String> sections = new ArrayList<>(32);
    long segmentStart = -1;
    String current = null;
    final String label;

    public SectionTimer(String label) {
        this.label = label;
    }

    /**
     * Stops the timer for the current section.
     */
    public void stop() {
        if (current != null) {
            // Adds only the elapsed time of the running segment to the section total. Calling it
            // while nothing runs has no effect.
            long time = totalsMs.get(current) + ((new Date().getTime()) - segmentStart);
            totalsMs.put(current, time);
        }
        current = null;
    }

    /**
     * Starts the timer for a new section, stopping the current section if it is running.
     */
    public void start(String section) {
        // auto stop previous section
        if (current != null) {
            stop();
        }

        if (!sections.contains(section)) {
            // initialize new section
            sections.add(section);
            totalsMs.put(section, 0L);
            // The first start counts as one run.
            counts.put(section, 1);
        } else {
            counts.put(section, counts.get(section) + 1);
        }
        current = section;
        segmentStart = new Date().getTime();
    }

    /**
     * Stops timing.
     */
    public void finish() {
        stop();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();

        // header
        res.append("Time (s) \t");
        res.append("      % \t");
        res.append("     n \t");
        res.append("  t per \t");
        res.append(" Section\n");
        res.append("----------------------------\n");

        // calculate total running time
        long totalTime = 0;
        // Sections never overlap because start stops the previous one, so this sum is the timed
        // total. If it is 0, the percent column prints NaN.
        for (Long t : totalsMs.values()) {
            totalTime += t;
        }

        // section times
        for (String s : sections) {
            res.append(String.format(Locale.US,
                    "%8.3f \t %4.1f %% \t %5d \t %6.4f \t %s\n",
                    totalsMs.get(s) / 1000f,
                    (totalsMs.get(s) * 100f) / totalTime,
                    counts.get(s),
                    totalsMs.get(s) / 1000f / counts.get(s),
                    s));
        }

        // total
        res.append("----------------------------\n");
        res.append(String.format(Locale.US,
                "%8.3f \t %3.1f %% \t %s\n",
                totalTime / 1000f, 100f,
                label != null ? label : "total"));

        return res.toString();
    }
}
