package com.landatro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's host under Robolectric, which has no WebView provider: a WebView package for the bridge's
 * version check and service workers that do nothing. Also how the page calls a plugin, as its JavaScript
 * would, through the bridge's "androidBridge" message handler.
 */
public class AppHost extends Application {
    /** Every script the bridge ran in the page, in order. */
    static final List<String> ran = new ArrayList<>();
    static WebView page;
    private static int calls;

    @Override public void onCreate() {
        super.onCreate();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(provider);
        ran.clear();
        page = null;
        // A new app process: no call, no service, nothing in front, nothing logged yet.
        if (NativeCall.instance != null) NativeCall.instance.resetSocket();
        NativeCall.instance = null;
        CallService.active = MainActivity.inForeground = false;
        CallService.peer = "";
        for (StandIn.Phone p : StandIn.phones) p.close();
        StandIn.phones.clear();
        StandIn.log.clear();
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** A page that has finished loading. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        protected int getProgress() { return 100; }
    }

    /** Runs the main looper's tasks that are due, one by one, until done, noting each script the page ran. */
    static void idleUntil(BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean ok = false;
        for (int i = 0; i < 3000 && !(ok = done.getAsBoolean()); i++) {
            if (main.isIdle()) {
                try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            } else main.runOneTask();
            String js = page == null ? null : shadowOf(page).getLastEvaluatedJavascript();
            if (js != null && (ran.isEmpty() || ran.get(ran.size() - 1) != js)) ran.add(js);
        }
        assertTrue(ok);
    }

    /** The launcher starts the app. */
    static MainActivity start() {
        return org.robolectric.Robolectric.buildActivity(MainActivity.class,
            new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Firebase hands a push with these data pairs to the app's messaging service. */
    static void push(String... kv) {
        com.google.firebase.messaging.RemoteMessage.Builder m = new com.google.firebase.messaging.RemoteMessage.Builder("x");
        for (int i = 0; i < kv.length; i += 2) m.addData(kv[i], kv[i + 1]);
        org.robolectric.Robolectric.buildService(LandatroMessagingService.class).create().get().onMessageReceived(m.build());
    }

    /** The page signs in as that user of the server stand-in; the app's socket connects. */
    static MainActivity signIn(String token) throws Exception {
        MainActivity a = start();
        assertTrue(call(a, "LandatroAudio", "setAuth",
            "{\"token\":\"" + token + "\",\"base\":\"" + StandIn.base() + "\"}").getBoolean("success"));
        StandIn.awaitLog("ws " + token.substring(4) + " connected");
        return a;
    }

    /** The page calls pluginId.method(options); returns the bridge's answer {success, data | error}. */
    static JSONObject call(MainActivity a, String plugin, String method, String options) throws Exception {
        String key = post(a, plugin, method, options);
        idleUntil(() -> ran.stream().anyMatch(s -> s.contains(key)));
        String js = ran.stream().filter(s -> s.contains(key)).findFirst().get();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Posts the call without waiting; returns the callback id that the answers carry. */
    static String post(MainActivity a, String plugin, String method, String options) {
        page = a.getBridge().getWebView();
        String key = "\"callbackId\":\"" + ++calls + "\"";
        ((MessageHandler) shadowOf(page).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\","
            + key + ",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return key;
    }
}
