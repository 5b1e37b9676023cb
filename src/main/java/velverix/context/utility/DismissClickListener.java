/*
 * On tap, reports a close, resets the shared static visibility flag and finishes the handler, like
 * the other close listeners.
 */
package velverix.context.utility;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  DismissClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {
    handler.handleClose();
    UIEeventsHandler.isCmpgVisible = false;
    handler.finish();
  }
}
