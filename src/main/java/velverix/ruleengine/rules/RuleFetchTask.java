package velverix.ruleengine.rules;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.AppUtils;
import velverix.context.utility.PreferenceStore;
import velverix.http.HttpRequester;

/**
 * Fetches this app's rules from the backend and stores them for RuleEngine; isRulesActive keeps
 * the service from going idle while there are rules.
 */
public class RuleFetchTask extends AsyncTask<Void, Void, Void> {
    private final Intent intent;
    private final Context context;

    public RuleFetchTask(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if(!Api.isDeviceRegistered(context)) {
            return null;
        }
        try {
            String query = ContextSdk.getRequestParams(context);
            query = query + "&RuleId=" + AppUtils.encode(intent.getStringExtra("RuleId"));
            query = query + "&RuleAction=" + intent.getStringExtra("RuleAction");
            query = query + "&Forced=" + intent.getStringExtra("Forced");
            HttpRequester requester = new HttpRequester(context);
            String resp = requester.fetchText("https://api.example/i/V1/getRules?", query, true);
            JSONObject reply = new JSONObject(resp);
            if(requester.getStatusCode()==200 && reply.optString("result").equalsIgnoreCase("success")) {
                JSONArray rules = reply.getJSONArray("rules");
                PreferenceStore.putString("rules", rules.toString(), context);
                PreferenceStore.putBoolean("isRulesActive", rules.length()>0, context);
            }
        } catch (Exception e) {

        }
        return null;
    }
}
