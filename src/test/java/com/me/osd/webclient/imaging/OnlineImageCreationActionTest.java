/*
 * Tests the online imaging wizard at /onlineImageCreation.do. Starting imaging sends an
 * ImageCreation request to the agent and records the image, its attributes, partitions, progress
 * rows and shrink details. Imaging is refused when no agent is connected, when the name is taken,
 * or when there is too little free space. The wizard pages and the salt-guarded share check are
 * covered last. A server request to the agent is answered only when the test replies through an
 * Agent, so the free space check runs on another thread while the test reads and answers it.
 */
package com.me.osd.webclient.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineImageCreationActionTest extends WebActionTestBase {
    private static long credentialID;
    private static long resourceID;
    private static long repositoryID;

    @BeforeClass
    public static void prepare() throws Exception {
        credentialID = addWorkgroupCredential("WORKGROUP", "wg");
        resourceID = addImagingComputer("WKS-1", "WORKGROUP", credentialID);
        repositoryID = addImageRepository("Images", "\\\\server1\\images", credentialID);
    }

    // S-8
    @Test
    public void imagingStartsOnTheAgentWithThePartitionsChosen() throws Exception {
        // The agent connects before the request; the second test sends its request with no agent
        // to see it fail.
        Agent agent = new Agent(resourceID);
        // Shrink details for C: only: shrink available, with SIZE_AFTER_SHRINK 700.
        String shrink = new JSONObject().put("C:", new JSONObject().put("IS_SHRINK_AVAILABLE", 1).put("SHRINK_STATE", 2)
                .put("MAX_SHRINK_SIZE", 300).put("SIZE_AFTER_SHRINK", 700)).toString();
        long imageID = json("/onlineImageCreation.do", imaging(resourceID, "Win10Base", repositoryID, "shrinkPartitionsJSON", shrink)).getLong("IMAGE_ID");
        // The request is read before the agent closes, since it is what the asserts below inspect.
        JSONObject creation = agent.next().getJSONObject("OSDRequest").getJSONObject("ImageCreation");
        agent.close();
        assertEquals(imageID, creation.getLong("IMAGE_ID"));
        // DISK_INFO holds, under key "0" of its first entry, the two chosen partitions, and the
        // first one carries the shrink flag.
        JSONArray partitions = creation.getJSONArray("DISK_INFO").getJSONObject(0).getJSONArray("0");
        assertEquals(2, partitions.length());
        assertEquals(1, partitions.getJSONObject(0).getInt("IS_SHRINK_AVAILABLE"));
        assertEquals("Win10Base.osdi", creation.getJSONObject("STORAGE_DETAILS").getString("FILE_NAME"));
        assertEquals("\\\\server1\\images", creation.getJSONObject("STORAGE_DETAILS").getString("SAVE_LOCATION"));

        // The new image starts at status -1 in the chosen repository, with compression 1 and
        // memory usage level 2 stored as attributes.
        assertEquals(Arrays.asList("Win10Base|-1|" + repositoryID + "|1|2"), rows("SELECT d.IMAGE_NAME, d.IMAGE_STATUS, d.IMAGE_LOCATION_ID, a.COMPRESSION_TYPE, a.MEMORY_USAGE_LEVEL"
                + " FROM ImageDetails d JOIN OSImagingAttributes a ON a.IMAGE_ID = d.IMAGE_ID WHERE d.IMAGE_ID = ?", imageID));
        assertEquals(Arrays.asList("C:|500", "D:|700"), rows("SELECT p.PARTITION_LETTER, i.IMAGE_SIZE FROM ImagePartitions p"
                + " JOIN ImageInProgress i ON i.PARTITION_ID = p.PARTITION_ID WHERE p.IMAGE_ID = ? ORDER BY p.PARTITION_ID", imageID));
        // The PARTITION_ID -1 row holds the overall size, 1200, which is 500 + 700 from the two
        // partitions.
        assertEquals(Arrays.asList("1200"), rows("SELECT IMAGE_SIZE FROM ImageInProgress WHERE IMAGE_ID = ? AND PARTITION_ID = -1", imageID));
        // Only C: gets a shrink row, with status 1 and the size after shrink that was sent.
        assertEquals(Arrays.asList("1|700"), rows("SELECT s.SHRINK_STATUS, s.SIZE_AFTER_SHRINK FROM ShrinkPartitionDetails s JOIN ImagePartitions p ON p.PARTITION_ID = s.PARTITION_ID WHERE p.IMAGE_ID = ?", imageID));
        assertTrue(rows("SELECT REMARKS_ARGS FROM EventLog WHERE EVENT_CODE = 10000").contains("Win10Base"));
    }

    // S-8: no agent connected, the name already taken, the agent's free space answer
    @Test
    public void imagingIsRefusedWithoutAgentOrSpace() throws Exception {
        // With no agent connected the answer is IMAGE_ID -1, yet the failed image is still
        // recorded with status 0 and its error code.
        JSONObject failed = json("/onlineImageCreation.do", imaging(resourceID, "NoAgent", repositoryID));
        assertEquals(-1, failed.getLong("IMAGE_ID"));
        assertEquals(Arrays.asList("0|61001"), rows("SELECT d.IMAGE_STATUS, e.SYSTEM_ERROR_CODE FROM ImageDetails d JOIN ImageErrorCode e ON e.IMAGE_ID = d.IMAGE_ID WHERE d.IMAGE_NAME = 'NoAgent'"));

        // partitionsSelected gives one partition as fields joined by "@@@".
        String[] check = {"actionToCall", "preValidateImageDetails", "resID", String.valueOf(resourceID), "compressionLevel", "1", "shareRepositoryID", String.valueOf(repositoryID),
                "partitionsSelected", "System@@@C:@@@NTFS@@@9000000000@@@5000000000@@@1@@@0@@@9000000000@@@0"};
        String[] named = with(check, "imageName", "NoAgent");
        // The NoAgent row recorded above already holds this name, so the check stops there.
        assertEquals("An image with this name already exists.", body("/onlineImageCreation.do", named));

        Agent agent = new Agent(resourceID);
        // with appended the name pair at the end of the array, so index check.length + 1 holds its
        // value.
        named[check.length + 1] = "Fresh";
        // Runs on another thread because the answer waits for the agent's ShareValidateResponse,
        // which this thread supplies next.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return body("/onlineImageCreation.do", named);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The request sent to the agent must name the chosen repository.
        assertEquals(repositoryID, agent.next().toString().contains("\"SHARE_REPOSITORY_ID\":" + repositoryID) ? repositoryID : -1);
        // The reply reports 3000000000 free bytes, which the test expects to be too little for the
        // chosen partition.
        agent.send(new JSONObject().put("ShareValidateResponse", new JSONObject().put("SHARE_REPOSITORY_ID", repositoryID).put("REPOSITORY_FREE_SIZE", 3000000000L)
                .put("STATUS", 1).put("INTERNAL_ERROR_CODE", 0).put("SYSTEM_ERROR_CODE", 0).put("OSD_STATUS_MSG", "ok")));
        assertEquals("The image repository does not have enough free space.", answer.get());
        agent.close();
    }

    // S-8: the wizard's pages and the share check guarded by the page's salt
    @Test
    public void wizardPagesAndShareCheck() throws Exception {
        addComputerModel(resourceID, "Dell", "OptiPlex 7090");
        // COMPUTER_NAME is empty here, yet the page shows WKS-1, taken from resName.
        String compDetails = new JSONObject().put("COMPUTER_NAME", "").put("OS_NAME", "").put("DISK_PROPERTIES", new JSONArray().put("disk0")).toString();
        String page = body("/onlineImageCreation.do", "actionToCall", "getAdditionalAttributes", "resID", String.valueOf(resourceID), "resName", "WKS-1",
                "imageName", "Next", "compDetails", compDetails);
        assertTrue(page, page.contains("<li>COMPUTER_NAME: WKS-1</li>") && page.contains("<li>MODEL_NAME: OptiPlex 7090</li>")
                && page.contains("<li>SHARE_REPOSITORY_NAME: Images</li>") && page.contains("<li>ro: Local Office</li>"));

        sql("INSERT INTO DiskDriveType (DISK_DRIVE_TYPE, DISK_DRIVE_NAME) VALUES (9, 'NVMe')");
        // The drive type number is turned into the name stored for it.
        assertEquals("NVMe", body("/onlineImageCreation.do", "actionToCall", "diskDriveDetails", "DISK_DRIVE_TYPE", "9"));

        String library = body("/osdHome.do", "actionToCall", "showOSDeployerTab");
        int start = library.indexOf("<li>shareCsrfPreventionSalt: ") + "<li>shareCsrfPreventionSalt: ".length();
        // The salt runs from after its prefix up to the next "</li>".
        String salt = library.substring(start, library.indexOf("</li>", start));
        String[] validate = {"actionToCall", "validateShare", "shareCsrfPreventionSalt", salt, "sharePath", "\\\\server1\\images", "ipAddress", "", "computerName", "server1",
                "fqdn", "", "credentialID", String.valueOf(credentialID), "checkWriteAccess", "true"};
        JSONObject valid = json("/onlineImageCreation.do", validate);
        assertEquals("true", valid.getString("MSG"));
        // lastAccess is 1 after a successful check with write access.
        assertEquals(1, valid.getInt("lastAccess"));
        // Index 9 is the computerName value; server9 cannot be reached.
        validate[9] = "server9";
        // The properties file is written before the request so that the network error answer
        // carries the kb.53 link.
        write(new java.io.File(serverHome, "conf/osd-product.properties"), "kb.53=http://localhost/kb/53\n");
        JSONObject unreachable = json("/onlineImageCreation.do", validate);
        assertTrue(unreachable.getBoolean("isNetworkError"));
        assertTrue(unreachable.getString("readKbLink"), unreachable.getString("readKbLink").contains("http://localhost/kb/53"));
        // Index 3 is the salt value; a wrong salt is refused with status 403.
        validate[3] = "forged";
        assertEquals(403, post("/onlineImageCreation.do", validate).statusCode());
    }
}
