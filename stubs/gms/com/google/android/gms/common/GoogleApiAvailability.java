package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services (not served here). Answers SUCCESS unless a test's own call
 * sets another code through setAvailability.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static int availability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** For tests only: the code that isGooglePlayServicesAvailable answers from now on. */
    public static void setAvailability(int code) {
        availability = code;
    }

    /**
     * Ignores the context and answers the stored code; Play services checks the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED
                || errorCode == ConnectionResult.SERVICE_INVALID;
    }
}
