/*
 * Tests the USMT backup REST endpoints against backups, repositories and offices seeded into the
 * test server's data base. The first test seeds four backups of one computer, three of them in two
 * offices' repositories with a successful version row and one with a failed version row. It then
 * checks the listing, its office filter, a backup's user profiles and computer, and the 404 for an
 * unknown backup. The second test sets the default password and toggles password expiry, reading
 * each back through the same endpoints.
 */
package com.me.osd.imaging.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.ShareRepositoryTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class USMTBackupApiTest extends ShareRepositoryTestBase {
    private static final String BACKUPS = "/api/osdeployer/usmtbackups/";
    private static final String PASSWORD_JSON = "application/defaultPassword.v1+json";

    /**
     * Collects the key's value from each object in array order, so a test can compare a whole
     * column of a response in one assertion.
     */
    private static List<Object> values(JSONArray items, String key) {
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < items.length(); i++) {
            values.add(items.getJSONObject(i).get(key));
        }
        return values;
    }

    /** A backup as the agent reports it: its row, its version row with the given status. */
    private static void backup(long id, String name, int versionStatus, long repository, long resource) throws Exception {
        sql("INSERT INTO USMTBackupVersionDetails (USMT_BACKUP_ID, OSD_RESOURCE_ID, STATUS, USMT_VERSION) VALUES (?, ?, ?, 1)", id, resource, versionStatus);
        sql("INSERT INTO USMTBackupDetails (USMT_BACKUP_ID, USMT_BACKUP_NAME, USMT_BACKUP_STATUS, USMT_LOCATION_ID, OSD_RESOURCE_ID, IS_USMT_FILE_AVAILABLE) "
                + "VALUES (?, ?, 1, ?, ?, TRUE)", id, name, repository, resource);
    }

    // R-27 (browse USMT backups): successful backups by remote office, their user profiles and computer
    @Test
    public void successfulBackupsAreListedByOfficeWithTheirUserProfilesAndComputer() throws Exception {
        long credentialID = addDomainAndCredential();
        shareFolder("fileserver", "backups");
        long localRepo = addImageRepository("Backups", "\\\\fileserver\\backups", credentialID, 1);
        long branch = addRemoteOffice("Branch");
        long branchRepo = addImageRepository("BranchBackups", "\\\\branchserver\\backups", credentialID, branch);
        long pc = addResource("PC1", "usmt");
        // Backups 1 to 3 get version status 1 and backup 4 gets 0, so backup 4 differs from backup
        // 1 in its version status only.
        backup(1, "PC1_first", 1, localRepo, pc);
        backup(2, "PC1_second", 1, localRepo, pc);
        backup(3, "PC1_branch", 1, branchRepo, pc);
        backup(4, "PC1_failed", 0, localRepo, pc);
        sql("INSERT INTO UserProfileDetails (USER_NAME, GROUP_NAME, IS_DOMAIN_USER, DOMAIN_NAME) VALUES ('alice', 'Users', 1, 'WORKGRP'), ('bob', 'Administrators', 0, 'PC1')");
        // Links every profile in the table, alice and bob, to backup 1 only.
        sql("INSERT INTO BackupUserProfileRel (USER_PROFILE_ID, USMT_BACKUP_ID) SELECT USER_PROFILE_ID, 1 FROM UserProfileDetails");

        JSONArray all = array(get(BACKUPS));
        // Backup 4 is absent though its backup row has status 1, so the listing goes by the
        // version status; the rest come in ID order.
        assertEquals(Arrays.asList("PC1_first", "PC1_second", "PC1_branch"), values(all, "backupName"));
        // The path is the repository's storage location, then the backup name, then USMT.MIG.
        assertEquals("\\\\fileserver\\backups\\PC1_first\\USMT.MIG", all.getJSONObject(0).getString("backupPath"));
        assertEquals(Arrays.asList("PC1_branch"), values(array(get(BACKUPS + "?remoteOfficeIDs=" + branch)), "backupName"));
        // Office 1 holds localRepo, so listing offices 1 and branch returns all three successful
        // backups.
        assertEquals(3, array(get(BACKUPS + "?remoteOfficeIDs=1," + branch)).length());

        JSONArray profiles = array(get(BACKUPS + "1/userProfiles"));
        assertEquals(Arrays.asList("alice", "bob"), values(profiles, "userName"));
        // Follows the IS_DOMAIN_USER values 1 and 0 seeded for alice and bob.
        assertEquals(Arrays.asList(true, false), values(profiles, "isDomainUser"));
        assertEquals("PC1", json(get(BACKUPS + "2/resource"), 200).getString("computerName"));
        // Backup 99 was never inserted, so both sub-resources answer 404 with the same error code.
        assertError(get(BACKUPS + "99/userProfiles"), 404, "OSDUSMT0001");
        assertError(get(BACKUPS + "99/resource"), 404, "OSDUSMT0001");
    }

    // R-28 (USMT default password and password expiry)
    @Test
    public void theDefaultPasswordAndPasswordExpiryAreStoredInTheSettings() throws Exception {
        // No password is set before the PUT, so the first read reports none configured.
        assertFalse(json(get(BACKUPS + "defaultPassword"), 200).getBoolean("isDefaultPasswordConfigured"));
        assertTrue(json(call("PUT", BACKUPS + "defaultPassword", PASSWORD_JSON, "{\"password\":\"S3cret\"}"), 200).getBoolean("isDefaultPasswordUpdated"));
        JSONObject password = json(get(BACKUPS + "defaultPassword"), 200);
        assertTrue(password.getBoolean("isDefaultPasswordConfigured"));
        assertEquals("S3cret", password.getString("password"));
        // A body without a password field is rejected with 400.
        assertError(call("PUT", BACKUPS + "defaultPassword", PASSWORD_JSON, "{}"), 400, "GENERIC0001");

        assertFalse(json(get(BACKUPS + "passwordExpiry/status"), 200).getBoolean("passwordExpiryStatus"));
        assertTrue(json(call("PUT", BACKUPS + "passwordExpiry/enable", null, null), 200).getBoolean("isPasswordExpiryEnabled"));
        // Enabling expiry writes true to the single OSDSettings row, which the status endpoint
        // then reads back.
        assertEquals(Arrays.asList(true), column("SELECT USMT_EXPIRE_PASSWORD FROM OSDSettings"));
        assertTrue(json(get(BACKUPS + "passwordExpiry/status"), 200).getBoolean("passwordExpiryStatus"));
        assertTrue(json(call("PUT", BACKUPS + "passwordExpiry/disable", null, null), 200).getBoolean("isPasswordExpiryDisabled"));
        assertFalse(json(get(BACKUPS + "passwordExpiry/status"), 200).getBoolean("passwordExpiryStatus"));
    }
}
