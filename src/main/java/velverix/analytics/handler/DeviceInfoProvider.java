package velverix.analytics.handler;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.json.JSONObject;

import velverix.context.utility.AppUtils;

/**
 * A snapshot of the device and the app: model, OS version, screen resolution, locale and app
 * version.
 */
public class DeviceInfoProvider {

	/**
	 * The JSONObject itself, or its string form when asString, URL-encoded when encoded.
	 */
	public static Object getDeviceInfo(Context context, boolean asString, boolean encoded) {
		JSONObject info = new JSONObject();
		// A failure partway keeps the keys already put. For example, unreadable package info
		// leaves out only "_app_version".
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			info.put("_device", Build.MANUFACTURER + " " + Build.MODEL);
			info.put("_os", "Android");
			info.put("_os_version", Build.VERSION.RELEASE);
			// Width first, e.g. "1080x1920".
			info.put("_resolution", metrics.widthPixels + "x" + metrics.heightPixels);
			info.put("_locale", Locale.getDefault().toString());
			info.put("_app_version", context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (Exception e) {
		}
		if (!asString) {
			return info;
		}
		return encoded ? AppUtils.encode(info.toString()) : info.toString();
	}

	public static String getMetrics(Context context, boolean encoded) {
		// The cast holds because asString is true.
		return (String) getDeviceInfo(context, true, encoded);
	}
}
