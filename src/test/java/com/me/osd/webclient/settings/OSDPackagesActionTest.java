/*
 * Exercises osdPackages.do against an HTTP repository. Uploads are simulated by writing a file and
 * its DCFiles row directly, and their FILE_IDs are passed as a comma-separated fileIDs value. Adds
 * need the packageCsrfPreventionSalt from the add page; salt() fetches it, and
 * PackageProcessActionTest reuses both helpers. The methods run in name order: a_ runs before any
 * repository is set up, b_ creates the repository and the Editor package, and c_ relies on that
 * package existing.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.StrutsActionTestBase;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: a_ expects no repository yet, and c_ expects exactly the one package that b_
 * added.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OSDPackagesActionTest extends StrutsActionTestBase {

    /** An uploaded file as the framework's upload records it (a DCFiles row); its FILE_ID. */
    static long upload(String name) throws Exception {
        // The nanoTime folder gives each upload its own directory, so two uploads with the same
        // file name do not overwrite each other.
        File file = new File(serverHome, "uploads/" + System.nanoTime() + "/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "content of " + name);
        sql("INSERT INTO DCFiles (CUSTOMER_ID, FILE_NAME, FILE_SYSTEM_LOCATION) VALUES (1, ?, ?)", name, file.getAbsolutePath());
        // Takes the largest FILE_ID as the row just inserted. This holds only while IDs grow with
        // each insert and no other insert happens in between.
        return (Long) value("SELECT MAX(FILE_ID) FROM DCFiles");
    }

    /** The salt the add page hands out. */
    static String salt() throws Exception {
        // Each call fetches the add page again and returns whatever salt that page shows at that
        // moment.
        return attr(get("/osdPackages.do?actionToCall=showAddPackages").body(), "packageCsrfPreventionSalt");
    }

    // S-16: without an HTTP repository the package list sends the user to set one up.
    @Test
    public void a_listWithoutRepositoryRedirects() throws Exception {
        // a_ runs before b_ creates a repository, so the list is expected to redirect to the HTTP
        // repository page.
        HttpResponse<String> list = get("/osdPackages.do?actionToCall=listPackages");
        assertEquals(302, list.statusCode());
        assertTrue(list.headers().firstValue("Location").get().endsWith("/httpRepository.do?actionToCall=showHTTPRepository"));
    }

    // S-16: a package with two uploaded files is added into the HTTP repository, then listed,
    // found by name and modified.
    @Test
    public void b_addListCheckAndModifyPackage() throws Exception {
        File repository = new File(serverHome, "httprepo");
        get("/httpRepository.do?actionToCall=createHTTPRepo&location=" + repository.getAbsolutePath());
        String addPage = get("/osdPackages.do?actionToCall=showAddPackages").body();
        assertEquals("Application0", attr(addPage, "LABEL"));
        // Two uploads joined with a comma, for example "5,6".
        String fileIDs = upload("setup.exe") + "," + upload("config.ini");
        JSONObject added = new JSONObject(post("/osdPackages.do", "actionToCall", "addPackages", "packageCsrfPreventionSalt", attr(addPage, "packageCsrfPreventionSalt"),
                "packageName", "Editor", "packageType", "2", "installCommands", "setup.exe /S", "fileIDs", fileIDs).body());
        assertEquals(1, added.getInt("status"));
        long packageID = added.getLong("packageId");
        assertEquals("setup.exe /S", value("SELECT INSTALL_CMD FROM OSDPackage WHERE PACKAGE_ID = ?", packageID));
        assertEquals(2L, value("SELECT COUNT(*) FROM OSDPackageSourceURL WHERE PACKAGE_ID = ?", packageID));
        // Uploaded files are expected to be copied into 1/osduploads/<packageName> under the
        // repository folder.
        assertTrue(new File(repository, "1/osduploads/Editor/setup.exe").isFile());
        assertTrue(new File(repository, "1/osduploads/Editor/config.ini").isFile());

        // checkPackName answers "true" when the name is already taken and "false" when it is free.
        assertEquals("true", get("/osdPackages.do?actionToCall=checkPackName&packageName=Editor").body());
        assertEquals("false", get("/osdPackages.do?actionToCall=checkPackName&packageName=Viewer").body());
        assertEquals("Packages", attr(get("/osdPackages.do?actionToCall=listPackages").body(), "selectedTreeElem"));
        String select = get("/osdPackages.do?actionToCall=showAddSelectPackages").body();
        assertTrue(select, select.contains("<li>" + packageID + ": Editor</li>"));

        // removedFiles names a file by its file name. The modification is expected to delete that
        // file's source URL row and the file on disk, and to keep the other file.
        JSONObject modified = new JSONObject(post("/osdPackages.do", "actionToCall", "modifyPackages", "packageId", String.valueOf(packageID),
                "packageType", "2", "installCommands", "setup.exe /quiet", "removedFiles", "config.ini").body());
        assertEquals(1, modified.getInt("status"));
        assertEquals("setup.exe /quiet", value("SELECT INSTALL_CMD FROM OSDPackage WHERE PACKAGE_ID = ?", packageID));
        assertEquals(1L, value("SELECT COUNT(*) FROM OSDPackageSourceURL WHERE PACKAGE_ID = ?", packageID));
        assertTrue(!new File(repository, "1/osduploads/Editor/config.ini").exists());

        // Removing the last file with none added is refused, and the file stays on disk.
        JSONObject emptied = new JSONObject(post("/osdPackages.do", "actionToCall", "modifyPackages", "packageId", String.valueOf(packageID),
                "packageType", "2", "installCommands", "setup.exe /quiet", "removedFiles", "setup.exe").body());
        // Status 0 means refused: a package may not be left with no files, so setup.exe stays on
        // disk.
        assertEquals(0, emptied.getInt("status"));
        assertTrue(new File(repository, "1/osduploads/Editor/setup.exe").isFile());
    }

    // S-16: an add without the page's salt is refused; a name in use (any case) is reported and
    // not added again; an unknown package type is refused.
    @Test
    public void c_refusedAdds() throws Exception {
        long fileID = upload("tool.msi");
        HttpResponse<String> forged = post("/osdPackages.do", "actionToCall", "addPackages", "packageCsrfPreventionSalt", "forged",
                "packageName", "Tool", "packageType", "2", "fileIDs", String.valueOf(fileID));
        // A salt that does not match the page's salt is expected to get HTTP 403, and no row is
        // added.
        assertEquals(403, forged.statusCode());
        assertEquals(0L, value("SELECT COUNT(*) FROM OSDPackage WHERE PACKAGE_NAME = 'Tool'"));

        // EDITOR differs from b_'s Editor only in case. Status 2 reports the duplicate, and the
        // count stays at 1, which is b_'s package.
        JSONObject duplicate = new JSONObject(post("/osdPackages.do", "actionToCall", "addPackages", "packageCsrfPreventionSalt", salt(),
                "packageName", "EDITOR", "packageType", "2", "fileIDs", String.valueOf(fileID)).body());
        assertEquals(2, duplicate.getInt("status"));
        assertEquals(1L, value("SELECT COUNT(*) FROM OSDPackage"));

        JSONObject badType = new JSONObject(post("/osdPackages.do", "actionToCall", "addPackages", "packageCsrfPreventionSalt", salt(),
                "packageName", "Tool", "packageType", "9", "fileIDs", String.valueOf(fileID)).body());
        // packageType 9 is expected to be refused with status 0, adding nothing.
        assertEquals(0, badType.getInt("status"));
        assertEquals(1L, value("SELECT COUNT(*) FROM OSDPackage"));
    }
}
