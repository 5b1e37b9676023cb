/*
 * Builds and posts a custom notification from a JSON payload on an AsyncTask worker thread. The
 * payload fills a collapsed RemoteViews and, when it has expanded content or actions, a second
 * expanded view with up to three action buttons. Body taps and dismissals are sent as broadcasts
 * to NotificationEventReceiver, and button taps to ActionEventReceiver, each carrying the rule id
 * and link extras. The static counters EventPoster.requestCode and EventPoster.notificationId are
 * shared with the rest of the SDK and advanced here, so each PendingIntent and each posted
 * notification gets a fresh number.
 */
package velverix.context.utility;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.counthandler.ActionEventReceiver;
import velverix.context.counthandler.NotificationEventReceiver;

class NotificationBuilderTask extends AsyncTask<Void, Void, Void> {

  /**
   * Holds the decoded payload; it is parsed only in buildNotification, where a parse failure is
   * caught and every setting keeps its default.
   */
  private String payload = "";
  private String ruleId = "";
  /**
   * Both bitmaps come from the caller; this task never fetches the image URLs and only checks that
   * they are non-empty before attaching a bitmap.
   */
  private Bitmap imageBitmap = null;
  private Bitmap expandedBitmap = null;

  /**
   * Provides the Context used for system services, resource lookups and PendingIntents.
   */
  final EventPoster owner;

  public NotificationBuilderTask(final EventPoster ownerRef, final String payloadRef,
                                 final String ruleIdRef, final Bitmap imageBitmapRef,
                                 final Bitmap expandedBitmapRef) {
    owner = ownerRef;
    // Decoding happens in the constructor, on the thread that creates the task, before execute is
    // called.
    payload = SdkUtils.decodePayload(payloadRef, ownerRef.context);
    ruleId = ruleIdRef;
    imageBitmap = imageBitmapRef;
    expandedBitmap = expandedBitmapRef;
  }

  /**
   * Runs on the AsyncTask worker thread; all the work, posting included, happens here because no
   * result is handed back.
   */
  @Override protected Void doInBackground(Void... params) {
    buildNotification(owner.context);
    return null;
  }

  /**
   * Parses the payload, picks the layouts, fills both views, builds the notification and posts it;
   * each request code is incremented just before its PendingIntent is created.
   */
  private void buildNotification(Context con) {
    // Defaults used when a key is missing; if the payload is not valid JSON, notifTyp stays empty
    // and both sound and vibrate stay on.
    boolean playSound = true;
    boolean playVibrate = true;
    String notifTyp = "";
    String headerTitle = "";
    String headerSub = "";
    String imageUrl = "";
    String expTyp = "";
    String bottomSubTitle = "";
    String expandedImageUrl = "";
    String rFor = "";
    String extUrl = "";
    String extType = "";

    boolean isExpandViewVisible = false;
    RemoteViews notificationExpandedView = null;
    boolean isExpandViewButtonVisible = false;

    NotificationManager nm =
        (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(con);
    RemoteViews notificationSimpleView = new RemoteViews(con.getPackageName(),
        EventPoster
            .getResourceId(con, "layout", "appice_sdk_collapsedview"));

    /*
    Intent fired when the notification body is clicked
     */
    Intent intent = new Intent(con, NotificationEventReceiver.class);
    // The "For" extra lets the receiver tell a body click from the "DeleteHandle" broadcast sent
    // on dismiss.
    intent.putExtra("For", "ClickHandle");
    try {
      JSONObject jsonObject = new JSONObject(payload);

      try {
        playSound = jsonObject.getBoolean("sound");
      } catch (Exception ex) {

      }
      try {
        playVibrate = jsonObject.getBoolean("vibrate");
      } catch (Exception ex) {

      }
      // A missing simpleview key falls back to "default", which shows both the header text and the
      // header image.
      try {
        notifTyp = jsonObject.getString("simpleview");
      } catch (Exception ex) {
        notifTyp = "default";
      }
      try {
        headerTitle = jsonObject.getString("nh");
      } catch (Exception ex) {

      }
      try {
        headerSub = jsonObject.getString("nd");
      } catch (Exception ex) {

      }
      // A relative image path is prefixed with a fixed media host; values that already start with
      // "http" are kept as they are.
      try {
        imageUrl = jsonObject.getString("ni");
        if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.startsWith("http")) {
          imageUrl = "https://media.example" + imageUrl;
        }
      } catch (Exception ex) {

      }
      // A missing expandview key falls back to "textimage", which allows both the expanded image
      // and the bottom text.
      try {
        expTyp = jsonObject.getString("expandview");
      } catch (Exception ex) {
        expTyp = "textimage";
      }
      try {
        bottomSubTitle = jsonObject.getString("end");
      } catch (Exception ex) {

      }
      try {
        expandedImageUrl = jsonObject.getString("eni");
        if (expandedImageUrl != null
            && expandedImageUrl.length() > 0
            && !expandedImageUrl.startsWith("http")) {
          expandedImageUrl = "https://media.example" + expandedImageUrl;
        }
      } catch (Exception ex) {

      }
      // A non-empty eurl tags the body click as an external-URL open with RFor "exturl"; otherwise
      // RFor stays empty.
      try {
        extUrl = jsonObject.getString("eurl");
        if (extUrl != null && extUrl.length() > 0) {
          rFor = "exturl"; // Open External URL
        }
      } catch (Exception ex) {

      }
      try {
        extType = jsonObject.getString("et");
      } catch (Exception ex) {

      }

      intent.putExtra("RFor", rFor);

      // The full expanded layout is chosen when the expand type is non-empty and there is bottom
      // text or an expanded image URL; e.g. end="Sale" with no eni still selects it.
      if (expTyp != null && !expTyp.isEmpty()
          && ((bottomSubTitle != null && bottomSubTitle.length() > 0)
          || (expandedImageUrl != null && expandedImageUrl.length() > 0))) {
        isExpandViewVisible = true;
        notificationExpandedView = new RemoteViews(con.getPackageName(), EventPoster
            .getResourceId(con, "layout",
                "appice_sdk_expandedview"));
      } else {
        // With no expanded content, a non-empty actions array selects the button-only layout; with
        // neither, notificationExpandedView stays null and only the collapsed view is posted.
        try {
          JSONArray jsonArrayAction = jsonObject.getJSONArray("actions");
          if (jsonArrayAction != null && jsonArrayAction.length() > 0) {
            isExpandViewVisible = true;
            notificationExpandedView = new RemoteViews(con.getPackageName(), EventPoster
                .getResourceId(con, "layout",
                    "appice_sdk_expandedbview"));
          }
        } catch (Exception ex) {

        }
      }

      try {
        // The actions array is read again to fill the button slots; any non-empty array has
        // already made the expanded view visible in one of the branches above.
        JSONArray jsonArrayAction = jsonObject.getJSONArray("actions");
        if (jsonArrayAction != null && jsonArrayAction.length() > 0) {
          isExpandViewButtonVisible = true;
          for (int index = 0; index < jsonArrayAction.length(); index++) {
            JSONObject jsonObjectAction = jsonArrayAction.getJSONObject(index);
            String buttonId = "";
            String separatorId = "";
            // Actions 0, 1 and 2 map to button1 to button3, and a separator is shown before the
            // second and third buttons.
            if (index == 0) {
              buttonId = "button1";
              separatorId = "";
            } else if (index == 1) {
              buttonId = "button2";
              separatorId = "separator1";
            } else if (index == 2) {
              buttonId = "button3";
              separatorId = "separator2";
            }

            // Each action needs nh, eurl and et; a missing key throws, which ends the loop at that
            // action and leaves the earlier buttons configured.
            String txtTitle = jsonObjectAction.getString("nh");
            if (isExpandViewVisible) {
              notificationExpandedView
                  .setInt(EventPoster.getResourceId(con, "id", buttonId), "setVisibility",
                      View.VISIBLE);
              notificationExpandedView
                  .setCharSequence(EventPoster.getResourceId(con, "id", buttonId),
                      "setText", txtTitle);

              if (separatorId != null && separatorId.length() > 0) {
                notificationExpandedView
                    .setInt(EventPoster.getResourceId(con, "id", separatorId), "setVisibility",
                        View.VISIBLE);
              }
            }

            Intent buttonIntent = new Intent(con, ActionEventReceiver.class);
            buttonIntent.putExtra("For", "ClickHandle");

            String actionUrl = jsonObjectAction.getString("eurl");
            String actionType = jsonObjectAction.getString("et");
            if (actionUrl != null && actionUrl.length() > 0) {
              buttonIntent.putExtra("RFor", "exturl"); // Open External URL
            } else {
              buttonIntent.putExtra("RFor", "");
            }
            buttonIntent.putExtra("ExtUrl", actionUrl);
            buttonIntent.putExtra("RuleId", ruleId);
            buttonIntent.putExtra("ExtTy", actionType);
            // NotifId is notificationId + 1 because the counter is incremented just before notify;
            // e.g. a counter of 7 posts id 8, and the extras also carry 8.
            buttonIntent.putExtra("NotifId", EventPoster.notificationId + 1);

            // Button ids start at 2001, so the three slots report 2001, 2002 and 2003.
            buttonIntent.putExtra("ButtonId", 2000 + index + 1);
            buttonIntent.putExtra("ButtonTxt", txtTitle);
            // PendingIntents are matched by request code and intent, not by extras, so each one
            // gets its own code; e.g. starting at 10 with two actions, the buttons get 11 and 12,
            // the body 13 and the delete 14.
            EventPoster.requestCode = EventPoster.requestCode + 1;
            PendingIntent btnPendingIntent =
                PendingIntent.getBroadcast(con, EventPoster.requestCode, buttonIntent,
                    0);

            if (isExpandViewVisible) {
              notificationExpandedView
                  .setOnClickPendingIntent(EventPoster.getResourceId(con, "id", buttonId),
                      btnPendingIntent);
            }
          }
        }
      } catch (Exception ex) {

      }
    } catch (Exception ex) {

    }
    // The actionButtons container is shown only when at least one action was read.
    if (isExpandViewVisible) {
      if (isExpandViewButtonVisible) {
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "actionButtons"), "setVisibility",
                View.VISIBLE);
      } else {
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "actionButtons"), "setVisibility",
                View.GONE);
      }
    }

    /*
    attaching ClickHandle event to the notification click
     */
    intent.putExtra("ExtUrl", extUrl);
    // Extras for the body click come from the top-level eurl and et; RFor is added only once the
    // payload has parsed as JSON.
    intent.putExtra("RuleId", ruleId);
    intent.putExtra("ExtTy", extType);
    intent.putExtra("NotifId", EventPoster.notificationId + 1);
    EventPoster.requestCode = EventPoster.requestCode + 1;
    PendingIntent pIntent =
        PendingIntent.getBroadcast(con, EventPoster.requestCode, intent, 0);

    /*
    Add intent for DeleteHandle
     */
    Intent deletehandleIntent = new Intent(con, NotificationEventReceiver.class);
    // The delete broadcast carries only its handle type and the rule id.
    deletehandleIntent.putExtra("For", "DeleteHandle");
    deletehandleIntent.putExtra("RuleId", ruleId);
    EventPoster.requestCode = EventPoster.requestCode + 1;
    PendingIntent deletehandlePendingIntent =
        PendingIntent.getBroadcast(con, EventPoster.requestCode, deletehandleIntent,
            0);

    // The header bitmap is used only when ni is non-empty; otherwise the header falls back to the
    // app icon.
    Bitmap imageBit = null;
    if (imageUrl != null && !imageUrl.isEmpty()) {
      try {
        imageBit = imageBitmap;
      } catch (Exception ex) {

      }
    }

    /*
    Use the app's own icon as the small icon, falling back to its banner.
     */
    int imageResourceIconId = android.R.drawable.btn_default; // default icon resource
    // Searches the installed packages for this app's own entry to find its icon, which is used as
    // the small icon and as the header image fallback.
    PackageManager pm = con.getPackageManager();
    List<PackageInfo> packages = pm.getInstalledPackages(0); //Check All Packages
    String appPackage = con.getApplicationContext().getPackageName();
    for (PackageInfo packageInfo : packages) {
      if (appPackage != null && packageInfo.applicationInfo.packageName
          .equalsIgnoreCase(appPackage)) {
        // A non-zero app icon is preferred; the banner is tried only on API 20 and above, and
        // btn_default stays the icon if neither is found.
        if (packageInfo.applicationInfo.icon != 0) {
          imageResourceIconId = packageInfo.applicationInfo.icon;
        } else {
          // if app have AndroidTv banner
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
              ApplicationInfo applicationInfo =
                  pm.getApplicationInfo(appPackage,
                      PackageManager.GET_META_DATA);

              int bannerRef = applicationInfo.banner;
              if (bannerRef != 0) {
                imageResourceIconId = bannerRef;
              }
            } catch (Exception ex) {

            }
          }
        }
        // Stops once the app's own package has been handled.
        break;
      }
    }

    // Updating Background color & Text Color default for Header
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// New API
      // On Lollipop and above, the header has a white background with black text; older releases
      // get a transparent background with white text, applied to both views.
      notificationSimpleView
          .setInt(EventPoster.getResourceId(con, "id", "rootlayout"),
              "setBackgroundColor", Color.WHITE);
      notificationSimpleView
          .setInt(EventPoster.getResourceId(con, "id", "headerTitle"),
              "setTextColor", Color.BLACK);
      notificationSimpleView
          .setInt(EventPoster.getResourceId(con, "id", "headerSubTitle"),
              "setTextColor", Color.BLACK);

      // The expanded view is null when the payload had neither expanded content nor actions.
      if (notificationExpandedView != null) {
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "rootlayout"),
                "setBackgroundColor", Color.WHITE);
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "headerTitle"),
                "setTextColor", Color.BLACK);
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "headerSubTitle"),
                "setTextColor", Color.BLACK);
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "bottomSubTitle"),
                "setTextColor", Color.BLACK);
      }
    } else {// Old API
      notificationSimpleView
          .setInt(EventPoster.getResourceId(con, "id", "rootlayout"),
              "setBackgroundColor", Color.TRANSPARENT);
      notificationSimpleView
          .setInt(EventPoster.getResourceId(con, "id", "headerTitle"), "setTextColor",
              Color.WHITE);
      notificationSimpleView
          .setInt(EventPoster.getResourceId(con, "id", "headerSubTitle"), "setTextColor",
              Color.WHITE);

      if (notificationExpandedView != null) {
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "rootlayout"),
                "setBackgroundColor", Color.TRANSPARENT);
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "headerTitle"),
                "setTextColor", Color.WHITE);
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "headerSubTitle"),
                "setTextColor", Color.WHITE);
        notificationExpandedView
            .setInt(EventPoster.getResourceId(con, "id", "bottomSubTitle"),
                "setTextColor", Color.WHITE);
      }
    }

    // Showing Header
    if (notifTyp.equalsIgnoreCase("default") || notifTyp.equalsIgnoreCase("line")) {
      // Only "default" and "line" show the header text; any other value, including "image" and the
      // empty value left by an unparseable payload, blanks both header lines.
      notificationSimpleView
          .setTextViewText(EventPoster.getResourceId(con, "id", "headerTitle"), headerTitle);
      notificationSimpleView
          .setTextViewText(EventPoster.getResourceId(con, "id", "headerSubTitle"), headerSub);
      if (notificationExpandedView != null) {
        notificationExpandedView
            .setTextViewText(EventPoster.getResourceId(con, "id", "headerTitle"), headerTitle);
        notificationExpandedView
            .setTextViewText(EventPoster.getResourceId(con, "id", "headerSubTitle"), headerSub);
      }
    } else {
      notificationSimpleView
          .setTextViewText(EventPoster.getResourceId(con, "id", "headerTitle"), "");
      notificationSimpleView
          .setTextViewText(EventPoster.getResourceId(con, "id", "headerSubTitle"), "");
      if (notificationExpandedView != null) {
        notificationExpandedView
            .setTextViewText(EventPoster.getResourceId(con, "id", "headerTitle"), "");
        notificationExpandedView
            .setTextViewText(EventPoster.getResourceId(con, "id", "headerSubTitle"), "");
      }
    }

    // For "default" and "image" the header image shows the bitmap, otherwise the app icon
    // resource; every other type hides the image.
    if (notifTyp.equalsIgnoreCase("default") || notifTyp.equalsIgnoreCase("image")) {
      if (imageBit != null) {
        notificationSimpleView
            .setImageViewBitmap(EventPoster.getResourceId(con, "id", "headerImg"),
                imageBit);
        if (notificationExpandedView != null) {
          notificationExpandedView
              .setImageViewBitmap(
                  EventPoster.getResourceId(con, "id", "headerImg"),
                  imageBit);
        }
      } else if (imageResourceIconId != -1) {
        notificationSimpleView
            .setImageViewResource(EventPoster.getResourceId(con, "id", "headerImg"),
                imageResourceIconId);
        if (notificationExpandedView != null) {
          notificationExpandedView
              .setImageViewResource(
                  EventPoster.getResourceId(con, "id", "headerImg"),
                  imageResourceIconId);
        }
      } else {
        notificationSimpleView
            .setViewVisibility(
                EventPoster.getResourceId(con, "id", "headerImg"),
                View.GONE);
        if (notificationExpandedView != null) {
          notificationExpandedView
              .setViewVisibility(
                  EventPoster.getResourceId(con, "id", "headerImg"),
                  View.GONE);
        }
      }
    } else {
      notificationSimpleView
          .setViewVisibility(EventPoster.getResourceId(con, "id", "headerImg"),
              View.GONE);
      if (notificationExpandedView != null) {
        notificationExpandedView
            .setViewVisibility(EventPoster.getResourceId(con, "id", "headerImg"),
                View.GONE);
      }
    }

    // Expanded Notification
    if (isExpandViewVisible) {
      // Fills the expanded view's image and bottom text; anything not shown is hidden so the
      // layout collapses around it.
      boolean isShowExpandImage = false;
      boolean isShowBottomText = false;
      Bitmap expandImageBit = null;
      if (expandedImageUrl != null
          && !expandedImageUrl.isEmpty()
          && expandedImageUrl.length() > 0) {
        try {
          expandImageBit = expandedBitmap;
        } catch (Exception ex) {

        }
      }

      // The expanded image needs an image-capable type ("image" or "textimage") and a bitmap; a
      // URL without a bitmap hides it.
      if ((expTyp.equalsIgnoreCase("image") || expTyp.equalsIgnoreCase("textimage"))
          && expandImageBit != null) {
        isShowExpandImage = true;
        if (notificationExpandedView != null) {
          notificationExpandedView
              .setImageViewBitmap(EventPoster.getResourceId(con, "id", "expandedImg"),
                  expandImageBit);
        }
      }

      // The expanded image and textView1 are hidden together whenever no image is shown.
      if (!isShowExpandImage && notificationExpandedView != null) {
        notificationExpandedView
            .setViewVisibility(EventPoster.getResourceId(con, "id", "expandedImg"),
                View.GONE);
        notificationExpandedView
            .setViewVisibility(EventPoster.getResourceId(con, "id", "textView1"),
                View.GONE);
      }

      // Bottom text needs a text-capable type and at least one non-whitespace character; e.g. "
      // " is hidden.
      if ((expTyp.equalsIgnoreCase("text") || expTyp.equalsIgnoreCase("textimage"))
          && bottomSubTitle != null
          && bottomSubTitle.length() > 0
          && bottomSubTitle.trim().length() > 0) {
        isShowBottomText = true;
        if (notificationExpandedView != null) {
          notificationExpandedView
              .setTextViewText(EventPoster.getResourceId(con, "id", "bottomSubTitle"),
                  bottomSubTitle);
        }
      }

      // Hidden bottom text is also cleared so no stale value stays in the view.
      if (!isShowBottomText && notificationExpandedView != null) {
        notificationExpandedView
            .setViewVisibility(EventPoster.getResourceId(con, "id", "bottomSubTitle"),
                View.GONE);
        notificationExpandedView
            .setTextViewText(EventPoster.getResourceId(con, "id", "bottomSubTitle"), "");
      }

      // The divider is removed only when neither the image nor the bottom text is shown.
      if (!isShowBottomText && !isShowExpandImage && notificationExpandedView != null) {
        notificationExpandedView
            .setViewVisibility(EventPoster.getResourceId(con, "id", "dividerImg"),
                View.GONE);
      }
    }

    // Build the notification
    builder.setAutoCancel(true)
        .setSmallIcon(imageResourceIconId)
        .setContent(notificationSimpleView)
        .setContentIntent(pIntent)
        .setDeleteIntent(deletehandlePendingIntent); //Notification Dismiss

    // The sound, vibration and light defaults are set on the built Notification object rather than
    // through the builder.
    Notification notification = builder.build();

    boolean canVibrate = SdkUtils.hasPermission(con,
        Manifest.permission.VIBRATE);
    // Vibration needs both the payload flag and the VIBRATE permission. Lights are always on.
    if (playVibrate) {
      // If property allow
      if (canVibrate && playSound) {
        notification.defaults =
            Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND
                | Notification.DEFAULT_LIGHTS;
      } else if (playSound) {
        notification.defaults =
            Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
      } else if (canVibrate) {
        // E.g. sound off, vibrate on and the permission held gives vibration plus lights.
        notification.defaults =
            Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
      } else {
        notification.defaults = Notification.DEFAULT_LIGHTS;
      }
    } else {
      // If property not allow
      if (playSound) {
        notification.defaults =
            Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
      } else {
        notification.defaults = Notification.DEFAULT_LIGHTS;
      }
    }

    // The big view is attached only on API 16 and above; NoSuchFieldError is caught for runtimes
    // where bigContentView does not exist.
    try {
      // Only Min API 16 support
      if ((isExpandViewVisible || isExpandViewButtonVisible)
          && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
          && notificationExpandedView != null) {
        notification.bigContentView = notificationExpandedView;
      }
    } catch (NoSuchFieldError ex) {

    } catch (Exception ex) {

    }

    // Each post uses a new id, so earlier notifications are not replaced, and the id matches the
    // NotifId extras set above.
    EventPoster.notificationId = EventPoster.notificationId + 1;
    nm.notify(EventPoster.notificationId, notification);
  }
}
