package com.valdelin;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Holds the "extras" object from registration, sent back with every ad check.
 */
class ExtrasManager {
    private static JSONObject sExtras;

    static void initialize(Context context) {
        initialize(context, false);
    }

    /**
     * Parses the stored extras once, or again when reload is true.
     */
    static void initialize(Context context, boolean reload) {
        if (sExtras != null && !reload) {
            return;
        }
        JSONObject extras = new JSONObject();
        final String json = TapSettings.getExtras();
        if (!TextUtils.isEmpty(json)) {
            try {
                extras = new JSONObject(json);
            } catch (Exception e) {
                ValdeLinSDK.logE("Failed to parse extras", e);
            }
        }
        sExtras = extras;
    }

    static JSONObject getExtrasJson() {
        return sExtras == null ? new JSONObject() : sExtras;
    }
}
