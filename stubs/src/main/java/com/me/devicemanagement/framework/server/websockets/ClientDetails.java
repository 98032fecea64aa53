// Stand-in for the host framework's websocket client details: who is connected (id and type from the
// connection request) and the socket that reaches it.
package com.me.devicemanagement.framework.server.websockets;

public class ClientDetails {
    final Long clientId;
    final Integer clientType;
    final String sessionId;
    final AsyncSocket socket;

    ClientDetails(Long clientId, Integer clientType, String sessionId, AsyncSocket socket) {
        this.clientId = clientId;
        this.clientType = clientType;
        this.sessionId = sessionId;
        this.socket = socket;
    }
}
