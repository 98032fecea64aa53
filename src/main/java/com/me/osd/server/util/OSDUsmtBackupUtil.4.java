package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles agent reports about USMT user-profile backups: caches the profile-detail JSON per
 * resource and moves USMTBackupDetails rows through their status values. Every public method
 * catches and logs all exceptions, so callers never see the declared Exception.
 */
public class OSDUsmtBackupUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");


    /**
     * Stores the raw JSON in a shared cache table keyed by OSD resource ID, then sets a
     * per-resource flag. A later report for the same resource replaces the earlier JSON. A missing
     * OSD_RESOURCE_ID key makes toString throw, and the exception is only logged.
     */
    public void processUSMTUserProfileDetailsJSON(Hashtable<String, Object> parsedJson, String incomingJSON) throws Exception {
        try {
            Long osdResourceID = Long.valueOf(parsedJson.get("OSD_RESOURCE_ID").toString());
            Object userProfileDetailsCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache("USER_PROFILE_DETAILS_HASHTABLE_CACHE");
            Hashtable<Long, String> userProfileDetailsHashtable;
            // The first report starts a new table. Later reports add to the cached one, so entries
            // for other resources are kept.
            if(userProfileDetailsCacheHash!= null){
                userProfileDetailsHashtable= (Hashtable<Long, String>) userProfileDetailsCacheHash;
            }else{
                userProfileDetailsHashtable= new Hashtable<Long, String>();
            }
            // The table is written back to the cache after every put, so the stored copy holds the
            // new entry whether or not the cache hands out a shared reference.
            userProfileDetailsHashtable.put(osdResourceID, incomingJSON);
            ApiFactoryProvider.getCacheAccessAPI().putCache("USER_PROFILE_DETAILS_HASHTABLE_CACHE", userProfileDetailsHashtable);
            osdLogger.log(Level.INFO, "Updated Hashtable in Cache with the received JSON for resourceID : " + osdResourceID);
            // The flag name is the resource ID followed by "_USER_PROFILE_DETAILS_CACHE", for
            // example 42_USER_PROFILE_DETAILS_CACHE for resource 42. It is set only after the
            // table update, so a reader that sees the flag can find the JSON.
            String userProfileDetailsCacheName = osdResourceID + "_" + "USER_PROFILE_DETAILS_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(userProfileDetailsCacheName, true);
            osdLogger.log(Level.INFO, "Updated User Profile details Cache as true for resourceID : " + osdResourceID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTUserProfileDetailsJSON()", e);
        }
    }

    /**
     * Applies pause (3), resume (4) or stop (5) actions to one backup row. Any other request type
     * skips the switch, but the unchanged row is still written back. The error log message names
     * processUSMTUserProfileDetailsJSON, not this method.
     */
    public void processUSMTBackupActionResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileReqType) throws Exception {
        try {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0));
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            switch (usmtProfileReqType) {
                case 3:
                    // Pause sets status 4 and stamps BACKUP_CREATED_TIME with the current time.
                    // Resume (case 4) puts it back to -1 and status 2, the same values the
                    // progress handler uses for a running backup.
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 4);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_PAUSED", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PAUSED", new Object[0]),null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process paused status from agent usmtBackupID : {0}", new Object[]{usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),parsedJson.get("COMPUTER_NAME").toString(),System.currentTimeMillis(),"PAUSED",null);
                    break;
                case 4:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME",-1);
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_RESUMED", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_RESUMED", new Object[0]),null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process resumed status from agent usmtBackupID : {0}", new Object[]{usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),parsedJson.get("COMPUTER_NAME").toString(),System.currentTimeMillis(),"RESUMED",null);
                    break;
                case 5:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 5);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_STOPPED", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_STOPPED", new Object[0]),null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process stopped status from agent usmtBackupID : {0}", new Object[]{usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),parsedJson.get("COMPUTER_NAME").toString(),System.currentTimeMillis(),"STOPPED",null);
                    break;
            }
            // This single update persists whichever case ran. The event-log calls inside the cases
            // run before this write, so a failure here leaves a log entry with no matching row
            // change.
            usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
            OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTUserProfileDetailsJSON()", e);
        }
    }

    /**
     * Marks every in-progress row for the backup as 100 percent with zero estimated time. It does
     * nothing when no rows exist, and it logs failures instead of throwing, so the caller's
     * completion handling goes on.
     */
    private void updateUsmtBackupCompletedStatus(Long usmtBackupID) {
        try {
            Criteria inProgressCriteria = new Criteria(Column.getColumn("USMTBackupInProgress", "USMT_BACKUP_ID"), usmtBackupID, 0);
            DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("USMTBackupInProgress", inProgressCriteria);
            if(!(inProgressDO==null || inProgressDO.isEmpty())){
                Iterator<Row> inProgressRows = inProgressDO.getRows("USMTBackupInProgress");
                while(inProgressRows.hasNext()){
                    Row inProgressRow = inProgressRows.next();
                    inProgressRow.set("COMPLETED_PERCENT", 100.0f);
                    inProgressRow.set("ESTIMATED_TIME", 0);
                    inProgressDO.updateRow(inProgressRow);
                }
               OSDUtil.getInstance().getPersistence().update(inProgressDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateUsmtBackupCompletedStatus()", e);
        }
    }

    /**
     * Handles progress states from the agent. State 1 means started, 3 means completed, and 4 is a
     * periodic progress update. Other states change nothing, but the row is still saved.
     */
    public void processUSMTBackupProgressResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileState, Long clientID) throws Exception { 
        try {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            Long osdResourceID = Long.parseLong(parsedJson.get("OSD_RESOURCE_ID").toString());
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            switch (usmtProfileState) {
                case 1:
                    // A started backup uses status 2 with BACKUP_CREATED_TIME set to -1. The real
                    // creation time is filled in only when the backup completes.
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                    usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", true);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME",-1);
                    usmtBackupDetailRow.set("BACKUP_INITIATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("CAPTURED_OS",parsedJson.get("OS_NAME"));
                    usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]),null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process started status from agent usmtBackupID : {0}", new Object[]{usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),parsedJson.get("COMPUTER_NAME").toString(),System.currentTimeMillis(),"STARTED",null);
                    break;
                case 3:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 1);
                    usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", true);
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("CAPTURED_OS",parsedJson.get("OS_NAME"));
                    usmtBackupDetailRow.set("USMT_BACKUP_FILE_SIZE",parsedJson.get("FILE_SIZE"));
                    usmtBackupDetailRow.set("AVERAGE_SPEED",parsedJson.get("AVG_SPEED"));
                    usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_COMPLETED", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_COMPLETED", new Object[0]),null));
                    // Completion order: finish the backup row, mark in-progress at 100 percent,
                    // mark the version row STATUS 1, increase the resource's available-backup
                    // count, then ask the agent to uninstall. The backup row itself is saved only
                    // after the switch, at the end.
                    updateUsmtBackupCompletedStatus(usmtBackupID);
                    DataObject usmtResourceDetailsDO = getUSMTResouceDetailsDO(osdResourceID);
                    Row usmtResourceDetailsRow = usmtResourceDetailsDO.getRow("USMTResourceDetails");
                    DataObject usmtBackupVerionDetailsDO = getUSMTBackupVersionDetailsDO(osdResourceID);
                    Row usmtBackupVersionDetailsRow = usmtBackupVerionDetailsDO.getRow("USMTBackupVersionDetails");
                    // The count is read before the version update and written as read+1, for
                    // example 2 becomes 3. Two completions at the same moment for one resource
                    // could both write the same value.
                    int avlUsmtBackupCount = Integer.parseInt(usmtResourceDetailsRow.get("AVL_USMT_BACKUP_COUNT").toString());
                    usmtBackupVersionDetailsRow.set("STATUS",1);
                    usmtBackupVerionDetailsDO.updateRow(usmtBackupVersionDetailsRow);
                    OSDUtil.getInstance().getPersistence().update(usmtBackupVerionDetailsDO);
                    usmtResourceDetailsRow.set("AVL_USMT_BACKUP_COUNT", avlUsmtBackupCount + 1);
                    usmtResourceDetailsDO.updateRow(usmtResourceDetailsRow);
                    OSDUtil.getInstance().getPersistence().update(usmtResourceDetailsDO);
                    OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);
                    boolean addToCmpSettings = false;
                    // These defaults of "--" are what gets reported when the OSD resource row is
                    // missing or its OS_TYPE matches neither constant.
                    String osType = "--";
                    String osArch = "--";
                    DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                    if (!(osdResourceDO == null || osdResourceDO.isEmpty())) {
                        Row osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                        String computerName = osdResourceRow.get("COMPUTER_NAME").toString();
                        String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
                        int osTypeValue = Integer.parseInt(osdResourceRow.get("OS_TYPE").toString());
                         if (osTypeValue == OSDConstants.SERVER_OS_STATUS) {
                            osType = "SERVER";
                         } else if(osTypeValue == OSDConstants.DESKTOP_OS_STATUS) {
                            osType = "WORKSTATION";
                         }
                         // OS_ARCHITECTURE is stored as a bare number, so 64 becomes "64-bit".
                         osArch = osdResourceRow.get("OS_ARCHITECTURE").toString() + "-bit";
                         addToCmpSettings = Boolean.parseBoolean(usmtBackupDetailRow.get("ADD_TO_COMPUTER_SETTINGS").toString());
                         if (addToCmpSettings) {
                            Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, CustomerInfoUtil.getInstance().getCustomerId());
                            Long credentialID = OSDUtil.getInstance().getRootCredentialIDForDomain(domainName);
                            String macAddress = osdResourceRow.get("MAC_ADDRESS").toString().toUpperCase();
                            Long macAddressID = OSDUtil.getInstance().getMACAddressID(macAddress);
                            // A MAC address with no known ID skips the settings lookup and passes
                            // null IDs on to populateCompleteMACSettings.
                            Long macSettingId =  macAddressID!=null ? MacDeploymentSettings.getInstance().getMacSettingId(macAddressID):null;
                            String serviceTag = osdResourceRow.get("SERIAL_NUMBER").toString();
                            List usmtBackupUserIDArray = new ArrayList();
                            DataObject backupUserProfileRelDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID);
                            // Computer settings are filled in only when the backup has at least
                            // one linked user profile. Each user ID goes in as its own single-key
                            // table.
                            if (!(backupUserProfileRelDO == null || backupUserProfileRelDO.isEmpty())) {
                                Iterator<Row> backupUserProfileRows = backupUserProfileRelDO.getRows("BackupUserProfileRel");
                                while(backupUserProfileRows.hasNext()) {
                                 Hashtable<String, Object> usmtBackupUserHash = new Hashtable<String,Object>();
                                 usmtBackupUserHash.put("USMT_BACKUP_USER_ID",Long.parseLong(backupUserProfileRows.next().get("USMT_BACKUP_USER_ID").toString()));
                                 usmtBackupUserIDArray.add(usmtBackupUserHash);
                                }
                                // credentialID.toString() throws when the domain has no root
                                // credential. That aborts the rest of completion handling,
                                // including saving the backup row.
                                MacDeploymentSettings.getInstance().populateCompleteMACSettings(macAddressID,macAddress, domainID,credentialID.toString(), null, null, computerName, serviceTag, null, usmtBackupID, usmtBackupUserIDArray);
                                osdLogger.log(Level.INFO, "Add usmt backup to to computer settings success usmtBackupID : {0} macAddress : {1}",new Object[]{usmtBackupID,macAddress});
                            }
                         }
                        String i18nKey = "osd.usmtLib.USMT_BACKUP_COMPLETED_EVENT";
                        // The event arguments are joined with "@@@" in the order name, domain,
                        // computer, for example "bk1@@@corp@@@pc7".
                        Object i18nArgs =  usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString()+"@@@"+domainName+"@@@"+computerName;
                        DCEventLogUtil.getInstance().addEvent(10056, usmtBackupDetailRow.get("BACKUP_CREATED_BY").toString(), null, i18nKey,i18nArgs,false);
                    }
                    Long shareRepositoryID = Long.parseLong(usmtBackupDetailRow.get("USMT_LOCATION_ID").toString());
                    // The repository must have a branch-office relation row. Otherwise
                    // getFirstValue gives nothing usable and completion handling stops before the
                    // tracking and log calls.
                    Long remoteOfficeID = Long.parseLong(OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                    // Index 0 holds domain users and index 1 holds local users.
                    int[] userCount = OSDUsmtBackupUtil.getInstance().getUserProfileUserCount(OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID));
                    int domainUserCount = userCount[0];
                    int localUserCount = userCount[1];
                    int usmtUserSettings =Integer.parseInt(usmtBackupDetailRow.get("USMT_USER_SETTINGS").toString());
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process completed status from agent usmtBackupID : {0}",new Object[]{usmtBackupID});
                    // FILE_SIZE must parse as a long here, but it was stored on the row above
                    // without any conversion.
                    OSDMETrackUtil.getInstance().invokeUsmtBackupSuccessMETrackListener(osType, osArch, shareRepositoryID, parsedJson.get("OS_NAME").toString(),domainUserCount, localUserCount,remoteOfficeID,usmtUserSettings,addToCmpSettings,Long.parseLong(parsedJson.get("FILE_SIZE").toString()));
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),parsedJson.get("COMPUTER_NAME").toString(),System.currentTimeMillis(),"COMPLETED",null);
                    break;
                case 4:
                    // The progress payload is passed on to the in-progress cache handler before
                    // the status check.
                    OSDUsmtBackupUtil.getInstance().processUSMTBackupInprogressCacheData(usmtBackupID,parsedJson);
                    int usmtBackupStatus = Integer.parseInt(usmtBackupDetailRow.get("USMT_BACKUP_STATUS").toString());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    // A progress update moves the row back to running (2) only when it is not
                    // already running, paused (4), stopped (5) or in state 6 or 7. This keeps a
                    // late progress message from undoing a pause or stop. LAST_UPDATED_TIME is
                    // refreshed in every case.
                    if(!(usmtBackupStatus == 2 || usmtBackupStatus == 4 || usmtBackupStatus == 5 || usmtBackupStatus == 6 || usmtBackupStatus == 7)){
                            usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                            usmtBackupDetailRow.set("BACKUP_CREATED_TIME",-1);
                            usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]));
                            usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]),null));
                     }
                            break;
                }
                // The one write for every state. On completion this happens after the agent
                // uninstall request and the tracking calls, so their effects remain even if this
                // write fails.
                usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
                OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processUSMTBackupProgressResponseJSON()", e);
        }
    }

 
}
