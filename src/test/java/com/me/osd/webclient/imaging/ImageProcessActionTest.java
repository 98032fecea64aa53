/*
 * Drives the image process actions at /imageProcess.do (pause, resume, stop, retry, and single and
 * multiple deletion). It checks both the request the server sends to the agent and the
 * IMAGE_STATUS left in the database. One Agent, opened in connectAgent and closed in closeAgent,
 * serves every test: images are started through it, and requests sent to it are read with next.
 * requestSent pairs a control action with reading the agent's next request and returns that
 * request's REQUEST_TYPE.
 */
package com.me.osd.webclient.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImageProcessActionTest extends WebActionTestBase {
    private static long resourceID;
    private static long repositoryID;
    /**
     * Shared by all tests; every action here that sends the agent a request is followed by a next
     * call that reads that request.
     */
    private static Agent agent;

    @BeforeClass
    public static void connectAgent() throws Exception {
        long credentialID = addWorkgroupCredential("WORKGROUP", "wg");
        resourceID = addImagingComputer("WKS-1", "WORKGROUP", credentialID);
        addComputerModel(resourceID, "Dell", "OptiPlex 7090");
        repositoryID = addImageRepository("Images", "\\\\server1\\images", credentialID);
        agent = new Agent(resourceID);
    }

    @AfterClass
    public static void closeAgent() {
        agent.close();
    }

    private static String status(long imageID) throws Exception {
        // get(0) expects the image row to exist, and the status comes back as text.
        return rows("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID = ?", imageID).get(0);
    }

    private static int requestSent(String action, long imageID) throws Exception {
        // The response body is ignored; only the request that reaches the agent is checked.
        body("/imageProcess.do", "actionToCall", action, "imageID", String.valueOf(imageID));
        return agent.next().getJSONObject("OSDRequest").getInt("REQUEST_TYPE");
    }

    // S-6
    @Test
    public void runningImageIsControlledAndImagesAreDeletedTogether() throws Exception {
        long first = startImage(agent, resourceID, "First", repositoryID);
        long second = startImage(agent, resourceID, "Second", repositoryID);
        // Expected pairs of request type and resulting status: pause 3 then 6, resume 4 then 8,
        // stop 2 then 7.
        assertEquals(3, requestSent("pauseImage", first));
        assertEquals("6", status(first));
        assertEquals(4, requestSent("resumeImage", first));
        assertEquals("8", status(first));
        assertEquals(2, requestSent("stopImage", first));
        assertEquals("7", status(first));
        // Retry answers with a message key, sends request type 17 carrying the same image ID, and
        // sets status 9.
        assertEquals("imageRetrySuccess", body("/imageProcess.do", "actionToCall", "retryImage", "imageID", String.valueOf(first)));
        JSONObject retry = agent.next().getJSONObject("OSDRequest");
        assertEquals(17, retry.getInt("REQUEST_TYPE"));
        assertEquals(first, retry.getJSONObject("ImageCreation").getLong("IMAGE_ID"));
        assertEquals("9", status(first));

        // Image files are placed on the share so the test can see that deletion removes them too.
        File firstFile = write(new File(share("\\\\server1\\images"), "First.osdi"), "image");
        File secondFile = write(new File(share("\\\\server1\\images"), "Second.osdi"), "image");
        // Each image has two partitions, four in all, so the empty result after deletion shows
        // that partition rows go too.
        assertEquals(4, rows("SELECT PARTITION_ID FROM ImagePartitions WHERE IMAGE_ID IN (?, ?)", first, second).size());
        assertEquals("multipleImageDeletionSuccess", body("/imageProcess.do", "actionToCall", "deleteMultipleImages", "imageID", first + "," + second));
        assertEquals(Arrays.asList(), rows("SELECT IMAGE_ID FROM ImageDetails WHERE IMAGE_ID IN (?, ?)", first, second));
        assertEquals(Arrays.asList(), rows("SELECT PARTITION_ID FROM ImagePartitions WHERE IMAGE_ID IN (?, ?)", first, second));
        assertFalse(firstFile.exists() || secondFile.exists());
        // Event 10005 names the deleted images joined by commas.
        assertTrue(rows("SELECT REMARKS_ARGS FROM EventLog WHERE EVENT_CODE = 10005").contains("First,Second"));
    }

    // S-6: an image of an active template is kept, the delete alert, a missing image id
    @Test
    public void imageOfATemplateIsNotDeleted() throws Exception {
        long used = startImage(agent, resourceID, "Used", repositoryID);
        long free = startImage(agent, resourceID, "Free", repositoryID);
        // A template with STATUS 1 refers to the used image, which blocks its deletion.
        sql("INSERT INTO DeploymentTemplate (TEMPLATE_NAME, IMAGE_ID, STATUS) VALUES ('T', ?, 1)", used);
        assertEquals("true", body("/imageProcess.do", "actionToCall", "isDeleteAlertEnabled"));
        // Both images stay even though free is unused, so the multiple delete removes nothing when
        // any image is blocked. Passing checkBoxSelected true turns the delete alert off, as the
        // next check shows.
        assertEquals("multipleImageDeletionFailed", body("/imageProcess.do", "actionToCall", "deleteMultipleImages", "imageID", used + "," + free, "checkBoxSelected", "true"));
        assertEquals(2, rows("SELECT IMAGE_ID FROM ImageDetails WHERE IMAGE_ID IN (?, ?)", used, free).size());
        assertEquals("false", body("/imageProcess.do", "actionToCall", "isDeleteAlertEnabled"));
        // Single deletes are judged one by one: used is refused and free is removed.
        assertEquals("imageDeletionFailed", body("/imageProcess.do", "actionToCall", "deleteImage", "imageID", String.valueOf(used)));
        assertEquals("imageDeletionSuccess", body("/imageProcess.do", "actionToCall", "deleteImage", "imageID", String.valueOf(free)));
        assertEquals(Arrays.asList(String.valueOf(used)), rows("SELECT IMAGE_ID FROM ImageDetails WHERE IMAGE_ID IN (?, ?)", used, free));
        // Without an imageID the action answers with an error page.
        assertTrue(body("/imageProcess.do", "actionToCall", "pauseImage").contains("<title>"));
    }
}
