package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdTask extends AsyncTask<Context, Void, Boolean> {
    AdvertisingIdTask() {
    }

    /**
     * Returns true once an id was read and saved; returns null when there is no context or no
     * info, or on a caught Play Services, IO or state failure.
     */
    protected Boolean fetchAdvertisingId(Context... params) {
        Boolean result = null;
        if (params != null && params.length > 0) {
            try {
                Context ctx = params[0];
                if (ctx != null) {
                    // Read before saving the new id, so the comparison below sees the old value.
                    String previousAdId = AppSettings.getStoredAdId();
                    AdvertisingIdClient.Info advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                    if (advertisingInfo != null) {
                        String adId = advertisingInfo.getId();

                        AppSettings.saveAdId(adId, advertisingInfo.isLimitAdTrackingEnabled());

                        // Re-register when the advertising id changed
                        if (TextUtils.isEmpty(previousAdId) || !previousAdId.contentEquals(adId)) {
                            ClientRegistrar.registerNow(params[0]);
                        }

                        result = Boolean.TRUE;
                    }
                }
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return result;
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                return result;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return result;
            }
        }
        return result;
    }

    /**
     * Runs off the main thread, so the Play Services lookup does not block the caller.
     */
    protected Boolean doInBackground(Context... params) {
        return fetchAdvertisingId(params);
    }

}
