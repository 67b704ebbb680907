/*
 * Keeps one Netty TCP connection to a host, exchanging UTF-8 strings and reporting status and
 * incoming messages, tagged with tcpTag, to a listener. connect makes a single-thread event loop
 * on first use and a fresh Bootstrap for every attempt; a failed attempt or a dropped link
 * schedules another connect on that loop after reconnectIntervalTime. disconnect sets a flag that
 * stops further scheduling and shuts the loop down; a later connect starts over with a new loop.
 */
package com.quavebex.netty.client;

import com.quavebex.netty.client.listener.MessageStateListener;
import com.quavebex.netty.client.listener.NettyClientListener;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * A TCP client of text messages: sends heartbeats while idle and connects again after the link
 * drops, until disconnect() is called.
 */
public class NettyTcpClient {
    /**
     * Status codes passed to onClientStatusConnectChanged: closed after a drop, connected, or a
     * failed attempt.
     */
    public static final int STATUS_CONNECT_CLOSED = 0;
    public static final int STATUS_CONNECT_SUCCESS = 1;
    public static final int STATUS_CONNECT_ERROR = 2;

    private final String host;
    private final int tcpPort;
    private final long reconnectIntervalTime;
    private final boolean isSendheartBeat;
    private final int heartBeatInterval;
    private final String heartBeatData;
    private final String tcpTag;

    private NettyClientListener<String> listener;
    private EventLoopGroup group;
    private Channel channel;
    /**
     * Volatile because the event loop writes it while callers read it from their own threads; true
     * from a successful connect until channelInactive.
     */
    private volatile boolean isConnect = false;
    /**
     * Set by disconnect and cleared by connect; while it is set, scheduleReconnect schedules
     * nothing.
     */
    private volatile boolean isDisconnected = false;

    private NettyTcpClient(Builder builder) {
        host = builder.host;
        tcpPort = builder.tcpPort;
        reconnectIntervalTime = builder.reconnectIntervalTime;
        isSendheartBeat = builder.isSendheartBeat;
        heartBeatInterval = builder.heartBeatInterval;
        heartBeatData = builder.heartBeatData;
        tcpTag = builder.tcpTag;
    }

    public void setListener(NettyClientListener<String> listener) {
        this.listener = listener;
    }

    public synchronized void connect() {
        isDisconnected = false;
        // The group outlives reconnects, so every attempt runs on the same single thread until
        // disconnect drops it.
        if (group == null) {
            group = new NioEventLoopGroup(1);
        }
        new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (isSendheartBeat) {
                            // Writer-idle time in seconds: after heartBeatInterval seconds with
                            // nothing written, an IdleStateEvent reaches ClientHandler, which
                            // sends heartBeatData; a value of 0 turns the check off.
                            ch.pipeline().addLast(new IdleStateHandler(0, heartBeatInterval, 0));
                        }
                        // Each read's bytes become one String; no message framing is added in this
                        // pipeline.
                        ch.pipeline().addLast(new StringEncoder(StandardCharsets.UTF_8), new StringDecoder(StandardCharsets.UTF_8), new ClientHandler());
                    }
                })
                .connect(host, tcpPort)
                .addListener((ChannelFutureListener) future -> {
                    if (future.isSuccess()) {
                        // Runs on the event loop; channel is stored before isConnect is raised,
                        // and senders also check for a null channel.
                        channel = future.channel();
                        isConnect = true;
                        statusChanged(STATUS_CONNECT_SUCCESS);
                    } else {
                        statusChanged(STATUS_CONNECT_ERROR);
                        // A refused or timed-out attempt starts the retry loop; with
                        // reconnectIntervalTime 5000, the next connect runs five seconds later on
                        // the group.
                        scheduleReconnect();
                    }
                });
    }

    public boolean getConnectStatus() {
        return isConnect;
    }

    public void reconnect() {
        // Same as connect, and it also clears the disconnected flag, so calling it after
        // disconnect resumes automatic reconnection.
        connect();
    }

    /**
     * Reports through the listener whether the message was written to the link.
     */
    public void sendMsgToServer(String data, MessageStateListener listener) {
        Channel current = channel;
        // Fails at once without touching the channel; in that case the listener is called on the
        // caller's thread, otherwise on the event loop.
        if (!isConnect || current == null) {
            listener.isSendSuccess(false);
            return;
        }
        current.writeAndFlush(data).addListener((ChannelFutureListener) future -> listener.isSendSuccess(future.isSuccess()));
    }

    public synchronized void disconnect() {
        // Set first so that the channelInactive fired by the close below schedules no reconnect.
        isDisconnected = true;
        if (channel != null) {
            channel.close();
        }
        if (group != null) {
            // Quiet period 0 and a 1-second timeout; the field is cleared so that
            // scheduleReconnect finds no group and the next connect makes a new one.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
            group = null;
        }
    }

    private synchronized void scheduleReconnect() {
        // Checked under the same lock as disconnect, so no retry is scheduled on a group that
        // disconnect has already cleared.
        if (!isDisconnected && group != null) {
            group.schedule(this::connect, reconnectIntervalTime, TimeUnit.MILLISECONDS);
        }
    }

    private void statusChanged(int statusCode) {
        if (listener != null) {
            listener.onClientStatusConnectChanged(statusCode, tcpTag);
        }
    }

    private class ClientHandler extends SimpleChannelInboundHandler<String> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) {
            if (listener != null) {
                listener.onMessageResponseClient(msg, tcpTag);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                // Only idle events send a heartbeat; any other user event is passed on down the
                // pipeline.
                ctx.writeAndFlush(heartBeatData);
            } else {
                super.userEventTriggered(ctx, evt);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // Fires on every close, including the one disconnect makes; the flag stops the
            // reconnect in that case.
            isConnect = false;
            statusChanged(STATUS_CONNECT_CLOSED);
            scheduleReconnect();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // Closing leads to channelInactive, so an exception ends in the usual closed status
            // and reconnect.
            ctx.close();
        }
    }

    /**
     * Fields left unset keep Java defaults: null host, tag and heartbeat data, port 0, no
     * heartbeat and a zero reconnect interval.
     */
    public static class Builder {
        private String host;
        private int tcpPort;
        private long reconnectIntervalTime;
        private boolean isSendheartBeat;
        private int heartBeatInterval;
        private String heartBeatData;
        private String tcpTag;

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setTcpPort(int tcpPort) {
            this.tcpPort = tcpPort;
            return this;
        }

        /**
         * @param reconnectIntervalTime milliseconds
         */
        public Builder setReconnectIntervalTime(long reconnectIntervalTime) {
            this.reconnectIntervalTime = reconnectIntervalTime;
            return this;
        }

        public Builder setSendheartBeat(boolean isSendheartBeat) {
            this.isSendheartBeat = isSendheartBeat;
            return this;
        }

        /**
         * @param heartBeatInterval seconds
         */
        public Builder setHeartBeatInterval(int heartBeatInterval) {
            this.heartBeatInterval = heartBeatInterval;
            return this;
        }

        public Builder setHeartBeatData(String heartBeatData) {
            this.heartBeatData = heartBeatData;
            return this;
        }

        public Builder setTcpTag(String tcpTag) {
            this.tcpTag = tcpTag;
            return this;
        }

        public NettyTcpClient build() {
            return new NettyTcpClient(this);
        }
    }
}
