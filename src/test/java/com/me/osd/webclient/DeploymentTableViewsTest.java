/*
 * Seeds rows for computer settings, packages, package replication to branch offices and the
 * deployment audit, renders each table view through view, and checks the cells, JSON payloads and
 * headers that the base class helpers pull out of the HTML. Each test inserts its own rows through
 * sql, whose returned long is passed on as the id that later rows point to. The class setup writes
 * a properties file of knowledge-base links that the replication and audit remarks are expected to
 * show. Rows are not deleted afterwards, except the OSDParams flag, which a finally removes; the
 * last test turns write roles off and back on the same way.
 */
package com.me.osd.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Year;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Computer settings, application packages, their replication and the deployment audit, as table views. */
public class DeploymentTableViewsTest extends TableViewTestBase {
    /**
     * Taken once when the class loads and shared by every test, so rows stamped with it format as
     * "Today, " and contain the current year as long as the run stays on one day.
     */
    private static final long NOW = System.currentTimeMillis();

    /**
     * Runs once before the tests; the keys written map replication error 53 and deployment error 5
     * to the two links the tests expect.
     */
    @BeforeClass
    public static void addKnowledgeBase() throws Exception {
        File conf = new File(serverHome, "conf");
        // The return value is ignored, so an existing conf directory is fine.
        conf.mkdirs();
        // Files.write truncates an existing file, so these two keys replace whatever it held
        // before.
        Files.write(new File(conf, "osd-product.properties").toPath(), "kb.53=http://localhost/kb/53\nkb.DEPLOYMENT.5=http://localhost/kb/d5\n".getBytes());
    }

    // V-9
    @Test
    public void computerSettingsFlagConfiguredUsers() throws Exception {
        // Only PC-1 gets this MAC id; PC-2 and PC-3 pass null and show empty MAC cells.
        long mac = sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS, LIVE_STATUS) VALUES ('00:11:22:33:44:01', 1)");
        String setting = "INSERT INTO MACToComputerSettings (COMPUTER_NAME, MAC_ADDRESS_ID) VALUES (?, ?)";
        long localUsers = sql(setting, "PC-1", mac);
        long backupUsers = sql(setting, "PC-2", null);
        long profilesOnly = sql(setting, "PC-3", null);
        // PC-1 counts as configured through two direct user mappings.
        sql("INSERT INTO MacToUserMapping (MAC_SETTINGS_ID, DEPLOYMENT_USER_ID) VALUES (?, 1), (?, 2)", localUsers, localUsers);
        // PC-2 gets a backup relation and a profile; PC-3 gets only a profile, the case expected
        // to read as not configured.
        sql("INSERT INTO USMTBackupToMacRel (MAC_SETTINGS_ID, USMT_BACKUP_ID) VALUES (?, 7)", backupUsers);
        sql("INSERT INTO UserProfileToMacRel (MAC_SETTINGS_ID, USMT_BACKUP_USER_ID) VALUES (?, 1), (?, 2)", backupUsers, profilesOnly);

        String html = view("/MACSettingsView.do");
        // This order fixes the payload indexes below: 0 is PC-1, 1 is PC-2, 2 is PC-3.
        assertEquals(Arrays.asList("PC-1", "PC-2", "PC-3"), cells(html, "MACToComputerSettings.COMPUTER_NAME"));
        assertEquals(Arrays.asList("00:11:22:33:44:01", "", ""), cells(html, "DeployedMACAddresses.MAC_ADDRESS"));
        // One JSON payload per row, each holding isUsersConfigured.
        List<String> users = payloads(html, "User Accounts");
        assertTrue(new JSONObject(users.get(0)).getBoolean("isUsersConfigured"));
        assertTrue(new JSONObject(users.get(1)).getBoolean("isUsersConfigured"));
        // Profiles without a backup relation do not count.
        assertFalse(new JSONObject(users.get(2)).getBoolean("isUsersConfigured"));
    }

    // V-10
    @Test
    public void applicationPackages() throws Exception {
        String add = "INSERT INTO OSDPackage (PACKAGE_NAME, PACKAGE_TYPE, OS_PLATFORM, MODIFIED_TIME, IS_DELETED) VALUES (?, ?, ?, ?, ?)";
        // A MODIFIED_TIME of -1 comes back as the raw text "-1", not as a date; type 2 reads
        // Application package and platform 3 Linux.
        sql(add, "App", 2, 3, -1L, 0);
        sql(add, "Drivers", 1, 1, NOW, 0);
        // IS_DELETED 1, so Gone must be missing from the view.
        sql(add, "Gone", 2, 1, NOW, 1);

        String html = view("/OsdPackagesView.do");
        // With Gone dropped, index 0 is the -1 row and index 1 the row stamped NOW.
        assertEquals(Arrays.asList("App", "Drivers"), cells(html, "OSDPackage.PACKAGE_NAME"));
        assertEquals(Arrays.asList("Application package", "Driver package"), cells(html, "OSDPackage.PACKAGE_TYPE"));
        assertEquals(Arrays.asList("Linux", "Windows"), cells(html, "OSDPackage.OS_PLATFORM"));
        List<String> modified = cells(html, "OSDPackage.MODIFIED_TIME");
        assertEquals("-1", modified.get(0));
        assertTrue(modified.get(1), modified.get(1).contains(Year.now().toString()));
        // Without the OSDParams flag the Action payload has no httpRepoEditInProgress key at all.
        assertFalse(new JSONObject(payloads(html, "Action").get(0)).has("httpRepoEditInProgress"));

        sql("INSERT INTO OSDParams (PARAM_NAME, PARAM_VALUE) VALUES ('http_repo_edit_in_progress', 'true')");
        try {
            // With the flag set, the Drivers row (index 1) carries it as the string "true".
            assertEquals("true", new JSONObject(payloads(view("/OsdPackagesView.do"), "Action").get(1)).getString("httpRepoEditInProgress"));
        } finally {
            // Removed in finally so a failed assertion cannot leave the flag in place for later
            // views.
            sql("DELETE FROM OSDParams WHERE PARAM_NAME = 'http_repo_edit_in_progress'");
        }
    }

    // V-11
    @Test
    public void packageReplicationToRemoteOffices() throws Exception {
        long branch = sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME) VALUES ('Branch-A')");
        String add = "INSERT INTO OSDPackage (PACKAGE_NAME, IS_DELETED) VALUES (?, ?)";
        long chrome = sql(add, "Chrome", 0);
        long firefox = sql(add, "Firefox", 0);
        long vlc = sql(add, "Vlc", 0);
        // Old is deleted, so its completed replication is expected to be dropped.
        long old = sql(add, "Old", 1);
        // TOTAL_SIZE is fixed at 1048576 bytes, which the view shows as "1.00 MB".
        String replicate = "INSERT INTO PackageReplicationDetails (PACKAGE_ID, BRANCH_OFFICE_ID, REPLICATION_STATUS, COMPLETED_PERCENT, DATA_TRANSFER_RATE, TOTAL_SIZE,"
                + " REPLICATION_INITIATED_TIME, REMARKS) VALUES (?, ?, ?, ?, ?, 1048576, ?, ?)";
        sql(replicate, chrome, branch, 1, 100f, 0L, NOW, "Done");
        // Status -2 on a second Chrome row; only three rows are listed, so this one is left out.
        sql(replicate, chrome, branch, -2, 0f, 0L, NOW, "Removed");
        // Office id 1 instead of the inserted branch shows as Local Office; a rate of 512 reads
        // 512KB while 0 reads Unlimited.
        long failed = sql(replicate, firefox, 1, 0, 0f, 512L, NOW, "Replication failed: the share is not reachable");
        // 45.678 is rounded to 45.68% in HTML but kept as 45.678 % in the export.
        sql(replicate, vlc, branch, 2, 45.678f, 0L, NOW, "Copying");
        sql(replicate, old, branch, 1, 100f, 0L, NOW, "Done");
        // Error 53 picks the kb.53 link written in setup, shown as Read more after the failed
        // remark.
        sql("INSERT INTO PackageReplicationErrorCode (PACKAGE_REPLICATION_ID, SYSTEM_ERROR_CODE) VALUES (?, 53)", failed);

        String html = view("/PackageReplicationView.do");
        assertEquals(Arrays.asList("Branch-A", "Local Office", "Branch-A"), cells(html, "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
        // The Chrome name cell opens the package editor for that package id.
        assertTrue(cells(html, "OSDPackage.PACKAGE_NAME").get(0).contains("openURLQuickLoad(\"/packageProcess.do?actionToCall=modifyPackage&packageId=" + chrome + "\")'>Chrome<"));
        assertEquals(Arrays.asList("Unlimited", "512KB", "Unlimited"), cells(html, "PackageReplicationDetails.DATA_TRANSFER_RATE"));
        assertEquals("1.00 MB", cells(html, "PackageReplicationDetails.TOTAL_SIZE").get(0));
        assertTrue(cells(html, "REPLICATION_INITIATED_TIME").get(0).startsWith("Today, "));
        List<String> status = cells(html, "PackageReplicationDetails.REPLICATION_STATUS");
        assertTrue(status.get(0), status.get(0).contains("success.png") && status.get(0).contains("Completed"));
        assertTrue(status.get(1), status.get(1).contains("failed.png") && status.get(1).contains("Failed"));
        assertTrue(status.get(2), status.get(2).contains("&nbsp;45.68%&nbsp;"));
        // The remark is cut to 21 characters plus "...", with the full text kept in the title.
        assertEquals("<span title=\"Replication failed: the share is not reachable\">Replication failed: t...&nbsp;<a href='http://localhost/kb/53' target='_blank'>Read more</a></span>",
                cells(html, "PackageReplicationDetails.REMARKS").get(1));
        assertFalse(headers(html).contains("Action"));

        // Status 0 leaves only the failed Firefox row.
        assertEquals(1, cells(view("/PackageReplicationView.do?replicationStatus=0"), "PackageReplicationDetails.REMARKS").size());
        // RO_ID keeps the two Branch-A rows; remarks with no error code are plain spans.
        assertEquals(Arrays.asList("<span>Done</span>", "<span>Copying</span>"), cells(view("/PackageReplicationView.do?RO_ID=" + branch), "PackageReplicationDetails.REMARKS"));

        // Export gives status as text without icons and the full remark without a link.
        String export = view("/PackageReplicationView.do?isExport=true");
        assertEquals(Arrays.asList("Completed", "Failed", "45.678 %"), cells(export, "PackageReplicationDetails.REPLICATION_STATUS"));
        assertEquals("Replication failed: the share is not reachable", cells(export, "PackageReplicationDetails.REMARKS").get(1));
    }

    // V-12
    @Test
    public void deploymentAuditByTaskAndStatus() throws Exception {
        long task = sql("INSERT INTO OSDDeploymentTaskInfo (TASK_NAME) VALUES ('Weekly')");
        long liveTask = sql("INSERT INTO OSDDeploymentTaskInfo (TASK_NAME) VALUES ('Live')");
        String status = "INSERT INTO OSDDeploymentTaskStatus (TASK_ID, TASK_COMPLETED_AT) VALUES (?, ?)";
        // Two runs of Weekly a day apart; only the deployment mapped to latestRun (PC-1) matches a
        // filter on this task.
        long earlierRun = sql(status, task, NOW - 86400000L);
        long latestRun = sql(status, task, NOW);
        // A TASK_COMPLETED_AT of -3 is labelled Live task.
        long liveRun = sql(status, liveTask, -3L);
        long template = sql("INSERT INTO DeploymentTemplate (TEMPLATE_NAME, STATUS) VALUES ('Win10 Template', 1)");
        String deploy = "INSERT INTO DeploymentDetails (START_TIME, COMPLETED_TIME, DEPLOYMENT_STATUS, TEMPLATE_ID, REMARKS, IS_REMOVED) VALUES (?, ?, ?, ?, ?, ?)";
        // Two hours ago to one hour ago gives the 1 hr duration of PC-1.
        long scheduled = sql(deploy, NOW - 7200000, NOW - 3600000, 1, template, "Done", null);
        // Status 0 is the failed deployment; IS_REMOVED 0 and null both keep a row, only 1 drops
        // it.
        long failed = sql(deploy, NOW - 8000000, NOW - 7000000, 0, template, "Failed to apply", 0);
        // Mapped to no task run, so it reads Manual deployment; status 2 shows In progress and
        // disables its checkbox.
        long manual = sql(deploy, NOW - 1000, -1L, 2, template, "Running", null);
        long live = sql(deploy, NOW - 2000, NOW - 1500, 7, template, "Done", null);
        // Started at NOW it would sort first, but IS_REMOVED 1 keeps it out of the view.
        long removed = sql(deploy, NOW, NOW, 1, template, "Done", 1);
        sql("INSERT INTO DeploymentComputerName (DEPLOYMENT_ID, COMPUTER_NAME) VALUES (?, 'PC-1'), (?, 'PC-2'), (?, 'PC-3'), (?, 'PC-4'), (?, 'PC-5')",
                scheduled, failed, manual, live, removed);
        // Scheduled, failed and live are paired with runs; manual has none.
        sql("INSERT INTO OSDTaskToAuditMapping (DEPLOYMENT_ID, TASK_STATUS_ID) VALUES (?, ?), (?, ?), (?, ?)", scheduled, latestRun, failed, earlierRun, live, liveRun);
        // Error 5 resolves to kb.DEPLOYMENT.5, the readKBURL expected on row 3, PC-2.
        sql("INSERT INTO DeploymentErrorCode (DEPLOYMENT_ID, SYSTEM_ERROR_CODE) VALUES (?, 5)", failed);

        String html = view("/TaskAuditView.do");
        // The removed deployment is left out; the latest start comes first.
        assertEquals(Arrays.asList("PC-3", "PC-4", "PC-1", "PC-2"), cells(html, "DeploymentComputerName.COMPUTER_NAME"));
        // The column shows the kind of run, in the same newest-first order as the computer names.
        assertEquals(Arrays.asList("Manual deployment", "Live task", "Scheduled deployment",
                "Scheduled deployment"), cells(html, "OSDDeploymentTaskStatus.TASK_COMPLETED_AT"));
        assertEquals("1 hr", cells(html, "Duration").get(2));
        assertTrue(cells(html, "DeploymentDetails.START_TIME").get(0).startsWith("Today, "));
        assertEquals("Win10 Template", cells(html, "DeploymentTemplate.TEMPLATE_NAME").get(0));
        // A running deployment (2) cannot be selected to terminate; a completed one (1) can.
        assertTrue(new JSONObject(payloads(html, "checkbox").get(0)).getBoolean("isDisabled"));
        // Index 2 is PC-1, completed with status 1.
        assertFalse(new JSONObject(payloads(html, "checkbox").get(2)).getBoolean("isDisabled"));
        // Row 3 is PC-2, the failed deployment with error code 5.
        assertEquals("http://localhost/kb/d5", new JSONObject(payloads(html, "DeploymentDetails.REMARKS").get(3)).getString("readKBURL"));

        // The task filter keeps only the latest run's deployment, so PC-2 from the earlier run is
        // absent.
        assertEquals(Arrays.asList("PC-1"), cells(view("/TaskAuditView.do?deploymentTaskId=" + task), "DeploymentComputerName.COMPUTER_NAME"));
        // The live deployment's status 7 matches status 1 along with PC-1, still newest first.
        assertEquals(Arrays.asList("PC-4", "PC-1"), cells(view("/TaskAuditView.do?deploymentStatus=1"), "DeploymentComputerName.COMPUTER_NAME"));
        // With deploymentTaskId -1 the failed PC-2 is still returned.
        assertEquals(Arrays.asList("PC-2"), cells(view("/TaskAuditView.do?deploymentStatus=0&deploymentTaskId=-1"), "DeploymentComputerName.COMPUTER_NAME"));

        // showDeployedTemplate=false also drops the template column.
        String export = view("/TaskAuditView.do?isExport=true&showDeployedTemplate=false");
        assertFalse(headers(export).contains("checkbox") || headers(export).contains("Action") || headers(export).contains("DeploymentTemplate.TEMPLATE_NAME"));
        assertEquals(Arrays.asList("In progress", "Completed", "Completed", "Failed"),
                cells(export, "DeploymentDetails.DEPLOYMENT_STATUS"));
        // "--" for the running and failed rows, Completed for the live one and a success message
        // for the scheduled one.
        assertEquals(Arrays.asList("--", "Completed", "Deployment completed successfully", "--"), cells(export, "PostDeploymentStatus"));
        assertEquals("Failed to apply", cells(export, "DeploymentDetails.REMARKS").get(3));
    }

    // V-9, V-10, V-12: export and a user without a write role get no selection or action columns.
    @Test
    public void exportAndReadOnlyUserHideSelectionAndActions() throws Exception {
        // Export of each view must drop the selection, action and user-account columns.
        for (String path : new String[]{"/MACSettingsView.do", "/OsdPackagesView.do", "/TaskAuditView.do"}) {
            List<String> export = headers(view(path + "?isExport=true"));
            assertFalse(path, export.contains("Action") || export.contains("checkbox") || export.contains("User Accounts"));
        }
        // Without write roles, selection and action columns go but User Accounts stays, unlike in
        // export.
        setWriteRoles(false);
        try {
            for (String path : new String[]{"/MACSettingsView.do", "/OsdPackagesView.do", "/TaskAuditView.do"}) {
                List<String> readOnly = headers(view(path));
                assertFalse(path, readOnly.contains("Action") || readOnly.contains("checkbox"));
            }
            assertTrue(headers(view("/MACSettingsView.do")).contains("User Accounts"));
        } finally {
            // Restored in finally so later tests see write roles again even after a failure.
            setWriteRoles(true);
        }
    }
}
