package velverix.context.counthandler;

import android.content.Context;

import org.json.JSONObject;

import velverix.context.utility.PreferenceStore;

/**
 * Counts, per rule, the context changes seen while counting is on. The counts are kept in
 * PreferenceStore and the on/off state is shared by every instance.
 */
public class CountHandler {
    private static boolean counting = false;
    /**
     * A static lock, so the read-modify-write of "ruleCounts" is serialized across instances and
     * threads.
     */
    private static final Object lock = new Object();

    private Context context = null;
    private boolean debugEnabled = false;

    public CountHandler(Context context) {
        this.context = context;
    }

    public void setDebugEnabled(boolean allowed) {
        this.debugEnabled = allowed;
    }

    public void start() {
        counting = true;
    }

    public void stop() {
        counting = false;
    }

    public boolean isCounting() {
        return counting;
    }

    public void reset() {
        synchronized (lock) {
            PreferenceStore.putString("ruleCounts", "{}", context);
        }
    }

    /**
     * Adds one to the rule's count and returns the new count.
     */
    public int increment(String ruleId) {
        // increment counts whether or not counting is on.
        synchronized (lock) {
            try {
                String stored = PreferenceStore.getString("ruleCounts", context);
                // A never-set value starts from {}. With {"r1":2} stored, increment("r1") stores
                // {"r1":3} and returns 3.
                JSONObject counts = new JSONObject(stored.length() > 0 ? stored : "{}");
                int count = counts.optInt(ruleId, 0) + 1;
                counts.put(ruleId, count);
                PreferenceStore.putString("ruleCounts", counts.toString(), context);
                return count;
            } catch (Exception e) {

            }
            // 0 means the count could not be read or written, e.g. when the stored text is not
            // JSON.
            return 0;
        }
    }
}
