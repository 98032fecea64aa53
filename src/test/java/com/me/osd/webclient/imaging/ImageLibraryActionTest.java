/*
 * Tests the imaging-library web action by sending requests to /imageLibrary.do and checking the
 * JSON answers, rendered pages, database rows and files written to local folders that stand for
 * computer shares. The class setup creates one workgroup credential, kept in a static field that
 * every test and the computer() helper reuse. It also writes placeholder agent installers. Several
 * tests open an Agent for a resource before asking the server to send a request, then read the
 * pushed request with next() and reply with send(). Each test uses its own computer name, so rows
 * from different tests never collide.
 */
package com.me.osd.webclient.imaging;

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

public class ImageLibraryActionTest extends WebActionTestBase {
    /**
     * Set once in prepare() and then only read: computer() sends it as domainCredential, and the
     * first test expects it in ResourceCredentialMapping.
     */
    private static long credentialID;

    @BeforeClass
    public static void prepare() throws Exception {
        credentialID = addWorkgroupCredential("WORKGROUP", "wg");
        // the installer the product ships for the agents
        write(new File(serverHome, "agent/32bit/OSDAgentSetup.msi"), "msi");
        // Placeholder installers are written for both the 32bit and 64bit folders under the server
        // home, with the text "msi" as content.
        write(new File(serverHome, "agent/64bit/OSDAgentSetup.msi"), "msi");
    }

    /**
     * Builds the request pairs for a computer action: the action, the computer name, the WORKGROUP
     * domain, the shared credential ID, blank IP and FQDN fields, and ro=1. These pairs and any
     * extra ones in more are passed to with. For example, computer("validateAgent", "WKS-1",
     * "installType", "1") adds installType=1 to those fixed pairs.
     */
    private static String[] computer(String action, String name, String... more) {
        return with(new String[]{"actionToCall", action, "resName", name, "domainName", "WORKGROUP", "domainCredential", String.valueOf(credentialID),
                "primaryIP", "", "secondaryIP", "", "fqdn", "", "ro", "1"}, more);
    }

    // S-3
    @Test
    public void agentIsInstalledAndReportsTheComputer() throws Exception {
        // Gives WKS-1 a Windows\System32 folder under its C$ share, and validation then succeeds.
        // NOWHERE gets no such folder in the next test, and its validation fails.
        new File(share("\\\\WKS-1\\C$\\Windows"), "System32").mkdirs();
        JSONObject validated = json("/imageLibrary.do", computer("validateAgent", "WKS-1", "installType", "1"));
        assertTrue(validated.toString(), validated.getBoolean("OSD_AGENT_VALIDATE_STATUS"));
        // The resource ID that validation returns is used by every later step of this test, from
        // the database check to createImage.
        long resourceID = validated.getLong("OSD_RESOURCE_ID");
        assertTrue(json("/imageLibrary.do", computer("copyAgent", "WKS-1")).getBoolean("OSD_AGENT_COPY_STATUS"));
        assertTrue(json("/imageLibrary.do", computer("installAgent", "WKS-1")).getBoolean("AGENT_INSTALLATION_STATUS"));
        // Each row comes back as name|installation status|credential ID, so a successful install
        // must leave status 1 and map the resource to the shared credential.
        assertEquals(Arrays.asList("WKS-1|1|" + credentialID), rows("SELECT r.COMPUTER_NAME, r.AGENT_INSTALLATION_STATUS, m.CREDENTIAL_ID FROM OSDResource r"
                + " JOIN ResourceCredentialMapping m ON m.OSD_RESOURCE_ID = r.OSD_RESOURCE_ID WHERE r.OSD_RESOURCE_ID = ?", resourceID));
        // The request log in the WKS-1 share root records each agent call with its name between
        // tabs. The three calls checked are the validate, copy and install steps made above.
        String requests = new String(Files.readAllBytes(new File(share("\\\\WKS-1"), "osdagent-requests.log").toPath()));
        assertTrue(requests, requests.contains("\tvalidateAgent\t") && requests.contains("\tcopyAgentInstallFiles\t") && requests.contains("\tinstallAgent\t"));

        // The agent connects before sendPartitionRequest so that the pushed request can be read
        // with next().
        Agent agent = new Agent(resourceID);
        body("/imageLibrary.do", "actionToCall", "sendPartitionRequest", "resID", String.valueOf(resourceID));
        assertEquals(5, agent.next().getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
        // The agent replies with a PartitionDetails object holding one disk. getComputerDetails
        // then returns that reply as a JSON string, which the test parses again to read disk0.
        agent.send(new JSONObject().put("PartitionDetails", new JSONObject().put("OSD_RESOURCE_ID", resourceID).put("DISK_PROPERTIES", new JSONArray().put("disk0"))));
        JSONObject details = json("/imageLibrary.do", "actionToCall", "getComputerDetails", "resID", String.valueOf(resourceID), "startTime", "0", "ro", "1");
        assertTrue(details.getBoolean("COMPUTER_DETAILS_FROM_AGENT_STATUS"));
        assertEquals("disk0", new JSONObject(details.getString("COMPUTER_DETAILS_FROM_AGENT_JSON")).getJSONArray("DISK_PROPERTIES").get(0));

        String page = body("/imageLibrary.do", "actionToCall", "createImage", "imgType", "1", "resID", String.valueOf(resourceID));
        // The agent is still connected at this point and the page reports
        // webSocketConnectionStatus true. The agent is closed only after the check.
        assertTrue(page, page.contains("<li>computerDetails: " + resourceID + "/WKS-1/WORKGROUP/") && page.contains("<li>webSocketConnectionStatus: true</li>"));
        agent.close();
    }

    // S-3: an unreachable computer (neither validated nor installed), an agent error report while polling, the computer list, the offline page
    @Test
    public void failuresAndPagesBeforeImaging() throws Exception {
        JSONObject unreachable = json("/imageLibrary.do", computer("validateAgent", "NOWHERE", "installType", "1"));
        assertFalse(unreachable.getBoolean("OSD_AGENT_VALIDATE_STATUS"));
        // A failed validation still answers with JSON: a false status and an error code, which
        // this test expects to be 1722.
        assertEquals(1722, unreachable.getInt("OSD_AGENT_VALIDATE_CODE"));
        JSONObject notInstalled = json("/imageLibrary.do", computer("installAgent", "NOWHERE"));
        assertFalse(notInstalled.toString(), notInstalled.getBoolean("AGENT_INSTALLATION_STATUS"));
        // Even a failed install leaves an OSDResource row for NOWHERE, with status -1 and a fixed
        // remark.
        assertEquals(Arrays.asList("-1|The agent could not be installed."), rows("SELECT AGENT_INSTALLATION_STATUS, REMARKS FROM OSDResource WHERE COMPUTER_NAME = 'NOWHERE'"));

        long resourceID = addImagingComputer("WKS-2", "WORKGROUP", credentialID);
        String start = String.valueOf(System.currentTimeMillis() - 7000);
        // The same poll request is sent twice, before and after the report file exists, so the two
        // answers can be compared.
        String[] poll = {"actionToCall", "getValidateAgentJSON", "resID", String.valueOf(resourceID), "validateStartTime", start, "ro", "1", "credentialID", String.valueOf(credentialID)};
        // With no report in the share yet, the answer has no VALIDATE_AGENT_SUCCESS key at all.
        assertFalse(json("/imageLibrary.do", poll).has("VALIDATE_AGENT_SUCCESS"));
        // An ErrorReport written to Report.json in the WKS-2 share is read on the next poll. The
        // poll then marks the error JSON as written, reports failure, and starts its message with
        // the report's message.
        write(new File(share("\\\\WKS-2"), "Report.json"), new JSONObject().put("ErrorReport",
                new JSONObject().put("OSD_ERROR_CODE", 1603).put("OSD_TASK_ID", 3).put("OSD_ERROR_MESSAGE", "Setup failed")).toString());
        JSONObject reported = json("/imageLibrary.do", poll);
        assertTrue(reported.toString(), reported.getBoolean("AGENT_ERROR_JSON_WRITTEN"));
        assertFalse(reported.getBoolean("VALIDATE_AGENT_SUCCESS"));
        assertTrue(reported.getString("VALIDATE_AGENT_MESSAGE").startsWith("Setup failed"));

        // createImage with type 1 and no resID renders the computer list. Type 2 selects the
        // offline-image tree node. An unknown type such as "x" still returns a full page.
        String page = body("/imageLibrary.do", "actionToCall", "createImage", "imgType", "1");
        assertTrue(page, page.contains("<li>resName: WKS-2</li>"));
        page = body("/imageLibrary.do", "actionToCall", "createImage", "imgType", "2");
        assertTrue(page, page.contains("<li>selectedTreeElem: offlineImg</li>"));
        assertTrue(body("/imageLibrary.do", "actionToCall", "createImage", "imgType", "x").contains("<title>"));
    }

    // S-4
    @Test
    public void partitionsAreShrunkThroughTheAgent() throws Exception {
        long resourceID = addImagingComputer("WKS-3", "WORKGROUP", credentialID);
        Agent agent = new Agent(resourceID);
        String shrink = new JSONObject().put("C:", new JSONObject().put("SIZE_AFTER_SHRINK", 400)).toString();
        // isShrinkAvailable takes the resource as res, while initiateShrink takes it as resID.
        // Both push a PartitionShrink request to the agent, with REQ_TYPE 0 and 2.
        body("/imageLibrary.do", "actionToCall", "isShrinkAvailable", "res", String.valueOf(resourceID), "SHRINK", shrink);
        assertEquals(0, agent.next().getJSONObject("PartitionShrink").getInt("REQ_TYPE"));
        body("/imageLibrary.do", "actionToCall", "initiateShrink", "resID", String.valueOf(resourceID), "shrink", shrink);
        JSONObject request = agent.next().getJSONObject("PartitionShrink");
        assertEquals(2, request.getInt("REQ_TYPE"));
        // The shrink map that was sent comes back wrapped as the first element of DISK_INFO, with
        // its 400 size intact.
        assertEquals(400, request.getJSONArray("DISK_INFO").getJSONObject(0).getJSONObject("C:").getInt("SIZE_AFTER_SHRINK"));

        // The agent reports shrink state 2 with REQ_TYPE 3, and the next shrinkStatus call returns
        // that state.
        agent.send(new JSONObject().put("PartitionShrink", new JSONObject().put("OSD_RESOURCE_ID", resourceID).put("REQ_TYPE", 3).put("SHRINK_STATE", 2)));
        assertEquals(2, json("/imageLibrary.do", "actionToCall", "shrinkStatus", "res", String.valueOf(resourceID)).getInt("SHRINK_STATE"));
        // A second shrinkStatus call returns the text "null", so a reported state is answered only
        // once.
        assertEquals("null", body("/imageLibrary.do", "actionToCall", "shrinkStatus", "res", String.valueOf(resourceID)));
        // showShrink only renders the request values, so the page must echo the partition list and
        // the driver flag.
        String page = body("/imageLibrary.do", "actionToCall", "showShrink", "partitions", "C:,D:", "shrink", "C:", "configureDriver", "true");
        assertTrue(page, page.contains("<li>partitions: C:,D:</li>") && page.contains("<li>configureDriver: true</li>"));
        agent.close();
    }

    // S-5
    @Test
    public void imageHelpersAnswerForARunningImage() throws Exception {
        long resourceID = addImagingComputer("WKS-4", "WORKGROUP", credentialID);
        Agent agent = new Agent(resourceID);
        // startImage drives an image creation for the resource through the agent, into a
        // repository added for this test, and returns the image ID.
        long imageID = startImage(agent, resourceID, "Helpers", addImageRepository("Images", "\\\\server1\\images", credentialID));
        agent.close();
        // The image started above does not count as in progress. The test then sets IMAGE_STATUS
        // to 2 directly in the table, and the answer becomes true.
        assertEquals("false", body("/imageLibrary.do", "actionToCall", "isImageCreationInProgress"));
        sql("UPDATE ImageDetails SET IMAGE_STATUS = 2 WHERE IMAGE_ID = ?", imageID);
        assertEquals("true", body("/imageLibrary.do", "actionToCall", "isImageCreationInProgress"));
        assertEquals("WKS-4", json("/imageLibrary.do", "actionToCall", "getResourceJSON", "imageID", String.valueOf(imageID)).getString("resName"));
        // The imaging log for the image contains the image name "Helpers".
        assertTrue(body("/imageLibrary.do", "actionToCall", "getImagingLogFromAgent", "imageId", String.valueOf(imageID)).contains("Helpers"));
        assertTrue(body("/imageLibrary.do", "actionToCall", "viewImageLog", "imageId", String.valueOf(imageID)).contains("<li>imageId: " + imageID + "</li>"));

        long other = addImagingComputer("WKS-5", "WORKGROUP", credentialID);
        // Both resources are added to ImagingAgentInstalled by hand, so the installed-agent list
        // must show WKS-4 and WKS-5.
        sql("INSERT INTO ImagingAgentInstalled (OSD_RESOURCE_ID) VALUES (?)", resourceID);
        sql("INSERT INTO ImagingAgentInstalled (OSD_RESOURCE_ID) VALUES (?)", other);
        String page = body("/imageLibrary.do", "actionToCall", "getImageAgentInstalledList");
        assertTrue(page, page.contains("<li>resName: WKS-4</li>") && page.contains("<li>resName: WKS-5</li>"));
    }
}
