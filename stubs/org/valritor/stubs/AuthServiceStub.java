/*
 * Runs a local HTTP service on the configured port, with one guest AMQP channel that declares
 * message.ack and each group's queues. getSdkInitInfo checks the accessKeyId, a GET HmacSHA256
 * signature over every parameter except Signature, and the groupId, then returns code 2000 with a
 * random token and the group's queues plus groupId.forward.rel, or code 4000 with a message.
 * /auth/user allows only passwords among issued tokens, other /auth/ paths answer allow, and main
 * publishes each stdin line "queue body".
 */
package org.valritor.stubs;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.valritor.utils.SignatureUtils;

/**
 * 平台鉴权服务的桩（stand-in）：真实的鉴权服务无法获得，在本机代替它。
 * 按配置文件校验签名并签发mqToken与队列列表，为RabbitMQ的http鉴权后端回答allow/deny；
 * 作为程序运行时，把标准输入的每一行“队列 消息体”发布到该队列，代替平台的转发。
 */
public class AuthServiceStub {

    /**
     * 默认配置文件
     */
    public static final String DEFAULT_SETTINGS = "stubs/auth-stub.properties";

    /**
     * 配置：port、key.AccessKeyId、group.groupId
     */
    private final Props props;

    /**
     * 已签发的token
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /**
     * guest连接的管道
     */
    private final Channel channel;

    /**
     * 读取配置，以guest声明分组的队列与message.ack，并启动http服务
     * @param settings 配置文件路径
     */
    public AuthServiceStub(String settings) throws Exception {
        props = new Props(new File(settings), StandardCharsets.UTF_8);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        channel = factory.newConnection().createChannel();
        channel.queueDeclare("message.ack", false, false, false, null);
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("group.")) {
                for (String queue : listenList(key.substring("group.".length()))) {
                    channel.queueDeclare(queue, false, false, false, null);
                }
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", props.getInt("port")), 0);
        server.createContext("/vendor-java-auth/sdk/getSdkInitInfo", exchange -> reply(exchange, initInfo(params(exchange))));
        server.createContext("/auth/user", exchange -> reply(exchange, tokens.contains(params(exchange).get("password")) ? "allow" : "deny"));
        server.createContext("/auth/", exchange -> reply(exchange, "allow"));
        server.start();
    }

    /**
     * 分组的队列列表，含 groupId.forward.rel
     */
    private List<String> listenList(String groupId) {
        List<String> queues = StrUtil.split(props.getStr("group." + groupId), ',', true, true);
        queues.add(groupId + ".forward.rel");
        return queues;
    }

    /**
     * 校验AccessKeyId、签名与分组，签发token
     */
    private String initInfo(Map<String, String> params) {
        String signature = params.remove("Signature");
        String secret = props.getStr("key." + params.get("accessKeyId"));
        if (secret == null) {
            return fail("未知的AccessKeyId");
        }
        try {
            if (!SignatureUtils.generate("GET", params, secret).equals(signature)) {
                return fail("签名错误");
            }
        } catch (Exception e) {
            return fail(e.getMessage());
        }
        String groupId = params.get("groupId");
        if (props.getStr("group." + groupId) == null) {
            return fail("未知的groupId");
        }
        String token = IdUtil.randomUUID();
        tokens.add(token);
        return JSONUtil.createObj().set("code", 2000)
                .set("data", JSONUtil.createObj().set("mqToken", token).set("listenList", listenList(groupId))).toString();
    }

    private static String fail(String msg) {
        return JSONUtil.createObj().set("code", 4000).set("msg", msg).toString();
    }

    private static Map<String, String> params(HttpExchange exchange) {
        return HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * 启动桩，并把标准输入的每一行“队列 消息体”发布到该队列
     * @param args 配置文件路径，默认 stubs/auth-stub.properties
     */
    public static void main(String[] args) throws Exception {
        AuthServiceStub stub = new AuthServiceStub(args.length > 0 ? args[0] : DEFAULT_SETTINGS);
        System.out.println("鉴权服务桩已启动，输入“队列 消息体”发布消息");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.split(" ", 2);
            if (parts.length == 2) {
                stub.channel.queueDeclare(parts[0], false, false, false, null);
                stub.channel.basicPublish("", parts[0], null, parts[1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
