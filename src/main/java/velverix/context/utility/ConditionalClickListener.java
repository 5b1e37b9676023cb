/*
 * Closes the handler on tap, reporting an action when closeCountsAsAction is set and a close
 * otherwise, then clears the static visibility flag.
 */
package velverix.context.utility;

import android.view.View;

class ConditionalClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  ConditionalClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {
    if (handler.closeCountsAsAction) {
      handler.handleAction();
    } else {
      handler.handleClose();
    }
    UIEeventsHandler.isCmpgVisible = false;
    handler.finish();
  }
}
