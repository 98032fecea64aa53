/*
 * Seeds share repositories, driver libraries, drivers and their hardware mappings once for the
 * class, then checks the driver repository, driver listing and missed-driver views through the
 * base class helpers view, cells, payloads and headers. The setup keeps some row ids in static
 * fields so tests can build filter URLs and expected element ids that name one row. Repositories
 * are tied to office 1 or 2 so the office filter can be traced to specific drivers. The last test
 * turns write roles off inside a try whose finally turns them back on.
 */
package com.me.osd.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Driver repositories, their drivers and the deployments that missed drivers, as table views. */
public class DriverTableViewsTest extends TableViewTestBase {
    /**
     * Set by the class setup and read by tests to build filters and expected ids.
     */
    private static long manualRepo, library, netDriver, dell;
    /**
     * One value per class load, so rows stamped with it format as "Today, ".
     */
    private static final long NOW = System.currentTimeMillis();

    @BeforeClass
    public static void addDriverData() throws Exception {
        // One credential for every repository; the view shows it as "name / username", the export
        // as the name alone.
        long credential = sql("INSERT INTO Credential (CREDENTIAL_NAME, CRD_USERNAME) VALUES ('RepoCred', 'osduser')");
        String repo = "INSERT INTO ShareRepository (SHARE_REPOSITORY_NAME, STORAGE_TYPE, STORAGE_LOCATION, REPOSITORY_FREE_SIZE, SHARE_CREDENTIAL_ID, LAST_SCANNED_TIME) VALUES (?, ?, ?, ?, ?, ?)";
        // Storage types: 1 reads Manual driver collection and 2 Automatic driver collection;
        // 1073741824 bytes free reads 1.00 GB.
        manualRepo = sql(repo, "ManualRepo", 1, "\\\\srv\\drivers\\", 1073741824L, credential, NOW);
        library = sql(repo, "AutoLibrary", 2, "\\\\lib\\share\\", 2048L, credential, NOW);
        // RemoteRepo is tied to office 2, so its driver is listed only for RemoteOffice=2.
        long remoteRepo = sql(repo, "RemoteRepo", 1, "\\\\ro\\drivers", 0L, credential, NOW);
        // Storage type 0 is an image share and is absent from the driver repository view.
        sql(repo, "ImageShare", 0, "\\\\srv\\images", 0L, credential, NOW);
        long oldLibrary = sql(repo, "OldLibrary", 2, "\\\\old\\share", 0L, credential, NOW);
        // AutoLibrary, with LIBRARY_USE 1, is the current automatic driver repository; OldLibrary,
        // with 2, is left out.
        sql("INSERT INTO DriverLibrary (LIBRARY_ID, DRIVER_LIBRARY_NAME, LIBRARY_USE) VALUES (?, 'AutoLibrary', 1), (?, 'OldLibrary', 2)", library, oldLibrary);
        sql("INSERT INTO ShareRepoToBranchOfficeRel (SHARE_REPOSITORY_ID, BRANCH_OFFICE_ID) VALUES (?, 1), (?, 1), (?, 2)", manualRepo, library, remoteRepo);

        dell = sql("INSERT INTO Manufacturer (MANUFACTURER_NAME) VALUES ('Dell')");
        long latitude = sql("INSERT INTO Model (MODEL_NAME) VALUES ('Latitude')");
        // DRIVER_REPOSITORY_TYPE is what driverLibraryType filters on; version and provider are
        // the same for all three.
        String driver = "INSERT INTO DriverLibraryDetails (DRIVER_INF_FILE_NAME, DRIVER_REPOSITORY_TYPE, DRIVER_VERSION, DRIVER_PROVIDER) VALUES (?, ?, '1.0', 'Intel')";
        netDriver = sql(driver, "netdrv.inf", 0);
        long audioDriver = sql(driver, "audio.inf", 1);
        long remoteDriver = sql(driver, "remote.inf", 1);
        // Only the net driver gets a manufacturer and model, so audio.inf shows an empty
        // manufacturer cell.
        sql("INSERT INTO DriverModelMapping (DRIVER_DETAILS_ID, MANUFACTURER_ID, MODEL_ID) VALUES (?, ?, ?)", netDriver, dell, latitude);
        // A relative path, joined to the library location \\lib\share\ to build the tooltip path.
        long netPath = sql("INSERT INTO DriverLibraryPath (DRIVER_LIBRARY_PATH) VALUES ('OSDCommonDrivers\\Dell\\Latitude\\net')");
        long audioPath = sql("INSERT INTO DriverLibraryPath (DRIVER_LIBRARY_PATH) VALUES ('\\manual\\audio')");
        String mapping = "INSERT INTO HardwareTargetOSMapping (LIBRARY_ID, DRIVER_PATH, DRIVER_DETAILS_ID, HARDWARE_ID, DRIVER_CREATED_TIME) VALUES (?, ?, ?, ?, ?)";
        // Two hardware IDs of one driver: one row in the view, with the later time.
        sql(mapping, library, netPath, netDriver, 1, NOW - 3 * 86400000L);
        // Same library, path and driver as the line above with another hardware id, dated NOW.
        sql(mapping, library, netPath, netDriver, 2, NOW);
        // The audio driver sits in ManualRepo, office 1; the remote driver below in RemoteRepo,
        // office 2.
        sql(mapping, manualRepo, audioPath, audioDriver, 3, NOW - 3 * 86400000L);
        sql(mapping, remoteRepo, audioPath, remoteDriver, 3, NOW - 3 * 86400000L);
    }

    // V-1
    @Test
    public void driverRepositoriesByStorageType() throws Exception {
        // -1 selects all storage types; AutoLibrary comes first, so index 0 is the library and
        // index 1 ManualRepo.
        String all = view("/DriverRepositoryView.do?driverRepositoryType=-1");
        // Image shares and libraries of another use (2) are left out.
        assertEquals(Arrays.asList("AutoLibrary", "ManualRepo", "RemoteRepo"), cells(all, "ShareRepository.SHARE_REPOSITORY_NAME"));
        assertEquals(Arrays.asList("Automatic driver collection", "Manual driver collection", "Manual driver collection"),
                cells(all, "ShareRepository.STORAGE_TYPE"));
        // 2048, 1073741824 and 0 bytes, in row order.
        assertEquals(Arrays.asList("2.00 KB", "1.00 GB", "0 B"), cells(all, "ShareRepository.REPOSITORY_FREE_SIZE"));
        assertEquals("RepoCred / osduser", cells(all, "Credential.CREDENTIAL_NAME").get(0));
        assertTrue(cells(all, "ShareRepository.LAST_SCANNED_TIME").get(0).startsWith("Today, "));
        List<String> names = payloads(all, "ShareRepository.SHARE_REPOSITORY_NAME");
        assertTrue(new JSONObject(names.get(0)).getBoolean("isCurrentAutoDriverRepo"));
        assertFalse(new JSONObject(names.get(1)).getBoolean("isCurrentAutoDriverRepo"));
        JSONObject libraryBox = new JSONObject(payloads(all, "checkbox").get(0));
        // A scanned library cannot be selected, and the reason comes back in remarks.
        assertTrue(libraryBox.getBoolean("isDisabled"));
        assertEquals("The drivers of this library are found by scanning it.", libraryBox.getString("remarks"));
        assertFalse(new JSONObject(payloads(all, "checkbox").get(1)).getBoolean("isDisabled"));
        // Even the ManualRepo row's Action payload carries the id of the current automatic
        // library.
        assertEquals(library, new JSONObject(payloads(all, "Action").get(1)).getLong("currentAutoDriverRepoID"));

        // Type 1 keeps both manual repositories and type 2 only the library.
        assertEquals(Arrays.asList("ManualRepo", "RemoteRepo"), cells(view("/DriverRepositoryView.do?driverRepositoryType=1"), "ShareRepository.SHARE_REPOSITORY_NAME"));
        assertEquals(Arrays.asList("AutoLibrary"), cells(view("/DriverRepositoryView.do?driverRepositoryType=2"), "ShareRepository.SHARE_REPOSITORY_NAME"));
    }

    // V-2
    @Test
    public void driversOfAnOfficeByTypeAndManufacturer() throws Exception {
        // With no parameters the listing holds two drivers and leaves out remote.inf from office
        // 2.
        String local = view("/DisplayDriversView.do");
        // audio.inf has no manufacturer and sorts before netdrv.inf from Dell.
        assertEquals(Arrays.asList("", "Dell"), cells(view("/DriverRepositoryINFView.do?driverLibraryType=-1"), "Manufacturer.MANUFACTURER_NAME"));
        List<String> infCells = cells(local, "DriverLibraryDetails.DRIVER_INF_FILE_NAME");
        assertEquals(2, infCells.size());
        assertTrue(infCells.get(0), infCells.get(0).endsWith(">audio.inf</span>"));
        // The tooltip holds the full path, backslashes doubled for the script string.
        assertTrue(infCells.get(1), infCells.get(1).contains("id='inf_name_" + netDriver + "'")
                && infCells.get(1).contains("\\\\\\\\lib\\\\share\\\\OSDCommonDrivers\\\\Dell\\\\Latitude\\\\net</div>"));
        // The selection box id is driver_ followed by the driver id.
        assertTrue(cells(local, "DriverLibraryDetails.DRIVER_DETAILS_ID").get(1).startsWith("<input type=\"checkbox\" id=\"driver_" + netDriver + "\""));
        // The net driver's two mappings collapse to one row with the later time, so it reads Today
        // while the three-day-old audio driver does not.
        List<String> added = cells(view("/DriverRepositoryDriversView.do"), "HardwareTargetOSMapping.DRIVER_CREATED_TIME");
        assertTrue(added.get(1), added.get(1).startsWith("Today, ") && !added.get(0).startsWith("Today, "));

        // driverLibraryType 0 keeps only netdrv.inf.
        assertEquals(1, cells(view("/DisplayDriversView.do?driverLibraryType=0"), "DriverLibraryDetails.DRIVER_DETAILS_ID").size());
        // The manufacturer filter takes the Dell id and leaves its one model.
        assertEquals(Arrays.asList("Latitude"), cells(view("/DriverRepositoryINFView.do?driverManufacturer=" + dell), "Model.MODEL_NAME"));
        // Office 2 lists only the driver from RemoteRepo.
        assertEquals(Arrays.asList("remote.inf"), cells(view("/DriverRepositoryINFView.do?RemoteOffice=2"), "DriverLibraryDetails.DRIVER_INF_FILE_NAME"));
    }

    // V-3
    @Test
    public void deploymentsThatMissedDrivers() throws Exception {
        // START_TIME NOW puts PC-1 ahead of PC-2.
        long scheduled = sql("INSERT INTO DeploymentDetails (START_TIME, DEPLOYMENT_STATUS) VALUES (?, 1)", NOW);
        long manual = sql("INSERT INTO DeploymentDetails (START_TIME, DEPLOYMENT_STATUS) VALUES (?, 1)", NOW - 1000);
        sql("INSERT INTO DeploymentComputerName (DEPLOYMENT_ID, COMPUTER_NAME) VALUES (?, 'PC-1'), (?, 'PC-2')", scheduled, manual);
        long task = sql("INSERT INTO OSDDeploymentTaskInfo (TASK_NAME) VALUES ('Weekly task')");
        long taskStatus = sql("INSERT INTO OSDDeploymentTaskStatus (TASK_ID, TASK_COMPLETED_AT) VALUES (?, ?)", task, NOW);
        sql("INSERT INTO OSDTaskToAuditMapping (DEPLOYMENT_ID, TASK_STATUS_ID) VALUES (?, ?)", scheduled, taskStatus);
        // Status 0 marks a missed driver; the manual deployment has one missed and one done, and
        // is listed once.
        sql("INSERT INTO PDDriverInstallation (DEPLOYMENT_ID, DRIVER_ID, STATUS, REMARKS) VALUES (?, 11, 0, 'missed'), (?, 12, 0, 'missed'), (?, 13, 1, 'done')",
                scheduled, manual, manual);

        String html = view("/DriverMissedDeploymentsView.do");
        assertEquals(Arrays.asList("PC-1", "PC-2"), cells(html, "DeploymentComputerName.COMPUTER_NAME"));
        // The task column names the task of a scheduled run and reads Manual deployment when none
        // is mapped.
        assertEquals(Arrays.asList("Scheduled deployment (Weekly task)", "Manual deployment"),
                cells(html, "OSDDeploymentTaskInfo.TASK_NAME"));
    }

    // V-1, V-2: export and a user without a write role get no selection or action columns.
    @Test
    public void exportAndReadOnlyUserHideSelectionAndActions() throws Exception {
        String export = view("/DriverRepositoryView.do?isExport=true");
        assertFalse(headers(export).contains("Action") || headers(export).contains("checkbox"));
        assertEquals("RepoCred", cells(export, "Credential.CREDENTIAL_NAME").get(0));
        String drivers = view("/DisplayDriversView.do?isExport=true");
        // Export and read-only keep the selection column but leave its two cells empty.
        assertEquals(Arrays.asList("", ""), cells(drivers, "DriverLibraryDetails.DRIVER_DETAILS_ID"));
        assertFalse(drivers.contains("selectAll"));

        // Restored in finally so a failure cannot leave the roles off for other tests.
        setWriteRoles(false);
        try {
            String readOnly = view("/DriverRepositoryView.do");
            assertFalse(headers(readOnly).contains("Action") || headers(readOnly).contains("checkbox"));
            assertEquals(Arrays.asList("", ""), cells(view("/DisplayDriversView.do"), "DriverLibraryDetails.DRIVER_DETAILS_ID"));
        } finally {
            setWriteRoles(true);
        }
        // After restoring, the Action column is back, so the switch works both ways.
        assertTrue(headers(view("/DriverRepositoryView.do")).contains("Action"));
    }
}
