/*
 * Tests the USMT backup action through calls to /usmt.do. The class setup registers the WORKGROUP
 * and CORP domains and writes a directory with one CORP user and two CORP computers, a desktop and
 * a server. It adds a root credential for each domain and creates the UsmtStore share repository,
 * whose ID every backup uses. addTargets adds workgroup computers as targets and polls until the
 * server finishes. startBackup begins backups of those targets on a share. The tests cover
 * choosing and removing targets, starting, stopping, pausing and deleting backups, the lookups,
 * and backups that cannot start.
 */
package com.me.osd.webclient.usmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.StrutsActionTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsmtBackupActionTest extends StrutsActionTestBase {
    /**
     * The WORKGROUP root credential's ID. Each target added to WORKGROUP is expected to be mapped
     * to it.
     */
    private static long credentialID;
    /**
     * The UsmtStore repository ID, kept as text because it is sent unchanged as shareRepositoryID.
     */
    private static String shareID;

    @BeforeClass
    public static void domainsAndShare() throws Exception {
        addManagedDomain(101, "WORKGROUP", false);
        addManagedDomain(102, "CORP", true);
        File directory = new File(serverHome, "conf/directory.json");
        directory.getParentFile().mkdirs();
        // CORP lists DESK1 with a desktop OS and SRV1 with a server OS. The AD computer list later
        // offers only DESK1, and GHOST is rejected because it is not listed at all.
        Files.writeString(directory.toPath(), "{\"domains\":[{\"name\":\"CORP\",\"adDomainName\":\"corp.example.com\",\"users\":[{\"sAMAccountName\":\"adadmin\",\"password\":\"secret\"}],"
                + "\"computers\":[{\"name\":\"DESK1\",\"objectGUID\":\"g1\",\"operatingSystem\":\"Windows 10 Pro\"},{\"name\":\"SRV1\",\"objectGUID\":\"g2\",\"operatingSystem\":\"Windows Server 2019\"}]}]}");
        credentialID = addCredential("wgRoot", "admin", "pw", "WG", "WORKGROUP");
        addCredential("corpRoot", "adadmin", "secret", "AD", "CORP");
        new File(serverHome, "shares/nas1/usmt").mkdirs();
        JSONObject share = new JSONObject(post("/shareRepository.do", "actionToCall", "addShareRepo", "shareName", "UsmtStore", "sharePath", "\\\\nas1\\usmt",
                "ipAddress", "", "computerName", "nas1", "fqdn", "", "lastAccess", "1", "credentialId", String.valueOf(credentialID)).body());
        // The addShareRepo answer carries the new repository's ID under its Error key, and that
        // value becomes shareID.
        shareID = share.get("Error").toString();
    }

    /** Adds the workgroup computers as targets, as the target dialog does, and waits for the result; their IDs. */
    private static JSONArray addTargets(String... names) throws Exception {
        JSONArray computers = new JSONArray();
        for (String name : names) {
            computers.put(new JSONObject().put("name", name).put("domainName", "WORKGROUP").put("OS_NAME", "Windows 11"));
        }
        // addTargets answers at once with a TIMESTAMP. That value then identifies the request when
        // asking addTargetResponse for its outcome.
        long timestamp = new JSONObject(post("/usmt.do", "actionToCall", "addTargets", "remoteOfficeID", "1", "computerList", computers.toString()).body()).getLong("TIMESTAMP");
        // Up to 100 polls 50 ms apart, about five seconds of waiting. The loop returns the
        // resource IDs as soon as inprogressState turns false, or fails the test if it never does.
        for (int i = 0; i < 100; i++) {
            JSONObject result = new JSONObject(get("/usmt.do?actionToCall=addTargetResponse&TIMESTAMP=" + timestamp).body());
            if (!result.getBoolean("inprogressState")) {
                return result.getJSONArray("OSDResourceIDs");
            }
            Thread.sleep(50);
        }
        throw new AssertionError("targets not added");
    }

    /**
     * Every backup is started with USMT_USER_SETTINGS 1 and ADD_TO_COMPUTER_SETTINGS true. Only
     * the targets and the share vary.
     */
    private static JSONObject startBackup(JSONArray resourceIDs, String share) throws Exception {
        return new JSONObject(post("/usmt.do", "actionToCall", "startBackup", "shareRepositoryID", share, "USMT_USER_SETTINGS", "1",
                "ADD_TO_COMPUTER_SETTINGS", "true", "osdResourceIDs", resourceIDs.toString()).body());
    }

    // S-25: computers are checked, added as USMT targets with the domain's root credential, their
    // IP changed and then removed again; the AD computer list offers desktops only.
    @Test
    public void chooseAddAndRemoveTargets() throws Exception {
        // pc1 is a workgroup name and DESK1 is in the directory, so both are valid. GHOST is
        // missing from the directory and the last name is blank, so both are invalid, the blank
        // one reported as "".
        JSONArray computers = new JSONArray("[{\"name\":\"pc1\",\"domainName\":\"WORKGROUP\",\"isADDomain\":false},{\"name\":\"DESK1\",\"domainName\":\"CORP\",\"isADDomain\":true},"
                + "{\"name\":\"GHOST\",\"domainName\":\"CORP\",\"isADDomain\":true},{\"name\":\" \",\"domainName\":\"WORKGROUP\",\"isADDomain\":false}]");
        JSONObject checked = new JSONObject(post("/usmt.do", "actionToCall", "validateTargets", "computerList", computers.toString()).body());
        assertEquals("[\"pc1\",\"DESK1\"]", checked.getJSONArray("validTargetList").toString());
        assertEquals("[\"GHOST\",\"\"]", checked.getJSONArray("invalidTargetList").toString());
        JSONObject adComputers = new JSONObject(get("/usmt.do?actionToCall=computerList&domainName=CORP&isADDomain=true").body());
        assertEquals(1, adComputers.getJSONArray("unmanagedComputerList").length());
        assertEquals("DESK1", adComputers.getJSONArray("unmanagedComputerList").getJSONObject(0).getString("name"));

        // The two targets come back in the order given, so index 0 is pc1 and index 1 is pc2.
        JSONArray targets = addTargets("pc1", "pc2");
        assertEquals(2, targets.length());
        long first = targets.getLong(0);
        // Added targets are stored with AGENT_TYPE 4 and the OS name sent by the dialog. After
        // removeMultipleTargets, the same rows remain with AGENT_TYPE 0.
        assertEquals(4, value("SELECT AGENT_TYPE FROM OSDResource WHERE OSD_RESOURCE_ID = ?", first));
        assertEquals("Windows 11", value("SELECT OS_NAME FROM OSDResource WHERE OSD_RESOURCE_ID = ?", first));
        assertEquals(credentialID, value("SELECT CREDENTIAL_ID FROM ResourceCredentialMapping WHERE OSD_RESOURCE_ID = ?", targets.getLong(1)));
        String inProgress = get("/usmt.do?actionToCall=resInprogress&resName=pc2&domainName=WORKGROUP").body();
        assertEquals(targets.getLong(1), new JSONObject(inProgress).getLong("OSD_RESOURCE_ID"));

        assertEquals("true", get("/usmt.do?actionToCall=toggleTargetIP&resID=" + first + "&computerName=pc1&ipAddress=127.0.0.7").body());
        // 300 is out of range for an IP octet, so the change is refused and the address stored
        // before stays 127.0.0.7.
        assertEquals("false", get("/usmt.do?actionToCall=toggleTargetIP&resID=" + first + "&computerName=pc1&ipAddress=300.1.1.1").body());
        assertEquals("127.0.0.7", value("SELECT IP_ADDRESS FROM OSDResource WHERE OSD_RESOURCE_ID = ?", first));
        assertEquals("true", post("/usmt.do", "actionToCall", "removeMultipleTargets", "osdResourceIDs", targets.toString()).body());
        assertEquals(2L, value("SELECT COUNT(*) FROM OSDResource WHERE AGENT_TYPE = 0 AND OSD_RESOURCE_ID IN (?, ?)", first, targets.getLong(1)));
    }

    // S-24: a backup of two computers is started, one is stopped and paused through its connected
    // agent, and both are deleted with their folders.
    @Test
    public void startStopAndDeleteBackups() throws Exception {
        JSONArray targets = addTargets("desk1", "desk2");
        JSONObject started = startBackup(targets, shareID);
        JSONArray backupIDs = started.getJSONArray("usmtBackupIDs");
        assertEquals(2, backupIDs.length());
        long backupID = backupIDs.getLong(0);
        // A new backup starts with status 14 and records the creating login, admin. Its name
        // starts with the computer name in upper case, so desk1 gives a name beginning DESK1_.
        assertEquals(14, value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = ?", backupID));
        assertEquals("admin", value("SELECT BACKUP_CREATED_BY FROM USMTBackupDetails WHERE USMT_BACKUP_ID = ?", backupID));
        String backupName = (String) value("SELECT USMT_BACKUP_NAME FROM USMTBackupDetails WHERE USMT_BACKUP_ID = ?", backupID);
        assertTrue(backupName, backupName.startsWith("DESK1_"));
        assertEquals(1, value("SELECT LAST_USMT_VERSION FROM USMTResourceDetails WHERE OSD_RESOURCE_ID = ?", targets.getLong(1)));

        // The agent connects before stopBackup so the pushed request can be read from the queue,
        // waiting up to ten seconds.
        BlockingQueue<String> agent = connectAgent(targets.getLong(0));
        get("/usmt.do?actionToCall=stopBackup&usmtBackupID=" + backupID);
        JSONObject request = new JSONObject(agent.poll(10, TimeUnit.SECONDS)).getJSONObject("UserProfileReq");
        assertEquals(5, request.getInt("PROFILE_REQ_TYPE"));
        assertEquals(backupID, request.getLong("USMT_BACKUP_ID"));
        // Stop pushes request type 5 and sets the status to 7. Pause then pushes type 3 and sets
        // it to 6. Each action logs one event whose remark argument is the backup name, which
        // makes two events.
        assertEquals(7, value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = ?", backupID));
        get("/usmt.do?actionToCall=pauseBackup&usmtBackupID=" + backupID);
        assertEquals(3, new JSONObject(agent.poll(10, TimeUnit.SECONDS)).getJSONObject("UserProfileReq").getInt("PROFILE_REQ_TYPE"));
        assertEquals(6, value("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = ?", backupID));
        assertEquals(2L, value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE IN (10053, 10054) AND REMARKS_ARGS = ?", backupName));

        // A file is placed in the backup's USMT folder on the share. Deletion must remove the
        // whole folder named after the backup, which is the parent checked below.
        File folder = new File(serverHome, "shares/nas1/usmt/" + backupName + "/USMT");
        folder.mkdirs();
        Files.writeString(new File(folder, "USMT.MIG").toPath(), "state");
        assertEquals("multipleUsmtBackupDeletionSuccess", get("/usmt.do?actionToCall=deleteBackup&usmtBackupIDs=" + backupID + "," + backupIDs.getLong(1)).body());
        assertFalse(folder.getParentFile().exists());
        // Deleting keeps one version row per backup with STATUS 2, but removes the rows from
        // USMTBackupDetails.
        assertEquals(2L, value("SELECT COUNT(*) FROM USMTBackupVersionDetails WHERE STATUS = 2 AND USMT_BACKUP_ID IN (?, ?)", backupID, backupIDs.getLong(1)));
        assertEquals(0L, value("SELECT COUNT(*) FROM USMTBackupDetails WHERE USMT_BACKUP_ID IN (?, ?)", backupID, backupIDs.getLong(1)));
    }

    // S-26: completed backups are listed for the office with their templates; the home page and
    // the delete alert state are shown.
    @Test
    public void backupLookups() throws Exception {
        JSONArray backupIDs = startBackup(addTargets("lab1", "lab2"), shareID).getJSONArray("usmtBackupIDs");
        long first = backupIDs.getLong(0);
        // The status is set to 1 directly in the table so that the two backups appear in the
        // completed list.
        sql("UPDATE USMTBackupDetails SET USMT_BACKUP_STATUS = 1 WHERE USMT_BACKUP_ID IN (?, ?)", first, backupIDs.getLong(1));
        JSONArray listed = new JSONObject(get("/usmt.do?actionToCall=usmtBackupList").body()).getJSONArray("usmtBackupList");
        String names = listed.toString();
        assertTrue(names, names.contains("\"USMT_BACKUP_NAME\":\"LAB1_") && names.contains("\"USMT_BACKUP_NAME\":\"LAB2_"));
        // The list shows each backup's storage location as the share path of its repository.
        assertEquals("\\\\nas1\\usmt", listed.getJSONObject(0).getString("STORAGE_LOCATION"));
        assertEquals("Local Office", new JSONObject(get("/usmt.do?actionToCall=userProfileDetails&usmtBackupID=" + first).body()).getString("BRANCH_OFFICE_NAME"));

        // Links template 5 to the first backup through action 15. mappedSettings then maps
        // template ID 5 to its name, and the backup is later refused for deletion.
        sql("INSERT INTO DeploymentTemplate (TEMPLATE_ID, TEMPLATE_NAME, STATUS) VALUES (5, 'Migrate', 1)");
        sql("INSERT INTO PostDeploymentActions (ACTIONS_ID, TEMPLATE_ID) VALUES (15, 5)");
        sql("INSERT INTO USMTBackupToTemplateRel (ACTIONS_ID, USMT_BACKUP_ID) VALUES (15, ?)", first);
        JSONObject mapped = new JSONObject(get("/usmt.do?actionToCall=mappedSettings&usmtBackupID=" + first).body());
        assertEquals("Migrate", mapped.getJSONObject("mappedTemplates").getString("5"));
        // the template's stored USMT user password is handed only to a user with the write role
        sql("INSERT INTO UserProfileToTemplateRel (USER_PROFILE_MAPPING_ID, ACTIONS_ID) VALUES (25, 15)");
        sql("INSERT INTO TemplateUsmtUserPassword VALUES (25, 'Usmt#Pw1')");
        String userKey = "/usmt.do?actionToCall=usmtUserKey&templateID=5&USMT_USER_ID=25";
        assertEquals("Usmt#Pw1", new JSONObject(get(userKey).body()).getString("USMT_USER_PASSWORD"));
        // Removes every role ending in _Write from login 1. The finally block adds them back with
        // MERGE so that the following steps and tests keep write access.
        sql("DELETE FROM LoginRoleMapping WHERE LOGIN_ID = 1 AND ROLE_ID IN (SELECT ROLE_ID FROM FrameworkRole WHERE ROLE_NAME LIKE '%_Write')");
        try {
            assertFalse(get(userKey).body().contains("Usmt#Pw1"));
        } finally {
            sql("MERGE INTO LoginRoleMapping (LOGIN_ID, ROLE_ID) KEY (LOGIN_ID, ROLE_ID) SELECT 1, ROLE_ID FROM FrameworkRole WHERE ROLE_NAME LIKE '%_Write'");
        }

        // A backup an active template uses is not deleted.
        assertEquals("multiplebackupDeletionFailed", get("/usmt.do?actionToCall=deleteBackup&usmtBackupIDs=" + first).body());
        assertEquals(1L, value("SELECT COUNT(*) FROM USMTBackupDetails WHERE USMT_BACKUP_ID = ?", first));

        String home = get("/usmt.do?actionToCall=showBackups").body();
        // Backups exist, so the home page is not in its empty state and selects the usmt tree
        // node.
        assertEquals("false", attr(home, "emptyState"));
        assertEquals("usmt", attr(home, "selectedTreeElem"));
        // The delete alert state is true until a deletion is sent with checkBoxSelected=true.
        // After that it reads false.
        assertEquals("true", get("/usmt.do?actionToCall=deleteAlertState").body());
        get("/usmt.do?actionToCall=deleteBackup&checkBoxSelected=true&usmtBackupIDs=" + backupIDs.getLong(1));
        assertEquals("false", get("/usmt.do?actionToCall=deleteAlertState").body());
    }

    // S-24: a computer whose backup is still running, or a share that can't be reached, starts no
    // new backup.
    @Test
    public void backupsThatCannotStart() throws Exception {
        JSONArray targets = addTargets("busy1");
        startBackup(targets, shareID);
        // A second start for the same computer returns no new backup IDs. It lists the computer as
        // still in progress, and only one backup row exists for it.
        JSONObject again = startBackup(targets, shareID);
        assertFalse(again.has("usmtBackupIDs"));
        assertEquals(targets.toString(), again.getJSONArray("usmtBackupInprogressResources").toString());
        assertEquals(1L, value("SELECT COUNT(*) FROM USMTBackupDetails WHERE OSD_RESOURCE_ID = ?", targets.getLong(0)));

        // The repository is pointed at a path with no folder behind it, so a new target's backup
        // reports the repository as unavailable. The finally block restores the path for other
        // tests.
        sql("UPDATE ShareRepository SET STORAGE_LOCATION = '\\\\nas2\\gone' WHERE SHARE_REPOSITORY_NAME = 'UsmtStore'");
        try {
            JSONObject unreachable = startBackup(addTargets("idle1"), shareID);
            assertFalse(unreachable.getBoolean("isImageRepositoryAvailable"));
            assertFalse(unreachable.has("usmtBackupIDs"));
        } finally {
            sql("UPDATE ShareRepository SET STORAGE_LOCATION = '\\\\nas1\\usmt' WHERE SHARE_REPOSITORY_NAME = 'UsmtStore'");
        }
    }
}
