package com.me.osd.common.api;

import static org.junit.Assert.assertEquals;

import com.me.osd.OSDTestServer;

import org.junit.Test;

public class PXEServerTest extends OSDTestServer {
    @Test
    public void startAndStopChangeTheReportedState() throws Exception {
        assertEquals("{\"isPXEServerRunning\":false}", get("/api/osdeployer/pxeServer/status").body());
        assertEquals(200, call("PUT", "/api/osdeployer/pxeServer/start", null, null).statusCode());
        assertEquals("{\"isPXEServerRunning\":true}", get("/api/osdeployer/pxeServer/status").body());
        assertEquals(200, call("PUT", "/api/osdeployer/pxeServer/stop", null, null).statusCode());
        assertEquals("{\"isPXEServerRunning\":false}", get("/api/osdeployer/pxeServer/status").body());
    }
}
