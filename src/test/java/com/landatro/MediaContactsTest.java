/*
 * Drives the LandatroMedia and LandatroContacts bridge plugins through AppHost and checks their
 * JSON replies and side effects. Images arrive as base64 and go through MediaStore inserts, or
 * below API 29 straight into public Pictures/Landatro with a numbered name when one exists.
 * Downloads are queued in DownloadManager under Movies/Landatro with sanitized names. Contacts are
 * read only after READ_CONTACTS is granted; a denial comes back to the page as a JavaScript
 * callback.
 */
package com.landatro;

import static com.landatro.AppHost.call;
import static com.landatro.AppHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaContactsTest {

    @Test
    public void savingMedia() throws Exception {
        MainActivity a = start();
        ContentResolver cr = a.getContentResolver();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The insert below yields the row at MediaStore.Images.Media.EXTERNAL_CONTENT_URI/1, so
        // registering this stream captures the bytes the plugin writes there.
        shadowOf(cr).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
        assertTrue(call(a, "LandatroMedia", "saveImage", "{\"data\":\"aGVsbG8=\",\"name\":\"my pic!\"}").getBoolean("success"));
        ContentValues v = shadowOf(cr).getInsertStatements().get(0).getContentValues();
        // "my pic!" becomes my_pic_.jpg, with space and "!" replaced, and is saved under
        // Pictures/Landatro as image/jpeg.
        assertEquals("my_pic_.jpg Pictures/Landatro image/jpeg", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " "
            + v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + " " + v.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("hello", written.toString());
        // No data field is an error; data that does not decode gives success false instead.
        assertEquals("no data", call(a, "LandatroMedia", "saveImage", "{}").getJSONObject("error").getString("message"));
        assertEquals(false, call(a, "LandatroMedia", "saveImage", "{\"data\":\"a\"}").getBoolean("success"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 and restored in finally so that later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {   // below API 29 the file is written directly, and a second "shot" keeps the first
            call(a, "LandatroMedia", "saveImage", "{\"data\":\"aGVsbG8=\",\"name\":\"shot\"}");
            call(a, "LandatroMedia", "saveImage", "{\"data\":\"Ynll\",\"name\":\"shot\"}");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Landatro");
        // The second save with the same name goes to shot-1.jpg and leaves shot.jpg as it was.
        assertEquals("hello bye", Files.readString(new File(dir, "shot.jpg").toPath()) + " " + Files.readString(new File(dir, "shot-1.jpg").toPath()));

        // Each pair is a requested name and the expected destination pattern: spaces become
        // underscores, an upper-case extension is kept, "ab" is replaced by landatro plus digits,
        // and the slash in "../x" is replaced so the file stays in the folder.
        String[][] names = { { "a b.mp4", "a_b.mp4" }, { "CLIP.MP4", "CLIP.MP4" }, { "ab", "landatro\\d+\\.mp4" }, { "../x", "\\.\\._x.mp4" } };
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        for (int i = 0; i < names.length; i++) {
            call(a, "LandatroMedia", "download", "{\"url\":\"https://x.test/v\",\"name\":\"" + names[i][0] + "\"}");
            String path = shadowOf(shadowOf(dm).getRequest(i)).getDestination().getPath();
            assertTrue(path, path.matches(".*/Movies/Landatro/" + names[i][1]));
        }
        // A plain http url is refused with "bad url".
        assertEquals("bad url", call(a, "LandatroMedia", "download", "{\"url\":\"http://x.test/v\"}").getJSONObject("error").getString("message"));
    }

    /** The address book: Ali, a row with no number, one with no name, then 5000 more. */
    public static class Book extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Columns follow the caller's projection, so each row is name then number: one full row,
         * one without a number, one without a name, then 5000 rows named P.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] { "Ali", "0790" });
            c.addRow(new Object[] { "No number", null });
            c.addRow(new Object[] { null, "0791" });
            for (int i = 0; i < 5000; i++) c.addRow(new Object[] { "P", String.valueOf(i) });
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contacts() throws Exception {
        MainActivity a = start();
        Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
        // post returns the callback id, so the denial can be found in the JavaScript that was run.
        String asked = AppHost.post(a, "LandatroContacts", "getAll", "{}");
        // The permission request is made off the calling step, so the test waits for it.
        AppHost.idleUntil(() -> shadowOf(a).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.READ_CONTACTS, r.requestedPermissions[0]);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] { -1 });
        AppHost.idleUntil(() -> AppHost.ran.stream().anyMatch(js -> js.contains(asked) && js.contains("denied")));

        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // The row without a number is skipped and the nameless one kept with an empty name; of
        // 5002 usable rows only 5000 come back, so the list stops at 5000.
        JSONArray got = call(a, "LandatroContacts", "getAll", "{}").getJSONObject("data").getJSONArray("contacts");
        assertEquals(5000, got.length());
        assertEquals("{\"name\":\"Ali\",\"phone\":\"0790\"}", got.getJSONObject(0).toString());
        assertEquals("{\"name\":\"\",\"phone\":\"0791\"}", got.getJSONObject(1).toString());
    }
}
