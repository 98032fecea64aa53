package com.me.osd.deployment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.OSDApiTestSupport;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment monitoring and control and deployment logs. Deployments, their progress
 * and their logs are reported by the agents: they go in with JDBC and as files under serverHome.
 */
public class DeploymentApiTest extends OSDApiTestSupport {
    private static final String DEPLOYMENTS = "/api/osdeployer/deployments";
    private static long first, second;

    @BeforeClass
    public static void addDeployments() throws Exception {
        sql("INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STORAGE_TYPE) VALUES (1, 'MainRepo', '\\\\localhost\\osd\\images', 0)");
        sql("INSERT INTO ShareRepoToBranchOfficeRel VALUES (1, 1)");
        sql("INSERT INTO OSDResource (OSD_RESOURCE_ID, COMPUTER_NAME, COMPUTER_DOMAIN_NAME, COMPUTER_DNS_NAME, MAC_ADDRESS, IP_ADDRESS, OS_NAME, SERIAL_NUMBER, PROCESSOR_NAME, RAM_SIZE, OS_ARCHITECTURE) "
                + "VALUES (1, 'GOLD-PC', 'WORKGROUP', 'gold-pc', 'AA:BB:CC:DD:EE:99', '127.0.0.1', 'Windows 10', 'GSN', 'x86-64', 8589934592, 64)");
        sql("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, STATUS, IMAGE_TYPE, IMAGE_LOCATION_ID, IS_IMAGE_AVAILABLE, OSD_RESOURCE_ID, HARD_DISK_SIZE, DISK_DRIVE_TYPE, DISK_STYLE, BIOS_MODE, SECURE_BOOT) "
                + "VALUES (1, 'Win10', 1, 1, 1, 1, TRUE, 1, 256000000000, 4, 'GPT', 'UEFI', 1)");
        sql("INSERT INTO ImagePartitions (PARTITION_ID, IMAGE_ID, PARTITION_TYPE, IS_ENCRYPTED) VALUES (1, 1, 2, FALSE), (2, 1, 1, FALSE)");
        HttpResponse<String> template = call("POST", "/api/osdeployer/templates", "application/deploymentTemplateDetails.v1+json",
                "{\"templateName\":\"Lab\",\"imageID\":1,\"diskInfo\":{\"isDiskErase\":true,\"partitions\":[{\"partitionID\":1},{\"partitionID\":2}]},"
                        + "\"postDeploymentActions\":{\"retainTemplateSettings\":false,\"computerName\":\"LAB-{SERIAL}\"}}");
        long templateID = new JSONObject(template.body()).getLong("templateID");
        call("POST", "/api/osdeployer/computersettings", "application/computerSettingsDetails.v1+json", "{\"macAddress\":\"AA:BB:CC:DD:EE:01\",\"computerName\":\"DESK-01\"}");
        sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS, LIVE_STATUS) VALUES ('AA:BB:CC:DD:EE:02', 1)");
        String deployment = "INSERT INTO DeploymentDetails (MAC_ADDRESS_ID, TEMPLATE_ID, DEPLOYMENT_STATUS, DEPLOYMENT_INITIATED_BY, START_TIME, TIMESTAMP, SERIAL_NUMBER, RAM_SIZE, "
                + "HARD_DISK_SIZE, PROCESSOR_ARCHITECTURE, DISK_DRIVE_TYPE, BIOS_MODE, SECURE_BOOT, IS_REMOVED, REMARKS) SELECT MAC_ADDRESS_ID, ?, 2, 'admin', 1000, ?, ?, 8589934592, "
                + "128000000000, 9, 4, 'UEFI', 1, 0, 'Deploying' FROM DeployedMACAddresses WHERE MAC_ADDRESS = ?";
        sql(deployment, templateID, 5551, "SN-1", "AA:BB:CC:DD:EE:01");
        sql(deployment, templateID, 5552, "SN-2", "AA:BB:CC:DD:EE:02");
        first = number("SELECT DEPLOYMENT_ID FROM DeploymentDetails WHERE SERIAL_NUMBER = 'SN-1'");
        second = number("SELECT DEPLOYMENT_ID FROM DeploymentDetails WHERE SERIAL_NUMBER = 'SN-2'");
        sql("INSERT INTO DeploymentInProgress (DEPLOYMENT_ID, PARTITION_ID, COMPLETED_PERCENT, COMPLETED_SIZE, TOTAL_SIZE, SPEED, ESTIMATED_TIME) VALUES "
                + "(?, -1, 50, 500, 1000, 10485760, 60), (?, 1, 100, 100, 100, 10485760, 0), (?, 2, 45, 400, 900, 10485760, 60), (?, -1, 5, 5, 100, 1048576, 600)", first, first, first, second);
        sql("INSERT INTO PDSIDChange (DEPLOYMENT_ID, STATUS, REMARKS) VALUES (?, 1, 'SID changed')", first);
        sql("INSERT INTO PDPackageManagement (DEPLOYMENT_ID, DEPLOYMENT_PACKAGE_ID, STATUS, REMARKS) VALUES (?, 1, 1, 'Installed'), (?, 2, 3, 'Failed')", first, first);
        sql("INSERT INTO DeploymentDriverDetails (DRIVER_ID, DRIVER_NAME, DESCRIPTION) VALUES (1, 'e1000', 'Intel NIC')");
        sql("INSERT INTO AdditionalDriverDetails VALUES (1, 1, 'PCI\\VEN_8086&DEV_100E', TRUE), (1, 1, 'PCI\\VEN_8086', FALSE), (1, 2, 'PCI\\CC_0200', FALSE)");
    }

    //
    @Test
    public void showsDriversDeploymentsAndTheirProgress() throws Exception {
        JSONObject driver = new JSONObject(get(DEPLOYMENTS + "/drivers/1").body());
        assertEquals("e1000", driver.getString("driverName"));
        assertEquals(2, driver.getJSONArray("hardwareIDs").length());
        assertEquals("[\"PCI\\\\CC_0200\"]", driver.getJSONArray("compatibleIDs").toString());

        JSONObject details = new JSONObject(get(DEPLOYMENTS + "/" + first).body());
        assertEquals("Lab", details.getString("templateName"));
        assertEquals("DESK-01", details.getJSONObject("postDeploymentActions").getString("computerName"));
        assertEquals("AA:BB:CC:DD:EE:01", details.getJSONObject("deployedComputerDetails").getString("macAddress"));
        assertEquals("SN-1", details.getJSONObject("deployedComputerDetails").getString("serviceTag"));
        assertEquals("GOLD-PC", details.getJSONObject("imagedComputerDetails").getString("computerName"));
        assertEquals("LAB-{SERIAL}", new JSONObject(get(DEPLOYMENTS + "/" + second).body()).getJSONObject("postDeploymentActions").getString("computerName"));

        JSONObject status = new JSONObject(get(DEPLOYMENTS + "/" + first + "/status").body());
        assertEquals(2, status.getInt("deploymentStatus"));
        assertEquals(50.0, status.getJSONObject("overallProgress").getDouble("completedPercent"), 0);
        assertEquals("10.00 MB/sec", status.getJSONObject("overallProgress").getString("speed"));
        assertEquals(2, status.getJSONArray("partitionsProgress").length());
        JSONObject postDeployment = status.getJSONObject("postDeploymentProgress");
        assertEquals("SID changed", postDeployment.getJSONObject("sidStatus").getString("remarks"));
        JSONArray applications = postDeployment.getJSONArray("applicationsStatus");
        assertEquals(2, applications.length());
    }

    // stop goes to the agent the deployment runs on; force stop marks it stopped at once
    @Test
    public void stopsDeployments() throws Exception {
        assertEquals("{\"isDeploymentStopped\":false}", call("PUT", DEPLOYMENTS + "/" + first + "/stop", null, null).body());
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket agent = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(baseURL.replace("http", "ws") + "/osdagent?clientId=5551&clientType=1"),
                new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        received.add(data.toString());
                        socket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        try {
            assertEquals("{\"isDeploymentStopped\":true}", call("PUT", DEPLOYMENTS + "/" + first + "/stop", null, null).body());
            JSONObject request = new JSONObject(received.poll(10, TimeUnit.SECONDS)).getJSONObject("OSDRequest");
            assertEquals(first, request.getLong("DEPLOYMENT_ID"));
            assertEquals(2, request.getInt("REQUEST_TYPE"));
        } finally {
            agent.abort();
        }
        assertEquals(1, number("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE = 10052 AND REMARKS_ARGS = 'AA:BB:CC:DD:EE:01'"));
        assertEquals("{\"isDeploymentStopped\":false}", get(DEPLOYMENTS + "/" + first + "/stop").body());

        assertEquals("{\"isDeploymentStopped\":true}", call("PUT", DEPLOYMENTS + "/" + second + "/forcestop", null, null).body());
        assertEquals("{\"isDeploymentStopped\":true}", get(DEPLOYMENTS + "/" + second + "/stop").body());
        assertTrue(number("SELECT COMPLETED_TIME FROM DeploymentDetails WHERE DEPLOYMENT_STATUS = 5 AND DEPLOYMENT_ID = " + second) > 0);
    }

    // logs of a deployment are read, and go with it when it is deleted
    @Test
    public void readsAndDeletesDeploymentLogs() throws Exception {
        File logs = new File(serverHome, "logs/osDeployer/deploymentLogs/" + first);
        new File(logs, "postDeploymentLogs").mkdirs();
        Files.writeString(new File(logs, "deployment0.log").toPath(), "disk prepared\n");
        Files.writeString(new File(logs, "deployment1.log").toPath(), "image applied\n");
        Files.writeString(new File(logs, "postDeploymentLogs/osdPatcher0.log").toPath(), "renamed\n");

        JSONObject info = new JSONObject(get(DEPLOYMENTS + "/" + first + "/logs").body());
        assertEquals(2, info.getInt("deploymentLogFiles"));
        assertEquals(1, info.getInt("postDeploymentLogFiles"));
        assertEquals("{\"deploymentLogContent\":\"image applied\\n\"}", get(DEPLOYMENTS + "/" + first + "/deploymentLogs?logFile=2").body());
        assertEquals("{\"deploymentLogContent\":\"disk prepared\\n\"}", get(DEPLOYMENTS + "/" + first + "/deploymentLogs").body());
        assertEquals("{\"postDeploymentLogContent\":\"renamed\\n\"}", get(DEPLOYMENTS + "/" + first + "/postDeploymentLogs").body());
        assertEquals("{\"isPostDeploymentLogAvailable\":false,\"isDeploymentLogAvailable\":false}", get(DEPLOYMENTS + "/" + second + "/logs").body());

        assertEquals("{\"deploymentDeleteStatus\":true}", call("DELETE", DEPLOYMENTS + "/" + first, null, null).body());
        assertFalse(logs.exists());
        assertEquals("{\"deploymentDeleteStatus\":true}", call("DELETE", DEPLOYMENTS, "application/deploymentIDs.v1+json", "{\"deploymentIDs\":[" + second + "]}").body());
        assertEquals(2, number("SELECT COUNT(*) FROM DeploymentDetails WHERE IS_REMOVED = 1"));
    }

    // unknown deployments, drivers and log files
    @Test
    public void unknownItemsGiveTheirCodes() throws Exception {
        assertError(404, "OSDDEPLOYMENT0001", get(DEPLOYMENTS + "/drivers/99"));
        assertError(404, "OSDDEPLOYMENT0002", get(DEPLOYMENTS + "/99"));
        assertError(404, "OSDDEPLOYMENT0002", get(DEPLOYMENTS + "/99/status"));
        assertError(404, "OSDDEPLOYMENT0002", get(DEPLOYMENTS + "/99/stop"));
        assertError(404, "OSDDEPLOYMENT0002", call("PUT", DEPLOYMENTS + "/99/stop", null, null));
        assertError(404, "OSDDEPLOYMENT0002", call("PUT", DEPLOYMENTS + "/99/forcestop", null, null));
        assertError(404, "OSDDEPLOYMENT0002", call("DELETE", DEPLOYMENTS + "/99", null, null));
        assertError(400, "GENERIC0003", call("DELETE", DEPLOYMENTS, "application/deploymentIDs.v1+json", "{}"));
        assertError(404, "OSDDEPLOYMENT0003", get(DEPLOYMENTS + "/" + second + "/deploymentLogs?logFile=3"));
        assertError(404, "OSDDEPLOYMENT0004", get(DEPLOYMENTS + "/" + second + "/postDeploymentLogs"));
    }
}
