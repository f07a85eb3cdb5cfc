// Stand-in for Firebase Analytics' FirebaseAnalytics: no analytics service is reached here, so
// each logged event is written to android.util.Log (tag "FirebaseAnalytics") for a run to show.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * Ignores the context, through which the library reaches the app's Firebase instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Logging event: name=" + name + ", params=" + params);
    }
}
