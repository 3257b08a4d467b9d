/*
 * Parses an XML configuration asset into one static PushConfigInfo, then turns app calls into
 * broadcasts whose action is a package name plus ".ACTION_UPNS" or ".ACTION_GCM", with the
 * operation named in the "BUNDLE" extra. Many methods first build the configuration when it is
 * null. They then route by propertyPushType "ALL" to both channels, or by pushType (UPNS, UPNC,
 * GCM) to one. FCM token work runs in AsyncTask thread-pool tasks, while UPNS work only
 * broadcasts. State is shared through static fields and PushUtils storage keys such as CUID,
 * CNAME, GCM_PSID, UPNS_PSID and EDIT_PUSH_TYPE, and checkAllowCuid gates user-bound calls by the
 * allow-guest setting.
 */
package m.client.push.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.common.ReadMessageInfo;
import m.client.push.library.common.SendMessageInfo;
import m.client.push.library.service.GCMReceiverService;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.utils.FileUtils;
import m.client.push.library.utils.PushAESUtil;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The parsed settings live in static fields rather than in the instance, so every method reads the
 * same configuration no matter which instance calls it.
 */
public class PushManager {

    /** regist GCM service only */
    public static int REG_SERVICE_ONLY = 1;
    /** regist GCM service and user */
    public static int REG_SERVICE_AND_USER = 2;

    /**
     * Set at the end of initPushConfigInfo, even after a parse exception. While it is true, later
     * init calls only apply custom URLs from the JSON argument and then return. changePushService
     * clears it to force a full reparse.
     */
    public static boolean isPushInit = false;
    /**
     * Mode of the last GCM registration request. registerPushService writes REG_SERVICE_ONLY on
     * its GCM-only path, and the GCM-only paths of registerServiceAndUser and
     * registerServiceAndUserForChange write REG_SERVICE_AND_USER.
     */
    public static int sGcmRegType = REG_SERVICE_ONLY;
    /**
     * The one parsed configuration shared by all methods here. It is null until initPushConfigInfo
     * reaches the parse step, and each full parse replaces it with a new object.
     */
    private static PushConfigInfo mPushConfigInfo;
    /**
     * Static, so the library banner in initPushConfigInfo is printed once per process, even when
     * the configuration is parsed again.
     */
    static boolean isPrintLog = false;

    /**
     * Used only as the tag for the library banner; the other log calls pass their own tags.
     */
    String TAG = "UPNS";

    private PushManager() {
    }

    private static PushManager pushManagerInstance = null;

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static PushManager getInstance() {
        if (pushManagerInstance == null) {
            pushManagerInstance = new PushManager();
        }
        return pushManagerInstance;
    }

    /**
     * Parses the configuration on first use. If isPushInit is already true while the config was
     * cleared or never built, initPushConfigInfo returns early, and this method then returns null.
     */
    public PushConfigInfo getPushConfigInfo(Context pContext) {

        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

        return mPushConfigInfo;
    }

    /**
     * Only drops the cached object and leaves isPushInit as it is. A following getPushConfigInfo
     * therefore does not reparse unless isPushInit was reset first.
     */
    public void removePushConfigInfo(){

        if(mPushConfigInfo != null)
            mPushConfigInfo = null;
    }

    /**
     * Parses without custom URLs. Custom URLs stored by an earlier call are still picked up from
     * storage while the receiver and umpc elements are read.
     */
    public void initPushConfigInfo(Context pContext) {
        initPushConfigInfo(pContext, null);
    }


    /**
     * init push config info from Manifest.xml
     *
     * @param pContext
     * @param jsonObject custom server urls, may be null
     */
    public void initPushConfigInfo(Context pContext, JSONObject jsonObject) {

        // Declared outside the try so the finally block can close whatever stream was opened,
        // whether or not parsing succeeded.
        InputStream inputStream = null;

        // Default asset path. A non-empty KEY_MANIFEST_FILE user setting replaces it below.
        String manifestFile = "res/Manifest.xml";

        // The banner is printed only on the first call in the process, guarded by the static
        // isPrintLog.
        if (!isPrintLog) {
            Log.i(TAG, "============================ Push Library Info ============================");
            Log.i(TAG, "Push Library Release Version : " + "5.1.1.53");
            Log.i(TAG, "Push Library Release Date : 2020.12.10");
            Log.i(TAG, "Push Library Release TYPE : " + "FCM");
            Log.i(TAG, "===========================================================================");

            isPrintLog = true;
        }


        // This JSON part runs even after initialization is done, so custom URLs can be changed at
        // any time. Both keys are always stored, as empty strings when absent, which clears an
        // older custom value.
        if (jsonObject != null) {
            try {
                String customReceiverServerUrl = "";
                if (jsonObject.has("CUSTOM_RECEIVER_SERVER_URL")) {
                    customReceiverServerUrl = jsonObject.getString("CUSTOM_RECEIVER_SERVER_URL");
                }

                String customUpnsServerUrl = "";
                if (jsonObject.has("CUSTOM_UPNS_SERVER_URL")) {
                    customUpnsServerUrl = jsonObject.getString("CUSTOM_UPNS_SERVER_URL");
                }

                // string save.
                PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", customReceiverServerUrl, pContext);
                PushUtils.setStringToStorage("CUSTOM_UPNS_SERVER_URL", customUpnsServerUrl, pContext);

                // mPushConfigInfo ready
                if (mPushConfigInfo != null && !TextUtils.isEmpty(customReceiverServerUrl)) {
                    if (!customReceiverServerUrl.endsWith("/")) {
                        customReceiverServerUrl = customReceiverServerUrl + "/";
                    }
                    mPushConfigInfo.setReceiverServerUrl(customReceiverServerUrl);
                    PushUtils.setStringToStorage("RECEIVER_SERVER_URL", customReceiverServerUrl, pContext);
                }

                Log.i("Push", "CUSTOM URL SETTIING[" + customReceiverServerUrl + "]");

            } catch (JSONException e) {
                // A JSON error skips the remaining custom-URL steps. It does not stop the parse
                // below, and values stored before the error stay stored.
                PushLog.e("PushHandler", "[initPushConfigInfo] Check user settings.");
            }
        }


        // Everything below runs once until isPushInit is cleared. Repeated calls only get the
        // custom-URL handling above.
        if (isPushInit) {
            return;
        }

        // Action suffixes whose declared receivers are looked up in the app's compiled manifest
        // through AndroidXMLDecompress.
        String[] receiverParam = {".UPNS_MESSAGE_ARRIVED", ".GCM_MESSAGE_ARRIVED", ".ACTION_COMPLETED", ".ACTION_GCM", ".ACTION_UPNS"};

        AndroidXMLDecompress axml = new AndroidXMLDecompress(pContext);

        for (int i = 0; i < receiverParam.length; i++) {

            // Suffixes already cached in PushUtils are skipped, so only missing entries are looked
            // up and stored.
            if (PushUtils.getPathAndroidManifestReceiver(receiverParam[i]) == null) {
                PushUtils.putPathAndroidManifestReceiver(receiverParam[i], axml.getReceivers(new String[]{receiverParam[i]}));
            }

        }

        try {

            // A user-stored KEY_MANIFEST_FILE redirects the parse to another asset. Its default
            // equals the built-in path, so an unset value changes nothing.
            String keyManifestFile = PushUtils.getUserStringFromStorage("KEY_MANIFEST_FILE", pContext, "res/Manifest.xml");

            if (!TextUtils.isEmpty(keyManifestFile))
                manifestFile = keyManifestFile;

            // A missing asset or malformed XML throws here and lands in the outer catch.
            // mPushConfigInfo then stays as it was, and isPushInit is still set at the end.
            inputStream = pContext.getAssets().open(manifestFile);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(new InputSource(inputStream));
            // Merges adjacent text nodes, so each tag's first child holds its whole text value,
            // which every lookup below relies on.
            doc.getDocumentElement().normalize();

            // A fresh object replaces any earlier one, so settings from a previous parse do not
            // carry over into this one.
            mPushConfigInfo = new PushConfigInfo();

            //default push type
            mPushConfigInfo.setPushType("UPNS");
            // Both types start as UPNS and stay so when no receiver element is present. The
            // receiver loop below sets them from storage or from the file.
            mPushConfigInfo.setPropertyPushType("UPNS");
            String securityIndexes = null;

            // The lookup pattern used throughout is
            // getElementsByTagName(...).item(0).getChildNodes().item(0).getNodeValue(). A missing
            // tag or an empty element makes one call return null and the next call throw. Each
            // catch then turns that exception into the default value for the setting.
            try {
                securityIndexes = doc.getElementsByTagName("security-indexes").item(0).getChildNodes().item(0).getNodeValue();

                mPushConfigInfo.setSecurityIndexes(securityIndexes);
                mPushConfigInfo.setIsSecurityIndexes(true);
            }catch (Exception seEx){

                // Without a security-indexes value, a built-in list is used and flagged as not
                // coming from the file, and KEY_IS_SECURITY is stored as false.
                PushLog.d("init", "security-indexes defalut setting.");
                securityIndexes = "0x4ba 0x36e 0x72f 0x7ab 0x243 0x276 0x4fa 0x77d 0x598 0x72e 0x21b 0x5de 0x267 0x296 0x5f2 0x694";

                mPushConfigInfo.setSecurityIndexes(securityIndexes);
                mPushConfigInfo.setIsSecurityIndexes(false);

                PushUtils.setBoolToStorage("KEY_IS_SECURITY", false, pContext);

            }



            // A project-id tag supplies the app id directly. It also forces the push type to GCM
            // in the receiver loop and skips the storage migration check below.
            boolean isProjectIdTag = false;
            String appId = "";


            try {
                NodeList projectIdList = doc.getElementsByTagName("project-id");

                if(projectIdList != null && projectIdList.item(0) != null){

                    appId = projectIdList.item(0).getChildNodes().item(0).getNodeValue();
                    isProjectIdTag = true;
                    Logger.i("project code :: " + appId);
                }else{
                    // Without the tag, and also when reading it fails, the app id comes from the
                    // license file through FileUtils. Either way it is stored as PACKAGE_NAME
                    // after the umpc section.
                    appId = FileUtils.getAppIdFromLicense(pContext);
                }
            } catch (Exception Ex) {

                appId = FileUtils.getAppIdFromLicense(pContext);
            }



            // The search covers the whole document, so item(0) is the first log element anywhere,
            // including one nested in receiver. The receiver loop applies its own log element
            // again afterwards, and that later setting wins.
            NodeList logList = doc.getElementsByTagName("log");
            if (logList != null && logList.item(0) != null) {
                // Any value other than "y" in any case turns debug logging off. An empty log
                // element throws here and ends the parse through the outer catch.
                boolean issetDebugLog = logList.item(0).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("y");
                PushLog.setDebugOn(issetDebugLog);

                if(issetDebugLog){
                    PushLog.setUseLogging("Y", pContext);
                    // Debug logging also raises the Logger level to ALL. The off branch does not
                    // lower that level again.
                    Logger.setLevel = PushLog.ALL;
                }else{
                    PushLog.setUseLogging("N", pContext);
                }

            }


            NodeList optionList = doc.getElementsByTagName("option");

            // Without an option element, storage encryption defaults to on, and the loop below
            // runs zero times.
            if(optionList == null || optionList.getLength() == 0){
                // default setting
                PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, pContext);
            }


            // Option elements are applied in document order, so a later one overwrites the values
            // written by an earlier one.
            for (int k = 0; k < optionList.getLength(); k++) {

                Element optionElj = (Element) optionList.item(k);


                try {
                    String isEncryption = optionElj.getElementsByTagName("storage-encrypt").item(0).getChildNodes().item(0).getNodeValue();

                    // Only a present, non-empty value other than "y" turns storage encryption off.
                    // For example, "N" gives false, while "y", "Y", a missing tag or an empty
                    // element give true.
                    if(!TextUtils.isEmpty(isEncryption) && !isEncryption.equalsIgnoreCase("y"))
                        PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", false, pContext);
                    else{
                        PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, pContext);
                    }
                } catch (Exception e) {
                    PushUtils.setUserBooleanToStorage("KEY_IS_ENCRYPTION", true, pContext);
                }

                try {
                    String opensslHost = optionElj.getElementsByTagName("openssl-hostname").item(0).getChildNodes().item(0).getNodeValue();

                    // An empty or missing hostname stores an empty string under
                    // KEY_OPENSSL_HOSTNAME.
                    if(TextUtils.isEmpty(opensslHost)){
                        PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", "", pContext);
                    }else{
                        PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", opensslHost, pContext);
                    }

                } catch (Exception e) {
                    PushUtils.setStringToStorage("KEY_OPENSSL_HOSTNAME", "", pContext);
                }

                try {
                    String IsRefreshTokenRegist = optionElj.getElementsByTagName("refresh-token").item(0).getChildNodes().item(0).getNodeValue();

                    // The value is trimmed and lower-cased, so " Y " enables token refresh, while
                    // anything else or a missing tag disables it. registerGcmServiceAndUser reads
                    // this flag through isRefreshTokenRegist.
                    if(TextUtils.isEmpty(IsRefreshTokenRegist)){
                        PushUtils.setRefreshTokenRegist(pContext, false);
                    }else if(IsRefreshTokenRegist.trim().toLowerCase().equals("y")){
                        PushUtils.setRefreshTokenRegist(pContext, true);
                    }else{
                        PushUtils.setRefreshTokenRegist(pContext, false);
                    }

                } catch (Exception e) {
                    PushUtils.setRefreshTokenRegist(pContext, false);
                }

                try {
                    String isBroadCastFcm = optionElj.getElementsByTagName("broadcast-fcm").item(0).getChildNodes().item(0).getNodeValue();

                    // Same rule as refresh-token: only "y" after trimming, in any case, turns the
                    // broadcast-fcm flag on.
                    if(TextUtils.isEmpty(isBroadCastFcm)){
                        PushUtils.setBroadcastFcm(pContext, false);
                    }else if(isBroadCastFcm.trim().toLowerCase().equals("y")){
                        PushUtils.setBroadcastFcm(pContext, true);
                    }else{
                        PushUtils.setBroadcastFcm(pContext, false);
                    }

                } catch (Exception e) {
                    PushUtils.setBroadcastFcm(pContext, false);
                }


            }


            // without a project-id tag, migrate values from the old storage when it is not encrypted
            if (!isProjectIdTag) {
                // Reads the encryption flag just written by the option loop. When it is off,
                // decryptProcess copies entries from the older preference file. When it is on, the
                // migration flag is reset to false, so a later switch to unencrypted storage
                // migrates again.
                if (!PushUtils.getUserBooleanFromStorage("KEY_IS_ENCRYPTION", pContext, true)) {
                    decryptProcess(pContext);
                } else {
                    PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", false, pContext);
                }
            }



            // Each receiver element is processed in turn. Every pass overwrites the same config
            // fields and storage keys, so the last element's values win.
            NodeList receverList = doc.getElementsByTagName("receiver");


            for (int j = 0; j < receverList.getLength(); j++) {

                Element elj = (Element) receverList.item(j);

                try {
                    // A file-log value of "y" in any case turns on file logging. A missing tag
                    // marks file logging off in the config without calling PushLog.
                    String fileLog = elj.getElementsByTagName("file-log").item(0).getChildNodes().item(0).getNodeValue();

                    mPushConfigInfo.setFileLog(fileLog.toLowerCase().equals("y"));
                    PushLog.d("init", "file log :" + mPushConfigInfo.getIsFileLog());
                    if (mPushConfigInfo.getIsFileLog()) {
                        PushLog.setUseFileLogging(pContext, "Y", true);
                    } else {
                        PushLog.setUseFileLogDisable();
                    }
                } catch (Exception e) {
                    PushLog.d("init", "allow-guest defalut setting : true");
                    mPushConfigInfo.setFileLog(false);
                }


                try {
                    // Only "y" in any case keeps guests allowed, and any other value disables
                    // them. A missing tag keeps them allowed. checkAllowCuid reads this value.
                    String allowGuest = elj.getElementsByTagName("allow-guest").item(0).getChildNodes().item(0).getNodeValue();

                    mPushConfigInfo.setAllowGuest(allowGuest.toLowerCase().equals("y"));
                    PushLog.d("init", "allow-guest :" + mPushConfigInfo.getAllowGuest());
                } catch (Exception e) {
                    PushLog.d("init", "allow-guest defalut setting : true");
                    mPushConfigInfo.setAllowGuest(true);
                }


                String dataEnc = "n";

                //get push type.
                String type = PushUtils.getStringFromStorage("EDIT_PUSH_TYPE", pContext);


                // A type stored by changePushService under EDIT_PUSH_TYPE, read just above, takes
                // priority over the file. A project-id tag in turn overrides both with GCM.
                if (isProjectIdTag) {
                    type = "GCM";
                }

                if (TextUtils.isEmpty(type)) {
                    // The file type is read only when no type was stored. A missing
                    // android-push-type tag throws here without a local catch, so the rest of the
                    // parse is skipped through the outer catch.
                    type = elj.getElementsByTagName("android-push-type").item(0).getChildNodes().item(0).getNodeValue();
                    PushLog.d("android - push - type ", "pushtype [" + type + "]");
                } else {
                    PushLog.d("android - push - type  EDIT_PUSH_TYPE", "pushtype [" + type + "]");
                }
                // An "FCM" setting is normalized to "GCM" before it is stored in the config.
                if(type != null && type.equals("FCM")) type = "GCM";


                // For "ALL", pushType becomes UPNS for the UPNS-side logic, while propertyPushType
                // keeps "ALL"; that "ALL" value is what the dispatchers test to use both channels.
                // Example: ALL gives pushType UPNS and propertyPushType ALL, while GCM gives GCM
                // for both.
                if(type.equals("ALL")){
                    mPushConfigInfo.setPushType("UPNS");
                }else{
                    mPushConfigInfo.setPushType(type);
                }
                mPushConfigInfo.setPropertyPushType(type);

                PushLog.d("android - push - type  ", "setpushtype [" + mPushConfigInfo.getPushType() + "]");
                PushLog.d("android - push - type  ", "propertyPushType [" + mPushConfigInfo.getPropertyPushType() + "]");


                try {
                    dataEnc = elj.getElementsByTagName("data-encryption").item(0).getChildNodes().item(0).getNodeValue();
                } catch (Exception e) {
                    // data-encryption tag missing: keep "n"
                }


                // Data encryption "y" replaces pushType with UPNC and keeps propertyPushType,
                // whatever type was set before. For example, type UPNS with data-encryption y
                // gives pushType UPNC and propertyPushType UPNS.
                if (!TextUtils.isEmpty(dataEnc) && dataEnc.toLowerCase().trim().equals("y")) {
                    mPushConfigInfo.setPushType("UPNC");
                    mPushConfigInfo.setDataEnc(true);
                }


                // API_TYPE stores the final pushType, after the ALL and data-encryption
                // adjustments.
                PushUtils.setStringToStorage("API_TYPE", mPushConfigInfo.getPushType(), pContext);
                PushLog.d("init", "data-encryption : " + dataEnc);


                //custom page
                try {
                    // A leading slash is dropped, e.g. "/www/html/index.html" becomes
                    // "www/html/index.html". A missing tag sets an empty page.
                    String pushPage = elj.getElementsByTagName("page").item(0).getChildNodes().item(0).getNodeValue();


                    if (pushPage.startsWith("/")) {
                        pushPage = pushPage.substring(1, pushPage.length());
                    }

                    mPushConfigInfo.setPushPage(pushPage);


                } catch (Exception e) {
                    PushLog.v("PushHandler", "page tag default setting.");
                    mPushConfigInfo.setPushPage("");
                }


                //custom server
                String serverUrl;
                try {
                    serverUrl = elj.getElementsByTagName("server").item(0).getChildNodes().item(0).getNodeValue();
                } catch (Exception e) {
                    PushLog.e("PushHandler", "Not exist upmc server tag.");
                    serverUrl = "";
                }

                // A non-empty custom receiver URL from storage, written by the JSON branch above,
                // replaces the file value before the trailing slash is ensured. For example,
                // "server/upmc" becomes "server/upmc/".
                if (!PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", pContext, "").equals("")) {
                    serverUrl = PushUtils.getStringFromStorage("CUSTOM_RECEIVER_SERVER_URL", pContext);
                }
                if (!serverUrl.endsWith("/")) {
                    serverUrl += "/";
                }
                mPushConfigInfo.setReceiverServerUrl(serverUrl);
                // The resolved URL is kept both in the config and in storage under
                // RECEIVER_SERVER_URL, so later requests can read either one.
                PushUtils.setStringToStorage("RECEIVER_SERVER_URL", serverUrl, pContext);


                //custom log server
                String logServerUrl;
                try {
                    logServerUrl = elj.getElementsByTagName("log-server").item(0).getChildNodes().item(0).getNodeValue();
                } catch (Exception e) {
                    PushLog.i("PushHandler", "Not exist log server tag.");
                    logServerUrl = "";
                }

                if (!PushUtils.getStringFromStorage("CUSTOM_LOG_SERVER_URL", pContext, "").equals("")) {
                    logServerUrl = PushUtils.getStringFromStorage("CUSTOM_LOG_SERVER_URL", pContext);
                }

                // A trailing slash is added only to a non-empty log URL. An empty one is still
                // stored, which clears any earlier LOG_SERVER_URL.
                if (!TextUtils.isEmpty(logServerUrl)) {
                    if (!logServerUrl.endsWith("/")) {
                        logServerUrl += "/";
                    }
                    mPushConfigInfo.setLogServerUrl(logServerUrl);
                    PushUtils.setStringToStorage("LOG_SERVER_URL", logServerUrl, pContext);
                } else {
                    PushUtils.setStringToStorage("LOG_SERVER_URL", logServerUrl, pContext);
                }

                NodeList timeOut = elj.getElementsByTagName("timeout");
                if (timeOut != null && timeOut.item(0) != null) {
                    // The config keeps the text, while storage keeps the parsed number. The text
                    // must be a plain integer: surrounding spaces make parseInt throw, which ends
                    // the parse through the outer catch.
                    String timeout = timeOut.item(0).getChildNodes().item(0).getNodeValue();
                    mPushConfigInfo.setTimeout(timeout);
                    PushUtils.setIntToStorage("KEY_RECEIVER_SERVER_TIMEOUT", Integer.parseInt(timeout), pContext);
                }


                // This receiver-level log element is applied after the document-level one, so it
                // decides the final debug setting when both exist.
                NodeList receiverLogList = elj.getElementsByTagName("log");
                if (receiverLogList.item(0) != null) {
                    boolean issetDebugLog = receiverLogList.item(0).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("y");
                    PushLog.setDebugOn(issetDebugLog);

                    if(issetDebugLog){
                        PushLog.setUseLogging("Y", pContext);
                        Logger.setLevel = PushLog.ALL;
                    }else{
                        PushLog.setUseLogging("N", pContext);
                    }

                }


                //device type init
                try {
                    // Defaults when the tags are absent: device-type "mobile", version "4.0",
                    // customer-code empty, policy "user". A device type of "stb" changes the name
                    // that registerUpnsService sends.
                    String deviceType = elj.getElementsByTagName("device-type").item(0).getChildNodes().item(0).getNodeValue();
                    mPushConfigInfo.setDeviceType(deviceType);
                } catch (Exception e) {
                    PushLog.e("PushHandler", "device-type tag default setting.");
                    mPushConfigInfo.setDeviceType("mobile");
                }


                //UMPC version init
                try {
                    String version = elj.getElementsByTagName("version").item(0).getChildNodes().item(0).getNodeValue();
                    mPushConfigInfo.setVersion(version);

                } catch (Exception e) {
                    PushLog.e("PushHandler", "version tag default setting.");
                    mPushConfigInfo.setVersion("4.0");
                }


                //UMPC customercode init
                try {
                    String customercode = elj.getElementsByTagName("customer-code").item(0).getChildNodes().item(0).getNodeValue();
                    mPushConfigInfo.setCustomerCode(customercode);
                } catch (Exception e) {
                    PushLog.i("PushHandler", "customer-code tag default setting.");
                    mPushConfigInfo.setCustomerCode("");
                }

                //UMPC serverpolicy init
                try {
                    // The register and unregister methods below compare this policy with "user" to
                    // choose between the real CUID and GUEST on the GCM side.
                    String serverPolicy = elj.getElementsByTagName("policy").item(0).getChildNodes().item(0).getNodeValue();
                    mPushConfigInfo.setServerPolicy(serverPolicy);

                } catch (Exception e) {
                    PushLog.e("PushHandler", "policy tag default setting.");
                    mPushConfigInfo.setServerPolicy("user");
                }

                //show token statue.
                try {
                    // Only "y" in any case stores true under KEY_IS_TOKEN_ACQUIRE_INFO. A missing
                    // tag stores false.
                    boolean toastShow = elj.getElementsByTagName("show-fail-acquire-token").item(0).getChildNodes().item(0).getNodeValue().toLowerCase().equals("y");
                    PushUtils.setBoolToStorage("KEY_IS_TOKEN_ACQUIRE_INFO", toastShow, pContext);
                    PushLog.i("PushHandler", "show token info : " + toastShow);

                } catch (Exception e) {

                    PushUtils.setBoolToStorage("KEY_IS_TOKEN_ACQUIRE_INFO", false, pContext);
                }


                //gcm senderId init.
                try {
                    // The sender id is read only for GCM-side setups: pushType GCM or FCM, or
                    // propertyPushType ALL. A non-empty gcm-sender-id wins, otherwise
                    // fcm-sender-id is used. The result goes into the config and into the static
                    // PushConstants.GCM_SENDER_ID.
                    if (mPushConfigInfo.getPushType().equals("GCM") || mPushConfigInfo.getPushType().equals("FCM") || mPushConfigInfo.getPropertyPushType().equals("ALL")) {

                        String senderID = "";

                        NodeList senderIdList = elj.getElementsByTagName("gcm-sender-id");


                        if (senderIdList != null && senderIdList.getLength() > 0) {
                            // An empty gcm-sender-id element has no child node and throws here
                            // rather than reaching the else branch. The catch below then reads
                            // fcm-sender-id, so both cases end up with the same fallback.
                            if (!TextUtils.isEmpty(senderIdList.item(0).getChildNodes().item(0).getNodeValue())) {
                                senderID = senderIdList.item(0).getChildNodes().item(0).getNodeValue();
                            } else {
                                senderIdList = elj.getElementsByTagName("fcm-sender-id");
                                senderID = senderIdList.item(0).getChildNodes().item(0).getNodeValue();
                            }
                        } else {
                            senderIdList = elj.getElementsByTagName("fcm-sender-id");
                            senderID = senderIdList.item(0).getChildNodes().item(0).getNodeValue();
                        }
                        mPushConfigInfo.setGcmSenderId(senderID);
                        PushConstants.GCM_SENDER_ID = senderID;


                    }
                } catch (Exception e) {
                    // Reached when any lookup above fails. A second attempt reads fcm-sender-id
                    // directly. If that also fails, the sender id stays unset and only an error is
                    // logged.
                    try {
                        //pushtype fcm sender id does not exist
                        String senderID = elj.getElementsByTagName("fcm-sender-id").item(0).getChildNodes().item(0).getNodeValue();
                        mPushConfigInfo.setGcmSenderId(senderID);
                        PushConstants.GCM_SENDER_ID = senderID;
                    } catch (Exception e2) {
                        Logger.e("Not declared SENDER ID");

                    }
                }


                //userphone use.
                try {
                    // Only "y" in any case turns the phone-number option on. A missing tag turns
                    // it off.
                    boolean usePhone = elj.getElementsByTagName("use-phone_number").item(0).getChildNodes().item(0).getNodeValue().toLowerCase().equals("y");
                    PushUtils.setUsePhoneNumber(pContext, usePhone);
                } catch (Exception e) {
                    PushLog.e("PushHandler", "use-phone_number tag default setting. = false");
                    PushUtils.setUsePhoneNumber(pContext, false);
                }


                //receive permission usage.
                try {
                    String useRecvPermission = elj.getElementsByTagName("use-permission").item(0).getChildNodes().item(0).getNodeValue();
                    // "Y" in any case turns the receive-permission flag on. A missing tag leaves
                    // it off.
                    boolean useReceivePermission = "Y".equalsIgnoreCase(useRecvPermission);
                    mPushConfigInfo.setUsePermission(useReceivePermission);

                    PushLog.d("PushHandler", "useReceivePermission: " + useRecvPermission);

                } catch (Exception e) {
                    PushLog.d("PushHandler", "use-permission tag default setting. useReceivePermission: N");
                    mPushConfigInfo.setUsePermission(false);
                }

            }


            //umpc
            NodeList umpcList = doc.getElementsByTagName("umpc");
            // Each umpc element writes the same storage keys, so the last one wins.
            for (int i = 0; i < umpcList.getLength(); i++) {

                Element el = (Element) umpcList.item(i);
                NodeList attributes = null;


                try {
                    //upmc server url init
                    String umpcServerUrl;
                    try {
                        attributes = el.getElementsByTagName("server");
                        umpcServerUrl = attributes.item(0).getChildNodes().item(0).getNodeValue();
                    } catch (Exception e) {
                        PushLog.e("PushHandler", "Not exist umpc server tag.");
                        umpcServerUrl = "";
                    }

                    // A stored CUSTOM_UMPC_SERVER_URL replaces the file value. A trailing slash is
                    // then ensured before the URL is stored as UMPC_SERVER_URL.
                    if (!TextUtils.isEmpty(PushUtils.getStringFromStorage("CUSTOM_UMPC_SERVER_URL", pContext, ""))) {
                        umpcServerUrl = PushUtils.getStringFromStorage("CUSTOM_UMPC_SERVER_URL", pContext);
                    }

                    if (!umpcServerUrl.endsWith("/")) {
                        umpcServerUrl += "/";
                    }
                    if (!TextUtils.isEmpty(umpcServerUrl)) {
                        PushUtils.setStringToStorage("UMPC_SERVER_URL", umpcServerUrl, pContext);

                        PushLog.i("PushHandler", "umpc url : " + attributes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    //umpc timeout init
                    String timeout = el.getElementsByTagName("timeout").item(0).getChildNodes().item(0).getNodeValue();
                    // The timeout is trimmed before parsing, so " 15000 " is accepted. A missing
                    // or non-numeric value stores 30000.
                    int umpcTimeout = Integer.parseInt(timeout.trim());
                    PushUtils.setIntToStorage("UMPC_UMPC_TIMEOUT", umpcTimeout, pContext);
                } catch (Exception e) {
                    PushUtils.setIntToStorage("UMPC_UMPC_TIMEOUT", 30000, pContext);
                }

            }


            // Stored after all receiver and umpc settings, whether the id came from project-id or
            // from the license file.
            PushUtils.setStringToStorage("PACKAGE_NAME", appId, pContext);


            //upns
            if (!mPushConfigInfo.getPushType().equals("GCM")) {
                // The upns section is read only when pushType is not GCM. That covers UPNS, UPNC,
                // and the UPNS that an ALL setting produces.
                NodeList upnsList = doc.getElementsByTagName("upns");
                for (int i = 0; i < upnsList.getLength(); i++) {
                    Element el = (Element) upnsList.item(i);

                    // Each upns element overwrites the same settings, so the last one wins.
                    if(el == null)
                        continue;

                    //upns agent service type save(inapp or agent) init
                    NodeList serviceType = el.getElementsByTagName("agent-service-type");
                    if (serviceType != null) {
                        // The agent-service-type value is compared with "inapp" and "agent" by the
                        // start and register methods of this class.
                        mPushConfigInfo.setUpnsServiceType(serviceType.item(0).getChildNodes().item(0).getNodeValue());
                    }

                    // agent type save.
                    if ("agent".equals(mPushConfigInfo.getUpnsServiceType())) {
                        //agent apk name
                        NodeList apkName = el.getElementsByTagName("agent-apk-name");
                        // Agent apk name, package name and class path are read only for the agent
                        // type. getReceivedPackageName and runPushAgent use the package name to
                        // address the agent.
                        if (apkName != null) {
                            mPushConfigInfo.setAgentApkName(apkName.item(0).getChildNodes().item(0).getNodeValue());
                        }

                        //agent package name
                        NodeList packageName = el.getElementsByTagName("agent-package-name");
                        if (packageName != null) {
                            mPushConfigInfo.setAgentPackageName(packageName.item(0).getChildNodes().item(0).getNodeValue());


                        }

                        //upns classpath save(inapp or agent) init
                        NodeList upnsClassPath = el.getElementsByTagName("agent-classpath");
                        if (upnsClassPath != null) {
                            mPushConfigInfo.setUpnsClassPath(upnsClassPath.item(0).getChildNodes().item(0).getNodeValue());
                        }

                    }

                    if (mPushConfigInfo.getPushType().equals("GCM")) {
                    } else {


                        try {
                            // the value is not used; only the presence of the tag is checked
                            el.getElementsByTagName("agent-server-url").item(0).getChildNodes().item(0).getNodeValue();

                        } catch (Exception e) {
                            PushLog.d("PushHandler", "Not exist agent-server-url tag.");
                        }


                        if (!PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", pContext, "").equals("")) {
                            PushUtils.getStringFromStorage("CUSTOM_UPNS_SERVER_URL", pContext);
                        }


                        // restart interval save(inapp or agent) init
                        NodeList restartInterval = el.getElementsByTagName("agent-restart-interval");
                        // agent-restart-interval is given in seconds: "300" gives a keep-alive
                        // time of 300 * 1000 = 300000 ms. A non-numeric value only skips the
                        // keep-alive update; the text is still set in the config and stored as
                        // RESTART_INTERVAL.
                        if (restartInterval != null && restartInterval.item(0) != null) {


                            String strRestartInterval = restartInterval.item(0).getChildNodes().item(0).getNodeValue();
                            mPushConfigInfo.setUpnsRestartInterval(strRestartInterval);

                            // second
                            try {
                                long upnsRestartInterval = Long.parseLong(strRestartInterval);

                                Logger.e("restart interval : " + upnsRestartInterval);

                                PushUtils.setKeepAliveTime(upnsRestartInterval * 1000, pContext);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            PushUtils.setStringToStorage("RESTART_INTERVAL", strRestartInterval, pContext);


                            // Whenever the upns section is read, the MQTT keep-alive wait is set
                            // to a fixed 10.
                            PushUtils.setMqttKeepAliveWaitSecs(10, pContext);




                        }else{
                            // default app alive interval
                            String strRestartInterval = "60";
                            // Without the tag, the interval defaults to 60 seconds, giving a 60000
                            // ms keep-alive time, and the config's restart interval is left unset.
                            PushUtils.setStringToStorage("RESTART_INTERVAL", strRestartInterval, pContext);
                            Logger.i("restart interval (default setting) :" + strRestartInterval);

                            PushUtils.setKeepAliveTime(Integer.parseInt(strRestartInterval) * 1000, pContext);
                            PushUtils.setMqttKeepAliveWaitSecs(10, pContext);
                        }

                        //receive Confirm type
                        NodeList receiveConfirm = el.getElementsByTagName("agent-receive-confirm");
                        // agent-receive-confirm is copied to the config and stored as
                        // KEY_RECEIVE_CONFIRM_TYPE. Without the tag, neither value changes.
                        if (receiveConfirm != null && receiveConfirm.item(0) != null) {

                            String confirmType = receiveConfirm.item(0).getChildNodes().item(0).getNodeValue();
                            mPushConfigInfo.setReceiveConfirmType(confirmType);

                            //receive confirm type 저장
                            PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", confirmType, pContext);
                        }

                        try {
                            String reconnectInterval = el.getElementsByTagName("reconnect-interval").item(0).getChildNodes().item(0).getNodeValue();

                            // One value sets all three retry intervals, e.g. "5" gives 5000 ms
                            // each. Three comma-separated values set them in order, e.g. "5,10,20"
                            // gives 5000, 10000 and 20000 ms. With only two values, reading the
                            // third index throws, and the catch keeps the previous constants and
                            // logs them.
                            String[] reconnectValue = reconnectInterval.split(",");
                            if (reconnectValue != null && reconnectValue.length == 1) {
                                PushConstants.RETRY_INTERVAL_CNT1 =
                                        PushConstants.RETRY_INTERVAL_CNT2 =
                                                PushConstants.RETRY_INTERVAL_CNT3 = Integer.parseInt(reconnectValue[0].trim()) * 1000;
                            } else if (reconnectValue != null && reconnectInterval.length() > 2) {
                                int reconnectValue1 = Integer.parseInt(reconnectValue[0].trim());
                                int reconnectValue2 = Integer.parseInt(reconnectValue[1].trim());
                                int reconnectValue3 = Integer.parseInt(reconnectValue[2].trim());

                                PushConstants.RETRY_INTERVAL_CNT1 = reconnectValue1 * 1000;
                                PushConstants.RETRY_INTERVAL_CNT2 = reconnectValue2 * 1000;
                                PushConstants.RETRY_INTERVAL_CNT3 = reconnectValue3 * 1000;

                            }
                            PushLog.d("PushHandler", "reconnect-interval: " +
                                    " reconnect-interval1: " + PushConstants.RETRY_INTERVAL_CNT1 +
                                    " reconnect-interval2: " + PushConstants.RETRY_INTERVAL_CNT2 +
                                    " reconnect-interval3: " + PushConstants.RETRY_INTERVAL_CNT3);


                        } catch (Exception e) {
                            PushLog.d("PushHandler", "reconnect-interval tag default setting: " +
                                    " reconnect-interval1: " + PushConstants.RETRY_INTERVAL_CNT1 +
                                    " reconnect-interval2: " + PushConstants.RETRY_INTERVAL_CNT2 +
                                    " reconnect-interval3: " + PushConstants.RETRY_INTERVAL_CNT3);
                        }
                        try {
                            String reallocateInterval = el.getElementsByTagName("reallocate-interval").item(0).getChildNodes().item(0).getNodeValue();

                            // Parsed the same way as reconnect-interval, in seconds converted to
                            // milliseconds, for the three reallocate intervals. For example, "30"
                            // gives 30000 ms for all three.
                            String[] reallocateValue = reallocateInterval.split(",");

                            if (reallocateValue != null && reallocateValue.length == 1) {
                                PushConstants.REALLOCATE_INTERVAL_CNT1 =
                                        PushConstants.REALLOCATE_INTERVAL_CNT2 =
                                                PushConstants.REALLOCATE_INTERVAL_CNT3 = Integer.parseInt(reallocateValue[0].trim()) * 1000;
                            } else if (reallocateValue != null && reallocateInterval.length() > 2) {
                                int reallocateValue1 = Integer.parseInt(reallocateValue[0].trim());
                                int reallocateValue2 = Integer.parseInt(reallocateValue[1].trim());
                                int reallocateValue3 = Integer.parseInt(reallocateValue[2].trim());

                                PushConstants.REALLOCATE_INTERVAL_CNT1 = reallocateValue1 * 1000;
                                PushConstants.REALLOCATE_INTERVAL_CNT2 = reallocateValue2 * 1000;
                                PushConstants.REALLOCATE_INTERVAL_CNT3 = reallocateValue3 * 1000;
                            }

                            PushLog.d("PushHandler", "reallocate-interval: " +
                                    " reallocate-interval1: " + PushConstants.REALLOCATE_INTERVAL_CNT1 +
                                    " reallocate-interval2: " + PushConstants.REALLOCATE_INTERVAL_CNT2 +
                                    " reallocate-interval3: " + PushConstants.REALLOCATE_INTERVAL_CNT3);

                        } catch (Exception e) {
                            PushLog.d("PushHandler", "reallocate-interval tag default setting: " +
                                    " reallocate-interval1: " + PushConstants.REALLOCATE_INTERVAL_CNT1 +
                                    " reallocate-interval2: " + PushConstants.REALLOCATE_INTERVAL_CNT2 +
                                    " reallocate-interval3: " + PushConstants.REALLOCATE_INTERVAL_CNT3);
                        }

                        try {
                            // Stored as text in PushConstants.MAX_ATTEMPTS. A missing tag keeps
                            // the current value.
                            PushConstants.MAX_ATTEMPTS = el.getElementsByTagName("retry-regist-count").item(0).getChildNodes().item(0).getNodeValue();
                        } catch (Exception e) {
                            PushLog.d("PushHandler", "retry-regist-count tag default setting. retry-regist-count: " + PushConstants.MAX_ATTEMPTS);
                        }

                        try {
                            String mqTimeOut = el.getElementsByTagName("mqtt-timeout").item(0).getChildNodes().item(0).getNodeValue();


                            // Values of 4 or less are raised to 4, so "2" stores 4. An empty
                            // element or non-numeric text ends in the catch, which stores 10.
                            if (TextUtils.isEmpty(mqTimeOut)) {
                                mqTimeOut = String.valueOf(10);
                            }
                            int mqTo = Integer.parseInt(mqTimeOut);

                            if(mqTo <= 4) mqTo = 4;

                            PushUtils.setIntToStorage("KEY_MQTT_TIMEOUT", mqTo, pContext);

                            PushLog.d("PushHandler", "mqtt-timeout: " + mqTimeOut);

                        } catch (Exception e) {
                            PushLog.d("PushHandler", "mqtt-timeout tag default setting. mqtt-timeout: 10");
                            PushUtils.setIntToStorage("KEY_MQTT_TIMEOUT", 10, pContext);
                        }

                    }

                }

            }


        } catch (Exception e) {
            // Any failure not caught locally ends the parse here. Whatever was already set on the
            // new config object is kept.
            e.printStackTrace();
        } finally {
            // The asset stream is closed whether or not parsing succeeded.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // Set even after a failed parse, so init is not retried until isPushInit is cleared, as
        // changePushService does.
        isPushInit = true;


    }


    /**
     * Copies the entries of the older preference file, named after the package plus
     * ".PUSH_CONFIG_40", into user storage. KEY_IS_MIGRATION guards entry and is set afterwards,
     * so the copy runs once. String keys and values are decrypted with PushAESUtil. Booleans, ints
     * and longs are copied unchanged, and other value types are skipped.
     */
    private void decryptProcess(Context pContext) {

        if(!PushUtils.getUserBooleanFromStorage("KEY_IS_MIGRATION", pContext, false)) {
            try {

                // MODE_MULTI_PROCESS asks SharedPreferences to pick up changes written by other
                // processes of the app.
                SharedPreferences otherSP = pContext.getApplicationContext().getSharedPreferences(pContext.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                Map<String, ?> allEntries = otherSP.getAll();


                if(allEntries == null){
                    PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", true, pContext);
                }else {


                    for(String key : allEntries.keySet()){

                        //check type
                        Object obj = allEntries.get(key);
                        // A failure on one entry is printed, and the loop continues with the next
                        // key.
                        try {

                            PushAESUtil aesUtil = PushAESUtil.getInstance(pContext);

                            if (obj instanceof String) {

                                String value = otherSP.getString(key, "");

                                // Entries with an empty key are not copied.
                                if(!TextUtils.isEmpty(key)) {

                                    try {
                                        // The value is decrypted before the key. If decrypting the
                                        // key throws, the catch stores the already-decrypted value
                                        // under the raw key. If the value fails, both are stored
                                        // raw.
                                        value = aesUtil.decrypt(value);
                                        key = aesUtil.decrypt(key);
                                        PushUtils.setUserStringToStorage(key, value, pContext);

                                    } catch (Exception e) {
                                        PushUtils.setUserStringToStorage(key, value, pContext);

                                    }
                                }
                            }else if(obj instanceof Boolean) {
                                boolean value = otherSP.getBoolean(key, false);
                                PushUtils.setUserBooleanToStorage(key, value, pContext);
                            }else if(obj instanceof Integer) {
                                int value = otherSP.getInt(key, 0);
                                PushUtils.setUserIntToStorage(key, value, pContext);
                            }else if(obj instanceof Long){
                                long value = otherSP.getLong(key, 0);
                                PushUtils.setUserLongToStorage(key, value, pContext);
                            }


                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }


                    // Marked done even if some entries failed, so the copy is not attempted again
                    // while the flag stays true.
                    PushUtils.setUserBooleanToStorage("KEY_IS_MIGRATION", true, pContext);

                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the active push type at runtime. The JSON must hold EDIT_PUSH_TYPE; a missing key
     * throws a JSONException, which the catch prints. Nothing is done when the new type is empty
     * or equals the current pushType.
     */
    public void changePushService(Context context, JSONObject jsonObject) {

        if(mPushConfigInfo==null){
            initPushConfigInfo(context);
        }

        try {
            // The comparison uses pushType, which is UPNS for ALL and UPNC when data encryption is
            // on. For example, EDIT_PUSH_TYPE "UPNS" with a saved UPNC still counts as a change.
            String savedPushType = mPushConfigInfo.getPushType();
            String editPushType = jsonObject.getString("EDIT_PUSH_TYPE");

            if (TextUtils.isEmpty(editPushType) || editPushType.equals(savedPushType)) {
                PushLog.e("PushHandler", "changePushService editPushType: " + editPushType);
                PushLog.e("PushHandler", "changePushService savedPushType: " + savedPushType);
                return;
            }

            // Stored before the reparse, so initPushConfigInfo takes this type instead of the
            // file's android-push-type.
            PushUtils.setStringToStorage("EDIT_PUSH_TYPE", editPushType, context);

            // unregister service
            if ("GCM".equals(savedPushType)) {
                // Only the channel in use is unregistered: GCM for GCM, UPNS for UPNS, and both
                // for any other saved type such as UPNC. These variants send the FOR_CHANGE
                // operations. The GCM one runs on a background task, so it may not have finished
                // when the code continues.
                unregisterGcmServiceForChange(context);

            } else if ("UPNS".equals(savedPushType)) {
                unregisterUpnsServiceForChange(context);

            } else {
                unregisterGcmServiceForChange(context);
                unregisterUpnsServiceForChange(context);
            }

            // init config info, parsed anew with the stored type
            isPushInit = false;
            // Clearing isPushInit forces a full parse, which builds a new config object with the
            // stored type. No JSON is passed, so custom URLs come from storage.
            initPushConfigInfo(context);


            // get cuid/cname
            String cuid;
            // CUID and CNAME come from the JSON when present, otherwise from storage with "GUEST"
            // as the default, as in registerServiceAndUser.
            if(jsonObject.has("CUID")) {
                cuid = jsonObject.getString("CUID");
            }else{
                cuid = PushUtils.getStringFromStorage("CUID", context, "GUEST");
            }

            String cname;
            if(jsonObject.has("CNAME")) {
                cname = jsonObject.getString("CNAME");
            }else{
                cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
            }

            // When guests are disallowed, an empty or guest CUID stops here after the old channel
            // was already unregistered, so no new registration is sent.
            if(!checkAllowCuid(context, cuid))
                return;


            // register service and user
            final String userId = cuid;
            final String userName = cname;

            // new Handler() binds to the calling thread's Looper, so this method needs a thread
            // that has one. The registration then runs 500 ms later on that thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    registerServiceAndUserForChange(context, userId, userName);
                }
            }, 500);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * start push service
     *
     * @param pContext
     */
    public void startPushService(Context pContext) {


        // Broadcasts only for a non-GCM pushType (UPNS or UPNC) and only once a UPNS_SERVER_URL is
        // stored.
        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

        if (!mPushConfigInfo.getPushType().equals("GCM") && PushUtils.getStringFromStorage("UPNS_SERVER_URL",pContext, null) != null) {
            Intent startServiceIntent = new Intent(pContext.getPackageName() + ".START_PUSHSERVICE");
            // The whole config object travels in the START_PUSHSERVICE broadcast under the
            // push_config_info extra.
            startServiceIntent.putExtra("push_config_info", mPushConfigInfo);
            PushUtils.sendBroadcast(pContext, startServiceIntent);
        }


    }


    /**
     * stop push service
     *
     * @param pContext
     */
    public void stopPushService(Context pContext) {


        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

       	Logger.i("stop service");

        // Skipped for GCM and FCM. Any other type gets a STOP_PUSHSERVICE broadcast.
        if (!mPushConfigInfo.getPushType().equals("GCM") && !mPushConfigInfo.getPushType().equals("FCM")) {


            Intent stopServiceIntent = new Intent(pContext.getPackageName() + ".STOP_PUSHSERVICE");

            PushUtils.sendBroadcast(pContext, stopServiceIntent);



        }
    }

    /**
     * stop push service
     *
     * @param pContext
     */
    public void stopUPNSService(Context pContext) {


        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

        Logger.i("stop upns service");

        try {

            // The reverse condition of stopPushService: STOP_PUSHSERVICE is broadcast only for GCM
            // or FCM types. Any exception is ignored.
            if (mPushConfigInfo.getPushType().equals("GCM") || mPushConfigInfo.getPushType().equals("FCM")) {


                Intent stopServiceIntent = new Intent(pContext.getPackageName() + ".STOP_PUSHSERVICE");

                PushUtils.sendBroadcast(pContext, stopServiceIntent);

            }
        }catch (Exception e){

        }
    }

    /**
     * regist push service
     *
     * @param pContext
     */
    public void registPushUser(Context pContext) {
        // Uses the stored user values, with "GUEST" when nothing is stored.
        String cuid = PushUtils.getStringFromStorage("CUID",pContext, "GUEST");
        String cname = PushUtils.getStringFromStorage("CNAME",pContext,"GUEST");

        registPushUser(pContext, cuid, cname);


    }

    public void registPushUser(Context pContext, String cuid, String cname) {


        // checkAllowCuid also builds the config when it is null, and the mPushConfigInfo calls
        // below rely on that.
        if(!checkAllowCuid(pContext, cuid))
            return;

        // With ALL, the GCM user registration is sent only under the "user" policy, while the UPNS
        // one is always sent. Otherwise, pushType UPNS goes to UPNS, and every other type,
        // including UPNC, goes to GCM.
        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {

            if (mPushConfigInfo.getServerPolicy().equals("user")) {
                registGcmPushUser(pContext, cuid, cname);
            }
            registUpnsPushUser(pContext, cuid, cname);

        } else if (mPushConfigInfo.getPushType().equals("UPNS")) {
            registUpnsPushUser(pContext, cuid, cname);
        } else {
            registGcmPushUser(pContext, cuid, cname);
        }


    }

    /**
     * regist upns push service
     *
     * @param pContext
     * @param cuid     - user cuid
     * @param cname    - user cname
     */
    private void registUpnsPushUser(Context pContext, String cuid, String cname) {

        if(!checkAllowCuid(pContext, cuid))
            return;

        // The request carries the app and device ids, the user, the server URLs and the restart
        // interval from the config. The receiver reads it from the regist_push_info extra.
        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set app id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user info */
        registPushInfo.setCuid(cuid);
        /** set user name */
        registPushInfo.setCname(cname);
        /** set upns server url */
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

        Intent registPushIntent;

        // UPNS and UPNC differ only in the pns id. Both use the .UPNS_REG_USER operation on
        // ACTION_UPNS with the stored UPNS_PSID.
        if (mPushConfigInfo.getPushType().equals("UPNS")) {
            /** set upns pns id */
            registPushInfo.setPnsid("UPNS");
            /** set upns ps id */
            registPushInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", pContext));
            /** create regist upns push intent */
            registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_UPNS");
            registPushIntent.putExtra("BUNDLE", ".UPNS_REG_USER");


        } else {
            /** set upns pns id */
            registPushInfo.setPnsid("UPNC");
            /** set upns ps id */
            registPushInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", pContext));
            /** create regist upnc push intent */
            registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_UPNS");
            registPushIntent.putExtra("BUNDLE", ".UPNS_REG_USER");

        }

        registPushIntent.putExtra("regist_push_info", registPushInfo);

        PushUtils.sendBroadcast(pContext, registPushIntent);

    }

    /**
     * regist gcm push service
     *
     * @param pContext
     * @param cuid     - user cuid
     * @param cname    - user cname
     */
    private void registGcmPushUser(Context pContext, String cuid, String cname) {


        if(!checkAllowCuid(pContext, cuid))
            return;

        // Same fields as the UPNS request, but with pns id GCM, the stored GCM_PSID and the
        // .GCM_REG_USER operation on ACTION_GCM.
        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set app id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user info */
        registPushInfo.setCuid(cuid);
        /** set user name */
        registPushInfo.setCname(cname);
        /** set upns server url */
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
        /** set gcm pns id */
        registPushInfo.setPnsid("GCM");
        /** set gcm ps id */
        registPushInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", pContext));
        /** create regist gcm push intent */
        Intent registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_GCM");
        registPushIntent.putExtra("BUNDLE", ".GCM_REG_USER");
        registPushIntent.putExtra("regist_push_info", registPushInfo);


        PushUtils.sendBroadcast(pContext, registPushIntent);


    }


    /**
     * unregist push service
     *
     * @param pContext - application context
     */
    public void unregistPushUser(Context pContext) {
        String cuid = PushUtils.getStringFromStorage("CUID", pContext,"GUEST");
        String cname = PushUtils.getStringFromStorage("CNAME", pContext,"GUEST");

        unregistPushUser(pContext, cuid, cname);
    }

    /**
     * unregist push service
     *
     * @param pContext - application context
     * @param cuid     - user cuid
     * @param cname    - user cname
     */
    public void unregistPushUser(Context pContext, String cuid, String cname) {

        if(!checkAllowCuid(pContext, cuid))
            return;

        // The routing mirrors registPushUser: under ALL, GCM only with the "user" policy and UPNS
        // always; otherwise UPNS or GCM by pushType.
        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {

            if (mPushConfigInfo.getServerPolicy().equals("user")) {
                unregistGcmPushUser(pContext, cuid, cname);
            }

            unregistUpnsPushUser(pContext, cuid, cname);

        } else  if (mPushConfigInfo.getPushType().equals("UPNS")) {
            unregistUpnsPushUser(pContext, cuid, cname);
        } else {
            unregistGcmPushUser(pContext, cuid, cname);
        }


    }


    /**
     * unregist UPNS PUSH service
     *
     * @param pContext - application context
     * @param cuid     - user cuid
     * @param cname    - user cname
     */
    private void unregistUpnsPushUser(Context pContext, String cuid, String cname) {

        if(!checkAllowCuid(pContext, cuid))
            return;

        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set app id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user info */
        registPushInfo.setCuid(cuid);
        /** set user name */
        registPushInfo.setCname(cname);
        /** set upns server url */
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

        Intent registPushIntent;

        // As in registUpnsPushUser, the pns id is UPNS for pushType UPNS and UPNC otherwise. The
        // operation is .UPNS_UNREG_USER.
        if (mPushConfigInfo.getPushType().equals("UPNS")) {
            /** set upns pns id */
            registPushInfo.setPnsid("UPNS");
            /** set upns ps id */
            registPushInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", pContext));
            /** create regist upns push intent */
            registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_UPNS");
            registPushIntent.putExtra("BUNDLE", ".UPNS_UNREG_USER");

        } else {
            /** set upns pns id */
            registPushInfo.setPnsid("UPNC");
            /** set upns ps id */
            registPushInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", pContext));
            /** create regist upnc push intent */
            registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_UPNS");
            registPushIntent.putExtra("BUNDLE", ".UPNS_UNREG_USER");

        }
        registPushIntent.putExtra("regist_push_info", registPushInfo);

        PushUtils.sendBroadcast(pContext, registPushIntent);

    }


    /**
     * unregist GCM service
     *
     * @param pContext - application context
     * @param cuid     - user cuid
     * @param cname    - user cname
     */
    private void unregistGcmPushUser(Context pContext, String cuid, String cname) {


        if(!checkAllowCuid(pContext, cuid))
            return;

        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set app id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user info */
        if (mPushConfigInfo.getServerPolicy().equals("user")) {
            registPushInfo.setCuid(cuid);
        } else {
            registPushInfo.setCuid("GUEST");
            Logger.w("UnRegister GCM [ GUEST ]");
        }
        registPushInfo.setCuid(cuid);
        /** set user name */
        registPushInfo.setCname(cname);
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
        /** set gcm pns id */
        registPushInfo.setPnsid("GCM");
        /** set gcm ps id */
        registPushInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", pContext));

        /** create unregist gcm push intent */
        Intent registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_GCM");
        // Unregistration uses the .GCM_UNREG_USER operation with the stored GCM_PSID.
        registPushIntent.putExtra("BUNDLE", ".GCM_UNREG_USER");
        /** put extra data */
        registPushIntent.putExtra("regist_push_info", registPushInfo);

        PushUtils.sendBroadcast(pContext, registPushIntent);

    }

    /**
     * register push service
     */
    public void registerPushService(Context pContext) {

        // Registers the service without a user. ALL starts both channels, and a type accepted by
        // PushUtils.isUpns starts UPNS only. Otherwise GCM is registered after REG_SERVICE_ONLY is
        // recorded in sGcmRegType. The ALL path leaves sGcmRegType untouched.
        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
            registerGcmService(pContext);
            registerUpnsService(pContext);
        } else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
            registerUpnsService(pContext);
        } else {
            sGcmRegType = REG_SERVICE_ONLY;
            registerGcmService(pContext);
        }


    }

    /**
     * unregister push service
     */
    public void unregisterPushService(Context pContext) {

        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

        // Same routing as registerPushService, sending unregistrations instead.
        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
            unregisterGcmService(pContext);
            unregisterUpnsService(pContext);
        } else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
            unregisterUpnsService(pContext);
        } else {
            unregisterGcmService(pContext);
        }

    }


    /**
     * register UPNS push service
     *
     * @param pContext
     */
    private void registerUpnsService(Context pContext) {

        // For the in-app service type, the local push service is started first when it is not
        // running and a UPNS_SERVER_URL is stored. For the agent type, nothing is started here.
        if (getPushConfigInfo(pContext).getUpnsServiceType().equals("inapp") && !PushUtils.isServiceRunning(pContext)) {
            if (PushUtils.getStringFromStorage("UPNS_SERVER_URL", pContext, null) != null) {
                startPushService(pContext);
            }
            PushLog.d("PushHandler", "registerUpnsService start pushservice!!");

        }

        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set App id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user phone number */
        registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(pContext));
        /** set ps id */
        registPushInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", pContext));

        /** set pns id */
        String pnsType = "ALL".equals(mPushConfigInfo.getPropertyPushType()) ? "UPNS" : mPushConfigInfo.getPushType();
        // The pns id is UPNS for ALL and the pushType otherwise. Data encryption on a non-GCM type
        // then replaces it with UPNC. For example, ALL with data encryption gives UPNS and then
        // UPNC, while UPNS without encryption stays UPNS.
        pnsType = mPushConfigInfo.getPushType().equals("GCM") || !mPushConfigInfo.getIsDataEnc() ? pnsType : "UPNC";
        registPushInfo.setPnsid(pnsType);

        /** set user uid */
        registPushInfo.setCuid(PushUtils.getStringFromStorage("CUID", pContext, "GUEST"));
        /** set user name */
        registPushInfo.setCname(PushUtils.getStringFromStorage("CNAME", pContext, "GUEST"));
        /** set server info */
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
        registPushInfo.setServerPolicy(mPushConfigInfo.getServerPolicy());

        // The guest check runs after the local service may already have been started. It uses the
        // stored CUID, which defaults to GUEST.
        if(!checkAllowCuid(pContext, registPushInfo.getCuid()))
            return;

        registPushInfo.setVersion(mPushConfigInfo.getVersion());

        // For device type "stb", the name sent is the STB id from PushUtils.getStdId, or the
        // stored STB_ID when that is empty. If both are empty, the stored CNAME stays.
        if (mPushConfigInfo.getDeviceType().equals("stb")) {
            String stdid = PushUtils.getStdId();
            if (TextUtils.isEmpty(stdid))
                stdid = PushUtils.getStringFromStorage("STB_ID", pContext);

            if (!TextUtils.isEmpty(stdid)) {
                registPushInfo.setCname(stdid);
            }
        }

        String receivedPackageName = getReceivedPackageName(pContext);

        // The intent goes to the agent's package for the agent type and to this app's package
        // otherwise, as chosen by getReceivedPackageName.
        Intent registPushIntent = new Intent(receivedPackageName + ".ACTION_UPNS");
        registPushIntent.putExtra("BUNDLE", ".UPNS_REG_PUSHSERVICE");
        registPushIntent.putExtra("regist_push_info", registPushInfo);
        PushLog.d("PushHandler", "registerUpnsService sendBroadcast!!");
        PushUtils.sendBroadcast(pContext, registPushIntent);

    }

    /**
     * unregister UPNS PUSH service
     *
     * @param pContext
     */
    private void unregisterUpnsService(Context pContext) {


        // Unregistration always targets this app's package, unlike registration, which may target
        // an agent package.
        Intent upnsServiceIntent = new Intent(pContext.getPackageName() + ".ACTION_UPNS");
        upnsServiceIntent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE");
        PushUtils.sendBroadcast(pContext, upnsServiceIntent);

    }

    private void unregisterUpnsServiceForChange(Context pContext) {


        Intent upnsServiceIntent = new Intent(pContext.getPackageName() + ".ACTION_UPNS");
        // Sends the FOR_CHANGE operation used by changePushService instead of
        // .UPNS_UNREG_PUSHSERVICE.
        upnsServiceIntent.putExtra("BUNDLE", ".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE");
        PushUtils.sendBroadcast(pContext, upnsServiceIntent);

    }

    /**
     * Asks whether the service is registered. ALL queries UPNS then GCM, pushType GCM queries only
     * GCM, and any other type queries only UPNS. Nothing is returned; each query is sent as a
     * broadcast.
     */
    public void getResigterService(Context pContext) {
        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }


        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
            getUpnsRegisterService(pContext);
            getGCMRegisterService(pContext);
        } else if (mPushConfigInfo.getPushType().equals("GCM")) {
            getGCMRegisterService(pContext);
        } else {
            getUpnsRegisterService(pContext);
        }
    }

    private void getUpnsRegisterService(Context pContext) {
        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set App id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));

        /** set pns id */
        String pnsType = "ALL".equals(mPushConfigInfo.getPropertyPushType()) ? "UPNS" : mPushConfigInfo.getPushType();
        // Same pns id rule as registerUpnsService: UPNS for ALL, UPNC when data encryption is on
        // for a non-GCM type.
        pnsType = mPushConfigInfo.getPushType().equals("GCM") || !mPushConfigInfo.getIsDataEnc() ? pnsType : "UPNC";
        registPushInfo.setPnsid(pnsType);
        /** set ps id */
        registPushInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", pContext));

        /** set user id */
        registPushInfo.setCuid(PushUtils.getStringFromStorage("CUID", pContext));
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user phone number */
        registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(pContext));
        /** set user name */
        registPushInfo.setCname(PushUtils.getStringFromStorage("CNAME", pContext));
        /** set receiver server url */
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());

        // The stored CUID is read without a default here, so when guests are disallowed, an empty
        // or missing stored CUID stops the query.
        if(!checkAllowCuid(pContext, registPushInfo.getCuid()))
            return;

        String receivedPackageName = getReceivedPackageName(pContext);

        Intent upnsCheckonIntent = new Intent(receivedPackageName + ".ACTION_UPNS");
        // Both query methods put their info under the upns_checkon_info extra. Here it is
        // .UPNS_IS_REGISTERED_SERVICE on ACTION_UPNS.
        upnsCheckonIntent.putExtra("BUNDLE", ".UPNS_IS_REGISTERED_SERVICE");
        upnsCheckonIntent.putExtra("upns_checkon_info", registPushInfo);
        PushLog.d("PushHandler", "[getUpnsRegisterService] getRegister upns service sendBroadcast!!");
        PushUtils.sendBroadcast(pContext, upnsCheckonIntent);
    }

    private void getGCMRegisterService(Context pContext) {
        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set App id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));
        /** set pns id */
        registPushInfo.setPnsid("GCM");
        /** set ps id */
        registPushInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", pContext));

        /** set user id */
        registPushInfo.setCuid(PushUtils.getCUID(pContext, "", "GCM"));
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user phone number */
        registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(pContext));
        /** set user name */
        registPushInfo.setCname(PushUtils.getStringFromStorage("CNAME", pContext));
        /** set receiver server url */
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());

        // The CUID comes from PushUtils.getCUID for GCM and goes through the same guest check.
        if(!checkAllowCuid(pContext, registPushInfo.getCuid()))
            return;

        String receivedPackageName = getReceivedPackageName(pContext);

        Intent gcmCheckonIntent = new Intent(receivedPackageName + ".ACTION_GCM");
        // The GCM query uses .GCM_IS_REGISTERED_SERVICE on ACTION_GCM, still under the
        // upns_checkon_info extra.
        gcmCheckonIntent.putExtra("BUNDLE", ".GCM_IS_REGISTERED_SERVICE");
        gcmCheckonIntent.putExtra("upns_checkon_info", registPushInfo);
        PushLog.d("PushHandler", "[getGCMRegisterService] getRegister gcm service sendBroadcast!!");
        PushUtils.sendBroadcast(pContext, gcmCheckonIntent);
    }

    /**
     * Takes CUID and CNAME from the JSON; an absent key falls back to the stored value, else "GUEST".
     */
    public void registerServiceAndUser(Context pContext, JSONObject jsonObject) {

        try {
            String cuid;
            if(jsonObject.has("CUID")) {
                cuid = jsonObject.getString("CUID");
            }else{
                cuid = PushUtils.getStringFromStorage("CUID", pContext, "GUEST");
            }

            String cname;
            if(jsonObject.has("CNAME")) {
                cname = jsonObject.getString("CNAME");
            }else{
                cname = PushUtils.getStringFromStorage("CNAME", pContext, "GUEST");
            }

            registerServiceAndUser(pContext, cuid, cname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers service and user together. With ALL, the GCM side gets the real user under the
     * "user" policy and GUEST/GUEST otherwise, while the UPNS side always gets the real user.
     * GCM-only types record REG_SERVICE_AND_USER in sGcmRegType before registering.
     */
    public void registerServiceAndUser(Context pContext, String cuid, String cname) {

        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }


        // The guest check applies to the given CUID. The GUEST/GUEST GCM registration below goes
        // through registerGcmServiceAndUser, which does no check of its own.
        if(!checkAllowCuid(pContext, cuid))
            return;

        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {

            if (mPushConfigInfo.getServerPolicy().equals("user")) {
                registerGcmServiceAndUser(pContext, cuid, cname);
            } else {
                registerGcmServiceAndUser(pContext, "GUEST", "GUEST");
            }

            registerUpnsServiceAndUser(pContext, cuid, cname);
        } else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
            registerUpnsServiceAndUser(pContext, cuid, cname);
        } else {
            PushManager.sGcmRegType = PushManager.REG_SERVICE_AND_USER;
            registerGcmServiceAndUser(pContext, cuid, cname);
        }
    }

    /**
     * Used after changePushService. It has no null check of its own and relies on checkAllowCuid
     * to build the config. With ALL, both channels are registered without checking the policy
     * here; registerGcmServiceAndUserForChange substitutes GUEST itself when the policy is not
     * "user".
     */
    public void registerServiceAndUserForChange(Context pContext, String cuid, String cname) {

        if(!checkAllowCuid(pContext, cuid))
            return;

        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
            registerGcmServiceAndUserForChange(pContext, cuid, cname);
            registerUpnsServiceAndUserForChange(pContext, cuid, cname);
        } else if (PushUtils.isUpns(mPushConfigInfo.getPushType())) {
            registerUpnsServiceAndUserForChange(pContext, cuid, cname);
        } else {
            PushManager.sGcmRegType = PushManager.REG_SERVICE_AND_USER;
            registerGcmServiceAndUserForChange(pContext, cuid, cname);
        }
    }

    private void registerUpnsServiceAndUser(Context pContext, String cuid, String cname) {
        if(!checkAllowCuid(pContext, cuid))
            return;

        if (getPushConfigInfo(pContext).getUpnsServiceType().equals("inapp") && !PushUtils.isServiceRunning(pContext)) {
            if (PushUtils.getStringFromStorage("UPNS_SERVER_URL", pContext, null) != null) {
                startPushService(pContext);
            }
            PushLog.d("PushHandler", "[registerUpnsServiceAndUser] start pushservice!!");
        }

        // CNAME is stored before the request is built, so later reads of the stored name already
        // see the new value.
        PushUtils.setStringToStorage("CNAME", cname, pContext);

        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set App id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));
        /** set user uid */
        registPushInfo.setCuid(cuid);
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user phone number */
        registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(pContext));
        /** set ps id */
        registPushInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", pContext));
        /** set pns id */
        String pnsType = "ALL".equals(mPushConfigInfo.getPropertyPushType()) ? "UPNS" : mPushConfigInfo.getPushType();
        // Same pns id rule as registerUpnsService: UPNS for ALL, the pushType otherwise, and UPNC
        // when data encryption is on for a non-GCM type.
        pnsType = mPushConfigInfo.getPushType().equals("GCM") || !mPushConfigInfo.getIsDataEnc() ? pnsType : "UPNC";
        registPushInfo.setPnsid(pnsType);
        /** set push server url */
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

        /** set umpc version */
        registPushInfo.setVersion(mPushConfigInfo.getVersion());

        /** set user name */
        registPushInfo.setCname(cname);

        String receivedPackageName = getReceivedPackageName(pContext);


        Intent registPushIntent = new Intent(receivedPackageName + ".ACTION_UPNS");
        // One request asks for both service and user registration on the UPNS side.
        registPushIntent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER");
        registPushIntent.putExtra("regist_push_info", registPushInfo);

        PushLog.d("PushHandler", "[registerUpnsServiceAndUser] sendBroadcast!!");
        PushUtils.sendBroadcast(pContext, registPushIntent);
    }

    /**
     * Same steps as registerUpnsServiceAndUser, except for the
     * .UPNS_REG_SERVICE_AND_USER_FOR_CHANGE operation.
     */
    private void registerUpnsServiceAndUserForChange(Context pContext, String cuid, String cname) {
        if(!checkAllowCuid(pContext, cuid))
            return;

        if (getPushConfigInfo(pContext).getUpnsServiceType().equals("inapp") && !PushUtils.isServiceRunning(pContext)) {
            if (PushUtils.getStringFromStorage("UPNS_SERVER_URL", pContext, null) != null) {
                startPushService(pContext);
            }
            PushLog.d("PushHandler", "[registerUpnsServiceAndUserForChange] start pushservice!!");
        }

        PushUtils.setStringToStorage("CNAME", cname, pContext);

        PushServiceInfo registPushInfo = new PushServiceInfo();

        /** set App id */
        registPushInfo.setAppId(PushUtils.getAppId(pContext));
        /** set user uid */
        registPushInfo.setCuid(cuid);
        /** set device id */
        registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
        /** set user phone number */
        registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(pContext));
        /** set ps id */
        registPushInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", pContext));
        /** set pns id */
        String pnsType = "ALL".equals(mPushConfigInfo.getPropertyPushType()) ? "UPNS" : mPushConfigInfo.getPushType();
        pnsType = mPushConfigInfo.getPushType().equals("GCM") || !mPushConfigInfo.getIsDataEnc() ? pnsType : "UPNC";
        registPushInfo.setPnsid(pnsType);
        /** set push server url */
        registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
        registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
        registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

        /** set umpc version */
        registPushInfo.setVersion(mPushConfigInfo.getVersion());

        /** set user name */
        registPushInfo.setCname(cname);

        String receivedPackageName = getReceivedPackageName(pContext);


        Intent registPushIntent = new Intent(receivedPackageName + ".ACTION_UPNS");
        registPushIntent.putExtra("BUNDLE", ".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE");
        registPushIntent.putExtra("regist_push_info", registPushInfo);

        PushLog.d("PushHandler", "[registerUpnsServiceAndUserForChange] sendBroadcast!!");
        PushUtils.sendBroadcast(pContext, registPushIntent);
    }

    /**
     * Returns this app's package name, or the configured agent package name when the UPNS service
     * type is "agent". For example, with the agent type and agent package "a.b", the intent action
     * becomes "a.b.ACTION_UPNS".
     */
    private String getReceivedPackageName(Context pContext) {
        String receivedPackageName = pContext.getPackageName();

        if(getPushConfigInfo(pContext).getUpnsServiceType().equals("agent")) {
            receivedPackageName = getPushConfigInfo(pContext).getAgentPackageName();
        }

        return receivedPackageName;
    }

    /**
     * register GCM service
     *
     * @param pContext : application context
     */
    private void registerGcmService(final Context pContext) {

        // The token request and the broadcast run on a background AsyncTask. Without network, the
        // task ends without sending anything.
        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {

                    if(!PushUtils.checkNetwork(pContext)){
                        Logger.e("Network is Not Support");
                        return null;
                    }

                    String regid = PushUtils.getFcmToken(pContext, mPushConfigInfo);

                    // An empty token is reported to the log server only when mIsSendLog is on. The
                    // registration is still broadcast, with the empty psid.
                    if (TextUtils.isEmpty(regid) && PushUtils.mIsSendLog) {
                        LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getLog("gcm token is null"));
                    }

                    PushLog.d("PushHandler", "registerGcmService regId:: " + regid);
                    PushServiceInfo registPushInfo = new PushServiceInfo();

                    /** set app id */
                    registPushInfo.setAppId(PushUtils.getAppId(pContext));
                    /** set device id */
                    registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
                    /** set user phone number */
                    registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(pContext));
                    /** set gcm ps id */
                    registPushInfo.setPsid(regid);
                    /** set gcm pns id */
                    registPushInfo.setPnsid("GCM");
                    /** set push server url */
                    registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
                    registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
                    registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
                    registPushInfo.setServerPolicy(mPushConfigInfo.getServerPolicy());

                    Intent registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_GCM");
                    registPushIntent.putExtra("BUNDLE", ".GCM_REG_PUSHSERVICE");
                    registPushIntent.putExtra("regist_push_info", registPushInfo);

                    PushUtils.sendBroadcast(pContext, registPushIntent);

                } catch (Exception e) {
                    // Any failure prints the trace, sends it to the log server when mIsSendLog is
                    // on, and calls PushUtils.showFailAcquireToken.
                    e.printStackTrace();
                    if (PushUtils.mIsSendLog) {
                        LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getTraceLog(e));
                    }
                    PushUtils.showFailAcquireToken(pContext);
                }

                return null;
            }


        };


        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in parallel with other
        // AsyncTasks instead of waiting on the serial default executor. Plain execute is used only
        // on releases before Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute(null, null, null);
        }


    }

    /**
     * Gets an FCM token and registers it together with the user on a background task. No guest
     * check is done here, so callers that need one check first.
     */
    public void registerGcmServiceAndUser(final Context pContext, final String userId, final String cname) {

        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {

                    if(!PushUtils.checkNetwork(pContext)){
                        Logger.e("Network is Not Support");
                        return null;
                    }

                    PushLog.d("PushHandler", "Firebase App Init");
                    // FirebaseApp is initialized before any FirebaseInstanceId call, because those
                    // calls need a default app.
                    FirebaseApp.initializeApp(pContext);


                    // With the refresh-token option on and a token already stored,
                    // deleteInstanceId drops the current instance id, so getFcmToken below obtains
                    // a new token. Without a stored token, nothing is deleted.
                    if (PushUtils.isRefreshTokenRegist(pContext)) {

                        Logger.i("delete fcm token");
                        String oldToken = PushUtils.getStringFromStorage("GCM_PSID", pContext, "");

                        if(!TextUtils.isEmpty(oldToken)) {

                            Logger.i("old token : " + oldToken);
                            // token 삭제.
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                        }
                    }
                    PushLog.d("PushHandler", "Firebase App Init end ");

                    String regid = PushUtils.getFcmToken(pContext, mPushConfigInfo);
                    PushLog.d("PushHandler", "[registerGcmServiceAndUser] regId: " + regid);
                    if (TextUtils.isEmpty(regid)) {
                        if (PushUtils.mIsSendLog) {
                            LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getLog("gcm token is null"));
                        }
                        Logger.e("fcm token is null");
                    }

                    // CUID and CNAME are stored only when GCM is the only channel. With ALL,
                    // pushType is UPNS or UPNC, and the UPNS path stores CNAME instead.
                    if (mPushConfigInfo.getPushType().equals("GCM")) {
                        PushUtils.setStringToStorage("CUID", userId, pContext);
                        PushUtils.setStringToStorage("CNAME", cname, pContext);
                    }
                    // GCM_PSID is stored even when empty, so isGCMTokenChanged and getPushPsid
                    // read the result of the latest attempt.
                    PushUtils.setStringToStorage("GCM_PSID", regid, pContext);

                    PushServiceInfo registPushInfo = new PushServiceInfo();

                    registPushInfo.setAppId(PushUtils.getAppId(pContext));
                    registPushInfo.setCuid(userId);
                    registPushInfo.setCname(cname);
                    registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
                    registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(pContext));
                    registPushInfo.setPsid(regid);
                    registPushInfo.setPnsid("GCM");
                    registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
                    registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
                    registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
                    registPushInfo.setVersion(mPushConfigInfo.getVersion());

                    Intent registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_GCM");
                    registPushIntent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER");
                    registPushIntent.putExtra("regist_push_info", registPushInfo);

                    PushUtils.sendBroadcast(pContext, registPushIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (PushUtils.mIsSendLog) {
                        LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getTraceLog(e));
                    }
                    PushUtils.showFailAcquireToken(pContext);
                }

                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute(null, null, null);
        }


    }

    /**
     * Like registerGcmServiceAndUser, but without the Firebase init and token refresh. It sends
     * GUEST as the CUID unless the policy is "user" and uses the
     * .GCM_REG_SERVICE_AND_USER_FOR_CHANGE operation.
     */
    private void registerGcmServiceAndUserForChange(final Context pContext, final String userId, final String cname) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {
                    // The config is built inside the background task if it is still null.
                    if (mPushConfigInfo == null) {
                        initPushConfigInfo(pContext);
                    }

                    if(!PushUtils.checkNetwork(pContext)){
                        Logger.e("Network is Not Support");
                        return null;
                    }

                    String regid = PushUtils.getFcmToken(pContext, mPushConfigInfo);
                    PushLog.d("PushHandler", "[registerGcmServiceAndUserForChange] regId: " + regid);
                    if (TextUtils.isEmpty(regid)) {
                        if (PushUtils.mIsSendLog) {
                            LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getLog("gcm token is null"));
                        }
                        Logger.e("fcm token is null");
                    }

                    if (mPushConfigInfo.getPushType().equals("GCM")) {
                        PushUtils.setStringToStorage("CUID", userId, pContext);
                        PushUtils.setStringToStorage("CNAME", cname, pContext);
                    }
                    PushUtils.setStringToStorage("GCM_PSID", regid, pContext);

                    PushServiceInfo registPushInfo = new PushServiceInfo();

                    registPushInfo.setAppId(PushUtils.getAppId(pContext));
                    if (mPushConfigInfo.getServerPolicy().equals("user")) {
                        registPushInfo.setCuid(userId);
                    } else {
                        registPushInfo.setCuid("GUEST");
                        Logger.w("UnRegister GCM [ GUEST ]");
                    }
                    registPushInfo.setCname(cname);
                    registPushInfo.setDeviceId(PushUtils.getDeviceId(pContext));
                    registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(pContext));
                    registPushInfo.setPsid(regid);
                    registPushInfo.setPnsid("GCM");
                    registPushInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
                    registPushInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
                    registPushInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());
                    registPushInfo.setVersion(mPushConfigInfo.getVersion());

                    Intent registPushIntent = new Intent(pContext.getPackageName() + ".ACTION_GCM");
                    registPushIntent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER_FOR_CHANGE");
                    registPushIntent.putExtra("regist_push_info", registPushInfo);

                    PushUtils.sendBroadcast(pContext, registPushIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (PushUtils.mIsSendLog) {
                        LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getTraceLog(e));
                    }
                    PushUtils.showFailAcquireToken(pContext);
                }

                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute(null, null, null);
        }

    }

    /**
     * GCM Service all unregister
     *
     * @param context
     */
    private void unregisterGcmService(final Context context) {
        // Deletes the Firebase instance id and then asks GCMReceiverService to unregister. The
        // completion result is broadcast back to this app.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {


                    if (mPushConfigInfo == null) {
                        initPushConfigInfo(context);
                    }
                    FirebaseApp.initializeApp(context);

                    // deleteInstanceId is a blocking call that throws IOException, the only
                    // exception type this task catches.
                    FirebaseInstanceId.getInstance().deleteInstanceId();

                    String regid = PushUtils.getStringFromStorage("GCM_PSID", context);
                    PushServiceInfo registPushInfo = new PushServiceInfo();

                    // Under the "user" policy the CUID is the stored one, defaulting to GUEST;
                    // under any other policy it is GUEST.
                    if (mPushConfigInfo.getServerPolicy().equals("user")) {
                        registPushInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
                    } else {
                        registPushInfo.setCuid("GUEST");
                        Logger.w("UnRegister GCM [ GUEST ]");
                    }
                    registPushInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
                    registPushInfo.setAppId(PushUtils.getAppId(context));
                    registPushInfo.setDeviceId(PushUtils.getDeviceId(context));
                    registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
                    registPushInfo.setPnsid("GCM");
                    registPushInfo.setPsid(regid);


                    GCMReceiverService gcmReceiverSerice = new GCMReceiverService() {

                        @Override
                        public void taskCompleted(Map<String, String> result) {
                            PushLog.d("unregisterGcmService", "[unregisterGcmService] task Completed! resultCode : " + result.toString());
                            Intent unregist = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                            // The completion broadcast goes to ACTION_COMPLETED with API_TYPE GCM,
                            // BUNDLE .UNREG_PUSHSERVICE and the result map as text under RESULT.
                            unregist.putExtra("API_TYPE", "GCM");
                            unregist.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
                            unregist.putExtra("RESULT", result.toString());
                            PushUtils.sendBroadcast(context, unregist);
                        }
                    };

                    gcmReceiverSerice.unRegistService(context);


                } catch (IOException e) {

                    e.printStackTrace();
                }

                return null;


            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute(null, null, null);
        }


    }

    /**
     * Same steps as unregisterGcmService, but the completion is only logged, so no
     * ACTION_COMPLETED broadcast is sent during a type switch.
     */
    private void unregisterGcmServiceForChange(final Context context) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {


                    if (mPushConfigInfo == null) {
                        initPushConfigInfo(context);
                    }
                    FirebaseApp.initializeApp(context);

                    FirebaseInstanceId.getInstance().deleteInstanceId();

                    String regid = PushUtils.getStringFromStorage("GCM_PSID", context);
                    PushServiceInfo registPushInfo = new PushServiceInfo();

                    if (mPushConfigInfo.getServerPolicy().equals("user")) {
                        registPushInfo.setCuid(PushUtils.getStringFromStorage("CUID", context, "GUEST"));
                    } else {
                        registPushInfo.setCuid("GUEST");
                        Logger.w("UnRegister GCM [ GUEST ]");
                    }
                    registPushInfo.setCname(PushUtils.getStringFromStorage("CNAME", context, "GUEST"));
                    registPushInfo.setAppId(PushUtils.getAppId(context));
                    registPushInfo.setDeviceId(PushUtils.getDeviceId(context));
                    registPushInfo.setPhoneNum(PushUtils.getPhoneNumber(context));
                    registPushInfo.setPnsid("GCM");
                    registPushInfo.setPsid(regid);


                    GCMReceiverService gcmReceiverSerice = new GCMReceiverService() {

                        @Override
                        public void taskCompleted(Map<String, String> result) {
                            PushLog.d("unregisterGcmServiceForChange", "[unregisterGcmServiceForChange] task Completed! resultCode : " + result.toString());
                        }

                    };

                    gcmReceiverSerice.unRegistService(context);


                } catch (IOException e) {

                    e.printStackTrace();
                }

                return null;
            }

        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute(null, null, null);
        }

    }

    /**
     * Sends a push message with badge usage "1".
     *
     * @param context
     * @param cuid
     * @param cname (not used)
     * @param message
     * @param sound
     * @param sendDate
     * @param type
     * @param sender
     * @param ext
     * @param priority
     * @param isPublicPush
     * @param serviceCode
     */
    public void sendPushMessage(Context context, String cuid, String cname, String message, String sound,
                                String sendDate, String type, String sender, String ext, String priority,
                                String isPublicPush, String serviceCode) {
        // Delegates with useBadgeNo "1". cname is passed on, but the full overload does not use
        // it.
        getInstance().sendPushMessage(context, cuid, cname, message, sound, sendDate, type, sender, ext, priority,
                isPublicPush, serviceCode, "1");
    }


    /**
     * @param context
     * @param cuid
     * @param cname (not used)
     * @param message
     * @param sound
     * @param sendDate
     * @param type
     * @param sender
     * @param ext
     * @param priority
     * @param isPublicPush
     * @param serviceCode
     * @param useBadgeNo
     */
    public void sendPushMessage(Context context, String cuid, String cname, String message, String sound,
                                String sendDate, String type, String sender, String ext, String priority,
                                String isPublicPush, String serviceCode, String useBadgeNo) {
        // There is no null check here, so the config must already be built before sending. Non-GCM
        // types (UPNS, UPNC, or UPNS for ALL) send through ACTION_UPNS with UPNS_PSID. GCM sends
        // through ACTION_GCM with GCM_PSID. Both carry the same SendMessageInfo fields.
        if (!mPushConfigInfo.getPushType().equals("GCM")) {
            Intent sendMessageIntent;

            SendMessageInfo sendMessageInfo = new SendMessageInfo();

            sendMessageInfo.setCuid(cuid);
            sendMessageInfo.setAppId(PushUtils.getAppId(context));
            sendMessageInfo.setMessage(message);
            sendMessageInfo.setSound(sound);
            sendMessageInfo.setSendDate(sendDate);
            sendMessageInfo.setType(type);
            sendMessageInfo.setSender(sender);
            sendMessageInfo.setExt(ext);
            sendMessageInfo.setPriority(priority);
            sendMessageInfo.setIsPublicPush(isPublicPush);
            sendMessageInfo.setServiceCode(serviceCode);
            sendMessageInfo.setUseBadgeNo(useBadgeNo);

            sendMessageInfo.setPsid(PushUtils.getStringFromStorage("UPNS_PSID", context));
            sendMessageInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
            sendMessageInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
            sendMessageInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

            sendMessageIntent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            sendMessageIntent.putExtra("BUNDLE", ".UPNS_SEND_MESSAGE");
            sendMessageIntent.putExtra("send_msg_info", sendMessageInfo);

            PushUtils.sendBroadcast(context, sendMessageIntent);

        } else {
            Intent sendMessageIntent;

            SendMessageInfo sendMessageInfo = new SendMessageInfo();

            sendMessageInfo.setCuid(cuid);
            sendMessageInfo.setAppId(PushUtils.getAppId(context));
            sendMessageInfo.setMessage(message);
            sendMessageInfo.setSound(sound);
            sendMessageInfo.setSendDate(sendDate);
            sendMessageInfo.setType(type);
            sendMessageInfo.setSender(sender);
            sendMessageInfo.setExt(ext);
            sendMessageInfo.setPriority(priority);
            sendMessageInfo.setIsPublicPush(isPublicPush);
            sendMessageInfo.setServiceCode(serviceCode);
            sendMessageInfo.setUseBadgeNo(useBadgeNo);

            sendMessageInfo.setPsid(PushUtils.getStringFromStorage("GCM_PSID", context));
            sendMessageInfo.setReceivertServerUrl(mPushConfigInfo.getReceiverServerUrl());
            sendMessageInfo.setUpnsServerUrl(mPushConfigInfo.getUpnsServerUrl());
            sendMessageInfo.setUpnsRestartInterval(mPushConfigInfo.getUpnsRestartInterval());

            sendMessageIntent = new Intent(context.getPackageName() + ".ACTION_GCM");
            sendMessageIntent.putExtra("BUNDLE", ".GCM_SEND_MESSAGE");
            sendMessageIntent.putExtra("send_msg_info", sendMessageInfo);

            PushUtils.sendBroadcast(context, sendMessageIntent);

        }
    }

    public void pushMessageReceiveConfirm(Context context, ReadMessageInfo receiveInfo) {


        Intent receiveConfirmIntent;

        // The channel is chosen by the message's pns id, not by the config. "GCM" goes to
        // ACTION_GCM, and anything else, such as UPNS or UPNC, goes to ACTION_UPNS.
        if (receiveInfo.getPnsid().equals("GCM")) {
            receiveConfirmIntent = new Intent(context.getPackageName() + ".ACTION_GCM");
            receiveConfirmIntent.putExtra("BUNDLE", ".GCM_RECEIVE_CONFIRM");
        } else {
            receiveConfirmIntent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            receiveConfirmIntent.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");
        }




        receiveConfirmIntent.putExtra("receive_msg_info", receiveInfo);
        PushUtils.sendBroadcast(context, receiveConfirmIntent);


    }

    public void pushMessageReadConfirm(Context context, ReadMessageInfo readInfo) {
        Intent readConfirmIntent;

        // Same channel rule as pushMessageReceiveConfirm, using the read-confirm operations.
        if (readInfo.getPnsid().equals("GCM")) {
            readConfirmIntent = new Intent(context.getPackageName() + ".ACTION_GCM");
            readConfirmIntent.putExtra("BUNDLE", ".GCM_READ_CONFIRM");
        } else {
            readConfirmIntent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            readConfirmIntent.putExtra("BUNDLE", ".UPNS_READ_CONFIRM");
        }
        readConfirmIntent.putExtra("read_msg_info", readInfo);
        PushUtils.sendBroadcast(context, readConfirmIntent);

    }

    public void setKeepAliveInterval(Context context, long keepAliveTimeInMillisecond) {
        // This setter takes milliseconds, while setMqttKeepAliveInterval below takes seconds.
        // initPushConfigInfo writes the same setting from agent-restart-interval multiplied by
        // 1000.
        PushUtils.setKeepAliveTime(keepAliveTimeInMillisecond, context);
    }

    public void setMqttKeepAliveInterval(Context context, long keepAliveTimeInSecond) {
        PushUtils.setMqttKeepAliveTime(keepAliveTimeInSecond, context);
    }

    /**
     * Starts the push service when it is not running:
     * the agent's service for the agent type, otherwise the in-app push service.
     */
    public void runPushAgent(Context context) {

        if (!PushUtils.isServiceRunning(context)) {
            if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
                String packageName = getPushConfigInfo(context).getAgentPackageName();
                context.startService(new Intent(packageName + ".START_PUSHSERVICE"));
            } else {
                // The in-app path also needs a stored UPNS_SERVER_URL. startPushService then
                // checks the push type and the URL again.
                if (PushUtils.getStringFromStorage("UPNS_SERVER_URL",context, null) != null)
                    this.startPushService(context);
            }
        }

    }

    /**
     * Stops the push service when it is running:
     * the agent's service for the agent type, otherwise the in-app push service.
     */
    public void stopPushAgent(Context context) {
        if (PushUtils.isServiceRunning(context)) {
            if (getPushConfigInfo(context).getUpnsServiceType().equals("agent")) {
                String packageName = getPushConfigInfo(context).getAgentPackageName();
                // The agent is stopped with an intent built the same way runPushAgent starts it,
                // using the same START_PUSHSERVICE action.
                context.stopService(new Intent(packageName + ".START_PUSHSERVICE"));
            } else {
                this.stopPushService(context);
            }
        }
    }

    public String getPushPsid(Context context) {
        // Requires a built config. pushType GCM returns GCM_PSID, and every other type, including
        // ALL (stored as UPNS), returns UPNS_PSID.
        if(mPushConfigInfo.getPushType().equals("GCM")){
            return PushUtils.getStringFromStorage("GCM_PSID", context);
        }else{
            return PushUtils.getStringFromStorage("UPNS_PSID", context);
        }
    }

    public String getPushCuid(Context context) {
        // Reads the stored CUID without a default, unlike the registration paths, which fall back
        // to GUEST.
        return PushUtils.getStringFromStorage("CUID", context);
    }

    public void setCurrentCallback(Context context, String callbackId) {
        PushUtils.setStringToStorage("CALLBACK", callbackId, context);
    }

    public String getCurrentCallback(Context context) {
        return PushUtils.getStringFromStorage("CALLBACK", context);
    }


    /**
     * Only stores the values. Nothing is sent until a registration method reads them back from
     * storage.
     */
    public void setUserInfo(Context pContext, String cuid, String cname, String phoneNum) {

        PushUtils.setStringToStorage("CUID", cuid, pContext);
        PushUtils.setStringToStorage("CNAME", cname, pContext);
        PushUtils.setStringToStorage("PHONENUM", phoneNum, pContext);
    }


    public void removeUserInfo(Context pContext) {

        // Clears the user by storing empty strings.
        PushUtils.setStringToStorage("CUID", "", pContext);
        PushUtils.setStringToStorage("CNAME", "", pContext);
        PushUtils.setStringToStorage("PHONENUM", "", pContext);

    }


    public JSONObject getUserInfo(Context pContext) {

        JSONObject obj = new JSONObject();

        try {

            // Storage keys are renamed to CLIENT_* names in the result. If getPushPsid throws,
            // e.g. before the config exists, the exception is printed and the object is returned
            // without CLIENT_PSID.
            obj.put("CLIENT_UID", PushUtils.getStringFromStorage("CUID", pContext));
            obj.put("CLIENT_NAME", PushUtils.getStringFromStorage("CNAME", pContext));
            obj.put("CLIENT_PHONENUMBER", PushUtils.getStringFromStorage("PHONENUM", pContext));
            obj.put("CLIENT_PSID", getPushPsid(pContext));

        } catch (Exception ex) {

            ex.printStackTrace();

        }

        return obj;
    }


    public String getPushJsonData(Context pContext) {

        return PushUtils.getStringFromStorage("JSON_DATA", pContext);
    }

    public void setPushJsonData(Context pContext, String json) {

        PushUtils.setStringToStorage("JSON_DATA", json, pContext);
    }

    /**
     * Returns the text "SUCCESS" or "FAIL" rather than a boolean. An empty or missing JSON_DATA
     * gives "FAIL".
     */
    public String hasPushJsonData(Context pContext) {

        String result = "FAIL";

        if (!TextUtils.isEmpty(PushUtils.getStringFromStorage("JSON_DATA", pContext))) {
            result = "SUCCESS";
        }

        return result;

    }

    public void removePushJsonData(Context pContext) {

        PushUtils.setStringToStorage("JSON_DATA", "", pContext);

    }

    public void registerUserGroup(Context pContext, String groupName) {

        if (mPushConfigInfo == null) {
            initPushConfigInfo(pContext);
        }

        Intent groupRegisterIntent;

        // ALL and UPNS use the UPNS channel; GCM and UPNC use the GCM channel. The group name
        // travels as text under group_info.
        if (mPushConfigInfo.getPropertyPushType().equals("ALL") || mPushConfigInfo.getPushType().equals("UPNS")) {
            groupRegisterIntent = new Intent(pContext.getPackageName() + ".ACTION_UPNS");
            groupRegisterIntent.putExtra("BUNDLE", ".UPNS_REG_GROUP");
        } else {
            groupRegisterIntent = new Intent(pContext.getPackageName() + ".ACTION_GCM");
            groupRegisterIntent.putExtra("BUNDLE", ".GCM_REG_GROUP");
        }


        groupRegisterIntent.putExtra("group_info", groupName);
        PushUtils.sendBroadcast(pContext, groupRegisterIntent);


    }

    public void unregisterUserGroup(Context pContext, String groupName) {

        if (mPushConfigInfo == null) {
            initPushConfigInfo(pContext);
        }


        Intent groupUnregisterIntent;

        // Same channel rule as registerUserGroup.
        if (mPushConfigInfo.getPropertyPushType().equals("ALL") || mPushConfigInfo.getPushType().equals("UPNS")) {
            groupUnregisterIntent = new Intent(pContext.getPackageName() + ".ACTION_UPNS");
            groupUnregisterIntent.putExtra("BUNDLE", ".UPNS_UNREG_GROUP");
        } else {
            groupUnregisterIntent = new Intent(pContext.getPackageName() + ".ACTION_GCM");
            groupUnregisterIntent.putExtra("BUNDLE", ".GCM_UNREG_GROUP");
        }

        groupUnregisterIntent.putExtra("group_info", groupName);

        PushUtils.sendBroadcast(pContext, groupUnregisterIntent);


    }

    /**
     * Reports on the given handler whether the current FCM token differs from the stored GCM_PSID:
     * message 1 when it differs, 2 otherwise, including after errors.
     */
    public void isGCMTokenChanged(final Context pContext, final Handler handler) {


        // isChanged lives on the task instance. doInBackground writes it, and onPostExecute, which
        // AsyncTask runs on the main thread afterwards, reads it.
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

            boolean isChanged = false;

            @Override
            protected String doInBackground(Void... params) {
                try {

                    // Without network the task returns early, isChanged stays false, and the
                    // handler still receives message 2.
                    if(!PushUtils.checkNetwork(pContext)){
                        Logger.e("Network is Not Support");
                        return null;
                    }

                    // The token is fetched without passing the config, so this check does not call
                    // initPushConfigInfo.
                    String regid = PushUtils.getFcmToken(pContext, null);

                    if (TextUtils.isEmpty(regid) && PushUtils.mIsSendLog) {
                        LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getLog("gcm token is null"));
                    }

                    String oldRegid = PushUtils.getStringFromStorage("GCM_PSID", pContext);

                    PushLog.d("PushHandler", "[isGCMTokenChanged] regId: " + regid);
                    PushLog.d("PushHandler", "[isGCMTokenChanged] oldRegId: " + oldRegid);

                    // Any difference counts as a change, including a new empty token against a
                    // stored one. An empty token is also reported when mIsSendLog is on.
                    if (!oldRegid.equals(regid)) {
                        isChanged = true;
                        if (TextUtils.isEmpty(regid)) {
                            if (PushUtils.mIsSendLog) {
                                LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getLog("getToken : null"));
                            }
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    if (PushUtils.mIsSendLog) {
                        LogNetworkManager.getInstance(pContext).sendErrorLog(Logger.getLog(e.getStackTrace().toString()));
                    }
                    PushUtils.showFailAcquireToken(pContext);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {


                Message msg;
                if (isChanged) {
                    // obtainMessage(1, 0) sets what to 1 and obj to the Integer 0, so the
                    // receiving handler should read what.
                    msg = handler.obtainMessage(1, 0);
                    handler.sendMessage(msg);
                } else {
                    msg = handler.obtainMessage(2, 0);
                    handler.sendMessage(msg);
                }


            }

        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute(null, null, null);
        }


    }

    /**
     * set Push Badge (All)
     *
     * @param pContext
     * @param badgeNo
     */
    public void initBadgeNo(Context pContext, String badgeNo) {


        if(mPushConfigInfo==null){
            initPushConfigInfo(pContext);
        }

        // the GCM badge update runs shortly after the UPNS one
        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {

            initBadgeNoUPNS(pContext, badgeNo);

            // The delayed GCM update uses new Handler(), so the caller's thread needs a Looper.
            // UPNS-only and the other types send a single update right away.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    initBadgeNoGCM(pContext, badgeNo);
                }
            }, 50);


        } else if (mPushConfigInfo.getPushType().equals("UPNS")) {
            initBadgeNoUPNS(pContext, badgeNo);
        } else {
            initBadgeNoGCM(pContext, badgeNo);
        }

    }

    private void initBadgeNoGCM(Context context, String badgeNo) {

        // Sent only once PushUtils reports the GCM service as registered. The badge number travels
        // as the JSON text {"PNSID":"GCM","BADGENO":badgeNo} in badge_info.
        if (!PushUtils.isDoneRegisterService(context, "GCM")) {
            Logger.e("[initBadgeNoUPNS] unregister service");
            return;
        }

        Intent badgeIntent = new Intent(context.getPackageName() + ".ACTION_GCM");
        badgeIntent.putExtra("BUNDLE", ".GCM_INITBADGENO");

        JSONObject obj = new JSONObject();

        try {
            obj.put("PNSID", "GCM");
            obj.put("BADGENO", badgeNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        badgeIntent.putExtra("badge_info", obj.toString());
        PushUtils.sendBroadcast(context, badgeIntent);

    }

    private void initBadgeNoUPNS(Context context, String badgeNo) {
        // Same gate and payload as the GCM variant, with PNSID "UPNS" and the .UPNS_INITBADGENO
        // operation.
        if (!PushUtils.isDoneRegisterService(context, "UPNS")) {
            Logger.e("[initBadgeNoUPNS] unregister service");
            return;
        }

        Intent badgeIntent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        badgeIntent.putExtra("BUNDLE", ".UPNS_INITBADGENO");

        JSONObject obj = new JSONObject();

        try {

            obj.put("PNSID", "UPNS");
            obj.put("BADGENO", badgeNo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        badgeIntent.putExtra("badge_info", obj.toString());
        PushUtils.sendBroadcast(context, badgeIntent);
    }

    /**
     * Send Application Alive (ALL)
     *
     * @param context
     */
    public void reqAppAlive(Context context) {


        if(mPushConfigInfo==null){
            initPushConfigInfo(context);
        }

        // ALL sends GCM then UPNS, pushType UPNS sends only UPNS, and any other type, including
        // UPNC, sends only GCM.
        if (mPushConfigInfo.getPropertyPushType().equals("ALL")) {
            reqAppAliveGCM(context);
            reqAppAliveUPNS(context);

        } else if (mPushConfigInfo.getPushType().equals("UPNS")) {
            reqAppAliveUPNS(context);
        } else {
            reqAppAliveGCM(context);
        }


    }

    private void reqAppAliveUPNS(Context context) {

        // The UPNS app-alive needs only a registered service. Unlike the GCM variant, it has no
        // time gate.
        if (!PushUtils.isDoneRegisterService(context, "UPNS")) {
            Logger.e("[reqAppAliveUPNS]unregister service");
            return;
        }

        Intent appAliveIntent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        appAliveIntent.putExtra("BUNDLE", ".UPNS_APPALIVE");

        JSONObject obj = new JSONObject();

        try {
            obj.put("PNSID", "UPNS");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        appAliveIntent.putExtra("app_alive_info", obj.toString());
        PushUtils.sendBroadcast(context, appAliveIntent);

    }

    private void reqAppAliveGCM(Context context) {

        if (!PushUtils.isDoneRegisterService(context, "GCM")) {
            Logger.e("[reqAppAliveGCM] unregister service");
            return;
        }

        // getIsAppAliveUpdateTime with the GCM_APPALIVE_UPDATE key gates how often the GCM
        // app-alive goes out. When it returns false, nothing is sent.
        if (!PushUtils.getIsAppAliveUpdateTime(context, "GCM_APPALIVE_UPDATE")) {
            Logger.e("[reqAppAliveGCM] not yet app alive update");
            return;
        }

        Intent appAliveIntent = new Intent(context.getPackageName() + ".ACTION_GCM");
        appAliveIntent.putExtra("BUNDLE", ".GCM_APPALIVE");

        JSONObject obj = new JSONObject();

        try {
            obj.put("PNSID", "GCM");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        appAliveIntent.putExtra("app_alive_info", obj.toString());
        PushUtils.sendBroadcast(context, appAliveIntent);

    }


    /**
     * Returns false only when guests are disallowed and the CUID is empty, null or equal to
     * "guest" in any case. For example, "Guest" and "" are rejected, while "user01" passes. It
     * builds the config first if needed, and its callers rely on that.
     */
    private boolean checkAllowCuid(Context context, String cuid){



        if(mPushConfigInfo == null)
            initPushConfigInfo(context);

        // allowGuest defaults to true when the allow-guest tag is absent, so the check below is
        // skipped in that case.
        boolean isAllowGuest = mPushConfigInfo.getAllowGuest();

        if(isAllowGuest == false){

            if(TextUtils.isEmpty(cuid) || cuid.toLowerCase().equals("guest")){
                Logger.i("CUID IS Empty : " + cuid);
                return false;
            }
        }

        return true;
    }
}
