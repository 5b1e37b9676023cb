package velverix.context.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import velverix.SdkTestBase;
import velverix.context.counthandler.ActionEventReceiver;
import velverix.context.counthandler.NotificationEventReceiver;
import velverix.context.manager.ContextManager;

/** Campaign payloads as notifications and as the campaign screen. */
public class CampaignScreenTest extends SdkTestBase {

    /**
     * Resource ids are looked up by name at run time, so a renamed layout id fails only when it is
     * looked up here.
     */
    private int id(String name) {
        return EventPoster.getResourceId(context, "id", name);
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private JSONObject segmentationOf(String key) {
        // Events are uploaded in the background, so this waits for the first one with the key. If
        // several share the key, the oldest one's segmentation is returned.
        waitFor(() -> count(key) > 0);
        return sentEvents().stream().filter(e -> e.optString("key").equals(key)).findFirst().get()
                .optJSONObject("segmentation");
    }

    private long count(String key) {
        return sentEvents().stream().filter(e -> e.optString("key").equals(key)).count();
    }

    private Intent nextActivity() {
        return shadowOf((Application) context).getNextStartedActivity();
    }

    private NotificationManager nm() {
        return context.getSystemService(NotificationManager.class);
    }

    private Notification post(String payload) {
        // Single quotes become double quotes, so a payload here cannot carry a literal apostrophe.
        // Rule "r1" with no app and 0 as the last argument posts a notification; open() passes an
        // app and 1 and gets the screen.
        new EventPoster().post(context, "r1", AppUtils.encode(payload.replace('\'', '"')), "", 0);
        // get(0) below assumes this is the only notification the test has posted.
        waitFor(() -> shadowOf(nm()).size() == 1);
        return shadowOf(nm()).getAllNotifications().get(0);
    }

    private int imageWidth(View root, String name) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id(name))).getDrawable()).getBitmap().getWidth();
    }

    /** An upload that is ending leaves a new event queued until the next one, so it ends first. */
    private void fire(BroadcastReceiver receiver, PendingIntent pending) throws Exception {
        drainBackgroundWork();
        receiver.onReceive(context, shadowOf(pending).getSavedIntent());
    }

    @Test
    public void aNotificationShowsTheHeaderTheServedImagesAndUpToThreeActions() throws Exception {
        // The two images differ in width (3 and 5), so a width shows which one went into which
        // view. The relative "/a.png" and the full media URL both resolve to this folder.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(backend.mediaDir(), "a.png"));
        ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "png", new File(backend.mediaDir(), "b.png"));
        Notification n = post("{'nh':'Title','nd':'Sub','ni':'/a.png','eni':'https://media.example/b.png','end':'More',"
                + "'actions':[{'nh':'A','eurl':'','et':''},{'nh':'B','eurl':'','et':''},{'nh':'C','eurl':'','et':''}]}");

        View small = n.contentView.apply(context, null);
        assertEquals("Title", text(small.findViewById(id("headerTitle"))));
        assertEquals("Sub", text(small.findViewById(id("headerSubTitle"))));
        assertEquals(3, imageWidth(small, "headerImg"));
        View big = n.bigContentView.apply(context, null);
        assertEquals(5, imageWidth(big, "expandedImg"));
        assertEquals("More", text(big.findViewById(id("bottomSubTitle"))));
        assertEquals("A", text(big.findViewById(id("button1"))));
        assertEquals("C", text(big.findViewById(id("button3"))));
        // A third action makes the third button visible.
        assertEquals(View.VISIBLE, big.findViewById(id("button3")).getVisibility());
    }

    @Test
    public void withoutTheVibratePermissionASilentNotificationOnlyLights() {
        shadowOf((Application) context).denyPermissions(android.Manifest.permission.VIBRATE);
        // Sound off and vibration denied leave exactly the lights bit, with no vibrate bit.
        assertEquals(Notification.DEFAULT_LIGHTS, post("{'nh':'Hi','sound':false,'vibrate':true}").defaults);
    }

    @Test
    public void withoutUrlABodyClickOpensTheAppAndADismissalIsRecorded() throws Exception {
        Notification n = post("{'nh':'Hi'}");
        // With no actions or expanded fields, the notification has no big view.
        assertNull(n.bigContentView);

        // Registers a launcher activity so that "open the app" has something to resolve to.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = context.getPackageName();
        launcher.activityInfo.name = "host.Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName()), launcher);
        fire(new NotificationEventReceiver(), n.contentIntent);
        assertEquals("host.Main", nextActivity().getComponent().getClassName());
        assertEquals("r1", segmentationOf("_Notification_Click").optString("RuleId"));

        fire(new NotificationEventReceiver(), n.deleteIntent);
        assertEquals("r1", segmentationOf("_Notification_Dismiss").optString("RuleId"));
    }

    @Test
    public void clicksOpenTheirUrlsAndAnActionButtonCancelsAndRecordsItself() throws Exception {
        Notification n = post("{'nh':'Hi','eurl':'https://body.example/',"
                + "'actions':[{'nh':'A','eurl':'','et':''},{'nh':'B','eurl':'https://b.example/','et':'web'}]}");
        fire(new NotificationEventReceiver(), n.contentIntent);
        assertEquals("https://body.example/", nextActivity().getDataString());

        PendingIntent[] clicked = new PendingIntent[1];
        // The handler records the pending intent instead of sending it, so fire() can deliver it
        // through the receiver.
        View big = n.bigContentView.apply(context, null, (v, pending, response) -> {
            clicked[0] = pending;
            return true;
        });
        big.findViewById(id("button2")).performClick();
        // The ButtonId for the second button is "2002".
        fire(new ActionEventReceiver(), clicked[0]);
        // An action cancels its own notification.
        assertEquals(0, shadowOf(nm()).size());
        assertEquals("https://b.example/", nextActivity().getDataString());
        JSONObject segmentation = segmentationOf("_Notification_Action");
        assertEquals("2002", segmentation.optString("ButtonId"));
        assertEquals("r1", segmentation.optString("RuleId"));
    }

    private UIEeventsHandler open(String payload) {
        new EventPoster().post(context, "r2", AppUtils.encode(payload.replace('\'', '"')), "app.x", 1);
        Intent started = nextActivity();
        assertEquals(UIEeventsHandler.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(UIEeventsHandler.class, started).setup().get();
    }

    private void assertClosed(UIEeventsHandler screen) {
        assertTrue(screen.isFinishing());
        // isCmpgVisible is static, so a screen that fails to clear it leaks into later tests.
        assertFalse(UIEeventsHandler.isCmpgVisible);
    }

    @Test
    public void anInAppPayloadOpensTheScreenWithWhatItNames() {
        UIEeventsHandler screen = open("{'nh':'Title','nd':'Text','input':'Your name','cancel':'No'}");
        assertTrue(UIEeventsHandler.isCmpgVisible);
        assertEquals("Title", text(screen.findViewById(id("velverix_title"))));
        assertEquals("Text", text(screen.findViewById(id("velverix_text"))));
        assertEquals("Your name", ((EditText) screen.findViewById(id("velverix_input"))).getHint().toString());
        assertEquals("No", text(screen.findViewById(id("velverix_cancel"))));
        // Sections whose keys are absent from the payload stay gone.
        for (String hidden : new String[] {"velverix_skip", "velverix_done", "velverix_rating", "velverix_pages"}) {
            assertEquals(hidden, View.GONE, screen.findViewById(id(hidden)).getVisibility());
        }

        screen.inputField.setText("Ann");
        screen.findViewById(id("actionButton")).performClick();
        JSONObject segmentation = segmentationOf("_Campaign_Action");
        assertEquals("Ann", segmentation.optString("Input"));
        assertEquals("r2", segmentation.optString("RuleId"));
        assertClosed(screen);
    }

    private void assertFilled(UIEeventsHandler screen, int count) {
        // Button i is filled exactly when i < count, checked for all five buttons. For example,
        // count 2 fills buttons 0 and 1.
        for (int i = 0; i < 5; i++) {
            int background = ((ColorDrawable) screen.findViewById(screen.ratingButtonIds[i]).getBackground()).getColor();
            String color = i < count ? "velverix_rating_filled" : "velverix_rating_empty";
            assertEquals(context.getColor(EventPoster.getResourceId(context, "color", color)), background);
        }
    }

    @Test
    public void ratingButtonsFillUpToThemselvesAndASubmittedRatingMarksTheAppVoted() {
        UIEeventsHandler screen = open("{'nh':'Rate','rating':true,'btn':'Submit','cancel':'Later'}");
        assertFilled(screen, 0);
        for (int i = 0; i < 5; i++) {
            screen.findViewById(screen.ratingButtonIds[i]).performClick();
            assertFilled(screen, i + 1);
            assertEquals(i + 1, screen.selectedRating);
            assertEquals(screen.ratingTexts[i], screen.ratingTextView.getText().toString());
        }
        // Clicking a lower button after a higher one lowers the rating and unfills the buttons
        // above it.
        screen.findViewById(screen.ratingButtonIds[3]).performClick();
        assertEquals(4, screen.selectedRating);
        screen.findViewById(screen.ratingButtonIds[1]).performClick();
        assertFilled(screen, 2);
        screen.findViewById(screen.ratingButtonIds[0]).performClick();
        assertFilled(screen, 1);
        // A rating of 1 shows "Poor".
        assertEquals("Poor", screen.ratingTextView.getText().toString());

        screen.findViewById(id("actionButton")).performClick();
        assertEquals("1", segmentationOf("_Campaign_Action").optString("Rating"));
        // Once a rating has been submitted for "app.x", asking to vote starts no activity.
        new ContextManager(context).startVoting("app.x");
        assertNull(nextActivity());
    }

    @Test
    public void pagesShowTheActionButtonOnlyOnTheLastPageWhichOpensTheUrl() {
        UIEeventsHandler screen = open("{'pages':[{'nh':'P1','nd':'one'},{'nh':'P2','nd':'two'}],'eurl':'https://e.example/'}");
        ViewPager pager = (ViewPager) screen.findViewById(id("velverix_pages"));
        // A page shows its title and text on two lines.
        assertEquals("P1\none", text(pager.getChildAt(0)));
        View action = screen.findViewById(id("actionButton"));
        assertEquals(View.GONE, action.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, action.getVisibility());
        pager.setCurrentItem(0);
        assertEquals(View.GONE, action.getVisibility());

        // performClick runs the listener even while the button is gone, so the URL opens from the
        // first page as well.
        action.performClick();
        assertEquals("https://e.example/", nextActivity().getDataString());
        assertClosed(screen);
    }

    @Test
    public void aToastActionShowsItsText() {
        UIEeventsHandler screen = open("{'toast':'Thanks','btn':'Go'}");
        assertEquals("Go", text(screen.findViewById(id("actionButton"))));
        screen.findViewById(id("actionButton")).performClick();
        assertEquals("Thanks", ShadowToast.getTextOfLatestToast());
        // Called only to wait until the toast event has been sent.
        segmentationOf("_Campaign_Toast");
        assertClosed(screen);
    }

    @Test
    public void everyOtherButtonRecordsItsEventAndCloses() throws Exception {
        String[][] cases = {{"{'skip':'S'}", "velverix_skip", "_Campaign_Skip"},
                {"{'cancel':'C'}", "velverix_cancel", "_Campaign_Close"},
                {"{'dismiss':'D'}", "velverix_dismiss", "_Campaign_Close"},
                {"{'done':'D'}", "velverix_done", "_Campaign_Close"},
                {"{}", "velverix_close", "_Campaign_Close"},
                {"{'closeaction':true}", "velverix_close", "_Campaign_Action"}};
        for (String[] c : cases) {
            // Lets earlier uploads land before `before` is read, so the count goes up by exactly
            // one for this case.
            drainBackgroundWork();
            long before = count(c[2]);
            UIEeventsHandler screen = open(c[0]);
            screen.findViewById(id(c[1])).performClick();
            assertClosed(screen);
            waitFor(() -> count(c[2]) == before + 1);
        }
    }
}
