package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDPackage;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the post-deployment tracking rows for one deployment. Every row starts in STATUS -1 with
 * a localized "not started" remark.
 */
public class OSDAgentUtil {

	/**
	 * STATUS -1: Not Started
	 */
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * Collects all rows in one DataObject and persists them in a single add at the end. Any
	 * exception before that is logged and swallowed, so nothing is written and the caller sees no
	 * error.
	 */
	public void populatePostDeploymentTables(Row deploymentRow, Long macAddressId, Long roID) throws Exception {
		try {
			Long deploymentID = (Long) deploymentRow.get("DEPLOYMENT_ID");
			Long templateID = (Long) deploymentRow.get("TEMPLATE_ID");
			
			// Goes through toString so TIMESTAMP parses whatever numeric type the row holds.
			Long timeStamp = Long.parseLong(deploymentRow.get("TIMESTAMP").toString());
			
			// A value of 1 means the per-MAC settings override the template settings in every
			// branch below.
			int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateID);
			DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
			DataObject postDeploymentInProgressDO = OSDUtil.getInstance().getPersistence().constructDataObject();
			// A nonzero SID_ACTION on the template adds a single SID-change row.
			if(Long.valueOf(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString()) != 0){
				postDeploymentInProgressDO.addRow(populateSIDChangeTable(deploymentID));
			}
			// macLevel or Template level computer name
			String computerName = "--";
			DataObject comSettingsDO = new WritableDataObject();
			Long macSettingId = -1L;
			Long domainID = -1L;
			if(templateOverride == 1){
				macSettingId = 	MacDeploymentSettings.getInstance().getMacSettingId(macAddressId);
				// The guard tests macAddressId, not the macSettingId looked up from it.
				boolean checking2 = macAddressId != -1 ;
				if(checking2){
					// get the corresponding settings table dataobject
					comSettingsDO = MacDeploymentSettings.getInstance().getAllComputerSettingsDO(macSettingId);
					if(comSettingsDO != null && !comSettingsDO.isEmpty()){
						 computerName = comSettingsDO.getFirstValue("MACToComputerSettings", "COMPUTER_NAME").toString();
						if(comSettingsDO.containsTable("MacSettingsDomains")){		
								// A MAC-level domain is taken only when the settings include
								// MacSettingsDomains. It then blocks the template domain at the
								// check further down.
								domainID = Long.parseLong(comSettingsDO.getFirstValue("Resource", "RESOURCE_ID").toString());
						}
					}
				}
			}
			if(computerName.equals("--") && postDeploymentDO.containsTable("TargetComputerDetails")){
					computerName = postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_COMPUTER_NAME").toString();
			}
			// Only one PDComputerNameChange row is added. The name itself is not stored here.
			if(!computerName.equalsIgnoreCase("--")){
				postDeploymentInProgressDO.addRow(populateComputerNameChangeTable(deploymentID));
			}
			// -1 means no domain. The template domain is used only when the MAC settings supplied
			// none.
			if(postDeploymentDO.containsTable("TargetComputerDetails") && domainID == -1){
				domainID = (Long) postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID");
			}
			if(domainID != -1){
				postDeploymentInProgressDO.addRow(populateDomainChangeTable(deploymentID));
			}
			// MAC-level user mappings replace the template ones rather than adding to them. The
			// template list is used only when override is off or the MAC table is absent. The two
			// blocks below follow the same rule.
			if(comSettingsDO != null && templateOverride == 1 && comSettingsDO.containsTable("MacToUserMapping")){
				
					Iterator<Row> userRows = comSettingsDO.getRows("MacToUserMapping");
					while(userRows.hasNext()){
						Row userRow = userRows.next();
						postDeploymentInProgressDO.addRow(populateUserAccountsTable(deploymentID,Long.parseLong(userRow.get("DEPLOYMENT_USER_ID").toString())));
					}
				
			}else if(postDeploymentDO.containsTable("UsersToTemplateMapping")) {
					Iterator userRows = postDeploymentDO.getRows("UsersToTemplateMapping");
					while(userRows.hasNext()){
						Row userRow = (Row) userRows.next();
						postDeploymentInProgressDO.addRow(populateUserAccountsTable(deploymentID,Long.parseLong(userRow.get("DEPLOYMENT_USER_ID").toString())));
					}
				}
			
			if(comSettingsDO != null && templateOverride == 1 && comSettingsDO.containsTable("MacToDomainUserMapping")){
				
					Iterator<Row> userRows = comSettingsDO.getRows("MacToDomainUserMapping");
					while(userRows.hasNext()){
						Row userRow = userRows.next();
						postDeploymentInProgressDO.addRow(populateDomainUserAccountsTable(deploymentID,Long.parseLong(userRow.get("DOMAIN_USER_ACCOUNT_ID").toString())));
					}
			}else if(postDeploymentDO.containsTable("DomainUsersToTemplateMapping")) {
					Iterator userRows = postDeploymentDO.getRows("DomainUsersToTemplateMapping");
					while(userRows.hasNext()){
						Row userRow = (Row) userRows.next();
						postDeploymentInProgressDO.addRow(populateDomainUserAccountsTable(deploymentID ,Long.parseLong(userRow.get("DOMAIN_USER_ACCOUNT_ID").toString())));
					}
			}
			
			if(comSettingsDO != null && templateOverride == 1 && comSettingsDO.containsTable("MacToDomainOUMapping")){
				
					Iterator ouRows = comSettingsDO.getRows("MacToDomainOUMapping");
					while(ouRows.hasNext()){
						Row ouRow = (Row) ouRows.next();
						postDeploymentInProgressDO.addRow(populateDomainOUTable(deploymentID,Long.parseLong(ouRow.get("DOMAIN_OU_ID").toString())));
					}
			}else if(postDeploymentDO.containsTable("DomainOUToTemplateMapping")){
					Iterator ouRows = postDeploymentDO.getRows("DomainOUToTemplateMapping");
					while(ouRows.hasNext()){
						Row ouRow = (Row) ouRows.next();
						postDeploymentInProgressDO.addRow(populateDomainOUTable(deploymentID,Long.parseLong(ouRow.get("DOMAIN_OU_ID").toString())));
					}
			}
				
		// One driver row is added no matter how many DeploymentDrivers rows exist.
		if(postDeploymentDO.containsTable("DeploymentDrivers")){ 
			postDeploymentInProgressDO.addRow(populateDriverInstallationTable(deploymentID));		
			
		}
		if(postDeploymentDO.containsTable("PackageToTemplateMapping")){
			Iterator<Row> packageItr = postDeploymentDO.getRows("PackageToTemplateMapping");
			while(packageItr.hasNext()){
				Long packageId = Long.parseLong(packageItr.next().get("PACKAGE_ID").toString());
				// Comparator 0 means equality. Only PACKAGE_ID is read from the fetched row.
				Row packageRow = OSDPackage.getInstance().getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),packageId, 0)).getRow("OSDPackage");
				postDeploymentInProgressDO.addRow(populatePackageTable(deploymentID, packageRow));
			}
			
		}
		// -1 means no USMT restore. It stays -1 unless one of the branches below finds a backup.
		Long usmtBackupID = -1L;
		Iterator<Row> selUserProfilesItr = null;
		int templateUserMigrationState = OSDDeploymentUtil.getInstance().getTemplateUserMigrationState(templateID);
		int macUserMigrationState = OSDDeploymentUtil.getInstance().getMACUserMigrationState(macAddressId);
		DataObject userProfileToMacRelDO = null;
		// When override is on and the MAC migration state is set, the template migration state is
		// ignored entirely, even if the MAC state is not 1.
		if(templateOverride == 1 && macUserMigrationState != -1){
			userProfileToMacRelDO = OSDUsmtBackupUtil.getInstance().getCompleteUserProfileToMacSettingsRelDO(MacDeploymentSettings.getInstance().getMacSettingId(macAddressId));
				if(macUserMigrationState == 1 && userProfileToMacRelDO != null){
					usmtBackupID = (Long) userProfileToMacRelDO.getFirstValue("BackupUserProfileRel", "USMT_BACKUP_ID");
					selUserProfilesItr = userProfileToMacRelDO.getRows("UserProfileToMacRel");
				}
		}
				
		else if( templateUserMigrationState == 1){
			if(postDeploymentDO.containsTable("USMTBackupToTemplateRel") && postDeploymentDO.containsTable("UserProfileToTemplateRel")){
				usmtBackupID = (Long) postDeploymentDO.getFirstValue("USMTBackupToTemplateRel", "USMT_BACKUP_ID");
				selUserProfilesItr = postDeploymentDO.getRows("UserProfileToTemplateRel");
			}
						
		}
		// Restore rows are built only when a backup was selected. The iterator was assigned in the
		// same branch that set the ID.
		if(usmtBackupID != -1 ){
			Row usmtRestoreDetailsRow = populateUsmtRestoreDetailsTable(macAddressId, timeStamp, usmtBackupID, roID);
			postDeploymentInProgressDO.addRow(usmtRestoreDetailsRow);

			Row pdUsmtRestoreRow = new Row("PDUsmtRestore");
			// PDUsmtRestore and every RestoreUserProfileRel row carry the same USMT_RESTORE_ID,
			// taken from the restore details row, which links them to it.
			pdUsmtRestoreRow.set("USMT_RESTORE_ID", usmtRestoreDetailsRow.get("USMT_RESTORE_ID"));
			pdUsmtRestoreRow.set("DEPLOYMENT_ID", deploymentID);
			postDeploymentInProgressDO.addRow(pdUsmtRestoreRow);
							
			while(selUserProfilesItr.hasNext()){
				Row selUserProfileRow = selUserProfilesItr.next();
				Long userProfileID = (Long) OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"),selUserProfileRow.get("USMT_BACKUP_USER_ID"), 0)).getFirstValue("BackupUserProfileRel", "USER_PROFILE_ID");
				Object usmtUserPassword = null;
				Long mappingID;
				// This must use the same condition that chose the iterator above. The MAC rows
				// carry USER_MAC_MAPPING_ID and the template rows carry USER_PROFILE_MAPPING_ID.
				if((templateOverride == 1) && macUserMigrationState == 1){
					mappingID = Long.parseLong(selUserProfileRow.get("USER_MAC_MAPPING_ID").toString());
					usmtUserPassword = userProfileToMacRelDO.getValue("MacUsmtUserPassword", "USMT_USER_PASSWORD",new Criteria(Column.getColumn("UserProfileToMacRel", "USER_MAC_MAPPING_ID"),mappingID, 0));
				}
				else{
					mappingID = Long.parseLong(selUserProfileRow.get("USER_PROFILE_MAPPING_ID").toString());
					usmtUserPassword = postDeploymentDO.getValue("TemplateUsmtUserPassword", "USMT_USER_PASSWORD",new Criteria(Column.getColumn("UserProfileToTemplateRel", "USER_PROFILE_MAPPING_ID"),mappingID, 0));
				}
				// A profile without a stored password gets the global default and is flagged. The
				// flag later decides whether password expiry applies.
				Boolean  setDefaultPassword = (usmtUserPassword == null) ? true : false;
							
				if(setDefaultPassword){	
					usmtUserPassword = OSDUtil.getInstance().getUSMTDefaultUserPassword();
				}
							
				Row restoreUserProfileRelRow = populateRestoreUserProfileRelTable(userProfileID, setDefaultPassword, usmtUserPassword.toString());
				restoreUserProfileRelRow.set("USMT_RESTORE_ID", usmtRestoreDetailsRow.get("USMT_RESTORE_ID"));
				postDeploymentInProgressDO.addRow(restoreUserProfileRelRow);
			}	
		}
		OSDUtil.getInstance().getPersistence().add(postDeploymentInProgressDO);
		}catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populatePostDeploymentTables", e);
		}
	}

	/**
	 * Adds one SID-change status row for the deployment, in the not-started state.
	 */
	public Row populateSIDChangeTable(Long deploymentID) throws Exception {
		try {
			Row sidChangeRow = new Row("PDSIDChange");
			sidChangeRow.set("DEPLOYMENT_ID", deploymentID);
			sidChangeRow.set("STATUS", -1);
			sidChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return sidChangeRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateSIDChangeTable", e);
			throw e;
		}
	}

	public Row populateComputerNameChangeTable(Long deploymentID) throws Exception {
		try {
			Row computerNameChangeRow = new Row("PDComputerNameChange");
			computerNameChangeRow.set("DEPLOYMENT_ID", deploymentID);
			computerNameChangeRow.set("STATUS", -1);
			computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return computerNameChangeRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateComputerNameChangeTable", e);
			throw e;
		}
	}

	public Row populateDomainChangeTable(Long deploymentID) throws Exception {
		try {
			Row domainChangeRow = new Row("PDDomainChange");
			domainChangeRow.set("DEPLOYMENT_ID", deploymentID);
			domainChangeRow.set("STATUS", -1);
			domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return domainChangeRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateDomainChangeTable", e);
			throw e;
		}
	}

	/**
	 * Adds one row per deployment user. It is called once for each mapping row.
	 */
	public Row populateUserAccountsTable(Long deploymentID, Long deploymentUserId) throws Exception {
		try {
			Row userAccountRow = new Row("PDUserManagement");
			userAccountRow.set("DEPLOYMENT_ID", deploymentID);
			userAccountRow.set("DEPLOYMENT_USER_ID", deploymentUserId);
			userAccountRow.set("STATUS", -1);
			userAccountRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return userAccountRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateUserAccountsTable", e);
			throw e;
		}
	}

	public Row populateDomainUserAccountsTable(Long deploymentID, Long domainUserId) throws Exception {
		try {
			Row userAccountRow = new Row("PDDomainUserManagement");
			userAccountRow.set("DEPLOYMENT_ID", deploymentID);
			userAccountRow.set("DOMAIN_USER_ACCOUNT_ID", domainUserId);
			userAccountRow.set("STATUS", -1);
			userAccountRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return userAccountRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateDomainUserAccountsTable", e);
			throw e;
		}
	}

	public Row populateDomainOUTable(Long deploymentID, Long domainOUID) throws Exception {
		try {
			Row ouStatusRow = new Row("PDDomainOUManagement");
			ouStatusRow.set("DEPLOYMENT_ID", deploymentID);
			ouStatusRow.set("DOMAIN_OU_ID", domainOUID);
			ouStatusRow.set("STATUS", -1);
			ouStatusRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return ouStatusRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateDomainOUTable", e);
			throw e;
		}
	}

	/**
	 * Builds the restore row for a backup. The backup's branch office is read from
	 * ShareRepoToBranchOfficeRel, so the backup details must include that table.
	 */
	public Row populateUsmtRestoreDetailsTable(Long macAddressId, Long timeStamp, Long usmtBackupID, Long roID) throws Exception {
		try {
			DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"),usmtBackupID, 0));
			long usmtBackupROId = Long.parseLong(usmtBackupDetailsDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			Row usmtRestoreDetailsRow = new Row("USMTRestoreDetails");
			usmtRestoreDetailsRow.set("MAC_ADDRESS_ID", macAddressId);
			usmtRestoreDetailsRow.set("TIMESTAMP", timeStamp);
			usmtRestoreDetailsRow.set("USMT_BACKUP_ID", usmtBackupID);
			// Status -2 marks a restore whose requested branch office differs from the backup's. A
			// null roID skips the check and gives the normal not-started status -1.
			if(roID != null && roID != usmtBackupROId){
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", -2);
				usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH", new Object[0]));
				// REMARKS_EN keeps an English form of the same message next to the localized
				// REMARKS.
				usmtRestoreDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH", new Object[0]), null));
			}else{
			usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", -1);
			usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			usmtRestoreDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.NOT_STARTED", new Object[0]), null));
			}
			return usmtRestoreDetailsRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateUsmtRestoreDetailsTable", e);
			throw e;
		}
	}

	/**
	 * Expiry is looked up only when the default password is used. A user-supplied password always
	 * has expiry false.
	 */
	public Row populateRestoreUserProfileRelTable(Long userProfileID, Boolean setDefaultPassword, String usmtUserPassword) throws Exception {
		try {
			Row restoreUserProfileRelRow = new Row("RestoreUserProfileRel");
			restoreUserProfileRelRow.set("USER_PROFILE_ID", userProfileID);
			restoreUserProfileRelRow.set("SET_DEFAULT_PASSWORD", setDefaultPassword);
			boolean usmtExpirePassword = setDefaultPassword ? OSDUtil.getInstance().getUSMTExpirePasswordStatus() : false;
			restoreUserProfileRelRow.set("USMT_EXPIRE_PASSWORD", usmtExpirePassword);
			restoreUserProfileRelRow.set("USMT_USER_PASSWORD", usmtUserPassword);
			return restoreUserProfileRelRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateUsmtRestoreDetailsTable", e);
			throw e;
		}
	}

	/**
	 * DEPLOYMENT_PACKAGE_ID is copied from the package row's PACKAGE_ID.
	 */
	public Row populatePackageTable(Long deploymentID, Row packageRow) throws Exception {
		try {
			Row packageManagementRow = new Row("PDPackageManagement");
			packageManagementRow.set("DEPLOYMENT_ID", deploymentID);
			packageManagementRow.set("DEPLOYMENT_PACKAGE_ID", packageRow.get("PACKAGE_ID"));
			packageManagementRow.set("STATUS", -1);
			packageManagementRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return packageManagementRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populatePackageTable", e);
			throw e;
		}
	}

	public Row populateDriverInstallationTable(Long deploymentID) throws Exception {
		try {
			Row driverInstallationRow = new Row("PDDriverInProgress");
			driverInstallationRow.set("DEPLOYMENT_ID", deploymentID);
			driverInstallationRow.set("STATUS", -1);
			driverInstallationRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return driverInstallationRow;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateDriverInstallationTable", e);
			throw e;
		}
	}
}
