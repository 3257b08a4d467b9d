/*
 * Holds the push library's settings as one serializable bean, filled through its setters and read
 * through its getters. Every field starts null or false except upnsServiceType. Nothing checks or
 * converts a value, so URLs, intervals and the timeout stay as the text given. No serialVersionUID
 * is declared, so Java serialization works one out from the class shape. Adding, removing or
 * retyping a field stops copies saved before the change from being read back.
 */
package m.client.push.library.common;

import java.io.Serializable;

/**
 * Settings read from the asset res/Manifest.xml. upnsServiceType defaults to "inapp" because the GCM
 * path reads it without parsing the <upns> element.
 */
public class PushConfigInfo implements Serializable {

    /**
     * pushType and propertyPushType are stored apart; setting one never changes the other.
     */
    private String pushType;
    private String propertyPushType;
    /**
     * The index text and the isSecurityIndexes flag are also independent: setting one does not set
     * the other.
     */
    private String securityIndexes;
    private boolean isSecurityIndexes;
    /**
     * This is read back through getIsFileLog and stays false until setFileLog is called.
     */
    private boolean fileLog;
    private boolean allowGuest;
    /**
     * This is read back through getIsDataEnc.
     */
    private boolean dataEnc;
    private String pushPage;
    private String receiverServerUrl;
    private String logServerUrl;
    /**
     * The timeout is kept as text, so a value that is not a number is stored as it is.
     */
    private String timeout;
    private String deviceType;
    private String version;
    private String customerCode;
    private String serverPolicy;
    private String gcmSenderId;
    private boolean usePermission;
    private String upnsServiceType = "inapp";
    private String agentApkName;
    private String agentPackageName;
    private String upnsClassPath;
    /**
     * Text as given; no unit or range is applied here.
     */
    private String upnsRestartInterval;
    private String upnsServerUrl;
    private String receiveConfirmType;

    public PushConfigInfo() {
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getPropertyPushType() {
        return propertyPushType;
    }

    public void setPropertyPushType(String propertyPushType) {
        this.propertyPushType = propertyPushType;
    }

    public void setSecurityIndexes(String securityIndexes) {
        this.securityIndexes = securityIndexes;
    }

    public void setIsSecurityIndexes(boolean isSecurityIndexes) {
        this.isSecurityIndexes = isSecurityIndexes;
    }

    /**
     * The getter has an Is prefix, but the field and the setter do not.
     */
    public boolean getIsFileLog() {
        return fileLog;
    }

    public void setFileLog(boolean fileLog) {
        this.fileLog = fileLog;
    }

    public boolean getAllowGuest() {
        return allowGuest;
    }

    public void setAllowGuest(boolean allowGuest) {
        this.allowGuest = allowGuest;
    }

    public boolean getIsDataEnc() {
        return dataEnc;
    }

    public void setDataEnc(boolean dataEnc) {
        this.dataEnc = dataEnc;
    }

    public void setPushPage(String pushPage) {
        this.pushPage = pushPage;
    }

    public String getReceiverServerUrl() {
        return receiverServerUrl;
    }

    public void setReceiverServerUrl(String receiverServerUrl) {
        this.receiverServerUrl = receiverServerUrl;
    }

    public void setLogServerUrl(String logServerUrl) {
        this.logServerUrl = logServerUrl;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getServerPolicy() {
        return serverPolicy;
    }

    public void setServerPolicy(String serverPolicy) {
        this.serverPolicy = serverPolicy;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public void setUsePermission(boolean usePermission) {
        this.usePermission = usePermission;
    }

    public String getUpnsServiceType() {
        return upnsServiceType;
    }

    /**
     * Passing null replaces the "inapp" default, and the getter then returns null.
     */
    public void setUpnsServiceType(String upnsServiceType) {
        this.upnsServiceType = upnsServiceType;
    }

    public void setAgentApkName(String agentApkName) {
        this.agentApkName = agentApkName;
    }

    public String getAgentPackageName() {
        return agentPackageName;
    }

    public void setAgentPackageName(String agentPackageName) {
        this.agentPackageName = agentPackageName;
    }

    public void setUpnsClassPath(String upnsClassPath) {
        this.upnsClassPath = upnsClassPath;
    }

    public String getUpnsRestartInterval() {
        return upnsRestartInterval;
    }

    public void setUpnsRestartInterval(String upnsRestartInterval) {
        this.upnsRestartInterval = upnsRestartInterval;
    }

    public String getUpnsServerUrl() {
        return upnsServerUrl;
    }

    public void setReceiveConfirmType(String receiveConfirmType) {
        this.receiveConfirmType = receiveConfirmType;
    }
}
