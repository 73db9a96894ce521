/*
 * Wraps a PrefsStore over the default SharedPreferences in static getters and setters, one pair
 * per stored value. The store is a static field set only by init, so every other method throws
 * NullPointerException until init has run. ClientRegistrar.initialize calls init before anything
 * else.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences. init must run before any other call.
 */
public class AppSettings {
    private static final String SETUP_COMPLETED = "setup_completed";
    private static final String AD_ID = "ad_id";
    private static final String LIMIT_AD_TRACKING = "limit_ad_tracking";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String TOPIC = "topic";
    private static final String COUNTRY_CODE = "country_code";
    private static final String IP_INFO_TIME = "ip_info_time";

    private static PrefsStore store;

    public static void init(Context context) {
        // A second call builds a new store over the same default preferences.
        store = new PrefsStore(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static boolean hasCompletedSetup() {
        return store.getBoolean(SETUP_COMPLETED, false);
    }

    public static void markSetupCompleted() {
        store.putBoolean(SETUP_COMPLETED, true);
    }

    static String getStoredAdId() {
        return store.getString(AD_ID, null);
    }

    static boolean isLimitAdTrackingEnabled() {
        return store.getBoolean(LIMIT_AD_TRACKING, false);
    }

    static void saveAdId(String adId, boolean limitAdTracking) {
        store.putString(AD_ID, adId);
        store.putBoolean(LIMIT_AD_TRACKING, limitAdTracking);
    }

    static String getStoredRegistrationId(Context context) {
        // Unlike the other strings this one defaults to an empty string, not null, so the
        // registration body always carries registrationId.
        return store.getString(REGISTRATION_ID, "");
    }

    static void saveRegistrationId(Context context, String registrationId) {
        store.putString(REGISTRATION_ID, registrationId);
    }

    static String getStoredTopic() {
        return store.getString(TOPIC, null);
    }

    static void saveTopic(String topic) {
        store.putString(TOPIC, topic);
    }

    static String getStoredCountryCode() {
        return store.getString(COUNTRY_CODE, null);
    }

    static void saveCountryCode(String countryCode) {
        store.putString(COUNTRY_CODE, countryCode);
    }

    static long getLastIpFetchTime() {
        // Returns zero when no lookup was ever recorded, so the time elapsed since it is as large
        // as the current clock value.
        return store.getLong(IP_INFO_TIME, 0);
    }

    static void updateIpInfoTime() {
        // Stores wall-clock milliseconds, so a change to the device clock shifts the recorded
        // time.
        store.putLong(IP_INFO_TIME, System.currentTimeMillis());
    }
}
