/*
 * Tracks replication of OSD packages from the server to remote offices. On the outgoing side,
 * addPackageReplicationDetails saves a PackageReplicationDetails row and one
 * PackageFilesReplication row per source file. It then builds a JSON entry wrapped under
 * "Packages", which generatePackageReplicationJSON merges into that office's on-demand or
 * scheduled file before bumping a version key and sending a request. On the incoming side,
 * processROPackageStatusJSON routes status hashes to handlers that update rows, error rows and the
 * matching JSON entry through modifyPackageReplicationDetailsJSON. Deletion, pending-package
 * lookup and per-office app repository figures use the same tables and the shared getInstance
 * singleton.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDHttpRepository;
import com.me.osd.server.admin.OSDPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the logger, so one instance from getInstance serves every caller; each
 * public entry point works on database rows and per-office JSON files keyed by remote office id.
 */
public class OSDPackageUtil {

    /**
     * Created lazily by getInstance on first use and then reused for the life of the class.
     */
    private static OSDPackageUtil osdPackageUtil = null;
    /**
     * Every warning and info message in this class goes to the shared "OSDLogger" logger, so
     * failures that the methods swallow can only be seen in that log.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized so that two threads hitting the first call together cannot each create an
     * instance; every later call returns the same object.
     */
    public static synchronized OSDPackageUtil getInstance() {
        if (osdPackageUtil == null) {
            osdPackageUtil = new OSDPackageUtil();
        }
        return osdPackageUtil;
    }
    
    /**
     * Merges the given entries into the office's replication file and then records a new version
     * for it. The file and key come from isOnDemand: true gives
     * OndemandPackageReplicationInfo.json and OndemandPackageReplicationVersion, false gives the
     * Scheduled pair. An empty array writes nothing and bumps no version. Any failure is logged
     * and swallowed even though the method declares Exception, so callers never learn that the
     * file was not written.
     */
    public void generatePackageReplicationJSON(Long remoteOfficeId, JSONArray packageReplicationJSON,boolean isOnDemand) throws Exception {
        try {
            if (packageReplicationJSON.length() > 0) {
                // Per-office directory under the OSD client data folder: for office 42 the result
                // is <clientData>/remoteOffice/42, built with the platform separator.
                String remoteOfficeDirectory = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeId;
                String packageReplicationFileName ,packageReplicationVersionKey;
                if (isOnDemand) {
                    packageReplicationFileName = "OndemandPackageReplicationInfo.json";
                    packageReplicationVersionKey = "OndemandPackageReplicationVersion";
                } else {
                    packageReplicationFileName = "ScheduledPackageReplicationInfo.json";
                    packageReplicationVersionKey = "ScheduledPackageReplicationVersion";
                }
                String packageReplicationFilePath = remoteOfficeDirectory + File.separator + packageReplicationFileName;
                JSONObject packageReplicationJSONFromFile = new JSONObject();
                // The merge with any existing file content happens under the
                // "OSDPackageReplication" key, the same key modifyPackageReplicationDetailsJSON
                // reads entries back from, so both methods must keep using it.
                packageReplicationJSONFromFile = OSDRemoteOfficeUtil.getInstance().checkAndUpdateReplicationJSONFromFile(packageReplicationFilePath, packageReplicationJSONFromFile, packageReplicationJSON, "OSDPackageReplication");
                // The merged object replaces the whole file, so whatever
                // checkAndUpdateReplicationJSONFromFile returns is the complete new content.
                OSDUtil.getInstance().writeJSONToFile(remoteOfficeDirectory, packageReplicationFileName, packageReplicationJSONFromFile.toString());
                // The version is bumped only after the file write has returned; if the write
                // throws, the catch below skips the bump as well.
                OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeId, packageReplicationVersionKey, System.currentTimeMillis());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while generating package Replication JSON : ", e);
        }
    }

    /**
     * Loads the replication rows that match criteria together with their package, file rows and
     * both error-code tables in one DataObject. Callers then pick rows by table name from the
     * result. A null criteria leaves the query unfiltered. Failures are logged and rethrown,
     * unlike most methods here.
     */
    public DataObject getPackageReplicationDO(Criteria criteria) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PackageReplicationDetails"));
            // The package and file-replication tables use join type 2; the two error-code tables
            // below use type 1, and a caller reading an error row from the result must allow for
            // it being null.
            selectQuery.addJoin(new Join("PackageReplicationDetails", "OSDPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));
            selectQuery.addJoin(new Join("PackageReplicationDetails", "PackageFilesReplication", new String[]{"PACKAGE_REPLICATION_ID"}, new String[]{"PACKAGE_REPLICATION_ID"}, 2));
            // The package-level error table hangs off PackageFilesReplication by
            // PACKAGE_REPLICATION_ID rather than off PackageReplicationDetails directly.
            selectQuery.addJoin(new Join("PackageFilesReplication", "PackageReplicationErrorCode", new String[]{"PACKAGE_REPLICATION_ID"}, new String[]{"PACKAGE_REPLICATION_ID"}, 1));
            selectQuery.addJoin(new Join("PackageFilesReplication", "PkgFileReplicationErrorCode", new String[]{"FILE_REPLICATION_ID"}, new String[]{"FILE_REPLICATION_ID"}, 1));
            // A null table with "*" selects all columns of every joined table, which is what lets
            // callers read rows of any of the five tables from the result.
            selectQuery.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(selectQuery);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting packageReplication DO : ", e);
            throw e;
        }
    }

    /**
     * Answers whether every package of the given type in the template has a status 1 replication
     * row at this office. Status 1 is the value processReplicationStatusJSON stores with the
     * COMPLETED remark. An empty package list, an empty query result, any single missing package
     * and any exception all give false.
     */
    public boolean isPackagesReplicated(long templateID, long remoteOfficeId, int packageType) throws Exception {
        try {
            ArrayList packages = OSDDeploymentUtil.getInstance().getPackageIDsForTemplate(templateID, packageType);
            if (packages.size() > 0) {
                // One query fetches the status 1 rows for all of the template's packages at once;
                // the loop below then checks the result package by package instead of querying
                // again.
                Criteria packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packages.toArray(), 8);
                packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1), 0));
                packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), Long.valueOf(remoteOfficeId), 0));
                DataObject packageReplicationDO = getPackageReplicationDO(packageCriteria);
                if (!packageReplicationDO.isEmpty()) {
                    // Example: template packages [10, 11] with only package 10 at status 1 at this
                    // office. The query returns one row, so the empty check passes, but the lookup
                    // for 11 finds no row and the method returns false.
                    for (int i = 0; i < packages.size(); i++) {
                        packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packages.get(i), 0);
                        // getRow with a criteria searches the already fetched DataObject, so a
                        // null row means this package had no matching row in the query above.
                        Row packageRow = packageReplicationDO.getRow("PackageReplicationDetails", packageCriteria);
                        if (packageRow == null) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in checking package replication status for template : " + templateID + " RO : " + remoteOfficeId, ex);
            return false;
        }
    }

    /**
     * Starts on-demand replication to one office for each package of the given type in the
     * template, unless that package already has a row in one of the statuses listed below. The
     * whole loop sits in one try, so an exception while querying one package stops the packages
     * after it. Failures inside addPackageReplicationDetails are caught there and do not stop the
     * loop.
     */
    public void checkAndInitiatedPackagesReplication(long templateID, long remoteOfficeID, int packageType) {
        try {
            ArrayList<Long> packages = OSDDeploymentUtil.getInstance().getPackageIDsForTemplate(templateID, packageType);
            // Only rows in these statuses block a new request. Rows left at 0 (failed), 3 (STOPPED
            // remark), 4 (PAUSED remark) or -2 (DELETED remark) by the methods below do not block,
            // so such a package gets a fresh row.
            int[] inProgressStatusess = {-1, 2, 6, 7, 5, 1};
            for (int i = 0; i < packages.size(); i++) {
                Criteria packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packages.get(i), 0);
                packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), inProgressStatusess, 8));
                packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), Long.valueOf(remoteOfficeID), 0));
                DataObject packageReplicationDO = getPackageReplicationDO(packageCriteria);
                if (packageReplicationDO.isEmpty()) {
                    // Replication type 2 makes addPackageReplicationDetails replace the -1 rate
                    // with the office policy's DATA_TRANSFER_RATE, so the value passed here is
                    // never stored.
                    addPackageReplicationDetails(packages.get(i), remoteOfficeID, 2, -1L);
                } else {
                    osdLogger.log(Level.INFO, "Replication is already initiated for package : " + packages.get(i));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in initiating package replication", e);
        }
    }

    /**
     * Collects PACKAGE_ID, PACKAGE_NAME, PACKAGE_VERSION and a map from OSDPACKAGE_SOURCE_ID to
     * source URL under "OSDPackageSourceURL". An unknown package gives an empty table, which
     * callers treat as "nothing to do". Hashtable.put throws NullPointerException on a null value,
     * and the catch swallows it, so a caller can get back a table holding only the keys put before
     * the failure.
     */
    private Hashtable getPackageDetails(Long packageID) throws Exception {
        Hashtable packageDetails = new Hashtable();
        try {
            Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, 0);
            // All three lookups run before the emptiness check, so a failure in any of them
            // empties the result even for a package that exists.
            DataObject packageFilesDO = OSDPackage.getInstance().getIncludedFilesForPackage(packageID);
            DataObject packageDO = OSDPackage.getInstance().getOSDPackageDO(packageCriteria);
            DataObject packageVersionDO = OSDPackage.getInstance().getOSDPackageVersion(packageID);
            if (!packageDO.isEmpty()) {
                packageDetails.put("PACKAGE_ID", packageDO.getFirstValue("OSDPackage", "PACKAGE_ID"));
                packageDetails.put("PACKAGE_NAME", packageDO.getFirstValue("OSDPackage", "PACKAGE_NAME"));
                // The version comes from a separate OSDPackageVersion lookup; it is the value
                // stored on the replication row.
                packageDetails.put("PACKAGE_VERSION", packageVersionDO.getFirstValue("OSDPackageVersion", "PACKAGE_VERSION"));
                Hashtable<Long, String> files = new Hashtable<Long, String>();
                // Each OSDPackageSourceURL row becomes one map entry. A package with no source
                // rows gives an empty map, and replication then creates no file rows and sends a
                // zero content length.
                Iterator<Row> rowIterator = packageFilesDO.getRows("OSDPackageSourceURL");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    String fileURL = row.get("URL").toString();
                    // The cast assumes the source id column holds a Long; any other type throws
                    // and leaves the table without the URL map.
                    files.put((Long) row.get("OSDPACKAGE_SOURCE_ID"), fileURL);
                }
                packageDetails.put("OSDPackageSourceURL", files);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting package details for package : ", packageID);
        }
        return packageDetails;
    }

    /**
     * Records one replication of a package to an office and queues it for the office at once. It
     * inserts the master row, then a file row per source file. Each file row is sized both over
     * HTTP and on disk. The result goes to the office's on-demand file with REPLICATION_TASK 1,
     * after which a request is sent. Rows are added one at a time, so a failure partway leaves the
     * rows already added in place. The error is only logged.
     */
    public void addPackageReplicationDetails(long packageID, long remoteOfficeID, int replicationType, long dataTransferRate) {
        try {
            Hashtable packageDetails = getPackageDetails(packageID);
            if (!packageDetails.isEmpty()) {
                if (replicationType == 2) {
                    // Type 2 takes the rate from the office's replication policy; any other type
                    // keeps the dataTransferRate passed in.
                    Long policyId = (Long) OSDRemoteOfficeUtil.getInstance().getPolicyDO(remoteOfficeID).getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
                    Hashtable policyDetails = DCOSDUtil.getInstance().getReplicationPolicyDetails(policyId);
                    dataTransferRate = (Long) policyDetails.get("DATA_TRANSFER_RATE");
                }
                // The repository path is resolved before anything is saved because every file row
                // below joins it with the file URL to size the file on disk.
                String httpRepositoryPath = getHttpPath(packageID);
                // getHttpPath returns null when no HTTPRepositoryHistory row matches; nothing is
                // saved then, so the package can be initiated again later.
                if (httpRepositoryPath == null) {
                    osdLogger.log(Level.WARNING, "No http repository found for package : " + packageID);
                    return;
                }
                // A location starting with ".." is made relative to the install directory:
                // "..\\repo\\store" becomes "\\repo\\store", which getFileSize then appends to the
                // install path.
                if (httpRepositoryPath.startsWith("..")) {
                    httpRepositoryPath = httpRepositoryPath.substring(2);
                }
                // The master row starts at status -1 with the YET_TO_REPLICATE remark;
                // processReplicationStatusJSON moves it on as the office reports progress.
                Row row = new Row("PackageReplicationDetails");
                row.set("PACKAGE_ID", packageDetails.get("PACKAGE_ID"));
                row.set("PACKAGE_VERSION", packageDetails.get("PACKAGE_VERSION"));
                row.set("BRANCH_OFFICE_ID", remoteOfficeID);
                row.set("DATA_TRANSFER_RATE", dataTransferRate);
                row.set("REPLICATION_TYPE", replicationType);
                row.set("REPLICATION_STATUS", -1);
                row.set("REMARKS", I18N.getMsg("osd.ro.replication.YET_TO_REPLICATE", new Object[0]));
                row.set("USER_ID", 1);
                DataObject packageReplicationDO = (DataObject) new WritableDataObject();
                packageReplicationDO.addRow(row);
                // The file rows and the JSON below read PACKAGE_REPLICATION_ID back from row after
                // this add, so the master row must be saved before the loop.
                OSDUtil.getInstance().getPersistence().add(packageReplicationDO);
                Hashtable<Long, String> files = (Hashtable) packageDetails.get("OSDPackageSourceURL");
                // Hashtable key order is unspecified, so the order of file entries in the JSON,
                // and which file sets packageDestinationURL last, can differ from the source row
                // order.
                Set<Long> keys = files.keySet();
                JSONArray packageFiles = new JSONArray();
                long packageContentLength = 0;
                String packageDestinationURL = "";
                for (Long key : keys) {
                    // Each file row is saved on its own before the file is sized, so its
                    // FILE_REPLICATION_ID exists when it is copied into the JSON entry below.
                    Row packageFilesRow = new Row("PackageFilesReplication");
                    packageFilesRow.set("PACKAGE_REPLICATION_ID", row.get("PACKAGE_REPLICATION_ID"));
                    packageFilesRow.set("REPLICATION_STATUS", -1);
                    packageFilesRow.set("REMARKS", I18N.getMsg("osd.ro.replication.YET_TO_REPLICATE", new Object[0]));
                    packageFilesRow.set("OSDPACKAGE_SOURCE_ID", key);
                    packageReplicationDO = (DataObject) new WritableDataObject();
                    packageReplicationDO.addRow(packageFilesRow);
                    OSDUtil.getInstance().getPersistence().add(packageReplicationDO);
                    // Joined with the platform separator and then switched to forward slashes by
                    // the next line, so the URL comes out the same on every platform.
                    String httpURL = OSDUtil.getInstance().getServerURL() + File.separator + files.get(key);
                    // The regex "\\\\" matches one backslash, so every backslash in the server URL
                    // and source path becomes "/".
                    httpURL = httpURL.replaceAll("\\\\", "/");
                    String fileURL = files.get(key);
                    // Source URLs are split at either separator: the web page stores backslashes,
                    // the REST API the platform's separator.
                    String[] filePath = fileURL.split("[\\\\/]");
                    String fileName = filePath[filePath.length - 1];
                    // CONTENT_LENGTH comes from the HTTP server, while TOTAL_SIZE below is
                    // measured on the server's disk; both go into the entry and the JSON carries
                    // both figures.
                    long fileContentLength = OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL);
                    JSONObject file = new JSONObject();
                    file.put("URL", files.get(key));
                    file.put("CONTENT_LENGTH", fileContentLength);
                    // getFileSize rethrows, so a missing file on disk aborts the loop after this
                    // file's row has already been added.
                    file.put("TOTAL_SIZE", getFileSize(httpRepositoryPath + File.separator + fileURL));
                    file.put("FILE_NAME", fileName);
                    file.put("FILE_REPLICATION_ID", packageFilesRow.get("FILE_REPLICATION_ID"));
                    packageFiles.put(file);
                    // Strips the context path and the file name to leave the folder. Example: with
                    // context path "/ctx" and URL "/ctx/pkgs/app/setup.exe" (23 chars),
                    // substring(5, 23 - 10) gives "pkgs/app". Only the last file's folder survives
                    // the loop.
                    packageDestinationURL = fileURL.substring(OSDHttpRepositoryUtil.getInstance().getContextPath().length() + 1, fileURL.length() - (fileName.length() + 1));
                    // The package content length is the sum of the per-file HTTP lengths, so a
                    // package of files sized 100 and 250 sends 350.
                    packageContentLength += fileContentLength;
                }
                // REPLICATION_TASK 1 marks a new replication; deletePackageReplication builds the
                // same entry with 7 for a delete.
                JSONObject packageReplicationJSON = getPackageReplicationJSONObject(packageDetails.get("PACKAGE_NAME").toString(), System.currentTimeMillis(), dataTransferRate, packageFiles, 1L, packageID, (Long) row.get("PACKAGE_REPLICATION_ID"), packageContentLength, packageDestinationURL);
                JSONArray osdPackages = new JSONArray();
                osdPackages.put(packageReplicationJSON);
                // The entry always goes to the on-demand file here, whatever replicationType is;
                // modifyPackageReplicationDetailsJSON instead chooses the file from the stored
                // REPLICATION_TYPE.
                generatePackageReplicationJSON(remoteOfficeID, osdPackages, true);
                osdLogger.log(Level.INFO, "Sending package replication on demand request for remote Office  : " + remoteOfficeID);
                OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOfficeID);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updating package replication details...", ex);
        }
    }

    /**
     * Resolves the path against the server installation directory before measuring it. Failures
     * are logged and rethrown, so callers stop rather than record a missing size.
     */
    private Long getFileSize(String osdPackageSourceURLPath) throws Exception {
        try {
            String serverInstallPath = SyMUtil.getInstallationDir();
            return OSDUtil.getInstance().fileSize(serverInstallPath + File.separator + osdPackageSourceURLPath);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting package file size : ", ex);
            throw ex;
        }
    }

    /**
     * Follows the package's HTTP_REPOSITORY_ID to its HTTPRepositoryHistory row and returns
     * LOCATION as text. It returns null when no history row matches, and it logs and rethrows any
     * lookup failure.
     */
    private String getHttpPath(long packageId) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), Long.valueOf(packageId), 0);
            DataObject packageDO = OSDPackage.getInstance().getOSDPackageDO(criteria);
            Long httprepositoryID = (Long) packageDO.getFirstValue("OSDPackage", "HTTP_REPOSITORY_ID");
            criteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "HTTP_REPOSITORY_ID"), httprepositoryID, 0);
            // The variable is reused for the history lookup; from here it holds
            // HTTPRepositoryHistory rows, not package rows.
            packageDO = OSDUtil.getInstance().getPersistence().get("HTTPRepositoryHistory", criteria);
            if (packageDO.isEmpty()) {
                return null;
            } else {
                return packageDO.getFirstValue("HTTPRepositoryHistory", "LOCATION").toString();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting http repository for package : ", packageId+""+ex);
            throw ex;
        }
    }

    /**
     * Builds the entry the office reads: every field is nested under "Packages", the key
     * modifyPackageReplicationDetailsJSON later looks inside. PACKAGE_SIZE and BASE_URL are
     * fetched here rather than passed in. On any exception the error is logged and, because
     * "Packages" is put last, an empty object is returned.
     */
    public JSONObject getPackageReplicationJSONObject(String packageName, long timeStamp, long dataTransferRate, JSONArray files, long replicationTask, long packageId, long packageReplicationId, long packageContentLength, String packageDestinationPath) {
        JSONObject packageReplicationJSON = new JSONObject();
        try {
            JSONObject packageDetails = new JSONObject();
            packageDetails.put("PACKAGE_NAME", packageName);
            packageDetails.put("PACKAGE_SIZE", OSDPackage.getInstance().getPackageSize(packageId));
            packageDetails.put("TIMESTAMP", timeStamp);
            packageDetails.put("FILE_DETAILS", files);
            packageDetails.put("BASE_URL", OSDPackage.getInstance().getBaseURL());
            packageDetails.put("REPLICATION_TASK", replicationTask);
            packageDetails.put("REPLICATION_ID", packageReplicationId);
            packageDetails.put("CONTENT_LENGTH", packageContentLength);
            packageDetails.put("DESTINATION_PATH", packageDestinationPath);
            packageDetails.put("DATA_TRANSFER_RATE", dataTransferRate);
            packageDetails.put("PACKAGE_ID", packageId);
            packageReplicationJSON.put("Packages", packageDetails);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in creating package replication json : ", ex);
        }
        return packageReplicationJSON;
    }

    /**
     * Asks the HTTP server for the length of the package's main path. The URL is built from the
     * last folder of the repository location plus PACKAGE_PATH. It returns null when the
     * repository has no history row, and it logs and rethrows other failures.
     */
    public Long getContentLength(Long packageId) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageId, 0);
            DataObject packageDO = OSDPackage.getInstance().getOSDPackageDO(criteria);
            String packagePath = packageDO.getFirstValue("OSDPackage", "PACKAGE_PATH").toString();
            Long httprepositoryID = (Long) packageDO.getFirstValue("OSDPackage", "HTTP_REPOSITORY_ID");
            criteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "HTTP_REPOSITORY_ID"), httprepositoryID, 0);
            packageDO = OSDUtil.getInstance().getPersistence().get("HTTPRepositoryHistory", criteria);
            if (packageDO.isEmpty()) {
                return null;
            } else {
                String httpStoreName = packageDO.getFirstValue("HTTPRepositoryHistory", "LOCATION").toString();
                // Only backslashes split the location: "..\\webapps\\store" gives "store", while a
                // location written with forward slashes is kept whole.
                String[] directories = httpStoreName.split("\\\\");
                httpStoreName = directories[directories.length - 1];
                String httpURL = OSDUtil.getInstance().getServerURL();
                // No separator is added between the server URL and the store name, so the server
                // URL's own form decides whether they are joined with a slash.
                httpURL = httpURL + httpStoreName + "/" + packagePath;
                httpURL = httpURL.replaceAll("\\\\", "/");
                return OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting content length for package : ", packageId+""+e);
            throw e;
        }
    }
    
    /**
     * Entry point for status messages from an office. It reads BRANCH_OFFICE_ID, OSD_TASK_ID and
     * STATUS through toString and then dispatches by task. Task 12 is a status update and task 13
     * removes a finished entry; other tasks are ignored. STATUS is parsed for every task, so a
     * missing or non-numeric value throws even for task 13. Failures are logged and rethrown.
     */
    public void processROPackageStatusJSON(Hashtable<String, Object> statusHash) throws Exception {
        try {
            Long roID = Long.parseLong(statusHash.get("BRANCH_OFFICE_ID").toString());
            int taskID = Integer.parseInt(statusHash.get("OSD_TASK_ID").toString());
            int status = Integer.parseInt(statusHash.get("STATUS").toString());
            switch (taskID){
                case 12:
                    osdLogger.log(Level.INFO, "Received JSON for package replication status update...");
                    processReplicationStatusJSON(roID, status, statusHash);
                    break;
                case 13:
                    osdLogger.log(Level.INFO, "Received JSON for Post package replication status update...");
                    processPostPackageReplicationStatusJSON(roID, statusHash);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing package replication status JSON..." + e);
            throw e;
        }
    }
    
    /**
     * Drops the finished replication's entry from the office's JSON file and leaves the database
     * row unchanged. The -1 task is ignored because removeReplication is true. Failures are logged
     * and not rethrown.
     */
    private void processPostPackageReplicationStatusJSON(Long roID, Hashtable<String, Object> postPackageReplicationHash) throws Exception {
        try {
            Long replicationID = Long.parseLong(postPackageReplicationHash.get("REPLICATION_ID").toString());
            modifyPackageReplicationDetailsJSON(roID, replicationID, -1, true);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing post package replication status JSON..." + e);
        }
    }
    
    /**
     * Applies one status report to the replication's master row, then to each file row. Status 1,
     * 0, 3 and 5 also rewrite the JSON entry's task before the row is saved. Status 1, 0 and 5
     * also log an event. Status 4 only changes the row. Any other status touches only the
     * timestamps. A replication id with no row is ignored. Failures are logged and rethrown.
     */
    public void processReplicationStatusJSON(Long remoteOfficeId, int status, Hashtable<String, Object> replicationHash) throws Exception {
        try {
            Long replicationID = Long.parseLong(replicationHash.get("REPLICATION_ID").toString());
            Criteria replicationCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), replicationID, 0);
            DataObject replicationDO = getPackageReplicationDO(replicationCriteria);
            if (!replicationDO.isEmpty()) {
                Row replicationRow = replicationDO.getRow("PackageReplicationDetails");
                // -1 marks a replication that has not started yet, so the first report of any
                // status sets the start time and later reports keep it. A null value here would
                // fail on unboxing.
                if ((Long) replicationRow.get("REPLICATION_INITIATED_TIME") == -1L) {
                    replicationRow.set("REPLICATION_INITIATED_TIME", System.currentTimeMillis());
                }
                if (status == 1) {
                    replicationRow.set("REPLICATION_STATUS", 1);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.pacakgereplication.COMPLETED", new Object[0]));
                    replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                    // Task 8 is written to the entry for completion, stop and failure alike;
                    // status 5 writes 5 and a delete writes 7.
                    modifyPackageReplicationDetailsJSON(remoteOfficeId, replicationID, 8, false);
                    OSDMETrackUtil.getInstance().invokePackageReplicationSuccessMETrackListener(remoteOfficeId);
                    Long packageID = (Long) replicationRow.get("PACKAGE_ID");
                    Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, 0);
                    String packageName = OSDPackage.getInstance().getOSDPackageDO(packageCriteria).getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
                    String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                    // Both event arguments travel as one string, with "@@@" between the package
                    // name and the office name.
                    Object i18nArgs = packageName + "@@@" + remoteOfficeName;
                    // Success logs the event id of the start event (10057) in the status 5 branch,
                    // as no success id is defined for package replication, with its own key.
                    DCEventLogUtil.getInstance().addEvent(10057, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), (String) null, "osd.ro.packagereplication.COMPLETED_EVENT", i18nArgs, false);
                } else if (status == 0) {
                    replicationRow.set("REPLICATION_STATUS", 0);
                    // A failed replication keeps the office's own ERROR_MESSAGE text as its remark
                    // instead of a translated message.
                    replicationRow.set("REMARKS", replicationHash.get("ERROR_MESSAGE"));
                    replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                    // The DataObject already holds any error row brought in by the
                    // PackageReplicationErrorCode join, so a repeated failure updates that row
                    // instead of adding a second one.
                    Row replicationErrorRow = replicationDO.getRow("PackageReplicationErrorCode");
                    if (replicationErrorRow == null) {
                        replicationErrorRow = new Row("PackageReplicationErrorCode");
                        replicationErrorRow.set("PACKAGE_REPLICATION_ID", replicationID);
                        replicationErrorRow.set("SYSTEM_ERROR_CODE", replicationHash.get("SYSTEM_ERROR_CODE"));
                        replicationErrorRow.set("INTERNAL_ERROR_CODE", replicationHash.get("INTERNAL_ERROR_CODE"));
                        replicationErrorRow.set("SYSTEM_MODULE", replicationHash.get("SYSTEM_MODULE"));
                        replicationErrorRow.set("INTERNAL_MODULE", replicationHash.get("INTERNAL_MODULE"));
                        replicationErrorRow.set("SYSTEM_LINE_NUMBER", replicationHash.get("SYSTEM_LINE_NUM"));
                        replicationErrorRow.set("INTERNAL_LINE_NUMBER", replicationHash.get("INTERNAL_LINE_NUM"));
                        replicationDO.addRow(replicationErrorRow);
                    } else {
                        replicationErrorRow.set("SYSTEM_ERROR_CODE", replicationHash.get("SYSTEM_ERROR_CODE"));
                        replicationErrorRow.set("INTERNAL_ERROR_CODE", replicationHash.get("INTERNAL_ERROR_CODE"));
                        replicationErrorRow.set("SYSTEM_MODULE", replicationHash.get("SYSTEM_MODULE"));
                        replicationErrorRow.set("INTERNAL_MODULE", replicationHash.get("INTERNAL_MODULE"));
                        replicationErrorRow.set("SYSTEM_LINE_NUMBER", replicationHash.get("SYSTEM_LINE_NUM"));
                        replicationErrorRow.set("INTERNAL_LINE_NUMBER", replicationHash.get("INTERNAL_LINE_NUM"));
                        replicationDO.updateRow(replicationErrorRow);
                    }
                    modifyPackageReplicationDetailsJSON(remoteOfficeId, replicationID, 8, false);
                    // Both error codes are parsed as integers, so a report missing either code
                    // throws here, after the JSON entry was changed but before the row below is
                    // saved.
                    OSDMETrackUtil.getInstance().invokePackageReplicationFailedMETrackListener(remoteOfficeId, Integer.parseInt(replicationHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(replicationHash.get("INTERNAL_ERROR_CODE").toString()));
                    Long packageID = (Long) replicationRow.get("PACKAGE_ID");
                    Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, 0);
                    String packageName = OSDPackage.getInstance().getOSDPackageDO(packageCriteria).getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
                    String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                    Object i18nArgs = packageName + "@@@" + remoteOfficeName;
                    DCEventLogUtil.getInstance().addEvent(10059, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), (String) null, "osd.ro.packagereplication.FAILED_EVENT", i18nArgs, false);
                } else if (status == 2) {
                    replicationRow.set("REPLICATION_STATUS", 2);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.INPROGRESS", new Object[0]));
                    // The DataObject is known not to be empty, so this returns the same first
                    // PackageReplicationDetails row that replicationRow holds, and the progress
                    // figures are written onto it.
                    Row replicationProgressRow = replicationDO.getRow("PackageReplicationDetails");
                    if (replicationProgressRow == null) {
                        replicationProgressRow = new Row("PackageReplicationDetails");
                        replicationProgressRow.set("PACKAGE_REPLICATION_ID", replicationID);
                        replicationProgressRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
                        replicationProgressRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
                        replicationProgressRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
                        replicationProgressRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
                        replicationProgressRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
                        replicationProgressRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
                        replicationProgressRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));
                        replicationDO.addRow(replicationProgressRow);
                    } else {
                        replicationProgressRow.set("PACKAGE_REPLICATION_ID", replicationID);
                        replicationProgressRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
                        replicationProgressRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
                        replicationProgressRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
                        replicationProgressRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
                        replicationProgressRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
                        replicationProgressRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
                        replicationProgressRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));
                        replicationDO.updateRow(replicationProgressRow);
                    }
                } else if (status == 5) {
                    // Status 5 is stored as 2 with the INPROGRESS remark, the same as status 2,
                    // but it alone sets the JSON task to 5 and logs the start event.
                    replicationRow.set("REPLICATION_STATUS", 2);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.INPROGRESS", new Object[0]));
                    modifyPackageReplicationDetailsJSON(remoteOfficeId, replicationID, 5, false);
                    Long packageID = (Long) replicationRow.get("PACKAGE_ID");
                    Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, 0);
                    String packageName = OSDPackage.getInstance().getOSDPackageDO(packageCriteria).getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
                    String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
                    Object i18nArgs = packageName + "@@@" + remoteOfficeName;
                    DCEventLogUtil.getInstance().addEvent(10057, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), (String) null, "osd.ro.packageereplication.STARTED_EVENT", i18nArgs, false);
                } else if (status == 3) {
                    replicationRow.set("REPLICATION_STATUS", 3);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.STOPPED", new Object[0]));
                    modifyPackageReplicationDetailsJSON(remoteOfficeId, replicationID, 8, false);
                } else if (status == 4) {
                    replicationRow.set("REPLICATION_STATUS", 4);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.packagereplication.PAUSED", new Object[0]));
                }
                // Every status reaching this point, including ones no branch handles, stamps
                // LAST_UPDATED_TIME; one update call then saves the master row together with any
                // error row added or changed above.
                replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                replicationDO.updateRow(replicationRow);
                OSDUtil.getInstance().getPersistence().update(replicationDO);
                // Status 0 skips the per-file pass, so file rows keep their last state when the
                // whole replication fails.
                if (status != 0) {
                    // A missing FILES value passes null, which fails inside the callee's try and
                    // is only logged.
                    updateFileReplicationDetails(replicationID, (ArrayList) replicationHash.get("FILES"));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing package replication status JSON..." + e);
            throw e;
        }
    }

    /**
     * Applies each file's report to the PackageFilesReplication row that matches both its file id
     * and this replication. A file id belonging to another replication therefore changes nothing.
     * Each file is saved separately, and the first exception stops the files after it and is only
     * logged.
     */
    private void updateFileReplicationDetails(long replicationId, ArrayList files) {
        try {
            for (int i = 0; i < files.size(); i++) {
                Hashtable replicationHash = (Hashtable) files.get(i);
                // STATUS must hold an Integer and FILE_REPLICATION_ID a number; anything else
                // throws and stops processing of the remaining files.
                int status = ((Integer) replicationHash.get("STATUS"));
                long fileReplicationId = Long.parseLong(replicationHash.get("FILE_REPLICATION_ID").toString());
                Criteria replicationCriteria = new Criteria(Column.getColumn("PackageFilesReplication", "FILE_REPLICATION_ID"), Long.valueOf(fileReplicationId), 0);
                // Matching on the replication id as well keeps one office's report from updating
                // files of another replication.
                replicationCriteria = replicationCriteria.and(new Criteria(Column.getColumn("PackageFilesReplication", "PACKAGE_REPLICATION_ID"), Long.valueOf(replicationId), 0));
                DataObject replicationDO = getPackageReplicationDO(replicationCriteria);
                if (!replicationDO.isEmpty()) {
                    Row replicationRow = replicationDO.getRow("PackageFilesReplication");
                    // Completed files store the final transfer figures; failed files below store
                    // only the error fields.
                    if (status == 1) {
                        replicationRow.set("REPLICATION_STATUS", 1);
                        replicationRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                        replicationRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
                        replicationRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
                        replicationRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
                        replicationRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
                        replicationRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
                        replicationRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
                        replicationRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));
                    } else if (status == 0) {
                        replicationRow.set("REPLICATION_STATUS", 0);
                        replicationRow.set("REMARKS", replicationHash.get("ERROR_MESSAGE"));
                        // The PkgFileReplicationErrorCode join may already have brought in this
                        // file's error row, in which case it is updated in place instead of added.
                        Row replicationErrorRow = replicationDO.getRow("PkgFileReplicationErrorCode");
                        if (replicationErrorRow == null) {
                            replicationErrorRow = new Row("PkgFileReplicationErrorCode");
                            replicationErrorRow.set("FILE_REPLICATION_ID", fileReplicationId);
                            replicationErrorRow.set("SYSTEM_ERROR_CODE", replicationHash.get("SYSTEM_ERROR_CODE"));
                            replicationErrorRow.set("INTERNAL_ERROR_CODE", replicationHash.get("INTERNAL_ERROR_CODE"));
                            replicationErrorRow.set("SYSTEM_MODULE", replicationHash.get("SYSTEM_MODULE"));
                            replicationErrorRow.set("INTERNAL_MODULE", replicationHash.get("INTERNAL_MODULE"));
                            replicationErrorRow.set("SYSTEM_LINE_NUMBER", replicationHash.get("SYSTEM_LINE_NUM"));
                            replicationErrorRow.set("INTERNAL_LINE_NUMBER", replicationHash.get("INTERNAL_LINE_NUM"));
                            replicationDO.addRow(replicationErrorRow);
                        } else {
                            replicationErrorRow.set("SYSTEM_ERROR_CODE", replicationHash.get("SYSTEM_ERROR_CODE"));
                            replicationErrorRow.set("INTERNAL_ERROR_CODE", replicationHash.get("INTERNAL_ERROR_CODE"));
                            replicationErrorRow.set("SYSTEM_MODULE", replicationHash.get("SYSTEM_MODULE"));
                            replicationErrorRow.set("INTERNAL_MODULE", replicationHash.get("INTERNAL_MODULE"));
                            replicationErrorRow.set("SYSTEM_LINE_NUMBER", replicationHash.get("SYSTEM_LINE_NUM"));
                            replicationErrorRow.set("INTERNAL_LINE_NUMBER", replicationHash.get("INTERNAL_LINE_NUM"));
                            replicationDO.updateRow(replicationErrorRow);
                        }
                    } else if (status == 2) {
                        replicationRow.set("REPLICATION_STATUS", 2);
                        replicationRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                        // replicationRow already came from the same table of a non-empty result,
                        // so this lookup returns a row and the progress figures are set on
                        // replicationRow in either branch.
                        Row replicationProgressRow = replicationDO.getRow("PackageFilesReplication");
                        if (replicationProgressRow == null) {
                            replicationProgressRow = new Row("PackageFilesReplication");
                            replicationProgressRow.set("FILE_REPLICATION_ID", fileReplicationId);
                            replicationRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
                            replicationRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
                            replicationRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
                            replicationRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
                            replicationRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
                            replicationRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
                            replicationRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));
                            replicationDO.addRow(replicationProgressRow);
                        } else {
                            replicationProgressRow.set("FILE_REPLICATION_ID", fileReplicationId);
                            replicationRow.set("TOTAL_SIZE", replicationHash.get("TOTAL_SIZE"));
                            replicationRow.set("COMPLETED_SIZE", replicationHash.get("COMPLETED_SIZE"));
                            replicationRow.set("COMPLETED_PERCENT", replicationHash.get("COMPLETED_PERCENT"));
                            replicationRow.set("ESTIMATED_TIME", replicationHash.get("ESTIMATED_TIME"));
                            replicationRow.set("TOTAL_SPEED", replicationHash.get("TOTAL_SPEED"));
                            replicationRow.set("DOWNLOAD_SPEED", replicationHash.get("DOWNLOAD_SPEED"));
                            replicationRow.set("SHARE_WRITE_SPEED", replicationHash.get("SHARE_WRITE_SPEED"));
                            replicationDO.updateRow(replicationProgressRow);
                        }
                    } else if (status == 5) {
                        // Status 5 is stored as 2, matching how the master row records a started
                        // replication.
                        replicationRow.set("REPLICATION_STATUS", 2);
                        replicationRow.set("REMARKS", I18N.getMsg("osd.coi.INPROGRESS", new Object[0]));
                    } else if (status == 3) {
                        replicationRow.set("REPLICATION_STATUS", 3);
                        replicationRow.set("REMARKS", I18N.getMsg("osd.common.STOPPED", new Object[0]));
                    } else if (status == 4) {
                        replicationRow.set("REPLICATION_STATUS", 4);
                        replicationRow.set("REMARKS", I18N.getMsg("osd.common.PAUSED", new Object[0]));
                    }
                    // Statuses that match no branch still refresh LAST_UPDATED_TIME, and the
                    // single update below saves the file row together with any error row.
                    replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    replicationDO.updateRow(replicationRow);
                    OSDUtil.getInstance().getPersistence().update(replicationDO);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing package replication status JSON..." + e);
        }
    }
    
    /**
     * Rewrites one entry in the office's JSON file and then bumps its version. removeReplication
     * deletes the entry; otherwise the entry's REPLICATION_TASK is set. The file comes from the
     * row's REPLICATION_TYPE: 2 selects the on-demand file, any other value the scheduled one. If
     * the file is missing nothing happens. Failures are logged and not rethrown.
     */
    public void modifyPackageReplicationDetailsJSON(long remoteOfficeId, long replicationId, int replicationTask, boolean removeReplication) throws Exception {
        try {
            String remoteOfficeDirectory = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeId;
            DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("PackageReplicationDetails", new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), Long.valueOf(replicationId), 0));
            // A replication id with no row makes the cast return null, which throws on unboxing;
            // the catch then logs it and no file is touched.
            boolean isOnDemand = (Integer) replicationDO.getFirstValue("PackageReplicationDetails", "REPLICATION_TYPE") == 2;
            String replicationFileName, paramKey;
            if (isOnDemand) {
                replicationFileName  = "OndemandPackageReplicationInfo.json";
                paramKey = "OndemandPackageReplicationVersion";
            } else {
                replicationFileName  = "ScheduledPackageReplicationInfo.json";
                paramKey = "ScheduledPackageReplicationVersion";
            }
            osdLogger.log(Level.INFO, "Modifying {0} for Remote Office : {1}", new Object[]{replicationFileName, remoteOfficeDirectory});
            String replicationFilePath = remoteOfficeDirectory + File.separator + replicationFileName;
            if (OSDUtil.getInstance().isFileExists(replicationFilePath)) {
                JSONObject replicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
                JSONArray replicationDetailsArray = replicationJSONFromFile.getJSONArray("OSDPackageReplication");
                // Only the first entry whose "Packages".REPLICATION_ID matches is changed; the
                // break stops the loop right after, so removing at index i does not disturb a
                // later step.
                for (int i = 0; i < replicationDetailsArray.length(); i++) {
                    JSONObject replicationDetails = replicationDetailsArray.getJSONObject(i);
                    replicationDetails = replicationDetails.getJSONObject("Packages");
                    if (replicationDetails.getLong("REPLICATION_ID") == replicationId) {
                        if (removeReplication) {
                            replicationDetailsArray.remove(i);
                        } else {    
                            replicationDetails.put("REPLICATION_TASK", replicationTask);
                            // The outer wrapper is replaced by a new one holding only "Packages",
                            // so any other key the old wrapper had is dropped.
                            replicationDetailsArray.put(i, new JSONObject().put("Packages", replicationDetails));
                        }
                        break;
                    }
                }
                replicationJSONFromFile.put("OSDPackageReplication", replicationDetailsArray);
                // The file is rewritten and the version bumped even when no entry matched, so an
                // unknown id still produces a new version.
                OSDUtil.getInstance().writeJSONToFile(remoteOfficeDirectory, replicationFileName, replicationJSONFromFile.toString());
                OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeId, paramKey, System.currentTimeMillis());
                // Only on-demand work triggers an immediate request; scheduled files are written
                // and versioned but not pushed.
                if (isOnDemand) {
                    OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOfficeId);
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in modifying package replcication JSON : ", ex);
        }
    }
    
    /**
     * Lists packages mapped to active deployment templates whose replication is not yet under way
     * or done. The check runs across all offices, not per office. Nothing is returned unless at
     * least one image replication somewhere has status 1. No match and any exception both give an
     * empty list.
     */
    public ArrayList getYetToReplicatePackages() {
        try {
            Criteria successReplicatedImages = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(1), 0);
            if(!OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(successReplicatedImages).isEmpty()){
                int[] inProgressStatusess = {-1, 2, 6, 7, 5, 1};
                // Uses comparator 9 with the same status list that
                // checkAndInitiatedPackagesReplication uses with 8, and also accepts rows whose
                // REPLICATION_STATUS is null.
                Criteria replicationCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), inProgressStatusess, 9);
                replicationCriteria = replicationCriteria.or(new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), (Object)null, 0));
                Criteria activeTemplate = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), 0);
                // The status test, including its null alternative, is built as one criteria before
                // being ANDed, so the OR never escapes the active-template condition.
                activeTemplate = activeTemplate.and(replicationCriteria);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
                selectQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
                selectQuery.addJoin(new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 2));
                selectQuery.addJoin(new Join("PackageToTemplateMapping", "OSDPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2));
                selectQuery.addJoin(new Join("OSDPackage", "PackageReplicationDetails", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1));
                selectQuery.addSelectColumn(new Column(null, "*"));
                selectQuery.setCriteria(activeTemplate);
                DataObject packagesDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
                if (!packagesDO.isEmpty()) {
                    // Ids are read from the OSDPackage rows, so the result holds package ids, not
                    // template or replication ids.
                    Iterator<Row> rows = packagesDO.getRows("OSDPackage");
                    ArrayList packages = new ArrayList<>();
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        packages.add((Long) row.get("PACKAGE_ID"));
                    }
                    return packages;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting yet to replicate packages DO : ", e);
        }
        return new ArrayList<>();
    }

    /**
     * Stores an office's app repository figures and then records its repository path. The
     * OSDHTTPRepositoryDetails row is inserted once per office, with the current HTTP repository
     * id, and updated on later calls. The path is then added to or refreshed in
     * HTTPRepositoryHistory with IS_CURRENT_REPO false. Failures are logged; a missing
     * REPOSITORY_PATH fails after the first row is already saved.
     */
    public void processDSAppRepoDetails(Hashtable<String, Object> repositoryDetailsHash) throws Exception {
        try {
            Long remoteOfficeID = Long.valueOf(repositoryDetailsHash.get("BRANCH_OFFICE_ID").toString());	
            Criteria repositoryCriteria = new Criteria(Column.getColumn("OSDHTTPRepositoryDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
            DataObject repositoryDO = OSDUtil.getInstance().getPersistence().get("OSDHTTPRepositoryDetails", repositoryCriteria);
            if (repositoryDO.isEmpty()) {
                // The repository id is set only when the office's row is first created; later
                // reports change the sizes and low-disk flag but keep that id.
                Long repositoryID = OSDHttpRepository.getInstance().getCurrentHttpRepoId();
                Row repositoryDetails = new Row("OSDHTTPRepositoryDetails");
                repositoryDetails.set("BRANCH_OFFICE_ID", remoteOfficeID);
                repositoryDetails.set("HTTP_REPOSITORY_ID", repositoryID);
                repositoryDetails.set("FOLDER_SIZE", repositoryDetailsHash.get("FOLDER_SIZE"));
                // The office reports free space as REPOSITORY_FREE_SIZE, which is stored in the
                // FREE_SIZE column.
                repositoryDetails.set("FREE_SIZE", repositoryDetailsHash.get("REPOSITORY_FREE_SIZE"));
                repositoryDetails.set("IS_LOW_DISK_SPACE", repositoryDetailsHash.get("IS_LOW_DISK_SPACE"));
                repositoryDO.addRow(repositoryDetails);
                OSDUtil.getInstance().getPersistence().add(repositoryDO);
            } else {
                Row repositoryDetails = repositoryDO.getFirstRow("OSDHTTPRepositoryDetails");
                repositoryDetails.set("FOLDER_SIZE", repositoryDetailsHash.get("FOLDER_SIZE"));
                repositoryDetails.set("FREE_SIZE", repositoryDetailsHash.get("REPOSITORY_FREE_SIZE"));
                repositoryDetails.set("IS_LOW_DISK_SPACE", repositoryDetailsHash.get("IS_LOW_DISK_SPACE"));
                repositoryDO.updateRow(repositoryDetails);
                OSDUtil.getInstance().getPersistence().update(repositoryDO);
            }   
            String appRepoPath = repositoryDetailsHash.get("REPOSITORY_PATH").toString();
            // The history row is matched by the exact path text the office sent, so a path that
            // differs only in form adds a second history row.
            repositoryCriteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "LOCATION"), appRepoPath, 0, false);
            repositoryDO = OSDUtil.getInstance().getPersistence().get("HTTPRepositoryHistory", repositoryCriteria);
            if (repositoryDO.isEmpty()) {
                Row repositoryDetails = new Row("HTTPRepositoryHistory");
                repositoryDetails.set("IS_CURRENT_REPO", false);
                repositoryDetails.set("LOCATION", appRepoPath);
                repositoryDO.addRow(repositoryDetails);
                OSDUtil.getInstance().getPersistence().add(repositoryDO);
            } else {
                Row repositoryDetails = repositoryDO.getFirstRow("HTTPRepositoryHistory");
                repositoryDetails.set("IS_CURRENT_REPO", false);
                repositoryDetails.set("LOCATION", appRepoPath);
                repositoryDO.updateRow(repositoryDetails);
                OSDUtil.getInstance().getPersistence().update(repositoryDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing DS App repository details...", ex);
        }
    }
    
    /**
     * Removes a package from every office that has a replication row for it by calling
     * deletePackageReplication per row. That method catches its own failures, so one office
     * failing does not stop the others. A query failure here is logged and ends the method.
     */
    public void CheckAndDeletePackageFromRemoteOffice(Long packageID) throws Exception {
        try {
            String replicationJSON = "";
            Criteria replicationCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packageID, 0);
            DataObject replicationDO = getPackageReplicationDO(replicationCriteria);
            if (!replicationDO.isEmpty()) {
                Iterator<Row> replicationRows = replicationDO.getRows("PackageReplicationDetails");
                while (replicationRows.hasNext()) {
                    Row replicationRow = replicationRows.next();
                    deletePackageReplication((Long) replicationRow.get("BRANCH_OFFICE_ID"), (Long) replicationRow.get("PACKAGE_REPLICATION_ID"));
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in deleting package - {0}, from Remote Offices...{1}", new Object[]{packageID, ex});
        }
    }

    /**
     * Tells the office to drop a package and marks the row -2 with the DELETED remark. A completed
     * replication (status 1) gets a new on-demand entry with REPLICATION_TASK 7 and a request. A
     * status 4 replication has its existing entry's task set to 7. Other statuses only get the row
     * update. Any failure, including a repository path that cannot be found, is logged and leaves
     * the status unchanged.
     */
    public void deletePackageReplication(Long roID, Long replicationID) throws Exception {
        try {
            DataObject replicationDO = getPackageReplicationDO(new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), replicationID, 0));
            int replicationStatus = Integer.parseInt(replicationDO.getFirstValue("PackageReplicationDetails", "REPLICATION_STATUS").toString());
            if (replicationStatus == 1) {
                Long packageID = Long.valueOf(replicationDO.getFirstValue("PackageReplicationDetails", "PACKAGE_ID").toString());
                Hashtable packageDetails = getPackageDetails(packageID);
                Hashtable<Long, String> files = (Hashtable) packageDetails.get("OSDPackageSourceURL");
                Set<Long> keys = files.keySet();
                // A null path here throws on startsWith, which skips both the delete request and
                // the status change.
                String httpRepositoryPath = getHttpPath(packageID);
                if (httpRepositoryPath.startsWith("..")) {
                    httpRepositoryPath = httpRepositoryPath.substring(2);
                }
                JSONArray packageFiles = new JSONArray();
                long packageContentLength = 0;
                String packageDestinationURL = "";
                for (Long key : keys) {
                    String httpURL = OSDUtil.getInstance().getServerURL() + File.separator + files.get(key);
                    httpURL = httpURL.replaceAll("\\\\", "/");
                    String fileURL = files.get(key);
                    String[] filePath = fileURL.split("[\\\\/]");
                    String fileName = filePath[filePath.length - 1];
                    long fileContentLength = OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL);
                    JSONObject file = new JSONObject();
                    file.put("URL", files.get(key));
                    file.put("CONTENT_LENGTH", fileContentLength);
                    file.put("TOTAL_SIZE", getFileSize(httpRepositoryPath + File.separator + fileURL));
                    file.put("FILE_NAME", fileName);
                    // The delete entry carries -1 instead of a file row id, and -1 as its transfer
                    // rate.
                    file.put("FILE_REPLICATION_ID", -1);
                    packageFiles.put(file);
                    packageDestinationURL = fileURL.substring(OSDHttpRepositoryUtil.getInstance().getContextPath().length() + 1, fileURL.length() - (fileName.length() + 1));
                    packageContentLength += fileContentLength;
                }
                JSONArray appReplicationJSONArray = new JSONArray();
                JSONObject packageReplicationJSON = getPackageReplicationJSONObject(packageDetails.get("PACKAGE_NAME").toString(), System.currentTimeMillis(), -1L, packageFiles, 7L, packageID, (Long) replicationDO.getFirstValue("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), packageContentLength, packageDestinationURL);
                appReplicationJSONArray.put(packageReplicationJSON);
                generatePackageReplicationJSON(roID, appReplicationJSONArray, true);
                OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(roID);
            } else if (replicationStatus == 4) {
                modifyPackageReplicationDetailsJSON(roID, replicationID, 7, false);
            }
            // Runs for every status that got this far without an exception, so even a replication
            // the office was never told about ends as deleted.
            updatePackageReplicationStatus(replicationID, -2, I18N.getMsg("osd.ro.packagereplication.DELETED", new Object[0]));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }
    
    /**
     * Sets status, remarks and LAST_UPDATED_TIME with one update query, without loading the row
     * first. A replication id with no row updates nothing. Only DataAccessException is caught; any
     * other exception reaches the caller.
     */
    private void updatePackageReplicationStatus(Long replicationID, int replicationStatus, String remarks) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("PackageReplicationDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), replicationID, 0));
            updateQuery.setUpdateColumn("REPLICATION_STATUS", replicationStatus);
            updateQuery.setUpdateColumn("REMARKS", remarks);
            updateQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
            OSDUtil.getInstance().getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while updating Image replication status..", e);
        }
    }
    
    /**
     * Returns the office's OSDHTTPRepositoryDetails rows, empty if it never reported any. Failures
     * are logged and rethrown.
     */
    public DataObject getAppRepoDO(Long remoteOfficeID) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDHTTPRepositoryDetails", new Criteria(Column.getColumn("OSDHTTPRepositoryDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting App repo Details DO...", ex);
            throw ex;
        }
    }
    
    /**
     * Returns the office's low-disk flag and its folder and free sizes formatted by getSizeString.
     * An office with no row gives an empty table. A null column fails inside the try, and the
     * caller then gets only the keys put before it.
     */
    public Hashtable<String, String> getDSAppRepoDetails(Long remoteOfficeID) {
        Hashtable<String, String> appRepoDetailsHash = new Hashtable<>();
        try {
            DataObject appRepoDetailsDO = getAppRepoDO(remoteOfficeID);
            if (!appRepoDetailsDO.isEmpty()) {
                Row row = appRepoDetailsDO.getFirstRow("OSDHTTPRepositoryDetails");
                appRepoDetailsHash.put("IS_LOW_DISK_SPACE", row.get("IS_LOW_DISK_SPACE").toString());
                appRepoDetailsHash.put("FOLDER_SIZE", OSDUtil.getInstance().getSizeString(Long.valueOf(row.get("FOLDER_SIZE").toString()), false));
                appRepoDetailsHash.put("FREE_SIZE", OSDUtil.getInstance().getSizeString(Long.valueOf(row.get("FREE_SIZE").toString()), false));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught while getting DS App repo Details...", ex);
        }
        return appRepoDetailsHash;
    }
}
