/*
 * Tests the computer-settings action at /compSettings.do, which maps MAC addresses to computer
 * names, service tags, a domain, user accounts and an OU. prepare inserts one managed domain,
 * CORP, and creates a deployment user, tech, through the REST API, keeping both ids for the tests.
 * upload posts CSV text as computers.csv and returns statusMessage. settingID finds a setting's id
 * by MAC in the upper-case, colon-separated form the import stores. The tests cover CSV import and
 * removal, CSV rejection, one setting with domain, users and OU, and a bulk change of several
 * settings.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class CompSettingsActionTest extends WebActionTestBase {
    /**
     * Resource id of CORP, sent as domainSelect.
     */
    private static long domainID;
    /**
     * Id returned by the REST call for tech; it is embedded in usersAdded entries and expected in
     * MacToUserMapping.
     */
    private static long userID;

    @BeforeClass
    public static void prepare() throws Exception {
        // a managed domain of the framework and a local deployment user added through the REST API
        domainID = sql("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES ('CORP', 'CORP', 5, 1)");
        // The NetBIOS name CORP is the name that MacSettingsDomains and the pages later show for
        // this domain.
        sql("INSERT INTO ManagedDomain (RESOURCE_ID, AD_DOMAIN_NAME, IS_AD_DOMAIN) VALUES (?, 'corp.local', TRUE)", domainID);
        // The group name Administrators reappears in showUserAccounts as Administrators\tech.
        String user = new JSONObject().put("userName", "tech").put("password", "Secret#123").put("groupName", "Administrators").put("isPasswordComplexityEnabled", false).toString();
        userID = new JSONObject(call("POST", "/api/osdeployer/deploymentusers", "application/deploymentUserDetails.v1+json", user).body()).getLong("userID");
    }

    private static String upload(String csv) throws Exception {
        // Sends the CSV in the file field macFile with action uploadMACNames, then takes
        // statusMessage from the JSON reply.
        return new JSONObject(upload("/compSettings.do", "macFile", "computers.csv", csv, "actionToCall", "uploadMACNames")).getString("statusMessage");
    }

    private static String settingID(String macAddress) throws Exception {
        // get(0) throws IndexOutOfBoundsException when the MAC has no setting, so callers pass
        // only addresses that were imported or added.
        return rows("SELECT s.MAC_SETTINGS_ID FROM MACToComputerSettings s JOIN DeployedMACAddresses m ON m.MAC_ADDRESS_ID = s.MAC_ADDRESS_ID WHERE m.MAC_ADDRESS = ?", macAddress).get(0);
    }

    // S-10
    @Test
    public void computerSettingsAreImportedFromCsvAndRemoved() throws Exception {
        // A lower-case dashed MAC and an upper-case colon MAC are both accepted; the next query
        // shows both stored as AA:BB:CC:DD:EE:0x.
        assertEquals("The computer settings were added.", upload("MAC_ADDRESS,COMPUTER_NAME,SERVICE_TAG\naa-bb-cc-dd-ee-01,PC-01,TAG01\nAA:BB:CC:DD:EE:02,PC-02,TAG02\n"));
        // Each row joins setting, MAC and service tag and comes back as MAC|name|tag, ordered by
        // MAC.
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:01|PC-01|TAG01", "AA:BB:CC:DD:EE:02|PC-02|TAG02"), rows("SELECT m.MAC_ADDRESS, s.COMPUTER_NAME, t.SERVICE_TAG FROM MACToComputerSettings s"
                + " JOIN DeployedMACAddresses m ON m.MAC_ADDRESS_ID = s.MAC_ADDRESS_ID JOIN CompSettingsToServiceTagMap r ON r.MAC_SETTINGS_ID = s.MAC_SETTINGS_ID"
                + " JOIN ServiceTag t ON t.SERIVCE_TAG_ID = r.SERIVCE_TAG_ID WHERE m.MAC_ADDRESS LIKE 'AA:BB:CC:DD:EE:0%' ORDER BY m.MAC_ADDRESS"));
        assertTrue(body("/compSettings.do", "actionToCall", "showMacSettings").contains("<li>showMACSettings: false</li>"));

        String first = settingID("AA:BB:CC:DD:EE:01");
        String second = settingID("AA:BB:CC:DD:EE:02");
        // The id list ends with a trailing comma, and both settings are still removed.
        body("/compSettings.do", "actionToCall", "removeMACSettings", "macSettingsIds", first + "," + second + ",");
        assertEquals(Arrays.asList(), rows("SELECT * FROM MACToComputerSettings WHERE MAC_SETTINGS_ID IN (?, ?)", first, second));

        // a blank line between the rows is skipped
        assertEquals("The computer settings were added.", upload("MAC_ADDRESS,COMPUTER_NAME,SERVICE_TAG\naa-bb-cc-dd-ee-03,PC-03,TAG03\n\naa-bb-cc-dd-ee-04,PC-04,TAG04\n"));
        // PC-04 being stored shows that the row after the blank line was still read.
        assertEquals(Arrays.asList("PC-04"), rows("SELECT s.COMPUTER_NAME FROM MACToComputerSettings s JOIN DeployedMACAddresses m ON m.MAC_ADDRESS_ID = s.MAC_ADDRESS_ID WHERE m.MAC_ADDRESS = 'AA:BB:CC:DD:EE:04'"));
    }

    // S-10: rows with a bad header, MAC, name or a repeated MAC stop the whole import
    @Test
    public void badCsvIsRefused() throws Exception {
        // Each upload below breaks one rule, and the message names that rule.
        assertEquals("The first row of the CSV file must name the columns, with a MAC_ADDRESS column.", upload("ADDRESS,COMPUTER_NAME\naa-bb-cc-dd-ee-11,PC-11\n"));
        assertEquals("The CSV file has no rows after its header.", upload("MAC_ADDRESS,COMPUTER_NAME\n"));
        // The first row is valid, but the bad second row refuses the whole file.
        assertEquals("A MAC address in the CSV file is not valid.", upload("MAC_ADDRESS,COMPUTER_NAME\naa-bb-cc-dd-ee-12,PC-12\nnot-a-mac,PC-13\n"));
        // aa-bb-cc-dd-ee-14 and AA:BB:CC:DD:EE:14 count as the same MAC, so the form is normalised
        // before the duplicate check.
        assertEquals("The CSV file has a MAC address more than once.", upload("MAC_ADDRESS,COMPUTER_NAME\naa-bb-cc-dd-ee-14,PC-14\nAA:BB:CC:DD:EE:14,PC-15\n"));
        // ABCDEFGHIJKLMNOP has 16 characters, one over the limit of 15.
        assertEquals("A computer name may have at most 15 characters.", upload("MAC_ADDRESS,COMPUTER_NAME\naa-bb-cc-dd-ee-16,ABCDEFGHIJKLMNOP\n"));
        // A row with one value under a two-column header is refused.
        assertEquals("Every row of the CSV file must have as many values as its header.", upload("MAC_ADDRESS,COMPUTER_NAME\naa-bb-cc-dd-ee-17\n"));
        // No address ending in 1x was stored, not even from the valid rows of the refused files.
        assertEquals(Arrays.asList(), rows("SELECT s.* FROM MACToComputerSettings s JOIN DeployedMACAddresses m ON m.MAC_ADDRESS_ID = s.MAC_ADDRESS_ID WHERE m.MAC_ADDRESS LIKE 'AA:BB:CC:DD:EE:1%'"));
        // Without actionToCall uploadMACNames, the endpoint answers an HTML page rather than JSON.
        assertTrue(upload("/compSettings.do", "macFile", "c.csv", "x", "other", "1").contains("<title>"));
    }

    // S-10: one computer's setting with domain, users and OU; a second add of the MAC is refused; the pages
    @Test
    public void computerSettingHoldsDomainUsersAndOU() throws Exception {
        // Entries in usersAdded are separated by commas: a local user is local_usr$name$userID,
        // and a domain user is DOMAIN$name$group, as Users\jdoe later shows.
        String[] setting = {"actionToCall", "addMacSetting", "macAddress", "aa:bb:cc:dd:ee:21", "domainSelect", String.valueOf(domainID), "targetName", "PC-21",
                "serviceTag", "TAG21", "usersAdded", "local_usr$tech$" + userID + ",CORP$jdoe$Users", "credSelect", "-1", "ouLabel", "Sales",
                "ouValue", "OU=Sales,DC=corp,DC=local", "macSettingId", "0"};
        // The first add returns true; repeating the same array for the same MAC returns false.
        assertEquals("true", body("/compSettings.do", setting));
        assertEquals("false", body("/compSettings.do", setting));
        String id = settingID("AA:BB:CC:DD:EE:21");
        // The domain is stored by its NetBIOS name CORP, not by the resource id that was sent.
        assertEquals(Arrays.asList("CORP"), rows("SELECT DOMAIN_NAME FROM MacSettingsDomains WHERE MAC_SETTINGS_ID = ?", id));
        // The OU label Sales is stored in DomainOU and linked through MacToDomainOUMapping.
        assertEquals(Arrays.asList("Sales"), rows("SELECT o.OU_LABEL_NAME FROM MacToDomainOUMapping m JOIN DomainOU o ON o.DOMAIN_OU_ID = m.DOMAIN_OU_ID WHERE m.MAC_SETTINGS_ID = ?", id));
        String page = body("/compSettings.do", "actionToCall", "showUserAccounts", "macSettingId", id, "domainName", "CORP");
        // Accounts are shown as group\name: the local user under its REST group Administrators,
        // and the domain user under Users.
        assertTrue(page, page.contains("<li>USER_ACCOUNT: Administrators\\tech</li>") && page.contains("<li>USER_ACCOUNT: Users\\jdoe</li>"));
        page = body("/compSettings.do", "actionToCall", "modifyMacSettings", "macSettingId", id);
        assertTrue(page, page.contains("\"COMPUTER_NAME\":\"PC-21\"") && page.contains("<li>domainName: CORP</li>") && page.contains("<li>USER_NAME: tech</li>"));
        // checkMACAddr answers true for a MAC that already has a setting, and lower-case input
        // still matches the stored upper-case form.
        assertEquals("true", body("/compSettings.do", "actionToCall", "checkMACAddr", "macAddress", "aa:bb:cc:dd:ee:21"));
        assertEquals("false", body("/compSettings.do", "actionToCall", "checkMACAddr", "macAddress", "aa:bb:cc:dd:ee:29"));
    }

    // S-10: domain, users and OU given to several settings at once
    @Test
    public void settingsAreChangedTogether() throws Exception {
        // The upload's message is not checked; settingID would fail on the next line if the rows
        // were missing.
        upload("MAC_ADDRESS,COMPUTER_NAME\naa-bb-cc-dd-ee-31,PC-31\naa-bb-cc-dd-ee-32,PC-32\n");
        // The comma-separated ids are used both as a request parameter and inside the SQL IN
        // clause.
        String ids = settingID("AA:BB:CC:DD:EE:31") + "," + settingID("AA:BB:CC:DD:EE:32");
        assertTrue(body("/compSettings.do", "actionToCall", "showUsers", "macSettingsIds", ids).contains("<li>macSettingsIds: " + ids + "</li>"));
        // bulkAdd takes the same domain, user and OU fields as addMacSetting, without a computer
        // name or tag.
        body("/compSettings.do", "actionToCall", "bulkAdd", "macSettingsIds", ids, "domainSelect", String.valueOf(domainID), "usersAdded", "local_usr$tech$" + userID,
                "credSelect", "-1", "ouLabel", "Eng", "ouValue", "OU=Eng,DC=corp,DC=local");
        // One row is expected per setting, each holding CORP, the tech user id and Eng.
        assertEquals(Arrays.asList("CORP|" + userID + "|Eng", "CORP|" + userID + "|Eng"), rows("SELECT d.DOMAIN_NAME, u.DEPLOYMENT_USER_ID, o.OU_LABEL_NAME FROM MacSettingsDomains d"
                + " JOIN MacToUserMapping u ON u.MAC_SETTINGS_ID = d.MAC_SETTINGS_ID JOIN MacToDomainOUMapping m ON m.MAC_SETTINGS_ID = d.MAC_SETTINGS_ID"
                + " JOIN DomainOU o ON o.DOMAIN_OU_ID = m.DOMAIN_OU_ID WHERE d.MAC_SETTINGS_ID IN (" + ids + ")"));
        // getExistingUser and showAddComputer list the user and domain created in prepare.
        assertTrue(body("/compSettings.do", "actionToCall", "getExistingUser").contains("<li>USER_NAME: tech</li>"));
        assertTrue(body("/compSettings.do", "actionToCall", "showAddComputer").contains("<li>domainName: CORP</li>"));
    }
}
