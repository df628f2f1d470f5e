package com.landatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Handles notification quick actions:
 *  • Ongoing call → hang up
 *  • Incoming call → decline
 *  • Message → mark read, inline quick reply
 * Actions post straight to the server using the auth token and base URL kept in SharedPreferences.
 * If those are missing, a decline is handed off to MainActivity.
 */
public class LandatroActionReceiver extends BroadcastReceiver {
    static final String KEY_REPLY = "landatro_reply";
    static final String REPLY  = "com.landatro.app.REPLY";
    static final String READ   = "com.landatro.app.READ";
    static final String DECLINE = "com.landatro.app.DECLINE";
    static final String HANGUP = "com.landatro.app.HANGUP";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("landatro_auth", Context.MODE_PRIVATE);
    }

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // ── End the current call directly through NativeCall. ──
        if (HANGUP.equals(action)) {
            NativeCall.get(context).hangup();
            return;
        }

        // ── Call and message quick actions ──
        String conv = intent.getStringExtra("from");
        String tag  = intent.getStringExtra("tag");
        if (action != null && conv != null) {
            String tok  = prefs(context).getString("token", "");
            String base = prefs(context).getString("base", "");

            // Decline: clear the call notification; if this peer is ringing right now, decline it locally.
            // Without a saved token/base, let MainActivity handle the decline.
            if (DECLINE.equals(action)) {
                LandatroMessagingService.cancelCall(context, tag);
                NativeCall nc = NativeCall.get(context);
                if (nc.state == NativeCall.State.INCOMING && String.valueOf(nc.peer).equals(conv)) {
                    nc.decline();
                    return;
                }
                if (tok.isEmpty() || base.isEmpty()) {
                    context.startActivity(new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("landatro_decline", conv));
                    return;
                }
            }

            CharSequence reply = null;
            if (REPLY.equals(action)) {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                if (results != null) reply = results.getCharSequence(KEY_REPLY);
                if (reply == null || reply.toString().trim().isEmpty()) return;
            }
            if (READ.equals(action)) {
                // Clear this conversation's message notification; the read receipt is sent below.
                LandatroMessagingService.cancelChat(context, conv);
            }

            PendingResult pr = goAsync();
            final CharSequence finalReply = reply;
            new Thread(() -> {
                try {
                    if (DECLINE.equals(action)) {
                        post(base + "/api/calls/" + conv + "/decline", tok, "{}");
                    } else if (READ.equals(action)) {
                        post(base + "/api/messages/" + conv + "/read", tok, "{}");
                    } else if (REPLY.equals(action)) {
                        JSONObject body = new JSONObject();
                        body.put("text", finalReply.toString().trim());
                        boolean sent = post(base + "/api/messages/" + conv, tok, body.toString());
                        if (sent) {
                            // Replying marks the conversation read.
                            post(base + "/api/messages/" + conv + "/read", tok, "{}");
                        }
                        // Show the reply in the notification, flagged with a warning sign if sending failed.
                        LandatroMessagingService.appendMyReply(context, conv, sent ? finalReply : "⚠ " + finalReply);
                    }
                } catch (Exception ignored) {
                } finally { pr.finish(); }
            }).start();
        }
    }

    /** POST JSON with bearer auth. Returns true only for a 2xx response. */
    static boolean post(String url, String tok, String json) {
        if (tok == null || tok.isEmpty()) return false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + tok);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(json.getBytes(StandardCharsets.UTF_8));
            os.close();
            int code = c.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally { if (c != null) c.disconnect(); }
    }
}
