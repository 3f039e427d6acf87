package com.valdelin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contextual ads: the events the server enabled, their blackouts, the ad check when one of them
 * happens, and the upload of installed and running applications.
 */
class ContextualManager {
    private static Set<ContextualType> sEvents;

    static void initialize(Context context) {
        initialize(context, false);
    }

    /**
     * Loads the enabled events once, or again when reload is true. Unknown event names are skipped.
     */
    static void initialize(Context context, boolean reload) {
        if (sEvents != null && !reload) {
            return;
        }
        final Set<ContextualType> events = EnumSet.noneOf(ContextualType.class);
        final String json = TapSettings.getContextualEvents();
        if (!TextUtils.isEmpty(json)) {
            try {
                final JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        events.add(ContextualType.valueOf(array.getString(i)));
                    } catch (IllegalArgumentException ignore) {
                    }
                }
            } catch (JSONException e) {
                ValdeLinSDK.logE("Failed to parse contextual events", e);
            }
        }
        sEvents = events;
    }

    /**
     * Checks for an ad when the event is enabled and out of its blackout. The callback runs on
     * every path.
     */
    static void trigger(Context context, ContextualType type, final String extra, final NotifyCallback callback) {
        final String eventName = type.name();
        try {
            if (sEvents != null && sEvents.contains(type)
                    && System.currentTimeMillis() >= TapSettings.getEventBlackout(eventName)) {
                final JSONObject data = new JSONObject();
                data.put("eventName", eventName);
                data.put("eventExtra", extra);
                ValdeLinSDK.adCheck(context, "Contextual", data, new ValdeLinSDK.AdCheckCallback() {
                    public void show(Bundle extras) {
                        extras.putString("eventName", eventName);
                        // Null is left out: showNotification reads any present eventExtra as a
                        // package name.
                        if (extra != null) {
                            extras.putString("eventExtra", extra);
                        }
                        ValdeLinSDK.startAd(extras);
                        callback.onComplete();
                    }

                    public void doNotShow() {
                        callback.onComplete();
                    }

                    public void onError(Exception e, JSONObject properties) {
                        ValdeLinSDK.trackAdError(e, properties);
                        callback.onComplete();
                    }
                });
                return;
            }
        } catch (Exception e) {
            ValdeLinSDK.logE(String.format("Failed to trigger %s", eventName), e);
        }
        callback.onComplete();
    }

    /**
     * Posts the installed packages and running processes to the scan URL when the SDK is enabled,
     * the user is not opted out and the EULA is complete. The callback runs on every path.
     */
    static void collectContextualData(Context context, final NotifyCallback callback) {
        TapSettings.setLastContextualCollection(context, System.currentTimeMillis());
        try {
            if (TapSettings.isSDKEnabled() && !TapSettings.isOptedOut() && TapSettings.isEulaComplete()) {
                final JSONArray installed = new JSONArray();
                for (ApplicationInfo info : Util.getInstalledApplications(context)) {
                    installed.put(info.packageName);
                }
                final JSONArray running = new JSONArray();
                final List<ActivityManager.RunningAppProcessInfo> processes = Util.getRunningApplicationProcesses(context);
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        running.put(process.processName);
                    }
                }
                final JSONObject data = new JSONObject();
                data.put("developerKey", TapSettings.getDeveloperKey());
                data.put("deviceId", TapSettings.getDeviceId());
                data.put("installedApplications", installed);
                data.put("runningProcesses", running);
                new HttpTask(context, TapSettings.getScanUrl(), null, data, new IHttpTaskListener() {
                    public void onSuccess(int statusCode, String responseText) {
                        callback.onComplete();
                    }

                    public void onFailure(int statusCode, Exception e) {
                        ValdeLinSDK.logD(String.format("Failed to send contextual data. Status Code: %d", statusCode), e);
                        callback.onComplete();
                    }
                }, true).execute();
                return;
            }
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to collect contextual data", e);
        }
        callback.onComplete();
    }

    /**
     * Each key is an event name and its value the blackout length in seconds, stored as the time
     * the blackout ends.
     */
    static void processEventBlackouts(Context context, JSONObject blackouts) throws JSONException {
        final long now = System.currentTimeMillis();
        final Iterator<String> keys = blackouts.keys();
        while (keys.hasNext()) {
            final String eventName = keys.next();
            TapSettings.setEventBlackout(context, eventName, now + blackouts.getLong(eventName) * 1000L);
        }
    }

    static void clearEventBlackouts(Context context) {
        // getAll returns a copy, so removing while iterating is safe.
        for (String eventName : context.getSharedPreferences("ValdeLin.EventBlackouts", Context.MODE_PRIVATE).getAll().keySet()) {
            TapSettings.removeEventBlackouts(context, eventName);
        }
    }
}
