package com.landatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsPluginsAndChannels() {
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked/old.jpg");
        File fresh = new File(old.getParentFile(), "fresh.jpg");
        old.getParentFile().mkdirs();
        try { old.createNewFile(); fresh.createNewFile(); } catch (Exception e) { throw new AssertionError(e); }
        old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);

        MainActivity a = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        for (String p : new String[] { "LandatroAudio", "LandatroMedia", "LandatroContacts", "PushNotifications" })
            assertNotNull(p, a.getBridge().getPlugin(p));
        assertFalse(a.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        NotificationChannel messages = nm.getNotificationChannel("messages"), calls = nm.getNotificationChannel("calls");
        assertEquals("android.resource://com.landatro/" + R.raw.landatro_message, messages.getSound().toString());
        assertEquals("android.resource://com.landatro/" + R.raw.landatro_ring, calls.getSound().toString());
        assertArrayEquals(new long[] { 0, 800, 500, 800, 500, 800 }, calls.getVibrationPattern());
        assertEquals(android.app.Notification.VISIBILITY_PUBLIC, calls.getLockscreenVisibility());
        assertNotNull(nm.getNotificationChannel("general"));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
