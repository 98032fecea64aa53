package com.me.osd.webclient;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDTestServer;
import com.me.osd.server.websocket.ImageCreationClientManager;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Requests to the Struts actions as a page sends them, and the rows and agents their tests need. */
public abstract class StrutsActionTestBase extends OSDTestServer {

    /** POSTs the form fields (name, value, name, value, ...) to the .do path. */
    protected static HttpResponse<String> post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields come in name/value pairs, so an odd count throws at fields[i + 1]. Names go in as
        // written and only values are URL-encoded.
        for (int i = 0; i < fields.length; i += 2) {
            // Only pairs after the first are preceded by "&".
            body.append(body.length() == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return call("POST", path, "application/x-www-form-urlencoded", body.toString());
    }

    /** The text of a plain attribute the view shows ("<li>name: text</li>"), or null when it is not shown. */
    protected static String attr(String page, String name) {
        int start = page.indexOf("<li>" + name + ": ");
        if (start < 0) {
            return null;
        }
        // 6 is "<li>" (4) plus ": " (2). For "libraryID", start moves past "<li>libraryID: " to
        // the value's first character.
        start += name.length() + 6;
        // The text ends at the first "</li>" after the value starts.
        return page.substring(start, page.indexOf("</li>", start));
    }

    /**
     * Runs one parameterised update on a connection of its own and returns the affected row count.
     */
    protected static int sql(String statement, Object... args) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(statement)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are numbered from 1, so args[0] binds the first "?".
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    /** Every row of the query, each as its column values. */
    protected static List<List<Object>> rows(String query, Object... args) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    // Result columns are also numbered from 1.
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.add(rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The first column of the first row, or null. */
    protected static Object value(String query, Object... args) throws Exception {
        List<List<Object>> rows = rows(query, args);
        // Null both when there is no row and when the first cell is SQL NULL.
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    /** A managed domain as the framework's domain administration stores it (no entry point here). */
    protected static void addManagedDomain(long resourceID, String name, boolean isAD) throws Exception {
        sql("INSERT INTO Resource (RESOURCE_ID, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, NAME, RESOURCE_TYPE) VALUES (?, 1, ?, ?, 5)", resourceID, name, name);
        // An AD domain stores a lower-cased DNS name, e.g. "CORP" becomes "corp.example.com". A
        // workgroup keeps the name as given.
        sql("INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME, IS_AD_DOMAIN) VALUES (?, ?, ?)", resourceID, isAD ? name.toLowerCase() + ".example.com" : name, isAD);
        // DC_NAME is "dc1" only for an AD domain and null otherwise.
        sql("INSERT INTO ManagedDomainConfig (RESOURCE_ID, DC_NAME, USE_SSL, PORT_NO) VALUES (?, ?, FALSE, 389)", resourceID, isAD ? "dc1" : null);
    }

    /** Adds a credential of the domain through the credential dialog's action; its ID. */
    protected static long addCredential(String name, String userName, String password, String type, String domain) throws Exception {
        JSONObject data = new JSONObject().put("CREDENTIALNAME", name).put("USERNAME", userName).put("PASSWORD", password)
                .put("CREDENTIALTYPE", type).put("DOMAINNAME", domain);
        JSONObject reply = new JSONObject(post("/osdSettings.do", "actionToCall", "addOrModifyCredential", "CredentialData", data.toString()).body());
        // The reply carries the ID as a string. A missing or non-numeric credentialID throws.
        return Long.parseLong(reply.getString("credentialID"));
    }

    /** Connects an agent to the websocket endpoint as clientId; the messages the server sends it. */
    protected static BlockingQueue<String> connectAgent(long clientId) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Same address as baseURL, with the scheme switched from http: to ws:.
        URI uri = URI.create(baseURL.replace("http:", "ws:") + "/osdagent?clientId=" + clientId + "&clientType=1");
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            // A message may arrive in fragments. They are joined until the last one, so the queue
            // only ever holds whole messages.
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    received.add(text.toString());
                    text.setLength(0);
                }
                // The socket delivers another message only after request(1); without it the
                // listener stops after the first.
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        // Waits up to 100 × 50 ms = 5 s for the server to register the client, and returns even if
        // it never does.
        for (int i = 0; i < 100 && !ImageCreationClientManager.isClientAvailable(clientId); i++) {
            Thread.sleep(50);
        }
        // Agents are only ever added, so sendAsAgent reaches the newest one.
        agents.add(socket);
        return received;
    }

    /** Sends a message to the server as the agent connected last. */
    protected static void sendAsAgent(String message) throws Exception {
        // Throws IndexOutOfBoundsException when no agent has connected yet.
        agents.get(agents.size() - 1).sendText(message, true).get(10, TimeUnit.SECONDS);
    }

    private static final List<WebSocket> agents = new ArrayList<>();
}
