/*
 * Each public event method builds a fresh Properties set through getProperties or
 * getErrorProperties, optionally adds OS_DATA and COUNTERS entries, and passes it to
 * invokeOSDMETrackListeners with a module ID. That method routes the set to the matching callback
 * of each registered listener. Events that carry a remote office ID may send a second, smaller set
 * under REMOTE_OFFICE_UPDATE. Package replication events bypass the module switch through a
 * separate helper. The only shared state is the lazily created singleton and its listener list,
 * which is filled once in the constructor. getMETrackDo reads stored counts back from
 * OSDMETrackDataCount.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.listeners.OSDMETrackListener;
import com.me.osd.server.listeners.OSDMETrackListenerImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the module's events into usage-tracking properties and hands them to the tracking
 * listeners. Each event names a STATUS; failures carry SYSTEM_ERROR_CODE and INTERNAL_ERROR_CODE;
 * successes may carry OS_DATA (the operating system) and COUNTERS (further keys with the amount
 * each grows by). Events of a remote office (ID above LOCAL_OFFICE) are also counted under the
 * remote office module. Tracking failures are only logged, so they never break the caller.
 */
public class OSDMETrackUtil {

    /**
     * Shared by the singleton and every helper, so all tracking warnings go to the same OSDLogger
     * channel.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Created on the first getInstance call and kept for the life of the class loader.
     */
    private static OSDMETrackUtil osdMETrackUtil = null;

    /**
     * Filled only by the constructor; no shown method adds or removes listeners afterwards, so
     * every dispatch iterates the same single-element list.
     */
    private List<OSDMETrackListener> meTrackListeners = new ArrayList<OSDMETrackListener>();

    private OSDMETrackUtil() {
        // The constructor is private, so getInstance is the only way to get a registered listener.
        meTrackListeners.add(new OSDMETrackListenerImpl());
    }

    public static synchronized OSDMETrackUtil getInstance() {
        // The method is synchronized, so two threads making the first call together cannot each
        // build an instance with its own listener list.
        if (osdMETrackUtil == null) {
            osdMETrackUtil = new OSDMETrackUtil();
        }
        return osdMETrackUtil;
    }

    /**
     * Hands the properties to every listener's callback for the module, one of the MODULE_ID
     * constants of OSDMETrackListener.
     */
    public void invokeOSDMETrackListeners(Properties listenerProperties, int moduleID) {
        // Each listener gets its own try block, so an exception in one listener's callback is
        // logged and the loop moves on to the next listener.
        for (OSDMETrackListener listener : meTrackListeners) {
            try {
                // The module ID only picks the callback; the same Properties object goes to every
                // listener, so a listener that mutates it affects the listeners after it.
                switch (moduleID) {
                    case OSDMETrackListener.AGENT_INSTALLATION_STATUS_UPDATE:
                        listener.processAgentInstallationStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.IMAGING_STATUS_UPDATE:
                        listener.processImagingStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.TEMPLATE_STATUS_UPDATE:
                        listener.processTemplateStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE:
                        listener.processDeploymentStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.DEPLOYMENT_TASK_UPDATE:
                        listener.processDeploymentTaskStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.WINPE_MEDIA_UPDATE:
                        listener.processWinPEMEdiaStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.DRIVER_REPOSITORY_UPDATE:
                        listener.processDriverRepositoryStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.REMOTE_OFFICE_UPDATE:
                        listener.processRemoteOfficeStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.REMOTE_OFFICE_DRIVER_UPDATE:
                        listener.processRemoteOfficeDriverReplStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.SHARE_REPOSITORY_UPDATE:
                        listener.processShareRepositoryStatus(listenerProperties);
                        break;
                    case OSDMETrackListener.USMT_STATUS_UPDATE:
                        listener.processUsmtStatus(listenerProperties);
                        break;
                    default:
                        // Reached for an ID outside the listed constants; nothing is tracked, and
                        // the warning repeats once per registered listener.
                        osdLogger.log(Level.WARNING, "Unknown usage-tracking module {0}, properties {1} not tracked", new Object[]{moduleID, listenerProperties});
                        break;
                }
            } catch (Exception e) {
                // Only Exception is caught here; an Error thrown by a listener still propagates to
                // the event method's caller.
                osdLogger.log(Level.WARNING, "Caught exception while invoking usage-tracking listener for module " + moduleID + " : ", e);
            }
        }
    }

    /**
     * Builds two conditions, one on MODULE_ID and one on STATUS, joined with and, and returns the
     * matching OSDMETrackDataCount rows.
     */
    public DataObject getMETrackDo(int moduleID, String status) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDMETrackDataCount", "MODULE_ID"), Integer.valueOf(moduleID), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDMETrackDataCount", "STATUS"), status, 0));
            return OSDUtil.getInstance().getPersistence().get("OSDMETrackDataCount", criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting usage-tracking data for module " + moduleID + " : ", e);
            // On a query failure the caller gets an empty DataObject, so it cannot tell a failed
            // read from a module and status with no stored row.
            return new WritableDataObject();
        }
    }

    // ---------------- agent installation ----------------

    public void invokeAgentInstallationFailedMETrackListener(String status, int errorCode, Long remoteOfficeID, String agentInstallType) {
        // Agent install failures have a single error code, so the internal code is fixed at 0.
        Properties properties = getErrorProperties(status, errorCode, 0);
        // Key is install type and status joined by an underscore; a null install type yields a key
        // starting with "null_" through string concatenation.
        addCounter(properties, agentInstallType + "_" + status, 1);
        invokeOSDMETrackListeners(properties, OSDMETrackListener.AGENT_INSTALLATION_STATUS_UPDATE);
        // The remote office copy prefixes the status with AGENT_, e.g. status INSTALLATION_FAILED
        // becomes AGENT_INSTALLATION_FAILED.
        invokeRemoteOfficeErrorListener(remoteOfficeID, "AGENT_" + status, errorCode, 0);
    }

    public void invokeAgentInstallationSuccessMETrackListener(String osName, String agentInstallType, Long remoteOfficeID) {
        // The remote office copy built below carries only the status, not the OS name or counters.
        Properties properties = getProperties("INSTALLATION_SUCCESS");
        putOSData(properties, osName);
        addCounter(properties, agentInstallType + "_INSTALLATION_SUCCESS", 1);
        invokeOSDMETrackListeners(properties, OSDMETrackListener.AGENT_INSTALLATION_STATUS_UPDATE);
        invokeRemoteOfficeListener(remoteOfficeID, "AGENT_INSTALLATION_SUCCESS");
    }

    /** Counts the install type of the image creator used when an online image creation starts. */
    public void invokeAgentInstallTypeMETrackListener(String agentInstallType) {
        // Carries no counters; the install type is folded into the status itself, e.g. type X
        // gives IMAGE_CREATION_WITH_X.
        invokeOSDMETrackListeners(getProperties("IMAGE_CREATION_WITH_" + agentInstallType), OSDMETrackListener.AGENT_INSTALLATION_STATUS_UPDATE);
    }

    // ---------------- imaging ----------------

    public void invokeImageCreationSuccessMETrackListener(String osType, String osArchitecture, Long imageLocationID, String osName, String biosMode,
            String diskDriveType, String secureBoot, Long hardDiskSize, Long remoteOfficeID, String agentInstallType, boolean isShrunkImage) {
        // The status is plain SUCCESS; the module ID IMAGING_STATUS_UPDATE is what separates it
        // from the deployment success below.
        Properties properties = getProperties("SUCCESS");
        putOSData(properties, osName);
        addDiskCounters(properties, osType, osArchitecture, biosMode, diskDriveType, secureBoot);
        addCounter(properties, "AGENT_INSTALL_TYPE_" + agentInstallType, 1);
        // addCounter ignores an amount of 0, so SHRUNK_IMAGE appears in COUNTERS only when the
        // image was shrunk.
        addCounter(properties, "SHRUNK_IMAGE", isShrunkImage ? 1 : 0);
        invokeOSDMETrackListeners(properties, OSDMETrackListener.IMAGING_STATUS_UPDATE);
        invokeRemoteOfficeListener(remoteOfficeID, "IMAGE_CREATION_SUCCESS");
    }

    public void invokeImageCreationFailedMETrackListener(String osType, String osArchitecture, Long imageLocationID, String osName, int systemErrorCode,
            int internalErrorCode, String biosMode, String diskDriveType, String secureBoot, Long hardDiskSize, Long remoteOfficeID, boolean isShrunkImage) {
        // A failure event sends only the status and the two error codes; no OS or disk counters
        // are added.
        invokeOSDMETrackListeners(getErrorProperties("FAILED", systemErrorCode, internalErrorCode), OSDMETrackListener.IMAGING_STATUS_UPDATE);
        invokeRemoteOfficeErrorListener(remoteOfficeID, "IMAGE_CREATION_FAILED", systemErrorCode, internalErrorCode);
    }

    public void invokeShrinkPartitionSuccessMETrackListener() {
        invokeOSDMETrackListeners(getProperties("SHRINK_PARTITION_SUCCESS"), OSDMETrackListener.IMAGING_STATUS_UPDATE);
    }

    public void invokeShrinkPartitionFailedMETrackListener(int systemErrorCode, int internalErrorCode) {
        invokeOSDMETrackListeners(getErrorProperties("SHRINK_PARTITION_FAILED", systemErrorCode, internalErrorCode), OSDMETrackListener.IMAGING_STATUS_UPDATE);
    }

    public void invokeShrinkPartitionRevertSuccessMETrackListener() {
        invokeOSDMETrackListeners(getProperties("SHRINK_PARTITION_REVERT_SUCCESS"), OSDMETrackListener.IMAGING_STATUS_UPDATE);
    }

    public void invokeShrinkPartitionRevertFailedMETrackListener(int systemErrorCode, int internalErrorCode) {
        invokeOSDMETrackListeners(getErrorProperties("SHRINK_PARTITION_REVERT_FAILED", systemErrorCode, internalErrorCode), OSDMETrackListener.IMAGING_STATUS_UPDATE);
    }

    // ---------------- share repositories ----------------

    public void invokeShareRepositoryAddFailure(int errorCode, String status) {
        invokeOSDMETrackListeners(getErrorProperties(status, errorCode, 0), OSDMETrackListener.SHARE_REPOSITORY_UPDATE);
    }

    public void invokeDuplicateRepoMETrackListener() {
        invokeOSDMETrackListeners(getProperties("DUPLICATE_REPOSITORY"), OSDMETrackListener.SHARE_REPOSITORY_UPDATE);
    }

    public void invokeImageRepoForROMETrackListener(Long remoteOfficeID) {
        invokeRemoteOfficeListener(remoteOfficeID, "IMAGE_REPOSITORY_CREATED");
    }

    // ---------------- templates ----------------

    public void invokeTemplateCreationMETrackListener(Boolean isModify, Integer sidAction, Boolean isPartitionDeployment, Integer usmtMigrationState) {
        // Boolean.TRUE.equals treats a null isModify as a creation, so a null flag never throws
        // here.
        Properties properties = getProperties(Boolean.TRUE.equals(isModify) ? "MODIFIED" : "CREATED");
        // Modifications carry only the status; counters describe a template only when it is first
        // created.
        if (!Boolean.TRUE.equals(isModify)) {
            // A null sidAction becomes the key SID_ACTION_null rather than failing.
            addCounter(properties, "SID_ACTION_" + sidAction, 1);
            addCounter(properties, Boolean.TRUE.equals(isPartitionDeployment) ? "PARTITION_DEPLOYMENT" : "DISK_DEPLOYMENT", 1);
            // Only migration state 1 counts; null or any other value gives 0, which addCounter
            // skips.
            addCounter(properties, "USMT_MIGRATION", (usmtMigrationState != null && usmtMigrationState.intValue() == 1) ? 1 : 0);
        }
        invokeOSDMETrackListeners(properties, OSDMETrackListener.TEMPLATE_STATUS_UPDATE);
    }

    // ---------------- deployment ----------------

    public void invokeDeploymentStartMETrackListener(int deploymentMethod) {
        Properties properties = getProperties("STARTED");
        // The method number goes into the key, e.g. method 2 gives STARTED_DEPLOYMENT_METHOD_2
        // with a count of 1.
        addCounter(properties, "STARTED_DEPLOYMENT_METHOD_" + deploymentMethod, 1);
        invokeOSDMETrackListeners(properties, OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
    }

    public void invokeDeploymentSuccessMETrackListener(String osType, String osArchitecture, Long imageLocationID, String osName, String biosMode,
            String diskDriveType, String secureBoot, Long hardDiskSize, int deploymentMethod, boolean isShrinkDeployment, Long remoteOfficeID) {
        Properties properties = getProperties("SUCCESS");
        putOSData(properties, osName);
        addDiskCounters(properties, osType, osArchitecture, biosMode, diskDriveType, secureBoot);
        addCounter(properties, "DEPLOYMENT_METHOD_" + deploymentMethod, 1);
        // Skipped when false, since addCounter drops an amount of 0.
        addCounter(properties, "SHRINK_DEPLOYMENT", isShrinkDeployment ? 1 : 0);
        invokeOSDMETrackListeners(properties, OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
        invokeRemoteOfficeListener(remoteOfficeID, "DEPLOYMENT_SUCCESS");
    }

    public void invokeDeploymentFailedMETrackListener(String osType, String osArchitecture, Long imageLocationID, String osName, int systemErrorCode,
            int internalErrorCode, String biosMode, String diskDriveType, String secureBoot, Long hardDiskSize, boolean isShrinkDeployment, Long remoteOfficeID) {
        invokeOSDMETrackListeners(getErrorProperties("FAILED", systemErrorCode, internalErrorCode), OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
        invokeRemoteOfficeErrorListener(remoteOfficeID, "DEPLOYMENT_FAILED", systemErrorCode, internalErrorCode);
    }

    /** Counts a stop of a deployment under the given status, e.g. DEPLOYMENT_FORCE_STOP. */
    public void invokeDeploymentStopMETrackListener(String status) {
        // The caller's status string becomes STATUS unchanged; no counters or error codes are
        // added.
        invokeOSDMETrackListeners(getProperties(status), OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
    }

    public void invokePostDeploymentSuccessMETrackListener(String osType, String osArchitecture, Long imageLocationID, String osName) {
        Properties properties = getProperties("POST_DEPLOYMENT_SUCCESS");
        // Only the OS type is counted; the OS name is not stored as OS_DATA for this event.
        addCounter(properties, "POST_DEPLOYMENT_OS_TYPE_" + osType, 1);
        invokeOSDMETrackListeners(properties, OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
    }

    /** Post-deployment step succeeded; the prefix names the step, e.g. COMPUTER_NAME_CHANGE_. */
    public void invokePDSuccessMETrackListener(String stepPrefix) {
        // The prefix must end with an underscore to form keys such as
        // COMPUTER_NAME_CHANGE_SUCCESS, because no separator is added here.
        invokeOSDMETrackListeners(getProperties(stepPrefix + "SUCCESS"), OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
    }

    public void invokePDFailedMETrackListener(String stepPrefix, int systemErrorCode, int internalErrorCode) {
        // Uses the same prefix rule as the success case, e.g. COMPUTER_NAME_CHANGE_ gives
        // COMPUTER_NAME_CHANGE_FAILED.
        invokeOSDMETrackListeners(getErrorProperties(stepPrefix + "FAILED", systemErrorCode, internalErrorCode), OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
    }

    /**
     * Computer (MAC) settings: 1 settings created, 2 settings used by a deployment, 3 post-deployment
     * report of a deployment. A second argument of 1 marks settings that carry a profile backup.
     */
    public void invokeMachineSettingsListener(int settingsEvent, Integer usmtMigrationState) {
        String status;
        // Events 1 to 3 map to named statuses; any other number is still tracked, e.g. 7 becomes
        // MACHINE_SETTINGS_7.
        switch (settingsEvent) {
            case 1:
                status = "MACHINE_SETTINGS_CREATED";
                break;
            case 2:
                status = "MACHINE_SETTINGS_DEPLOYMENT";
                break;
            case 3:
                status = "MACHINE_SETTINGS_POST_DEPLOYMENT";
                break;
            default:
                status = "MACHINE_SETTINGS_" + settingsEvent;
                break;
        }
        Properties properties = getProperties(status);
        // Every settings event goes to DEPLOYMENT_STATUS_UPDATE; USMT use is only a counter on it,
        // never a separate status.
        addCounter(properties, "MACHINE_SETTINGS_WITH_USMT", (usmtMigrationState != null && usmtMigrationState.intValue() == 1) ? 1 : 0);
        invokeOSDMETrackListeners(properties, OSDMETrackListener.DEPLOYMENT_STATUS_UPDATE);
    }

    // ---------------- remote office replication ----------------

    public void invokeDriverReplicationStatusListener(Long remoteOfficeID, String replicationStatus, Long systemErrorCode, Long internalErrorCode) {
        Properties properties = getProperties(replicationStatus);
        // Error codes are added only when both are present; with either one null the event is
        // tracked as a plain status.
        if (systemErrorCode != null && internalErrorCode != null) {
            // Stored as the caller's Long objects, matching the Long values getErrorProperties
            // stores for the other events.
            properties.put("SYSTEM_ERROR_CODE", systemErrorCode);
            properties.put("INTERNAL_ERROR_CODE", internalErrorCode);
        }
        invokeOSDMETrackListeners(properties, OSDMETrackListener.REMOTE_OFFICE_DRIVER_UPDATE);
    }

    public void invokePackageReplicationSuccessMETrackListener(Long remoteOfficeID) {
        // Package replication has no module ID in the dispatch switch, so it goes through
        // invokePackageListeners to reach processRemoteOfficePackageStatus directly.
        invokePackageListeners(getProperties("PACKAGE_REPLICATION_SUCCESS"));
    }

    public void invokePackageReplicationFailedMETrackListener(Long remoteOfficeID, int systemErrorCode, int internalErrorCode) {
        invokePackageListeners(getErrorProperties("PACKAGE_REPLICATION_FAILED", systemErrorCode, internalErrorCode));
    }

    // ---------------- USMT ----------------

    public void invokeUsmtDeploymentStartMETrackListener() {
        invokeOSDMETrackListeners(getProperties("RESTORE_STARTED"), OSDMETrackListener.USMT_STATUS_UPDATE);
    }

    public void invokeUsmtBackupSuccessMETrackListener(String osType, String osArchitecture, Long shareRepositoryID, String osName, int domainUserCount,
            int localUserCount, Long remoteOfficeID, int usmtUserSettings, boolean addToComputerSettings, long backupFileSize) {
        Properties properties = getProperties("BACKUP_SUCCESS");
        putOSData(properties, osName);
        addCounter(properties, "BACKUP_OS_TYPE_" + osType, 1);
        addCounter(properties, "BACKUP_ARCHITECTURE_" + osArchitecture, 1);
        // Zero users adds no counter, so a key present in COUNTERS always holds a positive number.
        addCounter(properties, "BACKUP_DOMAIN_USERS", domainUserCount);
        addCounter(properties, "BACKUP_LOCAL_USERS", localUserCount);
        addCounter(properties, "BACKUP_USER_SETTINGS_" + usmtUserSettings, 1);
        addCounter(properties, "BACKUP_ADDED_TO_COMPUTER_SETTINGS", addToComputerSettings ? 1 : 0);
        // Integer division by 1048576 truncates, e.g. 1572864 bytes gives 1; a backup under 1 MB
        // gives 0 and no size counter at all.
        addCounter(properties, "BACKUP_SIZE_IN_MB", (int) (backupFileSize / (1024L * 1024L)));
        invokeOSDMETrackListeners(properties, OSDMETrackListener.USMT_STATUS_UPDATE);
        invokeRemoteOfficeListener(remoteOfficeID, "USMT_BACKUP_SUCCESS");
    }

    public void invokeUsmtBackupFailedMETrackListener(String osType, String osArchitecture, Long shareRepositoryID, String osName, int systemErrorCode,
            int internalErrorCode, int domainUserCount, int localUserCount, Long remoteOfficeID) {
        invokeOSDMETrackListeners(getErrorProperties("BACKUP_FAILED", systemErrorCode, internalErrorCode), OSDMETrackListener.USMT_STATUS_UPDATE);
        invokeRemoteOfficeErrorListener(remoteOfficeID, "USMT_BACKUP_FAILED", systemErrorCode, internalErrorCode);
    }

    public void invokeUsmtRestoreSuccessMETrackListener(String osType, String osArchitecture, String backupOSName, String restoreOSName,
            int domainUserCount, int localUserCount, Long remoteOfficeID) {
        Properties properties = getProperties("RESTORE_SUCCESS");
        // Counted per migration path, e.g. "Windows 7 Professional -> Windows 10 Pro".
        putOSData(properties, backupOSName + " -> " + restoreOSName);
        // The counter keys start with RESTORE_ rather than BACKUP_, so backup and restore user
        // counts stay apart under the same module ID.
        addCounter(properties, "RESTORE_DOMAIN_USERS", domainUserCount);
        addCounter(properties, "RESTORE_LOCAL_USERS", localUserCount);
        invokeOSDMETrackListeners(properties, OSDMETrackListener.USMT_STATUS_UPDATE);
        invokeRemoteOfficeListener(remoteOfficeID, "USMT_RESTORE_SUCCESS");
    }

    public void invokeUsmtRestoreFailedMETrackListener(String osType, String osArchitecture, String backupOSName, String restoreOSName, int systemErrorCode,
            int internalErrorCode, int domainUserCount, int localUserCount, Long remoteOfficeID) {
        invokeOSDMETrackListeners(getErrorProperties("RESTORE_FAILED", systemErrorCode, internalErrorCode), OSDMETrackListener.USMT_STATUS_UPDATE);
        invokeRemoteOfficeErrorListener(remoteOfficeID, "USMT_RESTORE_FAILED", systemErrorCode, internalErrorCode);
    }

    // ---------------- helpers ----------------

    private void invokePackageListeners(Properties properties) {
        // Mirrors invokeOSDMETrackListeners: each listener is isolated, so one failure does not
        // skip the rest.
        for (OSDMETrackListener listener : meTrackListeners) {
            try {
                listener.processRemoteOfficePackageStatus(properties);
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Caught exception while invoking usage-tracking listener for package replication : ", e);
            }
        }
    }

    private void invokeRemoteOfficeListener(Long remoteOfficeID, String status) {
        // A null ID or one not above LOCAL_OFFICE marks a local event, so nothing is sent; the
        // Long is unboxed only after the null check.
        if (remoteOfficeID != null && remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
            invokeOSDMETrackListeners(getProperties(status), OSDMETrackListener.REMOTE_OFFICE_UPDATE);
        }
    }

    /**
     * Error codes are long, so the int codes of the callers widen without loss.
     */
    private void invokeRemoteOfficeErrorListener(Long remoteOfficeID, String status, long systemErrorCode, long internalErrorCode) {
        if (remoteOfficeID != null && remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
            invokeOSDMETrackListeners(getErrorProperties(status, systemErrorCode, internalErrorCode), OSDMETrackListener.REMOTE_OFFICE_UPDATE);
        }
    }

    private Properties getProperties(String status) {
        Properties properties = new Properties();
        // Properties extends Hashtable and rejects null values; String.valueOf turns a null status
        // into the text "null" instead of throwing.
        properties.put("STATUS", String.valueOf(status));
        return properties;
    }

    private Properties getErrorProperties(String status, long systemErrorCode, long internalErrorCode) {
        Properties properties = getProperties(status);
        // Both codes are boxed as Long whatever the caller passed, so listeners can read them with
        // one type.
        properties.put("SYSTEM_ERROR_CODE", Long.valueOf(systemErrorCode));
        properties.put("INTERNAL_ERROR_CODE", Long.valueOf(internalErrorCode));
        return properties;
    }

    private void putOSData(Properties properties, String osData) {
        // Skipped on null for the same Hashtable reason, so OS_DATA is absent rather than the text
        // "null".
        if (osData != null) {
            properties.put("OS_DATA", osData);
        }
    }

    /**
     * Adds one counter per attribute, each with a count of 1; a null attribute becomes a key such
     * as BIOS_MODE_null.
     */
    private void addDiskCounters(Properties properties, String osType, String osArchitecture, String biosMode, String diskDriveType, String secureBoot) {
        addCounter(properties, "OS_TYPE_" + osType, 1);
        addCounter(properties, "ARCHITECTURE_" + osArchitecture, 1);
        addCounter(properties, "BIOS_MODE_" + biosMode, 1);
        addCounter(properties, "DISK_DRIVE_TYPE_" + diskDriveType, 1);
        addCounter(properties, "SECURE_BOOT_" + secureBoot, 1);
    }

    private void addCounter(Properties properties, String key, int amount) {
        // Non-positive amounts are dropped, so COUNTERS is created only when at least one counter
        // is positive.
        if (amount <= 0) {
            return;
        }
        // The unchecked cast holds because COUNTERS is only ever put by this method, always as a
        // Hashtable of String to Integer.
        Hashtable<String, Integer> counters = (Hashtable<String, Integer>) properties.get("COUNTERS");
        if (counters == null) {
            counters = new Hashtable<String, Integer>();
            properties.put("COUNTERS", counters);
        }
        Integer current = counters.get(key);
        // Adds to any existing count, so two calls with the same key and amount 1 leave 2.
        counters.put(key, Integer.valueOf((current == null ? 0 : current.intValue()) + amount));
    }
}
