package com.me.osd;

import com.me.osd.server.OSDServerStarter;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the jobs' tests: starts the program in-process, as the start does, on a free port with
 * an in-memory data base and a fresh server.home, once per test class (each class runs in its
 * own JVM), and calls it over HTTP.
 */
public abstract class OSDTestServer {
    protected static Server server;
    protected static String baseURL;
    protected static File serverHome;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh server.home for each class, so no files carry over from another class.
        serverHome = Files.createTempDirectory("osd-home").toFile();
        System.setProperty("server.home", serverHome.getAbsolutePath());
        // DB_CLOSE_DELAY=-1 keeps the in-memory data base for the whole JVM, not just one
        // connection.
        System.setProperty("osd.db.url", "jdbc:h2:mem:osd;DB_CLOSE_DELAY=-1");
        // Port 0 lets the system choose a free port. The port actually bound is read back from the
        // first connector.
        server = OSDServerStarter.startServer(0);
        baseURL = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Sends a request with an optional body of the given content type; returns the response. */
    protected static HttpResponse<String> call(String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseURL + path));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // A null body sends none. The method string is passed as given, so any HTTP verb works.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static HttpResponse<String> get(String path) throws Exception {
        return call("GET", path, null, null);
    }
}
