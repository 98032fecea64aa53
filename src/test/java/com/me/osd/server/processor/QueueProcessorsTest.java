package com.me.osd.server.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.osd.server.websocket.AgentChannelTestBase;
import com.me.osd.server.websocket.TestAgent;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

/** Q-1 … Q-5: the queue processors run on what the agent channel (or, for client logs, addToQueue) queues. */
public class QueueProcessorsTest extends AgentChannelTestBase {

    private static void addResource(int id, String name) throws Exception {
        rows("INSERT INTO OSDResource (OSD_RESOURCE_ID, COMPUTER_NAME, COMPUTER_DOMAIN_NAME, OS_TYPE, OS_ARCHITECTURE, OS_NAME, AGENT_TYPE) VALUES (?, ?, 'LAB', 2, 64, 'Windows 10', 1)", id, name);
        rows("INSERT INTO OSDResourceBranchOfficeRel VALUES (?, 1)", id);
    }

    private static Object cache(String name) throws Exception {
        return ApiFactoryProvider.getCacheAccessAPI().getCache(name);
    }

    // Q-1, W-2 (agent install): an installed agent reports itself, then an error report of another task
    @Test
    public void agentInstallQueueRecordsTheAgentAndItsErrorReports() throws Exception {
        addResource(100, "PC100");
        try (TestAgent agent = connect(100)) {
            agent.send(json("{'AgentInstallation':{'OS_NAME':'Windows 10','OSD_AGENT_INSTALLATION_STATUS':'download','OSD_AGENT_VERSION':'1.2','IP_ADDRESS':'10.0.0.9',"
                    + "'COMPUTER_DOMAIN_NAME':'LAB'},'ComputerDetails':{'OSD_RESOURCE_ID':100,'COMPUTER_NAME':'PC100','COMPUTER_DOMAIN_NAME':'LAB'}}"));
            waitFor(() -> value("SELECT OSD_RESOURCE_ID FROM ImagingAgentInstalled WHERE OSD_RESOURCE_ID = 100") != null);
            agent.send(json("{'ErrorReport':{'OSD_RESOURCE_ID':100,'OSD_TASK_ID':3,'OSD_ERROR_CODE':1603,'OSD_ERROR_MESSAGE':'validation failed'}}"));
            waitFor(() -> cache("100_OSD_AGENT_VALIDATION_CACHE") != null);
        }
        Map<String, Object> resource = rows("SELECT * FROM OSDResource WHERE OSD_RESOURCE_ID = 100").get(0);
        assertEquals("download 1.2 10.0.0.9 1", resource.get("AGENT_INSTALL_TYPE") + " " + resource.get("OSD_AGENT_VERSION") + " " + resource.get("IP_ADDRESS") + " " + resource.get("AGENT_INSTALLATION_STATUS"));
        assertEquals(Boolean.TRUE, cache("100_OSD_AGENT_INSTALLATION_CACHE"));
        assertEquals(1603, ((Hashtable) cache("100_OSD_AGENT_VALIDATION_CACHE")).get("OSD_ERROR_CODE"));
    }

    // Q-2, W-2 (in-progress): the progress of an image creation over two partitions
    @Test
    public void progressQueueUpdatesTheImageAndItsPartitions() throws Exception {
        addResource(200, "PC200");
        rows("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, OSD_RESOURCE_ID) VALUES (200, 'img200', 9, 1, 200)");
        String partitions = "'PARTITION_COMPLETION':[{'PARTITION_ID':201,'IMAGE_SIZE':40,'COMPLETED_SIZE':30,'COMPLETED_PERCENT':75,'ESTIMATED_TIME':5,'SPEED':3},"
                + "{'PARTITION_ID':202,'IMAGE_SIZE':25,'COMPLETED_SIZE':0,'COMPLETED_PERCENT':0,'ESTIMATED_TIME':9,'SPEED':0}]";
        try (TestAgent agent = connect(200)) {
            agent.send(json("{'InProgress':{'CODE':4,'IMAGE_ID':200,'IMAGE_SIZE':65,'COMPLETED_SIZE':30,'COMPLETED_PERCENT':46.5,'ESTIMATED_TIME':60,'SPEED':10," + partitions + "}}"));
            waitFor(() -> Integer.valueOf(2).equals(value("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID = 200")));
        }
        assertEquals("[-1=46.5/65, 201=75.0/40, 202=0.0/25]", rows("SELECT * FROM ImageInProgress WHERE IMAGE_ID = 200 AND INPROGRESS_TYPE = 4 ORDER BY PARTITION_ID")
                .stream().map(r -> r.get("PARTITION_ID") + "=" + r.get("COMPLETED_PERCENT") + "/" + r.get("IMAGE_SIZE")).toList().toString());
        assertEquals("Image creation is in progress.", value("SELECT REMARKS FROM ImageDetails WHERE IMAGE_ID = 200"));
    }

    // Q-3, W-2 (remote office): a remote office reports its DS, an image replication's progress and two files of a package replication, then its completion
    @Test
    public void replicationQueueRecordsTheRemoteOfficeStatus() throws Exception {
        addResource(300, "PC300");
        rows("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (300, 'ro300')");
        rows("INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STATUS, STORAGE_TYPE) VALUES (300, 'repo', 'x', 1, 0)");
        rows("INSERT INTO ShareRepoToBranchOfficeRel VALUES (300, 300)");
        rows("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, OSD_RESOURCE_ID) VALUES (300, 'img300', 1, 1, 300)");
        rows("INSERT INTO ImageReplicationDetails (IMAGE_REPLICATION_ID, IMAGE_ID, SHARE_REPOSITORY_ID, REPLICATION_STATUS) VALUES (300, 300, 300, -3)");
        rows("INSERT INTO OSDPackage (PACKAGE_ID, PACKAGE_NAME) VALUES (300, 'pkg300')");
        rows("INSERT INTO PackageReplicationDetails (PACKAGE_REPLICATION_ID, BRANCH_OFFICE_ID, PACKAGE_ID, REPLICATION_STATUS) VALUES (300, 300, 300, -3)");
        rows("INSERT INTO PackageFilesReplication (FILE_REPLICATION_ID, PACKAGE_REPLICATION_ID, REPLICATION_STATUS) VALUES (301, 300, -3), (302, 300, -3)");
        try (TestAgent agent = connect(300)) {
            agent.send(json("{'OSDROStatus':{'BRANCH_OFFICE_ID':300,'DS_STATUS':1,'PXE_SERVER_STATUS':1,'REMARKS':'ok','REPLICATION_ID':300,'STATUS':2,"
                    + "'TOTAL_SIZE':100,'COMPLETED_SIZE':50,'COMPLETED_PERCENT':50,'ESTIMATED_TIME':10,'TOTAL_SPEED':5}}"));
            agent.send(json("{'ROPackageReplicationStatus':{'BRANCH_OFFICE_ID':300,'OSD_TASK_ID':12,'STATUS':2,'REPLICATION_ID':300,'TOTAL_SIZE':100,'COMPLETED_SIZE':40,"
                    + "'FILES':[{'FILE_REPLICATION_ID':301,'STATUS':1},{'FILE_REPLICATION_ID':302,'STATUS':2,'TOTAL_SIZE':60,'COMPLETED_SIZE':20,'COMPLETED_PERCENT':33}]}}"));
            waitFor(() -> Integer.valueOf(2).equals(value("SELECT REPLICATION_STATUS FROM PackageFilesReplication WHERE FILE_REPLICATION_ID = 302")));
            agent.send(json("{'ROPackageReplicationStatus':{'BRANCH_OFFICE_ID':300,'OSD_TASK_ID':12,'STATUS':1,'REPLICATION_ID':300,'FILES':[]}}"));
            waitFor(() -> value("SELECT REMARKS FROM EventLog WHERE EVENT_CODE = 10057") != null);
        }
        assertEquals("Replication of the package pkg300 to ro300 was completed.", value("SELECT REMARKS FROM EventLog WHERE EVENT_CODE = 10057"));
        assertEquals("1 1 ok", rows("SELECT DS_STATUS, PXE_SERVER_STATUS, REMARKS FROM OSDDSDetails WHERE BRANCH_OFFICE_ID = 300").get(0).values().stream()
                .map(String::valueOf).reduce((a, b) -> a + " " + b).get());
        assertEquals(2, value("SELECT REPLICATION_STATUS FROM ImageReplicationDetails WHERE IMAGE_REPLICATION_ID = 300"));
        assertEquals(50L, value("SELECT COMPLETED_SIZE FROM ImageReplicationProgress WHERE IMAGE_REPLICATION_ID = 300"));
        assertEquals(40L, value("SELECT COMPLETED_SIZE FROM PackageReplicationDetails WHERE PACKAGE_REPLICATION_ID = 300"));
        assertEquals("[301=1/null, 302=2/20]", rows("SELECT * FROM PackageFilesReplication WHERE PACKAGE_REPLICATION_ID = 300 ORDER BY 1").stream()
                .map(r -> r.get("FILE_REPLICATION_ID") + "=" + r.get("REPLICATION_STATUS") + "/" + r.get("COMPLETED_SIZE")).toList().toString());
    }

    // Q-4, W-2 (USMT): an agent sends the user profiles of a backup, then reports the backup started
    @Test
    public void usmtQueueRecordsTheProfilesAndTheBackupProgress() throws Exception {
        addResource(400, "PC400");
        rows("INSERT INTO USMTBackupDetails (USMT_BACKUP_ID, OSD_RESOURCE_ID, USMT_BACKUP_NAME, USMT_BACKUP_STATUS, USMT_LOCATION_ID, USMT_BACKUP_MODE) VALUES (400, 400, 'bk400', 13, 1, 1)");
        try (TestAgent agent = connect(400)) {
            agent.send(json("{'UserProfileReq':{'PROFILE_REQ_TYPE':0,'PROFILE_STATE':1,'USMT_BACKUP_MODE':1,'OSD_RESOURCE_ID':400,'USMT_BACKUP_ID':400,"
                    + "'USER_PROFILES':[{'USER_NAME':'alice'},{'USER_NAME':'bob'}]}}"));
            agent.send(json("{'UserProfileReq':{'PROFILE_REQ_TYPE':2,'PROFILE_STATE':1,'OSD_RESOURCE_ID':400,'USMT_BACKUP_ID':400,'OS_NAME':'Windows 11','COMPUTER_NAME':'PC400'}}"));
            waitFor(() -> Integer.valueOf(2).equals(value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 400")));
        }
        assertEquals(Boolean.TRUE, cache("400_USER_PROFILE_DETAILS_CACHE"));
        String profiles = (String) ((Hashtable) cache("USER_PROFILE_DETAILS_HASHTABLE_CACHE")).get(400L);
        assertTrue(profiles, profiles.contains("\"ClientID\":400") && profiles.contains("alice") && profiles.contains("bob"));
        assertEquals("Windows 11", value("SELECT CAPTURED_OS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 400"));
        assertTrue(Files.readString(new File(serverHome, "logs/osDeployer/usmtBackupLogs/400/usmtBackup0.log").toPath()).contains("STARTED"));
    }

    // client logs queued for an image and for a deployment are added to their log folders
    @Test
    public void clientLogQueueAppendsTheUploadedLogs() throws Exception {
        for (String log : new String[]{"{'LOG_TYPE':1,'IMAGE_ID':500,'LOG_DATA':'imaging line'}", "{'LOG_TYPE':2,'DEPLOYMENT_ID':501,'LOG_DATA':'deployment line'}"}) {
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = 1;
            qData.fileName = "clientLog_" + System.nanoTime() + ".txt";
            DCQueueHandler.addToQueue("osd-client-log-queue", qData, json(log));
        }
        File deploymentLog = new File(serverHome, "logs/osDeployer/deploymentLogs/501/deployment0.log");
        waitFor(() -> deploymentLog.length() > 0);
        assertEquals("imaging line", Files.readString(new File(serverHome, "logs/osDeployer/imagingLogs/500/imaging0.log").toPath()).trim());
        assertEquals("deployment line", Files.readString(deploymentLog.toPath()).trim());
    }
}
