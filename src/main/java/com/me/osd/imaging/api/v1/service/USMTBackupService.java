/*
 * Serves JAX-RS callers by reading USMT backup, share-repository, remote-office and user-profile
 * rows through USMTBackupUtil and reshaping them into plain maps keyed by
 * USMTBackupServiceConstants. It also reads and writes the default USMT user password and
 * password-expiry settings. getBackupDetails and getBackupUserProfiles are shared builders used by
 * the list methods and by getUserProfileBackupDetailsForTemplate, so a key change there alters
 * every such response. Most public methods turn APIException into a WebApplicationException
 * carrying APIResponse.errorResponse, and log other failures before throwing a bare
 * WebApplicationException. validateUserProfiles and the template method throw APIException to
 * their caller instead.
 */
package com.me.osd.imaging.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.ResourceService;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class USMTBackupService {

	Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Each service instance creates its own helper services. getDefaultPassword and
	 * getPasswordExpiryStatus read OSDSettings through commonService, and getBackupComputerDetails
	 * hands its data object to resourceService.
	 */
	OSDCommonService commonService = new OSDCommonService();

	ResourceService resourceService = new ResourceService();
	

	/**
	 * Returns one map per USMTBackupDetails row in the storage data object, each joined with its
	 * share repository and remote office. On a DataAccessException it logs and returns the maps
	 * collected so far, which may be none.
	 */
	public List getAllSuccessFullBackups(List remoteOfficeList) {

		List backupList = new ArrayList();

		try {

			Criteria backupCriteria = null;

			// A null or empty office list builds no criteria, so null is passed to
			// getBackupVersionStorageDO.
			if (remoteOfficeList != null && !remoteOfficeList.isEmpty()) {
				backupCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),
						remoteOfficeList.toArray(), 8);
			}

			DataObject backupDO = USMTBackupUtil.getInstance().getBackupVersionStorageDO(backupCriteria);

			Iterator backupIte = backupDO.getRows("USMTBackupDetails");

			while (backupIte.hasNext()) {

				Row backupRow = (Row) backupIte.next();

				// The lookups chain from backup to repository (via USMT_LOCATION_ID), to the
				// repository-office relation, to the office. If any step finds no row, the next
				// get throws NullPointerException, which the DataAccessException handler does not
				// catch.
				Row repoRow = backupDO.getRow("ShareRepository",
						new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), backupRow.get("USMT_LOCATION_ID"), 0));

				Row repoRORow = backupDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), repoRow.get("SHARE_REPOSITORY_ID"), 0));

				Row roRow = backupDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repoRORow.get("BRANCH_OFFICE_ID"), 0));

				Map backupMap = getBackupDetails(backupRow, repoRow, roRow);

				backupList.add(backupMap);

			}

		}

		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while fetching successfully created backups...", e);
		}

		return backupList;
	}

	

	/**
	 * Builds the map shared by the backup list and template responses. The repository and office
	 * keys are plain literals, while the other keys come from USMTBackupServiceConstants.
	 */
	private Map getBackupDetails(Row backupRow, Row repoRow, Row roRow) {

		Map backupMap = new HashMap();
		
		String backupName = backupRow.get("USMT_BACKUP_NAME").toString();
		
		String sharePath = repoRow.get("STORAGE_LOCATION").toString();
		
		// A separator is added only when the share path does not already end with a backslash. For
		// example, share \\srv\share and backup b1 give \\srv\share\b1\USMT.MIG, and \\srv\share\
		// gives the same result.
		String backupPath = new StringBuilder(sharePath.lastIndexOf("\\") == (sharePath.length() -1) ? 
				sharePath : sharePath+"\\").append(backupName).append("\\").append(USMTBackupServiceConstants.BACKUP_FILE_NAME).toString();

		backupMap.put(USMTBackupServiceConstants.BACKUP_ID, backupRow.get("USMT_BACKUP_ID"));
		backupMap.put(USMTBackupServiceConstants.BACKUP_NAME, backupName);
		backupMap.put(USMTBackupServiceConstants.IS_BACKUP_AVAILABLE, backupRow.get("IS_USMT_FILE_AVAILABLE"));
		backupMap.put(USMTBackupServiceConstants.BACKUP_PATH, backupPath);
		backupMap.put("repositoryPath", sharePath);
		backupMap.put("remoteOfficeID", roRow.get("BRANCH_OFFICE_ID"));
		backupMap.put("remoteOfficeName", roRow.get("BRANCH_OFFICE_NAME"));
		

		return backupMap;

	}

	/**
	 * Loads the profiles of one backup. A missing or empty data object is reported as OSDUSMT0001
	 * inside a WebApplicationException.
	 */
	public List getUserProfilesForBackup(Long backupID) {

		try {

			Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails",
					"USMT_BACKUP_ID"), backupID, 0);

			DataObject backupUserProfileDO = USMTBackupUtil.getInstance().getBackupUserProfileDO(backupCriteria);

			if ((backupUserProfileDO == null) || (backupUserProfileDO.isEmpty())) {
				throw new APIException("OSDUSMT0001");
			}

			List<?> backupUserProfileList = getBackupUserProfiles(backupUserProfileDO);
			
			return backupUserProfileList;

		}
		catch (APIException e) {

			throw new WebApplicationException(APIResponse.errorResponse(e));

		}

	}
	
	
	/**
	 * Builds one map per BackupUserProfileRel row, combining its profile details with any stored
	 * or default USMT password. A DataAccessException is logged and rethrown as APIException
	 * GENERIC0005.
	 */
	private List getBackupUserProfiles(DataObject backupUserProfileDO) throws APIException
	{
		try
		{
			List backupUserProfileList = new ArrayList();
			
			Iterator backupUserProfileIte = backupUserProfileDO.getRows("BackupUserProfileRel");
			
			while (backupUserProfileIte.hasNext()) {
				
				Row backupUserProfileRow = (Row) backupUserProfileIte.next();
				
				Row userProfileRow = backupUserProfileDO.getRow("UserProfileDetails", new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), backupUserProfileRow.get("USER_PROFILE_ID"), 0));
				
				Map backupMap = new HashMap();
				
				backupMap.put(USMTBackupServiceConstants.BACKUP_USER_ID, backupUserProfileRow.get("USMT_BACKUP_USER_ID"));
				
				// The profile keys are merged into the same map, so they sit beside backupUserID.
				backupMap.putAll(getUserProfileDetails(userProfileRow));
				
				
				// When the profile is linked to a template, the password comes from
				// TemplateUsmtUserPassword. If that row is absent, the OSD default password is
				// used and isDefaultPassword is true.
				Row userProfileTemplateRow = backupUserProfileDO.getRow("UserProfileToTemplateRel", new Criteria(Column.getColumn("UserProfileToTemplateRel", "USMT_BACKUP_USER_ID"), backupUserProfileRow.get("USMT_BACKUP_USER_ID"), 0));
				
				if (userProfileTemplateRow != null) {
					
					Row templateUserPasswordRow = backupUserProfileDO.getRow("TemplateUsmtUserPassword", new Criteria(Column.getColumn("TemplateUsmtUserPassword", "USER_PROFILE_MAPPING_ID"), userProfileTemplateRow.get("USER_PROFILE_MAPPING_ID"), 0));
					
					backupMap.put(USMTBackupServiceConstants.IS_DEFAULT_PASSWORD, templateUserPasswordRow == null ? Boolean.TRUE : Boolean.FALSE);
					backupMap.put("password", templateUserPasswordRow == null ? OSDUtil.getInstance().getUSMTDefaultUserPassword() : templateUserPasswordRow.get("USMT_USER_PASSWORD"));
				}
				
				
				// A computer-level (UserProfileToMacRel) mapping is checked after the template
				// one, so when both exist its password and flag overwrite the template values.
				// When neither exists, the map has no password keys at all.
				Row userProfileComputerSettingsRow = backupUserProfileDO.getRow("UserProfileToMacRel", new Criteria(Column.getColumn("UserProfileToMacRel", "USMT_BACKUP_USER_ID"), backupUserProfileRow.get("USMT_BACKUP_USER_ID"), 0));
				
				if (userProfileComputerSettingsRow != null) {
					
					Row macUserPasswordRow = backupUserProfileDO.getRow("MacUsmtUserPassword", new Criteria(Column.getColumn("MacUsmtUserPassword", "USER_MAC_MAPPING_ID"), userProfileComputerSettingsRow.get("USER_MAC_MAPPING_ID"), 0));
					
					backupMap.put(USMTBackupServiceConstants.IS_DEFAULT_PASSWORD, macUserPasswordRow == null ? Boolean.TRUE : Boolean.FALSE);
					backupMap.put("password", macUserPasswordRow == null ? OSDUtil.getInstance().getUSMTDefaultUserPassword() : macUserPasswordRow.get("USMT_USER_PASSWORD"));
				}
				
				
				backupUserProfileList.add(backupMap);

			}
			
			return backupUserProfileList;
			
			
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting backup user profiles..", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}

	}

	private Map getUserProfileDetails(Row userProfileRow) {
		
		Map userProfileMap = new HashMap();
		
		userProfileMap.put(USMTBackupServiceConstants.USER_PROFILE_ID, userProfileRow.get("USER_PROFILE_ID"));
		userProfileMap.put("userName", userProfileRow.get("USER_NAME"));
		userProfileMap.put("groupName", userProfileRow.get("GROUP_NAME"));
		// IS_DEFAULT_PASSWORD is parsed as an integer: 1 becomes true and any other number false.
		// A non-numeric value throws NumberFormatException, which getBackupUserProfiles does not
		// catch.
		userProfileMap.put("isDomainUser", Integer.parseInt(userProfileRow.get("IS_DOMAIN_USER").toString()) == 1 ? Boolean.TRUE : Boolean.FALSE);
		userProfileMap.put("domainName", userProfileRow.get("DOMAIN_NAME"));
				
		return userProfileMap;
	}


	/**
	 * Fetches the domain data object for one backup and delegates the map building to
	 * ResourceService. A missing backup gives OSDUSMT0001, and any other failure is logged and
	 * becomes a bare WebApplicationException.
	 */
	public Map getBackupComputerDetails(Long backupID) {

		try {

			Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails",
					"USMT_BACKUP_ID"), backupID, 0);

			DataObject backupDO = USMTBackupUtil.getInstance().getBackupDomainDO(backupCriteria);

			if ((backupDO == null) || (backupDO.isEmpty())) {
				throw new APIException("OSDUSMT0001");
			}

			return resourceService.getResourceDetails(backupDO);

		}
		catch (APIException e) {

			throw new WebApplicationException(APIResponse.errorResponse(e));

		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Backup Computer details...", e);
			throw new WebApplicationException();
		}

	}

	public Map getDefaultPassword() {

		try {
			
			Map defaultPasswordMap = new HashMap();
			
			Boolean isDefaultPasswordConfigured = Boolean.FALSE;

			Object defaultPassword = commonService.getOSDSettingsDO().getFirstValue("OSDSettings", "USMT_USER_PASSWORD");
			
			// A null, empty or whitespace-only stored value counts as not configured. In that case
			// the response carries only the flag, with no password key.
			if (defaultPassword != null && !defaultPassword.toString().trim().isEmpty()) {
				
				isDefaultPasswordConfigured = Boolean.TRUE;
				
				defaultPasswordMap.put("password", defaultPassword);
			}
			
			defaultPasswordMap.put(USMTBackupServiceConstants.IS_DEFAULT_PASSWORD_CONFIGURED, isDefaultPasswordConfigured);

			return defaultPasswordMap;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Default password..", e);
			throw new WebApplicationException();
		}

	}

	public Map updateDefaultPassword(Map defaultPasswordMap) {

		try {

			// An empty request body is rejected as no data available. A body without a password
			// key is accepted but returns an empty status map and changes nothing.
			if (defaultPasswordMap.isEmpty()) {
				throw APIException.noDataAvailable();
			}

			Map defaultPasswordStatusMap = new HashMap();

			if (defaultPasswordMap.containsKey("password")) {

				// A null password value fails on toString; the general handler logs this and
				// throws a bare WebApplicationException.
				OSDUtil.getInstance().changeOSDSetting("USMT_USER_PASSWORD", defaultPasswordMap.get("password").toString(), Boolean.FALSE);
				defaultPasswordStatusMap.put(USMTBackupServiceConstants.IS_DEFAULT_PASSWORD_UPDATED, Boolean.TRUE);
			}

			return defaultPasswordStatusMap;
		}
		catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while updating Default Password..", e);
			throw new WebApplicationException();
		}

	}

	public Map getPasswordExpiryStatus() {

		try {
			final Map passwordExpiryMap = new HashMap();
			// The stored setting is returned as read, so callers get whatever enablePasswordExpiry
			// or disablePasswordExpiry last wrote.
			passwordExpiryMap.put(USMTBackupServiceConstants.PASSWORD_EXPIRY_STATUS, commonService.getOSDSettingsDO().getFirstValue("OSDSettings", "USMT_EXPIRE_PASSWORD"));

			return passwordExpiryMap;

		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Password Expiry status..", e);
			throw new WebApplicationException();
		}

	}

	public Map enablePasswordExpiry() {

		try {

			final Map passwordExpiryMap = new HashMap();
			// The setting is stored as the string form of the boolean, so it reads back as true
			// here and false after disablePasswordExpiry.
			OSDUtil.getInstance().changeOSDSetting("USMT_EXPIRE_PASSWORD", Boolean.TRUE.toString(), Boolean.FALSE);

			passwordExpiryMap.put(USMTBackupServiceConstants.IS_PASSWORD_EXPIRY_ENABLED, Boolean.TRUE);

			return passwordExpiryMap;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while enabling Password Expiry..", e);
			throw new WebApplicationException();
		}

	}

	public Map disablePasswordExpiry() {

		try {

			final Map passwordExpiryMap = new HashMap();
			OSDUtil.getInstance().changeOSDSetting("USMT_EXPIRE_PASSWORD", Boolean.FALSE.toString(), Boolean.FALSE);

			passwordExpiryMap.put(USMTBackupServiceConstants.IS_PASSWORD_EXPIRY_DISABLED, Boolean.TRUE);

			return passwordExpiryMap;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while disabling Password Expiry..", e);
			throw new WebApplicationException();
		}

	}

	/**
	 * Checks a restore request: that backupID and userProfiles are present, that the backup
	 * exists, and that every listed backupUserID belongs to it. It returns true or throws
	 * APIException.
	 */
	public Boolean validateUserProfiles(Map userProfileBackupMap) throws APIException {

		try {

			String missingParam = null;

			// backupID is checked first, so when both keys are missing only backupID is named in
			// the GENERIC0003 error.
			missingParam = !userProfileBackupMap.containsKey(USMTBackupServiceConstants.BACKUP_ID) ? USMTBackupServiceConstants.BACKUP_ID
							: !userProfileBackupMap.containsKey(USMTBackupServiceConstants.USER_PROFILES) ? USMTBackupServiceConstants.USER_PROFILES : null;

			if (missingParam != null) {
				throw new APIException("GENERIC0003", null, new String[] { missingParam });
			}

			// The profile list must be an ArrayList of maps. Any other type throws
			// ClassCastException, which the DataAccessException handler does not catch.
			List userProfilesList = (ArrayList) userProfileBackupMap.get(USMTBackupServiceConstants.USER_PROFILES);

			List userProfileIDList = new ArrayList();

			for (Object userProfile : userProfilesList) {

				Map userProfileMap = (Map) userProfile;

				userProfileIDList.add(userProfileMap.get(USMTBackupServiceConstants.BACKUP_USER_ID));

			}

			Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), userProfileBackupMap.get(USMTBackupServiceConstants.BACKUP_ID), 0);

			DataObject backupUserProfileDO = USMTBackupUtil.getInstance().getBackupUserProfileDO(backupCriteria);

			if (backupUserProfileDO == null || backupUserProfileDO.isEmpty()) {
				throw new APIException("OSDUSMT0001");
			}

			// The check stops at the first ID with no matching BackupUserProfileRel row and
			// reports OSDUSMT0002; an empty profile list passes.
			Iterator userProfileIDIte = userProfileIDList.iterator();

			while (userProfileIDIte.hasNext()) {

				Criteria userProfileCriteria = new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"), userProfileIDIte.next(), 0);

				Row backupUserProfileRow = backupUserProfileDO.getRow("BackupUserProfileRel", userProfileCriteria);
				
				if (backupUserProfileRow == null) {
					throw new APIException("OSDUSMT0002");
				}

			}

			return Boolean.TRUE;

		}
		catch (DataAccessException e) {

			osdLogger.log(Level.WARNING, "Exception occurred while validating user profiles...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});

		}

	}

	public Map getUserProfileBackupDetailsForTemplate(DataObject templateDO) throws APIException {

		try {

			// The template must carry a backup row and at least one of the template or computer
			// profile relations; otherwise OSDUSMT0001 is thrown.
			if ((templateDO == null) || (!templateDO.containsTable("USMTBackupDetails")) 
						|| ((!templateDO.containsTable("UserProfileToTemplateRel"))
							&& (!templateDO.containsTable("UserProfileToMacRel")))) {
				
				throw new APIException("OSDUSMT0001");
			}

			// Only the first backup row of the template is used. A second data object is loaded
			// just to reach its repository and office rows.
			Row backupRow = templateDO.getRow("USMTBackupDetails");

			Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupRow.get("USMT_BACKUP_ID"), 0);
			
			DataObject backupDO = USMTBackupUtil.getInstance().getBackupVersionStorageDO(backupCriteria);

			Row repoRow = backupDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", 
					"SHARE_REPOSITORY_ID"), backupRow.get("USMT_LOCATION_ID"), 0));

			Row repoRORow = backupDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", 
					"SHARE_REPOSITORY_ID"), repoRow.get("SHARE_REPOSITORY_ID"), 0));

			Row roRow = backupDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", 
					"BRANCH_OFFICE_ID"), repoRORow.get("BRANCH_OFFICE_ID"), 0));

			Map backupMap = getBackupDetails(backupRow, repoRow, roRow);
			// The profiles are read from the template's own data object, not from a fresh backup
			// query, so only profiles mapped in the template appear.
			List userProfiles = getBackupUserProfiles(templateDO);
			backupMap.put(USMTBackupServiceConstants.USER_PROFILES, userProfiles);
			
			return backupMap;

		}
		catch (APIException e) {
			// APIExceptions pass through unchanged so their codes survive. Any other failure is
			// logged and wrapped as GENERIC0005.
			throw e;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting user profile backup details for template..", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}

	}

}
