/*
 * Timer callback that starts a fresh registration task for the same owner, because an AsyncTask
 * instance can be executed only once.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

class GcmRetryTask extends TimerTask {
    final GcmRegisterTask task;
    GcmRetryTask(GcmRegisterTask own){
        task=own;
    }


    public void run() {
        new GcmRegisterTask(task.owner).execute();
    }

}
