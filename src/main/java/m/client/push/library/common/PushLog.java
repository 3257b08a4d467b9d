package m.client.push.library.common;

import android.content.Context;
import android.util.Log;

/**
 * The library's log switches and its tag/message log calls. Logger reads setLevel and useFileLog
 * from here.
 */
public class PushLog {
    /**
     * One below VERBOSE (2), so with setLevel ALL no level check returns early.
     */
    public static final int ALL = 1;
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    /**
     * Above ERROR (6), so e drops messages too: 8 > 6 returns.
     */
    public static final int NONE = 8;

    // Messages below this level are dropped; NONE drops everything.
    public static int setLevel = ERROR;
    public static boolean useFileLog = false;
    // Logcat output of d/e/i/v; the file log does not depend on it.
    private static boolean useLogging = true;

    /**
     * Debug on lets every level through; off keeps only errors.
     */
    public static void setDebugOn(boolean debugOn) {
        // With ERROR (6), d checks 6 > 3 and returns, while e checks 6 > 6 and logs.
        setLevel = debugOn ? ALL : ERROR;
    }

    public static void setUseLogging(String yn, Context context) {
        // Only "Y" or "y" turns Logcat on; null, empty or any other value turns it off.
        useLogging = "Y".equalsIgnoreCase(yn);
    }

    /**
     * Writes the file log into the app's files dir; with append false an earlier log file is
     * cleared first.
     */
    public static void setUseFileLogging(Context context, String yn, boolean append) {
        // Runs even when yn is not "Y", so append false deletes the old file while file logging
        // stays off.
        PushFileLog.setLogDir(context.getFilesDir(), append);
        useFileLog = "Y".equalsIgnoreCase(yn);
    }

    public static void setUseFileLogDisable() {
        useFileLog = false;
    }

    public static void v(String tag, String msg) {
        if (setLevel > VERBOSE) return;
        if (useLogging) Log.v(tag, msg);
        if (useFileLog) PushFileLog.write("%s \t %s", tag, msg);
    }

    public static void d(String tag, String msg) {
        if (setLevel > DEBUG) return;
        if (useLogging) Log.d(tag, msg);
        if (useFileLog) PushFileLog.write("%s \t %s", tag, msg);
    }

    public static void i(String tag, String msg) {
        if (setLevel > INFO) return;
        if (useLogging) Log.i(tag, msg);
        if (useFileLog) PushFileLog.write("%s \t %s", tag, msg);
    }

    public static void e(String tag, String msg) {
        if (setLevel > ERROR) return;
        // Callers pass e.getMessage(), which may be null; Log rejects a null message.
        if (useLogging) Log.e(tag, String.valueOf(msg));
        // msg goes to the file as is; a null message is written as "null".
        if (useFileLog) PushFileLog.write("%s \t %s", tag, msg);
    }
}
