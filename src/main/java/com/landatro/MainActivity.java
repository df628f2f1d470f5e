/*
 * Hosts the web app in a Capacitor bridge WebView and gives it browser-like behaviour: certificate
 * pinning on SSL errors, renderer-crash recovery, file upload through the system picker with
 * copies in the app cache, downloads through DownloadManager, and fullscreen video. Lifecycle
 * hooks tell the page about pause and resume, keep the WebView running while CallService.active is
 * set, and probe a resumed page and reload it if it looks empty or frozen. Call and deep-link
 * intents become JavaScript calls, which run only once the page reports it is ready. Notification
 * channels are created at startup.
 */
package com.landatro;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The bridge field comes from BridgeActivity and exists only after super.onCreate, so all WebView
 * setup in onCreate runs after that call.
 */
public class MainActivity extends BridgeActivity {

  /** Whether the app is currently in the foreground. */
  static volatile boolean inForeground = false;

  /**
   * A non-null fsView marks fullscreen as active; enterFullscreen, exitFullscreen and the back
   * handler all use it as that flag.
   */
  private android.view.View fsView;
  private WebChromeClient.CustomViewCallback fsCallback;
  /**
   * Saved by enterFullscreen and restored by exitFullscreen, so leaving video returns the
   * orientation the activity had before.
   */
  private int fsPrevOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register Landatro's own plugins before the bridge starts.
    registerPlugin(com.landatro.LandatroAudioPlugin.class);
    registerPlugin(com.landatro.LandatroMediaPlugin.class);
    registerPlugin(com.landatro.LandatroContactsPlugin.class);
    super.onCreate(savedInstanceState);
    // Browser behaviour: inline media plays without a user gesture, assets are
    // cached like a browser, and rendering goes to the GPU.
    try {
      // Any failure here is swallowed, which leaves the WebView's default settings in place and
      // lets the rest of onCreate continue.
      WebView wv = bridge.getWebView();
      WebSettings ws = wv.getSettings();
      ws.setMediaPlaybackRequiresUserGesture(false);
      ws.setCacheMode(WebSettings.LOAD_DEFAULT);
      wv.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
    } catch (Throwable ignored) {}
    createNotificationChannels();
    handleCallIntent(getIntent());

    // Certificate pinning: on an SSL error, the connection proceeds only if the
    // certificate's SHA-256 matches the pinned value. All other errors keep
    // default behaviour.
    String pin = getString(com.landatro.R.string.landatro_cert_sha256)
        .replace(":", "").trim().toLowerCase();
    // The pin is normalised to compare with certMatches output; for example "AB:CD:…" becomes
    // "abcd…". This client replaces the bridge's default one, so overrides must call super for
    // default behaviour.
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, SslError error) {
        // With an empty pin, no SSL error ever proceeds; every one falls through to the bridge's
        // default handling.
        if (!pin.isEmpty() && certMatches(error.getCertificate(), pin)) {
          handler.proceed();
        } else {
          super.onReceivedSslError(view, handler, error);
        }
      }

      /** If the WebView renderer process crashes, the page is left blank.
          Rebuild the whole activity so the page loads fresh. */
      @Override
      public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
        // The dead WebView is detached and destroyed before the activity is rebuilt. Returning
        // true tells Android the crash was handled, so the app process is not killed.
        try {
          if (view != null) {
            android.view.ViewParent p = view.getParent();
            if (p instanceof android.view.ViewGroup) ((android.view.ViewGroup) p).removeView(view);
            view.destroy();
          }
        } catch (Throwable ignored) {}
        // recreate() is posted to the UI thread because the activity must be rebuilt from the main
        // thread.
        runOnUiThread(() -> recreate());
        return true;
      }
    });

    // File uploads: the picked files are handed to the page.
    chooserLauncher = registerForActivityResult(
        new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        result -> {
          // A null pendingChooser means no page is waiting, for example because a newer chooser
          // request already answered it with null.
          if (pendingChooser == null) return;
          // Resolve picked URIs off the UI thread: copying large files to the
          // app-private cache can take a while.
          android.content.Intent data = result.getData();
          android.net.Uri[] picked;
          if (result.getResultCode() == android.app.Activity.RESULT_OK && data != null) {
            android.content.ClipData clip = data.getClipData();
            // A multi-select returns its URIs in ClipData, while a single pick comes back only
            // through getData().
            if (clip != null && clip.getItemCount() > 0) {
              picked = new android.net.Uri[clip.getItemCount()];
              for (int k = 0; k < clip.getItemCount(); k++)
                picked[k] = clip.getItemAt(k).getUri();
            } else if (data.getData() != null) {
              picked = new android.net.Uri[] { data.getData() };
            } else picked = null;
          } else picked = null;

          final ValueCallback<android.net.Uri[]> done = pendingChooser;
          final android.net.Uri[] resolved = picked;
          // The pending callback is taken and cleared before the background copy starts, so a new
          // chooser request can begin while the copy is still running.
          pendingChooser = null;
          if (resolved == null) { done.onReceiveValue(null); return; }
          // Copying runs on a plain thread; the callback is invoked back on the UI thread once
          // every URI has been resolved.
          new Thread(() -> {
            android.net.Uri[] out = new android.net.Uri[resolved.length];
            for (int i = 0; i < resolved.length; i++) {
              android.net.Uri local = copyToCache(resolved[i]);
              // If copying failed, fall back to the original URI.
              out[i] = (local != null) ? local : resolved[i];
            }
            runOnUiThread(() -> done.onReceiveValue(out));
          }).start();
        });
    // Runs at every start and deletes picked copies older than a day, so cached uploads don't pile
    // up.
    cleanPicked();

    bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
      @Override
      public void onShowCustomView(android.view.View view, CustomViewCallback callback) {
        enterFullscreen(view, callback);
      }

      @Override
      public void onHideCustomView() {
        exitFullscreen();
      }

      @Override
      public boolean onShowFileChooser(WebView webView,
          ValueCallback<android.net.Uri[]> filePathCallback,
          WebChromeClient.FileChooserParams params) {
        // An earlier chooser still waiting is answered with null first; the WebView expects every
        // file-chooser callback to be answered.
        if (pendingChooser != null) pendingChooser.onReceiveValue(null); // one chooser at a time
        pendingChooser = filePathCallback;
        android.content.Intent intent = new android.content.Intent(
            android.content.Intent.ACTION_GET_CONTENT);
        intent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
        // Build the MIME list from all accepted types (the page's "accept" list);
        // several types are passed as EXTRA_MIME_TYPES with a "*/*" base type.
        java.util.List<String> types = new java.util.ArrayList<>();
        String[] accepts = params.getAcceptTypes();
        if (accepts != null) {
          for (String a : accepts) {
            if (a == null) continue;
            for (String t : a.split(",")) {
              t = t.trim();
              if (t.contains("/") && !types.contains(t)) types.add(t);
            }
          }
        }
        if (types.isEmpty()) {
          intent.setType("*/*");
        } else if (types.size() == 1) {
          intent.setType(types.get(0));
        } else {
          intent.setType("*/*");
          intent.putExtra(android.content.Intent.EXTRA_MIME_TYPES,
              types.toArray(new String[0]));
        }
        if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
          intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
          // If the chooser can't launch, the callback is answered with null right away, so the
          // page's file input is not left waiting.
          chooserLauncher.launch(android.content.Intent.createChooser(intent, null));
          return true;
        } catch (Exception e) {
          pendingChooser = null;
          filePathCallback.onReceiveValue(null);
          return false;
        }
      }
    });

    // Real file downloads through the system DownloadManager.
    bridge.getWebView().setDownloadListener((url, ua, disposition, mime, len) -> {
      try {
        // guessFileName derives the name from the disposition header, the URL and the MIME type,
        // for example "report.pdf".
        String name = android.webkit.URLUtil.guessFileName(url, disposition, mime);
        android.app.DownloadManager.Request req =
            new android.app.DownloadManager.Request(android.net.Uri.parse(url));
        req.setMimeType(mime);
        req.addRequestHeader("User-Agent", ua);
        // The WebView's cookies for this URL are forwarded, so DownloadManager's request carries
        // the same session as the page.
        String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
        if (cookie != null) req.addRequestHeader("Cookie", cookie);
        req.setTitle(name);
        req.setDescription("Landatro");
        req.setNotificationVisibility(
            android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Video MIME types go to Movies and everything else to Downloads. Non-APK files go into a
        // Landatro subfolder; for example, clip.mp4 with video/mp4 becomes Movies/Landatro/clip.mp4.
        String dir = android.os.Environment.DIRECTORY_DOWNLOADS;
        if (name.endsWith(".apk")) dir = android.os.Environment.DIRECTORY_DOWNLOADS;
        else if (mime != null && mime.startsWith("video")) dir = android.os.Environment.DIRECTORY_MOVIES;
        req.setDestinationInExternalPublicDir(dir,
            name.endsWith(".apk") ? name : ("Landatro/" + name));
        ((android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
        android.widget.Toast.makeText(this, "⬇ " + name,
            android.widget.Toast.LENGTH_SHORT).show();
      } catch (Exception e) {
        // If enqueueing fails, the URL is handed to whatever app handles ACTION_VIEW; if nothing
        // can, the failure is silently dropped.
        try {
          startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
              android.net.Uri.parse(url)));
        } catch (Exception ignored) {}
      }
    });

    // Back gesture behaves like a browser: exit fullscreen first, then navigate back inside the app.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      // Order matters: fullscreen video is closed first, then WebView history is used, and only
      // when there is no history is the task sent to the back.
      @Override
      public void handleOnBackPressed() {
        if (fsView != null) { exitFullscreen(); return; }
        WebView wv = bridge.getWebView();
        // moveTaskToBack keeps the activity and its page alive instead of finishing it, so
        // returning does not reload the app.
        if (wv != null && wv.canGoBack()) wv.goBack();
        else moveTaskToBack(true);
      }
    });
  }

  private void enterFullscreen(android.view.View view, WebChromeClient.CustomViewCallback callback) {
    // Only one custom view at a time; a second request is refused by telling its callback it was
    // hidden at once.
    if (fsView != null) { callback.onCustomViewHidden(); return; }
    fsView = view;
    fsCallback = callback;
    fsPrevOrientation = getRequestedOrientation();
    // The player view is put on an opaque black background in the decor view above all app
    // content.
    view.setBackgroundColor(android.graphics.Color.BLACK);
    ((android.widget.FrameLayout) getWindow().getDecorView()).addView(view,
        new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
    // Keep the screen on while watching; cleared again on exit.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // True full-screen video: hide all system bars (status bar + nav/gesture bar)
    // so only the player shows, and use a landscape-capable orientation.
    setSystemBars(false);
    // Sensor landscape lets the video turn between both landscape directions; the earlier
    // orientation was saved into fsPrevOrientation just above.
    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  private void exitFullscreen() {
    // Returns early when not in fullscreen, so the back handler and onHideCustomView can both call
    // it without harm.
    if (fsView == null) return;
    ((android.widget.FrameLayout) getWindow().getDecorView()).removeView(fsView);
    fsView = null;
    // Release the keep-screen-on this set.
    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Restore the normal app chrome.
    setSystemBars(true);
    setRequestedOrientation(fsPrevOrientation);
    // The WebView is told the view is gone only after the window is restored, and the callback is
    // cleared so it is never called twice.
    if (fsCallback != null) { fsCallback.onCustomViewHidden(); fsCallback = null; }
  }

  /** Show or hide all system bars (status bar + navigation bar / gesture area).
      false hides them in sticky immersive mode, so edge swipes show them only
      transiently; true brings the bars back. Layout flags keep the content
      drawn edge-to-edge while hidden. */
  private void setSystemBars(boolean show) {
    android.view.View decor = getWindow().getDecorView();
    if (show) {
      // SYSTEM_UI_FLAG_VISIBLE clears every flag at once, including the layout flags set when
      // hiding.
      decor.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
    } else {
      decor.setSystemUiVisibility(
          android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
          | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
  }

  /** Tell the page which lifecycle state we're in, as a window event. */
  private void tellPage(final String state) {
    // The state name is pasted directly into the script, so callers pass only fixed event names
    // such as "dijlapause" and "dijlaresume".
    try {
      if (bridge != null && bridge.getWebView() != null)
        bridge.getWebView().evaluateJavascript(
            "window.dispatchEvent(new Event('" + state + "'))", null);
    } catch (Exception ignored) {}
  }

  @Override
  public void onPause() {
    // inForeground is cleared first, so a watchdog check still pending sees the app in the
    // background and skips its reload.
    inForeground = false;
    tellPage("dijlapause");
    super.onPause();
    // During an active call: keep the WebView alive and its media streaming.
    // Android normally pauses the WebView when the app leaves the foreground,
    // so re-enable the WebView's internal timers/JS here.
    keepAliveDuringCall();
  }

  @Override
  public void onStop() {
    // Repeated after super.onStop, so any pausing done on stop is undone again while a call is
    // active.
    super.onStop();
    keepAliveDuringCall();
  }

  private void keepAliveDuringCall() {
    // CallService.active is a shared flag set outside this class; with no active call, the normal
    // WebView pausing is left alone.
    if (!CallService.active) return;
    if (bridge == null || bridge.getWebView() == null) return;
    // Force the WebView's JS timers to keep running so the call isn't paused
    // the moment the app leaves the screen.
    bridge.getWebView().onResume();
    // resumeTimers acts on all WebViews in the process, not only this one.
    bridge.getWebView().resumeTimers();
  }

  /** Watch for a frozen or empty page on every return to the app: probe the
      page from the native side, and if it reports an empty #view or doesn't
      answer at all, reload it. */
  private final android.os.Handler watchdog = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Lets onResume skip the watchdog on the first resume after creation.
   */
  private boolean firstResume = true;

  /**
   * The check runs in two phases: the probe's answer reloads an empty page, and a 4-second timer
   * reloads a page that never answered.
   */
  private void pageWatchdog() {
    // A reload would drop a live call — never probe while a call service runs.
    if (CallService.active) return;
    if (bridge == null || bridge.getWebView() == null) return;
    final android.webkit.WebView wv = bridge.getWebView();
    // Only validate a page that has finished loading.
    if (wv.getProgress() < 100) return;
    // A one-element array lets the lambdas set the flag; both the probe callback and the timer run
    // on the main thread.
    final boolean[] responded = { false };
    // Report both document presence and the number of children in #view.
    String probe = "(function(){var v=document.getElementById('view');"
        + "return (document.body?1:0)+'|'+(v?v.childElementCount:-1)})()";
    try {
      // The result comes back JSON-quoted, for example "\"1|0\"", which contains "|0" and triggers
      // a reload; "1|3" or "1|-1" (no #view) do not.
      wv.evaluateJavascript(probe, value -> {
        responded[0] = true;
        if (value != null && value.contains("|0")) reloadPage(wv);
      });
    } catch (Throwable t) { reloadPage(wv); return; }
    // No answer within 4s = the renderer froze outright.
    watchdog.postDelayed(() -> {
      if (responded[0] || !inForeground || CallService.active) return;
      reloadPage(wv);
    }, 4000);
  }

  private void reloadPage(android.webkit.WebView wv) {
    // If reload throws, the whole activity is rebuilt as the fallback.
    try { wv.reload(); } catch (Throwable t) { recreate(); }
  }

  @Override
  public void onResume() {
    super.onResume();
    inForeground = true;
    tellPage("dijlaresume");
    // Check the page on every return to the app, but not on the first launch.
    if (firstResume) {
      firstResume = false;   // freshly launched — the page loads itself
    } else {
      // Probing only on later resumes avoids reloading a page that is still loading for the first
      // time.
      pageWatchdog();
    }
    // Opening the app clears the call notification and the rejoin notification.
    LandatroMessagingService.cancelCall(this, null);
    android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Cancels the notification posted with tag "landatro_rejoin" and id 9; both parts must match the
    // ones used when it was posted.
    if (nm != null) nm.cancel("landatro_rejoin", 9);
  }

  /** A call push brings the app up; tell the page to show the incoming call.
      Also turns the screen on so the call is visible instantly. */
  private void handleCallIntent(android.content.Intent intent) {
    // Shared by onCreate for the launch intent and onNewIntent for later ones.
    if (intent == null) return;
    // An incoming call raises the activity above the lock screen and wakes the display.
    if (intent.getBooleanExtra("landatro_call", false)) {
      // setShowWhenLocked and setTurnScreenOn exist from API 27; older devices use the equivalent
      // window flags.
      if (android.os.Build.VERSION.SDK_INT >= 27) {
        setShowWhenLocked(true);
        setTurnScreenOn(true);
      } else {
        getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      }
    }
    // s is reused by each check; answer beats decline, and decline beats a deep link when several
    // extras are present.
    String jsAction = null, s;
    // Answer/decline call actions, or a notification-tap deep link. Call ids
    // must be digits only and the deep link is restricted to a safe character
    // set, so they can never inject script.
    if ((s = intent.getStringExtra("landatro_answer")) != null && s.matches("\\d+"))
      jsAction = "window.landatroAnswerCall(" + s + ")";
    else if ((s = intent.getStringExtra("landatro_decline")) != null && s.matches("\\d+"))
      jsAction = "window.landatroDeclineCall(" + s + ")";
    else if ((s = intent.getStringExtra("landatro_url")) != null && s.matches("/#/[A-Za-z0-9/_-]{1,60}"))
      jsAction = "location.hash='" + s.substring(2) + "'";
    // For example, landatro_url "/#/chat/42" passes the pattern, and substring(2) makes the action
    // location.hash='/chat/42'.
    if (jsAction != null) {
      // Wait until the page signals landatroNativeReady, then run.
      runWhenReady(jsAction);
    }
    // Consume these intent extras so a recreation of this activity (which
    // reuses the same intent) doesn't re-run the action.
    intent.removeExtra("landatro_answer");
    // Removing the extras from the intent object also stops a later onResume or restart from
    // acting on them again.
    intent.removeExtra("landatro_decline");
    intent.removeExtra("landatro_url");
  }

  /** Run a page action once Landatro's JS signals it's ready (up to 20s), so a
      notification deep link/answer lands reliably even on a cold start. */
  private void runWhenReady(final String jsAction) { runWhenReady(jsAction, 0); }
  /**
   * Polls every 500 ms. The action runs inside the same script only when both
   * window.landatroNativeReady and window.landatroAnswerCall exist, so it runs at most once.
   */
  private void runWhenReady(final String jsAction, final int tries) {
    // Tries 0 through 40 give 41 checks, about 20 seconds; after that, or with no WebView, the
    // action is dropped.
    if (tries > 40 || bridge == null || bridge.getWebView() == null) return;
    final String check = "(function(){ if (window.landatroNativeReady && window.landatroAnswerCall)"
        + " { " + jsAction + "; return 'ok'; } return 'wait'; })()";
    bridge.getWebView().evaluateJavascript(check, result -> {
      if (result == null || !result.contains("ok"))
        new android.os.Handler(android.os.Looper.getMainLooper())
            .postDelayed(() -> runWhenReady(jsAction, tries + 1), 500);
    });
  }

  @Override
  protected void onNewIntent(android.content.Intent intent) {
    // A new intent delivered to the running activity goes through the same call and deep-link
    // handling as the launch intent.
    super.onNewIntent(intent);
    handleCallIntent(intent);
  }

  /* ───────── File upload bridge (not a plugin — needs cache dir) ───────── */

  private ValueCallback<android.net.Uri[]> pendingChooser;
  /**
   * Registered in onCreate, because activity result launchers must be registered before the
   * activity is started.
   */
  private androidx.activity.result.ActivityResultLauncher<android.content.Intent> chooserLauncher;

  private java.io.File pickedDir() {
    // mkdirs runs on every call, so the folder exists even after the system clears the cache.
    java.io.File d = new java.io.File(getCacheDir(), "picked");
    d.mkdirs();
    return d;
  }
  private void cleanPicked() {
    java.io.File[] old = pickedDir().listFiles();
    if (old == null) return;
    // The cutoff is 24 × 60 × 60 × 1000 = 86,400,000 ms before now; only files modified earlier
    // than that are deleted.
    long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
    for (java.io.File f : old)
      if (f.lastModified() < cutoff) f.delete();
  }
  /** Copy a picked content:// file into the app cache so the page can read it
      via a normal file location. The original bytes are kept as-is. */
  private android.net.Uri copyToCache(android.net.Uri src) {
    try {
      // These defaults remain when the provider gives no name or size; a size of -1 means unknown.
      String name = "file";
      long size = -1;
      // DISPLAY_NAME and SIZE are OpenableColumns contracts.
      try (android.database.Cursor c = getContentResolver().query(src,
          new String[] { android.provider.OpenableColumns.DISPLAY_NAME,
                         android.provider.OpenableColumns.SIZE },
          null, null, null)) {
        if (c != null && c.moveToFirst()) {
          String dn = c.getString(0);
          if (dn != null) name = dn;
          if (!c.isNull(1)) size = c.getLong(1);
        }
      } catch (Exception ignored) {}
      // Every character outside letters, digits, dot, underscore and dash becomes "_"; for
      // example, "my photo (1).jpg" becomes "my_photo__1_.jpg".
      name = name.replaceAll("[^A-Za-z0-9._-]", "_");
      // A name without a dot gets an extension from the provider's MIME type; for example, "file"
      // with image/jpeg becomes "file.jpg".
      if (!name.contains(".")) {
        String ext = android.webkit.MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(getContentResolver().getType(src));
        if (ext != null) name = name + "." + ext;
      }
      // Big files take a while to copy to the phone's private cache —
      // tell the user so they know to wait.
      if (size > 20L * 1024 * 1024) {
        runOnUiThread(() -> android.widget.Toast.makeText(this,
            "جارٍ تجهيز الملف… Preparing…", android.widget.Toast.LENGTH_SHORT).show());
      }
      // The current-millis prefix keeps copies apart when two picks have the same name.
      java.io.File out = new java.io.File(pickedDir(), System.currentTimeMillis() + "_" + name);
      try (java.io.InputStream in = getContentResolver().openInputStream(src);
           java.io.OutputStream os = new java.io.FileOutputStream(out)) {
        if (in == null) return null;
        // Copies in 256 KiB chunks until read returns -1, the end of the stream.
        byte[] buf = new byte[256 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
      }
      return android.net.Uri.fromFile(out);
    } catch (Exception e) {
      // Any failure returns null, and the caller then passes the picked URI through unchanged.
      return null;
    }
  }

  // One channel per alert class, not per event: messages use a short tone,
  // calls ring like a phone and are public on the lock screen.
  private void createNotificationChannels() {
    // Notification channels exist only from API 26; older versions need none.
    if (android.os.Build.VERSION.SDK_INT < 26) return;
    android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
    if (nm == null) return;
    // A raw resource id appended to this base forms an android.resource URI that the channel can
    // play.
    String base = "android.resource://" + getPackageName() + "/";
    android.media.AudioAttributes msgAudio = new android.media.AudioAttributes.Builder()
        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    android.media.AudioAttributes callAudio = new android.media.AudioAttributes.Builder()
        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    // Bundled tones (res/raw).
    int msgSound = getResources().getIdentifier("landatro_message", "raw", getPackageName());
    int ringSound = getResources().getIdentifier("landatro_ring", "raw", getPackageName());

    android.app.NotificationChannel messages = new android.app.NotificationChannel("messages",
        getString(com.landatro.R.string.ch_messages),
        android.app.NotificationManager.IMPORTANCE_HIGH);
    if (msgSound != 0) messages.setSound(android.net.Uri.parse(base + msgSound), msgAudio);
    messages.enableVibration(true);
    // The vibration pattern alternates off and on durations: no delay, buzz 120 ms, pause 80 ms,
    // buzz 120 ms.
    messages.setVibrationPattern(new long[] { 0, 120, 80, 120 });

    android.app.NotificationChannel calls = new android.app.NotificationChannel("calls",
        getString(com.landatro.R.string.ch_calls),
        android.app.NotificationManager.IMPORTANCE_HIGH);
    if (ringSound != 0) calls.setSound(android.net.Uri.parse(base + ringSound), callAudio);
    calls.enableVibration(true);
    // Three 800 ms buzzes separated by 500 ms pauses, a longer pattern than the message channel's,
    // like a phone ring.
    calls.setVibrationPattern(new long[] { 0, 800, 500, 800, 500, 800 });
    calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

    android.app.NotificationChannel general = new android.app.NotificationChannel("general",
        getString(com.landatro.R.string.ch_general),
        android.app.NotificationManager.IMPORTANCE_DEFAULT);

    // Android keeps a channel's sound and vibration after its first creation, so changes to these
    // settings do not reach existing installs.
    nm.createNotificationChannel(messages);
    nm.createNotificationChannel(calls);
    nm.createNotificationChannel(general);
  }

  /** True when the certificate's SHA-256 (lowercase hex) equals the pinned value. */
  private static boolean certMatches(SslCertificate cert, String pinHex) {
    // Any error while reading or hashing the certificate returns false, so the SSL error keeps its
    // default handling.
    try {
      java.security.cert.X509Certificate x509;
      // getX509Certificate is public from API 29; older versions read the SslCertificate's private
      // field via reflection.
      if (android.os.Build.VERSION.SDK_INT >= 29) {
        x509 = cert.getX509Certificate();
      } else {
        java.lang.reflect.Field f = SslCertificate.class.getDeclaredField("mX509Certificate");
        f.setAccessible(true);
        x509 = (java.security.cert.X509Certificate) f.get(cert);
      }
      if (x509 == null) return false;
      // Hashes the whole DER-encoded certificate, not only its public key, so any reissued
      // certificate needs a new pin.
      byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(x509.getEncoded());
      StringBuilder sb = new StringBuilder();
      // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a", so the 32-byte
      // digest makes 64 characters to compare with the normalised pin.
      for (byte b : digest) sb.append(String.format("%02x", b));
      return sb.toString().equals(pinHex);
    } catch (Exception e) {
      return false;
    }
  }
}
