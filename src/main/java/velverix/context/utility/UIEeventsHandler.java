package velverix.context.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.handler.AnalyticsManager;
import velverix.context.manager.ContextManager;

/**
 * The campaign screen. It shows the views its payload names and hides the rest. Every way out
 * records its analytics event with the rule id.
 */
public class UIEeventsHandler extends Activity {
  /**
   * Static, so it is shared by every instance. Set true when a screen is created.
   */
  static boolean isCmpgVisible = false;

  /**
   * Set from the payload's "closeaction". False when that key is absent.
   */
  boolean closeCountsAsAction = false;
  /**
   * Index 0 holds velverix_rating1, that is rating 1.
   */
  int[] ratingButtonIds = new int[5];
  /**
   * 0 means no rating was chosen. Only a value above 0 counts as a vote in handleAction.
   */
  int selectedRating = 0;
  TextView ratingTextView;
  String[] ratingTexts = new String[5];
  // Null when the payload asks for no input.
  EditText inputField;
  JSONArray pages = new JSONArray();

  private String ruleId;
  private String appPackage;
  private boolean ratingShown;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isCmpgVisible = true;
    setContentView(EventPoster.getResourceId(this, "layout", "velverix_campaign"));
    ruleId = getIntent().getStringExtra("RuleId");
    appPackage = getIntent().getStringExtra("AppPackage");
    JSONObject json = new JSONObject();
    try {
      // A missing or unreadable payload leaves json empty, so every optional view is hidden.
      json = new JSONObject(SdkUtils.decodePayload(getIntent().getStringExtra("Payload"), this));
    } catch (Exception e) {

    }

    show(json, "nh", "title", null);
    show(json, "nd", "text", null);
    // Views whose key is missing are GONE, and only shown views get a listener.
    show(json, "skip", "skip", new SkipClickListener(this));
    show(json, "cancel", "cancel", new CancelClickListener(this));
    show(json, "dismiss", "dismiss", new DismissClickListener(this));
    show(json, "done", "done", new DoneClickListener(this));
    // Close is never hidden and always has a listener.
    view("close").setOnClickListener(new ConditionalClickListener(this));
    closeCountsAsAction = json.optBoolean("closeaction");

    ratingShown = json.optBoolean("rating");
    ratingTextView = (TextView) view("ratingText");
    View.OnClickListener[] tabs = {new FirstTabClickListener(this),
        new SecondTabClickListener(this), new ThirdTabClickListener(this),
        new FourthTabClickListener(this), new FifthTabClickListener(this)};
    // All five buttons are set up even when the rating is hidden. Tag 0 and the empty colour mark
    // each as unselected.
    for (int i = 0; i < 5; i++) {
      ratingButtonIds[i] = EventPoster.getResourceId(this, "id", "velverix_rating" + (i + 1));
      ratingTexts[i] = getString(EventPoster.getResourceId(this, "string",
          "velverix_rating" + (i + 1)));
      Button button = (Button) findViewById(ratingButtonIds[i]);
      button.setTag(0);
      button.setOnClickListener(tabs[i]);
      updateRatingButton(true, button);
    }
    if (!ratingShown) {
      view("rating").setVisibility(View.GONE);
      ratingTextView.setVisibility(View.GONE);
    }

    // The input field is shown only with a non-empty hint. Otherwise inputField stays null, which
    // handleAction checks.
    String hint = json.optString("input");
    if (hint.length() > 0) {
      inputField = (EditText) view("input");
      inputField.setHint(hint);
    } else {
      view("input").setVisibility(View.GONE);
    }

    // Without "eurl" or "toast" the action button just records the action and closes.
    Button actionButton =
        (Button) findViewById(EventPoster.getResourceId(this, "id", "actionButton"));
    if (json.optString("btn").length() > 0) {
      actionButton.setText(json.optString("btn"));
    }
    String url = json.optString("eurl");
    // "eurl" wins over "toast". The toast is used only when there is no url.
    if (url.length() == 0 && json.optString("toast").length() > 0) {
      actionButton.setTag(json.optString("toast"));
      actionButton.setOnClickListener(new ToastDismissListener(this));
    } else {
      actionButton.setTag(url);
      actionButton.setOnClickListener(new BrowserClickListener(this));
    }

    JSONArray pageArray = json.optJSONArray("pages");
    ViewPager pager = (ViewPager) view("pages");
    if (pageArray != null && pageArray.length() > 0) {
      // Kept in a field so the adapter reads the payload's array.
      pages = pageArray;
      pager.setAdapter(new PagerAdapter() {
        @Override public int getCount() {
          return pages.length();
        }

        @Override public boolean isViewFromObject(View view, Object object) {
          // Each page's view is also its key object.
          return view == object;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
          TextView page = new TextView(UIEeventsHandler.this);
          try {
            JSONObject item = pages.getJSONObject(position);
            page.setText(item.optString("nh") + "\n" + item.optString("nd"));
          } catch (Exception e) {

          }
          container.addView(page);
          return page;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
          container.removeView((View) object);
        }
      });
      PageChangeListener listener = new PageChangeListener(this);
      pager.setOnPageChangeListener(listener);
      // ViewPager does not report the first page, so page 0 is reported by hand.
      listener.onPageSelected(0);
    } else {
      pager.setVisibility(View.GONE);
    }
  }

  private View view(String name) {
    // view("title") looks up velverix_title. A missing id gives -1, and findViewById then finds no
    // view.
    return findViewById(EventPoster.getResourceId(this, "id", "velverix_" + name));
  }

  /**
   * Shows the payload's text for key in the view velverix_[name], or hides the view without it.
   */
  private void show(JSONObject json, String key, String name, View.OnClickListener listener) {
    TextView view = (TextView) view(name);
    String text = json.optString(key);
    if (text.length() > 0) {
      view.setText(text);
      view.setOnClickListener(listener);
    } else {
      view.setVisibility(View.GONE);
    }
  }

  void updateRatingButton(boolean clear, Button button) {
    button.setBackgroundColor(getResources().getColor(EventPoster.getResourceId(this, "color",
        clear ? "velverix_rating_empty" : "velverix_rating_filled")));
  }

  void openBrowser(String url) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  void handleAction() {
    Map<String, String> segmentation = new HashMap<String, String>();
    if (ratingShown) {
      segmentation.put("Rating", String.valueOf(selectedRating));
      // A submitted rating counts as the app's vote.
      if (selectedRating > 0) {
        try {
          new ContextManager(this).onAlreadyVoted(appPackage);
        } catch (Exception e) {

        }
      }
    }
    if (inputField != null) {
      segmentation.put("Input", inputField.getText().toString());
    }
    record("_Campaign_Action", segmentation);
  }

  void handleClose() {
    record("_Campaign_Close", new HashMap<String, String>());
  }

  void handleSkipAction() {
    record("_Campaign_Skip", new HashMap<String, String>());
  }

  void handleToastAction() {
    record("_Campaign_Toast", new HashMap<String, String>());
  }

  /**
   * Every event carries RuleId, which is null when the intent had none.
   */
  private void record(String name, Map<String, String> segmentation) {
    segmentation.put("RuleId", ruleId);
    AnalyticsManager.getInstance(this).saveEvent(name, segmentation, 1, 1);
  }
}
