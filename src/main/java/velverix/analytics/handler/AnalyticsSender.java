/*
 * Builds form-style query strings from the app and device identifiers, adds them as rows to the
 * EventStore and starts an EventUploadTask to post them. Session time not yet sent is kept in
 * PreferenceStore under lastAnalyticsDuration and lastAnalyticsTimeStamp, with -1 marking nothing
 * pending. sendSessionDuration adds to that total, while endSession and sendEndSession fold it
 * into the end-of-session duration and reset both keys to -1. The static uploading flag lets only
 * one upload task start until that task's onPostExecute clears it.
 */
package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.context.utility.PreferenceStore;

/**
 * Holds identifiers set by AnalyticsManager.init, which every query builder here reads.
 */
class AnalyticsSender {

	private Context context = null;
	private String appKey;
	private String userId;
	private String apiKey;
	private String appId;
	private String deviceId;
	private String androidId;
	private String appToken;
	private static String logTag = "ContextAnalytics";
	EventStore store;
	/**
	 * Set by startUploadTask and cleared by EventUploadTask.onPostExecute, and shared by all
	 * senders.
	 */
	static boolean uploading = false;
	/**
	 * Static, so the last setEnabled call holds for every sender.
	 */
	public static boolean enabled = false;

	private Thread worker = null;

	public AnalyticsSender() {
	}

	public void setEnabled(boolean allowed) {
		enabled = allowed;
	}

	public void setAppKey(String key) {
		this.appKey = key;
	}

	public void setApiKey(String key) {
		this.apiKey = key;
	}

	public void setAppId(String id) {
		this.appId = id;
	}

	public void setDeviceId(String id) {
		this.deviceId = id;
	}

	public void setAndroidId(String id) {
		this.androidId = id;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAppToken(String token) {
		this.appToken = token;
	}

	public void setUserId(String uid) {
		this.userId = uid;
	}

	public void setStore(EventStore store) {
		this.store = store;
	}

	/**
	 * A session is begun but if a session has already began, then it is ended
	 * and a new session is started again.
	 */
	public void sendBeginSession() {
		try {
			long lastDuration = PreferenceStore.getLong(
					"lastAnalyticsDuration", context);
			// A duration stored by an earlier run is closed with endSession(0) before the new
			// session begins.
			if (lastDuration != -1) {
				// seems like we have not sent the prev. session data, so lets
				// send it first!!.
				endSession(0);
			}

			String url = "app_key=" + this.appKey;
			url = url + "&app_id=" + this.appId;
			url = url + "&api_key=" + this.apiKey;
			url = url + "&device_id=" + this.deviceId;
			url = url + "&android_id=" + this.androidId;
			url = url + "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
			url = url + "&sdk_version=" + "SDK_v2.1.2";
			url = url + "&begin_session=1";
			url = url + "&childAppId=" + ContextSdk.getChildId(context);
			url = url + "&metrics=" + DeviceInfoProvider.getMetrics(context, true);
			startUploadTask();
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the reported seconds to the pending total in preferences, where an end-of-session row
	 * later picks them up.
	 */
	public void sendSessionDuration(int duration) {
		try {
			long timestamp = (long) (System.currentTimeMillis() / 1000.0);
			String url = "app_key=" + this.appKey;
			url = url + "&app_id=" + this.appId;
			url = url + "&api_key=" + this.apiKey;
			url = url + "&device_id=" + this.deviceId;
			url = url + "&android_id=" + this.androidId;
			url = url + "&timestamp=" + timestamp;
			url = url + "&session_duration=" + duration;
			url = url + "&childAppId=" + ContextSdk.getChildId(context);
			// Records when this duration was measured, so a later end-of-session row can carry
			// that time.
			PreferenceStore.putLong("lastAnalyticsTimeStamp", timestamp,
					context);
			long lastDuration = PreferenceStore.getLong(
					"lastAnalyticsDuration", context);
			// Example: 60 s already stored plus a 30 s tick stores 90.
			if (lastDuration != -1) {
				duration += lastDuration;
			}
			PreferenceStore.putLong("lastAnalyticsDuration", duration,
					context);
		} catch (Exception e) {
		}
	}

	/**
	 * Called with a nonzero duration by AnalyticsManager.endSession and with 0 by
	 * sendBeginSession.
	 */
	public void endSession(int duration) {
		try {
			int requestedDuration = duration;
			long timestamp = (long) (System.currentTimeMillis() / 1000.0);
			String eventStr = "";
			long lastDuration = PreferenceStore.getLong(
					"lastAnalyticsDuration", context);
			if (lastDuration != -1) {
				duration += lastDuration;
				timestamp = PreferenceStore.getLong(
						"lastAnalyticsTimeStamp", context);
				// Builds a one-element _App_Stop event in the same shape as
				// AnalyticsManager.recordEvent, timestamped now rather than with the stored time.
				JSONArray events = new JSONArray();
				JSONObject obj = null;
				try {
					obj = new JSONObject(DeviceInfoProvider.getMetrics(context, false));
					obj.put("key", "_App_Stop");
					obj.put("count", 1);
					obj.put("sum", 1);
					obj.put("timestamp", System.currentTimeMillis() / 1000);
				} catch (JSONException e) {
				}
				events.put(obj);
				eventStr = events.toString();
				try {
					eventStr = URLEncoder.encode(eventStr, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				} catch (Exception e) {
				}

				// Only a zero request, as sent from sendBeginSession, queues the stored session at
				// this point; sendEndSession adds the stored duration itself.
				if (requestedDuration == 0) {
					sendEndSession(eventStr, requestedDuration);
				}

			}
			// Resetting both keys to -1 keeps the same stored time from being counted into a later
			// session.
			PreferenceStore.putLong("lastAnalyticsTimeStamp", -1,
					context);
			PreferenceStore.putLong("lastAnalyticsDuration", -1,
					context);
			String url = "app_key=" + this.appKey;
			url = url + "&app_id=" + this.appId;
			url = url + "&api_key=" + this.apiKey;
			url = url + "&device_id=" + this.deviceId;
			url = url + "&android_id=" + this.androidId;
			url = url + "&timestamp=" + timestamp;
			url = url + "&end_session=1";
			url = url + "&duration=" + duration;
			url = url + "&childAppId=" + ContextSdk.getChildId(context);
			url = url + "&metrics=" + DeviceInfoProvider.getMetrics(context, true);
			url = url + "&events=" + eventStr;
			startUploadTask();
		} catch (Exception e) {
		}
	}

	public void sendStartEvents(String events) {
		try {
			String url = "app_key=" + this.appKey;
			url = url + "&app_id=" + this.appId;
			url = url + "&api_key=" + this.apiKey;
			url = url + "&device_id=" + this.deviceId;
			url = url + "&android_id=" + this.androidId;
			url = url + "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
			url = url + "&childAppId=" + ContextSdk.getChildId(context);
			url = url + "&begin_session=1";
			url = url + "&events=" + events;
			// Queued in the store first, so the row survives until an upload reports success.
			store.addEvent(url);
			startUploadTask();
		} catch (InternalError e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Example: with 90 s pending, a stored time T and 12 s passed in, the row carries duration 102
	 * and timestamp T; with nothing pending, the duration is used as it is, along with the current
	 * time.
	 */
	public void sendEndSession(String events, int duration) {
		try {
			long timestamp = (long) (System.currentTimeMillis() / 1000.0);
			String eventStr = "";
			long lastDuration = PreferenceStore.getLong(
					"lastAnalyticsDuration", context);
			if (lastDuration != -1) {
				duration += lastDuration;
				timestamp = PreferenceStore.getLong(
						"lastAnalyticsTimeStamp", context);
			}
			// Cleared before the row is queued, so the same pending time is not added twice.
			PreferenceStore.putLong("lastAnalyticsTimeStamp", -1,
					context);
			PreferenceStore.putLong("lastAnalyticsDuration", -1,
					context);
			
			String url = "app_key=" + this.appKey;
			url = url + "&app_id=" + this.appId;
			url = url + "&api_key=" + this.apiKey;
			url = url + "&device_id=" + this.deviceId;
			url = url + "&android_id=" + this.androidId;
			url = url + "&timestamp=" + timestamp;
			url = url + "&childAppId=" + ContextSdk.getChildId(context);
			url = url + "&duration=" + duration;
			url = url + "&end_session=1";
			url = url + "&events=" + events;
			store.addEvent(url);
			startUploadTask();
		} catch (InternalError e) {
		} catch (Exception e) {
		}
	}

	/**
	 * Event sending implementation.
	 */
	public void sendEvent(String events, String eventKey) {
		try {
			System.out.println("Tracker event sending : " + eventKey);
			String url = "app_key=" + this.appKey;
			url = url + "&app_id=" + this.appId;
			url = url + "&api_key=" + this.apiKey;
			url = url + "&device_id=" + this.deviceId;
			url = url + "&android_id=" + this.androidId;
			url = url + "&timestamp=" + (long) (System.currentTimeMillis() / 1000.0);
			url = url + "&childAppId=" + ContextSdk.getChildId(context);
			url = url + "&events=" + events;
			store.addEvent(url);
			// Crash events are stored without starting an upload and wait for the next
			// startUploadTask.
			if (!eventKey.equalsIgnoreCase("_app_crash")) {
				startUploadTask();
			} else {
				System.out.println("Tracker skip crash event sending");
			}
		} catch (InternalError e) {
		} catch (Exception e) {
		}
	}

	private void startUploadTask() {
		// While an upload runs, new rows only go into the store; the running task may still pick
		// them up, since it keeps reading until the store gives no query.
		if (uploading) {
			return;
		}
		uploading = true;
		new EventUploadTask(this).execute();
	}
}
