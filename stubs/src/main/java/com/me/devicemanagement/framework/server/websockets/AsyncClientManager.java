// Stand-in for the host framework's asynchronous client manager: one instance per agent connection;
// AsyncSocket calls its on* methods as the Jetty websocket session opens, receives and closes.
package com.me.devicemanagement.framework.server.websockets;

public class AsyncClientManager implements ClientManager {
    private final ClientDetails clientDetails;

    public AsyncClientManager(ClientDetails clientDetails) {
        this.clientDetails = clientDetails;
    }

    public ClientSocket getClientSocket() {
        return clientDetails.socket;
    }

    public Long getClientId() {
        return clientDetails.clientId;
    }

    public Integer getClientType() {
        return clientDetails.clientType;
    }

    public String getSessionId() {
        return clientDetails.sessionId;
    }

    public void onSocketReady() {
    }

    public void onTextMessage(String text) {
    }

    public void onBinaryMessage(byte[] bytes) {
    }

    public void onSocketClose(String closeReason) {
    }

    public void onSocketError(Throwable error) {
    }
}
