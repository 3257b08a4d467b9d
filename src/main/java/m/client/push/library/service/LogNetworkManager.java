package m.client.push.library.service;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import m.client.push.library.common.PushLog;
import m.client.push.library.network.PushNetworkManager;
import m.client.push.library.utils.PushUtils;

/**
 * Sends error logs to the log server stored as LOG_SERVER_URL.
 */
public class LogNetworkManager {

    private static final String TAG = "LogNetworkManager";

    private static LogNetworkManager sInstance;

    private final Context mContext;

    private LogNetworkManager(Context context) {
        // Holds the application context, so the process-wide instance keeps no activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later contexts are ignored.
     */
    public static synchronized LogNetworkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogNetworkManager(context);
        }
        return sInstance;
    }

    /**
     * Posts the log as the form field LOG on the calling thread, so it must not be called on the
     * main thread. Without a log server URL nothing is sent; a failed post is only logged.
     */
    public void sendErrorLog(String log) {
        // Read on every call, so a newly stored URL applies to the next send.
        String url = PushUtils.getStringFromStorage("LOG_SERVER_URL", mContext);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        // A null log is posted as an empty LOG field.
        params.put("LOG", log);
        try {
            // Uses the default 10 s timeout; the response body is discarded.
            new PushNetworkManager().post(url, params, mContext);
        } catch (IOException e) {
            PushLog.e(TAG, "error log not sent: " + e.getMessage());
        }
    }
}
