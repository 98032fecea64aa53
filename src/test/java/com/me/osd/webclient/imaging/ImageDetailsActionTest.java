/*
 * Checks the image details actions at /imageDetails.do: the summary page, its refresh JSON,
 * progress while an image runs, the other tabs, and moving an image to another repository. Class
 * setup starts two images through one agent on one repository. Win10Base is the image the tests
 * read, and Win11Base is the image that gets moved, so the move never changes the location the
 * summary test expects. Setup also adds the computer model and the disk drive type name that the
 * summary page looks up.
 */
package com.me.osd.webclient.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImageDetailsActionTest extends WebActionTestBase {
    /**
     * Kept past setup because the move test needs it to add a second repository.
     */
    private static long credentialID;
    private static long imageID;
    private static long movedImageID;

    @BeforeClass
    public static void createImage() throws Exception {
        credentialID = addWorkgroupCredential("WORKGROUP", "wg");
        long resourceID = addImagingComputer("WKS-1", "WORKGROUP", credentialID);
        Agent agent = new Agent(resourceID);
        long repositoryID = addImageRepository("Images", "\\\\server1\\images", credentialID);
        imageID = startImage(agent, resourceID, "Win10Base", repositoryID);
        movedImageID = startImage(agent, resourceID, "Win11Base", repositoryID);
        agent.close();
        // what the agent reports of the computer, and the disk drive type names of the product
        addComputerModel(resourceID, "Dell", "OptiPlex 7090");
        // Type 1 is named SSD, and the summary is expected to show that name rather than the
        // number.
        sql("INSERT INTO DiskDriveType (DISK_DRIVE_TYPE, DISK_DRIVE_NAME) VALUES (1, 'SSD')");
    }

    // S-2
    @Test
    public void imageDetailsPageShowsTheImageAndItsPartitions() throws Exception {
        // Each value appears as a "<li>key: value</li>" line. The location joins the repository
        // path with the image name plus ".osdi", and the overall size is 1200 for the two
        // partitions C: and D:.
        String page = body("/imageDetails.do", "actionToCall", "showImageDetails", "imageID", String.valueOf(imageID), "tab", "summary");
        for (String shown : new String[]{"imageName: Win10Base", "computerName: WKS-1", "MODEL_NAME: OptiPlex 7090", "DISK_DRIVE_TYPE: SSD",
                "imageLocation: \\\\server1\\images\\Win10Base.osdi", "imageStatus: -1", "overallImageSize: 1200", "PARTITION_LETTER: C:", "PARTITION_LETTER: D:"}) {
            assertTrue(shown + " in " + page, page.contains("<li>" + shown + "</li>"));
        }
        // At status -1 the refresh carries the partition list, again as a JSON string holding an
        // ImagePartitions array.
        JSONObject progress = json("/imageDetails.do", "actionToCall", "refreshImageDetails", "imageID", String.valueOf(imageID));
        assertEquals(-1, progress.getInt("imageStatus"));
        assertEquals(2, new JSONObject(progress.getString("imagePartitions")).getJSONArray("ImagePartitions").length());
    }

    // S-2: progress of a running image, an unknown image, other tabs
    @Test
    public void progressAndTabs() throws Exception {
        // An unknown image ID gives a JSON redirect flag instead of image data.
        assertEquals("true", json("/imageDetails.do", "actionToCall", "refreshImageDetails", "imageID", "999").getString("ErrorPageRedirect"));
        sql("UPDATE ImageDetails SET IMAGE_STATUS = 2 WHERE IMAGE_ID = ?", imageID);
        // The PARTITION_ID -1 row holds the overall figures; 600 completed is set as 50 percent of
        // 1200.
        sql("UPDATE ImageInProgress SET COMPLETED_SIZE = 600, COMPLETED_PERCENT = 50 WHERE IMAGE_ID = ? AND PARTITION_ID = -1", imageID);
        JSONObject progress = json("/imageDetails.do", "actionToCall", "refreshImageDetails", "imageID", String.valueOf(imageID));
        // The status is put back to -1 before the asserts run, so a failing assert cannot leave
        // the image running for the other tests.
        sql("UPDATE ImageDetails SET IMAGE_STATUS = -1 WHERE IMAGE_ID = ?", imageID);
        assertEquals(600, progress.getLong("overallCompletedSize"));
        assertEquals(1200, progress.getLong("overallImageSize"));
        // While the image runs, only overall progress is sent (600 of 1200) and the partition list
        // is left out.
        assertFalse(progress.has("imagePartitions"));

        String page = body("/imageDetails.do", "actionToCall", "showImageDetails", "imageID", String.valueOf(imageID), "tab", "Sync");
        // The Sync tab shows the item type as IMAGE and an empty OSD_RO list.
        assertTrue(page, page.contains("<li>TYPE: IMAGE</li>") && page.contains("<li>OSD_RO: []</li>"));
        page = body("/imageDetails.do", "actionToCall", "showImageDetails", "imageID", String.valueOf(imageID), "tab", "other");
        // An unrecognised tab still renders a page, but without the footer.
        assertTrue(page, page.contains("<li>setFooter: false</li>"));
        // With nothing replicated, the replication status is an empty JSON array.
        assertEquals("[]", body("/imageDetails.do", "actionToCall", "replicateStatus", "RO", "2", "STATUS", "1", "imageType", "true"));
    }

    // S-2: the image moves only to a repository that holds its file
    @Test
    public void imageMovesToAnotherRepositoryHoldingItsFile() throws Exception {
        long other = addImageRepository("Images 2", "\\\\server2\\images2", credentialID);
        String page = body("/imageDetails.do", "actionToCall", "modifyImageRepository", "imageID", String.valueOf(movedImageID));
        // The move page offers the file name with ".osdi" and lists the other repository.
        assertTrue(page, page.contains("<li>imageName: Win11Base.osdi</li>") && page.contains("<li>SHARE_REPOSITORY_NAME: Images 2</li>"));

        // Refused, because the new share does not yet hold Win11Base.osdi.
        JSONObject refused = json("/imageDetails.do", "actionToCall", "validateImageRepo", "imageID", String.valueOf(movedImageID), "shareID", String.valueOf(other));
        assertFalse(refused.getBoolean("STATUS"));
        // IMAGE_SIZE is set to 5, and the file written next is five bytes long, so the file in the
        // new share matches the recorded size.
        sql("UPDATE ImageDetails SET IMAGE_SIZE = 5 WHERE IMAGE_ID = ?", movedImageID);
        write(new File(share("\\\\server2\\images2"), "Win11Base.osdi"), "12345");
        JSONObject moved = json("/imageDetails.do", "actionToCall", "validateImageRepo", "imageID", String.valueOf(movedImageID), "shareID", String.valueOf(other));
        assertTrue(moved.toString(), moved.getBoolean("STATUS"));
        // The image now points at the new repository and is marked available.
        assertEquals(Arrays.asList(other + "|true"), rows("SELECT IMAGE_LOCATION_ID, IS_IMAGE_AVAILABLE FROM ImageDetails WHERE IMAGE_ID = ?", movedImageID));
        // Asking again for the repository the image already uses is refused.
        assertFalse(json("/imageDetails.do", "actionToCall", "validateImageRepo", "imageID", String.valueOf(movedImageID), "shareID", String.valueOf(other)).getBoolean("STATUS"));
    }
}
