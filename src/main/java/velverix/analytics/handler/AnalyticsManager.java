/*
 * Keeps one shared instance that times app sessions and turns recorded events into URL-encoded
 * JSON for AnalyticsSender. init must run first, since it creates the EventStore and gives the
 * sender its identifiers. startTracking begins a session and schedules FlushTimerTask every 30
 * seconds, and stopTracking cancels the timer and ends the session. Elapsed time is kept in
 * fractional seconds, only whole seconds are reported, and the remainder carries over in
 * accumulatedSeconds.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

	/**
	 * Static so EventUploadTask can read it, and every getInstance or init call replaces it.
	 */
	public static Context context = null;

	private static AnalyticsManager instance;
	private final String sdkTag = "TSD";
	private static String lastUserId = "";
	private Timer timer = null;
	private EventStore store;

	private AnalyticsSender sender;
	private boolean sessionActive;
	/**
	 * The fraction of a second not yet reported, carried from one report to the next.
	 */
	private double accumulatedSeconds;
	/**
	 * Start of the span not yet reported; beginSession sets it and each tickDuration moves it
	 * forward.
	 */
	private double sessionStartTime;
	private int pendingDuration;
	
	
	/**
	 * The Context is stored on every call, even once the instance exists.
	 */
	public static AnalyticsManager getInstance(Context context) {
		try{
			AnalyticsManager.context = context;
			if (instance == null) {
				instance = new AnalyticsManager();
			}
		}catch(Exception e){}
		return instance;
	}

	private AnalyticsManager() {
		try{
			sender = new AnalyticsSender();
			sessionActive = false;
			accumulatedSeconds = 0;
			pendingDuration = 0;
		}catch(Exception e){}
	}

	public void init(Context context, String appKey, String appId,
			String apiKey, String appToken, String clientId, String deviceId, boolean enabled) {
		try {
			store = new EventStore(context);
			AnalyticsManager.context = context;
			sender.setEnabled(enabled);
			sender.setContext(context);
			sender.setAppToken(appToken);
			sender.setAppKey(appKey);
			sender.setAppId(appId);
			sender.setApiKey(apiKey);
			sender.setDeviceId(clientId);
			sender.setAndroidId(deviceId);
			sender.setStore(store);
		} catch (Exception e) {
		}
	}

	public void startTracking() {
		try {
			// Cancels any earlier timer so that repeated calls leave only one 30-second schedule.
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
			// Activate a timer to track the time spent on app.
			timer = new Timer();
			timer.schedule(new FlushTimerTask(this), 30000L,
					30000L);
		} catch (Exception e) {
		}
		// A separate try, so the session still begins if scheduling the timer fails.
		try {
			beginSession();
		} catch (Exception e) {
		}
	}

	public void stopTracking() {
		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		} catch (Exception e) {
		}
		try {
			endSession();
		} catch (Exception e) {
		}
	}

	/**
	 * START a new session
	 */
	private void beginSession() {
		try {
			sessionStartTime = (System.currentTimeMillis() / 1000.0);
			sender.sendBeginSession();
			sessionActive = true;
		} catch (Exception e) {
		}
	}

	/**
	 * END the current session
	 */
	private void endSession() {
		try {
			double now = (System.currentTimeMillis() / 1000.0);
			// Outside an active session (never begun, or already ended) there is no time to add.
			double duration = sessionActive ? now - sessionStartTime : 0;
			accumulatedSeconds += duration;
			int seconds = (int) accumulatedSeconds;
			sender.endSession(seconds);
			accumulatedSeconds -= seconds;
			sessionActive = false;
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing outside an active session.
	 */
	final void tickDuration() {
		if (!sessionActive) {
			return;
		}
		try {
			double now = (System.currentTimeMillis() / 1000.0);
			double duration = now - sessionStartTime;
			accumulatedSeconds += duration;
			sessionStartTime = now;
			// Example: 30.4 s elapsed plus 0.7 carried gives 31.1, so 31 is sent and 0.1 is kept.
			int seconds = (int) accumulatedSeconds;
			sender.sendSessionDuration(seconds);
			accumulatedSeconds -= seconds;

		} catch (Exception e) {
		}
	}

	public void setUserId(String uid) {
		try {
			// Forwards the id only when none is set yet or it differs from the last one, so
			// repeats are skipped.
			if (lastUserId.length() <= 0 || !uid.equals(lastUserId)) {
				lastUserId = uid;
				sender.setUserId(lastUserId);
			}
		} catch (Exception e) {
		}
	}

	public void recordEvent(Event event) {
		try {
			JSONArray events = new JSONArray();
			JSONObject obj = null;
			String eventStr = "";
			try {
				// The event object starts from the device metrics JSON, then is wrapped in a
				// one-element array and URL-encoded.
				obj = new JSONObject(DeviceInfoProvider.getMetrics(context, false));
				obj.put("key", event.key);
				obj.put("count", event.count);
				obj.put("sum", event.sum);
				obj.put("timestamp", event.timestamp);
				if (event.segmentation != null) {
					obj.put("segmentation", new JSONObject(event.segmentation));
				}

			} catch (JSONException e) {
			}
			events.put(obj);
			eventStr = events.toString();
			try {
				eventStr = URLEncoder.encode(eventStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			} catch (Exception e) {
			}
			System.out.println("Tracker event create pojo : " + event.key);
			// Keys match ignoring case: _App_Start goes out as a begin-session row and any other
			// key as a plain event.
			if (event.key.equalsIgnoreCase("_App_Stop")) {
				// Counts time since the last tick or since beginSession, because tickDuration
				// moves sessionStartTime, and none outside an active session. The fraction is
				// truncated.
				int duration = sessionActive ? (int) ((System.currentTimeMillis() / 1000.0) - sessionStartTime) : 0;
				sender.sendEndSession(eventStr, duration);
			} else if (event.key.equalsIgnoreCase("_App_Start")) {
				sender.sendStartEvents(eventStr);
			} else {
				sender.sendEvent(eventStr, event.key);
			}
		} catch (Exception e) {
		}
	}

	public void saveEvent(String eventName, Map<String, String> segmentation,
			int count, double sum) {
		try {
			System.out.println("Tracker event saving");
			Event event = new Event();
			event.key = eventName;
			event.count = count;
			event.sum = sum;
			event.segmentation = segmentation;
			// Whole epoch seconds through long division, unlike the fractional seconds used for
			// session timing.
			event.timestamp = (System.currentTimeMillis() / 1000);
			recordEvent(event);
		} catch (Exception e) {
		}
	}
}
