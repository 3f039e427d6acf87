/*
 * Returns a UUID that stays the same for each install. The first call makes a random one and
 * stores it under DeviceUuid in the ValdeLin.TapSettings preferences, and every later call reads
 * it back.
 */
package com.valdelin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made once per install and kept in the SDK's preferences.
 */
class DeviceUuidFactory {
    private final Context mContext;

    DeviceUuidFactory(Context context) {
        mContext = context;
    }

    UUID getDeviceUuid() {
        // The lock is on the class, not the instance, so concurrent first calls from separate
        // factories still agree on a single stored id.
        synchronized (DeviceUuidFactory.class) {
            final SharedPreferences prefs = mContext.getSharedPreferences("ValdeLin.TapSettings", Context.MODE_PRIVATE);
            String id = prefs.getString("DeviceUuid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is saved before the lock is released.
                prefs.edit().putString("DeviceUuid", id).commit();
            }
            return UUID.fromString(id);
        }
    }
}
