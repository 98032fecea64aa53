package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDUsmtBackupUtil {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Builds one JSON entry per active backup whose version STATUS is also 1. A null list means no
	 * branch office filter is applied. Exceptions are logged and rethrown.
	 */
	public JSONArray getUsmtBackupDetailsForUI( List<Long> remoteOfficeIDs) throws Exception
	{
		JSONArray usmtBackupDetailsArray = new JSONArray();
		try
		{
			Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), 1 , QueryConstants.EQUAL );
			usmtBackupCriteria = usmtBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"), 1  , QueryConstants.EQUAL ));
			if(remoteOfficeIDs != null)
			{
				// Limits the result to backups whose share repository belongs to one of the given
				// branch offices.
				usmtBackupCriteria = usmtBackupCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeIDs.toArray(), QueryConstants.IN));			
			}
			DataObject usmtBackupDO = getUsmtBackupVersionStorageDO(usmtBackupCriteria);
			if(!usmtBackupDO.isEmpty())
			{
				// The storage location and resource fields are looked up in the same DataObject
				// that the backup rows come from, by matching USMT_LOCATION_ID and
				// OSD_RESOURCE_ID.
				Iterator<Row> usmtBackupRows = usmtBackupDO.getRows("USMTBackupDetails");
				while(usmtBackupRows.hasNext())
				{
					Row usmtBackupRow = usmtBackupRows.next();
					JSONObject usmtBackupDetails = new JSONObject();
					usmtBackupDetails.put("USMT_BACKUP_ID",usmtBackupRow.get("USMT_BACKUP_ID"));
					usmtBackupDetails.put("USMT_BACKUP_NAME", usmtBackupRow.get("USMT_BACKUP_NAME").toString());
					Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), usmtBackupRow.get("USMT_LOCATION_ID"), QueryConstants.EQUAL);
					usmtBackupDetails.put("STORAGE_LOCATION", usmtBackupDO.getRow("ShareRepository", shareRepositoryCriteria).get("STORAGE_LOCATION").toString());
					Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), usmtBackupRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL);
					usmtBackupDetails.put("COMPUTER_DOMAIN_NAME", usmtBackupDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DOMAIN_NAME").toString());
					String dnsName = usmtBackupDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DNS_NAME").toString();
					// A non-blank DNS name marks the computer as part of AD. The flag is stored as
					// the string "true" or "false", not as a boolean.
					if(dnsName != null && !dnsName.trim().equals(""))
					{
						usmtBackupDetails.put("isAD","true");
					}
					else
					{
						usmtBackupDetails.put("isAD","false");
					}
					usmtBackupDetailsArray.put(usmtBackupDetails);
				}
			}
			return usmtBackupDetailsArray;
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Caught in getting USMT Backup details for UI  : ",e);
			throw e;
		}
	}
	/**
	 * Returns an empty object when the template has no USMT relation or the backup is not active
	 * (status 1).
	 */
	public JSONObject getUsmtBackupDetailsForTemplateUI( Long templateID) throws Exception
	{
			JSONObject usmtBackupDetails = new JSONObject();
			try
			{
				DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
				// The post-deployment DataObject contains this table only when the template has a
				// USMT backup attached.
				int usmtMigrationState = postDeploymentDO.containsTable("USMTBackupToTemplateRel")?1:0;
				if(usmtMigrationState == 1)
				{
					Long usmtBackupID = Long.parseLong(postDeploymentDO.getFirstValue("USMTBackupToTemplateRel", "USMT_BACKUP_ID").toString());
					Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), 1  , QueryConstants.EQUAL );
					usmtBackupCriteria = usmtBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL));
					DataObject usmtBackupDO = getUsmtBackupVersionStorageDO(usmtBackupCriteria);
					if(!usmtBackupDO.isEmpty())
					{
						Row usmtBackupRow = usmtBackupDO.getFirstRow("USMTBackupDetails");
						usmtBackupDetails.put("USMT_BACKUP_ID",usmtBackupRow.get("USMT_BACKUP_ID"));
						usmtBackupDetails.put("USMT_BACKUP_NAME", usmtBackupRow.get("USMT_BACKUP_NAME").toString());
						Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), usmtBackupRow.get("USMT_LOCATION_ID"), QueryConstants.EQUAL);
						usmtBackupDetails.put("STORAGE_LOCATION", usmtBackupDO.getRow("ShareRepository", shareRepositoryCriteria).get("STORAGE_LOCATION").toString());
						Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), usmtBackupRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL);
						usmtBackupDetails.put("COMPUTER_DOMAIN_NAME", usmtBackupDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DOMAIN_NAME").toString());
						String dnsName = usmtBackupDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DNS_NAME").toString();
						if(dnsName != null && !dnsName.equals("") && !dnsName.trim().equals(""))
						{
							usmtBackupDetails.put("isAD","true");
						}
						else
						{
							usmtBackupDetails.put("isAD","false");
						}
						// Takes the first branch office row in the DataObject.
						usmtBackupDetails.put("BRANCH_OFFICE_NAME",usmtBackupDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
					    Long postDeploymentActionsID = Long.parseLong(postDeploymentDO.getFirstValue("PostDeploymentActions", "ACTIONS_ID").toString());
					    // Profile details are added only when the template has user profile
					    // relation rows.
					    DataObject completeUserProfileToTemplateRelDO = OSDUsmtBackupUtil.getInstance().getCompleteUserProfileToTemplateRelDO(postDeploymentActionsID);
					    if(completeUserProfileToTemplateRelDO != null && !completeUserProfileToTemplateRelDO.isEmpty()) {
					    	usmtBackupDetails.put("UsmtUserProfileDetails", OSDUsmtBackupUtil.getInstance().getUserProfileDetailsInfoforTemplateUI(completeUserProfileToTemplateRelDO));
					    }
					}
				}
				return usmtBackupDetails;
			}
			catch(Exception e)
			{
				osdLogger.log(Level.WARNING,"Caught in getting USMT Backup details for Template UI  : ",e);
				throw e;
			}
	}
	/**
	 * Exceptions are logged and not rethrown.
	 */
	public void removeUsmtUserProfilesinPostDeployment(String[] usmtBackupIDs) {
		try
		{
			// This criteria is used twice: first to read the ACTIONS_IDs, then to delete the
			// relation rows themselves. The ACTIONS_IDs must be read before the delete.
			Criteria postDeploymentCriteria = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackupIDs , QueryConstants.IN);
			Iterator<Long> postDeploymentActionsIDItr = OSDUtil.getInstance().getPersistence().get("USMTBackupToTemplateRel",postDeploymentCriteria).get("USMTBackupToTemplateRel", "ACTIONS_ID");
			while(postDeploymentActionsIDItr.hasNext()) {
				Long actionsID = postDeploymentActionsIDItr.next();
				Criteria userProfileCriteria = new Criteria(Column.getColumn("UserProfileToTemplateRel", "ACTIONS_ID"), actionsID , QueryConstants.EQUAL);
				OSDUtil.getInstance().getPersistence().delete(userProfileCriteria);
			}
			OSDUtil.getInstance().getPersistence().delete(postDeploymentCriteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE,"Exception in removeUsmtUserProfilesinPostDeployment :",e);
		}
	}
	public void removeUsmtUserProfilesinMacSettings(String[] usmtBackupIDs) {
		try 
		{
			// As above, the MAC_SETTINGS_IDs are read before the relation rows matching this
			// criteria are deleted.
			Criteria macSettingsCriteria = new Criteria(Column.getColumn("USMTBackupToMacRel", "USMT_BACKUP_ID"), usmtBackupIDs , QueryConstants.IN);
			Iterator<Long> macSettingsIDItr = OSDUtil.getInstance().getPersistence().get("USMTBackupToMacRel",macSettingsCriteria).get("USMTBackupToMacRel", "MAC_SETTINGS_ID");
			while(macSettingsIDItr.hasNext()) 
			{
				Long macSettingsID = macSettingsIDItr.next();
				Criteria userProfileCriteria = new Criteria(Column.getColumn("UserProfileToMacRel", "MAC_SETTINGS_ID"), macSettingsID , QueryConstants.EQUAL);
				OSDUtil.getInstance().getPersistence().delete(userProfileCriteria);
			}
			OSDUtil.getInstance().getPersistence().delete(macSettingsCriteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE,"Exception in removeUsmtUserProfilesinMacSettings:",e);
		}		
	}
	public int deleteUsmtBackupFileFromShare(Long usmtBackupID)
	{
		// Stays -1 when the backup row is not found or any step throws, so callers cannot tell
		// those two cases apart from the return value.
		int deleteShareResult = -1;
		try
		{
			Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL);
			// The first ShareRepository row is taken as this backup's storage location.
			DataObject usmtBackupDO = getUsmtBackupStorageDO(usmtCriteria );
			if(!usmtBackupDO.isEmpty())
			{
				Row usmtBackupRow = usmtBackupDO.getFirstRow("USMTBackupDetails");
				Row shareRepositoryRow = usmtBackupDO.getFirstRow("ShareRepository");
				String usmtBackupName = usmtBackupRow.get("USMT_BACKUP_NAME").toString();
				String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
				// Add a trailing backslash so the backup name joins as a child folder and the host
				// parse below always finds a separator. For example, "\\srv01\backups" becomes
				// "\\srv01\backups\", giving the folder "\\srv01\backups\<name>".
				if(sharePath.lastIndexOf('\\') != sharePath.length()-1)
				{
					sharePath = sharePath + '\\' ;
				}
				String usmtBackupFolderPath = sharePath + usmtBackupName ; 
				Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
				String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
				Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
				DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);	
				// Host part of the UNC share path
				String computerName = "";
				// The search starts at index 2 to skip the leading "\\" of the UNC path. The host
				// is the text between that prefix and the next backslash, so "\\srv01\backups\"
				// yields "srv01".
				if(sharePath.indexOf("\\",2)== -1)
				{  
					computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
				}
				else
				{
					computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\",2));
				}
				String domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
				boolean isAD = Boolean.parseBoolean(domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString());
				// credentialDetails holds the user name at [0], the encrypted password at [1] and
				// the number passed to decrypt at [2]. The domain used is the first managed domain
				// linked to this credential.
				deleteShareResult = OSDWinAccessProvider.getInstance().DeleteFolderFromRemote(isAD,computerName, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1],Integer.parseInt(credentialDetails[2])) , usmtBackupFolderPath);
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while deleting Usmt Backup File from Share : ",e);
		}
		return deleteShareResult ;
	}
	
	/**
	 * Returns true if any template with STATUS 1 refers to one of the backups through
	 * PostDeploymentActions. Templates with any other status do not count.
	 */
	public boolean isUsmtBackupsUsedinTemplates(String[] usmtBackupIDs) throws Exception
	{
		try
		{
			Criteria templateCriteria = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
			templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL));

			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
			// Both joins use join type 2, so only templates that have post-deployment actions and
			// a USMT relation are returned.
			query.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 2));
			query.addJoin(new Join("PostDeploymentActions", "USMTBackupToTemplateRel", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, 2));
			query.addSelectColumn(new Column(null, "*"));
			if (templateCriteria != null) {
				query.setCriteria(templateCriteria);
			}
			
			DataObject templateDO = OSDUtil.getInstance().getPersistence().get(query);
			if(templateDO != null && !templateDO.isEmpty()){
				return true;
			}
			return false;
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Caught exception while checking is usmt Backup used in templates : ",e);
			throw e;
		}
	}
	public void deleteUsmtBackupFromDB(String[] usmtBackupIDs) throws Exception
	{
		try
		{
			// Profile rows are removed first because their ACTIONS_ID and MAC_SETTINGS_ID values
			// are read from the relation rows, which these calls delete afterwards. Both calls log
			// and swallow their own exceptions, so this method goes on even if they fail.
			removeUsmtUserProfilesinPostDeployment(usmtBackupIDs);
			removeUsmtUserProfilesinMacSettings(usmtBackupIDs);
			Criteria usmtBackupVersionCriteria = new Criteria(Column.getColumn("USMTBackupVersionDetails", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
			DataObject usmtBackupVersionDetailsDO = getUSMTBackupVersionDetailsDO(usmtBackupVersionCriteria);
			// Versions are marked with status 2 rather than deleted. The UI listing filters on
			// version STATUS 1, so marked backups stop appearing there.
			usmtBackupVersionDetailsDO.set("USMTBackupVersionDetails", "STATUS", 2);
			OSDUtil.getInstance().getPersistence().update(usmtBackupVersionDetailsDO);
			// Each backup ID lowers its resource's available count by one. Two backups on the same
			// resource therefore lower that count by two.
			for (String usmtBackupID : usmtBackupIDs) {
				Long osdResourceID = Long.parseLong(OSDUsmtBackupUtil.getInstance().getUSMTBackupVersionDetailsDO(new Criteria(Column.getColumn("USMTBackupVersionDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL)).getFirstValue("USMTBackupVersionDetails", "OSD_RESOURCE_ID").toString());
				DataObject usmtResourceDetailsDO = getUSMTResouceDetailsDO(new Criteria(Column.getColumn("USMTResourceDetails", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL));
				int avlBackupCount = Integer.parseInt(usmtResourceDetailsDO.getFirstValue("USMTResourceDetails","AVL_USMT_BACKUP_COUNT").toString());
				// The count is clamped at zero, so a count that is already 0 stays 0 instead of
				// going negative.
				avlBackupCount = (avlBackupCount > 0 ? avlBackupCount - 1 : 0);
				usmtResourceDetailsDO.set("USMTResourceDetails","AVL_USMT_BACKUP_COUNT",avlBackupCount);
				OSDUtil.getInstance().getPersistence().update(usmtResourceDetailsDO);
			}
			Criteria restoreCriteria = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
			DataObject usmtRestoreDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(restoreCriteria);
			// The USMTBackupDetails and USMTComputerDetails rows are removed only when no restore
			// and no template relation refers to any of the IDs. Otherwise they remain, and only
			// the version status and counts change.
			if(usmtRestoreDO==null || usmtRestoreDO.isEmpty())
			{
				Criteria templateCriteria = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
				DataObject usmtBackupTemplateDO = getUsmtBackupTemplateDO(templateCriteria);
				if(usmtBackupTemplateDO==null || usmtBackupTemplateDO.isEmpty())
				{
					Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
					OSDUtil.getInstance().getPersistence().delete(usmtBackupCriteria);
					Criteria usmtComputerDetailsCriteria = new Criteria(Column.getColumn("USMTComputerDetails", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
					OSDUtil.getInstance().getPersistence().delete(usmtComputerDetailsCriteria);
					// This is logged at WARNING level even though it reports success.
					osdLogger.log(Level.WARNING, "Usmt Backup deletion success from Data base : ", usmtBackupIDs);
				}
			}						
		}
		catch(DataAccessException e)
		{
			osdLogger.log(Level.WARNING,"Caught exception while deleting usmt Backup from DB : ",e);
			throw e;
		}
	}

}
