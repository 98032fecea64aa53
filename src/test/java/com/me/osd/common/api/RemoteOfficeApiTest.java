package com.me.osd.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.OSDApiTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote offices, their component download, image replication to them and
 * PXE media publishing. Offices, repositories, images and media have no REST entry point of
 * their own here: they go in with JDBC, image and media files on disk.
 */
public class RemoteOfficeApiTest extends OSDApiTestSupport {
    private static final String RO = "/api/osdeployer/remoteoffices";
    private static final String REPLICATION_JSON = "application/initiateImageReplicationDetails.v1+json";

    @BeforeClass
    public static void addOffices() throws Exception {
        String password = ApiFactoryProvider.getCryptoAPI().encrypt("secret", 1);
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (2, 'Pune Office'), (3, 'Austin Office'), (4, 'Chennai')");
        sql("INSERT INTO OSDDSDetails VALUES (1, 1, 0, 1, ''), (2, 1, 0, 1, 'ok'), (3, 0, 0, 4, 'failed'), (4, 1, 0, 5, 'blocked')");
        sql("INSERT INTO ReplicationPolicyDetails (POLICY_ID, POLICY_NAME, DATA_TRANSFER_RATE, REP_DAYS_OF_WEEK, REP_WINDOW_START_TIME, REP_WINDOW_END_TIME) VALUES (1, 'Nightly', 100, '1,2,3,4,5,6,7', '22:00', '06:00')");
        sql("INSERT INTO OSDPolicyToBranchOfficeRel VALUES (1, 1), (2, 1), (3, 1)");
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (101, 'PUNE-DS', 'WORKGROUP', 1, 1), (201, 'WORKGROUP', 'WORKGROUP', 5, 1)");
        sql("INSERT INTO DisServerDetails VALUES (101, 2, '127.0.0.1', 8383)");
        sql("INSERT INTO BranchOfficeStatusForOSD VALUES (2, TRUE), (3, TRUE)");
        sql("INSERT INTO ManagedDomain (RESOURCE_ID, IS_AD_DOMAIN) VALUES (201, FALSE)");
        sql("INSERT INTO Credential (CREDENTIAL_ID, CREDENTIAL_NAME, CRD_USERNAME, CRD_PASSWORD, CRD_ENC_TYPE, CRD_STATUS, CREDENTIAL_TYPE, CUSTOMER_ID) VALUES (1, 'share', 'admin', ?, 1, 1, 1, 1)", password);
        sql("INSERT INTO ManagedDomainCredentialRel VALUES (201, 1, 1)");
        // repositories 1 to 4: Pune's two are added through the program's own REST calls, as an administrator does
        sql("INSERT INTO ShareRepository (SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STORAGE_TYPE, STATUS, IS_SHARE_AVAILABLE, REPOSITORY_FREE_SIZE, SHARE_CREDENTIAL_ID) VALUES ('MainRepo', '\\\\localhost\\osd\\images', 0, 1, TRUE, 0, 1)");
        addOfficeRepository("image", "PuneImages", "\\\\localhost\\pune\\images");
        addOfficeRepository("manualDriver", "PuneDrivers", "\\\\localhost\\pune\\drivers");
        sql("INSERT INTO ShareRepository (SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STORAGE_TYPE, STATUS, IS_SHARE_AVAILABLE, REPOSITORY_FREE_SIZE, SHARE_CREDENTIAL_ID) VALUES ('AustinImages', '\\\\localhost\\austin\\images', 0, 1, TRUE, 0, 1)");
        sql("INSERT INTO ShareRepoToBranchOfficeRel VALUES (1, 1), (4, 3)");
        sql("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, STATUS, IMAGE_TYPE, IMAGE_LOCATION_ID, CAPTURED_OS, IMAGE_SIZE, IS_IMAGE_AVAILABLE) VALUES "
                + "(1, 'Win10', 1, 1, 1, 1, 'Windows 10', 100, TRUE), (2, 'Win11', 1, 1, 1, 1, 'Windows 11', 200, TRUE), "
                + "(3, 'Broken', 2, 1, 1, 1, 'Windows 11', 0, FALSE), (4, 'NoFile', 1, 1, 1, 1, 'Windows 11', 0, TRUE)");
        File share = new File(serverHome, "shares/localhost/osd/images");
        share.mkdirs();
        new File(share, "Win10.osdi").createNewFile();
        new File(share, "Win11.osdi").createNewFile();
        sql("INSERT INTO PEMediaDetails (PE_MEDIA_ID, PE_MEDIA_NAME, PE_MEDIA_TYPE, MEDIA_STATUS) VALUES (7, 'PXE-Win10', 1, 2)");
        File media = new File(serverHome, "osdeployer/PEMedia/7/boot");
        media.mkdirs();
        Files.writeString(new File(media, "pxeboot.n12").toPath(), "boot");
    }

    //
    @Test
    public void listsOfficesWithPolicyAndRepositoriesAndShowsOneOffice() throws Exception {
        JSONArray offices = new JSONArray(get(RO + "?fields=replicationPolicyDetails,imageRepositories,driverRepositories").body());
        assertEquals(3, offices.length());
        JSONObject pune = office(offices, 2);
        assertEquals("Pune Office", pune.getString("remoteOfficeName"));
        assertEquals("Nightly", pune.getJSONObject("replicationPolicyDetails").getString("policyName"));
        assertEquals("22:00", pune.getJSONObject("replicationPolicyDetails").getString("nextReplicationTime"));
        assertEquals("PuneImages", pune.getJSONArray("imageRepositories").getJSONObject(0).getString("repositoryName"));
        assertEquals("--", pune.getJSONArray("imageRepositories").getJSONObject(0).getString("repositoryFreeSpace"));
        assertEquals("PuneDrivers", pune.getJSONArray("driverRepositories").getJSONObject(0).getString("repositoryName"));
        assertEquals("Austin Office", office(offices, 3).getString("remoteOfficeName"));

        JSONObject details = new JSONObject(get(RO + "/2?fields=imageRepositories").body());
        assertEquals("PUNE-DS", details.getString("computerName"));
        assertEquals("WORKGROUP", details.getString("domainName"));
        assertTrue(details.getBoolean("isOSDEnabled"));
        assertEquals(1, details.getInt("dsStatus"));
        assertEquals(2, details.getJSONArray("imageRepositories").getJSONObject(0).getInt("repositoryID"));
        assertTrue(get("/api/osdeployer/repositories/image").body().contains("\"repositoryName\":\"PuneImages\""));

        // an enabled office without a replication policy is shown without one
        sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (5, 'Delhi')");
        sql("INSERT INTO OSDDSDetails VALUES (5, 1, 0, 1, '')");
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (105, 'DELHI-DS', 'WORKGROUP', 1, 1)");
        sql("INSERT INTO DisServerDetails VALUES (105, 5, '127.0.0.1', 8383)");
        sql("INSERT INTO BranchOfficeStatusForOSD VALUES (5, TRUE)");
        JSONObject delhi = new JSONObject(get(RO + "/5?fields=replicationPolicyDetails").body());
        assertEquals("DELHI-DS", delhi.getString("computerName"));
        assertTrue(!delhi.has("replicationPolicyDetails"));
    }

    //
    @Test
    public void downloadsTheOfficeComponentAsANamedZip() throws Exception {
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseURL + RO + "/2/downloadComponent?downloadToken=t42")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        assertEquals("attachment; filename=PuneOffice.zip", response.headers().firstValue("Content-Disposition").get());
        assertEquals("File Transfer", response.headers().firstValue("Content-Description").get());
        assertTrue(response.headers().firstValue("Set-Cookie").get().startsWith("DownloadToken=t42"));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("BranchOfficeConfig.json", entry.getName());
            JSONObject config = new JSONObject(new String(zip.readAllBytes())).getJSONObject("BranchOfficeConfig");
            assertEquals(2, config.getInt("BRANCH_OFFICE_ID"));
            assertEquals("Pune Office", config.getString("BRANCH_OFFICE_NAME"));
        }
    }

    //
    @Test
    public void replicatesImagesToAnOfficeAndListsThem() throws Exception {
        JSONArray created = new JSONArray(get(RO + "/1/images/create?imageStatus=1").body());
        assertEquals(3, created.length());
        JSONArray before = new JSONArray(get(RO + "/3/images/nonReplicate").body());
        assertEquals(3, before.length());

        HttpResponse<String> response = call("PUT", RO + "/3/images/replicate", REPLICATION_JSON,
                "{\"imageIDs\":[1,2],\"isOnDemandReplication\":true,\"repositoryID\":4,\"dataTransferRate\":512}");
        assertEquals(response.body(), "{\"isImageReplicationInitiated\":true}", response.body());
        assertEquals(2, number("SELECT COUNT(*) FROM ImageReplicationDetails WHERE SHARE_REPOSITORY_ID = 4 AND IS_ON_DEMAND AND DATA_TRANSFER_RATE = 512 AND IMAGE_ID IN (1, 2)"));

        JSONArray replications = new JSONArray(get(RO + "/3/images/replicate").body());
        assertEquals(2, replications.length());
        assertEquals("Austin Office", replications.getJSONObject(0).getString("remoteOfficeName"));
        assertEquals("0.50 MB/sec", replications.getJSONObject(0).getString("dataTransferRate"));
        JSONArray after = new JSONArray(get(RO + "/3/images/nonReplicate").body());
        assertEquals(1, after.length());
        assertEquals("NoFile", after.getJSONObject(0).getString("imageName"));
        assertFalse(get(RO + "?excludeReplicatedImages=1,2").body().contains("Austin Office"));
    }

    //
    @Test
    public void publishesThePXEMediaToAnOffice() throws Exception {
        assertEquals("{\"isROPXEPublishInitiated\":true}", call("PUT", RO + "/2/pxeMedia", null, null).body());
        assertEquals(1, number("SELECT COUNT(*) FROM PeMediaToBranchOfficeRel WHERE BRANCH_OFFICE_ID = 2 AND PE_MEDIA_ID = 7"));
        assertEquals(1, number("SELECT COUNT(*) FROM OSDDSDetails WHERE BRANCH_OFFICE_ID = 2 AND PXE_MEDIA_PUBLISH_STATUS = 2"));
        assertTrue(new File(serverHome, "client-data/1/osDeployer/remoteOffice/2/pxe.zip").isFile());
        assertEquals("PXE-Win10", new JSONObject(get(RO + "/2").body()).getString("roMediaName"));
    }

    // an office that does not exist, or is not ready
    @Test
    public void unknownOrUnreadyOfficesGiveTheirCodes() throws Exception {
        assertError(404, "OSDCOMMON0015", get(RO + "/9"));
        assertError(404, "OSDCOMMON0015", get(RO + "/9/images/replicate"));
        assertError(404, "OSDCOMMON0015", get(RO + "/9/downloadComponent"));
        assertError(404, "OSDCOMMON0015", call("PUT", RO + "/9/pxeMedia", null, null));
        assertError(400, "OSDCOMMON0017", get(RO + "/3"));
        assertError(400, "OSDCOMMON0018", call("PUT", RO + "/3/pxeMedia", null, null));
        assertError(400, "OSDCOMMON0019", call("PUT", RO + "/4/pxeMedia", null, null));
    }

    // what a replication request must carry
    @Test
    public void replicationRequestsAreChecked() throws Exception {
        assertError(400, "GENERIC0003", call("PUT", RO + "/2/images/replicate", REPLICATION_JSON, "{\"isOnDemandReplication\":false,\"repositoryID\":2}"));
        assertError(400, "GENERIC0003", call("PUT", RO + "/2/images/replicate", REPLICATION_JSON, "{\"imageIDs\":[1],\"isOnDemandReplication\":true,\"repositoryID\":2}"));
        assertError(404, "OSDREPO0002", call("PUT", RO + "/2/images/replicate", REPLICATION_JSON, "{\"imageIDs\":[1],\"isOnDemandReplication\":false,\"repositoryID\":4}"));
        assertError(404, "OSDIMAGE0001", call("PUT", RO + "/2/images/replicate", REPLICATION_JSON, "{\"imageIDs\":[1,3],\"isOnDemandReplication\":false,\"repositoryID\":2}"));
        assertEquals(0, number("SELECT COUNT(*) FROM ImageReplicationDetails WHERE SHARE_REPOSITORY_ID = 2"));
    }

    private static void addOfficeRepository(String type, String name, String path) throws Exception {
        String body = new JSONObject().put("repositoryName", name).put("repositoryPath", path).put("credentialID", 1).put("remoteOfficeID", 2).toString();
        HttpResponse<String> response = call("POST", "/api/osdeployer/repositories/" + type, "application/repositoryDetails.v1+json", body);
        assertTrue(response.body(), new JSONObject(response.body()).getBoolean("isRepositoryAdded"));
    }

    private static JSONObject office(JSONArray offices, int remoteOfficeID) {
        for (int i = 0; i < offices.length(); i++) {
            if (offices.getJSONObject(i).getInt("remoteOfficeID") == remoteOfficeID) {
                return offices.getJSONObject(i);
            }
        }
        throw new AssertionError("no office " + remoteOfficeID + " in " + offices);
    }
}
