/*
 * Stand-in for the WebRTC engine (org.webrtc, stream-webrtc-android), whose native core cannot load on the
 * machines that build and test this app. Only the members the app calls; no media flows.
 */
package org.webrtc;

/** A track that can be switched on and off. */
public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean setEnabled(boolean on) {
        enabled = on;
        return true;
    }
}
