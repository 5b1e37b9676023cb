/*
 * Handles a tap on the fifth rating button: the four lower buttons are always filled and tagged 1,
 * and the label always shows the fifth rating text.
 */
package velverix.context.utility;

import android.view.View;
import android.widget.Button;

class FifthTabClickListener implements View.OnClickListener {
  final UIEeventsHandler handler;

  FifthTabClickListener(final UIEeventsHandler ownerRef) {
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

    Button fourthBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[3]);
    handler.updateRatingButton(false, fourthBtn);
    fourthBtn.setTag(new Integer(1));

    // The tag must already hold an Integer, with 0 for an unselected button; a null tag throws on
    // unboxing.
    final int clicked = (Integer) v.getTag();

    Button fifthBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[4]);
    // Only an unselected fifth button (tag 0) is filled, tagged 1 and sets the rating to 5; with
    // tag 1 the rating keeps its earlier value while the label still changes.
    if (clicked == 0) {
      handler.updateRatingButton(false, fifthBtn);
      fifthBtn.setTag(new Integer(1));
      handler.selectedRating = 5;
    }
    handler.ratingTextView.setText(handler.ratingTexts[4]);
  }
}
