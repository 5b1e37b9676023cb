package velverix.context.utility;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.URLDecoder;

class SdkUtils {

  /**
   * The reverse of AppUtils.encode. A payload that is not URL-encoded text comes back unchanged.
   */
  static String decodePayload(String payload, Context context) {
    try {
      // "+" becomes a space and "%xx" is decoded. A malformed "%" escape throws, and the payload
      // comes back unchanged.
      return URLDecoder.decode(payload, "UTF-8");
    } catch (Exception e) {

    }
    return payload;
  }

  static boolean hasPermission(Context context, String permission) {
    // This also passes when the process is serving another process's call and that caller holds
    // the permission.
    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
}
