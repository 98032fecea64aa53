/*
 * Handles the classic UI's package requests and turns each into one persistence write. Add and
 * modify parse comma-separated IDs with getIDList and check them with validatePackageDetails. They
 * then build or load a DataObject and call addUploadedFiles, which moves the files into the folder
 * from getPackageFolder and adds URL rows, before a single add or update. Delete reads packages
 * together with their template mappings and then removes or flags them. The package folder is
 * always resolved against the HTTP repository's current base directory, and getFileName recovers a
 * file name from a stored URL.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.osd.customizedeployment.api.v1.service.ApplicationsServiceConstants;
import com.me.osd.customizedeployment.core.ApplicationsUtil;
import com.me.osd.server.constants.OSDEventConstants;
import com.me.osd.server.util.OSDHttpRepositoryUtil;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application packages of the classic UI: adding, modifying, deleting and reading OSDPackage
 * rows with their versions and source files. A package's files live in the HTTP repository
 * under <customer>/osduploads/<package name>; each OSDPackageSourceURL row holds the file's URL
 * relative to the web server, e.g. "osdrepository\1\osduploads\App1\setup.exe". Files are
 * uploaded beforehand as DCFiles rows and named by their FILE_ID in the request.
 */
public class OSDPackage {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDPackage osdPackage = null;

    /**
     * The class keeps no per-instance state, so one lazily built instance, created under the class
     * lock, serves all callers.
     */
    public static synchronized OSDPackage getInstance() {
        if (osdPackage == null) {
            osdPackage = new OSDPackage();
        }
        return osdPackage;
    }

    /**
     * Logs and rethrows so callers see the failure; getPackageSize uses it with a PACKAGE_ID
     * criteria.
     */
    public DataObject getOSDPackageDO(Criteria criteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDPackage", criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting OSD package DO...", e);
            throw e;
        }
    }

    public DataObject getIncludedFilesForPackage(Long packageID) throws Exception {
        try {
            // Selects the package's OSDPackageSourceURL rows by PACKAGE_ID; an unknown ID gives an
            // empty DataObject.
            return OSDUtil.getInstance().getPersistence().get("OSDPackageSourceURL", new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), packageID, 0));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting files of package : " + packageID, e);
            throw e;
        }
    }

    /**
     * Version rows of the package, newest first, so getFirstValue gives the current version.
     */
    public DataObject getOSDPackageVersion(Long packageID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDPackageVersion"));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("OSDPackageVersion", "PACKAGE_ID"), packageID, 0));
            query.addSortColumn(new SortColumn(Column.getColumn("OSDPackageVersion", "PACKAGE_VERSION"), false));
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting version of package : " + packageID, e);
            throw e;
        }
    }

    /**
     * Total size in bytes of the package's files in the HTTP repository.
     */
    public Long getPackageSize(long packageID) throws Exception {
        try {
            DataObject packageDO = getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), Long.valueOf(packageID), 0));
            // An unknown package counts as 0 bytes rather than an error.
            if (packageDO.isEmpty()) {
                return 0L;
            }
            // The folder comes from the current repository base directory, not from the package
            // row's HTTP_REPOSITORY_ID.
            File packageFolder = getPackageFolder(packageDO.getFirstValue("OSDPackage", "PACKAGE_PATH").toString());
            long packageSize = 0L;
            Iterator<Row> fileRows = getIncludedFilesForPackage(packageID).getRows("OSDPackageSourceURL");
            while (fileRows.hasNext()) {
                // File.length gives 0 for a file that does not exist, so a listed but absent file
                // adds nothing; files of 10 and 20 bytes give 30.
                packageSize += new File(packageFolder, getFileName(fileRows.next().get("URL").toString())).length();
            }
            return packageSize;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting size of package : " + packageID, e);
            throw e;
        }
    }

    /**
     * The URL that the package file URLs are relative to: the server's own URL.
     */
    public String getBaseURL() {
        return OSDUtil.getInstance().getServerURL();
    }

    /**
     * Active packages (IS_DELETED not 1) by ID and name; empty when none exist or the read fails.
     */
    public Hashtable<Long, String> fetchAllOSDPackagesUI() {
        Hashtable<Long, String> packages = new Hashtable<>();
        try {
            DataObject packagesDO = ApplicationsUtil.getInstance().getActiveApplicationsDO((Criteria) null);
            if (packagesDO != null && !packagesDO.isEmpty()) {
                Iterator<Row> packageRows = packagesDO.getRows("OSDPackage");
                while (packageRows.hasNext()) {
                    Row packageRow = packageRows.next();
                    // Hashtable takes no null keys, and a null PACKAGE_NAME fails at toString.
                    // Either case ends the loop in the catch below, leaving the entries read so
                    // far.
                    packages.put((Long) packageRow.get("PACKAGE_ID"), packageRow.get("PACKAGE_NAME").toString());
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in fetching OSD packages...", e);
        }
        return packages;
    }

    /**
     * Returns the name of the active package of this customer that already uses the name (case
     * ignored), or null when the name is free.
     */
    public String checkPackName(String packageName, Long customerID) {
        try {
            if (packageName == null || packageName.trim().isEmpty()) {
                return null;
            }
            Criteria nameCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_NAME"), packageName.trim(), 0, false);
            // The name must also match the path built for this customer, so another customer's
            // package of the same name does not count as taken. For customer 5 and "App1" the path
            // is "5/osduploads/App1" on a '/' system.
            nameCriteria = nameCriteria.and(Column.getColumn("OSDPackage", "PACKAGE_PATH"), getUploadDirRelative(customerID, packageName.trim()), 0, false);
            DataObject packageDO = ApplicationsUtil.getInstance().getActiveApplicationsDO(nameCriteria);
            if (packageDO != null && !packageDO.isEmpty()) {
                return packageDO.getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
            }
        } catch (Exception e) {
            // A failed lookup returns null, so the name is then treated as free.
            osdLogger.log(Level.WARNING, "Exception in checking package name : " + packageName, e);
        }
        return null;
    }

    /**
     * Adds a package from the parameters packageName, packageType (1 driver, 2 software),
     * installCommands and fileIDs (comma-separated DCFiles IDs). The uploaded files are moved
     * into the package folder. Reply: status 1 with packageId, 2 when an active package of the
     * customer has the name, or 0 with remarks.
     */
    public JSONObject addPackageToRepository(HttpServletRequest request) {
        JSONObject statusJSON = new JSONObject();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            String packageName = request.getParameter("packageName") != null ? request.getParameter("packageName").trim() : "";
            List<Long> fileIDs = getIDList(request.getParameter("fileIDs"));
            // The type and files are checked first, but a taken name below returns status 2 even
            // when that check failed.
            String error = validatePackageDetails(request.getParameter("packageType"), fileIDs, false);
            // The name becomes a folder segment, so it must be 1 to 100 characters with no
            // separator and no "..", which keeps the folder inside the customer's osduploads.
            if (packageName.isEmpty() || packageName.length() > 100 || packageName.contains("\\") || packageName.contains("/") || packageName.contains("..")) {
                error = I18N.getMsg("osd.common.INVALID_PATH");
            } else if (checkPackName(packageName, customerID) != null) {
                return statusJSON.put("status", 2).put("remarks", packageName);
            }
            if (error != null) {
                return statusJSON.put("status", 0).put("remarks", error);
            }
            String packagePath = getUploadDirRelative(customerID, packageName);
            DataObject packageDO = new WritableDataObject();
            Row packageRow = new Row("OSDPackage");
            packageRow.set("PACKAGE_NAME", packageName);
            packageRow.set("PACKAGE_PATH", packagePath);
            // Null when no repository location is known; the row is then written with a null
            // repository ID.
            packageRow.set("HTTP_REPOSITORY_ID", OSDHttpRepository.getInstance().getCurrentHttpRepoId());
            packageRow.set("INSTALL_CMD", request.getParameter("installCommands"));
            // Parsing cannot fail on format here because validatePackageDetails accepted the
            // value. An out-of-range number already threw there and reached the catch as status 0.
            packageRow.set("PACKAGE_TYPE", Integer.parseInt(request.getParameter("packageType").trim()));
            packageRow.set("IS_DELETED", 0);
            packageRow.set("IS_FOR_ALL_CUSTOMERS", Boolean.FALSE);
            packageRow.set("CREATION_TIME", System.currentTimeMillis());
            packageRow.set("MODIFIED_TIME", System.currentTimeMillis());
            packageDO.addRow(packageRow);
            Row versionRow = new Row("OSDPackageVersion");
            // Takes the ID from the package row in the same DataObject, so one add writes the
            // package, its version and its file rows together. The real Long is read back after
            // the add.
            versionRow.set("PACKAGE_ID", packageRow.get("PACKAGE_ID"));
            // The version is seconds since the epoch, e.g. 1700000000123 ms gives 1700000000.
            versionRow.set("PACKAGE_VERSION", System.currentTimeMillis() / 1000);
            packageDO.addRow(versionRow);
            // Files are moved and their DCFiles rows updated before the package rows are written.
            addUploadedFiles(customerID, packagePath, fileIDs, packageDO, packageRow);
            OSDUtil.getInstance().getPersistence().add(packageDO);
            Long packageID = (Long) packageRow.get("PACKAGE_ID");
            // The event is logged only after the add succeeded.
            logPackageEvent(OSDEventConstants.OSD_PACKAGE_CREATED, "osd.package.CREATE_PACKAGE_EVENT", packageName, SYMClientUtil.getCurrentlyLoggedInUserName(request));
            return statusJSON.put("status", 1).put("packageId", packageID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in adding package to repository...", e);
            return statusJSON.put("status", 0).put("remarks", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Modifies the package in packageId: packageType, installCommands, new files in fileIDs and
     * file names to drop in removedFiles (both comma-separated). The package name stays. The
     * version is renewed so remote offices replicate the new content. Same reply as add.
     */
    public JSONObject updatePackageToRepository(HttpServletRequest request) {
        JSONObject statusJSON = new JSONObject();
        try {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // A missing packageId throws here and is answered as status 0.
            Long packageID = Long.valueOf(request.getParameter("packageId").trim());
            DataObject packageDO = ApplicationsUtil.getInstance().getApplicationsFilesDO(packageID);
            if (packageDO == null || packageDO.isEmpty()) {
                return statusJSON.put("status", 0).put("remarks", String.valueOf(packageID));
            }
            List<Long> fileIDs = getIDList(request.getParameter("fileIDs"));
            // With isModify true an empty fileIDs list is accepted, since the package already has
            // files.
            String error = validatePackageDetails(request.getParameter("packageType"), fileIDs, true);
            if (error != null) {
                return statusJSON.put("status", 0).put("remarks", error);
            }
            Row packageRow = packageDO.getRow("OSDPackage");
            String packagePath = packageRow.get("PACKAGE_PATH").toString();
            // The folder is resolved from PACKAGE_PATH, which modify never changes, so files stay
            // in the folder named at creation.
            File packageFolder = getPackageFolder(packagePath);
            packageRow.set("INSTALL_CMD", request.getParameter("installCommands"));
            packageRow.set("PACKAGE_TYPE", Integer.parseInt(request.getParameter("packageType").trim()));
            packageRow.set("MODIFIED_TIME", System.currentTimeMillis());
            packageDO.updateRow(packageRow);
            List<String> deletedFileNames = new ArrayList<>();
            String removedFiles = request.getParameter("removedFiles");
            if (removedFiles != null && !removedFiles.trim().isEmpty() && packageDO.containsTable("OSDPackageSourceURL")) {
                // The regex also trims spaces around commas: "a.exe , b.msi" gives ["a.exe",
                // "b.msi"].
                List<String> removedFileNames = Arrays.asList(removedFiles.trim().split("\\s*,\\s*"));
                // Rows are read from a clone so deleting from packageDO does not disturb the
                // iteration. Every row whose last URL segment matches a name is deleted, including
                // duplicates.
                DataObject filesDO = (DataObject) packageDO.clone();
                Iterator<Row> fileRows = filesDO.getRows("OSDPackageSourceURL");
                while (fileRows.hasNext()) {
                    Row fileRow = fileRows.next();
                    String fileName = getFileName(fileRow.get("URL").toString());
                    if (removedFileNames.contains(fileName)) {
                        packageDO.deleteRow(fileRow);
                        deletedFileNames.add(fileName);
                    }
                }
            }
            // New files are added after the removals, so a file removed and uploaded again under
            // the same name gets a new row. listsFile then keeps its file on disk.
            addUploadedFiles(customerID, packagePath, fileIDs, packageDO, packageRow);
            // A package must keep at least one file. Returning here skips the update, so no row
            // change is written.
            if (!packageDO.containsTable("OSDPackageSourceURL") || packageDO.size("OSDPackageSourceURL") <= 0) {
                return statusJSON.put("status", 0).put("remarks", I18N.getMsg("osd.common.INVALID_PATH"));
            }
            OSDUtil.getInstance().getPersistence().update(packageDO);
            // Files are deleted from disk only after the rows are saved, and only for names no row
            // lists any more; a failed delete is ignored.
            for (String fileName : deletedFileNames) {
                if (!listsFile(packageDO, fileName)) {
                    new File(packageFolder, fileName).delete();
                }
            }
            DataObject versionDO = getOSDPackageVersion(packageID);
            // A package with no version row gets one. Otherwise only the newest row, first by the
            // descending sort, is renewed to the current seconds.
            if (versionDO.isEmpty()) {
                Row versionRow = new Row("OSDPackageVersion");
                versionRow.set("PACKAGE_ID", packageID);
                versionRow.set("PACKAGE_VERSION", System.currentTimeMillis() / 1000);
                versionDO.addRow(versionRow);
                OSDUtil.getInstance().getPersistence().add(versionDO);
            } else {
                Row versionRow = versionDO.getFirstRow("OSDPackageVersion");
                versionRow.set("PACKAGE_VERSION", System.currentTimeMillis() / 1000);
                versionDO.updateRow(versionRow);
                OSDUtil.getInstance().getPersistence().update(versionDO);
            }
            logPackageEvent(OSDEventConstants.OSD_PACKAGE_MODIFIED, "osd.package.MODIFY_PACKAGE_EVENT", packageRow.get("PACKAGE_NAME").toString(), SYMClientUtil.getCurrentlyLoggedInUserName(request));
            return statusJSON.put("status", 1).put("packageId", packageID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updating package in repository...", e);
            return statusJSON.put("status", 0).put("remarks", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Deletes the packages in packageIDs (comma-separated). Refused with status 2 when an active
     * template (STATUS 1) uses any of them. Files go from the HTTP repository and from remote
     * offices; a package still mapped to a template is only flagged IS_DELETED 1, others are
     * removed.
     */
    public JSONObject deletePackage(String packageIDs, String userName) {
        JSONObject statusJSON = new JSONObject();
        try {
            // An empty or blank list is answered as status 0 before any lookup.
            List<Long> packageIDList = getIDList(packageIDs);
            if (packageIDList.isEmpty()) {
                return statusJSON.put("status", 0).put("remarks", String.valueOf(packageIDs));
            }
            DataObject packageDO = ApplicationsUtil.getInstance().getApplicationsTemplatesMappingDO(packageIDList);
            if (packageDO == null || packageDO.isEmpty()) {
                return statusJSON.put("status", 0).put("remarks", String.valueOf(packageIDs));
            }
            // Any active template using one of the packages refuses the whole batch, and nothing
            // is deleted.
            if (packageDO.getRow("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0)) != null) {
                return statusJSON.put("status", 2);
            }
            List<String> packageNames = new ArrayList<>();
            // Changes go to a clone so packageDO's rows can be iterated and searched unchanged.
            DataObject deleteDO = (DataObject) packageDO.clone();
            Iterator<Row> packageRows = packageDO.getRows("OSDPackage");
            while (packageRows.hasNext()) {
                Row packageRow = packageRows.next();
                Long packageID = (Long) packageRow.get("PACKAGE_ID");
                packageNames.add(packageRow.get("PACKAGE_NAME").toString());
                // Files leave disk and remote offices package by package, before the single
                // database update below.
                File packageFolder = getPackageFolder(packageRow.get("PACKAGE_PATH").toString());
                if (packageFolder.isDirectory()) {
                    FileUtils.deleteDirectory(packageFolder);
                }
                OSDPackageUtil.getInstance().CheckAndDeletePackageFromRemoteOffice(packageID);
                // Any mapping that remains belongs to an inactive template, since active ones were
                // refused. Flagging the row instead of deleting it keeps the template's reference
                // intact.
                Row mappingRow = packageDO.getRow("PackageToTemplateMapping", new Criteria(Column.getColumn("PackageToTemplateMapping", "PACKAGE_ID"), packageID, 0));
                if (mappingRow == null) {
                    deleteDO.deleteRow(packageRow);
                } else {
                    packageRow.set("IS_DELETED", 1);
                    deleteDO.updateRow(packageRow);
                }
            }
            // One update writes every removal and flag.
            OSDUtil.getInstance().getPersistence().update(deleteDO);
            // All names go into one event, e.g. "App1,App2".
            logPackageEvent(OSDEventConstants.OSD_PACKAGE_DELETED, "osd.package.DELETE_PACKAGE_EVENT", String.join(",", packageNames), userName);
            return statusJSON.put("status", 1);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in deleting package : " + packageIDs, e);
            return statusJSON.put("status", 0).put("remarks", String.valueOf(e.getMessage()));
        }
    }

    /**
     * The package as the modify page shows it: packageId, packageName, installCommands,
     * packageType and the names of its files in uploadedFiles.
     */
    public JSONObject fetchModifyOSDPackage(long packageID) throws Exception {
        try {
            // Only active packages are read, so a package flagged IS_DELETED 1 is reported as
            // missing.
            DataObject packageDO = ApplicationsUtil.getInstance().getActiveApplicationFilesDO(Long.valueOf(packageID));
            if (packageDO == null || packageDO.isEmpty()) {
                throw new Exception("No active package with ID " + packageID);
            }
            JSONObject packageJSON = new JSONObject();
            packageJSON.put("packageId", packageID);
            packageJSON.put("packageName", packageDO.getFirstValue("OSDPackage", "PACKAGE_NAME"));
            Object installCommand = packageDO.getFirstValue("OSDPackage", "INSTALL_CMD");
            packageJSON.put("installCommands", installCommand != null ? installCommand : "");
            packageJSON.put("packageType", packageDO.getFirstValue("OSDPackage", "PACKAGE_TYPE"));
            JSONArray uploadedFiles = new JSONArray();
            if (packageDO.containsTable("OSDPackageSourceURL")) {
                Iterator<Row> fileRows = packageDO.getRows("OSDPackageSourceURL");
                while (fileRows.hasNext()) {
                    // Only file names are returned, the same form updatePackageToRepository
                    // expects in removedFiles.
                    uploadedFiles.put(getFileName(fileRows.next().get("URL").toString()));
                }
            }
            packageJSON.put("uploadedFiles", uploadedFiles);
            return packageJSON;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in fetching package for modify : " + packageID, e);
            throw e;
        }
    }

    /**
     * Null when the type and files are acceptable, else the reason.
     */
    private String validatePackageDetails(String packageType, List<Long> fileIDs, boolean isModify) throws Exception {
        // The type must be an optionally signed integer; on failure the raw value is the reason,
        // e.g. "abc" gives "abc" and null gives "null". Digits too long for an int make parseInt
        // throw to the caller.
        if (packageType == null || !packageType.trim().matches("-?[0-9]+")) {
            return String.valueOf(packageType);
        }
        int type = Integer.parseInt(packageType.trim());
        // The type must be one of the types the applications service allows.
        if (Arrays.stream(ApplicationsServiceConstants.AVAILABLE_APPLICATION_TYPES).noneMatch(x -> x == type)) {
            return String.valueOf(packageType);
        }
        // A new package needs at least one file.
        if (!isModify && fileIDs.isEmpty()) {
            return I18N.getMsg("osd.common.INVALID_PATH");
        }
        // An empty base directory means no repository is configured, so there is no folder to hold
        // the files.
        if ("".equals(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir())) {
            return I18N.getMsg("osd.common.INVALID_PATH");
        }
        return null;
    }

    /**
     * Moves each uploaded DCFiles file into the package folder and adds its source URL row,
     * skipping a file the package already lists.
     */
    private void addUploadedFiles(Long customerID, String packagePath, List<Long> fileIDs, DataObject packageDO, Row packageRow) throws Exception {
        File packageFolder = getPackageFolder(packagePath);
        // The folder is created only when there are files to put in it.
        if (!fileIDs.isEmpty() && !packageFolder.isDirectory() && !packageFolder.mkdirs()) {
            throw new Exception("Cannot create package folder " + packageFolder);
        }
        FileAccess fileAccess = new FileAccess();
        for (Long fileID : fileIDs) {
            // The upload is looked up for this customer. A missing ID aborts the whole request,
            // including files already moved.
            DataObject fileDO = fileAccess.getFileDetailsDO(fileID, customerID);
            if (fileDO == null || fileDO.isEmpty()) {
                throw new Exception("No uploaded file with ID " + fileID);
            }
            Row fileRow = fileDO.getRow("DCFiles");
            // getName drops any directory part of the stored name, so "dir/setup.exe" lands as
            // "setup.exe" directly in the package folder.
            String fileName = new File(fileRow.get("FILE_NAME").toString()).getName();
            File source = new File(fileRow.get("FILE_SYSTEM_LOCATION").toString());
            File destination = new File(packageFolder, fileName);
            // A file already at its destination is not moved again. Otherwise REPLACE_EXISTING
            // overwrites a same-named file in the folder.
            if (!source.getCanonicalFile().equals(destination.getCanonicalFile())) {
                Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The DCFiles row follows the file so later lookups find its new place.
                fileRow.set("FILE_SYSTEM_LOCATION", destination.getPath());
                fileDO.updateRow(fileRow);
                OSDUtil.getInstance().getPersistence().update(fileDO);
            }
            // Builds the web URL with backslashes throughout: context "osdrepository", path
            // "1/osduploads/App1" and "setup.exe" give
            // "osdrepository\1\osduploads\App1\setup.exe".
            String url = OSDHttpRepositoryUtil.getInstance().getContextPath() + "\\" + packagePath.replace(File.separatorChar, '\\') + "\\" + fileName;
            // The case-insensitive match avoids a second row when the same name is uploaded again;
            // only the file on disk is replaced.
            if (packageDO.getRow("OSDPackageSourceURL", new Criteria(Column.getColumn("OSDPackageSourceURL", "URL"), url, 0, false)) == null) {
                Row sourceRow = new Row("OSDPackageSourceURL");
                sourceRow.set("PACKAGE_ID", packageRow.get("PACKAGE_ID"));
                sourceRow.set("URL", url);
                packageDO.addRow(sourceRow);
            }
        }
    }

    private String getUploadDirRelative(Long customerID, String packageName) {
        // Customer -1 is kept under folder 1, as the REST side does.
        long customerFolder = (customerID == null || customerID.longValue() == -1L) ? 1L : customerID.longValue();
        // A null customer also maps to folder 1. Customer 7 with "App1" gives "7/osduploads/App1"
        // on a '/' system and "7\osduploads\App1" on Windows.
        return customerFolder + File.separator + "osduploads" + File.separator + packageName;
    }

    private File getPackageFolder(String packagePath) {
        // Both separators are turned into the platform's own, so paths stored with either resolve.
        // The base directory is read on each call, so the result follows a repository move.
        return new File(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir(), packagePath.replace('\\', File.separatorChar).replace('/', File.separatorChar));
    }

    // Whether the package still has a source URL row for the file name.
    private boolean listsFile(DataObject packageDO, String fileName) throws Exception {
        // A DataObject without the source URL table lists no files.
        if (packageDO.containsTable("OSDPackageSourceURL")) {
            Iterator<Row> fileRows = packageDO.getRows("OSDPackageSourceURL");
            while (fileRows.hasNext()) {
                if (fileName.equals(getFileName(fileRows.next().get("URL").toString()))) {
                    return true;
                }
            }
        }
        return false;
    }

    // The last segment of a stored URL, whichever separator it uses.
    private String getFileName(String url) {
        // Splits on either separator. "osdrepository\1\osduploads\App1\setup.exe" gives
        // "setup.exe"; a trailing separator is dropped by split, so "a\" gives "a".
        String[] segments = url.split("[\\\\/]");
        return segments[segments.length - 1];
    }

    private List<Long> getIDList(String ids) {
        List<Long> idList = new ArrayList<>();
        // Null gives an empty list and blank entries are skipped, so "3,,5, " gives [3, 5].
        // Duplicates stay, and a non-number throws NumberFormatException, which callers answer as
        // status 0.
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    idList.add(Long.valueOf(id.trim()));
                }
            }
        }
        return idList;
    }

    private void logPackageEvent(int eventCode, String i18nKey, String packageNames, String userName) {
        // A failure to log the event is logged and swallowed, so it never changes the reply of the
        // operation that already succeeded.
        try {
            DCEventLogUtil.getInstance().addEvent(eventCode, userName, null, i18nKey, packageNames, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in logging package event...", e);
        }
    }
}
