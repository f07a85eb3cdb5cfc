/*
 * Finds an uppercase two-letter country code. The mobile network is tried first, then the SIM,
 * then a vote among the system, app and default locales, and "US" is the last resort.
 * isUnitedStates compares that code with "US" unless the static override replaces detection.
 */
package com.prilalio.painttester;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Utilities for getting locale information
 *
 */

public class RegionUtils {
    static boolean usOverride = false;
    /**
     * While usOverride is true, isUnitedStates returns false for "IN" and returns true only if
     * this value is set to "US".
     */
    static String overrideCountry = "IN"; // used instead of detection when usOverride is set

    public static boolean isUnitedStates(Context context) {
        if (usOverride) {
            return overrideCountry.equals("US");
        }
        String country = detectCountry(context);
        return country.equals("US");
    }

    public static String detectCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String netCountry = null;
        String simCountry = null;
        if (tm != null && tm.getNetworkCountryIso() != null) {
            netCountry = tm.getNetworkCountryIso().toUpperCase(Locale.US);
        }
        // fall back to the SIM on CDMA phones or when the network country is unusable
        if ((tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
                || netCountry == null || netCountry.length() != 2) {
            if (tm != null && tm.getSimCountryIso() != null) {
                simCountry = tm.getSimCountryIso().toUpperCase(Locale.US);
            }
            // If the system locale's country is valid, it wins when it agrees with the app or
            // default country, or when neither of those is valid. Otherwise the app country, then
            // the default country, is returned. Example: system "GB", app "FR" and default "FR"
            // returns "FR".
            if (simCountry == null || simCountry.length() != 2) {
                Locale systemLocale;
                Locale appLocale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
                    appLocale = context.getResources().getConfiguration().getLocales().get(0);
                } else {
                    systemLocale = Resources.getSystem().getConfiguration().locale;
                    appLocale = context.getResources().getConfiguration().locale;
                }
                Locale defaultLocale = Locale.getDefault();

                String systemCountry = systemLocale.getCountry();
                String appCountry = appLocale.getCountry();
                String defaultCountry = defaultLocale.getCountry();

                if (systemCountry != null && systemCountry.length() == 2) {
                    if (systemCountry.equals(appCountry) && systemCountry.equals(defaultCountry)) {
                        return systemCountry;
                    }	// 3 way match
                    else if (systemCountry.equals(appCountry)
                            || systemCountry.equals(defaultCountry))
                        return systemCountry;
                    else if ((appCountry != null && appCountry.length() == 2)
                            || (defaultCountry != null
                            && defaultCountry.length() == 2))
                        ; // semi-match
                    else {
                        return systemCountry;
                    }
                }
                if (appCountry != null && appCountry.length() == 2)
                    return appCountry;
                if (defaultCountry != null && defaultCountry.length() == 2)
                    return defaultCountry;
                // Reached only when none of the three locales carries a two-letter country.
                return "US";
            }
            return simCountry;
        }
        return netCountry;
    }
}
