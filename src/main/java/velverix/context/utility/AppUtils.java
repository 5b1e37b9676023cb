package velverix.context.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class AppUtils {
  public static boolean debugEnabled = false;

  public static void setDebugEnabled(boolean allowed) {
    AppUtils.debugEnabled = allowed;
  }

  public static boolean isNetworkAvailable(Context context) {
    try {
      ConnectivityManager cm =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      // Returns false without network info or on any failure, e.g. a SecurityException when the
      // network-state permission is missing.
      return info != null && info.isConnected();
    } catch (Exception e) {

    }
    return false;
  }

  /**
   * The keys of current that last lacks or holds with another value.
   */
  public static JSONObject diff(JSONObject last, JSONObject current) {
    JSONObject changed = new JSONObject();
    try {
      Iterator<String> keys = current.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object value = current.get(key);
        // Compares by string form, so 1 and "1" count as equal. Keys that only last has are not
        // reported.
        if (!last.has(key) || !String.valueOf(last.get(key)).equals(String.valueOf(value))) {
          changed.put(key, value);
        }
      }
    } catch (Exception e) {

    }
    return changed;
  }

  public static String encode(String value) {
    try {
      // "a b&c" becomes "a+b%26c".
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {

    }
    // On failure the input comes back unchanged.
    return value;
  }
}
