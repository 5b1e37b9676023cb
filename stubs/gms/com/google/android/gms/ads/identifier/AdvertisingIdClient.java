package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services (not served here). The advertising id is one random id kept
 * in the "gcm_adid" preferences, with tracking not limited; it fails as the real client does
 * when Play services are not available.
 */
public class AdvertisingIdClient {

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

    /**
     * This stub works on any thread, unlike Play services, whose client throws
     * IllegalStateException on the main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            throw new IOException("Google Play services not available");
        }
        android.content.SharedPreferences prefs = context.getSharedPreferences("gcm_adid", Context.MODE_PRIVATE);
        String id = prefs.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("adid", id).commit();
        }
        return new Info(id, prefs.getBoolean("limit", false));
    }
}
