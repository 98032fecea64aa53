package com.me.osd.webclient;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDTestServer;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Helpers of the Struts actions' tests: form requests, rows, shares and a connected agent. */
public abstract class WebActionTestBase extends OSDTestServer {

    /** Sends the form parameters (name, value, name, value, ...) by POST. */
    protected static HttpResponse<String> post(String path, String... params) throws Exception {
        StringJoiner form = new StringJoiner("&");
        for (int i = 0; i < params.length; i += 2) {
            // Unlike a raw form, both names and values are URL-encoded here. Pairs are expected,
            // and an odd count throws.
            form.add(URLEncoder.encode(params[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return call("POST", path, "application/x-www-form-urlencoded", form.toString());
    }

    /** Sends a multipart form: the fields (name, value, ...) and one file of the given name and text. */
    protected static String upload(String path, String fileField, String fileName, String fileText, String... fields) throws Exception {
        // The boundary comes from nanoTime so it is unlikely to occur in the content. Field values
        // are written unencoded.
        String boundary = "osdBoundary" + System.nanoTime();
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Each field part is "--boundary", its header, a blank line, the value and CRLF.
            form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        // The file is always the last part, typed text/csv, followed by the closing
        // "--boundary--".
        form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: text/csv\r\n\r\n").append(fileText).append("\r\n--").append(boundary).append("--\r\n");
        // Returns the body whatever the status code.
        return call("POST", path, "multipart/form-data; boundary=" + boundary, form.toString()).body();
    }

    /** The body of a POST that must succeed. */
    protected static String body(String path, String... params) throws Exception {
        HttpResponse<String> response = post(path, params);
        if (response.statusCode() != 200) {
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    protected static JSONObject json(String path, String... params) throws Exception {
        return new JSONObject(body(path, params));
    }

    /** Runs the insert and returns its generated key (or the update count). */
    protected static long sql(String statement, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            int count = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Returns the generated key when there is one, else the update count. An UPDATE of
                // 3 rows gives 3, so the caller must know which it asked for.
                return keys.next() ? keys.getLong(1) : count;
            }
        }
    }

    /** The rows of the query, each as its values joined by "|". */
    protected static List<String> rows(String query, Object... values) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    StringJoiner row = new StringJoiner("|");
                    for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
                        // String.valueOf turns SQL NULL into "null", e.g. a row (5, NULL) reads
                        // "5|null".
                        row.add(String.valueOf(rs.getObject(column)));
                    }
                    rows.add(row.toString());
                }
            }
        }
        return rows;
    }

    /** The folder standing for the share or computer path (\\host\share\dir), created. */
    protected static File share(String uncPath) {
        // Drops the leading two backslashes and maps the rest to folders. "\\host\share\dir"
        // becomes serverHome/shares/host/share/dir.
        File folder = new File(new File(serverHome, "shares"), uncPath.replaceFirst("^\\\\\\\\", "").replace('\\', File.separatorChar));
        folder.mkdirs();
        return folder;
    }

    protected static File write(File file, String text) throws Exception {
        // Parent folders are created first. An existing file is overwritten with the UTF-8 text.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A managed workgroup (as the framework keeps it) with a credential added through the settings page; the credential's id. */
    protected static long addWorkgroupCredential(String workgroup, String credentialName) throws Exception {
        // The Resource row's generated key is the RESOURCE_ID of the two rows below.
        long domainID = sql("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, ?, 5, 1)", workgroup, workgroup);
        sql("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN) VALUES (?, FALSE)", domainID);
        sql("INSERT INTO ManagedDomainConfig (RESOURCE_ID, USE_SSL, PORT_NO, DNS_SUFFIX, COMPUTER_RESOLVED_BY) VALUES (?, FALSE, 389, '--', 0)", domainID);
        JSONObject credential = new JSONObject().put("CREDENTIALNAME", credentialName).put("USERNAME", "admin").put("PASSWORD", "secret")
                .put("CREDENTIALTYPE", "WG").put("DOMAINNAME", workgroup);
        return Long.parseLong(json("/osdSettings.do", "actionToCall", "addOrModifyCredential", "CredentialData", credential.toString()).getString("credentialID"));
    }

    /** An image repository of the local office on the share (its folder created); its id. */
    protected static long addImageRepository(String name, String uncPath, long credentialID) throws Exception {
        // The share folder exists before the repository row points at it.
        share(uncPath);
        long id = sql("INSERT INTO ShareRepository (SHARE_REPOSITORY_NAME, STORAGE_LOCATION, SHARE_CREDENTIAL_ID, STORAGE_TYPE, STATUS, IP_ADDRESS, FQDN, LAST_ACCESS, REPOSITORY_FREE_SIZE)"
                + " VALUES (?, ?, ?, 0, 0, '', '', 1, 100000000000)", name, uncPath, credentialID);
        sql("INSERT INTO ShareRepoToBranchOfficeRel (SHARE_REPOSITORY_ID, BRANCH_OFFICE_ID) VALUES (?, 1)", id);
        return id;
    }

    /** An agent connected on the agents' websocket as clientId; it keeps what the server sends. */
    protected static class Agent implements WebSocket.Listener {
        public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        private final WebSocket socket;

        public Agent(long clientId) throws Exception {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(baseURL.replace("http", "ws") + "/osdagent?clientId=" + clientId + "&clientType=1"), this).join();
            // Polls isWSReachable up to 50 × 100 ms = 5 s until the server reports the client
            // connected, and goes on regardless.
            for (int i = 0; i < 50 && !json("/imageLibrary.do", "actionToCall", "isWSReachable", "resID", String.valueOf(clientId)).getBoolean("webSocketConnectionStatus"); i++) {
                Thread.sleep(100);
            }
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Each fragment is queued on its own, so a message split in parts becomes several
            // entries that next() cannot parse.
            received.add(data.toString());
            // Without requesting the next message, the socket delivers nothing more after this
            // one.
            webSocket.request(1);
            return null;
        }

        public JSONObject next() throws Exception {
            // Waits at most 10 s. Nothing arriving is a failure rather than a null.
            String message = received.poll(10, TimeUnit.SECONDS);
            if (message == null) {
                throw new AssertionError("The agent received nothing");
            }
            return new JSONObject(message);
        }

        /** Sends a message to the server as the agent and lets the server handle it. */
        public void send(JSONObject message) throws Exception {
            socket.sendText(message.toString(), true).join();
            // Completing sendText only means the frame went out. The pause gives the server time
            // to act on it before the test checks.
            Thread.sleep(300);
        }

        public void close() {
            // Close code 1000; join waits until the close frame is sent.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
        }
    }

    /** A computer of the workgroup (its folder with a Windows system folder) added as an imaging resource; its resource id. */
    protected static long addImagingComputer(String name, String workgroup, long credentialID) throws Exception {
        // Creates serverHome/shares/<name>/C$/Windows/System32, the computer's Windows system
        // folder as a share path.
        new File(share("\\\\" + name + "\\C$\\Windows"), "System32").mkdirs();
        return json("/imageLibrary.do", "actionToCall", "validateAgent", "resName", name, "domainName", workgroup, "domainCredential", String.valueOf(credentialID),
                "primaryIP", "", "secondaryIP", "", "fqdn", "", "installType", "8", "ro", "1").getLong("OSD_RESOURCE_ID");
    }

    /** The manufacturer and model the agent of the resource reports (OSDImageComputerMapping). */
    protected static void addComputerModel(long resourceID, String manufacturer, String model) throws Exception {
        // The Manufacturer and Model rows are inserted first, left to right, and their keys become
        // the mapping's IDs.
        sql("INSERT INTO OSDImageComputerMapping (OSD_RESOURCE_ID, MANUFACTURER_ID, MODEL_ID) VALUES (?, ?, ?)", resourceID,
                sql("INSERT INTO Manufacturer (MANUFACTURER_NAME) VALUES (?)", manufacturer), sql("INSERT INTO Model (MODEL_NAME) VALUES (?)", model));
    }

    /** The parameters of the wizard's startImaging for an image of two partitions, followed by more. */
    protected static String[] imaging(long resourceID, String imageName, long repositoryID, String... more) {
        // Partitions are separated by "###" and a partition's fields by "@@@"; two partitions are
        // given.
        return with(new String[]{"actionToCall", "startImaging", "resID", String.valueOf(resourceID), "imgType", "1", "imageName", imageName, "physicalDisk", "0",
                "partitionsSelected", "System@@@C:@@@NTFS@@@1000@@@500@@@1@@@0@@@1000@@@0###Data@@@D:@@@NTFS@@@2000@@@700@@@1@@@1000@@@3000@@@0",
                "osName", "Windows 10", "shareRepositoryID", String.valueOf(repositoryID), "clientID", String.valueOf(resourceID), "compressionLevel", "1",
                "memoryUsageLevel", "2", "BIOS_MODE", "UEFI", "HARD_DISK_SIZE", "3000", "DISK_STYLE", "GPT", "DISK_DRIVER_TYPE", "1", "SECURED_BOOT_MODE", "0",
                "reCreateType", "0", "oldImageID", "-1", "postValidation", "true"}, more);
    }

    /** Starts the image through the wizard, its agent connected; the image id. */
    protected static long startImage(Agent agent, long resourceID, String imageName, long repositoryID) throws Exception {
        // The wizard answers with the image ID.
        long imageID = json("/onlineImageCreation.do", imaging(resourceID, imageName, repositoryID)).getLong("IMAGE_ID");
        // Consumes the message the server sends the agent on start, so later next() calls see what
        // follows. Fails after 10 s without one.
        agent.next();
        return imageID;
    }

    protected static String[] with(String[] params, String... more) {
        // The extra parameters follow the base ones. A repeated name is sent twice rather than
        // replaced.
        String[] all = java.util.Arrays.copyOf(params, params.length + more.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        return all;
    }
}
