package velverix.jni.connector;

import android.os.AsyncTask;

import java.io.File;

import org.json.JSONObject;

import velverix.activitysdk.ConnectorCallback;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.PreferenceStore;
import velverix.http.HttpRequester;

/**
 * Asks the backend for the connector module's version; a new version's module is downloaded into
 * the app's files folder, and the version is stored only once that download succeeded.
 */
class LibVersionCheckTask extends AsyncTask<Void, Void, Void> {
    private final ConnectorManager owner;
    private final ConnectorCallback callback;

    LibVersionCheckTask(ConnectorManager owner, ConnectorCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpRequester requester = new HttpRequester(owner.context);
            String resp = requester.fetchText("https://api.example/i/V1/getLibVersion?", ContextSdk.getRequestParams(owner.context), true);
            JSONObject reply = new JSONObject(resp);
            String version = reply.getString("version");
            if (requester.getStatusCode() == 200 && !version.equals(PreferenceStore.getString("connectorLibVersion", owner.context))) {
                File module = new File(owner.context.getFilesDir(), "connector_module");
                if (requester.downloadGzipToFile(reply.getString("url"), module)) {
                    PreferenceStore.putString("connectorLibVersion", version, owner.context);
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (callback != null) {
            callback.onConnectorReady();
        }
    }
}
