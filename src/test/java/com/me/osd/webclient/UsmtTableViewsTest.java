package com.me.osd.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** User-state (USMT) backups and the computers chosen for a backup, as table views. */
public class UsmtTableViewsTest extends TableViewTestBase {
    private static final long NOW = System.currentTimeMillis();
    private static long completed, running;

    @BeforeClass
    public static void addBackups() throws Exception {
        String backup = "INSERT INTO USMTBackupDetails (USMT_BACKUP_ID, USMT_BACKUP_NAME, USMT_BACKUP_STATUS, USMT_BACKUP_FILE_SIZE, IS_USMT_FILE_AVAILABLE, CAPTURED_OS,"
                + " BACKUP_INITIATED_TIME, BACKUP_CREATED_TIME, USMT_USER_SETTINGS, REMARKS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String version = "INSERT INTO USMTBackupVersionDetails (STATUS) VALUES (?)";
        completed = sql(version, 1);
        sql(backup, completed, "Backup-A", 1, 1536L, true, "Windows 10", NOW - 90061000L, NOW, 1, "Done");
        long failed = sql(version, 1);
        sql(backup, failed, "Backup-B", 0, -1L, false, "Windows 10", NOW, NOW, 3, "The backup share could not be reached in time");
        running = sql(version, 1);
        sql(backup, running, "Backup-C", 2, 1048576L, true, "Windows 7", NOW, -1L, 2, "Copying");
        long waiting = sql(version, 1);
        sql(backup, waiting, "Backup-D", -1, -1L, false, "Windows 10", NOW, -1L, 1, "");
        long installing = sql(version, 1);
        sql(backup, installing, "Backup-E", 12, -1L, false, "Windows 7", NOW, -1L, 1, "");
        long oldVersion = sql(version, 0);
        sql(backup, oldVersion, "Backup-Old", 1, 1L, true, "Windows 10", NOW, NOW, 1, "");
        // Overall progress rows (user -1) and a per-user row, which the view leaves out.
        sql("INSERT INTO USMTBackupInProgress (USMT_BACKUP_ID, USMT_BACKUP_USER_ID, COMPLETED_PERCENT) VALUES (?, -1, 42.5), (?, 5, 10), (?, -1, 0), (?, -1, 100)",
                running, running, installing, completed);
        sql("INSERT INTO USMTBackupErrorCode (USMT_BACKUP_ID, SYSTEM_ERROR_CODE) VALUES (?, 112)", failed);
        long profile = sql("INSERT INTO UserProfileDetails (USER_NAME) VALUES ('alice')");
        long profile2 = sql("INSERT INTO UserProfileDetails (USER_NAME) VALUES ('bob')");
        sql("INSERT INTO BackupUserProfileRel (USER_PROFILE_ID, USMT_BACKUP_ID) VALUES (?, ?), (?, ?)", profile, completed, profile2, completed);
        long template = sql("INSERT INTO DeploymentTemplate (TEMPLATE_NAME, STATUS) VALUES ('Restore template', 1)");
        long actions = sql("INSERT INTO PostDeploymentActions (TEMPLATE_ID) VALUES (?)", template);
        sql("INSERT INTO USMTBackupToTemplateRel (ACTIONS_ID, USMT_BACKUP_ID) VALUES (?, ?)", actions, completed);
        File conf = new File(serverHome, "conf");
        conf.mkdirs();
        Files.write(new File(conf, "osd-product.properties").toPath(), "kb.IMAGE_CREATION.112=http://localhost/kb/112\n".getBytes());
    }

    private static List<String> names(String query) throws Exception {
        return cells(view("/UsmtBackupView.do" + query), "USMTBackupDetails.USMT_BACKUP_NAME");
    }

    // V-13
    @Test
    public void backupsByStatusGroupAndSystem() throws Exception {
        String html = view("/UsmtBackupView.do?usmtBackupStatus=-4");
        List<String> names = cells(html, "USMTBackupDetails.USMT_BACKUP_NAME");
        assertEquals(5, names.size());
        assertTrue(names.get(0), names.get(0).contains("share1_ON.png") && names.get(0).endsWith("<a href=\"/usmt.do?actionToCall=backupDetails&usmtBackupID=" + completed + "\">Backup-A</a>"));
        assertTrue(names.get(1), names.get(1).contains("share1_OFF.png") && names.get(1).endsWith("&nbsp;Backup-B"));
        assertEquals(Arrays.asList("1.50 KB", "--", "1.00 MB", "--", "--"), cells(html, "USMTBackupDetails.USMT_BACKUP_FILE_SIZE"));
        assertEquals("1 day 1 hr 1 min 1 sec ", cells(html, "Duration").get(0));
        assertEquals(Arrays.asList("All users", "Local users", "Domain users"),
                cells(html, "USMTBackupDetails.USMT_USER_SETTINGS").subList(0, 3));
        List<String> status = cells(html, "USMTBackupDetails.USMT_BACKUP_STATUS");
        assertTrue(status.get(2), status.get(2).contains("&nbsp;42.5%&nbsp;"));
        assertTrue(status.get(3), status.get(3).contains("Not started"));
        assertTrue(cells(html, "UserCount").get(0).endsWith(">2</span>"));
        assertTrue(cells(html, "MappedTemplates").get(0).contains("onclick='showMappedTemplates(" + completed + ")'>1</span>"));
        assertTrue(cells(html, "MappedTemplates").get(1).endsWith(">0</span>"));
        assertEquals("<span title=\"The backup share could not be reached in time\">The backup share could...&nbsp;<a href='http://localhost/kb/112' target='_blank'>Read more</a></span>",
                cells(html, "USMTBackupDetails.REMARKS").get(1));
        assertTrue(cells(html, "USMTBackupDetails.REMARKS").get(3).startsWith("<span title=\"The user profile backup has not started yet.\">"));
        List<String> boxes = cells(html, "USMTBackupDetails.USMT_BACKUP_ID");
        assertTrue(boxes.get(0).endsWith("selectDeselectGlobalCheck(this)\">") && boxes.get(2).endsWith(" disabled>"));
        assertTrue(cells(html, "Action").get(0).contains("listUSMTBackupAction('" + completed + "','1')"));

        assertEquals(1, names("?usmtBackupStatus=0").size());
        assertTrue(names("?usmtBackupStatus=-1").get(0).endsWith("Backup-D"));
        assertEquals(2, names("?usmtBackupStatus=2").size());
        assertTrue(names("?usmtBackupStatus=1").get(0).endsWith("Backup-A</a>"));
        List<String> windows7 = names("?osName=Windows%207");
        assertTrue(windows7.size() == 2 && windows7.get(0).endsWith("Backup-C") && windows7.get(1).endsWith("Backup-E"));
    }

    // V-14
    @Test
    public void computersChosenForABackup() throws Exception {
        long alpha = sql("INSERT INTO OSDResource (COMPUTER_NAME, IP_ADDRESS) VALUES ('PC-Alpha', '127.0.0.10')");
        long oneil = sql("INSERT INTO OSDResource (COMPUTER_NAME, IP_ADDRESS) VALUES ('PC-O''Neil', '127.0.0.11')");
        long other = sql("INSERT INTO OSDResource (COMPUTER_NAME, IP_ADDRESS) VALUES ('PC-Other', '127.0.0.12')");
        sql("INSERT INTO OSDResourceRelation (RESOURCE_ID, OSD_RESOURCE_ID) VALUES (100, ?), (101, ?)", alpha, other);
        long credential = sql("INSERT INTO Credential (CREDENTIAL_NAME, CRD_USERNAME) VALUES ('DomCred', 'dom\\admin')");
        sql("INSERT INTO ResourceCredentialMapping (OSD_RESOURCE_ID, CREDENTIAL_ID) VALUES (?, ?)", oneil, credential);
        String ids = "?osdResourceIDs=" + URLEncoder.encode("[" + alpha + "," + oneil + "]", StandardCharsets.UTF_8);

        String html = view("/UsmtComputerListView.do" + ids);
        assertEquals(Arrays.asList("PC-Alpha", "PC-O'Neil"), cells(html, "OSDResource.COMPUTER_NAME"));
        assertTrue(cells(html, "OSDResource.OSD_RESOURCE_ID").get(0).startsWith("<input type=\"checkbox\" value=\"" + alpha + "\""));
        assertEquals(Arrays.asList("", "DomCred (dom\\admin)"), cells(html, "Credential"));
        String ip = cells(html, "OSDResource.IP_ADDRESS").get(1);
        assertTrue(ip, ip.contains("value=\"127.0.0.11\"") && ip.contains("toggleTargetIP(" + oneil + ",'PC-O\\u0027Neil' )"));
        assertTrue(cells(html, "Action").get(0).contains("removeUSMTTarget('" + alpha + "','PC-Alpha')"));

        assertEquals(Arrays.asList("PC-Alpha"), cells(view("/UsmtComputerListView.do" + ids + "&resourceType=1"), "OSDResource.COMPUTER_NAME"));
        assertEquals(Arrays.asList("PC-O'Neil"), cells(view("/UsmtComputerListView.do" + ids + "&resourceType=2"), "OSDResource.COMPUTER_NAME"));
    }

    // V-13, V-14: export shows status text and leaves out selection and action columns; so does a user without the imaging write role.
    @Test
    public void exportAndReadOnlyUserOfUsmtViews() throws Exception {
        String export = view("/UsmtBackupView.do?isExport=true");
        assertEquals(Arrays.asList("USMTBackupDetails.USMT_BACKUP_NAME", "USMTBackupDetails.CAPTURED_OS", "USMTBackupDetails.USMT_BACKUP_FILE_SIZE",
                "USMTBackupDetails.USMT_BACKUP_STATUS", "USMTBackupDetails.BACKUP_INITIATED_TIME", "Duration", "USMTBackupDetails.USMT_USER_SETTINGS",
                "USMTBackupDetails.REMARKS"), headers(export));
        assertEquals(Arrays.asList("Backup-A", "Backup-B", "Backup-C", "Backup-D", "Backup-E"), cells(export, "USMTBackupDetails.USMT_BACKUP_NAME"));
        assertEquals(Arrays.asList("Completed", "Failed", "42.5 %", "Not started", "Installing the agent"),
                cells(export, "USMTBackupDetails.USMT_BACKUP_STATUS"));
        assertEquals("The backup share could not be reached in time", cells(export, "USMTBackupDetails.REMARKS").get(1));
        List<String> computers = headers(view("/UsmtComputerListView.do?isExport=true"));
        assertEquals(Arrays.asList("OSDResource.COMPUTER_NAME", "OSDResource.IP_ADDRESS", "Credential"), computers);

        setWriteRoles(false);
        try {
            String backups = view("/UsmtBackupView.do");
            assertFalse(headers(backups).contains("Action") || backups.contains("selectAll"));
            assertEquals("", cells(backups, "USMTBackupDetails.USMT_BACKUP_ID").get(0));
            assertFalse(headers(view("/UsmtComputerListView.do")).contains("Action"));
        } finally {
            setWriteRoles(true);
        }
    }
}
