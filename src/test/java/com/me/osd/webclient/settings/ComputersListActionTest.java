/*
 * Tests the computer and user lists of /computersList.do, built from a directory in
 * conf/directory.json and from workgroup computers taken from shares. directory() writes one
 * domain, CORP, with three computers and two users in unsorted order. It also creates shares for
 * WKS-B and WKS-A, in reverse order. list sends the fixed parameters of an AddComputer computer
 * request, adds any extra pairs, and trims the reply. Replies are a fixed marker followed by
 * id,name entries separated by semicolons and sorted by name.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;

import com.me.osd.webclient.WebActionTestBase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ComputersListActionTest extends WebActionTestBase {

    @BeforeClass
    public static void directory() throws Exception {
        JSONObject corp = new JSONObject().put("name", "CORP").put("adDomainName", "corp.local")
                .put("computers", new JSONArray().put(new JSONObject().put("name", "PC-B").put("objectGUID", "g-b")).put(new JSONObject().put("name", "PC-A").put("objectGUID", "g-a"))
                        .put(new JSONObject().put("name", "LAB-1").put("objectGUID", "g-l")))
                .put("users", new JSONArray().put(new JSONObject().put("sAMAccountName", "zed").put("objectGUID", "u-z")).put(new JSONObject().put("sAMAccountName", "amy").put("objectGUID", "u-a")));
        write(new File(serverHome, "conf/directory.json"), new JSONObject().put("domains", new JSONArray().put(corp)).toString());
        share("\\\\WKS-B");
        share("\\\\WKS-A");
    }

    private static String list(String action, String... more) throws Exception {
        // with joins the fixed pairs and the extra ones; trim drops surrounding whitespace so
        // replies compare exactly.
        return body("/computersList.do", with(new String[]{"actionToCall", action, "callFor", "AddComputer", "isUser", "false"}, more)).trim();
    }

    // S-11
    @Test
    public void directoryAndWorkgroupComputersAreListedSorted() throws Exception {
        // Sorted by name, LAB-1 comes before PC-A and PC-B, and each entry is objectGUID,name.
        assertEquals("obtainedProperResponse;g-l,LAB-1;g-a,PC-A;g-b,PC-B;", list("showADComputers", "domainName", "CORP", "isADDomain", "true", "filterChar", "All"));
        // Workgroup computers have no directory GUID, so each id is the name followed by _GUID.
        assertEquals("obtainedProperResponse;WKS-A_GUID,WKS-A;WKS-B_GUID,WKS-B;", list("showWGComputers", "wgName", "WORKGROUP", "isADDomain", "false"));
    }

    // S-11: filters, users, other callers, and the check of a typed computer name
    @Test
    public void filtersUsersAndTypedNames() throws Exception {
        // The filter pc* keeps PC-A and PC-B and drops LAB-1, so the match ignores case.
        assertEquals("obtainedProperResponse;g-a,PC-A;g-b,PC-B;", list("showADComputers", "domainName", "CORP", "isADDomain", "true", "filterChar", "pc*"));
        // With isUser true, the users come back as sAMAccountName entries sorted by name. The
        // domain is matched by corp.local here, and an empty filter keeps every user.
        assertEquals("obtainedProperResponse;u-a,amy;u-z,zed;", body("/computersList.do", "actionToCall", "showADComputers", "isUser", "true", "callFor", "AddComputer",
                "domainName", "corp.local", "isADDomain", "true", "filterChar", "").trim());
        // When isADDomain contradicts the action, the reply is only the marker, with no entries.
        assertEquals("obtainedProperResponse", list("showADComputers", "domainName", "CORP", "isADDomain", "false", "filterChar", "All"));
        assertEquals("obtainedProperResponse", list("showWGComputers", "wgName", "WORKGROUP", "isADDomain", "true"));

        // A typed name matches the directory computer regardless of case. Before any agent exists,
        // the reply has no credentialID.
        JSONObject known = json("/computersList.do", "actionToCall", "validateManualComputer", "manualComputerName", "pc-a", "domainName", "CORP");
        assertEquals(true, known.getBoolean("STATUS"));
        assertEquals(false, known.has("credentialID"));
        // Registering PC-A through the image library's validateAgent call is what makes the next
        // check return credentialID and dnsName.
        json("/imageLibrary.do", "actionToCall", "validateAgent", "resName", "PC-A", "domainName", "CORP", "domainCredential", "-1", "primaryIP", "", "secondaryIP", "",
                "fqdn", "", "installType", "8", "ro", "1");
        known = json("/computersList.do", "actionToCall", "validateManualComputer", "manualComputerName", "PC-A", "domainName", "CORP");
        assertEquals("-1", known.getString("credentialID"));
        // With an empty fqdn sent to validateAgent, dnsName comes back as --.
        assertEquals("--", known.getString("dnsName"));
        // An unknown name, and a request with no manualComputerName, both give STATUS false.
        assertEquals(false, json("/computersList.do", "actionToCall", "validateManualComputer", "manualComputerName", "pc-z", "domainName", "CORP").getBoolean("STATUS"));
        assertEquals(false, json("/computersList.do", "actionToCall", "validateManualComputer", "domainName", "CORP").getBoolean("STATUS"));
    }
}
