package m.client.push.library.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushLog;
import m.client.push.library.service.UPNSJobService;

/**
 * Static helpers of the push library: device facts, service state, broadcasts and storage.
 *
 * Storage has three key spaces, each a SharedPreferences file named after the package:
 * - plain keys: with the user flag KEY_IS_ENCRYPTION on (the default) kept AES-encrypted, key and
 *   value, in ".PUSH_CONFIG_40"; with it off, in the user storage (the store decryptProcess
 *   migrates ".PUSH_CONFIG_40" into);
 * - user keys: ".PUSH_USER";
 * - variables: ".PUSH_VARIABLE".
 * Every value is kept as a string; int, boolean and long values as their string form.
 */
public class PushUtils {

    private static final String TAG = "PushUtils";

    private static final String PLAIN_STORAGE = ".PUSH_CONFIG_40";
    private static final String USER_STORAGE = ".PUSH_USER";
    private static final String VARIABLE_STORAGE = ".PUSH_VARIABLE";

    /** Gate for sending error logs to the log server. */
    public static boolean mIsSendLog = false;

    /** Receiver class names from the app's manifest, per action suffix such as ".ACTION_GCM". */
    private static HashMap<String, ArrayList<String>> mReceiverPaths = new HashMap<>();

    ////////////////////////////////////////////////////////////////////////////////
    // identity and device
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * The ANDROID_ID, or else a UUID made once and kept in user storage.
     */
    public static synchronized String getDeviceId(Context context) {
        // The method is synchronized so two first calls cannot each make and store a different
        // UUID. The fallback lives in user storage, which the encryption flag does not affect.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getUserStringFromStorage("DEVICE_ID", context, null);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                setUserStringToStorage("DEVICE_ID", deviceId, context);
            }
        }
        return deviceId;
    }

    /** The app id that initPushConfigInfo stores under PACKAGE_NAME. */
    public static String getAppId(Context context) {
        return getStringFromStorage("PACKAGE_NAME", context);
    }

    /**
     * The SIM's line number when use-phone_number is on and the number can be read, else "".
     */
    public static String getPhoneNumber(Context context) {
        if (!getBoolFromStorage("KEY_USE_PHONE_NUMBER", context)) {
            return "";
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number may return null when the SIM holds no number. Without the phone
            // permission it throws the SecurityException caught below.
            String phoneNumber = telephonyManager.getLine1Number();
            return phoneNumber == null ? "" : phoneNumber;
        } catch (SecurityException e) {
            PushLog.e(TAG, "[getPhoneNumber] " + e.getMessage());
            return "";
        }
    }

    public static String getApplictionVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * No system source of an STB id is read; callers fall back to the stored STB_ID.
     */
    public static String getStdId() {
        return "";
    }

    /**
     * The stored CUID, or "GUEST" when none is stored.
     */
    public static String getCUID(Context context, String cuid, String pnsid) {
        String storedCuid = getStringFromStorage("CUID", context);
        return TextUtils.isEmpty(storedCuid) ? "GUEST" : storedCuid;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // network, FCM and service state
    ////////////////////////////////////////////////////////////////////////////////

    public static boolean checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which reads as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getFcmToken(Context context, PushConfigInfo pushConfigInfo) {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static boolean isRefreshTokenRegist(Context context) {
        return getBoolFromStorage("KEY_REFRESH_TOKEN", context);
    }

    public static void setRefreshTokenRegist(Context context, boolean isRefresh) {
        setBoolToStorage("KEY_REFRESH_TOKEN", isRefresh, context);
    }

    public static void setBroadcastFcm(Context context, boolean isBroadcast) {
        setBoolToStorage("KEY_BROADCAST_FCM", isBroadcast, context);
    }

    public static void setUsePhoneNumber(Context context, boolean usePhone) {
        setBoolToStorage("KEY_USE_PHONE_NUMBER", usePhone, context);
    }

    public static boolean isServiceRunning(Context context) {
        return UPNSJobService.getInstance().isRunning();
    }

    public static boolean isUpns(String pnsid) {
        // Both "UPNS" and "UPNC" count as UPNS. A null pnsid gives false.
        return "UPNS".equals(pnsid) || "UPNC".equals(pnsid);
    }

    /**
     * True when the PSID of that PNS is stored and key "0" holds the date of a successful
     * registration ("0" after a cleared one).
     */
    public static boolean isDoneRegisterService(Context context, String pnsid) {
        // Any pnsid other than "GCM", null included, is checked against UPNS_PSID.
        String psid = getStringFromStorage("GCM".equals(pnsid) ? "GCM_PSID" : "UPNS_PSID", context);
        String registerDate = getStringFromStorage("0", context);
        return !TextUtils.isEmpty(psid) && !TextUtils.isEmpty(registerDate) && !registerDate.equals("0");
    }

    /**
     * True, once a day: when the date stored under the key is not today, today is stored.
     */
    public static boolean getIsAppAliveUpdateTime(Context context, String key) {
        // The first 8 characters are yyyyMMdd, e.g. "20240131". The time is local, so the day
        // turns at local midnight.
        String today = new DateUtils().getCurrentTime2().substring(0, 8);
        if (today.equals(getStringFromStorage(key, context))) {
            return false;
        }
        setStringToStorage(key, today, context);
        return true;
    }

    /**
     * Delivers the intent explicitly to each receiver of its action: the receivers cached from the
     * app's manifest for an action of this package, else those the package manager resolves. With
     * no declared receiver it is sent as it is, for receivers registered at run time.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        String packageName = context.getPackageName();
        String action = intent.getAction();
        ArrayList<ComponentName> components = new ArrayList<>();

        // For package "a.b" and action "a.b.ACTION_GCM", the cache is looked up under
        // ".ACTION_GCM". Actions of other packages always go to the package manager.
        ArrayList<String> receivers = action.startsWith(packageName + ".") ? mReceiverPaths.get(action.substring(packageName.length())) : null;
        if (receivers != null && !receivers.isEmpty()) {
            for (String className : receivers) {
                components.add(new ComponentName(packageName, className));
            }
        } else {
            // Only receivers declared in manifests are found here, from any package.
            for (ResolveInfo resolveInfo : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                components.add(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
            }
        }

        if (components.isEmpty()) {
            // Sent implicitly only when no receiver was found, so receivers registered at run time
            // still get it.
            context.sendBroadcast(intent);
        }
        for (ComponentName component : components) {
            // Each component gets its own copy, so setComponent leaves the caller's intent
            // unchanged.
            context.sendBroadcast(new Intent(intent).setComponent(component));
        }
    }

    /**
     * Shows a toast on the main thread when show-fail-acquire-token is on.
     */
    public static void showFailAcquireToken(final Context context) {
        if (!getBoolFromStorage("KEY_IS_TOKEN_ACQUIRE_INFO", context)) {
            return;
        }
        // A toast needs a looper, so it is posted to the main one and this can be called from any
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), "Failed to acquire the push token.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    // receiver-path cache
    ////////////////////////////////////////////////////////////////////////////////

    public static ArrayList<String> getPathAndroidManifestReceiver(String actionSuffix) {
        return mReceiverPaths.get(actionSuffix);
    }

    public static void putPathAndroidManifestReceiver(String actionSuffix, ArrayList<String> receivers) {
        // Replaces any list kept under the suffix. The list passed in is kept as it is, not
        // copied.
        mReceiverPaths.put(actionSuffix, receivers);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // timers and keep-alive
    ////////////////////////////////////////////////////////////////////////////////

    public static void setKeepAliveTime(long millis, Context context) {
        setStringToStorage("KEY_KEEP_ALIVE_TIME", String.valueOf(millis), context);
    }

    public static void setMqttKeepAliveTime(long seconds, Context context) {
        setStringToStorage("KEY_MQTT_KEEP_ALIVE_TIME", String.valueOf(seconds), context);
    }

    /** In seconds; 60 until one is set. */
    public static long getMqttKeepAliveTime(Context context) {
        // Throws NumberFormatException if the stored text is not a whole number.
        return Long.parseLong(getStringFromStorage("KEY_MQTT_KEEP_ALIVE_TIME", context, "60"));
    }

    public static void setMqttKeepAliveWaitSecs(int secs, Context context) {
        setIntToStorage("KEY_MQTT_KEEP_ALIVE_WAIT_SECS", secs, context);
    }

    public static void setLastConnInterval(long millis, Context context) {
        setStringToStorage("KEY_LAST_CONN_INTERVAL", String.valueOf(millis), context);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // plain storage
    ////////////////////////////////////////////////////////////////////////////////

    /** The stored value, or "" when the key is missing. */
    public static String getStringFromStorage(String key, Context context) {
        return getStringFromStorage(key, context, "");
    }

    /** The stored value, or defaultValue (which may be null) when the key is missing. */
    public static String getStringFromStorage(String key, Context context, String defaultValue) {
        // The flag itself lives in user storage, read without decryption, so it can be read before
        // knowing which store holds plain keys. It defaults to on.
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            return getUserStringFromStorage(key, context, defaultValue);
        }
        try {
            PushAESUtil aesUtil = PushAESUtil.getInstance(context);
            // The key is looked up by its cipher text. This works only because the encryption is
            // deterministic: the same key always gives the same string.
            String value = getStorage(context, PLAIN_STORAGE).getString(aesUtil.encrypt(key), null);
            return value == null ? defaultValue : aesUtil.decrypt(value);
        } catch (Exception e) {
            PushLog.e(TAG, "[getStringFromStorage] " + key + " : " + e.getMessage());
            return defaultValue;
        }
    }

    /** A null value removes the key. */
    public static void setStringToStorage(String key, String value, Context context) {
        if (!getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true)) {
            setUserStringToStorage(key, value, context);
            return;
        }
        try {
            PushAESUtil aesUtil = PushAESUtil.getInstance(context);
            // commit writes to disk before returning, so it blocks the calling thread.
            getStorage(context, PLAIN_STORAGE).edit().putString(aesUtil.encrypt(key), value == null ? null : aesUtil.encrypt(value)).commit();
        } catch (Exception e) {
            PushLog.e(TAG, "[setStringToStorage] " + key + " : " + e.getMessage());
        }
    }

    public static int getIntFromStorage(String key, Context context, int defaultValue) {
        String value = getStringFromStorage(key, context, null);
        // Only a missing key, or one that fails to decrypt, gives the default. Stored text that is
        // not a number throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static void setIntToStorage(String key, int value, Context context) {
        setStringToStorage(key, String.valueOf(value), context);
    }

    /** false when the key is missing. */
    public static boolean getBoolFromStorage(String key, Context context) {
        // Anything but "true", in any letter case, reads as false.
        return Boolean.parseBoolean(getStringFromStorage(key, context, "false"));
    }

    public static void setBoolToStorage(String key, boolean value, Context context) {
        setStringToStorage(key, String.valueOf(value), context);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // user storage
    ////////////////////////////////////////////////////////////////////////////////

    public static String getUserStringFromStorage(String key, Context context, String defaultValue) {
        return getStorage(context, USER_STORAGE).getString(key, defaultValue);
    }

    public static void setUserStringToStorage(String key, String value, Context context) {
        getStorage(context, USER_STORAGE).edit().putString(key, value).commit();
    }

    public static boolean getUserBooleanFromStorage(String key, Context context, boolean defaultValue) {
        // Anything but "true", in any letter case, reads as false.
        return Boolean.parseBoolean(getUserStringFromStorage(key, context, String.valueOf(defaultValue)));
    }

    public static void setUserBooleanToStorage(String key, boolean value, Context context) {
        setUserStringToStorage(key, String.valueOf(value), context);
    }

    public static void setUserIntToStorage(String key, int value, Context context) {
        setUserStringToStorage(key, String.valueOf(value), context);
    }

    public static void setUserLongToStorage(String key, long value, Context context) {
        setUserStringToStorage(key, String.valueOf(value), context);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // variables
    ////////////////////////////////////////////////////////////////////////////////

    public static String getVariable(Context context, String key, String defaultValue) {
        return getStorage(context, VARIABLE_STORAGE).getString(key, defaultValue);
    }

    public static void setVariable(Context context, String key, String value) {
        getStorage(context, VARIABLE_STORAGE).edit().putString(key, value).commit();
    }

    private static SharedPreferences getStorage(Context context, String storage) {
        // Each key space is its own file named package plus suffix, e.g. "a.b.PUSH_USER". It is
        // always opened through the application context.
        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + storage, Context.MODE_PRIVATE);
    }
}
