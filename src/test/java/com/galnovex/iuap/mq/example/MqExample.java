/*
 * Runs the library's MNS and RabbitMQ services once each, end to end. It creates a queue and a
 * topic that share a name made from the current time, so every run gets new ones. A queue listener
 * and an embedded HTTP servlet, subscribed to the topic, each count down one shared latch when a
 * message reaches them. It then sends to the queue, publishes to the topic and waits up to 30 s
 * for both deliveries. After that it sends the same text to a server-named RabbitMQ queue through
 * the default exchange and reads it back.
 */
package com.galnovex.iuap.mq.example;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.model.Message;
import com.galnovex.iuap.mq.mns.AbstracTopicListener;
import com.galnovex.iuap.mq.mns.AbstractMessageListener;
import com.galnovex.iuap.mq.mns.AliQueueManager;
import com.galnovex.iuap.mq.mns.AliyunMnsService;
import com.galnovex.iuap.mq.rabbit.RabbitMqService;
import com.galnovex.iuap.mq.service.IMqService;

/**
 * A caller of the library: sends one text through an MNS queue, an MNS topic and RabbitMQ on
 * localhost, and prints what each gives back.
 * Arguments: [MNS endpoint, default http://127.0.0.1:8555] [access id] [access key] [text]
 */
public class MqExample {

    /**
     * The count is 2: one delivery through the queue listener and one topic push through the
     * servlet. The RabbitMQ result is printed with System.out directly, so it never counts down.
     */
    private static final CountDownLatch mnsDeliveries = new CountDownLatch(2);

    /**
     * Every line printed through here counts as one MNS delivery, so only the two MNS callbacks
     * call it.
     */
    private static void print(String line) {
        System.out.println(line);
        mnsDeliveries.countDown();
    }

    /** Starts embedded Jetty on 127.0.0.1 with the servlet at every path; returns its port. */
    public static int serve(HttpServlet servlet) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletHandler handler = new ServletHandler();
        handler.addServletWithMapping(new ServletHolder(servlet), "/*");
        jetty.setHandler(handler);
        jetty.start();
        // The connector is bound only once start has run, so the actual port can be read only
        // after that.
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        String endpoint = args.length > 0 ? args[0] : "http://127.0.0.1:8555";
        String text = args.length > 3 ? args[3] : "hello from the example";
        CloudAccount account = new CloudAccount(args.length > 1 ? args[1] : "example-id",
                args.length > 2 ? args[2] : "example-key", endpoint);
        String name = "example-" + System.currentTimeMillis();

        AliQueueManager manager = new AliQueueManager();
        manager.setMnsAccount(account);
        manager.createQueueToAli(name);
        CloudTopic topic = manager.createTopic(name);

        // The listener is never kept in a variable: creating it is enough for it to consume the
        // queue, as the tests also rely on. It is created before anything is sent.
        new AbstractMessageListener(name, account, 1) {
            @Override
            public void onMessage(Message msg) {
                print("MNS queue listener got: " + msg.getMessageBodyAsString());
            }
        };

        int port = serve(new HttpServlet() {
            // fetchMessage gives null for a push it refuses, so only pushes it accepts are printed
            // and counted.
            private final AbstracTopicListener listener = new AbstracTopicListener() { };

            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) {
                String message = listener.fetchMessage(request, response);
                if (message != null) {
                    print("MNS topic push got: " + message);
                }
            }
        });
        // Subscribes in XML format, pointing at the servlet's local port, before anything is
        // published.
        manager.subscribeTopicXML(topic, "example", "http://127.0.0.1:" + port + "/notify");

        AliyunMnsService aliyun = new AliyunMnsService();
        aliyun.setMnsAccount(account);
        IMqService mns = aliyun;
        // Queue send and topic publish go through the same IMqService interface that RabbitMQ uses
        // below.
        mns.sendMsg(name, null, text);
        mns.publishMsg(name, text);
        // await returns false if fewer than two deliveries arrived within 30 s. The run then ends
        // with status 1, and RabbitMQ is never tried.
        if (!mnsDeliveries.await(30, TimeUnit.SECONDS)) {
            System.out.println("MNS did not deliver both messages within 30 s");
            System.exit(1);
        }

        CachingConnectionFactory factory = new CachingConnectionFactory("localhost", 5672);
        RabbitTemplate template = new RabbitTemplate(factory);
        // declareQueue with no arguments asks the broker for a server-named, exclusive,
        // auto-delete queue, so no name has to be chosen.
        String queue = new RabbitAdmin(factory).declareQueue().getName();
        RabbitMqService rabbit = new RabbitMqService();
        rabbit.setRabbitTemplate(template);
        IMqService rabbitService = rabbit;
        // The empty exchange name is AMQP's default exchange, which routes by queue name, so the
        // routing key here is the queue itself.
        rabbitService.sendMsg("", queue, text);
        // Waits at most 5000 ms and prints null if nothing arrived.
        System.out.println("RabbitMQ queue got: " + template.receiveAndConvert(queue, 5000));
        factory.destroy();
        // the MNS consumer thread never ends by itself
        System.exit(0);
    }
}
