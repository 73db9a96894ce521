/*
 * Checks, under Robolectric, that FoxService run in the emoji build's package posts notification
 * 3450 to update the keyboard only when the default input method is com.solrefen.android at
 * version 150, and not at version 200 or when com.solrefen.android.p is the default. Each test
 * first resets the process with TestDevice.fresh, installs keyboard packages under this app's user
 * id and picks the default input method. startEmojiBuild then attaches a context reporting the
 * emoji package name and runs onCreate, and the posted notification is read back from the shadow
 * NotificationManager.
 */
package com.solrefen.installation.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TestDevice.await;
import static unnamed.TestDevice.sent;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.solrefen.installation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.BackendStandIn;
import unnamed.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class FoxServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theEmojiBuildAsksForAnUpdateOfAnOldDefaultKeyboard() {
        BackendStandIn backend = TestDevice.fresh("US");
        // Version 150 gets the update notification while 200 in the next test does not, so the
        // cut-off the service uses lies between them.
        TestDevice.installKeyboard("com.solrefen.android", 150);
        TestDevice.setDefaultInputMethod("com.solrefen.android/.Ime");

        startEmojiBuild();

        Notification notification = shadowOf(notifications()).getNotification(3450);
        assertEquals(R.layout.update_notification, notification.contentView.getLayoutId());
        String market = shadowOf(notification.contentIntent).getSavedIntent().getDataString();
        // The referrer parameter is URL-encoded, so %3D and %26 stand for = and & inside its
        // value.
        assertEquals("market://details?id=com.solrefen.android&referrer=utm_source%3Demoji%26utm_medium%3Dnotification_emoji_jdoe", market);
        await(() -> !sent(backend, "register").isEmpty());
    }

    @Test
    public void aCurrentOrPaidKeyboardNeedsNoUpdate() {
        TestDevice.fresh("US");
        TestDevice.installKeyboard("com.solrefen.android", 200);
        TestDevice.installKeyboard("com.solrefen.android.p", 1);
        TestDevice.setDefaultInputMethod("com.solrefen.android/.Ime");
        // The service is started twice, once per default keyboard, with no cancelAll between, so
        // the final check covers both runs.
        startEmojiBuild();
        TestDevice.setDefaultInputMethod("com.solrefen.android.p/.Ime");
        startEmojiBuild();

        assertNull(shadowOf(notifications()).getNotification(3450));
    }

    /** Creates FoxService as it runs in the emoji build's package. */
    private void startEmojiBuild() {
        PackageInfo emojiBuild = new PackageInfo();
        emojiBuild.packageName = "com.solrefen.android.emojinew";
        emojiBuild.applicationInfo = new ApplicationInfo();
        emojiBuild.applicationInfo.packageName = emojiBuild.packageName;
        // Installs the emoji package so a package manager lookup of the name the wrapper reports
        // finds it.
        shadowOf(app.getPackageManager()).installPackage(emojiBuild);
        FoxService service = new FoxService();
        ContextWrapper emojiBuildContext = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.solrefen.android.emojinew";
            }
        };
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection; without
        // a base context the service's Context calls would have nothing to delegate to.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ClassParameter.from(Context.class, emojiBuildContext));
        // onCreate is called directly rather than through a Robolectric service controller, so it
        // runs synchronously on the test thread.
        service.onCreate();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
