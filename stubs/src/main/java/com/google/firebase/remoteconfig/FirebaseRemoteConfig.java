/*
 * STAND-IN for Firebase Remote Config (firebase-config, not on Maven Central). No remote values
 * exist here: a fetch always fails, and the getters answer the defaults set by the app.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<String, Object>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(Map<String, Object> values) {
        defaults.clear();
        defaults.putAll(values);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<Void>(false);
    }

    public boolean activateFetched() {
        return false;
    }

    public long getLong(String key) {
        Object v = defaults.get(key);
        // A String default gives 0 here, whereas the SDK parses it as a number.
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public boolean getBoolean(String key) {
        Object v = defaults.get(key);
        return v instanceof Boolean && (Boolean) v;
    }
}
