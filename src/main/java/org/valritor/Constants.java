package org.valritor;

public interface Constants {
    /**
     * amqp 协议端口号
     */
    Integer AMQP_PORT = 5672;

    /**
     * amqp 协议
     */
    String AMQP_URL = "rabbitmq.%s.iot.vendor.example";

    /**
     * iot-api 地址
     */
    String DOMAIN_NAME = "http://i.vendor.example";

    /**
     * other amqp 协议
     */
    String OTHER_AMQP_URL = "rabbitmq.%s.vendor.example";

    /**
     * region iot-api 地址
     */
    String REGION_DOMAIN_NAME = "http://auth.%s.vendor.example";

    /**
     * inter network amqp 协议
     */
    String INTER_NETWORK_AMQP_URL = "%s";

    /**
     * inter network iot-api 地址
     */
    String INTER_NETWORK_DOMAIN_NAME = "http://%s";
}
