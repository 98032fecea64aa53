/*
 * Drives the osdBrowserUtil.do showManageDomain action over HTTP and checks what it puts on the
 * share dialog: suggested names for image repositories and driver collections, the credentials and
 * domains offered, the CSRF salt, and the fields filled in when an existing share is edited. The
 * first test seeds two managed domains with one credential each before opening the dialog. The
 * second adds a share through shareRepository.do first, so the edit request can carry a real share
 * ID and credential ID. An unknown actionToCall is expected to get status 200 with an empty body.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.webclient.StrutsActionTestBase;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.Test;

public class OSDBrowserUtilActionTest extends StrutsActionTestBase {

    // S-14: the share dialog suggests the next image repository name, offers the domain credentials
    // and holds the CSRF salt that the repository pages check.
    @Test
    public void manageDomainDialogSuggestsNamesAndOffersCredentials() throws Exception {
        addManagedDomain(101, "WORKGROUP", false);
        addManagedDomain(102, "LAB", false);
        addCredential("wgCred", "admin", "pw1", "WG", "WORKGROUP");
        addCredential("labCred", "labadmin", "pw2", "WG", "LAB");

        String first = get("/osdBrowserUtil.do?actionToCall=showManageDomain&isNew=true").body();
        // The first request is expected to suggest suffix 0 and the second request suffix 1, so
        // these two requests must stay in this order.
        assertEquals("ImageRepository0", attr(first, "shareName"));
        assertTrue(first, first.contains("<li>CREDENTIAL_NAME: wgCred</li>") && first.contains("<li>CREDENTIAL_NAME: labCred</li>"));
        assertTrue(first, first.contains("<li>DOMAIN_NAME: LAB</li>"));
        // The cache is read after the page has been fetched, and the page's salt must equal the
        // value cached under shareCsrfPreventionSalt.
        assertEquals(ApiFactoryProvider.getCacheAccessAPI().getCache("shareCsrfPreventionSalt", 4), attr(first, "shareCsrfPreventionSalt"));

        String second = get("/osdBrowserUtil.do?actionToCall=showManageDomain").body();
        assertEquals("ImageRepository1", attr(second, "shareName"));
    }

    // S-14: driver shares count their own suffixes; an edited share is shown with the computer
    // taken from its path; any other call is answered empty.
    @Test
    public void driverSharesEditedSharesAndOtherCalls() throws Exception {
        String library = get("/osdBrowserUtil.do?actionToCall=showManageDomain&shareType=driverLibrary").body();
        // The driver library uses the AutomaticCollection prefix and is reported as not yet
        // configured. The driverRepo requests below use ManualCollection and count 0, then 1,
        // separately from the ImageRepository names.
        assertEquals("AutomaticCollection0", attr(library, "driverLibraryName"));
        assertEquals("false", attr(library, "isLibraryConfigured"));
        assertEquals("ManualCollection0", attr(get("/osdBrowserUtil.do?actionToCall=showManageDomain&shareType=driverRepo").body(), "shareName"));
        assertEquals("ManualCollection1", attr(get("/osdBrowserUtil.do?actionToCall=showManageDomain&shareType=driverRepo").body(), "shareName"));

        addManagedDomain(103, "SRV9", false);
        String credentialID = String.valueOf(addCredential("srv9Cred", "admin", "pw3", "WG", "SRV9"));
        // Creates shares/srv9/images under serverHome before the share \\srv9\images is added; the
        // add is expected to answer ShareRepository true.
        new File(serverHome, "shares/srv9/images").mkdirs();
        assertTrue(post("/shareRepository.do", "actionToCall", "addShareRepo", "shareName", "Edited", "sharePath", "\\\\srv9\\images",
                "ipAddress", "", "computerName", "", "fqdn", "", "lastAccess", "1", "credentialId", credentialID).body().contains("\"ShareRepository\":true"));
        // The new share's ID is read back from the database so that the edit request can name it
        // in shareID.
        long shareID = (Long) value("SELECT SHARE_REPOSITORY_ID FROM ShareRepository WHERE SHARE_REPOSITORY_NAME = 'Edited'");
        String edit = post("/osdBrowserUtil.do", "actionToCall", "showManageDomain", "isFrom", "modifyImageRepo", "editShare", "true",
                "sharePath", "\\\\srv9\\images", "shareName", "Edited", "credential", credentialID, "ipAddress", "10.0.0.9", "fqdn", "srv9.lab",
                "shareID", String.valueOf(shareID), "editShareType", "image").body();
        // computerName is expected to be srv9, the host part of sharePath, even though the request
        // sends only an IP address and an FQDN. ro is expected to be 1 although the edit request
        // sends no such field.
        assertEquals("srv9", attr(edit, "computerName"));
        assertEquals("Edited", attr(edit, "shareName"));
        assertEquals("1", attr(edit, "ro"));
        // When the dialog is opened from the credential page, showCreateShare is false.
        assertEquals("false", attr(get("/osdBrowserUtil.do?actionToCall=showManageDomain&isNew=true&isFrom=Credential").body(), "showCreateShare"));

        HttpResponse<String> other = get("/osdBrowserUtil.do?actionToCall=somethingElse");
        assertEquals(200, other.statusCode());
        assertEquals("", other.body());
    }
}
