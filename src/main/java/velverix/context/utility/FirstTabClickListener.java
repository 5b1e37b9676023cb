/*
 * Handles a tap on the first rating button: the first button ends up selected, the rating becomes
 * 1 with its label, and buttons two to five are cleared to tag 0.
 */
package velverix.context.utility;

import android.view.View;
import android.widget.Button;

class FirstTabClickListener implements View.OnClickListener {

  final UIEeventsHandler handler;

  FirstTabClickListener(final UIEeventsHandler ownerRef) {
    handler = ownerRef;
  }

  @Override public void onClick(View v) {

    // Tags hold each button's selection state as an Integer, 1 selected and 0 not; this one is
    // read before any button is changed.
    final int clicked = (Integer) v.getTag();
    Button firstBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[0]);
    // The button is filled only when it was unselected, but the rating always becomes 1: a filled
    // button below the current rating lowers it.
    if (clicked == 0) {
      handler.updateRatingButton(false, firstBtn);
      firstBtn.setTag(new Integer(1));
    }
    handler.selectedRating = 1;
    handler.ratingTextView.setText(handler.ratingTexts[0]);

    Button sndBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[1]);
    // Clearing every higher button leaves only button one tagged 1; e.g. moving from a rating of 4
    // to 1 empties buttons two to five.
    handler.updateRatingButton(true, sndBtn);
    sndBtn.setTag(new Integer(0));

    Button thirdBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[2]);
    handler.updateRatingButton(true, thirdBtn);
    thirdBtn.setTag(new Integer(0));

    Button fourthBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[3]);
    handler.updateRatingButton(true, fourthBtn);
    fourthBtn.setTag(new Integer(0));

    Button fifthBtn = (Button) handler.findViewById(
        handler.ratingButtonIds[4]);
    handler.updateRatingButton(true, fifthBtn);
    fifthBtn.setTag(new Integer(0));
  }
}
