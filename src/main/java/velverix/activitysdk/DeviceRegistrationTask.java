package velverix.activitysdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import velverix.context.utility.PreferenceStore;
import velverix.http.HttpRequester;
import velverix.ruleengine.pushmanager.GcmRegistration;

/**
 * Registers the device with the backend once. Only a success reply is stored, so a failed
 * registration runs again on the next start.
 */
class DeviceRegistrationTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final Api api;

    DeviceRegistrationTask(Context context, Api api) {
        this.context = context;
        this.api = api;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpRequester requester = new HttpRequester(context);
            String resp = requester.fetchText("https://api.example/i/V1/registerDevice?", ContextSdk.getRequestParams(context), true);
            // Needs status 200 and a "result" of "success" in any case. Anything else, exceptions
            // included, returns false and leaves deviceFirstRegister unset.
            if(requester.getStatusCode()==200 && new JSONObject(resp).optString("result").equalsIgnoreCase("success")) {
                PreferenceStore.putBoolean("deviceFirstRegister", true, context);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        // Runs on the main thread. Meta-data is sent and handlers are created only after a
        // successful registration.
        if(registered) {
            GcmRegistration.sendAppMetaData(context);
            api.initHandlers();
        }
    }
}
