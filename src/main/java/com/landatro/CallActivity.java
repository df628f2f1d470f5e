/*
 * Runs the full-screen call screen for one shared NativeCall instance. The launch extras can start
 * an outgoing call, show a placeholder name, or answer a ringing call, and each of these waits on
 * microphone permission, plus camera permission for video. refresh rebuilds every view from the
 * call's fields. It runs on each listener callback and once a second while the screen is resumed.
 * Video tracks arrive through the listener and are attached to two WebRTC renderers, each
 * initialised once with the call's EGL context. Closing goes through the closing flag, so
 * closeSoon schedules at most one delayed finish, and onEnded sets the same flag before posting
 * its own.
 */
package com.landatro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.PathParser;

import java.util.Locale;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Registered as the call's listener in onCreate and unregistered in onDestroy, so callbacks reach
 * only a live instance.
 */
public class CallActivity extends Activity implements NativeCall.Listener {

    // أيقونات Material (مسارات فكتور)
    /**
     * Icon shapes are SVG path data in a 24×24 box, parsed by IconDrawable; mic and camera each
     * have an alternate shape that setIcon swaps in.
     */
    private static final String IC_END   = "M12 9c-1.6 0-3.15.25-4.6.72v3.1c0 .39-.23.74-.56.9-.98.49-1.87 1.12-2.66 1.85-.18.18-.43.28-.7.28-.28 0-.53-.11-.71-.29L.29 13.08c-.18-.17-.29-.42-.29-.7 0-.28.11-.53.29-.71C3.34 8.78 7.46 7 12 7s8.66 1.78 11.71 4.67c.18.18.29.43.29.71 0 .28-.11.53-.29.71l-2.48 2.48c-.18.18-.43.29-.71.29-.27 0-.52-.11-.7-.28-.79-.74-1.69-1.36-2.67-1.85-.33-.16-.56-.5-.56-.9v-3.1C15.15 9.25 13.6 9 12 9z";
    private static final String IC_CALL  = "M20.01 15.38c-1.23 0-2.42-.2-3.53-.56-.35-.12-.74-.03-1.01.24l-1.57 1.97c-2.83-1.35-5.48-3.9-6.89-6.83l1.95-1.66c.27-.28.35-.67.24-1.02-.37-1.11-.56-2.3-.56-3.53 0-.54-.45-.99-.99-.99H4.19C3.65 3 3 3.24 3 3.99 3 13.28 10.73 21 20.01 21c.71 0 .99-.63.99-1.18v-3.45c0-.54-.45-.99-.99-.99z";
    private static final String IC_MIC   = "M12 14c1.66 0 2.99-1.34 2.99-3L15 5c0-1.66-1.34-3-3-3S9 3.34 9 5v6c0 1.66 1.34 3 3 3zm5.3-3c0 3-2.54 5.1-5.3 5.1S6.7 14 6.7 11H5c0 3.41 2.72 6.23 6 6.72V21h2v-3.28c3.28-.48 6-3.3 6-6.72h-1.7z";
    private static final String IC_MIC_OFF = "M19 11h-1.7c0 .74-.16 1.43-.43 2.05l1.23 1.23c.56-.98.9-2.09.9-3.28zm-4.02.17c0-.06.02-.11.02-.17V5c0-1.66-1.34-3-3-3S9 3.34 9 5v.18l5.98 5.99zM4.27 3L3 4.27l6.01 6.01V11c0 1.66 1.33 3 2.99 3 .22 0 .44-.03.65-.08l1.66 1.66c-.71.33-1.5.52-2.31.52-2.76 0-5.3-2.1-5.3-5.1H5c0 3.41 2.72 6.23 6 6.72V21h2v-3.28c.91-.13 1.77-.45 2.54-.9L19.73 21 21 19.73 4.27 3z";
    private static final String IC_SPK   = "M3 9v6h4l5 5V4L7 9H3zm13.5 3c0-1.77-1.02-3.29-2.5-4.03v8.05c1.48-.73 2.5-2.25 2.5-4.02zM14 3.23v2.06c2.89.86 5 3.54 5 6.71s-2.11 5.85-5 6.71v2.06c4.01-.91 7-4.49 7-8.77s-2.99-7.86-7-8.77z";
    private static final String IC_CAM   = "M17 10.5V7c0-.55-.45-1-1-1H4c-.55 0-1 .45-1 1v10c0 .55.45 1 1 1h12c.55 0 1-.45 1-1v-3.5l4 4v-11l-4 4z";
    private static final String IC_CAM_OFF = "M21 6.5l-4 4V7c0-.55-.45-1-1-1H9.82L21 17.18V6.5zM3.27 2L2 3.27 4.73 6H4c-.55 0-1 .45-1 1v10c0 .55.45 1 1 1h12c.21 0 .39-.08.54-.18L19.73 21 21 19.73 3.27 2z";
    private static final String IC_FLIP  = "M20 5h-3.17L15 3H9L7.17 5H4c-1.1 0-2 .9-2 2v12c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V7c0-1.1-.9-2-2-2zm-5 11.5V14H9v2.5L5.5 13 9 9.5V12h6V9.5l3.5 3.5-3.5 3.5z";
    private static final String IC_DOWN  = "M16.59 8.59L12 13.17 7.41 8.59 6 10l6 6 6-6z";

    // ألوان
    /**
     * Colours are resolved once at class load; BTN with INK is the normal button pair and
     * Color.WHITE with ICON_DARK is the highlighted pair used by setIcon.
     */
    private static final int RED   = Color.parseColor("#F15C6D");
    private static final int GREEN = Color.parseColor("#00A884");
    private static final int DARK  = Color.parseColor("#0B141A");
    private static final int BAR   = Color.parseColor("#1F2C34");
    private static final int BTN   = Color.parseColor("#2A3942");
    private static final int INK   = Color.parseColor("#E9EDEF");
    private static final int SUB   = Color.parseColor("#8696A0");
    private static final int ICON_DARK = Color.parseColor("#111B21"); // أيقونة داكنة فوق زر أبيض

    /**
     * Rounds dp times screen density, e.g. 56 at density 2.75 gives 154 px; it reads resources, so
     * it is usable only once the activity is attached.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Fetched in onCreate before anything else reads it; refresh, the click handlers and the
     * guards all read its state directly.
     */
    private NativeCall call;

    // الفيديو
    private SurfaceViewRenderer remoteView, localView;
    /**
     * The tracks currently sunk into this activity's renderers; null means nothing is bound yet,
     * which onResume uses to rebind tracks the call already holds.
     */
    private VideoTrack remoteTrack, localTrack;

    // UI
    private FrameLayout avatarBox;      // يتبدّل مضمونها: حرف ↔ صورة
    private TextView nameView, statusView;
    private LinearLayout controls, incomingRow;
    /**
     * Kept so refresh can redraw their icons; the columns that wrap btnCam and btnFlip are also
     * shown or hidden there.
     */
    private ImageView btnMute, btnSpk, btnCam, btnFlip;

    /**
     * A single slot: a second withPerms call before the dialog returns replaces the first action,
     * and onResume treats a non-null value as a dialog in progress and does not auto-close.
     */
    private Runnable pendingAfterPerms; // يُنفَّذ بعد منح الصلاحية
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second, keeping the call timer and button states current; it runs only
     * between onResume and onPause.
     */
    private final Runnable tick = new Runnable() {
        public void run() { refresh(); h.postDelayed(this, 1000); }
    };
    /**
     * Holds the last peer|avatar key rendered; starting empty means the first refresh always
     * builds the avatar, because every real key contains "|".
     */
    private String lastAvatarFor = "";

    // عند خلوّ الحالة من مكالمة تُغلق الشاشة خلال ثانية، ومن باب الاحتياط
    // تُغلق أيضاً بعد مهلة إن بقيت الحالة خاملة.
    private boolean everActive = false;
    /** Set once handle has acted on launch extras, which it then clears from the intent. */
    private boolean openedWithExtras = false;
    /**
     * Once set, closeSoon returns immediately, so repeated idle refreshes or guard firings cannot
     * queue extra finishes.
     */
    private boolean closing = false;
    private void closeSoon(final String finalText) {
        if (closing) return; closing = true;
        // A null text keeps whatever status is already showing.
        if (finalText != null && statusView != null) statusView.setText(finalText);
        // Both button rows are hidden so nothing can be pressed during the one-second wait.
        if (incomingRow != null) incomingRow.setVisibility(View.GONE);
        if (controls != null) controls.setVisibility(View.GONE);
        h.postDelayed(() -> finish(), 1000);
    }
    /**
     * Fallback timer armed by handle and onResume; when it fires it closes only if the call is
     * still IDLE, otherwise it does nothing and refresh later closes via everActive.
     */
    private final Runnable idleGuard = () -> {
        if (call.state == NativeCall.State.IDLE) closeSoon("انتهت المكالمة");
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // الظهور فوق شاشة القفل وإيقاظ الشاشة
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display awake for as long as this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        call = NativeCall.get(this);
        // The views must exist before the listener is attached and before refresh runs, because
        // both dereference them.
        buildUi();

        // Attached before handle, so callbacks raised while the extras are processed already reach
        // refresh.
        call.setListener(this);
        handle(getIntent().getExtras());
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent.getExtras());
        refresh();
    }

    /** ينفّذ الإجراء المطلوب في إضافات الـ Intent. */
    private void handle(Bundle e) {
        // The three branches are independent and all checked; outgoing and show act only when no
        // call is in progress.
        if (e == null) return;
        openedWithExtras = true;
        if (e.getBoolean("outgoing", false) && call.state == NativeCall.State.IDLE) {
            final int peer = e.getInt("peer");
            final String name = e.getString("name", "");
            final String avatar = e.getString("avatar", "");
            final boolean video = e.getBoolean("video", false);
            // The peer fields are stored before any permission prompt so the name and avatar can
            // render while the dialog is up.
            call.peerName = name;
            call.peerAvatar = avatar;
            call.video = video;
            withPerms(video, () -> call.startOutgoing(peer, name, avatar, video));
        }
        // عرض فقط: أظهر الاسم فوراً وأغلق بعد مهلة إن بقيت الحالة خاملة
        if (e.getString("show") != null && call.state == NativeCall.State.IDLE) {
            call.peerName = e.getString("name", "");
            call.video = e.getBoolean("video", false);
            // The previous guard is removed before posting, so repeated intents keep exactly one
            // 8-second guard pending.
            call.syncNow();
            h.removeCallbacks(idleGuard);
            h.postDelayed(idleGuard, 8000);
        }
        String answerId = e.getString("answer");
        if (answerId != null && !answerId.isEmpty()) {
            // نُظهر الاسم فوراً ريثما يصل حدث الاتصال ذاته
            call.peerName = e.getString("name", call.peerName);
            withPerms(e.getBoolean("video", call.video),
                () -> call.answerWhenReady(Integer.parseInt(answerId)));
            // إن ألغى المتصل قبل الوصول يُغلق تلقائياً بعد المهلة، لا يُترك مفتوحاً
            h.removeCallbacks(idleGuard);
            // A longer 10-second window than the show branch, giving the incoming-call event time
            // to arrive before the screen gives up.
            h.postDelayed(idleGuard, 10000);
        }
        // Clearing the extras stops the same request being handled again; any failure here is
        // ignored.
        try { getIntent().replaceExtras((Bundle) null); } catch (Throwable ignored) {}
    }

    /** يطلب صلاحيتي الميكروفون والكاميرا عند الحاجة ثم ينفّذ الإجراء */
    private void withPerms(boolean video, Runnable then) {
        // Builds only the missing permissions: for a video call with mic granted but camera not,
        // need becomes [CAMERA] and the action waits; audio calls never ask for the camera.
        java.util.List<String> need = new java.util.ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.RECORD_AUDIO);
        if (video && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            need.add(Manifest.permission.CAMERA);
        if (need.isEmpty()) { then.run(); return; }
        pendingAfterPerms = then;
        // Request code 7 is not checked when the result comes back.
        requestPermissions(need.toArray(new String[0]), 7);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only the microphone is rechecked, so a denied camera still lets the stored action run.
        boolean mic = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
        // The slot is cleared before the action runs so that one grant runs one action.
        Runnable next = pendingAfterPerms;
        pendingAfterPerms = null;
        if (mic && next != null) next.run();
        else if (!mic) {
            // بلا ميكروفون لا مكالمة صوتية ولا فيديو: أنهِ بوضوح بدل ترك الشاشة عالقة
            if (call.state == NativeCall.State.INCOMING) call.decline();
            finish();
        }
    }

    // ───── عناصر النموذج ─────

    private ImageView iconBtn(String path, int bg, int fg, int size, String desc) {
        // A square button of size dp, drawn entirely by IconDrawable.
        final ImageView v = new ImageView(this);
        v.setImageDrawable(new IconDrawable(path, bg, fg));
        v.setContentDescription(desc);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return v;
    }

    /** يبدّل أيقونة زر إلى زر مفعّل (أبيض) أو عادي */
    private void setIcon(ImageView v, String path, boolean on) {
        // A new drawable is built on every call, which refresh makes each second; on selects white
        // fill with a dark glyph.
        v.setImageDrawable(new IconDrawable(path,  on ? Color.WHITE : BTN,
            on ? ICON_DARK : INK));
    }

    /** يجمع الزر مع تسميته العربية تحته ويوزّع الأزرار بالتساوي في الصف */
    private LinearLayout labeled(View btn, String text) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // Zero width with weight 1 gives every column in a row an equal share; hiding a column
        // gives its share to the others.
        col.setLayoutParams(new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        col.addView(btn);
        // An empty label adds nothing, so the control-bar buttons are passed "" and stay
        // unlabeled.
        if (text != null && !text.isEmpty()) {
            TextView lbl = new TextView(this);
            lbl.setText(text);
            lbl.setTextColor(SUB);
            lbl.setTextSize(13);
            lbl.setGravity(Gravity.CENTER);
            lbl.setPadding(0, dp(6), 0, 0);
            col.addView(lbl);
        }
        return col;
    }

    // ───── بناء الواجهة ─────

    private void buildUi() {
        // Children stack in the order added: remote video, local preview, info column, control
        // bar, incoming row, then the shrink button on top.
        FrameLayout host = new FrameLayout(this);
        host.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{ DARK, ICON_DARK }));

        // طبقة الفيديو البعيد (خلف كل شيء)
        remoteView = new SurfaceViewRenderer(this);
        remoteView.setVisibility(View.GONE);
        host.addView(remoteView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // طبقة الفيديو المحلي (صورة صغيرة فوق)
        localView = new SurfaceViewRenderer(this);
        localView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lvp = new FrameLayout.LayoutParams(dp(110), dp(160),
            Gravity.END | Gravity.TOP);
        lvp.setMargins(dp(14), dp(56), dp(14), 0);
        host.addView(localView, lvp);
        // Both renderers are SurfaceViews; this puts the local surface above the remote one so the
        // preview is not hidden.
        localView.setZOrderMediaOverlay(true);

        // عمود المعلومات
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView sub = new TextView(this);
        sub.setText("🔒 المكالمة مشفّرة بين الطرفين");
        sub.setTextColor(SUB);
        sub.setTextSize(13);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 0, 0, dp(22));
        col.addView(sub);

        avatarBox = new FrameLayout(this);
        col.addView(avatarBox, new LinearLayout.LayoutParams(dp(128), dp(128)));

        nameView = new TextView(this);
        nameView.setTextColor(INK);
        nameView.setTextSize(28);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setGravity(Gravity.CENTER);
        nameView.setPadding(dp(16), dp(18), dp(16), 0);
        col.addView(nameView);

        statusView = new TextView(this);
        statusView.setTextColor(SUB);
        statusView.setTextSize(16);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(0, dp(6), 0, 0);
        col.addView(statusView);

        FrameLayout.LayoutParams ci = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        ci.setMargins(0, dp(84), 0, 0);
        host.addView(col, ci);

        // شريط التحكم الرئيسي — اتجاهه LTR ثابت بغض النظر عن لغة الواجهة
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(10), dp(18), dp(10), dp(34));
        GradientDrawable bar = new GradientDrawable();
        bar.setColor(BAR);
        // The radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded.
        bar.setCornerRadii(new float[]{dp(26),dp(26),dp(26),dp(26),0,0,0,0});
        controls.setBackground(bar);

        btnSpk = iconBtn(IC_SPK, BTN, INK, 56, "السماعة");
        btnCam = iconBtn(IC_CAM, BTN, INK, 56, "الكاميرا");
        btnFlip = iconBtn(IC_FLIP, BTN, INK, 56, "قلب الكاميرا");
        btnMute = iconBtn(IC_MIC, BTN, INK, 56, "كتم");
        View hangup = iconBtn(IC_END, RED, Color.WHITE, 56, "إنهاء");
        btnMute.setOnClickListener(v -> call.toggleMute());
        btnSpk.setOnClickListener(v -> call.toggleSpeaker());
        // Without a local track the button first gets camera permission and upgrades the call to
        // video; with a track it only toggles the camera.
        btnCam.setOnClickListener(v -> {
            if (call.localTrack() == null) withPerms(true, call::upgradeToVideo);
            else call.toggleCamera();
        });
        btnFlip.setOnClickListener(v -> call.switchCamera());
        hangup.setOnClickListener(v -> call.hangup());
        controls.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        controls.addView(labeled(btnSpk, ""));
        controls.addView(labeled(btnCam, ""));
        controls.addView(labeled(btnFlip, ""));
        controls.addView(labeled(btnMute, ""));
        controls.addView(labeled(hangup, ""));
        // The control bar and the incoming row share the bottom edge; refresh shows exactly one of
        // them.
        host.addView(controls, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // شريط الرد عند الوارد — الرفض يسار والرد يمين
        incomingRow = new LinearLayout(this);
        incomingRow.setOrientation(LinearLayout.HORIZONTAL);
        incomingRow.setGravity(Gravity.CENTER);
        incomingRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        incomingRow.setPadding(dp(30), 0, dp(30), dp(60));
        View decline = iconBtn(IC_END, RED, Color.WHITE, 72, "رفض");
        View accept = iconBtn(IC_CALL, GREEN, Color.WHITE, 72, "رد");
        decline.setOnClickListener(v -> call.decline());
        // Permissions follow the call's current video flag, so an incoming video call also asks
        // for the camera.
        accept.setOnClickListener(v -> withPerms(call.video, call::accept));
        incomingRow.addView(labeled(decline, "رفض"));
        incomingRow.addView(labeled(accept, "رد"));
        host.addView(incomingRow, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // زر التصغير العلوي
        ImageView shrink = iconBtn(IC_DOWN, Color.parseColor("#22FFFFFF"), INK, 44, "تصغير");
        FrameLayout.LayoutParams si = new FrameLayout.LayoutParams(dp(44), dp(44),
            Gravity.START | Gravity.TOP);
        si.setMargins(dp(14), dp(44), 0, 0);
        // Only finishes the activity; nothing here ends the call.
        shrink.setOnClickListener(v -> finish());
        host.addView(shrink, si);

        // حشوات النظام: الشريطان السفليان وزر التصغير يبتعدان عن أشرطة النظام
        host.setOnApplyWindowInsetsListener((v, ins) -> {
            int nav = ins.getSystemWindowInsetBottom();
            int top = ins.getSystemWindowInsetTop();
            controls.setPadding(dp(10), dp(18), dp(10), dp(26) + nav);
            incomingRow.setPadding(dp(30), 0, dp(30), dp(56) + nav);
            FrameLayout.LayoutParams p =
                (FrameLayout.LayoutParams) shrink.getLayoutParams();
            p.topMargin = dp(14) + top;
            shrink.requestLayout();
            return ins;
        });
        setContentView(host);
    }

    /** يجعل منطقة الأفاتار صورة المتصل إن وُجدت، وإلا حرفه على دائرة */
    private void setAvatar() {
        // The letter circle goes in first; a downloaded image is added later on top of it in the
        // same FrameLayout.
        avatarBox.removeAllViews();
        // الحرف دائماً أولاً (كخلفية)، والصورة تُضاف فوقه لاحقاً
        TextView letter = new TextView(this);
        String name = call.peerName == null ? "" : call.peerName;
        // Takes the first UTF-16 unit of the name, or "?" when the name is empty.
        letter.setText(name.isEmpty() ? "?" : name.substring(0, 1));
        letter.setTextSize(52);
        letter.setTextColor(Color.WHITE);
        letter.setGravity(Gravity.CENTER);
        letter.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Color.parseColor("#3B4A54"));
        letter.setBackground(round);
        avatarBox.addView(letter, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (call.peerAvatar == null || call.peerAvatar.isEmpty()) return;
        final String av = call.peerAvatar;
        // المسارات النسبية تُلحق بعنوان الخادم المحفوظ
        final String base = LandatroActionReceiver.prefs(this).getString("base", "");
        new Thread(() -> {
            try {
                // A value starting with "http" is used as is; a relative path such as "/u/5.jpg"
                // is appended to the stored base.
                String url = av.startsWith("http") ? av : base + av;
                try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    // If decoding fails or any exception occurs, the letter placeholder stays.
                    if (bmp == null) return;
                    // The ImageView is created and added on the main thread through h.
                    h.post(() -> {
                        // A later setAvatar has replaced the letter, so this image is of an earlier peer.
                        if (letter.getParent() != avatarBox) return;
                        ImageView img = new ImageView(this);
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        img.setClipToOutline(true);
                        GradientDrawable mask = new GradientDrawable();
                        mask.setShape(GradientDrawable.OVAL);
                        mask.setColor(Color.BLACK);
                        img.setBackground(mask);
                        img.setImageBitmap(bmp);
                        avatarBox.addView(img, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    });
                }
            } catch (Exception ignored) {}
        }).start();
    }

    // ───── تحديث الواجهة ─────

    private void refresh() {
        // refresh runs often and reads only call fields and this activity's tracks, so it can
        // safely repeat.
        NativeCall.State st = call.state;
        // ما إن تنتهي مكالمة عُرضت هنا تُغلق هذه الشاشة من ذاتها
        if (st != NativeCall.State.IDLE) everActive = true;
        else if (everActive) closeSoon(null);
        // A closing screen keeps the text it shows, such as the end reason.
        if (closing) return;
        // الأفاتار يُضبط مرة واحدة، إلا إن تغيّر الطرف أو الصورة
        String key = call.peer + "|" + call.peerAvatar;
        if (!lastAvatarFor.equals(key)) { lastAvatarFor = key; setAvatar(); }
        nameView.setText(call.peerName);
        boolean incomingMode = st == NativeCall.State.INCOMING;
        incomingRow.setVisibility(incomingMode ? View.VISIBLE : View.GONE);
        controls.setVisibility(incomingMode ? View.GONE : View.VISIBLE);

        // زر الكاميرا ظاهر دائماً
        btnCam.setVisibility(View.VISIBLE);
        ((View) btnCam.getParent()).setVisibility(View.VISIBLE);
        // قلب الكاميرا فقط في مكالمة فيديو بكاميرا محلية جارية
        ((View) btnFlip.getParent())
            .setVisibility(call.video && call.localTrack() != null
                ? View.VISIBLE : View.GONE);

        setIcon(btnMute, call.muted ? IC_MIC_OFF : IC_MIC, call.muted);
        setIcon(btnSpk, IC_SPK, call.speaker);
        // The camera counts as off only when a local track exists; with no track the normal icon
        // shows and a press triggers the upgrade.
        boolean camOff = call.localTrack() != null && !call.camOn;
        setIcon(btnCam, camOff ? IC_CAM_OFF : IC_CAM, camOff);

        String sub;
        if (st == NativeCall.State.INCOMING)
            sub = call.video ? "مكالمة فيديو واردة" : "مكالمة صوتية واردة";
        else if (st == NativeCall.State.OUTGOING)
            sub = call.remoteRinging ? "يرن…" : "جاري الاتصال…";
        else if (st == NativeCall.State.CONNECTING) sub = "جاري الربط…";
        else if (st == NativeCall.State.ACTIVE) {
            // Elapsed whole seconds since startedAt: 125 shows "2:05", and minutes never roll into
            // hours, so 3725 shows "62:05".
            long s = (System.currentTimeMillis() - call.startedAt) / 1000;
            sub = String.format(Locale.US, "%d:%02d", s / 60, s % 60);
        } else sub = "";
        statusView.setText(sub);

        // Remote video shows only in an active video call with a bound track and the remote camera
        // on; the avatar is hidden while it shows.
        boolean showRemote = call.video && remoteTrack != null && call.remoteCamOn
            && st == NativeCall.State.ACTIVE;
        remoteView.setVisibility(showRemote ? View.VISIBLE : View.GONE);
        avatarBox.setVisibility(showRemote ? View.GONE : View.VISIBLE);
        // The local preview does not depend on the call state, so it can appear before the call
        // connects.
        localView.setVisibility(call.video && localTrack != null && call.camOn
            ? View.VISIBLE : View.GONE);
    }

    // ───── NativeCall.Listener ─────

    @Override public void onStateChanged() { refresh(); }
    @Override public void onRemoteVideo(VideoTrack t) {
        // The renderer is initialised once and only once the call has an EGL context; the sink is
        // added on every delivery.
        if (!remoteInit && call.egl != null) {
            remoteView.init(call.egl.getEglBaseContext(), null);
            remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            remoteInit = true;
        }
        remoteTrack = t;
        t.addSink(remoteView);
        // Any delivery refreshes the screen, so the new track shows at once.
        refresh();
    }
    @Override public void onLocalVideo(VideoTrack t) {
        if (!localInit && call.egl != null) {
            localView.init(call.egl.getEglBaseContext(), null);
            // The local preview is mirrored.
            localView.setMirror(true);
            localInit = true;
        }
        localTrack = t;
        t.addSink(localView);
        refresh();
    }

    @Override public void onEnded(String reason) {
        closing = true; // يمنع closeSoon من جدولة إغلاق آخر
        // Maps the end reason to a status text; "noanswer" and "timeout" share one text, and an
        // unknown or null reason shows the generic ended text.
        statusView.setText(
            "declined".equals(reason) ? "الخط مشغول" :
            "busy".equals(reason) ? "مشغول بمكالمة أخرى" :
            "unavailable".equals(reason) ? "غير متاح" :
            "noanswer".equals(reason) || "timeout".equals(reason) ? "ما رد" : "انتهت المكالمة");
        incomingRow.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
        // Waits 1.2 s, a little longer than closeSoon, so the reason text can be read.
        h.postDelayed(() -> finish(), 1200);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted at once, so the screen refreshes as soon as it resumes.
        h.post(tick);
        // عند العودة: اربط مسارات الفيديو الموجودة مسبقاً
        if (call.remoteTrack() != null && remoteTrack == null) onRemoteVideo(call.remoteTrack());
        if (call.localTrack() != null && localTrack == null) onLocalVideo(call.localTrack());
        // الحالة خاملة ولا صلاحية معلّقة: إن فُتحت الشاشة للتو بإضافات أغلق بعد مهلة،
        // وإلا أغلق حالاً
        if (call.state == NativeCall.State.IDLE && pendingAfterPerms == null) {
            if (!everActive && openedWithExtras) {
                h.removeCallbacks(idleGuard);
                h.postDelayed(idleGuard, 8000);
            } else closeSoon(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second updates while the screen is hidden.
        h.removeCallbacks(tick);
    }

    @Override public void onBackPressed() { finish(); } // الرجوع = تصغير

    @Override
    protected void onDestroy() {
        // Sinks are removed before the renderers are released, and only renderers that were
        // initialised are released.
        if (remoteTrack != null) remoteTrack.removeSink(remoteView);
        if (localTrack != null) localTrack.removeSink(localView);
        if (remoteInit) remoteView.release();
        if (localInit) localView.release();
        // Cleared last, so the call stops calling into this destroyed instance.
        call.setListener(null);
        super.onDestroy();
    }

    /**
     * Record whether each renderer was initialised, which gates both init and release.
     */
    private boolean remoteInit = false, localInit = false;

    // ───── أيقونة مرسومة ─────

    /**
     * Draws a filled circle with a glyph centred inside it, sized to the view's bounds.
     */
    private static final class IconDrawable extends Drawable {
        private final Path path;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int bg, fg;
        IconDrawable(String d, int bg, int fg) {
            this.path = PathParser.createPathFromPathData(d);
            this.bg = bg;
            this.fg = fg;
        }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Radius is half the shorter side, so a non-square view still gets a full circle.
            float r = Math.min(b.width(), b.height()) / 2f;
            // A fully transparent background skips the circle and draws only the glyph.
            if (bg != Color.TRANSPARENT) {
                paint.setColor(bg);
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
            }
            // مسارات أيقونات Material بإحداثيات 24×24
            float s = (r * 2f * 0.46f) / 24f;
            canvas.save();
            canvas.translate(b.exactCenterX() - 12f * s, b.exactCenterY() - 12f * s);
            canvas.scale(s, s);
            paint.setColor(fg);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
        /**
         * One Paint draws both the circle and the glyph, so alpha and the colour filter apply to
         * both.
         */
        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        /**
         * Reported as translucent because the area outside the circle is left unpainted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
