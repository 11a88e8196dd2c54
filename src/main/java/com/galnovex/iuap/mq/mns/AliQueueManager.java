/*
 * Wraps an MNS account's client for administrative work on queues, topics and subscriptions.
 * setMnsAccount must be called first: it stores the account and caches its client, which most
 * methods use, while modifyQueue and listQueue get a client from the account on each call. Failure
 * handling differs by method. Some report the error and return false or null,
 * createQueueToAli(String) rethrows a RuntimeException, listQueue prints to standard output, and
 * the subscription methods let exceptions propagate.
 */
package com.galnovex.iuap.mq.mns;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.common.ClientException;
import com.aliyun.mns.common.ServiceException;
import com.aliyun.mns.model.PagingListResult;
import com.aliyun.mns.model.QueueMeta;
import com.aliyun.mns.model.SubscriptionMeta;
import com.aliyun.mns.model.TopicMeta;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 阿里云队列管理器
 * 用于实现阿里云队列的常用info管理操作方法
 */
public class AliQueueManager {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    private CloudAccount mnsAccount;
    private MNSClient client;
    
    public CloudAccount getMnsAccount() {
        return mnsAccount;
    }

    public void setMnsAccount(CloudAccount mnsAccount) {
        this.mnsAccount = mnsAccount;
        // A null account throws NullPointerException here. Until this line runs, client is null,
        // so methods that use it either throw or, where they catch Exception, report failure.
        this.client = mnsAccount.getMNSClient();
    }
    public MNSClient getMNSClient() {
            return client;
    }

    /**
     * 创建队列
     * @param q_name
     */
    public void createQueueToAli(String q_name) {
        
        try {
            QueueMeta qMeta = new QueueMeta();
            qMeta.setQueueName(q_name);
            // Fixes the new queue's polling wait at 30 seconds, whatever the caller wants.
            qMeta.setPollingWaitSeconds(30);
            CloudQueue cQueue = this.client.createQueue(qMeta);
            logger.info("Create queue successfully. URL: " + cQueue.getQueueURL());
        } catch (ClientException ce) {
            logger.error(
                    "Something wrong with the network connection between client and MNS service."
                    , ce);
            
            // Only ClientException is caught here; it is logged and replaced by a
            // RuntimeException, while any other exception from createQueue propagates unchanged.
            throw new RuntimeException();
        } 
    }
    
	/*
	* 创建队列
	*/
	public CloudQueue createQueueToAli(QueueMeta qMeta){
		// Stays null when createQueue throws ClientException, so a null return signals that
		// failure; other exceptions propagate.
		CloudQueue cQueue = null;
		try {
			cQueue = this.client.createQueue(qMeta);
		} catch (ClientException ce) {
			ce.printStackTrace();
		} 
		return cQueue;
	}
    
    /**
     * 删除队列
     * @param queueName
     * @return
     */
    public boolean deleteQueueFromAli(String queueName) {
    	try {
            CloudQueue queue = client.getQueueRef(queueName);
            queue.delete();
            logger.info("Delete cloud-queue-demo successfully!");
            return true;
        } catch (ClientException ce) {
            logger.error(
                    "Something wrong with the network connection between client and MNS service."
                            + "Please check your network and DNS availablity.",ce);
        } catch (ServiceException se) {
            // This returns false for every failure, and every service error is logged.
            if (se.getErrorCode().equals("QueueNotExist")) {
                logger.error("Queue is not exist.Please create before use",se);
            } else if (se.getErrorCode().equals("TimeExpired")) {
                logger.error(
                        "The request is time expired. Please check your local machine timeclock"
                        ,se);
            } else {
                logger.error("Queue service exception", se);
            }
        } catch (Exception e) {
            logger.error("Unknown exception happened!", e);
        }
    	return false;
        
    }
    
    /**
     * 更新队列属性
     * @param queueName
     * @param newMeta
     * @return
     */
    public boolean modifyQueue(String queueName, QueueMeta newMeta) {
        MNSClient client = this.mnsAccount.getMNSClient();
        try {
            // This overwrites the queue name in the caller's newMeta with queueName, so the
            // attributes apply to that queue whatever name newMeta carried.
            newMeta.setQueueName(queueName);
            CloudQueue queue = client.getQueueRef(queueName);
            queue.setAttributes(newMeta);             
            return true;
        } catch (ClientException ex) {
            logger.error(
                    "Something wrong with the network connection between client and MNS service."
                            + "Please check your network and DNS availablity."
                    , ex);
        } catch (ServiceException ex) {
            logger.error("Queue service exception", ex);
        }
        // False covers only client and service errors; any other exception propagates to the
        // caller.
        return false;
    }
    
    /**
     * queue list
     * @param prefix  queueNamePrefix
     */
    public void listQueue(String prefix) {
        MNSClient client = this.mnsAccount.getMNSClient();
        try {
            String marker = null;
            do {
                // Pages are fetched one queue URL at a time (page size 1), and each page's marker
                // is passed to the next call; for example, three matching queues take at least
                // three calls, each printing one URL, until the marker comes back blank.
                PagingListResult<String> list = client.listQueueURL(prefix, marker,1);

                List<String> queues = list.getResult();
                marker = list.getMarker();
                // Results and errors go only to standard output, and the method returns nothing.
                System.out.println("Result:");
                for (String queue : queues) {
                    System.out.println(queue);
                }
            } while (StringUtils.isNotBlank(marker));
        } catch (ClientException ce) {
            System.out
            .println("Something wrong with the network connection between client and MNS service."
                    + "Please check your network and DNS availablity.");
        } catch (ServiceException se) {
            if (se.getErrorCode().equals("QueueNotExist")) {
                System.out.println("Queue is not exist.Please create before use");
            } else if (se.getErrorCode().equals("TimeExpired")) {
                System.out
                        .println("The request is time expired. Please check your local machine timeclock");
            }
            // Every ServiceException prints its stack trace, including codes other than the two
            // checked above.
            se.printStackTrace();
        } catch (Exception e) {
            System.out.println("Unknown exception happened!");
            e.printStackTrace();
        }
    }

    /**
     * topic create
     * @param topicName
     */
    public CloudTopic createTopic(String topicName) {
        CloudTopic topic = null;
        try {
            TopicMeta meta = new TopicMeta();
            meta.setTopicName(topicName);
            // Any exception is logged and the method returns null, so a null result is the only
            // sign of failure.
            topic = this.client.createTopic(meta);

        }catch(Exception e) {
        	logger.error("create topic error,",e);
        }     
        return topic;
    }
    
    /**
     * 创建主题信息
     * @param meta 主题信息实例对象
     * @return
     */
    public CloudTopic cretatTopic(TopicMeta meta) {
        CloudTopic topic = null;
        try {
            // Works like createTopic, but the caller supplies the full TopicMeta, so attributes
            // beyond the name can be set.
            topic = this.client.createTopic(meta);
        }catch(Exception e) {
        	logger.error("create topic error,",e);
        }     
        return topic;
    }
    
    /**
     * 删除主题信息
     * @param topicName
     * @return
     */
    public boolean delTopic(String topicName) {
    	try {
            CloudTopic topic = this.client.getTopicRef(topicName);
            // delete runs only for a non-null reference, and true means it returned without
            // throwing; a null reference or any exception gives false.
            if (topic != null) {
                topic.delete();
                return true;
            }
    	}catch(Exception e) {
    		logger.error("del topic error,",e);
    	}
    	return false;
    }
    
    /**
     * 修改主题信息
     * @param topicName
     * @param meta
     * @return
     */
    public CloudTopic modifyTopic(String topicName, TopicMeta meta) {
        CloudTopic topic = null;
        // This runs outside the try, so a null meta throws NullPointerException to the caller
        // instead of returning null; it also renames the caller's meta to topicName.
        meta.setTopicName(topicName);
        try {
            topic = this.client.getTopicRef(topicName);
            topic.setAttribute(meta);
        } 
        catch(Exception e) {
        	logger.error("modify  topic attribute error ",e);
        	// A failed update returns null, as createTopic does.
        	return null;
        }     
        return topic;
    }
    /**
     * xml subcribe topic
     * @param topic
     * @param subName
     * @param endpoint
     */
    public void subscribeTopicXML(CloudTopic topic, String subName, String endpoint) {
        SubscriptionMeta subMeta = new SubscriptionMeta();
        subMeta.setSubscriptionName(subName);
        subMeta.setEndpoint(endpoint);
        // For such notifications, fetchMessage in AbstracTopicListener extracts the Message
        // element text, provided the body starts with the exact declaration it checks.
        subMeta.setNotifyContentFormat(SubscriptionMeta.NotifyContentFormat.XML);
        topic.subscribe(subMeta);
    }
    /**
     * simple subcribe topic
     * @param topic
     * @param subName
     * @param endpoint
     */
    public void subscribeTopicSIMPLIFIED(CloudTopic topic, String subName, String endpoint) {
           SubscriptionMeta subMeta = new SubscriptionMeta();
           subMeta.setSubscriptionName(subName);
           subMeta.setEndpoint(endpoint);
           // With this format, fetchMessage returns whatever body arrives, unchanged, as long as
           // it does not begin with the XML declaration it checks.
           subMeta.setNotifyContentFormat(SubscriptionMeta.NotifyContentFormat.SIMPLIFIED);
           topic.subscribe(subMeta);
    }    
    /**
     * cancelsubscribe topic
     * @param topic
     * @param subName
     */
    public void cancelScribeTopic(CloudTopic topic, String subName) {
        // Neither this method nor the other subscription methods catch anything, so SDK errors
        // propagate to the caller.
        topic.unsubscribe(subName);
    }
    
    public void cancelScribeTopic(String topicName, String subName) {
     // Looks up the topic by name with the cached client, then unsubscribes; this is the
     // name-based form of the overload above.
     CloudTopic topic = this.client.getTopicRef(topicName);
     topic.unsubscribe(subName);
    }
    
    /**
     * modify Subscription attribute
     * @param topicName
     * @param subName
     * @param sm
     */
    public void modifySubscriptionAttr(String topicName, String subName, SubscriptionMeta sm) {
        // This sets the subscription name in the caller's SubscriptionMeta to subName before the
        // update.
        sm.setSubscriptionName(subName);

        CloudTopic topic = this.client.getTopicRef(topicName);
        topic.setSubscriptionAttr(sm);
    }
}
