package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import velverix.context.utility.PreferenceStore;

/**
 * Stores the advertising id as the SDK's device id, or a random one when Play services fail.
 * Tasks run one after another, so one that finds an id already stored keeps it.
 */
class DeviceIdTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    DeviceIdTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String deviceId = PreferenceStore.getString("sdkDeviceId", context);
        // A stored id is kept, and Play services are not asked again.
        if(deviceId.length()<=0) {
            try {
                deviceId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                // Only a failure writes this flag. A success never sets it back to true.
                Api.isPlayServiceWorking = false;
            }
            // A null or empty advertising id also falls back to a random UUID.
            if(deviceId==null || deviceId.length()<=0) {
                deviceId = UUID.randomUUID().toString();
            }
            PreferenceStore.putString("sdkDeviceId", deviceId, context);
        }
        // Set on both paths, including when the id was already stored.
        Api.deviceIdVal = deviceId;
        return null;
    }
}
