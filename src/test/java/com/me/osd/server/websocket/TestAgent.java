package com.me.osd.server.websocket;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/** A test agent: connects to the agents' websocket endpoint and keeps what the server sends it. */
public class TestAgent extends WebSocketAdapter implements AutoCloseable {
    private final WebSocketClient client = new WebSocketClient();
    /**
     * Frames arrive on the client's thread, so a blocking queue lets the test thread wait for
     * them.
     */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public final BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
    private Session session;

    /** Connects to ws://host/osdagent with the given query (e.g. "clientId=5&clientType=1"). */
    public TestAgent(String baseURL, String query) throws Exception {
        client.start();
        session = client.connect(this, URI.create(baseURL.replace("http", "ws") + "/osdagent?" + query)).get(10, TimeUnit.SECONDS);
    }

    @Override
    public void onWebSocketText(String message) {
        received.add(message);
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        closed.add(statusCode);
    }

    public void send(String text) throws Exception {
        session.getRemote().sendString(text);
    }

    /** The next message the server sends, or null after 10 s. */
    public String next() throws Exception {
        // A null result makes the caller's next dereference fail, so a missing reply fails the
        // test.
        return received.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        // The session is closed before the client is stopped, so the server receives a close
        // frame.
        session.close();
        client.stop();
    }
}
