/*
 * Consumes an MNS queue on a background thread and hands each message to the subclass's onMessage.
 * The constructor stores the queue name, account and wait time, then calls init, which builds a
 * ConsumeTask bound to a queue reference and starts it on a new thread. The task pops messages in
 * an endless loop, deletes each one after onMessage returns, and sleeps for waitSeconds when
 * nothing is popped.
 */
package com.galnovex.iuap.mq.mns;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.model.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云MNS 消息队列消费抽象类
 */
public abstract class AbstractMessageListener implements IMnsMessageListener{
    /**
     * Changing queueName, mnsAccount or waitSeconds after construction does not affect a thread
     * that is already running, because that thread keeps the queue and sleep time captured in
     * init.
     */
    private String queueName;
    private CloudAccount mnsAccount;
    private int waitSeconds;
    
    public int getWaitSeconds() {
		return waitSeconds;
	}
	public void setWaitSeconds(int waitSeconds) {
		this.waitSeconds = waitSeconds;
	}
	public String getQueueName() {
        return queueName;
    }
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
    public CloudAccount getMnsAccount() {
        return this.mnsAccount;
    }
    public void setMnsAccount(CloudAccount mnsAccount) {
        this.mnsAccount = mnsAccount;
    }
    public AbstractMessageListener(String queueName, CloudAccount mnsAccount, int waitSeconds) {
        this.queueName = queueName;
        this.mnsAccount = mnsAccount;
        this.waitSeconds = waitSeconds;
        init();
    }
    /**
     * Each call starts another consumer thread on the same queue, and the constructor already
     * calls it once.
     */
    public void init() {
        // 启动mns消息队列消费线程
        MNSClient client = this.mnsAccount.getMNSClient();
        CloudQueue queue = client.getQueueRef(this.getQueueName());
        ConsumeTask task = new ConsumeTask(queue, waitSeconds);
        new Thread(task).start();
    }
    /**
     * 内部消费线程
     */
    protected class ConsumeTask implements Runnable{
        private Logger logger = LoggerFactory.getLogger(ConsumeTask.class);
        public CloudQueue mQueue;
        public long sleepTime;// 队列为空时的等待时间（毫秒）
        public ConsumeTask(CloudQueue queue, int waitSeconds){
            this.mQueue = queue;
            // The 1000L literal makes the multiplication long, so large second counts do not
            // overflow int; 30 seconds gives 30000 ms, while 0 makes the task poll an empty queue
            // again at once.
            this.sleepTime = waitSeconds*1000L;
        }
        
        @Override
        public void run() { 
            while (true){
                try {
                    Message popMsg = mQueue.popMessage();
                    if (popMsg != null){
                        logger.info("message handle: " + popMsg.getReceiptHandle());
                        logger.info("message body: " + popMsg.getMessageBodyAsString());
                        logger.info("message id: " + popMsg.getMessageId());
                        logger.info("message dequeue count:" + popMsg.getDequeueCount());
                        onMessage(popMsg);
                        // This line is reached only when onMessage returns normally; if onMessage
                        // throws, the catch below logs the error and this task does not delete the
                        // message.
                        mQueue.deleteMessage(popMsg.getReceiptHandle());
                        logger.info("delete message successfully.\n");
                    }else{
                        // A negative waitSeconds makes sleep throw IllegalArgumentException, which
                        // the catch logs before the loop tries again.
                        Thread.sleep(sleepTime);
                    }
                } catch (Exception e) {
                    // Catching every exception keeps the loop alive, and the thread never leaves
                    // while(true).
                    logger.error("consume mns queue message error, queue is {}", mQueue,e);
                }
            }
        }
    }
}
