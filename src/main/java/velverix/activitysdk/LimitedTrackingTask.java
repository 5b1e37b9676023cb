package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads whether the user limits ad tracking; a failure leaves the cached values as they are.
 */
class LimitedTrackingTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    LimitedTrackingTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The found flag is set only after a successful read, so it tells whether
            // isLimitedTracking holds a real answer.
            Api.isLimitedTracking = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
            Api.isLimitedTrackingFound = true;
        } catch (Exception e) {

        }
        return null;
    }
}
