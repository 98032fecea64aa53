/*
 * Configures, switches, migrates and deletes automatic driver libraries. It works through
 * OSDShareRepository for share rows and checks, DriverRepositoryHandler for free space, folder
 * creation and moves on the share, and OSDDriverRepository for rescanning a library after its
 * drivers change. Configuring a share validates it over each host form in turn, checks space,
 * creates the drivers folder and optionally moves the old library's drivers in. It then adds the
 * share row, clears LIBRARY_USE on every library before inserting the new one as in use, and scans
 * it. Moves go through moveLibraryDrivers, which builds the access values of both shares from
 * their credentials and rescans the emptied source.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The automatic driver libraries: share repositories of STORAGE_TYPE 2 with a DriverLibrary row,
 * of which the one with LIBRARY_USE 1 is in use. A library keeps its drivers in the folder
 * OSDCommonDrivers of its share; migrating a library moves that folder's contents to another
 * library. Answers carry STATUS and, on failure, Message.
 */
public class OSDDriverLibrary {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Created lazily by getInstance. The class holds no other instance state, so one object serves
     * every caller.
     */
    private static OSDDriverLibrary osdDriverLibrary = null;

    /**
     * Relative to a library share's root. The move paths and the folder created on a new library
     * both use this name, and it matches the folder OSDDriverRepository scans.
     */
    private static final String LIBRARY_DRIVERS_FOLDER = "OSDCommonDrivers";

    // Windows error codes.
    private static final int ERROR_PATH_NOT_FOUND = 3;
    private static final int ERROR_DISK_FULL = 112;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized OSDDriverLibrary getInstance() {
        if (osdDriverLibrary == null) {
            osdDriverLibrary = new OSDDriverLibrary();
        }
        return osdDriverLibrary;
    }

    /**
     * True when OSDDriverLibraryUtil finds a library in use, whatever the state of its share.
     */
    public boolean isShareConfigured() {
        return OSDDriverLibraryUtil.getInstance().getCurrentShareDO() != null;
    }

    /** The ID of the library in use; -1 when none is configured. */
    public Long getCurrentDriverLibraryID() {
        // Errors are logged and answered the same way as no library, with -1.
        try {
            DataObject libraryDO = OSDDriverLibraryUtil.getInstance().getCurrentShareDO();
            if (libraryDO != null) {
                return (Long) libraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting the current driver library", e);
        }
        return -1L;
    }

    /**
     * Makes the share the library in use. The share is tried through the computer name (the host
     * of sharePath when none is given), the IP address and the FQDN in turn (LAST_ACCESS 1, 2, 3),
     * with a write test when checkWriteAccess; it needs the free space an automatic driver
     * repository requires. With migrate, the drivers of the library oldLibraryID (-1: none) move
     * to it first. The new library is scanned. Returns STATUS, SHARE_REPOSITORY_ID, Message.
     */
    public JSONObject isShareValid(long oldLibraryID, String libraryName, String sharePath, Long credentialID, boolean migrate, boolean checkWriteAccess,
            String userName, String ipAddress, String fqdn, String computerName) {
        JSONObject response = new JSONObject();
        response.put("STATUS", false);
        try {
            // Splits a UNC path after its two leading backslashes. For \\srv\drivers\lib the next
            // backslash is at index 5, giving host srv and folder \drivers\lib. For \\srv alone
            // there is no next backslash, so the host is srv and the folder is empty.
            int hostEnd = sharePath.indexOf("\\", 2);
            String folderPath = hostEnd == -1 ? "" : sharePath.substring(hostEnd);
            String shareHost = sharePath.substring(2, hostEnd == -1 ? sharePath.length() : hostEnd);
            // The order of this array sets LAST_ACCESS: the computer name (or the host taken from
            // sharePath when none is given) is tried first, then the IP address, then the FQDN.
            // Blank entries are skipped.
            String[] hosts = {isBlank(computerName) ? shareHost : computerName.trim(), ipAddress, fqdn};
            String validPath = null;
            String message = null;
            int lastAccess = 0;
            for (int index = 0; index < hosts.length && validPath == null; index++) {
                if (isBlank(hosts[index])) {
                    continue;
                }
                String candidatePath = "\\\\" + hosts[index].trim() + folderPath;
                String result = OSDShareRepository.getInstance().validateShare(candidatePath, credentialID, false, checkWriteAccess);
                // validateShare answers the text true on success and an error message otherwise.
                if (Boolean.parseBoolean(result)) {
                    validPath = candidatePath;
                    // One-based, so a share reached through the FQDN stores LAST_ACCESS 3.
                    lastAccess = index + 1;
                } else {
                    message = result;
                }
            }
            if (validPath == null) {
                response.put("Message", message);
                return response;
            }
            String[] access = getShareAccess(validPath, credentialID);
            long freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(validPath, access[0], access[1], access[2], access[3], Boolean.parseBoolean(access[4]));
            // The free space must be strictly above the requirement. Space exactly equal to it is
            // refused, with a message giving the required size.
            if (freeSpace <= RepositoryServiceConstants.AUTO_DRIVER_REPO_SPACE_REQUIRED) {
                response.put("Message", I18N.getMsg("osd.drivers.library.INSUFFICIENT_SPACE", new Object[]{OSDUtil.getInstance().getSizeString(RepositoryServiceConstants.AUTO_DRIVER_REPO_SPACE_REQUIRED, false)}));
                return response;
            }
            // The drivers folder is created before any migration so that the moved drivers have a
            // destination.
            DriverRepositoryHandler.getInstance().CreateFolderOnShare(validPath, access[0], access[1], access[2], access[3], Boolean.parseBoolean(access[4]), LIBRARY_DRIVERS_FOLDER);
            // The old library's drivers are moved before the new share row is added, so the final
            // scan already sees them. A failed move throws to the outer catch, and no library is
            // added.
            if (migrate && oldLibraryID != -1L) {
                moveLibraryDrivers(oldLibraryID, validPath, credentialID);
            }
            // A missing IP address or FQDN is stored as empty text.
            Long libraryID = OSDShareRepository.getInstance().addShareRepository(libraryName, validPath, credentialID, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY,
                    OSDConstants.LOCAL_OFFICE, ipAddress == null ? "" : ipAddress, fqdn == null ? "" : fqdn, lastAccess);
            if (libraryID == null) {
                response.put("Message", I18N.getMsg("osd.common.NW_SHARE_ERROR"));
                return response;
            }
            // Every library in use is cleared before the new row is inserted with LIBRARY_USE 1,
            // which keeps at most one library in use. Reversing the two steps would clear the new
            // library as well.
            UpdateQuery inUseQuery = new UpdateQueryImpl("DriverLibrary");
            inUseQuery.setUpdateColumn("LIBRARY_USE", 0);
            inUseQuery.setCriteria(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL));
            OSDUtil.getInstance().getPersistence().update(inUseQuery);
            DataObject libraryDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            Row libraryRow = new Row("DriverLibrary");
            libraryRow.set("LIBRARY_ID", libraryID);
            libraryRow.set("DRIVER_LIBRARY_NAME", libraryName);
            libraryRow.set("LIBRARY_USE", 1);
            libraryDO.addRow(libraryRow);
            OSDUtil.getInstance().getPersistence().add(libraryDO);
            // The since-time 1 makes the scan read every INF file of the new library.
            OSDDriverRepository.getInstance().updateDriversInDB(libraryID, 1L);
            // The event arguments are joined with @@@. getCredentialName gives -- when the
            // credential row is absent.
            DCEventLogUtil.getInstance().addEvent(10012, userName, null, "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_CREATED",
                    libraryName + "@@@" + validPath + "@@@" + getCredentialName(credentialID), false);
            response.put("STATUS", true);
            response.put("SHARE_REPOSITORY_ID", libraryID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while configuring driver library " + sharePath, e);
            // The exception's message becomes the answer's Message, and STATUS stays false.
            response.put("Message", e.getMessage());
        }
        return response;
    }

    /** The local office's other libraries (to migrate the library's drivers to) by ID: SHARE_REPOSITORY_NAME, STORAGE_LOCATION, REPOSITORY_FREE_SIZE (as text). */
    public Hashtable<Long, Hashtable> getDriverLibraryHashUI(Long libraryID) {
        Hashtable<Long, Hashtable> libraries = new Hashtable<Long, Hashtable>();
        try {
            // Only driver libraries of the local office other than libraryID qualify, which are
            // the places a library's drivers can be moved to.
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), libraryID, QueryConstants.NOT_EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            Iterator<Row> libraryRows = OSDShareRepository.getInstance().getShareRepositoryDO(criteria).getRows("ShareRepository");
            while (libraryRows.hasNext()) {
                Row libraryRow = libraryRows.next();
                Hashtable<String, Object> details = new Hashtable<String, Object>();
                details.put("SHARE_REPOSITORY_NAME", libraryRow.get("SHARE_REPOSITORY_NAME"));
                details.put("STORAGE_LOCATION", libraryRow.get("STORAGE_LOCATION"));
                Object freeSize = libraryRow.get("REPOSITORY_FREE_SIZE");
                // A missing free size is passed to the size formatter as -1.
                details.put("REPOSITORY_FREE_SIZE", OSDUtil.getInstance().getSizeString(freeSize == null ? -1L : Long.parseLong(freeSize.toString()), false));
                libraries.put((Long) libraryRow.get("SHARE_REPOSITORY_ID"), details);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting driver libraries", e);
        }
        return libraries;
    }

    /** The library in use as JSON: isLibraryConfigured and, when configured, its SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, SHARE_CREDENTIAL_ID. */
    public String getLibraryPath() {
        JSONObject library = new JSONObject();
        library.put("isLibraryConfigured", false);
        try {
            DataObject libraryDO = OSDDriverLibraryUtil.getInstance().getCurrentShareDO();
            if (libraryDO != null) {
                Row libraryRow = libraryDO.getFirstRow("ShareRepository");
                library.put("isLibraryConfigured", true);
                // Copies these four columns of the first ShareRepository row unchanged. A failure
                // leaves isLibraryConfigured as it was last set.
                for (String column : new String[]{"SHARE_REPOSITORY_ID", "SHARE_REPOSITORY_NAME", "STORAGE_LOCATION", "SHARE_CREDENTIAL_ID"}) {
                    library.put(column, libraryRow.get(column));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting the driver library path", e);
        }
        return library.toString();
    }

    /**
     * Moves the library's drivers to the library migrateToLibraryID and deletes the library; when
     * it was in use, the other one takes its place. Returns STATUS and Message.
     */
    public JSONObject migrateAndDelete(long libraryID, long migrateToLibraryID, String userName) {
        JSONObject response = new JSONObject();
        response.put("STATUS", false);
        // Starts as the ID so that a failure message names something before the row is read. It
        // becomes SHARE_REPOSITORY_NAME once the row is found.
        String libraryName = String.valueOf(libraryID);
        try {
            DataObject libraryDO = OSDShareRepository.getInstance().getShareRepositoryDO(libraryID);
            DataObject targetDO = OSDShareRepository.getInstance().getShareRepositoryDO(migrateToLibraryID);
            // If either library is missing the method stops here, before any file is moved.
            if (libraryDO.isEmpty() || targetDO.isEmpty()) {
                response.put("Message", I18N.getMsg("osd.drivers.library.UNABLE_TO_MIGRATE_DRIVERS", new Object[]{libraryName}));
                return response;
            }
            Row libraryRow = libraryDO.getFirstRow("ShareRepository");
            Row targetRow = targetDO.getFirstRow("ShareRepository");
            libraryName = String.valueOf(libraryRow.get("SHARE_REPOSITORY_NAME"));
            // Must be read before the delete, which removes this library's share row.
            // getCurrentDriverLibraryID returns a Long, which == unboxes and compares by value.
            boolean wasInUse = getCurrentDriverLibraryID() == libraryID;
            // The move runs while the source row still exists, because moveLibraryDrivers looks
            // the source up by ID and does nothing when it is absent. A failed move throws before
            // the delete, so the library is kept.
            moveLibraryDrivers(libraryID, targetRow.get("STORAGE_LOCATION").toString(), (Long) targetRow.get("SHARE_CREDENTIAL_ID"));
            OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), libraryID, QueryConstants.EQUAL));
            if (wasInUse) {
                // Only the target's row is set; the deleted library needs no clearing.
                setLibraryUse(migrateToLibraryID, 1);
            }
            DCEventLogUtil.getInstance().addEvent(10014, userName, null, "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_DELETED", libraryName + "@@@" + libraryRow.get("STORAGE_LOCATION"), false);
            // The target is rescanned in full so that it lists the drivers just moved into it.
            OSDDriverRepository.getInstance().updateDriversInDB(migrateToLibraryID, 1L);
            response.put("STATUS", true);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while migrating and deleting driver library " + libraryID, e);
            // getMigrationFailure puts the localized message naming the library in front of the
            // exception text.
            response.put("Message", getMigrationFailure(libraryName, e));
        }
        return response;
    }

    /**
     * Moves the drivers of the libraries no longer in use into the library in use, which is then
     * scanned. Returns STATUS, MIGRATED_LIBRARIES and the Message of the libraries that failed.
     */
    public String migrateDrivers(String userName) {
        JSONObject response = new JSONObject();
        response.put("STATUS", false);
        try {
            DataObject currentDO = OSDDriverLibraryUtil.getInstance().getCurrentShareDO();
            // Without a library in use there is no destination, and -- fills the library name in
            // the message.
            if (currentDO == null) {
                response.put("Message", I18N.getMsg("osd.drivers.library.UNABLE_TO_MIGRATE_DRIVERS", new Object[]{"--"}));
                return response.toString();
            }
            Row currentRow = currentDO.getFirstRow("ShareRepository");
            Long currentLibraryID = (Long) currentRow.get("SHARE_REPOSITORY_ID");
            // Libraries with LIBRARY_USE 0 are the sources. A null or empty result gives no
            // iterator, so the loop is skipped.
            DataObject oldLibrariesDO = RepositoryUtil.getInstance().getDriverLibraryDO(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 0, QueryConstants.EQUAL));
            StringBuilder failures = new StringBuilder();
            int migrated = 0;
            Iterator<Row> oldLibraryRows = oldLibrariesDO == null || oldLibrariesDO.isEmpty() ? null : oldLibrariesDO.getRows("ShareRepository");
            while (oldLibraryRows != null && oldLibraryRows.hasNext()) {
                Row oldLibraryRow = oldLibraryRows.next();
                // Each library is moved inside its own try, so one failure is recorded and the
                // remaining libraries still move. A library with no drivers folder returns
                // normally and counts as migrated.
                try {
                    moveLibraryDrivers((Long) oldLibraryRow.get("SHARE_REPOSITORY_ID"), currentRow.get("STORAGE_LOCATION").toString(), (Long) currentRow.get("SHARE_CREDENTIAL_ID"));
                    migrated++;
                } catch (Exception e) {
                    osdLogger.log(Level.WARNING, "Exception while migrating drivers of library " + oldLibraryRow.get("SHARE_REPOSITORY_NAME"), e);
                    // Failures are joined with a semicolon into one Message, one entry per
                    // library.
                    failures.append(failures.length() > 0 ? "; " : "").append(getMigrationFailure(String.valueOf(oldLibraryRow.get("SHARE_REPOSITORY_NAME")), e));
                }
            }
            // The library in use is rescanned only when something was moved into it.
            if (migrated > 0) {
                OSDDriverRepository.getInstance().updateDriversInDB(currentLibraryID, 1L);
            }
            osdLogger.log(Level.INFO, "{0} migrated the drivers of {1} libraries to library {2}", new Object[]{userName, migrated, currentLibraryID});
            // STATUS is true only when nothing failed. With no libraries to migrate it is true,
            // with MIGRATED_LIBRARIES 0.
            response.put("STATUS", failures.length() == 0);
            response.put("MIGRATED_LIBRARIES", migrated);
            if (failures.length() > 0) {
                response.put("Message", failures.toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while migrating drivers", e);
            response.put("Message", e.getMessage());
        }
        return response.toString();
    }

    /** Puts the library in use in place of currentLibraryID (-1: none); false when it is no library. */
    public Boolean selectNewLibrary(long libraryID, long currentLibraryID, String userName) {
        try {
            // The ID must have a DriverLibrary row; otherwise false is returned and nothing
            // changes.
            DataObject libraryDO = RepositoryUtil.getInstance().getDriverLibraryDO(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), libraryID, QueryConstants.EQUAL));
            if (libraryDO == null || libraryDO.isEmpty()) {
                return false;
            }
            // The old library is cleared before the new one is set, so passing the same ID for
            // both leaves that library in use. No rescan follows.
            if (currentLibraryID != -1L) {
                setLibraryUse(currentLibraryID, 0);
            }
            setLibraryUse(libraryID, 1);
            DCEventLogUtil.getInstance().addEvent(10013, userName, null, "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_MODIFIED",
                    libraryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME") + "@@@" + libraryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION"), false);
            return true;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while selecting driver library " + libraryID, e);
            return false;
        }
    }

    /**
     * Moves the contents of the library's OSDCommonDrivers folder into that of the share
     * toPath, when it has room for them, and rescans the library (its drivers are gone). A library
     * without that folder has nothing to move.
     */
    private void moveLibraryDrivers(long fromLibraryID, String toPath, Long toCredentialID) throws Exception {
        // A missing source row means there is nothing to move.
        DataObject fromDO = OSDShareRepository.getInstance().getShareRepositoryDO(fromLibraryID);
        if (fromDO.isEmpty()) {
            return;
        }
        String fromPath = fromDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
        String sourcePath = fromPath + "\\" + LIBRARY_DRIVERS_FOLDER;
        String destinationPath = toPath + "\\" + LIBRARY_DRIVERS_FOLDER;
        // Compared ignoring case, so \\SRV\d and \\srv\d count as the same folder and the move is
        // skipped.
        if (sourcePath.equalsIgnoreCase(destinationPath)) {
            return;
        }
        String[] from = getShareAccess(fromPath, (Long) fromDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID"));
        String[] to = getShareAccess(toPath, toCredentialID);
        DriverRepositoryHandler handler = DriverRepositoryHandler.getInstance();
        long driversSize;
        try {
            // The folder size doubles as an existence check. Error code 3 (path not found) means
            // the library has no drivers folder; any other failure is rethrown.
            driversSize = handler.GetShareFolderSize(sourcePath, from[0], from[1], from[2], from[3], Boolean.parseBoolean(from[4]));
        } catch (SyMException e) {
            if (e.getErrorCode() == ERROR_PATH_NOT_FOUND) {
                osdLogger.log(Level.INFO, "Library {0} has no drivers to move", fromPath);
                return;
            }
            throw e;
        }
        // The destination needs strictly more free space than the drivers take. With 5 GB of
        // drivers and exactly 5 GB free, it throws disk full (112), which the callers turn into a
        // message.
        if (handler.GetShareFolderFreeSpace(toPath, to[0], to[1], to[2], to[3], Boolean.parseBoolean(to[4])) <= driversSize) {
            throw new SyMException(ERROR_DISK_FULL, "There is not enough space on the disk.", toPath);
        }
        // Each side moves with its own access values, so the two shares may use different
        // credentials.
        handler.MoveDirectory(sourcePath, from[0], from[1], from[2], from[3], Boolean.parseBoolean(from[4]),
                destinationPath, to[0], to[1], to[2], to[3], Boolean.parseBoolean(to[4]));
        // The source is rescanned from time 1, reading every file still there, so the drivers that
        // moved away are dropped from the data base. The destination is scanned by the callers.
        OSDDriverRepository.getInstance().updateDriversInDB(fromLibraryID, 1L);
    }

    /**
     * How DriverRepositoryHandler reaches the share with the credential: computer name, domain
     * name, user name, password, "true" for an AD domain. Without a credential (-1) only the
     * computer name is set.
     */
    private String[] getShareAccess(String sharePath, Long credentialID) throws Exception {
        // The array holds computer name, domain, user, password and AD flag as text, in that
        // order. The host comes from the path, split the same way isShareValid splits it.
        int hostEnd = sharePath.indexOf("\\", 2);
        String[] access = {sharePath.substring(2, hostEnd == -1 ? sharePath.length() : hostEnd), null, null, null, "false"};
        // A null or -1 ID means no credential, and a credential without a user name also keeps the
        // defaults.
        String[] credentialDetails = credentialID == null || credentialID == -1L ? null : OSDUtil.getInstance().getCredentialDetails(credentialID);
        if (credentialDetails != null && credentialDetails[0] != null) {
            // The computer name, domain name and AD flag are the ones OSDShareRepository derives
            // for this share and user.
            Hashtable<String, String> shareUser = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialID, sharePath, credentialDetails[0], false);
            access[0] = shareUser.get("COMPUTER_NAME");
            access[1] = shareUser.get("DOMAIN_NAME");
            access[2] = credentialDetails[0];
            // The stored password is decrypted, with the third detail, parsed as an integer,
            // passed to the crypto API.
            access[3] = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            access[4] = shareUser.get("IS_AD_DOMAIN");
        }
        return access;
    }

    /**
     * Sets LIBRARY_USE on this one library only; callers clear the previous library themselves.
     */
    private void setLibraryUse(long libraryID, int libraryUse) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("DriverLibrary");
        updateQuery.setUpdateColumn("LIBRARY_USE", libraryUse);
        updateQuery.setCriteria(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), libraryID, QueryConstants.EQUAL));
        OSDUtil.getInstance().getPersistence().update(updateQuery);
    }

    /**
     * Gives -- when no Credential row matches, so the event text always has a name.
     */
    private String getCredentialName(Long credentialID) throws Exception {
        DataObject credentialDO = OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
        return credentialDO.isEmpty() ? "--" : String.valueOf(credentialDO.getFirstValue("Credential", "CREDENTIAL_NAME"));
    }

    /**
     * Falls back to the bare exception message when the localized text cannot be built.
     */
    private String getMigrationFailure(String libraryName, Exception e) {
        try {
            return I18N.getMsg("osd.drivers.library.UNABLE_TO_MIGRATE_DRIVERS", new Object[]{libraryName}) + " - " + e.getMessage();
        } catch (Exception i18nException) {
            return e.getMessage();
        }
    }

    /**
     * Null, empty and whitespace-only values all count as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
