/*
 * Tests the NettyTcp plugin through the app harness against a local EchoServer, created on port 0
 * before each test and stopped after it. Listeners for status and received events are registered
 * with post, and their callback ids are kept in fields so the helpers can read every event reply
 * delivered so far. statuses counts status events that carry a given code, and awaitStatus and
 * awaitReceived wait until enough such events, or a payload holding given text, have arrived. The
 * tests cover connect, heartbeat and echo, reconnecting after the server drops the client,
 * replacing and closing a client, rejected arguments, and a refused connection.
 */
package com.brilavan.netty.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdelia.hydrodipro.AppHarness;
import com.getcapacitor.JSObject;
import com.quavebex.netty.client.NettyTcpClient;
import com.quavebex.netty.stub.EchoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class NettyTcpPluginTest extends AppHarness {
    private EchoServer server;
    private String statusEvents;
    private String receivedEvents;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed and the real port is read back with getPort, so no test hardcodes one.
        server = new EchoServer(0);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void openSendReconnectAndClose() throws Exception {
        start();
        // Listeners are registered before open so that the very first status event is among the
        // replies counted later.
        statusEvents = post("NettyTcp", "addListener", "{\"eventName\":\"tcpStatusChange\"}");
        receivedEvents = post("NettyTcp", "addListener", "{\"eventName\":\"tcpReceived\"}");
        JSObject open = call("NettyTcp", "open", "{\"host\":\"127.0.0.1\",\"port\":\"" + server.getPort()
                + "\",\"tcpTag\":\"t1\",\"heartBeat\":true,\"heartBeatInterval\":1,\"heartBeatData\":\"hb\"}");
        assertTrue(open.getBoolean("success"));
        // The counts are cumulative over the whole test: 1 here, 2 after the server drops the
        // client, and 3 after the second open.
        awaitStatus(NettyTcpClient.STATUS_CONNECT_SUCCESS, 1);
        // The heartbeat comes back from the echo server.
        awaitReceived("hb");

        assertEquals(true, call("NettyTcp", "send", "{\"data\":\"hello\"}").getJSObject("data").getBoolean("value"));
        JSObject echo = awaitReceived("hello");
        assertEquals("t1", echo.getString("tcpTag"));

        // Only the server side drops the connection, so the closed event and the following second
        // success come without any call from the test.
        server.closeClients();
        awaitStatus(NettyTcpClient.STATUS_CONNECT_CLOSED, 1);
        awaitStatus(NettyTcpClient.STATUS_CONNECT_SUCCESS, 2);

        // A second open closes the first client before it connects the new one.
        assertTrue(call("NettyTcp", "open", "{\"host\":\"127.0.0.1\",\"port\":\"" + server.getPort() + "\"}").getBoolean("success"));
        // The replacing open adds the third success, and the old client is closed, not kept
        // alongside the new one.
        awaitStatus(NettyTcpClient.STATUS_CONNECT_SUCCESS, 3);
        assertTrue(call("NettyTcp", "close", "{}").getBoolean("success"));
        awaitStatus(NettyTcpClient.STATUS_CONNECT_CLOSED, 3);
        // The pause leaves time for any reconnect after close; the success count staying at 3
        // shows that close stops reconnection.
        Thread.sleep(3500);
        assertEquals(3, statuses(NettyTcpClient.STATUS_CONNECT_SUCCESS));
    }

    @Test
    public void openWithoutHostOrPortAndSendBeforeOpenAreRejected() throws Exception {
        start();
        // Each open lacks the host, lacks the port, or has a port that is not a number, and each
        // is rejected; send without an open client fails too.
        assertFalse(call("NettyTcp", "open", "{\"host\":\"127.0.0.1\"}").getBoolean("success"));
        assertFalse(call("NettyTcp", "open", "{\"port\":\"" + server.getPort() + "\"}").getBoolean("success"));
        assertFalse(call("NettyTcp", "open", "{\"host\":\"127.0.0.1\",\"port\":\"x\"}").getBoolean("success"));
        assertFalse(call("NettyTcp", "send", "{\"data\":\"hello\"}").getBoolean("success"));
    }

    @Test
    public void aRefusedConnectionIsReportedAndTriedAgain() throws Exception {
        start();
        int port = server.getPort();
        // Stopping the server before open leaves nothing listening on the remembered port, so the
        // connect is refused.
        server.stop();
        statusEvents = post("NettyTcp", "addListener", "{\"eventName\":\"tcpStatusChange\"}");
        assertTrue(call("NettyTcp", "open", "{\"host\":\"127.0.0.1\",\"port\":\"" + port + "\"}").getBoolean("success"));
        // Two error events show the client tries again after the first refusal; close then stops
        // further tries.
        awaitStatus(NettyTcpClient.STATUS_CONNECT_ERROR, 2);
        call("NettyTcp", "close", "{}");
    }

    private int statuses(int status) {
        int count = 0;
        for (JSObject event : replies(statusEvents)) {
            // optInt falls back to -1, so an event without a status never matches a real status
            // code.
            if (event.getJSObject("data").optInt("status", -1) == status) {
                count++;
            }
        }
        return count;
    }

    private void awaitStatus(int status, int count) {
        await(() -> statuses(status) >= count);
    }

    private JSObject awaitReceived(String text) {
        return await(() -> {
            List<JSObject> events = replies(receivedEvents);
            for (JSObject event : events) {
                JSObject data = event.getJSObject("data");
                // Events with no data, or data without a string, are skipped; matching by contains
                // also accepts a payload that has more text around the wanted text.
                if (data != null && data.getString("data", "").contains(text)) {
                    return data;
                }
            }
            return null;
        });
    }
}
