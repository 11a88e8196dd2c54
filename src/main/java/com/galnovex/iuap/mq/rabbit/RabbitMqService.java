/*
 * Implements IMqService over an injected AmqpTemplate. sendMsg sends a string to an exchange with
 * a routing key, and publishMsg sends to a named exchange with a null routing key. Each method
 * logs an AmqpException and rethrows it wrapped in an MqException tagged MQTYPE_RABBIT, so callers
 * see the failure, unlike RabbitMQProducer in this package.
 */
package com.galnovex.iuap.mq.rabbit;

import com.galnovex.iuap.mq.exception.MqException;
import com.galnovex.iuap.mq.service.IMqService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.AmqpTemplate;

/**
 * Rabbit Mq 消息服务类
 */
public class RabbitMqService implements IMqService {

    /* 日志处理实例 */
    private Logger logger = LoggerFactory.getLogger(RabbitMqService.class);

    /* Rabbit Mq 模板 */
    private AmqpTemplate rabbitTemplate;

    /**
     * Must be called before either send method, because both dereference the field with no null
     * check.
     */
    public void setRabbitTemplate(AmqpTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    /**
     * 推送简单消息 基于消息队列
     *
     * @param exchangeName 交换机名称
     * @param routingKey   路由键
     * @param msg          发送消息
     */
    @Override
    public void sendMsg(String exchangeName, String routingKey, String msg) throws MqException {

        try {
            rabbitTemplate.convertAndSend(exchangeName, routingKey, msg);
        } catch (AmqpException e) {
            logger.error("Fail to Send Msg {} to exchange {} with routingKey {}, {}", msg, exchangeName, routingKey, e);
            // The AmqpException is passed on as the cause, so its details stay available to the
            // caller.
            throw new MqException("send simple queue msg error!", e, MQTYPE_RABBIT);
        }
    }

    /**
     * 推送消息 基于主题消息
     *
     * @param topicName 主题名称
     * @param msg       消息
     */
    @Override
    public void publishMsg(String topicName, String msg) throws MqException {
        try {
            // The topic name is used as the exchange name, and no routing key is given.
            rabbitTemplate.convertAndSend(topicName, null, msg);
        } catch (AmqpException e) {
            logger.error("Fail to publish Msg {} to topicName {}, {}", msg, topicName, e);
            throw new MqException("publis msg error!", e, MQTYPE_RABBIT);
        }
    }


}
