/*
 * Returns the raw status code from GoogleApiAvailabilityLight through one shared instance; callers
 * compare it with ConnectionResult.SUCCESS.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Asks Play services basement whether Play services can be used; ConnectionResult.SUCCESS means available.
 */
class PlayServicesAvailability {
    private static final PlayServicesAvailability INSTANCE = new PlayServicesAvailability();

    static PlayServicesAvailability getInstance() {
        return INSTANCE;
    }

    int getAvailabilityCode(Context context) {
        // The status is asked afresh on each call and nothing is cached, so installing or updating
        // Play services can change the next answer.
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
    }
}
