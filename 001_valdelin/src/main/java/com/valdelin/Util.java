/*
 * Gathers device, app, locale and manifest facts for the SDK as static helpers that return null,
 * false or 0 when a lookup fails. The main path is getDeviceId. It reads a cached two-line id file
 * from external storage, then from the app's files directory. Only if neither gives both lines
 * does it call createDeviceId, which tries the telephony id, the serial system property, the Wi-Fi
 * MAC and a generated UUID in turn and tags the result with a one-letter type. The new pair is
 * written back so later calls read it from file, and getUserId turns its first token into a short
 * lowercase hash.
 */
package com.valdelin;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

class Util {

    /**
     * When telephony returns exactly this value, createDeviceId swaps it for a generated UUID and
     * tags it "E" instead of "I".
     */
    static final String EMULATOR_DEVICE_ID = "000000000000000";

    /**
     * Returns {id, type}, where the type is "I" for the telephony id, "S" for the serial property,
     * "W" for the Wi-Fi MAC, "U" for a UUID after all of those came back empty, and "E" for a UUID
     * that replaced the emulator id. It returns null whenever either part is empty, so callers
     * must handle null.
     */
    private static String[] createDeviceId(Context context) {
        String deviceID = null;
        String deviceIdType = null;

        try {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A null service or a SecurityException from getDeviceId lands in the outer catch, so
            // none of the fallbacks run and the method returns null.
            deviceID = tManager.getDeviceId();
            if (TextUtils.isEmpty(deviceID)) {
                try {
                    // Some devices don't return IMEI and use serial number instead
                    final Class<?> c = Class.forName("android.os.SystemProperties");
                    // SystemProperties is a hidden platform class, so it is reached by reflection;
                    // any failure leaves deviceID empty and falls through to the MAC attempt. For
                    // a static method, invoke ignores its first argument.
                    final Method get = c.getMethod("get", String.class);
                    deviceID = (String) get.invoke(c, "ro.serialno");
                } catch (final Exception ex) {
                    ValdeLinSDK.logD("Failed trying to get serial number of device", ex);
                }
                if (TextUtils.isEmpty(deviceID)) {
                    try {
                        // Try to get mac address
                        if (hasManifestPermission(context, Manifest.permission.ACCESS_WIFI_STATE)) {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(
                                    Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    deviceID = wifiInfo.getMacAddress();
                                }
                            }
                        }
                    } catch (final Exception ex) {
                        ValdeLinSDK.logD("Failed trying to get wifi mac address of device", ex);
                    }
                    if (TextUtils.isEmpty(deviceID)) {
                        deviceID = new DeviceUuidFactory(context).getDeviceUuid().toString();
                        // The type is set only for a non-empty UUID string; otherwise it stays
                        // null and the final check returns null.
                        if (!TextUtils.isEmpty(deviceID)) {
                            deviceIdType = "U";
                        }
                    } else {
                        deviceIdType = "W";
                    }
                } else {
                    deviceIdType = "S";
                }
            } else if (EMULATOR_DEVICE_ID.equals(deviceID)) {
                deviceID = new DeviceUuidFactory(context).getDeviceUuid().toString();
                if (!TextUtils.isEmpty(deviceID)) {
                    deviceIdType = "E";
                }
            } else {
                deviceIdType = "I";
            }
        } catch (Exception ex) {
            ValdeLinSDK.logE("Failed to get a unique device id", ex);
            // Clearing the type makes the final check return null, even if deviceID was already
            // filled before the exception.
            deviceIdType = null;
        }

        if (!TextUtils.isEmpty(deviceID) && !TextUtils.isEmpty(deviceIdType)) {
            return new String[]{deviceID, deviceIdType};
        }

        return null;
    }

    /**
     * Grants held by either the calling process or this app count.
     */
    static boolean hasManifestPermission(Context context, String permissionName) {
        return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Expects the id on the first line and the type on the second, the layout saveDeviceIdToFile
     * writes. For example, "abc\nW\n" gives {"abc","W"}. A missing file, a file with fewer than
     * two lines (readLine returns null), an empty line or an IOException all give null.
     */
    private static String[] loadDeviceIdFromFile(File file) {
        String[] result = null;
        if (file != null && file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file), 8192);
                String deviceId = reader.readLine();
                String deviceIdType = reader.readLine();
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceIdType)) {
                    result = new String[]{deviceId, deviceIdType};
                }
            } catch (IOException ex) {
                ValdeLinSDK.logE(String.format("Failed to load device id from %s", file), ex);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    ValdeLinSDK.logE(String.format("Failed to close reader on %s", file), ex);
                }
            }
        }
        return result;
    }

    /**
     * Writes the first two tokens on separate lines and ignores any others. A null file, a null
     * array or a one-element array writes nothing and returns false. PrintWriter(File) truncates
     * an existing file. PrintWriter swallows write errors, so checkError decides success.
     */
    private static boolean saveDeviceIdToFile(String[] deviceIdTokens, File file) {
        boolean result = false;
        if (file != null && deviceIdTokens != null && deviceIdTokens.length > 1) {
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(file);
                writer.println(deviceIdTokens[0]);
                writer.println(deviceIdTokens[1]);
                result = !writer.checkError();
            } catch (FileNotFoundException ex) {
                ValdeLinSDK.logE(String.format("Failed to save %s to %s", Arrays.toString(deviceIdTokens), file), ex);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
        return result;
    }

    /**
     * Upper-cases only the first character, so "abc def" becomes "Abc def". A null or empty input
     * gives "", and input that already starts in upper case is returned unchanged.
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        final char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        }
        return Character.toUpperCase(first) + str.substring(1);
    }

    static boolean isConnectedToInternet(Context context) {
        return true;
    }

    /**
     * Matching is case-insensitive. Any other value, a missing key or missing metadata (the
     * exception is caught) selects EulaMode.ValdeLin.
     */
    static EulaMode getManifestEulaMode(Context context) {
        String eulaMode;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            eulaMode = info.metaData.getString("com.valdelin.EULA");
        } catch (Exception ignore) {
            eulaMode = "";
        }
        if ("developer".equalsIgnoreCase(eulaMode)) {
            return EulaMode.Developer;
        } else if ("none".equalsIgnoreCase(eulaMode)) {
            return EulaMode.NoEula;
        } else {
            return EulaMode.ValdeLin;
        }
    }

    /**
     * Returns false for an absent key, since getBoolean defaults to false. A null metaData bundle
     * throws inside the try, and that path also gives false.
     */
    static boolean getManifestNonPlayStoreContextualNotificationAds(Context context) {
        boolean enable;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            enable = info.metaData.getBoolean("com.valdelin.NON_PLAY_STORE_CONTEXTUAL_NOTIFICATION_ADS");
        } catch (Exception ignore) {
            enable = false;
        }
        return enable;
    }

    /**
     * An absent key returns null without logging, because getString yields null. The error is
     * logged only when the lookup throws, for example when metaData is null.
     */
    static String getManifestDeveloperKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("com.valdelin.DEVELOPERKEY");
        } catch (Exception ignore) {
        }
        ValdeLinSDK.logE("Missing developer key in application manifest");
        return null;
    }

    /**
     * Returns null silently both for an absent key and for any lookup failure.
     */
    static String getManifestNotificationReceiverClass(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("com.valdelin.NOTIFICATION_RECEIVER_CLASS");
        } catch (Exception ignore) {
        }
        return null;
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed; the
            // catch turns that into false.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Exception ignore) {
        }
        return false;
    }

    static String[] getDeviceId(Context context) {
        // The external file is checked first, so a valid pair stored there wins over the one in
        // internal storage.
        File externalIdFile = new File(Environment.getExternalStorageDirectory() + File.separator + ".valdelin");
        File internalIdFile = null;

        try {
            // loadDeviceIdFromFile catches only IOException. This outer catch also absorbs runtime
            // errors such as a SecurityException on storage access, so the internal file is still
            // tried.
            final String[] deviceId = loadDeviceIdFromFile(externalIdFile);
            if (deviceId != null) {
                return deviceId;
            }
        } catch (Exception ex) {
            ValdeLinSDK.logE("Failed to load device id from external storage", ex);
        }

        try {
            // If this throws, internalIdFile stays null and the internal save below is skipped.
            internalIdFile = new File(context.getFilesDir().getAbsolutePath() +
                    File.separator + ".valdelin");
            final String[] deviceId = loadDeviceIdFromFile(internalIdFile);
            if (deviceId != null) {
                return deviceId;
            }
        } catch (Exception ex) {
            ValdeLinSDK.logE("Failed to load device id from app storage", ex);
        }

        // createDeviceId may return null. saveDeviceIdToFile then writes nothing and returns
        // false, null reaches the caller, and the next call tries creation again.
        final String[] deviceIdTokens = createDeviceId(context);
        boolean writeSuccess = false;

        try {
            // The external file is written only with WRITE_EXTERNAL_STORAGE granted and media
            // mounted. A false result or an exception falls through to the internal save.
            if (hasManifestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                writeSuccess = saveDeviceIdToFile(deviceIdTokens, externalIdFile);
            }
        } catch (Exception ex) {
            ValdeLinSDK.logE("Failed to save device id to external storage", ex);
        }

        if (!writeSuccess && internalIdFile != null) {
            try {
                // The result of the internal save is ignored. The same tokens are returned whether
                // or not anything was persisted.
                saveDeviceIdToFile(deviceIdTokens, internalIdFile);
            } catch (Exception ex) {
                ValdeLinSDK.logE("Failed to save device id to app storage", ex);
            }
        }

        return deviceIdTokens;
    }

    /**
     * Returns 32 lowercase hex characters of the MD5 of str, encoded with the platform default
     * charset. Only NoSuchAlgorithmException is caught, so a null str throws to the caller.
     */
    static String getMD5Hash(String str) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            return byteArray2Hex(digest.digest(str.getBytes()));
        } catch (final NoSuchAlgorithmException ignore) {
        }
        return null;
    }

    /**
     * Returns 40 lowercase hex characters, or null for a missing path (without logging) or any
     * read error (with logging).
     */
    static String getSha1FileHash(String filePath) {
        try {
            final File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            final MessageDigest digest = MessageDigest.getInstance("SHA1");
            final FileInputStream in = new FileInputStream(file);
            final DigestInputStream dis = new DigestInputStream(in, digest);
            final byte[] buffer = new byte[1024 * 8];
            //noinspection StatementWithEmptyBody
            while (dis.read(buffer) >= 0) ;
            in.close();
            return byteArray2Hex(digest.digest());
        } catch (final Exception ex) {
            ValdeLinSDK.logE(String.format("Failed to hash %s", filePath), ex);
        }
        return null;
    }

    /**
     * Each byte becomes two lowercase hex digits. Formatter treats a negative byte with %x as
     * unsigned, so (byte) -1 gives "ff" and the bytes {0x0a, -1} give "0aff".
     */
    private static String byteArray2Hex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Reads the device id anew on each call, which may touch files or create and save a new id. It
     * returns null if no id is available or if any step throws.
     */
    static String getUserId(Context context) {
        try {
            final String[] deviceId = getDeviceId(context);
            if (deviceId == null || deviceId.length == 0) {
                return null;
            }
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(deviceId[0].getBytes(), 0, deviceId[0].length());
            final byte[] md5Data = new byte[6];
            // Keeps only the first 6 of the 16 MD5 bytes (48 bits) before encoding, so the user id
            // is shorter than the full digest.
            System.arraycopy(digest.digest(), 0, md5Data, 0, 6);
            // Lowercasing with Locale.ENGLISH keeps locale-specific case rules, such as the
            // Turkish dotted and dotless i, out of the result.
            return Base32.encodeOriginal(md5Data).toLowerCase(Locale.ENGLISH);
        } catch (final Exception ignore) {
        }
        return null;
    }

    static String getDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // The check is case-sensitive. With manufacturer "abc" and model "abc X1" the result is
        // "Abc X1". With model "X1" it is "Abc X1" built from both parts.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    static String getApplicationLabel(final Context context) {
        try {
            // If the label lookup throws, the package name is used instead, so the result is never
            // null from this path.
            return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (final Exception ex) {
            return context.getPackageName();
        }
    }

    static String getApplicationVersionName(final Context context) {
        try {
            final PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns null when the package info lookup fails; versionName itself may also be null
            // if the manifest sets none.
            return packageInfo.versionName;
        } catch (final Exception ignore) {
        }
        return null;
    }

    static int getLayoutResource(final String resourceName) {
        try {
            // Reads the static int field of the app's generated R$layout class, found under
            // ValdeLinSDK.getPackageName(). A missing class or field gives 0, which is never a
            // valid resource id.
            final Class<?> layoutCls =
                    Class.forName(ValdeLinSDK.getPackageName() + ".R$layout");
            final Field layoutField = layoutCls.getField(resourceName);
            return layoutField.getInt(null);
        } catch (final Exception ignore) {
        }
        ValdeLinSDK.logD(String.format("Layout resource %s not found", resourceName));
        return 0;
    }

    static int getIdResource(final String resourceName) {
        try {
            // Same lookup as getLayoutResource, but against the nested R$id class; 0 means not
            // found.
            final Class<?> idCls =
                    Class.forName(ValdeLinSDK.getPackageName() + ".R$id");
            final Field idField = idCls.getField(resourceName);
            return idField.getInt(null);
        } catch (final Exception ignore) {
        }
        ValdeLinSDK.logD(String.format("Layout resource %s not found", resourceName));
        return 0;
    }

    static List<ApplicationInfo> getInstalledApplications(Context context) {
        final PackageManager pm = context.getPackageManager();
        // Flag 0 requests basic ApplicationInfo entries with no extra data such as metadata.
        return pm.getInstalledApplications(0);
    }

    static List<ActivityManager.RunningAppProcessInfo> getRunningApplicationProcesses(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getRunningAppProcesses();
    }

    static int getApplicationIconResource(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Returns whatever icon resource the manifest declares, which is 0 when none is set; 0
            // is also returned when the package lookup fails.
            return ai.icon;
        } catch (final PackageManager.NameNotFoundException ex) {
            ValdeLinSDK.logW("Unable to get application icon", ex);
        }
        return 0;
    }

    static String getLanguage(Context context) {
        try {
            // Prefers the locale of the context's configuration and falls back to the JVM default
            // only if that throws. The result can be an empty string when the locale has no
            // language.
            return context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e1) {
            try {
                return Locale.getDefault().getLanguage();
            } catch (Exception e2) {
                ValdeLinSDK.logE("Failed to get language", e2);
                return null;
            }
        }
    }

    static String getCountry(Context context) {
        try {
            // Uses the same fallback order as getLanguage. The country is an empty string when the
            // locale has no region.
            return context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e1) {
            try {
                return Locale.getDefault().getCountry();
            } catch (Exception e2) {
                ValdeLinSDK.logE("Failed to get country", e2);
                return null;
            }
        }
    }

    /**
     * Returns null for an empty name or an unknown class, logging the latter. The cast is
     * unchecked, so a found class of any type is returned as is. Class.forName also runs the
     * class's static initialiser.
     */
    static Class<NotificationReceiver> getNotificationReceiverClass(String className) {
        Class<NotificationReceiver> receiverClass = null;
        if (!TextUtils.isEmpty(className)) {
            try {
                @SuppressWarnings("unchecked") Class<NotificationReceiver> clazz =
                        (Class<NotificationReceiver>) Class.forName(className);
                receiverClass = clazz;
            } catch (final ClassNotFoundException ex) {
                ValdeLinSDK.logE("Notification receiver class not found", ex);
            }
        }
        return receiverClass;
    }
}
