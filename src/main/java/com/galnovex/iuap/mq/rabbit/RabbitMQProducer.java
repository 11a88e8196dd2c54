/*
 * Sends messages to an exchange through an injected AmqpTemplate, either with a caller-given
 * routing key or with a null one. Send failures are logged, not passed to the caller.
 * setRabbitTemplate must run before either send method, because both dereference the field.
 */
package com.galnovex.iuap.mq.rabbit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.AmqpTemplate;

public class RabbitMQProducer {
	
	private static Logger logger = LoggerFactory.getLogger(RabbitMQProducer.class);

	private AmqpTemplate rabbitTemplate ;
	
	/***
	 * 按路由键(routing_key)发送消息到交换机，发送失败时只记录日志
	 * <pre>
	 * 和{@link #publishMsg} 的区别 {@link #publishMsg}发送时不带路由键
	 * </pre>
	 * @param exchange 
	 * @param routingKey 
	 * @param message
	 */
	public void sendMsg(String exchange , String routingKey ,Object message){
		
		try {
			rabbitTemplate.convertAndSend(exchange,routingKey,message);
		} catch (AmqpException e) {
			// Only AmqpException is caught here, so any other runtime exception from the template
			// reaches the caller.
			logger.error("Fail to Send Msg {} to exchange {} with routingKey {}, {}",
					message,exchange,routingKey,e);
		}
		
	}
	
	
	/**
	 * 发布消息，消息发送到交换机，由交换机投递给与其绑定的队列，发送失败时只记录日志
	 * <pre>
	 * 注意：此种模式是不存在路由键的
	 * </pre>
	 * @param exchange
	 * @param message
	 */
	public void publishMsg(String exchange , Object message){
		
		try {
			rabbitTemplate.convertAndSend(exchange,null,message);
		} catch (Exception e) {
			// Unlike sendMsg, this catches every Exception, so nothing thrown by the send leaves
			// the method.
			logger.error("Fail to publish Msg {} to exchange {}, {}",message,exchange,e);
		}
	}
	
	public void setRabbitTemplate(AmqpTemplate rabbitTemplate) {
		this.rabbitTemplate = rabbitTemplate;
	}
	
}
