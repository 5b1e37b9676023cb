/*
 * Routes the text of an incoming push message to one of three outcomes. Campaign and rule messages
 * start a rule fetch, a module update message starts a library version check, and any other text
 * is parsed as JSON so that the content of direct pushes can be posted through EventPoster.
 * Unrecognised types and malformed JSON are ignored.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import velverix.context.counthandler.CountHandler;
import velverix.context.utility.EventPoster;
import velverix.jni.connector.ConnectorManager;
import velverix.ruleengine.rules.RuleFetchTask;

public class PushMessageHandler {
    public void handle(String txt, Context context){
            if(txt==null || txt.isEmpty())return;
            String ruleAction="";
            String ruleId="";
            boolean ruleEvent=false;
            boolean moduleUpdate=false;
            String campaignUpdate ="#CAMPAIGNUPDATE";
            String atRiskPrefix="#ATRISK#";
            String funnelPrefix="#FUNNEL#";
            String updatePrefix = "#getallrules#update#";
            String deletePrefix = "#getallrules#delete#";
            String moduleUpdateMsg="#MODULEUPDATE";

            // The two whole-message commands match ignoring case, but the four prefixes match
            // case-sensitively and are checked in this order. The text after a prefix becomes the
            // rule id, so #getallrules#update#42 yields id 42 with action updated.
            if (txt.equalsIgnoreCase(campaignUpdate)){

                ruleId = "";
                ruleAction = "";
                ruleEvent =true;

            }else if(txt.startsWith(updatePrefix)){
                ruleId = txt.substring(updatePrefix.length());
                ruleAction ="updated";
                ruleEvent =true;
            }else if(txt.startsWith(deletePrefix)){
                ruleId = txt.substring(deletePrefix.length());
                ruleAction="deleted";
                ruleEvent = true;
            }else if(txt.startsWith(atRiskPrefix)){
                ruleId = txt.substring(atRiskPrefix.length());
                ruleAction="atrisk";
                ruleEvent = true;
            }else if(txt.startsWith(funnelPrefix)){
                ruleId = txt.substring(funnelPrefix.length());
                ruleAction="funnel";
                ruleEvent = true;
            } else if(txt.equalsIgnoreCase(moduleUpdateMsg)){
                moduleUpdate =true;
            }

            if(ruleEvent){
                    // Counts are reset before each rule fetch. Forced false marks the fetch as
                    // push-triggered, in contrast to the forced sync in GcmRegistration.
                    new CountHandler(context).reset();
                    Intent intn= new Intent();
                    intn.putExtra("RuleId",ruleId);
                    intn.putExtra("RuleAction",ruleAction);
                    intn.putExtra("Forced","false");
                    new RuleFetchTask(intn,context).execute();
            }else if(moduleUpdate){
                ConnectorManager.getInstance(context).forceLibVersionCheck();
            }else {
                try{
                    String type="";
                    // Any other text must be a JSON object with a pushtype field. A value of
                    // direct posts its content object as a string; other types, missing fields and
                    // non-JSON text are dropped by the catch.
                    JSONObject jObj=new JSONObject(txt);
                    type=jObj.getString("pushtype");
                    if(type.equalsIgnoreCase("direct")){
                        JSONObject content=jObj.getJSONObject("content");
                        new EventPoster().post(context, "", content.toString(), "", 0);
                    }
                }catch(Exception exc){

                }
            }
    }
}
