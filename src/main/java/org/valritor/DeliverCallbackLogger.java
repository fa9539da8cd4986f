/*
 * Wraps a consumer callback so that each delivery is handled on a shared pool of ten threads. The
 * task publishes a JSON copy of the group and client map plus the message body to the queue
 * "message.ack" through the default exchange, using the channel the message arrived on, then
 * passes the delivery to the wrapped callback. handle returns once the task is queued, so several
 * messages may be handled at once and out of order.
 */
package org.valritor;

import cn.hutool.json.JSONUtil;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliverCallbackLogger implements DeliverCallback {
    /**
     * 日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(DeliverCallbackLogger.class);

    /**
     * 新建固定长度的线程池，长度为10
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * 原本的回调
     */
    private DeliverCallback originalCallback;

    /**
     * 要发送的数据
     */
    private HashMap<String,String> map;

    /**
     * 管道
     */
    private Channel channel;

    /**
     * 构造一个新的回调
     * @param originalCallback 原本的回调
     * @param map 数据
     * @param channel 管道
     */
    public DeliverCallbackLogger(DeliverCallback originalCallback, HashMap<String,String> map, Channel channel) {
        this.originalCallback = originalCallback;
        this.map = map;
        this.channel = channel;
    }

    /**
     * 异步发送确认消息，并调用原本的回调
     * @param consumerTag 消费者标签
     * @param message 原消息
     */
    @Override
    public void handle(String consumerTag, Delivery message) {
        // 读取消息体
        String msgBody = new String(message.getBody(), StandardCharsets.UTF_8);

        // This catch covers only submitting the task; errors inside the task are caught within it.
        try {
            // 使用线程池执行任务
            executor.submit(() -> {
                // A failed publish skips the wrapped callback for this delivery; both kinds of
                // failure are only logged.
                try {
                    // 写入 msgBody，每条消息使用独立的数据副本
                    HashMap<String, String> data = new HashMap<>(map);
                    // With map {consumerGroupId: g, clientId: c} and body "hi" the JSON holds
                    // those two entries plus msgBody "hi", in no fixed key order.
                    data.put("msgBody", msgBody);
                    // 转换为JSON字符串
                    String jsonStr = JSONUtil.toJsonStr(data);

                    // 发送JSON字符串
                    byte[] bytes = jsonStr.getBytes(StandardCharsets.UTF_8);
                    channel.basicPublish("", "message.ack", null, bytes);

                    //调用原本的回调方法
                    originalCallback.handle(consumerTag, message);
                } catch (Exception e) {
                    // 日志记录
                    logger.error("message.ack error:", e);
                }
            });
        } catch (Exception e) {
            // 日志记录
            logger.error("handle error:", e);
        }
    }
}
