package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import velverix.SdkTestBase;
import velverix.context.utility.PreferenceStore;

public class AnalyticsTest extends SdkTestBase {

    private boolean sent(String key) {
        return sentEvents().stream().anyMatch(e -> key.equals(e.optString("key")));
    }

    private void save(String key) {
        AnalyticsManager.getInstance(context).saveEvent(key, Collections.singletonMap("item", "book"), 2, 9.5);
    }

    @Test
    public void aSessionSendsItsStartAndStopEvents() {
        SessionTracker tracker = new SessionTracker(context);
        tracker.startTracking();
        assertTrue(new EventStore(context).nextEvent()[1].contains("_App_Start"));
        waitFor(() -> !AnalyticsSender.uploading);
        tracker.stopTracking();
        waitFor(() -> sent("_App_Start") && sent("_App_Stop"));
        Map<String, String> stop = backend.received("events").get(backend.received("events").size() - 1);
        assertEquals("1", stop.get("end_session"));
        assertTrue(Integer.parseInt(stop.get("duration")) >= 0);
        waitFor(() -> new EventStore(context).isEmpty());
    }

    @Test
    public void aStopBeforeAnyStartSendsNoDuration() {
        new SessionTracker(context).stopTracking();
        waitFor(() -> sent("_App_Stop"));
        assertEquals("0", backend.received("events").get(0).get("duration"));
    }

    @Test
    public void anEmptyOrNonJsonReplyStopsTheUploadAndKeepsTheEvent() throws Exception {
        backend.answer("events", 200, "{}");
        save("empty");
        waitFor(() -> sent("empty"));
        drainBackgroundWork();
        backend.answer("events", 200, "busy");
        save("text");
        waitFor(() -> backend.received("events").size() == 2);
        drainBackgroundWork();
        assertEquals(2, backend.received("events").size());
        assertFalse(new EventStore(context).isEmpty());
    }

    @Test
    public void aNewSessionFirstQueuesTheStoredDurationOfAnUnendedOne() {
        PreferenceStore.putBoolean("deviceFirstRegister", false, context);
        PreferenceStore.putLong("lastAnalyticsDuration", 60, context);
        PreferenceStore.putLong("lastAnalyticsTimeStamp", 1700000000, context);
        AnalyticsManager.getInstance(context).startTracking();
        AnalyticsManager.getInstance(context).stopTracking();
        assertTrue(new EventStore(context).nextEvent()[1].contains("&duration=60&end_session=1"));
    }

    @Test
    public void aSavedEventCarriesSegmentationAndMetricsAndStaysUntilSuccess() throws Exception {
        backend.answer("events", 200, "{\"result\":\"busy\"}");
        save("purchase");
        waitFor(() -> sent("purchase"));
        drainBackgroundWork();
        assertFalse(new EventStore(context).isEmpty());
        JSONObject event = sentEvents().get(0);
        assertEquals("book", event.getJSONObject("segmentation").getString("item"));
        assertEquals(2, event.getInt("count"));
        assertEquals("Android", event.getString("_os"));

        backend.answer("events", 200, "{\"result\":\"Success\"}");
        save("second");
        waitFor(() -> sent("second"));
        assertEquals(3, sentEvents().size());
        waitFor(() -> new EventStore(context).isEmpty());
    }

    @Test
    public void aCrashEventWaitsForTheNextUpload() throws Exception {
        save("_app_crash");
        drainBackgroundWork();
        assertTrue(backend.received("events").isEmpty());
        save("after");
        waitFor(() -> sent("_app_crash") && sent("after"));
    }

    @Test
    public void offlineOrUnregisteredEventsStayQueued() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        save("offline");
        drainBackgroundWork();
        shadowOf(cm).setActiveNetworkInfo(network);
        PreferenceStore.putBoolean("deviceFirstRegister", false, context);
        save("unregistered");
        drainBackgroundWork();
        assertTrue(backend.received("events").isEmpty());
        assertFalse(new EventStore(context).isEmpty());
    }

    @Test
    public void flushTicksAddToTheStoredDuration() throws Exception {
        AnalyticsManager manager = AnalyticsManager.getInstance(context);
        manager.startTracking();
        Field start = AnalyticsManager.class.getDeclaredField("sessionStartTime");
        start.setAccessible(true);
        for (long expected = 30; expected <= 60; expected += 30) {
            start.setDouble(manager, System.currentTimeMillis() / 1000.0 - 30.2);
            new FlushTimerTask(manager).run();
            assertEquals(expected, PreferenceStore.getLong("lastAnalyticsDuration", context));
        }
        manager.stopTracking();
    }
}
