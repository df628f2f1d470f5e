/*
 * Checks how MainActivity hosts the web page: what it sets up at start, how its WebView clients
 * react to TLS errors, renderer loss, file choosers, downloads and fullscreen video, and how back
 * presses, lifecycle changes and incoming intents reach the page. Most checks read the WebView
 * through the bridge and inspect, via ShadowWebView, the clients and listener the activity
 * installed and the last JavaScript it evaluated. AppHost.start gives a ready activity; tests that
 * need pause, resume, new intents or recreation build one with ActivityController.
 */
package com.landatro;

import static com.landatro.AppHost.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The page's WebView comes from the bridge, so after recreation it is a different instance.
     */
    private static WebView page(MainActivity a) { return a.getBridge().getWebView(); }

    @Test
    public void startsWithItsPluginsAndChannels() throws Exception {
        // Two files in cache/picked, the old one backdated 25 hours (25 × 3600 × 1000 ms); startup
        // must delete it and keep the new one.
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked/old.jpg"), fresh = new File(old.getParentFile(), "new.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && fresh.createNewFile() && old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000));

        MainActivity a = start();

        for (String p : new String[] { "LandatroAudio", "LandatroMedia", "LandatroContacts", "PushNotifications" })
            assertNotNull(p, a.getBridge().getPlugin(p));
        // The page may start media playback without a user gesture.
        assertFalse(page(a).getSettings().getMediaPlaybackRequiresUserGesture());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        NotificationChannel messages = nm.getNotificationChannel("messages"), calls = nm.getNotificationChannel("calls");
        // Channel sounds point at raw resources as android.resource URIs under the package name.
        assertEquals("android.resource://com.landatro/" + R.raw.landatro_message, messages.getSound().toString());
        assertEquals("android.resource://com.landatro/" + R.raw.landatro_ring, calls.getSound().toString());
        // Vibration patterns alternate off and on times in ms: messages get two 120 ms pulses,
        // calls three 800 ms pulses 500 ms apart.
        assertArrayEquals(new long[] { 0, 120, 80, 120 }, messages.getVibrationPattern());
        assertArrayEquals(new long[] { 0, 800, 500, 800, 500, 800 }, calls.getVibrationPattern());
        // Call notifications stay fully visible on the lock screen.
        assertEquals(Notification.VISIBILITY_PUBLIC, calls.getLockscreenVisibility());
        assertNotNull(nm.getNotificationChannel("general"));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void sslErrorsProceedOnlyForThePinnedCertificate() throws Exception {
        MainActivity a = start();
        WebViewClient client = shadowOf(page(a)).getWebViewClient();
        // The pinned certificate comes from the keystore alias "landatro"; the second is any other
        // certificate, and the handler records which of proceed or cancel the client called.
        X509Certificate pinned = (X509Certificate) StandIn.cert.getCertificate("landatro"), other = StandIn.foreign();
        for (X509Certificate cert : new X509Certificate[] { pinned, other }) {
            String[] done = { "" };
            client.onReceivedSslError(page(a), new SslErrorHandler() {
                @Override public void proceed() { done[0] = "proceed"; }
                @Override public void cancel() { done[0] = "cancel"; }
            }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert), "https://localhost/"));
            assertEquals(cert == pinned ? "proceed" : "cancel", done[0]);
        }
    }

    @Test
    public void aDeadRendererIsRemovedAndTheActivityRecreated() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView dead = page(c.get());
        // Returning true reports the renderer loss as handled; the dead view is detached and
        // destroyed, and idling the main looper lets the recreated activity make a new WebView.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null));
        assertNull(dead.getParent());
        assertTrue(shadowOf(dead).wasDestroyCalled());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(page(c.get()) != dead);
    }

    /** Picked files: "my photo (1).jpg", or a nameless PNG. */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] { u.getLastPathSegment().equals("1") ? "my photo (1).jpg" : null, 3 });
            return c;
        }
        /**
         * Every picked file reports image/png, which gives the nameless file its extension.
         */
        @Override public String getType(Uri u) { return "image/png"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Mode 0 is a single pick and mode 1 a multiple pick in FileChooserParams; the other members
     * return nothing the chooser needs.
     */
    private static WebChromeClient.FileChooserParams accepting(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileUploadCopiesThePickedFilesForThePage() throws Exception {
        MainActivity a = start();
        WebChromeClient chrome = shadowOf(page(a)).getWebChromeClient();
        // got[0] starts non-null so that a later null proves the first callback was answered with
        // null.
        Uri[][] got = { { Uri.EMPTY }, null };
        chrome.onShowFileChooser(page(a), u -> got[0] = u, accepting(0, "image/*"));
        // The started activity is a chooser wrapping the real pick intent in EXTRA_INTENT.
        Intent single = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", single.getType());
        chrome.onShowFileChooser(page(a), u -> got[1] = u, accepting(1, "image/*, video/mp4", "image/*", ".pdf"));
        assertNull(got[0]);   // one chooser at a time: the first is answered null
        Intent outer = shadowOf(a).getNextStartedActivityForResult().intent, inner = outer.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", inner.getType());
        assertArrayEquals(new String[] { "image/*", "video/mp4" }, inner.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Robolectric.setupContentProvider(Picked.class, "picked");
        for (String n : new String[] { "1", "2" })
            shadowOf(a.getContentResolver()).registerInputStream(Uri.parse("content://picked/" + n), new java.io.ByteArrayInputStream("abc".getBytes()));
        Intent result = new Intent();
        // Multiple picks come back as ClipData, one item per file.
        result.setClipData(new android.content.ClipData("files", new String[0], new android.content.ClipData.Item(Uri.parse("content://picked/1"))));
        result.getClipData().addItem(new android.content.ClipData.Item(Uri.parse("content://picked/2")));
        shadowOf(a).receiveResult(outer, android.app.Activity.RESULT_OK, result);
        AppHost.idleUntil(() -> got[1] != null);
        // Each file is copied into cache/picked under a digits prefix: "my photo (1).jpg" becomes
        // my_photo__1_.jpg, and the nameless PNG becomes file.png; the copy holds the picked
        // bytes.
        assertTrue(got[1][0].getPath().matches(".*/cache/picked/\\d+_my_photo__1_\\.jpg"));
        assertTrue(got[1][1].getPath().matches(".*/cache/picked/\\d+_file\\.png"));
        assertEquals("abc", new String(Files.readAllBytes(new File(got[1][0].getPath()).toPath())));
        chrome.onShowFileChooser(page(a), u -> got[0] = u, accepting(0));
        // Set after opening the chooser so that only the cancelled result can turn it back to
        // null.
        got[0] = new Uri[0];
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(got[0]);   // cancelled
    }

    @Test
    public void pageDownloadsGoToDownloadManager() {
        MainActivity a = start();
        // The page's cookie for the download host must go with the request.
        CookieManager.getInstance().setCookie("https://x.test/", "s=1");
        // Video goes to Movies/Landatro, an APK straight into Download, anything else into
        // Download/Landatro; request i is the i-th case.
        String[][] cases = { { "https://x.test/clip.mp4", "video/mp4", "Movies/Landatro/clip.mp4" },
            { "https://x.test/app.apk", "application/vnd.android.package-archive", "Download/app.apk" },
            { "https://x.test/doc.pdf", "application/pdf", "Download/Landatro/doc.pdf" } };
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        for (int i = 0; i < cases.length; i++) {
            shadowOf(page(a)).getDownloadListener().onDownloadStart(cases[i][0], "UA", null, cases[i][1], 1);
            ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(i));
            assertTrue(r.getDestination().getPath().endsWith(cases[i][2]));
            assertTrue(r.getRequestHeaders().contains(android.util.Pair.create("User-Agent", "UA")));
            assertTrue(r.getRequestHeaders().contains(android.util.Pair.create("Cookie", "s=1")));
        }
        // Queuing a download shows a toast with the file name.
        assertEquals("⬇ doc.pdf", ShadowToast.getTextOfLatestToast());
        // A non-http(s) url is not queued but handed to an ACTION_VIEW intent.
        shadowOf(page(a)).getDownloadListener().onDownloadStart("ftp://x.test/f.bin", "UA", null, "x/y", 1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void fullscreenVideoAndBack() {
        MainActivity a = start();
        // Portrait is set first so the test can see it restored after fullscreen.
        a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View player = new View(a);
        boolean[] hidden = { false };
        // The player view is attached to the decor view, the screen kept on, the status bar hidden
        // and orientation switched to sensor landscape.
        shadowOf(page(a)).getWebChromeClient().onShowCustomView(player, () -> hidden[0] = true);
        assertEquals(a.getWindow().getDecorView(), player.getParent());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Back first leaves fullscreen and calls the hide callback, then goes back in page
        // history, and with no history moves the task to the back.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden[0] && player.getParent() == null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        shadowOf(page(a)).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(page(a)).getGoBackInvocations());
        shadowOf(page(a)).setCanGoBack(false);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test
    public void lifecycleReachesThePage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView wv = shadowOf(page(c.get()));
        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        c.pause();
        // Pausing dispatches a dijlapause event in the page.
        assertEquals("window.dispatchEvent(new Event('dijlapause'))", wv.getLastEvaluatedJavascript());
        // Both notifications are posted while paused; resuming clears every active notification.
        nm.notify("landatro_rejoin", 9, new Notification());
        nm.notify("landatro_callcall-2", 1, new Notification());
        c.resume();
        assertTrue(wv.getLastEvaluatedJavascript().contains("getElementById('view')"));
        // The resume probe reads the page's view element; the reply "1|0" counts as an empty page
        // and triggers one reload.
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1|0\"");   // an empty page
        assertEquals(1, wv.getReloadInvocations());
        assertEquals(0, nm.getActiveNotifications().length);
        // A probe that gets no reply reloads the page after 5 s.
        c.pause().resume();   // a page that does not answer
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, wv.getReloadInvocations());
        // With CallService.active set, resuming neither probes nor reloads, so the count stays 2.
        CallService.active = true;   // while a call runs, the page is neither probed nor reloaded
        c.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, wv.getReloadInvocations());
    }

    @Test
    public void callAndDeepLinkIntentsRunOnceThePageIsReady() {
        // Only create runs, yet the answer JavaScript is already evaluated; the call extra also
        // sets show-when-locked and turn-screen-on.
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class,
            new Intent().putExtra("landatro_call", true).putExtra("landatro_answer", "12")).create();
        MainActivity a = ac.get();
        ShadowWebView wv = shadowOf(page(a));
        assertTrue(shadowOf(a).getShowWhenLocked() && shadowOf(a).getTurnScreenOn());
        assertTrue(wv.getLastEvaluatedJavascript().contains("window.landatroAnswerCall(12)"));
        // The answer extra is removed once handled so that it does not run again.
        assertFalse(a.getIntent().hasExtra("landatro_answer"));
        // A "wait" reply from the page retries the same call after 500 ms.
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"wait\"");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(wv.getLastEvaluatedJavascript().contains("window.landatroAnswerCall(12)"));   // tried again
        // Each row is an extra, its value and the expected script; null means nothing may run, as
        // for a url containing a quote or an answer id that is not a plain number.
        String[][] cases = { { "landatro_url", "/#/chat/42", "location.hash='/chat/42'" },
            { "landatro_decline", "7", "window.landatroDeclineCall(7)" },
            { "landatro_url", "/#/x';alert(1)//", null }, { "landatro_answer", "1)+alert(2", null } };
        for (String[] c : cases) {
            String before = wv.getLastEvaluatedJavascript();
            Intent i = new Intent().putExtra(c[0], c[1]);
            ac.newIntent(i);
            // Reference equality proves no new script was evaluated for a refused value.
            if (c[2] == null) assertTrue(before == wv.getLastEvaluatedJavascript());
            else assertTrue(wv.getLastEvaluatedJavascript().contains(c[2]));
            // Every extra is removed from the intent, whether or not it ran.
            assertFalse(i.hasExtra(c[0]));
        }
    }
}
