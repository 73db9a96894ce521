/*
 * Turns screen lifecycle events into JSON bodies and posts them to the backend's "event" path
 * through ClientRegistrar.send. Each body carries the event name, package name, Android id, state
 * and stateTag, plus at most one extra key such as defaultInputMethod or screen. The single
 * instance holds no state, so its methods may be called in any order.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the activation screen's life and the state it showed to the app's backend.
 */
public class ActivityTracker {
    private static final String TAG = ActivityTracker.class.getSimpleName();
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * The context is not read; every caller gets the same instance.
     */
    public static ActivityTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void onStarted(Context context, String defaultInputMethod) {
        report(context, "started", "defaultInputMethod", defaultInputMethod, null, null);
    }

    public void onStopped(Context context, String screen) {
        report(context, "stopped", "screen", screen, null, null);
    }

    public void onDestroyed(Context context, String screen, String state, String stateTag) {
        report(context, "destroyed", "screen", screen, state, stateTag);
    }

    public void onStateReported(Context context, String state, String stateTag) {
        report(context, "state", null, null, state, stateTag);
    }

    private void report(Context context, String event, String key, String value, String state, String stateTag) {
        JSONObject body = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null state or stateTag is
            // left out of the body rather than sent as null.
            body.put("event", event)
                    .put("packageName", context.getPackageName())
                    .put("androidId", UserDataUtil.getAndroidId(context))
                    .put("state", state)
                    .put("stateTag", stateTag);
            if (key != null) {
                body.put(key, value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "couldn't build the " + event + " event", e);
            return;
        }
        ClientRegistrar.send(context, "event", body);
    }
}
