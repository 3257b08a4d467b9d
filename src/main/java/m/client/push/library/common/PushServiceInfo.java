/*
 * A serializable bean holding one registration's ids, server addresses and settings, filled
 * through its setters. Every field is null until set, except deviceType. deviceType has no setter,
 * so it stays "mobile" in every instance. No serialVersionUID is declared, so changing the fields
 * changes the one Java works out, and copies saved before the change can no longer be read.
 */
package m.client.push.library.common;

import java.io.Serializable;

/**
 * A device/user registration handed to ReceiverService. No caller sets the device type, so it is
 * "mobile".
 */
public class PushServiceInfo implements Serializable {

    private String appId;
    private String deviceId;
    private String cuid;
    private String cname;
    private String pnsid;
    private String psid;
    private String phoneNum;
    /**
     * The receivertServerUrl spelling is shared by the field and both accessors, so renaming one
     * of them alone breaks the getter/setter pair.
     */
    private String receivertServerUrl;
    /**
     * This field and the three after it are written by setters and travel with the object when it
     * is serialized.
     */
    private String upnsServerUrl;
    private String upnsRestartInterval;
    private String serverPolicy;
    private String version;
    /**
     * Fixed when the object is built and returned as it is by getDeviceType.
     */
    private String deviceType = "mobile";

    public PushServiceInfo() {
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getPnsid() {
        return pnsid;
    }

    public void setPnsid(String pnsid) {
        this.pnsid = pnsid;
    }

    public String getPsid() {
        return psid;
    }

    public void setPsid(String psid) {
        this.psid = psid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getReceivertServerUrl() {
        return receivertServerUrl;
    }

    public void setReceivertServerUrl(String receivertServerUrl) {
        this.receivertServerUrl = receivertServerUrl;
    }

    public void setUpnsServerUrl(String upnsServerUrl) {
        this.upnsServerUrl = upnsServerUrl;
    }

    public void setUpnsRestartInterval(String upnsRestartInterval) {
        this.upnsRestartInterval = upnsRestartInterval;
    }

    public void setServerPolicy(String serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
