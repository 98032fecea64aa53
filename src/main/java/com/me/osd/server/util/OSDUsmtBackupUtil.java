package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds helpers for USMT backup processing and for fetching the related
 * database records.
 */
public class OSDUsmtBackupUtil
{
    private static OSDUsmtBackupUtil osdUsmtBackupUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized lazy creation means that even under concurrent first calls only one instance is
     * built, and every later call returns it.
     */
    public static synchronized OSDUsmtBackupUtil getInstance()
    {
        if (osdUsmtBackupUtil == null)
        {
            osdUsmtBackupUtil = new OSDUsmtBackupUtil();
        }
        return osdUsmtBackupUtil;
    }

    private String processUsmtBackupDetails(String jsonAsString, Long resourceID, Long clientID) throws Exception
    {
        try
        {
            Object json = getJSONObject(jsonAsString);

            String osdClientDataDir = getOSDClientDataDir();
            osdLogger.log(Level.INFO, "osdClientDataDir : " + osdClientDataDir);

            // The request file is written before anything is sent to the agent. If writing the
            // file throws, the agent is never contacted. The file gets the json.toString() form of
            // the built object, while the agent gets the caller's original string.
            String usmtRequestFilePath = updateUsmtBackupRequestJSONForResource(osdClientDataDir, resourceID, json.toString());

            OSDAgentUtil.getInstance().sendDataToAgent(clientID, jsonAsString);

            return usmtRequestFilePath;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in processUsmtBackupDetails() : ", e);
            // The exception is logged here and then rethrown, so the caller still has to handle
            // it.
            throw e;
        }
    }

    private Object getJSONObject(String jsonAsString) throws Exception
    {
        try
        {
            return JSONCreator.getInstance().getJson(jsonAsString);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in getJSONObject() : ", e);
            throw e;
        }
    }

    private Hashtable<String, Object> getParsedJSON(Object json) throws Exception
    {
        // A fresh Hashtable is passed on every call, so results from earlier parses are never
        // mixed in.
        return JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
    }

    private String getOSDClientDataDir()
            throws Exception
    {
        // The folder is resolved for the current customer, so each customer's request files stay
        // under that customer's data directory.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

        File OSDDirectory = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "osDeployer");

        // mkdir creates only the last folder, and its result is not checked. The client data
        // directory for the customer must already exist, or the later file write is where the
        // failure shows.
        if (!OSDDirectory.exists())
        {
            OSDDirectory.mkdir();
        }

        return OSDDirectory.getAbsolutePath();
    }

    private String updateUsmtBackupRequestJSONForResource(String osdClientDataDir, Long resourceID, String jsonAsString)
            throws Exception
    {
        try
        {
            // Each resource gets its own folder named after its ID under the osDeployer folder, so
            // files for different resources never share a path.
            File OSDResourceDir = new File(osdClientDataDir + File.separator + resourceID);

            if (!OSDResourceDir.exists())
            {
                OSDResourceDir.mkdir();
            }

            // The file name is the same for every request, so each resource's folder holds a
            // single usmtBackupRequest.json.
            File OSDUsmtBackupRequestFile = OSDUtil.getInstance().writeJSONToFile(OSDResourceDir.getAbsolutePath(), "usmtBackupRequest.json", jsonAsString);

            return OSDUsmtBackupRequestFile.getAbsolutePath();
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in updateUsmtBackupRequestJSONForResource() : ", e);
            throw e;
        }
    }

    private DataObject getUSMTResouceDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTResourceDetails"));
            // A null table with "*" selects every column of the queried tables.
            query.addSelectColumn(new Column(null, "*"));
            // A null criteria leaves the query unfiltered, and every row of the table is returned.
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Resource Details DO : ", e);
            throw e;
        }
    }

    /**
     * Criteria and Long overloads share this name, so a bare null argument does not compile
     * without a cast.
     */
    public DataObject getUSMTResouceDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
            // Rows are matched on OSD_RESOURCE_ID. A resource with no rows gives an empty
            // DataObject, not an exception.
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTResourceDetails", "OSD_RESOURCE_ID"), osdResourceID, 0);

            return getUSMTResouceDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            // The inner query method may already have logged this exception, so one failure can
            // appear twice in the log.
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Resource Details DO : ", e);
            throw e;
        }
    }

    public DataObject getUSMTBackupVersionDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupVersionDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Version Details DO : ", e);
            throw e;
        }
    }

    private DataObject getUSMTBackupVersionDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
            // Version details are selected by resource, not by backup ID, so every version for the
            // resource is returned.
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupVersionDetails", "OSD_RESOURCE_ID"), osdResourceID, 0);
            return getUSMTBackupVersionDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Version Details DO : ", e);
            throw e;
        }
    }

    public DataObject getUSMTBackupDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Details DO : ", e);
            throw e;
        }
    }

    public DataObject getUSMTBackupDetailsDO(Long usmtBackupID) throws Exception
    {
        try
        {
            // USMT_BACKUP_ID selects the backup, so at most the rows for that one backup come
            // back.
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0);
            return getUSMTBackupDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup DO : ", e);
            throw e;
        }
    }

    public DataObject getCompleteUSMTBackupDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            // Each join links on the named column pair. The value 2 is used for every join except
            // the error code join, so backups are filtered the same way across all of those
            // tables.
            query.addJoin(new Join("USMTBackupDetails", "USMTBackupVersionDetails", new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" }, 2));
            query.addJoin(new Join("USMTBackupVersionDetails", "USMTResourceDetails", new String[] { "OSD_RESOURCE_ID" }, new String[] { "OSD_RESOURCE_ID" }, 2));
            query.addJoin(new Join("USMTBackupDetails", "USMTComputerDetails", new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" }, 2));
            query.addJoin(new Join("USMTBackupDetails", "BackupUserProfileRel", new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" }, 2));
            query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] { "USER_PROFILE_ID" }, new String[] { "USER_PROFILE_ID" }, 2));
            // The backup's USMT_LOCATION_ID is matched against SHARE_REPOSITORY_ID, so it holds a
            // share repository ID.
            query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String[] { "USMT_LOCATION_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID"}, new String[] {"SHARE_REPOSITORY_ID" }, 2));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails",new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID" }, 2));
            // Manufacturer and Model are reached only through OSDResource and
            // OSDImageComputerMapping. If this chain is removed, the two joins below lose their
            // link to the backup.
            query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String[] { "OSD_RESOURCE_ID" }, new String[] { "OSD_RESOURCE_ID" }, 2));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[] { "OSD_RESOURCE_ID" }, new String[] { "OSD_RESOURCE_ID" }, 2));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] { "MODEL_ID" }, new String[] { "MODEL_ID" }, 2));
            // This join uses 1, unlike the 2 used for the other joins. Changing either value
            // changes which backups are returned.
            query.addJoin(new Join("USMTBackupDetails", "USMTBackupErrorCode", new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" }, 1));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete USMT Backup Details DO : ", e);
            throw e;
        }
    }

    private DataObject getUSMTComputerDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTComputerDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Computer Details DO : ", e);
            throw e;
        }
    }

    private DataObject getUSMTComputerDetailsDO(Long usmtBackupID) throws Exception
    {
        try
        {
            // Computer details are keyed by the backup, not by the resource.
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTComputerDetails", "USMT_BACKUP_ID"), usmtBackupID, 0);
            return getUSMTComputerDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Computer Details DO : ", e);
            throw e;
        }
    }

    private DataObject getUSMTBackupErrorCodeDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupErrorCode"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Error Code DO : ", e);
            throw e;
        }
    }

    public DataObject getUSMTBackupErrorCodeDO(Long usmtBackupID) throws Exception
    {
        try
        {
            // Error codes are read by backup ID, and a backup with none gives an empty DataObject.
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupErrorCode", "USMT_BACKUP_ID"), usmtBackupID, 0);
            return getUSMTBackupErrorCodeDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Error Code DO : ", e);
            throw e;
        }
    }

    private DataObject getUsmtBackupStorageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            // Only the storage share is joined here, not the version or branch office tables.
            query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String[] { "USMT_LOCATION_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Storage DO : ", e);
            throw e;
        }
    }

    public DataObject getUsmtBackupVersionStorageDO(Criteria criteria) throws Exception
    {
        try
        {
            // Version, storage share, branch office and resource rows are joined in one query, so
            // the caller needs only this lookup for storage paths across versions.
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            query.addJoin(new Join("USMTBackupDetails", "USMTBackupVersionDetails", new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" }, 2));
            query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String[] { "USMT_LOCATION_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID"}, new String[] {"SHARE_REPOSITORY_ID" }, 2));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails",new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID" }, 2));
            query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String[] { "OSD_RESOURCE_ID" }, new String[] { "OSD_RESOURCE_ID" }, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Version Storage DO : ", e);
            throw e;
        }
    }

    public boolean isUSMTBackupInprogressInResource(Long osdResourceID)
    {
        try
        {
            // A backup counts as in progress only when its status is one of these codes. A status
            // added later that should also block a new backup must be added to this list.
            int[] backupStatusList = {2,6,7,8,9,12,13,14};

            Criteria usmtbackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"), osdResourceID, 0);
            // The status test is ANDed with the resource test, so only this resource's backups are
            // checked.
            usmtbackupCriteria = usmtbackupCriteria.and(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), backupStatusList, 8));

            // One matching row is enough to report true.
            return !getUSMTBackupDetailsDO(usmtbackupCriteria).isEmpty();
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in isUSMTBackupInprogressInResource : ", ex);
        }

        // Any failure, including a database error, ends up here and reports false. Callers cannot
        // tell a failed lookup from a resource with no running backup.
        return false;
    }

    public DataObject getUSMTUserProfileDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt User Profile Details DO : ", e);
            throw e;
        }
    }

    private DataObject getUSMTUserProfileDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
            // User profiles are selected by the resource they were found on.
            Criteria usmtCriteria = new Criteria(Column.getColumn("UserProfileDetails", "OSD_RESOURCE_ID"), osdResourceID, 0);
            return getUSMTUserProfileDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt USer Profile DO : ", e);
            throw e;
        }
    }

    public DataObject getBackupUserProfileRelDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BackupUserProfileRel"));
            // The profile details are joined so that each relation row comes with its profile
            // data.
            query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] { "USER_PROFILE_ID" }, new String[] { "USER_PROFILE_ID" }, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
            throw e;
        }
    }

    public DataObject getBackupUserProfileRelDO(Long usmtBackupID) throws Exception
    {
        try
        {
            // Profiles are looked up for one backup through the relation table.
            Criteria usmtCriteria = new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_ID"), usmtBackupID, 0);
            return getBackupUserProfileRelDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
            throw e;
        }
    }

    private DataObject getUserProfileToTemplateRelDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileToTemplateRel"));
            // The password table uses join type 1, unlike the relation joins elsewhere. Changing
            // it changes which profile mappings come back.
            query.addJoin(new Join("UserProfileToTemplateRel", "TemplateUsmtUserPassword", new String[] { "USER_PROFILE_MAPPING_ID" }, new String[] { "USER_PROFILE_MAPPING_ID" }, 1));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting User Profile to Template Rel DO : ", e);
            throw e;
        }
    }

    private DataObject getUserProfileToTemplateRelDO(Long userProfileMappingID) throws Exception
    {
        try
        {
            // This selects by the mapping ID, so at most one mapping's rows are returned.
            Criteria usmtCriteria = new Criteria(Column.getColumn("UserProfileToTemplateRel", "USER_PROFILE_MAPPING_ID"), userProfileMappingID, 0);
            return getUserProfileToTemplateRelDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting User Profile to Template Rel DO : ", e);
            throw e;
        }
    }

    private DataObject getUserProfileToMACRelDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileToMacRel"));
            // This join uses the same type 1 as the template password join, keyed on the MAC
            // mapping ID.
            query.addJoin(new Join("UserProfileToMacRel", "MacUsmtUserPassword", new String[] { "USER_MAC_MAPPING_ID" }, new String[] { "USER_MAC_MAPPING_ID" }, 1));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting User Profile to MAC Rel DO : ", e);
            throw e;
        }
    }

}
