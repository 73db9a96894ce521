/*
 * Collects what is known about this install into JSON and posts it to paths under the backend URL
 * through the shared NetworkQueue. initialize must run first: it points AppSettings at the
 * application's preferences, starts push registration once per application object, starts the
 * advertising id task and then registers right away. registerNow, sendUserReport and
 * ActivityTracker all end in send, which only logs failures.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this install with the app's backend and reports changes to it.
 */
public class ClientRegistrar {
    private static final String TAG = ClientRegistrar.class.getSimpleName();
    /**
     * The application whose push registration was started. A fetched token comes back through
     * AItypeApp.initialize, which must not start another fetch.
     */
    private static Context pushRegistrationStartedFor;

    public static void initialize(Context context) {
        // Using the application context means the static field compares the same object however
        // many activities call in.
        Context appContext = context.getApplicationContext();
        AppSettings.init(appContext);
        // The check and the write happen under one lock, so two threads initializing the same
        // application start GcmRegistrationHelper only once.
        synchronized (ClientRegistrar.class) {
            if (pushRegistrationStartedFor != appContext) {
                pushRegistrationStartedFor = appContext;
                GcmRegistrationHelper.init(appContext);
            }
        }
        new AdvertisingIdTask().execute(appContext);
        // registerNow does not wait for the advertising id task. It sends whatever id AppSettings
        // holds at that moment, which can still be null.
        registerNow(appContext);
    }

    /**
     * Sends what is known of this install to the backend.
     */
    public static void registerNow(Context context) {
        JSONObject registration = new JSONObject();
        try {
            // JSONObject.put drops values that come back null, such as a missing topic, so the
            // backend sees absent keys rather than nulls.
            registration.put("packageName", context.getPackageName())
                    .put("androidId", UserDataUtil.getAndroidId(context))
                    .put("instanceId", UserDataUtil.getInstanceId(context))
                    .put("accountName", UserDataUtil.getAccountName(context))
                    .put("userAgent", UserDataUtil.getUserAgent())
                    .put("localIp", UserDataUtil.getLocalIpAddress())
                    .put("networkOperator", UserDataUtil.getNetworkOperatorName(context))
                    .put("countryCode", UserDataUtil.getCountryCode(context))
                    .put("ipInfo", UserDataUtil.getIpInfo())
                    .put("advertisingId", AppSettings.getStoredAdId())
                    .put("limitAdTracking", AppSettings.isLimitAdTrackingEnabled())
                    .put("registrationId", AppSettings.getStoredRegistrationId(context))
                    .put("topic", AppSettings.getStoredTopic());
        } catch (JSONException e) {
            Log.e(TAG, "couldn't build the registration", e);
            return;
        }
        send(context, "register", registration);
    }

    /**
     * Tells the backend that this install's country changed from oldCode to countryCode.
     */
    static void sendUserReport(Context context, String countryCode, String oldCode) {
        JSONObject report = new JSONObject();
        try {
            report.put("packageName", context.getPackageName())
                    .put("androidId", UserDataUtil.getAndroidId(context))
                    .put("instanceId", UserDataUtil.getInstanceId(context))
                    .put("countryCode", countryCode)
                    .put("oldCountryCode", oldCode);
        } catch (JSONException e) {
            Log.e(TAG, "couldn't build the country report", e);
            return;
        }
        send(context, "country", report);
    }

    /**
     * Posts body to the backend path; a failure is logged and dropped.
     */
    static void send(Context context, final String path, JSONObject body) {
        String url = context.getString(AppResources.StringIds.backendUrl) + path;
        // The success listener is null, so the response body is ignored; errors are only logged
        // here.
        NetworkQueue.add(context, new JsonObjectRequest(Request.Method.POST, url, body, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "couldn't send " + path + ": " + error);
                    }
                }));
    }
}
