package org.valritor.dto;

import cn.hutool.core.codec.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Expects Message.getContent to Base64-decode the content for the up_raw and /user/ topics but to
 * leave it encoded for thing/event/post. Product key pk and device d match each topic's prefix,
 * and Base64.encode of a String uses UTF-8, so decoding yields 温度=21.
 */
class MessageTest {

    @Test
    void contentIsDecodedOnlyOnRawAndUserTopics() {
        String encoded = Base64.encode("温度=21");
        assertEquals("温度=21", content("/pk/d/thing/model/up_raw", encoded));
        assertEquals("温度=21", content("/pk/d/user/x", encoded));
        assertEquals(encoded, content("/pk/d/thing/event/post", encoded));
    }

    private static String content(String topic, String content) {
        Message message = new Message();
        message.setProductKey("pk");
        message.setDeviceName("d");
        message.setTopic(topic);
        message.setContent(content);
        return new String(message.getContent(), StandardCharsets.UTF_8);
    }
}
