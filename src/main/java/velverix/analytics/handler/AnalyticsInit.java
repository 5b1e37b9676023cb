package velverix.analytics.handler;

import android.content.Context;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.PreferenceStore;

/**
 * Hands the app's keys, the push token and the device ids to AnalyticsManager.
 */
public class AnalyticsInit {

	public static void init(Context context) {
		// Any failure is swallowed, so init never throws to its caller. The push token is read now
		// and is "" before one is stored.
		try {
			AnalyticsManager.getInstance(context).init(context,
					ContextSdk.getMetaData("com.velverix.analytics.appkey", context),
					ContextSdk.getMetaData("com.velverix.analytics.appid", context),
					ContextSdk.getMetaData("com.velverix.analytics.apikey", context),
					PreferenceStore.getString("lastGCMRegisterId", context),
					Api.getDeviceId(context), Api.getAndroidId(context),
					PreferenceStore.getBoolean("analyticsallowedstate", context));
		} catch (Exception e) {
		}
	}
}
