package velverix.context.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;

import org.json.JSONObject;

import velverix.http.HttpRequester;

/**
 * Shows a campaign payload: type 1 as the campaign screen, any other type as a notification.
 */
public class EventPoster {
  public static int notificationId = 0;
  public static int requestCode = 0;

  Context context;

  /**
   * Resources are looked up by name in the app's package, since the SDK's resources merge into it.
   */
  public static int getResourceId(Context context, String type, String name) {
    int id = context.getResources().getIdentifier(name, type, context.getPackageName());
    // getIdentifier returns 0 when no resource has that name. Callers get -1 instead.
    return id == 0 ? -1 : id;
  }

  public void post(Context context, final String ruleId, final String payload, String appPackage,
                   int type) {
    // Kept so the background task's loadImage uses it. A second post on the same instance replaces
    // it.
    this.context = context;
    // The screen gets the payload as it came and decodes it itself.
    if (type == 1) {
      Intent intent = new Intent(context, UIEeventsHandler.class);
      // Needed because the context may not be an activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("Payload", payload);
      intent.putExtra("RuleId", ruleId);
      intent.putExtra("AppPackage", appPackage);
      context.startActivity(intent);
      return;
    }
    // Images load off the main thread. The notification is built in onPostExecute.
    new AsyncTask<Void, Void, Bitmap[]>() {
      @Override protected Bitmap[] doInBackground(Void... params) {
        JSONObject json = new JSONObject();
        try {
          // A payload that is not JSON leaves json empty, so both images are null and the
          // notification is still built.
          json = new JSONObject(SdkUtils.decodePayload(payload, EventPoster.this.context));
        } catch (Exception e) {

        }
        // A missing key reads as "", which loadImage turns into a null image.
        return new Bitmap[] {loadImage(json.optString("ni")), loadImage(json.optString("eni"))};
      }

      @Override protected void onPostExecute(Bitmap[] images) {
        new NotificationBuilderTask(EventPoster.this, payload, ruleId, images[0], images[1])
            .execute();
      }
    }.execute();
  }

  private Bitmap loadImage(String url) {
    if (url.length() == 0) {
      return null;
    }
    // Relative paths are joined to the media base as NotificationBuilderTask joins them.
    if (!url.startsWith("http")) {
      url = "https://media.example" + url;
    }
    InputStream is = null;
    Bitmap bmp = null;
    try {
      is = new HttpRequester(context).openStream(url);
      bmp = BitmapFactory.decodeStream(is);
    } catch (Exception e) {

    }
    // Closed whether or not decoding worked. is is null when openStream failed.
    StreamUtils.closeQuietly(is);
    return bmp;
  }
}
