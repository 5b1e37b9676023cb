package velverix.analytics.handler;

import android.content.Context;

/**
 * Api's analytics handler: a session runs from startTracking to stopTracking, and its start and
 * stop events carry it to the server.
 */
public class SessionTracker {
	private Context context = null;
	private boolean debugEnabled = false;

	public SessionTracker(Context context) {
		this.context = context;
	}

	public void setEnabled(boolean allowed) {
		debugEnabled = allowed;
	}

	public void startTracking() {
		AnalyticsManager manager = AnalyticsManager.getInstance(context);
		manager.startTracking();
		// The start event is saved after the session starts.
		manager.saveEvent("_App_Start", null, 1, 1);
	}

	public void stopTracking() {
		AnalyticsManager manager = AnalyticsManager.getInstance(context);
		// The stop event is saved before the session stops, so both events fall inside it.
		manager.saveEvent("_App_Stop", null, 1, 1);
		manager.stopTracking();
	}
}
