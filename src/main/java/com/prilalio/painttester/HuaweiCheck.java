/*
 * Reports whether any of the device's brand, manufacturer or build fingerprint contains a fixed
 * vendor name, compared in lowercase. The second method applies the same check but also requires
 * API level 23 (M) or later, and returns false on older devices.
 */
package com.prilalio.painttester;

import android.os.Build;

public class HuaweiCheck {
    public static boolean isNotHuawei() {
        String[] params = {
                Build.BRAND,
                Build.MANUFACTURER,
                Build.FINGERPRINT
        };
        // Null build fields are skipped. One matching field is enough to return false.
        for (String param : params) {
            if (param != null) {
                if (param.toLowerCase().contains("huawei"))
                    return false;
            }
        }
        return true;
    }

    // true only on Marshmallow or later and not on a Huawei device
    public static boolean isNotHuaweiOnMarshmallow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] params = {
                    Build.BRAND,
                    Build.MANUFACTURER,
                    Build.FINGERPRINT
            };
            for (String param : params) {
                if (param != null) {
                    if (param.toLowerCase().contains("huawei"))
                        return false;
                }
            }
            return true;
        }
        return false;
    }
}
