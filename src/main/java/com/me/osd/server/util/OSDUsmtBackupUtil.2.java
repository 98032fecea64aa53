package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDUsmtBackupUtil{

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	private DataObject getUserProfileToMACRelDO(Long userMACMappingID) throws Exception {
		try {
			// Builds an equality criteria on USER_MAC_MAPPING_ID and passes it to the criteria
			// overload; errors are logged and rethrown.
			Criteria userMACMappingCriteria = new Criteria(Column.getColumn("UserProfileToMacRel", "USER_MAC_MAPPING_ID"),userMACMappingID,0);
			return getUserProfileToMACRelDO(userMACMappingCriteria);
		}
		catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting User Profile to MAC Rel DO : ", e);
            throw e;
        }
	}
	
	/**
	 * Returns the complete supporting DO for the UserProfileToTemplateRel
	 * @param postDeploymentActionsID - criteria if you want a specific deployment template...pass null for all.
	 * @return The complete supporting DO for the UserProfileToTemplateRel
	 * @throws Exception
	 */
	public DataObject getCompleteUserProfileToTemplateRelDO(Long postDeploymentActionsID) throws Exception {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileToTemplateRel"));
			// Join from UserProfileToTemplateRel to TemplateUsmtUserPassword
			query.addJoin(new Join("UserProfileToTemplateRel", "TemplateUsmtUserPassword", new String[] {"USER_PROFILE_MAPPING_ID"}, new String[] {"USER_PROFILE_MAPPING_ID"}, 1));
			// Join from UserProfileToTemplateRel to BackupUserProfileRel
			query.addJoin(new Join("UserProfileToTemplateRel", "BackupUserProfileRel", new String[] {"USMT_BACKUP_USER_ID"}, new String[] {"USMT_BACKUP_USER_ID"}, 2));
			// Join from BackupUserProfileRel to UserProfileDetails
			query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] {"USER_PROFILE_ID"}, new String[] {"USER_PROFILE_ID"}, 2));
			// Join from BackupUserProfileRel to USMTBackupVersionDetails
			query.addJoin(new Join("BackupUserProfileRel", "USMTBackupVersionDetails", new String[] {"USMT_BACKUP_ID"}, new String[] {"USMT_BACKUP_ID"}, 2));
			// Join from USMTBackupVersionDetails to USMTBackupDetails
			query.addJoin(new Join("USMTBackupVersionDetails", "USMTBackupDetails", new String[] {"USMT_BACKUP_ID"}, new String[] {"USMT_BACKUP_ID"}, 2));
			query.addSelectColumn(new Column(null, "*"));
			// With a null ID no criteria is set, so every UserProfileToTemplateRel row, with its
			// joined rows, is loaded.
			if(postDeploymentActionsID != null) {
				query.setCriteria(new Criteria(Column.getColumn("UserProfileToTemplateRel", "ACTIONS_ID"), postDeploymentActionsID, 0));
			}
			return OSDUtil.getInstance().getPersistence().get(query);
		}
		catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete User Profile to Template Rel DO : ", e);
            throw e;
        }
	}
	
	/**
	 * Returns the complete supporting DO for the UserProfileToMacRel
	 * @param macSettingsID - criteria if you want a specific MAC settings...pass null for all.
	 * @return The complete supporting DO for the UserProfileToMacRel
	 * @throws Exception
	 */
	public DataObject getCompleteUserProfileToMacSettingsRelDO(Long macSettingsID) throws Exception {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileToMacRel"));
			// Join from UserProfileToMacRel to MacUsmtUserPassword
			query.addJoin(new Join("UserProfileToMacRel", "MacUsmtUserPassword", new String[] {"USER_MAC_MAPPING_ID"}, new String[] {"USER_MAC_MAPPING_ID"}, 1));
			// Join from UserProfileToMacRel to BackupUserProfileRel
			query.addJoin(new Join("UserProfileToMacRel", "BackupUserProfileRel", new String[] {"USMT_BACKUP_USER_ID"}, new String[] {"USMT_BACKUP_USER_ID"}, 2));
			// Join from BackupUserProfileRel to UserProfileDetails
			query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] {"USER_PROFILE_ID"}, new String[] {"USER_PROFILE_ID"}, 2));
			// Join from BackupUserProfileRel to USMTBackupVersionDetails
			query.addJoin(new Join("BackupUserProfileRel", "USMTBackupVersionDetails", new String[] {"USMT_BACKUP_ID"}, new String[] {"USMT_BACKUP_ID"}, 2));
			// Join from USMTBackupVersionDetails to USMTBackupDetails
			query.addJoin(new Join("USMTBackupVersionDetails", "USMTBackupDetails", new String[] {"USMT_BACKUP_ID"}, new String[] {"USMT_BACKUP_ID"}, 2));
			query.addSelectColumn(new Column(null, "*"));
			// With a null ID no criteria is set, so every UserProfileToMacRel row is loaded.
			if(macSettingsID != null) {
				query.setCriteria(new Criteria(Column.getColumn("UserProfileToMacRel", "MAC_SETTINGS_ID"), macSettingsID, 0));
			}
			return OSDUtil.getInstance().getPersistence().get(query);
		}
		catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete User Profile to MAC Settings Rel DO : ", e);
            throw e;
        }
	}
	
	/**
	 * Returns the Usmt Backup User ID for a given user Profile ID
	 * @param userProfileID - User Profile ID for which the Usmt Backup User ID to be fetched
	 * @return Usmt Backup User ID for a specific User Profile ID
	 * @throws Exception
	 */
	public Long getUSMTBackupUserID(Long usmtBackupID, Long userProfileID) throws Exception {
		try {
			Criteria userProfileCriteria = new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_ID"),usmtBackupID,0);
			userProfileCriteria = userProfileCriteria.and(Column.getColumn("BackupUserProfileRel", "USER_PROFILE_ID"),userProfileID,0);
			// Throws when no BackupUserProfileRel row matches both the backup ID and the profile
			// ID, because getFirstRow yields nothing to read; that error is logged and rethrown.
			return Long.valueOf(getBackupUserProfileRelDO(userProfileCriteria).getFirstRow("BackupUserProfileRel").get("USMT_BACKUP_USER_ID").toString());
		}
		catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt USer Profile DO : ", e);
            throw e;
        }
	}
	
	/**
	 * Returns the Usmt Backup Template DO.
	 * The return DO may have multiple rows if the CriteriaObject is not the primary key.
	 * @param criteria - USMTBackupToTemplateRel criteria.
	 * @return The Usmt Backup Template DO.
	 * @throws Exception
	 */
	public DataObject getUsmtBackupTemplateDO(Criteria criteria) throws Exception {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupToTemplateRel"));
			query.addJoin(new Join("USMTBackupToTemplateRel", "PostDeploymentActions", new String[] {"ACTIONS_ID"}, new String[] {"ACTIONS_ID"}, 1));
			query.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, 1));
			query.addSelectColumn(new Column(null, "*"));
			// Only templates whose STATUS is 1 are returned; a caller's criteria is ANDed on top
			// and can never widen this.
			Criteria statusCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), 0);
			if(criteria != null) {
				statusCriteria = statusCriteria.and(criteria);
			}
			query.setCriteria(statusCriteria);

			return OSDUtil.getInstance().getPersistence().get(query);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Template DO : ", e);
			throw e;
		}
	}
	
	/**
	 * Returns the Usmt Backup Template DO
	 * @param usmtBackupID
	 * @return The Usmt Backup Template DO
	 * @throws Exception
	 */
	public DataObject getUsmtBackupTemplateDO(Long usmtBackupID) throws Exception {
		try {
			Criteria crit = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"),usmtBackupID,0);
			return getUsmtBackupTemplateDO(crit);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Template DO : ", e);
			throw e;
		}
	}
	
	/**
	 * Returns the Usmt Backup MAC Settings DO.
	 * The return DO may have multiple rows if the CriteriaObject is not the primary key.
	 * @param criteria - USMTBackupToMacRel criteria.
	 * @return The Usmt Backup MAC Settings DO.
	 * @throws Exception
	 */
	public DataObject getUsmtBackupMACSettingsDO(Criteria criteria) throws Exception {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupToMacRel"));
			query.addJoin(new Join("USMTBackupToMacRel", "MACToComputerSettings", new String[] {"MAC_SETTINGS_ID"}, new String[] {"MAC_SETTINGS_ID"}, 1));
			query.addSelectColumn(new Column(null, "*"));
			// Unlike the template lookup, no status filter applies here; a null criteria returns
			// every USMTBackupToMacRel row.
			if(criteria != null) {
				query.setCriteria(criteria);
			}
			return OSDUtil.getInstance().getPersistence().get(query);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup MAC Settings DO : ", e);
			throw e;
		}
	}
	
	/**
	 * Returns the Usmt Backup MAC Settings DO.
	 * @param usmtBackupID
	 * @return The Usmt Backup MAC Settings DO.
	 * @throws Exception
	 */
	public DataObject getUsmtBackupMACSettingsDO(Long usmtBackupID) throws Exception {
		try {
			Criteria crit = new Criteria(Column.getColumn("USMTBackupToMacRel", "USMT_BACKUP_ID"),usmtBackupID,0);
			return getUsmtBackupMACSettingsDO(crit);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup MAC Settings DO : ", e);
			throw e;
		}
	}
	
	/**
	 * taskID is accepted but never read in this method.
	 */
	public void updateAgentInstallErrorinUsmtBackupStatus(Long osdResourceID, int taskID, int errorCode, String errorMsg) {
		try {
			Criteria osdResourceCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"),osdResourceID,0);
			// Only backups whose USMT_BACKUP_STATUS is 12 are touched, and only the first matching
			// row's USMT_BACKUP_ID is used; any other rows for the same resource keep their
			// status.
			osdResourceCriteria = osdResourceCriteria.and(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),Integer.valueOf(12),0);
			DataObject usmtBackupDO = getUSMTBackupDetailsDO(osdResourceCriteria);
			if(usmtBackupDO != null && !usmtBackupDO.isEmpty()) {
				Long remoteOfficeID = 1L;
				Long usmtBackupID = Long.parseLong(usmtBackupDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_ID").toString());
				// Status is written first and the error code second; if either call throws, the
				// catch below logs it and the tracking listener and warning log are skipped.
				updateUsmtBackupStatus(usmtBackupID, -3, errorMsg);
				updateUSMTBackupErrorCode(usmtBackupID, errorCode, 0, -1, -1, -1, -1, -1);
				
				// remoteOfficeID is fixed at 1 just above, so this test is false and deviceType is
				// always "usmtAutomatic"; the "usmtRemoteOffice" branch needs remoteOfficeID set
				// above 1.
				String deviceType = (remoteOfficeID > 1L) ? "usmtRemoteOffice" : "usmtAutomatic";	
				OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", errorCode, remoteOfficeID,deviceType);
				osdLogger.log(Level.WARNING, "Usmt backup failed in agent installation usmtBackupID : {0} errorCode : {1} errorMsg : {2} ", new Object[] {usmtBackupID, errorCode, errorMsg});
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while updating Agent Install Error in Backup Status : ", e);
		}
	}
	
	/**
	 * Get the Template level usmt user password.</br>
	 * If the Usmt User Password set in the Deployment Template is empty then the Default Password is returned.
	 * @param userProfileMappingID - User Profile Mapping ID associated with a USMT User in the particular Deployment Template.
	 * @return If the Usmt User Password set in the Deployment Template is empty then the Default Password is returned, else the Template level Password is returned.
	 * @throws Exception
	 */
	public String getTemplateUsmtUserPassoword(Long userProfileMappingID) throws Exception {
		try {
			DataObject templateUserProfileDO = OSDUsmtBackupUtil.getInstance().getUserProfileToTemplateRelDO(userProfileMappingID);
			// An empty result means no mapping row exists, and this returns "" rather than the
			// default password.
			if(templateUserProfileDO == null || templateUserProfileDO.isEmpty()) {
				return "";
			}
			// A TemplateUsmtUserPassword row is present only when the left join matched; without
			// it the default USMT password is returned.
			if(templateUserProfileDO.containsTable("TemplateUsmtUserPassword")) {
				return templateUserProfileDO.getFirstValue("TemplateUsmtUserPassword", "USMT_USER_PASSWORD").toString();
			}
			return OSDUtil.getInstance().getUSMTDefaultUserPassword();
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getTemplateUsmtUserPassoword", e);
		}
		return "";
	}
	
	/**
	 * Get the MAC Settings level usmt user password.</br>
	 * If the Usmt User Password set in the MAC Settings is empty then the Default Password is returned.
	 * @param userMACMappingID - User MAC Mapping ID associated with a USMT User in the particular MAC Settings.
	 * @return If the Usmt User Password set in the MAC Settings is empty then the Default Password is returned, else the MAC Settings level Password is returned.
	 * @throws Exception
	 */
	public String getMACSettingsUsmtUserPassoword(Long userMACMappingID) throws Exception {
		try {
			DataObject macUserProfileDO = OSDUsmtBackupUtil.getInstance().getUserProfileToMACRelDO(userMACMappingID);
			// No mapping row gives "", not the default password.
			if(macUserProfileDO == null || macUserProfileDO.isEmpty()) {
				return "";
			}
			// A MacUsmtUserPassword row is present only when the left join matched; without it the
			// default USMT password is returned.
			if(macUserProfileDO.containsTable("MacUsmtUserPassword")) {
				return macUserProfileDO.getFirstValue("MacUsmtUserPassword", "USMT_USER_PASSWORD").toString();
			}
			return OSDUtil.getInstance().getUSMTDefaultUserPassword();
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getMACSettingsUsmtUserPassoword", e);
		}
		return "";
	}
	
	/**
	 * Get the USMT user password.</br>
	 * The search for the password follows Deployment Level --> Mac Level --> Template Level precedence.
	 * @param deploymentID - Deployment ID for which the usmt user's password to be fetched.
	 * @param usmtRestoreUserID - The USMT User's Restore Mapping ID.
	 * @return The USMT user password fetched based on the precedence.
	 * @throws Exception
	 */
	public String getDeploymentUsmtUserPassoword(Long deploymentID, Long usmtRestoreUserID) throws Exception {
		try {
			//Calculate USMT password in Deployment level.
			Criteria usmtRestoreCrit = new Criteria(Column.getColumn("PDUsmtRestore", "DEPLOYMENT_ID"), deploymentID, 0);
			DataObject usmtRestoreDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(usmtRestoreCrit);
			// The deployment-level password wins only when both a PDUsmtRestore row for the
			// deployment and a RestoreUserProfileRel row for the user exist; otherwise the lookup
			// falls through to the MAC or template level.
			if(usmtRestoreDO != null && !usmtRestoreDO.isEmpty()) {
				Criteria restoreUserCriteria = new Criteria(Column.getColumn("RestoreUserProfileRel", "USMT_RESTORE_USER_ID"), usmtRestoreUserID, 0);
				DataObject restoreUserProfileRelDO = OSDUsmtRestoreUtil.getInstance().getRestoreUserProfileRelDO(restoreUserCriteria);
				if(restoreUserProfileRelDO != null && !restoreUserProfileRelDO.isEmpty()) {
					return restoreUserProfileRelDO.getFirstValue("RestoreUserProfileRel", "USMT_USER_PASSWORD").toString();
				}
			}
			//Calculate USMT password in Mac level.
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			// getFirstValue on a deployment with no DeploymentDetails row fails here; the catch
			// then makes the method return "" rather than throw.
			Long templateID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());
			Long macAddressID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "MAC_ADDRESS_ID").toString());
			int settingPreference = OSDDeploymentUtil.getInstance().getSettingPref(templateID);
			int usmtMigrationState = OSDDeploymentUtil.getInstance().getMACUserMigrationState(macAddressID);
			// The MAC-level password is used only when the template's setting preference is 1 and
			// the MAC's migration state is not -1; anything else falls through to the template
			// level. Both branches pass usmtRestoreUserID as the mapping ID for their own table.
			if(settingPreference == 1 && usmtMigrationState != -1) {
				return getMACSettingsUsmtUserPassoword(usmtRestoreUserID);
			}
			//Calculate USMT password in Template level.
			return getTemplateUsmtUserPassoword(usmtRestoreUserID);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentUsmtUserPassoword", e);
		}
		return "";
	}
	
	/**
	 * Returns User Profile Details Information needed to populate the UI.
	 * @param templateUserProfileDO - complete data object of user profile DO with respect to DeploymentTemplate.
	 * @return User Profile Details Information needed to populate the UI.
	 * @throws Exception
	 */
	public JSONArray getUserProfileDetailsInfoforTemplateUI(DataObject templateUserProfileDO) throws Exception {
		JSONArray usmtUserProfileArr = new JSONArray();
		try {
			Iterator templateUserProfileItr = templateUserProfileDO.getRows("UserProfileToTemplateRel");
			while(templateUserProfileItr.hasNext()) {
				Row templateUserProfileRow = (Row) templateUserProfileItr.next();
				Long userProfileMappingID = Long.parseLong(templateUserProfileRow.get("USER_PROFILE_MAPPING_ID").toString());
				Long usmtBackupUserID = Long.parseLong(templateUserProfileRow.get("USMT_BACKUP_USER_ID").toString());
				// The profile ID is looked up inside the passed DO, so it must hold the joined
				// BackupUserProfileRel rows, as getCompleteUserProfileToTemplateRelDO builds.
				Long userProfileID = Long.parseLong(templateUserProfileDO.getValue("BackupUserProfileRel", "USER_PROFILE_ID", new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"), usmtBackupUserID, 0)).toString());
				// One query per row; a missing UserProfileDetails row breaks out of the loop
				// through the catch, and the array keeps only the users added so far.
				DataObject userProfileDO = OSDUsmtBackupUtil.getInstance().getUSMTUserProfileDetailsDO(new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), userProfileID, 0));
				Row userProfileRow = userProfileDO.getFirstRow("UserProfileDetails");
				JSONObject userObj = new JSONObject();
				userObj.put("USER_NAME", userProfileRow.get("USER_NAME"));
				userObj.put("GROUP_NAME", userProfileRow.get("GROUP_NAME"));
				userObj.put("IS_DOMAIN_USER", userProfileRow.get("IS_DOMAIN_USER"));
				userObj.put("DOMAIN_NAME", userProfileRow.get("DOMAIN_NAME"));
				// Unlike the MAC variant, the template entry also carries USMT_BACKUP_USER_ID.
				userObj.put("USMT_BACKUP_USER_ID", usmtBackupUserID);
				userObj.put("USMT_USER_ID", userProfileMappingID);
				usmtUserProfileArr.put(userObj);
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserProfileDetailsInfoforTemplateUI", e);
		}
		return usmtUserProfileArr;
	}
	
	/**
	 * Returns User Profile Details Information needed to populate the UI.
	 * @param macUserProfileDO - complete data object of user profile DO with respect to MAC Settings.
	 * @return User Profile Details Information needed to populate the UI.
	 * @throws Exception
	 */
	public JSONArray getUserProfileDetailsInfoforMACSettingsUI(DataObject macUserProfileDO) throws Exception {
		JSONArray usmtUserProfileArr = new JSONArray();
		try {
			Iterator macUserProfileItr = macUserProfileDO.getRows("UserProfileToMacRel");
			while(macUserProfileItr.hasNext()) {
				Row macUserProfileRow = (Row) macUserProfileItr.next();
				Long userMACMappingID = Long.parseLong(macUserProfileRow.get("USER_MAC_MAPPING_ID").toString());
				Long usmtBackupUserID = Long.parseLong(macUserProfileRow.get("USMT_BACKUP_USER_ID").toString());
				// The passed DO must hold BackupUserProfileRel rows, as
				// getCompleteUserProfileToMacSettingsRelDO builds.
				Long userProfileID = Long.parseLong(macUserProfileDO.getValue("BackupUserProfileRel", "USER_PROFILE_ID", new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"), usmtBackupUserID, 0)).toString());
				DataObject userProfileDO = OSDUsmtBackupUtil.getInstance().getUSMTUserProfileDetailsDO(new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), userProfileID, 0));
				Row userProfileRow = userProfileDO.getFirstRow("UserProfileDetails");
				JSONObject userObj = new JSONObject();
				userObj.put("USER_NAME", userProfileRow.get("USER_NAME"));
				userObj.put("GROUP_NAME", userProfileRow.get("GROUP_NAME"));
				userObj.put("IS_DOMAIN_USER", userProfileRow.get("IS_DOMAIN_USER"));
				userObj.put("DOMAIN_NAME", userProfileRow.get("DOMAIN_NAME"));
				userObj.put("USMT_USER_ID", userMACMappingID);
				usmtUserProfileArr.put(userObj);
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserProfileDetailsInfoforMACSettingsUI", e);
		}
		return usmtUserProfileArr;
	}
}
