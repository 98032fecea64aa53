package com.me.osd;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data the repository, resource and imaging tests share: a workgroup domain with a credential
 * (the domain has no entry point, the credential is added through osdSettings.do), share folders
 * under the shares root and rows the agents would report, written with plain JDBC.
 */
public abstract class ShareRepositoryTestBase extends OSDTestServer {
    /**
     * Media type the repository endpoints expect on both request and reply bodies.
     */
    protected static final String REPOSITORY_JSON = "application/repositoryDetails.v1+json";
    protected static final String REPOSITORIES = "/api/osdeployer/repositories/";

    /** Runs a parameterised statement. */
    protected static void sql(String sql, Object... args) throws Exception {
        // Each call opens and closes its own connection. Arguments bind in order, and JDBC
        // parameter indexes start at 1.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            statement.execute();
        }
    }

    /** The first column of a parameterised query, one value per row. */
    protected static List<Object> column(String sql, Object... args) throws Exception {
        // Empty when the query matches no rows.
        List<Object> values = new ArrayList<Object>();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                statement.setObject(i + 1, args[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    values.add(rows.getObject(1));
                }
            }
        }
        return values;
    }

    /** The folder that \\host\share\... stands for under the shares root, created. */
    protected static File shareFolder(String... parts) {
        // Parts nest in order, so shareFolder("host", "share", "img") gives
        // serverHome/shares/host/share/img. An existing folder is kept as it is.
        File folder = new File(serverHome, "shares");
        for (String part : parts) {
            folder = new File(folder, part);
        }
        folder.mkdirs();
        return folder;
    }

    /** The workgroup domain WORKGRP and its credential; returns the credential's ID. */
    protected static long addDomainAndCredential() throws Exception {
        // The two following inserts find the domain by NAME = 'WORKGRP', so this row must come
        // first. A second call adds another WORKGRP row, and both SELECTs would then match two
        // rows.
        sql("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('WORKGRP', 'WORKGRP', 5, 1)");
        sql("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN) SELECT RESOURCE_ID, FALSE FROM Resource WHERE NAME = 'WORKGRP'");
        sql("INSERT INTO ManagedDomainConfig (RESOURCE_ID, USE_SSL, PORT_NO, DNS_SUFFIX, COMPUTER_RESOLVED_BY) SELECT RESOURCE_ID, FALSE, 389, '--', 0 FROM Resource WHERE NAME = 'WORKGRP'");
        String credential = "{\"CREDENTIALNAME\":\"shareCred\",\"USERNAME\":\"osduser\",\"PASSWORD\":\"pw\",\"CREDENTIALTYPE\":\"WG\",\"DOMAINNAME\":\"WORKGRP\"}";
        HttpResponse<String> response = call("POST", "/osdSettings.do", "application/x-www-form-urlencoded",
                "actionToCall=addOrModifyCredential&CredentialData=" + URLEncoder.encode(credential, StandardCharsets.UTF_8));
        // The reply carries the ID as a string, so it is parsed here. A non-numeric value throws.
        return Long.parseLong(new JSONObject(response.body()).getString("credentialID"));
    }

    /** A remote office (with its distribution server row) named name; returns its ID. */
    protected static long addRemoteOffice(String name) throws Exception {
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME) VALUES (?)", name);
        // Takes the first row the query yields. If the name already exists, this can be an earlier
        // office's ID.
        long id = ((Number) column("SELECT BRANCH_OFFICE_ID FROM BranchOfficeDetails WHERE BRANCH_OFFICE_NAME = ?", name).get(0)).longValue();
        sql("INSERT INTO OSDDSDetails (BRANCH_OFFICE_ID, DS_STATUS) VALUES (?, 1)", id);
        return id;
    }

    protected static String repositoryBody(String name, String path, long credentialID, long remoteOfficeID) {
        return new JSONObject().put("repositoryName", name).put("repositoryPath", path).put("credentialID", credentialID).put("remoteOfficeID", remoteOfficeID).toString();
    }

    /** Adds an image repository through the REST API; returns its ID. */
    protected static long addImageRepository(String name, String path, long credentialID, long remoteOfficeID) throws Exception {
        JSONObject added = json(call("POST", REPOSITORIES + "image", REPOSITORY_JSON, repositoryBody(name, path, credentialID, remoteOfficeID)), 200);
        return added.getLong("repositoryID");
    }

    /** Adds an imaging resource through the REST API; returns its ID. */
    protected static long addResource(String computerName, String resourceType) throws Exception {
        // The domain is always WORKGRP, the one addDomainAndCredential creates, and the remote
        // office is always 1.
        String body = new JSONObject().put("computerName", computerName).put("domainName", "WORKGRP").put("remoteOfficeID", 1).put("resourceType", resourceType).toString();
        return json(call("POST", "/api/osdeployer/resources", "application/resourceDetails.v1+json", body), 200).getLong("resourceID");
    }

    /** The response body as an object, after checking the status. */
    protected static JSONObject json(HttpResponse<String> response, int status) {
        // The body is the assertion message, so a wrong status shows the server's reply.
        assertEquals(response.body(), status, response.statusCode());
        return new JSONObject(response.body());
    }

    protected static JSONArray array(HttpResponse<String> response) {
        // Only 200 is accepted here.
        assertEquals(response.body(), 200, response.statusCode());
        return new JSONArray(response.body());
    }

    /** Asserts the response is the given error code with the given status. */
    protected static void assertError(HttpResponse<String> response, int status, String errorCode) {
        assertEquals(response.body(), status, response.statusCode());
        assertEquals(errorCode, new JSONObject(response.body()).getString("error_code"));
    }
}
