package velverix.activitysdk;

/**
 * Continues the service's setup once ConnectorManager is ready.
 */
public class ConnectorCallback {
    private final Api api;

    public ConnectorCallback(Api api) {
        this.api = api;
    }

    /**
     * Runs the rest of Api's setup, which waits for the connector.
     */
    public void onConnectorReady() {
        api.startOrRegister();
    }
}
