package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

import velverix.SdkTestBase;
import velverix.activitysdk.Api;
import velverix.context.counthandler.CountHandler;
import velverix.context.utility.PreferenceStore;

public class PushTest extends SdkTestBase {
    private static final String RULES = "{\"result\":\"success\",\"rules\":[{\"ruleId\":\"r1\",\"app\":\"com.example.shop\",\"content\":{}}]}";

    private void push(String message) {
        Intent intent = new Intent();
        intent.putExtra("from", "sender-1");
        intent.putExtra("message", message);
        // Delivers the message as if it were one push: flags 0, start id 1.
        Robolectric.buildService(SdkGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private int notifications() {
        return shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void registerStoresASubscribedTokenAndSendsDeviceMetaData() throws Exception {
        PreferenceStore.putString("gcmsenderid", "sender-1", context);
        GcmRegistration.getInstance(context).register(false);
        waitFor(() -> backend.received("updateDeviceMetaData").size() == 1);
        String token = PreferenceStore.getString("lastGCMRegisterId", context);
        // The stored token is tied to the sender id saved above.
        assertTrue(token.endsWith(":sender-1"));
        // Registration subscribes the token to the "/topics/app-1" topic.
        assertEquals(token, context.getSharedPreferences("gcm_pubsub", 0).getString("/topics/app-1", null));
        int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertEquals(version, PreferenceStore.getInt("lastGCMAppVersion", context));
    }

    @Test
    public void aStoredTokenOfThisVersionIsOnlyRefreshed() throws Exception {
        PreferenceStore.putString("lastGCMRegisterId", "old-token", context);
        PreferenceStore.putInt("lastGCMAppVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode, context);
        GcmRegistration.getInstance(context).register(false);
        // A stored token for the same app version is replaced, but no device metadata is sent.
        waitFor(() -> !PreferenceStore.getString("lastGCMRegisterId", context).equals("old-token"));
        drainBackgroundWork();
        assertTrue(backend.received("updateDeviceMetaData").isEmpty());
    }

    @Test
    public void aFailedTokenFetchKeepsTheStoredTokenAndSendsNoDeviceMetaData() throws Exception {
        android.content.Context failing = new android.content.ContextWrapper(context) {
            // Opening the "gcm_iid" preferences throws, which makes the token fetch fail.
            @Override
            public android.content.SharedPreferences getSharedPreferences(String name, int mode) {
                if (name.equals("gcm_iid")) {
                    throw new IllegalStateException("no network");
                }
                return super.getSharedPreferences(name, mode);
            }
        };
        PreferenceStore.putString("lastGCMRegisterId", "old-token", context);
        PreferenceStore.putInt("lastGCMAppVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode, context);
        GcmRegistration.getInstance(failing).register(false);
        drainBackgroundWork();
        assertEquals("old-token", PreferenceStore.getString("lastGCMRegisterId", context));
        // A failed fetch subscribes to nothing.
        assertTrue(context.getSharedPreferences("gcm_pubsub", 0).getAll().isEmpty());

        // A forced register after the failure still sends no metadata.
        GcmRegistration.getInstance(failing).register(true);
        drainBackgroundWork();
        assertTrue(backend.received("updateDeviceMetaData").isEmpty());
    }

    @Test
    public void missingPlayServicesAreReportedOnce() {
        GoogleApiAvailability.setAvailability(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        GcmRegistration.getInstance(context).register(false);
        // Two attempts while an update is required produce one error broadcast and no token.
        GcmRegistration.getInstance(context).register(true);
        long errors = shadowOf((Application) context).getBroadcastIntents().stream()
                .filter(i -> "com.velverix.ErrorEvent".equals(i.getAction()) && "UpdateRequired".equals(i.getStringExtra("EventVal"))).count();
        assertEquals(1, errors);
        assertEquals("", PreferenceStore.getString("lastGCMRegisterId", context));
    }

    @Test
    public void syncFetchesRulesAtOnceWithADeviceIdElseTwoSecondsLater() throws Exception {
        backend.answer("getRules", 200, RULES);
        // With a device id available, rules are fetched at once and marked Forced.
        Api.deviceIdVal = "device-1";
        GcmRegistration.getInstance(context).syncWhenDeviceReady();
        waitFor(() -> PreferenceStore.getBoolean("isRulesActive", context));
        assertEquals("r1", new org.json.JSONArray(PreferenceStore.getString("rules", context)).getJSONObject(0).getString("ruleId"));
        assertEquals("true", backend.received("getRules").get(0).get("Forced"));

        drainBackgroundWork();
        // Both the stored id and the Api id are cleared, so the fetch waits about two seconds. The
        // 1900 ms bound allows for timer slack.
        PreferenceStore.putString("sdkDeviceId", "", context);
        Api.deviceIdVal = "";
        long start = System.currentTimeMillis();
        GcmRegistration.getInstance(context).syncWhenDeviceReady();
        waitFor(() -> backend.received("getRules").size() == 2);
        assertTrue(System.currentTimeMillis() - start >= 1900);
    }

    @Test
    public void ruleMessagesResetTheCountsAndRefetchRules() {
        // "#CAMPAIGNUPDATE" names no rule, so RuleId and RuleAction are sent empty.
        String[][] cases = { { "#CAMPAIGNUPDATE", "", "" }, { "#getallrules#update#r1", "r1", "updated" },
                { "#getallrules#delete#r2", "r2", "deleted" }, { "#ATRISK#r3", "r3", "atrisk" }, { "#FUNNEL#r4", "r4", "funnel" } };
        CountHandler counts = new CountHandler(context);
        for (int i = 0; i < cases.length; i++) {
            // The count is raised once before each push. increment returning 1 afterwards shows
            // the push reset it.
            counts.increment("r1");
            push(cases[i][0]);
            final int fetched = i + 1;
            waitFor(() -> backend.received("getRules").size() == fetched);
            Map<String, String> query = backend.received("getRules").get(i);
            assertEquals(cases[i][1], query.get("RuleId"));
            assertEquals(cases[i][2], query.get("RuleAction"));
            assertEquals("false", query.get("Forced"));
            assertEquals(1, counts.increment("r1"));
        }
    }

    @Test
    public void moduleUpdateDownloadsOnlyANewVersion() throws Exception {
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(backend.mediaDir(), "m.gz")))) {
            gz.write("module 7".getBytes());
        }
        backend.answer("getLibVersion", 200, "{\"version\":\"7\",\"url\":\"https://media.example/m.gz\"}");
        push("#MODULEUPDATE");
        waitFor(() -> PreferenceStore.getString("connectorLibVersion", context).equals("7"));
        File module = new File(context.getFilesDir(), "connector_module");
        assertEquals("module 7", new String(Files.readAllBytes(module.toPath())));

        module.delete();
        // Lowercase is accepted. Version "7" is already stored, so the module is not downloaded
        // again.
        push("#moduleupdate");
        waitFor(() -> backend.received("getLibVersion").size() == 2);
        drainBackgroundWork();
        assertFalse(module.exists());
    }

    @Test
    public void aDirectPushPostsItsContentAndOtherTextDoesNothing() throws Exception {
        push("{\"pushtype\":\"direct\",\"content\":{\"nh\":\"Hello\"}}");
        waitFor(() -> notifications() == 1);
        // Text that is neither a command nor JSON posts nothing and fetches nothing.
        push("hello there");
        drainBackgroundWork();
        assertEquals(1, notifications());
        assertTrue(backend.received("getRules").isEmpty() && backend.received("getLibVersion").isEmpty());
    }
}
