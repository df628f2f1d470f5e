/*
 * Stand-in for the WebRTC engine (org.webrtc, stream-webrtc-android), whose native core cannot load on the
 * machines that build and test this app. Only the members the app calls; no media flows.
 */
package org.webrtc;

/** A camera; switchCamera moves to the next one. */
public class CameraVideoCapturer {
    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String error);
    }

    private final Camera2Enumerator cameras;
    private String name;

    CameraVideoCapturer(Camera2Enumerator cameras, String name) { this.cameras = cameras; this.name = name; }

    public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver observer) {}

    public void startCapture(int width, int height, int fps) {}

    public String cameraName() { return name; }

    public void switchCamera(CameraSwitchHandler handler) {
        String[] names = cameras.getDeviceNames();
        name = names[(java.util.Arrays.asList(names).indexOf(name) + 1) % names.length];
        if (handler != null) handler.onCameraSwitchDone(cameras.isFrontFacing(name));
    }

    public void dispose() {}
}
