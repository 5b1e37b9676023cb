/*
 * Performs the same change-only upload as the app metadata task, but for the device description
 * returned by DeviceInfoProvider.getDeviceInfo. It posts to the updateDeviceMetaData endpoint and
 * keeps its accepted snapshot under lastDeviceMetaDataSaved. The snapshot is posted in full when
 * none is saved, is diffed against the saved one otherwise, and is skipped when the diff is empty.
 * The saved value is replaced with the full current snapshot only after a 200 response whose
 * result is Success. The two tasks share the request building and response rules but not their
 * stored state.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.DeviceInfoProvider;
import velverix.context.utility.AppUtils;
import velverix.context.utility.PreferenceStore;
import velverix.http.HttpRequester;

final class  DeviceMetaDataUploadTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        return uploadMetaData(params);
    }

    protected Void uploadMetaData(Object ...params){
        Context context=(Context)params[0];
        JSONObject toPost=null;
        // The two false flags are passed through as they are; the cast throws ClassCastException
        // if getDeviceInfo returns another type.
        JSONObject current=(JSONObject) DeviceInfoProvider.getDeviceInfo(context,false,false);
        boolean post=false;
        String lastSaved= PreferenceStore.getString("lastDeviceMetaDataSaved",context);
        if(lastSaved==null || lastSaved.length()<=0){
            post=true;
            toPost=current;
        }else {
            try{
                JSONObject last=new JSONObject(lastSaved);
                // A saved value that parses to an empty object counts as no snapshot, so the whole
                // description is sent.
                if(last==null || last.length()<=0){
                    post=true;
                    toPost=current;
                }else{
                    // Only the keys reported by AppUtils.diff are sent. A parse failure of the
                    // saved value is swallowed below and leaves post false.
                    JSONObject diff=AppUtils.diff(last,current);
                    if(diff!=null && diff.length()>0){
                        post=true;
                        toPost=diff;
                    }
                }
            }catch(Exception xcp){

            }
        }
        if(!post){
            return null;
        }
        String appKey="";
        String apiKey="";
        String appId="";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            appKey = aBundle.getString("com.velverix.analytics.appkey");
            apiKey = aBundle.getString("com.velverix.analytics.apikey");
            appId= aBundle.getString("com.velverix.analytics.appid");

        } catch (PackageManager.NameNotFoundException e) {
        }
        catch (NullPointerException e){
        }
        String param="";
        // Credentials stay empty strings when the meta-data bundle is absent, because the
        // NullPointerException is caught above.
        param=param+ "&app_key="+appKey;
        param=param+ "&app_id="+appId;
        param=param+ "&api_key="+apiKey;
        param=param+"&device_id="+Api.getDeviceId(context);
        param=param+ "&android_id="+ Api.getAndroidId(context);
        param=param+"&childAppId="+ContextSdk.getChildId(context);
        String endpoint="https://api.example/i/V1/updateDeviceMetaData?";
        String args="args="+ AppUtils.encode(toPost.toString());
        String httpCnt=args+param;
        HttpRequester requester=new HttpRequester(context);
        String resp=requester.fetchText(endpoint,httpCnt,true);
        // A non-200 status, a short body or a result other than Success leaves the saved snapshot
        // as it was, so the next run diffs against the older state and sends the change again.
        if(requester.getStatusCode()==200 && resp!=null && resp.length()>2){
            try{
                JSONObject resJson=new JSONObject(resp);
                String res=resJson.getString("result");
                if(res!=null && res.length()>0 && res.equalsIgnoreCase("Success")){
                    PreferenceStore.putString("lastDeviceMetaDataSaved",current.toString(),context);
                }
            }catch(Exception ex){

            }
        }
        return null;
    }
}
