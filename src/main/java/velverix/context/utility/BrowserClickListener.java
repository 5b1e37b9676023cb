/*
 * Opens the view's string tag in a browser when it is non-empty, then records an action and closes
 * the handler.
 */
package velverix.context.utility;

import android.view.View;

class BrowserClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  BrowserClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {
    final String url = (String) v.getTag();
    if (url != null && url.length() > 0) {

      // Browser failures are swallowed, so the closing steps below still run.
      try {
        handler.openBrowser(url);
      } catch (Exception ex) {

      }
    }
    handler.handleAction();
    UIEeventsHandler.isCmpgVisible = false;
    handler.finish();
  }
}
