/*
 * Handles incoming Firebase push messages, turning data-only call and chat payloads into native
 * notifications and passing everything else to the Capacitor push plugin's default handling. A
 * call push rings through a call-style, full-screen notification tagged CALL_TAG + "call-" + peer
 * with id 1, and falls back to a plain tappable notice if building it throws. A chat push builds
 * or extends a MessagingStyle conversation tagged CHAT_TAG + peer with id 2. The earlier messages
 * are read back from the active notification with that tag, so successive messages and the user's
 * own replies collect in one bubble. Cancelling relies on these same tag and id pairs.
 */
package com.landatro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class LandatroMessagingService extends MessagingService {

    /**
     * Prefix joined with the peer id to form a chat notification tag, for example
     * "landatro_chat_42", always posted with id 2.
     */
    static final String CHAT_TAG = "landatro_chat_";
    /**
     * Prefix for call notifications; the full tag is CALL_TAG + "call-" + peer, for example
     * "landatro_callcall-42", always posted with id 1.
     */
    static final String CALL_TAG = "landatro_call";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();

        // The cancel check runs first, so a payload that also carries call fields is treated as a
        // cancel. The value is a tag suffix, so it must be "call-42" to clear peer 42's ring.
        if (d != null && d.containsKey("cancel_call")) { cancelCall(this, d.get("cancel_call")); return; }

        // Only data-only pushes (no notification block) take the native path; a push with a
        // notification block falls through to super.
        if (d != null && "1".equals(d.get("call")) && message.getNotification() == null) {
            showCall(d);
            return;
        }

        if (d != null && "msg".equals(d.get("type")) && message.getNotification() == null) {
            if (!MainActivity.inForeground) showMessage(this, d);   // only shown while the app is not in the foreground
            return;
        }

        // Anything else keeps the library's default notification behaviour.
        super.onMessageReceived(message);
    }

    // ── Incoming call ────────────────────────────────────────────────────────
    private void showCall(Map<String, String> d) {
        // The peer id comes from "caller", else "from", else empty, so the emptiness check below
        // also covers both keys being missing.
        String peer = d.get("caller") != null ? d.get("caller") : (d.get("from") != null ? d.get("from") : "");
        if (peer.isEmpty() || !peer.matches("\\d+")) return;   // only numeric peer ids ring natively
        // Acknowledge the ring to the server, reporting whether the app is open or in the background.
        new Thread(() -> {
            // Preferences are read inside the thread, and the ack is silently skipped when either
            // the token or the base URL is not stored.
            String token = LandatroActionReceiver.prefs(this).getString("token", "");
            String base = LandatroActionReceiver.prefs(this).getString("base", "");
            if (token.isEmpty() || base.isEmpty()) return;
            String state = MainActivity.inForeground ? "open" : "background";
            // Because peer passed the digits-only check, it can be inserted unquoted as a JSON
            // number; for example, peer 42 in the background sends
            // {"from":42,"state":"background"}.
            LandatroActionReceiver.post(
                    base + "/api/push/ring-ack", token,
                    "{\"from\":" + peer + ",\"state\":\"" + state + "\"}");
        }).start();
        // Any failure while building the call UI must still leave a tappable fallback notice.
        try { showCallInner(d, peer); }
        catch (Throwable t) { fallbackCallNotice(this, Integer.parseInt(peer), d.get(d.get("name") != null ? "name" : "title")); }
    }

    private void showCallInner(Map<String, String> d, String peer) {
        // Uses "name" only when it is present and non-empty, else "title"; the result may be null
        // if neither key exists.
        String who = d.get(d.get("name") != null && !d.get("name").isEmpty() ? "name" : "title");

        // NativeCall decides whether this push should ring at all (duplicates, busy state).
        NativeCall nc = NativeCall.get(this);
        nc.ensureSocket();   // (re)establish the signaling socket
        // Must run before the state checks below so that they read the current call state.
        nc.sweepStale();
        if (nc.state == NativeCall.State.INCOMING && String.valueOf(nc.peer).equals(peer)) return; // already ringing
        // Ringing continues only when the call state is IDLE or the active call is with this same
        // peer.
        if (nc.state != NativeCall.State.IDLE && nc.peerId() != Integer.parseInt(peer)) return;    // busy with someone else

        // The "video" flag counts only when it is exactly "1"; any other value means a voice call.
        showIncoming(this, Integer.parseInt(peer), who, "1".equals(d.get("video")));
    }

    /** Last-resort notice if the full incoming-call UI throws — guarantees the user sees the call. */
    static void fallbackCallNotice(Context ctx, int peer, String who) {
        // Everything is wrapped because this is the last resort; any failure here is swallowed
        // rather than crashing the push handler.
        try {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Intent it = NativeCall.screen(ctx).putExtra("show", String.valueOf(peer)).putExtra("name", who != null ? who : "");
            // The "fb" prefix gives a request code distinct from the show/ans/dec codes, so
            // FLAG_UPDATE_CURRENT cannot overwrite those PendingIntents' extras.
            PendingIntent pi = PendingIntent.getActivity(ctx, ("fb" + peer).hashCode(), it, flags);
            Notification n = new NotificationCompat.Builder(ctx, "calls")
                    .setSmallIcon(R.drawable.ic_stat_landatro)
                    .setContentTitle("📞 " + (who != null && !who.isEmpty() ? who + " يتصل بيك" : "مكالمة واردة"))
                    .setContentText("اضغط حتى ترد").setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL).setContentIntent(pi).setFullScreenIntent(pi, true)
                    .setAutoCancel(true).setTimeoutAfter(50000L).build();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Same tag and id as showIncoming, so this notice replaces any partly posted call
            // notification, and cancelCall clears it the same way.
            if (nm != null) nm.notify(CALL_TAG + "call-" + peer, 1, n);
        } catch (Throwable ignored) {}
    }

    /** Shared incoming-call nudge: call-style full-screen notification (ring + action buttons + full-screen launch) AND start the call screen directly. */
    static void showIncoming(Context ctx, int peer, String who, boolean video) {
        String tag = "call-" + peer;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Three PendingIntents are built per peer: show and answer open the call screen with
        // different extras, and decline goes to the receiver. Each request code hashes a prefix
        // plus the tag, so a re-ring from the same peer refreshes them in place.
        Intent show = NativeCall.screen(ctx).putExtra("show", String.valueOf(peer)).putExtra("name", who).putExtra("video", video);
        PendingIntent showPi = PendingIntent.getActivity(ctx, ("show" + tag).hashCode(), show, flags);
        Intent ans = NativeCall.screen(ctx).putExtra("answer", String.valueOf(peer)).putExtra("name", who).putExtra("video", video);
        PendingIntent ansPi = PendingIntent.getActivity(ctx, ("ans" + tag).hashCode(), ans, flags);
        Intent dec = new Intent(ctx, LandatroActionReceiver.class).setAction(LandatroActionReceiver.DECLINE)
                .putExtra("from", String.valueOf(peer)).putExtra("tag", tag);
        PendingIntent decPi = PendingIntent.getBroadcast(ctx, ("dec" + tag).hashCode(), dec, flags);

        // CallStyle needs a named Person; an empty or null caller name falls back to "Landatro".
        Person caller = new Person.Builder().setName(who != null && !who.isEmpty() ? who : "Landatro").setImportant(true).build();
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "calls")
                .setSmallIcon(R.drawable.ic_stat_landatro)
                .setContentTitle(who)
                .setContentText(video ? "📹 مكالمة فيديو واردة" : "📞 مكالمة صوتية واردة")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setFullScreenIntent(showPi, true)   // launches the incoming-call screen over the lock screen
                .setContentIntent(showPi)
                .setOngoing(true)
                .setTimeoutAfter(50000L)             // notification stops ringing after 50s
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decPi, ansPi))
                .addPerson(caller);
        // If build or notify throws, for example when CallStyle is rejected, the plain fallback
        // notice is posted instead.
        try {
            Notification n = b.build();
            n.flags |= Notification.FLAG_INSISTENT;   // keep ringing until answered or dismissed
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(CALL_TAG + tag, 1, n);
        } catch (Throwable t) { fallbackCallNotice(ctx, peer, who); /* degrade to the tappable notice, don't die */ }

        // When the app is on its own screen, also open the call screen directly
        // so the ringing UI shows immediately (the notification handles backgrounded).
        if (MainActivity.inForeground) {
            // The notification is already posted, so a failed direct launch is ignored.
            try { ctx.startActivity(show); } catch (Exception ignored) {}
        }
    }

    // ── Chat messages as a native MessagingStyle conversation ────
    private static Person me(Context ctx) { return new Person.Builder().setName("أنت").setKey("me").build(); }

    /**
     * Returns the MessagingStyle of the active chat notification for this peer, or null when none
     * is showing or none can be extracted, so callers can tell a new conversation from an ongoing
     * one.
     */
    private static NotificationCompat.MessagingStyle existingStyle(Context ctx, String peer) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if ((CHAT_TAG + peer).equals(sbn.getTag())) {
                NotificationCompat.MessagingStyle s = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                        sbn.getNotification());
                if (s != null) return s;
            }
        }
        return null;
    }

    static void showMessage(Context ctx, Map<String, String> d) {
        // The sender id comes from "sender", else "from"; without one there is no tag to post
        // under, so nothing is shown.
        String peer = d.get("sender") != null ? d.get("sender") : d.get("from");
        if (peer == null || peer.isEmpty()) return;
        String name = d.get("title") != null ? d.get("title") : "Landatro";
        String body = d.get("body") != null ? d.get("body") : "";

        Person sender = new Person.Builder().setName(name).setKey("u" + peer).build();
        // Reusing the existing style keeps earlier messages in the bubble; a new style starts
        // empty with "me" as its user.
        NotificationCompat.MessagingStyle style = existingStyle(ctx, peer);
        if (style == null) style = new NotificationCompat.MessagingStyle(me(ctx));
        style.addMessage(body, System.currentTimeMillis(), sender);

        post(ctx, peer, name, style, d.get("url"), /*fromMe*/false);
    }

    /** Re-posts an existing conversation with the user's own reply added as one of MY bubbles. */
    static void appendMyReply(Context ctx, String peer, CharSequence msg) {
        NotificationCompat.MessagingStyle style = existingStyle(ctx, peer);
        // With no conversation on screen there is nothing to append to, so the reply is not shown.
        if (style == null) return;
        style.addMessage(msg, System.currentTimeMillis(), (Person) null);
        // The name is taken from the conversation title when one is set, else empty.
        post(ctx, peer, style.getConversationTitle() != null ? String.valueOf(style.getConversationTitle()) : "",
                style, null, /*fromMe*/true);
    }

    private static void post(Context ctx, String peer, String name, NotificationCompat.MessagingStyle style,
                             String url, boolean fromMe) {
        // The reply PendingIntent must be mutable on Android 12+ so the system can fill in the
        // typed RemoteInput text; the other intents stay immutable.
        int mut = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

        // Tap → open the conversation in the app.
        Intent open = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("landatro_url", url != null ? url : "/#/chat/" + peer);
        PendingIntent tap = PendingIntent.getActivity(ctx, ("open" + peer).hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Inline Reply (RemoteInput) — reply without opening the app.
        RemoteInput ri = new RemoteInput.Builder(LandatroActionReceiver.KEY_REPLY).setLabel("رد…").build();
        Intent reply = new Intent(ctx, LandatroActionReceiver.class).setAction(LandatroActionReceiver.REPLY)
                .putExtra("from", peer);
        // The request codes "open"+peer, "rep"+peer and "read"+peer keep each peer's three actions
        // separate, and each conversation separate from the others.
        PendingIntent replyPi = PendingIntent.getBroadcast(ctx, ("rep" + peer).hashCode(), reply,
                mut | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_landatro, "رد", replyPi)
                .addRemoteInput(ri).setAllowGeneratedReplies(true)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).build();

        // Mark as read, handled by the receiver without opening the app.
        Intent read = new Intent(ctx, LandatroActionReceiver.class).setAction(LandatroActionReceiver.READ)
                .putExtra("from", peer);
        PendingIntent readPi = PendingIntent.getBroadcast(ctx, ("read" + peer).hashCode(), read,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action readAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_stat_landatro, "تم القراءة", readPi)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false).build();

        // Posted on the "messages" channel and grouped under "landatro_chats" so multiple
        // conversations can be grouped together.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "messages")
                .setSmallIcon(R.drawable.ic_stat_landatro)
                .setStyle(style)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setOnlyAlertOnce(fromMe)   // my own reply shouldn't re-buzz
                .setGroup("landatro_chats")
                .addAction(replyAction)
                .addAction(readAction);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(CHAT_TAG + peer, 2, b.build()); // same id → updates the bubble in place
    }

    static void cancelChat(Context ctx, String peer) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same tag and id as post, so it removes exactly this peer's conversation.
        if (nm != null) nm.cancel(CHAT_TAG + peer, 2);
    }

    /** Clear incoming-call notifications: the one with the given tag suffix, or all of them when none is given. */
    static void cancelCall(Context ctx, String tag) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // A non-empty tag is a suffix: "call-42" cancels "landatro_callcall-42" with id 1.
        if (tag != null && !tag.isEmpty()) nm.cancel(CALL_TAG + tag, 1);
        else for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            // With no tag, every active notification whose tag starts with CALL_TAG is cancelled,
            // including fallback notices for any peer.
            if (sbn.getTag() != null && sbn.getTag().startsWith(CALL_TAG)) nm.cancel(sbn.getTag(), sbn.getId());
        }
    }
}
