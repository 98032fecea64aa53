package com.me.osd.server;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the OS deployer server module: sets server.home when it is not given and serves the
 * web application (REST API under /api, Struts actions under *.do) on -Dosd.port (default 8080).
 */
public class OSDServerStarter {
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    public static Server startServer(int port) throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", new File("target/osd-home").getAbsolutePath());
        }
        new File(System.getProperty("server.home")).mkdirs();
        Server server = new Server(port);
        WebAppContext webApp = new WebAppContext(System.getProperty("osd.webapp", "src/main/webapp"), "/");
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.setStopAtShutdown(true);
        server.start();
        osdLogger.log(Level.INFO, "OSD server started on port " + port + " with server.home " + System.getProperty("server.home"));
        return server;
    }

    public static void main(String[] args) throws Exception {
        startServer(Integer.getInteger("osd.port", 8080)).join();
    }
}
