/*
 * Tests AliyunMnsService through IMqService. Queue messages go to a RecordingListener, which
 * records them in the static received map by queue name. Topic messages go to the push servlet in
 * MnsTestSupport. The tests check that a handled message is deleted and that a message is
 * redelivered after onMessage throws. They also check the error type for a missing queue, that
 * pushes work in XML and simplified format, and that pushes with missing or changed signed headers
 * or an altered signature are refused with 400 or 403.
 */
package com.galnovex.iuap.mq.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.model.Message;
import com.galnovex.iuap.mq.exception.MqException;
import com.galnovex.iuap.mq.service.IMqService;

public class AliyunMnsServiceTest extends MnsTestSupport {

    /** What each queue's listener got, by queue name (the consumer may run before a subclass field is set). */
    static final Map<String, BlockingQueue<Message>> received = new ConcurrentHashMap<>();

    /** Records each message; throws once for a body starting with "fail", so it stays queued. */
    static class RecordingListener extends AbstractMessageListener {
        RecordingListener(String queueName) {
            // Passes the shared static account. The listener starts consuming as soon as it is
            // created.
            super(queueName, account, 0);
        }

        @Override
        public void onMessage(Message msg) {
            // computeIfAbsent lets the listener and nextReceived reach the same blocking queue,
            // whichever of them runs first.
            received.computeIfAbsent(getQueueName(), q -> new LinkedBlockingQueue<>()).add(msg);
            // Only the first delivery throws; with count 1, the next delivery has count 2 and
            // passes. The thrown message is not deleted, so it comes back after the visibility
            // timeout.
            if (msg.getMessageBodyAsString().startsWith("fail") && msg.getDequeueCount() == 1) {
                throw new IllegalStateException("first delivery fails");
            }
        }
    }

    private final IMqService service = mnsService();

    static IMqService mnsService() {
        AliyunMnsService service = new AliyunMnsService();
        service.setMnsAccount(account);
        return service;
    }

    private static Message nextReceived(String queue, int seconds) throws InterruptedException {
        // poll gives null if nothing arrives within the seconds given.
        return received.computeIfAbsent(queue, q -> new LinkedBlockingQueue<>()).poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void sentMessagesReachTheListenerAndAreDeleted() throws Exception {
        // A 1 s visibility timeout makes any undeleted message return quickly. The null check
        // below therefore needs to wait only 3 s.
        manager().createQueueToAli(queueMeta("svc-send", 1));
        new RecordingListener("svc-send");
        service.sendMsg("svc-send", null, "first");
        // Angle brackets and a non-ASCII letter check that the body survives XML escaping and
        // UTF-8.
        service.sendMsg("svc-send", null, "second <é>");

        assertEquals("first", nextReceived("svc-send", 10).getMessageBodyAsString());
        assertEquals("second <é>", nextReceived("svc-send", 10).getMessageBodyAsString());
        // deleted after onMessage: nothing comes back once the 1 s visibility timeout ends
        assertNull(nextReceived("svc-send", 3));
    }

    @Test
    public void messageComesAgainWhenOnMessageThrows() throws Exception {
        manager().createQueueToAli(queueMeta("svc-retry", 1));
        new RecordingListener("svc-retry");
        service.sendMsg("svc-retry", null, "fail once");

        Message first = nextReceived("svc-retry", 10);
        Message again = nextReceived("svc-retry", 10);
        // Same message id, with dequeue counts 1 and then 2, shows a redelivery rather than a
        // second copy. The final null shows the message was deleted after the second onMessage
        // succeeded.
        assertEquals(first.getMessageId(), again.getMessageId());
        assertEquals("fail once", again.getMessageBodyAsString());
        assertEquals(1, first.getDequeueCount().intValue());
        assertEquals(2, again.getDequeueCount().intValue());
        assertNull(nextReceived("svc-retry", 3));
    }

    @Test
    public void sendToMissingQueueThrowsMqException() {
        MqException e = assertThrows(MqException.class, () -> service.sendMsg("svc-no-such-queue", null, "lost"));
        // Errors from this service carry the type "aliyunmns".
        assertEquals("aliyunmns", e.getMqType());
    }

    @Test
    public void publishedMessageIsPushedInBothFormats() throws Exception {
        CloudTopic topic = manager().createTopic("svc-topic");
        manager().subscribeTopicXML(topic, "xml", pushUrl + "/svc/xml");
        manager().subscribeTopicSIMPLIFIED(topic, "simple", pushUrl + "/svc/simple");
        // The text holds "<", "&" and a non-ASCII letter, so both push formats must escape and
        // decode it.
        service.publishMsg("svc-topic", "hello <topic> & é");

        for (String path : new String[] {"/svc/xml", "/svc/simple"}) {
            Push push = nextPush(path, 10);
            assertEquals(path, "hello <topic> & é", push.message);
            // fetchMessage sets 204 on the response for an accepted push.
            assertEquals(path, 204, push.status);
        }
    }

    @Test
    public void unsignedOrAlteredPushesAreRefused() throws Exception {
        // The servlet records every request, refused ones too. That is why a Push with a null
        // message is expected here.
        assertEquals(400, post("/check", new HashMap<>(), "no headers"));
        assertNull(nextPush("/check", 5).message);

        CloudTopic topic = manager().createTopic("svc-check");
        manager().subscribeTopicSIMPLIFIED(topic, "simple", pushUrl + "/svc/signed");
        service.publishMsg("svc-check", "signed text");
        // Keeps the headers of a real signed push so they can be replayed, whole or changed.
        Map<String, String> signed = nextPush("/svc/signed", 10).headers;

        // the same push replayed is accepted, so each refusal below comes from the one change
        assertEquals(204, post("/svc/signed", signed, "signed text"));
        assertEquals("signed text", nextPush("/svc/signed", 5).message);

        Map<String, String> altered = new HashMap<>(signed);
        // x-mns-request-id is part of the signed string, so changing only its value must break
        // verification.
        altered.replaceAll((name, value) -> name.equalsIgnoreCase("x-mns-request-id") ? "0000" : value);
        assertEquals(403, post("/svc/signed", altered, "signed text"));
        assertNull(nextPush("/svc/signed", 5).message);

        altered = new HashMap<>(signed);
        // Swaps the first Base64 character of the signature, 'A' to 'B' and any other to 'A', so
        // it always differs.
        altered.replaceAll((name, value) -> name.equalsIgnoreCase("Authorization")
                ? (value.charAt(0) == 'A' ? "B" : "A") + value.substring(1) : value);
        assertEquals(403, post("/svc/signed", altered, "signed text"));
        assertNull(nextPush("/svc/signed", 5).message);
    }
}
