/*
 * Reports a close when tapped, then clears the static visibility flag and finishes the handler.
 */
package velverix.context.utility;

import android.view.View;

class DoneClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  DoneClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {
    handler.handleClose();
    UIEeventsHandler.isCmpgVisible = false;
    handler.finish();
  }
}
