/*
 * Both public entry points feed one private check. When the SDK is enabled, registered and not
 * opted out, it asks ValdeLinSDK.adCheck for a Notification ad and starts the ad if told to show
 * it. The periodic path stamps its time and passes a callback. The event path passes the event
 * name and no callback, which complete skips. An unmet condition or an exception falls through to
 * completing at once.
 */
package com.valdelin;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Checks the server for notification ads, periodically or when the application triggers an
 * event.
 */
class NotificationsManager {

    /**
     * The periodic check. The callback runs on every path.
     */
    static void check(Context context, NotifyCallback callback) {
        // Stamped before checking, so the time is recorded even when the check is skipped or
        // fails.
        TapSettings.setLastNotificationCheck(context, System.currentTimeMillis());
        check(context, null, callback);
    }

    /**
     * A check for the application's event, skipped while the event is blacked out.
     */
    static void trigger(Context context, String event) {
        check(context, event, null);
    }

    private static void check(Context context, String eventName, final NotifyCallback callback) {
        try {
            if (TapSettings.isSDKEnabled() && TapSettings.isRegistered() && !TapSettings.isOptedOut()
                    && (eventName == null || System.currentTimeMillis() >= TapSettings.getEventBlackout(eventName))) {
                final JSONObject data = new JSONObject();
                // For the periodic check the value is null, and JSONObject.put with null leaves
                // the key out.
                data.put("eventName", eventName);
                ValdeLinSDK.adCheck(context, "Notification", data, new ValdeLinSDK.AdCheckCallback() {
                    public void show(Bundle extras) {
                        ValdeLinSDK.startAd(extras);
                        complete(callback);
                    }

                    public void doNotShow() {
                        complete(callback);
                    }

                    public void onError(Exception e, JSONObject properties) {
                        ValdeLinSDK.trackAdError(e, properties);
                        complete(callback);
                    }
                });
                // The adCheck callbacks complete the callback, so returning here avoids completing
                // it twice.
                return;
            }
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to check notifications", e);
        }
        complete(callback);
    }

    private static void complete(NotifyCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }
}
