/*
 * Keeps one static ValdeLinAPI analytics client for the SDK. initialize creates it once,
 * identifies it by device id and registers device properties as super properties. track forwards
 * events and report flushes the client. initialize must run first, or track and report log an
 * error and do nothing.
 */
package com.valdelin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valdelin.analytics.tcmetrics.ValdeLinAPI;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Analytics {
    private static ValdeLinAPI sAnalytics;

    /**
     * Repeated calls return at once and keep the first client. Any exception is logged, not
     * thrown, so callers never see a failure here.
     */
    static void initialize(Context context) {
        if (sAnalytics != null) {
            return;
        }
        try {
            sAnalytics = ValdeLinAPI.getInstance(context,
                    "YOUR_ANALYTICS_TOKEN");
            sAnalytics.identify(TapSettings.getDeviceId());
            sAnalytics.registerSuperProperties(getDeviceProperties());

            ValdeLinSDK.logD("Analytics initialized");
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to initialize analytics", e);
        }
    }

    /**
     * A JSONException stops the remaining puts, but the partly filled object is still returned.
     */
    private static JSONObject getDeviceProperties() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("User Id", TapSettings.getUserId());
            properties.put("App Package", ValdeLinSDK.getPackageName());
            properties.put("Developer Key", TapSettings.getDeveloperKey());
            properties.put("Device Id", TapSettings.getDeviceId());
            properties.put("Device Id Type", TapSettings.getDeviceIdType());
            properties.put("Sdk Version", "3.1");
            properties.put("Language", Locale.getDefault().getLanguage());
            properties.put("Locale", Locale.getDefault().getCountry());
            // True when no first-installed version is stored or it equals the current one: empty
            // or "3.1" gives true, "3.0" gives false.
            boolean sdkFirstInstall = TextUtils.isEmpty(TapSettings.getFirstInstalledSDKVersion())
                    || "3.1".equals(TapSettings.getFirstInstalledSDKVersion());
            properties.put("Sdk First Install", sdkFirstInstall);
            properties.put("Install Non-Market", TapSettings.canInstallNonMarket());
        } catch (JSONException e) {
            ValdeLinSDK.logE("Failed to add analytics properties", e);
        }
        return properties;
    }

    static void track(String event) {
        track(event, null);
    }

    static void track(String event, JSONObject properties) {
        track(event, properties, false);
    }

    /**
     * Every other track overload ends here, passing null properties and false as needed.
     */
    static void track(String event, JSONObject properties, boolean isInternalOnly) {
        if (sAnalytics == null) {
            Log.e(Constants.TAG, "Failed to track. Analytics not initialized");
            return;
        }
        // The flag is only added when true; a null properties becomes a new object, while a given
        // one is changed in place.
        if (isInternalOnly) {
            if (properties == null) {
                properties = new JSONObject();
            }
            try {
                properties.put("Internal Only", isInternalOnly);
            } catch (JSONException e) {
                ValdeLinSDK.logE(String.format("Failed to add internal only property to %s event", event), e);
            }
        }
        sAnalytics.track(event, properties);
        ValdeLinSDK.logD(String.format("Analytics %s event tracked", event));
    }

    /**
     * Unlike track, the uninitialized case here goes through the SDK's own error logger.
     */
    static void report() {
        if (sAnalytics == null) {
            ValdeLinSDK.logE("Failed to report. Analytics not initialized");
            return;
        }
        ValdeLinSDK.logD("Analytics reported");
        sAnalytics.flush();
    }
}
