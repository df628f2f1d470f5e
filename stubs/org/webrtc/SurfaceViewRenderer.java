/*
 * Stand-in for the WebRTC engine (org.webrtc, stream-webrtc-android), whose native core cannot load on the
 * machines that build and test this app. Only the members the app calls; no media flows.
 */
package org.webrtc;

/** A surface for the frames of the tracks it is a sink of; init before use, release after. */
public class SurfaceViewRenderer extends android.view.SurfaceView implements VideoSink {
    private boolean initialised;

    public SurfaceViewRenderer(android.content.Context context) { super(context); }

    public void init(EglBase.Context shared, RendererCommon.RendererEvents events) {
        if (initialised) throw new IllegalStateException("Already initialized");
        initialised = true;
    }

    public void setScalingType(RendererCommon.ScalingType type) {}

    public void setMirror(boolean mirror) {}

    public void release() { initialised = false; }
}
