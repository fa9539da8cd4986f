/*
 * Plain bean for the data object of the init reply; the local auth service fills it with a random
 * UUID token and the group's queue names plus groupId.forward.rel.
 */
package org.valritor.vo;

import java.util.List;

/**
 * sdk初始配置信息，鉴权接口返回的data
 */
public class SdkInitInfoVo {

    /**
     * 连接amqp的token，作为密码使用
     */
    private String mqToken;

    /**
     * 可消费的队列列表
     */
    private List<String> listenList;

    public String getMqToken() {
        return mqToken;
    }

    public List<String> getListenList() {
        return listenList;
    }

    public void setMqToken(String mqToken) {
        this.mqToken = mqToken;
    }

    public void setListenList(List<String> listenList) {
        this.listenList = listenList;
    }
}
