package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services (not served here). Gives each sender one token, made on the
 * first request and kept in the "gcm_iid" preferences.
 */
public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences prefs = context.getSharedPreferences("gcm_iid", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // Made on the device, while Play services gets tokens from its server.
            token = UUID.randomUUID().toString().replace("-", "") + ":" + authorizedEntity;
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
