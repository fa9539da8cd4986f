/*
 * Decides from the topic alone whether a device message body is Base64 text, by building expected
 * topic strings from the product key and device name.
 */
package org.valritor.utils;

/**
 * 判断给定的消息体中的内容是否是Base64编码
 */
public class IsBase64StrUtil {

    /**
     * 是否是原始数据Base64编码
     */
    public static boolean isRaw(String topic, String productKey, String deviceName) {
        // Needs an exact match; a null topic returns false.
        String topicRaw = String.format("/%s/%s/thing/model/up_raw", productKey, deviceName);
        return topicRaw.equals(topic);
    }

    /**
     * 自定义topic的消息是否Base64编码
     */
    public static boolean isUserDefine(String topic, String productKey, String deviceName) {
        String userDefinePrefix = String.format("/%s/%s/user/", productKey, deviceName);
        // Any topic below this prefix matches, such as /a1/d1/user/update for a1 and d1; a null
        // topic throws NullPointerException.
        return topic.startsWith(userDefinePrefix);
    }

}
