/*
 * Records both a generic action and a skip action on tap, then clears the static visibility flag
 * and finishes the handler.
 */
package velverix.context.utility;

import android.view.View;

class SkipClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  SkipClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {
    handler.handleAction();
    handler.handleSkipAction();
    UIEeventsHandler.isCmpgVisible = false;
    handler.finish();
  }
}
