/*
 * Provides a process-wide switch for shop debug messages, off by default; when enabled, messages
 * are written at error level.
 */
package com.prilalio.painttester.shop;

import android.util.Log;

class ShopLog {
    private static boolean enabled = false;

    public static void log(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void setEnabled(boolean enabled) {
        ShopLog.enabled = enabled;
    }
}
