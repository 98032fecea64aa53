/*
 * Keeps the data base's record of which driver INF files, in which repository folders, serve which
 * hardware IDs on which target systems, and answers agents from it. Repository scans come in
 * through updateDriverScanDetailsInDB, which first deletes the old mappings of the rescanned or
 * vanished files and then rebuilds the folder, target, hardware ID and details rows. Driver
 * requests go through sendDriversListToAgent: remote offices are handed to the replication code,
 * and the local office goes straight to frameAndSendDriversToAgent, which picks one driver per
 * device and sends the folders. For automatic collection, sendMissingDriversToAgent compares an
 * agent's installed drivers with the library, and driverCopyStatusFromAgent rescans the library
 * once the agent has copied them. Hardware IDs are upper-cased both when stored and when matched,
 * and file keys and driver keys are lower-cased, so every comparison ignores case.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.constants.OSDConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The drivers of the driver repositories and of the automatic driver library in the data base, and
 * the driver exchanges with the agents.
 *
 * A driver (one INF file) is a DriverLibraryDetails row; it is found in a folder of a repository
 * (DriverLibraryPath, relative to the repository's STORAGE_LOCATION) and serves hardware IDs
 * (HardwareIDList) on target operating systems (TargetOSVersion: OS_ARCHITECTURE 32 or 64, 0 for
 * any, and OS_VERSION major * 100 + minor, 0 for any): one HardwareTargetOSMapping row per
 * repository, folder, driver, target and hardware ID. A scan of a repository (see
 * OSDDriverRepository, or a remote office's scan) gives one entry per INF file:
 * {SHARE_REPOSITORY_ID, DRIVER_INF_FILE_NAME, DRIVER_VERSION, DRIVER_PROVIDER, DRIVER_CLASS,
 * DRIVER_DATE, DRIVER_LIBRARY_PATH, TARGET_OS_LIST: [{OS_ARCHITECTURE, OS_VERSION, HARDWARE_ID_LIST}]}.
 *
 * Agents send OperatingSystemDetails (OS_ARCHITECTURE, OS_VERSION such as "10.0.19045",
 * MANUFACTURER_NAME, MODEL_NAME), devices with HARDWARE_ID_LIST / COMPATIBLE_ID_LIST, and installed
 * drivers with the columns above and DRIVER_DATE as in the INF ("MM/dd/yyyy") or as WMI gives it.
 */
public class OSDDriverLibraryUtil {

    /**
     * Shared by all methods; every failure is logged here and not rethrown, so callers never see
     * an exception from this class.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Made lazily by getInstance; the class keeps no other state, so one instance serves every
     * caller.
     */
    private static OSDDriverLibraryUtil osdDriverLibraryUtil = null;

    // Folder of a driver library that holds the collected drivers.
    private static final String LIBRARY_DRIVERS_FOLDER = "OSDCommonDrivers";

    /**
     * Synchronized so that two threads calling at the same time cannot both see null and make two
     * instances.
     */
    public static synchronized OSDDriverLibraryUtil getInstance() {
        if (osdDriverLibraryUtil == null) {
            osdDriverLibraryUtil = new OSDDriverLibraryUtil();
        }
        return osdDriverLibraryUtil;
    }

    /**
     * Criteria on TargetOSVersion for the drivers that suit the operating system: a target of the
     * same architecture (or any) whose version is at most the system's. Never null; without
     * settings every target suits.
     */
    public Criteria getCriteriaFromMachineSettings(JSONObject machineSettings) {
        // The defaults mean "any version, any architecture": MAX_VALUE lets every OS_VERSION pass
        // the LESS_EQUAL test, and architecture 0 adds no architecture test.
        int osVersion = Integer.MAX_VALUE;
        int osArchitecture = 0;
        if (machineSettings != null && !JSONObject.NULL.equals(machineSettings)) {
            String version = machineSettings.optString("OS_VERSION", "").trim();
            // Only a version that starts with digits is read; "10.0.19045" gives parts
            // ["10","0","19045"] and 10 * 100 + 0 = 1000, "6.1" gives 601, and "6" gives 600
            // because the minor part defaults to 0.
            if (version.matches("\\d+(\\.\\d+)?.*")) {
                String[] parts = version.split("\\.");
                // The minor part is counted only when it is all digits, so a version like "6.x"
                // still yields 600.
                osVersion = Integer.parseInt(parts[0]) * 100 + (parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : 0);
            }
            // Every non-digit is stripped, so "64-bit" becomes "64"; a value with no digits at all
            // leaves the empty string and the architecture stays 0.
            String architecture = machineSettings.optString("OS_ARCHITECTURE", "").replaceAll("\\D", "");
            osArchitecture = architecture.isEmpty() ? 0 : Integer.parseInt(architecture);
        }
        // LESS_EQUAL keeps drivers built for this version or an older one; a target stored with
        // OS_VERSION 0 always passes, since 0 is below any parsed version.
        Criteria criteria = new Criteria(Column.getColumn("TargetOSVersion", "OS_VERSION"), osVersion, QueryConstants.LESS_EQUAL);
        if (osArchitecture > 0) {
            // Targets with architecture 0 serve every architecture, so 0 is always allowed next to
            // the machine's own value.
            criteria = criteria.and(new Criteria(Column.getColumn("TargetOSVersion", "OS_ARCHITECTURE"), new Integer[]{0, osArchitecture}, QueryConstants.IN));
        }
        return criteria;
    }

    /**
     * Sends the agent the driver folders for its devices: for each device the newest driver of
     * its most specific hardware ID in the office's repositories that suits the operating system,
     * unless the device already has a driver at least as new. The agent gets
     * {"DRIVER_RESPONSE": {DRIVER_LIST, ShareRepository (how to reach the repositories), REMOTE_OFFICE_ID}}.
     */
    public void frameAndSendDriversToAgent(JSONObject machineSettings, JSONArray driverList, JSONArray installedDriverList, Long clientId, Long remoteOfficeId) {
        try {
            // One list of IDs per device, in the device's own order; that order decides which ID
            // is tried first below.
            List<List<String>> devices = new ArrayList<List<String>>();
            // The union of every device's IDs, used for a single IN query instead of one query per
            // device.
            Set<String> allHardwareIDs = new LinkedHashSet<String>();
            for (int index = 0; driverList != null && index < driverList.length(); index++) {
                List<String> deviceIDs = getDeviceHardwareIDs(driverList.getJSONObject(index));
                devices.add(deviceIDs);
                allHardwareIDs.addAll(deviceIDs);
            }
            // Newest installed driver date per hardware ID, used to skip devices whose installed
            // driver is already at least as new.
            Map<String, Long> installedTimes = getInstalledDriverTimes(installedDriverList);
            JSONArray drivers = new JSONArray();
            Set<Long> repositoryIDs = new LinkedHashSet<Long>();
            // With no IDs at all the query is skipped, but an answer with empty lists is still
            // sent so the agent is not left waiting.
            if (!allHardwareIDs.isEmpty()) {
                // Only mappings still flagged available, for the devices' IDs, suiting this
                // system, held in a driver repository or library, and linked to the requesting
                // office are fetched.
                Criteria criteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"), true, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), allHardwareIDs.toArray(new String[0]), QueryConstants.IN));
                criteria = criteria.and(getCriteriaFromMachineSettings(machineSettings));
                criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new Integer[]{OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY}, QueryConstants.IN));
                criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
                // withOffice true adds the ShareRepoToBranchOfficeRel join that the
                // BRANCH_OFFICE_ID test above needs.
                DataObject driverDO = OSDUtil.getInstance().getPersistence().get(getDriverMappingQuery(criteria, true));
                // Lookup maps from ID to row, so each mapping row can reach its hardware ID text,
                // its details (date) and its folder without more queries.
                Map<Object, Row> hardwareRows = getRowsByID(driverDO, "HardwareIDList", "HARDWARE_ID_LIST_ID");
                Map<Object, Row> detailsRows = getRowsByID(driverDO, "DriverLibraryDetails", "DRIVER_DETAILS_ID");
                Map<Object, Row> pathRows = getRowsByID(driverDO, "DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID");
                Map<String, List<Row>> mappingsByHardwareID = new HashMap<String, List<Row>>();
                Iterator<Row> mappingRows = driverDO.getRows("HardwareTargetOSMapping");
                while (mappingRows.hasNext()) {
                    Row mappingRow = mappingRows.next();
                    // Mappings are grouped by the hardware ID text, which is stored upper case
                    // just as the device IDs are, so the map lookups below match.
                    String hardwareID = String.valueOf(hardwareRows.get(mappingRow.get("HARDWARE_ID")).get("HARDWARE_ID"));
                    mappingsByHardwareID.computeIfAbsent(hardwareID, key -> new ArrayList<Row>()).add(mappingRow);
                }
                // Repository ID plus folder ID already sent; devices sharing a folder get it once.
                Set<String> sentFolders = new HashSet<String>();
                for (List<String> deviceIDs : devices) {
                    Row bestMapping = null;
                    String bestHardwareID = null;
                    // IDs are tried in device order, hardware IDs before compatible IDs, and the
                    // first ID with any mapping wins: among its mappings the one with the latest
                    // driver date is kept, and the loop then stops, so a less specific ID never
                    // replaces it. For IDs [A, B, C] where A has no mapping and B has two with
                    // dates t1 < t2, the t2 mapping is chosen and C is never looked at.
                    for (String hardwareID : deviceIDs) {
                        for (Row mappingRow : mappingsByHardwareID.getOrDefault(hardwareID, new ArrayList<Row>())) {
                            if (bestMapping == null || getDriverTime(detailsRows, mappingRow) > getDriverTime(detailsRows, bestMapping)) {
                                bestMapping = mappingRow;
                                bestHardwareID = hardwareID;
                            }
                        }
                        if (bestMapping != null) {
                            break;
                        }
                    }
                    // An installed time of -1 means no installed driver matched, so any found
                    // driver, even one dated 0, is sent; an installed driver dated t2 or later for
                    // any of the device's IDs makes the device be skipped.
                    if (bestMapping == null || getInstalledTime(installedTimes, deviceIDs) >= getDriverTime(detailsRows, bestMapping)) {
                        continue;
                    }
                    // The key is "repositoryID:pathID", so two devices served by drivers in the
                    // same folder add just one entry; the entry names the first device's INF and
                    // hardware ID.
                    if (sentFolders.add(bestMapping.get("LIBRARY_ID") + ":" + bestMapping.get("DRIVER_PATH"))) {
                        Row detailsRow = detailsRows.get(bestMapping.get("DRIVER_DETAILS_ID"));
                        JSONObject driver = new JSONObject();
                        driver.put("SHARE_REPOSITORY_ID", bestMapping.get("LIBRARY_ID"));
                        driver.put("DRIVER_LIBRARY_PATH", pathRows.get(bestMapping.get("DRIVER_PATH")).get("DRIVER_LIBRARY_PATH"));
                        driver.put("DRIVER_INF_FILE_NAME", detailsRow.get("DRIVER_INF_FILE_NAME"));
                        driver.put("DRIVER_VERSION", detailsRow.get("DRIVER_VERSION"));
                        driver.put("HARDWARE_ID", bestHardwareID);
                        drivers.put(driver);
                        // Collected in first-use order so the repository details below are fetched
                        // once per repository.
                        repositoryIDs.add((Long) bestMapping.get("LIBRARY_ID"));
                    }
                }
            }
            JSONArray repositories = new JSONArray();
            // getDriverRepositoryDetails takes the IDs as strings and fills repositories with the
            // access details the agent needs to reach each folder.
            if (!repositoryIDs.isEmpty()) {
                List<String> ids = new ArrayList<String>();
                for (Long repositoryID : repositoryIDs) {
                    ids.add(repositoryID.toString());
                }
                OSDUtil.getInstance().getDriverRepositoryDetails(ids.toArray(new String[0]), repositories);
            }
            JSONObject driverResponse = new JSONObject();
            driverResponse.put("DRIVER_LIST", drivers);
            driverResponse.put("ShareRepository", repositories);
            driverResponse.put("REMOTE_OFFICE_ID", remoteOfficeId);
            // Sent even when no driver was found, so the agent always gets a DRIVER_RESPONSE with
            // possibly empty lists.
            OSDAgentUtil.getInstance().sendDataToAgent(clientId, new JSONObject().put("DRIVER_RESPONSE", driverResponse).toString());
            osdLogger.log(Level.INFO, "Sent {0} driver folders for {1} devices to client {2}", new Object[]{drivers.length(), devices.size(), clientId});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while sending drivers to client " + clientId, e);
        }
    }

    /** The IDs of the array, upper case (Windows compares hardware IDs without case). */
    public String[] jsonArrayToArray(JSONArray jsonArray) {
        // Callers check for a null array first; each element becomes its string form, trimmed, so
        // numbers in the array also turn into text.
        String[] array = new String[jsonArray.length()];
        for (int index = 0; index < jsonArray.length(); index++) {
            array[index] = jsonArray.get(index).toString().trim().toUpperCase();
        }
        return array;
    }

    /**
     * A driver date as milliseconds (UTC midnight): "MM/dd/yyyy" as the INF's DriverVer gives it,
     * or "yyyyMMdd..." as WMI gives it; 0 when it is neither.
     */
    public Long convertDriverDateToTimestamp(String driverDate) {
        // A null date, an unreadable date and a date before 1970 that parses to 0 all end up
        // treated alike as the oldest possible.
        if (driverDate != null) {
            String date = driverDate.trim();
            // Eight leading digits select the WMI form, and only those eight are parsed, so
            // "20230115000000.000000+000" reads as 15 Jan 2023; anything else is read as the INF's
            // "01/15/2023". A new format is made per call because SimpleDateFormat keeps state
            // while parsing.
            SimpleDateFormat format = new SimpleDateFormat(date.matches("\\d{8}.*") ? "yyyyMMdd" : "MM/dd/yyyy");
            // UTC keeps the same date giving the same number on every server, which the driver
            // keys and date comparisons depend on.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-lenient parsing rejects dates like "13/40/2023" instead of rolling them into a
            // later month.
            format.setLenient(false);
            try {
                return format.parse(date.matches("\\d{8}.*") ? date.substring(0, 8) : date).getTime();
            } catch (ParseException e) {
                osdLogger.log(Level.FINE, "Driver date {0} cannot be read", driverDate);
            }
        }
        return 0L;
    }

    /**
     * The agent's answer to its driver copy into the library (DriverDBReply: STATUS, COPIED_DRIVER_COUNT,
     * MESSAGE). When it copied, the library is scanned for the new drivers.
     */
    public void driverCopyStatusFromAgent(Hashtable<String, Object> copyStatus, Long clientID) {
        try {
            // STATUS may arrive as a boolean, the text "true" in any case, or "1"; anything else
            // counts as a failed copy.
            boolean copied = "true".equalsIgnoreCase(String.valueOf(copyStatus.get("STATUS"))) || "1".equals(String.valueOf(copyStatus.get("STATUS")));
            osdLogger.log(Level.INFO, "Driver copy to the library by client {0}: status {1}, {2} drivers, {3}",
                    new Object[]{clientID, copyStatus.get("STATUS"), copyStatus.get("COPIED_DRIVER_COUNT"), copyStatus.get("MESSAGE")});
            // Without a library in use there is nothing to rescan, even if the agent reports
            // success.
            DataObject libraryDO = getCurrentShareDO();
            if (copied && libraryDO != null) {
                Object lastUpdateTime = libraryDO.getFirstValue("ShareRepository", "LAST_UPDATE_TIME");
                // The rescan starts from the library's last stored update time; a missing or
                // negative one is replaced by 1.
                long since = lastUpdateTime == null || Long.parseLong(lastUpdateTime.toString()) < 0 ? 1L : Long.parseLong(lastUpdateTime.toString());
                OSDDriverRepository.getInstance().updateDriversInDB((Long) libraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID"), since);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while processing driver copy status of client " + clientID, e);
        }
    }

    /** The driver library in use (DriverLibrary.LIBRARY_USE 1) with its ShareRepository row; null when none is configured. */
    public DataObject getCurrentShareDO() {
        try {
            // Only a library flagged LIBRARY_USE 1 counts as the current one.
            DataObject libraryDO = RepositoryUtil.getInstance().getDriverLibraryDO(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL));
            // An empty result or one without the ShareRepository row is treated as no library, and
            // so are exceptions, so callers only have to test for null.
            if (libraryDO != null && !libraryDO.isEmpty() && libraryDO.containsTable("ShareRepository")) {
                return libraryDO;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting the current driver library", e);
        }
        return null;
    }

    /**
     * A DRIVER_REQUEST of an agent (OperatingSystemDetails, DRIVER_LIST, PRE_INSTALLED_DRIVER_LIST,
     * REMOTE_OFFICE_ID, MAC_ADDRESS, TIMESTAMP): the local office's agents get their drivers at once;
     * for a remote office the drivers are first replicated to it.
     */
    public void sendDriversListToAgent(JSONObject driverRequest, Long clientID) {
        try {
            JSONObject machineSettings = driverRequest.optJSONObject("OperatingSystemDetails");
            // Missing parts become empty JSON values so the code below never has to test for null.
            machineSettings = machineSettings == null ? new JSONObject() : machineSettings;
            JSONArray driverList = driverRequest.optJSONArray("DRIVER_LIST");
            driverList = driverList == null ? new JSONArray() : driverList;
            JSONArray installedDriverList = driverRequest.optJSONArray("PRE_INSTALLED_DRIVER_LIST");
            installedDriverList = installedDriverList == null ? new JSONArray() : installedDriverList;
            // A request without REMOTE_OFFICE_ID is taken as the local office.
            long remoteOfficeID = driverRequest.optLong("REMOTE_OFFICE_ID", OSDConstants.LOCAL_OFFICE);
            osdLogger.log(Level.INFO, "Driver request of client {0} for {1} devices (office {2})", new Object[]{clientID, driverList.length(), remoteOfficeID});
            // Only an office ID above LOCAL_OFFICE goes to replication, together with the agent's
            // MAC address ID and the request's TIMESTAMP; the local office is answered directly.
            if (remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
                Long macAddressID = OSDUtil.getInstance().getMACAddressID(driverRequest.optString("MAC_ADDRESS"));
                OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeDriverReplication(machineSettings, driverList, installedDriverList, remoteOfficeID, clientID, macAddressID, driverRequest.optLong("TIMESTAMP"));
            } else {
                frameAndSendDriversToAgent(machineSettings, driverList, installedDriverList, clientID, OSDConstants.LOCAL_OFFICE);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while processing driver request of client " + clientID, e);
        }
    }

    /**
     * The agent's list of the drivers installed on its computer (ServerDBResponse:
     * OperatingSystemDetails, INSTALLED_DRIVER_LIST). When automatic driver collection is on and a
     * library is in use, the agent is told which of them the library lacks and where to copy them:
     * {"MISSING_DRIVERS": {DRIVER_LIST, DESTINATION_PATH (OSDCommonDrivers\manufacturer\model), ShareRepository}};
     * otherwise the list is empty.
     */
    public void sendMissingDriversToAgent(JSONObject scanResponse, Long clientID) {
        try {
            JSONArray missingDrivers = new JSONArray();
            JSONArray repositories = new JSONArray();
            // Without a manufacturer and model the agent is told to copy into the bare
            // OSDCommonDrivers folder.
            String destinationPath = LIBRARY_DRIVERS_FOLDER;
            DataObject libraryDO = getCurrentShareDO();
            JSONArray installedDrivers = scanResponse.optJSONArray("INSTALLED_DRIVER_LIST");
            // All three must hold: a library in use, an installed list from the agent, and the
            // automatic collection setting reading "true"; otherwise the empty answer below is
            // still sent.
            if (libraryDO != null && installedDrivers != null && Boolean.parseBoolean(OSDUtil.getInstance().getAutomaticDriverCollection())) {
                Long libraryID = (Long) libraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID");
                // Only details rows mapped into this library are loaded, so a driver known from
                // another repository still counts as missing here.
                SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
                query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), libraryID, QueryConstants.EQUAL));
                Set<String> libraryDrivers = new HashSet<String>();
                Iterator<Row> detailsRows = OSDUtil.getInstance().getPersistence().get(query).getRows("DriverLibraryDetails");
                while (detailsRows.hasNext()) {
                    Row detailsRow = detailsRows.next();
                    // The library's key uses the stored DRIVER_DATE_TIMESTAMP, and the agent's key
                    // below converts its date to the same number, so "01/15/2023" and
                    // "20230115..." for the same driver give equal keys.
                    libraryDrivers.add(getDriverKey(detailsRow.get("DRIVER_INF_FILE_NAME"), detailsRow.get("DRIVER_VERSION"), detailsRow.get("DRIVER_PROVIDER"), detailsRow.get("DRIVER_DATE_TIMESTAMP")));
                }
                for (int index = 0; index < installedDrivers.length(); index++) {
                    JSONObject driver = installedDrivers.getJSONObject(index);
                    // Key parts are name, version, provider and date only; two installed drivers
                    // with the same four values are both sent if the library lacks them.
                    String driverKey = getDriverKey(driver.opt("DRIVER_INF_FILE_NAME"), driver.opt("DRIVER_VERSION"), driver.opt("DRIVER_PROVIDER"), convertDriverDateToTimestamp(driver.optString("DRIVER_DATE")));
                    if (!libraryDrivers.contains(driverKey)) {
                        missingDrivers.put(driver);
                    }
                }
                JSONObject machineSettings = scanResponse.optJSONObject("OperatingSystemDetails");
                // Both names must be non-blank, and each is made folder-safe, so "Model: X/1"
                // becomes the folder "Model_ X_1".
                if (machineSettings != null && !machineSettings.optString("MANUFACTURER_NAME").trim().isEmpty() && !machineSettings.optString("MODEL_NAME").trim().isEmpty()) {
                    destinationPath = destinationPath + "\\" + toFolderName(machineSettings.getString("MANUFACTURER_NAME")) + "\\" + toFolderName(machineSettings.getString("MODEL_NAME"));
                }
                // The library's access details let the agent reach the destination folder.
                OSDUtil.getInstance().getDriverRepositoryDetails(new String[]{libraryID.toString()}, repositories);
            }
            JSONObject missingDriversJSON = new JSONObject();
            missingDriversJSON.put("DRIVER_LIST", missingDrivers);
            missingDriversJSON.put("DESTINATION_PATH", destinationPath);
            missingDriversJSON.put("ShareRepository", repositories);
            // Always sent, even when empty, so the agent learns that there is nothing to copy.
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, new JSONObject().put("MISSING_DRIVERS", missingDriversJSON).toString());
            osdLogger.log(Level.INFO, "Client {0} told to copy {1} drivers to the driver library", new Object[]{clientID, missingDrivers.length()});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while sending missing drivers to client " + clientID, e);
        }
    }

    /**
     * Writes the scan entries of a repository (see the class comment) into the data base. Earlier
     * mappings of a rescanned INF file are replaced; with presentDriverFiles (the repository's INF
     * files, "folder\file.inf", any case) the mappings of files no longer present are removed.
     * lastUpdateTime and lastScannedTime, when not negative, are stored as the repository's
     * LAST_UPDATE_TIME (scans after it pick up changes made since) and LAST_SCANNED_TIME.
     */
    public void updateDriverScanDetailsInDB(JSONArray scanDetails, Long libraryID, Collection<String> presentDriverFiles, long lastUpdateTime, long lastScannedTime) {
        try {
            Persistence persistence = OSDUtil.getInstance().getPersistence();
            // A repository ID with no row ends the update before anything is deleted.
            DataObject repositoryDO = persistence.get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), libraryID, QueryConstants.EQUAL));
            if (repositoryDO.isEmpty()) {
                osdLogger.log(Level.WARNING, "No repository {0} for the driver scan", libraryID);
                return;
            }
            // Both values are compared as strings, so the type of STORAGE_TYPE in the row does not
            // matter; library drivers get repository type 0, other repositories 1.
            boolean isLibrary = String.valueOf(OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY).equals(String.valueOf(repositoryDO.getFirstValue("ShareRepository", "STORAGE_TYPE")));
            // Lower-cased "folder\file.inf" keys of every file in this scan; their old mappings
            // are deleted before the new ones are written.
            Set<String> rescannedFiles = new HashSet<String>();
            for (int index = 0; index < scanDetails.length(); index++) {
                JSONObject entry = scanDetails.getJSONObject(index);
                rescannedFiles.add(getDriverFileKey(entry.getString("DRIVER_LIBRARY_PATH"), entry.getString("DRIVER_INF_FILE_NAME")));
            }
            Set<String> presentFiles = null;
            // A null collection means the scan did not list every file, so no mapping is removed
            // for being absent.
            if (presentDriverFiles != null) {
                presentFiles = new HashSet<String>();
                for (String driverFile : presentDriverFiles) {
                    presentFiles.add(driverFile.toLowerCase());
                }
            }
            // Deleting first is what lets a rescanned file be written afresh without doubling its
            // mappings, and what drops hardware IDs a new INF version no longer lists.
            removeOldMappings(persistence, libraryID, rescannedFiles, presentFiles);

            // One created time for every mapping of this scan.
            long createdTime = System.currentTimeMillis();
            // Shared across all entries, so each folder, target and hardware ID is looked up or
            // added only once per scan.
            Map<String, Long> idCache = new HashMap<String, Long>();
            // New mappings are gathered here and written in one add at the end.
            DataObject mappingDO = persistence.constructDataObject();
            // Key "pathID:detailsID:targetID:hardwareID"; the same hardware ID listed twice for a
            // target, or the same INF listed twice, gives one mapping.
            Set<String> mappingKeys = new HashSet<String>();
            for (int index = 0; index < scanDetails.length(); index++) {
                JSONObject entry = scanDetails.getJSONObject(index);
                Long detailsID = getDriverDetailsID(persistence, entry, isLibrary ? 0 : 1);
                String driverPath = entry.getString("DRIVER_LIBRARY_PATH");
                Long pathID = getOrAddID(persistence, idCache, "DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID", new String[]{"DRIVER_LIBRARY_PATH"}, new Object[]{driverPath});
                JSONArray targets = entry.optJSONArray("TARGET_OS_LIST");
                for (int targetIndex = 0; targets != null && targetIndex < targets.length(); targetIndex++) {
                    JSONObject target = targets.getJSONObject(targetIndex);
                    Long targetID = getOrAddID(persistence, idCache, "TargetOSVersion", "TARGET_OS_VERSION_ID", new String[]{"OS_ARCHITECTURE", "OS_VERSION"},
                            new Object[]{target.optInt("OS_ARCHITECTURE", 0), target.optInt("OS_VERSION", 0)});
                    JSONArray hardwareIDs = target.optJSONArray("HARDWARE_ID_LIST");
                    // Hardware IDs are upper-cased before storing so they match the upper-cased
                    // IDs agents send.
                    for (String hardwareID : hardwareIDs == null ? new String[0] : jsonArrayToArray(hardwareIDs)) {
                        Long hardwareListID = getOrAddID(persistence, idCache, "HardwareIDList", "HARDWARE_ID_LIST_ID", new String[]{"HARDWARE_ID"}, new Object[]{hardwareID});
                        if (mappingKeys.add(pathID + ":" + detailsID + ":" + targetID + ":" + hardwareListID)) {
                            Row mappingRow = new Row("HardwareTargetOSMapping");
                            mappingRow.set("LIBRARY_ID", libraryID);
                            mappingRow.set("DRIVER_PATH", pathID);
                            mappingRow.set("DRIVER_DETAILS_ID", detailsID);
                            mappingRow.set("TARGET_OS_ID", targetID);
                            mappingRow.set("HARDWARE_ID", hardwareListID);
                            mappingRow.set("IS_DRIVER_AVAILABLE", true);
                            mappingRow.set("DRIVER_CREATED_TIME", createdTime);
                            mappingDO.addRow(mappingRow);
                        }
                    }
                }
                // Only library drivers are tied to the manufacturer and model named by their
                // folder.
                if (isLibrary) {
                    addModelMapping(persistence, detailsID, driverPath);
                }
            }
            // An add with no rows is skipped.
            if (!mappingKeys.isEmpty()) {
                persistence.add(mappingDO);
            }
            // A negative time leaves that column untouched; with both negative no update is made.
            if (lastUpdateTime >= 0 || lastScannedTime >= 0) {
                UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
                updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), libraryID, QueryConstants.EQUAL));
                if (lastUpdateTime >= 0) {
                    updateQuery.setUpdateColumn("LAST_UPDATE_TIME", lastUpdateTime);
                }
                if (lastScannedTime >= 0) {
                    updateQuery.setUpdateColumn("LAST_SCANNED_TIME", lastScannedTime);
                }
                persistence.update(updateQuery);
            }
            osdLogger.log(Level.INFO, "Driver scan of repository {0}: {1} INF files, {2} mappings added", new Object[]{libraryID, scanDetails.length(), mappingKeys.size()});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while updating driver scan details of repository " + libraryID, e);
        }
    }

    /**
     * The query of the driver mappings with their hardware ID, target, driver, folder and
     * repository (with its office when withOffice).
     */
    private SelectQuery getDriverMappingQuery(Criteria criteria, boolean withOffice) {
        // Every join is inner, so a mapping whose hardware ID, target, details, folder or
        // repository row is missing is left out of the result.
        SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
        query.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[]{"HARDWARE_ID"}, new String[]{"HARDWARE_ID_LIST_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[]{"TARGET_OS_ID"}, new String[]{"TARGET_OS_VERSION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[]{"DRIVER_PATH"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
        // The office join is only needed by queries that filter on BRANCH_OFFICE_ID; rows of
        // repositories linked to several offices would otherwise come back once per office.
        if (withOffice) {
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
        }
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return query;
    }

    /** Removes the repository's mappings of rescanned INF files and, given the present files, of vanished ones. */
    private void removeOldMappings(Persistence persistence, Long libraryID, Set<String> rescannedFiles, Set<String> presentFiles) throws DataAccessException {
        // All mappings of the repository, each with its folder and details row, so every one can
        // be turned into a file key.
        DataObject mappingDO = persistence.get(getDriverMappingQuery(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), libraryID, QueryConstants.EQUAL), false));
        // A repository with no mappings has nothing to remove.
        if (mappingDO.isEmpty()) {
            return;
        }
        Map<Object, Row> detailsRows = getRowsByID(mappingDO, "DriverLibraryDetails", "DRIVER_DETAILS_ID");
        Map<Object, Row> pathRows = getRowsByID(mappingDO, "DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID");
        List<Object> oldMappingIDs = new ArrayList<Object>();
        Iterator<Row> mappingRows = mappingDO.getRows("HardwareTargetOSMapping");
        while (mappingRows.hasNext()) {
            Row mappingRow = mappingRows.next();
            // The key is built as in the scan, for example "net\e1d.inf" lower case, so stored and
            // scanned files match regardless of case.
            String driverFile = getDriverFileKey(String.valueOf(pathRows.get(mappingRow.get("DRIVER_PATH")).get("DRIVER_LIBRARY_PATH")),
                    String.valueOf(detailsRows.get(mappingRow.get("DRIVER_DETAILS_ID")).get("DRIVER_INF_FILE_NAME")));
            // A mapping goes if its file was rescanned, or if a present-file list was given and
            // does not name its file.
            if (rescannedFiles.contains(driverFile) || (presentFiles != null && !presentFiles.contains(driverFile))) {
                oldMappingIDs.add(mappingRow.get("HW_TARGET_OS_MAPPING_ID"));
            }
        }
        if (!oldMappingIDs.isEmpty()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("HardwareTargetOSMapping");
            // All old mappings are removed in one delete by their IDs.
            deleteQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"), oldMappingIDs.toArray(), QueryConstants.IN));
            persistence.delete(deleteQuery);
            osdLogger.log(Level.INFO, "Removed {0} old driver mappings of repository {1}", new Object[]{oldMappingIDs.size(), libraryID});
        }
    }

    /** The DriverLibraryDetails row of the INF (same name, version, provider, class, date and repository type), added when new. */
    private Long getDriverDetailsID(Persistence persistence, JSONObject entry, int repositoryType) throws DataAccessException {
        // A missing date is stored and matched as the empty string, and its timestamp becomes 0.
        String driverDate = entry.optString("DRIVER_DATE", "");
        // A row matches only when all six values agree; the same INF seen in a library and in a
        // plain repository gets two rows, one per repository type.
        Criteria criteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), entry.getString("DRIVER_INF_FILE_NAME"), QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"), entry.optString("DRIVER_VERSION", ""), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_PROVIDER"), entry.optString("DRIVER_PROVIDER", ""), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), entry.optString("DRIVER_CLASS", ""), QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE"), driverDate, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_REPOSITORY_TYPE"), repositoryType, QueryConstants.EQUAL));
        DataObject detailsDO = persistence.get("DriverLibraryDetails", criteria);
        // When several rows match, the first is used.
        if (!detailsDO.isEmpty()) {
            return (Long) detailsDO.getFirstValue("DriverLibraryDetails", "DRIVER_DETAILS_ID");
        }
        Row detailsRow = new Row("DriverLibraryDetails");
        detailsRow.set("DRIVER_INF_FILE_NAME", entry.getString("DRIVER_INF_FILE_NAME"));
        detailsRow.set("DRIVER_VERSION", entry.optString("DRIVER_VERSION", ""));
        detailsRow.set("DRIVER_PROVIDER", entry.optString("DRIVER_PROVIDER", ""));
        detailsRow.set("DRIVER_CLASS", entry.optString("DRIVER_CLASS", ""));
        detailsRow.set("DRIVER_DATE", driverDate);
        // The numeric date is stored alongside the text so driver dates can be compared and keyed
        // without parsing again.
        detailsRow.set("DRIVER_DATE_TIMESTAMP", convertDriverDateToTimestamp(driverDate));
        detailsRow.set("DRIVER_REPOSITORY_TYPE", repositoryType);
        detailsDO.addRow(detailsRow);
        persistence.add(detailsDO);
        // The generated ID is read back from the row once it has been added.
        return (Long) detailsRow.get("DRIVER_DETAILS_ID");
    }

    /** The ID of the row with these column values, added when there is none. */
    private Long getOrAddID(Persistence persistence, Map<String, Long> idCache, String tableName, String idColumn, String[] columns, Object[] values) throws DataAccessException {
        // The key joins the table name and values, for example "TargetOSVersion|64|1000", so equal
        // values in one table hit the cache.
        StringBuilder cacheKey = new StringBuilder(tableName);
        Criteria criteria = null;
        for (int index = 0; index < columns.length; index++) {
            cacheKey.append('|').append(values[index]);
            Criteria part = new Criteria(Column.getColumn(tableName, columns[index]), values[index], QueryConstants.EQUAL);
            // All column tests are joined with and, so only a row matching every value is reused.
            criteria = criteria == null ? part : criteria.and(part);
        }
        Long id = idCache.get(cacheKey.toString());
        if (id == null) {
            // On a cache miss the table is queried first, so rows from earlier scans are reused
            // rather than added again.
            DataObject rowDO = persistence.get(tableName, criteria);
            if (rowDO.isEmpty()) {
                Row row = new Row(tableName);
                for (int index = 0; index < columns.length; index++) {
                    row.set(columns[index], values[index]);
                }
                rowDO.addRow(row);
                persistence.add(rowDO);
                // The generated ID is read from the row once it has been added.
                id = (Long) row.get(idColumn);
            } else {
                id = (Long) rowDO.getFirstValue(tableName, idColumn);
            }
            // Both found and added IDs are cached for the rest of the scan.
            idCache.put(cacheKey.toString(), id);
        }
        return id;
    }

    /**
     * A library keeps the drivers collected from a computer in OSDCommonDrivers\manufacturer\model:
     * such a driver is mapped to that manufacturer and model (DriverModelMapping).
     */
    private void addModelMapping(Persistence persistence, Long detailsID, String driverPath) throws DataAccessException {
        // "OSDCommonDrivers\Maker\Model1\net" splits into four folders, giving manufacturer
        // "Maker" and model "Model1"; deeper folders are ignored.
        String[] folders = driverPath.split("\\\\");
        // Paths with fewer than three folders, or not under the collected-drivers folder (any
        // case), are not linked to a model.
        if (folders.length < 3 || !folders[0].equalsIgnoreCase(LIBRARY_DRIVERS_FOLDER)) {
            return;
        }
        Long manufacturerID = OSDUtil.getInstance().getManufacturerID(folders[1]);
        Long modelID = OSDUtil.getInstance().getModelID(folders[2]);
        // A manufacturer or model unknown to OSDUtil leaves the driver without a model link.
        if (manufacturerID == null || modelID == null) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("DriverModelMapping", "DRIVER_DETAILS_ID"), detailsID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("DriverModelMapping", "MANUFACTURER_ID"), manufacturerID, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("DriverModelMapping", "MODEL_ID"), modelID, QueryConstants.EQUAL));
        DataObject modelDO = persistence.get("DriverModelMapping", criteria);
        // The link is added only when missing, so rescanning the library creates no duplicates.
        if (modelDO.isEmpty()) {
            Row modelRow = new Row("DriverModelMapping");
            modelRow.set("DRIVER_DETAILS_ID", detailsID);
            modelRow.set("MANUFACTURER_ID", manufacturerID);
            modelRow.set("MODEL_ID", modelID);
            modelDO.addRow(modelRow);
            persistence.add(modelDO);
        }
    }

    /**
     * Hardware IDs first, then compatible IDs, each upper case and in the agent's order; this
     * order is what makes the first match the most specific one.
     */
    private List<String> getDeviceHardwareIDs(JSONObject device) {
        List<String> deviceIDs = new ArrayList<String>();
        for (String listName : new String[]{"HARDWARE_ID_LIST", "COMPATIBLE_ID_LIST"}) {
            JSONArray ids = device.optJSONArray(listName);
            if (ids != null) {
                for (String id : jsonArrayToArray(ids)) {
                    deviceIDs.add(id);
                }
            }
        }
        return deviceIDs;
    }

    // Date of the newest installed driver per hardware ID.
    private Map<String, Long> getInstalledDriverTimes(JSONArray installedDriverList) {
        Map<String, Long> installedTimes = new HashMap<String, Long>();
        // Installed drivers carry the same ID lists as devices; an unreadable date counts as 0.
        for (int index = 0; installedDriverList != null && index < installedDriverList.length(); index++) {
            JSONObject driver = installedDriverList.getJSONObject(index);
            long driverTime = convertDriverDateToTimestamp(driver.optString("DRIVER_DATE"));
            for (String hardwareID : getDeviceHardwareIDs(driver)) {
                // When several installed drivers serve one ID, the latest date is kept.
                installedTimes.merge(hardwareID, driverTime, Math::max);
            }
        }
        return installedTimes;
    }

    /**
     * The latest installed date over all the device's IDs, or -1 when none of them has an
     * installed driver, so any available driver counts as newer.
     */
    private long getInstalledTime(Map<String, Long> installedTimes, List<String> deviceIDs) {
        long installedTime = -1L;
        for (String hardwareID : deviceIDs) {
            installedTime = Math.max(installedTime, installedTimes.getOrDefault(hardwareID, -1L));
        }
        return installedTime;
    }

    /**
     * A driver with no stored timestamp counts as 0, the oldest possible.
     */
    private long getDriverTime(Map<Object, Row> detailsRows, Row mappingRow) {
        Object driverTime = detailsRows.get(mappingRow.get("DRIVER_DETAILS_ID")).get("DRIVER_DATE_TIMESTAMP");
        return driverTime == null ? 0L : Long.parseLong(driverTime.toString());
    }

    /**
     * Rows keyed by their ID column; a table absent from the result gives an empty map rather than
     * an error.
     */
    private Map<Object, Row> getRowsByID(DataObject dataObject, String tableName, String idColumn) throws DataAccessException {
        Map<Object, Row> rows = new HashMap<Object, Row>();
        if (dataObject.containsTable(tableName)) {
            Iterator<Row> rowIterator = dataObject.getRows(tableName);
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                rows.put(row.get(idColumn), row);
            }
        }
        return rows;
    }

    /**
     * Lower-cased so case differences between the agent and the data base do not hide a match; a
     * missing part becomes "null" on both sides.
     */
    private String getDriverKey(Object infFileName, Object version, Object provider, Object dateTimestamp) {
        return (String.valueOf(infFileName) + "|" + version + "|" + provider + "|" + dateTimestamp).toLowerCase();
    }

    /**
     * A driver at the repository root has an empty path and is keyed by its file name alone.
     */
    private String getDriverFileKey(String driverPath, String infFileName) {
        return (driverPath.isEmpty() ? infFileName : driverPath + "\\" + infFileName).toLowerCase();
    }

    // A manufacturer or model name as a folder name: characters Windows refuses become "_".
    private String toFolderName(String name) {
        // Backslash, slash, colon, star, question mark, quote, angle brackets and bar are
        // replaced, since Windows forbids them in folder names; surrounding spaces are trimmed.
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
