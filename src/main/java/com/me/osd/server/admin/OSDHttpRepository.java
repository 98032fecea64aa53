package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The HTTP repository folder (the store of application packages and driver replication zips):
 * its current location and moving it to another folder.
 */
public class OSDHttpRepository {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDHttpRepository osdHttpRepository = null;

    // OSD parameter holding the target folder while the store is being moved.
    private static final String EDIT_IN_PROGRESS_PARAM = "http_repo_edit_in_progress";

    public static synchronized OSDHttpRepository getInstance() {
        if (osdHttpRepository == null) {
            osdHttpRepository = new OSDHttpRepository();
        }
        return osdHttpRepository;
    }

    /**
     * ID of the HTTPRepositoryHistory row marked current. When none is marked, one is added for
     * the configured location (or the web server's osdrepository.loc) and made current. Null when
     * no location is known or the lookup fails.
     */
    public Long getCurrentHttpRepoId() {
        try {
            Criteria currentRepoCriteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "IS_CURRENT_REPO"), Boolean.TRUE, 0);
            DataObject httpRepoDO = OSDUtil.getInstance().getPersistence().get("HTTPRepositoryHistory", currentRepoCriteria);
            if (!httpRepoDO.isEmpty()) {
                // If several rows are marked current, the first one read is used.
                return (Long) httpRepoDO.getFirstValue("HTTPRepositoryHistory", "HTTP_REPOSITORY_ID");
            }
            String location = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
            if ("".equals(location)) {
                Properties webServerProps = WebServerUtil.getWebServerSettings();
                location = webServerProps != null ? webServerProps.getProperty("osdrepository.loc") : null;
            }
            if (location == null || location.trim().isEmpty()) {
                osdLogger.log(Level.WARNING, "No HTTP repository location is configured");
                return null;
            }
            return addCurrentHttpRepository(location.trim());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting current HTTP repository ID...", e);
            return null;
        }
    }

    /**
     * Moves the HTTP repository to the folder in the "location" parameter. The reply's status is 1
     * when the store now lives there, 2 when it already did, and -1 when the folder cannot be used
     * or the move fails (with "remarks"). While the files move, the OSD parameter
     * http_repo_edit_in_progress holds the target; the caller clears it for any status but 0.
     */
    public JSONObject checkAndSaveHTTPStore(HttpServletRequest request) {
        JSONObject statusJSON = new JSONObject();
        try {
            String location = request.getParameter("location");
            if (location == null || location.trim().isEmpty() || !new File(location.trim()).isAbsolute()) {
                return statusJSON.put("status", -1).put("remarks", I18N.getMsg("osd.common.INVALID_PATH"));
            }
            // Canonical form makes "/repo/../repo/" and "/repo" compare equal below.
            File newStore = new File(location.trim()).getCanonicalFile();
            String currentLocation = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
            File currentStore = "".equals(currentLocation) ? null : new File(currentLocation).getCanonicalFile();
            // When no store is configured, currentStore is null and equals never matches.
            if (newStore.equals(currentStore)) {
                return statusJSON.put("status", 2).put("location", newStore.getPath());
            }
            // A store inside the other one would move into itself.
            if (currentStore != null && (newStore.toPath().startsWith(currentStore.toPath()) || currentStore.toPath().startsWith(newStore.toPath()))) {
                return statusJSON.put("status", -1).put("remarks", I18N.getMsg("osd.common.INVALID_PATH"));
            }
            // mkdirs also creates missing parent folders; an existing folder must still be
            // writable.
            if ((!newStore.isDirectory() && !newStore.mkdirs()) || !newStore.canWrite()) {
                return statusJSON.put("status", -1).put("remarks", I18N.getMsg("osd.common.NW_SHARE_NO_ACCESS"));
            }
            // Set before any file moves, so the settings page can show the target folder while the
            // move runs.
            OSDUtil.getInstance().updateOSDParameter(EDIT_IN_PROGRESS_PARAM, newStore.getPath());
            if (currentStore != null && currentStore.isDirectory()) {
                moveStoreContents(currentStore.toPath(), newStore.toPath());
            }
            // Clears the current flag on every history row first, so only the new row is marked
            // current.
            Long httpRepositoryID = addCurrentHttpRepository(newStore.getPath());
            // Packages follow the store, so their files are looked up in the new folder.
            UpdateQuery packageQuery = new UpdateQueryImpl("OSDPackage");
            packageQuery.setUpdateColumn("HTTP_REPOSITORY_ID", httpRepositoryID);
            OSDUtil.getInstance().getPersistence().update(packageQuery);
            osdLogger.log(Level.INFO, "HTTP repository moved from {0} to {1}", new Object[]{currentStore, newStore});
            return statusJSON.put("status", 1).put("location", newStore.getPath());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while saving HTTP repository location...", e);
            // String.valueOf turns a null message into "null" so "remarks" is always present.
            return statusJSON.put("status", -1).put("remarks", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Fills the HTTP repository settings page: the current folder and, while a move is pending,
     * its target folder.
     */
    public HttpServletRequest setHTTPSettings(HttpServletRequest request) {
        try {
            String currentLocation = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
            String editInProgress = OSDUtil.getInstance().getOSDParameter(EDIT_IN_PROGRESS_PARAM);
            // Shown canonical, matching the form checkAndSaveHTTPStore compares against.
            request.setAttribute("Current_location", "".equals(currentLocation) ? "" : new File(currentLocation).getCanonicalPath());
            request.setAttribute("isHttpRepoConfigured", !"".equals(currentLocation));
            request.setAttribute("httpRepoEditInProgress", editInProgress);
            request.setAttribute("New_location", editInProgress != null ? editInProgress : "");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while setting HTTP repository settings...", e);
        }
        return request;
    }

    private Long addCurrentHttpRepository(String location) throws Exception {
        UpdateQuery clearCurrentQuery = new UpdateQueryImpl("HTTPRepositoryHistory");
        clearCurrentQuery.setUpdateColumn("IS_CURRENT_REPO", Boolean.FALSE);
        OSDUtil.getInstance().getPersistence().update(clearCurrentQuery);
        DataObject httpRepoDO = new WritableDataObject();
        Row httpRepoRow = new Row("HTTPRepositoryHistory");
        httpRepoRow.set("LOCATION", location);
        httpRepoRow.set("IS_CURRENT_REPO", Boolean.TRUE);
        httpRepoDO.addRow(httpRepoRow);
        OSDUtil.getInstance().getPersistence().add(httpRepoDO);
        OSDUtil.getInstance().updateOSDParameter("osdHttpRepo.loc", location);
        // Read after the add, so the ID given to the new row on insert is returned.
        return (Long) httpRepoRow.get("HTTP_REPOSITORY_ID");
    }

    /**
     * Copies every file of the old store into the new one, then removes the old files, so a
     * failed copy leaves the old store whole.
     */
    private void moveStoreContents(Path source, Path target) throws IOException {
        List<Path> paths;
        // The walk is collected and closed before anything is copied, so files created under the
        // target are never walked.
        try (Stream<Path> walk = Files.walk(source)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path path : paths) {
            Path destination = target.resolve(source.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(destination);
            } else {
                Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // Reverse order puts every child path before its parent, e.g. "old/a/b.zip" before
        // "old/a", so each folder is already empty when it is deleted.
        paths.sort(Comparator.reverseOrder());
        for (Path path : paths) {
            // The old root folder itself is kept; only its contents go.
            if (!path.equals(source)) {
                Files.deleteIfExists(path);
            }
        }
    }
}
