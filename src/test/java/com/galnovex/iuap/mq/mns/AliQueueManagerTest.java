/*
 * Tests AliQueueManager against the MNS endpoint and push servlet that MnsTestSupport starts once
 * for the whole run. Both tests share that server's state, so they use names of their own. The
 * queue test covers create, prefix listing, attribute change, redelivery and delete. The topic
 * test covers size limits, subscriptions in both formats, tag filters and unsubscribing. Pushes
 * are checked through nextPush on the servlet path of each subscription.
 */
package com.galnovex.iuap.mq.mns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.model.Message;
import com.aliyun.mns.model.QueueMeta;
import com.aliyun.mns.model.SubscriptionMeta;
import com.aliyun.mns.model.TopicMeta;
import com.galnovex.iuap.mq.exception.MqException;
import com.galnovex.iuap.mq.service.IMqService;

public class AliQueueManagerTest extends MnsTestSupport {

    private final AliQueueManager manager = manager();
    private final IMqService service = AliyunMnsServiceTest.mnsService();

    @Test
    public void queuesAreCreatedListedModifiedAndDeleted() throws Exception {
        manager.createQueueToAli("mgr-list-a");
        assertNotNull(manager.createQueueToAli(queueMeta("mgr-list-b", 30)));
        manager.createQueueToAli("mgr-other");

        // listQueue prints queue URLs to standard output, so the output is captured. It is
        // restored in finally so that a failure does not leave System.out redirected.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            manager.listQueue("mgr-list");
        } finally {
            System.setOut(stdout);
        }
        String urls = printed.toString("UTF-8");
        // The trailing newline makes each URL match exactly, not only as a prefix of a longer
        // queue name.
        assertTrue(urls, urls.contains("/queues/mgr-list-a\n") && urls.contains("/queues/mgr-list-b\n"));
        assertFalse(urls, urls.contains("mgr-other"));

        // a visibility timeout of 1 s instead of 30 s lets a received message come back at once
        QueueMeta shorter = new QueueMeta();
        // Only this attribute is set, so modifyQueue changes the visibility timeout and leaves the
        // other attributes as they were.
        shorter.setVisibilityTimeout(1L);
        assertTrue(manager.modifyQueue("mgr-list-b", shorter));
        service.sendMsg("mgr-list-b", null, "again");
        CloudQueue queue = account.getMNSClient().getQueueRef("mgr-list-b");
        // popMessage(1) waits up to 1 s. The message is received but not deleted, so it should
        // become visible again.
        assertEquals("again", queue.popMessage(1).getMessageBodyAsString());
        // 1500 ms is more than the new 1 s timeout but far less than the old 30 s. A dequeue count
        // of 2 therefore shows that the change took effect.
        Thread.sleep(1500);
        Message again = queue.popMessage(1);
        assertEquals(2, again.getDequeueCount().intValue());
        // A missing queue gives false rather than an exception.
        assertFalse(manager.modifyQueue("mgr-missing", shorter));

        assertTrue(manager.deleteQueueFromAli("mgr-list-a"));
        // The second delete finds nothing and returns false.
        assertFalse(manager.deleteQueueFromAli("mgr-list-a"));
    }

    @Test
    public void topicsAndSubscriptionsAreManaged() throws Exception {
        TopicMeta meta = new TopicMeta();
        meta.setTopicName("mgr-topic");
        CloudTopic topic = manager.cretatTopic(meta);
        manager.subscribeTopicXML(topic, "kept", pushUrl + "/mgr/kept");
        manager.subscribeTopicSIMPLIFIED(topic, "filtered", pushUrl + "/mgr/filtered");
        manager.subscribeTopicSIMPLIFIED(topic, "by-ref", pushUrl + "/mgr/by-ref");
        manager.subscribeTopicXML(topic, "by-name", pushUrl + "/mgr/by-name");

        String big = StringUtils.repeat("x", 2000);
        TopicMeta smaller = new TopicMeta();
        // 1024 bytes is below the 2000 bytes of big, so that publish must fail with MqException.
        smaller.setMaxMessageSize(1024L);
        assertNotNull(manager.modifyTopic("mgr-topic", smaller));
        assertNull(manager.modifyTopic("mgr-no-topic", smaller));
        assertThrows(MqException.class, () -> service.publishMsg("mgr-topic", big));

        SubscriptionMeta tagOnly = new SubscriptionMeta();
        tagOnly.setFilterTag("only-tagged");
        // publishMsg sends no tag, so this subscription no longer matches.
        manager.modifySubscriptionAttr("mgr-topic", "filtered", tagOnly);
        // Cancels one subscription through the CloudTopic reference and one through the topic
        // name.
        manager.cancelScribeTopic(topic, "by-ref");
        manager.cancelScribeTopic("mgr-topic", "by-name");
        service.publishMsg("mgr-topic", "after changes");

        assertEquals("after changes", nextPush("/mgr/kept", 10).message);
        assertNull(nextPush("/mgr/filtered", 2));
        // A wait of 0 returns at once with whatever push has already arrived on that path.
        assertNull(nextPush("/mgr/by-ref", 0));
        assertNull(nextPush("/mgr/by-name", 0));

        assertTrue(manager.delTopic("mgr-topic"));
        assertThrows(MqException.class, () -> service.publishMsg("mgr-topic", "gone"));
    }
}
