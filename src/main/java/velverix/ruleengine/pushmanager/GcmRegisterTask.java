/*
 * Fetches a push token on a background thread and, when the token is non-empty, subscribes it to
 * the app topic and stores it. Back on the UI thread, the result text decides between scheduling a
 * retry and uploading device metadata.
 */
package velverix.ruleengine.pushmanager;

import android.os.AsyncTask;

import java.util.Timer;

class GcmRegisterTask
        extends AsyncTask<String, Integer, String> {
    final GcmRegistration owner;
    GcmRegisterTask(GcmRegistration own){
        owner=own;
    }

    // automatically done on worker thread (separate from UI thread)
    @Override
    protected String doInBackground(String... params) {
        String result = "";


        try {
            String token= owner.fetchToken();
            result="Device registered, registration ID=" + token;
            if(token!=null && (!token.isEmpty())){
                owner.subscribeToTopic(token);
                owner.storeRegistration(owner.context,token);
            }
        } catch (Exception xcp) {
            result = "gcm Error :" + xcp.getMessage();
        }

        return result;
    }

    protected void handleResult(String result){
        // Only results built in the catch block contain Error :, so any thrown failure schedules
        // one new register attempt after 5 * 60 * 1000 ms, which is five minutes, on a new Timer
        // thread.
        if(result.contains("Error :")){
            Timer timer = new Timer();
            timer.schedule(new GcmRetryTask(this), 5 * 60 * 1000);
        }else{
            GcmRegistration.sendDeviceMetaData(owner.context);
        }
    }


    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

}
