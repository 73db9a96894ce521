/*
 * Stand-in for the Play services instance id client (play-services-iid, not served) and the push
 * service behind it. The id is made once per install and kept in the app's preferences; a token
 * is derived from that id and the sender.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

class InstanceIdProvider {
    private final SharedPreferences preferences;

    private InstanceIdProvider(Context context) {
        preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    static InstanceIdProvider getInstance(Context context) {
        return new InstanceIdProvider(context.getApplicationContext());
    }

    synchronized String getId() {
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).commit();
        }
        return id;
    }

    String getToken(String sender, String scope, Bundle extras) throws IOException {
        if (sender == null || sender.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = getId() + "/" + sender + "/" + scope;
        // Play services fetches tokens from the server; this stub derives one locally, the same
        // for the same id, sender and scope.
        return getId() + ":" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
