package m.client.push.library.service;

import android.content.Context;
import android.os.AsyncTask;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.concurrent.atomic.AtomicInteger;

import m.client.push.library.common.PushLog;
import m.client.push.library.utils.PushUtils;

/**
 * Holds the UPNS connection: one MQTT client connected to the stored "UPNS_SERVER_URL"
 * ("tcp://ip:port"). Connecting runs in mConnectTask; actionReconnect drops and reopens the
 * connection, stop() closes it.
 */
public class UPNSJobService {
    private static final String TAG = UPNSJobService.class.getSimpleName();

    private static UPNSJobService sInstance;

    AsyncTask<?, ?, ?> mConnectTask;

    private volatile MqttClient mClient;

    // Raised by every actionReconnect and stop, so a connect task that has not run yet
    // does nothing once it has been superseded.
    private final AtomicInteger mGeneration = new AtomicInteger();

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
        return (client != null && client.isConnected())
                || (mConnectTask != null && mConnectTask.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * Drops the connection and connects again to the stored UPNS server URL.
     */
    public void actionReconnect(Context context) {
        ConnectTask task = new ConnectTask(context.getApplicationContext(), mGeneration.incrementAndGet());
        mConnectTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * "CHANGED_PSID" and "CHANGED_UPNS_URL" always reconnect. "RECONNECT_IF_NECESSARY" (PSID and
     * URL unchanged) reconnects only when neither a connection to the stored URL nor a connect
     * task is there.
     */
    public void actionReconnect(Context context, String cause, String preUpnsUrl) {
        PushLog.d(TAG, "actionReconnect cause: " + cause + ", previous url: " + preUpnsUrl);
        if ("RECONNECT_IF_NECESSARY".equals(cause)) {
            String upnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
            MqttClient client = mClient;
            boolean connected = client != null && client.isConnected() && client.getServerURI().equals(upnsUrl);
            boolean connecting = mConnectTask != null && mConnectTask.getStatus() == AsyncTask.Status.RUNNING;
            if (connected || connecting) {
                PushLog.d(TAG, "no reconnect necessary");
                return;
            }
        }
        actionReconnect(context);
    }

    /**
     * Closes the connection. A connect in progress is waited for and then closed.
     */
    public static void stop() {
        UPNSJobService service = getInstance();
        service.mGeneration.incrementAndGet();
        synchronized (service) {
            service.closeClient();
        }
        PushLog.d(TAG, "UPNS connection stopped");
    }

    // Called with the instance lock held.
    private void closeClient() {
        MqttClient client = mClient;
        if (client == null) {
            return;
        }
        mClient = null;
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close();
        } catch (MqttException e) {
            PushLog.e(TAG, "close: " + e.getMessage());
        }
    }

    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;
        private final int mTaskGeneration;

        ConnectTask(Context context, int generation) {
            mContext = context;
            mTaskGeneration = generation;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            synchronized (UPNSJobService.this) {
                if (mTaskGeneration != mGeneration.get()) {
                    return false;
                }
                closeClient();
                MqttClient client = null;
                try {
                    String upnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", mContext, null);
                    String clientId = PushUtils.getStringFromStorage("UPNS_PSID", mContext, "");
                    if (clientId.isEmpty()) {
                        clientId = PushUtils.getDeviceId(mContext);
                    }

                    MqttConnectOptions options = new MqttConnectOptions();
                    options.setKeepAliveInterval((int) PushUtils.getMqttKeepAliveTime(mContext));
                    options.setConnectionTimeout(PushUtils.getIntFromStorage("KEY_MQTT_TIMEOUT", mContext, 10));

                    PushLog.d(TAG, "connect " + upnsUrl + " as " + clientId);
                    client = new MqttClient(upnsUrl, clientId, new MemoryPersistence());
                    client.connect(options);
                    mClient = client;
                    return true;
                } catch (Exception e) {
                    PushLog.e(TAG, "connect: " + e.getMessage());
                    if (client != null) {
                        try {
                            client.close();
                        } catch (MqttException ignored) {
                        }
                    }
                    return false;
                }
            }
        }
    }
}
