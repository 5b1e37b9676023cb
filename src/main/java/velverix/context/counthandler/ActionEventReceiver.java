package velverix.context.counthandler;

import android.content.Context;
import android.content.Intent;

/**
 * Receives a click on one of a campaign notification's action buttons.
 */
public class ActionEventReceiver extends NotificationEventReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    // A missing ButtonId extra is recorded as "0".
    handle(context, intent, "_Notification_Action",
        String.valueOf(intent.getIntExtra("ButtonId", 0)));
  }
}
