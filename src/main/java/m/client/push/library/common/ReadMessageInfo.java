/*
 * A serializable bean for one message's confirmation. Its thirteen String fields each start null
 * and each has a plain getter and setter. Nothing is parsed, so numbers and dates stay as the text
 * set. No serialVersionUID is declared, so changing a field breaks reading copies saved before the
 * change.
 */
package m.client.push.library.common;

import java.io.Serializable;

/**
 * A received message to confirm as received or read; the app fills it from the message data.
 */
public class ReadMessageInfo implements Serializable {

    private String pnsid;
    /**
     * Uses the same receivertServerUrl spelling as PushServiceInfo, in the field and in both
     * accessors.
     */
    private String receivertServerUrl;
    /**
     * seqNo, sendDate and badgeNo hold numbers and dates as text exactly as set, so their format
     * is never checked here.
     */
    private String seqNo;
    private String cuid;
    private String appId;
    private String psid;
    private String sendDate;
    private String senderCode;
    /**
     * status is stored as any text; no set of allowed values is enforced here.
     */
    private String status;
    private String dbIn;
    private String msgUniqueKey;
    private String badgeNo;
    private String pushKey;

    public ReadMessageInfo() {
    }

    public String getPnsid() {
        return pnsid;
    }

    public void setPnsid(String pnsid) {
        this.pnsid = pnsid;
    }

    public String getReceivertServerUrl() {
        return receivertServerUrl;
    }

    public void setReceivertServerUrl(String receivertServerUrl) {
        this.receivertServerUrl = receivertServerUrl;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(String seqNo) {
        this.seqNo = seqNo;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public String getSenderCode() {
        return senderCode;
    }

    public void setSenderCode(String senderCode) {
        this.senderCode = senderCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDbIn() {
        return dbIn;
    }

    public void setDbIn(String dbIn) {
        this.dbIn = dbIn;
    }

    public String getMsgUniqueKey() {
        return msgUniqueKey;
    }

    public void setMsgUniqueKey(String msgUniqueKey) {
        this.msgUniqueKey = msgUniqueKey;
    }

    public String getBadgeNo() {
        return badgeNo;
    }

    public void setBadgeNo(String badgeNo) {
        this.badgeNo = badgeNo;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }
}
