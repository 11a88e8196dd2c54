/*
 * Tests RabbitMqService and RabbitMQProducer against a running broker. One direct and one fanout
 * exchange, neither durable nor auto-delete, are declared once. Each test binds new server-named
 * queues to them. deadFactory points at a port that was free at setup, so sends through
 * deadTemplate fail. The tests use it to check that the service throws MqException of type
 * "rabbitmq", while the producer returns without throwing.
 */
package com.galnovex.iuap.mq.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.SimpleMessageConverter;

import com.galnovex.iuap.mq.exception.MqException;

/** Against a real RabbitMQ at rabbit.host:rabbit.port (default localhost:5672, guest/guest). */
public class RabbitJobsTest {

    private static CachingConnectionFactory factory;
    private static CachingConnectionFactory deadFactory;
    private static RabbitTemplate template;
    private static RabbitTemplate deadTemplate;
    private static RabbitAdmin admin;
    private static final DirectExchange DIRECT = new DirectExchange("galnovex.test.direct", false, false);
    private static final FanoutExchange FANOUT = new FanoutExchange("galnovex.test.fanout", false, false);

    @BeforeClass
    public static void connect() throws Exception {
        factory = new CachingConnectionFactory(System.getProperty("rabbit.host", "localhost"),
                Integer.getInteger("rabbit.port", 5672));
        template = new RabbitTemplate(factory);
        SimpleMessageConverter converter = new SimpleMessageConverter();
        // SimpleMessageConverter deserializes Java objects only from allowed class patterns.
        // "java.util.*" lets the ArrayList in the producer test come back.
        converter.setAllowedListPatterns(Arrays.asList("java.util.*"));
        template.setMessageConverter(converter);
        admin = new RabbitAdmin(factory);
        admin.declareExchange(DIRECT);
        admin.declareExchange(FANOUT);
        // The socket is closed when the try ends, so the port is free again and a connection to it
        // normally fails.
        try (ServerSocket free = new ServerSocket(0)) {
            deadFactory = new CachingConnectionFactory("localhost", free.getLocalPort());
        }
        deadTemplate = new RabbitTemplate(deadFactory);
    }

    @AfterClass
    public static void disconnect() {
        // Closing the connections also removes the exclusive, auto-delete queues declared on them.
        factory.destroy();
        deadFactory.destroy();
    }

    /** A new server-named queue bound to exchange with key. */
    private static String boundQueue(Exchange exchange, String key) {
        // With no arguments, declareQueue creates a server-named, exclusive, auto-delete queue, so
        // each call gives a new empty queue.
        Queue queue = admin.declareQueue();
        // noargs finishes a binding to a generic Exchange. A fanout exchange ignores the key.
        admin.declareBinding(BindingBuilder.bind(queue).to(exchange).with(key).noargs());
        return queue.getName();
    }

    private static Object receive(String queue) {
        // Waits at most 5000 ms; null means nothing arrived.
        return template.receiveAndConvert(queue, 5000);
    }

    @Test
    public void serviceSendsByRoutingKey() {
        String keyA = boundQueue(DIRECT, "a");
        String keyB = boundQueue(DIRECT, "b");
        RabbitMqService service = new RabbitMqService();
        service.setRabbitTemplate(template);
        service.sendMsg(DIRECT.getName(), "a", "to a");
        assertEquals("to a", receive(keyA));
        // The direct exchange routes by exact key, so the queue bound with "b" stays empty. Only
        // 500 ms are spent checking.
        assertNull(template.receiveAndConvert(keyB, 500));

        service.setRabbitTemplate(deadTemplate);
        // The failed connection reaches the caller as MqException with type "rabbitmq".
        assertEquals("rabbitmq", assertThrows(MqException.class, () -> service.sendMsg(DIRECT.getName(), "a", "lost")).getMqType());
    }

    @Test
    public void servicePublishesToEveryBoundQueue() {
        String first = boundQueue(FANOUT, "");
        String second = boundQueue(FANOUT, "");
        RabbitMqService service = new RabbitMqService();
        service.setRabbitTemplate(template);
        service.publishMsg(FANOUT.getName(), "to all");
        assertEquals("to all", receive(first));
        assertEquals("to all", receive(second));

        service.setRabbitTemplate(deadTemplate);
        assertEquals("rabbitmq", assertThrows(MqException.class, () -> service.publishMsg(FANOUT.getName(), "lost")).getMqType());
    }

    @Test
    public void producerDeliversAndOnlyLogsFailures() {
        String keyA = boundQueue(DIRECT, "a");
        String fanned = boundQueue(FANOUT, "");
        // ArrayList is Serializable, so it travels as a Java-serialized body. assertEquals
        // compares the lists element by element.
        ArrayList<String> object = new ArrayList<>(Arrays.asList("one", "two"));
        RabbitMQProducer producer = new RabbitMQProducer();
        producer.setRabbitTemplate(template);
        producer.sendMsg(DIRECT.getName(), "a", object);
        producer.publishMsg(FANOUT.getName(), object);
        assertEquals(object, receive(keyA));
        assertEquals(object, receive(fanned));

        producer.setRabbitTemplate(deadTemplate);
        // Neither call may throw; the test passes only if both return.
        producer.sendMsg(DIRECT.getName(), "a", object);
        producer.publishMsg(FANOUT.getName(), object);
    }
}
