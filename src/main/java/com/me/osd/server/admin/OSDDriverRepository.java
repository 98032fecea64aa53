/*
 * Reads Windows driver INF files from driver repositories and libraries, hands what it finds to
 * OSDDriverLibraryUtil for storing, and keeps the DriverRepository rows of manual repositories. A
 * scan looks up the repository row, opens a network connection with its credential and walks the
 * matching local folder for .inf files. It reparses the files newer than the since-time or not yet
 * recorded, then passes the parsed entries with the list of files still present; the connection is
 * closed afterwards in every case. Parsing detects the text encoding from byte order marks, splits
 * the file into sections, resolves %token% names from the Strings sections, and collects hardware
 * IDs per OS architecture and version. A whole-office scan sets the DRIVER_SCAN_DETAILS parameter
 * for its duration, and getScanInProgress reports it.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The manual driver repositories (ShareRepository rows of STORAGE_TYPE 1 with a DriverRepository
 * row) and the scans of the driver repositories and libraries: every INF file of the repository's
 * folder is read and written to the data base through OSDDriverLibraryUtil. The share is read
 * through the folder it stands for on this machine (\\host\share\dir is
 * <osd.shares.root>/host/share/dir) while a network connection to it is open.
 */
public class OSDDriverRepository {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * A lazily created singleton; the class keeps no other instance state.
     */
    private static OSDDriverRepository osdDriverRepository = null;

    // Folder of a driver library that holds the collected drivers.
    private static final String LIBRARY_DRIVERS_FOLDER = "OSDCommonDrivers";

    // OSDParams entry that is "true" while driver repositories are scanned.
    private static final String DRIVER_SCAN_PARAM = "DRIVER_SCAN_DETAILS";

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized OSDDriverRepository getInstance() {
        if (osdDriverRepository == null) {
            osdDriverRepository = new OSDDriverRepository();
        }
        return osdDriverRepository;
    }

    /**
     * Scans the local office's driver repositories and libraries, or those of the given IDs: all
     * of their drivers when isRescan, else those changed since each one's last scan. "true" when
     * the scans ran.
     */
    public String updateAllDriversInDB(boolean isRescan, String[] repositoryIDs) {
        try {
            // Set before the query and cleared in finally, so the flag reads false again even when
            // the scan fails.
            OSDUtil.getInstance().updateOSDParameter(DRIVER_SCAN_PARAM, Boolean.TRUE.toString());
            // Both manual repositories and libraries of the local office qualify.
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new Integer[]{OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY}, QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            if (repositoryIDs != null) {
                List<Long> ids = new ArrayList<Long>();
                // Blank IDs are skipped. An ID that is not a number throws, which ends the call
                // with false before any scan runs.
                for (String repositoryID : repositoryIDs) {
                    if (!repositoryID.trim().isEmpty()) {
                        ids.add(Long.valueOf(repositoryID.trim()));
                    }
                }
                criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), ids.toArray(), QueryConstants.IN));
            }
            Iterator<Row> repositoryRows = OSDShareRepository.getInstance().getShareRepositoryDO(criteria).getRows("ShareRepository");
            while (repositoryRows.hasNext()) {
                Row repositoryRow = repositoryRows.next();
                Object lastUpdateTime = repositoryRow.get("LAST_UPDATE_TIME");
                // A rescan, or a missing or negative LAST_UPDATE_TIME, gives 1, so every file
                // counts as changed. Otherwise only files modified after the stored time are
                // reread: a stored 5000 rereads a file modified at 5001 but not one modified at
                // 5000.
                long since = (isRescan || lastUpdateTime == null || Long.parseLong(lastUpdateTime.toString()) < 0) ? 1L : Long.parseLong(lastUpdateTime.toString());
                // Each scan catches its own errors, so one unreachable repository does not stop
                // the others, and the call still answers true.
                updateDriversInDB((Long) repositoryRow.get("SHARE_REPOSITORY_ID"), since);
            }
            return Boolean.TRUE.toString();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while scanning driver repositories", e);
            return Boolean.FALSE.toString();
        } finally {
            OSDUtil.getInstance().updateOSDParameter(DRIVER_SCAN_PARAM, Boolean.FALSE.toString());
        }
    }

    /**
     * Scans the repository's INF files (a library's in its OSDCommonDrivers folder): files changed
     * after lastUpdateTime or not scanned before are read again, and the drivers of files that are
     * gone are removed. Nothing changes when the share cannot be reached.
     */
    public void updateDriversInDB(Long repositoryID, Long lastUpdateTime) {
        try {
            DataObject repositoryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
            if (repositoryDO.isEmpty()) {
                osdLogger.log(Level.WARNING, "No repository {0} to scan for drivers", repositoryID);
                return;
            }
            Row repositoryRow = repositoryDO.getFirstRow("ShareRepository");
            String storageLocation = repositoryRow.get("STORAGE_LOCATION").toString();
            // Only a library keeps its drivers under OSDCommonDrivers; a manual repository is
            // scanned from its share root.
            boolean isLibrary = String.valueOf(OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY).equals(String.valueOf(repositoryRow.get("STORAGE_TYPE")));
            // A null since-time means scan everything, the same as 1.
            long since = lastUpdateTime == null ? 1L : lastUpdateTime;
            // Taken before the connection is opened and the folder walked, and passed with the end
            // time to the store.
            long scanStartTime = System.currentTimeMillis();
            // A non-zero result from opening the connection means the share cannot be reached.
            // Returning here leaves the stored drivers untouched.
            if (OSDShareRepository.getInstance().openNetworkConnectionForShareRepository(storageLocation, (Long) repositoryRow.get("SHARE_CREDENTIAL_ID")) != 0) {
                osdLogger.log(Level.WARNING, "Driver repository {0} cannot be reached; not scanned", storageLocation);
                return;
            }
            try {
                // The share maps to a local folder through toLocalFile and is read there while the
                // connection is open.
                Path shareFolder = toLocalFile(storageLocation).toPath();
                File driversFolder = isLibrary ? new File(shareFolder.toFile(), LIBRARY_DRIVERS_FOLDER) : shareFolder.toFile();
                // Lower-case relative paths of files already recorded, so a file never scanned
                // before is read even if it is older than since.
                Set<String> scannedFiles = getScannedDriverFiles(repositoryID);
                List<String> presentFiles = new ArrayList<String>();
                JSONArray scanDetails = new JSONArray();
                if (driversFolder.isDirectory()) {
                    List<Path> infFiles;
                    // The try closes Files.walk so its directory handles are released. The .inf
                    // extension is matched in any case, and the list is sorted for a stable order.
                    try (Stream<Path> paths = Files.walk(driversFolder.toPath())) {
                        infFiles = paths.filter(path -> Files.isRegularFile(path) && path.getFileName().toString().toLowerCase().endsWith(".inf")).sorted().collect(Collectors.toList());
                    }
                    for (Path infFile : infFiles) {
                        // The path is relative to the share root, not the drivers folder, and in
                        // Windows form. For <root>/srv/lib/OSDCommonDrivers/Net/e1.inf with share
                        // folder <root>/srv/lib, the path is OSDCommonDrivers\Net and the file is
                        // OSDCommonDrivers\Net\e1.inf. A file at the share root has an empty path.
                        String driverPath = shareFolder.relativize(infFile.getParent()).toString().replace(File.separatorChar, '\\');
                        String driverFile = driverPath.isEmpty() ? infFile.getFileName().toString() : driverPath + "\\" + infFile.getFileName();
                        // Every present file is listed, reread or not, so the store can tell which
                        // recorded files are gone.
                        presentFiles.add(driverFile);
                        // A file is reread when modified strictly after since or when not yet
                        // recorded. The recorded set is lower case, so a difference in letter case
                        // alone does not force a reread.
                        if (infFile.toFile().lastModified() > since || !scannedFiles.contains(driverFile.toLowerCase())) {
                            JSONObject scanEntry = readInfFile(infFile.toFile(), driverPath, repositoryID);
                            // Files without x86 or x64 hardware IDs give null and are left out of
                            // the entries, though they are still listed as present.
                            if (scanEntry != null) {
                                scanDetails.put(scanEntry);
                            }
                        }
                    }
                }
                // Called even when the drivers folder is missing, in which case the file list is
                // empty.
                OSDDriverLibraryUtil.getInstance().updateDriverScanDetailsInDB(scanDetails, repositoryID, presentFiles, scanStartTime, System.currentTimeMillis());
            } finally {
                // Closed in finally so that a parse or store failure does not leave the connection
                // open.
                OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(storageLocation);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while scanning driver repository " + repositoryID, e);
        }
    }

    /** The local office's manual driver repositories by SHARE_REPOSITORY_ID: DRIVER_REPOSITORY_NAME, STORAGE_LOCATION, REPOSITORY_FREE_SIZE (as text). */
    public Hashtable<Long, Hashtable> getDriverRepositosyUI() {
        Hashtable<Long, Hashtable> driverRepositories = new Hashtable<Long, Hashtable>();
        try {
            // Only manual repositories of the local office are included.
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            DataObject repositoryDO = getDriverRepositoryDO(criteria);
            Iterator<Row> repositoryRows = repositoryDO.getRows("DriverRepository");
            while (repositoryRows.hasNext()) {
                Row driverRepositoryRow = repositoryRows.next();
                // The joined DataObject keeps ShareRepository rows apart from DriverRepository
                // rows, so each repository's share row is matched by SHARE_REPOSITORY_ID.
                Row shareRow = repositoryDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepositoryRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                Hashtable<String, Object> details = new Hashtable<String, Object>();
                details.put("DRIVER_REPOSITORY_NAME", driverRepositoryRow.get("DRIVER_REPOSITORY_NAME"));
                details.put("STORAGE_LOCATION", shareRow.get("STORAGE_LOCATION"));
                Object freeSize = shareRow.get("REPOSITORY_FREE_SIZE");
                // A missing free size is formatted from -1.
                details.put("REPOSITORY_FREE_SIZE", OSDUtil.getInstance().getSizeString(freeSize == null ? -1L : Long.parseLong(freeSize.toString()), false));
                driverRepositories.put((Long) driverRepositoryRow.get("SHARE_REPOSITORY_ID"), details);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting driver repositories", e);
        }
        return driverRepositories;
    }

    /**
     * Adds the DriverRepository row of the share repository just added and, for the local office,
     * scans it (drivers changed after lastUpdateTime; all when null). Returns its ID (the share
     * repository's), null when there is no share repository.
     */
    public Long addDriverRepository(String driverRepositoryName, int storageType, Long lastUpdateTime, Long shareRepositoryID, Long remoteOfficeID) {
        // With no share repository there is no row to add and no scan.
        if (shareRepositoryID == null) {
            return null;
        }
        try {
            DataObject driverRepositoryDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            Row driverRepositoryRow = new Row("DriverRepository");
            driverRepositoryRow.set("DRIVER_REPOSITORY_NAME", driverRepositoryName);
            driverRepositoryRow.set("STORAGE_TYPE", storageType);
            driverRepositoryRow.set("SHARE_REPOSITORY_ID", shareRepositoryID);
            driverRepositoryDO.addRow(driverRepositoryRow);
            OSDUtil.getInstance().getPersistence().add(driverRepositoryDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding driver repository " + driverRepositoryName, e);
            // A failed insert returns null and skips the scan.
            return null;
        }
        // A remote office scans its own repositories and reports them.
        if (remoteOfficeID == null || OSDConstants.LOCAL_OFFICE.equals(remoteOfficeID)) {
            // A null since-time becomes 1, so a new repository is scanned in full.
            updateDriversInDB(shareRepositoryID, lastUpdateTime == null ? 1L : lastUpdateTime);
        }
        return shareRepositoryID;
    }

    /** DriverRepository rows with their ShareRepository and office rows, matching the criteria. */
    public DataObject getDriverRepositoryDO(Criteria criteria) throws Exception {
        // Both joins are inner, so a DriverRepository row without its ShareRepository row or
        // office relation is not returned.
        SelectQuery query = new SelectQueryImpl(Table.getTable("DriverRepository"));
        query.addJoin(new Join("DriverRepository", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return OSDUtil.getInstance().getPersistence().get(query);
    }

    /** {"isDriverRepoScanInProgress": true|false} */
    public String getScanInProgress() {
        // A missing parameter parses as false.
        return new JSONObject().put("isDriverRepoScanInProgress", Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter(DRIVER_SCAN_PARAM))).toString();
    }

    /** Whether any manual driver repository holds a driver (to put on boot media). */
    public boolean isDriverAvailableForMedia() {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
            // Mappings are tied to repositories through LIBRARY_ID, and only those of manual
            // repositories count, so drivers found only in libraries answer false.
            query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
            Criteria criteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "IS_DRIVER_AVAILABLE"), true, QueryConstants.EQUAL);
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, QueryConstants.EQUAL)));
            return !OSDUtil.getInstance().getPersistence().get(query).isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while checking drivers for media", e);
            // Errors answer false.
            return false;
        }
    }

    /** The INF files ("folder\file.inf", lower case) the repository's drivers were scanned from. */
    private Set<String> getScannedDriverFiles(Long repositoryID) throws Exception {
        // The two joins bring the path and INF name of each mapping into one DataObject for the
        // lookups below.
        SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
        query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[]{"DRIVER_PATH"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), repositoryID, QueryConstants.EQUAL));
        DataObject mappingDO = OSDUtil.getInstance().getPersistence().get(query);
        Set<String> scannedFiles = new HashSet<String>();
        Iterator<Row> mappingRows = mappingDO.getRows("HardwareTargetOSMapping");
        while (mappingRows.hasNext()) {
            Row mappingRow = mappingRows.next();
            String driverPath = String.valueOf(mappingDO.getValue("DriverLibraryPath", "DRIVER_LIBRARY_PATH", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), mappingRow.get("DRIVER_PATH"), QueryConstants.EQUAL)));
            String infFileName = String.valueOf(mappingDO.getValue("DriverLibraryDetails", "DRIVER_INF_FILE_NAME", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), mappingRow.get("DRIVER_DETAILS_ID"), QueryConstants.EQUAL)));
            // Built the same way as the scan's driver file, with path and name joined by a
            // backslash, and lower-cased for comparison.
            scannedFiles.add((driverPath.isEmpty() ? infFileName : driverPath + "\\" + infFileName).toLowerCase());
        }
        return scannedFiles;
    }

    /**
     * The scan entry of an INF file (see OSDDriverLibraryUtil): [Version] gives the class, the
     * provider and DriverVer (date, version); each [Manufacturer] entry names a models section per
     * target decoration (NTx86, NTamd64.10.0, ...), whose lines list the install section and then
     * the hardware and compatible IDs. Null for a file without hardware IDs of x86 or x64 targets.
     */
    private JSONObject readInfFile(File infFile, String driverPath, Long repositoryID) throws IOException {
        Map<String, List<String>> sections = readInfSections(infFile);
        Map<String, String> strings = new HashMap<String, String>();
        // Every Strings section, including localized ones named Strings.something, feeds one map,
        // and putIfAbsent keeps the first value met for a token.
        for (Map.Entry<String, List<String>> section : sections.entrySet()) {
            if (section.getKey().equals("strings") || section.getKey().startsWith("strings.")) {
                for (String line : section.getValue()) {
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        // Keys are lower-cased so that %Mfg% and %MFG% resolve alike; values lose
                        // their quotes.
                        strings.putIfAbsent(line.substring(0, equals).trim().toLowerCase(), unquote(line.substring(equals + 1)));
                    }
                }
            }
        }
        Map<String, String> version = new HashMap<String, String>();
        for (String line : sections.getOrDefault("version", new ArrayList<String>())) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                // Version values are resolved through the strings, so Provider = %Mfg% stores the
                // provider name.
                version.put(line.substring(0, equals).trim().toLowerCase(), resolve(line.substring(equals + 1), strings));
            }
        }
        Map<String, Set<String>> targets = new LinkedHashMap<String, Set<String>>();
        for (String line : sections.getOrDefault("manufacturer", new ArrayList<String>())) {
            // A line such as %Mfg% = Models, NTamd64, NTx86 resolves to the models section name
            // followed by its decorations. A line without = is taken whole, because indexOf gives
            // -1 and the substring starts at 0.
            String[] parts = resolve(line.substring(line.indexOf('=') + 1), strings).split(",");
            List<String> decorations = new ArrayList<String>();
            for (int index = 1; index < parts.length; index++) {
                decorations.add(parts[index].trim());
            }
            // An entry without decorations names an undecorated models section, which getTarget
            // maps to any architecture.
            if (decorations.isEmpty()) {
                decorations.add("");
            }
            for (String decoration : decorations) {
                String target = getTarget(decoration);
                // Section names are lower case in the map, so Models with NTamd64 gives
                // models.ntamd64. Decorations for other platforms, and sections absent from the
                // file, are skipped.
                String modelsSection = (decoration.isEmpty() ? parts[0].trim() : parts[0].trim() + "." + decoration).toLowerCase();
                if (target == null || !sections.containsKey(modelsSection)) {
                    continue;
                }
                for (String modelLine : sections.get(modelsSection)) {
                    // In a model line, the first value after = is the install section, skipped by
                    // starting at 1. The rest are hardware and compatible IDs, stored upper case,
                    // such as PCI\VEN_ABCD&DEV_1234.
                    String[] ids = modelLine.substring(modelLine.indexOf('=') + 1).split(",");
                    for (int index = 1; index < ids.length; index++) {
                        String hardwareID = unquote(ids[index]).toUpperCase();
                        if (!hardwareID.isEmpty()) {
                            // IDs are grouped per target in insertion order. The LinkedHashSet
                            // drops an ID listed twice for the same target, including across
                            // decorations that map to the same target.
                            targets.computeIfAbsent(target, key -> new LinkedHashSet<String>()).add(hardwareID);
                        }
                    }
                }
            }
        }
        if (targets.isEmpty()) {
            osdLogger.log(Level.FINE, "No hardware IDs in {0}", infFile);
            return null;
        }
        String[] driverVer = version.getOrDefault("driverver", "").split(",");
        JSONObject scanEntry = new JSONObject();
        scanEntry.put("SHARE_REPOSITORY_ID", repositoryID);
        scanEntry.put("DRIVER_INF_FILE_NAME", infFile.getName());
        scanEntry.put("DRIVER_LIBRARY_PATH", driverPath);
        scanEntry.put("DRIVER_DATE", driverVer[0].trim());
        scanEntry.put("DRIVER_VERSION", driverVer.length > 1 ? driverVer[1].trim() : "");
        scanEntry.put("DRIVER_PROVIDER", version.getOrDefault("provider", ""));
        scanEntry.put("DRIVER_CLASS", version.getOrDefault("class", ""));
        JSONArray targetList = new JSONArray();
        for (Map.Entry<String, Set<String>> target : targets.entrySet()) {
            // The target key 64:1000 becomes OS_ARCHITECTURE 64 and OS_VERSION 1000.
            String[] architectureAndVersion = target.getKey().split(":");
            targetList.put(new JSONObject().put("OS_ARCHITECTURE", Integer.parseInt(architectureAndVersion[0]))
                    .put("OS_VERSION", Integer.parseInt(architectureAndVersion[1])).put("HARDWARE_ID_LIST", new JSONArray(target.getValue())));
        }
        scanEntry.put("TARGET_OS_LIST", targetList);
        return scanEntry;
    }

    /**
     * "architecture:version" of a target decoration: "NTamd64.10.0" gives "64:1000", "NTx86" gives
     * "32:0", none or "NT" gives "0:0" (any); null for other platforms.
     */
    private String getTarget(String decoration) {
        // NTx86.6.3 splits into ntx86, 6 and 3, giving the x86 architecture and version 6*100+3 =
        // 603. Version parts that are not numbers count as 0.
        String[] parts = decoration.toLowerCase().split("\\.", -1);
        if (decoration.isEmpty()) {
            return "0:0";
        }
        // A decoration not starting with NT gives null, and so does NT with a platform other than
        // x86 or amd64, such as NTarm64.
        if (!parts[0].startsWith("nt")) {
            return null;
        }
        String platform = parts[0].substring(2);
        int architecture = platform.isEmpty() ? 0 : platform.equals("x86") ? OSDConstants.OS_ARCHITECTURE_32 : platform.equals("amd64") ? OSDConstants.OS_ARCHITECTURE_64 : -1;
        if (architecture < 0) {
            return null;
        }
        int major = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : 0;
        int minor = parts.length > 2 && parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) : 0;
        return architecture + ":" + (major * 100 + minor);
    }

    /** The lines of each section (name in lower case), comments and blank lines left out, continued lines joined. */
    private Map<String, List<String>> readInfSections(File infFile) throws IOException {
        byte[] bytes = Files.readAllBytes(infFile.toPath());
        Charset charset = StandardCharsets.ISO_8859_1;
        int offset = 0;
        // A byte order mark picks the charset, and offset skips the mark.
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            offset = 2;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            offset = 2;
        } else if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            charset = StandardCharsets.UTF_8;
            offset = 3;
        } else if (bytes.length >= 2 && bytes[1] == 0) {
            charset = StandardCharsets.UTF_16LE;
        }
        // Lines are split on CRLF, LF or CR alike.
        String[] lines = new String(bytes, offset, bytes.length - offset, charset).split("\r?\n|\r");
        Map<String, List<String>> sections = new HashMap<String, List<String>>();
        List<String> currentSection = null;
        StringBuilder continued = new StringBuilder();
        for (String rawLine : lines) {
            // Comments are stripped before the continuation test, so a backslash placed before a ;
            // comment still continues the line.
            String line = continued.append(stripComment(rawLine).trim()).toString();
            if (line.endsWith("\\")) {
                continued.setLength(0);
                // The trailing backslash is dropped and the text is carried into the next line.
                // Continued text still pending at the end of the file is discarded.
                continued.append(line, 0, line.length() - 1);
                continue;
            }
            continued.setLength(0);
            if (line.isEmpty()) {
                continue;
            }
            // A header needs a ] after the [; its name is trimmed and lower-cased, and a repeated
            // header appends to the same list. Lines before the first header are ignored.
            if (line.startsWith("[") && line.indexOf(']') > 0) {
                currentSection = sections.computeIfAbsent(line.substring(1, line.indexOf(']')).trim().toLowerCase(), key -> new ArrayList<String>());
            } else if (currentSection != null) {
                currentSection.add(line);
            }
        }
        return sections;
    }

    // The line without its comment (from a ';' outside quotes).
    private String stripComment(String line) {
        // Quotes toggle a flag so that a ; inside quotes is kept: Desc = "A;B" ; note becomes Desc
        // = "A;B".
        boolean quoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '"') {
                quoted = !quoted;
            } else if (character == ';' && !quoted) {
                return line.substring(0, index);
            }
        }
        return line;
    }

    // The value with each %token% replaced from [Strings], unquoted.
    private String resolve(String value, Map<String, String> strings) {
        StringBuilder resolved = new StringBuilder();
        // Splitting on % with -1 keeps empty parts, so %Mfg%,NTx86 gives an empty part, Mfg and
        // ,NTx86. Odd positions between two % signs are tokens, replaced case-insensitively from
        // strings. %% becomes a literal %, and an unknown token keeps its % signs.
        String[] parts = value.split("%", -1);
        for (int index = 0; index < parts.length; index++) {
            if (index % 2 == 1 && index < parts.length - 1) {
                resolved.append(parts[index].isEmpty() ? "%" : strings.getOrDefault(parts[index].toLowerCase(), "%" + parts[index] + "%"));
            } else {
                resolved.append(parts[index]);
            }
        }
        return unquote(resolved.toString());
    }

    private String unquote(String value) {
        // Removes every double quote, not only the surrounding ones, trimming before and after.
        return value.trim().replace("\"", "").trim();
    }

    // A UNC path \\host\share\dir is the folder <osd.shares.root>/host/share/dir on this machine.
    private File toLocalFile(String path) {
        if (path.startsWith("\\\\")) {
            // The root defaults to the shares folder under server.home when osd.shares.root is not
            // set.
            String sharesRoot = System.getProperty("osd.shares.root", System.getProperty("server.home") + File.separator + "shares");
            // \\srv\share\dir loses its two leading backslashes and maps to <root>/srv/share/dir.
            // A path not in UNC form is used as a local path.
            return new File(sharesRoot, path.substring(2).replace('\\', File.separatorChar));
        }
        return new File(path);
    }
}
