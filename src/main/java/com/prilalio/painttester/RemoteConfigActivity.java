/*
 * Base activity that gets the Firebase Analytics instance and starts a remote config fetch in
 * onCreate. Defaults are loaded from R.xml.remote_config_defaults first, so config values can be
 * read before the fetch finishes. A successful fetch is activated and sets configFetched. A failed
 * fetch only logs, and the defaults stay in effect.
 */
package com.prilalio.painttester;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

/**
 * Used to track activity in firebase
 */

public class RemoteConfigActivity extends Activity {

    public FirebaseAnalytics analytics;

    public FirebaseRemoteConfig remoteConfig;

    /**
     * Stays false until the fetch started in onCreate succeeds and its values are activated. Code
     * reading it can tell fetched values from the defaults.
     */
    boolean configFetched = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(settings);

        // Passing this activity ties the listener to the activity's lifecycle, so the completion
        // is not delivered if the activity stops before the fetch ends.
        remoteConfig.fetch()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i("FirebaseAnalytics", "RemoteConfig Fetch Succeeded");
                            remoteConfig.activateFetched();
                            configFetched = true;
                        } else {
                            Log.i("FirebaseAnalytics", "RemoteConfig Fetch FAILED");
                        }
                    }
                });
    }

}
