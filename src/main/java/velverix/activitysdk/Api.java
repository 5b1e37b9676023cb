package velverix.activitysdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.provider.Settings;

import java.util.List;

import velverix.analytics.handler.AnalyticsInit;
import velverix.analytics.handler.SessionTracker;
import velverix.context.counthandler.CountHandler;
import velverix.context.database.AppDataStore;
import velverix.context.manager.ContextManager;
import velverix.context.network.WifiScanController;
import velverix.context.utility.AppUtils;
import velverix.context.utility.PreferenceStore;
import velverix.http.HttpRequester;
import velverix.jni.connector.ConnectorManager;
import velverix.ruleengine.engine.RuleEngine;
import velverix.ruleengine.pushmanager.GcmRegistration;

/**
 * The SDK's background service. Static fields hold the shared state, so the statics and the
 * instance created by the system or by getInstance() must stay in step.
 */
public class Api extends Service {
    private static String TAG = "Api";

    public static boolean DEBUG = false;
    private static Context appContext = null;

    private static Api instance = null;

    /*
    ** SDK components
     */
    private ContextManager contextManager = null;
    private GcmRegistration pushManager = null;
    private RuleEngine ruleEngine = null;
    private CountHandler countHandler = null;
    private SessionTracker analyticsHandler = null;
    private WifiScanController dataManager = null;

    public static boolean isApiServiceStopped = true;
    public static String deviceIdVal = "";
    public static String androidIdVal = "";

    static boolean isLimitedTracking = false;
    public static boolean isPlayServiceWorking = true;
    public static boolean isLimitedTrackingFound = false;

    public static boolean isServiceRunning(String serviceName, Context context) {
        boolean serviceRunning = false;

        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services. A match needs both the class name and
        // this app's package.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

        for(ActivityManager.RunningServiceInfo service : services) {
            if(serviceName.equals(service.service.getClassName()) && packageName.equals(service.service.getPackageName())) {
                serviceRunning = true;
                break;
            }
        }

        return serviceRunning;
    }

    /**
     * Returns the cached id, then the stored one. If neither exists, it starts DeviceIdTask and
     * returns "" on this call, so callers must allow an empty id until that task fills it.
     */
    public static String getDeviceId(Context context) {
        if(Api.deviceIdVal==null || Api.deviceIdVal.length()<=0) {

            String storedId = PreferenceStore.getString("sdkDeviceId", context);
            if(storedId!=null && storedId.length()>0) {
                Api.deviceIdVal = storedId;
            } else {
                new DeviceIdTask(context).execute();
            }
        }

        return Api.deviceIdVal;
    }

    /**
     * Resolves once and then persists to preferences. Only a non-empty ANDROID_ID is stored, so a
     * failed lookup is retried on the next call.
     */
    public static String getAndroidId(Context context) {
        if(Api.androidIdVal==null || Api.androidIdVal.length()<=0) {

            String storedId = PreferenceStore.getString("sdkAndroidId", context);
            if(storedId!=null && storedId.length()>0) {
                Api.androidIdVal = storedId;
            } else {
                if(Api.androidIdVal==null || Api.androidIdVal.length()<=0) {
                    try {
                        Api.androidIdVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    } catch (Exception e) {

                    }
                }

                if(Api.androidIdVal!=null && Api.androidIdVal.length()>0) {
                    PreferenceStore.putString("sdkAndroidId", androidIdVal, context);
                }
            }
        }

        return Api.androidIdVal;
    }

    /**
     * Starts a new LimitedTrackingTask on every call but returns the value cached so far, not the
     * result of that task.
     */
    public static boolean getIsLimitedTracking(Context context) {

        new LimitedTrackingTask(context).execute();
        return Api.isLimitedTracking;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        try {
            Api.appContext = getApplicationContext();
            Api.instance = this;
        } catch (Exception e) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Api.appContext = getApplicationContext();
            Api.instance = this;

            // The static debug flags are applied here, before connect(), so that HTTP and storage
            // use the stored state before the handlers exist.
            boolean debugAllowed = PreferenceStore.getBoolean("debugallowedstate", Api.appContext);
            HttpRequester.setDebugEnabled(debugAllowed);
            AppUtils.setDebugEnabled(debugAllowed);
            AppDataStore.setEnabled(debugAllowed);

            Api.isApiServiceStopped = false;

            connect();
        } catch (Exception e) {

        }

        return START_STICKY;
    }

    /**
     * Each handler is created only once, so repeated calls are safe; applyDebugState must run
     * last, because it uses every handler.
     */
    public void initHandlers() {
        if(contextManager==null) contextManager = new ContextManager(Api.appContext);

        if(pushManager==null) {
            pushManager = GcmRegistration.getInstance(Api.appContext);

            // Debugging is off until applyDebugState sets the stored debug state; registration is
            // triggered before syncing.
            pushManager.setDebugEnabled(false);
            pushManager.register(false);

            pushManager.syncWhenDeviceReady( );
        }

        if(countHandler==null) {
            countHandler = new CountHandler(Api.appContext);

            // Get device id
            Api.getDeviceId(Api.appContext);
            countHandler.setDebugEnabled(false);
            countHandler.start();
        }

        boolean debugAllowed = PreferenceStore.getBoolean("debugallowedstate", Api.appContext);
        if(ruleEngine==null) {
            ruleEngine = new RuleEngine(Api.appContext);
        }

        if(analyticsHandler==null) {
            analyticsHandler = new SessionTracker(Api.appContext);

            // Enable analytics according to user choice
            if(PreferenceStore.getBoolean("analyticsallowedstate", Api.appContext)) {
                analyticsHandler.setEnabled(debugAllowed);
                analyticsHandler.startTracking( );
            } else {
                analyticsHandler.setEnabled(debugAllowed);
                analyticsHandler.stopTracking( );
            }
        }

        if(dataManager==null) {
            dataManager = new WifiScanController(Api.appContext);
        }

        applyDebugState(debugAllowed);
    }

    public void connect() {
        // Setup continues asynchronously through ConnectorCallback.
        ConnectorManager.getInstance(getApplicationContext(), new ConnectorCallback(this));
    }


    /**
     * Until the device has registered once, registration runs first; otherwise the handlers start
     * immediately.
     */
    public void startOrRegister() {

        boolean isDeviceRegistered = PreferenceStore.getBoolean("deviceFirstRegister", appContext);
        if(!isDeviceRegistered) {
            new DeviceRegistrationTask(appContext, this).execute();
        } else {
            initHandlers();
        }
    }

    public static boolean isDeviceRegistered(Context context) {
        return PreferenceStore.getBoolean("deviceFirstRegister", context);
    }

    /**
     * All component calls share one try block, so if any handler is null, the ones after it,
     * including the static HTTP, AppUtils and AppDataStore flags, are left unchanged.
     */
    private void applyDebugState(boolean allowed) {
        Api.DEBUG = allowed;

        /*
        ** Apply debug state for all components
         */
        try {
            contextManager.setDebugEnabled(allowed);
            pushManager.setDebugEnabled(allowed);
            ruleEngine.setDebugEnabled(allowed);
            countHandler.setDebugEnabled(allowed);
            analyticsHandler.setEnabled(allowed);
            dataManager.setEnabled(allowed);

            HttpRequester.setDebugEnabled(allowed);
            AppUtils.setDebugEnabled(allowed);
            AppDataStore.setEnabled(allowed);
        } catch (Exception e) {

        }
    }

    /**
     * Persists the config under the same keys that getSdkConfigInfo and initHandlers read back.
     */
    private static void saveConfig(SdkConfig info, Context context) {
        PreferenceStore.putBoolean("analyticsallowedstate", info.getAnalyticsTrackingStateAllowed( ), context);
        PreferenceStore.putBoolean("ruleallowedstate", info.getRuleEngineEventAllowedState( ), context);
        PreferenceStore.putBoolean("debugallowedstate", info.getDebuggingStateAllowed( ), context);
        PreferenceStore.putString("gcmsenderid", info.getGcmSenderId( ), context);
    }

    public static SdkConfig getSdkConfigInfo(Context context) {
        SdkConfig config = new SdkConfig();
        config.setAnalyticsTrackingAllowedState(PreferenceStore.getBoolean("analyticsallowedstate", context));
        config.setRuleEngineEventStateAllowed(PreferenceStore.getBoolean("ruleallowedstate", context));
        config.setDebuggingStateAllowed(PreferenceStore.getBoolean("debugallowedstate", context));

        // Read from local store
        String gcmSenderId = PreferenceStore.getString("gcmsenderid", context);
        config.setGcmSenderId(gcmSenderId);

        return config;
    }

    /**
     * Saves the config before starting the service, so onStartCommand reads the new debug state. A
     * null info keeps the stored config.
     */
    public static void startContext(Context context, SdkConfig info) {
        Api.appContext = context;
        if(info!=null) {
            saveConfig(info, context);
        }

        /*
        ** Initialize analytics module
         */
        AnalyticsInit.init(context);

        Intent startIntent = new Intent(context, Api.class);
        context.startService(startIntent);

        /*
        ** Set default install referrer and installer, if not already set
        */
        setDefaultInstallRef(context);

        // Marks the SDK as running, so isIdle() is false and handlePhoneRestartState restarts the
        // service.
        PreferenceStore.putBoolean("isDevRunActive", true, context);
    }

    public static void setDefaultInstallRef(Context context) {

        try {
            /*
            ** Set the referrer to "self" if not provided,
            ** even if custom variable is provided, it will not be overridden
             */
            String variableName = "_ref";
            // Existing non-empty values are kept; only a missing or empty one is filled with a
            // default.
            String value = (String) ContextSdk.getCustomVariable(variableName, context);
            if(value==null || value.length()<=0) {
                ContextSdk.setCustomVariable(variableName, "self", context);
            }
        } catch (Exception e) {

        }

        try {
            String variableName = "_installer";
            String installerInfo = (String) ContextSdk.getCustomVariable(variableName, context);
            if(installerInfo==null || installerInfo.length()<=0) {
                PackageManager packageManager = context.getPackageManager();
                // The installer package is null for sideloaded apps, so "self" is stored instead.
                String installerPackage = packageManager.getInstallerPackageName(context.getPackageName());

                if(installerPackage!=null && installerPackage.length()>0) {
                    ContextSdk.setCustomVariable(variableName, installerPackage, context);
                } else {
                    ContextSdk.setCustomVariable(variableName, "self", context);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * If no service instance exists, this creates a plain object outside the system lifecycle and
     * runs onStartCommand on it, which sets isApiServiceStopped to false; the flag is then forced
     * back to true.
     */
    public static Api getInstance() {
        if (Api.instance == null) {
            Api.instance = new Api( );
            Api.instance.onStartCommand(null, 0, 0);

            Api.isApiServiceStopped = true;
        } else {
            Api.isApiServiceStopped = false;
        }

        return Api.instance;
    }

    /**
     * All getters read through the static instance, not this object, and return null once
     * shutdownHandlers has cleared it.
     */
    public ContextManager getContextManager() {
        return Api.instance.contextManager;
    }

    public GcmRegistration getPushManager() {
        return Api.instance.pushManager;
    }

    public RuleEngine getRuleEngine() {
        return Api.instance.ruleEngine;
    }

    public CountHandler getCountHandler() {
        return Api.instance.countHandler;
    }

    public SessionTracker getAnalyticsHandler() {
        return Api.instance.analyticsHandler;
    }

    public WifiScanController getDataManager() {
        return Api.instance.dataManager;
    }

    /**
     * Idle only when all three stored flags are false.
     */
    public boolean isIdle() {
        boolean isDemoCacheFull = PreferenceStore.getBoolean("isDemoCacheFull", appContext);
        boolean isRulesActive = PreferenceStore.getBoolean("isRulesActive", appContext);
        boolean isDevRunActive = PreferenceStore.getBoolean("isDevRunActive", appContext);

        return !isDemoCacheFull && !isRulesActive && !isDevRunActive;
    }

    /**
     * Clears isDevRunActive first, so isIdle() and handlePhoneRestartState see the stop, and then
     * shuts the handlers down. The stopped flag is set last, because getInstance marks an existing
     * instance as running.
     */
    public static void stopContext(Context ctx) {

        Api.appContext = ctx;

        if(Api.appContext != null) {
            PreferenceStore.putBoolean("isDevRunActive", false, Api.appContext);
            Api.getInstance( ).shutdownHandlers( );
        }
        Api.isApiServiceStopped = true;
    }

    public static void handlePhoneRestartState(Context context) {
        boolean isDevRunActive = PreferenceStore.getBoolean("isDevRunActive", context);

        if(isDevRunActive) {
            // Restart again, if service not running
            String serviceName = Api.class.getName();
            if(!isServiceRunning(serviceName, context)) {
                Api.startContext(context, Api.getSdkConfigInfo(context));
            }
        }
    }

    /**
     * Shuts down only when idle; otherwise the handlers keep running after onDestroy. As in
     * stopContext, the stopped flag is set after the getInstance calls.
     */
    private void stopIfIdle() {
        if(Api.instance != null) {
            if (Api.getInstance().isIdle()) {
                shutdownHandlers();
            }
            Api.isApiServiceStopped = true;
        }
    }

    /**
     * Each stop has its own try block, so one failing handler does not stop the rest. The static
     * instance is cleared last, after stopSelf().
     */
    private void shutdownHandlers() {
        // Stop analytics module
        try {
            Api.getInstance( ).getAnalyticsHandler( ).stopTracking( );
        } catch (Exception e) {

        }

        // Stop context manager
        try {
            Api.getInstance( ).getContextManager( ).stop( );
        } catch (Exception e) {

        }

        // Stop data manager
        try {
            Api.getInstance( ).getDataManager( ).stop( );
        } catch (Exception e) {

        }

        // Stop push handler
        try {
            // For the push handler, shutdown calls onTokenRefresh rather than a stop method.
            Api.getInstance( ).getPushManager( ).onTokenRefresh( );
        } catch (Exception e) {

        }

        // Stop count handler
        try {
            Api.getInstance( ).getCountHandler( ).stop( );
        } catch (Exception e) {

        }

        // Stop rule engine
        try {
            Api.getInstance( ).getRuleEngine( ).stop( );
        } catch (Exception e) {

        }

        stopSelf();
        Api.instance = null;
    }

    @Override
    public void onDestroy() {
        stopIfIdle();
    }

    /**
     * Event names match case-insensitively; unknown types are ignored, and a null eventType is
     * swallowed by the catch.
     */
    public void handleEvent(String eventType, String eventPayload, String appPackage) {
        try {
            if(eventType.equalsIgnoreCase("votingmgr_start_voting")) {
                getContextManager().startVoting(appPackage);
            } else if(eventType.equalsIgnoreCase("votingmgr_already_voted")) {
                getContextManager().onAlreadyVoted(appPackage);
            } else if(eventType.equalsIgnoreCase("rulemgr_context_change_event")) {
                getRuleEngine().onContextChange(appPackage);
            }
        } catch (Exception e) {

        }
    }
}
