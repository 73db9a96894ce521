package unnamed;

import android.content.SharedPreferences;
import android.text.TextUtils;

class PrefsStore {
    private static final String TAG = PrefsStore.class.getSimpleName();
    private final SharedPreferences prefs;

    PrefsStore(SharedPreferences preferences) {
        this.prefs = preferences;
    }

    /**
     * Uses commit, so the removal is written synchronously, unlike the put methods, which use
     * apply.
     */
    void removeKey(String key) {
        this.prefs.edit().remove(key).commit();
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }

    int getInt(String key, int defaultValue) {
        return this.prefs.getInt(key, defaultValue);
    }

    long getLong(String key, long defaultValue) {
        return this.prefs.getLong(key, defaultValue);
    }

    String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    boolean contains(String key) {
        return this.prefs.contains(key);
    }

    void putString(String key, String value) {
        // An empty key is rejected too, although the exception type is NullPointerException.
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("Preference key can not be null");
        }
        // apply writes to disk asynchronously; a read right after still sees the new value in
        // memory.
        this.prefs.edit().putString(key, value).apply();
    }

    void putBoolean(String key, boolean value) {
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("Preference key can not be null");
        }
        this.prefs.edit().putBoolean(key, value).apply();
    }

    void putInt(String key, int value) {
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("Preference key can not be null");
        }
        this.prefs.edit().putInt(key, value).apply();
    }

    void putLong(String key, long value) {
        if (TextUtils.isEmpty(key)) {
            throw new NullPointerException("Preference key can not be null");
        }
        this.prefs.edit().putLong(key, value).apply();
    }
}
