/*
 * On tap, reports a close, clears the static visibility flag that every closing listener resets,
 * and finishes the handler.
 */
package velverix.context.utility;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  CancelClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {
    handler.handleClose();
    UIEeventsHandler.isCmpgVisible = false;
    handler.finish();
  }
}
