package com.landatro;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_USB_HEADSET;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET;
import static com.landatro.AppHost.call;
import static com.landatro.AppHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AudioPluginTest {
    /**
     * The Robolectric application, whose AudioManager, PowerManager and PackageManager shadows the
     * tests configure before calling the plugin.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Pulls the message out of a failed bridge answer, which carries it under error.message rather
     * than data.
     */
    private static String error(JSONObject answer) throws Exception { return answer.getJSONObject("error").getString("message"); }

    /**
     * Replaces the communication devices the shadow AudioManager reports with one device per given
     * type, in the given order, so each routing check sees exactly these choices.
     */
    private void devices(int... types) {
        List<AudioDeviceInfo> list = new ArrayList<>();
        for (int t : types) list.add(AudioDeviceInfoBuilder.newBuilder().setType(t).build());
        shadowOf(app.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(list);
    }

    @Test
    public void callAudioFromThePage() throws Exception {
        MainActivity a = start();
        AudioManager am = app.getSystemService(AudioManager.class);
        // The test expects a lock held on the earpiece and released on the speaker, so this wake
        // lock level is marked supported first.
        shadowOf(app.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // Earpiece, speaker and wired headset are all present; the assertion two lines below shows
        // startCall picks the wired headset over both built-ins.
        devices(TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER, TYPE_WIRED_HEADSET);
        assertTrue(call(a, "LandatroAudio", "startCall", "{\"peer\":\"2\",\"title\":\"Sara\"}").getBoolean("success"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(TYPE_WIRED_HEADSET, am.getCommunicationDevice().getType());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(AudioManager.STREAM_VOICE_CALL, a.getVolumeControlStream());
        // startCall passes its title to the started service as the "title" extra.
        assertEquals("Sara", shadowOf(app).getNextStartedService().getStringExtra("title"));
        assertTrue(call(a, "LandatroAudio", "setSpeaker", "{\"on\":true}").getJSONObject("data").getBoolean("speaker"));
        // Turning the speaker on moves the communication device to the built-in speaker and
        // releases the wake lock taken by startCall.
        assertEquals(TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        call(a, "LandatroAudio", "endCall", "{}");
        // endCall undoes everything startCall set up: normal mode, no communication device,
        // default volume stream, and CallService stopped.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertNull(am.getCommunicationDevice());
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, a.getVolumeControlStream());
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void earpieceRoutingPrefersBluetoothThenWiredThenUsb() throws Exception {
        MainActivity a = start();
        // In each case the expected device comes first: Bluetooth beats wired, USB and earpiece;
        // USB beats the earpiece; and with only built-ins and the speaker off, the earpiece wins
        // over the speaker.
        int[][] cases = { { TYPE_BLUETOOTH_SCO, TYPE_WIRED_HEADSET, TYPE_USB_HEADSET, TYPE_BUILTIN_EARPIECE },
            { TYPE_USB_HEADSET, TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER }, { TYPE_BUILTIN_EARPIECE, TYPE_BUILTIN_SPEAKER } };
        for (int[] c : cases) {
            devices(c);
            call(a, "LandatroAudio", "setSpeaker", "{\"on\":false}");
            assertEquals(c[0], app.getSystemService(AudioManager.class).getCommunicationDevice().getType());
        }
    }

    @Test
    public void authBridgeAndCallState() throws Exception {
        MainActivity a = AppHost.signIn("tok-1");
        assertEquals("tok-1", LandatroActionReceiver.prefs(app).getString("token", ""));
        JSONObject idle = call(a, "LandatroAudio", "callState", "{}").getJSONObject("data");
        assertEquals("IDLE", idle.getString("state"));
        assertFalse(call(a, "LandatroAudio", "getActiveCall", "{}").getJSONObject("data").getBoolean("active"));
        // With no call in progress, openCall starts no activity.
        call(a, "LandatroAudio", "openCall", "{}");
        assertNull(shadowOf(a).getNextStartedActivity());
        call(a, "LandatroAudio", "setAuth", "{\"token\":\"tok-3\",\"base\":\"" + StandIn.base() + "\"}");
        StandIn.awaitLog("ws 3 connected");   // the socket was reset and reopened with the new token

        new StandIn.Phone("tok-2");
        NativeCall.get(app).startOutgoing(2, "Sara", "", true);
        // Robolectric does not run a started service by itself, so the test builds CallService
        // from the intent that NativeCall.begin sent and runs its start command before
        // getActiveCall is asked.
        Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        JSONObject active = call(a, "LandatroAudio", "getActiveCall", "{}").getJSONObject("data");
        assertEquals("{\"active\":true,\"peer\":\"2\",\"video\":true}", active.toString());
        JSONObject state = call(a, "LandatroAudio", "callState", "{}").getJSONObject("data");
        // No answer has arrived, so NativeCall is still OUTGOING with the peer, name and video
        // flag given to startOutgoing.
        assertEquals("OUTGOING 2 Sara true", state.getString("state") + " " + state.getInt("peer") + " " + state.getString("name") + " " + state.getBoolean("video"));
        call(a, "LandatroAudio", "openCall", "{}");
        assertEquals(CallActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // An empty token clears every stored preference and closes the socket that was opened for
        // user 3.
        call(a, "LandatroAudio", "setAuth", "{\"token\":\"\"}");
        assertTrue(LandatroActionReceiver.prefs(app).getAll().isEmpty());
        StandIn.awaitLog("ws 3 closed");
    }

    /**
     * Builds package info for com.landatro whose signing info holds one signature, made from the
     * certificate's encoded bytes.
     */
    private static PackageInfo signedBy(Certificate cert) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.landatro";
        p.signingInfo = new SigningInfo();
        shadowOf(p.signingInfo).setSignatures(new Signature[] { new Signature(cert.getEncoded()) });
        return p;
    }

    @Test
    public void inAppUpdate() throws Exception {
        MainActivity a = start();
        // A plain http URL is rejected as "bad url" before any download starts.
        assertEquals("bad url", error(call(a, "LandatroAudio", "installUpdate", "{\"url\":\"http://localhost/u.apk\"}")));
        String url = "{\"url\":\"" + StandIn.https() + "/files/update.apk\"}";
        // Without permission to install packages, the plugin answers needs_permission and opens
        // the unknown-sources settings screen.
        assertEquals("needs_permission", error(call(a, "LandatroAudio", "installUpdate", url)));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());

        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setCanRequestPackageInstalls(true);
        PackageInfo own = signedBy(StandIn.cert.getCertificate("landatro"));
        shadowOf(pm).getInternalMutablePackageInfo("com.landatro").signingInfo = own.signingInfo;
        // Robolectric cannot verify an APK's signature on the JVM: the host says who signed the downloaded file.
        String downloaded = new File(app.getCacheDir(), "landatro-update.apk").getPath();
        shadowOf(pm).setPackageArchiveInfo(downloaded, own);
        Files.write(new File(StandIn.files, "update.apk").toPath(), new byte[300000]);
        // Registers an updateProgress listener so progress events reach the page and are recorded
        // in AppHost.ran.
        AppHost.post(a, "LandatroAudio", "addListener", "{\"eventName\":\"updateProgress\"}");

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(StandIn.cert, "landatro".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket cut = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);
        new Thread(() -> {
            try (Socket s = cut.accept()) {
                s.getInputStream().read(new byte[4096]);
                // Announces 300000 bytes but sends only two before closing, so the download ends
                // short.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 300000\r\n\r\nPK".getBytes());
            } catch (Exception ignored) {}
        }).start();
        String truncated = "{\"url\":\"https://localhost:" + cut.getLocalPort() + "/update.apk\"}";
        // A body shorter than its Content-Length fails as download_failed.
        assertEquals("download_failed", error(call(a, "LandatroAudio", "installUpdate", truncated)));

        assertTrue(call(a, "LandatroAudio", "installUpdate", url).getBoolean("success"));
        // A full download reports 100 percent with all 300000 bytes done.
        assertTrue(AppHost.ran.stream().anyMatch(js -> js.contains("\"pct\":100,\"done\":300000")));
        Intent installer = shadowOf(a).getNextStartedActivity();
        // The installer gets the cached file through the app's file provider, typed as an APK and
        // with read permission granted.
        assertEquals("content://com.landatro.fileprovider/cache/landatro-update.apk application/vnd.android.package-archive",
            installer.getData() + " " + installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // When the downloaded file's signer differs from the app's, the answer is download_failed,
        // the file is deleted and no installer opens.
        shadowOf(pm).setPackageArchiveInfo(downloaded, signedBy(StandIn.foreign()));
        assertEquals("download_failed", error(call(a, "LandatroAudio", "installUpdate", url)));
        assertFalse(new File(downloaded).exists());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void arabicSpeech() throws Exception {
        MainActivity a = start();
        // Empty text succeeds at once.
        assertTrue(call(a, "LandatroAudio", "speak", "{\"text\":\"\"}").getBoolean("success"));
        assertTrue(call(a, "LandatroAudio", "speak", "{\"text\":\"أهلا\"}").getBoolean("success"));
        // While the engine is still starting, the first text is accepted and held, but a second
        // one is refused with no_arabic_voice.
        assertEquals("no_arabic_voice", error(call(a, "LandatroAudio", "speak", "{\"text\":\"ثانية\"}")));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Once init succeeds with Arabic available, the held first text is spoken, and later texts
        // are spoken directly.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("أهلا", shadowOf(tts).getLastSpokenText());
        assertTrue(call(a, "LandatroAudio", "speak", "{\"text\":\"ثالثة\"}").getBoolean("success"));
        assertEquals("ثالثة", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void callReadinessAndItsFixes() throws Exception {
        MainActivity a = start();
        JSONObject r = call(a, "LandatroAudio", "callReadiness", "{}").getJSONObject("data");
        assertTrue(r.getBoolean("notifications") && r.getBoolean("callsChannel") && r.has("fullScreen") && r.has("battery") && r.has("brand"));
        // The mic is reported as not ready until RECORD_AUDIO is granted.
        assertFalse(r.getBoolean("mic"));
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        assertTrue(call(a, "LandatroAudio", "callReadiness", "{}").getJSONObject("data").getBoolean("mic"));
        // Each setting name maps to the settings screen fixCallSetting opens, and any unknown name
        // falls back to the app details screen.
        String[][] fixes = { { "battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS },
            { "fullScreen", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT }, { "callsChannel", Settings.ACTION_APP_NOTIFICATION_SETTINGS },
            { "other", Settings.ACTION_APPLICATION_DETAILS_SETTINGS } };
        for (String[] f : fixes) {
            call(a, "LandatroAudio", "fixCallSetting", "{\"what\":\"" + f[0] + "\"}");
            assertEquals(f[1], shadowOf(a).getNextStartedActivity().getAction());
        }
        call(a, "LandatroAudio", "fixCallSetting", "{\"what\":\"mic\"}");
        // Fixing "mic" requests permissions instead of opening a screen, two of them in one
        // request.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
    }
}
