/*
 * Exercises httpRepository.do. It creates the HTTP repository in an absolute folder and moves it,
 * together with its files, to a second folder. It then checks that a relative folder is refused
 * and that the page redirects while a move is recorded as in progress. The move's outcome is
 * checked in three places: rows in HTTPRepositoryHistory, files on disk, and the Current_location
 * shown on the page.
 */
package com.me.osd.webclient.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.i18n.I18N;
import com.me.osd.webclient.StrutsActionTestBase;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required because b_ compares against the current location and the history count of
 * 2 that a_ leaves behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OSDHTTPRepositoryActionTest extends StrutsActionTestBase {

    // S-15: the HTTP repository is set up in a folder, then moved with its files to another; the
    // page shows the current folder.
    @Test
    public void a_createAndMoveTheRepository() throws Exception {
        File first = new File(serverHome, "http/first");
        File second = new File(serverHome, "http/second");
        JSONObject saved = new JSONObject(get("/httpRepository.do?actionToCall=createHTTPRepo&location=" + first.getAbsolutePath()).body());
        assertEquals(1, saved.getInt("status"));
        // The location is stored as a canonical path, so the check compares with getCanonicalPath
        // and not with the absolute path sent in the request.
        assertEquals(first.getCanonicalPath(), value("SELECT LOCATION FROM HTTPRepositoryHistory WHERE IS_CURRENT_REPO = TRUE"));
        assertEquals(first.getCanonicalPath(), attr(get("/httpRepository.do?actionToCall=showHTTPRepository").body(), "Current_location"));

        // A file written under 1/osduploads/App in the first folder lets the move be checked by
        // content at the new place and by absence at the old place.
        File packageFile = new File(first, "1/osduploads/App/setup.exe");
        packageFile.getParentFile().mkdirs();
        Files.writeString(packageFile.toPath(), "installer");
        get("/httpRepository.do?actionToCall=createHTTPRepo&location=" + second.getAbsolutePath());
        assertEquals(second.getCanonicalPath(), value("SELECT LOCATION FROM HTTPRepositoryHistory WHERE IS_CURRENT_REPO = TRUE"));
        // The move adds a history row instead of replacing one, so after one create and one move
        // there are two rows.
        assertEquals(2L, value("SELECT COUNT(*) FROM HTTPRepositoryHistory"));
        assertEquals("installer", Files.readString(new File(second, "1/osduploads/App/setup.exe").toPath()));
        assertFalse(packageFile.exists());
        // After the move completes, the http_repo_edit_in_progress parameter is expected to be
        // absent.
        assertEquals(null, value("SELECT PARAM_VALUE FROM OSDParams WHERE PARAM_NAME = 'http_repo_edit_in_progress'"));
        String page = get("/httpRepository.do?actionToCall=showHTTPRepository").body();
        assertEquals(second.getCanonicalPath(), attr(page, "Current_location"));
        assertEquals("HTTPRepository", attr(page, "selectedTreeElem"));
    }

    // S-15: a relative folder is refused and changes nothing; while a move is recorded as in
    // progress the page redirects to the save settings, which show the target.
    @Test
    public void b_refusedFolderAndMoveInProgress() throws Exception {
        Object current = value("SELECT LOCATION FROM HTTPRepositoryHistory WHERE IS_CURRENT_REPO = TRUE");
        // relative/folder is not absolute, so the expected answer is status -1 with the localized
        // invalid-path remark. Neither the current location nor the row count may change.
        JSONObject refused = new JSONObject(get("/httpRepository.do?actionToCall=createHTTPRepo&location=relative/folder").body());
        assertEquals(-1, refused.getInt("status"));
        assertEquals(I18N.getMsg("osd.common.INVALID_PATH"), refused.getString("remarks"));
        assertEquals(current, value("SELECT LOCATION FROM HTTPRepositoryHistory WHERE IS_CURRENT_REPO = TRUE"));
        assertEquals(2L, value("SELECT COUNT(*) FROM HTTPRepositoryHistory"));

        // Writing the in-progress parameter directly puts the server into the mid-move state
        // without running a move. The redirect and the New_location shown both follow from this
        // row.
        sql("INSERT INTO OSDParams (PARAM_NAME, PARAM_VALUE) VALUES ('http_repo_edit_in_progress', '/target/store')");
        HttpResponse<String> redirect = get("/httpRepository.do?actionToCall=showHTTPRepository");
        assertEquals(302, redirect.statusCode());
        assertTrue(redirect.headers().firstValue("Location").get().endsWith("/httpRepository.do?actionToCall=showHttpSaveSettings"));
        String settings = get("/httpRepository.do?actionToCall=showHttpSaveSettings").body();
        assertEquals("/target/store", attr(settings, "New_location"));
        assertEquals(current, attr(settings, "Current_location"));
    }
}
