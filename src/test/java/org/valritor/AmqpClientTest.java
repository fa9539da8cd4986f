package org.valritor;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valritor.stubs.AuthServiceStub;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 经鉴权服务桩与真实的RabbitMQ测试AmqpClient，每个测试使用自己的分组、clientId与队列
 */
class AmqpClientTest {

    private static final String KEY = "demoKey";
    private static final String SECRET = "demoSecret";
    /**
     * Only the host is changed, so connections use the library defaults for port, virtual host and
     * the guest user.
     */
    private static final ConnectionFactory guest = new ConnectionFactory();
    private static String region;

    @BeforeAll
    static void startStub() throws Exception {
        // The reference is dropped, but the HTTP server it starts keeps serving every test; the
        // constructor needs the broker to be up, because it declares queues before starting the
        // server.
        new AuthServiceStub(AuthServiceStub.DEFAULT_SETTINGS);
        region = "inter-network:127.0.0.1:"
                + new Props(new File(AuthServiceStub.DEFAULT_SETTINGS), StandardCharsets.UTF_8).getStr("port");
        guest.setHost("127.0.0.1");
    }

    @Test
    void consumerReceivesEveryQueueAndAcks() throws Exception {
        Set<String> received = ConcurrentHashMap.newKeySet();
        Set<String> acks = ConcurrentHashMap.newKeySet();
        try (Connection connection = guest.newConnection()) {
            // Auto-ack consumer on message.ack that records each ack as groupId, clientId and
            // msgBody joined by spaces, so one set lookup checks all three fields; it stops when
            // the try block closes the connection.
            connection.createChannel().basicConsume("message.ack", true, (tag, delivery) -> {
                JSONObject ack = JSONUtil.parseObj(new String(delivery.getBody(), StandardCharsets.UTF_8));
                acks.add(ack.getStr("consumerGroupId") + " " + ack.getStr("clientId") + " " + ack.getStr("msgBody"));
            }, tag -> { });
            AmqpClient.consumer(KEY, SECRET, "inst", "testAll", "clientAll", collect(received), region);
            // Queues are non-durable but not auto-delete, so they can keep messages from earlier
            // runs; the nanoTime suffix stops such leftovers from satisfying the asserts.
            String up = "up-" + System.nanoTime();
            String down = "down-" + System.nanoTime();
            publish("all.1.up.lst", up);
            publish("all.2.down.lst", down);

            assertTrue(await(received, up, down));
            assertTrue(await(acks, "testAll clientAll " + up, "testAll clientAll " + down));
        }
    }

    @Test
    void consumerNeedQueueConsumesOnlyTheChosenQueues() throws Exception {
        Set<String> received = ConcurrentHashMap.newKeySet();
        AmqpClient.consumerNeedQueue(KEY, SECRET, "inst", "testNeed", "clientNeed", collect(received), region,
                Collections.singletonList("a.b"));
        String other = "c-" + System.nanoTime();
        String wanted = "a-" + System.nanoTime();
        publish("c.2.d.lst", other);
        publish("a.1.b.lst", wanted);

        assertTrue(await(received, wanted));
        // This is checked only after the wanted body has arrived, so on its own it does not rule
        // out a later delivery; the consumer count below shows that nothing listens on that queue.
        assertFalse(received.contains(other));
        try (Connection connection = guest.newConnection()) {
            assertEquals(0, connection.createChannel().consumerCount("c.2.d.lst"));
        }
    }

    @Test
    void forwardRelBindsQueuesAtRunTime() throws Exception {
        Set<String> received = ConcurrentHashMap.newKeySet();
        AmqpClient.consumer(KEY, SECRET, "inst", "testAdd", "clientAdd", collect(received), region);
        String body = "x-" + System.nanoTime();
        // Published before any binding, so the body waits in x.3.y.lst; sending that queue name to
        // testAdd.forward.rel is what the test expects to attach the running consumer to it.
        publish("x.3.y.lst", body);
        publish("testAdd.forward.rel", "x.3.y.lst");

        assertTrue(await(received, body));
    }

    @Test
    void refusesWrongSecretAndBadRegion() {
        DeliverCallback callback = collect(ConcurrentHashMap.newKeySet());
        // Expects the 签名错误 text from the auth service's signature check to come back as the
        // exception message.
        Exception wrongSecret = assertThrows(IllegalArgumentException.class,
                () -> AmqpClient.consumer(KEY, "wrong", "inst", "testAll", "clientWrong", callback, region));
        assertEquals("签名错误", wrongSecret.getMessage());

        // A region with a fourth colon-separated part must be rejected with its own message; the
        // secret is correct here, so only the region can cause the failure.
        Exception badRegion = assertThrows(RuntimeException.class,
                () -> AmqpClient.consumer(KEY, SECRET, "inst", "testAll", "clientWrong", callback, "inter-network:1:2:3"));
        assertEquals("内网region参数格式错误", badRegion.getMessage());
    }

    @Test
    void recoversAfterTheBrokerClosesConnections() throws Exception {
        Set<String> received = ConcurrentHashMap.newKeySet();
        AmqpClient.consumer(KEY, SECRET, "inst", "testRecover", "clientRecover", collect(received), region);
        // Needs rabbitmqctl on the PATH and an exit status of 0; the last argument is the reason
        // the broker sends along with the close.
        assertEquals(0, new ProcessBuilder("rabbitmqctl", "close_all_connections", "test").inheritIO().start().waitFor());
        String body = "rec-" + System.nanoTime();
        publish("rec.1.up.lst", body);
        assertTrue(await(received, body));

        // 恢复完成后旧连接被关闭，重新绑定的消费者仍能收到消息
        String after = "after-" + System.nanoTime();
        publish("rec.1.up.lst", after);
        assertTrue(await(received, after));
    }

    private static DeliverCallback collect(Set<String> received) {
        // Bodies are decoded as UTF-8 into a set, so a redelivered duplicate does not change what
        // await sees.
        return (tag, delivery) -> received.add(new String(delivery.getBody(), StandardCharsets.UTF_8));
    }

    private static void publish(String queue, String body) throws Exception {
        try (Connection connection = guest.newConnection()) {
            Channel channel = connection.createChannel();
            // Declaring first makes sure the queue exists, because the default exchange routes by
            // queue name and drops messages for a missing queue. The arguments match the auth
            // service's own declarations, since the broker rejects a redeclare with different
            // arguments.
            channel.queueDeclare(queue, false, false, false, null);
            channel.basicPublish("", queue, null, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * 最多等待30秒，直到收到全部期望的内容
     */
    private static boolean await(Set<String> received, String... expected) throws InterruptedException {
        // Checks before each 100 ms sleep, so bodies that are already present return at once; on
        // timeout it returns false, and the caller's assertTrue then fails instead of hanging.
        for (long deadline = System.currentTimeMillis() + 30000; System.currentTimeMillis() < deadline; Thread.sleep(100)) {
            if (received.containsAll(Arrays.asList(expected))) {
                return true;
            }
        }
        return false;
    }
}
