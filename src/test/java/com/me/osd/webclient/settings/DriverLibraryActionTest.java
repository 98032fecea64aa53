/*
 * Tests the driver-library action at /driverLibrary.do, where one share at a time serves as the
 * library for common drivers. checkShare creates the share and asks the action to validate and add
 * it with write access checked. It takes the computer name from the UNC path and can migrate the
 * current library's files to the new share. The first test adds two libraries and checks that
 * migration moves OSDCommonDrivers content and marks the newer library in use. The second covers a
 * repeated and an unreachable path, switching back, migrate-and-delete, a plain delete and the
 * remaining pages.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class DriverLibraryActionTest extends WebActionTestBase {

    private static JSONObject checkShare(String name, String sharePath, boolean migrate) throws Exception {
        share(sharePath);
        // The host is cut from the UNC path: for \\server1\drivers, substring(2, indexOf('\\', 2))
        // skips the two leading backslashes and stops at the next one, giving server1. A path with
        // no later backslash makes indexOf return -1, and substring then throws.
        return json("/driverLibrary.do", "actionToCall", "checkShare", "shareName", name, "sharePath", sharePath, "ipAddress", "", "fqdn", "",
                "computerName", sharePath.substring(2, sharePath.indexOf('\\', 2)),
                "credentialId", "-1", "checkWriteAccess", "true", "migrate", String.valueOf(migrate));
    }

    // S-12
    @Test
    public void libraryIsConfiguredAndItsDriversMoveToTheNextOne() throws Exception {
        JSONObject first = checkShare("Library 1", "\\\\server1\\drivers", false);
        assertTrue(first.toString(), first.getBoolean("STATUS"));
        // A driver file is placed under the first library's OSDCommonDrivers tree before the
        // second library is added with migrate true.
        File driver = write(new File(share("\\\\server1\\drivers\\OSDCommonDrivers\\Dell\\OptiPlex"), "net.inf"), "[Version]\n");
        JSONObject second = checkShare("Library 2", "\\\\server2\\drivers", true);
        assertTrue(second.toString(), second.getBoolean("STATUS"));
        // Migration moves the file rather than copying it: it is gone from server1 and present at
        // the same relative path on server2.
        assertFalse(driver.exists());
        assertTrue(new File(share("\\\\server2\\drivers\\OSDCommonDrivers\\Dell\\OptiPlex"), "net.inf").exists());
        // LIBRARY_USE is 0 for the earlier library and 1 for the one added last.
        assertEquals(Arrays.asList("Library 1|0", "Library 2|1"), rows("SELECT DRIVER_LIBRARY_NAME, LIBRARY_USE FROM DriverLibrary ORDER BY LIBRARY_ID"));
        assertEquals("true", body("/driverLibrary.do", "actionToCall", "checkdriverShareConfigured"));
        assertEquals("\\\\server2\\drivers", json("/driverLibrary.do", "actionToCall", "getCurrentLibraryPath").getString("STORAGE_LOCATION"));
    }

    // S-12: a share already used and an unreachable one; switching, migrating, deleting; the pages
    @Test
    public void librariesAreSwitchedAndDeleted() throws Exception {
        // Each added library's SHARE_REPOSITORY_ID is kept for the switch and delete calls below.
        long old = checkShare("Old", "\\\\server3\\old", false).getLong("SHARE_REPOSITORY_ID");
        long current = checkShare("Current", "\\\\server3\\current", false).getLong("SHARE_REPOSITORY_ID");
        // Reusing a path is refused with ShareRepository false and an Error that names the library
        // already holding it.
        JSONObject again = checkShare("Again", "\\\\server3\\current", false);
        assertFalse(again.getBoolean("ShareRepository"));
        assertEquals("This share path is already added (Current).", again.getString("Error"));
        // For a share that was never created, STATUS is false.
        JSONObject unreachable = json("/driverLibrary.do", "actionToCall", "checkShare", "shareName", "Gone", "sharePath", "\\\\nohost\\drivers", "ipAddress", "", "fqdn", "",
                "computerName", "", "credentialId", "-1", "checkWriteAccess", "false", "migrate", "false");
        assertFalse(unreachable.getBoolean("STATUS"));

        String page = body("/driverLibrary.do", "actionToCall", "showLibraryDeleteAlert", "libraryID", String.valueOf(current));
        // The delete alert for Current lists the other libraries to move to, so Old appears and
        // Current does not.
        assertTrue(page, page.contains("<li>SHARE_REPOSITORY_NAME: Old</li>") && !page.contains("<li>SHARE_REPOSITORY_NAME: Current</li>"));
        // selectNewLibrary makes Old the library whose path getCurrentLibraryPath returns.
        body("/driverLibrary.do", "actionToCall", "selectNewLibrary", "libraryID", String.valueOf(old));
        assertEquals("\\\\server3\\old", json("/driverLibrary.do", "actionToCall", "getCurrentLibraryPath").getString("STORAGE_LOCATION"));
        // migrateAndDelete moves Current's content to the share given as shareId and removes
        // Current's ShareRepository row.
        assertTrue(json("/driverLibrary.do", "actionToCall", "migrateAndDelete", "libraryID", String.valueOf(current), "shareId", String.valueOf(old)).getBoolean("STATUS"));
        assertEquals(Arrays.asList(), rows("SELECT * FROM ShareRepository WHERE SHARE_REPOSITORY_ID = ?", current));
        // Deleting the last library leaves none configured, so the check now answers false.
        assertEquals("true", body("/driverLibrary.do", "actionToCall", "deleteLibrary", "libraryID", String.valueOf(old)));
        assertEquals("false", body("/driverLibrary.do", "actionToCall", "checkdriverShareConfigured"));
        // Both removals log event 10014 with a remark of name @@@ path, in deletion order.
        assertEquals(Arrays.asList("10014|Current@@@\\\\server3\\current", "10014|Old@@@\\\\server3\\old"),
                rows("SELECT EVENT_CODE, REMARKS_ARGS FROM EventLog WHERE EVENT_CODE = 10014 AND REMARKS_ARGS LIKE '%server3%' ORDER BY EVENT_ID"));

        assertTrue(body("/driverLibrary.do", "actionToCall", "showLibrary").contains("<li>innerTabComponent: automateDrivers</li>"));
        // The libraryID parameter is echoed on the page as given.
        assertTrue(body("/driverLibrary.do", "actionToCall", "showLibrarySelectAlert", "libraryID", "7").contains("<li>libraryID: 7</li>"));
        assertTrue(body("/driverLibrary.do", "actionToCall", "showOldLibrary").contains("<li>module: OSDDrivers</li>"));
        // An unknown action returns an empty body.
        assertEquals("", body("/driverLibrary.do", "actionToCall", "unknown"));
    }
}
