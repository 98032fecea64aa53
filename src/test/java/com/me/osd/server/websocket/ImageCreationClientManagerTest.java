/*
 * Tests the connection registry and the server-to-agent direction of the channel. A client id is
 * reachable only between its connect and close. The pause API pushes a request to the agent
 * creating an image and is confirmed by the agent's status message. Bad or incomplete messages
 * leave the database unchanged while the channel keeps answering.
 */
package com.me.osd.server.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDAgentUtil;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.junit.Test;

/** W-1, W-3 and the rules of the agent channel (W-2): connections, pushes to agents and the messages that are dropped. */
public class ImageCreationClientManagerTest extends AgentChannelTestBase {

    // W-1: agents connect with their client id, are reachable while connected and no longer once closed
    @Test
    public void agentsAreRegisteredWhileConnected() throws Exception {
        // Not in try-with-resources because it is closed partway through the test.
        TestAgent first = connect(11);
        try (TestAgent second = connect(12)) {
            assertTrue(ImageCreationClientManager.isClientAvailable(11L) && ImageCreationClientManager.isClientAvailable(12L));
            first.close();
            // The close is handled on the socket's thread, so availability drops only after a
            // wait.
            waitFor(() -> !ImageCreationClientManager.isClientAvailable(11L));
            assertTrue(ImageCreationClientManager.isClientAvailable(12L));
            // A binary frame before the registration: the text message after it is still answered.
            second.getSession().getRemote().sendBytes(ByteBuffer.wrap(new byte[]{1, 2}));
            second.send(json("{'AgentRegistration':{}}"));
            assertEquals(5, new JSONObject(second.next()).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
        }
        // Closing the second agent, by leaving the try block, removes it too.
        waitFor(() -> !ImageCreationClientManager.isClientAvailable(12L));
    }

    // W-3: the server pushes a pause to the agent creating an image, which confirms it; with the agent gone a resume is refused
    @Test
    public void serverPushesRequestsToTheConnectedAgent() throws Exception {
        rows("INSERT INTO OSDResource (OSD_RESOURCE_ID, COMPUTER_NAME, COMPUTER_DOMAIN_NAME, OS_TYPE, AGENT_TYPE) VALUES (21, 'PC21', 'LAB', 2, 1)");
        rows("INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STATUS) VALUES (21, 'repo', 1)");
        rows("INSERT INTO ShareRepoToBranchOfficeRel VALUES (21, 1)");
        rows("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, OSD_RESOURCE_ID, IMAGE_LOCATION_ID) VALUES (21, 'img21', 2, 1, 21, 21)");
        try (TestAgent agent = connect(21)) {
            // The pause call returns 200 and pushes an OSDRequest of REQUEST_TYPE 3 to the
            // connected agent. By then the image status is already 6.
            assertEquals(200, call("PUT", "/api/osdeployer/images/21/pause", null, null).statusCode());
            JSONObject request = new JSONObject(agent.next()).getJSONObject("OSDRequest");
            assertEquals(3, request.getInt("REQUEST_TYPE"));
            assertEquals(6, value("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID = 21"));
            // The agent confirms with STATUS 4, which becomes the image status.
            agent.send(json("{'ImageStatus':{'CODE':4,'STATUS':4,'IMAGE_ID':21,'BRANCH_OFFICE_ID':1,'COMPUTER_NAME':'PC21'}}"));
            waitFor(() -> Integer.valueOf(4).equals(value("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID = 21")));
        }
        waitFor(() -> !OSDAgentUtil.getInstance().isAgentReachable(21L));
        // With the agent gone, the resume reply carries OSDRESOURCE0004 and the status stays 4.
        assertTrue(call("PUT", "/api/osdeployer/images/21/resume", null, null).body().contains("OSDRESOURCE0004"));
        assertEquals(4, value("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID = 21"));
        // Sending straight to the closed client id throws, and the test expects a
        // NullPointerException.
        try {
            OSDAgentUtil.getInstance().sendDataToAgent(21L, "{}");
            fail("sent to an agent that is not connected");
        } catch (NullPointerException expected) {
        }
    }

    // W-2 rules: malformed text, unknown keys and messages missing their keys change nothing, the known
    // keys of a message are still handled and the channel stays open
    @Test
    public void badMessagesAreDroppedAndTheChannelStaysOpen() throws Exception {
        rows("INSERT INTO OSDResource (OSD_RESOURCE_ID, COMPUTER_NAME, COMPUTER_DOMAIN_NAME, OS_TYPE, AGENT_TYPE) VALUES (31, 'PC31', 'LAB', 2, 1)");
        rows("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, OSD_RESOURCE_ID) VALUES (31, 'img31', 2, 1, 31)");
        // Removed so the test can see the cache filled again while this channel is in use. The end
        // of the test compares it to the server's hash id.
        ApiFactoryProvider.getCacheAccessAPI().removeCache("OSD_SERVER_INSTALL_TIME_CACHE");
        try (TestAgent agent = connect(31)) {
            // Truncated JSON, then text that is not JSON at all.
            agent.send("{\"ImageStatus\": {\"CODE\": 4");
            agent.send("not json at all");
            waitFor(() -> ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_SERVER_INSTALL_TIME_CACHE") != null);
            // An unknown key beside a known one: the known AgentRegistration is still answered.
            agent.send(json("{'UnknownMessage':{'CODE':4},'AgentRegistration':{}}"));
            assertEquals(5, new JSONObject(agent.next()).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
            // Each of these four messages lacks fields its handler needs (CODE, error details, a
            // computer name, a branch office). The later checks show none of them wrote anything
            // or queued a reply.
            agent.send(json("{'ImageStatus':{'IMAGE_ID':31,'STATUS':2}}"));
            agent.send(json("{'Error':{'CODE':4,'IMAGE_ID':31}}"));
            agent.send(json("{'ComputerDetails':{'COMPUTER_NAME':'','COMPUTER_DOMAIN_NAME':'LAB'}}"));
            agent.send(json("{'OSDRequest':{'ACTIVE_APPLICATION':4,'REQUEST_TYPE':15}}"));
            // A final registration shows the channel still answers after the dropped messages.
            agent.send(json("{'AgentRegistration':{}}"));
            assertEquals(5, new JSONObject(agent.next()).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
            assertNull(agent.received.poll());
        }
        assertEquals(SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString(), ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_SERVER_INSTALL_TIME_CACHE"));
        assertEquals(2, value("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID = 31"));
        assertEquals(0L, value("SELECT COUNT(*) FROM ImageErrorCode WHERE IMAGE_ID = 31"));
        assertEquals(0L, value("SELECT COUNT(*) FROM OSDResource WHERE COMPUTER_NAME = ''"));
        // Client 32 never connected, so it is not available.
        assertFalse(ImageCreationClientManager.isClientAvailable(32L));
    }
}
