/*
 * Holds the process-wide push registration state and drives token registration, topic subscription
 * and the triggers for rule sync and metadata uploads. register first checks Google Play services.
 * It then starts a full registration task when no token is stored for the current app version or
 * when forcing is requested; otherwise it starts a refresh task that checks the stored token.
 * Those tasks call back into fetchToken, subscribeToTopic and storeRegistration, which read and
 * write PreferenceStore through the context last passed to getInstance. syncWhenDeviceReady starts
 * a forced rule fetch at once when a device id exists, and otherwise once after a two-second
 * delay.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.Timer;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.PreferenceStore;
import velverix.ruleengine.rules.RuleFetchTask;

public class GcmRegistration {
    Context context = null;
    /**
     * Static, so at most one Play services error broadcast is sent per process, however many times
     * register is called.
     */
    public static boolean errorSent=false;
    public static String defaultSenderId="YOUR_GCM_SENDER_ID";
    public static boolean debugEnabled=false;

    private GcmRegistration() {
    }

    private static GcmRegistration instance = null;



    /**
     * Creates the single instance on first use and replaces its context on every call, so later
     * work uses the context from the most recent getInstance.
     */
    public static GcmRegistration getInstance(Context cx) {
        if (instance == null) {
            instance = new GcmRegistration();
        }
        instance.context = cx;
        return instance;
    }

    public void setDebugEnabled(boolean allowed){
        debugEnabled=allowed;
    }

    @SuppressWarnings("unchecked")
    public void register(boolean forceRegister) {
       if(!isPlayServicesAvailable()){
           return;
       }
        String regid=getStoredRegistrationId(context);
        // An empty stored id means either that none was saved or that the app version has changed
        // since it was saved.
        if(regid.isEmpty() || forceRegister){
            new GcmRegisterTask(this).execute();
        }else{
            new TokenFetchTask(this,regid).execute();
        }
    }


    public static void sendAppMetaData(final Context cx) {
        if(Api.isDeviceRegistered(cx)){
            new AppMetaDataUploadTask().execute(cx);
        }
    }

    public static void sendDeviceMetaData(final Context cx) {
        if(Api.isDeviceRegistered(cx)){
            new DeviceMetaDataUploadTask().execute(cx);
        }
    }


    public void syncWhenDeviceReady(){
        String deviceId=Api.getDeviceId(context);
        // A missing id schedules one RuleSyncTask, which calls sendSyncIntent directly without
        // checking again, so there is a single two-second wait.
        if (deviceId==null || deviceId.length()<=0){
            // device not registered yet, retry shortly
            Timer timer = new Timer();
            timer.schedule(new RuleSyncTask(this), 2000);
        }else{
            sendSyncIntent();
        }
    }

    final void sendSyncIntent(){
        try {
            Intent intn = new Intent();
            // Empty rule id and action with Forced true set this sync apart from push-triggered
            // fetches, which pass Forced false.
            intn.putExtra("RuleId", "");
            intn.putExtra("RuleAction", "");
            intn.putExtra("Forced", "true");
            new RuleFetchTask(intn,context).execute();
        }catch (Exception exp){

        }
    }

    public void onTokenRefresh() {
    }

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode=availability.isGooglePlayServicesAvailable(context);
        // Only the four user-resolvable codes listed below produce a broadcast; any other failure
        // code returns false with no report.
        if (resultCode!= ConnectionResult.SUCCESS) {

            if (availability.isUserResolvableError(resultCode)) {
                boolean reportError = false;
                String bodyTxt = "";
                if (resultCode == ConnectionResult.SERVICE_MISSING) {
                    reportError = true;
                    bodyTxt = "InstallRequired";

                } else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    reportError = true;
                    bodyTxt = "UpdateRequired";
                } else if (resultCode == ConnectionResult.SERVICE_DISABLED) {
                    reportError = true;
                    bodyTxt = "EnableRequired";
                } else if (resultCode == ConnectionResult.SERVICE_INVALID) {
                    reportError = true;
                    bodyTxt = "ReInstallRequired";
                }
                if(reportError){
                    if(errorSent){
                        return false;
                    }
                    errorSent=true;
                    Intent intn=new Intent();
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that are in the stopped
                    // state receive this error broadcast.
                    intn.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intn.setAction("com.velverix.ErrorEvent");
                    intn.putExtra("EventType","PlayService");
                    intn.putExtra("EventVal",bodyTxt);
                    context.sendBroadcast(intn);
                }
            } else {
                return false;
            }
            return false;
        }
        return true;
    }


    /**
     * Returns 0 when the package cannot be found, which matches a stored version only if 0 was
     * stored too.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }


    /**
     * Discards the stored token when the app version differs from the one saved with it. For
     * example, a token saved at version 12 is ignored after an update to version 13, which forces
     * a new registration.
     */
    private String getStoredRegistrationId(Context cx) {
        String regId = PreferenceStore.getString("lastGCMRegisterId", context);
        if (regId.isEmpty()) {
            return "";
        }
        int registeredVersion = PreferenceStore.getInt("lastGCMAppVersion",
                context);
        int currentVersion = getAppVersion(cx);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return regId;
    }


    /**
     * Falls back to defaultSenderId when no sender id is stored. Throws on any failure, so the
     * register task schedules a retry and a refresh keeps the stored token.
     */
    final String fetchToken() throws Exception {
        String senderId=PreferenceStore.getString("gcmsenderid", context);
        if(senderId==null || senderId.length()<=0){
            senderId=defaultSenderId;
        }
        return InstanceID.getInstance(context).getToken(senderId,
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
    }

    /**
     * Subscribes the token to /topics/ followed by the app id from ContextSdk. Failures are
     * swallowed, so a failed subscription does not stop the register task from storing the token.
     */
    void subscribeToTopic(String regId){
        try{
            GcmPubSub subscription = GcmPubSub.getInstance(context);
            ContextSdk sdk= new ContextSdk(context);
            String appid=sdk.getAppId();
            subscription.subscribe(regId, "/topics/"+appid, null);
        }
        catch(Exception exc){

        }
    }

    /**
     * The token and the app version are written together so that getStoredRegistrationId can
     * discard the token after an app update.
     */
    final void storeRegistration(Context cx,String regId) {
        int appVersion = getAppVersion(cx);
        PreferenceStore.putString("lastGCMRegisterId", regId, context);
        PreferenceStore.putInt("lastGCMAppVersion", appVersion,
                context);
    }


}
