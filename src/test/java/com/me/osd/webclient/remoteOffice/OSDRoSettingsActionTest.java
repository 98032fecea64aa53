/*
 * Exercises the remote-office settings action at /osdRoSettings.do against a database and file
 * shares seeded once for the class. prepare builds one branch office with a distribution server, a
 * Nightly replication policy at rate 1024, and an office image repository created through the REST
 * repositories call. It keeps their ids in static fields that the helpers and tests read. The
 * image helper adds an image row to the local repository and can write its .osdi file to the
 * share. replicate posts a one-office REPLICATE_DETAILS payload listing image ids. The tests check
 * replication rows, the schedule file, the control actions with their event log, and the lookup
 * actions.
 */
package com.me.osd.webclient.remoteOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class OSDRoSettingsActionTest extends WebActionTestBase {
    /**
     * Id of the local image repository; image() puts each new image row in it.
     */
    private static long localRepositoryID;
    /**
     * Id of the single branch office; replicate and every lookup send it as BRANCH_OFFICE_ID or
     * RO.
     */
    private static long office;
    /**
     * Id returned by the REST repository call; each replication row is expected to carry it as
     * SHARE_REPOSITORY_ID.
     */
    private static long roRepository;

    @BeforeClass
    public static void prepare() throws Exception {
        // The same credential id is given to both the local and the office repository.
        long credentialID = addWorkgroupCredential("WORKGROUP", "wg");
        // image() writes its files under this same share path, so the path here and there must
        // stay equal.
        localRepositoryID = addImageRepository("Images", "\\\\server1\\images", credentialID);
        // a remote office of the framework with its distribution server, replication policy and image repository
        office = sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME) VALUES ('Branch A')");
        // DS_STATUS 1 is what the roDetails page and the DsStatus lookup later report.
        sql("INSERT INTO OSDDSDetails (BRANCH_OFFICE_ID, DS_STATUS, PXE_SERVER_STATUS) VALUES (?, 1, 0)", office);
        // The transfer rate 1024 set here reappears in each replication row, as the first test
        // asserts.
        long policy = sql("INSERT INTO ReplicationPolicyDetails (POLICY_NAME, DATA_TRANSFER_RATE, REP_DAYS_OF_WEEK, REP_WINDOW_START_TIME, REP_WINDOW_END_TIME)"
                + " VALUES ('Nightly', 1024, '1,2,3,4,5,6,7', '22:00', '06:00')");
        // Linking the policy to the office is what the roDetails page and the roSettings lookup
        // read back as POLICY_NAME Nightly.
        sql("INSERT INTO OSDPolicyToBranchOfficeRel (BRANCH_OFFICE_ID, POLICY_ID) VALUES (?, ?)", office, policy);
        // the office's image repository, added through the program's REST call as an administrator adds it
        String repository = new JSONObject().put("repositoryName", "Branch images").put("repositoryPath", "\\\\branch\\images").put("credentialID", credentialID)
                .put("remoteOfficeID", office).toString();
        // The repository id is taken from the REST response body, so the assertions compare
        // against what the handler returned.
        roRepository = new JSONObject(call("POST", "/api/osdeployer/repositories/image", "application/repositoryDetails.v1+json", repository).body()).getLong("repositoryID");
    }

    /** A completed image of the local repository, its file on the share when present. */
    private static long image(String name, boolean present) throws Exception {
        if (present) {
            write(new File(share("\\\\server1\\images"), name + ".osdi"), "image");
        }
        // The status columns are set as for a finished, available image; only whether the file was
        // written changes how replication treats it, as unavailableImagesAndLookups shows.
        return sql("INSERT INTO ImageDetails (IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, IS_IMAGE_AVAILABLE, IMAGE_LOCATION_ID, STATUS) VALUES (?, 1, 1, TRUE, ?, 1)", name, localRepositoryID);
    }

    /**
     * Builds [{BRANCH_OFFICE_ID: office, ImageReplicationDetails: [{IMAGE_ID: id}, ...]}] and
     * returns the raw reply text, which is 1 on success or a message naming a refused image.
     */
    private static String replicate(long... images) throws Exception {
        JSONArray list = new JSONArray();
        for (long image : images) {
            list.put(new JSONObject().put("IMAGE_ID", image));
        }
        return body("/osdRoSettings.do", "action", "replicateImage",
                "REPLICATE_DETAILS", new JSONArray().put(new JSONObject().put("BRANCH_OFFICE_ID", office).put("ImageReplicationDetails", list)).toString());
    }

    // S-9
    @Test
    public void imagesAreReplicatedToTheRemoteOffice() throws Exception {
        long gold = image("Gold", true);
        long silver = image("Silver", true);
        // Both files exist, so the whole request succeeds and the body is just 1.
        assertEquals("1", replicate(gold, silver));
        // Each row is expected as image|-1|1024|office repository id, ordered by image id. Here -1
        // is the status every new row gets, and 1024 is the Nightly policy's rate.
        assertEquals(Arrays.asList(gold + "|-1|1024|" + roRepository, silver + "|-1|1024|" + roRepository), rows("SELECT IMAGE_ID, REPLICATION_STATUS, DATA_TRANSFER_RATE, SHARE_REPOSITORY_ID"
                + " FROM ImageReplicationDetails WHERE IMAGE_ID IN (?, ?) ORDER BY IMAGE_ID", gold, silver));
        // The schedule file lies under client-data/1/osDeployer/remoteOffice/<office id>/ in the
        // server home; only the two file names in it are checked.
        String scheduled = new String(Files.readAllBytes(new File(serverHome, "client-data/1/osDeployer/remoteOffice/" + office + "/ScheduledImageReplicationInfo.json").toPath()));
        assertTrue(scheduled, scheduled.contains("\"FILE_NAME\":\"Gold.osdi\"") && scheduled.contains("\"FILE_NAME\":\"Silver.osdi\""));

        // The roDetails page renders attributes as list items, so the checks look for the office
        // name, policy and distribution server status set in prepare.
        String page = body("/osdRoSettings.do", "action", "roDetails", "RO", String.valueOf(office));
        assertTrue(page, page.contains("<li>RO_NAME: Branch A</li>") && page.contains("<li>POLICY_NAME: Nightly</li>") && page.contains("<li>DS_STATUS: 1</li>"));
        // The same page also embeds the replicated images as JSON.
        assertTrue(page, page.contains("\"IMAGE_NAME\":\"Gold\"") && page.contains("\"IMAGE_NAME\":\"Silver\""));
    }

    // S-9: pause, resume, stop and delete of a replication, each logged; a replication in use is kept
    @Test
    public void replicationsAreControlled() throws Exception {
        long bronze = image("Bronze", true);
        replicate(bronze);
        // The replication id is read back from the table because the replicate reply does not
        // return it.
        String replication = rows("SELECT IMAGE_REPLICATION_ID FROM ImageReplicationDetails WHERE IMAGE_ID = ?", bronze).get(0);
        // The action type sits at index 7, so the same array is reused for each step by
        // overwriting that slot.
        String[] control = {"action", "replicateActions", "REPLICATION", replication, "RO", String.valueOf(office), "type", "pause"};
        // A successful control call answers with MESSAGE equal to its type.
        assertEquals("pause", json("/osdRoSettings.do", control).getString("MESSAGE"));
        control[7] = "resume";
        assertEquals("resume", json("/osdRoSettings.do", control).getString("MESSAGE"));
        // A deployment at this office that uses a template of the image, with DEPLOYMENT_STATUS 2,
        // puts the replication in use.
        long mac = sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES ('00:11:22:33:44:66')");
        long template = sql("INSERT INTO DeploymentTemplate (TEMPLATE_NAME, IMAGE_ID, STATUS) VALUES ('T', ?, 1)", bronze);
        long deployment = sql("INSERT INTO DeploymentDetails (MAC_ADDRESS_ID, TEMPLATE_ID, DEPLOYMENT_STATUS) VALUES (?, ?, 2)", mac, template);
        sql("INSERT INTO DeploymentToBranchOfficeRel (DEPLOYMENT_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", deployment, office);
        control[7] = "delete";
        // While that deployment stays at status 2, the delete is refused with ERROR.
        assertTrue(json("/osdRoSettings.do", control).has("ERROR"));
        // Setting the status to 1 releases the replication, so the same delete then succeeds.
        sql("UPDATE DeploymentDetails SET DEPLOYMENT_STATUS = 1 WHERE DEPLOYMENT_ID = ?", deployment);
        assertTrue(json("/osdRoSettings.do", control).has("MESSAGE"));
        // A deleted replication keeps its row, now with status -2.
        assertEquals(Arrays.asList("-2"), rows("SELECT REPLICATION_STATUS FROM ImageReplicationDetails WHERE IMAGE_REPLICATION_ID = ?", replication));
        // The four control calls leave exactly three events, each remark built as image name @@@
        // office name.
        assertEquals(Arrays.asList("10045|Bronze@@@Branch A", "10046|Bronze@@@Branch A", "10047|Bronze@@@Branch A"),
                rows("SELECT EVENT_CODE, REMARKS_ARGS FROM EventLog WHERE REMARKS_ARGS LIKE 'Bronze%' ORDER BY EVENT_ID"));
    }

    // S-9: images whose file is missing or whose share is hidden are not replicated; the lookups of the replication page
    @Test
    public void unavailableImagesAndLookups() throws Exception {
        long missing = image("Missing", false);
        // Without the .osdi file, the reply is the image name with a reason instead of 1, and no
        // row is written.
        assertEquals("Missing - The image files are not available.", replicate(missing));
        assertEquals(Arrays.asList(), rows("SELECT * FROM ImageReplicationDetails WHERE IMAGE_ID = ?", missing));
        // syncImage reports IMAGE_STATUS 0 for the same missing image.
        assertEquals(0, json("/osdRoSettings.do", "action", "syncImage", "IMAGE_ID", String.valueOf(missing)).getInt("IMAGE_STATUS"));

        long plain = image("Plain", true);
        // For an image whose file exists, syncImage returns the candidate offices in OSD_RO as a
        // JSON string, with RO_STATUS false.
        JSONObject sync = json("/osdRoSettings.do", "action", "syncImage", "IMAGE_ID", String.valueOf(plain));
        assertFalse(sync.getBoolean("RO_STATUS"));
        assertEquals("Branch A", new JSONArray(sync.getString("OSD_RO")).getJSONObject(0).getString("BRANCH_OFFICE_NAME"));
        // The partial name Pla finds Plain among the images for this office.
        assertEquals("Plain", new JSONArray(body("/osdRoSettings.do", "action", "searchImages", "RO", String.valueOf(office), "IMAGE_NAME", "Pla")).getJSONObject(0).getString("IMAGE_NAME"));
        // searchRO expects exactly one office to match Bra.
        assertEquals(1, new JSONArray(body("/osdRoSettings.do", "action", "searchRO", "OSD_RO", "Bra")).length());
        JSONObject ds = json("/osdRoSettings.do", "action", "DsStatus", "RO", String.valueOf(office));
        // DsStatus returns the distribution server status under the key OSDDSDetails.
        assertEquals(1, ds.getInt("OSDDSDetails"));
        assertEquals("Nightly", json("/osdRoSettings.do", "action", "roSettings", "RO", String.valueOf(office)).getString("POLICY_NAME"));
        // the free edition hides the remote offices
        assertTrue(body("/osdRoSettings.do", "action", "list").contains("<li>hideOSDRO: true</li>"));
        // An unknown action still answers with an HTML page that has a title.
        assertTrue(body("/osdRoSettings.do", "action", "unknown").contains("<title>"));
    }
}
