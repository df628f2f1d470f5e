/*
 * The native call engine, one per process. Calls are signalled over one WebSocket to the app's server, at
 * the base URL and with the token that LandatroAudioPlugin.setAuth keeps in LandatroActionReceiver.prefs,
 * as JSON messages {type, to, ...} that the server relays to the other side as {type, from, ...}: offer,
 * answer, candidate, ringing, decline, busy, hangup and camera; the server itself answers unavailable, and
 * hands a call still waiting for this user back on sync. Media runs through WebRTC. Fields and state change
 * under this object's lock; the listener hears of them on the main thread.
 */
package com.landatro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class NativeCall {

    enum State { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE }

    /** Called on the main thread. */
    interface Listener {
        void onStateChanged();
        void onRemoteVideo(VideoTrack t);
        void onLocalVideo(VideoTrack t);
        void onEnded(String reason);
    }

    /** An unanswered outgoing call ends after RING_MS, a call that connects no media after CONNECT_MS. */
    static final long RING_MS = 45000L, CONNECT_MS = 20000L;
    /** A ringing call older than this is stale; the screen waits this long for the offer it answers. */
    static final long STALE_MS = 60000L, ANSWER_WAIT_MS = 15000L;
    private static final List<String> STREAM = Collections.singletonList("landatro");

    static NativeCall instance;

    static synchronized NativeCall get(Context c) {
        if (instance == null) instance = new NativeCall(c.getApplicationContext());
        return instance;
    }

    /** Opens the call screen from any context. */
    static Intent screen(Context c) {
        return new Intent(c, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    volatile State state = State.IDLE;
    volatile int peer;
    volatile String peerName = "", peerAvatar = "";
    volatile boolean video, muted, speaker, camOn, remoteCamOn, remoteRinging;
    volatile long startedAt;
    volatile EglBase egl;

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private WebSocketClient socket;
    /** Signals waiting for the socket to open. */
    private final List<String> outbox = new ArrayList<>();
    /** When the current call began to ring (elapsedRealtime). */
    private long since;
    /** The peer whose offer the screen answers as soon as it arrives, until answerUntil. */
    private int answerPeer;
    private long answerUntil;
    private SessionDescription remoteOffer;
    private final List<IceCandidate> candidates = new ArrayList<>();
    private PeerConnectionFactory factory;
    private PeerConnection pc;
    private AudioTrack localAudio;
    private VideoTrack localVideo, remoteVideo;
    private CameraVideoCapturer camera;
    private final Runnable noAnswer = () -> expire(State.OUTGOING, "noanswer");
    private final Runnable noMedia = () -> expire(State.CONNECTING, "timeout");

    private NativeCall(Context ctx) { this.ctx = ctx; }

    void setListener(Listener l) { listener = l; }

    int peerId() { return peer; }

    VideoTrack localTrack() { return localVideo; }

    VideoTrack remoteTrack() { return remoteVideo; }

    // ───── Signalling ─────

    /** Opens the socket when there is none and auth is known. */
    synchronized void ensureSocket() {
        if (socket != null && !socket.isClosed()) return;
        SharedPreferences p = LandatroActionReceiver.prefs(ctx);
        String token = p.getString("token", ""), base = p.getString("base", "");
        if (token.isEmpty() || !base.startsWith("http")) return;
        try {
            socket = new WebSocketClient(URI.create(base.replaceFirst("^http", "ws") + "/ws"),
                    Collections.singletonMap("Authorization", "Bearer " + token)) {
                @Override public void onOpen(ServerHandshake h) { flush(this); }
                @Override public void onMessage(String m) { main.post(() -> onSignal(m)); }
                @Override public void onClose(int code, String reason, boolean remote) { closed(this); }
                @Override public void onError(Exception e) {}
            };
            socket.connect();
        } catch (Exception e) {
            socket = null;
        }
    }

    /** Drops the socket, so that the next ensureSocket connects with the auth stored now. */
    synchronized void resetSocket() {
        if (socket != null) socket.close();
        socket = null;
        outbox.clear();
    }

    private synchronized void flush(WebSocketClient s) {
        if (s != socket) return;
        for (String m : outbox) s.send(m);
        outbox.clear();
    }

    private synchronized void closed(WebSocketClient s) {
        if (s != socket) return;
        socket = null;
        outbox.clear();
    }

    /** Sends {type, to: peer, key, value, ...}, once the socket is open. */
    private synchronized void send(String type, int to, Object... more) {
        try {
            JSONObject m = new JSONObject().put("type", type);
            if (to != 0) m.put("to", to);
            for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
            if (socket != null && socket.isOpen()) socket.send(m.toString());
            else {
                outbox.add(m.toString());
                ensureSocket();
            }
        } catch (JSONException ignored) {}
    }

    /** Asks the server for a call still waiting for this user. */
    void syncNow() { send("sync", 0); }

    private synchronized void onSignal(String text) {
        JSONObject m;
        try { m = new JSONObject(text); } catch (JSONException e) { return; }
        String type = m.optString("type");
        int from = m.optInt("from");
        if ("offer".equals(type)) { offer(from, m); return; }
        if (state == State.IDLE || from != peer) return;
        switch (type) {
            case "answer":
                if (state == State.OUTGOING) {
                    state = State.CONNECTING;
                    main.removeCallbacks(noAnswer);
                    main.postDelayed(noMedia, CONNECT_MS);
                    changed();
                }
                if (pc != null) pc.setRemoteDescription(new Sdp(this::addCandidates),
                    new SessionDescription(SessionDescription.Type.ANSWER, m.optString("sdp")));
                break;
            case "candidate":
                candidates.add(new IceCandidate(m.optString("mid"), m.optInt("index"), m.optString("candidate")));
                if (pc != null && state != State.OUTGOING) addCandidates();
                break;
            case "ringing":
                if (state == State.OUTGOING) { remoteRinging = true; changed(); }
                break;
            case "camera":
                remoteCamOn = m.optBoolean("on");
                changed();
                break;
            case "decline": end("declined"); break;
            case "busy": case "unavailable": end(type); break;
            case "hangup": end("ended"); break;
            default:
        }
    }

    private void offer(int from, JSONObject m) {
        SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, m.optString("sdp"));
        if (state != State.IDLE) {
            if (from == peer && (state == State.CONNECTING || state == State.ACTIVE) && pc != null) {
                // The other side renegotiates, for example to add its camera.
                pc.setRemoteDescription(new Sdp(() -> pc.createAnswer(new Sdp(null), new MediaConstraints())), sdp);
            } else if (from != peer) send("busy", from);
            return;
        }
        boolean answer = answerPeer == from && SystemClock.elapsedRealtime() < answerUntil;
        fresh(from, m.optString("name"), m.optString("avatar"), m.optBoolean("video"), State.INCOMING);
        remoteOffer = sdp;
        send("ringing", from);
        if (answer) accept();
        else {
            changed();
            LandatroMessagingService.showIncoming(ctx, from, peerName, video);
        }
    }

    // ───── Calls ─────

    private void fresh(int to, String name, String avatar, boolean withVideo, State s) {
        peer = to;
        peerName = name;
        peerAvatar = avatar;
        video = withVideo;
        remoteCamOn = withVideo;
        muted = speaker = camOn = remoteRinging = false;
        startedAt = 0L;
        answerPeer = 0;
        candidates.clear();
        since = SystemClock.elapsedRealtime();
        state = s;
    }

    synchronized void startOutgoing(int to, String name, String avatar, boolean withVideo) {
        if (state != State.IDLE) return;
        fresh(to, name, avatar, withVideo, State.OUTGOING);
        begin();
        pc.createOffer(new Sdp(null), new MediaConstraints());
        main.postDelayed(noAnswer, RING_MS);
        changed();
    }

    /** Answers that peer's offer now if it is here, else as soon as it arrives. */
    synchronized void answerWhenReady(int from) {
        if (state == State.INCOMING && peer == from) { accept(); return; }
        if (state != State.IDLE) return;
        answerPeer = from;
        answerUntil = SystemClock.elapsedRealtime() + ANSWER_WAIT_MS;
        syncNow();
    }

    synchronized void accept() {
        if (state != State.INCOMING) return;
        state = State.CONNECTING;
        LandatroMessagingService.cancelCall(ctx, "call-" + peer);
        begin();
        pc.setRemoteDescription(new Sdp(() -> {
            addCandidates();
            pc.createAnswer(new Sdp(null), new MediaConstraints());
        }), remoteOffer);
        main.postDelayed(noMedia, CONNECT_MS);
        changed();
    }

    synchronized void decline() {
        if (state != State.INCOMING) return;
        send("decline", peer);
        end("ended");
    }

    synchronized void hangup() { hangup("ended"); }

    /** Tells the other side, then ends the call for that reason. */
    private synchronized void hangup(String reason) {
        if (state == State.IDLE) return;
        send("hangup", peer);
        end(reason);
    }

    /** Sets a call that rang past its time, or lost its connection, back to IDLE. */
    synchronized void sweepStale() {
        boolean ringing = state == State.INCOMING || state == State.OUTGOING;
        if (ringing ? SystemClock.elapsedRealtime() - since > STALE_MS
            : state != State.IDLE && (pc == null || pc.connectionState().ordinal()
                > PeerConnection.PeerConnectionState.CONNECTED.ordinal())) end("timeout");
    }

    private synchronized void expire(State s, String reason) {
        if (state == s) hangup(reason);
    }

    private void end(String reason) {
        if (state == State.IDLE) return;
        state = State.IDLE;
        remoteRinging = false;
        main.removeCallbacks(noAnswer);
        main.removeCallbacks(noMedia);
        if (camera != null) camera.dispose();
        if (pc != null) pc.dispose();
        camera = null;
        pc = null;
        localAudio = null;
        localVideo = null;
        remoteVideo = null;
        remoteOffer = null;
        candidates.clear();
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
        CallService.stop(ctx);
        LandatroMessagingService.cancelCall(ctx, "call-" + peer);
        tell(l -> l.onEnded(reason));
    }

    /** Tells the listener, if there is one by then, on the main thread. */
    private void tell(Consumer<Listener> news) {
        main.post(() -> { Listener l = listener; if (l != null) news.accept(l); });
    }

    private void changed() {
        tell(Listener::onStateChanged);
        CallService.refresh(ctx);
    }

    // ───── Media ─────

    /** Call audio, the ongoing-call service, and a connection with the local tracks. */
    private void begin() {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(speaker);
        CallService.start(ctx, video, peerName, String.valueOf(peer));
        if (factory == null) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
            egl = EglBase.create();
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), observer);
        localAudio = factory.createAudioTrack("audio", factory.createAudioSource(new MediaConstraints()));
        pc.addTrack(localAudio, STREAM);
        if (video) addCamera();
    }

    private void addCamera() {
        Camera2Enumerator cams = new Camera2Enumerator(ctx);
        String name = cams.getDeviceNames()[0];
        for (String n : cams.getDeviceNames()) if (cams.isFrontFacing(n)) name = n;
        camera = cams.createCapturer(name, null);
        VideoSource source = factory.createVideoSource(false);
        camera.initialize(SurfaceTextureHelper.create("camera", egl.getEglBaseContext()), ctx,
            source.getCapturerObserver());
        camera.startCapture(1280, 720, 30);
        localVideo = factory.createVideoTrack("video", source);
        camOn = true;
        pc.addTrack(localVideo, STREAM);
        VideoTrack t = localVideo;
        tell(l -> l.onLocalVideo(t));
    }

    private void addCandidates() {
        for (IceCandidate c : candidates) pc.addIceCandidate(c);
        candidates.clear();
    }

    private synchronized void connected() {
        if (state != State.CONNECTING) return;
        state = State.ACTIVE;
        startedAt = System.currentTimeMillis();
        main.removeCallbacks(noMedia);
        changed();
    }

    private synchronized void remoteVideo(VideoTrack t) {
        remoteVideo = t;
        video = remoteCamOn = true;
        tell(l -> l.onRemoteVideo(t));
    }

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override public void onIceCandidate(IceCandidate c) {
            send("candidate", peer, "mid", c.sdpMid, "index", c.sdpMLineIndex, "candidate", c.sdp);
        }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) {
            if (s == PeerConnection.PeerConnectionState.CONNECTED) connected();
        }
        @Override public void onTrack(RtpTransceiver t) {
            MediaStreamTrack track = t.getReceiver().track();
            if (track instanceof VideoTrack) remoteVideo((VideoTrack) track);
        }
    };

    /** Sends a description it created and sets it locally; runs next once a description is set. */
    private class Sdp implements SdpObserver {
        private final Runnable next;

        Sdp(Runnable next) { this.next = next; }

        @Override public void onCreateSuccess(SessionDescription d) {
            synchronized (NativeCall.this) {
                if (pc == null) return;
                send(d.type.canonicalForm(), peer, "sdp", d.description, "video", video);
                pc.setLocalDescription(new Sdp(null), d);
            }
        }
        @Override public void onSetSuccess() {
            synchronized (NativeCall.this) { if (next != null && pc != null) next.run(); }
        }
        @Override public void onCreateFailure(String error) { hangup("failed"); }
        @Override public void onSetFailure(String error) { hangup("failed"); }
    }

    // ───── In-call controls ─────

    synchronized void toggleMute() {
        muted = !muted;
        if (localAudio != null) localAudio.setEnabled(!muted);
        changed();
    }

    synchronized void toggleSpeaker() {
        speaker = !speaker;
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(speaker);
        changed();
    }

    synchronized void toggleCamera() {
        if (localVideo == null) return;
        camOn = !camOn;
        localVideo.setEnabled(camOn);
        send("camera", peer, "on", camOn);
        changed();
    }

    synchronized void switchCamera() {
        if (camera != null) camera.switchCamera(null);
    }

    /** Adds the camera to an audio call and offers the other side the new track. */
    synchronized void upgradeToVideo() {
        if (pc == null || localVideo != null) return;
        video = true;
        addCamera();
        pc.createOffer(new Sdp(null), new MediaConstraints());
        changed();
    }
}
