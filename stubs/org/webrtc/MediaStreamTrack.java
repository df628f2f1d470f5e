/*
 * Stand-in for the WebRTC engine (org.webrtc, stream-webrtc-android), whose native core cannot load on the
 * machines that build and test this app. Only the members the app calls; no media flows.
 */
package org.webrtc;

/** A track that can be switched on and off; a disposed one can be neither. */
public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true, disposed;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean on) {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        enabled = on;
        return true;
    }

    public void dispose() { disposed = true; }
}
