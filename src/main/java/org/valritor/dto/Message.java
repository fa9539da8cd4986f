/*
 * Carries one device message from an instance, with trace and message ids, product key, device
 * name, topic and text content. getContent turns the text into bytes, Base64-decoding it only when
 * IsBase64StrUtil matches the topic against the product key and device name.
 */
package org.valritor.dto;

import cn.hutool.core.codec.Base64;

import org.valritor.utils.IsBase64StrUtil;

/**
 * 实例消息
 */
public class Message {

    private Long generateTime;
    private String traceId;
    private String messageId;
    private String instanceId;
    private String productKey;
    private String deviceName;
    private String topic;
    private String content;

    public String getTraceId() {
        return traceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTopic() {
        return topic;
    }

    public Long getGenerateTime() {
        return generateTime;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Reads topic, productKey and deviceName at call time, so all three should be set before
     * content is read; a null topic makes the user-prefix check throw NullPointerException.
     */
    public byte[] getContent() {
        // 消息内容是否是Base64 Raw
        boolean isRaw = IsBase64StrUtil.isRaw(topic, productKey, deviceName);

        // 消息内容是否是Base64 UserDefine
        boolean isUserDefine = IsBase64StrUtil.isUserDefine(topic, productKey, deviceName);

        // Example: with productKey a1 and deviceName d1, topic /a1/d1/thing/model/up_raw or
        // /a1/d1/user/x takes this branch, while /a1/d2/user/x does not.
        if (isRaw || isUserDefine) {
            return Base64.decode(content);
        }

        // Uses the platform default charset, and throws NullPointerException if content was never
        // set.
        return content.getBytes();
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setGenerateTime(Long generateTime) {
        this.generateTime = generateTime;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
