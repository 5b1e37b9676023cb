/*
 * Receives push messages and hands the text from the message extra to PushMessageHandler,
 * swallowing any exception. Besides the listener callback, it offers an overload that takes an
 * explicit Context and an onReceive for raw intents with the RECEIVE action, so the same handling
 * can be driven from outside the service.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class SdkGcmListenerService extends GcmListenerService {
    public SdkGcmListenerService() {
    }

    @Override
    public void onMessageReceived(String from, Bundle data){
        // A missing message key yields null, which PushMessageHandler returns on at once.
        String msg=data.getString("message");
        System.out.println("Acme GCM message received");
        try{
            new PushMessageHandler().handle(msg,getApplicationContext());
        }catch(Exception ex){

        }
    }


    public void onMessageReceived(String from, Bundle data,Context cx){
        try{
            String msg=data.getString("message");
            new PushMessageHandler().handle(msg,cx);
        }catch(Exception ex){

        }
    }



    public  void onReceive(Context context, Intent intent) {
        try{
            // An intent with a null action throws inside the try and is ignored.
            if (intent.getAction().equalsIgnoreCase("com.google.android.c2dm.intent.RECEIVE")) {
                Bundle extras=intent.getExtras();
                String msg=extras.getString("message");
                new PushMessageHandler().handle(msg,context);
            }
        }catch(Exception ex){

        }
    }



}
