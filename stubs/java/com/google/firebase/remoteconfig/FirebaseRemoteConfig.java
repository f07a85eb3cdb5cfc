// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: values come from the defaults map
// in res/xml (<defaultsMap><entry><key/><value/></entry>...), read through Resources, and are
// converted from their strings as Remote Config does. There is no config server: fetch() gives a
// Task that succeeds with nothing new, so activateFetched() changes nothing and the defaults stay.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setDefaults(int resourceId) {
        // the application's resources, as Firebase reads them through its app's context
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        Map<String, String> defaults = new HashMap<>();
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlResourceParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null)
                            defaults.put(key, value != null ? value : "");
                        key = value = null;
                    }
                    tag = null;
                } else if (event == XmlResourceParser.TEXT) {
                    if ("key".equals(tag))
                        key = parser.getText().trim();
                    else if ("value".equals(tag))
                        value = parser.getText();
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "could not read the defaults", e);
        } finally {
            parser.close();
        }
        synchronized (values) {
            values.putAll(defaults);
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // Kept but never read here; in the library, developer mode lifts the limit on how often
        // fetch may run.
        this.settings = settings;
    }

    /** No config server: completes successfully, bringing no values. */
    public Task<Void> fetch() {
        Log.i("FirebaseRemoteConfig", "fetch: no config server, nothing new");
        return Tasks.forResult(null);
    }

    /** Nothing was fetched, so nothing is activated. */
    public boolean activateFetched() {
        return false;
    }

    private String value(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    /** "1", "true", "t", "yes", "y", "on" are true; "0", "false", "f", "no", "n", "off" and
     *  anything else false. */
    public boolean getBoolean(String key) {
        String value = value(key);
        return value != null && TRUE.matcher(value.trim()).matches();
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(value(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(value(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
