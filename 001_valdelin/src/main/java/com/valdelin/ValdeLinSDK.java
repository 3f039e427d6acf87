/*
 * Runs an Android ad SDK from one class whose static fields hold all runtime state: the
 * application context, a one-slot queue for a pending show or request, the preloaded interstitial,
 * the active callbacks and the EULA flags. The constructor captures the context. initialize then
 * registers with the server, and the registration callback records install and upgrade events,
 * runs the EULA check and releases queued work through tryProcessQueuedAd. Ads travel from showAd
 * or requestInterstitial through internalInterstitialRequest to adCheck. adCheck posts device data
 * to a server URL and turns the compact JSON reply into a Bundle. startAd then either posts that
 * Bundle as a notification through showNotification or fires the ad's PendingIntent on a Handler.
 */
package com.valdelin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Public entry points are instance methods, while the shared state and most helpers are static and
 * package-private, so every instance works on the same queue, callbacks and flags.
 */
public class ValdeLinSDK {

    /**
     * Tag passed to android.util.Log, built by the constructor from the package name, a dollar
     * sign and Constants.TAG; it stays null until a constructor call with a non-null context.
     */
    private static String sLogTag;
    /**
     * Holds the application context rather than the caller's context, so a static field does not
     * keep an Activity alive; most methods here read it instead of taking a context.
     */
    private static Context sContext;

    /**
     * Read by showInterstitial, which answers onAdNotShown instead of starting a second ad while
     * this is true.
     */
    private static volatile boolean sAdShowing = false;
    static boolean isAdShowing() {
        return sAdShowing;
    }
    static void setAdShowing(boolean adShowing) {
        logD(String.format("setAdShowing(%s)", adShowing));
        sAdShowing = adShowing;
    }

    /**
     * While true, showInterstitial queues ads and tryProcessQueuedAd keeps them queued, so no ad
     * is started over the EULA screen.
     */
    private static volatile boolean sEulaShowing = false;
    static boolean isEulaShowing() {
        return sEulaShowing;
    }
    static void setEulaShowing(boolean eulaShowing) {
        logD(String.format("setEulaShowing(%s)", eulaShowing));
        sEulaShowing = eulaShowing;
    }

    /**
     * Starts true so ads are not held back by default; checkEula clears it only when it posts
     * mCheckEula, and mCheckEula sets it again when no EULA screen is needed.
     */
    private static volatile boolean sEulaCheckComplete = true;
    /**
     * The queue fields form a single slot: a later queued show or request overwrites the earlier
     * one, and sQueuePlacement is shared by both kinds.
     */
    private static Bundle sQueueAdExtras = null;
    private static String sQueuePlacement = null;
    private static AdCallback sQueueCallback = null;
    private static InterstitialRequestCallback sQueueRequestCallback = null;
    /**
     * Callback of the interstitial last handed to startAd; the report methods read it, and a click
     * or close clears it.
     */
    private static AdCallback sInterstitialCallback = null;
    /**
     * Set by checkEula for developer-initiated ValdeLin EULA checks; internalAcceptEula and
     * internalCancelEula report to it.
     */
    private static EulaCallback sEulaCallback = null;

    /**
     * Posted to a Handler by checkEula. It opens the EULA activity only when the SDK is enabled,
     * the user has not opted out, the EULA is not yet accepted, a EULA version is stored and the
     * mode is ValdeLin. When the SDK is disabled, the user has opted out, the EULA is accepted or
     * the version is empty, it marks the check complete and releases any queued ad.
     */
    private Runnable mCheckEula = new Runnable() {
        @Override
        public void run() {
            if (TapSettings.isSDKEnabled() && !TapSettings.isOptedOut() && !TapSettings.isEulaComplete()) {
                // Show the eula screen when a eula version is set and the mode is ValdeLin
                EulaMode eulaMode = TapSettings.getEulaMode();
                String eulaVersion = TapSettings.getEulaVersion();
                if (!TextUtils.isEmpty(eulaVersion)) {
                    if (eulaMode == EulaMode.ValdeLin) {
                        // Removes any posted notification with id 44958, the id shared by the EULA
                        // notification and by browser, full-screen and dialog ads, so it does not
                        // linger behind the EULA screen.
                        cancelNotification(sContext, 44958);
                        Intent eulaIntent = new Intent(sContext, ValdeLinActivity.class);
                        eulaIntent.putExtra("eula", true);
                        eulaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        eulaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Stamps the show time so checkEula's notification interval counts from
                        // this display.
                        TapSettings.setLastEulaShown(sContext, System.currentTimeMillis());
                        sContext.startActivity(eulaIntent);
                    }
                }
                else {
                    // An empty EULA version means there is nothing to show, so the check counts as
                    // done and a waiting ad may proceed.
                    setEulaCheckComplete(true);
                    tryProcessQueuedAd();
                }
            }
            else {
                setEulaCheckComplete(true);
                tryProcessQueuedAd();
            }
        }
    };

    private static boolean isEulaCheckComplete() {
        return sEulaCheckComplete;
    }
    static void setEulaCheckComplete(boolean eulaCheckComplete) {
        logD(String.format("setEulaCheckComplete(%s)", eulaCheckComplete));
        sEulaCheckComplete = eulaCheckComplete;
    }

    /**
     * Drains the queue once the EULA check is finished and no EULA screen is up. The fields are
     * copied and cleared before the call, so that if showInterstitial or
     * internalInterstitialRequest re-queues (for example, still unregistered), the fresh values
     * are not wiped afterwards.
     */
    static void tryProcessQueuedAd() {
        if (!isEulaCheckComplete()
                || isEulaShowing()) {
            return;
        }

        if (sQueueAdExtras != null) {
            Bundle extras = sQueueAdExtras;
            String placement = sQueuePlacement;
            AdCallback callback = sQueueCallback;
            sQueueAdExtras = null;
            sQueuePlacement = null;
            sQueueCallback = null;
            logD("Showing queued interstitial");
            showInterstitial(extras, placement, callback);
        }
        else if (sQueueRequestCallback != null) {
            String placement = sQueuePlacement;
            InterstitialRequestCallback callback = sQueueRequestCallback;
            sQueuePlacement = null;
            sQueueRequestCallback = null;
            internalInterstitialRequest(placement, callback);
            logD("Requesting queued interstitial");
        }
    }

    /**
     * Maps the ad type to a notification id and a PendingIntent. Browser opens adUrl, Full Screen
     * and Dialog open ValdeLinActivity with every extra, Notification broadcasts to the developer
     * receiver or opens the host app, and ApplicationAndDialog broadcasts to ValdeLinReceiver. An
     * unknown or missing type leaves contentIntent null, and nothing happens. For example, extras
     * {adType: "Dialog"} with no "notification" key fire the activity intent at once.
     */
    static void startAd(Bundle adExtras) {
        String adType = adExtras.getString("adType");

        int notificationId = 0;
        PendingIntent contentIntent = null;

        if ("Browser".equals(adType)) {
            notificationId = 44958;
            // Uri.parse takes adUrl as built by adCheck, with its placeholders already
            // substituted.
            Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(adExtras.getString("adUrl")));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The PendingIntent request code equals the notification id, and FLAG_UPDATE_CURRENT
            // replaces the extras of any live PendingIntent with the same code and intent, so a
            // new ad overwrites the previous one's target.
            contentIntent = PendingIntent.getActivity(sContext, notificationId, browserIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else if ("Full Screen".equals(adType) ||
                "Dialog".equals(adType)) {
            notificationId = 44958;
            Intent notificationIntent = new Intent(sContext, ValdeLinActivity.class);
            notificationIntent.putExtras(adExtras);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(sContext, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else if ("Notification".equals(adType)) {
            notificationId = 44957;
            String action = adExtras.getString("action");
            // Action "r" sends a broadcast to the receiver class set in TapSettings; when none is
            // configured, the method returns without showing anything.
            if ("r".equalsIgnoreCase(action)) {
                if (TapSettings.getNotificationReceiverClass() == null) {
                    return;
                }
                Intent notificationIntent = new Intent(sContext, TapSettings.getNotificationReceiverClass());
                // The "info" bundle comes from the "o" object of the ad reply and reaches the
                // receiver as the "info" extra.
                if (adExtras.containsKey("info")) {
                    notificationIntent.putExtra("info", adExtras.getBundle("info"));
                }
                contentIntent = PendingIntent.getBroadcast(sContext, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
                // Send user to application
                PackageManager packageManager = sContext.getPackageManager();
                // If the package has no launch intent, contentIntent stays null and the
                // notification is dropped.
                if (packageManager != null) {
                    Intent launchIntent = packageManager.getLaunchIntentForPackage(getPackageName());
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        contentIntent = PendingIntent.getActivity(sContext, notificationId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                }
            }
        }
        else if ("ApplicationAndDialog".equalsIgnoreCase(adType)) {
            notificationId = 44957;
            Intent notificationIntent = new Intent(sContext, ValdeLinReceiver.class);
            // The action string lets the receiver tell this broadcast apart from the heartbeat
            // action used by setAlarm.
            notificationIntent.setAction("com.valdelin.intent.action.APPLICATION_AND_DIALOG");
            notificationIntent.putExtras(adExtras);
            // adType is rewritten to Dialog and "notification" is removed, so if these extras are
            // passed back into startAd they take the Dialog branch and start immediately instead
            // of posting another notification.
            notificationIntent.putExtra("adType", "Dialog");
            notificationIntent.removeExtra("notification");
            contentIntent = PendingIntent.getBroadcast(sContext, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (contentIntent != null) {
            // A "notification" bundle in the extras means the ad waits in the status bar until
            // tapped; otherwise its intent is sent right away.
            if (adExtras.containsKey("notification")) {
                // Notification
                showNotification(sContext, notificationId, contentIntent, adExtras, adExtras.getBundle("notification"));
                // Builds the "Notification Shown" analytics properties; eventName and eventExtra
                // are added only when present, so absent keys are omitted instead of sent as null.
                JSONObject props = new JSONObject();
                try {
                    props.put("Eula Accepted", TapSettings.isEulaComplete());
                    props.put("Ad Type", adType);
                    props.put("Ad Id", adExtras.getString("adId"));
                    props.put("Source", adExtras.getString("source"));
                    props.put("Impression Id", adExtras.getString("impressionId"));
                    if (adExtras.containsKey("eventName")) {
                        props.put("Event Name", adExtras.getString("eventName"));
                    }
                    if (adExtras.containsKey("eventExtra")) {
                        props.put("Event Extra", adExtras.getString("eventExtra"));
                    }
                } catch (JSONException e) {
                    logE("Failed to add properties to notification shown event", e);
                }
                Analytics.track("Notification Shown", props);
                // Reports immediately, so the shown event is sent now.
                Analytics.report();
            }
            else {
                // Start the advertisement through a handler post
                final PendingIntent f_contentIntent  = contentIntent;
                // new Handler() binds to the calling thread's Looper, so the send runs on a later
                // pass of that loop rather than inside the caller.
                Handler mainHandler = new Handler();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sends with result code 0 and no fill-in intent, so the ad opens with
                            // exactly the extras captured when the PendingIntent was built.
                            f_contentIntent.send(sContext, 0, null);
                        } catch (PendingIntent.CanceledException e) {
                            logE("Failed to start pending intent", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Cancels by id alone, without a tag, for this application's notifications.
     */
    static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    // For showing interstitials
    private static boolean sIsRequestingInterstitial = false;
    /**
     * Ad bundle from the last successful Interstitial check. It is kept until showInterstitial
     * merges it into a show, and isInterstitialLoaded reports whether it is present.
     */
    private static Bundle sPreloadedInterstitial = null;

    /**
     * Applies its gates in order. If unregistered, or if the EULA check is pending or a EULA is
     * showing, the ad is queued. Within ten seconds of an application-dialog click, or when the
     * SDK is disabled or an ad is already showing, the callback gets onAdNotShown. Otherwise the
     * preloaded ad is used or one is requested. For example, a last click at 1,000,000 ms and a
     * current time of 1,005,000 ms gives 1,005,000 < 1,010,000, so the ad is refused.
     */
    private static void showInterstitial(final Bundle extras, String placement, final AdCallback callback) {
        if (!TapSettings.isRegistered()) {
            logW("Call to show an ad done before ValdeLinSDK registration is complete. If initialize was called ad will show when complete.");
            // Overwrites any earlier queued show, whose callback then receives no call;
            // tryProcessQueuedAd replays the queue once registration and the EULA check allow it.
            sQueueAdExtras = extras;
            sQueuePlacement = placement;
            sQueueCallback = callback;
            logD("SDK not initialized. Ad Queued");
            return;
        }

        if (!isEulaCheckComplete() || isEulaShowing()) {
            sQueueAdExtras = extras;
            sQueuePlacement = placement;
            sQueueCallback = callback;
            logD("Ad Queued. Will show momentarily");
            return;
        }

        long lastApplicationDialogClick = TapSettings.getLastApplicationDialogClick();
        // The ten-second window is measured with wall-clock time against the stored click time.
        if (System.currentTimeMillis() < lastApplicationDialogClick + 10000L) {
            // Cannot show interstitial when application is launched from the security center
            logW("Cannot show interstitial when application is launched from the security center.");
            if (callback != null) {
                // Developer callbacks are wrapped so an exception thrown in app code is logged
                // instead of breaking the SDK flow.
                try {
                    callback.onAdNotShown();
                } catch (Exception e) {
                    logE("Exception in onAdNotShown callback", e);
                }
            }
            return;
        }

        if (!TapSettings.isSDKEnabled() || isAdShowing()) {
            if (callback != null) {
                try {
                    callback.onAdNotShown();
                } catch (Exception e) {
                    logE("Exception in onAdNotShown callback", e);
                }
            }
            return;
        }

        // With nothing preloaded, the request result decides the outcome: success starts the new
        // ad, while no ad or failure becomes onAdNotShown.
        if (sPreloadedInterstitial == null) {
            // Request an interstitial and show it once loaded
            internalInterstitialRequest(placement, new InterstitialRequestCallback() {
                @Override
                public void onAdRequestSuccess() {
                    // putAll copies the preloaded keys over the caller's extras, and clearing the
                    // preload right after ensures one fetched ad is started at most once.
                    extras.putAll(sPreloadedInterstitial);
                    sPreloadedInterstitial = null;
                    // Stored before startAd so the report methods can reach the developer callback
                    // once the ad is on screen.
                    sInterstitialCallback = callback;
                    startAd(extras);
                }

                @Override
                public void onNoAd() {
                    if (callback != null) {
                        try {
                            callback.onAdNotShown();
                        } catch (Exception e) {
                            logE("Exception in onAdNotShown callback", e);
                        }
                    }
                }

                @Override
                public void onAdRequestFailure() {
                    if (callback != null) {
                        try {
                            callback.onAdNotShown();
                        } catch (Exception e) {
                            logE("Exception in onAdNotShown callback", e);
                        }
                    }
                }
            });
        }
        else {
            // Same merge as in the success callback, used when requestInterstitial already fetched
            // an ad.
            extras.putAll(sPreloadedInterstitial);
            sPreloadedInterstitial = null;
            sInterstitialCallback = callback;
            startAd(extras);
        }
    }

    /**
     * Without registration, it queues the request. With one already in flight, it fails the new
     * caller. When enabled with nothing preloaded, it runs an Interstitial adCheck. When an ad is
     * already preloaded, it reports success at once. When the SDK is disabled and nothing is
     * preloaded, none of the branches runs and the callback gets no call.
     */
    private static void internalInterstitialRequest(String placement, final InterstitialRequestCallback callback) {
        if (!TapSettings.isRegistered()) {
            logW("Call to request ad done before ValdeLinSDK registration is complete. If initialize was called request will happen when complete.");
            sQueuePlacement = placement;
            sQueueRequestCallback = callback;
            logD("SDK not initialized. Request Queued");
            return;
        }
        if (sIsRequestingInterstitial) {
            logW("Already requesting an interstitial. Request aborted.");
            // If one is already being requested, fail this one
            if (callback != null) {
                try {
                    callback.onAdRequestFailure();
                } catch (Exception e) {
                    logE("Exception in onAdRequestFailure callback", e);
                }
            }
            return;
        }
        if (TapSettings.isSDKEnabled() && sPreloadedInterstitial == null) {
            sIsRequestingInterstitial = true;
            JSONObject extra = new JSONObject();
            if (!TextUtils.isEmpty(placement)) {
                try {
                    // Lowercasing with Locale.ENGLISH keeps the placement the same on every device
                    // locale, for example avoiding the dotless i that a Turkish locale produces.
                    extra.put("placement", placement.toLowerCase(Locale.ENGLISH));
                }
                catch (JSONException e) {
                    logE("Failed to add placement id to ad request", e);
                }
            }
            adCheck(sContext, "Interstitial", extra, new AdCheckCallback() {
                @Override
                public void show(Bundle adExtras) {
                    // Each outcome clears the in-flight flag before calling back, so the callback
                    // itself may start another request without being rejected.
                    sIsRequestingInterstitial = false;
                    // The fetched bundle becomes the preload that showInterstitial later merges
                    // and clears.
                    sPreloadedInterstitial = adExtras;
                    if (callback != null) {
                        try {
                            callback.onAdRequestSuccess();
                        } catch (Exception e) {
                            logE("Exception in onAdRequestSuccess callback", e);
                        }
                    }
                }

                @Override
                public void doNotShow() {
                    sIsRequestingInterstitial = false;
                    if (callback != null) {
                        try {
                            callback.onNoAd();
                        } catch (Exception e) {
                            logE("Exception in onNoAd callback", e);
                        }
                    }
                }

                @Override
                public void onError(Exception e, JSONObject properties) {
                    sIsRequestingInterstitial = false;
                    // Non-network errors are tracked before the developer hears of the failure;
                    // see trackAdError.
                    trackAdError(e, properties);
                    if (callback != null) {
                        try {
                            callback.onAdRequestFailure();
                        } catch (Exception ex) {
                            logE("Exception in onAdRequestFailure callback", ex);
                        }
                    }
                }
            });
        }
        else if (sPreloadedInterstitial != null && callback != null){
            // An ad is already loaded, so the caller is told it is ready without a new server
            // call.
            callback.onAdRequestSuccess();
        }
    }


    /**
     * The three outcomes of adCheck: an ad bundle to start, no ad for this request, or an error
     * with the request properties that were sent.
     */
    interface AdCheckCallback {
        void show(Bundle extras);
        void doNotShow();
        void onError(Exception e, JSONObject properties);
    }

    /**
     * Maps the source name to a one-letter server type, adds SDK and device fields to the request
     * JSON, posts it, and turns the reply into an ad Bundle. Contextual, Interstitial, Scheduled,
     * Notification and Banner map to c, i, s, n and b. Only Notification also switches to the
     * notification check URLs. For example, source "Interstitial" sends type "i" to the ad check
     * URL.
     */
    static void adCheck(final Context context, String source, JSONObject eventExtra, final AdCheckCallback callback) {
        logD(String.format("adCheck(%s, %s)", source, eventExtra == null ? "NULL" : eventExtra.toString()));
        // A null extra becomes an empty object so the puts below work, and f_eventExtra keeps that
        // same object so error reports carry what was actually sent.
        if (eventExtra == null) {
            eventExtra = new JSONObject();
        }
        final JSONObject f_eventExtra = eventExtra;
        try {
            String adCheckUrl = TapSettings.getAdCheckUrl();
            String adCheckFallbackUrl = TapSettings.getAdCheckFallbackUrl();
            final String f_source = source;

            // Add parameter for source. The source on the server is a single character
            String sourceParameter = null;
            if("Contextual".equals(source)) {
                sourceParameter = "c";
            }
            else if("Interstitial".equals(source)) {
                sourceParameter = "i";
            }
            else if("Scheduled".equals(source)) {
                sourceParameter = "s";
            }
            else if("Notification".equals(source)) {
                sourceParameter = "n";
                adCheckUrl = TapSettings.getNotificationCheckUrl();
                adCheckFallbackUrl = TapSettings.getNotificationCheckFallbackUrl();
            }
            else if("Banner".equals(source)) {
                 sourceParameter = "b";
            }

            // An unknown or null source never reaches the server and is reported as no ad.
            if (TextUtils.isEmpty(sourceParameter)) {
                // Unknown source
                callback.doNotShow();
                return;
            }

            // These keys overwrite any caller keys of the same name; eulaAccepted lets the server
            // tailor the reply to the consent state.
            eventExtra.put("sdkVersion", "3.1");
            eventExtra.put("developerKey", TapSettings.getDeveloperKey());
            eventExtra.put("packageName", getPackageName());
            eventExtra.put("deviceId", TapSettings.getDeviceId());
            eventExtra.put("eulaAccepted", TapSettings.isEulaComplete());
            eventExtra.put("type", sourceParameter);
            eventExtra.put("extras", ExtrasManager.getExtrasJson());
            eventExtra.put("nonPlayStoreContextualNotificationAds", TapSettings.hasNonPlayStoreContextualNotificationAds());

            // HttpTask receives both the primary and the fallback URL and reports back through
            // onSuccess or onFailure.
            new HttpTask(context, adCheckUrl, adCheckFallbackUrl, eventExtra, new IHttpTaskListener() {
                @Override
                public void onSuccess(int statusCode, String responseText) {
                    try {
                        Bundle adExtras = null;
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            String idStr = null;
                            String urlStr = null;
                            String typeStr = null;
                            String impressionId = null;
                            String eventNameStr = null;
                            if (!TextUtils.isEmpty(responseText)) {
                                JSONTokener jsonParser = new JSONTokener(responseText);
                                JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(jsonParser);
                                } catch (JSONException e) {
                                    // An unparseable body becomes an empty object, so every has()
                                    // check fails, no type is found and the reply counts as no ad.
                                    jsonObject = new JSONObject(); // if there was an error make an empty JSONObject that has() will fail on
                                }

                                // Event blackouts in "b" are saved whether or not the reply also
                                // carries an ad.
                                if (jsonObject.has("b")) {
                                    // Save Blackouts
                                    try {
                                        ContextualManager.processEventBlackouts(context, jsonObject.getJSONObject("b"));
                                    } catch (JSONException e) {
                                        logE("Failed to get event blackouts", e);
                                    }
                                }

                                if (jsonObject.has("d")) {
                                    try {
                                        idStr = jsonObject.getString("d");
                                    } catch (JSONException e) {
                                        logE("Failed to get ad id from response", e);
                                    }
                                }

                                if (jsonObject.has("e")) {
                                    try {
                                        eventNameStr = jsonObject.getString("e");
                                    } catch (JSONException e) {
                                        logE("Failed to get event name from response", e);
                                    }
                                }

                                if (jsonObject.has("u")) {
                                    try {
                                        urlStr = jsonObject.getString("u");
                                    } catch (JSONException e) {
                                        logE("Failed to get ad url from response", e);
                                    }
                                }

                                // Server type letters b, f, d, n and a become the names startAd
                                // switches on; any other letter leaves typeStr null, and no ad is
                                // built.
                                if (jsonObject.has("t")) {
                                    try {
                                        String adType = jsonObject.getString("t");
                                        if ("b".equalsIgnoreCase(adType)) {
                                            typeStr = "Browser";
                                        }
                                        else if ("f".equalsIgnoreCase(adType)) {
                                            typeStr = "Full Screen";
                                        }
                                        else if ("d".equalsIgnoreCase(adType)) {
                                            typeStr = "Dialog";
                                        }
                                        else if ("n".equalsIgnoreCase(adType)) {
                                            typeStr = "Notification";
                                        }
                                        else if ("a".equalsIgnoreCase(adType)) {
                                            typeStr = "ApplicationAndDialog";
                                        }
                                    } catch (JSONException e) {
                                        logE("Failed to get ad type from response", e);
                                    }
                                }

                                if (jsonObject.has("i")) {
                                    try {
                                        impressionId = jsonObject.getString("i");
                                    } catch (JSONException e) {
                                        logE("Failed to get impression id from response", e);
                                    }
                                }

                                // A missing impression id is replaced by a random UUID with its
                                // hyphens stripped, 32 hex digits, so the URL placeholder and
                                // analytics always get a value.
                                if (TextUtils.isEmpty(impressionId)) {
                                    impressionId = UUID.randomUUID().toString().replaceAll("-", "");
                                }

                                // The bundle exists only when a known type was sent; the URL,
                                // impression id and event name are stored only when a URL came
                                // with it.
                                if (!TextUtils.isEmpty(typeStr)) {
                                    adExtras = new Bundle();
                                    if (!TextUtils.isEmpty(urlStr)) {
                                        urlStr = processUrl(urlStr);
                                        // The values go through safeURLEncode before replaceAll.
                                        // URL encoding turns '$' and '\' into %24 and %5C, so no
                                        // replacement string carries the characters that Matcher
                                        // treats specially. For example, "?t={ad_type}" becomes
                                        // "?t=Full+Screen" for a full-screen ad.
                                        urlStr = urlStr.replaceAll("\\{ad_type\\}", safeURLEncode(typeStr));
                                        urlStr = urlStr.replaceAll("\\{ad_id\\}", safeURLEncode(idStr));
                                        urlStr = urlStr.replaceAll("\\{source\\}", safeURLEncode(f_source));
                                        urlStr = urlStr.replaceAll("\\{impression_id\\}", safeURLEncode(impressionId));
                                        adExtras.putString("adUrl", urlStr);
                                        adExtras.putString("impressionId", impressionId);
                                        adExtras.putString("eventName", eventNameStr);
                                    }
                                    if (!TextUtils.isEmpty(idStr)) {
                                        adExtras.putString("adId", idStr);
                                    }
                                    adExtras.putString("adType", typeStr);
                                    adExtras.putString("source", f_source);
                                    // A missing required notification field makes
                                    // getNotificationBundleFromJson throw, and the outer catch
                                    // turns that into onError for the whole reply.
                                    if (jsonObject.has("n")) {
                                        JSONObject notificationJsonObject = jsonObject.getJSONObject("n");
                                        adExtras.putBundle("notification", getNotificationBundleFromJson(notificationJsonObject));
                                    }
                                    // The open info is copied as string values; a failure here is
                                    // only logged, and the ad is still delivered without "info".
                                    if (jsonObject.has("o")) {
                                        // Extra info to be sent when the notification is opened
                                        try {
                                            JSONObject infoJsonObject = jsonObject.getJSONObject("o");
                                            Bundle info = new Bundle();
                                            Iterator<?> itr = infoJsonObject.keys();
                                            while (itr.hasNext()) {
                                                String infoKey = (String) itr.next();
                                                info.putString(infoKey, infoJsonObject.getString(infoKey));
                                            }
                                            adExtras.putBundle("info", info);
                                        } catch (Exception e) {
                                            logE("Failed to add notification info", e);
                                        }
                                    }

                                    // The banner object is kept as JSON text, and "a" becomes the
                                    // action that startAd compares with "r".
                                    if (jsonObject.has("r")) {
                                        // Get information for banner to be served.
                                        adExtras.putString("banner", jsonObject.getJSONObject("r").toString());
                                    }
                                    if (jsonObject.has("a")) {
                                        // the action of the notification.
                                        adExtras.putString("action", jsonObject.getString("a"));
                                    }
                                }
                            }
                        } else if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                            // 204 means user should not receive an ad.  Not an error
                        } else {
                            logE(String.format("Invalid ad trigger status code: %d", statusCode));
                        }
                        // adCheck reports an ad when the bundle was built and no ad in every other
                        // case, including 204 and unexpected status codes.
                        if (adExtras != null) {
                            callback.show(adExtras);
                        }
                        else {
                            callback.doNotShow();
                        }
                    }
                    catch (Exception e) {
                        callback.onError(e, f_eventExtra);
                    }
                }

                @Override
                public void onFailure(int statusCode, Exception e) {
                    try {
                        // A 403 opts the user out locally without reporting back to the server and
                        // counts as no ad rather than as an error.
                        if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                            setOptOut(context, true, false);
                            callback.doNotShow();
                        } else {
                            if (e == null) {
                                // HttpTask may fail without an exception, so one is made from the
                                // status code; for example, 500 gives "Http Failure. Status Code:
                                // 500".
                                e = new Exception(String.format("Http Failure. Status Code: %d", statusCode));
                            }
                            callback.onError(e, f_eventExtra);
                        }
                    }
                    catch (Exception ex) {
                        callback.onError(ex, f_eventExtra);
                    }
                }
            }, true).execute();
        } catch (Exception e) {
            // Catches failures before or during the request setup, such as a JSONException while
            // adding fields, and reports them with the extras filled so far.
            callback.onError(e, eventExtra);
        }
    }

    /**
     * Expands the one-letter notification JSON into named Bundle keys. t (title), c (content), l,
     * s and v are required, and getString or getBoolean throws JSONException when any is absent.
     * Colors go through Color.parseColor, so "#FF0000" becomes the int 0xFFFF0000, while an
     * unparseable color throws IllegalArgumentException.
     */
    private static Bundle getNotificationBundleFromJson(JSONObject jsonObject) throws JSONException {
        Bundle notification = new Bundle();
        if (jsonObject.has("u")) {
            notification.putString("largeIconUrl", jsonObject.getString("u"));
        }
        if (jsonObject.has("b")) {
            notification.putInt("backgroundColor", Color.parseColor(jsonObject.getString("b")));
        }
        if (jsonObject.has("m")) {
            notification.putString("ticker", jsonObject.getString("m"));
        }
        notification.putString("title", jsonObject.getString("t"));
        if (jsonObject.has("r")) {
            notification.putInt("titleTextColor", Color.parseColor(jsonObject.getString("r")));
        }
        notification.putString("content", jsonObject.getString("c"));
        if (jsonObject.has("o")) {
            notification.putInt("contentTextColor", Color.parseColor(jsonObject.getString("o")));
        }
        if (jsonObject.has("e")) {
            notification.putString("extraContent", jsonObject.getString("e"));
        }
        if (jsonObject.has("x")) {
            notification.putInt("extraContentTextColor", Color.parseColor(jsonObject.getString("x")));
        }
        // light, sound and vibrate become the notification defaults bits in showNotification.
        notification.putBoolean("light", jsonObject.getBoolean("l"));
        notification.putBoolean("sound", jsonObject.getBoolean("s"));
        notification.putBoolean("vibrate", jsonObject.getBoolean("v"));

        return notification;
    }

    /**
     * When ad-error tracking is on, IOExceptions (network trouble) go to the debug log only, and
     * every other error gets its message and stack trace added and is tracked as "Ad Error". When
     * tracking is off, everything goes to the debug log.
     */
    static void trackAdError(Exception e, JSONObject properties) {
        if (TapSettings.getTrackAdErrors()) {
            if (e instanceof IOException) {
                logD("Ad exception", e);
            }
            else {
                if (e != null) {
                    try {
                        properties.put("Error Message", e.getMessage());
                        properties.put("Error Exception", Log.getStackTraceString(e));
                    } catch (JSONException ex) {
                        logE("Failed to add properties to ad error event", ex);
                    }
                }
                Analytics.track("Ad Error", properties, true);
            }
        }
        else {
            logD(String.format("Failed ad check: %s", properties == null ? "" : properties.toString()), e);
        }
    }


    /**
     * The application label and device name are looked up on first use and cached for the rest of
     * the process.
     */
    private static String mApplicationLabel;
    private static String mDeviceName = null;


    /**
     * A null context is only logged, leaving sContext and the log tag unset; otherwise, package
     * "com.example.app" gives the tag "com.example.app$" followed by Constants.TAG.
     */
    public ValdeLinSDK(Context context) {
        if (context == null) {
            logE("Context required");
            return;
        }
        sContext = context.getApplicationContext();
        sLogTag = String.format("%s$%s", context.getPackageName(), Constants.TAG);
    }

    static void logI(String message) {
        Log.i(sLogTag, message);
    }

    static void logD(String message) {
        logD(message, null);
    }

    static void logD(String message, Exception e) {
        // Debug messages are not logged
    }

    static void logW(String message) {
        logW(message, null);
    }

    static void logW(String message, Exception e) {
        // Warnings are not logged
    }

    static void logE(String message) {
        logE(message, null);
    }

    /**
     * Writes to logcat every time. When the configured level is Error, it also tracks an "Error"
     * analytics event. Failures inside that step use Log.e directly, so logE never calls itself
     * again.
     */
    static void logE(String message, Exception e) {
        Log.e(sLogTag, message);

        if (TapSettings.getLogLevel() == LogLevel.Error) {
            try {
                // An error log that sends data to the server
                JSONObject properties = new JSONObject();
                try {
                    properties.put("Error Message", message);
                    if (e != null) {
                        properties.put("Error Exception", Log.getStackTraceString(e));
                    }
                } catch (JSONException ee) {
                    Log.e(sLogTag, "Failed to add details to error event", ee);
                }
                Analytics.track("Error", properties, true);
            } catch (Exception ee) {
                Log.e(sLogTag, "Failed to send exception", ee);
            }
        }
    }

    /**
     * Stores the opt-out setting, and with report set, also tells the server through Registration;
     * adCheck's 403 path passes false, since the server already knows.
     */
    static void setOptOut(Context context, boolean optOut, boolean report) {
        TapSettings.setOptedOut(context, optOut);
        if (report) {
            // Update server
            new Registration(context).sendOptOut();
        }
    }

    /**
     * UTF-8 support is guaranteed on Java platforms, so the fallback to an empty string is not
     * reached for this charset name.
     */
    static String safeURLEncode(String str) {
        try {
            return URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logE(String.format("Failed to encode %s", str), e);
            return "";
        }
    }

    static String getPackageName() {
        // Returns an empty string before the constructor has stored a context.
        return sContext == null ? "" : sContext.getPackageName();
    }

    static String getApplicationName() {
        if (mApplicationLabel == null) {
            mApplicationLabel = Util.getApplicationLabel(sContext);
        }
        return mApplicationLabel;
    }

    static String getDeviceName() {
        if (mDeviceName == null) {
            mDeviceName = Util.getDeviceName();
        }
        return mDeviceName;
    }

    /**
     * Clearing the callback before calling it means that a click and a later close reach the
     * developer only once in total per ad, even if the callback throws.
     */
    static void reportAdClicked() {
        if (sInterstitialCallback != null) {
            AdCallback callback = sInterstitialCallback;
            sInterstitialCallback = null; // should only get called once
            try {
                callback.onAdClicked();
            } catch (Exception e) {
                logE("Error in onAdClicked callback", e);
            }
        }
    }

    static void reportAdClose() {
        if (sInterstitialCallback != null) {
            AdCallback callback = sInterstitialCallback;
            sInterstitialCallback = null; // should only get called once
            try {
                callback.onAdClose();
            } catch (Exception e) {
                logE("Error in onAdClose callback", e);
            }
        }
    }

    /**
     * Unlike click and close, shown keeps the callback, so the later click or close can still be
     * delivered.
     */
    static void reportAdShown() {
        if (sInterstitialCallback != null) {
            try {
                sInterstitialCallback.onAdShown();
            } catch (Exception e) {
                logE("Error in onAdShown callback", e);
            }
        }
    }

    /**
     * Checks every permission instead of stopping at the first missing one, so each missing entry
     * gets its own error log.
     */
    private boolean hasRequiredPermissions() {
        boolean hasRequiredPermissions = true;

        if (! Util.hasManifestPermission(sContext, Manifest.permission.READ_PHONE_STATE)) {
            hasRequiredPermissions = false;
            logE(String.format("Missing %s in application manifest", Manifest.permission.READ_PHONE_STATE));
        }
        if (! Util.hasManifestPermission(sContext, Manifest.permission.INTERNET)) {
            hasRequiredPermissions = false;
            logE(String.format("Missing %s in application manifest", Manifest.permission.INTERNET));
        }

        return hasRequiredPermissions;
    }


    private static boolean sInitialized = false;

    /**
     * Set once by internalInitialize after the permission check passes; there is no reset path.
     */
    static boolean isInitialized() {
        return sInitialized;
    }

    private static List<NotifyCallback> sInitializationCallbacks = new ArrayList<NotifyCallback>();
    /**
     * Null and duplicate callbacks, by equals, are skipped, so a callback added twice before
     * initialization ends runs only once.
     */
    static synchronized void addInitializationCallback(NotifyCallback callback) {
        if (callback != null && !sInitializationCallbacks.contains(callback)) {
            sInitializationCallbacks.add(callback);
        }
    }
    /**
     * The finally block removes each callback even if it throws, so no callback runs twice and a
     * failing one does not block the rest.
     */
    private synchronized void runInitializationCallbacks() {
        // Each callback is removed once it has run
        Iterator<NotifyCallback> iterator = sInitializationCallbacks.iterator();
        while (iterator.hasNext()) {
            NotifyCallback callback = iterator.next();
            try {
                callback.onComplete();
            } catch (Exception e) {
                logE("Error when calling initialization callback", e);
            } finally {
                iterator.remove();
            }
        }
    }

    //region Public Methods


    public void initialize() {
        // Marks the call as developer-initiated, which lets checkEula open the EULA screen
        // directly instead of only posting a notification.
        internalInitialize(true, false, null, null);
    }

    public void initialize(EulaCallback callback) {
        internalInitialize(true, false, callback, null);
    }


    //endregion

    //region Internal methods

    void internalInitialize() {
        // Internal starts are not developer-initiated, so the EULA can only arrive as a
        // notification.
        internalInitialize(false, false, null, null);
    }

    void internalInitialize(NotifyCallback callback) {
        internalInitialize(false, false, null, callback);
    }

    void internalInitialize(boolean wasUpgrade, NotifyCallback callback) {
        internalInitialize(false, wasUpgrade, null, callback);
    }

    /**
     * The callback is queued first so it runs on every path: after registration, immediately when
     * registration is skipped, or after an exception. One-time setup happens only with the
     * required permissions; without them, sInitialized stays false and the callbacks run at once.
     * Registration runs when the SDK is enabled or not yet registered.
     */
    private void internalInitialize(boolean wasDeveloperInitiated, boolean wasUpgrade, EulaCallback eulaCallback, NotifyCallback callback) {
        try {
            addInitializationCallback(callback);
            if (!sInitialized && hasRequiredPermissions()) {
                // Initializers
                TapSettings.initialize(sContext);
                Analytics.initialize(sContext);
                // Sets the heartbeat alarm as early as possible; it is checked again after
                // registration, when the server may have changed the interval.
                setAlarm(sContext, false);
                sInitialized = true;
            }

            if (sInitialized && (TapSettings.isSDKEnabled() || ! TapSettings.isRegistered())) {

                final boolean f_wasDeveloperInitiated = wasDeveloperInitiated;
                final boolean f_wasUpgrade = wasUpgrade;
                final EulaCallback f_eulaCallback = eulaCallback;

                // Register when the SDK is enabled or not yet registered
                new Registration(sContext).register(new Runnable() {
                    @Override
                    public void run() {

                        boolean wasNewInstall = false;
                        // Only run on the first install of the SDK
                        if (TextUtils.isEmpty(TapSettings.getFirstInstalledSDKVersion())) {
                            wasNewInstall = true;
                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("Opted Out", TapSettings.isOptedOut());
                                properties.put("Registered", TapSettings.isRegistered());
                            } catch (Exception ee) {
                                logE("Error setting properties for install event", ee);
                            }
                            Analytics.track("Install", properties);
                            Analytics.report(); // report immediately
                            TapSettings.setFirstInstalledSDKVersion(sContext, "3.1");
                        }

                        // A stored last version other than "3.1" means a change. "Upgrade" is
                        // tracked only when an older version existed, for example "3.0", while a
                        // fresh install just records the current version.
                        String previousSdkVersion = TapSettings.getLastInstalledSDKVersion();
                        if (!"3.1".equals(previousSdkVersion)) {
                            // SDK was upgraded
                            if (!TextUtils.isEmpty(previousSdkVersion)) {
                                JSONObject properties = new JSONObject();
                                try {
                                    properties.put("Last Sdk Version", previousSdkVersion);
                                    properties.put("Opted Out", TapSettings.isOptedOut());
                                    properties.put("Registered", TapSettings.isRegistered());
                                } catch (Exception ee) {
                                    logE("Error setting properties for upgrade event", ee);
                                }
                                Analytics.track("Upgrade", properties, true);
                                Analytics.report(); // report immediately
                            }
                            TapSettings.setLastInstalledSDKVersion(sContext, "3.1");
                        }

                        // Services that require initialization with the server
                        boolean showEula = f_wasUpgrade && wasNewInstall;
                        // The EULA check runs before the contextual and extras managers start, so
                        // a developer-initiated EULA screen is posted first.
                        ValdeLinSDK.this.checkEula(f_wasDeveloperInitiated, showEula, f_eulaCallback);
                        ContextualManager.initialize(sContext);
                        ExtrasManager.initialize(sContext);

                        // Ensure the Heartbeat is working
                        setAlarm(sContext, false);

                        // Callbacks run only after all of the above, so waiters see a registered,
                        // configured SDK.
                        runInitializationCallbacks();
                    }
                });
            } else {
                runInitializationCallbacks();
            }

        } catch (Exception e) {
            // don't throw it up to the application
            logE("Register failed!", e);
            runInitializationCallbacks();
        }
    }

    /**
     * Handles an EULA that is not yet accepted by mode. NoEula accepts it at once. ValdeLin either
     * opens the screen, when developer-initiated, or posts a notification. Any other mode only
     * releases queued ads when developer-initiated. An accepted EULA releases queued ads
     * immediately.
     */
    private void checkEula(boolean wasDeveloperInitiated, boolean showNotification, EulaCallback eulaCallback) {
        if (!TapSettings.isEulaComplete()) {
            EulaMode eulaMode = TapSettings.getEulaMode();
            if (eulaMode == EulaMode.NoEula) {
                // No eula required, accept it directly
                internalAcceptEula(sContext);
            }
            else if (TapSettings.getEulaMode() == EulaMode.ValdeLin) {
                // If ValdeLin Mode show eula Unless interval is set to -1
                if (wasDeveloperInitiated) {
                    setEulaCheckComplete(false);
                    sEulaCallback = eulaCallback;
                    new Handler().post(mCheckEula);
                }
                else if (showNotification) {
                    showEulaNotification(sContext);
                }
                else {
                    // An interval of -1 disables repeat notifications; otherwise one is posted
                    // once the interval has passed. For example, last shown at 0 with an interval
                    // of 86,400,000 ms shows it again after 86,400,000 ms of epoch time.
                    long lastShown = TapSettings.getLastEulaShown();
                    long interval = TapSettings.getEulaNotificationInterval();
                    if (interval != -1 && System.currentTimeMillis() > lastShown + interval) {
                        showEulaNotification(sContext);
                    }
                }

            }
            else {
                // Otherwise process queued ads only when the application has called initialize
                if (wasDeveloperInitiated) {
                    // Without a EULA screen to wait for, queued ads are released, but only for
                    // developer-initiated starts.
                    tryProcessQueuedAd();
                }
            }
        }
        else {
            tryProcessQueuedAd();
        }
    }

    /**
     * Builds the EULA notification from stored JSON in the same one-letter format as ad
     * notifications, under id 44958. The show time is saved only after posting succeeds, and parse
     * or post errors are only logged.
     */
    private void showEulaNotification(Context context) {
        if (!TextUtils.isEmpty(TapSettings.getEulaNotification())) {
            try {
                Intent eulaIntent = new Intent(context, ValdeLinActivity.class);
                eulaIntent.putExtra("eula", true);
                eulaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                eulaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                JSONObject jsonObject = new JSONObject(TapSettings.getEulaNotification());
                PendingIntent contentIntent = PendingIntent.getActivity(context, 44958, eulaIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                showNotification(context, 44958, contentIntent, null, getNotificationBundleFromJson(jsonObject));
                TapSettings.setLastEulaShown(context, System.currentTimeMillis());
            } catch (Exception e) {
                logE("Failed to show eula notification", e);
            }
        }
    }

    public void acceptEula() {
        internalAcceptEula(sContext);
    }

    /**
     * Acceptance is recorded only once: it clears event blackouts, removes the EULA notification,
     * tracks the mode and tells the EULA callback. Queued ads are released even when the EULA was
     * already accepted.
     */
    static void internalAcceptEula(Context context) {
        if (!TapSettings.isEulaComplete()) {
            TapSettings.setEulaComplete(context, true);
            ContextualManager.clearEventBlackouts(context);
            cancelNotification(context, 44958);
            JSONObject props = new JSONObject();
            try {
                // Any mode other than NoEula and Developer, including ValdeLin, is reported as
                // "valdelin".
                switch (TapSettings.getEulaMode()) {
                    case NoEula:
                        props.put("Eula Mode", "none");
                        break;
                    case Developer:
                        props.put("Eula Mode", "developer");
                        break;
                    default:
                        props.put("Eula Mode", "valdelin");
                        break;
                }
            } catch (JSONException e) {
                logE("Failed to write eula event properties", e);
            }
            Analytics.track("Eula Accepted", props);

            // Report
            if (sEulaCallback != null) {
                try {
                    sEulaCallback.onEulaComplete();
                } catch (Exception e) {
                    logE("Failed calling onEulaComplete on callback", e);
                }
            }
        }
        tryProcessQueuedAd();
    }

    /**
     * Reports the cancel to the EULA callback, if any, then releases queued ads, which still stay
     * blocked while the EULA-showing flag is set.
     */
    static void internalCancelEula() {
        if (sEulaCallback != null) {
            sEulaCallback.onEulaCancel();
        }
        tryProcessQueuedAd();
    }

    /**
     * Builds and posts a notification from the given settings bundle
     * @param context
     * @param notificationId
     * @param contentIntent
     * @param extras
     * @param notificationBundle
     */
    static void showNotification(final Context context, int notificationId, final PendingIntent contentIntent, Bundle extras, final Bundle notificationBundle) {

        // For ads with eventExtra, that value is treated as a package name, and its installed
        // label fills {installed_application_name}; if no such package is installed, the raw
        // package name is used.
        String installedApplicationName = "";
        if (extras != null && extras.containsKey("eventExtra")) {
            String packageName = extras.getString("eventExtra");
            PackageManager packageManager = context.getPackageManager();
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                installedApplicationName = (String)packageManager.getApplicationLabel(info);
            } catch (PackageManager.NameNotFoundException e) {
                installedApplicationName = packageName;
            }
        }

        String applicationName = Util.getApplicationLabel(context);

        // Setup notification
        String ticker = null;
        // An empty ticker is treated as no ticker; otherwise both name placeholders are replaced,
        // so for example "Try {application_name}" with the label "Demo" becomes "Try Demo".
        if (notificationBundle.containsKey("ticker")) {
            ticker = notificationBundle.getString("ticker");
            if (TextUtils.isEmpty(ticker)) {
                ticker = null;
            }
            else {
                ticker = ticker.replaceAll("\\{installed_application_name\\}", installedApplicationName).replaceAll("\\{application_name\\}", applicationName);
            }
        }

        // Title and content are read without a presence check; getNotificationBundleFromJson
        // always stores both.
        String title = notificationBundle.getString("title");
        title = title.replaceAll("\\{installed_application_name\\}", installedApplicationName).replaceAll("\\{application_name\\}", applicationName);
        String content = notificationBundle.getString("content");
        content = content.replaceAll("\\{installed_application_name\\}", installedApplicationName).replaceAll("\\{application_name\\}", applicationName);
        String extraContent = null;
        if (notificationBundle.containsKey("extraContent")) {
            extraContent = notificationBundle.getString("extraContent");
            extraContent = extraContent.replaceAll("\\{installed_application_name\\}", installedApplicationName).replaceAll("\\{application_name\\}", applicationName);
        }

        // Get options from developer
        int resourceDrawableIcon = TapSettings.getNotificationIconResource();
        int resourceLayoutNotification = 0;

        Spanned titleSpanned;
        Spanned contentSpanned;
        Spanned extraContentSpanned = null;

        // The custom layout is used only when extra content is present; otherwise the standard
        // notification style is built.
        if (!TextUtils.isEmpty(extraContent)) {
            resourceLayoutNotification = TapSettings.getNotificationLayoutResource();
        }

        // Html.fromHtml interprets markup in the texts; the builder path later uses toString,
        // which keeps the text but drops the styling.
        titleSpanned = Html.fromHtml(title);
        contentSpanned = Html.fromHtml(content);
        if (extraContent != null) {
            extraContentSpanned = Html.fromHtml(extraContent);
        }


        // Each resource id is 0 when not configured, and every use below is skipped for a 0 id.
        int resourceLayoutIconImageView = TapSettings.getNotificationIconImageViewResource();
        int resourceLayoutAppIconImageView = TapSettings.getNotificationApplicationIconImageViewResource();
        int resourceLayoutContentTextView = TapSettings.getNotificationContentTextViewResource();
        int resourceLayoutExtraContentTextView = TapSettings.getNotificationExtraContentTextViewResource();
        int resourceLayoutTitleTextView = TapSettings.getNotificationTitleTextViewResource();
        int resourceDrawableAppIcon = TapSettings.getApplicationIconResource();

        String iconUrlString = "";
        if (notificationBundle.containsKey("largeIconUrl")) {
            iconUrlString = notificationBundle.getString("largeIconUrl");
        }

        // "APPICON" means no download: the app icon resource, when set, replaces the notification
        // icon.
        if ("APPICON".equalsIgnoreCase(iconUrlString)) {
            iconUrlString = "";
            if (resourceDrawableAppIcon != 0) {
                resourceDrawableIcon = resourceDrawableAppIcon;
            }
        }

        Bitmap bitmap = null;
        // A failed download leaves bitmap null, so the icon resource is shown instead.
        if (!TextUtils.isEmpty(iconUrlString)) {
            try {
                bitmap = ImageManager.getBitmap(context, iconUrlString);
            } catch (Exception e) {
                // Fall back to the icon resource
                logD(String.format("Failed to get bitmap %s", iconUrlString), e);
                bitmap = null;
            }
        }

        RemoteViews remoteView = null;
        // Any failure while filling the custom view drops it, and the notification falls back to
        // the standard title and text.
        if (resourceLayoutNotification != 0) {
            try {
                remoteView = new RemoteViews(context.getPackageName(), resourceLayoutNotification);

                // The background color is applied only from API 8 and only when a background view
                // id is configured.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && notificationBundle.containsKey("backgroundColor")) {
                    int backgroundId = TapSettings.getNotificationBackgroundResource();
                    if (backgroundId != 0) {
                        remoteView.setInt(backgroundId, "setBackgroundColor", notificationBundle.getInt("backgroundColor"));
                    }
                }

                if (resourceLayoutIconImageView != 0) {
                    // Is there is a bitmap set that instead of the drawable/resource
                    if (bitmap != null) {
                        remoteView.setBitmap(resourceLayoutIconImageView, "setImageBitmap", bitmap);
                    }
                    else {
                        remoteView.setImageViewResource(resourceLayoutIconImageView, resourceDrawableIcon);
                    }
                }

                if (resourceDrawableAppIcon != 0 &&
                        resourceLayoutAppIconImageView != 0) {
                    remoteView.setImageViewResource(resourceLayoutAppIconImageView, resourceDrawableAppIcon);
                }

                if (resourceLayoutTitleTextView != 0) {
                    remoteView.setTextViewText(resourceLayoutTitleTextView, titleSpanned);
                    if (notificationBundle.containsKey("titleTextColor")) {
                        remoteView.setTextColor(resourceLayoutTitleTextView, notificationBundle.getInt("titleTextColor"));
                    }
                }
                if (resourceLayoutExtraContentTextView != 0) {
                    remoteView.setTextViewText(resourceLayoutExtraContentTextView, extraContentSpanned);
                    if (notificationBundle.containsKey("extraContentTextColor")) {
                        remoteView.setTextColor(resourceLayoutExtraContentTextView, notificationBundle.getInt("extraContentTextColor"));
                    }
                }
                if (resourceLayoutContentTextView != 0) {
                    remoteView.setTextViewText(resourceLayoutContentTextView, contentSpanned);
                    if (notificationBundle.containsKey("contentTextColor")) {
                        remoteView.setTextColor(resourceLayoutContentTextView, notificationBundle.getInt("contentTextColor"));
                    }
                }
            } catch (Exception e) {
                // The custom layout may not have the expected views
                logE("Failed to build notification view", e);
                remoteView = null;
            }
        }

        // Builds the defaults bitmask; for example, light and sound give DEFAULT_LIGHTS |
        // DEFAULT_SOUND, that is 4 | 1 = 5. Vibration also requires TapSettings.canVibrate.
        int defaults = 0;
        if (notificationBundle.getBoolean("light")) defaults |= Notification.DEFAULT_LIGHTS;
        if (notificationBundle.getBoolean("sound")) defaults |= Notification.DEFAULT_SOUND;
        if (TapSettings.canVibrate() && notificationBundle.getBoolean("vibrate")) defaults |= Notification.DEFAULT_VIBRATE;

        Notification notification;
        // Notification.Builder exists from API 11; older devices use the constructor path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setDefaults(defaults)
                    .setWhen(System.currentTimeMillis());

            if (!TextUtils.isEmpty(ticker)) {
                builder.setTicker(ticker);
            }

            // The app icon resource, when configured, takes priority over the notification icon
            // for the small status-bar icon.
            builder.setSmallIcon(resourceDrawableAppIcon != 0 ? resourceDrawableAppIcon : resourceDrawableIcon);

            if (remoteView == null) {
                // No remote view
                builder.setContentTitle(titleSpanned.toString());
                // From API 16 with extra content, the extra text becomes the main line and the
                // content becomes the subtext.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && extraContentSpanned != null) {
                    builder.setContentText(extraContentSpanned.toString()).setSubText(contentSpanned.toString());
                }
                else {
                    builder.setContentText(contentSpanned.toString());
                }

                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }
                else {
                    // Without a downloaded bitmap, the notification icon resource is decoded as
                    // the large icon.
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resourceDrawableIcon));
                }
            }
            else {
                builder.setContent(remoteView);
            }

            // build() exists from API 16; earlier builders use getNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_LOW);
                notification = builder.build();
            }
            else {
                notification = builder.getNotification();
            }

            if (TextUtils.isEmpty(ticker)) {
                // Clearing tickerView keeps an empty ticker from showing as a blank ticker view.
                notification.tickerView = null;
            }
        }
        else {
            // Before API 11 there is no Notification.Builder
            notification = new Notification(resourceDrawableAppIcon != 0 ? resourceDrawableAppIcon : resourceDrawableIcon, ticker, System.currentTimeMillis());
            if (remoteView == null) {
                notification.setLatestEventInfo(context, titleSpanned, contentSpanned, contentIntent);
            }
            else {
                notification.contentView = remoteView;
            }
            notification.contentIntent = contentIntent;
            notification.defaults = defaults;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        // Send out notification
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 44958 is cancelled before every post, so any new notification also removes a pending
        // EULA or browser, full-screen or dialog notification.
        cancelNotification(context, 44958);
        manager.notify(notificationId, notification);
    }


    /**
     * Replaces app and user placeholders with URL-encoded values; for example, {app_package} for
     * "com.example.app" stays "com.example.app", since URLEncoder leaves dots alone.
     */
    static String processUrl(String clickUrl) {
        clickUrl = clickUrl.replaceAll("\\{app_version\\}", safeURLEncode(Util.getApplicationVersionName(sContext)));
        clickUrl = clickUrl.replaceAll("\\{app_package\\}", safeURLEncode(getPackageName()));
        clickUrl = clickUrl.replaceAll("\\{developer_key\\}", safeURLEncode(TapSettings.getDeveloperKey()));
        clickUrl = clickUrl.replaceAll("\\{device_id\\}", safeURLEncode(TapSettings.getDeviceId()));
        clickUrl = clickUrl.replaceAll("\\{user_id\\}", safeURLEncode(TapSettings.getUserId()));
        return clickUrl;
    }

    //endregion


    /**
     * Sets a repeating heartbeat alarm using the interval stored in the settings
     */
    static void setAlarm(Context context, boolean force) {
        // Reads the heartbeat settings straight from the "ValdeLin.TapSettings" preferences. An
        // interval of -1 cancels the alarm. A new alarm is set when none was recorded, when
        // forced, or when more than 30 minutes (1,800,000 ms) have passed since the last one. For
        // example, a last heartbeat at T and a current time of T + 1,000,000 ms leaves the alarm
        // alone.
        SharedPreferences prefs = context.getSharedPreferences("ValdeLin.TapSettings", Context.MODE_PRIVATE);
        long delay = prefs.getLong("SdkHeartbeatInterval", -1);
        long lastHeart = prefs.getLong("LastHeartbeat", 0);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ValdeLinReceiver.class);
        intent.setAction("com.valdelin.intent.action.SDK_HEARTBEAT");
        // The same component, action and request code 0 produce an equal PendingIntent each time,
        // which lets cancel find the alarm set by an earlier call.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (delay == -1) {
            // no heartbeat set
            manager.cancel(pendingIntent);
        }
        else if ( lastHeart == 0 ||
                  force ||
                  (System.currentTimeMillis() > lastHeart && System.currentTimeMillis() - lastHeart > (1000*60*30)) // greater than 30 minutes since last heartbeat
                ){
            // Set alarm
            manager.cancel(pendingIntent);
            // The first beat comes one interval after now on the elapsed-realtime clock, so
            // wall-clock changes do not move it, and the alarm wakes the device.
            manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + delay), delay, pendingIntent);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("LastHeartbeat", System.currentTimeMillis());
            // commit writes synchronously, so the new timestamp is stored before this method
            // returns.
            editor.commit();
            logD(String.format("ValdeLin alarm set for %s repeating every %d minutes", new SimpleDateFormat("MM-dd-yy HH:mm:ss.SSS").format(new Date((System.currentTimeMillis() + delay))),
                    (delay / (1000 * 60)) % 60));
        }
    }


    //region Public Methods

    public void showAd(String placementId, AdCallback callback) {

        // Each show starts from an empty bundle that the preloaded ad's keys are merged into.
        Bundle adExtras = new Bundle();

        showInterstitial(adExtras, placementId, callback);
    }

    public void showAd(AdCallback callback) {
        showAd(null, callback);
    }

    public void showAd(String placementId) {
        showAd(placementId, null);
    }

    public void showAd() {
        showAd(null, null);
    }

    //endregion


    //region Interstitial

    public void requestInterstitial(String placement, InterstitialRequestCallback callback) {
        internalInterstitialRequest(placement, callback);
    }

    public void requestInterstitial(InterstitialRequestCallback callback) {
        requestInterstitial(null, callback);
    }

    /**
     * True only between a successful Interstitial request and the show that uses it.
     */
    public boolean isInterstitialLoaded() {
        return sPreloadedInterstitial != null;
    }

    //endregion


    //region Developer Methods

    /**
     * Can be used to determine if the SDK is enabled in the current settings
     * @return true if enabled
     */
    public boolean isSdkEnabled() {

        // Before initialization, the stored settings are not consulted, and the method reports
        // disabled.
        if (!sInitialized) {
            logE("ValdeLinSDK not initialized.");
            return false;
        }

        return TapSettings.isSDKEnabled();
    }

    /**
     * disable the SDK so that no ads are shown or requested, persists across application runs
     * @param context of the current activity
     */
    public void disableSdk(Context context) {

        // Before initialization, the call is only logged; after it, the disabled state persists in
        // TapSettings and makes showInterstitial answer onAdNotShown.
        if (!sInitialized) {
            logE("ValdeLinSDK not initialized.");
            return;
        }

        TapSettings.setSDKEnabled(context, false);
    }

    /**
     * enable the SDK so that ads can be shown and requested, persists across application runs
     * @param context of the current activity
     */
    public void enableSdk(Context context) {

        // Before initialization, the call is only logged; after it, the enabled state persists in
        // TapSettings.
        if (!sInitialized) {
            logE("ValdeLinSDK not initialized.");
            return;
        }

        TapSettings.setSDKEnabled(context, true);
    }

    //endregion

    public void trigger(String event) {
        // Hands the named event to NotificationsManager with the stored application context.
        NotificationsManager.trigger(sContext, event);
    }
}
