/*
 * Sets an inexact repeating alarm that broadcasts to this receiver, and each broadcast may run
 * ClientRegistrar.initialize again. scheduleAlarm looks for an existing PendingIntent with the
 * same request code before creating one, so an alarm left by an earlier process is not set twice.
 * The static fields last only as long as the process.
 */
package com.solrefen.installation.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ClientRegistrar;

public class AlarmReceiver extends BroadcastReceiver {
    private final static String TAG = AlarmReceiver.class.getSimpleName();
    /**
     * Caches whether the alarm's PendingIntent exists, so repeated calls skip the system lookup.
     */
    private static boolean scheduled = false;
    private static long lastRunMillis = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        final long currentlyMillis = System.currentTimeMillis();
        // Runs only when more than an hour (3,600,000 ms) has passed since lastRunMillis; in a new
        // process lastRunMillis is 0, so the first broadcast always runs it.
        if (currentlyMillis - lastRunMillis > 3600*1000)
            ClientRegistrar.initialize(context);
    }

    /**
     * Sets a repeating alarm to trigger roughly once per week.
     * The alarm will always target this receiver.
     * The alarm will be set only the very first time this is called.
     *
     * @param context A context that provides access to Android OS.
     */
    public static void scheduleAlarm(Context context) {
        // Don't re-schedule if already scheduled.
        if (!scheduled) {

            // Check if an already existing PendingIntent for this receiver exists.
            Intent i = new Intent(context, AlarmReceiver.class);
            // FLAG_NO_CREATE returns null rather than creating the intent, so this only detects an
            // alarm that is already registered.
            scheduled = (PendingIntent.getBroadcast(context, 5514, i, PendingIntent.FLAG_NO_CREATE) != null);

            if (!scheduled) {
                lastRunMillis = System.currentTimeMillis();
                // Create pending intent.
                PendingIntent pi = PendingIntent.getBroadcast(context, 5514, i, 0);

                // Schedule an inexact repeating alarm, first at one hour of elapsed realtime,
                // then roughly once per week.
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME alarms do not wake the device, so a trigger during sleep is
                // delivered once it wakes.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 60 * 60 * 1000,
                        613440000L, pi);

                // Check again whether the PendingIntent exists or not.
                scheduled = (PendingIntent.getBroadcast(context, 5514, i, PendingIntent.FLAG_NO_CREATE) != null);
            }
        }
    }
}
