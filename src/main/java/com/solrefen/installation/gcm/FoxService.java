/*
 * Runs ClientRegistrar.initialize when the service is created and, only when the app's own package
 * name matches one fixed value, checks the package of the default input method against a minimum
 * version code. If that package is older, it posts a notification that links to its store page.
 * Intents reaching onHandleIntent are ignored, so all of the work happens in onCreate.
 */
package com.solrefen.installation.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.solrefen.installation.ActivationVerifier;

import unnamed.AppResources;
import unnamed.ClientRegistrar;

public class FoxService extends IntentService {
    public final static String TAG = FoxService.class.getSimpleName();

    public FoxService() {
        super("FoxService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ClientRegistrar.initialize(this);

        if ("com.solrefen.android.emojinew".equals(getPackageName())) {
            String defaultInputMethodPackage = ActivationVerifier.getDefaultInputMethodPackage(this);
            if (!isUpToDate(defaultInputMethodPackage))
                showUpdateNotification(defaultInputMethodPackage);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false for an empty name or a package that isn't installed, always true for one named
     * package, and otherwise compares versionCode with the min_version_code resource; e.g. a
     * minimum of 100 and an installed 99 gives false.
     */
    private boolean isUpToDate(String packageName) {
        boolean isInstalledPackageUpToDate = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                if (packageName.equals("com.solrefen.android.p")) {
                    isInstalledPackageUpToDate = true;
                } else {
                    // A null PackageInfo also counts as up to date.
                    if (packageInfo == null || packageInfo.versionCode >= getResources().getInteger(AppResources.IntegerIds.min_version_code)) {
                        isInstalledPackageUpToDate = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed: treated as not up to date.
            }
        }
        return isInstalledPackageUpToDate;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public void showUpdateNotification(final String refPackage) {
        // The custom layout in RemoteViews supplies the whole notification body.
        final RemoteViews rv = new RemoteViews(getPackageName(), AppResources.LayoutIds.update_notification);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(AppResources.DrawableIds.update_notification_icon)
                .setTicker(getString(AppResources.StringIds.update_notification_ticker))
                .setAutoCancel(true)
                .setContent(rv);
        // FLAG_UPDATE_CURRENT with request code 0 makes a later call update the existing
        // PendingIntent instead of adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + refPackage + "&referrer=utm_source%3Demoji%26utm_medium%3Dnotification_emoji_jdoe")),
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        // A fixed id means a repeated update notice replaces the previous one.
        final int NOTIFICATION_ID = 3450;
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, mBuilder.build());
    }
}
