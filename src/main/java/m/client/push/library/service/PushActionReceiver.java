package m.client.push.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the library's requests (<package>.ACTION_GCM and <package>.ACTION_UPNS), runs the one
 * named by the "BUNDLE" extra, and reports its result as a <package>.ACTION_COMPLETED broadcast.
 */
public class PushActionReceiver extends BroadcastReceiver {

    private static final String TAG = "PushActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        // Any action not ending in ".ACTION_GCM" is handled as UPNS.
        final String apiType = intent.getAction().endsWith(".ACTION_GCM") ? "GCM" : "UPNS";
        // The request without its PNS part, e.g. ".GCM_REG_USER" becomes ".REG_USER".
        final String request = intent.getStringExtra("BUNDLE").replace("." + apiType + "_", ".");
        // The request comes from a BUNDLE extra, which has to be present; the replace above runs
        // before any check.
        Bundle extras = intent.getExtras();

        // A new service per broadcast; its taskCompleted sends the result back under the app's own
        // package.
        GCMReceiverService receiverService = new GCMReceiverService() {

            @Override
            public void taskCompleted(Map<String, String> result) {
                PushLog.d(TAG, "[" + apiType + request + "] task Completed! resultCode : " + result.toString());
                Intent completed = new Intent(appContext.getPackageName() + ".ACTION_COMPLETED");
                completed.putExtra("API_TYPE", apiType);
                // The stripped request, e.g. ".REG_USER", not the original BUNDLE value.
                completed.putExtra("BUNDLE", request);
                // The result map is sent as its toString text, e.g. "{a=1, b=2}", so receivers
                // parse that form.
                completed.putExtra("RESULT", result.toString());
                PushUtils.sendBroadcast(appContext, completed);
            }
        };

        try {
            switch (request) {
                case ".IS_REGISTERED_SERVICE":
                    // Each request reads its data under its own extra key. The sender must use the
                    // same keys, and the value must be the type cast here.
                    receiverService.checkOnService(appContext, (PushServiceInfo) extras.get("upns_checkon_info"));
                    break;
                case ".REG_PUSHSERVICE":
                    receiverService.registService(appContext, (PushServiceInfo) extras.get("regist_push_info"));
                    break;
                case ".UNREG_PUSHSERVICE":
                case ".UNREG_PUSHSERVICE_FOR_CHANGE":
                    // Only UPNS sends this request (GCM unregisters through unRegistService
                    // directly), so the UPNS registration stored on this device is removed, under
                    // the stored API_TYPE (UPNS or UPNC), or UPNS before one is stored.
                    receiverService.unRegistService(appContext, PushUtils.getStringFromStorage("API_TYPE", appContext, apiType),
                            PushUtils.getStringFromStorage("UPNS_PSID", appContext));
                    break;
                case ".REG_USER":
                    receiverService.registPushUser(appContext, (PushServiceInfo) extras.get("regist_push_info"));
                    break;
                case ".UNREG_USER":
                    receiverService.unregistPushUser(appContext, (PushServiceInfo) extras.get("regist_push_info"));
                    break;
                case ".REG_SERVICE_AND_USER":
                // The _FOR_CHANGE variant is handled the same as the plain one.
                case ".REG_SERVICE_AND_USER_FOR_CHANGE":
                    receiverService.registServiceAndUser(appContext, (PushServiceInfo) extras.get("regist_push_info"));
                    break;
                case ".SEND_MESSAGE":
                    receiverService.sendMessage(appContext, (SendMessageInfo) extras.get("send_msg_info"));
                    break;
                case ".RECEIVE_CONFIRM":
                    receiverService.sendSentAck(appContext, (ReadMessageInfo) extras.get("receive_msg_info"));
                    break;
                case ".READ_CONFIRM":
                    receiverService.sendReadAck(appContext, (ReadMessageInfo) extras.get("read_msg_info"));
                    break;
                case ".REG_GROUP":
                    // Group requests use a plain String extra, not a Serializable object.
                    receiverService.regGroup(appContext, intent.getStringExtra("group_info"));
                    break;
                case ".UNREG_GROUP":
                    receiverService.unregGroup(appContext, intent.getStringExtra("group_info"));
                    break;
                case ".INITBADGENO":
                    // The badge data arrives as JSON text; invalid text throws JSONException,
                    // which the catch below logs.
                    receiverService.initBadgeNo(appContext, new JSONObject(intent.getStringExtra("badge_info")));
                    break;
                case ".APPALIVE":
                    receiverService.reqAppAvlie(appContext, new JSONObject(intent.getStringExtra("app_alive_info")));
                    break;
                default:
                    // Logs the original BUNDLE, so the PNS part is still visible.
                    PushLog.e(TAG, "unknown request : " + intent.getStringExtra("BUNDLE"));
                    break;
            }
        } catch (JSONException e) {
            // Only the two JSON cases throw this; nothing is broadcast for them, and the log shows
            // the stripped request.
            PushLog.e(TAG, "[" + request + "] " + e.getMessage());
        }
    }
}
