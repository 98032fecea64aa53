/*
 * Plays the host's side in the same JVM as the test server, using WebActionTestBase's helpers and
 * Agent objects built from an id, which send JSON and collect what they receive. A class-level
 * setup creates one workgroup credential, an HTTP repository, a remote office with a nightly
 * replication policy and a distribution server linked to it; every test reuses these static ids. A
 * handler on OSDLogger copies each message into osdLog, so tests can wait for log lines that leave
 * no other trace. Assertions read database rows, files under serverHome, and the requests the
 * distribution server's Agent received.
 */
package com.me.osd.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.i18n.I18N;
import com.me.osd.customizedeployment.api.ApplicationsApiTest;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.webclient.WebActionTestBase;
import com.me.osd.webclient.settings.DriverRepositoryActionTest;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host's part, played in the same JVM: the commands the module hands to the host's agents
 * (EXT-3, IN) and the remote-office replication helpers (EXT-4), for an office whose
 * distribution server is connected.
 */
public class HostIntegrationTest extends WebActionTestBase {
    /**
     * Log records may be published on server threads while the test thread polls contains, so the
     * list must accept writes and reads at the same time.
     */
    private static final List<String> osdLog = new CopyOnWriteArrayList<>();
    private static long credentialID;
    private static long office;
    private static long distributionServer;
    private static Agent distributionServerAgent;

    @BeforeClass
    public static void addOfficeWithDistributionServer() throws Exception {
        // Only the raw message is kept, not the formatted record; a null message is stored as
        // "null".
        Logger.getLogger("OSDLogger").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                osdLog.add(String.valueOf(record.getMessage()));
            }

            // Nothing is buffered, so flush and close have no work to do.
            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // This id is reused for the driver repositories, the computer credential mapping and the
        // image repository added later.
        credentialID = addWorkgroupCredential("WORKGROUP", "wg");
        get("/httpRepository.do?actionToCall=createHTTPRepo&location=" + new File(serverHome, "httprepo").getAbsolutePath());
        // sql returns the generated key of the insert, and that key is used as the office id.
        office = sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME) VALUES ('Branch A')");
        sql("INSERT INTO OSDDSDetails (BRANCH_OFFICE_ID, DS_STATUS, PXE_SERVER_STATUS) VALUES (?, 1, 0)", office);
        // Replicates every day of the week within the window from 22:00 to 06:00.
        long policy = sql("INSERT INTO ReplicationPolicyDetails (POLICY_NAME, DATA_TRANSFER_RATE, REP_DAYS_OF_WEEK, REP_WINDOW_START_TIME, REP_WINDOW_END_TIME)"
                + " VALUES ('Nightly', 1024, '1,2,3,4,5,6,7', '22:00', '06:00')");
        sql("INSERT INTO OSDPolicyToBranchOfficeRel (BRANCH_OFFICE_ID, POLICY_ID) VALUES (?, ?)", office, policy);
        // The distribution server is a Resource row linked to the office through
        // DisServerResource.
        distributionServer = sql("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('ds-branch', 'WORKGROUP', 1, 1)");
        sql("INSERT INTO DisServerResource (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", distributionServer, office);
        // Receives whatever the server sends to the distribution server; the package test clears
        // it and reads it.
        distributionServerAgent = new Agent(distributionServer);
    }

    private static JSONObject addDriverRepository(String name, String sharePath, String... more) throws Exception {
        // The share is registered first so that the add action can reach the path; any extra
        // key/value pairs in more are passed with the request.
        share(sharePath);
        return json("/driverRepository.do", with(new String[]{"actionToCall", "addDriver", "driverName", name, "sharePath", sharePath, "ipAddress", "", "fqdn", "",
                "computerName", "server1", "lastAccess", "1", "credentialId", String.valueOf(credentialID)}, more));
    }

    // IN (initiateOnDemandImageReplication), EXT-4: a driver request of the office's agent that
    // needs zips has them made and asks the office's distribution server to fetch them
    @Test
    public void driverRequestAsksTheDistributionServerToFetchTheZips() throws Exception {
        // Puts an inf for the hardware id that the driver request below lists under the first
        // repository's share.
        DriverRepositoryActionTest.inf("\\\\server1\\netdrivers\\intel", "e1000.inf", "PCI\\VEN_8086&DEV_100E");
        assertTrue(addDriverRepository("Network", "\\\\server1\\netdrivers").getBoolean("ShareRepository"));
        // The "RO" pair adds this repository to the office, and its name later shows up as
        // DESTINATION_DRIVER_PATH in the office's metadata.
        assertTrue(addDriverRepository("Branch drivers", "\\\\branch\\drivers", "RO", String.valueOf(office)).getBoolean("ShareRepository"));
        sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES ('AA:BB:CC:00:00:01')");

        Agent target = new Agent(9101);
        // The request asks for a 64-bit OS 10.0 with one hardware id and no preinstalled drivers,
        // for this office and the MAC address inserted above.
        target.send(new JSONObject().put("DRIVER_REQUEST", new JSONObject().put("OperatingSystemDetails", new JSONObject().put("OS_VERSION", "10.0").put("OS_ARCHITECTURE", "64"))
                .put("DRIVER_LIST", new org.json.JSONArray().put(new JSONObject().put("HARDWARE_ID_LIST", new org.json.JSONArray().put("PCI\\VEN_8086&DEV_100E")).put("COMPATIBLE_ID_LIST", JSONObject.NULL)))
                .put("PRE_INSTALLED_DRIVER_LIST", new org.json.JSONArray()).put("REMOTE_OFFICE_ID", office).put("MAC_ADDRESS", "AA:BB:CC:00:00:01").put("TIMESTAMP", 1700000001000L)));
        target.close();
        String initiated = "Successfully initiated DS for driver replication to remote office: " + office;
        // Polls up to 100 times at 100 ms each, about 10 seconds, because the request is handled
        // asynchronously after send.
        for (int i = 0; i < 100 && !osdLog.contains(initiated); i++) {
            Thread.sleep(100);
        }
        assertTrue(osdLog.contains(initiated));
        String metadata = Files.readString(new File(serverHome, "client-data/1/osDeployer/remoteOffice/" + office + "/DriverMetadata.json").toPath());
        assertTrue(metadata, metadata.contains("\"DESTINATION_DRIVER_PATH\":\"Branch drivers\"") && metadata.contains("\"ZIP_URL\":\"httprepo/DriverReplication/Driver_"));
    }

    // IN (installImageCreator), EXT-3 (installDriverCollector): a computer with the host's agent
    // at the server's version has the command taken; an older agent or an unknown computer not
    @Test
    public void hostAgentCommandsAreTakenOnlyForAgentsAtTheServersVersion() throws Exception {
        // Both architecture folders need an installer, and the transform OSDAgentSetup_DC.mst is
        // then expected beside the 64-bit one.
        for (String bits : new String[]{"32bit", "64bit"}) {
            write(new File(serverHome, "agent/" + bits + "/OSDAgentSetup.msi"), "msi");
        }
        // pc-managed's agent version matches the server's 11.2.1, while pc-older's 10.0.0 does
        // not.
        sql("UPDATE DCServerInfo SET AGENT_VERSION = '11.2.1'");
        long managed = sql("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('pc-managed', 'WORKGROUP', 1, 1)");
        long older = sql("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('pc-older', 'WORKGROUP', 1, 1)");
        sql("INSERT INTO ManagedComputer (RESOURCE_ID, AGENT_VERSION, INSTALLATION_STATUS) VALUES (?, '11.2.1', 22), (?, '10.0.0', 22)", managed, older);

        // The name and domain differ in case from the stored 'pc-managed' and 'WORKGROUP', so the
        // lookup must match them without regard to case.
        assertTrue(DCOSDUtil.getInstance().installImageCreator("PC-MANAGED", "workgroup", 1L));
        assertTrue(DCOSDUtil.getInstance().installDriverCollector(managed));
        assertTrue(new File(serverHome, "agent/64bit/OSDAgentSetup_DC.mst").isFile());
        assertFalse(DCOSDUtil.getInstance().installImageCreator("pc-older", "WORKGROUP", 1L));
        assertFalse(DCOSDUtil.getInstance().installImageCreator("pc-unknown", "WORKGROUP", 1L));
        // No ManagedComputer row has this id.
        assertFalse(DCOSDUtil.getInstance().installDriverCollector(999999L));
    }

    // EXT-4, Q (package replication): an application added through the REST API replicates to the
    // office, and once replicated its removal from the office is asked for
    @Test
    public void restApplicationReplicatesToTheOfficeAndIsRemovedFromIt() throws Exception {
        // Uploading through ApplicationsApiTest returns the file id that the package's file list
        // refers to.
        long fileID = ApplicationsApiTest.upload("teams.msi");
        JSONObject added = new JSONObject(ApplicationsApiTest.customer("POST", "/api/osdeployer/applications",
                "{\"applicationsName\":\"Teams\",\"applicationsType\":2,\"applicationsCommand\":\"teams.msi /q\",\"applicationsFiles\":[{\"fileID\":" + fileID + ",\"fileName\":\"teams.msi\"}]}").body());
        long packageID = added.getLong("applicationsID");
        sql("INSERT INTO ShareRepository (SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STORAGE_TYPE) VALUES ('Images', '\\\\server1\\images', 0)");
        // MAX picks the share inserted just above as the image's location.
        long image = sql("INSERT INTO ImageDetails (IMAGE_NAME, IMAGE_STATUS, STATUS, IMAGE_TYPE, IMAGE_LOCATION_ID, IS_IMAGE_AVAILABLE) VALUES ('Win10', 1, 1, 1, "
                + "(SELECT MAX(SHARE_REPOSITORY_ID) FROM ShareRepository), TRUE)");
        long partition = sql("INSERT INTO ImagePartitions (IMAGE_ID, PARTITION_TYPE, IS_ENCRYPTED) VALUES (?, 1, FALSE)", image);
        // The template is created over REST with the package in its post-deployment applications;
        // the partition id fills diskInfo.
        long template = new JSONObject(call("POST", "/api/osdeployer/templates", "application/deploymentTemplateDetails.v1+json", "{\"templateName\":\"WithTeams\",\"imageID\":" + image
                + ",\"diskInfo\":{\"isDiskErase\":true,\"partitions\":[{\"partitionID\":" + partition + "}]},\"postDeploymentActions\":{\"retainTemplateSettings\":true,"
                + "\"applications\":{\"applicationsIDs\":[" + packageID + "]}}}").body()).getLong("templateID");
        long mac = sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES ('AA:BB:CC:00:00:02')");
        // The deployment's TIMESTAMP equals the one in the package request below, and the
        // deployment is linked to the office.
        long deployment = sql("INSERT INTO DeploymentDetails (MAC_ADDRESS_ID, TEMPLATE_ID, DEPLOYMENT_STATUS, TIMESTAMP) VALUES (?, ?, 2, 1700000002000)", mac, template);
        sql("INSERT INTO DeploymentToBranchOfficeRel (DEPLOYMENT_ID, BRANCH_OFFICE_ID) VALUES (?, ?)", deployment, office);

        // Clearing the queue first means next() returns only requests caused by this package
        // request.
        distributionServerAgent.received.clear();
        Agent target = new Agent(9102);
        target.send(new JSONObject().put("ApplicationPackageRequest", new JSONObject().put("MAC_ADDRESS", "AA:BB:CC:00:00:02").put("TEMPLATE_ID", template)
                .put("TIMESTAMP", 1700000002000L).put("PACKAGE_TYPE", 2)));
        target.close();
        File onDemand = new File(serverHome, "client-data/1/osDeployer/remoteOffice/" + office + "/OndemandPackageReplicationInfo.json");
        JSONObject request = distributionServerAgent.next();
        assertEquals(office, request.getJSONObject("OSDROOnDemandRequest").getLong("BRANCH_OFFICE_ID"));
        String replication = Files.readString(onDemand.toPath());
        assertTrue(replication, replication.contains("\"FILE_NAME\":\"teams.msi\"") && replication.contains("\"REPLICATION_TASK\":1"));
        // There must be exactly one replication row for this package and this office; its id is
        // used for the removal step.
        List<String> replicationID = rows("SELECT PACKAGE_REPLICATION_ID FROM PackageReplicationDetails WHERE PACKAGE_ID = ? AND BRANCH_OFFICE_ID = ?", packageID, office);
        assertEquals(1, replicationID.size());

        distributionServerAgent.received.clear();
        // Marks the replication as done, so removing the package asks the office to delete it,
        // which writes REPLICATION_TASK 7 and leaves the status at -2.
        sql("UPDATE PackageReplicationDetails SET REPLICATION_STATUS = 1 WHERE PACKAGE_REPLICATION_ID = ?", Long.valueOf(replicationID.get(0)));
        OSDPackageUtil.getInstance().CheckAndDeletePackageFromRemoteOffice(packageID);
        replication = Files.readString(onDemand.toPath());
        assertTrue(replication, replication.contains("\"REPLICATION_TASK\":7"));
        assertEquals(office, distributionServerAgent.next().getJSONObject("OSDROOnDemandRequest").getLong("BRANCH_OFFICE_ID"));
        assertEquals("-2", rows("SELECT REPLICATION_STATUS FROM PackageReplicationDetails WHERE PACKAGE_REPLICATION_ID = ?", Long.valueOf(replicationID.get(0))).get(0));
    }

    // R-30 after a restart, IN (uninstallAgent): with the workgroup's settings not yet loaded in
    // this run, the component's install and uninstall reach the computer
    @Test
    public void componentInstallAndUninstallReachTheComputerInANewRun() throws Exception {
        long computer = new JSONObject(call("POST", "/api/osdeployer/resources", "application/resourceDetails.v1+json",
                "{\"computerName\":\"pc-restart\",\"domainName\":\"WORKGROUP\",\"remoteOfficeID\":1,\"resourceType\":\"image\"}").body()).getLong("resourceID");
        // Registers the computer's System32 share so that the install and uninstall can reach it;
        // their requests are logged under shares/pc-restart.
        share("\\\\pc-restart\\C$\\Windows\\System32");
        sql("INSERT INTO ResourceCredentialMapping (OSD_RESOURCE_ID, CREDENTIAL_ID) VALUES (?, ?)", computer, credentialID);
        String component = new JSONObject().put("remoteOfficeID", 1).put("credentialID", credentialID).put("resourceType", "image").put("initiateBy", 1).toString();
        String type = "application/componentInstallationResourceDetails.v1+json";
        assertTrue(new JSONObject(call("PUT", "/api/osdeployer/resources/" + computer + "/install", type, component).body()).getBoolean("isInstallationInitiated"));
        assertTrue(new JSONObject(call("PUT", "/api/osdeployer/resources/" + computer + "/uninstall", type, component).body()).getBoolean("isUninstallationInitiated"));
        String requests = Files.readString(new File(serverHome, "shares/pc-restart/osdagent-requests.log").toPath());
        assertTrue(requests, requests.contains("installOSDAgent") && requests.contains("uninstallOSDAgent"));

        // The direct uninstall returns a Hashtable whose status is TRUE and whose remarks are the
        // localized uninstall-success message.
        Hashtable<String, Object> uninstalled = OSDAgentUtil.getInstance().uninstallAgent(computer);
        assertEquals(Boolean.TRUE, uninstalled.get("OSD_AGENT_INSTALL_STATUS"));
        assertEquals(I18N.getMsg("osd.agent.install.AGENT_UNINSTALL_SUCCESS", new Object[0]), uninstalled.get("OSD_AGENT_INSTALL_REMARKS"));
    }

    // EXT-3 (credentialStatusInOSD): an active template's credential is in use even when a deleted
    // repository names it too; one named only by a replaced template or a deleted repository is
    // used only by inactive items, and an unnamed one is unused
    @Test
    public void credentialStatusPrefersActiveUse() throws Exception {
        // Credential 9001 is set on a template with STATUS 1 and credential 9002 on one with
        // STATUS 2.
        for (long[] use : new long[][]{{9001, 1}, {9002, 2}}) {
            long template = sql("INSERT INTO DeploymentTemplate (TEMPLATE_NAME, STATUS) VALUES ('T', ?)", use[1]);
            long actions = sql("INSERT INTO PostDeploymentActions (TEMPLATE_ID) VALUES (?)", template);
            sql("INSERT INTO TargetComputerDetails (ACTIONS_ID, SET_CREDENTIAL_ID) VALUES (?, ?)", actions, use[0]);
        }
        // Both new repositories are marked STATUS -1: one names 9001 and the other names 9003, and
        // 9004 is named nowhere.
        sql("UPDATE ShareRepository SET STATUS = -1 WHERE SHARE_REPOSITORY_ID IN (?, ?)", addImageRepository("Old", "\\\\server4\\old", 9001), addImageRepository("Older", "\\\\server4\\older", 9003));
        assertEquals(1, DCOSDUtil.getInstance().credentialStatusInOSD(9001L));
        assertEquals(-1, DCOSDUtil.getInstance().credentialStatusInOSD(9002L));
        assertEquals(-1, DCOSDUtil.getInstance().credentialStatusInOSD(9003L));
        assertEquals(0, DCOSDUtil.getInstance().credentialStatusInOSD(9004L));
    }

    // EXT-5: the active image repositories are listed and a deleted one not; a computer setting
    // with a service tag answers its mapping's id, one without -1
    @Test
    public void settingsAndShareLookUpsAnswerTheirRows() throws Exception {
        addImageRepository("Active images", "\\\\server3\\images", credentialID);
        sql("INSERT INTO ShareRepository (SHARE_REPOSITORY_NAME, STATUS) VALUES ('Deleted images', -1)");
        String repositories = OSDShareRepository.getInstance().getImageCreatedRepositoryDetails().toString();
        assertTrue(repositories, repositories.contains("Active images") && !repositories.contains("Deleted images"));

        // The first CSV has no SERVICE_TAG column; the second tags its two rows.
        upload("/compSettings.do", "macFile", "untagged.csv", "MAC_ADDRESS,COMPUTER_NAME\nAA:BB:CC:DD:EE:31,PC-31\n", "actionToCall", "uploadMACNames");
        upload("/compSettings.do", "macFile", "tagged.csv", "MAC_ADDRESS,COMPUTER_NAME,SERVICE_TAG\nAA:BB:CC:DD:EE:32,PC-32,TAG32\nAA:BB:CC:DD:EE:33,PC-33,TAG33\n", "actionToCall", "uploadMACNames");
        // The LEFT JOIN yields a null SERVICE_MAP_ID for the untagged row, and rows joins each
        // row's columns with '|'.
        List<String> settings = rows("SELECT s.MAC_SETTINGS_ID, r.SERVICE_MAP_ID FROM MACToComputerSettings s JOIN DeployedMACAddresses m ON m.MAC_ADDRESS_ID = s.MAC_ADDRESS_ID"
                + " LEFT JOIN CompSettingsToServiceTagMap r ON r.MAC_SETTINGS_ID = s.MAC_SETTINGS_ID WHERE m.MAC_ADDRESS LIKE 'AA:BB:CC:DD:EE:3%' ORDER BY m.MAC_ADDRESS");
        assertEquals(3, settings.size());
        for (String setting : settings) {
            String[] ids = setting.split("\\|");
            // A row such as "5|null" expects -1, while "6|2" expects the mapping id 2.
            assertEquals(ids[1].equals("null") ? -1L : Long.parseLong(ids[1]), MacDeploymentSettings.getInstance().getMACServiceTagMap(Long.valueOf(ids[0])).longValue());
        }
    }
}
