/*
 * Reads device facts from Build constants, /proc files, Runtime, system services and settings, and
 * turns each missing value or failure into a neutral default ("" for strings, 0 for numbers, "-1"
 * for the carrier code) instead of throwing. Most getters stand alone. toSummary calls the public
 * getters in a fixed order and formats them into one key=value line. The Android ID is released
 * only after a flag in shared preferences is true. Network labelling asks NetUtil first and then
 * refines cellular through TelephonyManager.
 */
package com.bravelin.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bravelin.core.log.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public final class DeviceInfoUtil {
    private DeviceInfoUtil() {
    }

    /**
     * Each Build string getter goes through safe, so a null field comes back as "".
     */
    public static String getManufacturer() {
        return safe(Build.MANUFACTURER);
    }

    public static String getBrand() {
        return safe(Build.BRAND);
    }

    public static String getModel() {
        return safe(Build.MODEL);
    }

    public static String getDevice() {
        return safe(Build.DEVICE);
    }

    public static String getProduct() {
        return safe(Build.PRODUCT);
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getRelease() {
        return safe(Build.VERSION.RELEASE);
    }

    /**
     * Joins the ABIs with bare commas in Build order, e.g. ["arm64-v8a","armeabi-v7a"] gives
     * "arm64-v8a,armeabi-v7a"; a null or empty array gives "".
     */
    public static String getAbis() {
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < abis.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(abis[i]);
        }
        return sb.toString();
    }

    /**
     * Returns only the first non-blank trimmed line of /proc/cpuinfo, not the whole file, and ""
     * when the file can't be read.
     */
    public static String getCpuInfo() {
        return readFirstNonEmptyLine("/proc/cpuinfo");
    }

    /**
     * 0 means the core count couldn't be read; a successful call always reports at least one
     * processor.
     */
    public static int getCpuCores() {
        try {
            return Runtime.getRuntime().availableProcessors();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Device RAM from the MemTotal line of /proc/meminfo, converted from kB: "MemTotal: 3882148
     * kB" gives 3882148 * 1024 = 3975319552; 0 when the line is missing or unparsable.
     */
    public static long getTotalMemBytes() {
        return parseMemTotalBytes();
    }

    /**
     * Device-wide available RAM from ActivityManager.MemoryInfo; a null context, a missing service
     * or any exception gives 0.
     */
    public static long getAvailMemBytes(Context context) {
        if (context == null) {
            return 0L;
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return 0L;
            }
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            return mi.availMem;
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Heap ceiling of this process's runtime, not device RAM.
     */
    public static long getAppMaxMemBytes() {
        try {
            return Runtime.getRuntime().maxMemory();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Heap the runtime has allocated minus the free part of it, so this counts only live and
     * not-yet-collected Java heap.
     */
    public static long getAppUsedMemBytes() {
        try {
            Runtime rt = Runtime.getRuntime();
            return rt.totalMemory() - rt.freeMemory();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Makes sure the "privacy not agreed" line is logged once per process rather than on every
     * blocked call; volatile so other threads see the flag once it is set.
     */
    private static volatile boolean privacyBlockLogged;

    /**
     * isPrivacyAgreed reads this preferences file and key; until the stored boolean is true,
     * getAndroidId returns "".
     */
    private static final String PRIVACY_PREFS_NAME = "bravelin_splash";
    private static final String PRIVACY_AGREED_KEY = "privacy_agreed";

    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        // The consent check comes before any Settings read, so the ID is never fetched while
        // consent is absent.
        if (!isPrivacyAgreed(context)) {
            if (!privacyBlockLogged) {
                privacyBlockLogged = true;
                LogUtils.i("DeviceInfoUtil: privacy not agreed, androidId blocked");
            }
            return "";
        }
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return safe(id);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Runs its heuristics in order and returns true on the first hit. Every check is
     * case-sensitive, so a model of "emulator" in lower case does not match "Emulator".
     */
    public static boolean isEmulator() {
        String fp = safe(Build.FINGERPRINT);
        String model = safe(Build.MODEL);
        String manufacturer = safe(Build.MANUFACTURER);
        String brand = safe(Build.BRAND);
        String device = safe(Build.DEVICE);
        String product = safe(Build.PRODUCT);
        String hardware = safe(Build.HARDWARE);

        if (fp.startsWith("generic") || fp.startsWith("unknown")) {
            return true;
        }
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) {
            return true;
        }
        if (manufacturer.contains("Genymotion")) {
            return true;
        }
        // Both brand and device must start with "generic"; either one alone is not enough.
        if (brand.startsWith("generic") && device.startsWith("generic")) {
            return true;
        }
        if ("google_sdk".equals(product)) {
            return true;
        }
        return hardware.contains("goldfish") || hardware.contains("ranchu");
    }

    /**
     * Accepts a null context: getAndroidId then yields "" and getAvailMemBytes yields 0. Locale.US
     * keeps the %d digits ASCII, and the emulator flag is written as "1" or "0".
     */
    public static String toSummary(Context context) {
        return String.format(
                Locale.US,
                "manufacturer=%s,brand=%s,model=%s,device=%s,product=%s,sdk=%d,release=%s,abis=%s,androidId=%s,emulator=%s,cpu=%s,cores=%d,memTotal=%d,memAvail=%d,appMax=%d,appUsed=%d",
                getManufacturer(),
                getBrand(),
                getModel(),
                getDevice(),
                getProduct(),
                getSdkInt(),
                getRelease(),
                getAbis(),
                getAndroidId(context),
                isEmulator() ? "1" : "0",
                getCpuInfo(),
                getCpuCores(),
                getTotalMemBytes(),
                getAvailMemBytes(context),
                getAppMaxMemBytes(),
                getAppUsedMemBytes()
        );
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so callers never receive null.
     */
    private static String safe(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Only IOException is caught, which covers a missing file through FileNotFoundException; an
     * exhausted or all-blank file falls through to "".
     */
    private static String readFirstNonEmptyLine(String path) {
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        return line;
                    }
                }
            }
        } catch (IOException ignore) {
        }
        return "";
    }

    /**
     * Splits the matching line on runs of whitespace and takes the token after "MemTotal:". The
     * Throwable catch also covers NumberFormatException from a malformed number.
     */
    private static long parseMemTotalBytes() {
        try {
            try (BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (!line.startsWith("MemTotal:")) {
                        continue;
                    }
                    String[] parts = line.split("\\s+");
                    for (int i = 0; i < parts.length; i++) {
                        if ("MemTotal:".equals(parts[i]) && i + 1 < parts.length) {
                            long kb = Long.parseLong(parts[i + 1]);
                            return kb * 1024L;
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
        }
        return 0L;
    }

    /**
     * Prefers the application context so every caller reads the same preferences regardless of
     * which context it holds; any exception is treated as not agreed.
     */
    private static boolean isPrivacyAgreed(Context context) {
        try {
            Context app = context.getApplicationContext();
            Context target = app == null ? context : app;
            return target
                    .getSharedPreferences(PRIVACY_PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(PRIVACY_AGREED_KEY, false);
        } catch (Throwable ignore) {
            return false;
        }
    }

    // 1 = VPN active, 2 = no VPN, 0 = unknown
    public static int isVpnActive(Context context) {
        try {
            // Permission is checked first; a null context makes hasPermission catch the failure
            // and return false, which ends here as 0.
            if (!hasAccessNetworkStatePermission(context)) {
                return 0;
            }
            // Below API 23 the capabilities lookup isn't used, so the answer is reported as
            // unknown.
            if (Build.VERSION.SDK_INT < 23) {
                return 0;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return 0;
            }
            Network network = getActiveNetworkCompat(cm);
            if (network == null) {
                return 0;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) {
                return 0;
            }
            // Only the active network's transports are examined; a VPN on a non-default network
            // counts as 2.
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : 2;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    private static boolean hasAccessNetworkStatePermission(Context context) {
        return hasPermission(context, "android.permission.ACCESS_NETWORK_STATE");
    }

    /**
     * Either of the two phone-state permissions is enough.
     */
    private static boolean hasPhoneStatePermission(Context context) {
        return hasPermission(context, "android.permission.READ_PHONE_STATE")
                || hasPermission(context, "android.permission.READ_BASIC_PHONE_STATE");
    }

    private static boolean hasPermission(Context context, String permission) {
        try {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static Network getActiveNetworkCompat(ConnectivityManager cm) {
        if (cm == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            return (Network) ConnectivityManager.class.getMethod("getActiveNetwork").invoke(cm);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * On API 24 and above it calls getDataNetworkType by reflection, then falls back to
     * getNetworkType. If the fallback also throws, it returns 0.
     */
    private static int getDataNetworkTypeCompat(TelephonyManager tm) {
        if (tm == null) {
            return 0;
        }
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                Object value = TelephonyManager.class.getMethod("getDataNetworkType").invoke(tm);
                if (value instanceof Integer) {
                    return (Integer) value;
                }
            }
            return tm.getNetworkType();
        } catch (Throwable ignore) {
            try {
                return tm.getNetworkType();
            } catch (Throwable ignored) {
                return 0;
            }
        }
    }

    /**
     * Uses the user-visible device name from Settings.Global when one is set, otherwise the model;
     * a null context throws inside the try and also lands on the model.
     */
    public static String resolveDeviceName(Context context) {
        try {
            String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (Throwable ignore) {
        }
        return getModel();
    }

    /**
     * Total size of the data partition, not its free space; 0 on failure.
     */
    public static long getDiskBytes() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            return stat.getTotalBytes();
        } catch (Throwable ignore) {
            return 0L;
        }
    }

    /**
     * Maps Wi-Fi to "wifi" and cellular to a generation, defaulting to "4g" when the generation
     * can't be read; OTHER and NONE both give "".
     */
    public static String resolveNetworkType(Context context) {
        NetUtil.NetworkType type = NetUtil.getNetworkType(context);
        if (type == NetUtil.NetworkType.WIFI) {
            return "wifi";
        }
        if (type == NetUtil.NetworkType.CELLULAR) {
            String gen = resolveCellularGeneration(context);
            return gen.isEmpty() ? "4g" : gen;
        }
        return "";
    }

    /**
     * Only NR yields "5g"; every other type, including older or unknown ones, yields "4g". "" is
     * returned only when the service or permission is missing or a call throws.
     */
    public static String resolveCellularGeneration(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "";
            }
            if (!hasPhoneStatePermission(context)) {
                return "";
            }
            int networkType = getDataNetworkTypeCompat(tm);
            if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
                return "5g";
            }
            return "4g";
        } catch (Throwable ignore) {
            return "";
        }
    }

    // Maps Chinese (MCC 460) MNCs to a carrier code; "-1" when unknown
    public static String resolveCarrierCode(Context context) {
        // The operator string is MCC followed by MNC, and substring(3) takes everything after the
        // MCC: "46007" gives mnc "07" and code "00". A six-digit "460001" gives "001", matches
        // nothing and ends as "-1".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "-1";
            }
            String operator = tm.getNetworkOperator();
            if (TextUtils.isEmpty(operator) || operator.length() < 5) {
                return "-1";
            }
            if (!operator.startsWith("460")) {
                return "-1";
            }
            String mnc = operator.substring(3);
            if ("00".equals(mnc) || "02".equals(mnc) || "07".equals(mnc) || "08".equals(mnc)) {
                return "00";
            }
            if ("01".equals(mnc) || "06".equals(mnc) || "09".equals(mnc)) {
                return "01";
            }
            if ("03".equals(mnc) || "05".equals(mnc) || "11".equals(mnc)) {
                return "03";
            }
            if ("04".equals(mnc)) {
                return "04";
            }
            if ("20".equals(mnc)) {
                return "20";
            }
        } catch (Throwable ignore) {
        }
        return "-1";
    }

    // 1 = rooted, 2 = not rooted, 0 = unknown
    public static int isRoot() {
        // A test-keys build tag counts as rooted before any file is checked; 2 is returned only
        // when the tag is absent and none of the listed su paths exists.
        try {
            String tags = android.os.Build.TAGS;
            if (tags != null && tags.contains("test-keys")) {
                return 1;
            }
            String[] paths = {
                    "/system/app/Superuser.apk",
                    "/sbin/su",
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su"
            };
            for (String p : paths) {
                if (new File(p).exists()) {
                    return 1;
                }
            }
            return 2;
        } catch (Throwable ignore) {
            return 0;
        }
    }

}
