package velverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.activitysdk.SdkConfig;
import velverix.backend.BackendStandIn;
import velverix.context.utility.PreferenceStore;

/**
 * The start: a host app's part, run under Robolectric as Android. It sets the app's meta-data keys,
 * starts the backend stand-in, starts the SDK, runs the Api service that Android was asked for,
 * prints what came back, and stops the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * Runs the whole flow once and prints each step. Nothing is asserted, so the output is the
     * result.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.velverix.analytics.appkey", "example-app-key");
        metaData.putString("com.velverix.analytics.apikey", "example-api-key");
        metaData.putString("com.velverix.analytics.appid", "example-app");
        // The meta-data must be in place before startContext, because ContextSdk reads these keys
        // through PackageManager with GET_META_DATA.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        BackendStandIn backend = BackendStandIn.start();
        try (GZIPOutputStream module = new GZIPOutputStream(new FileOutputStream(backend.mediaDir() + "/connector.gz"))) {
            module.write("connector module v7".getBytes("UTF-8"));
        }
        backend.answer("getLibVersion", 200, "{\"version\":\"7\",\"url\":\"https://media.example/connector.gz\"}");
        backend.answer("getRules", 200, "{\"result\":\"success\",\"rules\":[{\"ruleId\":\"r1\",\"app\":\"com.example.shop\",\"count\":2,\"type\":0,\"content\":{\"nh\":\"Sale today\"}}]}");

        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(true);
        config.setRuleEngineEventStateAllowed(true);
        config.setGcmSenderId("example-sender");
        System.out.println("startContext: config saved, analytics set up, the Api service asked for");
        Api.startContext(app, config);

        // Robolectric only records the service start request. The service is built below from that
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("Android was asked to start " + started.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        Api api = Robolectric.buildService(Api.class, started).create().startCommand(0, 1).get();

        // Setup goes on in background tasks and on the main looper, so the test polls until the
        // handlers exist and the backend has seen rules, events and device meta-data.
        waitUntil(() -> api.getAnalyticsHandler() != null && backend.received("getRules").size() > 0
                && backend.received("events").size() > 0 && backend.received("updateDeviceMetaData").size() > 0);
        System.out.println("device registered: " + Api.isDeviceRegistered(app) + ", device id " + Api.getDeviceId(app));
        System.out.println("handlers created: " + api.getContextManager().getClass().getSimpleName() + ", "
                + api.getPushManager().getClass().getSimpleName() + ", " + api.getRuleEngine().getClass().getSimpleName() + ", "
                + api.getCountHandler().getClass().getSimpleName() + ", " + api.getAnalyticsHandler().getClass().getSimpleName() + ", "
                + api.getDataManager().getClass().getSimpleName());
        System.out.println("push token stored: " + PreferenceStore.getString("lastGCMRegisterId", app));
        System.out.println("connector module version: " + PreferenceStore.getString("connectorLibVersion", app));
        System.out.println("rules stored: " + PreferenceStore.getString("rules", app));
        printBackend(backend);

        System.out.println("stopContext");
        Api.stopContext(app);
        // The stop is only seen as a second events request.
        waitUntil(() -> backend.received("events").size() > 1);
        System.out.println("backend received events: " + backend.received("events"));
    }

    private static void printBackend(BackendStandIn backend) {
        for (String endpoint : new String[] { "getLibVersion", "registerDevice", "updateAppMetaData", "updateDeviceMetaData", "getRules", "events" }) {
            System.out.println("backend received " + endpoint + ": " + backend.received(endpoint));
        }
    }

    /**
     * Polls for up to 15 s, idling the main looper each round so that AsyncTask results and posted
     * work run. A timeout returns without failing.
     */
    private static void waitUntil(java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle, for work posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
