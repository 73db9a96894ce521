/*
 * Handles incoming push-message intents on the IntentService worker thread. GcmMessageParser
 * classifies each intent, and only regular messages that carry an action key lead to a
 * notification. showNotification turns the action into a PendingIntent: an empty action opens
 * MainWindow, an ACTIVITY: prefix opens a named activity in this package, and an http, https or
 * market URL opens a view intent. Any other action posts nothing, and all notifications share one
 * id, so a newer one replaces an older one.
 */
package com.solrefen.installation.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.solrefen.installation.MainWindow;

import unnamed.AppResources;
import unnamed.GcmMessageParser;

/**
 * This {@code IntentService} handles incoming GCM messages and posts a notification for them.
 */
public class GcmIntentService extends IntentService {
    public final static String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("AItypeGcmService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String messageType = GcmMessageParser.getInstance(this).getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; ignore any message types that aren't handled.
			 */
            if ("send_error".equals(messageType)) {
                // Send errors are ignored.
            } else if ("deleted_messages".equals(messageType)) {
                // Deleted-message notices are ignored.
            } else if ("gcm".equals(messageType)) {
                // A message without an action key is dropped even when it has a title and text; an
                // action key holding an empty string still yields a notification that opens
                // MainWindow.
                if (extras.containsKey("action")) {
                    // Post notification of received message.
                    String title = extras.getString("title");
                    String message = extras.getString("message");
                    String action = extras.getString("action");
                    showNotification(title, message, action);
                    if (!TextUtils.isEmpty(action)) {
                        showNotification(title, message, action);
                    }
                }
            }
        }
    }

    private void showNotification(String title, String message, String action) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = null;
        if (TextUtils.isEmpty(action)) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainWindow.class), 0);
        } else if (action.toUpperCase().startsWith("ACTIVITY:")) {
            String postFix = action.substring(action.indexOf(":") + 1);
            Intent activityIntent = new Intent();
            activityIntent.setComponent(ComponentName.unflattenFromString(getPackageName() + "/" + postFix));
            // NEW_TASK lets the activity start as a new task, since the launch comes from a
            // notification and not from an activity.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
        } else if (action.startsWith("http://") || action.startsWith("https://") || action.startsWith("market://")) {
            Intent activityIntent = new Intent(Intent.ACTION_VIEW);

            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.setData(Uri.parse(action));
            pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, 0);
        }

        if (pendingIntent != null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(AppResources.DrawableIds.gcm_notification_icon)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setTicker(title);

            Drawable icon = getAppIcon(this);
            // Only a BitmapDrawable app icon becomes the large icon; other drawable types leave
            // the large icon unset.
            if (icon instanceof BitmapDrawable) {
                BitmapDrawable bitIcon = (BitmapDrawable) icon;
                mBuilder.setLargeIcon(bitIcon.getBitmap());

            }
            mBuilder.setContentIntent(pendingIntent);

            // The fixed id 154 makes each new message replace the previous notification.
            notificationManager.notify(154, mBuilder.build());
        }
    }

    /**
     * Returns this app's icon as the package manager resolves it from the app's own
     * ApplicationInfo.
     */
    public static Drawable getAppIcon(Context ctx) {
        return ctx.getPackageManager().getApplicationIcon(ctx.getApplicationInfo());
    }


}
