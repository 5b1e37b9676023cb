/*
 * Timer callback that starts a rule sync once, without checking again whether a device id has
 * appeared.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

class RuleSyncTask extends TimerTask {
    final GcmRegistration owner;
    RuleSyncTask(GcmRegistration own){
        owner=own;
    }


    public void run() {
        owner.sendSyncIntent();
    }

}
