/*
 * Refreshes the push token on a background thread for a device that already has one stored. The
 * token is written back only when it differs from the stored one, ignoring case, and it is
 * subscribed to the app topic in either case.
 */
package velverix.ruleengine.pushmanager;

import android.os.AsyncTask;

class  TokenFetchTask extends  AsyncTask<Void, Void, Void> {
    final GcmRegistration owner;
     final String oldToken;
    TokenFetchTask(GcmRegistration own,String oldTok){
        owner=own;
        oldToken=oldTok;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchAndStore(params);
    }

    protected  Void fetchAndStore(Void... params ){
        try{
            String token= owner.fetchToken();
            // A failed fetch throws, so the stored id is kept and nothing is subscribed.
            if(!token.equalsIgnoreCase(oldToken)){
                owner.storeRegistration(owner.context,token);
            }
            // Subscribing runs even when the token is unchanged, so the topic subscription is
            // renewed on each refresh.
            owner.subscribeToTopic(token);
        } catch(Exception exc){

        }
        return null;
    }
}
