/*
 * Replicates driver folders from the central driver library to remote offices as zip files, and
 * tracks each client request and each office status report in the database.
 * processRemoteOfficeDriverReplication is the main path. It first drops zip rows whose files are
 * gone or whose folders lost their mappings, then zips the matching folders that have no zip yet,
 * and finally either sends the drivers to the agent or writes a DriverMetadata.json plus a saved
 * request and triggers replication. Office reports later update DriverReplicationStatus and
 * ZipFileROReplicationStatus, and a finished scan replays saved requests through
 * processRemoteOfficeDriverRequest. Segmented scan uploads are staged as files per timestamp and
 * applied when the final segment arrives.
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSDDriverRemoteRepositoryUtil {

    /**
     * Lazily created shared instance; getInstance is synchronized, so concurrent first calls still
     * create only one.
     */
    private static OSDDriverRemoteRepositoryUtil osdDriverRemoteRepositoryUtil = null;

    /**
     * Status codes carried in the STATUS field of office reports and stored as they are in
     * DRIVER_REPL_STATUS and ZIP_FILE_REPLICATION_STATUS; getStatus turns them into log text.
     */
    private static final int STATUS_IN_PROGRESS = 0;
    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_FAILED = 2;

    /**
     * Every step logs through the shared "OSDLogger" logger, so one replication can be followed
     * across all the methods it passes through.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Returns the single instance, creating it on first use; the only instance field is the
     * logger, so callers can share it.
     */
    public static synchronized OSDDriverRemoteRepositoryUtil getInstance() {
        if (osdDriverRemoteRepositoryUtil == null) {
            osdDriverRemoteRepositoryUtil = new OSDDriverRemoteRepositoryUtil();
        }
        return osdDriverRemoteRepositoryUtil;
    }

    // Start of remote offices replication

    public void processRemoteOfficeDriverReplication(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeRepoId, Long clientId, Long macAddressId, Long timeStamp) throws Exception {
        // Handles one client driver request from a remote office, and the order of steps matters.
        // Stale zip rows are removed first, so the later queries do not treat missing or orphaned
        // zips as already built. New zips are created next, and only then is the zip query run, so
        // freshly made zips are included. Any exception is logged and swallowed here, so callers
        // never see the declared Exception.
        try {
            validatePrecenceOFilesElseDeleteEntries(machineSettings, driverList, installedDriverList);
            removeZipFilesWithDeletedFolders();

            // Folders that match the request but are not yet zipped; an empty list means every
            // matching folder already has a zip row.
            ArrayList driverPathList = getDriverPathDetailsForRoReplication(machineSettings, driverList, installedDriverList, remoteOfficeRepoId);
            if (driverPathList != null && !driverPathList.isEmpty()) {
                processDriverPathListForReplication(driverPathList);
            }

            // Zips linked to the requested hardware IDs, minus drivers already present for this
            // office; an empty result means nothing is left to copy to the office.
            SelectQuery selectQuery = getSelectQueryForDriverReplicationJSON(machineSettings, driverList, installedDriverList, remoteOfficeRepoId);
            DataObject zipFileMetaDataDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
            if (zipFileMetaDataDO.isEmpty()) {
                osdLogger.log(Level.INFO, "All the drivers requested by client " + clientId + " are already replicated. So continuing with the request");
                // Nothing needs copying, so the drivers are sent to the agent right away without
                // any metadata or status row.
                OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(machineSettings, driverList, installedDriverList, clientId, remoteOfficeRepoId);
            } else {
                // While an earlier request of this client is still in progress, no second metadata
                // file or status row is written, and the client only gets a status response.
                if (!isDriverReplicationInProgress(clientId)) {
                    addOrUpdateMetaDataJSONAndUpdateHardwareRequestDetails(zipFileMetaDataDO, machineSettings, driverList, installedDriverList, remoteOfficeRepoId, clientId, macAddressId, timeStamp);
                } else {
                    OSDAgentUtil.getInstance().sendOSDStatusResponseJSON(clientId);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in processing remote Office Driver Replication", e);
        }
    }

    /**
     * Runs the folder query over a raw connection and turns the result into path entries.
     * frameDriverPathDetailsHash is called inside the try because the DataSet must be read before
     * the finally block closes it. Exceptions are logged and rethrown, and the connection and
     * DataSet are closed on every path.
     */
    public ArrayList getDriverPathDetailsForRoReplication(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeRepoId) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            osdLogger.log(Level.INFO, "Initiating fetch for driver folder paths for remote office replication");
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            SelectQuery selectQuery = frameSelectQueryForDriverPathFetchForRoReplication(machineSettings, driverList, installedDriverList, remoteOfficeRepoId);
            osdLogger.log(Level.INFO, "DB Fetch Started : " + System.currentTimeMillis());
            dataSet = relationalAPI.executeQuery(selectQuery, conn);
            osdLogger.log(Level.INFO, "DB Fetch Completed : " + System.currentTimeMillis());
            osdLogger.log(Level.INFO, "Successfully fetched driver folder paths for remote office replication");
            return frameDriverPathDetailsHash(dataSet, installedDriverList);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while fetching driver folder paths for remote office replication", e);
            throw e;
        } finally {
            closeConnection(conn);
            CloseDataSet(dataSet);
        }
    }

    /**
     * Builds the query for driver folders to zip. It walks from branch offices through their share
     * repositories to the hardware-to-OS mappings, and from there to the folders, driver details,
     * target OS and hardware IDs. Rows are grouped on the selected columns and made distinct, so
     * each combination of share, folder, driver and hardware ID comes back once. Failures while
     * framing are logged and rethrown.
     */
    public SelectQuery frameSelectQueryForDriverPathFetchForRoReplication(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeRepoId) throws Exception {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            selectQuery.addJoin(new Join("BranchOfficeDetails", "ShareRepoToBranchOfficeRel", new String[] {
                "BRANCH_OFFICE_ID"
            }, new String[] {
                "BRANCH_OFFICE_ID"
            }, 2));
            selectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] {
                "SHARE_REPOSITORY_ID"
            }, new String[] {
                "SHARE_REPOSITORY_ID"
            }, 2));
            // Mappings join to the share through LIBRARY_ID, so that column holds a share
            // repository id; the scan cleanup and zip queries below rely on the same link.
            selectQuery.addJoin(new Join("ShareRepository", "HardwareTargetOSMapping", new String[] {
                "SHARE_REPOSITORY_ID"
            }, new String[] {
                "LIBRARY_ID"
            }, 2));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] {
                "DRIVER_PATH"
            }, new String[] {
                "DRIVER_LIBRARY_PATH_ID"
            }, 2));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[] {
                "DRIVER_DETAILS_ID"
            }, new String[] {
                "DRIVER_DETAILS_ID"
            }, 2));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] {
                "TARGET_OS_ID"
            }, new String[] {
                "TARGET_OS_VERSION_ID"
            }, 2));

            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] {
                "HARDWARE_ID"
            }, new String[] {
                "HARDWARE_ID_LIST_ID"
            }, 2));

            selectQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            selectQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
            selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"));
            selectQuery.addSelectColumn(Column.getColumn("HardwareIDList", "HARDWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
            selectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP").maximum());

            List groupByList = new ArrayList();
            groupByList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
            groupByList.add(new Column("ShareRepository", "SHARE_REPOSITORY_ID"));
            groupByList.add(new Column("ShareRepository", "SHARE_CREDENTIAL_ID"));
            groupByList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
            groupByList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
            groupByList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
            groupByList.add(new Column("HardwareIDList", "HARDWARE_ID_LIST_ID"));
            groupByList.add(new Column("HardwareIDList", "HARDWARE_ID"));
            groupByList.add(new Column("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
            GroupByClause groupByClause = new GroupByClause(groupByList);
            selectQuery.setGroupByClause(groupByClause);

            // Only shares marked available and linked to the OSDConstants.LOCAL_OFFICE branch are
            // searched for source folders.
            Criteria filterQuery = new Criteria(Column.getColumn("ShareRepository", "IS_SHARE_AVAILABLE"), true, 0);
            filterQuery = filterQuery.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, 0));

            // Both a Java null and JSONObject.NULL skip the OS filter;
            // handlePreBundleForRemoteOfficeDriverReplication passes null here, so its query
            // matches drivers for any OS.
            if ((machineSettings != null) && (!JSONObject.NULL.equals(machineSettings))) {
                filterQuery = filterQuery.and(OSDDriverLibraryUtil.getInstance().getCriteriaFromMachineSettings(machineSettings));
            }
            // Shares of both the driver repository and the driver library storage types qualify as
            // sources.
            filterQuery = filterQuery.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new Integer[] {
                OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY
            }, 8));
            filterQuery = filterQuery.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"), true, 0));
            // IDs from both requested and installed drivers are matched, so a newer version of an
            // installed driver can still be picked; frameDriverPathDetailsHash later drops rows
            // that are not newer than the installed copy.
            ArrayList consildatedHardwareIdList = getConsolidatedHardwareIDList(driverList, installedDriverList);
            filterQuery = filterQuery.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), consildatedHardwareIdList.toArray(new String[consildatedHardwareIdList.size()]), 8));
            // A null or -1 office id skips the already-replicated filter; -1 is the value the
            // pre-bundle path passes.
            if (remoteOfficeRepoId != null) {
                if (remoteOfficeRepoId != -1) {
                    Criteria alreadyReplDriverQuery = getCriteriaForAlreadyReplicatedDriverList(remoteOfficeRepoId);
                    if (alreadyReplDriverQuery != null) {
                        filterQuery = filterQuery.and(alreadyReplDriverQuery);
                    }
                }
            }
            // Folders that already have a zip relation row are excluded, so the same folder is not
            // zipped twice.
            filterQuery = filterQuery.and(getCriteriaForAlreadyZippedPaths());
            selectQuery.setCriteria(filterQuery);
            selectQuery.setDistinct(true);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in framing : ", e);
            throw e;
        }
        return selectQuery;
    }

    /**
     * Builds a filter that rules out every share repository and folder pair already recorded in
     * ZipFileDriverFolderRel. Each pair becomes a negated equality pair, and all of them are
     * joined with and. For example, rows (5, 12) and (5, 13) give not(share 5 and path 12) and
     * not(share 5 and path 13). With no relation rows the result is null.
     */
    private Criteria getCriteriaForAlreadyZippedPaths() throws Exception {
        osdLogger.log(Level.INFO, "Fetching already zipped folder paths");
        Criteria filter = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
            selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[] {
                "ZIP_FILE_ID"
            }, new String[] {
                "ZIP_FILE_ID"
            }, 2));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_FOLDER_REL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_PATH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "SHARE_REPOSITORY_ID"));
            DataObject driverpathDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
            Iterator pathItr = driverpathDo.getRows("ZipFileDriverFolderRel");
            while (pathItr.hasNext()) {
                Row row = (Row) pathItr.next();
                // Both ids are compared in their text form, taken from the relation row.
                Criteria pathCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), String.valueOf(row.get("SHARE_REPOSITORY_ID")), 0);
                pathCriteria = pathCriteria.and(new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), String.valueOf(row.get("DRIVER_PATH_ID")), 0));
                pathCriteria = pathCriteria.negate();
                if (filter == null) {
                    filter = pathCriteria;
                } else {
                    filter = filter.and(pathCriteria);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getCriteriaForAlreadyZippedPaths : ", e);
            throw e;
        }
        osdLogger.log(Level.INFO, "Successfully fetched already zipped folder paths.");
        return filter;
    }

    /**
     * Turns the folder rows into one Hashtable per chosen folder. Each holds the share, folder and
     * driver details, plus the absolute DriverReplication folder. A row is kept only when its
     * hardware ID is not installed on the client, or when the installed copy is older than the
     * row's driver date. These entries are what processDriverPathListForReplication serializes for
     * the zip tool.
     */
    public ArrayList<Hashtable> frameDriverPathDetailsHash(DataSet dataSet, JSONArray installedDriverList) throws Exception {
        ArrayList<Hashtable> driverPathDetails = new ArrayList<Hashtable>();
        Set<String> hardwareIdSet = new HashSet<String>();
        Set<String> driverStorageLocationSet = new HashSet<String>();
        Map<String, Long> installedHwIdUpdateTimeMap = getInstalledHwIdUpdateTimeMap(installedDriverList);

        while (dataSet.next()) {
            // Key for one folder in one share, for example "5:@12" for share repository 5 and path
            // id 12; rows for the same folder under different hardware IDs produce the same key.
            String storageLocation = dataSet.getAsString("SHARE_REPOSITORY_ID") + ":@" + dataSet.getAsString("DRIVER_LIBRARY_PATH_ID");
            String hardwareId = dataSet.getAsString("HARDWARE_ID");
            // A row is taken only for a folder not yet chosen and a hardware id not yet taken, so
            // the first row taken for each hardware id wins and later rows for that id are
            // ignored.
            if (!driverStorageLocationSet.contains(storageLocation) && !hardwareIdSet.contains(hardwareId)) {
                // Example: the client has HW1 installed with date 100. A row for HW1 dated 150 is
                // taken, while one dated 90 or 100 is skipped. A hardware ID absent from the
                // installed map always passes this check.
                if (!installedHwIdUpdateTimeMap.containsKey(hardwareId) || installedHwIdUpdateTimeMap.get(hardwareId) < dataSet.getAsLong("DRIVER_DATE_TIMESTAMP")) {
                    driverStorageLocationSet.add(storageLocation);
                    // The id is marked as seen only when its row is taken, so a newer driver in a
                    // later row can still be chosen.
                    hardwareIdSet.add(hardwareId);
                    Hashtable driverPathHash = new Hashtable();
                    driverPathHash.put("SHARE_REPOSITORY_ID", dataSet.getValue("SHARE_REPOSITORY_ID"));
                    driverPathHash.put("STORAGE_LOCATION", dataSet.getValue("STORAGE_LOCATION"));
                    driverPathHash.put("DRIVER_LIBRARY_PATH_ID", dataSet.getValue("DRIVER_LIBRARY_PATH_ID"));
                    driverPathHash.put("DRIVER_DETAILS_ID", dataSet.getValue("DRIVER_DETAILS_ID"));
                    driverPathHash.put("DRIVER_LIBRARY_PATH", dataSet.getValue("DRIVER_LIBRARY_PATH"));
                    driverPathHash.put("DRIVER_DATE_TIMESTAMP", dataSet.getValue("DRIVER_DATE_TIMESTAMP"));
                    driverPathHash.put("SHARE_CREDENTIAL_ID", dataSet.getValue("SHARE_CREDENTIAL_ID"));
                    // The replication folder is looked up, and created if needed, again for every
                    // taken row.
                    driverPathHash.put("httpRepositoryPath", getHTTPRepoAbsPathForRoReplication());
                    driverPathDetails.add(driverPathHash);
                }
            }
        }
        return driverPathDetails;
    }

    /**
     * Maps each hardware and compatible ID of the installed drivers to that driver's date,
     * converted to a timestamp. An ID listed by several drivers keeps the date of the last such
     * driver in the array: drivers A (date 100) then B (date 80) both listing HW1 give HW1 → 80. A
     * null list gives an empty map, so every row passes the installed-version check.
     */
    private Map<String, Long> getInstalledHwIdUpdateTimeMap(JSONArray installedDriverList) throws Exception {
        Map<String, Long> installedHwIdUpdateTimeMap = new HashMap<String, Long>();
        if (installedDriverList != null) {
            for (int index = 0; index < installedDriverList.length(); index++) {
                JSONObject driverObject = (JSONObject) installedDriverList.get(index);
                // org.json get throws for a missing key, so each installed driver entry must carry
                // both list keys, even if only as JSON null.
                Object hardwareIDList = driverObject.get("HARDWARE_ID_LIST");
                Object compatibleIDList = driverObject.get("COMPATIBLE_ID_LIST");
                Long driverTimestamp = OSDDriverLibraryUtil.getInstance().convertDriverDateToTimestamp(driverObject.getString("DRIVER_DATE"));
                if (!JSONObject.NULL.equals(hardwareIDList)) {
                    addHwIdToMap(installedHwIdUpdateTimeMap, (JSONArray) hardwareIDList, driverTimestamp);
                }
                if (!JSONObject.NULL.equals(compatibleIDList)) {
                    addHwIdToMap(installedHwIdUpdateTimeMap, (JSONArray) compatibleIDList, driverTimestamp);
                }
            }
        }
        return installedHwIdUpdateTimeMap;
    }

    /**
     * Plain put, so an existing entry for the same ID is overwritten by the later driver.
     */
    private void addHwIdToMap(Map<String, Long> installedHwIdUpdateTimeMap, JSONArray hardwareIDList, Long driverTimestamp) throws JSONException {
        for (int index = 0; index < hardwareIDList.length(); index++) {
            installedHwIdUpdateTimeMap.put(hardwareIDList.get(index).toString(), driverTimestamp);
        }
    }

    /**
     * Opens every source share, hands the folder list to the zip tool, closes the shares and
     * records each produced zip. The list is changed in place: entries whose share could not be
     * opened are removed before zipping. The tool's output must be JSON with an errorString and a
     * zipFileDetails array, and each array element becomes one zip row and one relation row.
     */
    public void processDriverPathListForReplication(ArrayList driverList) throws Exception {
        osdLogger.log(Level.INFO, "Processing driver folder paths for remote office replication");
        ArrayList excludeShareRepos = openConnectionsForAlltheShareRepos(driverList);
        // removeAll compares by Hashtable equality, so any entry equal to a failed one is removed
        // as well.
        if (!excludeShareRepos.isEmpty()) {
            driverList.removeAll(excludeShareRepos);
        }

        // Each Hashtable becomes a JSON object with the same keys, which is the shape the zip tool
        // is given.
        JSONArray jsonArray = new JSONArray(driverList);
        // Every double quote gains a backslash, so {"a":1} becomes {\"a\":1} before the text goes
        // to createZipFileByExecJar.
        String jsonArrayString = jsonArray.toString().replace("\"", "\\\"");
        String zipFileOutput = OSDZipUtil.getInstance().createZipFileByExecJar(jsonArrayString);
        JSONObject zipFileDestails = new JSONObject(zipFileOutput);
        String errorString = zipFileDestails.getString("errorString");
        // Folders that failed are only logged; zips that did succeed are still recorded below.
        if (errorString != null && !"".equals(errorString)) {
            osdLogger.log(Level.WARNING, "Consolidated error while compressing drivers: " + errorString);
        }
        JSONArray zipFileDestailsArray = zipFileDestails.getJSONArray("zipFileDetails");
        // Shares are closed before the database work, using the STORAGE_LOCATION carried in each
        // zip entry of the output.
        closeConnectiosForAlltheShareRepos(zipFileDestailsArray);

        for (int index = 0; index < zipFileDestailsArray.length(); index++) {
            JSONObject zipFileDetails = (JSONObject) zipFileDestailsArray.get(index);
            populateZipDetailsInDB(zipFileDetails);
        }
        osdLogger.log(Level.INFO, "Successfully processed driver folder paths for remote office replication");
    }

    /**
     * Closes each distinct STORAGE_LOCATION once; a failure on one share is logged and the loop
     * moves on to the next.
     */
    private void closeConnectiosForAlltheShareRepos(JSONArray zipFileDestailsArray) throws JSONException {
        Set<String> shareRepoInSet = new HashSet<String>();
        for (int index = 0; index < zipFileDestailsArray.length(); index++) {
            JSONObject sharedetails = (JSONObject) zipFileDestailsArray.get(index);
            try {
                String sharePath = String.valueOf(sharedetails.get("STORAGE_LOCATION"));
                if (!shareRepoInSet.contains(sharePath)) {
                    shareRepoInSet.add(sharePath);
                    OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);
                }
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while closing connection with Share reposiotory with ID " + sharedetails.get("SHARE_REPOSITORY_ID"), e);
            }
        }
    }

    /**
     * Opens each distinct share repository once with its own credential. The id is recorded before
     * the open is tried, so a share is not tried twice in one pass. When an open throws, the entry
     * being handled is added to the returned list so the caller can drop it.
     */
    private ArrayList openConnectionsForAlltheShareRepos(ArrayList driverList) throws Exception {
        Set<Long> shareRepoInSet = new HashSet<Long>();
        ArrayList excludeShareRepos = new ArrayList();
        for (int index = 0; index < driverList.size(); index++) {
            Hashtable sharedetails = (Hashtable) driverList.get(index);
            Long shareId = (Long) sharedetails.get("SHARE_REPOSITORY_ID");
            try {
                if (!shareRepoInSet.contains(shareId)) {
                    shareRepoInSet.add(shareId);
                    Long credId = (Long) sharedetails.get("SHARE_CREDENTIAL_ID");
                    OSDShareRepository.getInstance().openNetworkConnectionForShareRepository(sharedetails.get("STORAGE_LOCATION").toString(), credId);
                }
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while accessing Share reposiotory with ID " + sharedetails.get("SHARE_REPOSITORY_ID"), e);
                excludeShareRepos.add(driverList.get(index));
            }
        }
        return excludeShareRepos;
    }

    /**
     * Inserts the ZipFileDetails row, then a ZipFileDriverFolderRel row pointing to it, in two
     * separate adds. The relation takes the ZIP_FILE_ID present on the first row after its add, so
     * the two adds cannot be swapped. CREATED_TIME and LAST_UPDATE_TIME start equal. The folder id
     * is stored as DRIVER_PATH_ID, the column that the zipped-path filter and the metadata query
     * read back.
     */
    private void populateZipDetailsInDB(JSONObject zipFileDetails) throws DataAccessException, JSONException {
        osdLogger.log(Level.INFO, "Populating data base with zip details for zip:" + zipFileDetails.get("zipFileName"));

        DataObject zipFileDetailsDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row zipFileDeatailsRow = new Row("ZipFileDetails");

        zipFileDeatailsRow.set("ZIP_FILE_NAME", zipFileDetails.get("zipFileName"));
        zipFileDeatailsRow.set("ZIP_FILE_SIZE", zipFileDetails.get("zipFileSize"));
        zipFileDeatailsRow.set("FOLDER_SIZE", zipFileDetails.get("folderSize"));

        Long createdTime = System.currentTimeMillis();
        zipFileDeatailsRow.set("CREATED_TIME", createdTime);
        zipFileDeatailsRow.set("LAST_UPDATE_TIME", createdTime);

        zipFileDetailsDO.addRow(zipFileDeatailsRow);
        OSDUtil.getInstance().getPersistence().add(zipFileDetailsDO);

        Long zipFileDetailsId = (Long) zipFileDeatailsRow.get("ZIP_FILE_ID");
        DataObject zipFIleDriverFolderRelDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row zipDriverPathMap = new Row("ZipFileDriverFolderRel");
        zipDriverPathMap.set("ZIP_FILE_ID", zipFileDetailsId);
        zipDriverPathMap.set("SHARE_REPOSITORY_ID", zipFileDetails.get("SHARE_REPOSITORY_ID"));
        zipDriverPathMap.set("DRIVER_PATH_ID", zipFileDetails.get("DRIVER_LIBRARY_PATH_ID"));
        zipDriverPathMap.set("DRIVER_DETAILS_ID", zipFileDetails.get("DRIVER_DETAILS_ID"));
        zipFIleDriverFolderRelDO.addRow(zipDriverPathMap);

        OSDUtil.getInstance().getPersistence().add(zipFIleDriverFolderRelDO);
        osdLogger.log(Level.INFO, "Populating data base with zip details for zip:" + zipFileDetails.get("zipFileName") + " successful");
    }

    /**
     * Deletes database rows for zips whose file is missing from the DriverReplication folder,
     * limited to zips linked to the requested hardware IDs and machine settings. Rows are deleted
     * from a clone, so the iterator over the original result is not disturbed. When every file
     * exists, the clone is unchanged.
     */
    public void validatePrecenceOFilesElseDeleteEntries(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList) throws Exception {
        osdLogger.log(Level.INFO, "Validating precence of zip files in http reposiotory");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"));
        selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[] {
            "ZIP_FILE_ID"
        }, new String[] {
            "ZIP_FILE_ID"
        }, 2));
        selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[] {
            "DRIVER_PATH_ID"
        }, new String[] {
            "DRIVER_LIBRARY_PATH_ID"
        }, 2));
        selectQuery.addJoin(new Join("DriverLibraryPath", "HardwareTargetOSMapping", new String[] {
            "DRIVER_LIBRARY_PATH_ID"
        }, new String[] {
            "DRIVER_PATH"
        }, 2));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] {
            "HARDWARE_ID"
        }, new String[] {
            "HARDWARE_ID_LIST_ID"
        }, 2));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] {
            "TARGET_OS_ID"
        }, new String[] {
            "TARGET_OS_VERSION_ID"
        }, 2));

        Criteria filter = OSDDriverLibraryUtil.getInstance().getCriteriaFromMachineSettings(machineSettings);
        ArrayList consildatedHardwareIdList = getConsolidatedHardwareIDList(driverList, installedDriverList);
        filter = filter.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), consildatedHardwareIdList.toArray(new String[consildatedHardwareIdList.size()]), 8));
        selectQuery.setCriteria(filter);
        selectQuery.setDistinct(true);

        DataObject zipFileDetailsDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        DataObject zipFileDetailsDoClone = (DataObject) zipFileDetailsDo.clone();
        Iterator zipFilesDetailsItr = zipFileDetailsDo.getRows("ZipFileDetails");
        while (zipFilesDetailsItr.hasNext()) {
            Row zipFileDetails = (Row) zipFilesDetailsItr.next();
            // Zip names are stored without a folder, so the full path is rebuilt from the current
            // replication folder each time.
            String zipFilePath = getHTTPRepoAbsPathForRoReplication() + File.separator + String.valueOf(zipFileDetails.get("ZIP_FILE_NAME"));
            if (!OSDUtil.getInstance().isFileExists(zipFilePath)) {
                osdLogger.log(Level.INFO, "Zip file " + zipFilePath + " does not exists. So removing entry from data base");
                zipFileDetailsDoClone.deleteRow(zipFileDetails);
            }
        }
        // One update persists every deletion made on the clone.
        OSDUtil.getInstance().getPersistence().update(zipFileDetailsDoClone);
        osdLogger.log(Level.INFO, "Successfully validated the precence of zip files in HTTP repository");
    }

    /**
     * Concatenates the hardware and compatible IDs of the requested drivers and, when a list is
     * given, of the installed drivers; duplicates are kept. driverList must not be null.
     */
    private ArrayList getConsolidatedHardwareIDList(JSONArray driverList, JSONArray installedDriverList) throws Exception {
        ArrayList consolidatedHardwareIdList = new ArrayList();
        consolidatedHardwareIdList.addAll(getConsolidatedHardwareIDList(driverList));
        if (null != installedDriverList) {
            consolidatedHardwareIdList.addAll(getConsolidatedHardwareIDList(installedDriverList));
        }
        return consolidatedHardwareIdList;
    }

    /**
     * Each entry must have both list keys, or get throws; lists that are JSON null are skipped.
     */
    private ArrayList getConsolidatedHardwareIDList(JSONArray driverList) throws Exception {
        ArrayList consolidatedHardwareIdList = new ArrayList();
        for (int index = 0; index < driverList.length(); index++) {
            JSONObject driverObject = (JSONObject) driverList.get(index);
            Object hardwareIDList = driverObject.get("HARDWARE_ID_LIST");
            Object compatibleIDList = driverObject.get("COMPATIBLE_ID_LIST");
            if (!JSONObject.NULL.equals(hardwareIDList)) {
                consolidatedHardwareIdList.addAll(Arrays.asList(OSDDriverLibraryUtil.getInstance().jsonArrayToArray((JSONArray) hardwareIDList)));
            }
            if (!JSONObject.NULL.equals(compatibleIDList)) {
                consolidatedHardwareIdList.addAll(Arrays.asList(OSDDriverLibraryUtil.getInstance().jsonArrayToArray((JSONArray) compatibleIDList)));
            }
        }
        return consolidatedHardwareIdList;
    }

    /**
     * Writes DriverMetadata.json for the office, saves the client's request, and triggers
     * replication. Each zip becomes an entry with its name, URL, id, sizes, creation time and the
     * driver folders it holds, and the sizes are summed. A zip already listed in the previous
     * metadata file keeps its CREATED_TIME, and a new one gets the current time. The resulting
     * jsonCreationTime names the request file and becomes the office's DriverReplicationTimestamp.
     */
    public void addOrUpdateMetaDataJSONAndUpdateHardwareRequestDetails(DataObject zipFileMetaDataDO, JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeRepoId, Long clientId, Long macAddressId, Long timeStamp) throws Exception {
        osdLogger.log(Level.INFO, "Preparing driver repository meta data for remote office replication");
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeRepoId;
        String metaDataFileName = folderPath + File.separator + "DriverMetadata.json";

        Map<Long, Long> zipFileIDTimeStampMap = getZipFileIDtimestampapFromExistingMeatData(metaDataFileName);
        Long jsonCreationTime = System.currentTimeMillis();
        boolean isNewFileAvailable = false;
        JSONObject jsonObject = new JSONObject();
        // DESTINATION_DRIVER_PATH takes the SHARE_REPOSITORY_NAME of the office's share
        // repository.
        Row sharRepoRow = OSDRemoteOfficeUtil.getInstance().getShareRepoDOForRO(remoteOfficeRepoId).getFirstRow("ShareRepository");
        jsonObject.put("DESTINATION_DRIVER_PATH", sharRepoRow.get("SHARE_REPOSITORY_NAME"));
        Iterator zipFileDeatailsItr = zipFileMetaDataDO.getRows("ZipFileDetails");
        JSONArray jsonarry = new JSONArray();
        Long totalSize = 0L;
        Long actualTotalSize = 0L;
        while (zipFileDeatailsItr.hasNext()) {
            Row zipFileDetailsRow = (Row) zipFileDeatailsItr.next();
            JSONObject zipFileDetails = new JSONObject();
            zipFileDetails.put("ZIP_NAME", zipFileDetailsRow.get("ZIP_FILE_NAME"));
            zipFileDetails.put("ZIP_URL", getZipFileUrl(String.valueOf(zipFileDetailsRow.get("ZIP_FILE_NAME"))));
            zipFileDetails.put("DRIVER_ID", zipFileDetailsRow.get("ZIP_FILE_ID"));
            zipFileDetails.put("SIZE", zipFileDetailsRow.get("ZIP_FILE_SIZE"));
            zipFileDetails.put("folderSize", zipFileDetailsRow.get("FOLDER_SIZE"));
            // A zip id missing from the previous file marks the metadata as having new content.
            if (zipFileIDTimeStampMap.get(zipFileDetailsRow.get("ZIP_FILE_ID")) == null) {
                isNewFileAvailable = true;
            }
            zipFileDetails.put("CREATED_TIME", zipFileIDTimeStampMap.get(zipFileDetailsRow.get("ZIP_FILE_ID")) == null ? jsonCreationTime : zipFileIDTimeStampMap.get(zipFileDetailsRow.get("ZIP_FILE_ID")));
            // Sizes are parsed from their text form, so a null size becomes "null" and makes
            // Long.valueOf throw. Example: zip sizes 40 and 60 give TOTAL_SIZE 100, while
            // ACTUAL_TOTAL_SIZE sums their FOLDER_SIZE values in the same way.
            totalSize += Long.valueOf(String.valueOf(zipFileDetailsRow.get("ZIP_FILE_SIZE")));
            actualTotalSize += Long.valueOf(String.valueOf(zipFileDetailsRow.get("FOLDER_SIZE")));
            JSONArray driverPathDetails = new JSONArray();
            // The folder rows for this zip come from the same result, and each folder's path is
            // looked up in the DriverLibraryPath rows by DRIVER_PATH_ID.
            Iterator driverFolderPathItr = zipFileMetaDataDO.getRows("ZipFileDriverFolderRel", new Criteria(Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"), zipFileDetailsRow.get("ZIP_FILE_ID"), 0));
            while (driverFolderPathItr.hasNext()) {
                Row driverPathfolder = (Row) driverFolderPathItr.next();
                Object driverPath = zipFileMetaDataDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), driverPathfolder.get("DRIVER_PATH_ID"), 0)).get("DRIVER_LIBRARY_PATH");
                driverPathDetails.put(driverPath);
            }
            zipFileDetails.put("DRIVERS_FOLDER_LIST", driverPathDetails);
            jsonarry.put(zipFileDetails);
        }
        // Without new zip files, keep the latest creation time of the existing ones
        jsonCreationTime = isNewFileAvailable ? jsonCreationTime : zipFileIDTimeStampMap.values().stream().max(Comparator.naturalOrder()).orElse(0L);
        jsonObject.put("DRIVER_ZIP_DETAILS", jsonarry);
        jsonObject.put("SHARE_REPOSITORY_ID", sharRepoRow.get("SHARE_REPOSITORY_ID"));
        jsonObject.put("TOTAL_SIZE", totalSize);
        jsonObject.put("ACTUAL_TOTAL_SIZE", actualTotalSize);
        osdLogger.log(Level.INFO, "Successfully framed driver repository meta data for remote office replication.");
        // The office folder must exist before the writer opens the file inside it.
        OSDUtil.getInstance().createDirs(folderPath);
        writeJsonStringToFile(jsonObject, metaDataFileName);

        // The request is recorded before replication is started, so the status row with this
        // replication time already exists when the office reports.
        updateAgentHardwareRequestDetails(machineSettings, driverList, installedDriverList, clientId, jsonCreationTime, remoteOfficeRepoId, macAddressId, timeStamp);
        invokeNSForRemoeOfficeReplication(remoteOfficeRepoId, jsonCreationTime);
    }

    /**
     * Builds a relative URL from the HTTP base folder's name, then DriverReplication, then the zip
     * name. For a base folder named repo and zip a.zip, it gives repo/DriverReplication/a.zip.
     */
    private String getZipFileUrl(String zipFileName) throws Exception {
        String httpRepoPtah = new StringBuilder().append(new File(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir()).getName()).append("/").append("DriverReplication").toString();
        return httpRepoPtah + "/" + zipFileName;
    }

    /**
     * Reads the previous metadata file, if any, into a map from zip id to CREATED_TIME. With no
     * file the map is empty, so every zip counts as new.
     */
    private Map<Long, Long> getZipFileIDtimestampapFromExistingMeatData(String metaDataFileName) throws IOException, JSONException {
        File metaDataFile = new File(metaDataFileName);
        Map<Long, Long> zipFileIdTimeStampMap = new HashMap<Long, Long>();
        if (metaDataFile.exists()) {
            JSONObject zipFileDetails = new JSONObject(new String(Files.readAllBytes(metaDataFile.toPath())));
            JSONArray driverZipDetails = (JSONArray) zipFileDetails.get("DRIVER_ZIP_DETAILS");
            for (int index = 0; index < driverZipDetails.length(); index++) {
                JSONObject jo = driverZipDetails.getJSONObject(index);
                zipFileIdTimeStampMap.put(jo.getLong("DRIVER_ID"), jo.getLong("CREATED_TIME"));
            }
        }
        return zipFileIdTimeStampMap;
    }

    /**
     * Files.newBufferedWriter with no options creates the file or truncates an existing one, and
     * writes UTF-8; a trailing newline ends the content. Failures are logged and rethrown.
     */
    private void writeJsonStringToFile(JSONObject jsonObject, String filePath) throws Exception {
        osdLogger.log(Level.INFO, "Writing JSONObject to " + filePath);
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(filePath))) {
            jsonObject.write(writer);
            writer.write("\n");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while writing JSONObject to " + filePath, e);
            throw e;
        }
        osdLogger.log(Level.INFO, "Writing JSONObject to to " + filePath + " successful");
    }

    /**
     * Builds the query whose result feeds the metadata file: zips linked by folder and share to
     * mappings for the requested hardware IDs and OS settings, minus drivers already present for
     * this office. Selecting columns of ZipFileDetails, ZipFileDriverFolderRel and
     * DriverLibraryPath makes the returned DataObject hold rows of all three, which the metadata
     * builder reads. Exceptions are logged and not rethrown, so the caller may receive a partly
     * built or null query.
     */
    private SelectQuery getSelectQueryForDriverReplicationJSON(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long remoteOfficeId) throws Exception {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
            selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[] {
                "ZIP_FILE_ID"
            }, new String[] {
                "ZIP_FILE_ID"
            }, 2));

            selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[] {
                "DRIVER_PATH_ID"
            }, new String[] {
                "DRIVER_LIBRARY_PATH_ID"
            }, 2));

            // The two-column join ties each zipped folder to the mappings of that same folder in
            // that same share.
            selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "HardwareTargetOSMapping", new String[] {
                "DRIVER_PATH_ID", "SHARE_REPOSITORY_ID"
            }, new String[] {
                "DRIVER_PATH", "LIBRARY_ID"
            }, 2));

            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] {
                "HARDWARE_ID"
            }, new String[] {
                "HARDWARE_ID_LIST_ID"
            }, 2));

            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] {
                "TARGET_OS_ID"
            }, new String[] {
                "TARGET_OS_VERSION_ID"
            }, 2));

            Criteria filter = OSDDriverLibraryUtil.getInstance().getCriteriaFromMachineSettings(machineSettings);
            ArrayList consildatedHardwareIdList = getConsolidatedHardwareIDList(driverList, installedDriverList);
            filter = filter.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), consildatedHardwareIdList.toArray(new String[consildatedHardwareIdList.size()]), 8));
            Criteria alreadyReplDriverQuery = getCriteriaForAlreadyReplicatedDriverList(remoteOfficeId);
            if (alreadyReplDriverQuery != null) {
                filter = filter.and(alreadyReplDriverQuery);
            }
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_SIZE"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "FOLDER_SIZE"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "LAST_UPDATE_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_FOLDER_REL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_PATH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));

            selectQuery.setCriteria(filter);
            selectQuery.setDistinct(true);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getSelectQueryForDriverReplicationJSON() : ", e);
        }
        return selectQuery;
    }

    /**
     * Collects the DRIVER_DETAILS_ID of every driver found in the office's driver repository
     * shares and wraps them in one criterion on HardwareTargetOSMapping. It returns null when
     * there are none, and callers add the criterion only when it is non-null.
     */
    private Criteria getCriteriaForAlreadyReplicatedDriverList(Long remoteOfficeId) throws Exception {
        SelectQuery selectQuery = getQueryForAlreadyReplicatedDriverlist(remoteOfficeId);
        Criteria filterQuery = null;
        try {
            DataObject driverListDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
            if (!driverListDO.isEmpty()) {
                ArrayList driverDetailsID = new ArrayList();
                Iterator<Row> rows = driverListDO.getRows("HardwareTargetOSMapping");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    driverDetailsID.add(row.get("DRIVER_DETAILS_ID"));
                }
                filterQuery = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsID.toArray(), 9);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while fetching already replicated drivers", e);
            throw e;
        }
        return filterQuery;
    }

    /**
     * Queries from the branch office through its shares to available mappings and their hardware
     * IDs, limited to shares of the driver repository storage type. Framing errors are logged, and
     * a null or partial query is returned.
     */
    private SelectQuery getQueryForAlreadyReplicatedDriverlist(Long remoteOfficeId) {
        SelectQuery selectQuery = null;

        try {
            selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            selectQuery.addJoin(new Join("BranchOfficeDetails", "ShareRepoToBranchOfficeRel", new String[] {
                "BRANCH_OFFICE_ID"
            }, new String[] {
                "BRANCH_OFFICE_ID"
            }, 2));
            selectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] {
                "SHARE_REPOSITORY_ID"
            }, new String[] {
                "SHARE_REPOSITORY_ID"
            }, 2));
            selectQuery.addJoin(new Join("ShareRepository", "HardwareTargetOSMapping", new String[] {
                "SHARE_REPOSITORY_ID"
            }, new String[] {
                "LIBRARY_ID"
            }, 2));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] {
                "HARDWARE_ID"
            }, new String[] {
                "HARDWARE_ID_LIST_ID"
            }, 2));

            Criteria filter = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);

            filter = filter.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"), true, 0));
            filter = filter.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, 0));
            selectQuery.setCriteria(filter);
            selectQuery.addSelectColumn(Column.getColumn("HardwareIDList", "HARDWARE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
            selectQuery.setDistinct(true);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getQueryForAlreadyReplicatedDriverlist() : ", e);
        }
        return selectQuery;
    }

    // end of remote office replication
    // start of http removal
    public void removeZipFilesWithDeletedFolders() throws DataAccessException {
        // Deletes zip files and their rows when their folder link is broken, as selected by
        // constructQueryForRemovingZipFilesWithDeletedFolders.
        osdLogger.log(Level.INFO, "Initiating check for deleted driver folders");
        SelectQuery selectQuery = constructQueryForRemovingZipFilesWithDeletedFolders();
        DataObject zipFileDetaisDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        // Work runs only when the result holds zip rows; the zip files live in the HTTP
        // replication folder.
        if (zipFileDetaisDo.containsTable("ZipFileDetails")) {
            String httpRepoPath;
            try {
                httpRepoPath = getHTTPRepoAbsPathForRoReplication();
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while fetching HTTP repository path", e);
                // Without the replication folder nothing is deleted, and the rows remain for a
                // later call.
                return;
            }
            Iterator zipFileDetails = zipFileDetaisDo.getRows("ZipFileDetails");
            while (zipFileDetails.hasNext()) {
                Row zipMetaData = (Row) zipFileDetails.next();
                String zipFilePath = httpRepoPath + File.separator + String.valueOf(zipMetaData.get("ZIP_FILE_NAME"));
                osdLogger.log(Level.INFO, "Removing " + zipFilePath + " as it contains deleted driver folders");
                // Each file is deleted before its row, and the rows go together in the single
                // update below, so a failing update leaves rows for files already deleted;
                // validatePrecenceOFilesElseDeleteEntries removes such rows later.
                OSDUtil.getInstance().deleteFile(zipFilePath);
                zipFileDetaisDo.deleteRow(zipMetaData);
            }
            OSDUtil.getInstance().getPersistence().update(zipFileDetaisDo);
        }
        osdLogger.log(Level.INFO, "Successfully deleted zip files with deleted driver folders");
    }

    /**
     * Selects zips whose chain ZipFileDetails → ZipFileDriverFolderRel → DriverLibraryPath →
     * HardwareTargetOSMapping ends in a null HW_TARGET_OS_MAPPING_ID or a null
     * DRIVER_FOLDER_REL_ID. These joins use type 1, where the other queries in this class use type
     * 2.
     */
    private SelectQuery constructQueryForRemovingZipFilesWithDeletedFolders() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));

        selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[] {
            "ZIP_FILE_ID"
        }, new String[] {
            "ZIP_FILE_ID"
        }, 1));
        selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[] {
            "DRIVER_PATH_ID"
        }, new String[] {
            "DRIVER_LIBRARY_PATH_ID"
        }, 1));
        selectQuery.addJoin(new Join("DriverLibraryPath", "HardwareTargetOSMapping", new String[] {
            "DRIVER_LIBRARY_PATH_ID"
        }, new String[] {
            "DRIVER_PATH"
        }, 1));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"));

        Criteria filter = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), (Object) null, 0);
        filter = filter.or(new Criteria(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_FOLDER_REL_ID"), (Object) null, 0));
        selectQuery.setCriteria(filter);
        selectQuery.setDistinct(true);
        return selectQuery;
    }
    // end of http removal

    /* driver request updation start */
    public void updateAgentHardwareRequestDetails(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long clientID, Long replicationTimeStamp, Long remoteOfficeID, Long macAddressId, Long timeStamp) throws Exception {
        // Saves the client's request to disk and records it in two tables, with both rows inserted
        // in one add. The file is named driverRequest_<client>_<replication time>.json, for
        // example driverRequest_42_1500.json. Its name is kept in DriverReqClientIDMap so
        // processRemoteOfficeDriverRequest can reload it.
        osdLogger.log(Level.INFO, "Updating driver request detais from client: " + clientID + " from remote office " + remoteOfficeID + " in database");

        JSONObject driverRequestJSon = new JSONObject();
        driverRequestJSon.put("OperatingSystemDetails", machineSettings);
        driverRequestJSon.put("DRIVER_LIST", driverList);
        driverRequestJSon.put("PRE_INSTALLED_DRIVER_LIST", installedDriverList);
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "DriverRequestJSON";
        File folder = OSDUtil.getInstance().createDirs(folderPath);
        String jsonFileName = "driverRequest_" + clientID + "_" + replicationTimeStamp + ".json";
        writeJsonStringToFile(driverRequestJSon, folder.toString() + File.separator + jsonFileName);

        DataObject agentDetailsDo = OSDUtil.getInstance().getPersistence().constructDataObject();
        Row agentDetailsRow = new Row("DriverReqClientIDMap");
        agentDetailsRow.set("CLIENT_ID", clientID);
        agentDetailsRow.set("DEPLOYMENT_TIME_STAMP", timeStamp);
        agentDetailsRow.set("DRIVER_REQUEST_FILE_NAME", jsonFileName);
        agentDetailsDo.addRow(agentDetailsRow);

        Row driverReplicationStatusRow = new Row("DriverReplicationStatus");
        // DriverReplicationStatus.CLIENT_ID holds the deployment timestamp, the same value stored
        // in DEPLOYMENT_TIME_STAMP above. The joins in processRemoteOfficeDriverRequest and
        // isDriverReplicationInProgress, and the lookup in getDriverReplicatedStatus, all match on
        // it.
        driverReplicationStatusRow.set("CLIENT_ID", timeStamp);
        driverReplicationStatusRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
        driverReplicationStatusRow.set("MAC_ADDRESS_ID", macAddressId);
        // DRIVER_REPL_TIME_STAMP is the metadata creation time, which
        // updateRODriverReplicationStatus compares with the TIMESTAMP in the office's report.
        driverReplicationStatusRow.set("DRIVER_REPL_TIME_STAMP", replicationTimeStamp);

        agentDetailsDo.addRow(driverReplicationStatusRow);
        OSDUtil.getInstance().getPersistence().add(agentDetailsDo);
        osdLogger.log(Level.INFO, "Successfully Updated driver request detais from client: " + clientID + " from remote office " + remoteOfficeID + " in database");
    }

    public void procssStatusJSONFromRo(JSONObject replicationStatusJson) throws Exception {
        // TASK_ID is required, since getInt throws if it is missing; 1 selects the replication
        // report, and any other value is treated as a zip download report.
        int taskId = replicationStatusJson.getInt("TASK_ID");
        if (taskId == 1) { // 1 --> Getting status for driver replication to RO
            updateRODriverReplicationStatus(replicationStatusJson);
        } else {// For zip download status
            updateROZipFileReplicationStatus(replicationStatusJson);
        }
    }

    /**
     * Applies a driver replication report to the office's DriverReplicationStatus rows, selected
     * by status and by replication timestamp. Error columns are written only for STATUS_FAILED, so
     * a later success leaves earlier error values in place. OSD_STATUS_MSG is read with getLong,
     * so a failed report must carry it as a number or the call throws before any update.
     */
    public void updateRODriverReplicationStatus(JSONObject replicationStatusJson) throws Exception {
        Long replicationTimeStamp = replicationStatusJson.getLong("TIMESTAMP");
        Long remoteOfficeID = replicationStatusJson.getLong("REMOTE_OFFICE_ID");
        int status = replicationStatusJson.getInt("STATUS");
        osdLogger.log(Level.INFO, "Received driver replication status from remote office " + remoteOfficeID + " with status " + getStatus(status));
        UpdateQuery updateQuery = new UpdateQueryImpl("DriverReplicationStatus");
        updateQuery.setUpdateColumn("DRIVER_REPL_STATUS", status);
        if (status == STATUS_FAILED) {
            updateQuery.setUpdateColumn("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
            updateQuery.setUpdateColumn("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
            updateQuery.setUpdateColumn("ERROR_MSG", replicationStatusJson.getLong("OSD_STATUS_MSG"));
            osdLogger.log(Level.WARNING, "Driver replication failed : " + replicationStatusJson.getLong("OSD_STATUS_MSG"));
        }
        Criteria filter = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), new int[] {
            STATUS_SUCCESS, STATUS_FAILED
        }, 9));
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_TIME_STAMP"), replicationTimeStamp, 6));
        updateQuery.setCriteria(filter);
        OSDUtil.getInstance().getPersistence().update(updateQuery);
    }

    /**
     * Records one zip file's download report, inserting or updating a row keyed by zip id and
     * office, then notifies the status listener. Only STATUS_FAILED carries error codes. Every
     * other status reaches the listener as DRIVER_REPLICATION_SUCCESS with null codes.
     */
    public void updateROZipFileReplicationStatus(JSONObject replicationStatusJson) throws JSONException, DataAccessException {
        Long zipFileID = replicationStatusJson.getLong("DRIVER_ID");
        Long remoteOfficeID = replicationStatusJson.getLong("REMOTE_OFFICE_ID");
        int status = replicationStatusJson.getInt("STATUS");
        String replStatus = "DRIVER_REPLICATION_SUCCESS";
        Long sysErrorCode = null;
        Long internalErrorCode = null;
        osdLogger.log(Level.INFO, "Received driver(Zip file) replication status from remote office " + remoteOfficeID + " with status " + getStatus(status));
        Criteria filter = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_ID"), zipFileID, 0);
        filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));

        // Only the id column is needed; an empty result means no row exists yet for this zip and
        // office.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileROReplicationStatus"));
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_RO_REPL_STATUS_ID"));

        if (OSDUtil.getInstance().getPersistence().get(selectQuery).isEmpty()) {
            DataObject replicationStatusDo = OSDUtil.getInstance().getPersistence().constructDataObject();
            Row row = new Row("ZipFileROReplicationStatus");
            row.set("ZIP_FILE_ID", zipFileID);
            row.set("BRANCH_OFFICE_ID", remoteOfficeID);
            row.set("ZIP_FILE_REPLICATION_STATUS", status);
            if (status == STATUS_FAILED) {
                row.set("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
                row.set("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
                row.set("ERROR_MSG", replicationStatusJson.getLong("OSD_STATUS_MSG"));
                sysErrorCode = replicationStatusJson.getLong("SYSTEM_ERROR_CODE");
                internalErrorCode = replicationStatusJson.getLong("INTERNAL_ERROR_CODE");
                replStatus = "DRIVER_REPLICATION_FAILED";
                osdLogger.log(Level.WARNING, "Zip File download failed for remote office " + remoteOfficeID + ": " + replicationStatusJson.getLong("OSD_STATUS_MSG"));
            }
            replicationStatusDo.addRow(row);
            OSDUtil.getInstance().getPersistence().add(replicationStatusDo);
        } else {
            UpdateQuery updateQuery = new UpdateQueryImpl("ZipFileROReplicationStatus");
            updateQuery.setUpdateColumn("ZIP_FILE_REPLICATION_STATUS", status);
            if (status == STATUS_FAILED) {
                updateQuery.setUpdateColumn("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
                updateQuery.setUpdateColumn("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
                updateQuery.setUpdateColumn("ERROR_MSG", replicationStatusJson.getLong("OSD_STATUS_MSG"));
                sysErrorCode = replicationStatusJson.getLong("SYSTEM_ERROR_CODE");
                internalErrorCode = replicationStatusJson.getLong("INTERNAL_ERROR_CODE");
                replStatus = "DRIVER_REPLICATION_FAILED";
                osdLogger.log(Level.WARNING, "Zip File download failed for remote office " + remoteOfficeID + ": " + replicationStatusJson.getLong("OSD_STATUS_MSG"));
            }
            updateQuery.setCriteria(filter);
            OSDUtil.getInstance().getPersistence().update(updateQuery);
        }
        // The listener is called after the database write, on both the insert and the update path.
        OSDMETrackUtil.getInstance().invokeDriverReplicationStatusListener(remoteOfficeID, replStatus, sysErrorCode, internalErrorCode);
    }

    /**
     * Replays the saved requests of one office once its replication has finished. It selects
     * requests joined to the office's status rows whose DRIVER_REPL_STATUS is 1, the value of
     * STATUS_SUCCESS. It then reloads each request file, sends the drivers to the client and
     * deletes the file. The DriverReqClientIDMap rows are removed from a clone and persisted in
     * one update, including rows whose file was missing, so those requests are dropped rather than
     * retried.
     */
    public void processRemoteOfficeDriverRequest(Long remoteOfficeId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverReplicationStatus"));
        selectQuery.addJoin(new Join("DriverReplicationStatus", "DriverReqClientIDMap", new String[] {
            "CLIENT_ID"
        }, new String[] {
            "DEPLOYMENT_TIME_STAMP"
        }, 2));
        Criteria filter = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), 1, 0));
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQ_CLIENT_MAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "CLIENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQUEST_FILE_NAME"));

        DataObject driverRequestDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        // No matching rows means nothing to send, and returning here also skips the update.
        if (driverRequestDo.isEmpty()) {
            osdLogger.log(Level.INFO, "No driver request found for remote office " + remoteOfficeId);
            return;
        }
        Iterator driverRequestItr = driverRequestDo.getRows("DriverReqClientIDMap");
        DataObject driverRequestDoClone = (DataObject) driverRequestDo.clone();
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "DriverRequestJSON";
        while (driverRequestItr.hasNext()) {
            Row driverRequestDetails = (Row) driverRequestItr.next();
            Long clientId = (Long) driverRequestDetails.get("CLIENT_ID");
            osdLogger.log(Level.INFO, "Processing driver request from client " + clientId + " from remote office " + remoteOfficeId);
            String driverRequestFileName = String.valueOf(driverRequestDetails.get("DRIVER_REQUEST_FILE_NAME"));
            File requestJson = new File(folderPath + File.separator + driverRequestFileName);
            if (requestJson.exists()) {
                // A saved request must carry OperatingSystemDetails, DRIVER_LIST and
                // PRE_INSTALLED_DRIVER_LIST; a missing key throws, and then the update below is
                // never reached, so every row stays in place.
                JSONObject jsoNObject = new JSONObject(new String(Files.readAllBytes(requestJson.toPath())));
                JSONObject machineSettings = jsoNObject.getJSONObject("OperatingSystemDetails");
                JSONArray driverList = jsoNObject.getJSONArray("DRIVER_LIST");
                JSONArray installedDriverList = jsoNObject.getJSONArray("PRE_INSTALLED_DRIVER_LIST");
                OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(machineSettings, driverList, installedDriverList, clientId, remoteOfficeId);
                requestJson.delete();
                osdLogger.log(Level.INFO, "Successfully Processed driver request from client " + clientId + " from remote office " + remoteOfficeId);
            } else {
                osdLogger.log(Level.WARNING, "Diver request from client " + clientId + " from remote office " + remoteOfficeId + "cannot be processed as driver request file id not fount on server:" + requestJson.toString());
            }
            // The row is removed whether or not its file was found.
            driverRequestDoClone.deleteRow(driverRequestDetails);
        }
        OSDUtil.getInstance().getPersistence().update(driverRequestDoClone);
    }
    /* driver request updation end */

    private void invokeNSForRemoeOfficeReplication(Long remoteOfficeRepoId, Long currentTimeStamp) throws Exception {
        // Records the replication time in the office's config under DriverReplicationTimestamp
        // before starting replication. A failed start is only logged, and the saved request and
        // config value stay as written.
        osdLogger.log(Level.INFO, "Invoking DS for driver replication to remote office: " + remoteOfficeRepoId);
        OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeRepoId, "DriverReplicationTimestamp", currentTimeStamp);
        boolean isReplicationInitiated = DCOSDUtil.getInstance().initiateOnDemandImageReplication(remoteOfficeRepoId);
        if (!isReplicationInitiated) {
            osdLogger.log(Level.WARNING, "Failed to initiate DS for driver replication to remote office: " + remoteOfficeRepoId);
        } else {
            osdLogger.log(Level.INFO, "Successfully initiated DS for driver replication to remote office: " + remoteOfficeRepoId);
        }
    }

    /**
     * Stores one segment of a scan upload from an office and, when the final segment arrives,
     * applies all stored segments. With TOTAL_SEGMENT 3, segments 1 and 2 are only written, while
     * segment 3 is written and then triggers processing. A segment numbered 4 is neither written
     * nor processed. Processing starts when the segment whose number equals the total arrives,
     * whatever the arrival order of the others.
     */
    public void procesRemoteOfficeDriverScan(JSONObject jsonObject) throws Exception {
        Long timeStamp = jsonObject.getLong("TIMESTAMP");
        int totalSegemets = jsonObject.getInt("TOTAL_SEGMENT");
        int currentSegement = jsonObject.getInt("CURRENT_SEGMENT");
        Long remoteOfficeId = jsonObject.getLong("REMOTE_OFFICE_ID");
        osdLogger.log(Level.INFO, "Received " + currentSegement + " of " + totalSegemets + " driver scan details from remote office " + remoteOfficeId);
        if (currentSegement <= totalSegemets) {
            writeScanDetailsToLocalServer(jsonObject, timeStamp, currentSegement);
        }

        if (currentSegement == totalSegemets) {
            osdLogger.log(Level.INFO, "Processing driver scan details from remote office " + remoteOfficeId);
            processRemoteOfficeScan(timeStamp, remoteOfficeId);
            osdLogger.log(Level.INFO, "Successfully updated driver scan details from remote office " + remoteOfficeId);
        }
    }

    /**
     * Rebuilds the office's hardware-to-OS mappings from the staged segment files. The existing
     * mappings for the office's shares are deleted first, even when no staged folder exists. Each
     * file is deleted once it has been applied, then the folder, and last the office's saved
     * client requests are replayed.
     */
    private void processRemoteOfficeScan(Long timeStamp, Long remoteOfficeId) throws Exception {
        removeExistingTargetHardwareOSMapping(remoteOfficeId);
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "RemoteOfficeScanDetails" + File.separator + timeStamp;
        File folder = new File(folderPath);
        if (folder.exists() && folder.isDirectory()) {
            File[] driverScanFiles = folder.listFiles();
            if (driverScanFiles != null) {
                for (File file : driverScanFiles) {
                    processRemoteOfficeScanDetailsFile(file);
                    // A file is deleted only after it was applied, so an exception leaves the
                    // unprocessed files and the folder on disk.
                    file.delete();
                }
            }
            folder.delete();
        }
        processRemoteOfficeDriverRequest(remoteOfficeId);
    }

    /**
     * Groups the scan entries of one file by SHARE_REPOSITORY_ID, stamps each share's
     * LAST_SCANNED_TIME with the current time, and passes each group to
     * updateDriverScanDetailsInDB with null, -1L and -1L as the remaining arguments. Example:
     * entries for shares 5, 6 and 5 give two calls, one with two entries for share 5 and one with
     * a single entry for share 6.
     */
    private void processRemoteOfficeScanDetailsFile(File file) throws Exception {
        JSONObject scanJson = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        JSONArray driverScanDetails = scanJson.getJSONArray("DRIVER_SCAN_DETAILS");
        Map<Long, JSONArray> shareRepoScanDetailsMap = new HashMap<Long, JSONArray>();
        for (int index = 0; index < driverScanDetails.length(); index++) {
            JSONObject scanDetails = (JSONObject) driverScanDetails.get(index);
            if (shareRepoScanDetailsMap.get(scanDetails.getLong("SHARE_REPOSITORY_ID")) == null) {
                shareRepoScanDetailsMap.put(scanDetails.getLong("SHARE_REPOSITORY_ID"), new JSONArray());
            }
            shareRepoScanDetailsMap.get(scanDetails.getLong("SHARE_REPOSITORY_ID")).put(scanDetails);
        }
        for (Map.Entry<Long, JSONArray> entrySet : shareRepoScanDetailsMap.entrySet()) {
            UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), entrySet.getKey(), 0));
            updateQuery.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
            OSDUtil.getInstance().getPersistence().update(updateQuery);
            OSDDriverLibraryUtil.getInstance().updateDriverScanDetailsInDB(entrySet.getValue(), entrySet.getKey(), null, -1L, -1L);
        }
    }

    /**
     * Deletes every HardwareTargetOSMapping row whose LIBRARY_ID is one of the share repositories
     * linked to the office; those shares are found first through ShareRepoToBranchOfficeRel.
     */
    private void removeExistingTargetHardwareOSMapping(Long remoteOfficeId) throws Exception {
        SelectQuery shareRepoQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
        shareRepoQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {
            "SHARE_REPOSITORY_ID"
        }, new String[] {
            "SHARE_REPOSITORY_ID"
        }, 2));
        shareRepoQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        shareRepoQuery.setCriteria(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));
        DataObject shareRepoDO = OSDUtil.getInstance().getPersistence().get(shareRepoQuery);
        Iterator shareRepoItr = shareRepoDO.getRows("ShareRepository");
        List<Long> shareRepoIDList = new ArrayList<Long>();
        while (shareRepoItr.hasNext()) {
            Row shareRepoRow = (Row) shareRepoItr.next();
            shareRepoIDList.add((Long) shareRepoRow.get("SHARE_REPOSITORY_ID"));
        }
        DeleteQuery deleteQuery = new DeleteQueryImpl("HardwareTargetOSMapping");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepoIDList.toArray(new Long[shareRepoIDList.size()]), 8));
        OSDUtil.getInstance().getPersistence().delete(deleteQuery);
    }

    /**
     * Returns the ERROR_MSG of a failed zip download for the deployment's office that covers any
     * of the given hardware or compatible IDs, or null when none matches. A deployment whose
     * office id equals 1 returns null without querying. When several failures match, the first row
     * of the result is used. A stored null ERROR_MSG comes back as the text "null" because of
     * String.valueOf.
     */
    public String getReplicationFailedMsgIfFailed(ArrayList hardwareIDList, ArrayList compatibleIDList, Long deploymentId) throws Exception {
        Long remoteOfficeId = (Long) OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId).getFirstRow("DeploymentToBranchOfficeRel").get("BRANCH_OFFICE_ID");
        // The Long is unboxed for this comparison, so a missing BRANCH_OFFICE_ID throws here.
        if (remoteOfficeId == 1) {
            return null;
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileROReplicationStatus"));
        selectQuery.addJoin(new Join("ZipFileROReplicationStatus", "ZipFileDriverFolderRel", new String[] {
            "ZIP_FILE_ID"
        }, new String[] {
            "ZIP_FILE_ID"
        }, 2));
        selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "HardwareTargetOSMapping", new String[] {
            "DRIVER_PATH_ID", "SHARE_REPOSITORY_ID"
        }, new String[] {
            "DRIVER_PATH", "LIBRARY_ID"
        }, 2));
        selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] {
            "HARDWARE_ID"
        }, new String[] {
            "HARDWARE_ID_LIST_ID"
        }, 2));

        selectQuery.addSelectColumn(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_RO_REPL_STATUS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ZipFileROReplicationStatus", "ERROR_MSG"));
        Criteria filter = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
        filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"), STATUS_FAILED, 0));

        // Either list may be null; both are merged with duplicates kept, and the merged IDs limit
        // the match to zips whose mappings carry one of them.
        ArrayList consolidatedHardwareIdList = new ArrayList();
        if (null != hardwareIDList) {
            consolidatedHardwareIdList.addAll(hardwareIDList);
        }
        if (null != compatibleIDList) {
            consolidatedHardwareIdList.addAll(compatibleIDList);
        }
        filter = filter.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), consolidatedHardwareIdList.toArray(new String[consolidatedHardwareIdList.size()]), 8));

        selectQuery.setCriteria(filter);
        selectQuery.setDistinct(true);

        DataObject zipFileReplStatusDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        if (zipFileReplStatusDo.isEmpty()) {
            return null;
        }
        Row zipFileReplStatus = zipFileReplStatusDo.getFirstRow("ZipFileROReplicationStatus");
        return String.valueOf(zipFileReplStatus.get("ERROR_MSG"));
    }

    /**
     * Each segment goes to RemoteOfficeScanDetails_<n>.json under a folder named by the scan
     * TIMESTAMP, so a resent segment overwrites its earlier copy and separate scans do not mix.
     */
    private void writeScanDetailsToLocalServer(JSONObject jsonObject, Long timeStamp, int currentSegement) throws Exception {
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "RemoteOfficeScanDetails" + File.separator + timeStamp;
        OSDUtil.getInstance().createDirs(folderPath);
        String filePath = folderPath + File.separator + "RemoteOfficeScanDetails_" + currentSegement + ".json";
        writeJsonStringToFile(jsonObject, filePath);
    }

    /**
     * Unknown codes map to "Un defined" instead of failing; the result is used only in log
     * messages.
     */
    private String getStatus(int status) {
        switch (status) {
            case STATUS_IN_PROGRESS:
                return "In Progress";
            case STATUS_SUCCESS:
                return "Success";
            case STATUS_FAILED:
                return "Failed";
            default:
                return "Un defined";
        }
    }

    /**
     * Returns the DriverReplication folder under the HTTP base directory, creating it if needed on
     * every call; zip names are stored relative to it.
     */
    private String getHTTPRepoAbsPathForRoReplication() throws Exception {
        String driverReplicationDir = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + "DriverReplication";
        return OSDUtil.getInstance().createDir(driverReplicationDir).getAbsolutePath();
    }

    /**
     * Null-tolerant close, so the finally block in getDriverPathDetailsForRoReplication also works
     * when the query never ran.
     */
    private void CloseDataSet(DataSet dataSet) throws SQLException {
        if (dataSet != null) {
            dataSet.close();
        }
    }

    //Close connection
    private void closeConnection(Connection conn) throws SQLException {
        // Null-tolerant close for a connection that may never have been obtained.
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * On the first successful deployment only, zips the folders for the hardware IDs of the
     * deployment's additional drivers. It builds one driver entry from AdditionalDriverDetails.ID
     * with a JSON null compatible list. It passes null settings, no installed drivers and office
     * id -1, which skips the OS, installed-version and already-replicated filters. No metadata is
     * written and no replication is started here.
     */
    public void handlePreBundleForRemoteOfficeDriverReplication(Long deploymentID) throws Exception {
        if (isFirstSuccessFullDeployment(deploymentID)) {
            osdLogger.log(Level.INFO, "Starting pre-bundle for remote office replication");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PDDriverInstallation"));
            selectQuery.addJoin(new Join("PDDriverInstallation", "AdditionalDriverDetails", new String[] {
                "DRIVER_ID"
            }, new String[] {
                "DRIVER_ID"
            }, 2));
            selectQuery.setCriteria(new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, 0));
            selectQuery.addSelectColumn(Column.getColumn("AdditionalDriverDetails", "ID"));
            DataObject hardwareIdListDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
            JSONArray hardwareIdArray = new JSONArray();
            Iterator hardwareIdItr = hardwareIdListDO.getRows("AdditionalDriverDetails");
            while (hardwareIdItr.hasNext()) {
                hardwareIdArray.put(((Row) hardwareIdItr.next()).get("ID"));
            }
            JSONObject hardwareIdJsonObj = new JSONObject();
            hardwareIdJsonObj.put("HARDWARE_ID_LIST", hardwareIdArray);
            hardwareIdJsonObj.put("COMPATIBLE_ID_LIST", JSONObject.NULL);
            JSONArray driverlist = new JSONArray();
            driverlist.put(hardwareIdJsonObj);
            Long remoteOfficeId = -1L;
            // The returned entries go straight to zipping; the -1 office id only affects the
            // filter.
            ArrayList driverPathList = getDriverPathDetailsForRoReplication(null, driverlist, null, remoteOfficeId);
            if (driverPathList != null && !driverPathList.isEmpty()) {
                processDriverPathListForReplication(driverPathList);
            }
            osdLogger.log(Level.INFO, "Pre-bundling successful for remote office replication");
        }
    }

    /**
     * True only when exactly one DeploymentDetails row has status 1 or one of the listed statuses,
     * and that row is the given deployment. Example: matching rows {5} with id 5 give true; {5, 6}
     * or {6} give false, and no rows give false.
     */
    private boolean isFirstSuccessFullDeployment(Long deploymentID) throws DataAccessException {
        int[] deploymentStatusses = {6, 7, 8, 9, 10, 11, 12, 18, 19, 20};

        Criteria filter = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 1, 0);
        filter = filter.or(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), deploymentStatusses, 8));

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"));
        DataObject deploymentDetailsDo = OSDUtil.getInstance().getPersistence().get(selectQuery);
        if (deploymentDetailsDo.isEmpty()) {
            return false;
        }
        if (deploymentDetailsDo.size("DeploymentDetails") == 1 && Objects.equals(deploymentDetailsDo.getFirstRow("DeploymentDetails").get("DEPLOYMENT_ID"), deploymentID)) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether the client has a saved request whose joined status row has
     * DRIVER_REPL_STATUS -1 or 0. Any exception is logged and reported as false, which lets
     * processRemoteOfficeDriverReplication start a new replication.
     */
    private boolean isDriverReplicationInProgress(Long clientID) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverReplicationStatus"));
            selectQuery.addJoin(new Join("DriverReplicationStatus", "DriverReqClientIDMap", new String[] {
                "CLIENT_ID"
            }, new String[] {
                "DEPLOYMENT_TIME_STAMP"
            }, 2));
            selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQ_CLIENT_MAP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "CLIENT_ID"));
            Criteria client = new Criteria(Column.getColumn("DriverReqClientIDMap", "CLIENT_ID"), clientID, 0);
            client = client.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), new int[] {
                -1, 0
            }, 8));
            selectQuery.setCriteria(client);

            DataObject driverReplicationDO = OSDUtil.getInstance().getPersistence().get(selectQuery);
            if (driverReplicationDO.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting driver replication status for client : {0}, {1}", new Object[] {
                clientID, ex
            });
            return false;
        }
    }

    /**
     * True when a status row exists for the MAC address and office with CLIENT_ID equal to the
     * given deployment timestamp and DRIVER_REPL_STATUS 0, the value of STATUS_IN_PROGRESS.
     * Exceptions are logged and give false.
     */
    public boolean getDriverReplicatedStatus(long remoteOfficeId, long macAddressID, long timeStamp) {
        try {
            Criteria targetCriteria = new Criteria(Column.getColumn("DriverReplicationStatus", "MAC_ADDRESS_ID"), macAddressID, 0);

            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("DriverReplicationStatus", "CLIENT_ID"), timeStamp, 0));
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), 0, 0));

            DataObject driverReplicationDO = OSDUtil.getInstance().getPersistence().get("DriverReplicationStatus", targetCriteria);

            return (!driverReplicationDO.isEmpty());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting driver replication status for remote office  : {0}, exception : {1} ", new Object[] {
                remoteOfficeId, ex
            });
            return false;
        }
    }
}
