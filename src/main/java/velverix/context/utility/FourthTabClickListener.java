/*
 * Handles a tap on the fourth rating button: buttons one to three are filled and tagged 1, the
 * rating becomes 4 with the fourth label, and button five is cleared to tag 0.
 */
package velverix.context.utility;

import android.view.View;
import android.widget.Button;

class FourthTabClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  FourthTabClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {

    Button firstBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[0]);
    handler.updateRatingButton(false, firstBtn);
    firstBtn.setTag(new Integer(1));

    Button sndBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[1]);
    handler.updateRatingButton(false, sndBtn);
    sndBtn.setTag(new Integer(1));

    Button thirdBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[2]);
    handler.updateRatingButton(false, thirdBtn);
    thirdBtn.setTag(new Integer(1));

    // The tapped view's tag must be an Integer (0 unselected, 1 selected); it is read after the
    // three lower buttons have been set.
    final int clicked = (Integer) v.getTag();

    Button fourthBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[3]);
    // The button is filled only when it was unselected, but the rating always becomes 4: a filled
    // button below the current rating lowers it.
    if (clicked == 0) {
      handler.updateRatingButton(false, fourthBtn);
      fourthBtn.setTag(new Integer(1));
    }
    handler.selectedRating = 4;

    handler.ratingTextView.setText(handler.ratingTexts[3]);

    Button fifthBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[4]);
    // Emptying button five keeps the selected buttons matching the rating; e.g. going from 5 to 4
    // unfills only the last button.
    handler.updateRatingButton(true, fifthBtn);
    fifthBtn.setTag(new Integer(0));
  }
}
