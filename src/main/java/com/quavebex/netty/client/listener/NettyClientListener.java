package com.quavebex.netty.client.listener;

/**
 * Callbacks for server messages of type T and for connection status changes.
 */
public interface NettyClientListener<T> {
    /**
     * 消息回调
     *
     * @param msg           服务器返回的信息
     * @param flowNumber    消息的流水号
     */
    void onMessageResponseClient(T msg, String flowNumber);

    /**
     * 客户端连接状态改变监听
     *
     * @param statusCode    状态
     * @param remark        备注
     */
    void onClientStatusConnectChanged(int statusCode, String remark);

}
