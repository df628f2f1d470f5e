/*
 * Stand-in for the WebRTC engine (org.webrtc, stream-webrtc-android), whose native core cannot load on the
 * machines that build and test this app. Only the members the app calls; no media flows.
 */
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }
}
