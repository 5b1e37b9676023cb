package velverix.context.counthandler;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import velverix.analytics.handler.AnalyticsManager;

/**
 * Receives a campaign notification's body click ("ClickHandle") and its dismissal
 * ("DeleteHandle").
 */
public class NotificationEventReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    handle(context, intent, "_Notification_Click", null);
  }

  /**
   * A click cancels the notification, is recorded under clickEvent (with the button id when one is
   * given) and opens the external URL, or else the app.
   */
  void handle(Context context, Intent intent, String clickEvent, String buttonId) {
    Map<String, String> segmentation = new HashMap<String, String>();
    // Put even when the extra is missing, as a null value.
    segmentation.put("RuleId", intent.getStringExtra("RuleId"));
    // A dismissal is recorded and returns early: nothing is cancelled, nothing is opened and no
    // button id is added.
    if ("DeleteHandle".equals(intent.getStringExtra("For"))) {
      AnalyticsManager.getInstance(context).saveEvent("_Notification_Dismiss", segmentation, 1, 1);
      return;
    }
    try {
      NotificationManager nm =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // A missing NotifId cancels id 0.
      nm.cancel(intent.getIntExtra("NotifId", 0));
    } catch (Exception e) {

    }
    if (buttonId != null) {
      segmentation.put("ButtonId", buttonId);
    }
    // Recorded before opening, so the event is saved even if the launch fails.
    AnalyticsManager.getInstance(context).saveEvent(clickEvent, segmentation, 1, 1);
    try {
      Intent open;
      // "exturl" in any case opens ExtUrl in a viewer. Anything else opens the app's launch
      // activity.
      if ("exturl".equalsIgnoreCase(intent.getStringExtra("RFor"))) {
        open = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("ExtUrl")));
      } else {
        open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      }
      // getLaunchIntentForPackage returns null for a package with no launcher activity. Then
      // nothing opens.
      if (open != null) {
        // Needed because a receiver's context is not an activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
      }
    } catch (Exception e) {

    }
  }
}
