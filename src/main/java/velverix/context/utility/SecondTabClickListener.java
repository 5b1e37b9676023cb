/*
 * Handles a tap on the second rating button: button one is filled, button two is selected, the
 * rating becomes 2 with its label, and buttons three to five are cleared.
 */
package velverix.context.utility;

import android.view.View;
import android.widget.Button;

class SecondTabClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  SecondTabClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {

    Button firstBtn = (Button) handler
        .findViewById(handler.ratingButtonIds[0]);
    handler.updateRatingButton(false, firstBtn);
    firstBtn.setTag(new Integer(1));

    // The tag is read as an Integer (0 unselected, 1 selected) after button one has been set; a
    // non-Integer tag throws.
    final int clicked = (Integer) v.getTag();
    Button sndBtn = (Button) handler
        .findViewById(handler.ratingButtonIds[1]);

    // The button is filled only when it was unselected, but the rating always becomes 2: a filled
    // button below the current rating lowers it.
    if (clicked == 0) {
      handler.updateRatingButton(false, sndBtn);
      sndBtn.setTag(new Integer(1));
    }
    handler.selectedRating = 2;
    handler.ratingTextView.setText(handler.ratingTexts[1]);

    Button thirdBtn = (Button) handler
        .findViewById(handler.ratingButtonIds[2]);
    // Clearing buttons three to five leaves only the first two tagged 1; e.g. going from 5 to 2
    // empties three buttons.
    handler.updateRatingButton(true, thirdBtn);
    thirdBtn.setTag(new Integer(0));

    Button fourthBtn = (Button) handler
        .findViewById(handler.ratingButtonIds[3]);
    handler.updateRatingButton(true, fourthBtn);
    fourthBtn.setTag(new Integer(0));

    Button fifthBtn = (Button) handler
        .findViewById(handler.ratingButtonIds[4]);
    handler.updateRatingButton(true, fifthBtn);
    fifthBtn.setTag(new Integer(0));
  }
}
