/*
 * Callback that AbstractMessageListener's consumer thread calls for each popped message, before
 * deleting it.
 */
package com.galnovex.iuap.mq.mns;

import com.aliyun.mns.model.Message;

/**
 * 阿里云MNS 消息队列消费接口
 */
public interface IMnsMessageListener {
    public void onMessage(Message msg);
}
