package velverix.ruleengine.engine;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.counthandler.CountHandler;
import velverix.context.utility.EventPoster;
import velverix.context.utility.PreferenceStore;

/**
 * Fires the stored rules: each context change of an app counts for that app's rules, and a rule
 * whose count reaches its "count" posts its campaign.
 */
public class RuleEngine {
    private Context context = null;
    private boolean debugEnabled = false;
    private boolean stopped = false;

    public RuleEngine(Context context) {
        this.context = context;
    }

    public void setDebugEnabled(boolean allowed) {
        this.debugEnabled = allowed;
    }

    public void stop() {
        this.stopped = true;
    }

    public void onContextChange(String appPackage) {
        CountHandler countHandler = new CountHandler(context);
        if(stopped || !countHandler.isCounting() || !PreferenceStore.getBoolean("ruleallowedstate", context)) {
            return;
        }
        try {
            JSONArray rules = new JSONArray(PreferenceStore.getString("rules", context));
            for(int index = 0; index < rules.length(); index++) {
                JSONObject rule = rules.getJSONObject(index);
                if(!rule.optString("app").equals(appPackage)) {
                    continue;
                }
                String ruleId = rule.getString("ruleId");
                if(countHandler.increment(ruleId) == rule.optInt("count", 1)) {
                    new EventPoster().post(context, ruleId, rule.getJSONObject("content").toString(), appPackage, rule.optInt("type", 0));
                }
            }
        } catch (Exception e) {

        }
    }
}
