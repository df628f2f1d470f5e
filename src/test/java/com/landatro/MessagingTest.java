package com.landatro;

import static com.landatro.AppHost.idleUntil;
import static com.landatro.AppHost.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Returns null when no notification with that tag and id is posted, so assertNull means it was
     * never shown or has been removed; otherwise the messages come in posting order.
     */
    private List<NotificationCompat.MessagingStyle.Message> chat(String peer) {
        Notification n = shadowOf(nm).getNotification("landatro_chat_" + peer, 2);
        return n == null ? null : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
    }

    @Test
    public void messageNotifications() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        push("type", "msg", "sender", "3", "title", "Omar", "body", "seen in the app");
        assertNull(chat("3"));   // the app is in front
        c.pause();
        push("type", "msg", "sender", "2", "title", "Sara", "body", "hi");
        push("type", "msg", "sender", "2", "title", "Sara", "body", "there?");
        // After "hi" then "there?", index 1 is the second message, and its person is named from
        // the push title.
        assertEquals("Sara: there?", chat("2").get(1).getPerson().getName() + ": " + chat("2").get(1).getText());
        assertEquals(2, chat("2").size());
        Notification n = shadowOf(nm).getNotification("landatro_chat_2", 2);
        // The tap intent must open the sender's chat route, here "/#/chat/2" for sender "2".
        assertEquals("/#/chat/2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("landatro_url"));
        // The returned key is looked for in the JavaScript the host ran, which proves that the
        // later push reached this listener rather than some other code.
        String key = AppHost.post(c.get(), "PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        push("news", "for the page");
        idleUntil(() -> AppHost.ran.stream().anyMatch(js -> js.contains(key) && js.contains("for the page")));
    }

    /**
     * Takes the intent saved in the action's PendingIntent; for a reply it adds RemoteInput
     * results under "landatro_reply" the way the system does when the user types, then broadcasts
     * it.
     */
    private void act(int action, String reply) {
        Intent i = shadowOf(shadowOf(nm).getNotification("landatro_chat_2", 2).actions[action].actionIntent).getSavedIntent();
        if (reply != null) {
            Bundle b = new Bundle();
            b.putCharSequence("landatro_reply", reply);
            RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("landatro_reply").build() }, i, b);
        }
        app.sendBroadcast(i);
    }

    @Test
    public void quickActionsReachTheServer() throws Exception {
        MainActivity a = AppHost.signIn("tok-1");
        LandatroMessagingService.showMessage(app, java.util.Map.of("sender", "2", "title", "Sara", "body", "hi"));
        // Action 0 is the reply; the server must both store the message and record the chat as
        // read.
        act(0, "ok");
        StandIn.awaitLog("message 1->2 stored: \"ok\"");
        StandIn.awaitLog("read 1->2 recorded");
        // The sent reply joins the history with no person, the way the user's own messages appear.
        idleUntil(() -> chat("2").size() == 2 && chat("2").get(1).getPerson() == null && "ok".contentEquals(chat("2").get(1).getText()));
        // With a token the server rejects, the reply is still shown, but with a "⚠ " prefix.
        LandatroActionReceiver.prefs(app).edit().putString("token", "wrong").commit();
        act(0, "lost");
        idleUntil(() -> chat("2").size() == 3 && "⚠ lost".contentEquals(chat("2").get(2).getText()));
        LandatroActionReceiver.prefs(app).edit().putString("token", "tok-1").commit();
        // awaitLog searches the whole log, so without this the earlier "read 1->2 recorded" line
        // would satisfy the next wait at once.
        StandIn.log.clear();
        act(1, null);
        StandIn.awaitLog("read 1->2 recorded");
        // Marking the chat read removes its notification.
        assertNull(chat("2"));

        StandIn.Phone sara = new StandIn.Phone("tok-2"), omar = new StandIn.Phone("tok-3");
        // User 2 offers an audio call to user 1, which makes the native call ring here.
        sara.signal("offer", 1, "sdp", CallTest.AUDIO);
        idleUntil(() -> NativeCall.get(app).state == NativeCall.State.INCOMING);
        Intent decline = new Intent(app, LandatroActionReceiver.class).setAction(LandatroActionReceiver.DECLINE).putExtra("tag", "call-2");
        app.sendBroadcast(new Intent(decline).putExtra("from", "2"));   // ringing here: declined locally
        // Each decline must reach the caller's socket; next skips the other message types before
        // it.
        sara.next("decline");
        app.sendBroadcast(new Intent(decline).putExtra("from", "3"));   // not ringing here: posted
        omar.next("decline");
        StandIn.awaitLog("decline 1->3 relayed");
        LandatroActionReceiver.prefs(app).edit().clear().commit();
        app.sendBroadcast(new Intent(decline).putExtra("from", "3"));   // no auth: handed to the page
        // With no saved auth, the decline must start an activity that carries the caller's id.
        idleUntil(() -> { Intent i = shadowOf(app).getNextStartedActivity(); return i != null && "3".equals(i.getStringExtra("landatro_decline")); });

        LandatroMessagingService.showMessage(app, java.util.Map.of("sender", "2", "body", "again"));
        // clearChat must report success and drop the notification that the title-less message just
        // posted.
        assertTrue(AppHost.call(a, "LandatroAudio", "clearChat", "{\"from\":\"2\"}").getBoolean("success"));
        assertNull(chat("2"));
    }
}
