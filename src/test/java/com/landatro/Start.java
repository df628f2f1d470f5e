package com.landatro;

import static com.landatro.AppHost.call;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host (README): Robolectric launches MainActivity from the launcher intent, then the
 * page signs in to the server that -Dlandatro.base names, as -Dlandatro.token's user, and the app stays up
 * for -Dlandatro.seconds. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void app() throws Exception {
        MainActivity a = AppHost.start();
        StringBuilder plugins = new StringBuilder();
        for (String p : new String[] { "LandatroAudio", "LandatroMedia", "LandatroContacts", "PushNotifications" })
            if (a.getBridge().getPlugin(p) != null) plugins.append(' ').append(p);
        System.out.println("Landatro is up: MainActivity with its bridge WebView at " + a.getBridge().getWebView().getUrl()
            + ", plugins:" + plugins);
        String base = System.getProperty("landatro.base"), token = System.getProperty("landatro.token", "tok-1");
        if (base == null) return;
        System.out.println("setAuth " + call(a, "LandatroAudio", "setAuth", "{\"token\":\"" + token + "\",\"base\":\"" + base + "\"}"));
        long until = System.currentTimeMillis() + 1000L * Long.getLong("landatro.seconds", 5);
        while (System.currentTimeMillis() < until) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("callState " + call(a, "LandatroAudio", "callState", "{}").getJSONObject("data"));
    }
}
