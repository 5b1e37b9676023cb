package velverix.analytics.handler;

import java.util.TimerTask;

/**
 * Adds the time since the last tick to the session's stored duration.
 */
class FlushTimerTask extends TimerTask {
	final AnalyticsManager manager;

	FlushTimerTask(AnalyticsManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		// Runs on the Timer's thread, not the main thread.
		manager.tickDuration();
	}
}
