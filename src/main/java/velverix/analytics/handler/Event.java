package velverix.analytics.handler;

import java.util.Map;

/**
 * One analytics event's fields, with no logic of its own.
 */
class Event {
	String key;
	int count;
	double sum;
	long timestamp;
	Map<String, String> segmentation;
}
