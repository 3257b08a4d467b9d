package m.client.push.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import m.client.push.library.common.PushLog;

/**
 * Receives "<package>.START_PUSHSERVICE" and "<package>.STOP_PUSHSERVICE" from PushManager and
 * opens or closes the UPNS connection.
 */
public class UPNSServiceReceiver extends BroadcastReceiver {
    private static final String TAG = UPNSServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PushLog.d(TAG, "onReceive: " + action);

        // Actions carry this app's package name as a prefix, so another app's start or stop
        // broadcast does not match.
        if ((context.getPackageName() + ".START_PUSHSERVICE").equals(action)) {
            // A connection that is up or being opened is kept.
            UPNSJobService service = UPNSJobService.getInstance();
            if (!service.isRunning()) {
                service.actionReconnect(context);
            }
        } else if ((context.getPackageName() + ".STOP_PUSHSERVICE").equals(action)) {
            // Stopping when nothing is open only raises the generation.
            UPNSJobService.stop();
        }
    }
}
