// Stand-in for Google Cloud Messaging's client (not served by any registry): register issues a new
// registration id for this app and its senders, as GCM's servers would.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty())
            throw new IOException("INVALID_SENDER");
        return context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
