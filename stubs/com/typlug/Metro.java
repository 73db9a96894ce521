/*
 * Stand-in for the Metro SDK, which no registry serves. It only records that it was started, so
 * that MainWindow's background services can run.
 */
package com.typlug;

import android.content.Context;

public class Metro {
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    public static void start(Context context) {
        running = true;
    }
}
