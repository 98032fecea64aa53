package com.me.osd.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.OSDTestServer;
import com.me.osd.server.ServerJobTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The schedules of osd-schedules.properties as the start sets them going, here every second. */
public class SchedulesTest extends ServerJobTestBase {
    @BeforeClass
    public static void startServer() throws Exception {
        for (String task : new String[]{"DeploymentOverallTask", "OSDAgentInstallation", "OSDDailyScheduler"}) {
            // Each schedule's period is read under "com.me.osd.server.scheduler." plus the task
            // name. All three must be set before the start below.
            System.setProperty("com.me.osd.server.scheduler." + task, "PT1S");
        }
        OSDTestServer.startServer();
    }

    // T-1: deployments whose target has not reported for more than 30 minutes fail as not
    // connected and leave the current targets; a recent one and an ended one are kept.
    @Test
    public void deploymentWatchdogFailsDeploymentsThatStoppedReporting() throws Exception {
        // stale is 31 × 60 × 1000 = 1,860,000 ms ago, just past the 30-minute limit.
        long now = System.currentTimeMillis(), stale = now - 31 * 60 * 1000L;
        sql("INSERT INTO DeploymentDetails(DEPLOYMENT_ID, MAC_ADDRESS_ID, DEPLOYMENT_STATUS) VALUES (71, 1, 2), (72, 2, 2), (73, 3, 2), (74, 4, 1)");
        // 71 and 72 are stale and in status 2. 73 is recent. 74 is stale but already in status 1.
        sql("INSERT INTO OSDCurrentDeploymentTargets(DEPLOYMENT_ID, MAC_ADDRESS_ID, DEPLOYMENT_STATUS, LAST_UPDATED_TIME) VALUES (71, 1, 2, ?), (72, 2, 2, ?), (73, 3, 2, ?), (74, 4, 1, ?)", stale, stale, now, stale);
        // Only 73 is expected to stay among the current targets, so 74 leaves as well even though
        // it was not failed.
        assertTrue(await(() -> column("SELECT DEPLOYMENT_ID FROM OSDCurrentDeploymentTargets").toString().equals("[73]")));
        // In id order: 71 and 72 fail with -3, while 73 keeps 2 and 74 keeps 1.
        assertEquals("[-3, -3, 2, 1]", column("SELECT DEPLOYMENT_STATUS FROM DeploymentDetails WHERE DEPLOYMENT_ID > 70 ORDER BY DEPLOYMENT_ID").toString());
        assertEquals("Communication with the agent failed.", value("SELECT REMARKS FROM DeploymentDetails WHERE DEPLOYMENT_ID = 71"));
    }

    // T-2: backups waiting for their agent get it installed (the copy and the install reach the
    // reachable computer) and wait for it; an unreachable computer fails the copy with its code.
    @Test
    public void agentInstallationTaskInstallsTheAgentsOfWaitingBackups() throws Exception {
        addAgentTargets();
        addWaitingBackup(1, 1);
        addWaitingBackup(2, 2);
        // Statuses are compared as strings. Backup 2's computer is the unreachable one.
        assertTrue(await(() -> value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 2").equals("-2")));
        assertTrue(await(() -> value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 1").equals("12")));
        // The requests file is read in full only once the install request has reached pc01, so the
        // copy request before it is there too.
        assertTrue(await(() -> agentRequests("pc01").contains("validateAndInstallAgent")));
        String requests = agentRequests("pc01");
        assertTrue(requests, requests.contains("copyAgentInstallFiles\tuser=CORP\\admin") && requests.contains("transform=OSDAgentSetup_usmt.mst"));
        assertTrue(requests, requests.contains("validateAndInstallAgent\tcomputer=pc01."));
        // The error code row is waited for on its own, apart from the status change above.
        assertTrue(await(() -> "53".equals(value("SELECT SYSTEM_ERROR_CODE FROM USMTBackupErrorCode WHERE USMT_BACKUP_ID = 2"))));
        assertTrue(value("SELECT REMARKS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 2").endsWith("The network path was not found."));
    }

    // T-3: the daily task deletes the log folders of images and deployments that no longer exist,
    // keeps those of existing ones and records each deletion.
    @Test
    public void dailyTaskDeletesLogFoldersOfRemovedItems() throws Exception {
        sql("INSERT INTO ImageDetails(IMAGE_ID, IMAGE_NAME) VALUES (81, 'kept')");
        File logs = new File(serverHome, "logs/osDeployer");
        for (String folder : new String[]{"imagingLogs/81", "imagingLogs/900", "deploymentLogs/901"}) {
            new File(logs, folder).mkdirs();
            // Each folder gets one byte ("x"), which is the "size: 1 bytes" the deletion log
            // reports.
            Files.write(new File(logs, folder + "/log0.log").toPath(), "x".getBytes());
        }
        // 900 and 901 have no image or deployment row, while 81 was inserted above and so is kept.
        assertTrue(await(() -> !new File(logs, "imagingLogs/900").exists() && !new File(logs, "deploymentLogs/901").exists()));
        assertTrue(new File(logs, "imagingLogs/81").exists());
        assertTrue(await(() -> new File(logs, "logDeletion0.log").isFile()
                && new String(Files.readAllBytes(new File(logs, "logDeletion0.log").toPath()), "UTF-8").contains("ID: 901")));
        String deletions = new String(Files.readAllBytes(new File(logs, "logDeletion0.log").toPath()), "UTF-8");
        assertTrue(deletions, deletions.contains("type: 1, ID: 900, size: 1 bytes") && deletions.contains("type: 2, ID: 901"));
        // The trailing comma keeps the check from matching a longer id that starts with 81.
        assertFalse(deletions, deletions.contains("ID: 81,"));
    }
}
