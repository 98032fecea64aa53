package com.me.osd.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDTestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;

/** R-1 … R-9: the settings and helpers under /api/osdeployer (OSDCommonController). */
public class OSDCommonApiTest extends OSDTestServer {
    private static final String API = "/api/osdeployer/";

    private static JSONObject json(HttpResponse<String> response, int status) {
        assertEquals(response.body(), status, response.statusCode());
        return new JSONObject(response.body());
    }

    private static JSONObject put(String path) throws Exception {
        return json(call("PUT", API + path, null, null), 200);
    }

    private static JSONObject putJSON(String path, String type, String body, int status) throws Exception {
        return json(call("PUT", API + path, "application/" + type + ".v1+json", body), status);
    }

    private static void assertError(HttpResponse<String> response, int status, String code) {
        assertEquals(code, json(response, status).getString("error_code"));
    }

    private static Object value(String sql, Object... params) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static long addDeployedMAC(String mac) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO DeployedMACAddresses (LIVE_STATUS, MACHINE_TYPE, MAC_ADDRESS) VALUES (1, 2, ?)",
                     Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, mac);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    //
    @Test
    public void disablingADeleteAlertTurnsOnlyThatAlertOff() throws Exception {
        assertEquals(true, json(get(API + "alertStatus?alertType=imageDelete"), 200).get("isAlertEnabled"));
        assertEquals(true, put("disableAlert?alertType=imageDelete").get("isAlertDisabled"));
        assertEquals(true, put("disableAlert?alertType=deploymentDelete").get("isAlertDisabled"));
        assertEquals(false, json(get(API + "alertStatus?alertType=imageDelete"), 200).get("isAlertEnabled"));
        assertEquals(false, json(get(API + "alertStatus?alertType=deploymentDelete"), 200).get("isAlertEnabled"));
        assertEquals(true, json(get(API + "alertStatus?alertType=templateDelete"), 200).get("isAlertEnabled"));
    }

    //
    @Test
    public void startAndStopChangeTheReportedPXEState() throws Exception {
        assertEquals("{\"isPXEServerRunning\":false}", get(API + "pxeServer/status").body());
        assertEquals(true, put("pxeServer/start").get("isPXEServerStarted"));
        assertEquals("{\"isPXEServerRunning\":true}", get(API + "pxeServer/status").body());
        assertEquals(true, value("SELECT PXE_SERVER_RUNNING_STATE FROM OSDSettings"));
        assertEquals(true, put("pxeServer/stop").get("isPXEServerStopped"));
        assertEquals("{\"isPXEServerRunning\":false}", get(API + "pxeServer/status").body());
        assertEquals(false, value("SELECT PXE_SERVER_RUNNING_STATE FROM OSDSettings"));

        // the start script fails (its state folder cannot be made): no start is reported or stored
        File services = new File(System.getenv("OSD_STATE_DIR"));
        FileUtils.deleteDirectory(services);
        assertTrue(services.createNewFile());
        try {
            assertEquals(false, put("pxeServer/start").get("isPXEServerStarted"));
            assertEquals(false, value("SELECT PXE_SERVER_RUNNING_STATE FROM OSDSettings"));
        } finally {
            services.delete();
        }
    }

    //
    @Test
    public void secureCommunicationIsEnabledAndDisabled() throws Exception {
        assertEquals(true, put("secureComm/enable").get("isSecureCommunicationEnabled"));
        assertEquals(true, json(get(API + "secureComm/status"), 200).get("secureCommunicationStatus"));
        assertEquals(true, put("secureComm/disable").get("isSecureCommunicationDisabled"));
        assertEquals(false, json(get(API + "secureComm/status"), 200).get("secureCommunicationStatus"));
        assertEquals(false, value("SELECT ENABLE_SECURE_COMM FROM OSDSettings"));
    }

    //
    @Test
    public void serverAddressIsReadAndChangedAndItsDomainFound() throws Exception {
        assertEquals("localhost", json(get(API + "serverInfo"), 200).get("serverIPAddress"));
        String body = "{\"serverIPAddress\":\"127.0.0.5\"}";
        assertEquals(true, putJSON("serverInfo", "serverInfo", body, 200).get("isServerInfoUpdated"));
        assertEquals(false, putJSON("serverInfo", "serverInfo", body, 200).get("isServerInfoUpdated"));
        assertEquals("127.0.0.5", json(get(API + "serverInfo"), 200).get("serverIPAddress"));
        assertEquals("127.0.0.5", value("SELECT SERVER_MAC_IPADDR FROM DCServerInfo"));

        File directory = new File(serverHome, "conf/directory.json");
        directory.getParentFile().mkdirs();
        Files.write(directory.toPath(), ("{\"domains\":[{\"name\":\"CORP\",\"adDomainName\":\"corp.example.com\","
                + "\"computers\":[{\"name\":\"localhost\"}]}]}").getBytes(StandardCharsets.UTF_8));
        JSONObject domain = json(get(API + "serverDomainInfo"), 200);
        assertEquals("CORP", domain.get("domainName"));
        assertEquals(true, domain.get("isADDomain"));
        assertEquals("corp.example.com", domain.get("adDomainName"));
        assertTrue(domain.getString("domainControllerName").length() > 0);
    }

    //
    @Test
    public void automaticDriverCollectionIsOffUntilEnabled() throws Exception {
        assertEquals(false, json(get(API + "autoDriverCollection/status"), 200).get("automaticDriverCollectionStatus"));
        assertEquals(true, put("autoDriverCollection/enable").get("isAutomaticDriverCollectionEnabled"));
        assertEquals(true, json(get(API + "autoDriverCollection/status"), 200).get("automaticDriverCollectionStatus"));
        assertEquals(true, put("autoDriverCollection/disable").get("isAutomaticDriverCollectionDisabled"));
        assertEquals("false", value("SELECT PARAM_VALUE FROM OSDParams WHERE PARAM_NAME = 'AUTOMATIC_DRIVER_COLLECTION'"));
    }

    //
    @Test
    public void computerNameADCheckIsOnUntilDisabled() throws Exception {
        assertEquals(true, json(get(API + "computerNameADCheck/status"), 200).get("computerNameADCheckStatus"));
        assertEquals(true, put("computerNameADCheck/disable").get("isComputerNameADCheckDisabled"));
        assertEquals(false, json(get(API + "computerNameADCheck/status"), 200).get("computerNameADCheckStatus"));
        assertEquals(true, put("computerNameADCheck/enable").get("isComputerNameADCheckEnabled"));
        assertEquals(true, json(get(API + "computerNameADCheck/status"), 200).get("computerNameADCheckStatus"));
    }

    //
    @Test
    public void retiringLicencesMarksEachComputerRetired() throws Exception {
        long first = addDeployedMAC("00:11:22:33:44:01");
        long second = addDeployedMAC("00:11:22:33:44:02");
        String body = "{\"macAddressIDs\":[" + first + ",\"" + second + "\"]}";
        assertEquals(true, putJSON("retireLicense", "macAddressIDs", body, 200).get("isLicenseRetired"));
        assertEquals(2, value("SELECT LIVE_STATUS FROM DeployedMACAddresses WHERE MAC_ADDRESS_ID = ?", first));
        assertEquals(2, value("SELECT LIVE_STATUS FROM DeployedMACAddresses WHERE MAC_ADDRESS_ID = ?", second));
    }

    // the free edition licenses 3 computers, so 4 retirements at once are refused and none is made.
    @Test
    public void retiringMoreThanTheLicenceAllowsIsRefused() throws Exception {
        long[] ids = {addDeployedMAC("00:11:22:33:55:01"), addDeployedMAC("00:11:22:33:55:02"),
                addDeployedMAC("00:11:22:33:55:03"), addDeployedMAC("00:11:22:33:55:04")};
        String body = "{\"macAddressIDs\":[" + ids[0] + "," + ids[1] + "," + ids[2] + "," + ids[3] + "]}";
        assertEquals("OSDCOMMON0016", putJSON("retireLicense", "macAddressIDs", body, 400).get("error_code"));
        assertEquals(1, value("SELECT LIVE_STATUS FROM DeployedMACAddresses WHERE MAC_ADDRESS_ID = ?", ids[0]));
    }

    //
    @Test
    public void imageCreatorDownloadHoldsBothInstallersWithTheirTransforms() throws Exception {
        for (String architecture : new String[]{"32bit", "64bit"}) {
            File msi = new File(serverHome, "agent/" + architecture + "/OSDAgentSetup.msi");
            msi.getParentFile().mkdirs();
            Files.write(msi.toPath(), ("installer " + architecture).getBytes(StandardCharsets.UTF_8));
        }
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(baseURL + API + "downloadComponent?remoteOfficeID=1&downloadToken=tok1")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        assertEquals("attachment; filename=OSDImageCreatorLocalOffice.zip", response.headers().firstValue("Content-Disposition").get());
        assertTrue(response.headers().firstValue("Set-Cookie").get().startsWith("DownloadToken=tok1"));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(4, entries.size());
        assertEquals("installer 64bit", entries.get("64bit/OSDAgentSetup.msi"));
        for (String transform : new String[]{entries.get("32bit/OSDAgentSetup.mst"), entries.get("64bit/OSDAgentSetup.mst")}) {
            assertTrue(transform, transform.contains("REMOTEOFFICEID=1\n") && transform.contains("AGENTINSTALLSTATUS=download\n"));
            assertTrue(transform, transform.contains("CUSTOMERID=1\n") && transform.matches("(?s).*\nVALUE1=\\w+\n.*"));
        }
    }

    //
    @Test
    public void pageClicksAreCounted() throws Exception {
        assertEquals(true, put("pageClick?pageClick=CREATE_IMAGE").get("isPageClickAdded"));
        assertEquals(true, put("pageClick?pageClick=CREATE_IMAGE").get("isPageClickAdded"));
        assertEquals(true, put("pageClick?pageClick=START_IMAGING").get("isPageClickAdded"));
        String sql = "SELECT CLICK_COUNT FROM OSDPageClickCount WHERE MODULE_NAME = 'OS_DEPLOYMENT' AND PAGE_NAME = ?";
        assertEquals(2, value(sql, "CREATE_IMAGE"));
        assertEquals(1, value(sql, "START_IMAGING"));
    }

    // a missing query parameter, or one outside its allowed values.
    @Test
    public void missingOrUnknownQueryParametersGiveTheirCodes() throws Exception {
        assertError(get(API + "alertStatus"), 400, "GENERIC0003");
        assertError(get(API + "alertStatus?alertType=ImageDelete"), 400, "OSDCOMMON0012");
        assertError(call("PUT", API + "disableAlert?alertType=other", null, null), 400, "OSDCOMMON0012");
        assertError(call("PUT", API + "pageClick", null, null), 400, "GENERIC0003");
        assertError(call("PUT", API + "pageClick?pageClick=NO_SUCH_PAGE", null, null), 400, "OSDCOMMON0020");
        assertError(get(API + "downloadComponent"), 400, "GENERIC0003");
        assertError(get(API + "downloadComponent?remoteOfficeID=99"), 404, "OSDCOMMON0015");
    }

    // bodies that are empty, lack their key or carry a malformed address.
    @Test
    public void emptyIncompleteOrMalformedBodiesGiveTheirCodes() throws Exception {
        assertEquals("GENERIC0001", putJSON("serverInfo", "serverInfo", "{}", 400).get("error_code"));
        assertEquals("GENERIC0003", putJSON("serverInfo", "serverInfo", "{\"ip\":\"127.0.0.1\"}", 400).get("error_code"));
        assertEquals("OSDCOMMON0013", putJSON("serverInfo", "serverInfo", "{\"serverIPAddress\":\"127.0.0.256\"}", 400).get("error_code"));
        assertEquals("OSDCOMMON0013", putJSON("serverInfo", "serverInfo", "{\"serverIPAddress\":\"127.0.1\"}", 400).get("error_code"));
        assertEquals("OSDCOMMON0014", putJSON("serverInfo", "serverInfo", "{\"serverIPAddress\":\"\"}", 400).get("error_code"));
        assertEquals("GENERIC0001", putJSON("retireLicense", "macAddressIDs", "{}", 400).get("error_code"));
        assertEquals("GENERIC0003", putJSON("retireLicense", "macAddressIDs", "{\"ids\":[1]}", 400).get("error_code"));
    }
}
