/*
 * Shared setup for the MNS tests. The first startMnsAndServlet call starts MnsTestSupport's MNS
 * endpoint and a Jetty push servlet and keeps them in static fields. Later calls from other test
 * classes return early, so all of them share one server. The servlet turns each request into a
 * Push (headers, fetchMessage result, response status) and queues it by request path; nextPush
 * takes them off in arrival order. The other helpers build managers, queue attributes and raw
 * POSTs against that servlet.
 */
package com.galnovex.iuap.mq.mns;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.model.QueueMeta;
import com.galnovex.iuap.mq.example.MqExample;

import stubs.MnsStandIn;

/**
 * Starts, once per test run, the MNS stand-in from stubs/ and a servlet in Jetty that reads every push
 * with AbstracTopicListener.fetchMessage, as a caller's servlet does.
 */
public abstract class MnsTestSupport {

    /** What the servlet saw of one request. */
    static class Push {
        int status;
        String message;
        Map<String, String> headers = new HashMap<>();
    }

    static CloudAccount account;
    static String pushUrl;
    private static final Map<String, BlockingQueue<Push>> pushes = new ConcurrentHashMap<>();

    @BeforeClass
    public static synchronized void startMnsAndServlet() throws Exception {
        // @BeforeClass runs once per test class, so a set account means another class has already
        // started everything. synchronized keeps two classes from starting both at the same time.
        if (account != null) {
            return;
        }
        account = new CloudAccount("test-id", "test-key", new MnsStandIn(0).endpoint());
        // Reuses the example's Jetty helper, which serves every path, so each test can subscribe
        // with its own path.
        pushUrl = "http://127.0.0.1:" + MqExample.serve(new HttpServlet() {
            private final AbstracTopicListener listener = new AbstracTopicListener() { };

            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) {
                Push push = new Push();
                // Headers are copied for every request, refused ones too, so tests can replay a
                // real push's headers.
                for (String name : Collections.list(request.getHeaderNames())) {
                    push.headers.put(name, request.getHeader(name));
                }
                push.message = listener.fetchMessage(request, response);
                // Read after fetchMessage, which sets the response status.
                push.status = response.getStatus();
                // Keyed by path alone, for example "/svc/xml", without host or query.
                pushesTo(request.getRequestURI()).add(push);
            }
        });
    }

    static BlockingQueue<Push> pushesTo(String path) {
        // computeIfAbsent lets the servlet thread and a waiting test share one queue, whichever of
        // them comes first.
        return pushes.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    /** The next request to reach the servlet at path, or null after the given seconds. */
    static Push nextPush(String path, int seconds) throws InterruptedException {
        return pushesTo(path).poll(seconds, TimeUnit.SECONDS);
    }

    static AliQueueManager manager() {
        AliQueueManager manager = new AliQueueManager();
        manager.setMnsAccount(account);
        return manager;
    }

    static QueueMeta queueMeta(String name, long visibilityTimeout) {
        QueueMeta meta = new QueueMeta();
        meta.setQueueName(name);
        meta.setVisibilityTimeout(visibilityTimeout);
        // A 1 s polling wait keeps each receive short.
        meta.setPollingWaitSeconds(1);
        return meta;
    }

    /** POSTs body to the servlet with the given headers; returns the status. */
    static int post(String path, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(pushUrl + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        headers.forEach(conn::setRequestProperty);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and returns 4xx statuses without throwing.
        return conn.getResponseCode();
    }
}
