package com.me.osd.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.ShareRepositoryTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RepositoryApiTest extends ShareRepositoryTestBase {
    private static final String AUTO_DELETE_JSON = "application/deleteAutoDriverRepository.v1+json";
    private static long credentialID;

    @BeforeClass
    public static void addCredential() throws Exception {
        credentialID = addDomainAndCredential();
    }

    // R-29 (share repositories), with the share check: a repository whose folder exists under
    // the shares root is added, one whose share or computer folder is missing is not.
    @Test
    public void imageRepositoriesAreAddedWhenTheirShareExistsThenListedValidatedModifiedAndDeleted() throws Exception {
        shareFolder("fileserver", "images");
        shareFolder("fileserver", "images2");
        shareFolder("fileserver", "images3");
        assertEquals("ImageRepository0", json(get(REPOSITORIES + "image/defaultName"), 200).getString("defaultImageRepoName"));
        assertEquals("ImageRepository1", json(get(REPOSITORIES + "image/defaultName"), 200).getString("defaultImageRepoName"));

        JSONObject added = json(call("POST", REPOSITORIES + "image", REPOSITORY_JSON, repositoryBody("Repo1", "\\\\fileserver\\images", credentialID, 1)), 200);
        assertTrue(added.getBoolean("isRepositoryAdded"));
        assertTrue(added.getBoolean("isRepositoryReachable"));
        long repo1 = added.getLong("repositoryID");
        long repo2 = addImageRepository("Repo2", "\\\\fileserver\\images2", credentialID, 1);
        JSONObject missingShare = json(call("POST", REPOSITORIES + "image", REPOSITORY_JSON, repositoryBody("Missing", "\\\\fileserver\\missing", credentialID, 1)), 200);
        assertFalse(missingShare.getBoolean("isRepositoryAdded"));
        assertFalse(missingShare.getBoolean("isRepositoryReachable"));
        assertEquals(67, missingShare.getInt("repositoryErrorCode"));
        JSONObject missingComputer = json(call("POST", REPOSITORIES + "image", REPOSITORY_JSON, repositoryBody("NoHost", "\\\\nohost\\images", credentialID, 1)), 200);
        assertFalse(missingComputer.getBoolean("isRepositoryAdded"));
        assertEquals(53, missingComputer.getInt("repositoryErrorCode"));
        assertEquals(Arrays.asList(), column("SELECT 1 FROM ShareRepository WHERE SHARE_REPOSITORY_NAME IN ('Missing', 'NoHost')"));

        List<Object> names = new ArrayList<Object>();
        for (Object repository : array(get(REPOSITORIES + "image?remoteOfficeID=1"))) {
            names.add(((JSONObject) repository).get("repositoryName"));
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Repo1", "Repo2")) && !names.contains("Missing"));
        assertEquals("shareCred", json(get(REPOSITORIES + repo1), 200).getString("credentialName"));
        assertTrue(json(get(REPOSITORIES + repo1 + "/validate"), 200).getBoolean("isRepositoryReachable"));
        assertEquals(Arrays.asList(true), column("SELECT IS_SHARE_AVAILABLE FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", repo1));
        assertTrue(json(get(REPOSITORIES + "image/status?isCreateRepositoryStatus=true"), 200).getBoolean("isImageRepoCreated"));
        assertEquals(0, json(get(REPOSITORIES + repo1 + "/image"), 200).getInt("imageCount"));

        String modify = new JSONObject().put("repositoryPath", "\\\\fileserver\\images3").put("credentialID", credentialID).put("remoteOfficeID", 1)
                .put("ipAddress", "").put("fqdn", "").put("computerName", "fileserver").put("validateMissingFiles", true).toString();
        assertTrue(json(call("PUT", REPOSITORIES + "image/" + repo2, REPOSITORY_JSON, modify), 200).getBoolean("isRepositoryModified"));
        assertEquals("\\\\fileserver\\images3", json(get(REPOSITORIES + repo2), 200).getString("repositoryPath"));
        assertTrue(json(call("DELETE", REPOSITORIES + "image/" + repo2, null, null), 200).getBoolean("isRepositoryDeleted"));
        assertError(get(REPOSITORIES + repo2), 404, "OSDREPO0002");
        assertEquals(Arrays.asList(), column("SELECT 1 FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", repo2));
    }

    // manual driver repositories are scanned for INF files; one automatic driver library is in use
    @Test
    public void driverRepositoriesAreScannedAndOneAutomaticLibraryIsInUse() throws Exception {
        writeInf(shareFolder("fileserver", "drivers", "net"), "nic.inf", "PCI\\VEN_1234&DEV_5678");
        writeInf(shareFolder("fileserver", "drivers", "disk"), "disk.inf", "PCI\\VEN_1234&DEV_9999");
        JSONObject manual = json(call("POST", REPOSITORIES + "manualDriver", REPOSITORY_JSON, repositoryBody("Drivers", "\\\\fileserver\\drivers", credentialID, 1)), 200);
        long manualID = manual.getLong("repositoryID");
        assertEquals(Arrays.asList("disk.inf", "nic.inf"), column("SELECT DRIVER_INF_FILE_NAME FROM DriverLibraryDetails ORDER BY 1"));
        long nicID = ((Number) column("SELECT DRIVER_DETAILS_ID FROM DriverLibraryDetails WHERE DRIVER_INF_FILE_NAME = 'nic.inf'").get(0)).longValue();
        JSONObject nic = json(get(REPOSITORIES + "drivers/" + nicID), 200);
        assertEquals("nic.inf", nic.getString("driverName"));
        assertTrue(nic.getJSONArray("driverPath").getString(0).matches("\\\\\\\\fileserver\\\\drivers.net"));
        writeInf(shareFolder("fileserver", "drivers", "usb"), "usb.inf", "USB\\VID_1111&PID_2222");
        String scan = new JSONObject().put("repositoryIDs", new JSONArray().put(manualID)).toString();
        assertFalse(json(call("PUT", REPOSITORIES + "manualDriver/scan?isRescan=true", "application/repositoryIDs.v1+json", scan), 200).getBoolean("isDriverRepoScanInProgress"));
        assertEquals(3, column("SELECT 1 FROM DriverLibraryDetails").size());
        assertFalse(json(get(REPOSITORIES + "manualDriver/scan"), 200).getBoolean("isDriverRepoScanInProgress"));
        assertTrue(json(get(REPOSITORIES + "manualDriver/status"), 200).getBoolean("isManualDriverRepoCreated"));

        shareFolder("fileserver", "auto1");
        shareFolder("fileserver", "auto2");
        long auto1 = addAutoDriverRepository("Auto1", "\\\\fileserver\\auto1");
        assertTrue(new File(shareFolder("fileserver", "auto1"), "OSDCommonDrivers").isDirectory());
        long auto2 = addAutoDriverRepository("Auto2", "\\\\fileserver\\auto2");
        assertEquals(auto2, json(get(REPOSITORIES + "autoDriver/status"), 200).getLong("repositoryID"));
        assertTrue(json(call("PUT", REPOSITORIES + "autoDriver/" + auto1 + "/configure", null, null), 200).getBoolean("isAutoDriverRepoConfigured"));
        assertEquals(auto1, json(get(REPOSITORIES + "autoDriver/status"), 200).getLong("repositoryID"));
        assertEquals(2, array(get(REPOSITORIES + "autoDriver")).length());
        String noMigration = "{\"migrateDrivers\":false}";
        assertError(call("DELETE", REPOSITORIES + "autoDriver/" + auto1, AUTO_DELETE_JSON, noMigration), 400, "OSDREPO0010");
        assertTrue(json(call("DELETE", REPOSITORIES + "autoDriver/" + auto2, AUTO_DELETE_JSON, noMigration), 200).getBoolean("isRepositoryDeleted"));
        assertEquals(1, array(get(REPOSITORIES + "autoDriver")).length());
        assertTrue(json(call("DELETE", REPOSITORIES + "manualDriver/" + manualID, null, null), 200).getBoolean("isRepositoryDeleted"));
    }

    // the rules an added or modified repository must pass, and lookups of unknown repositories
    @Test
    public void invalidRepositoriesAreRefusedWithTheirErrorCodes() throws Exception {
        shareFolder("fileserver", "rules");
        long repo = addImageRepository("RuleRepo", "\\\\fileserver\\rules", credentialID, 1);
        assertError(call("POST", REPOSITORIES + "image", REPOSITORY_JSON, "{\"repositoryName\":\"x\"}"), 400, "GENERIC0003");
        assertError(addImage("ruleREPO", "\\\\fileserver\\other", credentialID, 1), 400, "OSDREPO0005");
        assertError(addImage("images", "\\\\fileserver\\other", credentialID, 1), 400, "OSDREPO0008");
        assertError(addImage(new String(new char[101]).replace('\0', 'n'), "\\\\fileserver\\other", credentialID, 1), 400, "OSDREPO0006");
        assertError(addImage("Other", "\\\\x", credentialID, 1), 400, "OSDREPO0003");
        assertError(addImage("Other", "\\\\FILESERVER\\RULES", credentialID, 1), 400, "OSDREPO0007");
        assertError(addImage("Other", "\\\\fileserver\\other", 999, 1), 400, "OSDCOMMON0011");
        assertError(addImage("Other", "\\\\fileserver\\other", credentialID, 99), 404, "OSDCOMMON0015");
        String same = new JSONObject().put("repositoryPath", "\\\\fileserver\\rules").put("credentialID", credentialID).put("remoteOfficeID", 1)
                .put("ipAddress", "").put("fqdn", "").put("computerName", "fileserver").put("validateMissingFiles", false).toString();
        assertError(call("PUT", REPOSITORIES + "image/" + repo, REPOSITORY_JSON, same), 400, "OSDREPO0013");
        assertError(get(REPOSITORIES + "9999"), 404, "OSDREPO0002");
        assertError(get(REPOSITORIES + "9999/validate"), 404, "OSDREPO0002");
        assertError(call("DELETE", REPOSITORIES + "image/9999", null, null), 404, "OSDREPO0002");
        assertError(call("PUT", REPOSITORIES + "autoDriver/" + repo + "/configure", null, null), 400, "OSDREPO0001");
    }

    // a remote office's repository is checked by an agent there, never by the server
    @Test
    public void remoteOfficeRepositoriesAreValidatedOnlyThroughAnAgent() throws Exception {
        long office = addRemoteOffice("Branch");
        long repo = addImageRepository("BranchRepo", "\\\\branchserver\\images", credentialID, office);
        assertEquals(Arrays.asList(-2), column("SELECT STATUS FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", repo));
        assertError(get(REPOSITORIES + repo + "/validate"), 400, "OSDREPO0011");
        assertError(call("PUT", REPOSITORIES + repo + "/validate?resourceID=9999", null, null), 404, "OSDRESOURCE0001");
        long resource = addResource("BRANCHPC", "image");
        assertError(call("PUT", REPOSITORIES + repo + "/validate?resourceID=" + resource, null, null), 400, "OSDRESOURCE0004");
        assertFalse(json(get(REPOSITORIES + repo + "/validate?resourceID=" + resource), 200).getBoolean("isRepositoryValidationResponseReceived"));
    }

    // an image repository that still holds images is kept as deleted (STATUS -1), and its
    // name stays taken
    @Test
    public void anImageRepositoryHoldingImagesIsOnlyMarkedDeleted() throws Exception {
        shareFolder("fileserver", "held");
        long repo = addImageRepository("Held", "\\\\fileserver\\held", credentialID, 1);
        sql("INSERT INTO ImageDetails (IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, STATUS, IMAGE_LOCATION_ID) VALUES ('HeldImage', 1, 1, 1, ?)", repo);
        assertEquals(1, json(get(REPOSITORIES + repo + "/image"), 200).getInt("imageCount"));
        assertTrue(json(call("DELETE", REPOSITORIES + "image/" + repo, null, null), 200).getBoolean("isRepositoryDeleted"));
        assertEquals(Arrays.asList(-1), column("SELECT STATUS FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", repo));
        assertError(get(REPOSITORIES + repo), 404, "OSDREPO0002");
        assertError(addImage("Held", "\\\\fileserver\\held", credentialID, 1), 400, "OSDREPO0005");
    }

    // a share created on the server (this machine) becomes a local image repository
    @Test
    public void aShareCreatedOnTheServerBecomesAnImageRepository() throws Exception {
        assertTrue(json(get(REPOSITORIES + "createShareLocation"), 200).getString("createShareLocation").endsWith("OSDRepository"));
        String location = new File(serverHome, "created").getPath();
        String create = new JSONObject().put("repositoryName", "ServerShare").put("credentialID", credentialID).put("createShareLocation", location).toString();
        JSONObject created = json(call("POST", REPOSITORIES + "createShareInServer", "application/createShareInServer.v1+json", create), 200);
        assertTrue(created.getBoolean("isRepositoryCreated"));
        JSONObject repository = json(get(REPOSITORIES + created.getLong("repositoryID")), 200);
        assertTrue(repository.getString("repositoryPath"), repository.getString("repositoryPath").matches("\\\\\\\\localhost\\\\created.OSDImages-1"));
        assertTrue(json(get(REPOSITORIES + created.getLong("repositoryID") + "/validate"), 200).getBoolean("isRepositoryReachable"));
        assertTrue(new File(serverHome, "created/OSDImages").isDirectory());
        assertError(call("POST", REPOSITORIES + "createShareInServer", "application/createShareInServer.v1+json", "{\"repositoryName\":\"X\",\"credentialID\":1}"), 400, "GENERIC0003");
    }

    // the hide-share-access-message flag is kept per user
    @Test
    public void theRepositoryMessageStaysHiddenOnceHidden() throws Exception {
        assertFalse(json(get(REPOSITORIES + "msgStatus"), 200).getBoolean("isRepoMsgHidden"));
        assertTrue(json(call("PUT", REPOSITORIES + "msgStatus", null, null), 200).getBoolean("isRepoMsgHidden"));
        assertTrue(json(get(REPOSITORIES + "msgStatus"), 200).getBoolean("isRepoMsgHidden"));
    }

    private static java.net.http.HttpResponse<String> addImage(String name, String path, long credential, long office) throws Exception {
        return call("POST", REPOSITORIES + "image", REPOSITORY_JSON, repositoryBody(name, path, credential, office));
    }

    private static long addAutoDriverRepository(String name, String path) throws Exception {
        String body = new JSONObject(repositoryBody(name, path, credentialID, 1)).put("migrateDrivers", false).toString();
        JSONObject added = json(call("POST", REPOSITORIES + "autoDriver", REPOSITORY_JSON, body), 200);
        assertTrue(added.getBoolean("isRepositoryAdded"));
        return added.getLong("repositoryID");
    }

    private static void writeInf(File folder, String name, String hardwareID) throws Exception {
        Files.writeString(new File(folder, name).toPath(), "[Version]\nClass=Net\nProvider=Acme\nDriverVer=01/02/2020,1.2.3\n"
                + "[Manufacturer]\nAcme=Acme,NTamd64\n[Acme.NTamd64]\nAcme Device=Inst, " + hardwareID + "\n");
    }
}
