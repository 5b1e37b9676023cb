package velverix.activitysdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import velverix.context.utility.PreferenceStore;

/**
 * The app's keys from its manifest meta-data, and the custom variables kept in PreferenceStore.
 */
public class ContextSdk {
    private Context context = null;

    public ContextSdk(Context context) {
        this.context = context;
    }

    /**
     * Same lookup as the static one, with the context given at construction.
     */
    public String getAppId() {
        return getMetaData("com.velverix.analytics.appid", context);
    }

    public static String getChildId(Context context) {
        return getMetaData("com.velverix.analytics.childappid", context);
    }

    /**
     * A meta-data string of the app's manifest, "" when it is missing.
     */
    public static String getMetaData(String name, Context context) {
        String value = null;
        try {
            // Any failure is caught, including a missing meta-data bundle, and the key then reads
            // as "".
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = ai.metaData.getString(name);
        } catch (Exception e) {

        }
        return value == null ? "" : value;
    }

    /**
     * The query that every backend request carries: the app's keys and the device's ids.
     */
    public static String getRequestParams(Context context) {
        // Values go in as read, without URL encoding. A missing key gives an empty value, as in
        // "childAppId=" at the end.
        String param = "app_key=" + getMetaData("com.velverix.analytics.appkey", context);
        param = param + "&app_id=" + getMetaData("com.velverix.analytics.appid", context);
        param = param + "&api_key=" + getMetaData("com.velverix.analytics.apikey", context);
        param = param + "&device_id=" + Api.getDeviceId(context);
        param = param + "&android_id=" + Api.getAndroidId(context);
        param = param + "&childAppId=" + getChildId(context);
        return param;
    }

    public static Object getCustomVariable(String name, Context context) {
        // Variables share the SDK's preferences under a prefix, so "tier" is kept as
        // "customVariable_tier". An unset one reads as "".
        return PreferenceStore.getString("customVariable_" + name, context);
    }

    public static void setCustomVariable(String name, String value, Context context) {
        PreferenceStore.putString("customVariable_" + name, value, context);
    }
}
