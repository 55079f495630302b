/*
 * Exercises the app's polling service and push messaging against a Loopback HTTP server created
 * for each test. For polling, the page's script starts or stops polling, and the test runs
 * PoolingService from the intent the app asked to start. The server's queued replies become
 * notifications, and tapping one hands its intent back to the running WebActivity, which must
 * raise a PoolingNotification event. For push, the page registers with a bind URL, a started
 * MessagingService turns an intent's extras into a notification, and refused or unreachable
 * registrations show a dialog. Replies must be queued before the request that consumes them, and
 * the static script list is cleared before each check that looks for a fresh event.
 */
package com.gartetec.mxpmobile.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.Loopback;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J28 polling and J29 push: the servers are played on 127.0.0.1; notifications lead back to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptRecorder.class)
public class NotificationServicesTest {
    /**
     * Format arguments are the id (%s), the description (%s) and the timestamp (%d), so
     * String.format(REPLY, "7", "Door open", 5) gives {"id":"7","title":"News","description":"Door
     * open","timestamp":5}. An int id also formats as digits through %s.
     */
    private static final String REPLY = "{\"id\":\"%s\",\"title\":\"News\",\"description\":\"%s\",\"timestamp\":%d}";
    private final Loopback server;
    private WebActivity web;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server and reply
     * queue.
     */
    public NotificationServicesTest() throws Exception {
        server = new Loopback(0);
    }

    /**
     * Runs after every test, whether or not it passed, so no server outlives its test.
     */
    @After
    public void stop() {
        server.close();
    }

    /**
     * The app is started, and the page asks it to poll the server's poll path with data {"k":1}.
     * Robolectric only records started services, so the service is built from the recorded intent
     * and its start command is run by hand.
     */
    private void startPolling() throws Exception {
        web = AppRun.start("", "1");
        AppRun.js(web, "PoolServerStart", "{\"url\":\"" + server.url() + "poll\",\"data\":{\"k\":1},\"interval\":60}");
        Robolectric.buildService(PoolingService.class, shadowOf(AppRun.app()).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Each attempt calls AppRun.later(5000) and then checks whether the server has recorded a
     * request, returning null until one arrives.
     */
    private String nextPoll() {
        return Loopback.until(() -> {
            AppRun.later(5000);
            return server.requests.poll();
        });
    }

    /**
     * Returns null while the notification with this id is missing or shows other text. Both
     * polling tests reuse one id, so matching the text tells an updated notification from the
     * earlier one.
     */
    private static Notification notification(int id, String text) {
        NotificationManager manager = AppRun.app().getSystemService(NotificationManager.class);
        return Loopback.until(() -> {
            Notification n = shadowOf(manager).getNotification(id);
            return n != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) ? n : null;
        });
    }

    /** The user taps it: the intent comes back to the running WebActivity. */
    private String tap(Notification n) {
        // Clears recorded scripts so that the event found below can only come from this tap.
        ScriptRecorder.scripts.clear();
        // This is the intent the notification's PendingIntent would launch.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // Calling onNewIntent directly plays the intent reaching an activity that is already
        // running.
        web.onNewIntent(intent);
        // Per the assertions, this is the event's argument: "\"7\"" for one notification,
        // "\"1,2,3,4\"" for the grouped one.
        return Loopback.event("NativeEvent('PoolingNotification'");
    }

    @Test
    public void pollsNotifiesAndStops() throws Exception {
        // Queued before polling starts so that the very first poll receives it.
        server.replies.add(String.format(REPLY, "7", "Door open", 5));
        startPolling();
        // The first poll sends timestamp 0 together with the page's data.
        assertEquals("/poll {\"timestamp\":0,\"data\":{\"k\":1}}", server.next());
        Loopback.script("NativeEvent('PoolingStart');");
        // The notification text is the description followed by the id in parentheses.
        assertEquals("\"7\"", tap(notification(PoolingService.POOLING_NOTIFICATION_ID, "Door open (7)")));
        // The reply's timestamp 5 is sent back on the next poll.
        assertEquals("/poll {\"timestamp\":5,\"data\":{\"k\":1}}", nextPoll());

        // After clearing, the page's ready call must raise PoolingStart again while polling is
        // still running.
        ScriptRecorder.scripts.clear();
        AppRun.js(web, "ready", "{}");
        Loopback.script("NativeEvent('PoolingStart');");
        AppRun.js(web, "PoolServerStop", "{}");
        Loopback.script("NativeEvent('PoolingStop');");
        // Advances the clock far past the polling interval; an empty request queue shows that
        // polling stopped.
        AppRun.later(180000);
        assertNull(server.requests.poll());
    }

    @Test
    public void pendingPollsShareOneInbox() throws Exception {
        // An unparsable first reply yields no notification, yet the loop below shows that polling
        // goes on.
        server.replies.add("not json");
        startPolling();
        // Consumes the first request, which receives the bad reply.
        server.next();
        // Each pass queues a reply with id, description number and timestamp i, then waits for the
        // poll that receives it, leaving four pending notifications.
        for (int i = 1; i <= 4; i++) {
            server.replies.add(String.format(REPLY, i, "Alarm " + i, i));
            nextPoll();
        }
        // With four pending, the single notification becomes an inbox summary: three text lines
        // plus "+1 more".
        Notification inbox = notification(PoolingService.POOLING_NOTIFICATION_ID, "4 new notifications.");
        assertEquals("[Alarm 1 (1), Alarm 2 (2), Alarm 3 (3)]", Arrays.toString(inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals("+1 more", inbox.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("\"1,2,3,4\"", tap(inbox));

        // After the tap, the next poll carries the last timestamp, 4. The notification shows only
        // Alarm 5, so tapping cleared the pending ones.
        server.replies.add(String.format(REPLY, "5", "Alarm 5", 5));
        assertTrue(nextPoll().contains("\"timestamp\":4"));
        notification(PoolingService.POOLING_NOTIFICATION_ID, "Alarm 5 (5)");
    }

    /**
     * Resets the shadow dialogs so that dialog() can only see one raised by this registration.
     */
    private void register() {
        ShadowAlertDialog.reset();
        AppRun.js(web, "RegisterNotifications", "{\"APIUrl\":\"" + server.url() + "bind\",\"UserGUID\":\"u-1\"}");
    }

    @Test
    public void registersPushShowsMessagesAndErrors() throws Exception {
        web = AppRun.start("", "1");
        server.replies.add("{\"success\":true}");
        // The expected request body below must contain the same token the app sends.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        register();
        assertEquals("/bind {\"UserGUID\":\"u-1\",\"DeviceToken\":\"" + token + "\",\"BindingType\":\"fcm\"}", server.next());
        Loopback.until(() -> "Push notifications successfully registered.".equals(ShadowToast.getTextOfLatestToast()));

        // Push data arrives as twi_title and twi_body extras on the service's start intent.
        Intent push = new Intent().putExtra("twi_title", "Gate").putExtra("twi_body", "Visitor at gate 2");
        Robolectric.buildService(MessagingService.class, push).create().startCommand(0, 1);
        // Push notifications are looked up under id 0.
        Notification n = notification(0, "Visitor at gate 2");
        assertEquals("Gate", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(WebActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        AppRun.js(web, "RemoveUserInformation", "{}");
        // After RemoveUserInformation, no stored user information is left.
        assertNull(MessagingService.loadUserInformation(web));

        // error replies: the API refuses, then can't be reached
        server.replies.add("{\"success\":false,\"reason\":\"unknown user\"}");
        // A refused registration appends the API's reason in parentheses.
        register();
        assertEquals("Push notifications failed to register. (unknown user)", dialog());
        // With the server closed, the message carries "(0)" in place of a reason.
        server.close();
        register();
        assertEquals("Push notifications failed to register. (0)", dialog());
    }

    /**
     * Returns null until an alert dialog is shown, then returns its message as a string.
     */
    private static String dialog() {
        return Loopback.until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
        });
    }
}
