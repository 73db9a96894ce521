/*
 * Checks that GcmIntentService turns a push message into notification 154 whose tap target follows
 * the "action" extra, and that error types, deleted-messages notices and messages with no action
 * post nothing. The deliver helper clears all notifications, builds the push intent with fixed
 * title and message extras, runs onHandleIntent on a created service and returns the saved intent
 * of the notification's content PendingIntent, or null when none was posted.
 */
package com.solrefen.installation.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solrefen.installation.MainWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aMessageWithAnActionPostsANotificationThatOpensIt() {
        // An ACTIVITY: prefix names a class the notification opens as an explicit component in
        // this app's package; a null type leaves out message_type, which the parser stub reads as
        // gcm.
        Intent opened = deliver(null, "ACTIVITY:com.solrefen.installation.MainWindow");
        assertEquals(app.getPackageName() + "/com.solrefen.installation.MainWindow", opened.getComponent().flattenToString());
        Notification notification = shadowOf(notifications()).getNotification(154);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New themes", notification.extras.getString(Notification.EXTRA_TEXT));

        // A market URL becomes an ACTION_VIEW intent carrying that URL as its data.
        opened = deliver("gcm", "market://details?id=com.solrefen.android");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.solrefen.android", opened.getDataString());

        // An empty action falls back to opening MainWindow.
        assertEquals(MainWindow.class.getName(), deliver("gcm", "").getComponent().getClassName());
    }

    @Test
    public void errorsAndMessagesWithoutAnActionPostNothing() {
        // Both error types carry a valid URL action and still post nothing, so the message type is
        // checked before the action.
        assertNull(deliver("send_error", "http://example.com"));
        assertNull(deliver("deleted_messages", "http://example.com"));
        assertNull(deliver("gcm", null));
    }

    /** Delivers a push message as the push host does; returns what the posted notification opens. */
    private Intent deliver(String messageType, String action) {
        // Without this, a notification left by an earlier call in the same test would be read back
        // as this call's result.
        notifications().cancelAll();
        Intent message = new Intent(app, GcmIntentService.class)
                .putExtra("title", "Hello")
                .putExtra("message", "New themes");
        if (messageType != null) {
            message.putExtra("message_type", messageType);
        }
        if (action != null) {
            message.putExtra("action", action);
        }
        // onHandleIntent is called directly on the test thread, so the notification is posted by
        // the time the next line reads it.
        Robolectric.buildIntentService(GcmIntentService.class, message).create().get().onHandleIntent(message);
        Notification notification = shadowOf(notifications()).getNotification(154);
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
