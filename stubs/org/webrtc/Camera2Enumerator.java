/*
 * Stand-in for the WebRTC engine (org.webrtc, stream-webrtc-android), whose native core cannot load on the
 * machines that build and test this app. Only the members the app calls; no media flows.
 */
package org.webrtc;

/** The device's cameras: a front and a back one. */
public class Camera2Enumerator {
    public Camera2Enumerator(android.content.Context context) {}

    public String[] getDeviceNames() { return new String[] { "0", "1" }; }

    public boolean isFrontFacing(String name) { return "1".equals(name); }

    public CameraVideoCapturer createCapturer(String name, Object events) {
        return new CameraVideoCapturer(this, name);
    }
}
