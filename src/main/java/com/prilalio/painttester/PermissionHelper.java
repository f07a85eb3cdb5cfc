/*
 * Requests and checks external storage access for one activity. The static skipPermissions switch
 * turns the request into a no-op and makes needsStoragePermission always return false.
 */
package com.prilalio.painttester;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Utilities to manage storage permissions
 *
 */
public class PermissionHelper {
    static boolean skipPermissions = false;
    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Asks for both write and read access together. The answer reaches the activity's permission
     * result callback under the requestCode passed in here.
     */
    public void requestStoragePermission(int requestCode) {
        if (!skipPermissions) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Only write access is checked, and only an explicit PERMISSION_DENIED returns true.
     */
    public boolean needsStoragePermission() {
        if (!skipPermissions) {
            final int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

}
