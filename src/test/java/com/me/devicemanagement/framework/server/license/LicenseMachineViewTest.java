/*
 * Checks the licence machine list page: rows added straight to DeployedMACAddresses are rendered
 * with status and type texts, and each row's retire checkbox payload changes with the edition set
 * through LicenseProvider. The first test reads the page under the free edition. The second
 * switches editions and, in its finally block, sets the free edition back with the flag false, so
 * neither test depends on JUnit's run order.
 */
package com.me.devicemanagement.framework.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.TableViewTestBase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The licensed (deployed) computers as a table view; its retire checkbox depends on the edition. */
public class LicenseMachineViewTest extends TableViewTestBase {

    @BeforeClass
    public static void addDeployedComputers() throws Exception {
        // Seven targets with LIVE_STATUS 1, 2, 0 or -1 and MACHINE_TYPE 1 or 2; three of them (02,
        // 06, 07) have status 2, which is the count the retire-limit case relies on.
        String mac = "INSERT INTO DeployedMACAddresses (MAC_ADDRESS, LIVE_STATUS, MACHINE_TYPE) VALUES (?, ?, ?)";
        sql(mac, "00:00:00:00:00:01", 1, 2);
        sql(mac, "00:00:00:00:00:02", 2, 1);
        sql(mac, "00:00:00:00:00:03", 0, 2);
        sql(mac, "00:00:00:00:00:04", -1, 2);
        sql(mac, "00:00:00:00:00:05", 1, 1);
        sql(mac, "00:00:00:00:00:06", 2, 2);
        sql(mac, "00:00:00:00:00:07", 2, 2);
        // The value the helper returns for this insert is used as RESOURCE_ID, which ties
        // 00:00:00:00:00:05 to a managed computer.
        long resource = sql("INSERT INTO Resource (CUSTOMER_ID, NAME) VALUES (1, 'managed-pc')");
        sql("INSERT INTO ManagedComputerMacAddress (RESOURCE_ID, MAC_ADDRESS) VALUES (?, '00:00:00:00:00:05')", resource);
    }

    // V-8
    @Test
    public void deployedAndRetiredComputers() throws Exception {
        String html = view("/LicenseMachineView.do");
        // Not deployed (0) and not committed (-1) targets are left out.
        assertEquals(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:05", "00:00:00:00:00:06", "00:00:00:00:00:07"),
                cells(html, "DeployedMACAddresses.MAC_ADDRESS"));
        // Status 1 renders as Deployed and 2 as Retired; type 2 renders as Workstation and 1 as
        // Server, so 00:00:00:00:00:02 (2, 1) is a retired server.
        assertEquals(Arrays.asList("Deployed", "Retired", "Deployed", "Retired", "Retired"),
                cells(html, "DeployedMACAddresses.LIVE_STATUS"));
        assertEquals(Arrays.asList("Workstation", "Server", "Server", "Workstation", "Workstation"),
                cells(html, "DeployedMACAddresses.MACHINE_TYPE"));
        // The free edition has no endpoint service: no retire checkbox.
        assertEquals(Arrays.asList("DeployedMACAddresses.MAC_ADDRESS", "DeployedMACAddresses.MACHINE_TYPE", "DeployedMACAddresses.LIVE_STATUS", "Action"), headers(html));
        // The export variant of the same view leaves the Action column out.
        assertFalse(headers(view("/LicenseMachineView.do?isExport=true")).contains("Action"));
    }

    // V-8: with the endpoint service the checkbox shows; retired and managed computers and a reached retire limit disable it.
    @Test
    public void retireCheckboxStates() throws Exception {
        try {
            LicenseProvider.getInstance().setEdition("R", "Professional", true);
            // Checkboxes follow row order: index 0 is 00:00:00:00:00:01 (deployed, unmanaged), 1
            // is 02 (retired) and 2 is 05 (managed).
            List<String> boxes = payloads(view("/LicenseMachineView.do"), "checkbox");
            assertFalse(new JSONObject(boxes.get(0)).getBoolean("isDisabled"));
            assertEquals("Retired", new JSONObject(boxes.get(1)).getString("remarks"));
            assertEquals("This computer is a managed computer and cannot be retired.", new JSONObject(boxes.get(2)).getString("remarks"));
            assertTrue(new JSONObject(boxes.get(2)).getBoolean("isDisabled"));

            // Free counts: 3 computers may be retired, and 3 are.
            LicenseProvider.getInstance().setEdition("F", "Free", true);
            // Under this edition row 01, enabled above, is disabled and carries the limit remark
            // instead.
            JSONObject limited = new JSONObject(payloads(view("/LicenseMachineView.do"), "checkbox").get(0));
            assertTrue(limited.getBoolean("isDisabled"));
            assertEquals("The limit of retired computers has been reached.", limited.getString("remarks"));
        } finally {
            LicenseProvider.getInstance().setEdition("F", "Free", false);
        }
    }
}
