/*
 * Seeds image repositories, images with their progress, error and replication rows, and a
 * knowledge-base properties file once for the class, then checks the image repository, share
 * repository, image library and imaging-agent views. Images point at repositories through ids kept
 * in static fields, and the repositories are tied to office 1 or 2, so repository and office
 * filters trace to specific images. The last test turns write roles off and restores them in a
 * finally.
 */
package com.me.osd.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Image repositories, the image library and the computers ready for imaging, as table views. */
public class ImagingTableViewsTest extends TableViewTestBase {
    /**
     * Set by the class setup and used to build repository filters.
     */
    private static long localRepo, remoteRepo, online;
    private static final long NOW = System.currentTimeMillis();

    @BeforeClass
    public static void addImagingData() throws Exception {
        long credential = sql("INSERT INTO Credential (CREDENTIAL_NAME, CRD_USERNAME) VALUES ('ImgCred', 'imguser')");
        // Every repository has 5368709120 bytes free, shown as 5.00 GB; DriverRepo, with type 1,
        // is left out of the image share view.
        String repo = "INSERT INTO ShareRepository (SHARE_REPOSITORY_NAME, STORAGE_TYPE, REPOSITORY_FREE_SIZE, SHARE_CREDENTIAL_ID, CREATED_TIME, STORAGE_LOCATION) VALUES (?, ?, 5368709120, ?, ?, '\\\\\\\\srv\\\\images')";
        localRepo = sql(repo, "ImageRepo", 0, credential, NOW);
        remoteRepo = sql(repo, "RemoteImageRepo", 0, credential, NOW);
        sql(repo, "DriverRepo", 1, credential, NOW);
        sql("INSERT INTO ShareRepoToBranchOfficeRel (SHARE_REPOSITORY_ID, BRANCH_OFFICE_ID) VALUES (?, 1), (?, 2)", localRepo, remoteRepo);

        String image = "INSERT INTO ImageDetails (IMAGE_NAME, IMAGE_LOCATION_ID, STATUS, IMAGE_TYPE, IMAGE_STATUS, IMAGE_SIZE, IMAGE_INITIATED_TIME, IMAGE_CREATED_TIME, IS_IMAGE_AVAILABLE, REMARKS)"
                + " VALUES (?, ?, ?, ?, ?, 1048576, ?, ?, TRUE, ?)";
        // Started an hour before NOW and done at NOW, giving 1 hr; IMAGE_TYPE 1 reads Online and 2
        // Offline.
        online = sql(image, "Win10", localRepo, 1, 1, 1, NOW - 3600000, NOW, "Created");
        // Win11 failed with error 112, linked below.
        long offline = sql(image, "Win11", localRepo, 1, 2, 0, NOW - 60000, -1, "Disk error");
        // IMAGE_STATUS 2 with overall progress 40.456, shown as 40.46 % in export.
        long running = sql(image, "Running", localRepo, 1, 1, 2, NOW, -1, "");
        // STATUS 0 keeps Deleted out of the repository and library views.
        sql(image, "Deleted", localRepo, 0, 1, 1, NOW, NOW, "");
        long remote = sql(image, "Remote", remoteRepo, 1, 1, 1, NOW, NOW, "");
        // Two progress rows per image: the overall one with PARTITION_ID -1 and one for partition
        // 1.
        for (long id : new long[]{online, offline, remote}) {
            sql("INSERT INTO ImageInProgress (IMAGE_ID, INPROGRESS_TYPE, PARTITION_ID, COMPLETED_PERCENT) VALUES (?, 4, -1, 100), (?, 4, 1, 100)", id, id);
        }
        sql("INSERT INTO ImageInProgress (IMAGE_ID, INPROGRESS_TYPE, PARTITION_ID, COMPLETED_PERCENT) VALUES (?, 4, -1, 40.456), (?, 4, 1, 40)", running, running);
        sql("INSERT INTO ImageErrorCode (IMAGE_ID, SYSTEM_ERROR_CODE) VALUES (?, 112)", offline);
        // Two templates on Win10 give templateCount 2.
        sql("INSERT INTO DeploymentTemplate (TEMPLATE_NAME, IMAGE_ID, STATUS) VALUES ('T1', ?, 1), ('T2', ?, 1)", online, online);
        // Win10 replicated to the remote repository gives remoteOfficeCount 1 and
        // RemoteImageRepo's 1.00 MB consumed.
        sql("INSERT INTO ImageReplicationDetails (IMAGE_ID, SHARE_REPOSITORY_ID, REPLICATION_STATUS, IMAGE_STATUS) VALUES (?, ?, 1, 1)", online, remoteRepo);
        File conf = new File(serverHome, "conf");
        conf.mkdirs();
        // Error 112 under IMAGE_CREATION maps to the readKBURL expected for Win11; the write
        // replaces the file's earlier content.
        Files.write(new File(conf, "osd-product.properties").toPath(), "kb.IMAGE_CREATION.112=http://localhost/kb/112\n".getBytes());
    }

    // V-4
    @Test
    public void completedImagesOfOneRepositoryAndOffice() throws Exception {
        // The local repository under office 1 keeps its three images with STATUS 1.
        String html = view("/ImageRepositoryView.do?SHARE_REPOSITORY_ID=" + localRepo + "&RO=1");
        // The deleted image has STATUS 0; each image is listed once, by its overall progress row.
        assertEquals(Arrays.asList("Running", "Win10", "Win11"), cells(html, "ImageDetails.IMAGE_NAME"));
        assertEquals(Arrays.asList("Remote"), cells(view("/ImageRepositoryView.do?SHARE_REPOSITORY_ID=" + remoteRepo + "&RO=2"), "ImageDetails.IMAGE_NAME"));
        // The remote repository under office 1 yields nothing, so both parameters must match.
        assertEquals(0, cells(view("/ImageRepositoryView.do?SHARE_REPOSITORY_ID=" + remoteRepo + "&RO=1"), "ImageDetails.IMAGE_NAME").size());
    }

    // V-5
    @Test
    public void imageShareRepositoriesWithConsumedSpace() throws Exception {
        String html = view("/ShareRepositoryView.do");
        assertEquals(Arrays.asList("ImageRepo", "RemoteImageRepo"), cells(html, "ShareRepository.SHARE_REPOSITORY_NAME"));
        assertEquals(Arrays.asList("ImgCred / imguser", "ImgCred / imguser"), cells(html, "Credential.CREDENTIAL_NAME"));
        assertEquals(Arrays.asList("5.00 GB", "5.00 GB"), cells(html, "ShareRepository.REPOSITORY_FREE_SIZE"));
        // Local office: its own available images; remote office: the images replicated to it.
        assertEquals(Arrays.asList("3.00 MB", "1.00 MB"), cells(html, "ConsumedSize"));
        assertTrue(cells(html, "ShareRepository.CREATED_TIME").get(0).startsWith("Today, "));
    }

    // V-6
    @Test
    public void imageLibraryRows() throws Exception {
        String html = view("/ImageLibraryView.do");
        // Both repositories are listed; index 2 is Win10 and index 3 Win11.
        assertEquals(Arrays.asList("Remote", "Running", "Win10", "Win11"), cells(html, "ImageDetails.IMAGE_NAME"));
        assertEquals(Arrays.asList("Online", "Online", "Online", "Offline"), cells(html, "ImageDetails.IMAGE_TYPE"));
        assertEquals("1.00 MB", cells(html, "ImageDetails.IMAGE_SIZE").get(2));
        assertEquals("1 hr", cells(html, "Duration").get(2));
        assertTrue(cells(html, "ImageDetails.IMAGE_INITIATED_TIME").get(2).startsWith("Today, "));
        List<String> boxes = payloads(html, "checkbox");
        // The running image (index 1) cannot be selected; the failed Win11 can.
        assertTrue(new JSONObject(boxes.get(1)).getBoolean("isDisabled"));
        assertFalse(new JSONObject(boxes.get(3)).getBoolean("isDisabled"));
        assertEquals(2, new JSONObject(payloads(html, "MappedTemplates").get(2)).getInt("templateCount"));
        assertEquals(1, new JSONObject(payloads(html, "MappedRemoteOffices").get(2)).getInt("remoteOfficeCount"));
        assertEquals(0, new JSONObject(payloads(html, "MappedRemoteOffices").get(3)).getInt("remoteOfficeCount"));
        assertEquals("http://localhost/kb/112", new JSONObject(payloads(html, "ImageDetails.REMARKS").get(3)).getString("readKBURL"));
        // Win11's action is enabled even though its image failed.
        assertFalse(new JSONObject(payloads(html, "Action").get(3)).getBoolean("isDisabled"));
    }

    // V-7
    @Test
    public void computersWithTheImagingAgent() throws Exception {
        long first = sql("INSERT INTO OSDResource (COMPUTER_NAME, IP_ADDRESS) VALUES ('PC-A', '127.0.0.2')");
        long second = sql("INSERT INTO OSDResource (COMPUTER_NAME, IP_ADDRESS) VALUES ('PC-B', '127.0.0.3')");
        sql("INSERT INTO OSDResource (COMPUTER_NAME, IP_ADDRESS) VALUES ('PC-C', '127.0.0.4')");
        // Only PC-A and PC-B have the agent; PC-C is left out.
        sql("INSERT INTO ImagingAgentInstalled (OSD_RESOURCE_ID) VALUES (?), (?)", first, second);

        String html = view("/ImageAgentInstalledView.do");
        assertEquals(Arrays.asList("PC-A", "PC-B"), cells(html, "OSDResource.COMPUTER_NAME"));
        String button = cells(html, "OSDResource.OSD_RESOURCE_ID").get(1);
        // PC-B's button starts imaging for its resource id and closes the dialog.
        assertTrue(button, button.contains("value=\"Create image\"") && button.contains("onclick=\"startImage(" + second + ");closeDialog()\""));
    }

    // V-5, V-6: export and a user without the imaging write role; image status as text in export.
    @Test
    public void exportAndReadOnlyUserOfImageViews() throws Exception {
        String export = view("/ImageLibraryView.do?isExport=true");
        // Export has exactly these columns in this order, without selection, action or mapping
        // columns.
        assertEquals(Arrays.asList("ImageDetails.IMAGE_NAME", "ImageDetails.IMAGE_TYPE", "ImageDetails.IMAGE_SIZE", "ImageDetails.IMAGE_INITIATED_TIME",
                "Duration", "ImageDetails.IMAGE_STATUS", "ImageDetails.REMARKS"), headers(export));
        // Win10 and Remote completed, Running at 40.456 rounded to two places, Win11 failed.
        assertEquals(Arrays.asList("Completed", "40.46 %", "Completed", "Failed"), cells(export, "ImageDetails.IMAGE_STATUS"));
        assertEquals("Disk error", cells(export, "ImageDetails.REMARKS").get(3));
        String shares = view("/ShareRepositoryView.do?isExport=true");
        assertFalse(headers(shares).contains("Action"));
        assertEquals("ImgCred", cells(shares, "Credential.CREDENTIAL_NAME").get(0));

        // Restored in finally so later tests keep the write roles.
        setWriteRoles(false);
        try {
            assertFalse(headers(view("/ShareRepositoryView.do")).contains("Action"));
            List<String> columns = headers(view("/ImageLibraryView.do"));
            assertFalse(columns.contains("Action") || columns.contains("checkbox"));
            // The template mapping column stays for a read-only user.
            assertTrue(columns.contains("MappedTemplates"));
        } finally {
            setWriteRoles(true);
        }
    }
}
