/*
 * Uploads a small JSON snapshot of app metadata (the package name and the device's current UTC
 * offset in seconds) to a server endpoint on a background thread, sending only what changed since
 * the last accepted upload. The last snapshot the server confirmed is kept in PreferenceStore
 * under lastAppMetaDataSaved. The current snapshot is compared with it through AppUtils.diff, and
 * nothing is sent when the diff is empty. Credentials come from the manifest meta-data and device
 * identifiers come from Api and ContextSdk. The saved snapshot is replaced only after a 200
 * response whose JSON result field equals Success, ignoring case, so a failed upload is attempted
 * in full again on the next run.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.TimeZone;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.utility.AppUtils;
import velverix.context.utility.PreferenceStore;
import velverix.http.HttpRequester;

final class  AppMetaDataUploadTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        return uploadMetaData(params);
    }

    /**
     * Expects a Context as the first argument; any other object fails the cast before any work is
     * done.
     */
    protected Void uploadMetaData(Object ...params){
        Context context=(Context)params[0];
        JSONObject toPost=null;
        JSONObject current=new JSONObject();
        try{
            current.put("pkg",context.getPackageName());
            // getOffset returns milliseconds for the current instant, so dividing by 1000 gives
            // seconds: an offset of +5:30 is 19800000 ms and is stored as 19800. Because the
            // current instant is used, a daylight-saving change shows up as a new value and
            // triggers an upload.
            current.put("_tz",(TimeZone.getDefault().getOffset(System.currentTimeMillis()))/1000);
        }catch(Exception ex){

        }
        boolean post=false;
        String lastSaved= PreferenceStore.getString("lastAppMetaDataSaved",context);
        // With no saved snapshot, or with one that parses to an empty object, the whole current
        // snapshot is posted.
        if(lastSaved==null || lastSaved.length()<=0){
            post=true;
            toPost=current;
        }else {
            // A saved value that is not valid JSON throws here and leaves post false, so nothing
            // is sent on that run.
            try{
                JSONObject last=new JSONObject(lastSaved);
                if(last==null || last.length()<=0){
                    post=true;
                    toPost=current;
                }else{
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
        // Each parameter starts with &, so appending this string right after args=... gives one
        // form-encoded body. Keys stay empty strings when the meta-data bundle is absent, and a
        // key missing from the bundle is appended as the text null.
        param=param+ "&app_key="+appKey;
        param=param+ "&app_id="+appId;
        param=param+ "&api_key="+apiKey;
        param=param+"&device_id="+Api.getDeviceId(context);
        param=param+ "&android_id="+ Api.getAndroidId(context);
        param=param+"&childAppId="+ContextSdk.getChildId(context);

        String endpoint="https://api.example/i/V1/updateAppMetaData?";
        String args="args="+ AppUtils.encode(toPost.toString());
        String httpCnt=args+param;
        HttpRequester requester=new HttpRequester(context);
        String resp=requester.fetchText(endpoint,httpCnt,true);

        // The length check rules out trivially short bodies such as {} before parsing. A missing
        // result field throws and is ignored, leaving the saved snapshot unchanged.
        if(requester.getStatusCode()==200 && resp!=null && resp.length()>2){
            try{
                JSONObject resJson=new JSONObject(resp);
                String res=resJson.getString("result");
                if(res!=null && res.length()>0 && res.equalsIgnoreCase("Success")){
                    // The full current snapshot is stored, not the diff, so the next comparison is
                    // against everything sent so far.
                    PreferenceStore.putString("lastAppMetaDataSaved",current.toString(),context);
                }
            }catch(Exception ex){

            }
        }
        return null;
    }
}
