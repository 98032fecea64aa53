package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class OSDUsmtBackupUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Method to get Domain User and Local Users Count
     * @param userProfileDO
     * @return an Integer array with total Domain User count in index 0, total Local User count in index 1
     */
    public int[] getUserProfileUserCount(DataObject userProfileDO) {
        int domainUserCount = 0;
        int localUserCount = 0;
        try {
            if (userProfileDO != null && !userProfileDO.isEmpty()) {
                Iterator<Row> userProfileRow = userProfileDO.getRows("UserProfileDetails");
                while (userProfileRow.hasNext()) {
                    // Any value other than 1 counts as a local user. A null or non-numeric
                    // IS_DOMAIN_USER ends the loop through the catch, so the counts returned are
                    // only those made before the bad row.
                    if (Integer.parseInt(userProfileRow.next().get("IS_DOMAIN_USER").toString()) == 1) {
                        domainUserCount++;
                    } else {
                        localUserCount++;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getUserProfileUserCount()", e);
        }
        // The array always has length 2, even after an exception.
        return new int[]{domainUserCount, localUserCount};
    }

    /**
     * Method to update USMT Backup Error Code
     * @param usmtBackupID
     * @param systemErrorCode
     * @param internalErrorCode
     * @param systemModuleNo
     * @param systemLineNo
     * @param internalModuleNo
     * @param internalLineNo
     * @param fileAccessType
     * @throws Exception
     */
    private void updateUSMTBackupErrorCode(Long usmtBackupID, int systemErrorCode, int internalErrorCode, int systemModuleNo,
            int systemLineNo, int internalModuleNo, int internalLineNo, int fileAccessType) throws Exception {
        try {
            // At most one error code row is kept per backup ID. A new row is inserted on the first
            // failure, and later failures overwrite all seven fields of that row.
            DataObject errorCodeDO = OSDUtil.getInstance().getPersistence().get("USMTBackupErrorCode", new Criteria(Column.getColumn("USMTBackupErrorCode", "USMT_BACKUP_ID"), usmtBackupID, 0));
            if (errorCodeDO.isEmpty()) {
                Row errorCodeRow = new Row("USMTBackupErrorCode");
                errorCodeRow.set("USMT_BACKUP_ID", usmtBackupID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.addRow(errorCodeRow);
                OSDUtil.getInstance().getPersistence().add(errorCodeDO);
            } else {
                Row errorCodeRow = errorCodeDO.getFirstRow("USMTBackupErrorCode");
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.updateRow(errorCodeRow);
                OSDUtil.getInstance().getPersistence().update(errorCodeDO);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updating USMT Backup ErrorCode", e);
        }
    }

    /**
     * Method to update USMT Backup Failure ME Tracking
     * @param usmtBackupID
     * @param systemErrorCode
     * @param internalErrorCode
     */
    private void updateUSMTBackupFailureMETracking(Long usmtBackupID, int systemErrorCode, int internalErrorCode) {
        try {
            DataObject usmtBackupDetailsDO = getInstance().getUSMTBackupDetailsDO(usmtBackupID);
            Long osdResourceID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID").toString());
            Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
            // "--" is reported when OS_TYPE matches neither the server nor the desktop constant.
            String osType = "--";
            int osTypeValue = Integer.parseInt(osdResourceRow.get("OS_TYPE").toString());
            if (osTypeValue == OSDConstants.SERVER_OS_STATUS.intValue()) {
                osType = "SERVER";
            } else if (osTypeValue == OSDConstants.DESKTOP_OS_STATUS.intValue()) {
                osType = "WORKSTATION";
            }
            // OS_ARCHITECTURE is reported with "-bit" appended. For example, 64 becomes "64-bit".
            String osArch = osdResourceRow.get("OS_ARCHITECTURE").toString() + "-bit";
            String osName = usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "CAPTURED_OS").toString();
            Long shareRepositoryID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_LOCATION_ID").toString());
            // The branch office is taken from the first ShareRepoToBranchOfficeRel row of the
            // repository. A repository with no such row throws, and the tracking call is skipped.
            Long remoteOfficeID = Long.parseLong(OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            int[] userCount = getInstance().getUserProfileUserCount(getInstance().getBackupUserProfileRelDO(usmtBackupID));
            int domainUserCount = userCount[0], localUserCount = userCount[1];
            OSDMETrackUtil.getInstance().invokeUsmtBackupFailedMETrackListener(osType, osArch, shareRepositoryID, osName, systemErrorCode, internalErrorCode, domainUserCount, localUserCount, remoteOfficeID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in updating USMT Backup Failure METracking", e);
        }
    }

    /**
     * Method to process USMT Backup error response Json
     * @param parsedJson
     * @param usmtProfileReqType
     * @throws Exception
     */
    public void processUSMTBackupErrorResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileReqType) throws Exception {
        try {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            // Types 0, 1, 2 and 4 record a failed backup (status 0) together with its error
            // details. Types 3 and 5 mark a failed pause or stop, which sets the backup back to in
            // progress (status 2).
            switch (usmtProfileReqType) {
                case 0:
                case 1:
                case 2:
                case 4:
                    // The "Error" entry must be a Hashtable holding every key read below as an
                    // integer string. A missing key or a non-numeric value throws, and the catch
                    // at the end only logs it, so nothing is persisted.
                    Hashtable<String, Object> parsedErrorJson = (Hashtable) parsedJson.get("Error");
                    String errorMsg = parsedErrorJson.get("ERROR_MESSAGE").toString();
                    int systemErrorCode = Integer.parseInt(parsedErrorJson.get("SYSTEM_ERROR_CODE").toString());
                    int internalErrorCode = Integer.parseInt(parsedErrorJson.get("INTERNAL_ERROR_CODE").toString());
                    int systemModuleNo = Integer.parseInt(parsedErrorJson.get("SYSTEM_MODULE").toString());
                    int systemLineNo = Integer.parseInt(parsedErrorJson.get("SYSTEM_LINE_NUM").toString());
                    int internalModuleNo = Integer.parseInt(parsedErrorJson.get("INTERNAL_MODULE").toString());
                    int internalLineNo = Integer.parseInt(parsedErrorJson.get("INTERNAL_LINE_NUM").toString());
                    int fileAccessType = Integer.parseInt(parsedErrorJson.get("FILE_ACCESS_TYPE").toString());
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 0);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("CAPTURED_OS", parsedJson.get("OS_NAME"));
                    usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", false);
                    usmtBackupDetailRow.set("REMARKS", errorMsg);
                    usmtBackupDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));

                    ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) parsedJson.get("DISK_PROPERTIES");
                    Hashtable<String, Object> disksProperty = diskProperties.get(0);
                    // Only the first disk entry is used, and within it only the value stored under
                    // the first key the Hashtable yields. Hashtable key order is not insertion
                    // order, so with more than one key the chosen entry is not predictable. An
                    // empty list or empty map throws here, and the catch below then skips the
                    // whole status update.
                    Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
                    DataObject usmtComputerDetailsDO = getUSMTComputerDetailsDO(usmtBackupID);
                    if (usmtComputerDetailsDO != null && !usmtComputerDetailsDO.isEmpty()) {
                        Row usmtComputerDetailsRow = usmtComputerDetailsDO.getFirstRow("USMTComputerDetails");
                        usmtComputerDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                        usmtComputerDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                        usmtComputerDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                        usmtComputerDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                        usmtComputerDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                        usmtComputerDetailsDO.updateRow(usmtComputerDetailsRow);
                        OSDUtil.getInstance().getPersistence().update(usmtComputerDetailsDO);
                    } else {
                        Row usmtComputerDetailsRow = new Row("USMTComputerDetails");
                        usmtComputerDetailsRow.set("USMT_BACKUP_ID", usmtBackupID);
                        usmtComputerDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                        usmtComputerDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                        usmtComputerDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                        usmtComputerDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                        usmtComputerDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                        usmtComputerDetailsDO.addRow(usmtComputerDetailsRow);
                        OSDUtil.getInstance().getPersistence().add(usmtComputerDetailsDO);
                    }

                    // The error code row and the tracking call run before the detail row itself is
                    // updated. The row read again just below still holds the stored values, not
                    // the failed status set above.
                    updateUSMTBackupErrorCode(usmtBackupID, systemErrorCode, internalErrorCode,
                            systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
                    updateUSMTBackupFailureMETracking(usmtBackupID, systemErrorCode, internalErrorCode);
                    //DCEvent for failure and log
                    String usmtBackupName = OSDUtil.getInstance().getPersistence().get("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0)).getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME").toString();
                    String i18nKey = "osd.usmtLib.USMT_BACKUP_FAIL_EVENT";
                    Object i18nArgs = (Object) usmtBackupName;
                    // The event is recorded under the user in BACKUP_CREATED_BY, with the backup
                    // name as the only message argument.
                    DCEventLogUtil.getInstance().addEvent(10057, usmtBackupDetailRow.get("BACKUP_CREATED_BY").toString(), null, i18nKey, i18nArgs, false);
                    Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(Long.valueOf(Long.parseLong(usmtBackupDetailRow.get("OSD_RESOURCE_ID").toString()))).getFirstRow("OSDResource");
                    String osType = "--";
                    int osTypeValue = Integer.parseInt(osdResourceRow.get("OS_TYPE").toString());
                    if (osTypeValue == OSDConstants.SERVER_OS_STATUS.intValue()) {
                        osType = "SERVER";
                    } else if (osTypeValue == OSDConstants.DESKTOP_OS_STATUS.intValue()) {
                        osType = "WORKSTATION";
                    }
                    String osArch = osdResourceRow.get("OS_ARCHITECTURE").toString() + "-bit";
                    Long shareRepositoryID = Long.parseLong(usmtBackupDetailRow.get("USMT_LOCATION_ID").toString());
                    Long remoteOfficeID = Long.parseLong(OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                    int[] userCount = getInstance().getUserProfileUserCount(getInstance().getBackupUserProfileRelDO(usmtBackupID));
                    int domainUserCount = userCount[0], localUserCount = userCount[1];
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup failed status from agent usmtBackupID : {0} errorCode : {1} errorMsg : {2}", new Object[]{usmtBackupID, systemErrorCode, errorMsg});
                    // Unlike the detail row, the OS name reported here is taken straight from the
                    // agent JSON.
                    OSDMETrackUtil.getInstance().invokeUsmtBackupFailedMETrackListener(osType, osArch, shareRepositoryID, parsedJson.get("OS_NAME").toString(), systemErrorCode, internalErrorCode, domainUserCount, localUserCount, remoteOfficeID);
                    // The log entry uses the current time, not the BACKUP_CREATED_TIME stored
                    // above.
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID, usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(), parsedJson.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "FAILED", null);
                    break;
                case 3:
                case 5:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                    // A created time of -1 marks a backup that is still running. The failure
                    // branch stores the real time instead.
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", -1);
                    usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup pause/stop failed status from agent usmtBackupID : {0}", new Object[]{usmtBackupID});
                    break;
            }
            // Both branches only change the in-memory row. This single update persists the new
            // status, times and remarks. A request type outside 0 to 5 skips both branches and
            // writes the row back unchanged.
            usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
            OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTBackupErrorResponseJSON()", e);
        }
    }

    /**
     * Method to Validate All the USMT Backup files 
     * @throws Exception
     */
    public void validateAllUsmtBackupFiles() throws Exception {
        try {
            // This selects backups with status 1 whose version row also has status 1. Both
            // conditions must hold in the same joined result.
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), Integer.valueOf(1), 0);
            usmtBackupCriteria = usmtBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"), Integer.valueOf(1), 0));
            DataObject usmtBackupDO = getUsmtBackupVersionStorageDO(usmtBackupCriteria);
            if (usmtBackupDO != null && !usmtBackupDO.isEmpty()) {
                Iterator<Row> usmtBackupRows = usmtBackupDO.getRows("USMTBackupDetails");
                while (usmtBackupRows.hasNext()) {
                    Row usmtBackupRow = usmtBackupRows.next();
                    Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), usmtBackupRow.get("USMT_LOCATION_ID"), 0);
                    // Only backups whose share repository belongs to branch office 1 are checked.
                    // Rows for other offices keep their current availability flag.
                    if (Long.parseLong((usmtBackupDO.getValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID", shareRepositoryCriteria).toString())) == 1L) {
                        Row shareRepositoryRow = usmtBackupDO.getRow("ShareRepository", shareRepositoryCriteria);
                        String usmtBackupName = usmtBackupRow.get("USMT_BACKUP_NAME").toString();
                        String usmtBackupLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                        // The separator is added only when the storage location does not already
                        // end with a backslash, so the path never gets a doubled one. For example,
                        // "\\srv\share" and "\\srv\share\" with backup "B1" both give
                        // "\\srv\share\B1\USMT\USMT.MIG".
                        if (usmtBackupLocation.lastIndexOf('\\') == usmtBackupLocation.length() - 1) {
                            usmtBackupLocation = usmtBackupLocation + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
                        } else {
                            usmtBackupLocation = usmtBackupLocation + '\\' + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
                        }
                        osdLogger.log(Level.INFO, "Usmt Backup File Path : " + usmtBackupLocation);
                        Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                        // The availability flag is set to true only when the share check returns
                        // the string "true", compared without regard to case. Any other result
                        // marks the file as unavailable.
                        String returnValue = OSDShareRepository.getInstance().validateShare(usmtBackupLocation, credentialID, true, false);
                        if (returnValue.equalsIgnoreCase("true")) {
                            usmtBackupRow.set("IS_USMT_FILE_AVAILABLE", true);
                        } else {
                            usmtBackupRow.set("IS_USMT_FILE_AVAILABLE", false);
                        }
                        usmtBackupDO.updateRow(usmtBackupRow);
                    }
                }
            }
            // The update runs once for the whole set, so all flag changes in the loop are saved
            // together.
            OSDUtil.getInstance().getPersistence().update(usmtBackupDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while validating all usmt Backup files : ", e);
        }
    }

    /**
     * Method to get USMT Backup Details for UI
     * @param remoteOfficeID
     * @return
     * @throws Exception
     */
    public JSONArray getUsmtBackupDetailsForUI(Long remoteOfficeID) throws Exception {
        try {
            // The single ID is wrapped in a list and handed to the list overload, which does the
            // actual query.
            List remoteOfficeList = new ArrayList();
            remoteOfficeList.add(remoteOfficeID);
            return getUsmtBackupDetailsForUI(remoteOfficeList);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught in getting USMT Backup details for UI  : ", e);
            // The exception is logged and then rethrown unchanged to the caller.
            throw e;
        }
    }
}
