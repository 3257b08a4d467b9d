/*
 * Runs the push library's receiver-server requests in the background and hands each outcome to a
 * subclass through taskCompleted. pushServiceTask wraps one request in an AsyncTask, and its task
 * number picks a private helper. The helper usually gets an auth key (cached, or from
 * asking_authorization.ctl), posts form fields, turns the JSON reply into a string map with
 * checkHeader, and updates PushUtils storage such as psids, CUID and the UPNS address. A 400 or
 * 40100 result clears the cached keys and relaunches the task once, and the relaunched task
 * reports instead. mAuthKey is shared per instance; retrycount, mPushRegTask and the executor are
 * static.
 */
package m.client.push.library.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import m.client.push.library.PushManager;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.network.PushNetworkManager;
import m.client.push.library.utils.DateUtils;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <PRE>
 * 1. 개요
 *    - 푸쉬를 사용하기 위한 기능을 가지고 있는 클레스(추상클레스)
 * </PRE>
 **/
public abstract class ReceiverService {

    // logcat setting
    private static final String TAG = ReceiverService.class.getSimpleName();
    /**
     * Points at the task started for REGISTER_SERVICE_AND_USER while that task is pending.
     * pushServiceTask sets it before execution. It is reset to null after taskCompleted returns,
     * or by onPostExecute when that task handed its work to a retry. Being public and static, it
     * can be read outside any one instance.
     */
    public static AsyncTask<Void, Void, Void> mPushRegTask = null;

    /**
     * Static counter that limits the auth-key retry to one per failure chain. A task that ends
     * with 400 or 40100 while the counter is 0 relaunches itself and raises it to 1. The next task
     * to finish sees 1 and resets it to 0 instead of retrying, whatever its own result. Tasks of
     * every instance share it.
     */
    static int retrycount = 0;

    /**
     * The task most recently created by this instance. Each pushServiceTask call overwrites it, so
     * when calls overlap it refers to the latest one; onPostExecute therefore compares it with its
     * own task before clearing it.
     */
    private AsyncTask<Void, Void, Void> mPushServiceTask;
    /**
     * Attempt count for regPushService's loop. It is also the fallback for regServiceAndUser when
     * PushConstants.MAX_ATTEMPTS is neither "auto" nor a number. With 2 there is at most one
     * backoff sleep between the two posts.
     */
    private final int DEFAULT_MAX_ATTEMPTS = 2;
    // Helper constants to use in the random exponential backoff algorithm.
    private final int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * Ceiling for regServiceAndUser's doubling backoff. regPushService does not apply it, but with
     * two attempts its single sleep stays below 3000 ms anyway.
     */
    private final int MAX_BACKOFF_MILLI_SECONDS = 120000;
    /**
     * Adds 0 to 999 ms of jitter to the 2000 ms base backoff, so the first sleep lies between 2000
     * and 2999 ms.
     */
    private final Random random = new Random();
    /**
     * Executor used by pushServiceTask on API 11 and later; the static block below creates it once
     * per class load.
     */
    static Executor THREAD_POOL_EXECUTOR;
    /**
     * Last auth key stored by the helpers that request one; the two ack helpers do not. It starts
     * as "", and no code here clears it. A failed key request leaves the previous value in place,
     * and getAuthKey() and setAuthKey expose it.
     */
    private String mAuthKey = "";
    static {
        // Five core threads, a 50-thread maximum, a 60-second idle timeout and an unbounded
        // LinkedBlockingQueue. ThreadPoolExecutor starts threads beyond the core size only when
        // the queue is full. With an unbounded queue that does not happen in practice, so at most
        // five tasks run at once and the rest wait in submission order.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                5, 50, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // Core threads also end after 60 idle seconds, so the pool can shrink to zero threads
        // between bursts of push work.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }

    // REGISTER TASK NO
    public final int IS_REGISTERED_SERVICE = 0;
    /**
     * Task numbers from IS_REGISTERED_SERVICE (0) to GET_RECONNECT_INFO (16) select the branch in
     * pushServiceTask. They are final int fields with literal initializers, so they count as
     * constants and can serve as case labels; two equal values would fail to compile as duplicate
     * labels.
     */
    public final int REGISTER_PUSHSERVICE = 1;
    public final int UPDATE_PUSHSERVICE = 2;
    public final int UNREG_PUSHSERVICE = 3;
    public final int REGISTER_USER = 4;
    public final int UNREGISTER_USER = 5;
    public final int SENT_MSG_ACK = 6;
    public final int READ_MSG_ACK = 7;
    public final int SEND_MESSAGE = 8;
    public final int GET_SERVER_CONFIG = 9;
    public final int REG_GROUP = 10;
    public final int UNREG_GROUP = 11;
    public final int REGISTERED_PUSHSERVICE = 12;
    /**
     * The one task number whose task is also tracked in the static mPushRegTask.
     */
    public final int REGISTER_SERVICE_AND_USER = 13;
    public final int INITBADGENO = 14;
    public final int REQ_APPALIVE = 15;
    public final int GET_RECONNECT_INFO = 16;

    /**
     * <PRE>
     * 1. 개요
     *    - 푸쉬 서비스 작업 실행
     * 2. 처리내용
     *    - taskNo 에 해당하는 작업을 백그라운드에서 수행
     * </PRE>
     *
     * @param context
     * @param data    data
     * @param taskNo  task number
     */
    protected void pushServiceTask(final Context context, final Object data,
                                   final int taskNo) {
        // Builds a new AsyncTask for each call. doInBackground runs the helper chosen by taskNo.
        // onPostExecute then either hands the result to taskCompleted or, when a retry was
        // scheduled, stays silent. An exception while creating or starting the task only goes to
        // Logger.getTraceLog, and taskCompleted is not called for that request.
        try {
            mPushServiceTask = new AsyncTask<Void, Void, Void>() {
                // Default code when the helper returns null or throws before producing a map: the
                // retry check then sees "200" and does not retry.
                String resultCode = "200";
                String resultMsg = "";
                // Set when this task scheduled the auth-key retry.
                boolean retried = false;

                // result set
                Map<String, String> resultMap = null;

                @Override
                protected Void doInBackground(Void... params) {
                    // put your code on service
                    try {
                        // Runs on an executor thread. Each case leaves the helper's map in
                        // resultMap. An exception escaping a helper is logged below and leaves
                        // resultMap as it was. One example is a ClassCastException when data is
                        // not the type the helper expects (PushServiceInfo, ReadMessageInfo,
                        // SendMessageInfo, a String or a JSONObject).
                        switch (taskNo) {
                            // 현재 푸쉬 서버 등록이 되어있는 지를 채크한다.
                            case IS_REGISTERED_SERVICE:
                                // On a successful check the map carries "200", because checkHeader
                                // rewrites "0000". ISREGISTER is looked at only when the code is
                                // "200" or "0000".
                                resultMap = checkOnPushService(context, data);

                                if (resultMap.get("RESULT_CODE").equals("200")
                                        || resultMap.get("RESULT_CODE")
                                        .equals("0000")) {

                                    // 등록되어 있지 않다면 등록처리
                                    if (resultMap.get("ISREGISTER").equals(
                                            "N")) {
                                        // Not registered on the server. The cuid on the passed
                                        // PushServiceInfo is blanked, which changes the caller's
                                        // object. regPushService then sends an empty cuid as
                                        // GUEST, so the device is registered anew as a guest. The
                                        // registration map replaces the check result.
                                        Logger.e(
                                                "is register : N ==> re register push service");
                                        PushServiceInfo mData = (PushServiceInfo) data;
                                        mData.setCuid("");
                                        resultMap = regPushService(context,
                                                mData);
                                    }else if (resultMap.get("ISREGISTER").equals("C")) {
                                        // "C" keeps the service but asks for user re-registration.
                                        // The code is forced to "500" so taskCompleted sees a
                                        // failure; 500 does not trigger the auth-key retry.
                                        Logger.w("사용자 재등록 필요 ");
                                        resultMap.put("RESULT_CODE","500");
                                    }
                                }
                                break;

                            // 등록되어 있지 않다면 등록처리
                            case REGISTER_PUSHSERVICE:
                                Logger.i("REGISTER_PUSHSERVICE");
                                resultMap = regPushService(context, data);
                                break;

                            // 등록되어 있다면 업데이트 처리(device id mapping or token update)
                            case UPDATE_PUSHSERVICE:
                                // The psid is read and written back unchanged, so this case
                                // registers with the data as passed, the same call
                                // REGISTER_PUSHSERVICE makes.
                                PushServiceInfo mData = (PushServiceInfo) data;
                                String psid = mData.getPsid();
                                mData.setPsid(psid);
                                resultMap = regPushService(context, mData);
                                break;

                            case UNREG_PUSHSERVICE:
                                resultMap = unregPushService(context, data);
                                break;

                            case REGISTER_USER:
                                resultMap = regPushUser(context, data);
                                break;

                            case UNREGISTER_USER:
                                resultMap = unregPushUser(context, data);
                                break;

                            case SENT_MSG_ACK:
                                resultMap = sentMsgAck(context, data);
                                break;

                            case READ_MSG_ACK:
                                resultMap = readMsgAck(context, data);
                                break;

                            case SEND_MESSAGE:
                                resultMap = sendMsg(context, data);
                                break;

                            // getConfigFromServer returns null when the service is not registered.
                            // resultMap then stays null, and taskCompleted receives an empty map.
                            case GET_SERVER_CONFIG:
                                resultMap = getConfigFromServer(context);
                                break;

                            // For the two group tasks, data is the group sequence as a String.
                            case REG_GROUP:
                                resultMap = regGroup(context, data);
                                break;

                            case UNREG_GROUP:
                                resultMap = unregGroup(context, data);
                                break;

                            case REGISTERED_PUSHSERVICE:
                                // No network call: this case just reports success. resultMap is
                                // null here because each new task object starts with its own null
                                // map.
                                if (resultMap == null)
                                    resultMap = new HashMap<>();

                                resultMap.put("RESULT_CODE", "200");
                                resultMap.put("RESULT_MSG", "SUCCESS");
                                break;

                            case REGISTER_SERVICE_AND_USER:
                                resultMap = regServiceAndUser(context, data);
                                break;

                            // For INITBADGENO and REQ_APPALIVE, data is a JSONObject carrying
                            // PNSID, plus BADGENO for the badge reset.
                            case INITBADGENO:
                                resultMap = initBadgeNo(context, data);
                                break;

                            case REQ_APPALIVE:
                                resultMap = reqAppAlive(context, data);
                                break;

                            // Asks the server for a new UPNS address; data is not used.
                            case GET_RECONNECT_INFO:
                                resultMap = reAllocateUpns(context);
                                break;

                            default:
                                // An unknown task number is logged, and taskCompleted later
                                // receives an empty map.
                                Logger.e(":::::::::::::" + taskNo);
                                break;
                        }

                    } catch (Exception ex) {
                        // Reached when a helper throws past its own handlers, for example on a
                        // failed cast of data. When PushUtils.mIsSendLog is set, the stack trace
                        // is also sent through LogNetworkManager.
                        Logger.e("error : network fail");
                        if (PushUtils.mIsSendLog) {
                            LogNetworkManager.getInstance(context).sendErrorLog(Logger.getTraceLog(ex));
                        }
                    }

                    // Copies code and message out of the helper's map. A map without RESULT_CODE
                    // makes resultCode null, and the null check below treats that as no retry.
                    if (resultMap != null) {
                        resultCode = resultMap.get("RESULT_CODE");
                        resultMsg = resultMap.get("RESULT_MSG");
                    }

                    // Auth-key recovery. It applies when no retry is in progress and the code is
                    // "400" (which helpers set when getting a key fails) or "40100" from the
                    // server. The cached key is cleared, and the same task number is launched
                    // again with the same data. Example: registration ends with 400 while
                    // retrycount is 0. The keys are cleared, a second task starts, retrycount
                    // becomes 1, and this task reports nothing. The second task finds 1, resets it
                    // to 0 and reports its own result.
                    if(retrycount < 1) {
                        if (resultCode != null) {
                            if (resultCode.equals("400") || resultCode.equals("40100")) {
                                try {
                                    // The key slot to clear follows the PushServiceInfo's pnsid:
                                    // GCM_AUTHKEY for "GCM", UPNS_AUTHKEY for any other value, and
                                    // both when pnsid is null.
                                    PushServiceInfo mData = (PushServiceInfo) data;
                                    if (mData.getPnsid() != null) {
                                        if (mData.getPnsid().equals("GCM")) {
                                            PushUtils.setVariable(context, "GCM_AUTHKEY", "");
                                        } else {
                                            PushUtils.setVariable(context, "UPNS_AUTHKEY", "");
                                        }
                                    } else {
                                        PushUtils.setVariable(context, "GCM_AUTHKEY", "");
                                        PushUtils.setVariable(context, "UPNS_AUTHKEY", "");
                                    }
                                    // The relaunch goes through pushServiceTask, so it replaces
                                    // mPushServiceTask and, for REGISTER_SERVICE_AND_USER,
                                    // mPushRegTask. onPostExecute relies on that when it decides
                                    // what to clear.
                                    pushServiceTask(context, data, taskNo);
                                    retrycount++;
                                    retried = true;
                                } catch (Exception e) {
                                    // Here data was not a PushServiceInfo (an ack, message, group
                                    // or badge task), so the cast failed. Both cached keys are
                                    // cleared and the task is relaunched the same way.
                                    PushUtils.setVariable(context, "GCM_AUTHKEY", "");
                                    PushUtils.setVariable(context, "UPNS_AUTHKEY", "");
                                    pushServiceTask(context, data, taskNo);
                                    retrycount++;
                                    retried = true;
                                }
                            }
                        }
                    }else{
                        // retrycount was already 1, so this is the relaunched task or another task
                        // finishing meanwhile. The counter is reset so a later failure can retry
                        // again.
                        retrycount = 0;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (retried)  {
                        // A 400 or 40100 result that scheduled the retry is not delivered to
                        // `taskCompleted`. The listener hears from the retried task, which the
                        // task references now point to.
                        if (mPushServiceTask == this) {
                            mPushServiceTask = null;
                        }
                        if(taskNo == REGISTER_SERVICE_AND_USER && mPushRegTask == this){
                            mPushRegTask = null;
                        }
                        return;
                    }else{
                        // A null map (helper returned null, threw, or the task number was unknown)
                        // becomes an empty one, so taskCompleted does not receive null.
                        if (resultMap == null) {
                            resultMap = new HashMap<>();
                        }

                        // The listener gets a copy of the map and is called on a new plain thread,
                        // not on the main thread, so implementations must not touch views
                        // directly. The task references are cleared after taskCompleted returns.
                        final Map<String, String> map = new HashMap<>();
                        map.putAll(resultMap);
                        new Thread(){
                            @Override
                            public void run() {
                                taskCompleted(map);
                                mPushServiceTask = null;
                                if(taskNo == REGISTER_SERVICE_AND_USER){
                                    mPushRegTask = null;
                                }
                            }
                        }.start();
                    }
                }

            };

            // Registered before execution starts, so mPushRegTask is set while the task is queued
            // as well as while it runs.
            if(taskNo == REGISTER_SERVICE_AND_USER){
                mPushRegTask = mPushServiceTask;
            }

            // executeOnExecutor exists from API 11. Older devices fall back to execute(), which
            // uses the platform's default scheduling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mPushServiceTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
            }else{
                mPushServiceTask.execute();
            }
        } catch (Exception e) {
            Logger.getTraceLog(e);
        }
    }

    /* dispatch result */
    abstract public void taskCompleted(Map<String, String> map);

    ////////////////////////////////////////////////////////////////////////////////
    // PUSH SERVICE FUNCTION
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * get push auth key
     */
    private String getAuthKey(Context mContext, String cuid, String psid,
                              String receivertServerUrl, String pnsid) throws Exception {

        // make url
        String mUrlStr = receivertServerUrl + "asking_authorization.ctl";
        // Returns the key cached in the pnsid's slot, or fetches one from asking_authorization.ctl
        // when the slot is empty. The endpoint name is appended directly to receivertServerUrl, so
        // the base must already end with "/".
        String cuidStr = "";

        // make cuid information
        if (TextUtils.isEmpty(psid)) {
            // Without a psid the request identifies itself as "TMP0GUEST", whatever cuid was
            // passed in.
            cuidStr = "TMP0" + "GUEST";
        } else {
            // check indentificator information
            cuid = (cuid == null || cuid.trim().equals("")) ? "GUEST" : cuid;
            // With a psid, a null or blank cuid has already become "GUEST" above, so this check
            // keeps the cuid as it now stands.
            cuidStr = !TextUtils.isEmpty(cuid) ? cuid : "GUEST";
        }

        // make http body
        Map<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("CUID", cuidStr);
        mRequestParams.put("PSID", psid);
        mRequestParams.put("APP_ID", PushUtils.getAppId(mContext));

        String keyType = "";
        // GCM keys and keys for every other pnsid live in separate slots, GCM_AUTHKEY and
        // UPNS_AUTHKEY, so one kind is not used for the other.
        if (pnsid.equals("GCM")) {
            keyType = "GCM_AUTHKEY";
        } else {
            keyType = "UPNS_AUTHKEY";
        }

        // A stored value of null or "" means a fetch is needed.
        String authKey = PushUtils.getVariable(mContext, keyType, "");

        try {
            if (authKey == null || authKey.equals("")) {


                // sent auth key post
                PushNetworkManager mNetworkManager = new PushNetworkManager();
                // Requests in this class, apart from sentMsgAck's, take their timeout from stored
                // KEY_RECEIVER_SERVER_TIMEOUT, defaulting to 10000.
                mNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",mContext,10000));
                String bodyData = mNetworkManager.post(mUrlStr,
                        mRequestParams, mContext);

                // The reply is read as {HEADER:{RESULT_CODE, RESULT_BODY}, BODY:[{AUTHKEY}]}. The
                // first BODY element is taken before the code is checked, so an error reply with
                // an empty or missing BODY array ends in an exception here rather than with
                // RESULT_BODY.
                JsonObject mBodyObj = new JsonParser().parse(bodyData)
                        .getAsJsonObject();
                JsonObject mHeaderObj = mBodyObj.getAsJsonObject("HEADER");
                JsonArray mBodyArry = mBodyObj.getAsJsonArray("BODY");
                JsonObject mFirstObj = mBodyArry.get(0).getAsJsonObject();

                // check resultcode
                if (!mHeaderObj.get("RESULT_CODE")
                        .getAsString().equals("0000")) {
                    // Any code other than "0000" empties the slot and fails with RESULT_BODY as
                    // the message. Gson's toString keeps the JSON form, so a string body arrives
                    // in quotes.
                    PushUtils
                            .setVariable(mContext, keyType, "");
                    throw new Exception(mHeaderObj
                            .get("RESULT_BODY").toString());
                }
                // The key is cached as received and returned trimmed. Later calls for this pnsid
                // skip the network until the slot is emptied: regPushService empties it at its
                // end, and pushServiceTask on 400 or 40100.
                PushUtils.setVariable(mContext, keyType,
                        mFirstObj.get("AUTHKEY").getAsString());
                return mFirstObj.get("AUTHKEY").getAsString().trim();
            } else {
                return authKey;
            }
        } catch (Exception e) {
            // Every failure, including parse errors and the explicit throw above, empties the
            // slot. It is rethrown as a plain Exception carrying only the message, without the
            // original as its cause.
            PushUtils.setVariable(mContext, keyType, "");
            throw new Exception(e.getMessage());
        }

    }

    /**
     * get push auth key
     */
    private String getAuthKeyForUser(Context mContext, String cuid, String psid,
                               String receivertServerUrl, String pnsid) throws Exception {

        // make url
        String mUrlStr = receivertServerUrl + "asking_authorization.ctl";
        // Same exchange and the same GCM_AUTHKEY and UPNS_AUTHKEY slots as getAuthKey. The one
        // difference is the identifier sent when psid is empty.
        String cuidStr = "";

        // make cuid information
        if (TextUtils.isEmpty(psid)) {
            // Without a psid the given cuid is appended to "TMP0", e.g. cuid "user1" gives
            // "TMP0user1", instead of getAuthKey's fixed "TMP0GUEST".
            cuidStr = "TMP0" + cuid;
        } else {
            // check indentificator information
            cuid = (cuid == null || cuid.trim().equals("")) ? "GUEST" : cuid;
            cuidStr = !TextUtils.isEmpty(cuid) ? cuid : "GUEST";
        }

        // make http body
        Map<String, String> mRequestParams = new HashMap<String, String>();
        mRequestParams.put("CUID", cuidStr);
        mRequestParams.put("PSID", psid);
        mRequestParams.put("APP_ID", PushUtils.getAppId(mContext));

        String keyType = "";
        if (pnsid.equals("GCM")) {
            keyType = "GCM_AUTHKEY";
        } else {
            keyType = "UPNS_AUTHKEY";
        }

        String authKey = PushUtils.getVariable(mContext, keyType, "");

        try {
            if (authKey == null || authKey.equals("")) {
                // sent auth key post
                PushNetworkManager mNetworkManager = new PushNetworkManager();
                mNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",mContext,10000));
                String bodyData = mNetworkManager.post(mUrlStr,
                        mRequestParams, mContext);

                JsonObject mBodyObj = new JsonParser().parse(bodyData)
                        .getAsJsonObject();
                JsonObject mHeaderObj = mBodyObj.getAsJsonObject("HEADER");
                JsonArray mBodyArry = mBodyObj.getAsJsonArray("BODY");
                JsonObject mFirstObj = mBodyArry.get(0).getAsJsonObject();

                // check resultcode
                if (!mHeaderObj.get("RESULT_CODE")
                        .getAsString().equals("0000")) {
                    PushUtils
                            .setVariable(mContext, keyType, "");
                    throw new Exception(mHeaderObj
                            .get("RESULT_BODY").toString());
                }
                PushUtils.setVariable(mContext, keyType,
                        mFirstObj.get("AUTHKEY").getAsString());
                return mFirstObj.get("AUTHKEY").getAsString().trim();
            } else {
                return authKey;
            }
        } catch (Exception e) {
            PushUtils.setVariable(mContext, keyType, "");
            throw new Exception(e.getMessage());
        }

    }


    /**
     * Method check if device token exist
     *
     * @param context        ,data
     * @return map
     */
    private Map<String, String> checkOnPushService(Context context, Object data) {

        // Asks rcv_get_service.ctl whether the device is registered and brings local psid storage
        // in line with the answer. The map starts as success with ISREGISTER "Y", and later steps
        // overwrite it. The server URL comes from data, not from stored RECEIVER_SERVER_URL as in
        // regPushService.
        PushServiceInfo mData = (PushServiceInfo) data;

        // building rest api url
        String mUrlStr;
        mUrlStr = mData.getReceivertServerUrl() + "rcv_get_service.ctl";
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");
        resultMap.put("ISREGISTER", "Y");

        // make auth key
        try {
            mAuthKey = getAuthKey(context, mData.getCuid(), mData.getPsid(),
                    mData.getReceivertServerUrl(), mData.getPnsid());
        } catch (Exception e) {
            // A key failure returns "400"; pushServiceTask then clears the cache and runs the
            // check once more.
            resultMap.put("RESULT_CODE", "400");
            resultMap.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
            return resultMap;
        }

        // make http body
        Map<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("AUTHKEY", mAuthKey);
        mRequestParams.put("PSID", mData.getPsid());
        mRequestParams.put("APP_ID", mData.getAppId());
        mRequestParams.put("CUID", mData.getCuid());
        mRequestParams.put("DEVICE_ID", mData.getDeviceId());
        mRequestParams.put("DEVICE_TYPE", mData.getDeviceType());
        mRequestParams.put("PNSID", mData.getPnsid());
        mRequestParams.put("PHONENUM", mData.getPhoneNum());
        try {
            // The device fields share one try. If reading the application version throws, all
            // three get "UNKNOWN", and APNS_MODE, which is set after it, is left out.
            mRequestParams.put("DEVICE_MD", Build.MODEL);
            mRequestParams.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
            mRequestParams.put("APP_VER", PushUtils.getApplictionVersion(context));
            mRequestParams.put("APNS_MODE", "UNKNOWN");
        } catch (Exception e) {
            mRequestParams.put("DEVICE_MD", "UNKNOWN");
            mRequestParams.put("OS_VER", "UNKNOWN");
            mRequestParams.put("APP_VER", "UNKNOWN");
        }

        // do send
        try {
            PushNetworkManager mNetworkManager = new PushNetworkManager();
            mNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String bodyData = mNetworkManager.post(mUrlStr, mRequestParams,
                    context);

            // checkHeader sets RESULT_CODE, turning "0000" into "200". BODY here is an array,
            // which its optJSONObject does not accept, so no BODY entry is added.
            checkHeader(bodyData, resultMap);

            JsonObject mBodyObj = new JsonParser().parse(bodyData)
                    .getAsJsonObject();
            JsonObject headerObj = mBodyObj.getAsJsonObject("HEADER");
            JsonArray bodyArry = mBodyObj.getAsJsonArray("BODY");
            DateUtils mDateUtils = new DateUtils();

            // Gson parses the same reply again to read the header code and the first BODY element.
            if (headerObj.get("RESULT_CODE").getAsString()
                    .trim().equals("0000")) {
                JsonObject mJsonObject = bodyArry.get(0).getAsJsonObject();
                // registerd
                if (mJsonObject.get("ISREGISTERED").getAsString().equals("Y")) {

                    String tmpPsid = mData.getPsid();

                    if (TextUtils.isEmpty(tmpPsid)) {
                        tmpPsid = PushUtils.getStringFromStorage("UPNS_PSID", context);
                        if (mData.getPnsid().equals("GCM")) {
                            tmpPsid = PushUtils.getStringFromStorage("GCM_PSID", context);
                        }
                    }


                    // register GCM
                    if (mData.getPnsid().equals("GCM")) {
                        PushUtils.setStringToStorage(
                                "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                context);
                        PushUtils.setStringToStorage("GCM_PSID",
                                tmpPsid, context);
                    }
                    // register UPNS
                    else {
                        PushUtils.setStringToStorage(
                                "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                context);
                        PushUtils.setStringToStorage("UPNS_PSID",
                                tmpPsid, context);
                    }
                } else if (mJsonObject.get("ISREGISTERED").getAsString().equals("C")) {
                    //service id는 유효하나 사용자 재등록이 필요한 경우

                    //서비스 등록 처리 후 사용자 재등록 필요 리턴
                    String tmpPsid = mData.getPsid();

                    // Same storage update as for "Y". The difference is ISREGISTER "C" in the
                    // result, which pushServiceTask turns into code 500.
                    if (TextUtils.isEmpty(tmpPsid)) {
                        tmpPsid = PushUtils.getStringFromStorage("UPNS_PSID", context);
                        if (mData.getPnsid().equals("GCM")) {
                            tmpPsid = PushUtils.getStringFromStorage("GCM_PSID", context);
                        }
                    }

                    // register GCM
                    if (mData.getPnsid().equals("GCM")) {
                        PushUtils.setStringToStorage(
                                "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                context);
                        PushUtils.setStringToStorage("GCM_PSID",
                                tmpPsid, context);
                    }
                    // register UPNS
                    else {
                        PushUtils.setStringToStorage(
                                "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                context);
                        PushUtils.setStringToStorage("UPNS_PSID",
                                tmpPsid, context);
                    }

                    resultMap.put("ISREGISTER", "C");


                } else {
                    // clear
                    // gcm clear
                    if (mData.getPnsid().equals("GCM")) {
                        // Neither "Y" nor "C". Key "0" is set to "0" and the pnsid's psid slot is
                        // emptied, so later psid fallbacks find nothing. ISREGISTER "N" makes
                        // pushServiceTask register again.
                        PushUtils.setStringToStorage(
                                "0", "0",
                                context);
                        PushUtils.setStringToStorage("GCM_PSID",
                                "", context);
                    }
                    // UPNS clear
                    else {
                        PushUtils.setStringToStorage(
                                "0", "0",
                                context);
                        PushUtils.setStringToStorage("UPNS_PSID",
                                "", context);
                    }

                    resultMap.put("ISREGISTER", "N");
                }
            } else {
                // The server rejected the check. Psid storage is left as is, and the raw code and
                // JSON-form RESULT_BODY are returned.
                resultMap.put("RESULT_CODE", headerObj.get("RESULT_CODE")
                        .getAsString());
                resultMap.put("RESULT_MSG", headerObj.get("RESULT_BODY")
                        .toString());
            }
        } catch (IOException e) {
            // An IOException from the post maps to "300". Any other exception, such as a missing
            // field in the reply, maps to "600". Most helpers below repeat this split.
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
        }

        return resultMap;
    }

    /**
     * Method regard to Push Serivce
     *
     * @param context        ,data
     * @return map
     */
    private Map<String, String> regPushService(Context context, Object data) {

        // Registers the device's push service on rcv_register_service.ctl, retrying when an
        // attempt throws. It then stores the returned psid and, for UPNS, the server address, and
        // starts or reconnects the UPNS connection.
        PushServiceInfo mData = (PushServiceInfo) data;
        Map<String, String> resultMap = new HashMap<>();

        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        // exception case
        if (TextUtils.isEmpty(mData.getPsid())) {
            // A GCM registration needs its token in psid; without one it returns 600 before any
            // network call. Other pnsids may go on without a psid and have one stored from the
            // reply.
            if (mData.getPnsid().equals("GCM")) {
                resultMap.put("RESULT_CODE", "600");
                resultMap.put("RESULT_MSG", "\"token is empty\"");
                return resultMap;
            }
        }

        // device token
        PushLog.i(TAG, "registering device (regId = " + mData.getPsid() + ")");

        // make url
        String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context,
                mData.getReceivertServerUrl());
        // The stored RECEIVER_SERVER_URL takes precedence, and data's URL is the fallback. The
        // cuid becomes GUEST when it is empty, and also whenever psid is empty, so a registration
        // without a psid is sent as GUEST.
        String urlStr = resultUrlStr + "rcv_register_service.ctl";
        String mCuid = mData.getCuid();
        if (TextUtils.isEmpty(mCuid)) {
            mCuid = "GUEST";
        } else {
            if (TextUtils.isEmpty(mData.getPsid())) {
                mCuid = "GUEST";
            }
        }

        // make auth key
        try {
            // The key request uses the same cuid and base URL as the registration. A failure
            // returns 400, which lets pushServiceTask retry with a fresh key.
            mAuthKey = getAuthKey(context, mCuid, mData.getPsid(),
                    resultUrlStr, mData.getPnsid());
        } catch (Exception e) {
            resultMap.put("RESULT_CODE", "400");
            resultMap.put("RESULT_MSG", "인증키 오류: " + e.getMessage());
            return resultMap;
        }

        // non-GCM with a known psid: start the push service without calling the server
        if (!mData.getPnsid().equals("GCM") && mData.getPsid() != null && !mData.getPsid().equals("")) {
            // No registration post in this branch. The push service is started and the method
            // returns early, so the key-clearing step at the end is skipped and the key stays
            // cached.
            resultMap.put("RESULT_CODE", "200");
            resultMap.put("RESULT_MSG", "SUCCESS");
            resultMap.put("AUTHKEY", mAuthKey);
            PushManager.getInstance().startPushService(context);
            return resultMap;
        }

        // make http body
        final Map<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("AUTHKEY", mAuthKey);
        mRequestParams.put("APP_ID", mData.getAppId());
        mRequestParams.put("CUID", mCuid);
        mRequestParams.put("DEVICE_ID", mData.getDeviceId());
        mRequestParams.put("DEVICE_TYPE", mData.getDeviceType());
        mRequestParams.put("PNSID", mData.getPnsid());
        mRequestParams.put("PSID", mData.getPsid());
        mRequestParams.put("PHONENUM", mData.getPhoneNum());
        // CNAME and CUID go out unencoded here; regPushUser and regServiceAndUser URL-encode them.
        mRequestParams.put("CNAME", mData.getCname());
        try {
            // If the application version cannot be read, the three device fields fall back to
            // "UNKNOWN".
            mRequestParams.put("DEVICE_MD", Build.MODEL);
            mRequestParams.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
            mRequestParams.put("APP_VER", PushUtils.getApplictionVersion(context));
        } catch (Exception e) {
            mRequestParams.put("DEVICE_MD", "UNKNOWN");
            mRequestParams.put("OS_VER", "UNKNOWN");
            mRequestParams.put("APP_VER", "UNKNOWN");
        }

        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple times.
        Exception ex = null;
        // Jittered first backoff of 2000 ms plus 0 to 999 ms, e.g. 2437 ms, doubled after each
        // failed attempt. With DEFAULT_MAX_ATTEMPTS at 2 the loop posts at most twice, with one
        // sleep between.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        // Only an exception leads to another attempt. A success or a reply the server rejects ends
        // the loop through the break below.
        for (int i = 1; i <= DEFAULT_MAX_ATTEMPTS; ++i) {
            PushLog.d(TAG, "Attempt #" + i + " to register");

            try {
                // call http
                PushNetworkManager mNetworkManager = new PushNetworkManager();
                mNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
                String body = mNetworkManager.post(urlStr, mRequestParams,
                        context);
                PushLog.d(TAG, "#### 푸쉬서비스 등록 요청 응답값:" + body);

                checkHeader(body, resultMap);

                JsonObject mBodyObj = new JsonParser().parse(body)
                        .getAsJsonObject();
                JsonObject resHeader = mBodyObj.getAsJsonObject("HEADER");
                JsonArray bodyArry = mBodyObj.getAsJsonArray("BODY");

                // check
                if (resHeader.get("RESULT_CODE").getAsString().trim()
                        .equals("0000")) {
                    JsonObject mJsonObject = bodyArry.get(0).getAsJsonObject();

                    // save value for sharedpreference
                    String authKey = mJsonObject.get("AUTHKEY").getAsString();
                    String psid = mJsonObject.get("PSID").getAsString();
                    DateUtils mDateUtils = new DateUtils();

                    // register UPNS
                    if (mData.getPnsid().equals("GCM")
                            || PushUtils.isUpns(mData.getPnsid())) {
                        String preUpnsUrl = null;

                        // GCM stores the token it sent, not the PSID from the reply.
                        if (mData.getPnsid().equals("GCM")) {
                            PushUtils.setStringToStorage(
                                    "GCM_PSID", mData.getPsid(),
                                    context);
                            PushUtils.setStringToStorage(
                                    "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                    context);
                        }else{
                            // For UPNS the previous psid is read before it is overwritten with the
                            // server's psid, so the reconnect choice below can tell whether it
                            // changed.
                            String oldUpnsPsid = PushUtils.getStringFromStorage(
                                    "UPNS_PSID", context.getApplicationContext(), null);

                            PushUtils.setStringToStorage(
                                    "UPNS_PSID", psid,
                                    context.getApplicationContext());
                            PushUtils.setStringToStorage(
                                    "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                    context);

                            String ip = null;
                            String port = null;
                            String preIp = null;
                            String prePort = null;

                            // Host and port fields are optional. PRE_UPNSIP and PRE_PORT, when
                            // present, form preUpnsUrl for actionReconnect.
                            if(mJsonObject.has("UPNSIP")){
                                ip = mJsonObject.get("UPNSIP").getAsString();
                            }
                            if(mJsonObject.has("PORT")){
                                port = mJsonObject.get("PORT").getAsString();
                            }
                            if(mJsonObject.has("PRE_UPNSIP")){
                                preIp = mJsonObject.get("PRE_UPNSIP").getAsString();
                            }
                            if(mJsonObject.has("PRE_PORT")){
                                prePort = mJsonObject.get("PRE_PORT").getAsString();
                            }

                            PushLog.i("UPNS IP", "upnServerUrl tcp://"+ip+":"+port);
                            PushLog.i("UPNS IP", "preUpnServerUrl tcp://"+preIp+":"+prePort);

                            if (ip != null && port != null) {
                                ip = ip.replaceAll("tcp://", "");
                                ip = ip.replaceAll("tcp//", "");

                                // The old URL is read before the new one is saved, for the
                                // comparison below.
                                String orgUpnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
                                String upnsUrl = "tcp://"+ip+":"+port;
                                PushUtils.setStringToStorage("UPNS_SERVER_URL", upnsUrl, context);
                                preUpnsUrl = "tcp://"+preIp+":"+prePort;


                                // First match wins. No stored URL starts the service. A changed,
                                // non-empty old psid reconnects with CHANGED_PSID even if the URL
                                // changed too. A changed URL with the same psid uses
                                // CHANGED_UPNS_URL. Otherwise the cause is RECONNECT_IF_NECESSARY.
                                if (TextUtils.isEmpty(orgUpnsUrl)) {
                                    PushLog.e("UPNS IP", "#### call startPushService");
                                    PushManager.getInstance().startPushService(context);

                                } else if (!TextUtils.isEmpty(oldUpnsPsid) && !oldUpnsPsid.equals(psid)) {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                                    UPNSJobService.getInstance().actionReconnect(context, "CHANGED_PSID", preUpnsUrl);

                                } else if (!orgUpnsUrl.equals(upnsUrl)) {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                                    UPNSJobService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", preUpnsUrl);

                                } else {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                                    UPNSJobService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", preUpnsUrl);

                                }
                            }
                        }
                    }

                    // All three branches return 200 with the reply's AUTHKEY. They differ only in
                    // storing CUID, which is skipped when the push type is "ALL" and the pnsid is
                    // GCM.
                    if (PushManager.getInstance()
                            .getPushConfigInfo(context).getPropertyPushType()
                            .equals("ALL")) {
                        if (mData.getPnsid().equals(
                                "GCM")) {
                            resultMap.put("RESULT_CODE", "200");
                            resultMap.put("RESULT_MSG", "SUCCESS");
                            resultMap.put("AUTHKEY", authKey);
                        } else {
                            PushUtils.setStringToStorage("CUID",
                                    mData.getCuid(),
                                    context.getApplicationContext());
                            resultMap.put("RESULT_CODE", "200");
                            resultMap.put("RESULT_MSG", "SUCCESS");
                            resultMap.put("AUTHKEY", authKey);
                        }
                    } else {
                        PushUtils.setStringToStorage("CUID", mData.getCuid(),
                                context.getApplicationContext());
                        resultMap.put("RESULT_CODE", "200");
                        resultMap.put("RESULT_MSG", "SUCCESS");
                        resultMap.put("AUTHKEY", authKey);
                    }
                } else {
                    // Rejected by the server: the raw code and JSON-form RESULT_BODY are returned,
                    // and no further attempt follows.
                    resultMap.put("RESULT_CODE",
                            resHeader.get("RESULT_CODE").getAsString());
                    resultMap.put("RESULT_MSG",
                            resHeader.get("RESULT_BODY").toString());
                }

                break;
            } catch (Exception e) {
                // Here we are simplifying and retrying on any error.
                ex = e;
            }

            // After the last failed attempt, ex holds the latest exception, whose message goes
            // into the 600 result.
            if (i == DEFAULT_MAX_ATTEMPTS) {
                resultMap.put("RESULT_CODE", "600");
                resultMap.put("RESULT_MSG", "푸시 등록 오류가 발생: " + ex.getMessage());
                break;
            }
            try {
                // An interrupt ends the sleep early, restores the thread's interrupt flag and
                // records 600, but the loop still goes on to its next attempt.
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                resultMap.put("RESULT_CODE", "600");
                resultMap.put("RESULT_MSG", "푸시 등록 오류가 발생");
            }
            // increase backoff exponentially
            backoff *= 2;
        }

        // Every path that reaches this point empties the pnsid's cached auth key, so the next
        // helper fetches a fresh one.
        String keyType = "";
        if (mData.getPnsid().equals("GCM")) {
            keyType = "GCM_AUTHKEY";
        } else {
            keyType = "UPNS_AUTHKEY";
        }

        // clear auth key
        PushUtils.setVariable(context, keyType, "");

        return resultMap;
    }

    /**
     * Method regard to Push Serivce & push user
     *
     * @param context        ,data
     * @return map
     */
    private Map<String, String> regServiceAndUser(final Context context, Object data) {

        // Registers service and user in one call to new_rcv_register_service_and_user.ctl. The
        // attempt count comes from PushConstants.MAX_ATTEMPTS, and the exponential backoff is
        // capped. On success it updates psid and UPNS storage the way regPushService does.
        PushServiceInfo mData = (PushServiceInfo) data;
        Map<String, String> resultMap = new HashMap<>();

        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        // exception case
        if (TextUtils.isEmpty(mData.getPsid())) {
            // As in regPushService, GCM without a token returns 600 before any network call.
            if (mData.getPnsid().equals("GCM")) {
                resultMap.put("RESULT_CODE", "600");
                resultMap.put("RESULT_MSG", "\"token is empty\"");
                return resultMap;
            }
        }

        // make url
        String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context,
                mData.getReceivertServerUrl());
        // Base URL is the stored RECEIVER_SERVER_URL, with data's URL as fallback.
        String urlStr = resultUrlStr + "new_rcv_register_service_and_user.ctl";

        // make http body
        final Map<String, String> mRequestParams = new HashMap<>();

        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple times.
        Exception ex = null;
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

        int maxAttemps;
        try {
            // "auto" means Integer.MAX_VALUE attempts, so failures keep retrying until an attempt
            // completes or an IllegalArgumentException stops the loop. A numeric string gives that
            // many attempts; "0" or a negative value skips the loop and returns the initial 200.
            // Anything unparsable, null included, falls back to 2.
            maxAttemps = "auto".equals(PushConstants.MAX_ATTEMPTS) ? Integer.MAX_VALUE : Integer.parseInt(PushConstants.MAX_ATTEMPTS);
        }catch(NumberFormatException e){
            PushLog.d(TAG, "retry-regist-count check!!");
            maxAttemps = this.DEFAULT_MAX_ATTEMPTS;
        }

        // Each attempt fetches the auth key again. After a failure, `getAuthKeyForUser` has cleared
        // the cache, so the next attempt asks the server for a new key.
        for (int i = 1; i <= maxAttemps ; ++i) {
            // Each attempt rebuilds the parameters from a cleared map, so nothing from a failed
            // attempt carries over. The key comes from getAuthKeyForUser, which returns the cached
            // key while the slot is filled.
            try {
                PushLog.d(TAG, "Attempt registerServiceAndUser#" + i + " to register");
                // make auth key
                mAuthKey = getAuthKeyForUser(context, mData.getCuid(), mData.getPsid(),
                        resultUrlStr, mData.getPnsid());

                mRequestParams.clear();
                mRequestParams.put("AUTHKEY", mAuthKey);
                mRequestParams.put("APP_ID", mData.getAppId());
                mRequestParams.put("DEVICE_ID", mData.getDeviceId());
                mRequestParams.put("DEVICE_TYPE", mData.getDeviceType());
                mRequestParams.put("PNSID", mData.getPnsid());
                mRequestParams.put("PSID", mData.getPsid());
                mRequestParams.put("PHONENUM", mData.getPhoneNum());
                // The device fields have no fallback here, unlike in regPushService, so an
                // exception from the version lookup fails the attempt and leads to another one.
                mRequestParams.put("DEVICE_MD", Build.MODEL);
                mRequestParams.put("OS_VER", String.valueOf(Build.VERSION.SDK_INT));
                mRequestParams.put("APP_VER", PushUtils.getApplictionVersion(context));
                try {
                    // CNAME and CUID are URL-encoded as UTF-8. If encoding throws, for example on
                    // a null value, the raw values are sent.
                    mRequestParams.put("CNAME", URLEncoder.encode(mData.getCname(), "utf-8"));
                    mRequestParams.put("CUID", URLEncoder.encode(mData.getCuid(), "utf-8"));
                } catch (Exception e) {
                    mRequestParams.put("CNAME", mData.getCname());
                    mRequestParams.put("CUID", mData.getCuid());
                }

                // call http
                PushNetworkManager mNetworkManager = new PushNetworkManager();
                mNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
                String body = mNetworkManager.post(urlStr, mRequestParams,
                        context);

                checkHeader(body, resultMap);

                PushLog.d(TAG, "#### regServiceAndUser: 푸쉬서비스 등록 and 사용자 등록 요청 응답값:" + body);

                JsonObject mBodyObj = new JsonParser().parse(body)
                        .getAsJsonObject();
                JsonObject resHeader = mBodyObj.getAsJsonObject("HEADER");
                JsonArray bodyArr = mBodyObj.getAsJsonArray("BODY");

                // check resultcode
                if (resHeader.get("RESULT_CODE").getAsString().trim()
                        .equals("0000")) {
                    // The reply layout matches regPushService's: AUTHKEY and PSID in the first
                    // BODY element, with optional UPNSIP, PORT, PRE_UPNSIP and PRE_PORT.
                    JsonObject mJsonObject = bodyArr.get(0).getAsJsonObject();

                    // save value for sharedpreference
                    String authKey = mJsonObject.get("AUTHKEY").getAsString();
                    String psid = mJsonObject.get("PSID").getAsString();
                    DateUtils mDateUtils = new DateUtils();

                    // register UPNS
                    if (mData.getPnsid().equals("GCM")
                            || PushUtils.isUpns(mData.getPnsid())) {

                        // Same storage steps as regPushService. GCM keeps the token it sent; UPNS
                        // saves the server's psid after reading the old one.
                        if (mData.getPnsid().equals("GCM")) {
                            PushUtils.setStringToStorage(
                                    "GCM_PSID", mData.getPsid(),
                                    context);
                            PushUtils.setStringToStorage(
                                    "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                    context);
                        }else{

                            String oldUpnsPsid = PushUtils.getStringFromStorage(
                                    "UPNS_PSID", context.getApplicationContext(), null);

                            PushUtils.setStringToStorage(
                                    "UPNS_PSID", psid,
                                    context.getApplicationContext());
                            PushUtils.setStringToStorage(
                                    "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                    context);

                            String ip = null;
                            String port = null;
                            String preIp = null;
                            String prePort = null;

                            if(mJsonObject.has("UPNSIP")){
                                ip = mJsonObject.get("UPNSIP").getAsString();
                            }
                            if(mJsonObject.has("PORT")){
                                port = mJsonObject.get("PORT").getAsString();
                            }
                            if(mJsonObject.has("PRE_UPNSIP")){
                                preIp = mJsonObject.get("PRE_UPNSIP").getAsString();
                            }
                            if(mJsonObject.has("PRE_PORT")){
                                prePort = mJsonObject.get("PRE_PORT").getAsString();
                            }

                            PushLog.i("UPNS IP", "upnServerUrl tcp://"+ip+":"+port);

                            // Same address handling and reconnect choice as regPushService, except
                            // the last case. RECONNECT_IF_NECESSARY is posted to the main looper
                            // with a 100 ms delay instead of being called on this thread.
                            if (ip != null && port != null) {
                                ip = ip.replaceAll("tcp://", "");
                                ip = ip.replaceAll("tcp//", "");

                                String orgUpnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
                                String upnsUrl = "tcp://"+ip+":"+port;
                                PushUtils.setStringToStorage("UPNS_SERVER_URL", upnsUrl, context);
                                String preUpnsUrl = "tcp://"+preIp+":"+prePort;


                                if (TextUtils.isEmpty(orgUpnsUrl)) {
                                    PushLog.e("UPNS IP", "#### call startPushService");
                                    PushManager.getInstance().startPushService(context);

                                } else if (!TextUtils.isEmpty(oldUpnsPsid) && !oldUpnsPsid.equals(psid)) {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                                    UPNSJobService.getInstance().actionReconnect(context, "CHANGED_PSID", preUpnsUrl);

                                } else if (!orgUpnsUrl.equals(upnsUrl)) {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                                    UPNSJobService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", preUpnsUrl);

                                } else {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                                    //코드를 100ms 지연하여 수행하게 함
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            UPNSJobService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", preUpnsUrl);
                                        }
                                    };
                                    mainHandler.postDelayed(myRunnable, 100);

                                }
                            }

                        }

                    }

                    // CUID is stored unless the push type is "ALL" and the pnsid is GCM, the same
                    // rule as in regPushService.
                    if (PushManager.getInstance()
                            .getPushConfigInfo(context).getPropertyPushType()
                            .equals("ALL")) {
                        if (!mData.getPnsid().equals("GCM")) {
                            PushUtils.setStringToStorage("CUID", mData.getCuid(),
                                    context.getApplicationContext());
                        }
                    } else {
                        PushUtils.setStringToStorage("CUID", mData.getCuid(),
                                context.getApplicationContext());
                    }

                    PushLog.d(TAG, "#### regServiceAndUser: 정상등록 등록아이디:" + mData.getCuid());
                    resultMap.put("RESULT_CODE", "200");
                    resultMap.put("RESULT_MSG", "SUCCESS");
                    // AUTHKEY is added only when the reply carried a non-empty key.
                    if (!TextUtils.isEmpty(authKey)) {
                        resultMap.put("AUTHKEY", authKey);
                    }
                } else {
                    // Rejected by the server: the raw code is returned, and the loop ends without
                    // another attempt.
                    PushLog.d(TAG, "#### regServiceAndUser: 등록 실패 등록아이디:" + mData.getCuid());
                    resultMap.put("RESULT_CODE",
                            resHeader.get("RESULT_CODE").getAsString());
                    resultMap.put("RESULT_MSG",
                            resHeader.get("RESULT_BODY").toString());
                }

                break;
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException stops the loop at once with 600. Other exceptions
                // fall through to the retry step.
                e.printStackTrace();
                resultMap.put("RESULT_CODE", "600");
                resultMap.put("RESULT_MSG", "사용자 등록 내부 오류 발생: " + e.getMessage());
                break;
            } catch (Exception e) {
                e.printStackTrace();
                // Here we are simplifying and retrying on any error.
                ex = e;
            }

            // With "auto" the count is Integer.MAX_VALUE, so in practice this branch is not
            // reached and failures keep retrying.
            if (i == maxAttemps) {
                resultMap.put("RESULT_CODE", "600");
                resultMap.put("RESULT_MSG", "사용자 등록 내부 오류 발생: "+ex.getMessage());
                break;
            }

            try {
                // As in regPushService, an interrupt records 600 and restores the flag, and the
                // loop still goes on.
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                resultMap.put("RESULT_CODE", "600");
                resultMap.put("RESULT_MSG", "사용자 등록 내부 오류 발생");
            }
            // increase backoff exponentially
            backoff *= 2;
            // Backoff doubles up to the cap. From 2500 ms the sleeps run 5000, 10000, 20000, 40000
            // and 80000, then 120000 instead of 160000, and stay there.
            if(backoff >= MAX_BACKOFF_MILLI_SECONDS){
                backoff = MAX_BACKOFF_MILLI_SECONDS;
            }
        }

        // Unlike the end of regPushService, the cached key is not cleared here, so a successful
        // key stays cached.
        return resultMap;
    }


    /**
     * Method delete my device
     *
     * @param context ,data
     * @return map
     */
    private Map<String, String> unregPushService(Context context, Object data) {

        // Deletes the device's service on rcv_delete_service.ctl and, on success, clears the local
        // psid for the pnsid.
        PushServiceInfo mData = (PushServiceInfo) data;
        String psid = mData.getPsid();

        // Psid fallback: data first, then stored UPNS_PSID, replaced by GCM_PSID for GCM.
        // regPushUser, unregPushUser and sendMsg use the same rule.
        if (TextUtils.isEmpty(psid)) {
            psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
            if (mData.getPnsid().equals("GCM")) {
                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
            }
        }

        // make url
        String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context,
                mData.getReceivertServerUrl());
        String mUrlStr = resultUrlStr + "rcv_delete_service.ctl";
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        // With no psid anywhere there is nothing to delete, and success is reported without
        // contacting the server.
        if (TextUtils.isEmpty(psid)) {
            return resultMap;
        }

        // make auth key
        try {
            mAuthKey = getAuthKey(context, mData.getCuid(), psid, resultUrlStr,
                    mData.getPnsid());
        } catch (Exception e) {
            resultMap.put("RESULT_CODE", "400");
            resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return resultMap;
        }

        try {
            // make http body
            final Map<String, String> mRequestParams = new HashMap<>();
            mRequestParams.put("AUTHKEY", mAuthKey);
            mRequestParams.put("PSID", psid);
            mRequestParams.put("APP_ID", mData.getAppId());
            mRequestParams.put("CUID", mData.getCuid());
            mRequestParams.put("DEVICE_ID", mData.getDeviceId());
            // DEVICE_TYPE is sent as the fixed "A", not data's device type.
            mRequestParams.put("DEVICE_TYPE", "A");
            mRequestParams.put("PNSID", mData.getPnsid());
            mRequestParams.put("PHONENUM", mData.getPhoneNum());

            // http connect
            PushNetworkManager mPushConnector = new PushNetworkManager();
            mPushConnector.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String mResultBody = mPushConnector.post(mUrlStr, mRequestParams,
                    context);

            checkHeader(mResultBody, resultMap);

            JsonObject mBodyObj = new JsonParser().parse(mResultBody)
                    .getAsJsonObject();
            JsonObject mHeaderObj = mBodyObj.getAsJsonObject("HEADER");

            // check
            if (mHeaderObj.get("RESULT_CODE").getAsString().trim()
                    .equals("0000")) {
                // On success key "0" is set to "0" and the pnsid's psid slot is emptied. CUID is
                // cleared as well when the other pnsid has no psid stored, so the user id is kept
                // while one service remains registered.
                if (mData.getPnsid().equals("GCM")) {
                    // clear google gcm
                    PushUtils.setStringToStorage(
                            "0", "0", context);
                    PushUtils
                            .setStringToStorage("GCM_PSID", "", context);

                    if (PushUtils
                            .getStringFromStorage("UPNS_PSID",
                                    context).equals("") == true) {
                        PushUtils.setStringToStorage("CUID", "",
                                context);
                    }
                } else {
                    // UPNS clear
                    PushUtils.setStringToStorage(
                            "0", "0", context);
                    PushUtils
                            .setStringToStorage("UPNS_PSID", "",
                                    context);

                    if (PushUtils.getStringFromStorage("GCM_PSID",
                            context).equals("") == true) {
                        PushUtils.setStringToStorage("CUID", "",
                                context);
                    }
                }
            } else {
                resultMap.put("RESULT_CODE", mHeaderObj.get("RESULT_CODE")
                        .getAsString());
                resultMap.put("RESULT_MSG", mHeaderObj.get("RESULT_BODY")
                        .toString());
            }
        } catch (IOException e) {
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
        }

        return resultMap;
    }

    /**
     * Method regard to Push Serivce
     *
     * @param context ,data
     * @return map
     */
    private Map<String, String> regPushUser(Context context, Object data) {

        // Registers the user (CUID and CNAME) against the device's psid on rcv_register_user.ctl.
        // Depending on the push type, it then updates CUID, the UPNS psid and the UPNS address.
        PushServiceInfo mData = (PushServiceInfo) data;
        String psid = mData.getPsid();

        if (TextUtils.isEmpty(psid)) {
            psid = PushUtils.getStringFromStorage("UPNS_PSID", context.getApplicationContext());
            if (mData.getPnsid().equals("GCM")) {
                psid = PushUtils.getStringFromStorage("GCM_PSID", context.getApplicationContext());
            }
        }

        // make url
        String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context,
                mData.getReceivertServerUrl());
        String mUrlStr = resultUrlStr + "rcv_register_user.ctl";
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        // make auth key
        try {
            // A key failure returns 400, which leads to pushServiceTask's single retry with a
            // fresh key.
            mAuthKey = getAuthKey(context, mData.getCuid(), psid, resultUrlStr,
                    mData.getPnsid());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "400");
            resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return resultMap;
        }

        // make http body
        final Map<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("AUTHKEY", mAuthKey);
        mRequestParams.put("PSID", psid);
        mRequestParams.put("APP_ID", mData.getAppId());
        mRequestParams.put("DEVICE_ID", mData.getDeviceId());
        mRequestParams.put("DEVICE_TYPE", mData.getDeviceType());
        mRequestParams.put("PNSID", mData.getPnsid());
        mRequestParams.put("PHONENUM", mData.getPhoneNum());

        try {
            // CNAME and CUID are URL-encoded as UTF-8, with the raw values sent if encoding
            // throws.
            mRequestParams.put("CNAME", URLEncoder.encode(mData.getCname(), "utf-8"));
            mRequestParams.put("CUID", URLEncoder.encode(mData.getCuid(), "utf-8"));
        } catch (Exception e) {
            mRequestParams.put("CNAME", mData.getCname());
            mRequestParams.put("CUID", mData.getCuid());
        }

        try {

            // http connect
            PushNetworkManager mPushConnector = new PushNetworkManager();
            mPushConnector.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String mResultBody = mPushConnector.post(mUrlStr, mRequestParams,
                    context);

            checkHeader(mResultBody, resultMap);
            PushLog.d(TAG, "#### 사용자 등록:" + mResultBody);

            JsonObject mBodyObj = new JsonParser().parse(mResultBody).getAsJsonObject();
            JsonObject mHeaderObj = mBodyObj.getAsJsonObject("HEADER");
            JsonArray mBodyArr = mBodyObj.getAsJsonArray("BODY");

            // check
            if (mHeaderObj.get("RESULT_CODE").getAsString().trim().equals("0000")) {

                DateUtils mDateUtils = new DateUtils();

                // With push type "ALL", storage changes only for non-GCM pnsids. CUID is saved,
                // and for a UPNS pnsid the psid is saved with the same address and reconnect
                // handling as regServiceAndUser. Any other push type saves CUID alone.
                if (PushManager.getInstance()
                        .getPushConfigInfo(context).getPropertyPushType()
                        .equals("ALL")) {

                    if (!mData.getPnsid().equals(
                            "GCM")) {

                        PushUtils.setStringToStorage("CUID", mData.getCuid(), context);

                        // In this branch the first BODY element is read before the isUpns check,
                        // so a successful reply without one throws and ends in 600.
                        JsonObject mJsonObject = mBodyArr.get(0).getAsJsonObject();
                        if (PushUtils.isUpns(mData.getPnsid())) {
                            // psid is the value sent in this request. When it came from the
                            // UPNS_PSID fallback it equals oldUpnsPsid, so CHANGED_PSID is not
                            // chosen.
                            String oldUpnsPsid = PushUtils.getStringFromStorage(
                                    "UPNS_PSID", context.getApplicationContext(), null);

                            PushUtils.setStringToStorage(
                                    "UPNS_PSID", psid,
                                    context.getApplicationContext());
                            PushUtils.setStringToStorage(
                                    "0", mDateUtils.getCurrentTime2().substring(0, 8),
                                    context);

                            String ip = null;
                            String port = null;
                            String preIp = null;
                            String prePort = null;

                            if(mJsonObject.has("UPNSIP")){
                                ip = mJsonObject.get("UPNSIP").getAsString();
                            }
                            if(mJsonObject.has("PORT")){
                                port = mJsonObject.get("PORT").getAsString();
                            }
                            if(mJsonObject.has("PRE_UPNSIP")){
                                preIp = mJsonObject.get("PRE_UPNSIP").getAsString();
                            }
                            if(mJsonObject.has("PRE_PORT")){
                                prePort = mJsonObject.get("PRE_PORT").getAsString();
                            }

                            PushLog.i("UPNS IP", "upnServerUrl tcp://"+ip+":"+port);

                            if (ip != null && port != null) {
                                ip = ip.replaceAll("tcp://", "");
                                ip = ip.replaceAll("tcp//", "");

                                String orgUpnsUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context, null);
                                String upnsUrl = "tcp://"+ip+":"+port;
                                PushUtils.setStringToStorage("UPNS_SERVER_URL", upnsUrl, context);
                                String preUpnsUrl = "tcp://"+preIp+":"+prePort;


                                if (TextUtils.isEmpty(orgUpnsUrl)) {
                                    PushLog.e("UPNS IP", "#### call startPushService");
                                    PushManager.getInstance().startPushService(context);

                                } else if (!TextUtils.isEmpty(oldUpnsPsid) && !oldUpnsPsid.equals(psid)) {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_PSID)");
                                    UPNSJobService.getInstance().actionReconnect(context, "CHANGED_PSID", preUpnsUrl);

                                } else if (!orgUpnsUrl.equals(upnsUrl)) {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: CHANGED_UPNS_URL)");
                                    UPNSJobService.getInstance().actionReconnect(context, "CHANGED_UPNS_URL", preUpnsUrl);

                                } else {
                                    PushLog.e("UPNS IP", "#### call actionReconnect (CAUSE: RECONNECT_IF_NECESSARY)");
                                    // run 100ms later on the main thread
                                    Handler mainHandler = new Handler(Looper.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            UPNSJobService.getInstance().actionReconnect(context, "RECONNECT_IF_NECESSARY", preUpnsUrl);
                                        }
                                    };
                                    mainHandler.postDelayed(myRunnable, 100);

                                }
                            }
                        }
                    }
                } else {
                    PushUtils.setStringToStorage("CUID", mData.getCuid(),
                            context);
                }

                PushUtils.setStringToStorage("0", mDateUtils.getCurrentTime2().substring(0, 8), context);
                PushUtils.setStringToStorage("0", mDateUtils.getCurrentTime2().substring(0, 8), context);
            } else {
                resultMap.put("RESULT_CODE",
                        mHeaderObj.get("RESULT_CODE").getAsString());
                resultMap.put("RESULT_MSG",
                        mHeaderObj.get("RESULT_BODY").toString());

                // reset push setting
                PushUtils.setStringToStorage("0", "0",
                        context);
                PushUtils.setStringToStorage("0", "0",
                        context);
            }
        } catch (IOException e) {
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
        }

        return resultMap;
    }

    /**
     * Method suggest unregister user-info with device info
     *
     * @param context ,data
     * @return map
     */
    private Map<String, String> unregPushUser(Context context, Object data) {

        // Moves the device back to the GUEST user. It posts to rcv_register_user.ctl, the endpoint
        // regPushUser uses, with CUID "GUEST" and empty PHONENUM and GROUPSEQ, and on success
        // stores CUID "GUEST".
        PushServiceInfo mData = (PushServiceInfo) data;
        String psid = mData.getPsid();

        if (TextUtils.isEmpty(psid)) {
            psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
            if (mData.getPnsid().equals("GCM")) {
                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
            }
        }

        // make url
        String mUrlStr = mData.getReceivertServerUrl() + "rcv_register_user.ctl";
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        // make auth key
        try {
            // The URL comes from data, not stored RECEIVER_SERVER_URL. The key is requested with
            // data's cuid even though the request sends GUEST.
            mAuthKey = getAuthKey(context, mData.getCuid(), psid, mData.getReceivertServerUrl(), mData.getPnsid());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "400");
            resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return resultMap;
        }

        try {
            // make http body
            final Map<String, String> mRequestParams = new HashMap<>();
            mRequestParams.put("AUTHKEY", mAuthKey);
            mRequestParams.put("PSID", psid);
            mRequestParams.put("APP_ID", mData.getAppId());
            mRequestParams.put("CUID", "GUEST");
            mRequestParams.put("DEVICE_ID", mData.getDeviceId());
            mRequestParams.put("DEVICE_TYPE", mData.getDeviceType());
            mRequestParams.put("PNSID", mData.getPnsid());
            mRequestParams.put("PHONENUM", "");
            mRequestParams.put("GROUPSEQ", "");

            // http connect
            PushNetworkManager mPushConnector = new PushNetworkManager();
            mPushConnector.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String mResultBody = mPushConnector.post(mUrlStr, mRequestParams, context);
            checkHeader(mResultBody, resultMap);

            JsonObject mBodyObj = new JsonParser().parse(mResultBody).getAsJsonObject();
            JsonObject mHeaderObj = mBodyObj.getAsJsonObject("HEADER");

            // check
            if (mHeaderObj.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                // unreg info update
                DateUtils mDateUtils = new DateUtils();
                PushUtils.setStringToStorage("CUID", "GUEST", context);
                PushUtils.setStringToStorage("0", mDateUtils.getCurrentTime2().substring(0, 8), context);
                PushUtils.setStringToStorage("0", mDateUtils.getCurrentTime2().substring(0, 8), context);
            } else {
                // The server code is trimmed before it is returned here.
                resultMap.put("RESULT_CODE", mHeaderObj.get("RESULT_CODE").getAsString().trim());
                resultMap.put("RESULT_MSG", mHeaderObj.get("RESULT_BODY").toString());
            }
            PushLog.d(TAG, "########## unreg user success.");
        } catch (IOException e) {
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
        }
        return resultMap;
    }

    /**
     * Method suggest sent ack message info
     *
     * @param context ,data
     * @return map
     */
    private Map<String, String> sentMsgAck(Context context, Object data) {

        // Reports receipt of a message to rcv_register_sent_ack.ctl without an auth key. data must
        // be a ReadMessageInfo; another type throws here, outside the method's try, and lands in
        // pushServiceTask's handler.
        ReadMessageInfo mData = (ReadMessageInfo) data;

        // make url
        final String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context,
                mData.getReceivertServerUrl());
        final String urlStr = resultUrlStr + "rcv_register_sent_ack.ctl";

        // result set
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        // make http body
        Map<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("SEQNO", mData.getSeqNo());
        mRequestParams.put("CUID", mData.getCuid());
        mRequestParams.put("APP_ID", mData.getAppId());
        mRequestParams.put("PSID", mData.getPsid());
        mRequestParams.put("PNSID", mData.getPnsid());
        mRequestParams.put("SENDDATE", mData.getSendDate());
        mRequestParams.put("SENDERCODE", mData.getSenderCode());
        mRequestParams.put("STATUS_KIND", mData.getStatus());
        mRequestParams.put("DB_IN", mData.getDbIn());
        // DEVICE_ID comes from PushUtils, not from data.
        mRequestParams.put("DEVICE_ID", PushUtils.getDeviceId(context));

        // do send
        try {
            // No setTimeout call here, so the request uses PushNetworkManager's own default rather
            // than KEY_RECEIVER_SERVER_TIMEOUT.
            PushNetworkManager mPushConnector = new PushNetworkManager();
            String mResultBody = mPushConnector.post(urlStr, mRequestParams,
                   context);

            checkHeader(mResultBody, resultMap);
            PushLog.d(TAG, "###수신확인 응답: " + mResultBody);

        } catch (IOException e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            // Failures other than IOException get a fixed message instead of the exception text.
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", "수신 확인 오류 발생");
        }
        return resultMap;
    }

    /**
     * Method suggest read ack message info
     *
     * @param context ,data
     * @return map
     */
    private Map<String, String> readMsgAck(Context context, Object data) {

        // Reports a read message to rcv_register_send_result.ctl without an auth key. It adds the
        // message unique key, badge number and push key to the fields sentMsgAck sends. The result
        // code comes from checkHeader alone.
        ReadMessageInfo mData = (ReadMessageInfo) data;

        // make url
        final String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context,
                mData.getReceivertServerUrl());
        String mUrlStr = resultUrlStr + "rcv_register_send_result.ctl";

        // result set
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        // make http body
        final Map<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("SEQNO", mData.getSeqNo());
        mRequestParams.put("CUID", mData.getCuid());
        mRequestParams.put("APP_ID", mData.getAppId());
        mRequestParams.put("PSID", mData.getPsid());
        mRequestParams.put("PNSID", mData.getPnsid());
        mRequestParams.put("SENDDATE", mData.getSendDate());
        mRequestParams.put("SENDERCODE", mData.getSenderCode());
        mRequestParams.put("MESSAGEUNIQUEKEY", mData.getMsgUniqueKey());
        mRequestParams.put("STATUS_KIND", mData.getStatus());
        mRequestParams.put("DB_IN", mData.getDbIn());
        mRequestParams.put("DEVICE_ID", PushUtils.getDeviceId(context));
        mRequestParams.put("BADGENO", mData.getBadgeNo());
        mRequestParams.put("KEY_PUSH_KEY", mData.getPushKey());

        // do send
        try {
            PushNetworkManager mPushConnector = new PushNetworkManager();
            mPushConnector.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String mResultBody = mPushConnector.post(mUrlStr, mRequestParams,
                    context);

            checkHeader(mResultBody, resultMap);

        } catch (IOException e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", "읽음 확인 오류 발생");
        }

        return resultMap;
    }

    /**
     * Method suggest message that send.
     *
     * @param context ,data
     * @return map
     */
    private Map<String, String> sendMsg(Context context, Object data) {
        // Asks rcv_register_message.ctl to send a message targeted by CUID and returns the reply's
        // BODY as RESULT_BODY. The URL comes from data.
        SendMessageInfo mData = (SendMessageInfo) data;

        // result code
        final String urlStr = mData.getReceivertServerUrl() + "rcv_register_message.ctl";
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        String psid = mData.getPsid();

        // The fallback psid serves the auth-key request only. The PSID parameter below sends
        // data's psid as given, which may be empty.
        if (TextUtils.isEmpty(psid)) {
            psid = PushUtils.getStringFromStorage("UPNS_PSID", context);
            if (mData.getPnsid().equals("GCM")) {
                psid = PushUtils.getStringFromStorage("GCM_PSID",
                        context);
            }
        }

        // make auth key
        try {
            mAuthKey = getAuthKey(context, mData.getCuid(), psid, mData.getReceivertServerUrl(), mData.getPnsid());
        } catch (Exception e) {
            e.printStackTrace();
            // A key failure returns 600 here, not 400, so pushServiceTask does not clear the cache
            // and retry.
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
            return resultMap;
        }

        // make http body
        try {
            final Map<String, String> mRequestParams = new HashMap<>();
            mRequestParams.put("AUTHKEY", mAuthKey);
            mRequestParams.put("CUID", mData.getCuid());
            mRequestParams.put("PSID", mData.getPsid());
            mRequestParams.put("APP_ID", mData.getAppId());
            // MESSAGE is URL-encoded as UTF-8; a null message throws and ends in 600.
            mRequestParams.put("MESSAGE",
                    URLEncoder.encode(mData.getMessage(), "UTF-8"));
            mRequestParams.put("SOUNDFILE", mData.getSound());
            mRequestParams.put("BADGENO", mData.getUseBadgeNo());
            mRequestParams.put("PRIORITY", mData.getPriority());
            mRequestParams.put("RESERVEDATE", mData.getSendDate());
            mRequestParams.put("TYPE", mData.getType());
            mRequestParams.put("EXT", mData.getExt());
            mRequestParams.put("SENDERCODE", mData.getSender());
            mRequestParams.put("ISPUBLICPUSH", mData.getIsPublicPush());
            mRequestParams.put("SERVICECODE", mData.getServiceCode());
            mRequestParams.put("DB_IN", "Y");
            mRequestParams.put("TARGET", "CUID");

            // sent
            PushNetworkManager mNetworkManager = new PushNetworkManager();
            mNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String bodyData = mNetworkManager.post(urlStr, mRequestParams, context);

            // add boddy to map
            JSONObject bodyObj = new JSONObject(bodyData);
            String body = bodyObj.optString("BODY");
            resultMap.put("RESULT_BODY", body);

            checkHeader(bodyData, resultMap);
        } catch (IOException e) {
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
        }

        return resultMap;
    }

    /**
     * Method suggest push config info from push server
     *
     * @param context
     * @return map, or null when the service is not registered
     */
    private Map<String, String> getConfigFromServer(Context context) {

        // make url
        String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context);
        // Fetches receiver configuration from rcv_comm_configuration.ctl and applies it. It stores
        // the UPNS address, reconnect interval, keep-alive time, VERSION and stop flag, and
        // reconnects or stops the UPNS job as these require.
        String urlStr = resultUrlStr + "rcv_comm_configuration.ctl";

        // return nothing
        String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
        // When PushUtils.isDoneRegisterService says API_TYPE's service is not registered, null is
        // returned, and pushServiceTask passes an empty map to taskCompleted.
        if (!PushUtils.isDoneRegisterService(context, apiType)) {
            return null;
        }

        // make result
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        String cuid = PushUtils.getStringFromStorage("CUID", context);
        // A missing CUID is sent as GUEST.
        String useCuid = TextUtils.isEmpty(cuid) ? "GUEST" : cuid;

        // make auth key
        try {
            // The key request reads GCM_PSID when API_TYPE is GCM, UPNS_PSID otherwise.
            mAuthKey = getAuthKey(context, useCuid,
                    PushUtils.getStringFromStorage(apiType.equals("GCM") ? "GCM_PSID"
                                    : "UPNS_PSID",
                            context),
                    PushUtils.getStringFromStorage(
                            "RECEIVER_SERVER_URL", context),
                    apiType);
        } catch (Exception e1) {
            // A key failure is only printed. The request still goes out, carrying whatever
            // mAuthKey last held on this instance.
            e1.printStackTrace();
        }

        // An empty API_TYPE is sent as PNSID "UPNS". The PSID parameter reads UPNS_PSID whatever
        // the type.
        String pnsId = TextUtils.isEmpty(apiType) ? "UPNS" : apiType;
        // make http body
        final Map<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("AUTHKEY", mAuthKey);
        mRequestParams.put("PNSID", pnsId);
        mRequestParams.put("PSID", PushUtils.getStringFromStorage("UPNS_PSID", context));
        mRequestParams.put("DEVICE_ID", PushUtils.getDeviceId(context));
        mRequestParams.put("APP_ID", PushUtils.getAppId(context));

        // do send
        try {
            PushNetworkManager mPushConnector = new PushNetworkManager();
            mPushConnector.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String mResultBody = mPushConnector.post(urlStr, mRequestParams, context);

            checkHeader(mResultBody, resultMap);

            // result check
            JsonObject mBodyObj = new JsonParser().parse(mResultBody).getAsJsonObject();
            JsonObject resultHeaderObj = mBodyObj.getAsJsonObject("HEADER");
            // Here BODY is an object, so checkHeader has also copied it into the map as BODY.
            JsonObject resultBodyObj = mBodyObj.getAsJsonObject("BODY");

            if (resultHeaderObj.get("RESULT_CODE").getAsString().trim().equals("0000")) {
                String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                // RECONNECT_PERIOD, KEEPALIVE_PERIOD and SERVICE_STOP are required; a missing one
                // throws and ends in 600.
                long reconnect = resultBodyObj.get("RECONNECT_PERIOD").getAsLong();
                long keepalive = resultBodyObj.get("KEEPALIVE_PERIOD").getAsLong();

                // KEEPALIVE_PERIOD is capped at 3 and then multiplied by 60: 5 becomes 3 and then
                // 180, and 2 becomes 120. The later 60 * 1000 cap has no effect for values up to
                // 3.
                keepalive = keepalive >= 3 ? 3 : keepalive;
                long keepaliveSec = keepalive * 60;

                String serviceStop = resultBodyObj.get("SERVICE_STOP").getAsString();
                if(resultBodyObj.has("VERSION")){
                    appVersion = resultBodyObj.get("VERSION").getAsString();
                }

                String ip = null;
                String port = null;

                if(resultBodyObj.has("CONNECT_IP")){
                    ip = resultBodyObj.get("CONNECT_IP").getAsString();
                }
                if(resultBodyObj.has("CONNECT_PORT")){
                    port = resultBodyObj.get("CONNECT_PORT").getAsString();
                }

                PushLog.i("UPNS IP", "tcp://"+ip+":"+port);

                if (ip != null && port != null) {
                    PushUtils.setStringToStorage("UPNS_SERVER_URL", "tcp://"+ip+":"+port, context);
                }

                long keepaliveOldTime = PushUtils.getMqttKeepAliveTime(context);

                // The reconnect interval is stored as RECONNECT_PERIOD * 60 * 1000, e.g. 10
                // becomes 600000.
                PushUtils.setLastConnInterval(reconnect * 60 * 1000, context);
                long keepaliveNewTime = keepaliveSec <= 60 * 1000 ? keepaliveSec : 60 * 1000;
                PushUtils.setMqttKeepAliveTime(keepaliveNewTime, context);

                boolean isReconnected = false;

                // A changed keep-alive time triggers a reconnect, skipped while UPNSJobService's
                // connect task is running. isReconnected is set even when the call is skipped,
                // which also suppresses the first-configuration reconnect below.
                if (keepaliveNewTime != keepaliveOldTime) {
                    isReconnected = true;
                    if (UPNSJobService.getInstance().mConnectTask == null || UPNSJobService.getInstance().mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
                        PushLog.d(TAG, "########## 이곳이 실행됨 다시 Reconnect");
                        UPNSJobService.getInstance().actionReconnect(context);
                    }
                }

                PushUtils.setStringToStorage("VERSION", appVersion, context);

                // SERVICE_STOP "Y" stores UPNS_STOP true and stops UPNSJobService unless its
                // connect task is running; any other value stores false.
                if (TextUtils.equals(serviceStop, "Y")) {
                    // service stopped
                    Logger.e("UPNS STOP : TRUE");
                    PushUtils.setBoolToStorage("UPNS_STOP", true, context);
                    if (UPNSJobService.getInstance().mConnectTask == null || UPNSJobService.getInstance().mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
                        PushLog.d(TAG, "########## 이곳이 실행됨 다시 STOP");
                        UPNSJobService.stop();
                    }
                } else {
                    // service not stopped
                    PushUtils.setBoolToStorage("UPNS_STOP", false, context);
                }

                // On the first successful configuration, with UPNS_CONFIG still false, a reconnect
                // happens without a keep-alive change. UPNS_CONFIG is then set true, so later
                // calls reconnect only when the keep-alive time changes.
                if (!isReconnected && PushUtils.getBoolFromStorage("UPNS_CONFIG", context) == false) {
                    if (UPNSJobService.getInstance().mConnectTask == null || UPNSJobService.getInstance().mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
                        PushLog.d(TAG, "########## 이곳이 실행됨 다시 Reconnect");
                        UPNSJobService.getInstance().actionReconnect(context);
                    }
                }

                PushUtils.setBoolToStorage("UPNS_CONFIG", true, context);
            } else {
                resultMap.put("RESULT_CODE", resultHeaderObj.get("RESULT_CODE").getAsString().trim());
                resultMap.put("RESULT_MSG", resultHeaderObj.get("RESULT_BODY").toString());
            }

            PushLog.d(TAG, "########## get server config!");
        } catch (IOException e) {
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
        }

        return resultMap;
    }

    /**
     * Method suggest , reallocte upns
     *
     * @param context
     * @return map
     */
    private Map<String, String> reAllocateUpns(Context context) {

        // make url
        String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context);
        // Asks reAllocateUpns.ctl for a new UPNS address, sending the current one. The reply's
        // address is saved when it has both host and port.
        String urlStr = resultUrlStr + "reAllocateUpns.ctl";

        String apiType = PushUtils.getStringFromStorage("API_TYPE", context);

        // make result
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        String cuid = PushUtils.getStringFromStorage("CUID", context);
        String useCuid = TextUtils.isEmpty(cuid) ? "GUEST" : cuid;

        String pnsid = TextUtils.isEmpty(apiType) ? "UPNS" : apiType;

        // make auth key
        try {
            // The psid slot follows pnsid, which defaults to UPNS when API_TYPE is empty.
            mAuthKey = getAuthKey(context, useCuid,
                    PushUtils.getStringFromStorage(pnsid.equals("GCM") ? "GCM_PSID"
                                    : "UPNS_PSID",
                            context),
                    PushUtils.getStringFromStorage(
                            "RECEIVER_SERVER_URL", context),
                    pnsid);
        } catch (Exception e) {
            // A key failure records 400 but does not return. The request still goes out with the
            // earlier mAuthKey, and the 400 is replaced once checkHeader reads a reply or the
            // request fails.
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "400");
            resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
        }

        // make http body
        final Map<String, String> mRequestParams = new HashMap<>();
        mRequestParams.put("AUTHKEY", mAuthKey);
        mRequestParams.put("APP_ID", PushUtils.getAppId(context));
        mRequestParams.put("DEVICE_ID", PushUtils.getDeviceId(context));
        mRequestParams.put("PNSID", pnsid);
        mRequestParams.put("UPNSIP", "");
        mRequestParams.put("PORT", "");

        try {
            String upns = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context);

            if(!TextUtils.isEmpty(upns)){
                upns = upns.replaceAll("tcp://", "");
                upns = upns.replaceAll("tcp//", "");
                String[] ips = upns.split(":");

                mRequestParams.put("UPNSIP", ips[0]);
                if(ips.length > 1) {
                    mRequestParams.put("PORT", ips[1]);
                }

            }
        } catch (Exception e) {
            PushLog.e(TAG, e.getMessage());
            mRequestParams.put("UPNSIP", "");
            mRequestParams.put("PORT", "");
        }

        // do send
        try {
            PushNetworkManager mPushConnector = new PushNetworkManager();
            mPushConnector.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String mResultBody = mPushConnector.post(urlStr, mRequestParams, context);

            checkHeader(mResultBody, resultMap);

            // result check
            JsonObject mBodyObj = new JsonParser().parse(mResultBody).getAsJsonObject();
            JsonObject resultHeaderObj = mBodyObj.getAsJsonObject("HEADER");
            JsonObject resultBodyObj = mBodyObj.getAsJsonObject("BODY");

            if (resultHeaderObj.get("RESULT_CODE").getAsString().trim().equals("0000")) {

                String ip = null;
                String port = null;

                if(resultBodyObj.has("UPNSIP")){
                    ip = resultBodyObj.get("UPNSIP").getAsString();
                }
                if(resultBodyObj.has("PORT")){
                    port = resultBodyObj.get("PORT").getAsString();
                }

                PushLog.i("UPNS IP", "tcp://"+ip+":"+port);

                // The new address is stored only when both fields are non-empty, and no reconnect
                // is started here.
                if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(port)) {
                    PushUtils.setStringToStorage("UPNS_SERVER_URL", "tcp://"+ip+":"+port, context);
                }
            } else {
                resultMap.put("RESULT_CODE", resultHeaderObj.get("RESULT_CODE").getAsString().trim());
                resultMap.put("RESULT_MSG", resultHeaderObj.get("RESULT_BODY").toString());
            }

        } catch (Exception e) {
            // Any failure, network or parsing, becomes 600 with a fixed message; there is no
            // separate 300 here.
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", "서버 재할당 요청 오류");
        }

        return resultMap;
    }

    /**
     * Method suggest send regis user group
     *
     * @param context,data
     * @return map
     */
    private Map<String, String> regGroup(Context context, Object data) {

        // Adds the current user to the group whose sequence arrives as data, a String, through
        // rcv_register_usergroup_user.ctl. The result code comes from checkHeader alone.
        String groupSeq = (String) data;

        // make url
        String resultUrlStr = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
        String urlStr = resultUrlStr + "rcv_register_usergroup_user.ctl";

        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
        // The psid slot follows API_TYPE: GCM_PSID for GCM, UPNS_PSID otherwise. The same cuid and
        // psid go into both the key request and the group request.
        String psid = PushUtils.getStringFromStorage(apiType.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);

        String useCuid = PushUtils.getCUID(context,"", apiType);

        // make auth key
        try {
            mAuthKey = getAuthKey(context, useCuid, psid, resultUrlStr, apiType);
        } catch (Exception e) {
            resultMap.put("RESULT_CODE", "400");
            resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return resultMap;
        }

        // make http body
        try {
            final Map<String, String> mRequestParams = new HashMap<>();
            mRequestParams.put("AUTHKEY", mAuthKey);
            mRequestParams.put("CUID", useCuid);
            mRequestParams.put("PSID", psid);
            mRequestParams.put("GROUPSEQ", groupSeq);

            // call post send
            PushNetworkManager mNetworkManager = new PushNetworkManager();
            mNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String body = mNetworkManager.post(urlStr, mRequestParams, context);

            // result
            checkHeader(body, resultMap);
        } catch (IOException e) {
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", "그룹 등록 오류가 발생");
        }

        return resultMap;
    }

    /**
     * Method suggest send unreg user group
     *
     * @param context,data
     * @return map
     */
    private Map<String, String> unregGroup(Context context, Object data) {

        // Mirror of regGroup against rcv_delete_usergroup_user.ctl, removing the user from the
        // group given by data.
        String groupSeq = (String) data;

        // make url
        String resultUrlStr = PushUtils.getStringFromStorage(
                "RECEIVER_SERVER_URL", context, "");
        String urlStr = resultUrlStr + "rcv_delete_usergroup_user.ctl";

        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        String apiType = PushUtils.getStringFromStorage("API_TYPE", context);
        String psid = PushUtils.getStringFromStorage(apiType.equals("GCM") ? "GCM_PSID"
                : "UPNS_PSID", context);

        String useCuid = PushUtils.getCUID(context,"", apiType);

        // make auth key
        try {
            mAuthKey = getAuthKey(context, useCuid, psid, resultUrlStr, apiType);
        } catch (Exception e) {
            resultMap.put("RESULT_CODE", "400");
            resultMap.put("RESULT_MSG", "인증키 요청 오류: " + e.getMessage());
            return resultMap;
        }

        // make http body
        try {
            final Map<String, String> mRequestParams = new HashMap<>();
            mRequestParams.put("AUTHKEY", mAuthKey);
            mRequestParams.put("CUID", useCuid);
            mRequestParams.put("PSID", psid);
            mRequestParams.put("GROUPSEQ", groupSeq);

            // call send
            PushNetworkManager mNetworkManager = new PushNetworkManager();
            mNetworkManager.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String body = mNetworkManager.post(urlStr, mRequestParams, context);

            checkHeader(body, resultMap);
        } catch (IOException e) {
            resultMap.put("RESULT_CODE", "300");
            resultMap.put("RESULT_MSG", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", "사용자 그룹 해제 오류 발생");
        }

        return resultMap;
    }

    /**
     * Returns the key the last helper stored, or "" before any request. A failed fetch leaves the
     * previous value.
     */
    public String getAuthKey() {
        return mAuthKey;
    }

    /**
     * Overwrites the shared key until a helper's next key request replaces it. The GCM_AUTHKEY and
     * UPNS_AUTHKEY cache slots are not touched.
     */
    public void setAuthKey(String authKey) {
        mAuthKey = authKey;
    }

    /**
     * Resets the badge count on rcv_init_badgeNo.ctl, using PNSID and BADGENO from the JSONObject
     * passed as data.
     */
    private Map<String, String> initBadgeNo(Context context, Object data) {

        Map<String, String> resultMap = new HashMap<>();
        JSONObject bodyObj = (JSONObject) data;

        String deviceId = PushUtils.getDeviceId(context);
        String pnsid = "";
        String badge = "";

        try {
            // PNSID defaults to "" and BADGENO to "0" when absent. With an empty pnsid, the
            // UPNS_PSID slot and the UPNS_AUTHKEY cache are used.
            pnsid = bodyObj.has("PNSID") ? bodyObj.getString("PNSID") : "";
            badge = bodyObj.has("BADGENO") ? bodyObj.getString("BADGENO") : "0";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");
        String psid = PushUtils.getStringFromStorage(pnsid.equals("GCM") ? "GCM_PSID" : "UPNS_PSID", context);

        String useCuid = PushUtils.getCUID(context,"", pnsid);

        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");

        try {
            // A key failure gives 600, so pushServiceTask does not retry it.
            mAuthKey = getAuthKey(context, useCuid, psid, url, pnsid);
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
            return resultMap;
        }

        try {
            String urlStr = url + "rcv_init_badgeNo.ctl";

            // make http body
            final Map<String, String> mRequestParams = new HashMap<>();
            mRequestParams.put("AUTHKEY", mAuthKey);
            mRequestParams.put("DEVICE_ID", deviceId);
            mRequestParams.put("PNSID", pnsid);
            mRequestParams.put("APP_ID", PushUtils.getAppId(context));
            mRequestParams.put("BADGENO", badge);
            mRequestParams.put("PSID", psid);
            mRequestParams.put("CUID", useCuid);

            // http connect
            PushNetworkManager mPushConnector = new PushNetworkManager();
            mPushConnector.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String mResultBody = mPushConnector.post(urlStr, mRequestParams, context);
            checkHeader(mResultBody, resultMap);

            PushLog.d(TAG, "###badge count 초기화 : " + mResultBody);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, network included, becomes 600 with the exception message.
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
        }


        return resultMap;

    }

    /**
     * Tells rcv_appAlive.ctl that the app is alive. PNSID from the passed JSONObject, "" when
     * absent, picks the psid and auth-key slots, and the result code comes from checkHeader alone.
     */
    private Map<String, String> reqAppAlive(Context context, Object data) {

        Map<String, String> resultMap = new HashMap<>();
        JSONObject bodyObj = (JSONObject) data;
        String deviceId = PushUtils.getDeviceId(context);
        String pnsid = "";

        try {
            if (bodyObj.has("PNSID"))
                pnsid = bodyObj.getString("PNSID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", context, "");

        String useCuid = PushUtils.getCUID(context,"", pnsid);
        resultMap.put("RESULT_CODE", "200");
        resultMap.put("RESULT_MSG", "SUCCESS");
        String psid = pnsid.equals("GCM") == true ? PushUtils.getStringFromStorage("GCM_PSID", context) : PushUtils.getStringFromStorage("UPNS_PSID", context);

        try {
            mAuthKey = getAuthKey(context, useCuid, psid, url,pnsid);
        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
            return resultMap;
        }

        try {
            String urlStr = url + "rcv_appAlive.ctl";

            // make http body
            Map<String, String> mRequestParams = new HashMap<>();
            mRequestParams.put("AUTHKEY", mAuthKey);
            mRequestParams.put("APP_ID", PushUtils.getAppId(context));
            mRequestParams.put("PSID", psid);
            mRequestParams.put("CUID", useCuid);
            mRequestParams.put("DEVICE_ID", deviceId);
            mRequestParams.put("PNSID", pnsid);

            // http connect
            PushNetworkManager mPushConnector = new PushNetworkManager();
            mPushConnector.setTimeout(PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT",context,10000));
            String mResultBody = mPushConnector.post(urlStr, mRequestParams, context);
            checkHeader(mResultBody, resultMap);
            PushLog.d(TAG, "### appalive result : " + mResultBody);

        } catch (Exception e) {
            e.printStackTrace();
            resultMap.put("RESULT_CODE", "600");
            resultMap.put("RESULT_MSG", e.getMessage());
        }
        return resultMap;
    }

    /**
     * Folds a reply into resultMap with org.json. RESULT_CODE becomes the trimmed header code,
     * with "0000" rewritten to "200": " 0000 " gives "200", "40100" stays "40100", and a header
     * without the field gives "". An object BODY is copied as JSON text. Non-JSON input changes
     * nothing. Other exceptions, such as a reply without HEADER, reach the caller's handlers.
     */
    private void checkHeader(String body, Map<String, String> resultMap) {

        try {
            JSONObject bodyObj = new JSONObject(body);

            JSONObject headerObj = bodyObj.optJSONObject("HEADER");

            String resultCode = headerObj.optString("RESULT_CODE").trim();

            resultMap.put("RESULT_CODE", resultCode);

            if (resultCode.equals("0000"))
                resultMap.put("RESULT_CODE", "200");

            JSONObject bodyJsonObj = bodyObj.optJSONObject("BODY");

            if (bodyJsonObj != null) {
                resultMap.put("BODY", bodyJsonObj.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // PUSH SERVICE FUNCTION PUBLIC
    ////////////////////////////////////////////////////////////////////////////////

    public abstract void checkOnService(Context context, PushServiceInfo deviceInfo);

    /**
     * Entry points for subclasses to implement; no code in this class calls them. Work started
     * through pushServiceTask reports back through taskCompleted.
     */
    public abstract void registService(Context context, PushServiceInfo deviceInfo);

    public abstract void registPushUser(Context context, PushServiceInfo deviceInfo);

    public abstract void unRegistService(Context context);

    public abstract void unregistPushUser(Context context, PushServiceInfo deviceInfo);

    public abstract void sendSentAck(final Context context, ReadMessageInfo messageInfo);

    public abstract void sendReadAck(final Context context, ReadMessageInfo messageInfo);

    public abstract void sendMessage(Context context, SendMessageInfo messageInfo);

    public abstract void getServerConfig(Context context);

    public abstract void updatePushServiceDate(final Context context, PushServiceInfo messageInfo);

    public abstract void regGroup(Context context, String groupSeq);

    public abstract void unregGroup(Context context, String groupSeq);

    public abstract void registServiceAndUser(final Context context, PushServiceInfo data);

    public abstract void initBadgeNo(final Context context, JSONObject bodyObj);

    public abstract void reqAppAvlie(Context context, JSONObject bodyObj);

    public abstract void getReconnectInfo(Context context);

}
