// Stand-in for the host framework's client socket: the server side of one connected agent.
package com.me.devicemanagement.framework.server.websockets;

import java.io.IOException;

public interface ClientSocket {
    /** Sends text to the agent; isLast false sends a fragment that later calls continue. */
    void sendString(String text, Boolean isLast) throws IOException;
}
