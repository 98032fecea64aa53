/*
 * Drives two listeners of the running server from the outside. It sends an agent's post-deployment
 * report over the agents' websocket and checks LIVE_STATUS, and it posts a credential change to
 * the settings page and checks the per-office JSON files written under client-data. Rows are
 * inserted with fixed ids so the queries can find them. Each report waits for its deployment's
 * status row to change before returning, so the LIVE_STATUS check sees both reports handled.
 */
package com.me.osd.server.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.server.OSDServerStarter;
import com.me.osd.server.ServerJobTestBase;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.Test;

public class ListenersTest extends ServerJobTestBase {

    /** A deployment of the MAC address (not yet counted as deployed) under a template that overrides per-computer settings. */
    private static void addDeployment(long deploymentID, String mac) throws Exception {
        // LIVE_STATUS starts at 0 so that a switch to 1 shows; the one id serves as both MAC
        // address id and deployment id.
        sql("INSERT INTO DeployedMACAddresses(MAC_ADDRESS_ID, MAC_ADDRESS, LIVE_STATUS) VALUES (?, ?, 0)", deploymentID, mac);
        // TIMESTAMP 5555 is the same value the report below sends, and TEMPLATE_ID 3 is the
        // template that addTemplateWithImage creates.
        sql("INSERT INTO DeploymentDetails(DEPLOYMENT_ID, MAC_ADDRESS_ID, TEMPLATE_ID, DEPLOYMENT_STATUS, TIMESTAMP, PD_START_TIME) VALUES (?, ?, 3, -2, 5555, -1)", deploymentID, deploymentID);
    }

    /** Sends the agent's post-deployment report of the deployment over the agents' websocket. */
    private static void reportPostDeployment(long deploymentID, String mac, int taskStatus) throws Exception {
        WebSocketClient client = new WebSocketClient();
        // The client must be started before connect is called; stop in the finally block ends it
        // even when an assertion fails.
        client.start();
        try {
            // The websocket URL is baseURL with http swapped for ws, and the clientId is 9
            // followed by the deployment id, for example 961 for deployment 61; get bounds the
            // connect to 10 seconds.
            Session session = client.connect(new WebSocketAdapter(), URI.create(baseURL.replace("http", "ws") + OSDServerStarter.AGENT_SOCKET_PATH + "?clientId=9" + deploymentID + "&clientType=2")).get(10, TimeUnit.SECONDS);
            session.getRemote().sendString(new JSONObject().put("PatcherStatus", new JSONObject().put("TASK_ID", 5).put("TASK_STATUS", taskStatus).put("MESSAGE", "")
                    .put("SYSTEM_ERROR_CODE", 0).put("INTERNAL_ERROR_CODE", 0).put("MAC_ADDRESS", mac).put("TIMESTAMP", 5555).put("DEPLOYMENT_ID", deploymentID)).toString());
            // Status 5 expects deployment status 7 and any other status expects 6: deployment 61,
            // sent with 5, expects "7", and deployment 62, sent with 1, expects "6".
            String status = taskStatus == 5 ? "7" : "6";
            // Waiting here makes sure the report was handled before the socket closes and before
            // the caller reads LIVE_STATUS.
            assertTrue(await(() -> status.equals(value("SELECT DEPLOYMENT_STATUS FROM DeploymentDetails WHERE DEPLOYMENT_ID = ?", deploymentID))));
            session.close();
        } finally {
            client.stop();
        }
    }

    private static void addTemplateWithImage() throws Exception {
        sql("INSERT INTO OSDResource(OSD_RESOURCE_ID, COMPUTER_NAME, OS_TYPE, OS_ARCHITECTURE, OS_NAME) VALUES (30, 'ref', 2, 64, 'Windows 10')");
        sql("INSERT INTO ImageDetails(IMAGE_ID, IMAGE_NAME, OSD_RESOURCE_ID, IMAGE_LOCATION_ID) VALUES (31, 'img', 30, 10)");
        sql("INSERT INTO DeploymentTemplate(TEMPLATE_ID, IMAGE_ID) VALUES (3, 31)");
        // The override flag is set on template 3, which both deployments use.
        sql("INSERT INTO PostDeploymentActions(TEMPLATE_ID, COMPUTER_SETTING_OVERRIDE) VALUES (3, 1)");
    }

    // L-1: the agent's report that post deployment completed reaches the deployment listener,
    // which counts the deployment's MAC address as deployed; an in-progress report does not.
    @Test
    public void postDeploymentCompletionMarksTheMACAddressDeployed() throws Exception {
        addTemplateWithImage();
        addDeployment(61, "00:AA:BB:CC:DD:01");
        addDeployment(62, "00:AA:BB:CC:DD:02");
        reportPostDeployment(61, "00:AA:BB:CC:DD:01", 5);
        reportPostDeployment(62, "00:AA:BB:CC:DD:02", 1);
        // Ordering by id puts 61 before 62, so only the completed deployment reads 1.
        assertEquals("[1, 0]", column("SELECT LIVE_STATUS FROM DeployedMACAddresses WHERE MAC_ADDRESS_ID IN (61, 62) ORDER BY MAC_ADDRESS_ID").toString());
    }

    // L-2: modifying a credential on the settings page has the credential listener rewrite the
    // repository file of each remote office: its own repository with that credential, and the
    // local office's repository it replicates from.
    @Test
    public void credentialChangeRewritesTheRemoteOfficesRepositoryFiles() throws Exception {
        addAgentTargets();
        sql("INSERT INTO BranchOfficeDetails(BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (20, 'Pune'), (21, 'Oslo')");
        // Both offices are active, but only office 20 gets a repository of its own, through the
        // mapping below.
        sql("INSERT INTO OSDDSDetails(BRANCH_OFFICE_ID, DS_STATUS) VALUES (20, 1), (21, 1)");
        // SHARE_CREDENTIAL_ID 1 ties this share to the credential that the POST modifies.
        sql("INSERT INTO ShareRepository(SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, SHARE_CREDENTIAL_ID, STATUS, STORAGE_TYPE) VALUES (11, 'PuneImages', '\\\\\\\\pune\\\\images', 1, 0, 0)");
        sql("INSERT INTO ShareRepoToBranchOfficeRel(SHARE_REPOSITORY_ID, BRANCH_OFFICE_ID) VALUES (11, 20)");
        // CREDENTIALID "1" names an existing credential, so the action modifies it rather than
        // adding one.
        String modified = "{\"CREDENTIALID\":\"1\",\"CREDENTIALNAME\":\"corpadmin\",\"USERNAME\":\"admin2\",\"PASSWORD\":\"secret2\",\"CREDENTIALTYPE\":\"WG\",\"DOMAINNAME\":\"CORP\"}";
        String answer = call("POST", "/osdSettings.do", "application/x-www-form-urlencoded", "actionToCall=addOrModifyCredential&CredentialData=" + URLEncoder.encode(modified, "UTF-8")).body();
        assertTrue(answer, new JSONObject(answer).getBoolean("isSuccess"));
        File offices = new File(serverHome, "client-data/1/osDeployer/remoteOffice");
        JSONObject pune = new JSONObject(new String(Files.readAllBytes(new File(offices, "20/RepositoryDetails.json").toPath()), "UTF-8")).getJSONObject("RORepositoryDetails");
        // Office 20's own share 11 is its image repository, and share 10 is its source repository.
        assertEquals(11, pune.getJSONArray("ImageRepository").getJSONObject(0).getJSONObject("STORAGE_DETAILS").getInt("SHARE_REPOSITORY_ID"));
        assertEquals(10, pune.getJSONArray("SourceRepository").getJSONObject(0).getJSONObject("STORAGE_DETAILS").getInt("SHARE_REPOSITORY_ID"));
        JSONObject oslo = new JSONObject(new String(Files.readAllBytes(new File(offices, "21/RepositoryDetails.json").toPath()), "UTF-8")).getJSONObject("RORepositoryDetails");
        // Office 21 has no share of its own, yet it still gets one source repository and a
        // ROConfig carrying RepositoryVersion.
        assertEquals(0, oslo.getJSONArray("ImageRepository").length());
        assertEquals(1, oslo.getJSONArray("SourceRepository").length());
        assertTrue(new JSONObject(new String(Files.readAllBytes(new File(offices, "21/ROConfig.json").toPath()), "UTF-8")).has("RepositoryVersion"));
    }
}
