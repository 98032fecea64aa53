package com.me.osd.server.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.ServerJobTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent installer (AgentInstallServiceProvider, OSDWindowsAgentInstaller, the native
 * stand-in) as the one-time run of the agent installation task uses it for user-state backups.
 */
public class AgentInstallationTest extends ServerJobTestBase {

    @BeforeClass
    public static void addTargets() throws Exception {
        // The rows stay for the whole class, so each test uses backup and computer IDs of its own
        // (1; 3 and 6; 4 and 5).
        addAgentTargets();
    }

    /** The one-time run the backup start asks the framework's scheduler for. */
    private static void runAgentInstallationOnce() {
        // The task runs asynchronously, so every result below is waited for with await.
        HashMap<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("taskName", "OSDAgentInstallation");
        taskInfo.put("schedulerTime", System.currentTimeMillis());
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.OSDAgentInstallation", taskInfo, new Properties());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(serverHome, path).toPath()), "UTF-8");
    }

    // T-2, AG-1: a one-time run copies the agent to the waiting backup's computer with the backup
    // install's transform (written with the server's details) and installs it there; the backup
    // then waits for the agent and the copy is in the computer's agent log.
    @Test
    public void oneTimeRunInstallsTheAgentForAWaitingBackup() throws Exception {
        // Backup 1 on pc01, the computer with a Windows folder, waiting at status 14.
        addWaitingBackup(1, 1);
        runAgentInstallationOnce();
        // After the run the backup moves to 12, waiting for the agent.
        assertTrue(await(() -> "12".equals(value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 1"))));
        String transform = read("agent/64bit/OSDAgentSetup_usmt.mst");
        assertTrue(transform, transform.contains("AGENTINSTALLSTATUS=usmtAutomatic") && transform.contains("CUSTOMERNAME=Default"));
        // Waited for on its own, since the install request may be logged after the status has
        // already changed.
        assertTrue(await(() -> agentRequests("pc01").contains("validateAndInstallAgent")));
        String requests = agentRequests("pc01");
        assertTrue(requests, requests.contains("copyAgentInstallFiles\tuser=CORP\\admin") && requests.contains("transform=OSDAgentSetup_usmt.mst"));
        assertTrue(requests, requests.contains("validateAndInstallAgent\tcomputer=pc01.\tuser=CORP\\admin\twindowsDir=C:\\Windows"));
        assertTrue(read("logs/osDeployer/agentLogs/1/agent0.log").contains("STARTED"));
    }

    // AG-1: a reachable computer without a Windows folder fails the install (file not found, -3);
    // a computer of a domain without a credential fails the copy before any request (-2, -1).
    @Test
    public void installAndCopyFailuresFailTheBackup() throws Exception {
        // pc03 has a share folder but no Windows folder; lab06 is in domain LAB, which has no
        // credential.
        sql("INSERT INTO OSDResource(OSD_RESOURCE_ID, COMPUTER_NAME, COMPUTER_DOMAIN_NAME, IP_ADDRESS) VALUES (3, 'pc03', 'CORP', '--'), (6, 'lab06', 'LAB', '--')");
        new File(serverHome, "shares/pc03").mkdirs();
        new File(serverHome, "shares/lab06").mkdirs();
        addWaitingBackup(3, 3);
        addWaitingBackup(6, 6);
        runAgentInstallationOnce();
        assertTrue(await(() -> "-3".equals(value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 3"))));
        assertTrue(await(() -> "2".equals(value("SELECT SYSTEM_ERROR_CODE FROM USMTBackupErrorCode WHERE USMT_BACKUP_ID = 3"))));
        assertEquals("Installing the agent failed - The system cannot find the file specified.", value("SELECT REMARKS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 3"));
        assertTrue(await(() -> "-2".equals(value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 6"))));
        assertTrue(await(() -> "-1".equals(value("SELECT SYSTEM_ERROR_CODE FROM USMTBackupErrorCode WHERE USMT_BACKUP_ID = 6"))));
        assertEquals("Copying the agent failed - The agent cannot be installed: no valid credential is given.", value("SELECT REMARKS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 6"));
        // No request was logged for lab06: the copy failed before contacting it.
        assertEquals("", agentRequests("lab06"));
    }

    // T-2: for backups whose agent install is under way, the error report the agent left is
    // fetched with the computer's credential: an install failure fails the backup with the
    // report's code and message; code 80007 is no failure.
    @Test
    public void agentErrorReportsFailOnlyFailedInstalls() throws Exception {
        sql("INSERT INTO OSDResource(OSD_RESOURCE_ID, COMPUTER_NAME, COMPUTER_DOMAIN_NAME, IP_ADDRESS) VALUES (4, 'pc04', 'CORP', '--'), (5, 'pc05', 'CORP', '--')");
        // The report is fetched with this mapped credential.
        sql("INSERT INTO ResourceCredentialMapping(OSD_RESOURCE_ID, CREDENTIAL_ID) VALUES (4, 1), (5, 1)");
        for (String[] report : new String[][]{{"pc04", "80007"}, {"pc05", "1603"}}) {
            new File(serverHome, "shares/" + report[0]).mkdirs();
            // pc04's report carries 80007, pc05's carries 1603.
            Files.write(new File(serverHome, "shares/" + report[0] + "/Report.json").toPath(),
                    ("{\"ErrorReport\":{\"OSD_TASK_ID\":1,\"OSD_ERROR_CODE\":" + report[1] + ",\"OSD_ERROR_MESSAGE\":\"Install error " + report[1] + "\"}}").getBytes("UTF-8"));
        }
        for (long backup : new long[]{4, 5}) {
            addWaitingBackup(backup, backup);
            // Status 12 marks the install as under way, so the run fetches the report instead of
            // starting a new install.
            sql("UPDATE USMTBackupDetails SET USMT_BACKUP_STATUS = 12 WHERE USMT_BACKUP_ID = ?", backup);
        }
        runAgentInstallationOnce();
        assertTrue(await(() -> "-3".equals(value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 5"))));
        assertEquals("Install error 1603", value("SELECT REMARKS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 5"));
        assertEquals("1603", value("SELECT SYSTEM_ERROR_CODE FROM USMTBackupErrorCode WHERE USMT_BACKUP_ID = 5"));
        // Waits until backup 4's report has been fetched, so its unchanged status 12 is checked
        // only after the report was read.
        assertTrue(await(() -> new File(serverHome, "client-data/1/osDeployer/4/Report.json").isFile()));
        assertEquals("12", value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 4"));
    }
}
