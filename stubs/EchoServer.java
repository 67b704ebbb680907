package com.quavebex.netty.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TCP server that the NettyTcp plugin talks to, which is not here: on loopback,
 * it sends back every byte it receives. Run: java stubs/EchoServer.java PORT
 */
public class EchoServer {
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final Thread acceptThread = new Thread(this::accept);

    public EchoServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the links to the clients connected now; the server goes on listening. */
    public void closeClients() throws IOException {
        for (Socket client : clients) {
            client.close();
        }
    }

    /** Returns once the port refuses links: an accept still blocked holds it open until it ends. */
    public void stop() throws IOException, InterruptedException {
        serverSocket.close();
        acceptThread.join();
        closeClients();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                clients.add(client);
                new Thread(() -> echo(client)).start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void echo(Socket client) {
        byte[] buffer = new byte[4096];
        try (InputStream in = client.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                System.out.println("received: " + new String(buffer, 0, n, "UTF-8"));
                client.getOutputStream().write(buffer, 0, n);
            }
        } catch (IOException e) {
            // link closed
        } finally {
            clients.remove(client);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("echo server on 127.0.0.1:" + new EchoServer(Integer.parseInt(args[0])).getPort());
    }
}
