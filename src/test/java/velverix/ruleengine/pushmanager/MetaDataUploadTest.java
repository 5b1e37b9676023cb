package velverix.ruleengine.pushmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import velverix.SdkTestBase;
import velverix.context.utility.PreferenceStore;

public class MetaDataUploadTest extends SdkTestBase {

    private JSONObject args(String endpoint, int index) throws Exception {
        return new JSONObject(backend.received(endpoint).get(index).get("args"));
    }

    @Test
    public void appMetaDataGoesWholeThenOnlyWhatChanged() throws Exception {
        GcmRegistration.sendAppMetaData(context);
        waitFor(() -> backend.received("updateAppMetaData").size() == 1);
        JSONObject snapshot = args("updateAppMetaData", 0);
        assertEquals(context.getPackageName(), snapshot.getString("pkg"));
        assertTrue(snapshot.has("_tz"));
        // The baseline is stored after the upload, so background work must finish before reading
        // it.
        drainBackgroundWork();
        assertEquals(snapshot.toString(), PreferenceStore.getString("lastAppMetaDataSaved", context));

        // With nothing changed, no second request is sent.
        GcmRegistration.sendAppMetaData(context);
        drainBackgroundWork();
        assertEquals(1, backend.received("updateAppMetaData").size());

        // A baseline that differs only in "pkg" makes the next upload carry just that key.
        PreferenceStore.putString("lastAppMetaDataSaved", new JSONObject(snapshot.toString()).put("pkg", "old.app").toString(), context);
        GcmRegistration.sendAppMetaData(context);
        waitFor(() -> backend.received("updateAppMetaData").size() == 2);
        assertEquals("{\"pkg\":\"" + context.getPackageName() + "\"}", args("updateAppMetaData", 1).toString());
    }

    @Test
    public void deviceMetaDataBaselineMovesOnlyOnSuccess() throws Exception {
        // Status 200 with a failure result counts as failure, so the baseline stays empty.
        backend.answer("updateDeviceMetaData", 200, "{\"result\":\"failure\"}");
        GcmRegistration.sendDeviceMetaData(context);
        waitFor(() -> backend.received("updateDeviceMetaData").size() == 1);
        drainBackgroundWork();
        assertEquals("", PreferenceStore.getString("lastDeviceMetaDataSaved", context));

        backend.answer("updateDeviceMetaData", 200, "{\"result\":\"success\"}");
        GcmRegistration.sendDeviceMetaData(context);
        waitFor(() -> backend.received("updateDeviceMetaData").size() == 2);
        JSONObject snapshot = args("updateDeviceMetaData", 1);
        assertEquals("Android", snapshot.getString("_os"));
        drainBackgroundWork();
        assertEquals(snapshot.toString(), PreferenceStore.getString("lastDeviceMetaDataSaved", context));
    }
}
