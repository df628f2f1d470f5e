package com.landatro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service kept running during a call: shows the ongoing-call notification with a hang-up action and
 * holds a partial CPU wake lock.
 */
public class CallService extends Service {
    static volatile String peer = "";
    static volatile boolean isVideo = false;
    static volatile boolean active = false;
    private PowerManager.WakeLock cpu;

    static void start(Context context, boolean video, String title, String otherName) {
        peer = otherName != null ? otherName : "";
        isVideo = video;
        Intent i = new Intent(context, CallService.class)
                .putExtra("video", video)
                .putExtra("title", title);
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(i);
        else context.startService(i);
    }

    static void stop(Context context) {
        peer = "";
        context.stopService(new Intent(context, CallService.class));
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Keep the service while a call is still in progress; stop only once the call is idle.
        NativeCall nc = NativeCall.get(this);
        if (nc.state == NativeCall.State.IDLE) stopSelf();
    }

    static Notification build(Context c, boolean video, String title) {
        Intent open = NativeCall.screen(c);
        PendingIntent main = PendingIntent.getActivity(c, 7, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent hang = PendingIntent.getBroadcast(c, 77,
                new Intent(c, LandatroActionReceiver.class).setAction(LandatroActionReceiver.HANGUP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NativeCall nc = NativeCall.get(c);
        String text = nc.state == NativeCall.State.ACTIVE ? (video ? "📹 مكالمة فيديو جارية" : "📞 مكالمة جارية") : "جاري الاتصال…";
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, "ongoing_call")
                .setSmallIcon(R.drawable.ic_stat_landatro)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(main)
                .addAction(R.drawable.ic_stat_landatro, "إنهاء", hang);
        if (nc.state == NativeCall.State.ACTIVE && nc.startedAt > 0L) {
            b.setUsesChronometer(true).setWhen(nc.startedAt);
        }
        return b.build();
    }

    /** Re-posts the foreground notification with the current call state, if the service is running. */
    static void refresh(Context c) {
        if (!active) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NativeCall nc = NativeCall.get(c);
        if (nm != null) nm.notify(42, build(c, nc.video, nc.peerName));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean video = intent != null && intent.getBooleanExtra("video", false);
        String title = intent != null && intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "Landatro";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            nm.createNotificationChannel(new NotificationChannel("ongoing_call", getString(R.string.ch_calls), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = build(this, video, title);
        int type = Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | (video ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0) : 0;
        try {
            if (Build.VERSION.SDK_INT >= 30) startForeground(42, notification, type);
            else startForeground(42, notification);
        } catch (Exception ignored) {
            // If Android rejects the requested types, retry with the microphone type alone.
            try { if (Build.VERSION.SDK_INT >= 30) startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE); } catch (Exception ignored2) {}
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && cpu == null) {
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "landatro:incall");
            cpu.acquire(4 * 60 * 60 * 1000L);
        }
        active = true;
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        active = false;
        if (cpu != null && cpu.isHeld()) cpu.release();
        cpu = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
