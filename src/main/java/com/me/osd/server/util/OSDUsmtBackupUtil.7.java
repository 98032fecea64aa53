package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Handles OSD USMT backups. Starting a backup reads the request data, records the user
 * profiles and computer details, updates the share repository, and sends the start request;
 * on failure the backup is marked as failed.
 */
public class OSDUsmtBackupUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Expects OSD_RESOURCE_ID, CLIENT_ID, USMT_BACKUP_ID, DISK_PROPERTIES and UserAccounts in the
     * parsed request; a missing key throws before the try block, so the backup is not marked as
     * failed in that case.
     */
    public void startUSMTBackup(Hashtable<String, Object> parsedJsonContent) throws  Exception{

        Long resID = Long.parseLong(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
        String osName = OSDUtil.getInstance().getOSDResourceDO(resID).getFirstRow("OSDResource").get("OS_NAME").toString();
        Long clientID = Long.valueOf(parsedJsonContent.get("CLIENT_ID").toString());
        Long usmtBackupID = Long.parseLong(parsedJsonContent.get("USMT_BACKUP_ID").toString());

        ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) parsedJsonContent.get("DISK_PROPERTIES");
        Hashtable<String, Object> disksProperty = diskProperties.get(0);
        // Only the first entry of DISK_PROPERTIES is read, and within it only the value under the
        // first key that the Hashtable iterator returns; the other disks are ignored.
        Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);

        String biosMode = diskProperty.get("BIOS_MODE").toString();
        Long hardDiskSize = Long.parseLong(diskProperty.get("HARD_DISK_SIZE").toString());
        int diskDriveType = Integer.parseInt(diskProperty.get("DISK_DRIVE_TYPE").toString());
        int secureBoot = Integer.parseInt(diskProperty.get("SECURE_BOOT").toString());
        String diskStyle = diskProperty.get("PARTITION_STYLE").toString();

        //To CREATE NEW DATA OBJECT to ADD new rows
        DataObject usmtBackupProcessDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        //To CREATE NEW DATA OBJECT to UPDATE USMTBackupDetails table
        DataObject usmtBackupProcessUpdateDO = OSDUtil.getInstance().getPersistence().constructDataObject();

        // Read before the try block because the catch block writes the failure status back onto
        // this same row.
        Row usmtBackupDetailsRow = getUSMTBackupDetailsDO(usmtBackupID).getFirstRow("USMTBackupDetails");

        try {
            //To GET USMT User Account Details
            DataObject usmtUserProfileDetailsDO = getInstance().getUSMTUserProfileDetailsDO(resID);

            Long overallBackupSize = 0L;
            ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>)parsedJsonContent.get("UserAccounts");
            for(Hashtable<String, Object> userProfile : userProfiles){
                if (userProfile != null) {
                    boolean isUserProfileAlreadyExistsinDB = false;
                    Hashtable<String, Object> userProfileHash = (Hashtable<String, Object>) userProfile.get("UserAccount");
                    if (userProfileHash.get("IS_DOMAIN_USER").toString().equalsIgnoreCase("1")) {
                        OSDAgentUtil.getInstance().populateDomainDetails(userProfileHash.get("DOMAIN_NAME").toString());
                    }
                    Row selectedUserProfileDetailsRow = null;

                    //To Find whether the USER ACCOUNT's details are already present in DB
                    if (!usmtUserProfileDetailsDO.isEmpty()) {
                        Iterator<Row> usmtUserProfileDetailsItr = usmtUserProfileDetailsDO.getRows("UserProfileDetails");

                        while (usmtUserProfileDetailsItr.hasNext()) {
                            Row userProfileDetailsRow = usmtUserProfileDetailsItr.next();
                            if (userProfileDetailsRow.get("USER_NAME").toString().equalsIgnoreCase(userProfileHash.get("USER_NAME").toString())) {

                                String isDomainUser = userProfileDetailsRow.get("IS_DOMAIN_USER").toString();
                                String userDomainName = userProfileDetailsRow.get("DOMAIN_NAME").toString();
                                String userGroupName = userProfileDetailsRow.get("GROUP_NAME").toString();
                                if(isDomainUser.equalsIgnoreCase(userProfileHash.get("IS_DOMAIN_USER").toString()) && userDomainName.equalsIgnoreCase(userProfileHash.get("DOMAIN_NAME").toString()) && userGroupName.equalsIgnoreCase(userProfileHash.get("GROUP_NAME").toString())){
                                    isUserProfileAlreadyExistsinDB = true;
                                    selectedUserProfileDetailsRow = userProfileDetailsRow;
                                    break;
                                }
                            }
                        }
                    }
                    //If User Account's details are not present in DB, ADD it in UserProfileDetails Table
                    if(!isUserProfileAlreadyExistsinDB){
                        Row userProfileDetailsRow = new Row("UserProfileDetails");
                        userProfileDetailsRow.set("USER_NAME", userProfileHash.get("USER_NAME").toString());
                        userProfileDetailsRow.set("GROUP_NAME", userProfileHash.get("GROUP_NAME").toString());
                        userProfileDetailsRow.set("IS_DOMAIN_USER", userProfileHash.get("IS_DOMAIN_USER").toString());
                        userProfileDetailsRow.set("DOMAIN_NAME", userProfileHash.get("DOMAIN_NAME").toString());
                        userProfileDetailsRow.set("DOMAIN_DNS_NAME", userProfileHash.get("DOMAIN_DNS_NAME").toString());
                        userProfileDetailsRow.set("OSD_RESOURCE_ID", resID);
                        usmtBackupProcessDO.addRow(userProfileDetailsRow);
                        // The new row's USER_PROFILE_ID is read a few lines below, before the data
                        // object is persisted, so that link depends on the persistence layer
                        // filling in the generated key on the row as soon as it is added.
                        selectedUserProfileDetailsRow = userProfileDetailsRow;
                    }

                    if(selectedUserProfileDetailsRow != null){
                        //ADD to BackupUserProfileRel and USMTBackupInProgress Tables
                        //BackupUserProfileRel
                        Row backupUserProfileRel = new Row("BackupUserProfileRel");
                        backupUserProfileRel.set("USMT_BACKUP_ID", usmtBackupID);
                        backupUserProfileRel.set("USER_PROFILE_ID", selectedUserProfileDetailsRow.get("USER_PROFILE_ID"));
                        usmtBackupProcessDO.addRow(backupUserProfileRel);

                        //USMTBackupInProgress individual tables
                        Row usmtBackupInProgressRow = new Row("USMTBackupInProgress");
                        usmtBackupInProgressRow.set("USMT_BACKUP_ID", usmtBackupID);
                        // USMT_BACKUP_USER_ID is taken from the link row just added above, so it
                        // is the generated key of the pending BackupUserProfileRel row.
                        usmtBackupInProgressRow.set("USMT_BACKUP_USER_ID", backupUserProfileRel.get("USMT_BACKUP_USER_ID"));
                        usmtBackupInProgressRow.set("TOTAL_SIZE", 0);
                        usmtBackupInProgressRow.set("COMPLETED_SIZE", 0);
                        usmtBackupInProgressRow.set("COMPLETED_PERCENT", 0F);
                        usmtBackupInProgressRow.set("ESTIMATED_TIME", 0);
                        usmtBackupInProgressRow.set("SPEED", 0);
                        usmtBackupInProgressRow.set("CURRENT_PHASE", 0);
                        usmtBackupProcessDO.addRow(usmtBackupInProgressRow);
                    }
                }
            }

            // The row with USMT_BACKUP_USER_ID -1 tracks the whole backup. The per-user rows above
            // track each profile.
            Row usmtBackupInProgressRow = new Row("USMTBackupInProgress");
            //USMTBackupInProgress Tables for OVERALL PROCESS
            usmtBackupInProgressRow.set("USMT_BACKUP_ID", usmtBackupID);
            usmtBackupInProgressRow.set("USMT_BACKUP_USER_ID", -1);
            // overallBackupSize is never increased in the loop, so TOTAL_SIZE always starts at 0
            // here.
            usmtBackupInProgressRow.set("TOTAL_SIZE", overallBackupSize);
            usmtBackupInProgressRow.set("COMPLETED_SIZE", 0);
            usmtBackupInProgressRow.set("COMPLETED_PERCENT", 0F);
            usmtBackupInProgressRow.set("ESTIMATED_TIME", 0);
            usmtBackupInProgressRow.set("SPEED", 0);
            usmtBackupInProgressRow.set("CURRENT_PHASE", 0);
            usmtBackupProcessDO.addRow(usmtBackupInProgressRow);

            usmtBackupDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            usmtBackupDetailsRow.set("CAPTURED_OS", osName);
            usmtBackupDetailsRow.set("IS_USMT_FILE_AVAILABLE", false);
            usmtBackupProcessUpdateDO.updateRow(usmtBackupDetailsRow);

            // Update / Add Hard disk entry

            Criteria usmtBackupCmpCriteria = new Criteria(Column.getColumn("USMTComputerDetails", "USMT_BACKUP_ID"), usmtBackupID, 0);
            DataObject usmtComputerDetailsDO = OSDUtil.getInstance().getPersistence().get("USMTComputerDetails", usmtBackupCmpCriteria);
            // Each backup ID has at most one computer detail row that is used: an existing row is
            // updated in place, otherwise a new row is added to the insert batch.
            if (usmtComputerDetailsDO != null && !usmtComputerDetailsDO.isEmpty()) {
                Row usmtComputerDetailsRow = usmtComputerDetailsDO.getFirstRow("USMTComputerDetails");
                usmtComputerDetailsRow.set("HARD_DISK_SIZE", hardDiskSize);
                usmtComputerDetailsRow.set("BIOS_MODE", biosMode);
                usmtComputerDetailsRow.set("DISK_DRIVE_TYPE", diskDriveType);
                usmtComputerDetailsRow.set("SECURE_BOOT", secureBoot);
                usmtComputerDetailsRow.set("DISK_STYLE", diskStyle);
                usmtBackupProcessUpdateDO.updateRow(usmtComputerDetailsRow);
            } else {
                Row usmtComputerDetailsRow = new Row("USMTComputerDetails");
                usmtComputerDetailsRow.set("USMT_BACKUP_ID", usmtBackupID);
                usmtComputerDetailsRow.set("HARD_DISK_SIZE", hardDiskSize);
                usmtComputerDetailsRow.set("BIOS_MODE", biosMode);
                usmtComputerDetailsRow.set("DISK_DRIVE_TYPE", diskDriveType);
                usmtComputerDetailsRow.set("SECURE_BOOT", secureBoot);
                usmtComputerDetailsRow.set("DISK_STYLE", diskStyle);
                usmtBackupProcessDO.addRow(usmtComputerDetailsRow);
            }

            // Read the share repository details of the backup location
            DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), usmtBackupDetailsRow.get("USMT_LOCATION_ID"), 0));
            // If no share repository matches USMT_LOCATION_ID, the row is null and the next line
            // throws, so the whole start goes to the failure path before anything is written.
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");
            String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
            String fqdn = shareRepositoryRow.get("FQDN").toString();
            int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");

            // Inserts are written before updates, and both happen only after every lookup above
            // has succeeded, so a failure in reading the input or the share leaves the database
            // unchanged.
            OSDUtil.getInstance().getPersistence().add(usmtBackupProcessDO);
            OSDUtil.getInstance().getPersistence().update(usmtBackupProcessUpdateDO);

            // Preparing Json Object response and send start request
            Iterator backupUserProfilesIterator = usmtBackupProcessDO.getRows("BackupUserProfileRel");
            JSONArray userProfilesArray = new JSONArray();
            while (backupUserProfilesIterator.hasNext()) {
                Row backupUserProfileRow = (Row) backupUserProfilesIterator.next(); //This will get the row from BackupUserProfileRel table

                Long userProfileID = (Long) backupUserProfileRow.get("USER_PROFILE_ID");
                // The profile is read again from the database so that generated and stored values
                // are sent rather than the raw input.
                Row userProfileRow = getInstance().getUSMTUserProfileDetailsDO(new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), userProfileID, 0)).getFirstRow("UserProfileDetails");
                JSONObject userProfileObj = new JSONObject();
                JSONObject userObj = new JSONObject();
                userObj.put("USMT_BACKUP_USER_ID", backupUserProfileRow.get("USMT_BACKUP_USER_ID"));
                userObj.put("USER_PROFILE_ID", userProfileRow.get("USER_PROFILE_ID"));
                userObj.put("USER_NAME", userProfileRow.get("USER_NAME"));
                userObj.put("GROUP_NAME", userProfileRow.get("GROUP_NAME"));
                userObj.put("IS_DOMAIN_USER", userProfileRow.get("IS_DOMAIN_USER"));
                userObj.put("DOMAIN_NAME", userProfileRow.get("DOMAIN_NAME"));
                userObj.put("DOMAIN_DNS_NAME", userProfileRow.get("DOMAIN_DNS_NAME"));
                userProfileObj.put("UserAccount", userObj);
                userProfilesArray.put(userProfileObj);
            }
            JSONObject requestObj = new JSONObject();
            JSONObject usmtBackupObj = new JSONObject();
            usmtBackupObj.put("OSD_RESOURCE_ID", resID);
            usmtBackupObj.put("USMT_BACKUP_ID", usmtBackupDetailsRow.get("USMT_BACKUP_ID"));
            usmtBackupObj.put("USMT_BACKUP_NAME", usmtBackupDetailsRow.get("USMT_BACKUP_NAME"));
            usmtBackupObj.put("USMT_BACKUP_MODE", usmtBackupDetailsRow.get("USMT_BACKUP_MODE"));
            usmtBackupObj.put("USMT_USER_SETTINGS", usmtBackupDetailsRow.get("USMT_USER_SETTINGS"));
            usmtBackupObj.put("UserAccounts", userProfilesArray);

            // 1 = share storage
            int storageType = 1;
            // mark share as available before sending storage details
            shareRepositoryRow.set("IS_SHARE_AVAILABLE", true);
            shareRepositoryDO.updateRow(shareRepositoryRow);
            OSDUtil.getInstance().getPersistence().update(shareRepositoryDO);

            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", usmtBackupDetailsRow.get("USMT_LOCATION_ID"));
            storageDetails.put("STORAGE_TYPE", storageType);
            storageDetails.put("SAVE_LOCATION", saveLocation);
            storageDetails.put("IP_ADDRESS", ipAddress);
            storageDetails.put("FQDN", fqdn);
            storageDetails.put("LAST_ACCESS", lastAccess);
            storageDetails.put("FILE_NAME", usmtBackupDetailsRow.get("USMT_BACKUP_NAME"));

            // storageType is fixed at 1, so this branch always runs.
            if(storageType == 1){
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);
                DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                String computerName = "";
                // The host name is taken from a UNC path. For "\\\\host\\dir" it gives "host"; for
                // "\\\\host" with no later backslash it gives the rest of the string. The search
                // starts at index 2 so that it skips the leading double backslash.
                if(saveLocation.indexOf("\\", 2) == -1){
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\")+2);
                }else{
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\")+2, saveLocation.indexOf("\\", 2));
                }

                storageDetails.put("ID", credentialID);
                // This throws if no managed domain is linked to the credential, which sends the
                // start to the failure path after the database writes are already done.
                storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                storageDetails.put("COMPUTER_NAME", computerName);
                // Credential details are read by position: name, description, and an integer
                // encryption type.
                storageDetails.put("NAME", credentialDetails[0]);
                storageDetails.put("DESCRIPTION", credentialDetails[1]);
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            }

            usmtBackupObj.put("STORAGE_DETAILS", storageDetails);

            // Request type 2 is the value sent with a USMT backup start in this request.
            usmtBackupObj.put("PROFILE_REQ_TYPE", 2);
            requestObj.put("UserProfileReq", usmtBackupObj);
            // The log entry and the event below are recorded only after the request has been
            // handed off without an exception.
            getInstance().processUsmtBackupDetails(requestObj.toString(), resID, clientID);

            OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID, usmtBackupDetailsRow.get("USMT_BACKUP_NAME").toString(),
                    OSDUtil.getInstance().getOSDResourceDO(resID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(),
                    (Long)usmtBackupDetailsRow.get("BACKUP_INITIATED_TIME"), "REQUEST_SENT", null);

            String i18nKey = "osd.usmtLib.USMT_BACKUP_START_EVENT";
            Object i18nArgs = usmtBackupDetailsRow.get("USMT_BACKUP_NAME").toString();
            DCEventLogUtil.getInstance().addEvent(10052, usmtBackupDetailsRow.get("BACKUP_CREATED_BY").toString(), null, i18nKey, i18nArgs, false);

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while starting USMT Backup...", e);
            usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", 0);
            usmtBackupDetailsRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
            usmtBackupDetailsRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
            usmtBackupDetailsRow.set("REMARKS", I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]));
            usmtBackupDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]), null));
            // The failed status goes through the insert data object. Rows already committed by the
            // earlier add are not rolled back.
            usmtBackupProcessDO.updateRow(usmtBackupDetailsRow);
            OSDUtil.getInstance().getPersistence().update(usmtBackupProcessDO);
            // The -1 arguments fill every field of the error record that does not apply to a start
            // failure.
            getInstance().updateUSMTBackupErrorCode(usmtBackupID, 61001, 0, -1, -1, -1, -1, -1);
            getInstance().updateUSMTBackupFailureMETracking(usmtBackupID, 61001, 0);

        }
    }

}
