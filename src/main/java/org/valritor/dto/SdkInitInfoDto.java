/*
 * Mutable bean holding the query parameters of the SDK init request; values are stored exactly as
 * given with no checks, and unset fields stay null. If these values are signed with
 * SignatureUtils, which sorts parameters by name and joins them as name=value pairs, any change
 * made after signing gives a different signature. The local auth service used by the tests reads
 * the parameters named accessKeyId and groupId, so those names must stay as they are.
 */
package org.valritor.dto;

/**
 * 获取sdk初始配置信息的请求参数，属性名即请求的参数名
 */
public class SdkInitInfoDto {

    private String format;
    private String accessKeyId;
    private String version;
    private String signatureVersion;
    private String signatureNonce;
    private String instanceId;
    private String groupId;
    private String clientId;

    public String getFormat() {
        return format;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getVersion() {
        return version;
    }

    public String getSignatureVersion() {
        return signatureVersion;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSignatureVersion(String signatureVersion) {
        this.signatureVersion = signatureVersion;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
