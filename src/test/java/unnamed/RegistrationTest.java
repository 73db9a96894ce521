package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestDevice.await;
import static unnamed.TestDevice.sent;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.solrefen.installation.gcm.AItypeApp;
import com.solrefen.installation.gcm.AlarmReceiver;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Application app;
    private BackendStandIn backend;

    /** Play services present. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class PlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    /** Play services' advertising id, as the test sets it. */
    @Implements(AdvertisingIdClient.class)
    public static class AdvertisingId {
        static String id;

        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // Limit-ad-tracking is always true here, which the advertising id test asserts on the
            // second registration.
            return new AdvertisingIdClient.Info(id, true);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = TestDevice.fresh("DE");
    }

    @Test
    public void initializeSendsTheIdsOfTheDevice() throws Exception {
        // The android id has to be in place before initialize reads it, or the registration would
        // carry another value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");

        AItypeApp.initialize(app);

        await(() -> !sent(backend, "register").isEmpty());
        JSONObject registration = sent(backend, "register").get(0).body;
        assertEquals(app.getPackageName(), registration.getString("packageName"));
        assertEquals("android-7", registration.getString("androidId"));
        // InstanceIdProvider keeps its id in preferences after the first getId, so this call
        // returns the same id the registration used.
        assertEquals(InstanceIdProvider.getInstance(app).getId(), registration.getString("instanceId"));
        assertEquals(UserDataUtil.getUserAgent(), registration.getString("userAgent"));
    }

    @Test
    public void theWeeklyAlarmRegistersAgainWhenItFiresAnHourAfterScheduling() {
        AlarmReceiver.scheduleAlarm(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent is opened to get the intent the receiver would be
        // handed when it fires.
        Intent alarm = shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        new AlarmReceiver().onReceive(app, alarm);
        // Pushes the last run back to just over an hour, so only the second onReceive counts as an
        // hour after the first.
        ReflectionHelpers.setStaticField(AlarmReceiver.class, "lastRunMillis", System.currentTimeMillis() - 3600 * 1000 - 1);
        new AlarmReceiver().onReceive(app, alarm);

        await(() -> !sent(backend, "register").isEmpty());
        // Of the two receipts exactly one led to a register request.
        assertEquals(1, sent(backend, "register").size());
    }

    @Test
    public void aChangedCountryIsReportedOnceADay() throws Exception {
        AppSettings.saveCountryCode("FR");

        UserDataUtil.getCountryCode(app);
        await(() -> !sent(backend, "country").isEmpty());
        JSONObject report = sent(backend, "country").get(0).body;
        assertEquals("DE", report.getString("countryCode"));
        assertEquals("FR", report.getString("oldCountryCode"));

        assertEquals("DE", UserDataUtil.getCountryCode(app));
        // A count of one shows the second getCountryCode answered without a second IP lookup.
        assertEquals(1, backend.ipInfoRequests());
    }

    @Test
    public void theFirstCountrySendsNoReport() {
        UserDataUtil.getCountryCode(app);

        await(() -> "DE".equals(AppSettings.getStoredCountryCode()));
        // Waits for a request sent after the country was stored, then checks no country report was
        // recorded.
        ClientRegistrar.send(app, "marker", new JSONObject());
        await(() -> !sent(backend, "marker").isEmpty());
        assertTrue(sent(backend, "country").isEmpty());
    }

    @Test
    @Config(shadows = AdvertisingId.class)
    public void theAdvertisingIdRegistersAgainOnlyWhenItChanged() throws Exception {
        AdvertisingId.id = "ad-1";
        assertTrue(new AdvertisingIdTask().execute(app).get());
        assertEquals("ad-1", AppSettings.getStoredAdId());
        // The second run sees the same id, and the two-registration check below shows it sent
        // nothing.
        new AdvertisingIdTask().execute(app).get();
        AdvertisingId.id = "ad-2";
        new AdvertisingIdTask().execute(app).get();

        await(() -> sent(backend, "register").size() >= 2);
        List<BackendStandIn.Received> registrations = sent(backend, "register");
        assertEquals(2, registrations.size());
        assertEquals("ad-1", registrations.get(0).body.getString("advertisingId"));
        assertEquals("ad-2", registrations.get(1).body.getString("advertisingId"));
        assertTrue(registrations.get(1).body.getBoolean("limitAdTracking"));
    }

    @Test
    public void withoutPlayServicesTheAdvertisingIdTaskEndsQuietly() throws Exception {
        // Without the AdvertisingId shadow the task yields null and stores no id.
        assertNull(new AdvertisingIdTask().execute(app).get());
        assertNull(AppSettings.getStoredAdId());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void pushRegistrationFetchesATokenAndSubscribes() throws Exception {
        ClientRegistrar.initialize(app);

        // The topic is the package name under /topics/, the prefix the GcmPubSub stub requires.
        String topic = "/topics/" + app.getPackageName();
        await(() -> topic.equals(AppSettings.getStoredTopic()));
        String token = AppSettings.getStoredRegistrationId(app);
        assertFalse(TextUtils.isEmpty(token));
        // The GcmPubSub stub stores subscriptions in preferences keyed by token, which
        // subscriptions reads back.
        assertTrue(subscriptions(token).contains(topic));
        await(() -> registrationWith(token));
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void aStoredTokenOnlySubscribes() {
        AppSettings.saveRegistrationId(app, "stored-token");

        ClientRegistrar.initialize(app);

        await(() -> AppSettings.getStoredTopic() != null);
        // A token already stored is kept and subscribed with, rather than replaced by a fetched
        // one.
        assertEquals("stored-token", AppSettings.getStoredRegistrationId(app));
        assertTrue(subscriptions("stored-token").contains("/topics/" + app.getPackageName()));
    }

    @Test
    public void withoutPlayServicesNoTokenIsKept() {
        ClientRegistrar.initialize(app);

        await(() -> !sent(backend, "register").isEmpty());
        // Without Play services a register request is still sent, but no token is held in memory
        // and the stored one reads as an empty string.
        assertNull(ReflectionHelpers.getStaticField(GcmRegistrationHelper.class, "registrationId"));
        assertEquals("", AppSettings.getStoredRegistrationId(app));
    }

    private boolean registrationWith(String token) {
        for (BackendStandIn.Received registration : sent(backend, "register")) {
            // optString gives an empty string for requests without a registrationId, so they never
            // match the non-empty token.
            if (token.equals(registration.body.optString("registrationId"))) {
                return true;
            }
        }
        return false;
    }

    private java.util.Set<String> subscriptions(String token) {
        // Gives an empty set when the token has no subscriptions, so contains is false rather than
        // a null dereference.
        return app.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).getStringSet(token, java.util.Collections.<String>emptySet());
    }
}
