package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services (not served here). No push server can be reached, so a
 * subscription is kept on the device: the topic's entry in the "gcm_pubsub" preferences holds the
 * token subscribed to it.
 */
public class GcmPubSub {
    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, android.os.Bundle extras) throws IOException {
        // Throws IOException here; Play services throws IllegalArgumentException for bad
        // arguments.
        if (registrationToken == null || registrationToken.isEmpty() || topic == null || !topic.startsWith("/topics/")) {
            throw new IOException("INVALID_PARAMETERS");
        }
        context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).edit().putString(topic, registrationToken).commit();
    }
}
