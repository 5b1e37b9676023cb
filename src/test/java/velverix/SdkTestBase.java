package velverix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velverix.activitysdk.Api;
import velverix.analytics.handler.AnalyticsInit;
import velverix.backend.BackendStandIn;
import velverix.context.utility.PreferenceStore;

/**
 * The host app's part for every test: its meta-data keys, the SDK's process-wide state reset, the
 * backend stand-in, and analytics set up on a registered device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Context context;
    protected BackendStandIn backend;

    @Before
    public void setUpSdk() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.velverix.analytics.appkey", "key-1");
        metaData.putString("com.velverix.analytics.apikey", "api-1");
        metaData.putString("com.velverix.analytics.appid", "app-1");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

        setStatic("velverix.activitysdk.Api", "instance", null);
        setStatic("velverix.analytics.handler.AnalyticsManager", "instance", null);
        setStatic("velverix.analytics.handler.AnalyticsSender", "uploading", false);
        setStatic("velverix.ruleengine.pushmanager.GcmRegistration", "instance", null);
        setStatic("velverix.jni.connector.ConnectorManager", "instance", null);
        setStatic("velverix.context.counthandler.CountHandler", "counting", false);
        Api.deviceIdVal = "";
        Api.androidIdVal = "";
        Api.isPlayServiceWorking = true;
        Api.isLimitedTrackingFound = false;
        setStatic("velverix.ruleengine.pushmanager.GcmRegistration", "errorSent", false);
        GoogleApiAvailability.setAvailability(ConnectionResult.SUCCESS);

        backend = BackendStandIn.start();
        backend.reset();
        PreferenceStore.putBoolean("deviceFirstRegister", true, context);
        PreferenceStore.putBoolean("analyticsallowedstate", true, context);
        AnalyticsInit.init(context);
    }

    /** Lets the background work of a test end before the next test starts. */
    @After
    public void drainBackgroundWork() throws Exception {
        for (int round = 0; round < 3; round++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the Api service as Android would after startContext, until its handlers exist. */
    protected Api startService() {
        Api api = Robolectric.buildService(Api.class, new Intent(context, Api.class)).create().startCommand(0, 1).get();
        waitFor(() -> api.getDataManager() != null);
        return api;
    }

    protected static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, where AsyncTask results land, until cond holds; fails after 30 s. */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every event object that the backend's events endpoint received, oldest first. */
    protected List<JSONObject> sentEvents() {
        List<JSONObject> events = new ArrayList<>();
        for (Map<String, String> request : backend.received("events")) {
            try {
                JSONArray array = new JSONArray(request.get("events"));
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return events;
    }
}
