/*
 * Exercises packageProcess.do: the modify page for a package, deleting several packages at once,
 * the delete-alert setting, and deletion of packages used by deployment templates. Packages are
 * created through the real add action, using the upload and salt helpers of OSDPackagesActionTest,
 * inside an HTTP repository set up once for the class. Template usage is seeded directly as
 * DeploymentTemplate, PostDeploymentActions and PackageToTemplateMapping rows.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.StrutsActionTestBase;

import java.io.File;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackageProcessActionTest extends StrutsActionTestBase {
    private static File repository;

    /**
     * addPackage needs an HTTP repository (without one the package pages redirect), so the
     * repository is created once before any test runs.
     */
    @BeforeClass
    public static void httpRepository() throws Exception {
        repository = new File(serverHome, "httprepo");
        get("/httpRepository.do?actionToCall=createHTTPRepo&location=" + repository.getAbsolutePath());
    }

    /** Adds a package with the given files through the add page; its ID. */
    static long addPackage(String name, String... files) throws Exception {
        StringBuilder fileIDs = new StringBuilder();
        for (String file : files) {
            // Builds the comma-separated ID list with no leading comma: the first ID is appended
            // bare, and each later ID gets a comma before it.
            fileIDs.append(fileIDs.length() == 0 ? "" : ",").append(OSDPackagesActionTest.upload(file));
        }
        // The first file name doubles as the install command, and a fresh salt is fetched for each
        // add.
        JSONObject added = new JSONObject(post("/osdPackages.do", "actionToCall", "addPackages", "packageCsrfPreventionSalt", OSDPackagesActionTest.salt(),
                "packageName", name, "packageType", "2", "installCommands", files[0], "fileIDs", fileIDs.toString()).body());
        // getLong throws if the answer has no packageId, so a refused add fails the calling test
        // here.
        return added.getLong("packageId");
    }

    // S-17: the modify page shows a package with its files; two packages are deleted at once with
    // their folders, and ticking the box turns the delete alert off.
    @Test
    public void modifyPageAndDeleteTwoPackages() throws Exception {
        long first = addPackage("Browser", "browser.exe", "policy.json");
        long second = addPackage("Player", "player.msi");
        String modify = get("/packageProcess.do?actionToCall=modifyPackage&packageId=" + first).body();
        assertEquals("Browser", attr(modify, "packageName"));
        assertEquals("true", attr(modify, "isModified"));
        assertTrue(modify, modify.contains("<li>uploadedFiles: <ul><li>browser.exe</li><li>policy.json</li></ul></li>"));

        // The alert starts enabled; checkBoxSelected=true on the delete below is expected to turn
        // it off.
        assertEquals("true", get("/packageProcess.do?actionToCall=isDeleteAlertEnabled").body());
        // Two IDs are sent as one comma-separated packageId value.
        JSONObject deleted = new JSONObject(get("/packageProcess.do?actionToCall=deletePackage&checkBoxSelected=true&packageId=" + first + "," + second).body());
        assertEquals(1, deleted.getInt("status"));
        assertEquals(0L, value("SELECT COUNT(*) FROM OSDPackage WHERE PACKAGE_ID IN (?, ?)", first, second));
        assertFalse(new File(repository, "1/osduploads/Browser").exists());
        assertFalse(new File(repository, "1/osduploads/Player").exists());
        assertEquals("false", get("/packageProcess.do?actionToCall=isDeleteAlertEnabled").body());
        // The two deletions are expected to be logged as a single event, with the package names
        // joined by a comma.
        assertEquals(1L, value("SELECT COUNT(*) FROM EventLog WHERE REMARKS_ARGS = 'Browser,Player'"));
    }

    // S-17: a package an active template uses can't be deleted; one only an inactive template uses
    // is kept flagged deleted; a request naming no package is refused.
    @Test
    public void packagesInUseAndEmptyRequest() throws Exception {
        long used = addPackage("Office", "office.exe");
        long kept = addPackage("Legacy", "legacy.exe");
        // Template 1 has STATUS 1 and template 2 has STATUS 0; each is linked to one package
        // through its own actions row.
        sql("INSERT INTO DeploymentTemplate (TEMPLATE_ID, TEMPLATE_NAME, STATUS) VALUES (1, 'Active', 1), (2, 'Old', 0)");
        sql("INSERT INTO PostDeploymentActions (ACTIONS_ID, TEMPLATE_ID) VALUES (11, 1), (12, 2)");
        sql("INSERT INTO PackageToTemplateMapping (ACTIONS_ID, PACKAGE_ID) VALUES (11, ?), (12, ?)", used, kept);

        // Status 2 refuses deleting a package that template 1 uses, leaving IS_DELETED at 0 and
        // its file on disk.
        assertEquals(2, new JSONObject(get("/packageProcess.do?actionToCall=deletePackage&packageId=" + used).body()).getInt("status"));
        assertEquals(0, value("SELECT IS_DELETED FROM OSDPackage WHERE PACKAGE_ID = ?", used));
        assertTrue(new File(repository, "1/osduploads/Office/office.exe").isFile());

        // A package used only by template 2 is deleted with status 1. Its row is kept with
        // IS_DELETED 1, but its folder is removed.
        assertEquals(1, new JSONObject(get("/packageProcess.do?actionToCall=deletePackage&packageId=" + kept).body()).getInt("status"));
        assertEquals(1, value("SELECT IS_DELETED FROM OSDPackage WHERE PACKAGE_ID = ?", kept));
        assertFalse(new File(repository, "1/osduploads/Legacy").exists());

        // An empty packageId is refused with status 0.
        assertEquals(0, new JSONObject(get("/packageProcess.do?actionToCall=deletePackage&packageId=").body()).getInt("status"));
    }
}
