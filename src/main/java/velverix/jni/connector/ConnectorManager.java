package velverix.jni.connector;

import android.content.Context;

import velverix.activitysdk.ConnectorCallback;

/**
 * Keeps the connector module at the backend's version. The module is only fetched and stored:
 * no native code is loaded.
 */
public class ConnectorManager {
    private static ConnectorManager instance = null;

    Context context = null;

    private ConnectorManager(Context context) {
        this.context = context;
    }

    public static ConnectorManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectorManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Checks the module's version in the background, then hands on to the callback whatever the
     * check gave.
     */
    public static ConnectorManager getInstance(Context context, ConnectorCallback callback) {
        ConnectorManager manager = getInstance(context);
        new LibVersionCheckTask(manager, callback).execute();
        return manager;
    }

    public void forceLibVersionCheck() {
        new LibVersionCheckTask(this, null).execute();
    }
}
