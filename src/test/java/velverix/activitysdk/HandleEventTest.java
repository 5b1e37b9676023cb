package velverix.activitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;

import velverix.SdkTestBase;
import velverix.context.utility.PreferenceStore;
import velverix.context.utility.UIEeventsHandler;

public class HandleEventTest extends SdkTestBase {
    private static final String SHOP = "com.example.shop";

    private int notifications() {
        return shadowOf((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    private Api startWithRule(boolean rulesAllowed) {
        PreferenceStore.putBoolean("ruleallowedstate", rulesAllowed, context);
        PreferenceStore.putString("rules", "[{\"ruleId\":\"r1\",\"app\":\"" + SHOP + "\",\"count\":2,\"type\":0,\"content\":{\"nh\":\"Sale\"}}]", context);
        return startService();
    }

    @Test
    public void aRulePostsItsCampaignWhenItsCountIsReached() throws Exception {
        Api api = startWithRule(true);
        api.handleEvent("rulemgr_context_change_event", "", "com.example.other");
        api.handleEvent("rulemgr_context_change_event", "", SHOP);
        drainBackgroundWork();
        assertEquals(0, notifications());
        api.handleEvent("RULEMGR_CONTEXT_CHANGE_EVENT", "", SHOP);
        waitFor(() -> notifications() == 1);
    }

    @Test
    public void noCampaignWhileRulesAreDisallowed() throws Exception {
        Api api = startWithRule(false);
        api.handleEvent("rulemgr_context_change_event", "", SHOP);
        api.handleEvent("rulemgr_context_change_event", "", SHOP);
        drainBackgroundWork();
        assertEquals(0, notifications());
    }

    @Test
    public void votingOpensTheRatingScreenUntilTheAppIsVoted() {
        Api api = startService();
        Application app = (Application) context;
        api.handleEvent("votingmgr_start_voting", "", SHOP);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(UIEeventsHandler.class.getName(), screen.getComponent().getClassName());
        api.handleEvent("votingmgr_already_voted", "", SHOP);
        api.handleEvent("votingmgr_start_voting", "", SHOP);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
