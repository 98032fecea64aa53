/*
 * Stores and loads per-machine computer settings in a relational store and links each settings row
 * to child tables for domain, domain OU, local users, domain users, user profiles and USMT backup.
 * Each child table has a delete method and an add method, both taking a list of settings IDs. The
 * delete methods remove rows by an IN match on MAC_SETTINGS_ID. The add methods only insert, so
 * existing mapping rows stay unless the matching delete runs first. Read methods build criteria
 * and funnel into two query methods: one joins only the MAC table, the other left-joins every
 * child table.
 */
package com.me.osd.customizedeployment.core;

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
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.core.OSDDomainUtil;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerSettingsUtil {
	
	/**
     * Logger Object
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Holds the single instance that getInstance creates on its first call; it is null until then.
     */
    private static ComputerSettingsUtil computerSettingsUtil = null;
    
    OSDCommonService commonService = new OSDCommonService();
    
    /**
     * Private, so instances can only be obtained through getInstance.
     */
    private ComputerSettingsUtil(){}
    
    /**
     * Creates a ComputerSettingsUtil Object if it is null and returns the same.
     * @return computerSettingsUtil Object
     */
    public static ComputerSettingsUtil getInstance(){
    	// Creates the instance on the first call and returns the same object on every later call.
    	computerSettingsUtil = computerSettingsUtil == null ? new ComputerSettingsUtil() : computerSettingsUtil;
    	return computerSettingsUtil;
    }
    
    /**
	 * Method to get the Computer Settings Details matching the given criteria.
	 * @param criteria
	 * @return computerSettingsDO, or null on failure
	 */
	public DataObject getComputerSettingsDO ( Criteria criteria ){
		DataObject computerSettingsDO = null;
		try{
			SelectQuery query = new SelectQueryImpl ( Table.getTable ( "MACToComputerSettings" ));
			// The inner join drops any settings row whose MAC_ADDRESS_ID has no
			// DeployedMACAddresses row, so such settings are never returned by any overload that
			// routes here.
			query.addJoin(new Join("MACToComputerSettings", "DeployedMACAddresses",
					new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
			query.setCriteria( criteria );
			// A null table with "*" selects every column of both joined tables, so the result
			// carries DeployedMACAddresses rows alongside the settings rows.
			query.addSelectColumn(Column.getColumn ( null, "*"));
			computerSettingsDO = OSDCommonUtil.getInstance().getPersistence().get( query );
		}
		catch (DataAccessException e) {
			// On DataAccessException the variable stays null, so callers must check for null
			// (failure) as well as isEmpty (no match), as modifyComputerSettings does.
			osdLogger.log(Level.WARNING,"Exception occurred while getting ComputerSettings DO", e);
		}
		return computerSettingsDO;
	}
	
	/**
	 * Method to get the Computer Settings for the given Computer Settings ID.
	 * @param computerSettingsID
	 * @return computerSettingsDO
	 */
	public DataObject getComputerSettingsDO ( Long computerSettingsID ){
		try{
			Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), computerSettingsID, 
					QueryConstants.EQUAL);
			return getComputerSettingsDO(criteria);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting ComputerSettings DO", e);
			// Only unchecked exceptions can reach this catch, because the criteria overload
			// handles DataAccessException itself; rethrowing therefore needs no throws clause, and
			// the caller still receives the exception after it is logged.
			throw e;
		}
	}
	
	/**
	 * Method to get the Computer Settings for the given Computer Settings IDs.
	 * @param computerSettingsIDList
	 * @return computerSettingsDO
	 */
	public DataObject getComputerSettingsDO ( List computerSettingsIDList ){
		try{
			// A null list makes toArray throw NullPointerException, which the catch logs and
			// rethrows.
			Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), computerSettingsIDList.toArray(), 
					QueryConstants.IN);
			return getComputerSettingsDO(criteria);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting ComputerSettings DO", e);
			throw e;
		}
	}

	
	/**
	 * Method to get the Computer Settings to which the Mac Address Belongs.
	 * @param macAddressID
	 * @return computerSettingsDO
	 */
	public DataObject getComputerSettingsDOForMac ( Long macAddressID ){
		try{
			// Filters on MAC_ADDRESS_ID instead of the settings key, so the lookup starts from a
			// MAC rather than from a settings ID.
			Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressID, 
					QueryConstants.EQUAL);
			return getComputerSettingsDO(criteria);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting ComputerSettings DO", e);
			throw e;
		}
	}

	/**
	 * Method to add Computer Settings for the given Mac Address.
	 * @param macAddressID
	 * @param computerSettingsMap
	 * @return computerSettingsDO
	 */
	public DataObject addComputerSettings ( Long macAddressID, Map computerSettingsMap ){
		DataObject computerSettingsDO = null;
		try{
			computerSettingsDO =  OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			Row computerSettingsRow = new Row( "MACToComputerSettings" );
			computerSettingsRow.set( "MAC_ADDRESS_ID",  macAddressID);
			// Map.get returns null for a missing computerName key, so COMPUTER_NAME is then set to
			// null.
			computerSettingsRow.set( "COMPUTER_NAME",  computerSettingsMap.get ("computerName") );
			computerSettingsDO.addRow( computerSettingsRow );
			OSDCommonUtil.getInstance().getPersistence().add( computerSettingsDO );
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while adding Computer Settings.", e);
		}
		// On DataAccessException the returned object still holds the unsaved row, or is null if
		// construction failed, so a non-null result alone does not prove the add succeeded.
		return computerSettingsDO;
	}
	
	/**
	 * Method to update the Computer Settings for the given Computer Settings IDs.
	 * @param computerSettingsIDList
	 * @param computerSettingsMap
	 */
	public DataObject modifyComputerSettings (List computerSettingsIDList, Map computerSettingsMap){
		DataObject computerSettingsDO = null;
		try{
			// Loading through the list overload inherits its inner join, so settings without a
			// DeployedMACAddresses row are neither found nor updated.
			computerSettingsDO =  getComputerSettingsDO(computerSettingsIDList);
			// This call can return null when the lookup fails, in which case nothing is
			// updated and null is returned.
			if( computerSettingsDO != null && !computerSettingsDO.isEmpty() ){
				// The new name comes from the computerName key, and the update writes back the
				// whole loaded DataObject in one call.
				computerSettingsDO.set( "MACToComputerSettings", "COMPUTER_NAME", computerSettingsMap.get ("computerName"));
				OSDCommonUtil.getInstance().getPersistence().update(  computerSettingsDO );
			}
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while updating Computer Settings.", e);
		}
		// If update throws, the returned object still carries the changed name even though it was
		// not stored.
		return computerSettingsDO;
	}
	
	/**
	 * Method to delete the Computer Settings for the given Computer Settings IDs
	 * @param computerSettingsIDList
	 * @return TRUE if deleted, FALSE otherwise
	 */
	public Boolean deleteComputerSettings (List computerSettingsIDList){
		try{
			// Returns TRUE whenever delete throws no DataAccessException, including when no row
			// matched; a null list throws from toArray, and that exception is not caught here.
			Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), computerSettingsIDList.toArray(), 
					QueryConstants.IN);
			OSDCommonUtil.getInstance().getPersistence().delete ( criteria );
			return Boolean.TRUE;
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while deleting Computer Settings", e);
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Method to delete the Domain Details from ComputerSettings table
	 * @param computerSettingsIDList
	 */
	public void deleteDomainDetailsFromComputerSettings ( List computerSettingsIDList ){
		try {
			// Removes every MacSettingsDomains row for the listed settings; a failure is only
			// logged, so the caller cannot detect it.
			Criteria criteria = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), computerSettingsIDList.toArray(), 
					QueryConstants.IN);
			OSDCommonUtil.getInstance().getPersistence().delete ( criteria );
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while deleting Domain details from Computer Settings", e);
		}		
	}

	/**
	 * Method to add Domain details for the specified Computer Settings
	 * @param computerSettingsIDList
	 * @param domainName
	 * @param credentialID
	 */
	public DataObject addDomainForComputerSettings(List computerSettingsIDList, String domainName, Long credentialID) {
		DataObject domainSettingsDO = null;
		try{
			domainSettingsDO =  OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			// Builds one row per settings ID, all sharing the same domain name and credential; for
			// example, IDs [5, 9] give two rows.
			for (Object computerSettingsID : computerSettingsIDList.toArray()) {
				Row domainSettingsRow = new Row( "MacSettingsDomains" );
				domainSettingsRow.set( "MAC_SETTINGS_ID",  computerSettingsID);
				domainSettingsRow.set( "DOMAIN_NAME",  domainName );
				domainSettingsRow.set( "SET_CREDENTIAL_ID",  credentialID );
				domainSettingsDO.addRow( domainSettingsRow );
			}
			// All rows are written by a single add call.
			OSDCommonUtil.getInstance().getPersistence().add( domainSettingsDO );
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while adding Domain to Computer Settings.", e);
		}
		return domainSettingsDO;
	}
	
	/**
	 * Method to delete the Local Users Details from Computer Settings table
	 * @param computerSettingsIDList
	 */
	public void deleteLocalUsersFromComputerSettings ( List computerSettingsIDList ){
		try {
			Criteria criteria = new Criteria(Column.getColumn("MacToUserMapping", "MAC_SETTINGS_ID"), computerSettingsIDList.toArray(), 
					QueryConstants.IN);
			OSDCommonUtil.getInstance().getPersistence().delete ( criteria );
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while deleting Local Users from Computer Settings", e);
		}		
	}

	/**
	 * Method to add Local Users details for the specified Computer Settings
	 * @param computerSettingsIDList
	 * @param localUserIDList
	 */
	public DataObject addLocalUsersForComputerSettings(List computerSettingsIDList, List localUserIDList) {
		DataObject localUserSettingsDO = null;
		try{
			localUserSettingsDO =  OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			// Builds the cross product of users and settings; for example, two user IDs and three
			// settings IDs give six MacToUserMapping rows.
			Iterator localUserIDIte = localUserIDList.iterator();
			while(localUserIDIte.hasNext()){
				// Going through toString accepts IDs held as Long or as numeric String; a
				// non-numeric value throws NumberFormatException, which is not caught.
				Long localUserID = Long.parseLong(localUserIDIte.next().toString());
				for (Object computerSettingsID : computerSettingsIDList.toArray()) {
					Row domainSettingsRow = new Row( "MacToUserMapping" );
					domainSettingsRow.set( "MAC_SETTINGS_ID",  computerSettingsID);
					domainSettingsRow.set( "DEPLOYMENT_USER_ID",  localUserID);
					localUserSettingsDO.addRow( domainSettingsRow );
				}
			}
			OSDCommonUtil.getInstance().getPersistence().add( localUserSettingsDO );
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while adding Local users to Computer Settings.", e);
		}
		return localUserSettingsDO;
	}
	
	/**
	 * Method to delete the Domain Users Details from Computer Settings table
	 * @param computerSettingsIDList
	 */
	public void deleteDomainUsersFromComputerSettings ( List computerSettingsIDList ){
		try {
			Criteria criteria = new Criteria(Column.getColumn("MacToDomainUserMapping", "MAC_SETTINGS_ID"), computerSettingsIDList.toArray(), 
					QueryConstants.IN);
			OSDCommonUtil.getInstance().getPersistence().delete ( criteria );
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while deleting Domain Users from Computer Settings", e);
		}		
	}

	
	/**
	 * Method to add Domain users details for the specified Computer Settings
	 * @param computerSettingsIDList
	 * @param domainUsersList
	 * @param domainDetailsMap
	 */
	public DataObject addDomainUsersForComputerSettings(List computerSettingsIDList, List domainUsersList, Map domainDetailsMap) {
		DataObject domainUsersSettingsDO = null;
		try{
			// Loaded once before the loop and used as the lookup of existing DomainUserAccounts
			// rows for every user in the list.
			DataObject domainUsersDO = DeploymentUsersUtil.getInstance().getDomainUsersDO ( null );
			domainUsersSettingsDO =  OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			// toString on a missing key throws NullPointerException, which escapes because only
			// DataAccessException is caught, so nothing is added.
			String domainName = domainDetailsMap.get("domainName").toString();
			String adDomainName = domainDetailsMap.get("adDomainName").toString();
			Iterator domainUsersIte = domainUsersList.iterator();
			while(domainUsersIte.hasNext()){
				Map domainUserMap = (Map) domainUsersIte.next();
				String domainUserName = domainUserMap.get( "userName" ).toString();
				String domainGroupName = domainUserMap.get( "groupName" ).toString();
				String guid = domainUserMap.get( "guid" ).toString();
				Row domainUserRow = new Row( "DomainUserAccounts" );
				domainUserRow.set( "DOMAIN_NAME",  domainName );
				domainUserRow.set( "DOMAIN_DNS_NAME",  adDomainName );
				domainUserRow.set( "USER_ACCOUNT_NAME",  domainUserName );
				domainUserRow.set( "USER_ACCOUNT_GROUP_NAME",  domainGroupName );
				// getRow matches on the four columns set so far; the GUID is set only after the
				// match, so a changed GUID still finds the existing account.
				if ( domainUsersDO.getRow( "DomainUserAccounts", domainUserRow ) == null ){
					domainUserRow.set( "USER_ACCOUNT_GUID",  guid );
					// The new account row goes into the same DataObject as its mapping rows, so
					// the single add at the end inserts both.
					domainUsersSettingsDO.addRow( domainUserRow );
				}
				else{
					domainUserRow = domainUsersDO.getRow( "DomainUserAccounts", domainUserRow );
					domainUserRow.set( "USER_ACCOUNT_GUID",  guid );
					// The existing row's GUID is refreshed and the whole domainUsersDO is updated,
					// once for each matched user, before the final add runs.
					OSDCommonUtil.getInstance().getPersistence().update( domainUsersDO );
				}
				
				for (Object computerSettingsID : computerSettingsIDList.toArray()) {
					Row domainUsersSettingsRow = new Row( "MacToDomainUserMapping" );
					domainUsersSettingsRow.set( "MAC_SETTINGS_ID",  computerSettingsID);
					// The account ID comes from either the new row or the existing one, whichever
					// the branch above chose.
					domainUsersSettingsRow.set( "DOMAIN_USER_ACCOUNT_ID",  domainUserRow.get("DOMAIN_USER_ACCOUNT_ID"));
					domainUsersSettingsDO.addRow( domainUsersSettingsRow );
				}
				
			}
			OSDCommonUtil.getInstance().getPersistence().add( domainUsersSettingsDO );
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while adding Domain users to Computer Settings.", e);
		}
		return domainUsersSettingsDO;
	}
	
	/**
	 * Method to delete the Domain OU Details from Computer Settings table
	 * @param computerSettingsIDList
	 */
	public void deleteOUFromComputerSettings ( List computerSettingsIDList ){
		try {
			Criteria criteria = new Criteria(Column.getColumn("MacToDomainOUMapping", "MAC_SETTINGS_ID"), computerSettingsIDList.toArray(), 
					QueryConstants.IN);
			OSDCommonUtil.getInstance().getPersistence().delete ( criteria );
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while deleting Domain OU from Computer Settings", e);
		}		
	}

	/**
	 * Method to add Domain OU details for the specified Computer Settings
	 * @param computerSettingsIDList
	 * @param ouName
	 * @param ouDistinguishedName
	 */
	public DataObject addOUForComputerSettings(List computerSettingsIDList, String ouName, String ouDistinguishedName) {
		DataObject domainOUSettingsDO = null;
		try{
			domainOUSettingsDO =  OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			// Looks up an existing DomainOU by label and distinguished name, so a known pair is
			// reused instead of being inserted again.
			DataObject domainOUDO = OSDDomainUtil.getInstance().getDomainOUDO( ouName, ouDistinguishedName );
			Row domainOURow = null;
			if ( domainOUDO.isEmpty() ){
				domainOURow = new Row( "DomainOU" );
				domainOURow.set( "OU_LABEL_NAME",  ouName );
				domainOURow.set( "OU_DISTINGUISHED_NAME",  ouDistinguishedName );
				domainOUSettingsDO.addRow( domainOURow );
			}
			else{
				// If several rows match, only the first is linked.
				domainOURow = domainOUDO.getFirstRow("DomainOU");
			}
			for (Object computerSettingsID : computerSettingsIDList.toArray()) {
				Row domainOUSettingsRow = new Row( "MacToDomainOUMapping" );
				domainOUSettingsRow.set( "MAC_SETTINGS_ID",  computerSettingsID);
				// When the OU row is new, it sits in the same DataObject as these mapping rows and
				// is stored by the same add.
				domainOUSettingsRow.set( "DOMAIN_OU_ID",  domainOURow.get("DOMAIN_OU_ID") );
				domainOUSettingsDO.addRow( domainOUSettingsRow );
			}
			OSDCommonUtil.getInstance().getPersistence().add( domainOUSettingsDO );
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while adding OU to Computer Settings.", e);
		}
		return domainOUSettingsDO;
	}
	
	/**
	 * Method to delete the User Profile and USMT Backup Details from Computer Settings
	 * @param computerSettingsIDList
	 */
	public void deleteUserProfilesFromComputerSettings ( List computerSettingsIDList ){
		try {
			Criteria criteria = new Criteria(Column.getColumn("UserProfileToMacRel", "MAC_SETTINGS_ID"), computerSettingsIDList.toArray(), 
					QueryConstants.IN);
			OSDCommonUtil.getInstance().getPersistence().delete ( criteria );
			// Profile relations are deleted before the backup relation; both share one try, so if
			// the first delete fails the second is skipped.
			criteria = new Criteria(Column.getColumn("USMTBackupToMacRel", "MAC_SETTINGS_ID"), computerSettingsIDList.toArray(), 
					QueryConstants.IN);
			OSDCommonUtil.getInstance().getPersistence().delete ( criteria );
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while deleting User Profiles from Computer Settings", e);
		}		
	}

	/**
	 * Method to add User Profile details for the specified Computer Settings
	 * @param computerSettingsIDList
	 * @param backupID
	 * @param userProfilesList
	 */
	public DataObject addUserProfilesForComputerSettings(List computerSettingsIDList, Long backupID, List userProfilesList) {
		DataObject userProfileDO = null;
		try{
			userProfileDO =  OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			// For each settings ID, writes one relation row per profile, an optional password row,
			// and one backup row; for example, two IDs and three profiles with one password give 2
			// × (3 + 1 + 1) = 10 rows.
			for (Object computerSettingsID : computerSettingsIDList.toArray()) {
				Iterator userProfileIte = userProfilesList.iterator();
				while ( userProfileIte.hasNext() ){
					Map userProfileMap = (Map) userProfileIte.next();
					Row userProfileRow = new Row( "UserProfileToMacRel" );
					userProfileRow.set( "MAC_SETTINGS_ID",  computerSettingsID);
					userProfileRow.set( "USMT_BACKUP_USER_ID", userProfileMap.get( "backupUserID" ) );
					if( userProfileMap.containsKey( "password" )){
						Row macUserPasswordRow = new Row( "MacUsmtUserPassword" );
						// The mapping ID is read from the profile row before it is stored; both
						// rows go into the same DataObject and are written by the one add.
						macUserPasswordRow.set( "USER_MAC_MAPPING_ID", userProfileRow.get( "USER_MAC_MAPPING_ID" ) );
						macUserPasswordRow.set( "USMT_USER_PASSWORD", userProfileMap.get( "password" ) );
						userProfileDO.addRow( macUserPasswordRow );
					}
					userProfileDO.addRow( userProfileRow );
				}
				// The backup link is added once per settings ID, and only when there is at least
				// one profile.
				if( !userProfilesList.isEmpty() ){
					Row usmtMacRelRow = new Row( "USMTBackupToMacRel" );
					usmtMacRelRow.set( "MAC_SETTINGS_ID",  computerSettingsID);
					usmtMacRelRow.set( "USMT_BACKUP_ID",  backupID);
					userProfileDO.addRow( usmtMacRelRow );
				}
			}
			OSDCommonUtil.getInstance().getPersistence().add( userProfileDO );
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while adding User Profiles to Computer Settings.", e);
		}
		return userProfileDO;
	}
	
	/**
	 * Method to get the Complete Details of Computer Settings
	 * @param computerSettingsID
	 * @return computerSettingsDO
	 */
	public DataObject getCompleteComputerSettingsDO ( Long computerSettingsID ){
		Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), computerSettingsID, 
				QueryConstants.EQUAL);
		// Passes an equality match on the settings key to the criteria overload that joins every
		// child table.
		return getCompleteComputerSettingsDO ( criteria );
	}
	
	/**
	 * Method to get the Complete Details of Computer Settings for Mac
	 * @param macAddrID
	 * @return computerSettingsDO
	 */
	public DataObject getCompleteComputerSettingsDOForMac ( Long macAddrID ){
		Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddrID, 
				QueryConstants.EQUAL);
		// Same as the ID form, but the match is on MAC_ADDRESS_ID.
		return getCompleteComputerSettingsDO ( criteria );
	}
	
	/**
	 * Method to get the complete computer settings details
	 * @param criteria
	 * @return computerSettingsDO, or null on failure
	 */
	public DataObject getCompleteComputerSettingsDO ( Criteria criteria ){
		DataObject computerSettingsDO = null;
		try{
			SelectQuery query = new SelectQueryImpl ( Table.getTable ( "MACToComputerSettings" ));
			// This join is inner while all later ones are left joins, so a settings row must have
			// its MAC row but may lack any child rows.
			query.addJoin(new Join("MACToComputerSettings", "DeployedMACAddresses",
					new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
			// Join for Domain Details
			query.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains",
					new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			// The domain is tied to Resource by matching DOMAIN_NAME to NAME, not by a key column.
			query.addJoin(new Join("MacSettingsDomains", "Resource",
					new String[]{"DOMAIN_NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
			query.addJoin(new Join("Resource", "ManagedDomain",
					new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
			// The stored credential is reached through SET_CREDENTIAL_ID.
			query.addJoin(new Join("MacSettingsDomains", "Credential",
					new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
			
			// Join for Domain OU Details
			query.addJoin(new Join("MACToComputerSettings", "MacToDomainOUMapping",
					new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			// The OU details come through the mapping table that addOUForComputerSettings fills.
			query.addJoin(new Join("MacToDomainOUMapping", "DomainOU",
					new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.LEFT_JOIN));
			
			// Join for Domain Users Details
			query.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping",
					new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			// The account rows come through the mapping table that
			// addDomainUsersForComputerSettings fills.
			query.addJoin(new Join("MacToDomainUserMapping", "DomainUserAccounts",
					new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, Join.LEFT_JOIN));
			
			// Join for Local Users Details
			query.addJoin(new Join("MACToComputerSettings", "MacToUserMapping",
					new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			// Local user IDs stored by addLocalUsersForComputerSettings resolve to DeploymentUsers
			// rows here.
			query.addJoin(new Join("MacToUserMapping", "DeploymentUsers",
					new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, Join.LEFT_JOIN));
			
			// Join for USMT Backup Details
			query.addJoin(new Join("MACToComputerSettings", "USMTBackupToMacRel",
					new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			// Backup details hang off the relation row that addUserProfilesForComputerSettings
			// adds once per settings ID.
			query.addJoin(new Join("USMTBackupToMacRel", "USMTBackupDetails",
					new String[]{"USMT_BACKUP_ID"}, new String[]{"USMT_BACKUP_ID"}, Join.LEFT_JOIN));
			
			// Join for User Profiles Details
			query.addJoin(new Join("MACToComputerSettings", "UserProfileToMacRel",
					new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			// Optional per-profile passwords join on USER_MAC_MAPPING_ID, the same column the add
			// method copies into the password row.
			query.addJoin(new Join("UserProfileToMacRel", "MacUsmtUserPassword",
					new String[]{"USER_MAC_MAPPING_ID"}, new String[]{"USER_MAC_MAPPING_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("UserProfileToMacRel", "BackupUserProfileRel",
					new String[]{"USMT_BACKUP_USER_ID"}, new String[]{"USMT_BACKUP_USER_ID"}, Join.LEFT_JOIN));
			// Profile details are reached in two hops, through BackupUserProfileRel by
			// USMT_BACKUP_USER_ID and then by USER_PROFILE_ID.
			query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails",
					new String[]{"USER_PROFILE_ID"}, new String[]{"USER_PROFILE_ID"}, Join.LEFT_JOIN));
			query.setCriteria( criteria );
			// Selecting "*" returns columns from every joined table, so one DataObject holds rows
			// of all these tables for the matched settings.
			query.addSelectColumn(Column.getColumn ( null, "*"));
			computerSettingsDO = OSDCommonUtil.getInstance().getPersistence().get( query );
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting Computer Settings DO.", e);
		}
		// Null only when the query threw DataAccessException.
		return computerSettingsDO;
	}
	
}
