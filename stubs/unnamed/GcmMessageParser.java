/*
 * Stand-in for the Play services push client's message type lookup (play-services-gcm, not
 * served): a push intent names its type in the "message_type" extra, and a plain message names
 * none.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public class GcmMessageParser {
    private static final GcmMessageParser INSTANCE = new GcmMessageParser();

    public static GcmMessageParser getInstance(Context context) {
        return INSTANCE;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
