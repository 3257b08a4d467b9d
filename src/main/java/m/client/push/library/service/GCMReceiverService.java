/*
 * Front end for push-server requests. Each public method passes its argument to the inherited
 * pushServiceTask, paired with one request constant. The argument can be a PushServiceInfo,
 * ReadMessageInfo, SendMessageInfo, group-sequence String or JSONObject, or null. No method
 * returns data. The answer arrives as a Map<String, String> in taskCompleted, which each concrete
 * subclass must supply. UPNSJobService creates anonymous subclasses this way to fetch the server
 * config after a connect and to fetch reconnect info before connecting again.
 */
package m.client.push.library.service;

import android.content.Context;

import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;

/**
 * Runs each push request as its ReceiverService task; subclasses receive the result in
 * taskCompleted.
 */
public abstract class GCMReceiverService extends ReceiverService {

    /**
     * The caller's deviceInfo is passed through unchanged. This method and the other
     * PushServiceInfo methods leave filling in its fields to the caller.
     */
    @Override
    public void checkOnService(Context context, PushServiceInfo deviceInfo) {
        pushServiceTask(context, deviceInfo, IS_REGISTERED_SERVICE);
    }

    @Override
    public void registService(Context context, PushServiceInfo deviceInfo) {
        pushServiceTask(context, deviceInfo, REGISTER_PUSHSERVICE);
    }

    @Override
    public void registPushUser(Context context, PushServiceInfo deviceInfo) {
        pushServiceTask(context, deviceInfo, REGISTER_USER);
    }

    /**
     * Unregisters the GCM service stored on this device.
     */
    @Override
    public void unRegistService(Context context) {
        // Reads GCM_PSID from plain storage. When none is stored, getStringFromStorage returns "",
        // so the request goes out with an empty psid.
        unRegistService(context, "GCM", PushUtils.getStringFromStorage("GCM_PSID", context));
    }

    /**
     * Unregisters the service of that PNS, with the psid and user stored on this device.
     */
    void unRegistService(Context context, String pnsid, String psid) {
        // Unlike the other methods, this builds its own request entirely from stored and device
        // values, so it needs no caller state.
        PushServiceInfo deviceInfo = new PushServiceInfo();
        deviceInfo.setPsid(psid);
        deviceInfo.setPnsid(pnsid);
        // Falls back to "GUEST" when no CUID is stored.
        deviceInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
        deviceInfo.setAppId(PushUtils.getAppId(context));
        deviceInfo.setDeviceId(PushUtils.getDeviceId(context));
        // This is "" unless KEY_USE_PHONE_NUMBER is on and the number can be read.
        deviceInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
        // Set to "" when no receiver server URL is stored.
        deviceInfo.setReceivertServerUrl(PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context));

        pushServiceTask(context, deviceInfo, UNREG_PUSHSERVICE);
    }

    @Override
    public void unregistPushUser(Context context, PushServiceInfo deviceInfo) {
        pushServiceTask(context, deviceInfo, UNREGISTER_USER);
    }

    @Override
    public void sendSentAck(final Context context, ReadMessageInfo messageInfo) {
        pushServiceTask(context, messageInfo, SENT_MSG_ACK);
    }

    @Override
    public void sendReadAck(final Context context, ReadMessageInfo messageInfo) {
        pushServiceTask(context, messageInfo, READ_MSG_ACK);
    }

    @Override
    public void sendMessage(Context context, SendMessageInfo messageInfo) {
        pushServiceTask(context, messageInfo, SEND_MESSAGE);
    }

    @Override
    public void getServerConfig(Context context) {
        // The payload is null because this request takes nothing from the caller. UPNSJobService
        // calls it after each successful connect and ignores the answer.
        pushServiceTask(context, null, GET_SERVER_CONFIG);
    }

    @Override
    public void updatePushServiceDate(final Context context, PushServiceInfo messageInfo) {
        pushServiceTask(context, messageInfo, UPDATE_PUSHSERVICE);
    }

    @Override
    public void regGroup(Context context, String groupSeq) {
        // The group sequence is passed as the raw String payload, with no parsing or checks here.
        pushServiceTask(context, groupSeq, REG_GROUP);
    }

    @Override
    public void unregGroup(Context context, String groupSeq) {
        pushServiceTask(context, groupSeq, UNREG_GROUP);
    }

    @Override
    public void registServiceAndUser(final Context context, PushServiceInfo data) {
        pushServiceTask(context, data, REGISTER_SERVICE_AND_USER);
    }

    @Override
    public void initBadgeNo(final Context context, JSONObject bodyObj) {
        pushServiceTask(context, bodyObj, INITBADGENO);
    }

    @Override
    public void reqAppAvlie(Context context, JSONObject bodyObj) {
        pushServiceTask(context, bodyObj, REQ_APPALIVE);
    }

    @Override
    public void getReconnectInfo(Context context) {
        // The payload is null here too. UPNSJobService.reallocate calls this and reconnects in
        // taskCompleted, whatever the returned map holds.
        pushServiceTask(context, null, GET_RECONNECT_INFO);
    }
}
