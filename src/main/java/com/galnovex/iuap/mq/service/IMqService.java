package com.galnovex.iuap.mq.service;

import com.galnovex.iuap.mq.exception.MqException;

/**
 * MQ消息公共接口
 */
public interface IMqService {

    /* 基于阿里云的Mq消息 */
    String MQTYPE_MNS="aliyunmns";

    /* 基于Rabbit的Mq消息类型 */
    String MQTYPE_RABBIT ="rabbitmq";

    /**
     * 发送简单队列消息
     *
     * @param exchangeName 交换机名称
     * @param routingKey   路由键
     * @param msg          发送消息
     */
    void sendMsg(String exchangeName, String routingKey, String msg) throws MqException;

    /**
     * 发布主题消息
     *
     * @param topicName 主题名称
     * @param msg       发送消息
     */
    void publishMsg(String topicName, String msg) throws MqException;
}
