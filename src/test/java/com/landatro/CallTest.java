/*
 * Drives native calls end to end under Robolectric. A signed-in MainActivity asks the page bridge
 * to call, which starts CallActivity. A Phone object plays the other user: next reads the next
 * signal of a given type sent to it, and signal sends one back. Tests wait with idleUntil for the
 * shared NativeCall object to reach INCOMING, ACTIVE or IDLE. They check the call screen by
 * looking up views by text or content description. The mic permission must be granted before the
 * steps that send an offer or answer, because the screen holds them until the permission result.
 */
package com.landatro;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static com.landatro.AppHost.call;
import static com.landatro.AppHost.idleUntil;
import static com.landatro.AppHost.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landatro.NativeCall.State;
import com.landatro.StandIn.Phone;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.webrtc.SurfaceViewRenderer;

/** Native calls between this phone (Ahmad, user 1) and others that the server stand-in relays. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Session description with a single audio m-line, sent by the peer as the sdp of its offers
     * and answers.
     */
    static final String AUDIO = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:landatro audio\r\n";
    /**
     * Adds a video m-line, for the peer's re-offer once the camera has turned the call into a
     * video call.
     */
    static final String VIDEO = AUDIO + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:landatro video\r\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * NativeCall.get returns the one call object the tests read and write directly (state,
     * startedAt, muted, peer), so each test sees what the previous step left in it.
     */
    private NativeCall nc() { return NativeCall.get(app); }

    /** The page calls that user; the call screen opens. */
    private CallActivity dial(MainActivity a, int peer) throws Exception {
        // The peer goes over the bridge as a string and the reply's success flag must be true; a
        // rejected peer fails here.
        assertTrue(call(a, "LandatroAudio", "nativeCall", "{\"peer\":\"" + peer + "\",\"name\":\"P\"}").getBoolean("success"));
        // nativeCall only records the started intent, so the screen is built from it by hand and
        // setup runs its create, start and resume steps.
        return Robolectric.buildActivity(CallActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /**
     * Grants mic and camera first so no permission prompt stops the flow, then dials user 2, reads
     * the offer, answers with AUDIO and waits for ACTIVE.
     */
    private CallActivity activeCall(MainActivity a, Phone sara) throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA);
        CallActivity c = dial(a, 2);
        sara.next("offer");
        sara.signal("answer", 1, "sdp", AUDIO);
        idleUntil(() -> nc().state == State.ACTIVE);
        return c;
    }

    /**
     * findViewsWithText matches substrings and ignores case, so this can return more views than
     * the exact label; shows narrows the result.
     */
    private static ArrayList<View> views(Activity c, String text) {
        ArrayList<View> out = new ArrayList<>();
        c.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out;
    }

    private static boolean shows(Activity c, String text) {
        // A match counts only if it is on screen and, for a TextView, its whole text equals the
        // label, so "1:05" does not match "11:05"; views matched only by content description pass
        // without that check.
        return views(c, text).stream().anyMatch(v -> v.isShown() && !(v instanceof TextView && !text.equals(((TextView) v).getText().toString())));
    }

    /**
     * Clicks the first match; with no match get(0) throws and the test fails at that step.
     */
    private static void click(Activity c, String desc) { views(c, desc).get(0).performClick(); }

    /**
     * index is the position among SurfaceViewRenderers in depth-first order: in these tests index
     * 1 appears once the local camera starts and index 0 after the peer's video offer.
     */
    private static boolean videoShown(Activity c, int index) {
        ArrayList<View> found = new ArrayList<>();
        collect(c.getWindow().getDecorView(), found);
        return found.get(index).getVisibility() == View.VISIBLE;
    }

    /**
     * Pre-order walk, so a renderer is listed before any renderers nested inside it.
     */
    private static void collect(View v, ArrayList<View> found) {
        if (v instanceof SurfaceViewRenderer) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }

    @Test
    public void outgoingCallAsksForTheMicRingsAndRuns() throws Exception {
        MainActivity a = signIn("tok-1");
        Phone sara = new Phone("tok-2");
        // A peer string with a leading sign is refused with a "bad peer" error rather than
        // starting a call.
        assertEquals("bad peer", call(a, "LandatroAudio", "nativeCall", "{\"peer\":\"+2\"}").getJSONObject("error").getString("message"));
        CallActivity c = dial(a, 2);
        // The screen asks for the mic before anything is sent to the peer.
        assertEquals(RECORD_AUDIO, shadowOf(c).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // Request code 7 with result 0 (PERMISSION_GRANTED); only after this does the offer reach
        // the peer, carrying the caller's display name.
        c.onRequestPermissionsResult(7, new String[] { RECORD_AUDIO }, new int[] { 0 });
        assertEquals("Ahmad", sara.next("offer").getString("name"));
        // Before the peer rings, the screen shows the dialing label; the ringing signal switches
        // it to the ringing label.
        idleUntil(() -> shows(c, "جاري الاتصال…"));
        sara.signal("ringing", 1);
        idleUntil(() -> shows(c, "يرن…"));
        sara.signal("answer", 1, "sdp", AUDIO);
        idleUntil(() -> nc().state == State.ACTIVE);
        // Backdating the start by 65000 ms and advancing the clock one second lets the screen's
        // elapsed-time label refresh to 65 s, shown as 1:05.
        nc().startedAt = System.currentTimeMillis() - 65000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(c, "1:05"));
        // Dialing during a call returns a screen without starting a second call, and the active
        // state is unchanged.
        dial(a, 2);   // in a call: the screen is brought forward
        // Minimizing finishes the screen while the call stays ACTIVE.
        click(c, "تصغير");
        assertTrue(c.isFinishing() && nc().state == State.ACTIVE);
    }

    @Test
    public void incomingCallRingsAndIsAnsweredOnTheScreen() throws Exception {
        signIn("tok-1");
        Phone sara = new Phone("tok-2");
        // A call push for call 1 from user 2 makes this phone report ringing with state "open"
        // before any offer exists.
        AppHost.push("call", "1", "caller", "2", "name", "Sara");
        assertEquals("open", sara.next("ringing").getString("state"));
        // The incoming-call notification is tagged with the call id ("call-2") under id 1; the
        // same tag is checked for cancellation in busyAndDuplicateOffers.
        Notification n = shadowOf(nm).getNotification("landatro_callcall-2", 1);
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        sara.signal("offer", 1, "sdp", AUDIO, "video", false);
        idleUntil(() -> nc().state == State.INCOMING);
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // The answer action is a PendingIntent in the notification's extras; its saved intent
        // opens the call screen, which answers once the mic is granted.
        Intent answer = shadowOf((PendingIntent) n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).getSavedIntent();
        Robolectric.buildActivity(CallActivity.class, answer).setup();
        assertTrue(sara.next("answer").getString("sdp").contains("m=audio"));
        idleUntil(() -> nc().state == State.ACTIVE);
        // Reaching ACTIVE removes the incoming-call notification.
        assertNull(shadowOf(nm).getNotification("landatro_callcall-2", 1));
    }

    @Test
    public void inCallControls() throws Exception {
        MainActivity a = signIn("tok-1");
        Phone sara = new Phone("tok-2");
        CallActivity c = activeCall(a, sara);
        click(c, "كتم");
        click(c, "السماعة");
        // Mute sets NativeCall.muted, and the speaker control turns the AudioManager speakerphone
        // on.
        assertTrue(nc().muted && app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        // With no camera running, the camera control adds video and re-offers, so the peer's next
        // offer contains a video m-line.
        click(c, "الكاميرا");   // no camera yet: the call becomes a video call
        assertTrue(sara.next("offer").getString("sdp").contains("m=video"));
        idleUntil(() -> videoShown(c, 1));
        // The peer's own video re-offer is answered, and its remote renderer becomes visible.
        sara.signal("offer", 1, "sdp", VIDEO, "video", true);
        assertTrue(sara.next("answer").has("sdp"));
        idleUntil(() -> videoShown(c, 0));
        // A second camera press stops local video, sends a camera signal with on=false and hides
        // the local renderer, without a new offer.
        click(c, "الكاميرا");
        assertFalse(sara.next("camera").getBoolean("on"));
        idleUntil(() -> !videoShown(c, 1));
        // The capturer sits in a private field, so reflection compares camera names before and
        // after the flip control.
        java.lang.reflect.Field camera = NativeCall.class.getDeclaredField("camera");
        camera.setAccessible(true);
        String before = ((org.webrtc.CameraVideoCapturer) camera.get(nc())).cameraName();
        click(c, "قلب الكاميرا");
        assertFalse(before.equals(((org.webrtc.CameraVideoCapturer) camera.get(nc())).cameraName()));
        // Ending sends hangup, shows the ended label and puts the audio mode back to MODE_NORMAL;
        // the screen finishes after two more seconds.
        click(c, "إنهاء");
        sara.next("hangup");
        idleUntil(() -> shows(c, "انتهت المكالمة"));
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(c.isFinishing());
    }

    @Test
    public void eachEndReasonIsShown() throws Exception {
        MainActivity a = signIn("tok-1");
        Phone sara = new Phone("tok-2");
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // Each pair is the peer's signal and the label it must produce; the empty signal means no
        // reply, handled by advancing the clock by RING_MS so the ring timeout ends the call.
        String[][] ends = { { "decline", "الخط مشغول" }, { "busy", "مشغول بمكالمة أخرى" }, { "hangup", "انتهت المكالمة" }, { "", "ما رد" } };
        for (String[] end : ends) {
            CallActivity c = dial(a, 2);
            sara.next("offer");
            if (end[0].isEmpty()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeCall.RING_MS));
            else sara.signal(end[0], 1);
            idleUntil(() -> shows(c, end[1]));
            // Each end must leave NativeCall IDLE, or the next dial in the loop would find a call
            // already running.
            assertEquals(State.IDLE, nc().state);
        }
        // User 3 has no connected Phone here, so the call ends with the unavailable label instead
        // of ringing.
        CallActivity c = dial(a, 3);   // Omar is not connected
        idleUntil(() -> shows(c, "غير متاح"));
    }

    @Test
    public void ongoingCallService() throws Exception {
        signIn("tok-1");
        Phone sara = new Phone("tok-2");
        // Starting the call on NativeCall directly, without a screen, is enough to start
        // CallService; the service is then driven by hand.
        nc().startOutgoing(2, "Sara", "", false);
        CallService s = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Sara", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("جاري الاتصال…", n.extras.getString(Notification.EXTRA_TEXT));
        // The service holds a wake lock while the call runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        sara.next("offer");
        sara.signal("answer", 1, "sdp", AUDIO);
        idleUntil(() -> nc().state == State.ACTIVE);
        // On ACTIVE the notification with id 42 switches to an in-call text with a chronometer
        // whose base is startedAt, so it counts from the moment of answering.
        Notification on = shadowOf(nm).getNotification(42);
        assertEquals("📞 مكالمة جارية", on.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(on.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(nc().startedAt, on.when);
        // The first action of the dialing notification goes to LandatroActionReceiver and hangs
        // up: the peer receives hangup and the service is stopped.
        new LandatroActionReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        sara.next("hangup");
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        s.onDestroy();
        // After onDestroy the static active flag is cleared and the wake lock released.
        assertFalse(CallService.active || ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void busyAndDuplicateOffers() throws Exception {
        signIn("tok-1");
        Phone sara = new Phone("tok-2"), omar = new Phone("tok-3");
        // An offer arriving with no call running puts this phone in INCOMING for user 2.
        sara.signal("offer", 1, "sdp", AUDIO);
        idleUntil(() -> nc().state == State.INCOMING);
        // A repeat offer from the ringing peer changes nothing, while an offer from user 3 gets a
        // busy reply with from=1.
        sara.signal("offer", 1, "sdp", AUDIO);
        omar.signal("offer", 1, "sdp", AUDIO);
        assertEquals(1, omar.next("busy").getInt("from"));
        assertNotNull(shadowOf(nm).getNotification("landatro_callcall-2", 1));
        // A call push from another caller while ringing posts no second notification and keeps
        // peer 2 ringing.
        AppHost.push("call", "1", "caller", "3");
        assertNull(shadowOf(nm).getNotification("landatro_callcall-3", 1));
        assertEquals(State.INCOMING, nc().state);
        assertEquals(2, nc().peer);
        // cancel_call with the call id removes that incoming notification.
        AppHost.push("cancel_call", "call-2");
        assertNull(shadowOf(nm).getNotification("landatro_callcall-2", 1));
    }

    @Test
    public void answerBeforeTheOfferArrivesAndStaleRinging() throws Exception {
        MainActivity a = signIn("tok-1");
        Phone sara = new Phone("tok-2");
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // The screen opens with an answer extra before any offer exists; after the sync reports
        // nothing pending and two seconds pass it stays open.
        CallActivity c = Robolectric.buildActivity(CallActivity.class, NativeCall.screen(app).putExtra("answer", "2")).setup().get();
        StandIn.awaitLog("ws 1 sync nothing pending");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(c.isFinishing());   // the screen waits for the offer
        // When the offer arrives, the pending answer is sent without further input.
        sara.signal("offer", 1, "sdp", AUDIO);
        sara.next("answer");
        idleUntil(() -> nc().state == State.ACTIVE);
        nc().hangup();
        sara.signal("offer", 1, "sdp", AUDIO);
        idleUntil(() -> nc().state == State.INCOMING);
        // After a hangup, a new offer left ringing past STALE_MS is dropped, so the bridge reports
        // IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NativeCall.STALE_MS + 1000));
        assertEquals("IDLE", call(a, "LandatroAudio", "callState", "{}").getJSONObject("data").getString("state"));
    }

    @Test
    public void noMicrophoneEndsTheCall() throws Exception {
        signIn("tok-1");
        Phone sara = new Phone("tok-2");
        sara.signal("offer", 1, "sdp", AUDIO);
        idleUntil(() -> nc().state == State.INCOMING);
        CallActivity c = Robolectric.buildActivity(CallActivity.class, NativeCall.screen(app).putExtra("answer", "2")).setup().get();
        // Result -1 (PERMISSION_DENIED) for the mic declines the incoming call and finishes the
        // screen.
        c.onRequestPermissionsResult(7, new String[] { RECORD_AUDIO }, new int[] { -1 });
        sara.next("decline");
        assertTrue(c.isFinishing());
    }
}
