package com.me.osd.server;

import static org.junit.Assert.assertEquals;

import com.me.osd.server.admin.OSDShareRepository;

import java.io.File;
import java.io.RandomAccessFile;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sweeps the start runs once: the data below is left from before a restart of the server. */
public class StartupSweepsTest extends ServerJobTestBase {

    @BeforeClass
    public static void leaveDataAndRestart() throws Exception {
        // Set before the restart, so the new server finds the share folders under the test home.
        System.setProperty("osd.shares.root", new File(serverHome, "shares").getAbsolutePath());
        addAgentTargets();
        // old is 20 minutes back: rows stamped old count as stalled, rows stamped now must come
        // through the sweeps unchanged.
        long now = System.currentTimeMillis(), old = now - 20 * 60 * 1000L;
        // images: creation in progress long ago / just now, a finished one; files on the share
        sql("INSERT INTO ImageDetails(IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, STATUS, LAST_UPDATED_TIME, IMAGE_LOCATION_ID, IMAGE_SIZE) VALUES (41, 'stuck', 2, 0, ?, 10, 0), (42, 'busy', 2, 0, ?, 10, 0), (44, 'present', 1, 1, ?, 10, 5), (45, 'missing', 1, 1, ?, 10, 5)", old, now, old, old);
        // Image 44 gets a 5-byte file matching its IMAGE_SIZE; image 45 gets none.
        try (RandomAccessFile image = new RandomAccessFile(new File(serverHome, "shares/fileserver/images/present.osdi"), "rw")) {
            image.setLength(5);
        }
        // a second local share whose computer is gone
        sql("INSERT INTO ShareRepository(SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, SHARE_CREDENTIAL_ID, STATUS, STORAGE_TYPE, IP_ADDRESS, FQDN) VALUES (12, 'Gone', '\\\\\\\\gone\\\\images', 1, 0, 0, '', '')");
        // Office 1 makes it a local share, so the sweep checks it too; no folder is made for it.
        sql("INSERT INTO ShareRepoToBranchOfficeRel(SHARE_REPOSITORY_ID, BRANCH_OFFICE_ID) VALUES (12, 1)");
        // backups: running long ago, agent install long ago, waiting for a repository, two finished
        sql("INSERT INTO USMTBackupDetails(USMT_BACKUP_ID, OSD_RESOURCE_ID, USMT_LOCATION_ID, USMT_BACKUP_STATUS, USMT_BACKUP_NAME, LAST_UPDATED_TIME) VALUES (51, 1, 10, 2, 'B51', ?), (52, 2, 10, 12, 'B52', ?), (55, 1, 10, 10, 'B55', ?), (53, 1, 10, 1, 'B53', ?), (54, 2, 10, 1, 'B54', ?)", old, old, now, old, old);
        // the finished backups' versions; only B53's file is on the share
        sql("INSERT INTO USMTBackupVersionDetails(USMT_BACKUP_ID, OSD_RESOURCE_ID, STATUS) VALUES (53, 1, 1), (54, 2, 1)");
        // The file lies at <share>\<backup name>\USMT\USMT.MIG; only B53 has one.
        File usmtFile = new File(serverHome, "shares/fileserver/images/B53/USMT/USMT.MIG");
        usmtFile.getParentFile().mkdirs();
        usmtFile.createNewFile();
        // restores of a deployment: in progress long ago / just now
        sql("INSERT INTO DeploymentDetails(DEPLOYMENT_ID, MAC_ADDRESS_ID, DEPLOYMENT_STATUS) VALUES (71, 1, 6), (72, 2, 6)");
        // Restore 61 is stalled, restore 62 was updated just now; each belongs to the deployment
        // linked below.
        sql("INSERT INTO USMTRestoreDetails(USMT_RESTORE_ID, USMT_BACKUP_ID, USMT_RESTORE_STATUS, LAST_UPDATED_TIME) VALUES (61, 53, 2, ?), (62, 53, 7, ?)", old, now);
        sql("INSERT INTO PDUsmtRestore(DEPLOYMENT_ID, USMT_RESTORE_ID) VALUES (71, 61), (72, 62)");

        // Only a fresh start runs the sweeps on these rows; port 0 takes any free port, so the
        // base URL is read back from the connector.
        server.stop();
        server = OSDServerStarter.startServer(0);
        baseURL = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    // EXT-2: images left in creation fail, the local shares and the images on them are checked,
    // the shares get their network connection and HTTP status.
    @Test
    public void startChecksImagesAndShareRepositories() throws Exception {
        // Stalled image 41 goes from 2 to 0; image 42, updated just now, keeps 2.
        assertEquals("[0, 2, 1, 1]", column("SELECT IMAGE_STATUS FROM ImageDetails WHERE IMAGE_ID IN (41, 42, 44, 45) ORDER BY IMAGE_ID").toString());
        assertEquals("Image creation made no progress for a long time and was marked as failed.", value("SELECT REMARKS FROM ImageDetails WHERE IMAGE_ID = 41"));
        assertEquals("[TRUE, FALSE]", column("SELECT IS_IMAGE_AVAILABLE FROM ImageDetails WHERE IMAGE_ID IN (44, 45) ORDER BY IMAGE_ID").toString());
        assertEquals("[TRUE, FALSE]", column("SELECT IS_SHARE_AVAILABLE FROM ShareRepository WHERE SHARE_REPOSITORY_ID IN (10, 12) ORDER BY SHARE_REPOSITORY_ID").toString());
        assertEquals("[0, 0]", column("SELECT HTTP_STATUS FROM ShareRepository WHERE SHARE_REPOSITORY_ID IN (10, 12) ORDER BY SHARE_REPOSITORY_ID").toString());
        // a share's connection is open when closing it succeeds (0)
        assertEquals(0, OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository("\\\\fileserver\\images"));
        // A non-zero result for the gone share: no connection was opened to it.
        assertEquals(2250, OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository("\\\\gone\\images"));
    }

    // EXT-2: backups and restores left running fail (an agent install as such), finished backups
    // stay with their files checked, a backup waiting for a repository keeps waiting without the boot tools, and a failed
    // restore fails its deployment.
    @Test
    public void startEndsUnfinishedBackupsAndRestores() throws Exception {
        // Running B51 goes to 0, agent-install B52 to -3, and B55, waiting for a repository, keeps
        // 10.
        assertEquals("[0, -3, 1, 1, 10]", column("SELECT USMT_BACKUP_STATUS FROM USMTBackupDetails WHERE USMT_BACKUP_ID IN (51, 52, 53, 54, 55) ORDER BY USMT_BACKUP_ID").toString());
        assertEquals("Installing the agent timed out.", value("SELECT REMARKS FROM USMTBackupDetails WHERE USMT_BACKUP_ID = 52"));
        assertEquals("[TRUE, FALSE]", column("SELECT IS_USMT_FILE_AVAILABLE FROM USMTBackupDetails WHERE USMT_BACKUP_ID IN (53, 54) ORDER BY USMT_BACKUP_ID").toString());
        // Only the stalled restore 61 changes; 62 keeps its status.
        assertEquals("[0, 7]", column("SELECT USMT_RESTORE_STATUS FROM USMTRestoreDetails ORDER BY USMT_RESTORE_ID").toString());
        // Deployment 71, whose restore failed, goes to 19; 72 stays at 6.
        assertEquals("[19, 6]", column("SELECT DEPLOYMENT_STATUS FROM DeploymentDetails WHERE DEPLOYMENT_ID IN (71, 72) ORDER BY DEPLOYMENT_ID").toString());
    }
}
