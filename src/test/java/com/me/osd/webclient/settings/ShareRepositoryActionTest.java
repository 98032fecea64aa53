/*
 * Exercises shareRepository.do: adding, listing, updating and deleting image repositories on nas1
 * folders, creating new shares in a folder on this server, and refusing duplicate paths, reserved
 * or taken names, and unreachable folders. One credential and the nas1 folders are set up once for
 * all tests. Each test uses its own share names, and in particular Backup is added inside the test
 * that checks it, so the tests do not depend on their order.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.StrutsActionTestBase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShareRepositoryActionTest extends StrutsActionTestBase {
    /**
     * ID of the credential created once for the class, sent as credentialId or credentialID by
     * every request.
     */
    private static String credentialID;

    @BeforeClass
    public static void credentialAndShares() throws Exception {
        addManagedDomain(101, "WORKGROUP", false);
        credentialID = String.valueOf(addCredential("shareCred", "admin", "pw", "WG", "WORKGROUP"));
        // Creates every folder that the tests' \\nas1 paths point to; \\nas1\missing is left out
        // on purpose so that it cannot be reached.
        for (String folder : new String[]{"images", "images2", "backup", "moved"}) {
            new File(serverHome, "shares/nas1/" + folder).mkdirs();
        }
    }

    private static JSONObject addShare(String name, String path) throws Exception {
        return new JSONObject(post("/shareRepository.do", "actionToCall", "addShareRepo", "shareName", name, "sharePath", path,
                "ipAddress", "127.0.0.1", "computerName", "nas1", "fqdn", "nas1.lab", "lastAccess", "1", "credentialId", credentialID).body());
    }

    // S-23: two image repositories are added, listed on the page, moved to another folder and
    // deleted, each step logged.
    @Test
    public void addShowUpdateAndDeleteRepositories() throws Exception {
        JSONObject first = addShare("Images", "\\\\nas1\\images");
        JSONObject second = addShare("Images2", "\\\\nas1\\images2");
        assertTrue(first.getBoolean("ShareRepository") && second.getBoolean("ShareRepository"));
        // On success, the answer carries the new share's ID under the Error key.
        long secondID = second.getLong("Error");
        assertEquals("\\\\nas1\\images2", value("SELECT STORAGE_LOCATION FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", secondID));
        // A new share is expected to be linked to branch office 1.
        assertEquals(1L, value("SELECT BRANCH_OFFICE_ID FROM ShareRepoToBranchOfficeRel WHERE SHARE_REPOSITORY_ID = ?", secondID));
        // Event 10008 is logged once per add; LIKE 'Images%' matches both Images and Images2.
        assertEquals(2L, value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE = 10008 AND REMARKS_ARGS LIKE 'Images%'"));

        String page = get("/shareRepository.do?actionToCall=showShareRepository").body();
        assertTrue(page, page.contains("<li>emptyState: <ul><li>showImageRepo: false</li></ul></li>"));
        // The salt shown on the page is expected to be 20 characters long.
        assertTrue(attr(page, "shareCsrfPreventionSalt").length() == 20);
        // The new share holds no images, so showImages answers an empty JSON array.
        assertEquals("[]", get("/shareRepository.do?actionToCall=showImages&repository=" + secondID).body());

        // With updateEvent true, the update is expected to answer "true", store the new path and
        // log event 10009 once.
        assertEquals("true", post("/shareRepository.do", "actionToCall", "updateShareRepo", "shareID", String.valueOf(secondID), "credentialID", credentialID,
                "updateEvent", "true", "sharePath", "\\\\nas1\\moved", "ipAddress", "127.0.0.1", "computerName", "nas1", "fqdn", "nas1.lab", "RO", "1").body());
        assertEquals("\\\\nas1\\moved", value("SELECT STORAGE_LOCATION FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", secondID));
        assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE = 10009"));

        // Deleting with deleteImages=false removes the share row, leaving one share whose name
        // starts with Images.
        assertEquals("true", get("/shareRepository.do?actionToCall=deleteRepository&roID=1&deleteImages=false&repositoryID=" + secondID).body());
        assertEquals(0L, value("SELECT COUNT(*) FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", secondID));
        assertEquals(1L, value("SELECT COUNT(*) FROM ShareRepository WHERE SHARE_REPOSITORY_NAME LIKE 'Images%'"));
    }

    // S-23: a new share on this server: each call makes its own folder in the one given and its
    // own share on it, added as an image repository that is reachable.
    @Test
    public void newSharesOnTheServerGetTheirOwnFolders() throws Exception {
        // A fresh temporary folder ensures that no earlier folder affects the names chosen.
        File location = Files.createTempDirectory("osd-new-share").toFile();
        String server = attr(get("/shareRepository.do?actionToCall=getServerShareLocation&credentialId=" + credentialID).body(), "serverComputerName");
        String[] folders = {"OSDImages", "OSDImages-1"};
        // Expected names per call: the first call creates folder OSDImages with share OSDImages-1,
        // and the second creates folder OSDImages-1 with share OSDImages-1-1.
        String[] shares = {"OSDImages-1", "OSDImages-1-1"};
        for (int i = 0; i < 2; i++) {
            JSONObject created = new JSONObject(post("/shareRepository.do", "actionToCall", "createNewShare", "shareName", "NewImages" + i, "folderLocation", location.getPath(),
                    "serverComputerName", server, "credentialId", credentialID, "isConfigureDriverRepo", "false").body());
            assertEquals(shares[i], created.getString("shareName"));
            assertEquals("\\\\" + server + "\\" + shares[i], value("SELECT STORAGE_LOCATION FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", created.getLong("shareId")));
            assertTrue(new File(location, folders[i]).isDirectory());
            // Each created share is expected to pass the repository validate API as reachable.
            assertTrue(new JSONObject(get("/api/osdeployer/repositories/" + created.getLong("shareId") + "/validate").body()).getBoolean("isRepositoryReachable"));
        }
    }

    // S-23: the same folder under another host name is refused; share names are checked against
    // the reserved ones, the ones taken and the empty one; an unreachable new folder is refused.
    @Test
    public void duplicateNamesAndUnreachableShares() throws Exception {
        JSONObject kept = addShare("Backup", "\\\\nas1\\backup");
        JSONObject again = addShare("BackupAgain", "\\\\127.0.0.1\\backup");
        assertFalse(again.getBoolean("ShareRepository"));
        assertEquals("This share path is already added (Backup).", again.getString("Error"));
        assertEquals(0L, value("SELECT COUNT(*) FROM ShareRepository WHERE SHARE_REPOSITORY_NAME = 'BackupAgain'"));

        // "backup" is expected to count as taken even though it differs from Backup only in case.
        assertEquals("false", post("/shareRepository.do", "actionToCall", "validateshareName", "shareName", "backup").body());
        assertEquals("true", post("/shareRepository.do", "actionToCall", "validateshareName", "shareName", "Fresh").body());
        assertEquals("osdrepository is a reserved share name; choose another name.", post("/shareRepository.do", "actionToCall", "validateshareName", "shareName", "osdrepository").body());
        // A name made only of a space gets the empty-name message.
        assertEquals("Enter a share name.", post("/shareRepository.do", "actionToCall", "validateshareName", "shareName", " ").body());

        // kept's Error value is Backup's ID. \\nas1\missing was never created, so the answer must
        // not be "true" and the stored path must stay \\nas1\backup.
        String refused = post("/shareRepository.do", "actionToCall", "updateShareRepo", "shareID", kept.get("Error").toString(), "credentialID", credentialID,
                "updateEvent", "true", "sharePath", "\\\\nas1\\missing", "ipAddress", "", "computerName", "nas1", "fqdn", "", "RO", "1").body();
        assertFalse(refused, "true".equals(refused));
        assertEquals("\\\\nas1\\backup", value("SELECT STORAGE_LOCATION FROM ShareRepository WHERE SHARE_REPOSITORY_NAME = 'Backup'"));
    }
}
