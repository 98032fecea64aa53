package com.me.osd.imaging.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.ShareRepositoryTestBase;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImagingApiTest extends ShareRepositoryTestBase {
    private static final String IMAGES = "/api/osdeployer/images/";
    private static final String REPLICATION_JSON = "application/initiateImageReplicationDetails.v1+json";
    private static long credentialID, resourceID, localRepo, localRepo2, branch, branchRepo, branchRepo2, branch3Repo;

    @BeforeClass
    public static void addRepositoriesAndComputer() throws Exception {
        credentialID = addDomainAndCredential();
        shareFolder("fileserver", "images");
        shareFolder("fileserver", "images2");
        localRepo = addImageRepository("Local", "\\\\fileserver\\images", credentialID, 1);
        localRepo2 = addImageRepository("Local2", "\\\\fileserver\\images2", credentialID, 1);
        branch = addRemoteOffice("Branch");
        branchRepo = addImageRepository("Branch", "\\\\branchserver\\images", credentialID, branch);
        branchRepo2 = addImageRepository("Branch2", "\\\\branchserver\\images2", credentialID, branch);
        branch3Repo = addImageRepository("Branch3", "\\\\branch3server\\images", credentialID, addRemoteOffice("Branch3"));
        resourceID = addResource("PC1", "image");
    }

    /** An image as the agent reports it (ImageDetails with its settings); its file, when status 1, on the share. */
    private static long image(String name, int imageStatus, long repository) throws Exception {
        sql("INSERT INTO ImageDetails (IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, STATUS, IMAGE_LOCATION_ID, OSD_RESOURCE_ID, CAPTURED_OS, IMAGE_SIZE, IS_IMAGE_AVAILABLE, "
                + "IMAGE_CREATED_BY, IMAGE_INITIATED_TIME, LAST_UPDATED_TIME, HARD_DISK_SIZE, DISK_DRIVE_TYPE, DISK_STYLE, BIOS_MODE, SECURE_BOOT, REMARKS) "
                + "VALUES (?, ?, 1, 1, ?, ?, 'Windows 10', 5, TRUE, 'admin', 1000, 2000, 500000000000, 3, 'GPT', 'UEFI', 1, 'remark')", name, imageStatus, repository, resourceID);
        long id = ((Number) column("SELECT IMAGE_ID FROM ImageDetails WHERE IMAGE_NAME = ?", name).get(0)).longValue();
        sql("INSERT INTO OSImagingAttributes VALUES (?, 2, 1)", id);
        if (imageStatus == 1 && repository == localRepo) {
            Files.writeString(new File(shareFolder("fileserver", "images"), name + ".osdi").toPath(), "image");
        }
        return id;
    }

    private static List<Object> names(JSONArray items, String key) {
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).get(key));
        }
        return names;
    }

    // R-21 (browse and inspect images)
    @Test
    public void successfulImagesAreListedWithTheirDetailsPartitionsComputerAndProgress() throws Exception {
        long win10 = image("Win10", 1, localRepo);
        image("Win11", 1, localRepo);
        long running = image("Win12", 2, localRepo);
        sql("INSERT INTO ImagePartitions (IMAGE_ID, IS_ENCRYPTED, PARTITION_CAPACITY, PARTITION_FILE_TYPE, PARTITION_LETTER, PARTITION_NAME, PARTITION_TYPE, PARTITION_USED_SPACE) "
                + "VALUES (?, FALSE, 100, 'NTFS', 'C', 'System', 1, 50), (?, TRUE, 200, 'NTFS', 'D', 'Data', 0, 20)", win10, win10);
        Object systemPartition = column("SELECT PARTITION_ID FROM ImagePartitions WHERE IMAGE_ID = ? AND PARTITION_LETTER = 'C'", win10).get(0);
        sql("INSERT INTO ShrinkPartitionDetails (PARTITION_ID, MAX_SHRINK_SIZE, SHRINK_STATUS, SIZE_AFTER_SHRINK) VALUES (?, 40, 1, 60)", systemPartition);
        sql("INSERT INTO ImageInProgress VALUES (?, 4, -1, 50.0, 25, 90, 50, 1024), (?, 4, 7, 40.0, 20, 90, 50, 1024)", running, running);

        List<Object> listed = names(array(get(IMAGES)), "imageName");
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("Win10", "Win11")) && !listed.contains("Win12"));
        JSONObject status = json(get(IMAGES + "status?imageType=online"), 200);
        assertTrue(status.getBoolean("isImageCreationTried") && status.getBoolean("isImageCreatedSuccessfully"));
        assertFalse(json(get(IMAGES + "status?imageType=offline"), 200).getBoolean("isImageCreationTried"));

        JSONObject details = json(get(IMAGES + win10), 200);
        assertEquals("\\\\fileserver\\images\\Win10.osdi", details.getString("imagePath"));
        assertEquals(2, details.getJSONArray("partitions").length());
        assertEquals(2, details.getJSONObject("imageSettings").getInt("compressionLevel"));
        assertEquals("PC1", details.getJSONObject("imagedComputerDetails").getString("computerName"));
        JSONArray partitions = array(get(IMAGES + win10 + "/partitions"));
        assertEquals(Arrays.asList("C", "D"), names(partitions, "partitionLetter"));
        assertEquals(60, partitions.getJSONObject(0).getInt("sizeAfterShrunk"));
        assertEquals("GPT", json(get(IMAGES + win10 + "/resource"), 200).getString("diskStyle"));
        assertEquals(Arrays.asList(0, 1, 2), names(array(get(IMAGES + "partitionTypes")), "partitionType"));
        assertEquals(Arrays.asList(0, 1, 2, 3), names(array(get(IMAGES + "compressionLevels")), "compressionLevel"));
        assertEquals(Arrays.asList(0, 1, 2), names(array(get(IMAGES + "memoryUsageLevels")), "memoryUsage"));
        assertEquals("Image0", json(get(IMAGES + "defaultName"), 200).getString("defaultImageName"));
        assertEquals("Image1", json(get(IMAGES + "defaultName"), 200).getString("defaultImageName"));
        assertTrue(json(get(IMAGES + "NewImage/checkName"), 200).getBoolean("isImageNameAvailable"));
        assertError(get(IMAGES + "win10/checkName"), 400, "OSDIMAGE0020");

        JSONObject progress = json(get(IMAGES + running + "/status"), 200);
        assertEquals(2, progress.getInt("imageStatus"));
        assertEquals(50.0, progress.getJSONObject("overallProgress").getDouble("completedPercent"), 0.01);
        assertEquals(Arrays.asList(7), names(progress.getJSONArray("partitionsProgress"), "partitionID"));
        assertTrue(json(get(IMAGES + win10 + "/validate"), 200).getBoolean("isImageFileAvailable"));
    }

    // an image whose file is gone from its share, unknown images and bad image names
    @Test
    public void missingImageFilesUnknownImagesAndBadNamesAreRefused() throws Exception {
        long gone = image("GoneFile", 1, localRepo);
        new File(shareFolder("fileserver", "images"), "GoneFile.osdi").delete();
        assertError(get(IMAGES + gone + "/validate"), 400, "OSDIMAGE0009");
        long branchImage = image("BranchImage", 1, branchRepo);
        assertError(get(IMAGES + branchImage + "/validate"), 400, "OSDIMAGE0017");
        for (String path : new String[] {"9999", "9999/partitions", "9999/resource", "9999/status", "9999/validate"}) {
            assertError(get(IMAGES + path), 404, "OSDIMAGE0001");
        }
        assertError(get(IMAGES + "bad*name/checkName"), 400, "OSDIMAGE0022");
        assertError(get(IMAGES + new String(new char[101]).replace('\0', 'n') + "/checkName"), 400, "OSDIMAGE0021");
    }

    // R-22 (control a running image creation): the requests go to the agent over the websocket
    // channel; with no agent connected they answer OSDRESOURCE0004 and the status stays
    @Test
    public void imageCreationControlNeedsAConnectedAgent() throws Exception {
        long running = image("Running", 2, localRepo);
        long paused = image("Paused", 4, localRepo);
        long failed = image("Failed", 0, localRepo);
        assertError(call("PUT", IMAGES + running + "/stop", null, null), 400, "OSDRESOURCE0004");
        assertError(call("PUT", IMAGES + running + "/pause", null, null), 400, "OSDRESOURCE0004");
        assertError(call("PUT", IMAGES + paused + "/resume", null, null), 400, "OSDRESOURCE0004");
        assertError(call("PUT", IMAGES + failed + "/retry", null, null), 400, "OSDRESOURCE0004");
        assertEquals(Arrays.asList(2, 4, 0), column("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID IN (?, ?, ?) ORDER BY IMAGE_ID", running, paused, failed));
    }

    // each control is refused in the wrong image state, and for an unknown image
    @Test
    public void imageCreationControlIsRefusedInTheWrongState() throws Exception {
        long done = image("Done", 1, localRepo);
        assertError(call("PUT", IMAGES + done + "/stop", null, null), 400, "OSDIMAGE0025");
        assertError(call("PUT", IMAGES + done + "/pause", null, null), 400, "OSDIMAGE0003");
        assertError(call("PUT", IMAGES + done + "/resume", null, null), 400, "OSDIMAGE0004");
        assertError(call("PUT", IMAGES + done + "/retry", null, null), 400, "OSDIMAGE0005");
        assertError(call("PUT", IMAGES + "9999/stop", null, null), 404, "OSDIMAGE0001");
    }

    // R-23 (delete images): the file and the imaging logs go, the image is kept as deleted (STATUS 2)
    @Test
    public void deletedImagesLoseTheirFileAndLogsAndAreNoLongerListed() throws Exception {
        long single = image("DeleteMe", 1, localRepo);
        long first = image("BulkOne", 1, localRepo);
        long second = image("BulkTwo", 1, localRepo);
        File logs = new File(serverHome, "logs/osDeployer/imagingLogs/" + single);
        logs.mkdirs();
        Files.writeString(new File(logs, "imaging0.log").toPath(), "log");
        assertTrue(json(call("DELETE", IMAGES + single, null, null), 200).getBoolean("isImageDeleted"));
        assertFalse(new File(shareFolder("fileserver", "images"), "DeleteMe.osdi").exists());
        assertFalse(logs.exists());
        String ids = new JSONObject().put("imageIDs", new JSONArray().put(first).put(second)).toString();
        assertTrue(json(call("DELETE", IMAGES, "application/imageIDs.v1+json", ids), 200).getBoolean("isImageDeleted"));
        assertEquals(Arrays.asList(2, 2, 2), column("SELECT STATUS FROM ImageDetails WHERE IMAGE_ID IN (?, ?, ?)", single, first, second));
        List<Object> listed = names(array(get(IMAGES)), "imageName");
        assertFalse(listed.contains("DeleteMe") || listed.contains("BulkOne") || listed.contains("BulkTwo"));
    }

    // an image in use by an active template or by a running replication cannot be deleted,
    // and one such image stops the whole batch
    @Test
    public void imagesInUseCannotBeDeleted() throws Exception {
        long used = image("UsedByTemplate", 1, localRepo);
        long free = image("FreeImage", 1, localRepo);
        long replicating = image("Replicating", 1, localRepo);
        sql("INSERT INTO DeploymentTemplate (TEMPLATE_NAME, IMAGE_ID, STATUS) VALUES ('Active', ?, 1)", used);
        sql("INSERT INTO ImageReplicationDetails (IMAGE_ID, SHARE_REPOSITORY_ID, REPLICATION_STATUS, IMAGE_STATUS) VALUES (?, ?, 2, 0)", replicating, branchRepo);
        String batch = new JSONObject().put("imageIDs", new JSONArray().put(free).put(used)).toString();
        assertError(call("DELETE", IMAGES, "application/imageIDs.v1+json", batch), 400, "OSDIMAGE0006");
        assertError(call("DELETE", IMAGES + replicating, null, null), 400, "OSDIMAGE0007");
        assertEquals(Arrays.asList(1, 1, 1), column("SELECT STATUS FROM ImageDetails WHERE IMAGE_ID IN (?, ?, ?)", used, free, replicating));
        assertError(call("DELETE", IMAGES, "application/imageIDs.v1+json", "{\"ids\":[1]}"), 400, "GENERIC0003");
        assertError(call("DELETE", IMAGES + "9999", null, null), 404, "OSDIMAGE0001");
    }

    // R-24 (image replications): an image is replicated to two remote offices, one replication is
    // stopped and started again on demand, the other deleted
    @Test
    public void imagesAreReplicatedToRemoteOfficesAndTheReplicationsControlled() throws Exception {
        long replicated = image("Replicated", 1, localRepo);
        JSONArray offices = new JSONArray().put(new JSONObject().put("remoteOfficeID", branch).put("repositoryID", branchRepo))
                .put(new JSONObject().put("remoteOfficeID", addRemoteOfficeOf(branch3Repo)).put("repositoryID", branch3Repo));
        String body = new JSONObject().put("remoteOfficeDetails", offices).put("isOnDemandReplication", false).toString();
        assertTrue(json(call("PUT", IMAGES + replicated + "/replicate", REPLICATION_JSON, body), 200).getBoolean("isImageReplicationInitiated"));
        JSONArray replications = array(get(IMAGES + replicated + "/replications"));
        assertEquals(Arrays.asList("Branch", "Branch3"), names(replications, "remoteOfficeName"));
        assertEquals(Arrays.asList(-1, -1), names(replications, "replicationStatus"));
        long toBranch = replications.getJSONObject(0).getLong("replicationID");
        long toBranch3 = replications.getJSONObject(1).getLong("replicationID");

        assertTrue(json(call("PUT", IMAGES + "replications/" + toBranch + "/stop", null, null), 200).getBoolean("isImageReplicationStopped"));
        assertEquals(Arrays.asList(3), names(array(get(IMAGES + replicated + "/replications?replicationStatus=3")), "replicationStatus"));
        assertTrue(json(call("PUT", IMAGES + "replications/" + toBranch + "/replicate", null, null), 200).getBoolean("isImageReplicationInitiated"));
        assertEquals(Arrays.asList(-1), column("SELECT REPLICATION_STATUS FROM ImageReplicationDetails WHERE IMAGE_REPLICATION_ID = ? AND IS_ON_DEMAND", toBranch));
        assertTrue(json(call("DELETE", IMAGES + "replications/" + toBranch3, null, null), 200).getBoolean("isImageReplicationDeleted"));
        assertEquals(Arrays.asList("Branch"), names(array(get(IMAGES + replicated + "/replications")), "remoteOfficeName"));
    }

    // the replication rules: its state for pause and resume, the request's offices and
    // repositories, and unknown replications
    @Test
    public void invalidReplicationRequestsAreRefused() throws Exception {
        long source = image("ReplicationRules", 1, localRepo);
        JSONArray offices = new JSONArray().put(new JSONObject().put("remoteOfficeID", branch).put("repositoryID", branchRepo));
        assertError(call("PUT", IMAGES + source + "/replicate", REPLICATION_JSON, "{\"isOnDemandReplication\":false}"), 400, "GENERIC0003");
        String onDemand = new JSONObject().put("remoteOfficeDetails", offices).put("isOnDemandReplication", true).toString();
        assertError(call("PUT", IMAGES + source + "/replicate", REPLICATION_JSON, onDemand), 400, "GENERIC0003");
        JSONArray wrongRepository = new JSONArray().put(new JSONObject().put("remoteOfficeID", branch).put("repositoryID", localRepo));
        String wrong = new JSONObject().put("remoteOfficeDetails", wrongRepository).put("isOnDemandReplication", false).toString();
        assertError(call("PUT", IMAGES + source + "/replicate", REPLICATION_JSON, wrong), 404, "OSDREPO0002");
        String fromBranch = new JSONObject().put("remoteOfficeDetails", offices).put("isOnDemandReplication", false).toString();
        assertError(call("PUT", IMAGES + image("AtBranch", 1, branchRepo2) + "/replicate", REPLICATION_JSON, fromBranch), 400, "OSDIMAGE0008");
        String ok = new JSONObject().put("remoteOfficeDetails", offices).put("isOnDemandReplication", false).toString();
        json(call("PUT", IMAGES + source + "/replicate", REPLICATION_JSON, ok), 200);
        long replication = array(get(IMAGES + source + "/replications")).getJSONObject(0).getLong("replicationID");
        assertError(call("PUT", IMAGES + "replications/" + replication + "/pause", null, null), 400, "OSDIMAGE0012");
        assertError(call("PUT", IMAGES + "replications/" + replication + "/resume", null, null), 400, "OSDIMAGE0013");
        assertError(call("PUT", IMAGES + "replications/9999/stop", null, null), 404, "OSDIMAGE0011");
        assertError(call("DELETE", IMAGES + "replications/9999", null, null), 404, "OSDIMAGE0011");
    }

    // R-25 (imaging logs)
    @Test
    public void imagingLogsAreCountedAndRead() throws Exception {
        long logged = image("Logged", 1, localRepo);
        File logs = new File(serverHome, "logs/osDeployer/imagingLogs/" + logged);
        logs.mkdirs();
        Files.writeString(new File(logs, "imaging0.log").toPath(), "first part");
        Files.writeString(new File(logs, "imaging1.log").toPath(), "second part");
        JSONObject info = json(get(IMAGES + logged + "/logs"), 200);
        assertTrue(info.getBoolean("isImageLogAvailable"));
        assertEquals(2, info.getInt("imagingLogFiles"));
        assertEquals("first part", json(get(IMAGES + logged + "/imagingLogs"), 200).getString("imagingLogContent"));
        assertEquals("second part", json(get(IMAGES + logged + "/imagingLogs?logFile=2"), 200).getString("imagingLogContent"));
        assertError(get(IMAGES + logged + "/imagingLogs?logFile=3"), 404, "OSDIMAGE0016");
        assertFalse(json(get(IMAGES + image("Unlogged", 1, localRepo) + "/logs"), 200).getBoolean("isImageLogAvailable"));
    }

    // R-26 (move an image): within the local office the file must already be on the target share
    // with the image's size
    @Test
    public void anImageMovesOnlyToAShareOfItsOfficeThatHoldsItsFile() throws Exception {
        long moved = image("Movable", 1, localRepo);
        String move = IMAGES + moved + "/move/" + localRepo2;
        File target = new File(shareFolder("fileserver", "images2"), "Movable.osdi");
        assertFalse(json(call("PUT", move, null, null), 200).getBoolean("isImageMoved"));
        Files.writeString(target.toPath(), "other size");
        assertError(call("PUT", move, null, null), 400, "OSDIMAGE0019");
        Files.writeString(target.toPath(), "12345");
        assertTrue(json(call("PUT", move, null, null), 200).getBoolean("isImageMoved"));
        assertEquals(Arrays.asList(localRepo2), column("SELECT IMAGE_LOCATION_ID FROM ImageDetails WHERE IMAGE_ID = ?", moved));
        assertTrue(json(get(move), 200).getBoolean("isImageMoved"));
        assertError(call("PUT", move, null, null), 400, "OSDREPO0012");
        assertError(call("PUT", IMAGES + moved + "/move/" + branchRepo, null, null), 400, "OSDIMAGE0018");
        assertError(call("PUT", IMAGES + moved + "/move/9999", null, null), 404, "OSDREPO0002");
    }

    // in a remote office the move is asked of the office's distribution server; its answer,
    // when the file is not there, is shown with the move status
    @Test
    public void aRemoteOfficeMoveIsRequestedAndItsRefusalShown() throws Exception {
        long remote = image("RemoteImage", 1, branchRepo);
        String move = IMAGES + remote + "/move/" + branchRepo2;
        assertTrue(json(call("PUT", move, null, null), 200).getBoolean("isImageMoveRequestSent"));
        File requests = new File(serverHome, "client-data/1/osDeployer/remoteOffice/" + branch + "/FileOperationRequest.json");
        assertTrue(Files.readString(requests.toPath()).contains("\"IMAGE_ID\":" + remote));
        assertFalse(json(get(move), 200).has("imageRemarks"));

        JSONObject answer = new JSONObject().put("OSDDSImageOperationStatus", new JSONObject().put("IMAGE_ID", remote).put("SHARE_REPOSITORY_ID", branchRepo2)
                .put("REQUEST_TYPE", 1).put("STATUS", 1).put("INTERNAL_ERROR_CODE", 0).put("OSD_ERROR_MESSAGE", "The file is not in the share").put("BRANCH_OFFICE_ID", branch));
        WebSocket agent = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(baseURL.replace("http", "ws") + "/osdagent?clientId=" + (9000 + branch) + "&clientType=2"), new WebSocket.Listener() { }).join();
        agent.sendText(answer.toString(), true).join();
        JSONObject status = null;
        for (int i = 0; i < 50 && (status == null || !status.has("imageRemarks")); i++) {
            Thread.sleep(100);
            status = json(get(move), 200);
        }
        agent.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        assertFalse(status.getBoolean("isImageMoved"));
        assertEquals("The file is not in the share", status.getString("imageRemarks"));
    }

    /** The remote office of a repository. */
    private static long addRemoteOfficeOf(long repository) throws Exception {
        return ((Number) column("SELECT BRANCH_OFFICE_ID FROM ShareRepoToBranchOfficeRel WHERE SHARE_REPOSITORY_ID = ?", repository).get(0)).longValue();
    }
}
