/*
 * Command-line demo that starts an AmqpClient consumer; its callback parses each delivery body as
 * JSON into Message and prints the topic with the content as UTF-8. The region comes first in args
 * but is passed last to AmqpClient.
 */
package org.valritor.example;

import cn.hutool.json.JSONUtil;

import com.rabbitmq.client.DeliverCallback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.valritor.AmqpClient;
import org.valritor.dto.Message;

/**
 * 示例：接收设备消息，打印其topic与解码后的内容
 */
public class ConsumerExample {

    /**
     * 参数：region AccessKeyId AccessKeySecret instanceId groupId clientId [队列...]
     * @param args 不传队列表示消费全部队列
     */
    public static void main(String[] args) {
        DeliverCallback callback = (consumerTag, delivery) -> {
            Message message = JSONUtil.toBean(new String(delivery.getBody(), StandardCharsets.UTF_8), Message.class);
            System.out.println(message.getTopic() + " " + new String(message.getContent(), StandardCharsets.UTF_8));
        };
        // Arguments from the seventh on name queues, so "r k s i g c q1 q2" passes [q1, q2] from
        // sublist(6, 8) to consumerNeedQueue. Exactly six arguments use consumer, and fewer throw
        // an index error at args[5].
        if (args.length > 6) {
            AmqpClient.consumerNeedQueue(args[1], args[2], args[3], args[4], args[5], callback, args[0],
                    Arrays.asList(args).subList(6, args.length));
        } else {
            AmqpClient.consumer(args[1], args[2], args[3], args[4], args[5], callback, args[0]);
        }
    }
}
