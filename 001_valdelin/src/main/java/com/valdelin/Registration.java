/*
 * Decides whether the app must register with the remote registration endpoint, posts a JSON
 * description of the install, and stores the server's reply in TapSettings. register checks three
 * triggers: the install was never registered, the SDK version changed, or the registration
 * interval has elapsed. When one holds, it sends getRegisterData through an HttpTask and passes
 * the reply to processResponse, which saves intervals, URLs, log level, EULA texts and opt-out
 * state and then stamps the install as registered. sendOptOut sends the same payload plus the
 * opt-out flag and reuses processResponse; register's onComplete runs on success, on failure or
 * when no request is due, but not when building the request throws.
 */
package com.valdelin;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class Registration {
    /**
     * Used for every TapSettings write and for the package name in the payload, so it must stay
     * valid until the HTTP callbacks fire.
     */
    private Context mContext;

    public Registration(Context context) {
        mContext = context;
    }

    /**
     * Registers only when due. The time test is strict: with last registration at 1000 ms and
     * interval 500, a call at 1501 ms registers and a call at 1500 ms does not.
     */
    void register(final Runnable onComplete) {
        // Also true when the stored last-installed version is anything other than "3.1".
        final boolean sdkUpdate = !"3.1".equals(TapSettings.getLastInstalledSDKVersion());
        try {
            if(!TapSettings.isRegistered() ||
                    sdkUpdate ||
                    System.currentTimeMillis() > TapSettings.getLastRegistration() + TapSettings.getRegistrationInterval()) {
                ValdeLinSDK.logD("ValdeLinSDK registering");
                // Both listener paths run onComplete, so callers continue whether the server
                // answered or not.
                final HttpTask task = new HttpTask(mContext, "https://register.adsdk.example/register/5", "https://register.adsdk.example/register/5", getRegisterData(), new IHttpTaskListener() {
                    @Override
                    public void onSuccess(int statusCode, String responseText) {
                        processResponse(responseText, sdkUpdate);
                        onComplete.run();
                    }

                    @Override
                    public void onFailure(int statusCode, Exception e) {
                        // After a version change, a failed request clears the registered flag, so
                        // the next call sees an unregistered install.
                        if(sdkUpdate) TapSettings.setRegistered(mContext, false);

                        // IOExceptions, typically network errors, are logged only at debug level;
                        // any other failure is logged as an error with the HTTP status code.
                        if(e instanceof IOException)
                            ValdeLinSDK.logD("Register exception", e);
                        else
                            ValdeLinSDK.logE(String.format("Failed to register. Status Code: %d", statusCode), e);
                        onComplete.run();
                    }
                }, true);
                task.execute();
            } else {
                onComplete.run();
            }
        } catch(final Exception e) {
            // When building or starting the request throws, onComplete is not run.
            if(sdkUpdate) TapSettings.setRegistered(mContext, false);
            ValdeLinSDK.logE("Failed to register", e);
        }
    }

    /**
     * Fire-and-forget: nothing waits for the result, and passing false to processResponse means a
     * bad reply never clears the registered flag.
     */
    void sendOptOut() {
        try {
            final JSONObject postData = getRegisterData();
            postData.put("optedOut", TapSettings.isOptedOut());

             final HttpTask task = new HttpTask(mContext, "https://register.adsdk.example/register/5", "https://register.adsdk.example/register/5", postData, new IHttpTaskListener() {
                 @Override
                 public void onSuccess(int statusCode, String responseText) {
                     processResponse(responseText, false);
                 }

                 @Override
                 public void onFailure(int statusCode, Exception e) {
                     ValdeLinSDK.logE("Failed to send optout to server", e);
                 }
             }, true);
             task.execute();

        } catch(final Exception e) {
            ValdeLinSDK.logE("Failed to send opt out", e);
        }
    }

    /**
     * A null or empty reply is ignored. Writes happen in order, so a missing required key makes
     * its getX call throw into the catch below, leaving all settings written before that key in
     * place. The required flag decides whether such a failure also clears the registered state.
     */
    private void processResponse(final String responseText, final boolean required) {
        if(!TextUtils.isEmpty(responseText)) {
            try {
                final JSONTokener tokener = new JSONTokener(responseText);
                final JSONObject json = new JSONObject(tokener);

                // update heartbeat interval
                if(json.has("heartbeat_interval"))
                    TapSettings.setHeartbeatInterval(mContext, json.getLong("heartbeat_interval"));

                // update registration interval
                if(json.has("registration_interval"))
                    TapSettings.setRegistrationInterval(mContext, json.getLong("registration_interval"));

                // set log level
                LogLevel logLevel = LogLevel.None;
                // valueOf is case-sensitive, so log_level must exactly match a LogLevel constant
                // name. When the key is absent, the level is reset to None rather than kept.
                if(json.has("log_level")) {
                    try {
                        logLevel = Enum.valueOf(LogLevel.class, json.getString("log_level"));
                    } catch (final IllegalArgumentException ignore) {
                        // unknown level names keep the default
                    }
                }

                // retrieve whether to track ad errors
                boolean trackAdErrors = false;
                // When track_ad_errors is absent, the flag is reset to false rather than keeping
                // its previous value.
                if(json.has("track_ad_errors")) trackAdErrors = json.getBoolean("track_ad_errors");

                TapSettings.setTrackAdErrors(mContext, trackAdErrors);
                TapSettings.setLogLevel(mContext, logLevel);

                // disable sdk if necessary
                TapSettings.setSDKEnabled(mContext, json.getBoolean("sdk_enabled"));
                // A disabled SDK is still stamped as registered so the interval check applies. The
                // reply then needs no URLs or intervals, because nothing after this point is read.
                if(!TapSettings.isSDKEnabled()) {
                    setRegistered();
                    return;
                }
                
                TapSettings.setScanUrl(mContext, json.getString("scan_url"));
                TapSettings.setApiKey(mContext, json.getString("api_key"));
                TapSettings.setAdCheckUrl(mContext, json.getString("ad_check_url"));

                // The fallback URL is cleared when absent, while extras (below) keep their old
                // value when absent.
                if(json.has("ad_check_fallback_url"))
                    TapSettings.setAdCheckFallbackUrl(mContext, json.getString("ad_check_fallback_url"));
                else
                    TapSettings.setAdCheckFallbackUrl(mContext, null);

                if(json.has("extras"))
                    TapSettings.setExtras(mContext, json.getString("extras"));

                TapSettings.setNotificationCheckUrl(mContext, json.getString("notification_check_url"));
                if(json.has("notification_check_fallback_url"))
                    TapSettings.setNotificationCheckFallbackUrl(mContext, json.getString("notification_check_fallback_url"));
                else
                    TapSettings.setNotificationCheckFallbackUrl(mContext, null);
                
                TapSettings.setNotificationCheckInterval(mContext, json.getLong("notification_check_interval"));
                TapSettings.setScheduledAdInterval(mContext, json.getLong("ad_check_interval"));
                TapSettings.setContextualCollectionInterval(mContext, json.getLong("contextual_collection_interval"));
                TapSettings.setOptedOut(mContext, json.getBoolean("opted_out"));

                // An opted-out install stops here: EULA data and contextual events are not read
                // and neither manager is initialized.
                if(TapSettings.isOptedOut()) {
                    setRegistered();
                    return;
                }

                // parse eula data
                if(json.has("eula")) {
                    // Once eula is present its version is required; the url branch additionally
                    // requires header, cancel, continue and the four boolean flags.
                    final JSONObject eulaJson = json.getJSONObject("eula");
                    TapSettings.setEulaVersion(mContext, eulaJson.getString("version"));

                    if(eulaJson.has("url")) {
                        TapSettings.setEulaUrl(mContext, eulaJson.getString("url"));
                        TapSettings.setEulaHeaderText(mContext, eulaJson.getString("header"));
                        TapSettings.setEulaCancelText(mContext, eulaJson.getString("cancel"));
                        TapSettings.setEulaContinueText(mContext, eulaJson.getString("continue"));
                        TapSettings.setEulaCanBack(mContext, eulaJson.getBoolean("can_back"));
                        TapSettings.setEulaCanCancel(mContext, eulaJson.getBoolean("can_cancel"));
                        TapSettings.setEulaBackOptsOut(mContext, eulaJson.getBoolean("back_opts_out"));
                        TapSettings.setEulaCancelOptsOut(mContext, eulaJson.getBoolean("cancel_opts_out"));
                    }

                    // When no notification is given, both the notification text and its interval
                    // are reset.
                    if(eulaJson.has("notification")) {
                        TapSettings.setEulaNotification(mContext, eulaJson.getString("notification"));
                        TapSettings.setEulaNotificationInterval(mContext, eulaJson.getLong("notification_interval"));
                    } else {
                        TapSettings.setEulaNotification(mContext, null);
                        TapSettings.setEulaNotificationInterval(mContext, -1L);
                    }

                    // Any reply that carries eula data marks the EULA as not yet accepted, so it
                    // has to be completed again.
                    TapSettings.setEulaComplete(mContext, false);
                }

                if(json.has("contextual_events"))
                    TapSettings.setContextualEvents(mContext, json.getString("contextual_events"));
                else
                    TapSettings.setContextualEvents(mContext, null);

                // The install is stamped as registered before the managers are initialized with
                // the new settings.
                setRegistered();

                ContextualManager.initialize(mContext, true);
                ExtrasManager.initialize(mContext, true);

            } catch(final Exception e) {
                // required is true only for register calls after an SDK version change; sendOptOut
                // always passes false.
                if(required) TapSettings.setRegistered(mContext, false);
                ValdeLinSDK.logE("Failed to process registration response", e);
            }
        }
    }

    /**
     * The timestamp saved here is the base for the interval test in register.
     */
    private void setRegistered() {
        TapSettings.setLastRegistration(mContext, System.currentTimeMillis());
        TapSettings.setRegistered(mContext, true);
    }

    /**
     * Builds the payload shared by register and sendOptOut.
     */
    private JSONObject getRegisterData() throws JSONException {
        final JSONObject data = new JSONObject();
        data.put("sdkVersion", "3.1");
        data.put("developerKey", TapSettings.getDeveloperKey());
        data.put("packageName", mContext.getPackageName());
        data.put("deviceId", TapSettings.getDeviceId());
        data.put("deviceIdType", TapSettings.getDeviceIdType());

        String eulaMode;
        switch(TapSettings.getEulaMode()) {
            case Developer:
                eulaMode = "developer";
                break;
            case NoEula:
                eulaMode = "none";
                break;
            // Any EULA mode other than Developer or NoEula is sent as "valdelin".
            default:
                eulaMode = "valdelin";
                break;
        }
        data.put("eulaMode", eulaMode);
        data.put("language", TapSettings.getLanguage());
        data.put("country", TapSettings.getCountry());

        final String eulaVersion = TapSettings.getEulaVersion();
        // eulaVersion is sent only when the EULA was completed and a version is stored.
        if(TapSettings.isEulaComplete() && !TextUtils.isEmpty(eulaVersion)) {
            data.put("eulaVersion", eulaVersion);
        }

        data.put("nonPlayStoreContextualNotificationAds", TapSettings.hasNonPlayStoreContextualNotificationAds());
        return data;
    }
}
