/*
 * Parses a dot-separated version string into up to three integers. Any part that is absent stays
 * -1.
 */
package com.prilalio.util;

import java.util.Locale;

public class Version {

    /**
     * This parses to -1 for every part, the same as the defaults.
     */
    public static Version CURRENT = new Version("-1.-1.-1");

    public int major = -1;
    public int minor = -1;
    public int patch = -1;

    public Version(String versionString) {
        if (versionString != null) {
            // The dot is escaped because split takes a regex. A non-numeric part makes parseInt
            // throw NumberFormatException.
            String[] comp = versionString.split("\\.");
            if (comp.length > 0)
                major = Integer.parseInt(comp[0]);
            if (comp.length > 1)
                minor = Integer.parseInt(comp[1]);
            if (comp.length > 2)
                patch = Integer.parseInt(comp[2]);
        }
    }

    @Override
    public String toString() {
        // CURRENT starts with patch -1, so until it is set it prints "-1.-1".
        if (patch == -1)
            return String.format(Locale.US, "%d.%d", major, minor);
        else
            return String.format(Locale.US, "%d.%d.%d", major, minor, patch);
    }
}
