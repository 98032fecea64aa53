// Stand-in for the host framework's client manager: the handler of one connected agent.
package com.me.devicemanagement.framework.server.websockets;

public interface ClientManager {
    ClientSocket getClientSocket();
}
