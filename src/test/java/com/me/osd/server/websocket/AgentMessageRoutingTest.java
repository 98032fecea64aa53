/*
 * Drives agent messages end to end over a live websocket. Each test seeds tables through rows,
 * connects a TestAgent under a client id and sends JSON built with json. It then reads the
 * server's reply with next, or polls the database and caches with waitFor until the handler's
 * writes show up. Handlers run on other threads, so the checks after a send come after a waitFor
 * on a value the last write produces. Each test derives its fixture ids from its own number (200,
 * 300, 400, 500) so that tests sharing the database do not collide.
 */
package com.me.osd.server.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;

/** W-2: the agents' messages reach their handlers over the websocket and write what they write. */
public class AgentMessageRoutingTest extends AgentChannelTestBase {
    /**
     * Disk and hardware properties that the image status and error messages carry. The outer array
     * holds one object keyed by disk number "0".
     */
    private static final String DISK_PROPERTIES = "'DISK_PROPERTIES':[{'0':{'BIOS_MODE':1,'DISK_DRIVE_TYPE':4,'HARD_DISK_SIZE':500,'SECURE_BOOT':0,"
            + "'PARTITION_STYLE':1,'RAM_SIZE':8,'SERIAL_NUMBER':'SN1','PROCESSOR_ARCHITECTURE':'x64'}}]";

    /** An image repository of the local office, an online image of a resource and a template deploying its two partitions. */
    private static void addImageAndTemplate(int id) throws Exception {
        // Repository id equals the test number so later messages can name it. STATUS 1 and
        // STORAGE_TYPE 0 are fixed fixture values.
        rows("INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STATUS, STORAGE_TYPE) VALUES (?, 'repo', 'x', 1, 0)", id);
        // Links the repository to branch office 1, the BRANCH_OFFICE_ID that the messages send.
        rows("INSERT INTO ShareRepoToBranchOfficeRel VALUES (?, 1)", id);
        // The computer name is "PC" plus the id, so for 400 it is PC400. The shrink event
        // arguments and the server URL lookup read this name back.
        rows("INSERT INTO OSDResource (OSD_RESOURCE_ID, COMPUTER_NAME, COMPUTER_DOMAIN_NAME, OS_TYPE, OS_ARCHITECTURE, OS_NAME, AGENT_TYPE) VALUES (?, ?, 'LAB', 2, 64, 'Windows 10', 1)", id, "PC" + id);
        // The image lives in the repository just inserted (IMAGE_LOCATION_ID = id) and belongs to
        // the resource of the same id. Its name is "img" plus the id, which the error event and
        // offline name validation use.
        rows("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, IMAGE_LOCATION_ID, OSD_RESOURCE_ID, DISK_NUMBER, IMAGE_CREATED_BY) VALUES (?, ?, 2, 1, ?, ?, 0, 'admin')", id, "img" + id, id, id);
        // Two partitions with ids id and id + 1, for example 200 and 201. This is why a deployment
        // of template 200 later shows partition rows 200 and 201.
        rows("INSERT INTO ImagePartitions (PARTITION_ID, IMAGE_ID, PARTITION_NAME, PARTITION_LETTER) VALUES (?, ?, 'System', 'C'), (?, ?, 'Data', 'D')", id, id, id + 1, id);
        rows("INSERT INTO DeploymentTemplate (TEMPLATE_ID, TEMPLATE_NAME, IMAGE_ID, STATUS) VALUES (?, ?, ?, 1)", id, "tpl" + id, id);
        // The template deploys both partitions of the image, so a deployment gets one progress row
        // per partition plus an overall row.
        rows("INSERT INTO DeploymentPartitions (PARTITION_ID, TEMPLATE_ID) VALUES (?, ?), (?, ?)", id, id, id + 1, id);
        // Post-deployment settings for the template. The computer setting request reads
        // MANUAL_COMPUTER_NAME 0 back as IS_MANUAL_COMPUTER_NAME_ENABLED 0.
        rows("INSERT INTO PostDeploymentActions (ACTIONS_ID, TEMPLATE_ID, SID_ACTION, MACHINE_ACTION, MANUAL_COMPUTER_NAME) VALUES (?, ?, 0, 1, 0)", id, id);
    }

    // W-2 (image status): an offline agent reports its computer, starts an image of two partitions, lists the image's accounts and completes it
    @Test
    public void imageStatusCreatesAndCompletesAnOfflineImage() throws Exception {
        // Repository 100 is the target that the ImageStatus start message names in
        // SHARE_REPOSITORY_ID.
        rows("INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STATUS, STORAGE_TYPE) VALUES (100, 'repo', 'x', 1, 0)");
        rows("INSERT INTO ShareRepoToBranchOfficeRel VALUES (100, 1)");
        // IMAGE_ID -1 means the server does not know the image yet, so the server creates the row.
        // Later messages keep sending -1 plus the name, timestamp and computer to identify the
        // image.
        String image = "'CODE':4,'IMAGE_ID':-1,'BRANCH_OFFICE_ID':1,'COMPUTER_NAME':'OFF1','COMPUTER_DOMAIN_NAME':'LAB','IMAGE_NAME':'offline1','TIMESTAMP':1700000000100";
        // Two partitions whose start and end offsets follow each other: C spans 4096–8192 and D
        // spans 8192–9000. The stored end offsets asserted below are built from these.
        String disk = "'DISK_INFO':[{'0':[{'PARTITION_ID':1,'DRIVE_NAME':'System','DRIVE_LETTER':'C','FILE_SYSTEM':'NTFS','TOTAL_SIZE':100,'USED_SPACE':40,'IS_OSAVAILABLE':1,"
                + "'ENCRYPTION_STATUS':0,'IMAGE_PART_START_OFFSET':4096,'IMAGE_PART_END_OFFSET':8192},{'PARTITION_ID':2,'DRIVE_NAME':'Data','DRIVE_LETTER':'D','FILE_SYSTEM':'NTFS',"
                + "'TOTAL_SIZE':200,'USED_SPACE':25,'IS_OSAVAILABLE':0,'ENCRYPTION_STATUS':1,'IMAGE_PART_START_OFFSET':8192,'IMAGE_PART_END_OFFSET':9000}]}]," + DISK_PROPERTIES;
        // The client id equals the TIMESTAMP in the image fields, 1700000000100.
        try (TestAgent agent = connect(1700000000100L)) {
            // Reports the offline computer OFF1 first, so the later image messages can be tied to
            // a resource with OS name "Windows 10".
            agent.send(json("{'ComputerDetails':{'COMPUTER_NAME':'OFF1','COMPUTER_DOMAIN_NAME':'LAB','OS_TYPE':2,'OS_ARCHITECTURE':64,'OS_NAME':'Windows 10',"
                    + "'MANUFACTURER_NAME':'Dell','MODEL_NAME':'XPS','OSD_AGENT_INSTALLATION_STATUS':'download'}}"));
            // Start message, STATUS 1. It carries the repository, compression and memory levels,
            // plus the disk layout used for the partition and offset rows.
            agent.send(json("{'ImageStatus':{'STATUS':1," + image + ",'USER_NAME':'admin','SHARE_REPOSITORY_ID':100,'COMPRESSION_LEVEL':1,'MEMORY_USAGE_LEVEL':1," + disk + "}}"));
            // The server picks the image id, so the test waits until a row with the reported name
            // exists.
            waitFor(() -> value("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_NAME = 'offline1'") != null);
            // The assigned IMAGE_ID keys every later query, since the messages themselves still
            // say -1.
            Object imageID = value("SELECT IMAGE_ID FROM ImageDetails WHERE IMAGE_NAME = 'offline1'");
            // Sends the accounts found in the image. They are checked at the end as the sorted
            // list [alice, bob].
            agent.send(json("{'ImageUserAccounts':{" + image + ",'UserAccounts':[{'UserAccount':{'USER_NAME':'alice','GROUP_NAME':'users'}},"
                    + "{'UserAccount':{'USER_NAME':'bob','GROUP_NAME':'administrators'}}]}}"));
            // Completion message, STATUS 2, with file size 60 and the header span 0–4096.
            agent.send(json("{'ImageStatus':{'STATUS':2," + image + ",'FILE_SIZE':60,'AVG_SPEED':5,'IMAGE_HEADER_START_OFFSET':0,'IMAGE_HEADER_END_OFFSET':4096," + disk + "}}"));
            // IMAGE_STATUS reaching 1 is the signal that the completion was processed.
            waitFor(() -> Integer.valueOf(1).equals(value("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID = ?", imageID)));
            // CAPTURED_OS comes from the OS_NAME reported in ComputerDetails, because the image
            // messages carry no OS name.
            assertEquals("Windows 10", value("SELECT CAPTURED_OS FROM ImageDetails WHERE IMAGE_ID = ?", imageID));
            assertEquals(60L, value("SELECT IMAGE_SIZE FROM ImageDetails WHERE IMAGE_ID = ?", imageID));
            // One ImagePartitions row for each of the two partitions in DISK_INFO.
            assertEquals(2L, value("SELECT COUNT(*) FROM ImagePartitions WHERE IMAGE_ID = ?", imageID));
            // Stored end offsets are the reported end minus one. The header (partition -1) ends at
            // 4096 − 1 = 4095, C at 8192 − 1 = 8191, and D at 9000 − 1 = 8999.
            assertEquals("[-1=4095, 1=8191, 2=8999]", rows("SELECT PARTITION_ID, END_OFFSET FROM ImageOffsetDetails WHERE IMAGE_ID = ? ORDER BY PARTITION_ID", imageID)
                    .stream().map(r -> r.get("PARTITION_ID") + "=" + r.get("END_OFFSET")).toList().toString());
            // Three progress rows at 100 percent: the header row plus one row per partition.
            assertEquals(3L, value("SELECT COUNT(*) FROM ImageInProgress WHERE IMAGE_ID = ? AND COMPLETED_PERCENT = 100", imageID));
            assertEquals("[alice, bob]", rows("SELECT USER_ACCOUNT_NAME FROM UserAccountsInImage WHERE IMAGE_ID = ? ORDER BY 1", imageID)
                    .stream().map(r -> r.get("USER_ACCOUNT_NAME")).toList().toString());
            // Creation event arguments are joined with "@@@": the mode text Offline, then
            // computer, domain and image name.
            assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE = 10002 AND REMARKS_ARGS = 'Offline@@@OFF1@@@LAB@@@offline1'"));
            // The per-image log sits under serverHome in logs/osDeployer/imagingLogs/<image
            // id>/imaging0.log.
            String log = Files.readString(new File(serverHome, "logs/osDeployer/imagingLogs/" + imageID + "/imaging0.log").toPath());
            assertTrue(log, log.contains("offline1 on OFF1 - COMPLETED"));
        }
    }

    // W-2 (deployment status, in-progress), Q-2: a target asks for its licence, starts, reports progress, completes and reports its post-deployment tasks and drivers
    @Test
    public void deploymentStatusRunsADeploymentToItsPostDeploymentTasks() throws Exception {
        // Seeds image 200 with partitions 200 and 201, and template 200 that deploys them.
        addImageAndTemplate(200);
        // A deployment user mapped to template 200. The PatcherStatus message for u1 later sets
        // its post-deployment status.
        rows("INSERT INTO DeploymentUsers (DEPLOYMENT_USER_ID, USER_NAME, GROUP_NAME) VALUES (200, 'u1', 'users')");
        rows("INSERT INTO UsersToTemplateMapping VALUES (200, 200)");
        // Identifies the deployment by template, MAC and timestamp. The timestamp also serves as
        // the client id below.
        String target = "'CODE':5,'TEMPLATE_ID':200,'MAC_ADDRESS':'AA:BB:CC:00:02:00','TIMESTAMP':1700000000200";
        try (TestAgent agent = connect(1700000000200L)) {
            // License check. The reply is read synchronously from the agent's queue.
            agent.send(json("{'LicenseValidation':{'TEMPLATE_ID':200,'MAC_ADDRESS':'AA:BB:CC:00:02:00'}}"));
            assertEquals(3, new JSONObject(agent.next()).getJSONObject("LicenseValidation").getInt("LICENSE_REQUEST_TYPE"));
            // Start message, STATUS 1. It creates the DeploymentDetails row that the next wait
            // looks for.
            agent.send(json("{'ImageStatus':{'STATUS':1," + target + ",'MANUFACTURER_NAME':'Dell','MODEL_NAME':'XPS','CLIENT_ID':1700000000200,'USER_NAME':'admin','DEPLOYMENT_METHOD':1," + DISK_PROPERTIES + "}}"));
            waitFor(() -> value("SELECT DEPLOYMENT_ID FROM DeploymentDetails WHERE TEMPLATE_ID = 200") != null);
            Object deploymentID = value("SELECT DEPLOYMENT_ID FROM DeploymentDetails WHERE TEMPLATE_ID = 200");
            // Progress rows are one overall row (-1) plus the template's partitions 200 and 201.
            assertEquals("[-1, 200, 201]", rows("SELECT PARTITION_ID FROM DeploymentInProgress WHERE DEPLOYMENT_ID = ? ORDER BY 1", deploymentID)
                    .stream().map(r -> r.get("PARTITION_ID")).toList().toString());
            // Progress report. The overall IMAGE_SIZE 65 is the sum of the partition sizes, 40 +
            // 25, and only partition 200 has progressed (30 of 40).
            agent.send(json("{'InProgress':{" + target + ",'IMAGE_SIZE':65,'COMPLETED_SIZE':30,'COMPLETED_PERCENT':46.5,'ESTIMATED_TIME':60,'SPEED':10,'IS_MANUAL_COMPUTER_NAME_ASSIGNED':0,"
                    + "'PARTITION_COMPLETION':[{'PARTITION_ID':200,'IMAGE_SIZE':40,'COMPLETED_SIZE':30,'COMPLETED_PERCENT':75,'ESTIMATED_TIME':5,'SPEED':3},"
                    + "{'PARTITION_ID':201,'IMAGE_SIZE':25,'COMPLETED_SIZE':0,'COMPLETED_PERCENT':0,'ESTIMATED_TIME':9,'SPEED':0}]}}"));
            // Waits for partition 200's COMPLETED_SIZE of 30. The overall row's TOTAL_SIZE is then
            // checked as the reported 65.
            waitFor(() -> Long.valueOf(30).equals(value("SELECT COMPLETED_SIZE FROM DeploymentInProgress WHERE DEPLOYMENT_ID = ? AND PARTITION_ID = 200", deploymentID)));
            assertEquals(65L, value("SELECT TOTAL_SIZE FROM DeploymentInProgress WHERE DEPLOYMENT_ID = ? AND PARTITION_ID = -1", deploymentID));
            // Completion message, STATUS 2. The deployment status then moves to -2.
            agent.send(json("{'ImageStatus':{'STATUS':2," + target + ",'AVG_SPEED':5,'DEPLOYMENT_METHOD':1," + DISK_PROPERTIES + "}}"));
            waitFor(() -> Integer.valueOf(-2).equals(value("SELECT DEPLOYMENT_STATUS FROM DeploymentDetails WHERE DEPLOYMENT_ID = ?", deploymentID)));
            String patcher = "'MAC_ADDRESS':'AA:BB:CC:00:02:00','TIMESTAMP':1700000000200,'MESSAGE':'','SYSTEM_ERROR_CODE':0,'INTERNAL_ERROR_CODE':0";
            // Post-deployment task 3 finishes with TASK_STATUS 4 for user u1 of group users.
            agent.send(json("{'PatcherStatus':{'TASK_ID':3,'TASK_STATUS':4," + patcher + ",'IS_DOMAIN_USER':0,'USER_NAME':'u1','GROUP_NAME':'users'}}"));
            // One installed driver (nic) and one missing driver (gpu). The missing driver's ID
            // lists are the text 'null', not arrays.
            agent.send(json("{'DriverStatus':{'MAC_ADDRESS':'AA:BB:CC:00:02:00','TIMESTAMP':1700000000200,'INSTALLED_DRIVER_LIST':[{'DEVICE_NAME':'nic','DEVICE_DESCRIPTION':'NIC',"
                    + "'PRIMARY_HARDWARE_ID':'PCI/VEN_1','HARDWARE_ID_LIST':[{'PCI/VEN_1':1}],'COMPATIBLE_ID_LIST':[{'PCI/CC_2':1}]}],'MISSING_DRIVER_LIST':[{'DEVICE_NAME':'gpu',"
                    + "'DEVICE_DESCRIPTION':'GPU','PRIMARY_HARDWARE_ID':'PCI/VEN_3','HARDWARE_ID_LIST':'null','COMPATIBLE_ID_LIST':'null'}]}}"));
            // Waits for both drivers to be recorded against the deployment.
            waitFor(() -> Long.valueOf(2).equals(value("SELECT COUNT(*) FROM PDDriverInstallation WHERE DEPLOYMENT_ID = ?", deploymentID)));
            // After the task and driver reports, the deployment status is 10.
            assertEquals(10, value("SELECT DEPLOYMENT_STATUS FROM DeploymentDetails WHERE DEPLOYMENT_ID = ?", deploymentID));
            assertEquals(1, value("SELECT STATUS FROM PDUserManagement WHERE DEPLOYMENT_ID = ? AND DEPLOYMENT_USER_ID = 200", deploymentID));
            // Joined to DeploymentDriverDetails for the names. The installed driver is stored with
            // STATUS 1 and the missing one with 0.
            assertEquals("[gpu=0, nic=1]", rows("SELECT DRIVER_NAME, STATUS FROM PDDriverInstallation i JOIN DeploymentDriverDetails d ON d.DRIVER_ID = i.DRIVER_ID WHERE DEPLOYMENT_ID = ? ORDER BY 1",
                    deploymentID).stream().map(r -> r.get("DRIVER_NAME") + "=" + r.get("STATUS")).toList().toString());
            assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE = 10024 AND REMARKS_ARGS = 'AA:BB:CC:00:02:00'"));
        }
    }

    // W-2 (errors): an image creation and a deployment that the server never recorded fail
    @Test
    public void errorsFailTheImageAndRecordTheFailedDeployment() throws Exception {
        // Seeds image and template 300, so both error messages name rows that exist.
        addImageAndTemplate(300);
        // MAC id 300 matches the MAC in the deployment error. The failed deployment row is looked
        // up by MAC_ADDRESS_ID 300.
        rows("INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MAC_ADDRESS, LIVE_STATUS) VALUES (300, 'AA:BB:CC:00:03:00', 1)");
        // Shared error fields for both messages: message text, system and internal codes, module
        // and line numbers.
        String error = "'ERROR_MESSAGE':'disk error','SYSTEM_ERROR_CODE':5,'INTERNAL_ERROR_CODE':7,'SYSTEM_MODULE':1,'SYSTEM_LINE_NUM':2,'INTERNAL_MODULE':3,"
                + "'INTERNAL_LINE_NUM':4,'FILE_ACCESS_TYPE':0,'REQ_TYPE':1,'OSD_RESOURCE_ID':300,'BRANCH_OFFICE_ID':1," + DISK_PROPERTIES;
        try (TestAgent agent = connect(300)) {
            // CODE 4 targets image 300.
            agent.send(json("{'Error':{'CODE':4,'IMAGE_ID':300," + error + "}}"));
            // CODE 5 targets a deployment that has no DeploymentDetails row yet for this template
            // and MAC.
            agent.send(json("{'Error':{'CODE':5,'TEMPLATE_ID':300,'MAC_ADDRESS':'AA:BB:CC:00:03:00','TIMESTAMP':1700000000300,'MANUFACTURER_NAME':'Dell','MODEL_NAME':'XPS'," + error + "}}"));
            // Waits for the deployment error row, joined to its DeploymentDetails row by template
            // 300.
            waitFor(() -> value("SELECT e.DEPLOYMENT_ID FROM DeploymentErrorCode e JOIN DeploymentDetails d ON d.DEPLOYMENT_ID = e.DEPLOYMENT_ID WHERE TEMPLATE_ID = 300") != null);
        }
        // Joins the row's two values with a space: IMAGE_STATUS 0 and REMARKS "disk error".
        assertEquals("0 disk error", rows("SELECT IMAGE_STATUS, REMARKS FROM ImageDetails WHERE IMAGE_ID = 300").get(0).values().stream().map(String::valueOf).reduce((a, b) -> a + " " + b).get());
        assertEquals(5, value("SELECT SYSTEM_ERROR_CODE FROM ImageErrorCode WHERE IMAGE_ID = 300"));
        // Failure event arguments are the image name and "failed", joined by "@@@".
        assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE = 10001 AND REMARKS_ARGS = 'img300@@@failed'"));
        // The failed deployment is recorded with status 0, the error message as remarks and the
        // MAC's id.
        Object deploymentID = value("SELECT DEPLOYMENT_ID FROM DeploymentDetails WHERE TEMPLATE_ID = 300 AND DEPLOYMENT_STATUS = 0 AND REMARKS = 'disk error' AND MAC_ADDRESS_ID = 300");
        assertEquals(7, value("SELECT INTERNAL_ERROR_CODE FROM DeploymentErrorCode WHERE DEPLOYMENT_ID = ?", deploymentID));
        // Even a failed deployment gets three progress rows: the overall row plus partitions 300
        // and 301.
        assertEquals(3L, value("SELECT COUNT(*) FROM DeploymentInProgress WHERE DEPLOYMENT_ID = ?", deploymentID));
    }

    // W-2 (partition/shrink): the partitions of a computer are cached, and a shrink of two partitions (one failed) is cached and logged
    @Test
    public void partitionDetailsAndShrinkStatusAreCachedAndLogged() throws Exception {
        addImageAndTemplate(400);
        try (TestAgent agent = connect(400)) {
            // Partitions of resource 400, with one disk "0" holding drives C and D.
            agent.send(json("{'PartitionDetails':{'OSD_RESOURCE_ID':400,'DISK_INFO':[{'0':[{'DRIVE_LETTER':'C'},{'DRIVE_LETTER':'D'}]}]}}"));
            // Shrink result for both drives. C succeeded (IS_SHRINK_ERROR 0), and D failed with
            // error codes 5 and 7.
            agent.send(json("{'PartitionShrink':{'OSD_RESOURCE_ID':400,'REQ_TYPE':4,'DISK_INFO':[{'0':[{'DRIVE_NAME':'System','DRIVE_LETTER':'C','SHRINK_STATE':2,'IS_SHRINK_ERROR':0},"
                    + "{'DRIVE_NAME':'Data','DRIVE_LETTER':'D','SHRINK_STATE':2,'IS_SHRINK_ERROR':1,'Error':{'SYSTEM_ERROR_CODE':5,'INTERNAL_ERROR_CODE':7}}]}]}}"));
            // One event per shrunk drive. The wait ends once both are logged.
            waitFor(() -> Long.valueOf(2).equals(value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE IN (10048, 10049)")));
        }
        // The flag key is the resource id followed by "_PARTITION_DETAILS_CACHE".
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getCacheAccessAPI().getCache("400_PARTITION_DETAILS_CACHE"));
        // The shared table is keyed by the resource id as a Long and holds the message as JSON
        // text.
        JSONObject partitions = new JSONObject((String) ((Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE")).get(400L));
        // The stored text carries the resource id as ClientID.
        assertEquals(400, partitions.getInt("ClientID"));
        assertEquals(2, partitions.getJSONArray("DISK_INFO").getJSONObject(0).getJSONArray("0").length());
        // The shrink cache keeps the message itself, so its REQ_TYPE 4 can be read back.
        assertEquals(4, ((JSONObject) ApiFactoryProvider.getCacheAccessAPI().getCache("400_SHRINK_PARTITION_CACHE")).getInt("REQ_TYPE"));
        // Sorted by event code, the successful drive maps to 10048 and the failed one to 10049.
        // Arguments are drive name, letter and the computer name PC400 from OSDResource.
        assertEquals("[10048=System@@@C@@@PC400, 10049=Data@@@D@@@PC400]", rows("SELECT EVENT_CODE, REMARKS_ARGS FROM EventLog WHERE EVENT_CODE IN (10048, 10049) ORDER BY 1")
                .stream().map(r -> r.get("EVENT_CODE") + "=" + r.get("REMARKS_ARGS")).toList().toString());
    }

    // W-2 (requests): the agent's requests are answered on its socket; a registration with a USMT backup pending
    // asks for no disk details and moves the backup on (here to waiting for the USMT components)
    @Test
    public void requestsAreAnsweredToTheAgent() throws Exception {
        // Seeds image and template 500, so the requests below can name existing rows.
        addImageAndTemplate(500);
        rows("INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MAC_ADDRESS, LIVE_STATUS) VALUES (500, 'AA:BB:CC:00:05:00', 1)");
        try (TestAgent agent = connect(500)) {
            agent.send(json("{'AgentRegistration':{}}"));
            // A registration with no USMT backup pending is answered with an OSDRequest of
            // REQUEST_TYPE 5.
            assertEquals(5, new JSONObject(agent.next()).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
            agent.send(json("{'OSDRequest':{'ACTIVE_APPLICATION':4,'REQUEST_TYPE':14,'BRANCH_OFFICE_ID':1}}"));
            // Request type 14 for branch office 1 returns the repository list nested under
            // ShareRepository.
            assertTrue(new JSONObject(agent.next()).getJSONObject("ShareRepository").has("ShareRepository"));
            agent.send(json("{'OSDRequest':{'ACTIVE_APPLICATION':4,'REQUEST_TYPE':22,'BRANCH_OFFICE_ID':1,'MAC_ADDRESS':'AA:BB:CC:00:05:00'}}"));
            // Request type 22 returns boot info naming the registered MAC id 500.
            assertEquals(500, new JSONObject(agent.next()).getJSONObject("OSDBootInfo").getInt("MAC_ADDRESS_ID"));
            agent.send(json("{'OSDRequest':{'ACTIVE_APPLICATION':4,'REQUEST_TYPE':25,'BRANCH_OFFICE_ID':1,'IMAGE_NAME':'img500','SHARE_REPOSITORY_ID':500}}"));
            // img500 already names the image seeded in repository 500, and the validation answers
            // false.
            assertEquals(false, new JSONObject(agent.next()).getJSONObject("OfflineImageValidation").getBoolean("IsValidImageName"));
            agent.send(json("{'ServerURLRequest':{'REQUEST_TYPE':1,'OSD_RESOURCE_ID':-1,'COMPUTER_NAME':'PC500','COMPUTER_DOMAIN_NAME':'LAB'}}"));
            // With OSD_RESOURCE_ID -1, the resource is found by computer name and domain (PC500,
            // LAB), and its id 500 ends up in the returned URL.
            assertEquals("/webclient#/uems/osd/images/create?resID=500", new JSONObject(agent.next()).getJSONObject("ServerURLResponse").getString("URL"));
            agent.send(json("{'ComputerSettingRequest':{'TEMPLATE_ID':500,'MAC_ADDRESS':'AA:BB:CC:00:05:00','TIMESTAMP':1,'SERIAL_NUMBER':'SN1','DISPLAY_IN_AGENT_UI':0}}"));
            // Reads back template 500's MANUAL_COMPUTER_NAME setting of 0.
            assertEquals(0, new JSONObject(agent.next()).getJSONObject("ComputerSettingResponse").getJSONObject("ComputerNameResponse").getInt("IS_MANUAL_COMPUTER_NAME_ENABLED"));
            agent.send(json("{'ShareValidateResponse':{'SHARE_REPOSITORY_ID':500,'REPOSITORY_FREE_SIZE':999,'STATUS':1,'INTERNAL_ERROR_CODE':0,'SYSTEM_ERROR_CODE':0,'OSD_STATUS_MSG':'ok'}}"));
            // The response is cached under "ShareValidateResponse_" plus the repository id and is
            // also written to ShareRepository.
            waitFor(() -> ApiFactoryProvider.getCacheAccessAPI().getCache("ShareValidateResponse_500") != null);
            assertEquals(999, new JSONObject((String) ApiFactoryProvider.getCacheAccessAPI().getCache("ShareValidateResponse_500")).getInt("REPOSITORY_FREE_SIZE"));
            assertEquals(999L, value("SELECT REPOSITORY_FREE_SIZE FROM ShareRepository WHERE SHARE_REPOSITORY_ID = 500"));
            // A USMT backup of resource 500 at status 12, added only after the earlier requests so
            // that they ran without it.
            rows("INSERT INTO USMTBackupDetails (USMT_BACKUP_ID, OSD_RESOURCE_ID, USMT_BACKUP_NAME, USMT_BACKUP_STATUS, USMT_LOCATION_ID) VALUES (500, 500, 'bk500', 12, 500)");
            agent.send(json("{'AgentRegistration':{}}"));
            // The second registration moves the backup from 12 to 10.
            waitFor(() -> Integer.valueOf(10).equals(value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 500")));
            // With the backup pending, the registration queues no reply for the agent.
            assertEquals(null, agent.received.poll());
        }
    }
}
