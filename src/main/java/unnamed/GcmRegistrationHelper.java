package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.solrefen.installation.gcm.AItypeApp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmRegistrationHelper {
    private static String registrationId;
    private static final AtomicInteger requestCounter = new AtomicInteger();
    private static final String TAG = GcmRegistrationHelper.class.getSimpleName();

    /**
     * Uses a stored token when present, otherwise fetches one in the background; without Play
     * Services the cached id is cleared.
     */
    static void init(Context context) {
        Context appCtx = context.getApplicationContext();
        if (isPlayServicesAvailable(appCtx)) {
            registrationId = AppSettings.getStoredRegistrationId(appCtx);
            if (TextUtils.isEmpty(registrationId)) {
                fetchRegistrationToken(appCtx);
            } else {
                subscribeToTopics(context);
            }
        } else {
            registrationId = null;
        }
    }

    private static void subscribeToTopics(Context context) {
        if (!TextUtils.isEmpty(registrationId)) {
            new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    GcmPubSub pubSub = GcmPubSub.getInstance((Context) params[0]);
                    try {
                        // Topic name comes from the package name, e.g. "com.example.app" gives
                        // "/topics/com.example.app"; it is saved only after subscribe succeeds.
                        pubSub.subscribe((String) params[1], "/topics/" + ((Context)params[0]).getPackageName(), null);
                        AppSettings.saveTopic("/topics/" + ((Context) params[0]).getPackageName());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(context.getApplicationContext(), registrationId);
        }
    }

    private static boolean isPlayServicesAvailable(Context context) {
        int resultCode = PlayServicesAvailability.getInstance().getAvailabilityCode(context);
        // Only SUCCESS counts as available; any other code disables registration.
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    private static void fetchRegistrationToken(final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Writes the shared static id from a background thread; if getToken throws,
                    // the previous value stays.
                    GcmRegistrationHelper.registrationId = InstanceIdProvider.getInstance(context).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                    if (!TextUtils.isEmpty(registrationId)) {
                        AppSettings.saveRegistrationId(context, registrationId);
                        subscribeToTopics(context);
                    }

                    // Runs even when no token came back, but is skipped if getToken throws.
                    AItypeApp.initialize(context);

                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                return registrationId;
            }

            @Override
            protected void onPostExecute(String msg) {
                onResult(msg);
            }

            protected void onResult(String msg) {

            }

        }.execute(null, null, null);
    }

}
