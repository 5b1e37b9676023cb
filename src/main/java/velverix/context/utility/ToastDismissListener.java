/*
 * Shows the view's string tag as a long toast when it is non-empty, then records an action and a
 * toast action before closing the handler.
 */
package velverix.context.utility;

import android.view.View;
import android.widget.Toast;

class ToastDismissListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  ToastDismissListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {
    final String textData = (String) v.getTag();
    if (textData != null && textData.length() > 0) {
      Toast.makeText(handler.getApplicationContext(), textData, Toast.LENGTH_LONG).show();
    }

    // The action is recorded whether or not a toast was shown, and the flag is cleared before
    // finish.
    handler.handleAction();
    handler.handleToastAction();
    UIEeventsHandler.isCmpgVisible = false;
    handler.finish();
  }
}
