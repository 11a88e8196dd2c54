/*
 * Sends messages to MNS through the account set with setMnsAccount: sendMsg puts a message on a
 * named queue, and publishMsg publishes a RawTopicMessage to a named topic. Each call gets a
 * client from the account and a reference by name, and no state is kept between calls. Any failure
 * is logged by kind and rethrown as an MqException tagged with MQTYPE_MNS.
 */
package com.galnovex.iuap.mq.mns;

import com.aliyun.mns.client.CloudAccount;
import com.aliyun.mns.client.CloudQueue;
import com.aliyun.mns.client.CloudTopic;
import com.aliyun.mns.client.MNSClient;
import com.aliyun.mns.common.ClientException;
import com.aliyun.mns.common.ServiceException;
import com.aliyun.mns.model.Message;
import com.aliyun.mns.model.RawTopicMessage;
import com.aliyun.mns.model.TopicMessage;
import com.galnovex.iuap.mq.exception.MqException;
import com.galnovex.iuap.mq.service.IMqService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * aliyun mns mq Service。
 */

public class AliyunMnsService implements IMqService{
	
    private Logger logger = LoggerFactory.getLogger(AliyunMnsService.class);
	private CloudAccount mnsAccount;

    public CloudAccount getMnsAccount() {
        return mnsAccount;
    }

    public void setMnsAccount(CloudAccount mnsAccount) {
        this.mnsAccount = mnsAccount;
    }
    
    /**
     * mnsAccount starts null and must be set before sending; otherwise getMNSClient throws
     * NullPointerException, which the catch logs in its last branch and rethrows as MqException.
     */
    public AliyunMnsService() {
		
	}
    
	@Override
	public void sendMsg(String queueName, String key, String msg) throws MqException {
		
		MNSClient client = null;		
		try {
			client = mnsAccount.getMNSClient();
			CloudQueue queue = client.getQueueRef(queueName);	
			Message message = new Message();
			message.setMessageBody(msg);
			queue.putMessage(message);
		} catch (Exception e) {
			// The instanceof chain only decides what is logged. ClientException logs a network
			// hint, ServiceException logs only for QueueNotExist or TimeExpired, and anything else
			// logs the message and the queue name.
			if (e instanceof ClientException ) {			    
				logger.error("Something wrong with the network connection between client and MNS service. "
	                     + "Please check your network and DNS availablity.");
	        } else if (e instanceof ServiceException) {
	        	
	            ServiceException se = (ServiceException) e;	            
	            // getErrorCode is checked for null first because equals is called on its result; a
	            // ServiceException with no code, or with another code, logs nothing here.
	            if (se.getErrorCode()!=null && se.getErrorCode().equals("QueueNotExist")) {
	            	logger.error("Queue is not exist.Please create before use!");
	            } else if (se.getErrorCode()!=null && se.getErrorCode().equals("TimeExpired")) {
	            	logger.error("The request is time expired. Please check your local machine timeclock");
	            }

	        }else {	            
	            logger.error("Fail to Send Msg {} to queue {}!", msg, queueName);	           
	        }
	        
			// Every exception caught above ends here, with the original kept as the cause.
			throw new MqException("send simple queue msg error!", e, MQTYPE_MNS);
		} 
	}
	
	@Override
	public void publishMsg(String topicName, String msg) throws MqException {
		
		MNSClient client = null;
		try {
			client = mnsAccount.getMNSClient();
			CloudTopic topic = client.getTopicRef(topicName);	
	        // Error handling matches sendMsg, except that the ServiceException code checked is
	        // TopicNotExist.
	        TopicMessage message = new RawTopicMessage();
			message.setMessageBody(msg);
			topic.publishMessage(message);
		} catch (Exception e) {
			if (e instanceof ClientException ) {			    
				logger.error("Something wrong with the network connection between client and MNS service. "
	                     + "Please check your network and DNS availablity.");
	        } else if (e instanceof ServiceException) {
	        	
	            ServiceException se = (ServiceException) e;	            
	            if (se.getErrorCode()!=null && se.getErrorCode().equals("TopicNotExist")) {
	            	logger.error("topic is not exist.Please create before use!");
	            } else if (se.getErrorCode()!=null && se.getErrorCode().equals("TimeExpired")) {
	            	logger.error("The request is time expired. Please check your local machine timeclock");
	            }

	        }else {	            
	            logger.error("Fail to Send Msg {} to topicName {}!", msg, topicName);	           
	        }
	        
			throw new MqException("send simple topic message error!", e, MQTYPE_MNS);
		} 
		
	}

}
