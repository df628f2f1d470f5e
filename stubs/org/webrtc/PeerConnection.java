/*
 * Stand-in for the WebRTC engine (org.webrtc, stream-webrtc-android), whose native core cannot load on the
 * machines that build and test this app. Only the members the app calls; no media flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes a session description that lists its local tracks ("m=audio"/"m=video" with "a=msid:"), reads the
 * remote one back into remote tracks, offers one host candidate once its local description is set, and
 * reports itself connected once both descriptions are set.
 */
public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class RTCConfiguration {
        public RTCConfiguration(List<?> iceServers) {}
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onConnectionChange(PeerConnectionState state);
        void onTrack(RtpTransceiver transceiver);
    }

    private final Observer observer;
    private final List<MediaStreamTrack> local = new ArrayList<>();
    private final Set<String> remoteIds = new HashSet<>();
    private SessionDescription localDescription, remoteDescription;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        local.add(track);
    }

    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        // Calls back synchronously on the caller's thread; the real library reports offers and
        // answers asynchronously on its signalling thread.
        o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            o.onCreateFailure("no remote offer");
        } else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    public void setLocalDescription(SdpObserver o, SessionDescription d) {
        localDescription = d;
        o.onSetSuccess();
        // Emits one fixed loopback host candidate on each call, where the real library gathers
        // candidates asynchronously.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) {
        // Any text starting with "v=0" is accepted; only the m= and a=msid: lines are read.
        if (d == null || d.description == null || !d.description.startsWith("v=0")) {
            o.onSetFailure("Failed to parse SessionDescription");
            return;
        }
        remoteDescription = d;
        o.onSetSuccess();
        String kind = null;
        for (String line : d.description.split("\r?\n")) {
            if (line.startsWith("m=")) kind = line.substring(2).split(" ")[0];
            else if (line.startsWith("a=msid:") && remoteIds.add(line)) {
                String id = line.substring(line.lastIndexOf(' ') + 1);
                MediaStreamTrack track = "video".equals(kind) ? new VideoTrack(id) : new AudioTrack(id);
                observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
            }
        }
        connectIfReady();
    }

    public boolean addIceCandidate(IceCandidate candidate) { return remoteDescription != null; }

    public PeerConnectionState connectionState() { return state; }

    public void close() { state = PeerConnectionState.CLOSED; }

    public void dispose() { close(); }

    /**
     * Goes straight from NEW to CONNECTED once both descriptions are set, with no ICE or DTLS work
     * as in the real library.
     */
    private void connectIfReady() {
        if (state != PeerConnectionState.NEW || localDescription == null || remoteDescription == null) return;
        observer.onConnectionChange(state = PeerConnectionState.CONNECTING);
        observer.onConnectionChange(state = PeerConnectionState.CONNECTED);
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStreamTrack t : local) {
            sdp.append("m=").append(t instanceof VideoTrack ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                .append("a=msid:landatro ").append(t.id()).append("\r\n");
        }
        return sdp.toString();
    }
}
