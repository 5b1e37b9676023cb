package velverix.context.manager;

import android.content.Context;

import org.json.JSONObject;

import velverix.context.utility.EventPoster;
import velverix.context.utility.PreferenceStore;

/**
 * Asks the user to rate an app on the campaign screen, once: an app is marked voted when the host
 * says so or when a rating is submitted.
 */
public class ContextManager {
    private Context context = null;
    private boolean debugEnabled = false;
    private boolean stopped = false;

    public ContextManager(Context context) {
        this.context = context;
    }

    public void setDebugEnabled(boolean allowed) {
        this.debugEnabled = allowed;
    }

    public void stop() {
        this.stopped = true;
    }

    public void startVoting(String appPackage) {
        // Votes are kept per package under "votedApp_" plus the package. Once one is set, or after
        // stop, nothing is shown.
        if(stopped || PreferenceStore.getBoolean("votedApp_" + appPackage, context)) {
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("nh", getText("velverix_vote_title"));
            payload.put("rating", true);
            payload.put("btn", getText("velverix_vote_submit"));
            payload.put("cancel", getText("velverix_vote_cancel"));
            // Type 1 opens the campaign screen. The rule id is empty because no rule sent this.
            new EventPoster().post(context, "", payload.toString(), appPackage, 1);
        } catch (Exception e) {

        }
    }

    public void onAlreadyVoted(String appPackage) {
        PreferenceStore.putBoolean("votedApp_" + appPackage, true, context);
    }

    private String getText(String name) {
        // A missing string resource gives id -1 and getString throws. startVoting catches this, so
        // nothing is shown.
        return context.getString(EventPoster.getResourceId(context, "string", name));
    }
}
