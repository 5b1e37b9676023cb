package velverix.activitysdk;

/**
 * The app's choices for the SDK, saved by Api.startContext and read back by getSdkConfigInfo.
 */
public class SdkConfig {
    /**
     * Every choice starts off and the sender id starts empty. Only the setters turn a choice on.
     */
    private boolean analyticsTrackingAllowed = false;
    private boolean ruleEngineEventAllowed = false;
    private boolean debuggingAllowed = false;
    private String gcmSenderId = "";

    public boolean getAnalyticsTrackingStateAllowed() {
        return analyticsTrackingAllowed;
    }

    public void setAnalyticsTrackingAllowedState(boolean allowed) {
        this.analyticsTrackingAllowed = allowed;
    }

    public boolean getRuleEngineEventAllowedState() {
        return ruleEngineEventAllowed;
    }

    public void setRuleEngineEventStateAllowed(boolean allowed) {
        this.ruleEngineEventAllowed = allowed;
    }

    public boolean getDebuggingStateAllowed() {
        return debuggingAllowed;
    }

    public void setDebuggingStateAllowed(boolean allowed) {
        this.debuggingAllowed = allowed;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String senderId) {
        this.gcmSenderId = senderId;
    }
}
