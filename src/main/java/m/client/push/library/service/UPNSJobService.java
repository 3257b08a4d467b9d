package m.client.push.library.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.utils.PushUtils;

/**
 * Holds the UPNS connection: one MQTT client connected to the stored "UPNS_SERVER_URL"
 * ("tcp://ip:port") as the stored "UPNS_PSID", subscribed to that id as its topic. Each message
 * goes to the app as "<package>.UPNS_MESSAGE_ARRIVED" with its text in "MESSAGE". Connecting runs
 * in mConnectTask; a connect asks the receiver server for its config, a failed connect asks for a
 * new address and connects again, and a lost connection is connected again. actionReconnect drops
 * and reopens the connection, stop() closes it and ends the tries.
 */
public class UPNSJobService {
    private static final String TAG = UPNSJobService.class.getSimpleName();

    private static UPNSJobService sInstance;

    /**
     * The last connect task started, or null after stop(). isConnecting reads it to tell whether a
     * connect is under way.
     */
    AsyncTask<?, ?, ?> mConnectTask;

    /**
     * Holds only a connected, subscribed client of the current generation. It is set and cleared
     * with the instance lock held but read without it, so readers copy it to a local first.
     */
    private volatile MqttClient mClient;

    // Raised by every actionReconnect and stop, so a connect task, a retry or a reallocation
    // does nothing once it has been superseded.
    private final AtomicInteger mGeneration = new AtomicInteger();

    // Held while a connect task connects, so connects run one at a time; stop() does not wait
    // for it.
    private final Object mConnectLock = new Object();

    /**
     * Retries, reallocations and the config request run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Lost connections and failed connects since the last successful connect.
    private final AtomicInteger mRetryCount = new AtomicInteger();
    private final AtomicInteger mReallocateCount = new AtomicInteger();

    public static synchronized UPNSJobService getInstance() {
        if (sInstance == null) {
            sInstance = new UPNSJobService();
        }
        return sInstance;
    }

    /**
     * True while the MQTT client is connected or a connect task is running.
     */
    public boolean isRunning() {
        MqttClient client = mClient;
        return (client != null && client.isConnected()) || isConnecting();
    }

    private boolean isConnecting() {
        AsyncTask<?, ?, ?> task = mConnectTask;
        // A task still PENDING, queued but not started, does not count as connecting.
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Drops the connection and connects again to the stored UPNS server URL.
     */
    public void actionReconnect(Context context) {
        // Each call raises the generation, so every earlier task, pending retry and reallocation
        // sees itself superseded. The application context is kept because the task and its
        // callbacks outlive the caller.
        ConnectTask task = new ConnectTask(context.getApplicationContext(), mGeneration.incrementAndGet());
        mConnectTask = task;
        // This uses the thread pool rather than the default serial executor. mConnectLock still
        // makes the connects run one at a time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * "CHANGED_PSID" and "CHANGED_UPNS_URL" always reconnect. "RECONNECT_IF_NECESSARY" (PSID and
     * URL unchanged) reconnects only when neither a connection to the stored URL as the stored
     * PSID nor a connect task is there.
     */
    public void actionReconnect(Context context, String cause, String preUpnsUrl) {
        PushLog.d(TAG, "actionReconnect cause: " + cause + ", previous url: " + preUpnsUrl);
        if ("RECONNECT_IF_NECESSARY".equals(cause)) {
            String upnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
            MqttClient client = mClient;
            // The server URI is compared as stored, so a differently spelled URL counts as
            // changed. A null stored URL never matches.
            boolean connected = client != null && client.isConnected() && client.getServerURI().equals(upnsUrl)
                    && client.getClientId().equals(clientId(context));
            if (connected || isConnecting()) {
                PushLog.d(TAG, "no reconnect necessary");
                return;
            }
        }
        actionReconnect(context);
    }

    /**
     * Closes the connection and ends the tries. A connect in progress is not waited for; it is
     * closed when it finishes.
     */
    public static void stop() {
        UPNSJobService service = getInstance();
        // The generation is raised first, so a connect task still running closes its own client
        // instead of storing it, and pending retries do nothing.
        service.mGeneration.incrementAndGet();
        service.mConnectTask = null;
        service.mRetryCount.set(0);
        service.mReallocateCount.set(0);
        // The instance lock orders this close against a connect task storing its client. Either
        // the client was stored before and is closed here, or the task sees the new generation and
        // closes it itself.
        synchronized (service) {
            service.closeClient();
        }
        PushLog.d(TAG, "UPNS connection stopped");
    }

    private static String clientId(Context context) {
        String clientId = PushUtils.getStringFromStorage("UPNS_PSID", context, "");
        // An empty stored PSID falls back to the device id. The same value is both the MQTT client
        // id and the subscribed topic.
        return clientId.isEmpty() ? PushUtils.getDeviceId(context) : clientId;
    }

    // Called with the instance lock held.
    private void closeClient() {
        MqttClient client = mClient;
        mClient = null;
        close(client);
    }

    private static void close(MqttClient client) {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        } catch (MqttException e) {
            PushLog.e(TAG, "close: " + e.getMessage());
        }
    }

    private static int interval(int count, int first, int second, int later) {
        // With count 0, 1 or 5 this returns first, second or later.
        return count == 0 ? first : count == 1 ? second : later;
    }

    /**
     * The connection's own reconnect: none once superseded, nor while the server has stopped the
     * service ("UPNS_STOP").
     */
    private void reconnect(Context context, int generation) {
        // The generation is checked when the runnable runs, not when it was scheduled, so a stop
        // or reconnect in between cancels it.
        if (generation == mGeneration.get() && !PushUtils.getBoolFromStorage("UPNS_STOP", context)) {
            actionReconnect(context);
        }
    }

    // A lost connection is connected again after RETRY_INTERVAL_CNT1, CNT2, then CNT3.
    private void retry(final Context context, final int generation) {
        // The first loss waits CNT1, the second CNT2, and every later one CNT3, until a successful
        // connect resets the count.
        int delay = interval(mRetryCount.getAndIncrement(), PushConstants.RETRY_INTERVAL_CNT1,
                PushConstants.RETRY_INTERVAL_CNT2, PushConstants.RETRY_INTERVAL_CNT3);
        PushLog.d(TAG, "connection lost, retry in " + delay + " ms");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnect(context, generation);
            }
        }, delay);
    }

    // A failed connect asks the receiver server for a new address after REALLOCATE_INTERVAL_CNT1,
    // CNT2, then CNT3, and connects again.
    private void reallocate(final Context context, final int generation) {
        int delay = interval(mReallocateCount.getAndIncrement(), PushConstants.REALLOCATE_INTERVAL_CNT1,
                PushConstants.REALLOCATE_INTERVAL_CNT2, PushConstants.REALLOCATE_INTERVAL_CNT3);
        PushLog.d(TAG, "connect failed, new address in " + delay + " ms");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation != mGeneration.get()) {
                    return;
                }
                new GCMReceiverService() {
                    @Override
                    public void taskCompleted(Map<String, String> map) {
                        // This reconnects whatever the answer; the map is not read.
                        reconnect(context, generation);
                    }
                }.getReconnectInfo(context);
            }
        }, delay);
    }

    private class ConnectTask extends AsyncTask<Void, Void, Boolean> implements MqttCallback {
        private final Context mContext;
        private final int mTaskGeneration;

        ConnectTask(Context context, int generation) {
            mContext = context;
            mTaskGeneration = generation;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The lock is held through the blocking connect. A second task waits here, then
            // rechecks its generation.
            synchronized (mConnectLock) {
                if (mTaskGeneration != mGeneration.get()) {
                    return false;
                }
                synchronized (UPNSJobService.this) {
                    // The previous client is closed before the new one connects, so this service
                    // never holds two connections with the same client id.
                    closeClient();
                }
                MqttClient client = null;
                try {
                    String upnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", mContext, null);
                    String clientId = clientId(mContext);

                    MqttConnectOptions options = new MqttConnectOptions();
                    // The keep-alive is in seconds.
                    options.setKeepAliveInterval((int) PushUtils.getMqttKeepAliveTime(mContext));
                    // The connect timeout is in seconds, 10 when none is stored.
                    options.setConnectionTimeout(PushUtils.getIntFromStorage("KEY_MQTT_TIMEOUT", mContext, 10));

                    PushLog.d(TAG, "connect " + upnsUrl + " as " + clientId);
                    client = new MqttClient(upnsUrl, clientId, new MemoryPersistence());
                    // The callback is set before connecting, so a message or loss right after the
                    // connect is not missed.
                    client.setCallback(this);
                    client.connect(options);
                    // A failed subscribe counts as a failed connect: the client is closed and a
                    // new address is asked for.
                    client.subscribe(clientId);
                } catch (Exception e) {
                    PushLog.e(TAG, "connect: " + e.getMessage());
                    close(client);
                    return false;
                }
                synchronized (UPNSJobService.this) {
                    // The client is stored only if no stop or newer reconnect came during the
                    // connect. This is checked under the same lock stop() closes under.
                    if (mTaskGeneration == mGeneration.get()) {
                        mClient = client;
                        return true;
                    }
                }
                PushLog.d(TAG, "connected after a stop or a newer connect: closed");
                close(client);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            // A superseded task neither reallocates nor resets the counters.
            if (mTaskGeneration != mGeneration.get()) {
                return;
            }
            if (!connected) {
                reallocate(mContext, mTaskGeneration);
                return;
            }
            mRetryCount.set(0);
            mReallocateCount.set(0);
            // Posted, so that this task has finished when the config's answer is handled.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mTaskGeneration != mGeneration.get()) {
                        return;
                    }
                    new GCMReceiverService() {
                        @Override
                        public void taskCompleted(Map<String, String> map) {
                        }
                    }.getServerConfig(mContext);
                }
            });
        }

        @Override
        public void connectionLost(Throwable cause) {
            PushLog.e(TAG, "connection lost: " + cause);
            // A loss on a superseded client schedules nothing.
            if (mTaskGeneration == mGeneration.get()) {
                retry(mContext, mTaskGeneration);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Messages on any topic are delivered. The payload is read as UTF-8.
            Intent intent = new Intent(mContext.getPackageName() + ".UPNS_MESSAGE_ARRIVED");
            intent.putExtra("MESSAGE", new String(message.getPayload(), StandardCharsets.UTF_8));
            PushUtils.sendBroadcast(mContext, intent);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
