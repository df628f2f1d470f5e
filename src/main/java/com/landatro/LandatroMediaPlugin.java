/*
 * Writes user media into shared public folders. saveImage decodes base64 into a JPEG under
 * Pictures/Landatro, through MediaStore on API 29+ or as a direct file plus a media scan below that.
 * download hands an https URL to the system DownloadManager with a Movies/Landatro destination. Both
 * pass the requested name through safe first, and download resolves once the request is enqueued
 * rather than when the file arrives.
 */
package com.landatro;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves files into PUBLIC system folders, visible in the phone's Files /
 * Gallery app.
 *
 *  - saveImage: writes an image (base64) to Pictures/Landatro, via MediaStore on
 *    API 29+.
 *  - download:  enqueues a DownloadManager download to Movies/Landatro.
 */
@CapacitorPlugin(name = "LandatroMedia")
public class LandatroMediaPlugin extends Plugin {

    /** Image → public Pictures/Landatro. data = base64 (no data: prefix). */
    @PluginMethod
    public void saveImage(PluginCall call) {
        String b64 = call.getString("data");
        // The name is sanitized before the data check and always ends in ".jpg".
        String name = safe(call.getString("name", "landatro.jpg"), ".jpg");
        if (b64 == null) { call.reject("no data"); return; }
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into a
            // rejection with its message.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            Context ctx = getContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                // The MIME type is always image/jpeg, whatever format the decoded bytes are in.
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Landatro");
                Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // A null insert result means no MediaStore row was created, so the call rejects
                // before any write.
                if (uri == null) { call.reject("insert failed"); return; }
                try (OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                    os.write(bytes);
                }
            } else {
                // Legacy: write directly (needs WRITE_EXTERNAL_STORAGE on < 29)
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Landatro");
                // The mkdirs result is ignored; if the folder cannot be created, the
                // FileOutputStream below throws and the call rejects.
                dir.mkdirs();
                File f = new File(dir, name);
                // An earlier image keeps its file: the new one takes the first free "-1", "-2", ... name.
                for (int i = 1; f.exists(); i++) {
                    f = new File(dir, name.substring(0, name.length() - 4) + "-" + i + name.substring(name.length() - 4));
                }
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(bytes); }
                // Scanning registers the new file with the media index so gallery apps can list
                // it.
                MediaScannerConnection.scanFile(ctx, new String[]{ f.getAbsolutePath() }, null, null);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /** Video → DownloadManager into public Movies/Landatro. */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String name = safe(call.getString("name", "landatro.mp4"), ".mp4");
        // Only https URLs are enqueued; anything else rejects before DownloadManager is touched.
        if (url == null || !url.startsWith("https://")) { call.reject("bad url"); return; }
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(name);
            req.setDescription("Landatro");
            // The caller may override the MIME type, which defaults to video/mp4.
            req.setMimeType(call.getString("mime", "video/mp4"));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // For example, a name of "clip.mp4" lands at Movies/Landatro/clip.mp4.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "Landatro/" + name);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen, including "/", becomes
     * "_", so "my photo!.jpg" becomes "my_photo_.jpg". A result shorter than 3 characters, such as
     * "ab", is replaced by "landatro" plus the current millis. The extension is appended unless
     * already present, compared case-insensitively, so "IMG.JPG" is kept and "shot" becomes
     * "shot.jpg".
     */
    private static String safe(String name, String ext) {
        if (name == null) name = "";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() < 3) name = "landatro" + System.currentTimeMillis();
        if (!name.toLowerCase().endsWith(ext)) name = name + ext;
        return name;
    }
}
