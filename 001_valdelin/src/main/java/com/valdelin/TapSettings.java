package com.valdelin;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK settings. Backed by shared preferences.
 */
class TapSettings {
    
    /**
     * Handle to the main settings file, created on first use by getPreferences and kept for the
     * life of the process.
     */
    private static SharedPreferences sSharedPreferences;
    
    /**
     * These start at their declared defaults and are overwritten from storage by initialize. The
     * setters update each field and its stored copy together.
     */
    private static boolean sSDKEnabled = false;
    private static boolean sOptedOut = false;
    private static long sLastRegistration = 0;
    private static boolean sEulaComplete = false;
    private static boolean sRegistered = false;
    private static long sLastEulaShown = 0;
    
    // Settings pulled from manifest
    private static String sDeveloperKey = null;
    /**
     * Filled from the manifest on each initialize and never written to preferences.
     */
    private static EulaMode sEulaMode;
    private static boolean sNonPlayStoreContextualNotificationAds = false;
    
    private static boolean sEulaCanBack = false;
    private static boolean sEulaCanCancel = false;
    private static boolean sEulaBackOptsOut = false;
    private static boolean sEulaCancelOptsOut = false;
    private static String sEulaNotification = null;
    /**
     * Interval fields have no initializer, so they read 0 before initialize and -1 after it when
     * nothing is stored.
     */
    private static long sEulaNotificationInterval;
    private static String sApiKey = null;
    private static String sEulaUrl = null;
    private static String sEulaVersion = null;
    private static String sUserId = null;
    
    private static String sAdCheckFallbackUrl = null;
    private static String sAdCheckUrl = null;
    private static long sRegistrationInterval = 0;
    private static String sFirstInstalledSDKVersion = null;
    private static String sLastInstalledSDKVersion = null;
    
    private static String sScanUrl = null;
    private static long sHeartbeatInterval;
    private static long sContextualCollectionInterval;
    private static long sLastContextualCollection = 0;
    private static String sContextualEvents = null;
    private static long sScheduledAdInterval;
    private static long sLastScheduledAd = 0;
    
    private static boolean sCanAccessNetworkState = false;
    private static boolean sCanVibrate = false;
    private static boolean sCanInstallNonMarket = false;
    
    private static String sEulaHeaderText = null;
    private static String sEulaCancelText = null;
    private static String sEulaContinueText = null;
    
    /**
     * Resource ids resolved by name in initialize; 0 until then.
     */
    private static int sNotificationLayoutResource;
    private static int sNotificationBackgroundResource;
    private static int sNotificationIconImageViewResource;
    private static int sNotificationApplicationIconImageViewResource;
    private static int sNotificationTitleTextViewResource;
    private static int sNotificationContentTextViewResource;
    private static int sNotificationExtraContentTextViewResource;
    
    /**
     * Null until loadEventBlackouts runs. Maps event name to blackout time.
     */
    private static Map<String, Long> sEventBlackouts;
    
    /**
     * Holds the MD5 hash of the device id, not the id itself.
     */
    private static String sDeviceId = null;
    private static String sDeviceIdType = null;
    private static int sApplicationIconResource;
    private static String sLanguage;
    private static String sCountry;
    
    private static LogLevel sLogLevel;
    private static boolean sTrackAdErrors = false;
    private static String sExtras = null;
    
    private static String sNotificationCheckUrl = null;
    private static String sNotificationCheckFallbackUrl = null;
    private static long sNotificationCheckInterval;
    private static long sLastNotificationCheck = 0;
    private static Class<NotificationReceiver> sNotificationReceiverClass;
    
    private static long sLastApplicationDialogClick = 0;
    
    /**
     * Initialize the settings so they can be retrieved.
     * 
     * @param context The application context.
     */
    static void initialize(Context context) {
        // Any exception part way through is logged and swallowed. Fields read before the failure
        // hold stored values, while those after it keep whatever they held before. initialize
        // never throws to its caller.
        try {
            // Make sure we can get device ids
            if (!setDeviceIdAndType(context)) {
                // Without a device id the method stops before reading anything. Every field then
                // keeps its declared default (false, null or 0), and the intervals stay 0 instead
                // of -1. The blackout map is also never created. Later calls see an SDK that is
                // not enabled, not registered and has no URLs.
                return;
            }
            
            // Load up the preferences
            SharedPreferences prefs = getPreferences(context);
            
            // The key is "InstalledSDKVersion" although the field holds the first installed
            // version. setFirstInstalledSDKVersion writes the same key, and renaming either one
            // loses values already stored on devices.
            sFirstInstalledSDKVersion = prefs.getString("InstalledSDKVersion", null);
            sLastInstalledSDKVersion = prefs.getString("LastInstalledSDKVersion", null);
            
            sRegistered = prefs.getBoolean("Registered", false);
            // The SDK stays disabled until setSDKEnabled has stored true.
            sSDKEnabled = prefs.getBoolean("SDKEnabled", false);
            sOptedOut = prefs.getBoolean("OptedOut", false);
            sLastRegistration = prefs.getLong("LastRegistration", 0);
            
            sAdCheckUrl = prefs.getString("AdCheckUrl", null);
            sAdCheckFallbackUrl = prefs.getString("AdCheckFallbackUrl", null);
            // Intervals read -1 when nothing is stored, so an unset interval can be told apart
            // from 0.
            sHeartbeatInterval = prefs.getLong("SdkHeartbeatInterval", -1);
            sScheduledAdInterval = prefs.getLong("ScheduledAdInterval", -1);
            sLastScheduledAd = prefs.getLong("LastScheduledAd", 0);
            
            sContextualCollectionInterval = prefs.getLong("ContextualCollectionInterval", -1);
            // Stored under "LastContextualData", which setLastContextualCollection must keep
            // matching.
            sLastContextualCollection = prefs.getLong("LastContextualData", 0);
            sContextualEvents = prefs.getString("ContextualEvents", null);
            sExtras = prefs.getString("Extras", null);
            sScanUrl = prefs.getString("ScanUrl", null);
            
            sEulaUrl = prefs.getString("EulaUrl", null);
            sEulaVersion = prefs.getString("EulaVersion", null);
            // The EULA counts as not accepted until setEulaComplete has stored true.
            sEulaComplete = prefs.getBoolean("EulaComplete", false);
            sEulaHeaderText = prefs.getString("EulaHeaderText", null);
            sEulaCancelText = prefs.getString("EulaCancelText", null);
            sEulaContinueText = prefs.getString("EulaContinueText", null);
            sEulaCanBack = prefs.getBoolean("EulaCanBack", false);
            sEulaCanCancel = prefs.getBoolean("EulaCanCancel", false);
            sEulaBackOptsOut = prefs.getBoolean("EulaBackOptsOut", false);
            sEulaCancelOptsOut = prefs.getBoolean("EulaCancelOptsOut", false);
            sEulaNotification = prefs.getString("EulaNotification", null);
            sEulaNotificationInterval = prefs.getLong("EulaNotificationInterval", -1);
            sLastEulaShown = prefs.getLong("LastEulaShown", 0);
            
            // Fall back to a generated user id when none is stored
            setUserId(context, prefs.getString("UserId", Util.getUserId(context)));

            try {
                // Enum.valueOf throws for any name that is not a LogLevel constant, such as a
                // value stored under a constant that was later renamed or removed. The catch turns
                // that into None rather than abandoning the rest of initialize. An absent key
                // already yields None through the default.
                sLogLevel = Enum.valueOf(LogLevel.class, prefs.getString("LogLevel", LogLevel.None.name()));
            }
            catch (Exception e) {
                // Just in case the value does not exist
                sLogLevel = LogLevel.None;
            }
            sTrackAdErrors = prefs.getBoolean("TrackAdErrors", false);
            
            sNotificationCheckUrl = prefs.getString("NotificationCheckUrl", null);
            sNotificationCheckFallbackUrl = prefs.getString("NotificationCheckFallbackUrl", null);
            sNotificationCheckInterval = prefs.getLong("NotificationCheckInterval", -1);
            sLastNotificationCheck = prefs.getLong("LastNotificationCheck", 0);
            
            // Permissions are checked against the manifest on each initialize. The flags are never
            // persisted.
            sCanAccessNetworkState = Util.hasManifestPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
            sCanVibrate = Util.hasManifestPermission(context, Manifest.permission.VIBRATE);
            
            // Manifest values have no setters and are re-read on every initialize, so a manifest
            // change takes effect on the next run without clearing storage.
            sDeveloperKey = Util.getManifestDeveloperKey(context);
            sEulaMode = Util.getManifestEulaMode(context);
            sNonPlayStoreContextualNotificationAds = Util.getManifestNonPlayStoreContextualNotificationAds(context);
            // Read from preferences, not the manifest, even though it sits among the manifest
            // values. setApiKey writes it.
            sApiKey = prefs.getString("ApiKey", null);
            // Unlike the other intervals, the registration interval reads 0 when nothing is
            // stored.
            sRegistrationInterval = prefs.getLong("RegistrationInterval", 0);
            
            // Resource ids are looked up by name once per initialize and cached. The names must
            // match the layout and ids packaged with the app.
            sNotificationLayoutResource = Util.getLayoutResource("valdelin_notification_layout");
            sNotificationBackgroundResource = Util.getIdResource("valdelin_background_view");
            sNotificationIconImageViewResource = Util.getIdResource("valdelin_icon_image_view");
            sNotificationApplicationIconImageViewResource = Util.getIdResource("valdelin_application_icon_image_view");
            sNotificationTitleTextViewResource = Util.getIdResource("valdelin_title_text_view");
            sNotificationContentTextViewResource = Util.getIdResource("valdelin_content_text_view");
            sNotificationExtraContentTextViewResource = Util.getIdResource("valdelin_extra_content_text_view");

            // The receiver class name comes from the manifest and is resolved to a Class here,
            // once per initialize.
            String notificationReceiverClassname = Util.getManifestNotificationReceiverClass(context);
            sNotificationReceiverClass = Util.getNotificationReceiverClass(notificationReceiverClassname);
            
            sApplicationIconResource = Util.getApplicationIconResource(context);

            sLanguage = Util.getLanguage(context);
            sCountry = Util.getCountry(context);
            
            sLastApplicationDialogClick = prefs.getLong("LastApplicationDialogClick", 0);
            
            try {
                // INSTALL_NON_MARKET_APPS is 1 when installing from unknown sources is allowed. It
                // is read only here, so canInstallNonMarket reports the state as of the last
                // initialize, not the live setting. Any lookup failure counts as not allowed.
                sCanInstallNonMarket = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
            }
            catch (Exception e) {
                // Just in case
                sCanInstallNonMarket = false;
            }
            
            // Loaded after every other field, and its own exceptions are caught inside, so a
            // problem here cannot stop other settings from being read.
            loadEventBlackouts(context);
            
            ValdeLinSDK.logD("ValdeLinSDK Initialized");
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to initialize settings", e);
        }
    }
    
    /**
     * Load the event quiet times.
     * 
     * @param context The application context.
     */
    private static void loadEventBlackouts(Context context) {
        // Each load replaces the map with a new one, so entries that were only in memory are
        // dropped when initialize runs again.
        sEventBlackouts = new HashMap<String, Long>();
        try {
            // Blackouts use a preferences file of their own, keyed by event name, so getAll here
            // returns only blackout entries.
            SharedPreferences prefs = context.getSharedPreferences("ValdeLin.EventBlackouts", Context.MODE_PRIVATE);
            
            try {
                for (Map.Entry<String, ?> eventTimes : prefs.getAll().entrySet()) {
                    // Each value is cast to Long. An entry of any other type in this file throws
                    // ClassCastException and sends control to the catch, which clears the whole
                    // file, not just the bad entry.
                    sEventBlackouts.put(eventTimes.getKey(), (Long)eventTimes.getValue());
                }
            }
            catch (Exception e) {
                // Just in case it is corrupted
                ValdeLinSDK.logE("Failed loading event blackouts. They will be cleared", e);
                
                try {
                    prefs.edit().clear().commit();
                }
                catch (Exception e2) {
                    // A failed clear is only logged. The unreadable entries stay in the file, and
                    // the same failure repeats on the next load.
                    ValdeLinSDK.logE("Failed clearing blackouts", e2);
                }
            }
        }
        catch (Exception e) {
            // This catch covers failure to open the file itself. The map is then left empty but
            // not null, since it is created before the try.
            ValdeLinSDK.logE("Failed loading event blackouts", e);
        }
    }
    
    /**
     * Get the shared preferences.
     * 
     * @param context The application context.
     * @return The shared preferences.
     */
    private static SharedPreferences getPreferences(Context context) {
        // The first call opens the main settings file and caches the handle for the process. Later
        // calls ignore their context here.
        if (sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences("ValdeLin.TapSettings", Context.MODE_PRIVATE);
        }
        
        return sSharedPreferences;
    }
    
    /**
     * Set the SDKs user id.
     * 
     * @param context The application context.
     * @param userId The user id.
     */
    private static void setUserId(Context context, String userId) {
        // Memory is updated before the write, so the new value is visible for the rest of the
        // process even when storing fails. After a failed store, the next initialize brings back
        // the old value. Every setter below follows this order.
        sUserId = userId;
        
        try {
            // commit() writes synchronously and blocks the calling thread until the file is
            // written. Only thrown exceptions reach the catch.
            getPreferences(context).edit().putString("UserId", userId).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store user id", e);
        }
    }
    
    /**
     * @return Whether or not the SDK is enabled.
     */
    static boolean isSDKEnabled() {
        return sSDKEnabled;
    }
    
    /**
     * Set whether the SDK is enabled.
     * 
     * @param context The application context.
     * @param enabled Whether the SDK is enabled.
     */
    static void setSDKEnabled(Context context, boolean enabled) {
        sSDKEnabled = enabled;
        
        try {
            getPreferences(context).edit().putBoolean("SDKEnabled", enabled).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store enabled preference", e);
        }
        
        // Logged whether or not the value was stored, so it reports the in-memory state.
        ValdeLinSDK.logI("ValdeLin SDK " + (sSDKEnabled ? "Enabled" : "Disabled"));
    }
    
    /**
     * @return Whether the user opted-out of data collection in the EULA.
     */
    static boolean isOptedOut() {
        return sOptedOut;
    }
    
    /**
     * Set whether the user opted-out of data collection in the EULA.
     * 
     * @param context The application context.
     * @param optedOut Whether the user opted-out of data collection.
     */
    static void setOptedOut(Context context, boolean optedOut) {
        sOptedOut = optedOut;
        
        try {
            getPreferences(context).edit().putBoolean("OptedOut", optedOut).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store opted out preference", e);
        }
    }
    
    /**
     * @return The time of the last successful registration with the ValdeLin server.
     */
    static long getLastRegistration() {
        return sLastRegistration;
    }
    
    /**
     * Set the last time of a successful registration with the ValdeLin server.
     * 
     * @param context The application context.
     * @param lastRegistration The last time of a successful registration.
     */
    static void setLastRegistration(Context context, long lastRegistration) {
        sLastRegistration = lastRegistration;
        
        try {
            getPreferences(context).edit().putLong("LastRegistration", lastRegistration).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last registration", e);
        }
    }
    
    /**
     * @return The developer key.
     */
    static String getDeveloperKey() {
        return sDeveloperKey;
    }
    
    /**
     * @return The device id.
     */
    static String getDeviceId() {
        return sDeviceId;
    }
    
    /**
     * @return The type of the device id.
     */
    static String getDeviceIdType() {
        return sDeviceIdType;
    }
    
    /**
     * Set the hashed device id and its type.
     * 
     * @param context The application context.
     * @return Whether a device id was found.
     */
    private static boolean setDeviceIdAndType(Context context) {
        String[] deviceId = Util.getDeviceId(context);
        // A null result means no id was found, and initialize then stops without loading any
        // settings.
        if (deviceId != null) {
            // Cache the hashed id
            sDeviceId = Util.getMD5Hash(deviceId[0]);
            sDeviceIdType = deviceId[1];
            return true;
        }
        
        return false;
    }
    
    /**
     * @return Whether the user has accepted the EULA.
     */
    static boolean isEulaComplete() {
        return sEulaComplete;
    }
    
    /**
     * Set whether the user accepted the EULA.
     * 
     * @param context The application context.
     * @param eulaComplete Whether the user accepted the EULA.
     */
    static void setEulaComplete(Context context, boolean eulaComplete) {
        sEulaComplete = eulaComplete;
        
        try {
            getPreferences(context).edit().putBoolean("EulaComplete", eulaComplete).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula complete", e);
        }
    }
    
    /**
     * @return The API key.
     */
    static String getApiKey() {
        return sApiKey;
    }
    
    /**
     * Set the API key.
     * 
     * @param context The application context.
     * @param apiKey The API key.
     */
    static void setApiKey(Context context, String apiKey) {
        sApiKey = apiKey;
        
        try {
            // In SharedPreferences, putString with null removes the key. Passing null therefore
            // clears the stored value, and the next initialize reads the null default. The same
            // holds for every string setter here.
            getPreferences(context).edit().putString("ApiKey", apiKey).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store api key", e);
        }
    }
    
    /**
     * @return The language code for the user.
     */
    static String getLanguage() {
        return sLanguage;
    }
    
    /**
     * @return The country code for the user.
     */
    static String getCountry() {
        return sCountry;
    }
    
    /**
     * @return The URL for the EULA.
     */
    static String getEulaUrl() {
        return sEulaUrl;
    }
    
    /**
     * Set the URL for the the EULA.
     * 
     * @param context The application context.
     * @param eulaUrl The URL for the EULA.
     */
    static void setEulaUrl(Context context, String eulaUrl) {
        sEulaUrl = eulaUrl;
        
        try {
            getPreferences(context).edit().putString("EulaUrl", eulaUrl).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula url", e);
        }
    }
    
    /**
     * @return The displayed version of the EULA.
     */
    static String getEulaVersion() {
        return sEulaVersion;
    }
    
    /**
     * Set the displayed version of the EULA.
     * 
     * @param context The application context.
     * @param eulaVersion The displayed version of the EULA.
     */
    static void setEulaVersion(Context context, String eulaVersion) {
        sEulaVersion = eulaVersion;
        
        try {
            getPreferences(context).edit().putString("EulaVersion", eulaVersion).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula version", e);
        }
    }
    
    /**
     * @return The unique identifier for the user.
     */
    static String getUserId() {
        return sUserId;
    }
    
    /**
     * @return Whether the application has requested the access network state permission.
     */
    static boolean canAccessNetworkState() {
        return sCanAccessNetworkState;
    }
    
    /**
     * @return Whether the SDK can vibrate the device. If the application has requested the permission
     * this returns true, false otherwise.
     */
    static boolean canVibrate() {
        return sCanVibrate;
    }
    
    /**
     * @return The URL to be tried if the first advertisement check fails.
     */
    static String getAdCheckFallbackUrl() {
        return sAdCheckFallbackUrl;
    }
    
    /**
     * Set the URL to be tried if the first advertisement check fails.
     * 
     * @param context The application context.
     * @param adCheckFallbackUrl The URL to be tried if the first advertisement check fails.
     */
    static void setAdCheckFallbackUrl(Context context, String adCheckFallbackUrl) {
        sAdCheckFallbackUrl = adCheckFallbackUrl;
        
        try {
            getPreferences(context).edit().putString("AdCheckFallbackUrl", adCheckFallbackUrl).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store ad check fallback url", e);
        }
    }
    
    /**
     * @return The URL to be used to check for advertisements.
     */
    static String getAdCheckUrl() {
        return sAdCheckUrl;
    }
    
    /**
     * Set the URL to be used to check for advertisements.
     * 
     * @param context The application context.
     * @param adCheckUrl The URL to be used to check for advertisements.
     */
    static void setAdCheckUrl(Context context, String adCheckUrl) {
        sAdCheckUrl = adCheckUrl;
        
        try {
            getPreferences(context).edit().putString("AdCheckUrl", adCheckUrl).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store ad trigger url", e);
        }
    }
    
    /**
     * @return The interval at which the SDK should register with ValdeLin.
     */
    static long getRegistrationInterval() {
        return sRegistrationInterval;
    }
    
    /**
     * Set the interval at which the SDK should register with ValdeLin.
     * 
     * @param context The application context.
     * @param registrationInterval The interval at which the SDK should register with ValdeLin.
     */
    static void setRegistrationInterval(Context context, long registrationInterval) {
        sRegistrationInterval = registrationInterval;
        
        try {
            getPreferences(context).edit().putLong("RegistrationInterval", registrationInterval).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store registration interval", e);
        }
    }
    
    /**
     * @return The first installed version of the SDK for this device.
     */
    static String getFirstInstalledSDKVersion() {
        return sFirstInstalledSDKVersion;
    }
    
    /**
     * Set the first installed version of the SDK for this device.
     * 
     * @param context The application context.
     * @param installedSdkVersion The first installed version of the SDK for this device.
     */
    static void setFirstInstalledSDKVersion(Context context, String installedSdkVersion) {
        sFirstInstalledSDKVersion = installedSdkVersion;
        
        try {
            getPreferences(context).edit().putString("InstalledSDKVersion", installedSdkVersion).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store first installed sdk version", e);
        }
    }
    
    /**
     * @return The scan URL.
     */
    static String getScanUrl() {
        return sScanUrl;
    }
    
    /**
     * Set the scan URL.
     * 
     * @param context The application context.
     * @param scanUrl The scan URL.
     */
    static void setScanUrl(Context context, String scanUrl) {
        sScanUrl = scanUrl;
        
        try {
            getPreferences(context).edit().putString("ScanUrl", scanUrl).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store scan url", e);
        }
    }

    /**
     * @return The resource for the ValdeLin icon for the notification bar.
     */
    static int getNotificationIconResource() {
        // Default to a generic icon
        return android.R.drawable.btn_star_big_on;
    }
    
    /**
     * @return The resource for the notification layout.
     */
    static int getNotificationLayoutResource() {
        return sNotificationLayoutResource;
    }
    
    /**
     * @return The resource for the notification background view.
     */
    static int getNotificationBackgroundResource() {
        return sNotificationBackgroundResource;
    }
    
    /**
     * @return The resource for the notification icon image view.
     */
    static int getNotificationIconImageViewResource() {
        return sNotificationIconImageViewResource;
    }
    
    /**
     * @return The resource for the notification application icon image view.
     */
    static int getNotificationApplicationIconImageViewResource() {
        return sNotificationApplicationIconImageViewResource;
    }
    
    /**
     * @return The resource for the notification title text view.
     */
    static int getNotificationTitleTextViewResource() {
        return sNotificationTitleTextViewResource;
    }
    
    /**
     * @return The resource for the notification content text view.
     */
    static int getNotificationContentTextViewResource() {
        return sNotificationContentTextViewResource;
    }
    
    /**
     * @return The resource for the extra notification content text view.
     */
    static int getNotificationExtraContentTextViewResource() {
        return sNotificationExtraContentTextViewResource;
    }
    
    /**
     * @return The text for the header of the EULA.
     */
    static String getEulaHeaderText() {
        return sEulaHeaderText;
    }
    
    /**
     * Set the text for the header of the EULA.
     * 
     * @param context The application context.
     * @param eulaHeaderText The text for the header of the EULA.
     */
    static void setEulaHeaderText(Context context, String eulaHeaderText) {
        sEulaHeaderText = eulaHeaderText;
        
        try {
            getPreferences(context).edit().putString("EulaHeaderText", eulaHeaderText).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula header text", e);
        }
    }
    
    /**
     * @return The cancel button text for the EULA.
     */
    static String getEulaCancelText() {
        return sEulaCancelText;
    }
    
    /**
     * Sets the cancel button text for the EULA.
     * 
     * @param context The application context.
     * @param eulaCancelText The cancel button text for the EULA.
     */
    static void setEulaCancelText(Context context, String eulaCancelText) {
        sEulaCancelText = eulaCancelText;
        
        try {
            getPreferences(context).edit().putString("EulaCancelText", eulaCancelText).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula cancel text", e);
        }
    }
    
    /**
     * @return The agree button text for the EULA.
     */
    static String getEulaContinueText() {
        return sEulaContinueText;
    }
    
    /**
     * Sets the agree button text for the EULA.
     * 
     * @param context The application context.
     * @param eulaContinueText The agree button text for the EULA.
     */
    static void setEulaContinueText(Context context, String eulaContinueText) {
        sEulaContinueText = eulaContinueText;
        
        try {
            getPreferences(context).edit().putString("EulaContinueText", eulaContinueText).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula continue text", e);
        }
    }
    
    /**
     * @return Whether the device has successfully registered.
     */
    static boolean isRegistered() {
        return sRegistered;
    }

    /**
     * Set whether the device has successfully registered.
     * 
     * @param context The application context.
     * @param registered Whether the device has successfully registered.
     */
    static void setRegistered(Context context, boolean registered) {
        sRegistered = registered;
        
        try {
            getPreferences(context).edit().putBoolean("Registered", registered).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store registered setting", e);
        }
    }
    
    /**
     * @return Whether the back button on the EULA dialog may be used.
     */
    static boolean isEulaCanBack() {
        return sEulaCanBack;
    }
    
    /**
     * Set whether the back button on the EULA dialog may be used.
     * 
     * @param context The application context.
     * @param eulaCanBack Whether the back button on the EULA dialog may be used.
     */
    static void setEulaCanBack(Context context, boolean eulaCanBack) {
        sEulaCanBack = eulaCanBack;
        
        try {
            getPreferences(context).edit().putBoolean("EulaCanBack", eulaCanBack).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula can back setting", e);
        }
    }
    
    /**
     * @return Whether the EULA dialog may be cancelled.
     */
    static boolean isEulaCanCancel() {
        return sEulaCanCancel;
    }
    
    /**
     * Set whether the EULA dialog may be cancelled.
     * 
     * @param context The application context.
     * @param eulaCanCancel Whether the EULA dialog may be cancelled.
     */
    static void setEulaCanCancel(Context context, boolean eulaCanCancel) {
        sEulaCanCancel = eulaCanCancel;
        
        try {
            getPreferences(context).edit().putBoolean("EulaCanCancel", eulaCanCancel).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula can cancel setting", e);
        }
    }
    
    /**
     * @return Whether the back button on the EULA dialog opts-out from data collection.
     */
    static boolean isEulaBackOptsOut() {
        return sEulaBackOptsOut;
    }
    
    /**
     * Set whether the back button on the EULA dialog opts-out from data collection.
     * 
     * @param context The application context.
     * @param eulaBackOptsOut Whether the back button on the EULA dialog opts-out from data collection.
     */
    static void setEulaBackOptsOut(Context context, boolean eulaBackOptsOut) {
        sEulaBackOptsOut = eulaBackOptsOut;
        
        try {
            getPreferences(context).edit().putBoolean("EulaBackOptsOut", eulaBackOptsOut).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula back opts-out setting", e);
        }
    }
    
    /**
     * @return Whether cancelling the EULA dialog opts-out from data collection.
     */
    static boolean isEulaCancelOptsOut() {
        return sEulaCancelOptsOut;
    }
    
    /**
     * Set whether cancelling the EULA dialog opts-out from data collection.
     * 
     * @param context The application context.
     * @param eulaCancelOptsOut Whether cancelling the EULA dialog opts-out from data collection.
     */
    static void setEulaCancelOptsOut(Context context, boolean eulaCancelOptsOut) {
        sEulaCancelOptsOut = eulaCancelOptsOut;
        
        try {
            getPreferences(context).edit().putBoolean("EulaCancelOptsOut", eulaCancelOptsOut).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula cancel opts-out setting", e);
        }
    }
    
    /**
     * @return The EULA notification setting.
     */
    static String getEulaNotification() {
        return sEulaNotification;
    }
    
    /**
     * Set the EULA notification setting.
     * 
     * @param context The application context.
     * @param eulaNotification The EULA notification setting.
     */
    static void setEulaNotification(Context context, String eulaNotification) {
        sEulaNotification = eulaNotification;
        
        try {
            getPreferences(context).edit().putString("EulaNotification", eulaNotification).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula notification setting", e);
        }
    }
    
    /**
     * @return The interval for the EULA notification.
     */
    static long getEulaNotificationInterval() {
        return sEulaNotificationInterval;
    }
    
    /**
     * Set the interval for the EULA notification.
     * 
     * @param context The application context.
     * @param eulaNotificationInterval The interval for the EULA notification.
     */
    static void setEulaNotificationInterval(Context context, long eulaNotificationInterval) {
        sEulaNotificationInterval = eulaNotificationInterval;
        
        try {
            getPreferences(context).edit().putLong("EulaNotificationInterval", eulaNotificationInterval).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula notification setting", e);
        }
    }
    
    /**
     * @return The last installed version of the SDK for this device.
     */
    static String getLastInstalledSDKVersion() {
        return sLastInstalledSDKVersion;
    }
    
    /**
     * Set the last installed version of the SDK for this device.
     * 
     * @param context The application context.
     * @param lastInstalledSdkVersion The last installed version of the SDK for this device.
     */
    static void setLastInstalledSDKVersion(Context context, String lastInstalledSdkVersion) {
        sLastInstalledSDKVersion = lastInstalledSdkVersion;
        
        try {
            getPreferences(context).edit().putString("LastInstalledSDKVersion", lastInstalledSdkVersion).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last installed sdk version setting", e);
        }
    }
    
    /**
     * Set the interval between heartbeats.
     * 
     * @param context The application context.
     * @param heartbeatInterval The interval between heartbeats.
     */
    static void setHeartbeatInterval(Context context, long heartbeatInterval) {
        // Only a changed value is stored and triggers a reschedule, so repeated replies carrying
        // the same interval do not reset the alarm each time. Before initialize the field is 0, so
        // a call with 0 at that point does nothing. After initialize an unset value is -1.
        if (heartbeatInterval != sHeartbeatInterval) {
            sHeartbeatInterval = heartbeatInterval;
            
            try {
                getPreferences(context).edit().putLong("SdkHeartbeatInterval", heartbeatInterval).commit();
            }
            catch (Exception e) {
                ValdeLinSDK.logE("Failed to store heartbeat interval setting", e);
            }
            
            // Reschedule the alarm for the new interval
            ValdeLinSDK.setAlarm(context, true);
        }
    }
    
    /**
     * @return The interval of time to use a scheduled advertisement.
     */
    static long getScheduledAdInterval() {
        return sScheduledAdInterval;
    }
    
    /**
     * Set the interval of time to use a scheduled advertisement.
     * 
     * @param context The application context.
     * @param scheduledAdInterval The interval of time to use a scheduled advertisement.
     */
    static void setScheduledAdInterval(Context context, long scheduledAdInterval) {
        sScheduledAdInterval = scheduledAdInterval;
        
        try {
            getPreferences(context).edit().putLong("ScheduledAdInterval", scheduledAdInterval).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store scheduled ad interval setting", e);
        }
    }
    
    /**
     * @return The last time a scheduled advertisement was used.
     */
    static long getLastScheduledAd() {
        return sLastScheduledAd;
    }
    
    /**
     * Sets the last time a scheduled advertisement was used.
     * 
     * @param context The application context.
     * @param lastScheduledAd The last time a scheduled advertisement was used.
     */
    static void setLastScheduledAd(Context context, long lastScheduledAd) {
        sLastScheduledAd = lastScheduledAd;
        
        try {
            getPreferences(context).edit().putLong("LastScheduledAd", lastScheduledAd).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last scheduled ad setting", e);
        }
    }
    
    /**
     * @return The EULA mode from the manifest.
     */
    static EulaMode getEulaMode() {
        return sEulaMode;
    }
    
    /**
     * @return Whether the device can currently install non-market applications.
     */
    static boolean canInstallNonMarket() {
        return sCanInstallNonMarket;
    }
    
    /**
     * @return The amount of time between contextual collections.
     */
    static long getContextualCollectionInterval() {
        return sContextualCollectionInterval;
    }
    
    /**
     * Sets the amount of time between contextual collections.
     * 
     * @param context The application context.
     * @param contextualCollectionInterval The amount of time between contextual collections.
     */
    static void setContextualCollectionInterval(Context context, long contextualCollectionInterval) {
        sContextualCollectionInterval = contextualCollectionInterval;
        
        try {
            getPreferences(context).edit().putLong("ContextualCollectionInterval", contextualCollectionInterval).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store contextual collection interval setting", e);
        }
    }
    
    /**
     * @return The last time contextual data was collected.
     */
    static long getLastContextualCollection() {
        return sLastContextualCollection;
    }
    
    /**
     * Sets the last time contextual data was collected.
     * 
     * @param context The application context.
     * @param lastContextualCollection The last time contextual data was collected.
     */
    static void setLastContextualCollection(Context context, long lastContextualCollection) {
        sLastContextualCollection = lastContextualCollection;
        
        try {
            getPreferences(context).edit().putLong("LastContextualData", lastContextualCollection).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last contextual collection setting", e);
        }
    }
    
    /**
     * @return The contextual events setting.
     */
    static String getContextualEvents() {
        return sContextualEvents;
    }
    
    /**
     * Sets the contextual events setting.
     * 
     * @param context The application context.
     * @param contextualEvents The contextual events setting.
     */
    static void setContextualEvents(Context context, String contextualEvents) {
        sContextualEvents = contextualEvents;
        
        try {
            getPreferences(context).edit().putString("ContextualEvents", contextualEvents).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store contextual events setting", e);
        }
    }
    
    /**
     * @return The current level of logging to perform.
     */
    static LogLevel getLogLevel() {
        return sLogLevel;
    }
    
    /**
     * Sets the current level of logging to perform.
     * 
     * @param context The application context.
     * @param logLevel The current level of logging to perform.
     */
    static void setLogLevel(Context context, LogLevel logLevel) {
        sLogLevel = logLevel;
        
        try {
            // Stored by name() so initialize can restore it with Enum.valueOf. Renaming a LogLevel
            // constant makes older stored values fall back to None.
            getPreferences(context).edit().putString("LogLevel", logLevel.name()).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store log level setting", e);
        }
    }
    
    /**
     * Get the blackout stored for the event.
     * 
     * @param eventName The name of the event.
     * @return The stored blackout, or -1 if there is none.
     */
    static Long getEventBlackout(String eventName) {
        Long time = sEventBlackouts.get(eventName);
        
        // Events with no stored blackout give -1. The conditional mixes Long and int, so time is
        // unboxed and -1 widened to -1L before the result is boxed again. A stored value of 0
        // comes back as 0, not -1.
        return time != null ? time : -1;
    }
    
    /**
     * Sets the blackout for the event.
     * 
     * @param context The application context.
     * @param eventName The name of the event.
     * @param time The blackout for the event.
     */
    static void setEventBlackout(Context context, String eventName, long time) {
        // The in-memory map is updated first, so getEventBlackout sees the new time even if the
        // file write fails. The map must already exist, and only loadEventBlackouts creates it.
        sEventBlackouts.put(eventName, time);
        
        try {
            // Opens the blackout file directly rather than through getPreferences, which caches
            // only the main settings file.
            SharedPreferences prefs = context.getSharedPreferences("ValdeLin.EventBlackouts", Context.MODE_PRIVATE);
            prefs.edit().putLong(eventName, time).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE(String.format("Failed to store blackout for event %s of %d", eventName, time), e);
        }
    }
    
    /**
     * Clears the event blackouts for an event.
     * 
     * @param context The application context.
     * @param eventName The name of the event.
     */
    static void removeEventBlackouts(Context context, String eventName) {
        // Removing an event that has no blackout changes nothing in either the map or the file.
        sEventBlackouts.remove(eventName);
        
        try {
            SharedPreferences prefs = context.getSharedPreferences("ValdeLin.EventBlackouts", Context.MODE_PRIVATE);
            // Only this event's key is removed; other events keep their blackouts.
            prefs.edit().remove(eventName).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to clear blackouts", e);
        }
    }

    /**
     * @return Whether or not to track ad errors.
     */
    static boolean getTrackAdErrors() {
        return sTrackAdErrors;
    }
    
    /**
     * Sets whether or not to track ad errors.
     * 
     * @param context The application context.
     * @param trackAdErrors Whether or not to track ad errors.
     */
    static void setTrackAdErrors(Context context, boolean trackAdErrors) {
        sTrackAdErrors = trackAdErrors;
        
        try {
            getPreferences(context).edit().putBoolean("TrackAdErrors", trackAdErrors).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store track ad error setting", e);
        }
    }
    
    /**
     * @return The extras setting.
     */
    static String getExtras() {
        return sExtras;
    }
    
    /**
     * Sets the extras setting.
     * 
     * @param context The application context.
     * @param extras The extras setting.
     */
    static void setExtras(Context context, String extras) {
        sExtras = extras;
        
        try {
            getPreferences(context).edit().putString("Extras", extras).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store extras setting", e);
        }
    }
    
    /**
     * @return The resource for the application icon.
     */
    static int getApplicationIconResource() {
        return sApplicationIconResource;
    }
    
    /**
     * @return The last time the EULA was shown.
     */
    static long getLastEulaShown() {
        return sLastEulaShown;
    }
    
    /**
     * Sets the last time the EULA was shown.
     * 
     * @param context The application context.
     * @param lastEulaShown The last time the EULA was shown.
     */
    static void setLastEulaShown(Context context, long lastEulaShown) {
        sLastEulaShown = lastEulaShown;
        
        try {
            getPreferences(context).edit().putLong("LastEulaShown", lastEulaShown).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last eula shown setting", e);
        }
    }
    
    /**
     * @return The URL to be used to check for notifications.
     */
    static String getNotificationCheckUrl() {
        return sNotificationCheckUrl;
    }
    
    /**
     * Sets the URL to be used to check for notifications.
     * 
     * @param context The application context.
     * @param notificationCheckUrl The URL to be used to check for notifications.
     */
    static void setNotificationCheckUrl(Context context, String notificationCheckUrl) {
        sNotificationCheckUrl = notificationCheckUrl;
        
        try {
            getPreferences(context).edit().putString("NotificationCheckUrl", notificationCheckUrl).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store notification url setting", e);
        }
    }
    
    /**
     * @return The URL to be used if the initial notification check fails.
     */
    static String getNotificationCheckFallbackUrl() {
        return sNotificationCheckFallbackUrl;
    }
    
    /**
     * Sets the URL to be used if the initial notification check fails.
     * 
     * @param context The application context.
     * @param notificationCheckFallbackUrl The URL to be used if the initial notification check fails.
     */
    static void setNotificationCheckFallbackUrl(Context context, String notificationCheckFallbackUrl) {
        sNotificationCheckFallbackUrl = notificationCheckFallbackUrl;
        
        try {
            getPreferences(context).edit().putString("NotificationCheckFallbackUrl", notificationCheckFallbackUrl).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store notification fallback url setting", e);
        }
    }
    
    /**
     * @return The interval to check for notifications.
     */
    static long getNotificationCheckInterval() {
        return sNotificationCheckInterval;
    }
    
    /**
     * Sets the interval to check for notifications.
     * 
     * @param context The application context.
     * @param notificationCheckInterval The interval to check for notifications.
     */
    static void setNotificationCheckInterval(Context context, long notificationCheckInterval) {
        sNotificationCheckInterval = notificationCheckInterval;
        
        try {
            getPreferences(context).edit().putLong("NotificationCheckInterval", notificationCheckInterval).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store notification check interval setting", e);
        }
    }
    
    /**
     * @return The last time a notification was checked for.
     */
    static long getLastNotificationCheck() {
        return sLastNotificationCheck;
    }
    
    /**
     * Sets the last time a notification was checked for.
     * 
     * @param context The application context.
     * @param lastNotificationCheck The last time a notification was checked for.
     */
    static void setLastNotificationCheck(Context context, long lastNotificationCheck) {
        sLastNotificationCheck= lastNotificationCheck;
        
        try {
            getPreferences(context).edit().putLong("LastNotificationCheck", lastNotificationCheck).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last notification check setting", e);
        }
    }
    
    /**
     * @return The {@link NotificationReceiver} class resolved from the manifest.
     */
    static Class<NotificationReceiver> getNotificationReceiverClass() {
        return sNotificationReceiverClass;
    }
    
    /**
     * @return Whether non-Play Store contextual notification ads are enabled in the manifest.
     */
    static boolean hasNonPlayStoreContextualNotificationAds() {
        return sNonPlayStoreContextualNotificationAds;
    }
    
    /**
     * @return The last time an application dialog was clicked.
     */
    static long getLastApplicationDialogClick() {
        return sLastApplicationDialogClick;
    }
    
    /**
     * Sets the last time an application dialog was clicked.
     * 
     * @param context The application context.
     * @param lastApplicationDialogClick The last time an application dialog was clicked.
     */
    static void setLastApplicationDialogClick(Context context, long lastApplicationDialogClick) {
        sLastApplicationDialogClick = lastApplicationDialogClick;
        
        try {
            getPreferences(context).edit().putLong("LastApplicationDialogClick", lastApplicationDialogClick).commit();
        }
        catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last application dialog click setting", e);
        }
    }
}
