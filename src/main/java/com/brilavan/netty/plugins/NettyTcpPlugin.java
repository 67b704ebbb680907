/*
 * Exposes one TCP client to JavaScript through a Capacitor plugin named NettyTcp. open validates
 * host and port and builds a fresh client, send writes a string and resolves with the client's
 * success flag, and close or plugin teardown disconnects. Only one client is held at a time in
 * mNettyTcpClient, so each open replaces the previous connection. Incoming messages and connection
 * status changes are forwarded to JavaScript as tcpReceived and tcpStatusChange events, each
 * carrying the connection's tcpTag so listeners can tell connections apart.
 */
package com.brilavan.netty.plugins;

import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.quavebex.netty.client.NettyTcpClient;
import com.quavebex.netty.client.listener.NettyClientListener;

@CapacitorPlugin(
        name = "NettyTcp"
)
public class NettyTcpPlugin extends Plugin {

    private static String TAG = "NettyTcpPlugin";

    /**
     * Event names passed to notifyListeners; JavaScript listeners must subscribe with exactly
     * these strings.
     */
    private final String NETTY_ON_MESSAGE_RESPONSE_CLIENT = "tcpReceived";
    private final String NETTY_ON_CLIENT_STATUS_CONNECT_CHANGED = "tcpStatusChange";

    static final String WIFI = "wifi";

    /**
     * Shared by open, send, close and handleOnDestroy; it is null until the first open that passes
     * validation, and it stays set after close, which only disconnects it.
     */
    private NettyTcpClient mNettyTcpClient;

    @Override
    public void load() {
    }

    @PluginMethod
    public void open(PluginCall call){
        // 输入的主机名
        String host = call.getString("host");
        // 端口号
        String port = call.getString("port");
        // The port arrives as a string, so both values are checked for null or empty before
        // parsing; a host with port "" is rejected here.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            call.reject("host or port no NPE");
            return;
        }
        // Without a tcpTag, the host doubles as the tag, so events from this connection carry the
        // host string.
        String tcpTag = call.getString("tcpTag", host);
        // 是否发送心跳数据
        boolean isSendHeartBeat = call.getBoolean("heartBeat", false);
        // 自定义心跳包数据
        int heartBeatInterval = call.getInt("heartBeatInterval", 3);
        String heartBeatData = call.getString("heartBeatData", "$ping%");
        int tcpPort;
        try {
            // For example, "8080" parses to 8080, while "80a" throws and the call is rejected
            // without touching the current client.
            tcpPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            call.reject("port is not a number: " + port);
            return;
        }
        // 连接
        connect(host, tcpPort, tcpTag, isSendHeartBeat, heartBeatInterval, heartBeatData);
        // Resolves as soon as connect returns; the state of the link is reported separately
        // through tcpStatusChange events.
        call.resolve();
    }

    private void connect(String host, int port, String tcpTag, boolean isSendHeartBeat, int heartBeatInterval, String heartBeatData){
        // A client from an earlier open is disconnected first, so its link and reconnects end.
        if (mNettyTcpClient != null){
            mNettyTcpClient.disconnect();
        }
        // 配置参数
        mNettyTcpClient = new NettyTcpClient.Builder()
                .setHost(host)
                .setTcpPort(port)
                .setReconnectIntervalTime(3000)
                .setSendheartBeat(isSendHeartBeat)
                .setHeartBeatInterval(heartBeatInterval)
                .setHeartBeatData(heartBeatData)
                .setTcpTag(tcpTag)
                .build();
        // 连接监听
        mNettyTcpClient.setListener(new NettyClientListener<String>() {
            @Override
            public void onMessageResponseClient(String msg, String tag) {
                JSObject object = new JSObject();
                object.put("tcpTag", tag);
                object.put("data", msg);
                // Each message is forwarded as an object holding tcpTag and data.
                notifyListeners(NETTY_ON_MESSAGE_RESPONSE_CLIENT, object);
            }

            @Override
            public void onClientStatusConnectChanged(int statusCode, String tag) {
                JSObject object = new JSObject();
                object.put("tcpTag", tag);
                object.put("status", statusCode);
                notifyListeners(NETTY_ON_CLIENT_STATUS_CONNECT_CHANGED, object);
            }
        });
        mNettyTcpClient.connect();
    }

    @PluginMethod
    public void send(PluginCall call){
        if (mNettyTcpClient != null){
            // A dropped link triggers reconnect before sending; the send is still attempted right
            // after, and the call resolves with whatever flag the client reports.
            if (!mNettyTcpClient.getConnectStatus()){
                mNettyTcpClient.reconnect();
            }
            // Missing data falls back to the same default string that open uses as the heartbeat
            // payload.
            String data = call.getString("data", "$ping%");
            mNettyTcpClient.sendMsgToServer(data, isSuccess ->{
                JSObject object = new JSObject();
                object.put("value", isSuccess);
                // The call resolves inside the send callback, so the JavaScript promise waits for
                // the client's result.
                call.resolve(object);
            });
        }else {
            call.reject("mNettyTcpClient == null 请打开 tcp");
        }
    }

    @PluginMethod
    public void close(PluginCall call){
        if (mNettyTcpClient != null){
            // With no client, close still resolves, so calling it before open or calling it twice
            // succeeds.
            mNettyTcpClient.disconnect();
        }
        call.resolve();
    }

    // 页面销毁
    @Override
    protected void handleOnDestroy() {
        // Disconnects when the plugin is destroyed so the connection does not outlive it; the
        // field keeps its reference.
        if (mNettyTcpClient != null){
            mNettyTcpClient.disconnect();
        }
        super.handleOnDestroy();
    }
}
