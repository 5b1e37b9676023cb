package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.SdkTestBase;
import velverix.context.utility.PreferenceStore;

public class ApiTest extends SdkTestBase {

    private SdkConfig config(boolean analytics, boolean rules, boolean debug, String senderId) {
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(analytics);
        config.setRuleEngineEventStateAllowed(rules);
        config.setDebuggingStateAllowed(debug);
        config.setGcmSenderId(senderId);
        return config;
    }

    @Test
    public void startContextRegistersTheDeviceOnceAndCreatesEveryHandler() throws Exception {
        PreferenceStore.putBoolean("deviceFirstRegister", false, context);
        Api.startContext(context, config(true, false, true, "sender-9"));

        SdkConfig saved = Api.getSdkConfigInfo(context);
        assertTrue(saved.getAnalyticsTrackingStateAllowed());
        assertFalse(saved.getRuleEngineEventAllowedState());
        assertTrue(saved.getDebuggingStateAllowed());
        assertEquals("sender-9", saved.getGcmSenderId());
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(Api.class.getName(), started.getComponent().getClassName());

        Api api = startService();
        assertTrue(Api.isDeviceRegistered(context));
        assertEquals(1, backend.received("registerDevice").size());
        assertEquals("key-1", backend.received("registerDevice").get(0).get("app_key"));
        assertNotNull(api.getContextManager());
        assertNotNull(api.getPushManager());
        assertNotNull(api.getRuleEngine());
        assertNotNull(api.getCountHandler());
        assertNotNull(api.getAnalyticsHandler());
        assertTrue(Api.DEBUG);
        waitFor(() -> backend.received("updateAppMetaData").size() == 1);

        setStatic("velverix.activitysdk.Api", "instance", null);
        startService();
        assertEquals(1, backend.received("registerDevice").size());
    }

    @Test
    public void aFailedRegistrationIsNotStoredAndStartsNoHandler() throws Exception {
        PreferenceStore.putBoolean("deviceFirstRegister", false, context);
        backend.answer("registerDevice", 200, "{\"result\":\"failure\"}");
        Api api = Robolectric.buildService(Api.class).create().startCommand(0, 1).get();
        waitFor(() -> backend.received("registerDevice").size() == 1);
        drainBackgroundWork();
        assertFalse(Api.isDeviceRegistered(context));
        assertNull(api.getRuleEngine());
    }

    private void forgetDeviceId() throws Exception {
        drainBackgroundWork();
        PreferenceStore.putString("sdkDeviceId", "", context);
        Api.deviceIdVal = "";
    }

    @Test
    public void stopContextClearsTheRunFlagAndShutsEveryHandlerDown() {
        Api.startContext(context, config(true, true, false, ""));
        Api api = startService();
        assertTrue(PreferenceStore.getBoolean("isDevRunActive", context));
        Api.stopContext(context);
        assertTrue(Api.isApiServiceStopped);
        assertFalse(PreferenceStore.getBoolean("isDevRunActive", context));
        assertFalse(new velverix.context.counthandler.CountHandler(context).isCounting());
        waitFor(() -> sentEvents().stream().anyMatch(e -> e.optString("key").equals("_App_Stop")));
    }

    @Test
    public void onDestroyShutsDownOnlyWhenIdle() {
        Api api = startService();
        PreferenceStore.putBoolean("isRulesActive", true, context);
        api.onDestroy();
        assertTrue(new velverix.context.counthandler.CountHandler(context).isCounting());
        PreferenceStore.putBoolean("isRulesActive", false, context);
        api.onDestroy();
        assertFalse(new velverix.context.counthandler.CountHandler(context).isCounting());
        assertTrue(Api.isApiServiceStopped);
    }

    @Test
    public void phoneRestartStartsTheServiceOnlyWhenMeantToRunAndNotRunning() {
        Application app = (Application) context;
        Api.handlePhoneRestartState(context);
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceStore.putBoolean("isDevRunActive", true, context);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context.getPackageName(), Api.class.getName());
        ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        Api.handlePhoneRestartState(context);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(am).setServices(Collections.emptyList());
        Api.handlePhoneRestartState(context);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void defaultInstallRefFillsOnlyEmptyValues() {
        Api.setDefaultInstallRef(context);
        assertEquals("self", ContextSdk.getCustomVariable("_ref", context));
        assertEquals("self", ContextSdk.getCustomVariable("_installer", context));

        ContextSdk.setCustomVariable("_ref", "campaign-4", context);
        ContextSdk.setCustomVariable("_installer", "", context);
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        Api.setDefaultInstallRef(context);
        assertEquals("campaign-4", ContextSdk.getCustomVariable("_ref", context));
        assertEquals("com.android.vending", ContextSdk.getCustomVariable("_installer", context));
    }

    @Test
    public void idsAreEmptyUntilTheTasksFillThem() throws Exception {
        forgetDeviceId();
        assertEquals("", Api.getDeviceId(context));
        assertFalse(Api.getIsLimitedTracking(context));
        waitFor(() -> Api.isLimitedTrackingFound && Api.deviceIdVal.length() > 0);
        String id = Api.getDeviceId(context);
        assertEquals(id, PreferenceStore.getString("sdkDeviceId", context));
        Api.deviceIdVal = "";
        assertEquals(id, Api.getDeviceId(context));
        assertTrue(Api.isPlayServiceWorking);
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "android-7");
        assertEquals("android-7", Api.getAndroidId(context));
        assertEquals("android-7", PreferenceStore.getString("sdkAndroidId", context));
    }

    @Test
    public void withoutPlayServicesTheDeviceIdIsRandom() throws Exception {
        forgetDeviceId();
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_MISSING);
        Api.getDeviceId(context);
        waitFor(() -> Api.deviceIdVal.length() > 0);
        assertFalse(Api.isPlayServiceWorking);
        assertEquals(36, Api.deviceIdVal.length());
    }
}
