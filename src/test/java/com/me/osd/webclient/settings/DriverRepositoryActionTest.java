/*
 * Tests the driver-repository action at /driverRepository.do, where shares holding INF files are
 * added, scanned into driver records, rescanned and deleted. prepare creates one workgroup
 * credential used by every addRepository call, and inf writes a minimal 64-bit INF that declares
 * one hardware id. addRepository creates the share, posts addDriver with fixed host, access and
 * credential values plus any extra pairs, and returns the JSON reply. repositoryID looks up a
 * repository's id by name. Scanned drivers are read through HardwareTargetOSMapping, whose
 * LIBRARY_ID holds the repository's SHARE_REPOSITORY_ID.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DriverRepositoryActionTest extends WebActionTestBase {
    /**
     * Credential id sent as credentialId in every addRepository call; its name wg appears in the
     * add event.
     */
    private static long credentialID;

    @BeforeClass
    public static void prepare() throws Exception {
        credentialID = addWorkgroupCredential("WORKGROUP", "wg");
    }

    /** An INF file of a 64-bit driver for the hardware id. */
    public static void inf(String folder, String name, String hardwareID) throws Exception {
        // The INF lists one model under Vendor.NTamd64, and the caller's hardware id is the only
        // part that changes per call.
        write(new File(share(folder), name), "[Version]\nClass=Net\nProvider=%V%\nDriverVer=01/02/2020,1.2.3.4\n\n[Manufacturer]\n%V%=Vendor,NTamd64\n\n"
                + "[Vendor.NTamd64]\n%Desc%=Install, " + hardwareID + "\n\n[Strings]\nV=\"Vendor\"\nDesc=\"Device\"\n");
    }

    private static JSONObject addRepository(String name, String sharePath, String... more) throws Exception {
        share(sharePath);
        // with appends extra pairs, such as selectedTreeElem or RO, to the fixed ones.
        return json("/driverRepository.do", with(new String[]{"actionToCall", "addDriver", "driverName", name, "sharePath", sharePath, "ipAddress", "", "fqdn", "",
                "computerName", "server1", "lastAccess", "1", "credentialId", String.valueOf(credentialID)}, more));
    }

    private static String repositoryID(String name) throws Exception {
        // Kept as text so it can be passed straight back as a request parameter or an SQL
        // argument.
        return rows("SELECT SHARE_REPOSITORY_ID FROM DriverRepository WHERE DRIVER_REPOSITORY_NAME = ?", name).get(0);
    }

    // S-13
    @Test
    public void repositoriesAreAddedAndTheirDriversScanned() throws Exception {
        // The INF sits one folder down in netdrivers but at the top of diskdrivers, and both are
        // found, so the scan looks into subfolders.
        inf("\\\\server1\\netdrivers\\intel", "e1000.inf", "PCI\\VEN_8086&DEV_100E");
        inf("\\\\server1\\diskdrivers", "ahci.inf", "PCI\\VEN_8086&DEV_2922");
        assertTrue(addRepository("Network", "\\\\server1\\netdrivers").getBoolean("ShareRepository"));
        // With selectedTreeElem DeploymentTemplate, the reply carries the new repository's name as
        // DRIVER_REPOSITORY_NAME.
        JSONObject disk = addRepository("Disk", "\\\\server1\\diskdrivers", "selectedTreeElem", "DeploymentTemplate");
        assertEquals("Disk", disk.getString("DRIVER_REPOSITORY_NAME"));
        // Each repository has STORAGE_TYPE 1 and one scanned INF; rows are ordered by repository
        // id, Network before Disk.
        assertEquals(Arrays.asList("\\\\server1\\netdrivers|1|e1000.inf", "\\\\server1\\diskdrivers|1|ahci.inf"), rows("SELECT s.STORAGE_LOCATION, s.STORAGE_TYPE, d.DRIVER_INF_FILE_NAME"
                + " FROM ShareRepository s JOIN HardwareTargetOSMapping m ON m.LIBRARY_ID = s.SHARE_REPOSITORY_ID JOIN DriverLibraryDetails d ON d.DRIVER_DETAILS_ID = m.DRIVER_DETAILS_ID"
                + " WHERE s.SHARE_REPOSITORY_ID IN (?, ?) ORDER BY s.SHARE_REPOSITORY_ID", repositoryID("Network"), repositoryID("Disk")));
        // The remark of event 10010 joins name, office, path and credential name with @@@. A
        // repository added without RO is logged under Local office.
        assertTrue(rows("SELECT REMARKS_ARGS FROM EventLog WHERE EVENT_CODE = 10010").contains("Network@@@Local office@@@\\\\server1\\netdrivers@@@wg"));

        // listRepositoryFiles returns the full UNC path of each INF found, including its
        // subfolder.
        assertEquals("\\\\server1\\netdrivers\\intel\\e1000.inf", new JSONArray(body("/driverRepository.do", "actionToCall", "listRepositoryFiles", "id", repositoryID("Network"))).get(0));
        String page = body("/driverRepository.do", "actionToCall", "listDrivers", "selectedDrivers", repositoryID("Disk"), "architecture", "64");
        // listDrivers shows both repositories, not only the selected one, and has no noDriver flag
        // while drivers exist.
        assertTrue(page, page.contains("<li>DRIVER_REPOSITORY_NAME: Network</li>") && page.contains("<li>DRIVER_REPOSITORY_NAME: Disk</li>") && !page.contains("noDriver"));
    }

    // S-13: a path or name already used, a rescan after files change, a deleted repository (its name free again)
    @Test
    public void duplicatesRescanAndDelete() throws Exception {
        inf("\\\\server1\\printers", "old.inf", "USB\\VID_03F0&PID_0001");
        addRepository("Printers", "\\\\server1\\printers");
        // The path check applies even to a new name, and the refusal names Printers as the holder
        // of the path.
        JSONObject again = addRepository("Printers 2", "\\\\server1\\printers");
        assertFalse(again.getBoolean("ShareRepository"));
        assertEquals("This share path is already added (Printers).", again.getString("Error"));
        // validatedriverName ignores case, so PRINTERS counts as taken; an empty name gives the
        // text Empty Share Name.
        assertEquals("false", body("/driverRepository.do", "actionToCall", "validatedriverName", "driverName", "PRINTERS"));
        assertEquals("true", body("/driverRepository.do", "actionToCall", "validatedriverName", "driverName", "Scanners"));
        assertEquals("Empty Share Name", body("/driverRepository.do", "actionToCall", "validatedriverName", "driverName", ""));
        String office = String.valueOf(sql("INSERT INTO BranchOfficeDetails (BRANCH_OFFICE_NAME) VALUES ('Branch A')"));
        // A repository added with RO gets STATUS -2 and a link row to its branch office.
        assertTrue(addRepository("Branch drivers", "\\\\branch\\drv", "RO", office).getBoolean("ShareRepository"));
        assertEquals(Arrays.asList("-2|" + office), rows("SELECT s.STATUS, r.BRANCH_OFFICE_ID FROM ShareRepository s JOIN ShareRepoToBranchOfficeRel r"
                + " ON r.SHARE_REPOSITORY_ID = s.SHARE_REPOSITORY_ID WHERE s.SHARE_REPOSITORY_NAME = 'Branch drivers'"));
        // For an office repository, the duplicate error names the office, Branch A, rather than
        // the repository.
        assertEquals("This share path is already added (Branch A).", addRepository("Branch 2", "\\\\branch\\drv", "RO", office).getString("Error"));

        String printers = repositoryID("Printers");
        // old.inf is deleted and new.inf written, so only new.inf should stay mapped after the
        // rescan.
        new File(share("\\\\server1\\printers"), "old.inf").delete();
        inf("\\\\server1\\printers", "new.inf", "USB\\VID_03F0&PID_0002");
        assertEquals("true", body("/driverRepository.do", "actionToCall", "rescanDrivers", "selectedRepo", printers));
        assertEquals(Arrays.asList("new.inf"), rows("SELECT d.DRIVER_INF_FILE_NAME FROM HardwareTargetOSMapping m JOIN DriverLibraryDetails d ON d.DRIVER_DETAILS_ID = m.DRIVER_DETAILS_ID"
                + " WHERE m.LIBRARY_ID = ?", printers));
        // No scan is reported in progress once rescanDrivers has returned.
        assertFalse(json("/driverRepository.do", "actionToCall", "checkScanStatus").getBoolean("isDriverRepoScanInProgress"));

        // Deleting removes the repository row and its driver mappings and frees the name for
        // reuse.
        assertEquals("true", body("/driverRepository.do", "actionToCall", "deleteDriverRepository", "repositoryID", printers));
        assertEquals(Arrays.asList(), rows("SELECT * FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", printers));
        assertEquals(Arrays.asList(), rows("SELECT * FROM HardwareTargetOSMapping WHERE LIBRARY_ID = ?", printers));
        assertEquals("true", body("/driverRepository.do", "actionToCall", "validatedriverName", "driverName", "Printers"));
    }

    // S-13: pages of the driver tab and the alert of the boot-media picker
    @Test
    public void driverPages() throws Exception {
        String page = body("/driverRepository.do", "actionToCall", "showDriverRepository");
        // The page also carries a CSRF salt entry.
        assertTrue(page, page.contains("<li>innerTabComponent: manualDrivers</li>") && page.contains("<li>shareCsrfPreventionSalt: "));
        assertTrue(body("/driverRepository.do", "actionToCall", "showDriverRepository", "tab", "admin").contains("<li>selectedTab: Admin</li>"));
        assertTrue(body("/driverRepository.do", "actionToCall", "showDrivers", "infID", "5").contains("<li>infID: 5</li>"));
        assertTrue(body("/driverRepository.do", "actionToCall", "missedDrivers").contains("<li>selectedTreeElem: missedDrivers</li>"));
        addRepository("Empty", "\\\\server1\\empty");
        // Every mapping is marked unavailable so that listDrivers with no selection reports
        // noDriver true; the next update restores the table for the other tests.
        sql("UPDATE HardwareTargetOSMapping SET IS_DRIVER_AVAILABLE = FALSE");
        assertTrue(body("/driverRepository.do", "actionToCall", "listDrivers", "selectedDrivers", "", "architecture", "64").contains("<li>noDriver: true</li>"));
        sql("UPDATE HardwareTargetOSMapping SET IS_DRIVER_AVAILABLE = TRUE");
    }
}
