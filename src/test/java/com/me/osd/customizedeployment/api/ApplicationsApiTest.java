package com.me.osd.customizedeployment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDApiTestSupport;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Applications. Uploaded files have no entry point here: each is a file under serverHome
 * with its DCFiles row, added with JDBC, as the framework's upload leaves them.
 */
public class ApplicationsApiTest extends OSDApiTestSupport {
    private static final String APPS = "/api/osdeployer/applications";
    private static final String DETAILS_JSON = "application/applicationsDetails.v1+json";

    @BeforeClass
    public static void addImage() throws Exception {
        sql("INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STORAGE_TYPE) VALUES (1, 'MainRepo', '\\\\localhost\\osd\\images', 0)");
        sql("INSERT INTO ShareRepoToBranchOfficeRel VALUES (1, 1)");
        sql("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, STATUS, IMAGE_TYPE, IMAGE_LOCATION_ID, IS_IMAGE_AVAILABLE) VALUES (1, 'Win10', 1, 1, 1, 1, TRUE)");
        sql("INSERT INTO ImagePartitions (PARTITION_ID, IMAGE_ID, PARTITION_TYPE, IS_ENCRYPTED) VALUES (1, 1, 1, FALSE)");
    }

    //
    @Test
    public void addsListsModifiesAndDeletesApplications() throws Exception {
        long setup = upload("setup.exe"), config = upload("config.ini"), driver = upload("nic.inf");
        JSONObject added = new JSONObject(post("Chrome", 2, "setup.exe /s", "{\"fileID\":" + setup + ",\"fileName\":\"setup.exe\"},{\"fileID\":" + config + ",\"fileName\":\"config.ini\"}").body());
        assertTrue(added.getBoolean("applicationsAddedStatus"));
        long chrome = added.getLong("applicationsID");
        long nic = new JSONObject(post("NicDriver", 1, "pnputil /add-driver nic.inf", "{\"fileID\":" + driver + ",\"fileName\":\"nic.inf\"}").body()).getLong("applicationsID");

        String list = get(APPS).body();
        assertTrue(list, list.contains("{\"applicationsID\":" + chrome + ",\"applicationsName\":\"Chrome\"}") && list.contains("\"NicDriver\""));
        assertEquals("{\"isApplicationsAdded\":true}", get(APPS + "/status").body());
        assertEquals("{\"isApplicationNameAvailable\":false}", customer("GET", APPS + "/chrome/checkName", null).body());
        assertEquals("{\"isApplicationNameAvailable\":true}", customer("GET", APPS + "/Firefox/checkName", null).body());
        assertEquals(2, new JSONArray(get(APPS + "/types").body()).length());

        JSONObject details = new JSONObject(get(APPS + "/" + chrome).body());
        assertEquals("setup.exe /s", details.getString("applicationsCommand"));
        JSONArray files = details.getJSONArray("applicationsFiles");
        assertEquals(2, files.length());
        assertEquals("setup.exe", files.getJSONObject(0).getString("fileName"));
        assertEquals(setup, files.getJSONObject(0).getLong("fileID"));
        File chromeDir = new File(serverHome, "1/osduploads/Chrome");
        assertTrue(new File(chromeDir, "config.ini").isFile());
        assertEquals(1, number("SELECT COUNT(*) FROM HTTPRepositoryHistory WHERE IS_CURRENT_REPO"));

        String modify = "{\"applicationsName\":\"Chrome\",\"applicationsType\":2,\"applicationsCommand\":\"setup.exe /quiet\",\"applicationsFiles\":[{\"fileID\":" + setup
                + ",\"fileName\":\"setup.exe\"}],\"removedFiles\":[\"config.ini\"]}";
        assertTrue(new JSONObject(customer("PUT", APPS + "/" + chrome, modify).body()).getBoolean("applicationsModifiedStatus"));
        details = new JSONObject(get(APPS + "/" + chrome).body());
        assertEquals("setup.exe /quiet", details.getString("applicationsCommand"));
        assertEquals(1, details.getJSONArray("applicationsFiles").length());
        // a modify that sends another name keeps the stored name, and its files go to that folder
        long notes = upload("notes.txt");
        assertTrue(new JSONObject(customer("PUT", APPS + "/" + chrome, "{\"applicationsName\":\"Chromium\",\"applicationsType\":2,\"applicationsCommand\":\"setup.exe /quiet\",\"applicationsFiles\":[{\"fileID\":"
                + setup + ",\"fileName\":\"setup.exe\"},{\"fileID\":" + notes + ",\"fileName\":\"notes.txt\"}]}").body()).getBoolean("applicationsModifiedStatus"));
        assertTrue(new File(chromeDir, "notes.txt").isFile());

        assertEquals("{\"applicationsDeleteStatus\":true}", call("DELETE", APPS + "/" + nic, null, null).body());
        assertFalse(new File(serverHome, "1/osduploads/NicDriver").exists());
        assertFalse(get(APPS).body().contains("NicDriver"));
        assertEquals("{\"applicationsDeleteStatus\":true}", call("DELETE", APPS, "application/applicationsIDs.v1+json", "{\"applicationsIDs\":[" + chrome + "]}").body());
        assertFalse(get(APPS).body().contains("Chrome"));
        assertEquals(0, number("SELECT COUNT(*) FROM OSDPackage WHERE PACKAGE_NAME IN ('Chrome', 'NicDriver')"));
    }

    // the checks on a new or modified application
    @Test
    public void invalidApplicationsAreRefused() throws Exception {
        long file = upload("a.msi");
        assertError(400, "GENERIC0003", customer("POST", APPS, "{\"applicationsName\":\"A\",\"applicationsType\":2,\"applicationsFiles\":[]}"));
        assertError(400, "OSDAPPLICATIONS0004", post("Typo", 5, "a.msi", "{\"fileID\":" + file + ",\"fileName\":\"a.msi\"}"));
        assertError(400, "OSDAPPLICATIONS0005", post("Empty", 2, "a.msi", ""));
        assertError(400, "OSDAPPLICATIONS0002", post("N".repeat(101), 2, "a.msi", "{\"fileID\":" + file + ",\"fileName\":\"a.msi\"}"));
        assertEquals(200, post("Agent", 2, "a.msi", "{\"fileID\":" + file + ",\"fileName\":\"a.msi\"}").statusCode());
        assertError(400, "OSDAPPLICATIONS0003", post("AGENT", 2, "a.msi", "{\"fileID\":" + file + ",\"fileName\":\"a.msi\"}"));
        assertError(404, "OSDAPPLICATIONS0001", customer("PUT", APPS + "/999", "{\"applicationsName\":\"X\",\"applicationsType\":2,\"applicationsCommand\":\"x\",\"applicationsFiles\":[]}"));
        assertError(404, "OSDAPPLICATIONS0001", get(APPS + "/999"));
        assertError(400, "CUSTOMER0002", get(APPS + "/Agent/checkName"));
        assertError(400, "GENERIC0003", call("DELETE", APPS, "application/applicationsIDs.v1+json", "{}"));
        assertEquals(0, number("SELECT COUNT(*) FROM OSDPackage WHERE PACKAGE_NAME IN ('A', 'Typo', 'Empty', 'AGENT')"));
    }

    // an application of an active template can't be deleted; one of a hidden template is
    // only marked deleted
    @Test
    public void applicationsUsedByTemplatesAreKept() throws Exception {
        long file = upload("tool.exe");
        long tool = new JSONObject(post("Tool", 2, "tool.exe", "{\"fileID\":" + file + ",\"fileName\":\"tool.exe\"}").body()).getLong("applicationsID");
        String template = "{\"templateName\":\"WithTool\",\"imageID\":1,\"diskInfo\":{\"isDiskErase\":true,\"partitions\":[{\"partitionID\":1}]},"
                + "\"postDeploymentActions\":{\"retainTemplateSettings\":true,\"applications\":{\"applicationsIDs\":[" + tool + "]}}}";
        long templateID = new JSONObject(call("POST", "/api/osdeployer/templates", "application/deploymentTemplateDetails.v1+json", template).body()).getLong("templateID");

        assertError(400, "OSDAPPLICATIONS0006", call("DELETE", APPS + "/" + tool, null, null));
        assertTrue(get(APPS).body().contains("\"Tool\""));

        sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES ('AA:BB:CC:DD:EE:01')");
        sql("INSERT INTO DeploymentDetails (MAC_ADDRESS_ID, TEMPLATE_ID, DEPLOYMENT_STATUS) VALUES ((SELECT MAX(MAC_ADDRESS_ID) FROM DeployedMACAddresses), ?, 3)", templateID);
        call("DELETE", "/api/osdeployer/templates/" + templateID, null, null);
        assertEquals("{\"applicationsDeleteStatus\":true}", call("DELETE", APPS + "/" + tool, null, null).body());
        assertEquals(1, number("SELECT COUNT(*) FROM OSDPackage WHERE PACKAGE_NAME = 'Tool' AND IS_DELETED = 1"));
        assertFalse(get(APPS).body().contains("Tool"));
    }

    private static HttpResponse<String> post(String name, int type, String command, String files) throws Exception {
        return customer("POST", APPS, "{\"applicationsName\":\"" + name + "\",\"applicationsType\":" + type + ",\"applicationsCommand\":\"" + command + "\",\"applicationsFiles\":[" + files + "]}");
    }

    /** A request of customer 1, as the console sends them. */
    public static HttpResponse<String> customer(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseURL + path)).header("X-Customer", "1");
        if (body != null) {
            request.header("Content-Type", DETAILS_JSON);
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A file as the framework's upload leaves it: on disk with its DCFiles row; returns the FILE_ID. */
    public static long upload(String name) throws Exception {
        File file = new File(Files.createTempDirectory(serverHome.toPath(), "upload").toFile(), name);
        Files.writeString(file.toPath(), name);
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement("INSERT INTO DCFiles (CUSTOMER_ID, FILE_NAME, FILE_SYSTEM_LOCATION) VALUES (1, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, file.getAbsolutePath());
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            keys.next();
            return keys.getLong(1);
        }
    }
}
