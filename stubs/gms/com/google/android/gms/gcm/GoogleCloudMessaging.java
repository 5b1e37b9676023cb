package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services (not served here): the token scope the SDK asks for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
