/*
 * Stand-in for the beyondapp basic SDK, which no registry serves. Creating it does nothing, so
 * that MainWindow's background services can run.
 */
package net.beyondapp.basicsdk;

import android.content.Context;

public class SDK {
    public SDK(Context context, String appId) {
    }
}
