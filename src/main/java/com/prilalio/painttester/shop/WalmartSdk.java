/*
 * Holds process-wide SDK settings in static fields that initializeWithOptions fills from the app
 * manifest and the device. URL-building code reads back the publisher ID, the linkShare flag and a
 * map of default query parameters. Each getter throws ShopException until initialization has
 * completed, so initialize must run first, as CartFragment does in onViewCreated.
 */
package com.prilalio.painttester.shop;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK initialization.
 */
public final class WalmartSdk {
    private static final String TAG = WalmartSdk.class.getName();
    private static boolean linkShare = false;
    private static String publisherId;
    private static boolean internetPermitted = false;
    private static boolean initialized = false;
    /**
     * Copied from the latest initializeWithOptions call; when true, the device ID is not added to
     * defaultParams.
     */
    private static boolean skipDeviceId = false;

    /**
     * Shared mutable map filled by populateParams; getDefaultParams hands out this same instance.
     */
    private static final Map<String, String> defaultParams = new HashMap<String, String>();

    /**
     * SDK initialization entry point.
     */
    public synchronized static void initialize(Context context) {
        initializeWithOptions(context, false);
    }
    
    /**
     * Throws ShopException when the package info cannot be read or no publisher ID is found; in
     * that case initialized keeps its earlier value. Repeated calls overwrite the same default
     * keys.
     */
    public synchronized static void initializeWithOptions(Context context, boolean skipDeviceId) {
        if (hasPermission(context, Manifest.permission.INTERNET)) {
            internetPermitted = true;
        } else {
            ShopLog.log(TAG, "INTERNET permission not provided.");
            internetPermitted = false;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data bundle, publisherId keeps any value stored by an earlier call and
            // is still null on a first call, which the check below rejects.
            if (ai.metaData != null) {
                publisherId = ai.metaData.getString("com.walmartlabs.PublisherID");
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            throw new ShopException("Cannot get publisher ID. Refer documentation for more details");
        }

        if (publisherId == null) {
            throw new ShopException("Cannot get publisher ID. Refer documentation for more details");
        }
        
        linkShare =  isValidPublisherId(publisherId);

        WalmartSdk.skipDeviceId = skipDeviceId;
        
        initialized = true;
        populateParams(context);
    }

    /**
     * Enables debugging logs.
     *
     * @param enabled Enable or disable logs.
     */
    public static void setLoggingEnabled(boolean enabled) {
        ShopLog.setEnabled(enabled);
    }

    /**
     * Synchronized on the class, like initialize, so a reader sees the flag as written under that
     * lock.
     */
    synchronized static boolean isInitialized() {
        return initialized;
    }


    private static boolean hasPermission(Context context, String name) {
        return context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null or empty IDs are invalid, as are IDs of exactly 14 characters that start with "ihp";
     * any other ID counts as valid. For example, "ihp" plus 11 characters gives false, while "ihp"
     * plus 10 gives true.
     */
    static boolean isValidPublisherId(String pubId) {
        boolean valid = false;
        if(!TextUtils.isEmpty(pubId)) {
            if(pubId.length() == 14 && pubId.startsWith("ihp")) {
                valid = false;
            } else {
                valid = true;
            }
        }
        return valid;
    }

    static String getPublisherId() {
        if (!isInitialized()) {
            throw new ShopException("Walmart SDK not initialized. Call WalmartSDK.initialize(context) first.");
        }
        return publisherId;
    }

    private static void populateParams(Context context) {
        defaultParams.put("veh", "aff");
        defaultParams.put("affs", "sdk");
        defaultParams.put("affsdkversion", "1.0.5");
        defaultParams.put("affsdktype", "android");
        defaultParams.put("affsdkreferer", context.getPackageName());
        if(linkShare) {
            defaultParams.put("affpublishertype", "linkshare");
        } else {
            defaultParams.put("affpublishertype", "inhouse");
        }

        if(!skipDeviceId) {
            // The ANDROID_ID value from secure settings is stored as returned.
            String android_id = Settings.Secure.getString(context.getContentResolver(), 
                    Settings.Secure.ANDROID_ID);
            defaultParams.put("deviceid", android_id);
        }
    }

    static boolean isLinkShare() {
        if (!isInitialized()) {
            throw new ShopException("Walmart SDK not initialized. Call WalmartSDK.initialize(context) first.");
        }
        return linkShare;
    }

    static Map<String, String> getDefaultParams() {
        if (!isInitialized()) {
            throw new ShopException("Walmart SDK not initialized. Call WalmartSDK.initialize(context) first.");
        }
        // Returns the live map, so later re-initializations show through to callers.
        return defaultParams;
    }
}
