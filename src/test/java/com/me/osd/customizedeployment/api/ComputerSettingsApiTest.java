package com.me.osd.customizedeployment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.OSDApiTestSupport;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Per-computer (MAC) settings, with the CSV import. The managed domains and their
 * credentials come from the framework (JDBC here); the directory is the stand-in's data file.
 */
public class ComputerSettingsApiTest extends OSDApiTestSupport {
    private static final String SETTINGS = "/api/osdeployer/computersettings";
    private static final String DETAILS_JSON = "application/computerSettingsDetails.v1+json";
    private static long localUser;

    @BeforeClass
    public static void addDomains() throws Exception {
        String password = ApiFactoryProvider.getCryptoAPI().encrypt("secret", 1);
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (201, 'CORP', 'CORP', 5, 1), (202, 'WORKGROUP', 'WORKGROUP', 5, 1)");
        sql("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN, AD_DOMAIN_NAME) VALUES (201, TRUE, 'corp.example.com'), (202, FALSE, NULL)");
        sql("INSERT INTO Credential (CREDENTIAL_ID, CREDENTIAL_NAME, CRD_USERNAME, CRD_PASSWORD, CRD_ENC_TYPE, CRD_STATUS, CREDENTIAL_TYPE, CUSTOMER_ID) VALUES "
                + "(11, 'corpAdmin', 'administrator', ?, 1, 1, 1, 1), (12, 'wgAdmin', 'admin', ?, 1, 1, 1, 1)", password, password);
        sql("INSERT INTO ManagedDomainCredentialRel VALUES (201, 11, 1), (202, 12, 1)");
        File directory = new File(serverHome, "conf/directory.json");
        directory.getParentFile().mkdirs();
        Files.writeString(directory.toPath(), "{\"domains\":[{\"name\":\"CORP\",\"adDomainName\":\"corp.example.com\","
                + "\"users\":[{\"sAMAccountName\":\"jdoe\",\"objectGUID\":\"g-1\"},{\"sAMAccountName\":\"asmith\",\"objectGUID\":\"g-2\"}],"
                + "\"ous\":[{\"name\":\"Labs\",\"objectGUID\":\"g-3\",\"distinguishedName\":\"OU=Labs,DC=corp,DC=example,DC=com\"}]}]}");
        HttpResponse<String> user = call("POST", "/api/osdeployer/deploymentusers", "application/deploymentUserDetails.v1+json",
                "{\"userName\":\"tech\",\"password\":\"x\",\"groupName\":\"Administrators\",\"isPasswordComplexityEnabled\":false}");
        localUser = new JSONObject(user.body()).getLong("userID");
    }

    //
    @Test
    public void addsShowsModifiesAndDeletesComputerSettings() throws Exception {
        String full = "{\"macAddress\":\"AA-BB-CC-DD-EE-01\",\"computerName\":\"PC-01\",\"domainInfo\":{\"domainID\":201,\"credentialID\":11},"
                + "\"ouInfo\":{\"ouName\":\"Labs\",\"distinguishedName\":\"OU=Labs,DC=corp,DC=example,DC=com\"},"
                + "\"userAccounts\":{\"localUsers\":{\"userIDs\":[" + localUser + "]},\"domainUsers\":[{\"userName\":\"jdoe\",\"groupName\":\"Administrators\",\"guid\":\"g-1\"},"
                + "{\"userName\":\"asmith\",\"groupName\":\"Users\",\"guid\":\"g-2\"}]}}";
        assertEquals("{\"computerSettingsAddedStatus\":true}", call("POST", SETTINGS, DETAILS_JSON, full).body());
        assertEquals("{\"computerSettingsAddedStatus\":true}", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:02\",\"computerName\":\"PC-02\"}").body());
        long first = id("AA:BB:CC:DD:EE:01"), second = id("AA:BB:CC:DD:EE:02");
        assertEquals("{\"isComputerSettingsConfigured\":true}", get(SETTINGS + "/status").body());

        JSONObject details = new JSONObject(get(SETTINGS + "/" + first).body());
        assertEquals("PC-01", details.getString("computerName"));
        assertEquals("corpAdmin", details.getJSONObject("domainInfo").getString("credentialName"));
        assertEquals("Labs", details.getJSONObject("ouInfo").getString("ouName"));
        JSONArray domainUsers = details.getJSONObject("userAccounts").getJSONArray("domainUsers");
        assertEquals(2, domainUsers.length());
        assertEquals("tech", details.getJSONObject("userAccounts").getJSONArray("localUsers").getJSONObject(0).getString("userName"));

        String modify = "{\"computerSettingsIDs\":[" + first + "," + second + "],\"computerName\":\"LAB-PC\",\"userAccounts\":{\"localUsers\":{\"userIDs\":[" + localUser + "]}}}";
        assertEquals("{\"computerSettingsModifiedStatus\":true}", call("PUT", SETTINGS, DETAILS_JSON, modify).body());
        details = new JSONObject(get(SETTINGS + "/" + first).body());
        assertEquals("LAB-PC", details.getString("computerName"));
        assertFalse(details.has("domainInfo"));
        assertFalse(details.has("ouInfo"));
        assertEquals("LAB-PC", new JSONObject(get(SETTINGS + "/" + second).body()).getString("computerName"));
        assertEquals("{\"computerSettingsModifiedStatus\":true}", call("PUT", SETTINGS + "/" + second, DETAILS_JSON, "{\"computerName\":\"PC-TWO\"}").body());
        assertEquals("PC-TWO", new JSONObject(get(SETTINGS + "/" + second).body()).getString("computerName"));

        assertEquals("{\"computerSettingsDeleteStatus\":true}", call("DELETE", SETTINGS + "/" + first, null, null).body());
        assertEquals("{\"computerSettingsDeleteStatus\":true}", call("DELETE", SETTINGS, "application/computerSettingsIDs.v1+json", "{\"computerSettingsIDs\":[" + second + "]}").body());
        assertEquals(404, get(SETTINGS + "/" + second).statusCode());
        assertEquals(0, number("SELECT COUNT(*) FROM MACToComputerSettings WHERE MAC_SETTINGS_ID IN (" + first + ", " + second + ")"));
    }

    // the CSV import, a row per computer, the domain's root credential filled in
    @Test
    public void importsComputerSettingsFromCSV() throws Exception {
        HttpResponse<String> response = importCSV("MAC_ADDRESS,COMPUTER_NAME,DOMAIN_NAME\nAA:BB:CC:DD:EE:11,PC-11,CORP\nAA-BB-CC-DD-EE-12,PC-12,WORKGROUP\n"
                + "ZZ:11,PC-13,CORP\nAA:BB:CC:DD:EE:14,PC-14,NOSUCHDOMAIN\n");
        assertEquals(200, response.statusCode());
        assertEquals(2, new JSONObject(response.body()).getInt("addedComputerSettingsCount"));
        assertEquals(2, new JSONObject(response.body()).getInt("failedComputerSettingsCount"));
        JSONObject imported = new JSONObject(get(SETTINGS + "/" + id("AA:BB:CC:DD:EE:12")).body());
        assertEquals("PC-12", imported.getString("computerName"));
        assertEquals("WORKGROUP", imported.getJSONObject("domainInfo").getString("domainName"));
        assertEquals(12, imported.getJSONObject("domainInfo").getInt("credentialID"));
        assertEquals(11, new JSONObject(get(SETTINGS + "/" + id("AA:BB:CC:DD:EE:11")).body()).getJSONObject("domainInfo").getInt("credentialID"));
    }

    // malformed CSV files and a request without one
    @Test
    public void malformedImportsAreRefused() throws Exception {
        assertError(400, "OSDCOMPSETTINGS0005", importCSV("MAC,NAME\nAA:BB:CC:DD:EE:21,PC-21\n"));
        assertError(400, "OSDCOMPSETTINGS0005", importCSV("COMPUTER_NAME,MAC_ADDRESS,DOMAIN_NAME\nPC-21,AA:BB:CC:DD:EE:21,CORP\n"));
        assertError(400, "OSDCOMPSETTINGS0004", importCSV(""));
        HttpResponse<String> noFile = send(HttpRequest.newBuilder(URI.create(baseURL + SETTINGS + "/import")).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; name=\"other\"\r\n\r\nx\r\n--b--\r\n")));
        assertError(400, "OSDCOMPSETTINGS0003", noFile);
        assertEquals(0, number("SELECT COUNT(*) FROM MACToComputerSettings WHERE COMPUTER_NAME = 'PC-21'"));
    }

    // the rules of a settings entry
    @Test
    public void invalidSettingsAreRefused() throws Exception {
        assertError(400, "GENERIC0001", call("POST", SETTINGS, DETAILS_JSON, "{}"));
        assertError(400, "GENERIC0003", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:31\"}"));
        assertError(400, "OSDCOMMON0006", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE\",\"computerName\":\"PC-31\"}"));
        assertError(400, "OSDCOMMON0009", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:31\",\"computerName\":\"A-NAME-LONGER-THAN-15\"}"));
        assertError(400, "OSDCOMMON0010", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:32\",\"computerName\":\"-PC\"}"));
        assertError(400, "OSDCOMMON0002", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:33\",\"computerName\":\"PC-33\",\"domainInfo\":{\"domainName\":\"NONE\"}}"));
        assertError(400, "GENERIC0003", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:34\",\"computerName\":\"PC-34\",\"domainInfo\":{\"domainID\":201}}"));
        assertError(400, "OSDCOMMON0003", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:35\",\"computerName\":\"PC-35\",\"domainInfo\":{\"domainID\":202,\"credentialID\":12},"
                + "\"ouInfo\":{\"ouName\":\"Labs\",\"distinguishedName\":\"OU=Labs\"}}"));
        assertError(404, "OSDUSER0013", call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:36\",\"computerName\":\"PC-36\",\"userAccounts\":{\"localUsers\":{\"userIDs\":[999]}}}"));
        assertEquals(200, call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"AA:BB:CC:DD:EE:37\",\"computerName\":\"PC-37\"}").statusCode());
        HttpResponse<String> duplicate = call("POST", SETTINGS, DETAILS_JSON, "{\"macAddress\":\"aa-bb-cc-dd-ee-37\",\"computerName\":\"PC-38\"}");
        assertError(400, "OSDCOMPSETTINGS0002", duplicate);
        assertEquals("Computer settings for this MAC address already exist.", new JSONObject(duplicate.body()).getString("error_description"));
        assertError(404, "OSDCOMPSETTINGS0001", call("PUT", SETTINGS, DETAILS_JSON, "{\"computerSettingsIDs\":[" + id("AA:BB:CC:DD:EE:37") + ",999],\"computerName\":\"PC-39\"}"));
        assertError(400, "GENERIC0003", call("PUT", SETTINGS, DETAILS_JSON, "{\"computerName\":\"PC-39\"}"));
        assertEquals(1, number("SELECT COUNT(*) FROM MACToComputerSettings WHERE COMPUTER_NAME LIKE 'PC-3%'"));
    }

    private static HttpResponse<String> importCSV(String csv) throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"computerSettingsCSVFile\"; filename=\"computers.csv\"\r\nContent-Type: text/csv\r\n\r\n" + csv + "\r\n--b--\r\n";
        return send(HttpRequest.newBuilder(URI.create(baseURL + SETTINGS + "/import")).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The settings ID of the computer with that MAC address. */
    private static long id(String macAddress) throws Exception {
        return number("SELECT s.MAC_SETTINGS_ID FROM MACToComputerSettings s JOIN DeployedMACAddresses m ON m.MAC_ADDRESS_ID = s.MAC_ADDRESS_ID WHERE m.MAC_ADDRESS = '" + macAddress + "'");
    }
}
