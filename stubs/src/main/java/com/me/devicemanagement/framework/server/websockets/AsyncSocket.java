// Stand-in for the host framework's asynchronous socket: rides on a Jetty 9.4 websocket session.
// On connect it reads the agent's id and type from the request (query parameters clientId and
// clientType), creates the client manager with the given factory and forwards every event to it;
// sendString sends text to the agent.
package com.me.devicemanagement.framework.server.websockets;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class AsyncSocket implements ClientSocket, WebSocketListener {
    private static Logger logger = Logger.getLogger("AsyncSocket");
    private final Function<ClientDetails, ? extends AsyncClientManager> managerFactory;
    private volatile Session session;
    private volatile AsyncClientManager manager;

    public AsyncSocket(Function<ClientDetails, ? extends AsyncClientManager> managerFactory) {
        this.managerFactory = managerFactory;
    }

    @Override
    public void onWebSocketConnect(Session session) {
        this.session = session;
        Map<String, List<String>> params = session.getUpgradeRequest().getParameterMap();
        Long clientId;
        Integer clientType;
        try {
            clientId = Long.valueOf(firstValue(params, "clientId"));
            String type = firstValue(params, "clientType");
            clientType = type == null ? null : Integer.valueOf(type);
        } catch (NumberFormatException e) {
            logger.log(Level.WARNING, "Agent connection refused: clientId/clientType missing or not numeric");
            session.close(StatusCode.POLICY_VIOLATION, "clientId (number) and clientType (number) are required");
            return;
        }
        manager = managerFactory.apply(new ClientDetails(clientId, clientType, UUID.randomUUID().toString(), this));
        manager.onSocketReady();
    }

    @Override
    public void onWebSocketText(String message) {
        if (manager != null) {
            manager.onTextMessage(message);
        }
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        if (manager != null) {
            manager.onBinaryMessage(Arrays.copyOfRange(payload, offset, offset + len));
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        if (manager != null) {
            manager.onSocketClose(reason);
        }
        session = null;
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        if (manager != null) {
            manager.onSocketError(cause);
        }
    }

    @Override
    public synchronized void sendString(String text, Boolean isLast) throws IOException {
        Session current = session;
        if (current == null || !current.isOpen()) {
            throw new IOException("Agent socket is not connected");
        }
        current.getRemote().sendPartialString(text, isLast == null || isLast);
    }

    private static String firstValue(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
