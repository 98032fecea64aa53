/*
 * Builds read queries that start at USMTBackupDetails, join the tables a backup caller needs, and
 * run through the shared persistence handle from OSDCommonUtil. Each method sets the caller's
 * optional criteria on its query and returns the fetched DataObject. A DataAccessException is
 * logged as a warning and turns into a null return, so callers must check for null. Only the
 * version storage query adds its own success filter. One lazily created instance serves every
 * caller.
 */
package com.me.osd.imaging.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class USMTBackupUtil {

    private static Logger	 osdLogger	  = Logger.getLogger( "OSDLogger" );
    private static USMTBackupUtil backupUtil = null;

    private USMTBackupUtil(){}

    public static USMTBackupUtil getInstance() {

	// Creates the instance on the first call and hands back that same one afterwards; the private
	// constructor leaves this as the only way to get one.
	backupUtil = (backupUtil == null) ? new USMTBackupUtil() : backupUtil;
	return backupUtil;
    }
    
    /**
     * Gets Backup and version detail along with storage location details
     * @param criteria specifies the condition to get data from database
     * @return complete backup version DO  
     */
    public DataObject getBackupVersionStorageDO(Criteria criteria) {
        
        // Stays null when the query throws, which is what the caller then receives.
        DataObject backupDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            
            // All five joins here are inner, so a backup appears only if it has a version row, a
            // share repository with a branch office relation and branch office, and an OSD
            // resource.
            query.addJoin(new Join("USMTBackupDetails", "USMTBackupVersionDetails", new String [] 
                    {"USMT_BACKUP_ID"}, new String[] {"USMT_BACKUP_ID"}, Join.INNER_JOIN));
            // The backup's USMT_LOCATION_ID column holds a share repository ID, which is how the
            // storage location is found.
            query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String [] 
                    {"USMT_LOCATION_ID"}, new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", 
                    new String[] {"SHARE_REPOSITORY_ID"}, new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", 
                    new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String [] 
                    {"OSD_RESOURCE_ID"}, new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            
            // Status 1 is required on both the backup and its version row, and these conditions
            // apply even when the caller passes null.
            Criteria successBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), 
                    1, QueryConstants.EQUAL);
            
            successBackupCriteria = successBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"), 
                    1, QueryConstants.EQUAL));
            
            // With null criteria the query uses the success filter alone; otherwise, say with a
            // criteria on one backup ID, it becomes that criteria AND both status checks.
            criteria = (criteria != null) ? criteria.and(successBackupCriteria) : successBackupCriteria;
            
            query.setCriteria(criteria);
            backupDO = OSDCommonUtil.getInstance().getPersistence().get(query);
            
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Caught exception while getting USMT Backup Version Storage DO : ", e);
        }
        return backupDO;
    }

    /**
     * Get Backup and User Profiles details DO
     * @param criteria specifies condition to get User Profiles from database
     * @return DB DataObject
     */
    public DataObject getBackupUserProfileDO(Criteria criteria) {
        
        DataObject backupDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            
            // Left joins keep backups that have no linked user profiles, so they still match the
            // caller's criteria.
            query.addJoin(new Join("USMTBackupDetails", "BackupUserProfileRel", new String [] 
                    {"USMT_BACKUP_ID"}, new String[] {"USMT_BACKUP_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] 
                    {"USER_PROFILE_ID"}, new String [] {"USER_PROFILE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            // No status filter is added here, so the caller's criteria is the only restriction.
            query.setCriteria(criteria);
            backupDO = OSDCommonUtil.getInstance().getPersistence().get(query);
            
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Caught exception while getting USMT Backup User Profile DO : ", e);
        }
        return backupDO;
    }
    
    /**
     * Get data object of backup along with domain side for resource
     * @param criteria Specifies condition to get data from database
     * @return Complete backup DO
     */
    public DataObject getBackupDomainDO(Criteria criteria) {
        DataObject backup = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            
            query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String [] 
                    {"OSD_RESOURCE_ID"}, new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            // The domain is found by matching the resource's COMPUTER_DOMAIN_NAME to
            // Resource.NAME; as a left join, a backup whose domain has no Resource row is still
            // returned.
            query.addJoin(new Join("OSDResource", "Resource", new String[] 
                    {"COMPUTER_DOMAIN_NAME"}, new String [] {"NAME"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[] 
                    {"OSD_RESOURCE_ID"}, new String [] {"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            // Manufacturer and model hang off the computer mapping and are optional too, while the
            // OSDResource join above is inner and required.
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[] 
                    {"MANUFACTURER_ID"}, new String [] {"MANUFACTURER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] {"MODEL_ID"}, 
                    new String[] {"MODEL_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            backup = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Backup Resource DO", e);
        }
        return backup;
    }
    
    
    
}
