/*
 * Subscribes a client to RabbitMQ queues: consumerNeedQueue derives an HTTP base and an AMQP host
 * from the region, getInitInfo makes a signed GET for an MQ token and the queues to listen on, and
 * bind consumes each queue. Connections are cached per clientId in a static map shared by all
 * calls, and bind opens a new channel for every queue it subscribes. The group's forward.rel queue
 * carries further queue names, which are bound as they arrive; every other queue feeds the
 * caller's callback through DeliverCallbackLogger. When an auto-recovering channel recovers, bind
 * runs again for that queue.
 */
package org.valritor;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.valritor.dto.SdkInitInfoDto;
import org.valritor.listener.SdkRecoveryListener;
import org.valritor.utils.SignatureUtils;
import org.valritor.vo.SdkInitInfoVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpClient {
    /**
     * 日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(AmqpClient.class);

    /**
     * 初始配置api路径
     */
    private static final String GET_SDK_INIT_INFO_URL = "/vendor-java-auth/sdk/getSdkInitInfo";

    // 使用ConcurrentHashMap存储连接，键为clientId
    private static final ConcurrentHashMap<String, Connection> connectionMap = new ConcurrentHashMap<>();

    /**
     * 获取初始配置信息
     * @param url 连接url
     * @param AccessKeyId 访问的accessKeyId
     * @param AccessKeySecret 访问的accessKeySecret
     * @param instanceId 实例id
     * @param groupId 订阅的groupId
     * @param clientId 客户端的clientId
     * @return 返回获取到的初始配置信息
     */
    private static SdkInitInfoVo getInitInfo(String url, String AccessKeyId, String AccessKeySecret,
                                             String instanceId, String groupId, String clientId) {
        // The method is also an input to SignatureUtils.generate, so the signature covers it; the
        // request below is always sent as a GET.
        String method = "GET";

        // 参数写入dto
        SdkInitInfoDto dto = new SdkInitInfoDto();
        dto.setFormat("JSON");
        dto.setAccessKeyId(AccessKeyId);
        dto.setVersion("1.0");
        dto.setSignatureVersion("1.0");
        // A new random nonce on each call makes every signed request distinct even when all other
        // parameters repeat.
        dto.setSignatureNonce(UUID.randomUUID().toString());
        dto.setInstanceId(instanceId);
        dto.setGroupId(groupId);
        dto.setClientId(clientId);

        // 转换dto为map，并忽略null值参数
        Map<String, String> map = new HashMap<>();
        // Only non-null fields become query parameters and signature inputs, so a null instanceId,
        // groupId or clientId is left out of both.
        BeanUtil.copyProperties(dto, map, CopyOptions.create().ignoreNullValue());

        // 生成签名
        String signature;
        try {
            // Any signing failure is rethrown unchecked, so the subscription stops before any
            // request is sent.
            signature = SignatureUtils.generate(method, map, AccessKeySecret);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 拼接生成请求地址和参数，并编码
        String baseUrl = url + GET_SDK_INIT_INFO_URL;
        // The signature goes first exactly as generated, while each other key and value is
        // URL-encoded; the map here is the same one that was signed.
        baseUrl = baseUrl + "?Signature=" + signature + "&";
        StringBuilder requestUrl = new StringBuilder(baseUrl);
        for (String key : map.keySet()) {
            requestUrl.append(URLUtil.encode(key)).append("=").append(URLUtil.encode(map.get(key))).append("&");
        }
        // Drops the trailing separator, e.g. "...?Signature=S&Format=JSON&" becomes
        // "...?Signature=S&Format=JSON".
        requestUrl = new StringBuilder(requestUrl.substring(0, requestUrl.length() - 1));

        // 发送get请求
        String res = HttpUtil.get(requestUrl.toString());

        //检测数据是否有效
        Assert.notEmpty(res, "获取sdk连接信息失败");

        // 转换数据
        JSONObject entries = JSONUtil.parseObj(res);

        //检测数据是否有效
        Assert.notNull(entries, "获取sdk连接信息失败");

        //检测返回参数
        Integer code = entries.getInt("code");
        // Only code 2000 is accepted; a missing code compares unequal and also fails, with the
        // server's msg as the error text.
        Assert.isTrue(ObjectUtil.equal(code, 2000),entries.getStr("msg"));

        //得到有效数据，并转换为对应类型
        SdkInitInfoVo data = JSONUtil.toBean(entries.getJSONObject("data"), SdkInitInfoVo.class);

        // 检测返回的token是否有效
        Assert.notEmpty(data.getMqToken(), "获取sdk密钥失败");

        // The caller relies on the token and the listen list in this result to connect and choose
        // queues.
        return data;
    }

    /**
     * 消费全部队列，等同于 needQueue 为 null 时调用 {@link #consumerNeedQueue}
     */
    public static void consumer(String AccessKeyId, String AccessKeySecret, String instanceId,
                            String groupId, String clientId,
                            DeliverCallback callback, String region) {
        // 调用需要队列的方法，空队列列表表示没要求，全部消费
        consumerNeedQueue(AccessKeyId, AccessKeySecret, instanceId,
                groupId, clientId,
                callback, region, null);
    }

    /**
     * 主调方法
     * @param AccessKeyId 访问的accessKeyId
     * @param AccessKeySecret 访问的accessKeySecret
     * @param instanceId 实例id
     * @param groupId 订阅的groupId
     * @param clientId 客户端的clientId
     * @param callback 回调方法
     * @param region    区域位置，如 huadong1；内网使用 inter-network:ip 或 inter-network:ip:port
     * @param needQueue 消费的队列列表，不传表示全部，传了表示只需要这些队列的数据
     */
    public static void consumerNeedQueue(String AccessKeyId, String AccessKeySecret, String instanceId,
                            String groupId, String clientId,
                            DeliverCallback callback, String region, List<String> needQueue) {
        // The region picks both hosts: exactly "huadong1" uses the fixed domain and AMQP template,
        // "inter-network:" prefixes are parsed for a host and optional port, and anything else is
        // formatted into the regional templates.
        String url;
        String amqpUrl;

        // 根据区域不同，设置不同的url链接
        if (ObjectUtil.equal(region, "huadong1")) {
            url = Constants.DOMAIN_NAME;
            amqpUrl = String.format(Constants.AMQP_URL, region);
        } else if (region.startsWith("inter-network:")) {
            // For "inter-network:H:P" the parts are ["inter-network", "H", "P"], giving three
            // parts; "inter-network:H" gives two.
            String[] regionArr = region.split(":");
            // url 内网ip
            if (regionArr.length == 2) {
                String interNetworkIp = regionArr[1];
                url = String.format(Constants.INTER_NETWORK_DOMAIN_NAME, interNetworkIp);
                amqpUrl = String.format(Constants.INTER_NETWORK_AMQP_URL, interNetworkIp);
            }
            // url 内网ip + port
            else if (regionArr.length == 3) {
                String interNetworkIp = regionArr[1];
                String interNetworkPort = regionArr[2];
                url = String.format(Constants.INTER_NETWORK_DOMAIN_NAME, interNetworkIp + ":" + interNetworkPort);
                // Only the HTTP base gets the port; the AMQP host is the bare host and its port
                // stays AMQP_PORT.
                amqpUrl = String.format(Constants.INTER_NETWORK_AMQP_URL, interNetworkIp);
            } else {
                // Any other part count fails, e.g. "inter-network:" splits to a single part
                // because trailing empty parts are dropped.
                throw new RuntimeException("内网region参数格式错误");
            }
        } else {
            // A region such as "x1" is placed into both templates at the %s placeholder.
            url = String.format(Constants.REGION_DOMAIN_NAME, region);
            amqpUrl = String.format(Constants.OTHER_AMQP_URL, region);
        }

        // 获取初始配置信息，添加数据到map中，主要管道token
        SdkInitInfoVo vo = getInitInfo(url, AccessKeyId,AccessKeySecret,instanceId,groupId,clientId);
        // This map is passed to every bind, including later ones from forward.rel messages, and is
        // only read after this point, since DeliverCallbackLogger copies it per message.
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("consumerGroupId", groupId);
        dataMap.put("clientId", clientId);

        // Each listed queue goes through bind in turn; a RuntimeException from one bind ends the
        // loop and leaves the remaining queues unbound.
        vo.getListenList().forEach(subQueue -> {
            bind(vo.getMqToken(), callback, dataMap, subQueue, groupId, clientId, amqpUrl, needQueue);
        });
    }

    /**
     * 队列绑定方法
     * 消费队列逻辑说明：
     * 可能存在多个队列 (queue, subQueue...), 订阅了其中的部分队列
     * 1） 如果指定了队列列表，且不为.forward.rel队列时
     *      会对传入的队列名称进行解析，只要第1部分与第3部分进行拼接得到的结果，在传入的队列列表中，就直接进行绑定，否则直接返回，
     *          如队列名: abc.1236.def.lst，解析后的结果为:abc.def
     * 2） 如果队列列表内为空，或队列名为 groupId.forward.rel进行订阅
     *      如果需要的队列列表为空，则默认订阅全部，forward.rel必须订阅
     * @param token token
     * @param callback 回调
     * @param dataMap 数据
     * @param queue 队列
     * @param consumerGroupId 消费组id
     * @param clientId 客户端id
     * @param amqpUrl amqp地址
     * @param needQueue 需要订阅的队列
     */
    private static void bind(String token, DeliverCallback callback, HashMap<String, String> dataMap, String queue,
                             String consumerGroupId, String clientId, String amqpUrl, List<String> needQueue) {
        // I/O and timeout failures from connecting or consuming are rethrown unchecked at the end
        // of this method.
        try {
           // With no queue list given, every queue is consumed; forward.rel queues pass the filter
           // even when a list is given.
           if (CollectionUtil.isNotEmpty(needQueue)) {
                if (!queue.endsWith(".forward.rel")) {
                    String[] split = queue.split("\\.");
                    // Keeps parts one and three, e.g. "g1.7.orders" becomes "g1.orders"; a name
                    // needs at least three dot-separated parts here.
                    String queueName = split[0] + "." + split[2];
                    if (!needQueue.contains(queueName)) {
                        return;
                    }
                }
            }

            // 获取连接，也就是tcp
            Connection connection = getConnection(token, amqpUrl, clientId);

            // 获取管道 (一条tcp可以有多条管道，多路复用)
            Channel channel = connection.createChannel();

            // 关闭的回调，日志记录即可，断线之类的等sdk的自动重连
            channel.addShutdownListener(cause -> logger.error("channel close reason:{}", cause.getMessage()));

            // 管道恢复回调
            if (channel instanceof AutorecoveringChannel) {
                ((AutorecoveringChannel) channel).addRecoveryListener(new SdkRecoveryListener() {
                    @Override
                    public void handleRecovery(Recoverable recoverable) {
                        // Re-running bind opens a new channel on the cached connection and
                        // subscribes the same queue again.
                        super.handleRecovery(recoverable);

                        // 重新绑定队列
                        bind(token, callback, dataMap, queue, consumerGroupId, clientId, amqpUrl, needQueue);
                    }
                });
            }

            // 判断是否要绑定新队列
            String addQueue = consumerGroupId + ".forward.rel";
            // Only the exact name groupId.forward.rel is treated as the forwarding queue; other
            // names ending in .forward.rel are consumed like data queues.
            if (ObjectUtil.equal(queue, addQueue)) {
                DeliverCallback deliverCallback = (consumerTag, delivery) -> {
                    String message = new String(delivery.getBody(), StandardCharsets.UTF_8);
                    // The body is a comma-separated list of queue names, e.g. "a.1.b,c.2.d" leads
                    // to two bind calls, each still subject to the queue filter.
                    Arrays.stream(message.split(",")).forEach(info -> {
                        // Catching per name lets one failed bind be logged without stopping the
                        // rest of the list.
                        try {
                            // 绑定新队列
                            bind(token, callback, dataMap, info, consumerGroupId, clientId, amqpUrl, needQueue);
                        } catch (Exception e) {
                            // 日志记录
                            logger.error("Queue bind exception: {}", e.getMessage());
                        }
                    });
                };
                // 消费队列，接收数据
                channel.basicConsume(queue, true, deliverCallback, consumerTag -> {});
            } else {
                // 构建回调方法，会发送确认消息
                DeliverCallback wrappedCallback = new DeliverCallbackLogger(callback,dataMap,channel);

                // 消费队列，接收数据
                channel.basicConsume(queue, true, consumerGroupId + "_" + clientId, wrappedCallback, consumerTag -> {});
            }
        } catch (IOException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the open connection cached for clientId, creating and caching a new one when none
     * exists or the cached one has closed; every queue of a client shares it.
     */
    private static Connection getConnection(String token, String amqpUrl, String clientId) throws IOException, TimeoutException {
        // 获取连接，也就是tcp
        Connection existing = connectionMap.get(clientId);

        if (ObjectUtil.isNull(existing) || !existing.isOpen()) {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(amqpUrl);
            factory.setPort(Constants.AMQP_PORT);
            factory.setVirtualHost("/");
            factory.setUsername("");
            // The token fetched by getInitInfo is the password, so a new connection needs a
            // current token.
            factory.setPassword(token);

            factory.setAutomaticRecoveryEnabled(true); // 开启自动连接恢复
            factory.setNetworkRecoveryInterval(5000); // 网络自动恢复间隔5000ms
            factory.setRequestedHeartbeat(60); // 请求心跳时间60s

            // Failures to connect propagate to bind, which rethrows them unchecked.
            Connection connection = factory.newConnection();

            // 连接恢复成功时，关闭恢复回调中的连接
            ((Recoverable) connection).addRecoveryListener(new RecoveryListener() {
                // Recovery start is only logged; nothing is changed until recovery completes.
                @Override
                public void handleRecoveryStarted(Recoverable recoverable) {
                    logger.info("Connection recovery started for: {}", recoverable);
                }
                @Override
                public void handleRecovery(Recoverable recoverable) {
                    logger.info("Connection recovered: {}", recoverable);
                    Connection old = (Connection) recoverable;
                    try {
                        // Close failures are logged at info level and not rethrown.
                        old.close();
                    } catch (Exception e) {
                        logger.info("Connection close exception: {}", e.getMessage());
                    }
                }
            });
            // The map keeps the newest connection for the clientId, replacing a closed one.
            connectionMap.put(clientId, connection);
        }
        // Returns the value now in the map rather than the local variable.
        return connectionMap.get(clientId);
    }
}
