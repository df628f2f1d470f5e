/*
 * Returns the device's phone-number rows to JavaScript as name/phone pairs, asking for
 * READ_CONTACTS first when it has not been granted. getAll either reads straight away or defers to
 * permCallback, which Capacitor invokes after the prompt. Both paths end in read, which queries on
 * a background thread and resolves or rejects the call once.
 */
package com.landatro;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Reads names and phone numbers from the device address book.
 */
@CapacitorPlugin(
    name = "LandatroContacts",
    permissions = {
        @Permission(alias = "contacts", strings = { android.Manifest.permission.READ_CONTACTS })
    }
)
public class LandatroContactsPlugin extends Plugin {

    @PluginMethod
    public void getAll(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "permCallback");
            return;
        }
        read(call);
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        // The state is checked again after the prompt; any result other than granted rejects with
        // "denied".
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            read(call);
        } else {
            call.reject("denied");
        }
    }

    private void read(PluginCall call) {
        // The query runs off the calling thread, and the call is resolved or rejected from that
        // thread.
        new Thread(() -> {
            JSArray out = new JSArray();
            String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            };
            // Each row is one phone number, so a contact with two numbers yields two entries with
            // the same name.
            try (Cursor c = getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
                if (c != null) {
                    int count = 0;
                    // At most 5000 entries are kept. Rows with a null number are skipped and do
                    // not count toward the cap, and a null name becomes "".
                    while (c.moveToNext() && count < 5000) {
                        String name = c.getString(0);
                        String num = c.getString(1);
                        if (num == null) continue;
                        JSObject o = new JSObject();
                        o.put("name", name == null ? "" : name);
                        o.put("phone", num);
                        out.put(o);
                        count++;
                    }
                }
                JSObject res = new JSObject();
                res.put("contacts", out);
                call.resolve(res);
            } catch (Exception e) {
                // A query failure rejects with the exception's message.
                call.reject(e.getMessage());
            }
        }).start();
    }
}
