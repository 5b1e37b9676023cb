/*
 * Handles a tap on the third rating button: buttons one and two are filled, button three is
 * selected, the rating becomes 3 with its label, and buttons four and five are cleared.
 */
package velverix.context.utility;

import android.view.View;
import android.widget.Button;

class ThirdTabClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  ThirdTabClickListener(final UIEeventsHandler ownerRef) {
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

    // Selection state is read from the tag as an Integer, 0 unselected and 1 selected; a null tag
    // throws on unboxing.
    final int clicked = (Integer) v.getTag();

    Button thirdBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[2]);
    // The button is filled only when it was unselected, but the rating always becomes 3: a filled
    // button below the current rating lowers it.
    if (clicked == 0) {
      handler.updateRatingButton(false, thirdBtn);
      thirdBtn.setTag(new Integer(1));
    }
    handler.selectedRating = 3;
    handler.ratingTextView.setText(handler.ratingTexts[2]);

    Button fourthBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[3]);
    // Emptying buttons four and five leaves exactly the first three tagged 1; e.g. moving from 5
    // to 3 unfills the top two.
    handler.updateRatingButton(true, fourthBtn);
    fourthBtn.setTag(new Integer(0));

    Button fifthBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[4]);
    handler.updateRatingButton(true, fifthBtn);
    fifthBtn.setTag(new Integer(0));
  }
}
