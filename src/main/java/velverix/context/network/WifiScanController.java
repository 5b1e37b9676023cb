package velverix.context.network;

import android.content.Context;

/**
 * Nothing in the SDK reads a scan yet, so this keeps only its debug flag and whether it runs.
 */
public class WifiScanController {
    private Context context = null;
    private boolean debugEnabled = false;
    private boolean running = true;

    public WifiScanController(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean allowed) {
        this.debugEnabled = allowed;
    }

    /**
     * Only clears running. Nothing here sets it back.
     */
    public void stop() {
        this.running = false;
    }
}
