/*
 * Exposes Android call-audio control and related native helpers to the JavaScript layer as
 * Capacitor plugin methods, each of which resolves or rejects its PluginCall. startCall switches
 * the AudioManager into communication mode and calls route, which also drives the proximity wake
 * lock. setSpeaker re-routes during a call, and endCall undoes the mode, routing, volume stream,
 * wake lock and service, so it is the counterpart to startCall. The auth, call-state and
 * call-screen methods delegate to NativeCall and CallService and read their shared state.
 * installUpdate downloads on its own thread and launches the installer only after a length check
 * and a signer check, while speak keeps one lazily built TextToSpeech engine in fields across
 * calls.
 */
package com.landatro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Call-audio routing on Android (earpiece / loudspeaker / headsets) plus the
 * native call, update, text-to-speech and call-readiness helpers exposed to JS.
 */
@CapacitorPlugin(name = "LandatroAudio")
public class LandatroAudioPlugin extends Plugin {

    /**
     * Looked up from the current context on every use rather than cached in a field.
     */
    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void startCall(PluginCall call) {
        AudioManager a = am();
        // Communication mode is set before routing, so the device or speakerphone choice made in
        // route applies while that mode is active.
        a.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Comparing against Boolean.TRUE turns a null result into false instead of unboxing null;
        // an absent "speaker" means earpiece or headset routing.
        boolean speaker = Boolean.TRUE.equals(call.getBoolean("speaker", false));
        route(a, speaker);
        // Volume keys control the call stream while the call is up.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Foreground service so the call survives being backgrounded.
        try {
            // The video flag, a default title and an empty default peer are passed through; any
            // exception is caught below, so the call still resolves.
            CallService.start(getContext(),
                Boolean.TRUE.equals(call.getBoolean("video", false)),
                call.getString("title", "Landatro"),
                call.getString("peer", ""));
        } catch (Exception e) {
            // Best-effort: a service start failure must never break the call itself.
        }
        // Echoes the requested speaker flag, for example {speaker:true}. It does not report
        // whether a matching output device was actually found.
        JSObject r = new JSObject();
        r.put("speaker", speaker);
        call.resolve(r);
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // A missing "on" value is treated as false, so setSpeaker with no arguments routes back to
        // a headset or the earpiece.
        boolean speaker = Boolean.TRUE.equals(call.getBoolean("on", false));
        route(am(), speaker);
        JSObject r = new JSObject();
        r.put("speaker", speaker);
        call.resolve(r);
    }

    @PluginMethod
    public void endCall(PluginCall call) {
        AudioManager a = am();
        // API 31+ routing goes through setCommunicationDevice, so that device is cleared; older
        // versions used the speakerphone flag, so that flag is reset instead.
        if (Build.VERSION.SDK_INT >= 31) { a.clearCommunicationDevice(); }
        else { a.setSpeakerphoneOn(false); }
        // Restores normal mode, hands the volume keys back to the default stream, releases the
        // proximity lock and stops the service; a stop failure is swallowed, so endCall always
        // resolves.
        a.setMode(AudioManager.MODE_NORMAL);
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        setProximity(false);
        try { CallService.stop(getContext()); } catch (Exception ignored) {}
        call.resolve();
    }

    /**
     * On API 31+ picks a concrete device: the built-in speaker when speaker is true, otherwise the
     * first available of Bluetooth SCO, wired headset, USB headset, then earpiece. For example,
     * with a wired headset and the earpiece both present, the headset is chosen. If no device
     * matches, the current device is left unchanged. Below 31 only the speakerphone flag is
     * toggled. In every branch the proximity lock follows !speaker, so it is held even when a
     * headset is chosen.
     */
    private void route(AudioManager a, boolean speaker) {
        if (Build.VERSION.SDK_INT >= 31) {
            List<AudioDeviceInfo> devs = a.getAvailableCommunicationDevices();
            AudioDeviceInfo target = speaker ? find(devs, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                : (find(devs, AudioDeviceInfo.TYPE_BLUETOOTH_SCO) != null ? find(devs, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                    : find(devs, AudioDeviceInfo.TYPE_WIRED_HEADSET) != null ? find(devs, AudioDeviceInfo.TYPE_WIRED_HEADSET)
                    : find(devs, AudioDeviceInfo.TYPE_USB_HEADSET) != null ? find(devs, AudioDeviceInfo.TYPE_USB_HEADSET)
                    : find(devs, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE));
            if (target != null) a.setCommunicationDevice(target);
        } else {
            a.setSpeakerphoneOn(speaker);
        }
        setProximity(!speaker);
    }

    /**
     * Linear scan that returns the first device of the given type, or null; route tests for null
     * to fall through its preference chain.
     */
    private static AudioDeviceInfo find(List<AudioDeviceInfo> devs, int type) {
        for (AudioDeviceInfo d : devs) if (d.getType() == type) return d;
        return null;
    }

    /**
     * Creates the wake lock at most once, and only when the proximity screen-off level is
     * supported. It is acquired with a timeout of 2*60*60*1000 = 7,200,000 ms, so the system drops
     * it after two hours even if endCall never runs. The isHeld checks keep acquire and release
     * from being doubled, and every exception is swallowed so that routing never fails because of
     * the lock.
     */
    private void setProximity(boolean earpiece) {
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (earpiece) {
                if (proximity == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "landatro:call");
                }
                if (proximity != null && !proximity.isHeld()) proximity.acquire(2 * 60 * 60 * 1000L);
            } else if (proximity != null && proximity.isHeld()) {
                proximity.release();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Created lazily by setProximity and reused for the plugin's lifetime; it stays null when the
     * level is unsupported, and then both acquire and release are skipped.
     */
    private PowerManager.WakeLock proximity;

    @Override
    protected void handleOnDestroy() {
        // Releases the proximity lock when the plugin is torn down, so the screen-off behaviour
        // does not outlive the bridge.
        setProximity(false);
        if (tts != null) tts.shutdown();
        super.handleOnDestroy();
    }

    /** Bridge the auth token and API base into SharedPreferences so the native
     *  side can use them. Pass empty/undefined token to clear. */
    @PluginMethod
    public void setAuth(PluginCall call) {
        String token = call.getString("token", "");
        String base = call.getString("base", "");
        SharedPreferences.Editor ed =
            LandatroActionReceiver.prefs(getContext()).edit();
        // An empty or missing token clears every key in that preferences file, not just token and
        // base; base is stored even when it is empty.
        if (token == null || token.isEmpty()) ed.clear();
        else ed.putString("token", token).putString("base", base);
        ed.apply();
        // Bootstrap the call-signal socket now that we have auth.
        NativeCall nc = NativeCall.get(getContext());
        // The reset runs in both branches, so clearing the token also drops the old connection,
        // and only a non-empty token opens a new one.
        nc.resetSocket(); // force a fresh connection so token swaps take effect now
        if (token != null && !token.isEmpty()) nc.ensureSocket();
        call.resolve();
    }

    /** Dismiss a chat-message notification once its conversation is read. */
    @PluginMethod
    public void clearChat(PluginCall call) {
        String from = call.getString("from", "");
        // An empty or missing "from" resolves without touching any notification.
        if (from != null && !from.isEmpty()) {
            LandatroMessagingService.cancelChat(getContext(), from);
        }
        call.resolve();
    }

    /** Report the call (if any) currently held by the foreground CallService,
     *  read from its static fields with no WebView round-trip. */
    @PluginMethod
    public void getActiveCall(PluginCall call) {
        // sweepStale runs first and any Throwable it raises is ignored, so a snapshot is always
        // returned.
        try { NativeCall.get(getContext()).sweepStale(); } catch (Throwable ignored) {}
        JSObject r = new JSObject();
        // "active" is true only when the service flag is set and the peer is non-empty;
        // CallService.peer must be non-null here or isEmpty throws.
        r.put("active", CallService.active && !CallService.peer.isEmpty());
        r.put("peer", CallService.peer);
        r.put("video", CallService.isVideo);
        call.resolve(r);
    }

    /** Place an outbound call natively by launching the call screen in
     *  `outgoing` mode. */
    @PluginMethod
    public void nativeCall(PluginCall call) {
        String peer = call.getString("peer", "");
        // Accepts only all-digit strings, because peer is parsed as an int below; "42" passes,
        // while "+42" and "" are rejected.
        if (peer == null || !peer.matches("\\d+")) { call.reject("bad peer"); return; }
        NativeCall nc = NativeCall.get(getContext());
        // If a native call is already in flight, just bring its screen forward.
        if (nc.state != NativeCall.State.IDLE) {
            getContext().startActivity(NativeCall
                .screen(getContext()));
            call.resolve();
            return;
        }
        // An outgoing launch carries peer as an int, name and avatar defaulting to empty, and
        // video defaulting to false.
        Intent i = NativeCall.screen(getContext())
            .putExtra("outgoing", true)
            .putExtra("peer", Integer.parseInt(peer))
            .putExtra("name", call.getString("name", ""))
            .putExtra("avatar", call.getString("avatar", ""))
            .putExtra("video", Boolean.TRUE.equals(call.getBoolean("video", false)));
        getContext().startActivity(i);
        call.resolve();
    }

    /** Bring the native call screen forward if a native call is in progress. */
    @PluginMethod
    public void openCall(PluginCall call) {
        NativeCall nc = NativeCall.get(getContext());
        // When the state is idle this resolves without doing anything, so the JS caller gets the
        // same result either way.
        if (nc.state != NativeCall.State.IDLE) {
            getContext().startActivity(NativeCall
                .screen(getContext()));
        }
        call.resolve();
    }

    /** Read-only snapshot of the native call state. */
    @PluginMethod
    public void callState(PluginCall call) {
        // Same stale sweep as getActiveCall; the fields below are read after it has run.
        try { NativeCall.get(getContext()).sweepStale(); } catch (Throwable ignored) {}
        NativeCall nc = NativeCall.get(getContext());
        JSObject r = new JSObject();
        // The enum constant name is reported as a string, for example "IDLE".
        r.put("state", nc.state.name());
        r.put("peer", nc.peer);
        r.put("name", nc.peerName);
        r.put("video", nc.video);
        r.put("startedAt", nc.startedAt);
        call.resolve(r);
    }

    /** Download the APK and fire the system package installer.
     *
     *  API 26+: requires the per-package REQUEST_INSTALL_PACKAGES grant. If
     *  missing, opens the system settings page and rejects with
     *  {@code "needs_permission"}.
     *
     *  Progress: emits {@code updateProgress} events plus resolves at the end. */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        String url = call.getString("url", "");
        // Only https URLs are accepted, and the check happens before any settings prompt or
        // network access.
        if (url == null || !url.startsWith("https://")) {
            call.reject("bad url"); return;
        }
        Context ctx = getContext();
        // On API 26+, without the install-unknown-apps grant this opens that settings page for
        // this package and rejects. Nothing retries automatically, so JS has to call again after
        // the user grants it.
        if (Build.VERSION.SDK_INT >= 26
            && !ctx.getPackageManager().canRequestPackageInstalls()) {
            Intent s = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName()));
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(s);
            call.reject("needs_permission");
            return;
        }
        // Network and file work run on a new thread, and the PluginCall is resolved or rejected
        // from that thread when it finishes.
        new Thread(() -> {
            // A fixed name in the cache directory, so each download overwrites the previous file.
            File out = new File(ctx.getCacheDir(), "landatro-update.apk");
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                // Returns -1 when no Content-Length is sent. In that case every progress event
                // carries pct -1 and the completeness check below is skipped.
                long total = conn.getContentLengthLong();
                long done = 0;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n; int lastPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        // Example: total 2,000,000 and done 1,310,720 gives 131,072,000 /
                        // 2,000,000 = 65. Events fire only when this integer changes, so a known
                        // length yields at most about 101 events, while an unknown length keeps
                        // pct at -1 and fires only after the first chunk.
                        int pct = total > 0 ? (int)(done * 100 / total) : -1;
                        if (pct != lastPct) {
                            JSObject ev = new JSObject();
                            ev.put("pct", pct);
                            ev.put("done", done);
                            notifyListeners("updateProgress", ev);
                            lastPct = pct;
                        }
                    }
                }
                // Reject a truncated download when the server advertised Content-Length.
                if (total > 0 && done < total) {
                    throw new IOException("incomplete");
                }
                // Only hand over a package that is this app, signed by the same key.
                if (!matchesOwnSigner(ctx, out)) {
                    out.delete();
                    throw new IOException("signature");
                }
                // The URI authority is the package name plus ".fileprovider", and the read-grant
                // flag lets the installer open the cached file through it.
                Uri apk = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", out);
                Intent iv = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apk, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(iv);
                call.resolve();
            } catch (Exception e) {
                // Network, truncation, signature and FileProvider errors all report the same
                // "download_failed" code.
                call.reject("download_failed");
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * On API 28+, the archive's signers must include every current signer of the installed app.
     * The archive's signers are its content signers when it has several, otherwise its full
     * certificate history, so a rotated key whose history contains the installed key still passes.
     * Below 28 the signature arrays must be exactly equal. Any null or exception yields false.
     */
    private static boolean matchesOwnSigner(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String self = ctx.getPackageName();
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo got = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo own = pm.getPackageInfo(self, PackageManager.GET_SIGNING_CERTIFICATES);
                // Rejects an archive that cannot be parsed, one with no signing info, or one whose
                // package name differs from this app's.
                if (got == null || got.signingInfo == null || own.signingInfo == null
                    || !self.equals(got.packageName)) return false;
                Signature[] theirs = got.signingInfo.hasMultipleSigners()
                    ? got.signingInfo.getApkContentsSigners()
                    : got.signingInfo.getSigningCertificateHistory();
                Signature[] mine = own.signingInfo.getApkContentsSigners();
                // Requiring mine.length > 0 stops containsAll on an empty list from succeeding
                // trivially.
                return theirs != null && mine != null && mine.length > 0
                    && Arrays.asList(theirs).containsAll(Arrays.asList(mine));
            }
            PackageInfo got = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(self, PackageManager.GET_SIGNATURES);
            // Before API 28, Arrays.equals requires the same length and the same signatures in the
            // same order.
            return got != null && self.equals(got.packageName)
                && got.signatures != null && own.signatures != null && own.signatures.length > 0
                && Arrays.equals(got.signatures, own.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /** Text-to-speech state for speaking short phrases in Arabic. The engine is
     *  initialised lazily and pinned to the Arabic locale. */
    private TextToSpeech tts;
    /**
     * Stays false until the init callback confirms that the Arabic locale was accepted.
     */
    private boolean ttsReady = false;
    /**
     * Holds the text of the first request, made before the engine existed; the init callback
     * speaks it and then clears it.
     */
    private String ttsPending = null;

    /**
     * The first call builds the engine, stores its text as pending and resolves at once, without
     * knowing whether the text will be spoken. Later calls, including any made while init is still
     * running, reject with "no_arabic_voice" until ttsReady is true. Empty text always resolves
     * silently.
     */
    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        if (text == null || text.isEmpty()) { call.resolve(); return; }
        if (tts == null) {
            ttsPending = text;
            tts = new TextToSpeech(getContext(), status -> {
                // On init failure tts stays non-null and ttsReady stays false, so every later call
                // rejects.
                if (status != TextToSpeech.SUCCESS) return;
                // setLanguage returns negative codes when the Arabic voice isn't
                // available; later calls are then rejected so the JS caller can
                // fall back.
                int r = tts.setLanguage(new Locale("ar"));
                ttsReady = (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED);
                if (ttsReady && ttsPending != null) {
                    // QUEUE_FLUSH drops whatever is still being spoken, and the utterance id is
                    // always "nav".
                    tts.speak(ttsPending, TextToSpeech.QUEUE_FLUSH, null, "nav");
                    ttsPending = null;
                }
            });
            call.resolve();
        } else {
            if (!ttsReady) { call.reject("no_arabic_voice"); return; }
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nav");
            call.resolve();
        }
    }

    /** Report the native call-reliability facts: notifications enabled,
     *  full-screen intent permission (API 34+), the calls channel's importance,
     *  battery exemption, mic + camera permission, and the OEM, in one snapshot. */
    @PluginMethod
    public void callReadiness(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        out.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both values default to true, so fullScreen is true below API 34, and callsChannel is
        // true below 26 or when no "calls" channel exists; only IMPORTANCE_NONE makes it false.
        boolean full = true, chan = true;
        if (nm != null) {
            if (Build.VERSION.SDK_INT >= 34) full = nm.canUseFullScreenIntent();
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel c = nm.getNotificationChannel("calls");
                chan = (c == null || c.getImportance() != NotificationManager.IMPORTANCE_NONE);
            }
        }
        out.put("fullScreen", full);
        out.put("callsChannel", chan);
        PowerManager pm =
            (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Also reports true when no PowerManager is available.
        out.put("battery", pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        boolean mic = ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        boolean cam = ctx.checkSelfPermission(android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
        // True only when RECORD_AUDIO and CAMERA are both granted.
        out.put("mic", mic && cam);
        // The manufacturer string in lower case, or empty when it is null.
        out.put("brand", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());
        call.resolve(out);
    }

    /** Open the system Settings screen for one call-reliability fix. `what` ∈
     *  battery | fullScreen | notifications | callsChannel | mic | other. */
    @PluginMethod
    public void fixCallSetting(PluginCall call) {
        Context ctx = getContext();
        String what = call.getString("what", "");
        Uri pkg = Uri.parse("package:" + ctx.getPackageName());
        Intent it;
        // Without an Activity, "mic" falls through to the app-details page. With one, this
        // resolves at once without waiting for the permission result.
        if ("mic".equals(what) && getActivity() != null) {
            // Mic/camera are runtime permissions, requested directly from the Activity.
            getActivity().requestPermissions(new String[] {
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA }, 91);
            call.resolve();
            return;
        } else if ("battery".equals(what)) {
            it = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg);
        } else if ("fullScreen".equals(what) && Build.VERSION.SDK_INT >= 34) {
            it = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg);
        } else if ("notifications".equals(what) || "callsChannel".equals(what)) {
            it = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        } else {
            it = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        }
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the chosen settings screen cannot be launched, the app-details page is opened
        // instead; that fallback launch is not guarded.
        try { ctx.startActivity(it); } catch (Exception e) {
            ctx.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }
}
