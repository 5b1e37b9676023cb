/*
 * Reacts to pager movement for the handler's paged screen: any scrolling hides the soft keyboard
 * from the input field when there is more than one page, and the action button is shown only on
 * the last page.
 */
package velverix.context.utility;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

class PageChangeListener implements ViewPager.OnPageChangeListener {
  final UIEeventsHandler handler;

  PageChangeListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  public void onPageScrolled(int position, float positionOffset,
                             int positionOffsetPixels) {
    // Runs on every scroll callback; setting the input type to TYPE_NULL also stops the field from
    // bringing the keyboard back.
    if (handler.inputField != null && handler.pages.length() > 1) {
      handler.inputField.setInputType(InputType.TYPE_NULL);
      InputMethodManager imm = (InputMethodManager) handler.getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(handler.inputField.getWindowToken(), 0);
    }
  }

  public void onPageSelected(int position) {
    final int idOfActionButton = EventPoster.getResourceId(handler, "id",
        "actionButton");
    // E.g. with three pages, only position 2 shows the action button. getResourceId returns -1
    // when the id is missing from the layout, and the button is then left alone.
    if (position == handler.pages.length() - 1) {
      if (idOfActionButton != -1) {
        ((Button) handler.findViewById(idOfActionButton))
            .setVisibility(View.VISIBLE);
      }
    } else {
      if (idOfActionButton != -1) {
        ((Button) handler.findViewById(idOfActionButton))
            .setVisibility(View.GONE);
      }
    }
  }

  /**
   * No-op, required by the interface.
   */
  public void onPageScrollStateChanged(int state) {

  }
}
