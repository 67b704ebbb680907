package com.quavebex.netty.client.listener;

/**
 * 消息状态的监听器
 */

public interface MessageStateListener {


    //消息是否成功发送出去
    void isSendSuccess(boolean isSuccess);

}
