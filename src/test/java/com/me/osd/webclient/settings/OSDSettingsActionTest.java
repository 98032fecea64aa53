/*
 * Tests the OS-deployment settings action through HTTP calls to /osdSettings.do. It checks answer
 * bodies, page attributes read with attr, database values read with value, and files and zip
 * downloads. The class setup registers two managed domains, WORKGROUP (101) and CORP (102, flagged
 * true). It also writes a directory file that lists one CORP user with a password. The credential
 * tests check AD credentials against that user. The tests cover credentials, domain removal,
 * deployment users, global settings, component downloads and the usage summary, with several tests
 * adding their own domains or rows first.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.osd.webclient.StrutsActionTestBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class OSDSettingsActionTest extends StrutsActionTestBase {

    @BeforeClass
    public static void domains() throws Exception {
        addManagedDomain(101, "WORKGROUP", false);
        // CORP is the only domain registered with the flag set to true, and it is the domain the
        // AD credentials below use.
        addManagedDomain(102, "CORP", true);
        File directory = new File(serverHome, "conf/directory.json");
        directory.getParentFile().mkdirs();
        // AD credentials for CORP are accepted only when the user name and password match this
        // entry. A different password is refused in refusedCredentials.
        Files.writeString(directory.toPath(), "{\"domains\":[{\"name\":\"CORP\",\"adDomainName\":\"corp.example.com\",\"users\":[{\"sAMAccountName\":\"adadmin\",\"password\":\"secret\"}]}]}");
    }

    /**
     * Posts the JSON text as CredentialData and parses the answer as a JSON object. A case whose
     * answer body is empty, such as input that is not JSON, must call post directly, as
     * refusedCredentials does.
     */
    private static JSONObject credential(String data) throws Exception {
        return new JSONObject(post("/osdSettings.do", "actionToCall", "addOrModifyCredential", "CredentialData", data).body());
    }

    // S-18: a workgroup and an AD credential are added (the AD one checked against the directory),
    // one is modified; the managed domains, a domain's root credential and the credential dialog
    // show them.
    @Test
    public void credentialsAndManagedDomains() throws Exception {
        JSONObject workgroup = credential("{\"CREDENTIALNAME\":\"wg\",\"USERNAME\":\"admin\",\"PASSWORD\":\"pw\",\"CREDENTIALTYPE\":\"WG\",\"DOMAINNAME\":\"WORKGROUP\"}");
        JSONObject ad = credential("{\"CREDENTIALNAME\":\"ad\",\"USERNAME\":\"adadmin\",\"PASSWORD\":\"secret\",\"CREDENTIALTYPE\":\"AD\",\"DOMAINNAME\":\"CORP\",\"DESCRIPTION\":\"root\"}");
        assertTrue(workgroup.getBoolean("isSuccess") && ad.getBoolean("isSuccess"));
        // The new ID comes back as a string, so it is parsed before being used in queries.
        long adID = Long.parseLong(ad.getString("credentialID"));
        // The AD credential is stored with type code 301, and CORP's relation row marks it as the
        // root credential (IS_ROOT 1).
        assertEquals(301, value("SELECT CREDENTIAL_TYPE FROM Credential WHERE CREDENTIAL_ID = ?", adID));
        assertEquals(1, value("SELECT IS_ROOT FROM ManagedDomainCredentialRel WHERE DOMAINRESOURCE_ID = 102 AND CREDENTIAL_ID = ?", adID));
        // A request that carries CREDENTIALID modifies that credential even without a PASSWORD.
        // DESCRIPTION is stored as REMARKS, and the count staying at 2 shows that no new row was
        // added.
        assertTrue(credential("{\"CREDENTIALID\":\"" + adID + "\",\"CREDENTIALNAME\":\"ad\",\"USERNAME\":\"adadmin\",\"CREDENTIALTYPE\":\"AD\",\"DOMAINNAME\":\"CORP\",\"DESCRIPTION\":\"changed\"}").getBoolean("isSuccess"));
        assertEquals("changed", value("SELECT REMARKS FROM Credential WHERE CREDENTIAL_ID = ?", adID));
        assertEquals(2L, value("SELECT COUNT(*) FROM Credential WHERE CREDENTIAL_NAME IN ('wg', 'ad')"));

        String domains = new JSONArray(get("/osdSettings.do?actionToCall=ListDomains").body()).toString();
        assertTrue(domains, domains.contains("\"domainName\":\"CORP\"") && domains.contains("\"domainName\":\"WORKGROUP\""));
        // For CORP, the computers page is given the AD credential's ID, the one marked as root
        // above.
        assertEquals(adID, new JSONObject(get("/osdSettings.do?actionToCall=updateCredentialsInComputersPage&domainName=CORP").body()).getLong("credentialID"));

        String dialog = get("/osdSettings.do?actionToCall=showCredentialDetails&credential_id=" + adID).body();
        // The dialog for the AD credential selects CORP and marks it as the root account. Its list
        // also shows the workgroup credential.
        assertEquals("CORP", attr(dialog, "SelectedDomain"));
        assertEquals("true", attr(dialog, "rootAccCred"));
        assertTrue(dialog, dialog.contains("<li>CREDENTIAL_NAME: wg</li>") && dialog.contains("<li>REMARKS: changed</li>"));
        String domain = get("/osdSettings.do?actionToCall=getDomainDetails&domainName=CORP").body();
        // For the AD domain, the domain page builds the AD tree and sets the action to
        // editAndSelectComputers.
        assertTrue(domain, domain.contains("<li>buildADTree: true</li>") && domain.contains("<li>actionToPerform: editAndSelectComputers</li>"));

        // A credential renamed in the dialog is modified, not added again.
        long workgroupID = Long.parseLong(workgroup.getString("credentialID"));
        assertTrue(credential("{\"CREDENTIALID\":\"" + workgroupID + "\",\"CREDENTIALNAME\":\"wg2\",\"USERNAME\":\"admin\",\"CREDENTIALTYPE\":\"WG\",\"DOMAINNAME\":\"WORKGROUP\"}").getBoolean("isSuccess"));
        // The name changes in place: the row with the same ID now holds wg2.
        assertEquals("wg2", value("SELECT CREDENTIAL_NAME FROM Credential WHERE CREDENTIAL_ID = ?", workgroupID));
    }

    // S-18: a wrong AD password is not saved; a credential that does not parse writes nothing.
    @Test
    public void refusedCredentials() throws Exception {
        JSONObject wrong = credential("{\"CREDENTIALNAME\":\"bad\",\"USERNAME\":\"adadmin\",\"PASSWORD\":\"guess\",\"CREDENTIALTYPE\":\"AD\",\"DOMAINNAME\":\"CORP\"}");
        // The wrong password fails the directory check. The answer reports failure with
        // credentialID set to the text "null", and no row named bad exists.
        assertFalse(wrong.getBoolean("isSuccess"));
        assertEquals("null", wrong.getString("credentialID"));
        assertEquals(0L, value("SELECT COUNT(*) FROM Credential WHERE CREDENTIAL_NAME = 'bad'"));
        assertEquals("", post("/osdSettings.do", "actionToCall", "addOrModifyCredential", "CredentialData", "not json").body());
    }

    // S-18: a managed domain is removed with its credential links unless a share repository uses
    // one of its credentials.
    @Test
    public void domainRemoval() throws Exception {
        // SPARE and NASDOM each get one credential. NASDOM's credential is then used by a share
        // repository, whose folder is created first.
        addManagedDomain(103, "SPARE", false);
        addManagedDomain(104, "NASDOM", false);
        addCredential("spare", "admin", "pw", "WG", "SPARE");
        long nasCredential = addCredential("nas", "admin", "pw", "WG", "NASDOM");
        new File(serverHome, "shares/nas7/images").mkdirs();
        post("/shareRepository.do", "actionToCall", "addShareRepo", "shareName", "Nas7", "sharePath", "\\\\nas7\\images", "ipAddress", "",
                "computerName", "nas7", "fqdn", "", "lastAccess", "1", "credentialId", String.valueOf(nasCredential));

        // SPARE has no credential in use, so its Resource row and its credential links are both
        // deleted.
        assertEquals("true", get("/osdSettings.do?actionToCall=removeDomainFromOSD&domainName=SPARE").body());
        assertEquals(0L, value("SELECT COUNT(*) FROM Resource WHERE RESOURCE_ID = 103"));
        assertEquals(0L, value("SELECT COUNT(*) FROM ManagedDomainCredentialRel WHERE DOMAINRESOURCE_ID = 103"));
        // NASDOM's only credential is used by the Nas7 repository, so removal is refused and its
        // link row is kept.
        assertEquals("The domain is used by OS deployment and cannot be removed.true", get("/osdSettings.do?actionToCall=removeDomainFromOSD&domainName=NASDOM").body());
        assertEquals(1L, value("SELECT COUNT(*) FROM ManagedDomainCredentialRel WHERE DOMAINRESOURCE_ID = 104"));
    }

    // S-19: two local deployment users are added, listed and one deleted; a taken or too long
    // name is refused.
    @Test
    public void deploymentUsers() throws Exception {
        // addNewUser answers with the new user's ID. The test keeps both IDs to delete tech1 and
        // to find tech2 in the list afterwards.
        String first = get("/osdSettings.do?actionToCall=addNewUser&userName=tech1&password=p1&groupName=Administrators&complexPassword=false").body();
        String second = get("/osdSettings.do?actionToCall=addNewUser&userName=tech2&password=p2&groupName=Users&complexPassword=true").body();
        String users = get("/osdSettings.do?actionToCall=showAddUser").body();
        assertTrue(users, users.contains("<li>USER_NAME: tech1</li>") && users.contains("<li>USER_NAME: tech2</li>"));
        assertEquals("A user with this name already exists.", get("/osdSettings.do?actionToCall=addNewUser&userName=tech1&password=x&groupName=Administrators&complexPassword=false").body());
        // The name is 21 letters (a to u), one more than the allowed 20, so it is refused.
        assertEquals("The user name must have 1 to 20 characters.", get("/osdSettings.do?actionToCall=addNewUser&userName=abcdefghijklmnopqrstu&password=x&groupName=Users&complexPassword=false").body());
        assertEquals("true", get("/osdSettings.do?actionToCall=deleteUser&userID=" + first).body());
        users = get("/osdSettings.do?actionToCall=showAddUser").body();
        assertFalse(users, users.contains("<li>USER_NAME: tech1</li>"));
        assertTrue(users, users.contains("<li>DEPLOYMENT_USER_ID: " + second + "</li>"));
    }

    // S-20: the settings the page changes are stored and shown on the settings page; the PXE
    // service is started and stopped again; the TFTP port is opened in the firewall.
    @Test
    public void globalSettings() throws Exception {
        assertEquals("true", get("/osdSettings.do?actionToCall=changeAutoDriverCollectionSetting&status=true").body());
        assertEquals("true", get("/osdSettings.do?actionToCall=computerNameADAllow&allowADCheck=false").body());
        assertEquals("true", get("/osdSettings.do?actionToCall=waitTimeForManualComputername&time=7").body());
        assertEquals("true", get("/osdSettings.do?actionToCall=changeOSDSetting&settingType=ENABLE_SECURE_COMM&settingValue=true").body());
        get("/osdSettings.do?actionToCall=changeServerIPAddress&serverIPFromUI=127.0.0.1");
        // isStop=false starts the PXE service. The settings page then shows it running, until the
        // call with isStop=true stops it.
        assertEquals("true", get("/osdSettings.do?actionToCall=stopPXEService&isStop=false").body());
        get("/osdSettings.do?actionToCall=hideShareAccessMsg");
        assertEquals("true", get("/osdSettings.do?actionToCall=unblockPort&protocol=tftpPort").body());
        // Opening the TFTP port adds a UDP rule for local port 69 to firewall.rules in the folder
        // named by OSD_STATE_DIR.
        assertTrue(Files.readString(new File(System.getenv("OSD_STATE_DIR"), "firewall.rules").toPath()).contains("protocol=UDP localport=69"));
        String page = get("/osdSettings.do?actionToCall=showOSDSettings").body();
        assertEquals("true", attr(page, "isAutoDriverCollectionEnabled"));
        assertEquals("false", attr(page, "isADAllowed"));
        assertEquals("7", attr(page, "waitingTimeforComputername"));
        assertEquals("true", attr(page, "isSecureCommEnabled"));
        assertEquals("127.0.0.1", attr(page, "serverIPFromDB"));
        assertEquals("true", attr(page, "isPXERunning"));
        assertEquals("true", get("/osdSettings.do?actionToCall=stopPXEService&isStop=true").body());
        assertEquals("false", attr(get("/osdSettings.do?actionToCall=showOSDSettings").body(), "isPXERunning"));
        // hideShareAccessMsg answers with no checked body, but it stores the value true under
        // OSD_SHARE_ACCESS_MSG in UserParams.
        assertEquals("true", value("SELECT PARAM_VALUE FROM UserParams WHERE PARAM_NAME = 'OSD_SHARE_ACCESS_MSG'"));
        // the start script fails (its state folder cannot be made): "false", and no running state is stored
        File services = new File(System.getenv("OSD_STATE_DIR"));
        // The state folder is replaced by a plain file of the same name, so the start script
        // cannot create its folder and the start request fails. The finally block deletes only
        // that file.
        FileUtils.deleteDirectory(services);
        assertTrue(services.createNewFile());
        try {
            assertEquals("false", get("/osdSettings.do?actionToCall=stopPXEService&isStop=false").body());
            // The failed start leaves the stored running state false, read back as a Boolean.
            assertEquals(false, value("SELECT PXE_SERVER_RUNNING_STATE FROM OSDSettings"));
        } finally {
            services.delete();
        }
    }

    /**
     * Reads every entry of an in-memory zip into a map from entry name to its content decoded as
     * UTF-8. readAllBytes stops at the end of the current entry. An entry with a repeated name
     * replaces the earlier one, and an empty zip gives an empty map.
     */
    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    // S-21: the image creator download holds both agent installers with their transforms; the
    // remote-office download holds the office's configuration and components.
    @Test
    public void componentDownloads() throws Exception {
        // Each installer's content names its architecture, so the zip entries can be matched to
        // the folder they came from.
        for (String architecture : new String[]{"32bit", "64bit"}) {
            File installer = new File(serverHome, "agent/" + architecture + "/OSDAgentSetup.msi");
            installer.getParentFile().mkdirs();
            Files.writeString(installer.toPath(), "msi " + architecture);
        }
        HttpClient client = HttpClient.newHttpClient();
        // A byte-array handler keeps the zip body as raw bytes for unzip.
        HttpResponse<byte[]> imageCreator = client.send(HttpRequest.newBuilder(URI.create(baseURL + "/osdSettings.do?actionToCall=downloadImageCreatorZip&ro=1&agentInstallType=automatic")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("attachment; filename=OSDImageCreator_LocalOffice.zip", imageCreator.headers().firstValue("Content-Disposition").get());
        Map<String, String> entries = unzip(imageCreator.body());
        assertEquals("msi 64bit", entries.get("64bit/OSDAgentSetup.msi"));
        // Each architecture gets an .mst transform next to its installer. The transforms carry the
        // agentInstallType value given in the request and the default customer name.
        assertTrue(entries.get("32bit/OSDAgentSetup.mst"), entries.get("32bit/OSDAgentSetup.mst").contains("AGENTINSTALLSTATUS=automatic"));
        assertTrue(entries.get("64bit/OSDAgentSetup.mst").contains("CUSTOMERNAME=Default"));

        // A component file placed in the BranchOffice bin folder is expected to be copied into the
        // office zip as bin/dsagent.exe.
        File component = new File(serverHome, "osdeployer/BranchOffice/bin/dsagent.exe");
        component.getParentFile().mkdirs();
        Files.writeString(component.toPath(), "ds agent");
        HttpResponse<byte[]> office = client.send(HttpRequest.newBuilder(URI.create(baseURL + "/osdSettings.do?actionToCall=downloadBranchOfficeZip&customerID=1&branchOfficeID=7&branchOfficeName=New%20York-1")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // The download name is the office name with its space and hyphen removed: "New York-1"
        // becomes NewYork1.zip.
        assertEquals("attachment; filename=NewYork1.zip", office.headers().firstValue("Content-Disposition").get());
        entries = unzip(office.body());
        assertEquals("ds agent", entries.get("bin/dsagent.exe"));
        // The zip's BranchOfficeConfig.json carries the branchOfficeID from the request, 7.
        assertEquals(7, new JSONObject(entries.get("BranchOfficeConfig.json")).getJSONObject("BranchOfficeConfig").getInt("BRANCH_OFFICE_ID"));
    }

    // S-22: the usage summary counts the active templates and ends with the tracking id.
    @Test
    public void usageSummary() throws Exception {
        // Three templates are added, two with STATUS 1. The summary's dtmp counter must be 2, so
        // the one with STATUS 0 is not counted.
        sql("INSERT INTO DeploymentTemplate (TEMPLATE_NAME, STATUS) VALUES ('Win10', 1), ('Win11', 1), ('Removed', 0)");
        String summary = get("/osdSettings.do?actionToCall=getOSDDetails").body();
        // The summary is a run of pipe-separated prefix-value pairs. The image and deployment
        // counters are 0 here, and the list ends with the meTr pair.
        assertTrue(summary, summary.matches("\\|lwk-\\w+\\|lsr-\\w+\\|img-0\\|dtmp-2\\|dimg-0\\|bm-0\\|dsr-0\\|dwk-0\\|meTr-.+"));
        assertTrue(summary, summary.endsWith("|meTr-" + METrackerUtil.getMEDCTrackId()));
    }
}
