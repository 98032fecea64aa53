package com.me.osd.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDTestServer;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** directory look-ups of the managed domains (OSDDomainController). */
public class OSDDomainApiTest extends OSDTestServer {
    private static final String API = "/api/osdeployer/domains";
    private static final String BASE_DN = "DC=corp,DC=example,DC=com";

    /** The directory (AD domain CORP, workgroup WG), the two managed domains and their credentials. */
    @BeforeClass
    public static void addDomains() throws Exception {
        File directory = new File(serverHome, "conf/directory.json");
        directory.getParentFile().mkdirs();
        Files.write(directory.toPath(), ("{\"domains\":[{\"name\":\"CORP\",\"adDomainName\":\"corp.example.com\",\"guid\":\"g-corp\","
                + "\"computers\":[{\"name\":\"PC2\",\"objectGUID\":\"c2\",\"operatingSystem\":\"Windows 10\"},"
                + "{\"name\":\"PC1\",\"objectGUID\":\"c1\",\"operatingSystem\":\"Windows 11\"}],"
                + "\"users\":[{\"sAMAccountName\":\"zed\",\"name\":\"Zed\",\"objectGUID\":\"u2\",\"mail\":\"a@corp\"},"
                + "{\"sAMAccountName\":\"admin\",\"name\":\"Admin\",\"objectGUID\":\"u1\",\"mail\":\"z@corp\",\"password\":\"Secret1\"}],"
                + "\"ous\":[{\"name\":\"Sales\",\"objectGUID\":\"o1\",\"distinguishedName\":\"OU=Sales," + BASE_DN + "\"},"
                + "{\"name\":\"East\",\"objectGUID\":\"o2\",\"distinguishedName\":\"OU=East,OU=Sales," + BASE_DN + "\"}]},"
                + "{\"name\":\"WG\",\"computers\":[{\"name\":\"WPC2\"},{\"name\":\"WPC1\"}]}]}").getBytes(StandardCharsets.UTF_8));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement statement = conn.createStatement()) {
            statement.execute("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID)"
                    + " VALUES (1001, 'CORP', 'CORP', 5, 1), (1002, 'WG', 'WG', 5, 1)");
            statement.execute("INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME, GUID, IS_AD_DOMAIN) VALUES (1001, 'corp.example.com', 'g-corp', TRUE)");
            // A workgroup as the module adds it (DomainHandler.addOrUpdateManagedDomain): no GUID given.
            statement.execute("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN) VALUES (1002, FALSE)");
            statement.execute("INSERT INTO ManagedDomainConfig (RESOURCE_ID, DC_NAME, USE_SSL, PORT_NO) VALUES (1001, 'localhost', FALSE, 389)");
        }
        addCredential("corpAdmin", "admin", "Secret1", "AD", "CORP");
        addCredential("corpUser", "zed", "pw", "WG", "CORP");
        addCredential("wgUser", "bob", "pw", "WG", "WG");
    }

    /** Through the settings action, as the credentials page does. */
    private static void addCredential(String name, String user, String password, String type, String domain) throws Exception {
        String data = new JSONObject().put("CREDENTIALNAME", name).put("USERNAME", user).put("PASSWORD", password)
                .put("CREDENTIALTYPE", type).put("DOMAINNAME", domain).toString();
        HttpResponse<String> response = call("POST", "/osdSettings.do", "application/x-www-form-urlencoded",
                "actionToCall=addOrModifyCredential&CredentialData=" + URLEncoder.encode(data, StandardCharsets.UTF_8));
        assertEquals(response.body(), true, new JSONObject(response.body()).get("isSuccess"));
    }

    private static String body(String path, int status) throws Exception {
        HttpResponse<String> response = get(API + path);
        assertEquals(response.body(), status, response.statusCode());
        return response.body();
    }

    private static String error(String path, int status) throws Exception {
        return new JSONObject(body(path, status)).getString("error_code");
    }

    private static String names(JSONArray objects, String key) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < objects.length(); i++) {
            names.append(names.length() > 0 ? "," : "").append(objects.getJSONObject(i).get(key));
        }
        return names.toString();
    }

    //
    @Test
    public void domainsTheirDirectoryObjectsAndCredentialsAreListed() throws Exception {
        JSONArray domains = new JSONArray(body("", 200));
        assertEquals("1001,1002", names(domains, "domainID"));
        assertEquals("CORP,WG", names(domains, "domainName"));
        assertEquals("true,false", names(domains, "isADDomain"));
        assertEquals("g-corp", domains.getJSONObject(0).get("guid"));

        JSONArray users = new JSONArray(body("/CORP/users", 200));
        assertEquals("admin,zed", names(users, "userName"));
        assertEquals("u1,u2", names(users, "guid"));
        assertEquals("PC1,PC2", names(new JSONArray(body("/CORP/computers", 200)), "name"));
        assertEquals("g-corp", new JSONObject(body("/CORP/guid", 200)).get("guid"));

        JSONObject ou = new JSONObject(body("/CORP/ou-tree?distinguishedName=" + BASE_DN, 200)).getJSONArray("data").getJSONObject(0);
        assertEquals("o1|Sales|OU=Sales," + BASE_DN + "|" + BASE_DN + "|6|CORP", ou.get("id") + "|" + ou.get("label") + "|"
                + ou.get("distinguishedName") + "|" + ou.get("parent") + "|" + ou.get("targetType") + "|" + ou.get("domainName"));

        JSONObject credentials = new JSONObject(body("/credentials", 200));
        JSONArray corp = credentials.getJSONArray("CORP");
        assertEquals("corpAdmin,corpUser", names(corp, "credentialName"));
        assertEquals("admin,zed", names(corp, "credentialUserName"));
        assertEquals("true,false", names(corp, "isRootCredential"));
        assertEquals("301,302", names(corp, "credentialType"));
        assertEquals("wgUser", names(credentials.getJSONArray("WG"), "credentialName"));

        assertEquals("{\"isValidDomainComputer\":true}", body("/CORP/computers/pc1/check", 200));
    }

    // the choices of a look-up: name filter, attributes asked (unknown ones dropped), sort key,
    // workgroup enumeration, search depth, domain picked by ID or by name.
    @Test
    public void lookUpsFollowTheirFiltersAttributesSortAndDepth() throws Exception {
        JSONArray users = new JSONArray(body("/CORP/users?filterChar=Z&adObjects=mail,password,name", 200));
        assertEquals(1, users.length());
        assertTrue(users.toString(), new JSONObject("{\"mail\":\"a@corp\",\"guid\":\"u2\",\"name\":\"Zed\",\"userName\":\"zed\"}").similar(users.getJSONObject(0)));
        assertEquals("zed,admin", names(new JSONArray(body("/CORP/users?adObjects=mail&sortBy=mail", 200)), "userName"));
        assertEquals("PC2,PC1", names(new JSONArray(body("/CORP/computers?adObjects=operatingSystem&sortBy=operatingSystem", 200)), "name"));

        JSONArray workgroup = new JSONArray(body("/WG/computers", 200));
        assertEquals("WPC2,WPC1", names(workgroup, "name"));
        assertEquals("WPC2objectGUID", workgroup.getJSONObject(0).get("guid"));

        assertEquals(1, new JSONObject(body("/CORP/ou-tree?searchLevel=0&distinguishedName=" + BASE_DN, 200)).getJSONArray("data").length());
        assertEquals("Sales,East", names(new JSONObject(body("/CORP/ou-tree?searchLevel=2&distinguishedName=" + BASE_DN, 200)).getJSONArray("data"), "label"));

        assertEquals("[WG]", new JSONObject(body("/credentials?domainID=1002", 200)).keySet().toString());
        assertEquals("[CORP]", new JSONObject(body("/credentials?domainID=1002&domainName=corp", 200)).keySet().toString());
    }

    // an unmanaged domain, a workgroup where only AD applies, a name not in AD, a missing parameter.
    @Test
    public void unknownDomainsWorkgroupsAndUnknownNamesAreRefused() throws Exception {
        assertEquals("OSDCOMMON0002", error("/NOPE/guid", 400));
        assertEquals("OSDCOMMON0003", error("/WG/guid", 400));
        assertEquals("OSDCOMMON0002", error("/NOPE/computers/PC1/check", 400));
        assertEquals("OSDCOMMON0003", error("/WG/computers/WPC1/check", 400));
        assertEquals("OSDCOMMON0001", error("/CORP/computers/PC9/check", 400));
        assertEquals("GENERIC0003", error("/NOPE/computers", 400));
        assertEquals("GENERIC0003", error("/CORP/ou-tree", 400));
    }
}
