package velverix.analytics.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The queue of requests waiting for upload, oldest first, kept in its own preferences file so it
 * survives a restart. The upload thread and the main thread share it through one lock.
 */
class EventStore {
	private static final Object lock = new Object();
	private final SharedPreferences prefs;

	EventStore(Context context) {
		prefs = context.getSharedPreferences("velverix_events", Context.MODE_PRIVATE);
	}

	void addEvent(String query) {
		synchronized (lock) {
			// Ids start at 1 and only grow, so a lower id is always older. Removed ids are never
			// reused.
			long id = prefs.getLong("nextId", 1);
			prefs.edit().putString(String.valueOf(id), query).putLong("nextId", id + 1).commit();
		}
	}

	/**
	 * The oldest entry as {id, query}; the query is null when the queue is empty.
	 */
	String[] nextEvent() {
		synchronized (lock) {
			long first = -1;
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				// Only queued entries are strings. The long "nextId" is skipped, so parseLong
				// never sees it.
				if (entry.getValue() instanceof String) {
					long id = Long.parseLong(entry.getKey());
					if (first == -1 || id < first) {
						first = id;
					}
				}
			}
			// On an empty queue first stays -1, "-1" holds nothing, and the query comes back null.
			String id = String.valueOf(first);
			return new String[] { id, prefs.getString(id, null) };
		}
	}

	void removeEvent(String id) {
		synchronized (lock) {
			prefs.edit().remove(id).commit();
		}
	}

	/**
	 * Scans the whole file on each call.
	 */
	boolean isEmpty() {
		return nextEvent()[1] == null;
	}
}
