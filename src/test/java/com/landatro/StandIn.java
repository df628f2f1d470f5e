package com.landatro;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** The server stand-in (stubs/server), started once for all tests and trusted over https, and what it logs. */
final class StandIn {
    /**
     * Appended by the reader thread while test threads search it, hence a copy-on-write list; it
     * only shrinks when a test clears it.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Every Phone constructed is added here, and none is removed in this class.
     */
    static final List<Phone> phones = new CopyOnWriteArrayList<>();
    /**
     * Loaded in the static initialiser; a failure throws AssertionError, so the class cannot
     * initialise and every test that uses it fails.
     */
    static final KeyStore cert;
    /** What the server serves under /files/. */
    static final java.io.File files = new java.io.File("target/files");
    private static String base;

    static {
        try {
            cert = KeyStore.getInstance("PKCS12");
            cert.load(new FileInputStream("stubs/server/cert.p12"), "landatro".toCharArray());
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Synchronized so that concurrent first calls start only one server; later calls return the
     * cached base.
     */
    static synchronized String base() throws Exception {
        if (base != null) return base;
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed so the Node process
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Merging stderr means the server's errors also land in the log.
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        pb.environment().put("PORT", String.valueOf(port));
        pb.environment().put("FILES", files.getPath());
        files.mkdirs();
        Process p = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The reader ends when the process closes its output; read errors just end the thread.
        new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) log.add(l); } catch (Exception e) {} }).start();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(cert);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Returns only once the server reports it is listening, so no caller connects too early.
        awaitLog("listening");
        return base = "http://localhost:" + port;
    }

    /** A certificate that is not the app's: the first of the JVM's authorities. */
    static java.security.cert.X509Certificate foreign() throws Exception {
        // Opens the JDK's cacerts with no password and takes whichever alias comes first.
        KeyStore ca = KeyStore.getInstance(new java.io.File(System.getProperty("java.home") + "/lib/security/cacerts"), (char[]) null);
        return (java.security.cert.X509Certificate) ca.getCertificate(ca.aliases().nextElement());
    }

    /**
     * Same host and port as base(), with only the scheme changed.
     */
    static String https() throws Exception { return base().replace("http:", "https:"); }

    /** Waits for the server to log a line holding that text; the app's main looper runs meanwhile. */
    static void awaitLog(String text) {
        // Matches any line logged so far, not only new ones.
        AppHost.idleUntil(() -> log.stream().anyMatch(l -> l.contains(text)));
    }

    /** Another user's phone, connected to the server's signalling socket. */
    static class Phone extends WebSocketClient {
        /**
         * Filled by onMessage on the socket's thread and drained by next on the test thread.
         */
        final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

        Phone(String token) throws Exception {
            super(URI.create(base().replace("http", "ws") + "/ws"),
                Collections.singletonMap("Authorization", "Bearer " + token));
            connectBlocking();
            phones.add(this);
        }

        /** The next message of that type, the ones before it skipped; the app's main looper runs meanwhile. */
        JSONObject next(String type) {
            // A one-element array, because the lambda cannot assign a local variable.
            JSONObject[] got = { null };
            AppHost.idleUntil(() -> {
                // Messages of other types are polled and dropped; with [answer, decline, x]
                // queued, next("decline") discards answer, returns decline and leaves x queued.
                for (JSONObject m; got[0] == null && (m = inbox.poll()) != null; ) if (type.equals(m.optString("type"))) got[0] = m;
                return got[0] != null;
            });
            return got[0];
        }

        void signal(String type, int to, Object... kv) throws Exception {
            JSONObject m = new JSONObject().put("type", type).put("to", to);
            // kv alternates key and value: signal("offer", 1, "sdp", s) sends
            // {"type":"offer","to":1,"sdp":s}.
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            send(m.toString());
        }

        @Override public void onOpen(ServerHandshake h) {}
        /**
         * Text that is not JSON is dropped silently.
         */
        @Override public void onMessage(String m) { try { inbox.add(new JSONObject(m)); } catch (Exception e) {} }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception e) {}
    }
}
