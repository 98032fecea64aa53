/*
 * Keeps the server-side records of USMT user-state backups and moves each backup through its
 * numeric USMT_BACKUP_STATUS values, from queueing through agent installation, agent reports and
 * completion or failure. Most members are small query builders over the backup, version, resource,
 * computer, user-profile, progress and error-code tables, usually pairing a Criteria overload with
 * an ID overload, and all reads and writes go through OSDUtil's persistence handle.
 * startUSMTBackupMultiComputer inserts backups at status 14, and initiateOSDAgentInstallation
 * moves a backup to 12 before trying agent installation. startUSMTBackup and the progress, action
 * and error handlers then apply the states carried in parsed agent JSON, and
 * terminateUnprocessedUsmtBackup fails rows against a fifteen-minute cutoff. Shared state lives in
 * the platform cache: Hashtables keyed by backup ID, resource ID or timestamp hold raw JSON, and
 * companion per-key boolean entries flag whether data for that key is present.
 */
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

import com.adventnet.persistence.Row;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import java.util.ArrayList;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.util.List;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import com.me.osd.server.agent.AgentInstallServiceProvider;

/*
 * Handles OSD USMT backups. Starting a backup reads the request data, records the user
 * profiles and computer details, updates the share repository, and sends the start request;
 * on failure the backup is marked as failed.
 */
/**
 * Holds helpers for USMT backup processing and for fetching the related
 * database records.
 */
public class OSDUsmtBackupUtil
{
    /**
     * Lazily created by getInstance and then reused by every caller, including the many internal
     * calls written as getInstance() or OSDUsmtBackupUtil.getInstance() rather than this; the
     * class holds no per-call state apart from the logger.
     */
    private static OSDUsmtBackupUtil osdUsmtBackupUtil = null;
    /**
     * Every method logs to the shared "OSDLogger" logger; catch blocks log here and then either
     * rethrow or fall back to a default result such as false, an empty string, null or a partly
     * filled array.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Static synchronization makes the null check and the construction one atomic step, so
     * concurrent first callers all get the same instance instead of racing to create two.
     */
    public static synchronized OSDUsmtBackupUtil getInstance()
    {
        if (osdUsmtBackupUtil == null)
        {
            osdUsmtBackupUtil = new OSDUsmtBackupUtil();
        }
        return osdUsmtBackupUtil;
    }

    /**
     * Writes the request JSON to disk and then forwards it to the agent of clientID, returning the
     * absolute path of the written usmtBackupRequest.json. The file is written before anything is
     * sent, so a failed write throws before the agent is contacted. Exceptions from either step
     * are logged and rethrown to startUSMTBackup, whose catch then marks the backup failed.
     */
    private String processUsmtBackupDetails(String jsonAsString, Long resourceID, Long clientID) throws Exception
    {
        try
        {
            // The parsed object is used only through its toString form for the file; the agent
            // receives the caller's original string, so the two can differ in formatting but come
            // from the same input.
            Object json = getJSONObject(jsonAsString);

            String osdClientDataDir = getOSDClientDataDir();
            osdLogger.log(Level.INFO, "osdClientDataDir : " + osdClientDataDir);

            // Resolves to <client data dir>/osDeployer/<resourceID>/usmtBackupRequest.json, for
            // example .../osDeployer/42/usmtBackupRequest.json for resource 42.
            String usmtRequestFilePath = updateUsmtBackupRequestJSONForResource(osdClientDataDir, resourceID, json.toString());

            // Sent only after the file write has succeeded; the request file on disk therefore
            // exists for every request that reached this call.
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, jsonAsString);

            return usmtRequestFilePath;
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in processUsmtBackupDetails() : ", e);
            throw e;
        }
    }

    /**
     * Thin wrapper over JSONCreator that only adds a warning log; the original exception is
     * rethrown unchanged so callers see the same type JSONCreator raised.
     */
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

    /**
     * Hands JSONParser a fresh empty Hashtable as its target and returns whatever parseJson
     * produces from it.
     */
    private Hashtable<String, Object> getParsedJSON(Object json) throws Exception
    {
        return JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
    }

    /**
     * Resolves the osDeployer directory under the current customer's client data directory and
     * returns its absolute path, creating it when missing.
     */
    private String getOSDClientDataDir()
            throws Exception
    {
        // The customer ID selects which client data directory is used, so the same call can
        // resolve to different paths for different customers.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

        File OSDDirectory = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "osDeployer");

        if (!OSDDirectory.exists())
        {
            // mkdir creates only the last path level, so the customer's client data directory
            // itself must already exist; the boolean result is not checked, and later file writes
            // are where a missing directory would surface.
            OSDDirectory.mkdir();
        }

        return OSDDirectory.getAbsolutePath();
    }

    /**
     * Ensures a subdirectory named by the resource ID exists under osdClientDataDir and has
     * OSDUtil write the JSON there under the fixed name usmtBackupRequest.json; every request for
     * the same resource targets the same file name. Returns the written file's absolute path, and
     * any exception is logged and rethrown.
     */
    private String updateUsmtBackupRequestJSONForResource(String osdClientDataDir, Long resourceID, String jsonAsString)
            throws Exception
    {
        try
        {
            // The directory name is the decimal form of resourceID, for example "42"; the same
            // single-level mkdir rule applies here, so osdClientDataDir must exist.
            File OSDResourceDir = new File(osdClientDataDir + File.separator + resourceID);

            if (!OSDResourceDir.exists())
            {
                OSDResourceDir.mkdir();
            }

            File OSDUsmtBackupRequestFile = OSDUtil.getInstance().writeJSONToFile(OSDResourceDir.getAbsolutePath(), "usmtBackupRequest.json", jsonAsString);

            return OSDUsmtBackupRequestFile.getAbsolutePath();
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in updateUsmtBackupRequestJSONForResource() : ", e);
            throw e;
        }
    }

    /**
     * Selects every column of USMTResourceDetails; a null criteria leaves the query unfiltered and
     * returns the whole table. Only DataAccessException is caught here, so other exceptions reach
     * the caller without this method's log line.
     */
    private DataObject getUSMTResouceDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTResourceDetails"));
            query.addSelectColumn(new Column(null, "*"));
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
     * Fetches the per-resource counters row by OSD_RESOURCE_ID. Its LAST_USMT_VERSION is advanced
     * by startUSMTBackupMultiComputer and its AVL_USMT_BACKUP_COUNT is raised on completion and
     * lowered in deleteUsmtBackupFromDB. A resource with no backups yet yields an empty
     * DataObject, which startUSMTBackupMultiComputer treats as the cue to insert the row.
     */
    public DataObject getUSMTResouceDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTResourceDetails", "OSD_RESOURCE_ID"), osdResourceID, 0);

            return getUSMTResouceDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Resource Details DO : ", e);
            throw e;
        }
    }

    /**
     * Selects version rows for any criteria; deleteUsmtBackupFromDB passes an IN criteria over
     * several backup IDs, and the completion path passes a single backup ID.
     */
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

    /**
     * Filters on OSD_RESOURCE_ID rather than USMT_BACKUP_ID, so the result can hold one version
     * row for each backup the resource has ever had.
     */
    private DataObject getUSMTBackupVersionDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupVersionDetails", "OSD_RESOURCE_ID"), osdResourceID, 0);
            return getUSMTBackupVersionDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Version Details DO : ", e);
            throw e;
        }
    }

    /**
     * The shared query behind the status-driven methods: in-progress checks, waiting and
     * unprocessed scans, repository capacity checks and status updates all pass their criteria
     * through here. A null criteria returns every backup row.
     */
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

    /**
     * Looks up one backup by USMT_BACKUP_ID; an unknown ID yields an empty DataObject, so callers
     * that need a row must test isEmpty first, as initiateOSDAgentInstallation does.
     */
    public DataObject getUSMTBackupDetailsDO(Long usmtBackupID) throws Exception
    {
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0);
            return getUSMTBackupDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup DO : ", e);
            throw e;
        }
    }

    /**
     * Returns a backup together with its version, resource counters, computer details, user
     * profiles, share repository with branch office, OSD resource with image mapping, manufacturer
     * and model, and error code, all in one DataObject so a caller can read every related table
     * without further queries.
     */
    public DataObject getCompleteUSMTBackupDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            query.addJoin(new Join("USMTBackupDetails", "USMTBackupVersionDetails", new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" }, 2));
            query.addJoin(new Join("USMTBackupVersionDetails", "USMTResourceDetails", new String[] { "OSD_RESOURCE_ID" }, new String[] { "OSD_RESOURCE_ID" }, 2));
            query.addJoin(new Join("USMTBackupDetails", "USMTComputerDetails", new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" }, 2));
            query.addJoin(new Join("USMTBackupDetails", "BackupUserProfileRel", new String[] { "USMT_BACKUP_ID" }, new String[] { "USMT_BACKUP_ID" }, 2));
            query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] { "USER_PROFILE_ID" }, new String[] { "USER_PROFILE_ID" }, 2));
            query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String[] { "USMT_LOCATION_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID"}, new String[] {"SHARE_REPOSITORY_ID" }, 2));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails",new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID" }, 2));
            query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String[] { "OSD_RESOURCE_ID" }, new String[] { "OSD_RESOURCE_ID" }, 2));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[] { "OSD_RESOURCE_ID" }, new String[] { "OSD_RESOURCE_ID" }, 2));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, 2));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] { "MODEL_ID" }, new String[] { "MODEL_ID" }, 2));
            // The error-code join is built with join type 1 while every other join in this query
            // uses type 2; the password-table joins elsewhere in this class use type 1 in the same
            // way.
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

    /**
     * Reads the disk facts (size, drive type, BIOS mode, secure boot, partition style) that
     * startUSMTBackup and processUSMTBackupErrorResponseJSON write for a backup.
     */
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

    /**
     * Keyed by USMT_BACKUP_ID because each backup keeps its own computer details row; both writers
     * insert a new row only when this lookup comes back empty.
     */
    private DataObject getUSMTComputerDetailsDO(Long usmtBackupID) throws Exception
    {
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTComputerDetails", "USMT_BACKUP_ID"), usmtBackupID, 0);
            return getUSMTComputerDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Computer Details DO : ", e);
            throw e;
        }
    }

    /**
     * Selects error-code rows; a null criteria returns the whole table. Only DataAccessException
     * is logged here before being rethrown.
     */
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

    /**
     * Looks up the error row of one backup; updateUSMTBackupErrorCode overwrites the first
     * existing row instead of adding another, so at most one row is normally written per backup by
     * this class.
     */
    public DataObject getUSMTBackupErrorCodeDO(Long usmtBackupID) throws Exception
    {
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupErrorCode", "USMT_BACKUP_ID"), usmtBackupID, 0);
            return getUSMTBackupErrorCodeDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Error Code DO : ", e);
            throw e;
        }
    }

    /**
     * Joins each backup to its share repository on USMT_LOCATION_ID = SHARE_REPOSITORY_ID, so
     * deleteUsmtBackupFileFromShare reads the backup name, STORAGE_LOCATION and
     * SHARE_CREDENTIAL_ID from one result.
     */
    private DataObject getUsmtBackupStorageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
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

    /**
     * Adds the version, branch office and OSD resource tables to the storage join, so the criteria
     * may filter on version STATUS or BRANCH_OFFICE_ID, and callers can read path, domain and DNS
     * name in memory. The UI listings and validateAllUsmtBackupFiles all rely on these extra
     * tables being present in the result.
     */
    public DataObject getUsmtBackupVersionStorageDO(Criteria criteria) throws Exception
    {
        try
        {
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

    /**
     * True when the resource has at least one backup whose status is in the list below. Any
     * exception is logged and reported as false, so a failed query reads the same as a free
     * resource.
     */
    public boolean isUSMTBackupInprogressInResource(Long osdResourceID)
    {
        try
        {
            // Includes 14, which startUSMTBackupMultiComputer sets for a backup waiting for agent
            // installation, and 12, which initiateOSDAgentInstallation sets, so queued and
            // installing backups block another backup on the same resource. The waiting statuses
            // 10 and 11 are not in the list.
            int[] backupStatusList = {2,6,7,8,9,12,13,14};

            Criteria usmtbackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"), osdResourceID, 0);
            // The int array is matched as a set with comparator 8; for example a resource with one
            // row at 12 and another at 1 matches once and the method returns true.
            usmtbackupCriteria = usmtbackupCriteria.and(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), backupStatusList, 8));

            return !getUSMTBackupDetailsDO(usmtbackupCriteria).isEmpty();
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in isUSMTBackupInprogressInResource : ", ex);
        }

        return false;
    }

    /**
     * Selects profile rows; startUSMTBackup also calls this with a USER_PROFILE_ID criteria to
     * re-read each profile after persisting, and the UI builders call it once per mapping row.
     */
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

    /**
     * Returns every profile ever recorded for the resource, not just those of one backup;
     * startUSMTBackup scans this list to reuse a matching profile row instead of inserting a
     * duplicate.
     */
    private DataObject getUSMTUserProfileDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("UserProfileDetails", "OSD_RESOURCE_ID"), osdResourceID, 0);
            return getUSMTUserProfileDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt USer Profile DO : ", e);
            throw e;
        }
    }

    /**
     * The join carries each relation row's UserProfileDetails row along with it, so
     * getUserProfileUserCount can count IS_DOMAIN_USER directly on this result and
     * getUserProfileDetailsForUSMTBackupUI can look profiles up in memory.
     */
    public DataObject getBackupUserProfileRelDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BackupUserProfileRel"));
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

    /**
     * All relation rows of one backup, one per backed-up user profile, each with its generated
     * USMT_BACKUP_USER_ID.
     */
    public DataObject getBackupUserProfileRelDO(Long usmtBackupID) throws Exception
    {
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_ID"), usmtBackupID, 0);
            return getBackupUserProfileRelDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
            throw e;
        }
    }

    /**
     * TemplateUsmtUserPassword is joined with type 1, unlike the relation's type-2 joins
     * elsewhere; getTemplateUsmtUserPassoword then uses containsTable on that table to choose
     * between the template password and the default.
     */
    private DataObject getUserProfileToTemplateRelDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileToTemplateRel"));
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

    /**
     * Keyed by USER_PROFILE_MAPPING_ID, the value getUserProfileDetailsInfoforTemplateUI exposes
     * to the UI as USMT_USER_ID.
     */
    private DataObject getUserProfileToTemplateRelDO(Long userProfileMappingID) throws Exception
    {
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("UserProfileToTemplateRel", "USER_PROFILE_MAPPING_ID"), userProfileMappingID, 0);
            return getUserProfileToTemplateRelDO(usmtCriteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while getting User Profile to Template Rel DO : ", e);
            throw e;
        }
    }

    /**
     * MAC-settings counterpart of the template query: MacUsmtUserPassword is joined with type 1 so
     * getMACSettingsUsmtUserPassoword can test containsTable to detect a missing MAC-level
     * password.
     */
    private DataObject getUserProfileToMACRelDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileToMacRel"));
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

	/**
	 * Keyed by USER_MAC_MAPPING_ID, the value getUserProfileDetailsInfoforMACSettingsUI exposes as
	 * USMT_USER_ID.
	 */
	private DataObject getUserProfileToMACRelDO(Long userMACMappingID) throws Exception {
		try {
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
			// The chain of joins lets getUserProfileDetailsInfoforTemplateUI resolve each
			// mapping's USER_PROFILE_ID in memory through the BackupUserProfileRel rows, and ties
			// every mapping to the version and backup it came from.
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
			// With a null ID no criteria is set, so every template mapping in the table is
			// returned.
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
			// With a null ID no criteria is set, so every MAC-settings mapping is returned.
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
		// Both conditions narrow the relation to the single row that pairs this backup with this
		// profile; if no row matches, the chained getFirstRow().get() call fails and the exception
		// is logged and rethrown to the caller.
		try {
			Criteria userProfileCriteria = new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_ID"),usmtBackupID,0);
			userProfileCriteria = userProfileCriteria.and(Column.getColumn("BackupUserProfileRel", "USER_PROFILE_ID"),userProfileID,0);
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
			// The active-template filter is always applied and the caller's criteria is ANDed onto
			// it, so relations whose DeploymentTemplate has another STATUS are excluded even when
			// criteria is null. deleteUsmtBackupFromDB uses an empty result here as one of its
			// conditions for removing backup rows.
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
		// Filters on USMTBackupToTemplateRel.USMT_BACKUP_ID and still inherits the active-template
		// STATUS filter of the Criteria overload.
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
			// MACToComputerSettings is joined with type 1, and unlike the template variant no
			// status filter is added, so a null criteria returns every backup-to-MAC link.
			query.addJoin(new Join("USMTBackupToMacRel", "MACToComputerSettings", new String[] {"MAC_SETTINGS_ID"}, new String[] {"MAC_SETTINGS_ID"}, 1));
			query.addSelectColumn(new Column(null, "*"));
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
		// All MAC-settings links of one backup, each joined to its MACToComputerSettings row.
		try {
			Criteria crit = new Criteria(Column.getColumn("USMTBackupToMacRel", "USMT_BACKUP_ID"),usmtBackupID,0);
			return getUsmtBackupMACSettingsDO(crit);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup MAC Settings DO : ", e);
			throw e;
		}
	}
	
	/**
	 * Records an agent-installation failure on the resource's backup that is at status 12: status
	 * -3 with the given message, an error-code row holding errorCode as the system code and -1 in
	 * the module, line and file-access fields, and an installation-failed tracking event.
	 * Exceptions are logged and swallowed, so checkforErrorReportJsonFromAgent carries on with the
	 * next resource.
	 */
	public void updateAgentInstallErrorinUsmtBackupStatus(Long osdResourceID, int taskID, int errorCode, String errorMsg) {
		try {
			Criteria osdResourceCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"),osdResourceID,0);
			// Status 12 is the value initiateOSDAgentInstallation sets before installation starts,
			// so only backups still waiting on the agent are matched.
			osdResourceCriteria = osdResourceCriteria.and(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),Integer.valueOf(12),0);
			DataObject usmtBackupDO = getUSMTBackupDetailsDO(osdResourceCriteria);
			if(usmtBackupDO != null && !usmtBackupDO.isEmpty()) {
				Long remoteOfficeID = 1L;
				// Only the first matching row is used; if several backups of the resource are at
				// 12, the others keep their status.
				Long usmtBackupID = Long.parseLong(usmtBackupDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_ID").toString());
				// updateUsmtBackupStatus applies -3 only while the current status is still 12,
				// which the criteria above has just ensured; it also clears IS_USMT_FILE_AVAILABLE
				// and restamps the times.
				updateUsmtBackupStatus(usmtBackupID, -3, errorMsg);
				// Internal error code 0 and -1 for every module, line and file-access field, the
				// same shape used by the other agent-install and timeout failures in this class.
				updateUSMTBackupErrorCode(usmtBackupID, errorCode, 0, -1, -1, -1, -1, -1);
				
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
		// Returns an empty string when no mapping row exists or on any exception, the
		// template-level password when the joined password table has a row, and otherwise
		// OSDUtil's default USMT user password.
		try {
			DataObject templateUserProfileDO = OSDUsmtBackupUtil.getInstance().getUserProfileToTemplateRelDO(userProfileMappingID);
			if(templateUserProfileDO == null || templateUserProfileDO.isEmpty()) {
				return "";
			}
			// containsTable reports whether the type-1 join brought in any
			// TemplateUsmtUserPassword row, which is how a template without its own password is
			// detected.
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
			if(macUserProfileDO == null || macUserProfileDO.isEmpty()) {
				return "";
			}
			// Same rule as the template variant: a MacUsmtUserPassword row means a MAC-level
			// password was stored; otherwise OSDUtil's default is returned.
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
			// First level of precedence: if any PDUsmtRestore row exists for the deployment and a
			// RestoreUserProfileRel row exists for the user, that row's password is returned
			// immediately.
			DataObject usmtRestoreDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(usmtRestoreCrit);
			if(usmtRestoreDO != null && !usmtRestoreDO.isEmpty()) {
				Criteria restoreUserCriteria = new Criteria(Column.getColumn("RestoreUserProfileRel", "USMT_RESTORE_USER_ID"), usmtRestoreUserID, 0);
				DataObject restoreUserProfileRelDO = OSDUsmtRestoreUtil.getInstance().getRestoreUserProfileRelDO(restoreUserCriteria);
				if(restoreUserProfileRelDO != null && !restoreUserProfileRelDO.isEmpty()) {
					return restoreUserProfileRelDO.getFirstValue("RestoreUserProfileRel", "USMT_USER_PASSWORD").toString();
				}
			}
			//Calculate USMT password in Mac level.
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			// TEMPLATE_ID and MAC_ADDRESS_ID of the deployment decide whether the MAC-level or the
			// template-level password applies.
			Long templateID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());
			Long macAddressID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "MAC_ADDRESS_ID").toString());
			int settingPreference = OSDDeploymentUtil.getInstance().getSettingPref(templateID);
			int usmtMigrationState = OSDDeploymentUtil.getInstance().getMACUserMigrationState(macAddressID);
			// Example: setting preference 1 with a migration state of 0 uses the MAC-level
			// password; preference 0, or a migration state of -1, falls to the template level. The
			// same usmtRestoreUserID is passed as the mapping ID to both lookups, and any
			// exception returns an empty string.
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
		// Builds one JSON object per UserProfileToTemplateRel row with the profile's name, group,
		// domain flag and domain, plus the backup user ID and mapping ID. An exception part-way
		// through is logged and the partially filled array is returned rather than thrown.
		JSONArray usmtUserProfileArr = new JSONArray();
		try {
			Iterator templateUserProfileItr = templateUserProfileDO.getRows("UserProfileToTemplateRel");
			while(templateUserProfileItr.hasNext()) {
				Row templateUserProfileRow = (Row) templateUserProfileItr.next();
				Long userProfileMappingID = Long.parseLong(templateUserProfileRow.get("USER_PROFILE_MAPPING_ID").toString());
				Long usmtBackupUserID = Long.parseLong(templateUserProfileRow.get("USMT_BACKUP_USER_ID").toString());
				// Resolves the profile through the BackupUserProfileRel rows of the passed
				// DataObject, not the database, so the caller must pass a DataObject that includes
				// that table, as getCompleteUserProfileToTemplateRelDO returns.
				Long userProfileID = Long.parseLong(templateUserProfileDO.getValue("BackupUserProfileRel", "USER_PROFILE_ID", new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"), usmtBackupUserID, 0)).toString());
				// One extra query per mapping row; a list of ten mappings issues ten profile
				// lookups.
				DataObject userProfileDO = OSDUsmtBackupUtil.getInstance().getUSMTUserProfileDetailsDO(new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), userProfileID, 0));
				Row userProfileRow = userProfileDO.getFirstRow("UserProfileDetails");
				JSONObject userObj = new JSONObject();
				userObj.put("USER_NAME", userProfileRow.get("USER_NAME"));
				userObj.put("GROUP_NAME", userProfileRow.get("GROUP_NAME"));
				userObj.put("IS_DOMAIN_USER", userProfileRow.get("IS_DOMAIN_USER"));
				userObj.put("DOMAIN_NAME", userProfileRow.get("DOMAIN_NAME"));
				userObj.put("USMT_BACKUP_USER_ID", usmtBackupUserID);
				// USMT_USER_ID carries the template mapping ID, the key
				// getTemplateUsmtUserPassoword expects when the password is resolved later.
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
				// Same shape as the template builder, but USMT_USER_ID here is the MAC mapping ID
				// used by getMACSettingsUsmtUserPassoword, and no USMT_BACKUP_USER_ID is added to
				// the object.
				Long userMACMappingID = Long.parseLong(macUserProfileRow.get("USER_MAC_MAPPING_ID").toString());
				Long usmtBackupUserID = Long.parseLong(macUserProfileRow.get("USMT_BACKUP_USER_ID").toString());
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

	/**
	 * Method to prepare user profile details from backup user profile relation
	 * details for USMT UI
	 * 
	 * @param backupUserProfileRelDO
	 * @throws Exception
	 */
	public JSONArray getUserProfileDetailsForUSMTBackupUI(
			DataObject backupUserProfileRelDO) throws Exception {
		// Unlike the template and MAC builders this makes no extra queries: every profile is read
		// from the UserProfileDetails rows already joined into the passed DataObject, as
		// getBackupUserProfileRelDO returns them.
		JSONArray userProfileDetailsArray = new JSONArray();
		try {
			// Iterate and add all the user profile details into array
			Iterator<Row> backupUserProfileRelItr = backupUserProfileRelDO
					.getRows("BackupUserProfileRel");
			while (backupUserProfileRelItr.hasNext()) {
				Row backupUserProfileRelRow = backupUserProfileRelItr.next();
				Long userProfileID = Long.parseLong(backupUserProfileRelRow.get(
						"USER_PROFILE_ID").toString());
				// Finds the profile row in memory by the relation's USER_PROFILE_ID; a DataObject
				// without the joined profile table would leave this lookup without a row.
				Row userProfileRow = backupUserProfileRelDO
						.getRow("UserProfileDetails", new Criteria(Column
								.getColumn("UserProfileDetails",
										"USER_PROFILE_ID"), userProfileID,
								QueryConstants.EQUAL));
				JSONObject userProfileObj = new JSONObject();
				userProfileObj.put("USMT_BACKUP_USER_ID",
						backupUserProfileRelRow.get("USMT_BACKUP_USER_ID"));
				userProfileObj.put("USER_NAME", userProfileRow.get("USER_NAME"));
				userProfileObj.put("GROUP_NAME",
						userProfileRow.get("GROUP_NAME"));
				userProfileObj.put("IS_DOMAIN_USER",
						userProfileRow.get("IS_DOMAIN_USER"));
				userProfileObj.put("DOMAIN_NAME",
						userProfileRow.get("DOMAIN_NAME"));
				userProfileDetailsArray.put(userProfileObj);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Exception in getting user profile details for usmt backup...",
					ex);
		}
		return userProfileDetailsArray;
	}

	/**
	 * Method to update usmt back status for request sent
	 * 
	 * @param usmtBackupID
	 * @param requestSent
	 * @throws Exception
	 */
	public void updateUsmtBackupStatusForRequestSent(Long usmtBackupID,
			int requestSent) throws Exception {
		// Maps an outgoing request code to an interim status and localized remark: 2 gives 7
		// (stopping), 3 gives 6 (pausing), 4 gives 8 (resuming). Any other code keeps status -1
		// and an empty remark, and that pair is still written by updateUsmtBackupStatus.
		try {
			// Default values
			int usmtBackupStatus = -1;
			String remarks = "";

			switch (requestSent) {
			// Stop
			case 2:
				usmtBackupStatus = 7;
				remarks = I18N.getMsg(
						"osd.usmtLib.STOPPING_USMT_BACKUP", new Object[0]);
				break;
			// Pause
			case 3:
				usmtBackupStatus = 6;
				remarks = I18N.getMsg(
						"osd.usmtLib.PAUSING_USMT_BACKUP", new Object[0]);
				break;
			// Resume
			case 4:
				usmtBackupStatus = 8;
				remarks = I18N.getMsg(
						"osd.usmtLib.RESUMING_USMT_BACKUP", new Object[0]);
				break;
			default:
				break;
			}

			// processUSMTBackupActionResponseJSON later replaces these interim values when the
			// agent answers, and a progress report moves 8 on to 2 because 8 is not among the
			// statuses it preserves.
			updateUsmtBackupStatus(usmtBackupID, usmtBackupStatus, remarks);

		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while updating USMT Backup status for request sent : ",
							e);
			throw e;
		}
	}

	/**
	 * Method to update USMT backup status and remarks
	 * 
	 * @param usmtBackupID
	 * @param usmtBackupStatus
	 * @param remarks
	 * @throws Exception
	 */
	public void updateUsmtBackupStatus(Long usmtBackupID, int usmtBackupStatus,
			String remarks) throws Exception {
		// Loads the row by ID, applies the status-specific rules in the switch, then stamps
		// status, both timestamps and both remarks and writes the row back. BACKUP_CREATED_TIME is
		// reset to the current time on every status written here.
		try {
			// Get usmt backup details table data object
			DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
			Row usmtBackupDetailRow = usmtBackupDetailsDO
					.getFirstRow("USMTBackupDetails");

			// Example: passing -2 for a row at status 13 logs and returns without writing
			// anything; for a row at 12 it writes -2, clears IS_USMT_FILE_AVAILABLE and stamps the
			// times.
			switch (usmtBackupStatus) {
			case -3:
			case -2:
				// These statuses are applied only while the current backup
				// status is 12; otherwise the update is skipped
				Long currentStatus = Long.parseLong(usmtBackupDetailRow.get(
						"USMT_BACKUP_STATUS").toString());
				// The guard stops a late agent-install failure from overwriting a backup that has
				// already moved past 12, for example one the agent has since started.
				if (currentStatus != 12L) {
					osdLogger
							.log(Level.INFO,
									"Usmt agent install failed status update skipped due to usmt backup status mis-match currentStatus {0} usmtBackupID {1}",
									new Object[] { currentStatus,
											usmtBackupID });
					return;
				}
			// Falls through to case 0
			case 0:
				// Set flag is usmt file available as false
				usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE",
						false);
				// Status 0, and the guarded -2 and -3 once they pass the check, all mark the
				// backup file as unavailable; other statuses leave the flag untouched.
				break;
			default:
				break;
			}

			// Set the status and other details to be updated
			usmtBackupDetailRow.set("USMT_BACKUP_STATUS", usmtBackupStatus);
			usmtBackupDetailRow.set("LAST_UPDATED_TIME",
					System.currentTimeMillis());
			// Failures and interim states alike overwrite BACKUP_CREATED_TIME with now, so for
			// rows updated here it records the time of the last status change.
			usmtBackupDetailRow.set("BACKUP_CREATED_TIME",
					System.currentTimeMillis());
			usmtBackupDetailRow.set("REMARKS", remarks);
			// Stores an English rendering produced by I18NUtil from the localized remark, next to
			// the localized REMARKS.
			usmtBackupDetailRow.set("REMARKS_EN",
					I18NUtil.transformRemarksInEnglish(remarks, null));

			// updateRow only records the change inside the DataObject; the persistence update on
			// the next line is what writes it to the database.
			usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
			OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);

		} catch (Exception e) {
			osdLogger.log(Level.SEVERE,
					"Caught exception while updating USMT Backup status : ", e);
			throw e;
		}
	}

	/**
	 * Stores the raw in-progress JSON in a shared Hashtable cache keyed by backup ID, then sets a
	 * per-backup boolean cache entry to true. The Hashtable is fetched, modified and put back
	 * whole; a missing cache starts a new table, and a repeat call for the same ID replaces the
	 * earlier JSON.
	 */
	public void updateUSMTBackupInprogressCache(Long usmtBackupID,
			String inprogressJSON) throws Exception {
		try {
			// update inprogress details cache
			Object usmtBackupInprogressCacheHash = ApiFactoryProvider
					.getCacheAccessAPI().getCache(
							"USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE");

			Hashtable<Long, String> usmtBackupInprogressHashtable;
			// A null result means the cache has never been populated, so a new Hashtable is
			// created here rather than failing.
			if (usmtBackupInprogressCacheHash != null) {
				usmtBackupInprogressHashtable = (Hashtable<Long, String>) usmtBackupInprogressCacheHash;
			} else {
				usmtBackupInprogressHashtable = new Hashtable<Long, String>();
			}
			usmtBackupInprogressHashtable.put(usmtBackupID, inprogressJSON);
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					"USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE",
					usmtBackupInprogressHashtable);
			osdLogger
					.log(Level.INFO,
							"Updated Hashtable in Cache with the received JSON for usmtBackupID : "
									+ usmtBackupID);

			// Example: backup 57 uses the entry 57_USMT_BACKUP_INPROGRESS_CACHE;
			// clearUSMTBackupInprogressCache sets the same key back to false.
			String usmtBackupInprogressCacheName = usmtBackupID
					+ "_"
					+ "USMT_BACKUP_INPROGRESS_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					usmtBackupInprogressCacheName, true);
			osdLogger
					.log(Level.INFO,
							"Updated USMT Inprogress details Cache as true for usmtBackupID : "
									+ usmtBackupID);
		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while updating USMT Backup inprogress cache : ",
							e);
			throw e;
		}
	}

	/**
	 * Undoes updateUSMTBackupInprogressCache: removes the backup's JSON entry when the table
	 * exists and sets its flag entry to false, leaving an explicit false rather than removing the
	 * key.
	 */
	public void clearUSMTBackupInprogressCache(Long usmtBackupID)
			throws Exception {
		try {
			// update inprogress details cache
			Object usmtBackupInprogressCacheHash = ApiFactoryProvider
					.getCacheAccessAPI().getCache(
							"USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE");

			Hashtable<Long, String> usmtBackupInprogressHashtable;
			if (usmtBackupInprogressCacheHash != null) {
				usmtBackupInprogressHashtable = (Hashtable<Long, String>) usmtBackupInprogressCacheHash;
				// Removing an ID that is not present leaves the table unchanged, but it is still
				// put back into the cache.
				usmtBackupInprogressHashtable.remove(usmtBackupID);
				ApiFactoryProvider.getCacheAccessAPI().putCache(
						"USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE",
						usmtBackupInprogressHashtable);
				osdLogger
						.log(Level.INFO,
								"Removed USMT Inprogress details Hashtable in Cache for usmtBackupID : "
										+ usmtBackupID);
			}

			// Set inprogress details cache as false
			String usmtBackupInprogressCacheName = usmtBackupID
					+ "_"
					+ "USMT_BACKUP_INPROGRESS_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					usmtBackupInprogressCacheName, false);
			osdLogger
					.log(Level.INFO,
							"Updated USMT Inprogress details Cache as false for usmtBackupID : "
									+ usmtBackupID);
		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while updating USMT Backup inprogress cache : ",
							e);
			throw e;
		}
	}

	/**
	 * Stores an add-targets response under its timestamp and sets
	 * <timestamp>_USMT_ADD_TARGETS_PROGRESS_STATE_CACHE to false; getUsmtAddTargetsResultCache
	 * later reads the response and removes both the entry and the flag.
	 */
	public void setUsmtAddTargetResultCache(Long timestamp,
			String responseString) throws Exception {
		try {
			// set usmt add target result cache
			Object usmtAddTargetsResultCacheHash = ApiFactoryProvider
					.getCacheAccessAPI().getCache(
							"USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE");

			Hashtable<Long, String> usmtAddTargetsResultHashtable;
			if (usmtAddTargetsResultCacheHash != null) {
				usmtAddTargetsResultHashtable = (Hashtable<Long, String>) usmtAddTargetsResultCacheHash;
			} else {
				usmtAddTargetsResultHashtable = new Hashtable<Long, String>();
			}
			usmtAddTargetsResultHashtable.put(timestamp, responseString);
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					"USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE",
					usmtAddTargetsResultHashtable);
			osdLogger
					.log(Level.INFO,
							"Updated Hashtable in Usmt Add target result cache for timestamp : "
									+ timestamp);

			// set usmt add target progress state cache as false
			String usmtAddComputerInprogressStateCache = timestamp
					+ "_"
					+ "USMT_ADD_TARGETS_PROGRESS_STATE_CACHE";
			// Example: timestamp 1000 sets the entry 1000_USMT_ADD_TARGETS_PROGRESS_STATE_CACHE to
			// false.
			ApiFactoryProvider.getCacheAccessAPI().putCache(
					usmtAddComputerInprogressStateCache, false);
			osdLogger
					.log(Level.INFO,
							"Updated Add target progress state Cache as false for timestamp : "
									+ timestamp);
		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while updating Usmt add target progress cache : ",
							e);
			throw e;
		}
	}

	/**
	 * One-shot read: returns the stored response and removes it together with the state flag, so a
	 * second call for the same timestamp returns null. Errors are logged and null is returned
	 * instead of being thrown.
	 */
	public String getUsmtAddTargetsResultCache(Long timestamp) throws Exception {
		String responseString = null;
		try {
			// get and remove usmt add target result cache
			Object usmtAddTargetsResultCacheHash = ApiFactoryProvider
					.getCacheAccessAPI().getCache(
							"USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE");

			Hashtable<Long, String> usmtAddTargetsResultHashtable;
			if (usmtAddTargetsResultCacheHash != null) {
				usmtAddTargetsResultHashtable = (Hashtable<Long, String>) usmtAddTargetsResultCacheHash;
				// Read before the remove on the next line; reversing the two would always return
				// null.
				responseString = usmtAddTargetsResultHashtable.get(timestamp);
				usmtAddTargetsResultHashtable.remove(timestamp);
				ApiFactoryProvider.getCacheAccessAPI().putCache(
						"USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE",
						usmtAddTargetsResultHashtable);
				osdLogger
						.log(Level.INFO,
								"Removed entry in Usmt Add Targets result cache for timestamp : "
										+ timestamp);
			}

			// remove add targets result state cache
			String usmtAddComputerInprogressStateCache = timestamp
					+ "_"
					+ "USMT_ADD_TARGETS_PROGRESS_STATE_CACHE";
			// Removed even when the result table was never created, so the flag is cleared in both
			// cases.
			ApiFactoryProvider.getCacheAccessAPI().removeCache(
					usmtAddComputerInprogressStateCache);
			osdLogger.log(Level.INFO,
					"Removed Add Targets progress state Cache for timestamp : "
							+ timestamp);
		} catch (Exception e) {
			osdLogger
					.log(Level.SEVERE,
							"Caught exception while getting USMT Add Target result cache : ",
							e);
		}
		return responseString;
	}

	/*
	 * Method to prepare the inprogress details of user profile details for UI
	 */
	public ArrayList<Hashtable<String, Object>> getUserProfileDetailsListForBackupUI(
			ArrayList<Hashtable<String, Object>> userProfiles) throws Exception {
		// Reduces each profile's InProgress hashtable to its backup user ID, completion percent
		// and a localized phase label. Example: CURRENT_PHASE 4 becomes the COLLECTING message. An
		// exception ends the loop and the profiles built so far are returned.
		ArrayList<Hashtable<String, Object>> userProfilesForUI = new ArrayList<Hashtable<String, Object>>();
		try {
			for (Hashtable<String, Object> userProfile : userProfiles) {
				Hashtable<String, Object> profileInprogressDetailsForUI = new Hashtable<String, Object>();
				Hashtable<String, Object> profileInprogressDetails = (Hashtable<String, Object>) userProfile
						.get("InProgress");
				profileInprogressDetailsForUI.put("USMT_BACKUP_USER_ID",
						profileInprogressDetails.get("USMT_BACKUP_USER_ID"));
				profileInprogressDetailsForUI.put("COMPLETED_PERCENT",
						profileInprogressDetails.get("COMPLETED_PERCENT"));
				profileInprogressDetailsForUI
						.put("CURRENT_PHASE",
								OSDUsmtBackupUtil
										.getInstance()
										.getUSMTPhaseValue(
												Integer.parseInt(profileInprogressDetails
														.get("CURRENT_PHASE")
														.toString())));
				userProfilesForUI.add(profileInprogressDetailsForUI);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Caught exception in getUserProfileDetailsListForUI", e);
		}
		return userProfilesForUI;
	}

	/*
	 * Method to update USMT backup inprogress details to DB
	 */
	private void processUSMTBackupInprogressCacheData(Long usmtBackupID,
			Hashtable<String, Object> parsedJson) throws Exception {
		// Writes one overall row (USMT_BACKUP_USER_ID -1) plus one row per user profile into
		// USMTBackupInProgress, inserting all of them when the backup has none and otherwise
		// updating the existing rows matched by user ID. The input needs an InProgress table and a
		// UserProfileProgress list; exceptions are logged and swallowed.
		try {
			/*
			 * To parse Overall inprogress details
			 */
			// Get Overall inprogress details hashtable
			Hashtable<String, Object> overallInprogressJson = (Hashtable<String, Object>) parsedJson
					.get("InProgress");
			// Get all details from Overall inprogress details table
			Long overallBackupSize = Long.valueOf(overallInprogressJson.get(
					"BACKUP_SIZE").toString());
			// Every value is read through toString and parsed, so a missing key or a non-numeric
			// value throws and is caught below, leaving the stored progress as it was.
			Long overallCompletedSize = Long.valueOf(overallInprogressJson.get(
					"COMPLETED_SIZE").toString());
			Float overallCompletedPercent = Float.valueOf(overallInprogressJson
					.get("COMPLETED_PERCENT").toString());
			String overallEstimatedTime = (overallInprogressJson.get(
					"ESTIMATED_TIME").toString());
			String overallSpeed = (overallInprogressJson.get("SPEED")
					.toString());
			Integer overallCurrentPhase = Integer.parseInt(overallInprogressJson
					.get("CURRENT_PHASE").toString());

			/**
			 * Parse USMTBackupInProgress details, and take data object
			 */
			// Get usmt backup in progress data table data object
			Criteria inProgressCriteria = new Criteria(Column.getColumn(
					"USMTBackupInProgress", "USMT_BACKUP_ID"), usmtBackupID,
					QueryConstants.EQUAL);
			// Reads the backup's existing progress rows straight from the table; the result
			// decides between the insert branch and the update branch below.
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence()
					.get("USMTBackupInProgress", inProgressCriteria);

			// startUSMTBackup inserts zeroed overall and per-profile rows, so after it has run the
			// update branch below is the one taken.
			if (inProgressDO.isEmpty()) {
				/**
				 * Add overall Inprogress details
				 */
				Row overallRow = new Row("USMTBackupInProgress");
				overallRow.set("USMT_BACKUP_ID", usmtBackupID);
				// The -1 user ID marks the overall-progress row; the update branch finds it again
				// by this value.
				overallRow.set("USMT_BACKUP_USER_ID", -1);
				overallRow.set("TOTAL_SIZE", overallBackupSize);
				overallRow.set("COMPLETED_SIZE", overallCompletedSize);
				overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
				overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
				overallRow.set("SPEED", overallSpeed);
				overallRow.set("CURRENT_PHASE", overallCurrentPhase);
				inProgressDO.addRow(overallRow);

				/**
				 * Add user profile Inprogress details
				 */
				// Get User profile info from Parsed JSON
				ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJson
						.get("UserProfileProgress");
				// Traverse through each user profile details and add the
				// details to DB
				for (Hashtable<String, Object> userProfile : userProfiles) {
					// Get each inprogress details for user profile
					Hashtable<String, Object> profileInprogressJson = (Hashtable<String, Object>) userProfile
							.get("InProgress");
					// Get all details from user profile inprogress details
					Long usmtBackupUserID = Long.valueOf(profileInprogressJson
							.get("USMT_BACKUP_USER_ID").toString());
					// Per-profile values come from each profile's own InProgress table, parsed the
					// same way as the overall values.
					Long userProfileSize = Long.valueOf(profileInprogressJson
							.get("BACKUP_SIZE").toString());
					Long userProfileCompletedSize = Long
							.valueOf(profileInprogressJson.get("COMPLETED_SIZE")
									.toString());
					Float userProfileCompletedPercent = Float
							.valueOf(profileInprogressJson.get(
									"COMPLETED_PERCENT").toString());
					String userProfileEstimatedTime = (profileInprogressJson
							.get("ESTIMATED_TIME").toString());
					String userProfileSpeed = (profileInprogressJson
							.get("SPEED").toString());
					Integer userProfileCurrentPhase = Integer
							.parseInt(profileInprogressJson.get("CURRENT_PHASE")
									.toString());

					// Add a new row for User profile
					Row userProfileRow = new Row("USMTBackupInProgress");
					// Each profile row is keyed by the backup ID plus the USMT_BACKUP_USER_ID sent
					// by the agent.
					userProfileRow.set("USMT_BACKUP_ID", usmtBackupID);
					userProfileRow.set("USMT_BACKUP_USER_ID", usmtBackupUserID);
					userProfileRow.set("TOTAL_SIZE", userProfileSize);
					userProfileRow.set("COMPLETED_SIZE",
							userProfileCompletedSize);
					userProfileRow.set("COMPLETED_PERCENT",
							userProfileCompletedPercent);
					userProfileRow.set("ESTIMATED_TIME",
							userProfileEstimatedTime);
					userProfileRow.set("SPEED", userProfileSpeed);
					userProfileRow.set("CURRENT_PHASE",
							userProfileCurrentPhase);
					inProgressDO.addRow(userProfileRow);

				}
				// All rows of the insert branch are persisted in this single add call.
				OSDUtil.getInstance().getPersistence().add(inProgressDO);
			} else {
				/**
				 * Update overall Inprogress details
				 */
				Row overallRow = inProgressDO
						.getRow("USMTBackupInProgress", new Criteria(Column
								.getColumn("USMTBackupInProgress",
										"USMT_BACKUP_USER_ID"),
								-1, QueryConstants.EQUAL));
				overallRow.set("TOTAL_SIZE", overallBackupSize);
				overallRow.set("COMPLETED_SIZE", overallCompletedSize);
				overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
				overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
				overallRow.set("SPEED", overallSpeed);
				overallRow.set("CURRENT_PHASE", overallCurrentPhase);
				inProgressDO.updateRow(overallRow);

				/**
				 * Update user profile Inprogress details
				 */
				// Get User profile info from Parsed JSON
				ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJson
						.get("UserProfileProgress");
				// Traverse through each user profile details and update the
				// details in DB
				for (Hashtable<String, Object> userProfile : userProfiles) {
					// Get each inprogress details for user profile
					Hashtable<String, Object> profileInprogressJson = (Hashtable<String, Object>) userProfile
							.get("InProgress");
					// Get all details from user profile inprogress details
					Long usmtBackupUserID = Long.valueOf(profileInprogressJson
							.get("USMT_BACKUP_USER_ID").toString());
					Long userProfileSize = Long.valueOf(profileInprogressJson
							.get("BACKUP_SIZE").toString());
					Long userProfileCompletedSize = Long
							.valueOf(profileInprogressJson.get("COMPLETED_SIZE")
									.toString());
					Float userProfileCompletedPercent = Float
							.valueOf(profileInprogressJson.get(
									"COMPLETED_PERCENT").toString());
					String userProfileEstimatedTime = (profileInprogressJson
							.get("ESTIMATED_TIME").toString());
					String userProfileSpeed = (profileInprogressJson
							.get("SPEED").toString());
					Integer userProfileCurrentPhase = Integer
							.parseInt(profileInprogressJson.get("CURRENT_PHASE")
									.toString());

					// Get the existing row for user profile
					Row userProfileRow = inProgressDO.getRow(
							"USMTBackupInProgress", new Criteria(
									Column.getColumn("USMTBackupInProgress",
											"USMT_BACKUP_USER_ID"),
									usmtBackupUserID, QueryConstants.EQUAL));

					// This branch only updates rows that already exist and never adds one, so the
					// per-profile row must already be present for each USMT_BACKUP_USER_ID in the
					// JSON.
					userProfileRow.set("TOTAL_SIZE", userProfileSize);
					userProfileRow.set("COMPLETED_SIZE",
							userProfileCompletedSize);
					userProfileRow.set("COMPLETED_PERCENT",
							userProfileCompletedPercent);
					userProfileRow.set("ESTIMATED_TIME",
							userProfileEstimatedTime);
					userProfileRow.set("SPEED", userProfileSpeed);
					userProfileRow.set("CURRENT_PHASE",
							userProfileCurrentPhase);
					inProgressDO.updateRow(userProfileRow);
				}

				// One update call writes the overall row and every profile row changed above.
				OSDUtil.getInstance().getPersistence().update(inProgressDO);
			}
			osdLogger.log(Level.INFO,
					"Usmt Backup In progress Data added  usmtBackupID : "
							+ usmtBackupID);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Caught exception in processUSMTBackupInprogressCacheData",
					e);
		}
	}

    /**
     * Caches the agent's raw profile-list JSON by OSD_RESOURCE_ID and sets a per-resource flag
     * entry to true, the same two-entry pattern as the in-progress cache. Errors are logged and
     * not rethrown.
     */
    public void processUSMTUserProfileDetailsJSON(Hashtable<String, Object> parsedJson, String incomingJSON) throws Exception {
        try {
            Long osdResourceID = Long.valueOf(parsedJson.get("OSD_RESOURCE_ID").toString());
            Object userProfileDetailsCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache("USER_PROFILE_DETAILS_HASHTABLE_CACHE");
            Hashtable<Long, String> userProfileDetailsHashtable;
            if(userProfileDetailsCacheHash!= null){
                userProfileDetailsHashtable= (Hashtable<Long, String>) userProfileDetailsCacheHash;
            }else{
                userProfileDetailsHashtable= new Hashtable<Long, String>();
            }
            userProfileDetailsHashtable.put(osdResourceID, incomingJSON);
            ApiFactoryProvider.getCacheAccessAPI().putCache("USER_PROFILE_DETAILS_HASHTABLE_CACHE", userProfileDetailsHashtable);
            osdLogger.log(Level.INFO, "Updated Hashtable in Cache with the received JSON for resourceID : " + osdResourceID);
            // Example: resource 42 uses the flag entry 42_USER_PROFILE_DETAILS_CACHE.
            String userProfileDetailsCacheName = osdResourceID + "_" + "USER_PROFILE_DETAILS_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(userProfileDetailsCacheName, true);
            osdLogger.log(Level.INFO, "Updated User Profile details Cache as true for resourceID : " + osdResourceID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTUserProfileDetailsJSON()", e);
        }
    }

    /**
     * Applies the agent's answer to a pause, resume or stop request. Type 3 sets status 4 with the
     * paused remark, 4 sets 2 with the resumed remark, 5 sets 5 with the stopped remark; every
     * other type writes the row back unchanged. Each handled case also writes an OSDLogUtil entry
     * using COMPUTER_NAME from the JSON.
     */
    public void processUSMTBackupActionResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileReqType) throws Exception {
        try {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0));
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            switch (usmtProfileReqType) {
                // These codes answer the interim statuses that
                // updateUsmtBackupStatusForRequestSent wrote when the request went out: pausing 6
                // becomes paused 4, stopping 7 becomes stopped 5.
                case 3:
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
                    // -1 is the created time used while a backup is running, as in the started and
                    // in-progress paths; the paused and stopped cases stamp the current time
                    // instead.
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
            // Written after the switch for every request type; an exception anywhere above is
            // logged and leaves the row unwritten.
            usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
            OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTUserProfileDetailsJSON()", e);
        }
    }

    /**
     * Forces every progress row of the backup, overall and per profile, to 100 percent and zero
     * estimated time, so the stored progress matches the completed status whatever the agent last
     * reported.
     */
    private void updateUsmtBackupCompletedStatus(Long usmtBackupID) {
        try {
            Criteria inProgressCriteria = new Criteria(Column.getColumn("USMTBackupInProgress", "USMT_BACKUP_ID"), usmtBackupID, 0);
            DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("USMTBackupInProgress", inProgressCriteria);
            // A backup without progress rows is skipped silently; exceptions are logged and never
            // reach the completion handler that calls this.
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
     * Applies agent progress states: 1 means started (status 2), 3 means completed (status 1 plus
     * bookkeeping), 4 is a progress snapshot. The backup row is written after the switch for every
     * state, but an exception is logged and swallowed, so a failure part-way through completion
     * leaves the backup row unwritten while earlier version and resource updates stay saved.
     */
    public void processUSMTBackupProgressResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileState, Long clientID) throws Exception { 
        try {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            Long osdResourceID = Long.parseLong(parsedJson.get("OSD_RESOURCE_ID").toString());
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            switch (usmtProfileState) {
                case 1:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                    usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", true);
                    // -1 clears the created time while the backup runs; BACKUP_INITIATED_TIME
                    // records when the agent actually began.
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME",-1);
                    usmtBackupDetailRow.set("BACKUP_INITIATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                    // CAPTURED_OS is refreshed from the agent's OS_NAME on start and again on
                    // completion.
                    usmtBackupDetailRow.set("CAPTURED_OS",parsedJson.get("OS_NAME"));
                    usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]),null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process started status from agent usmtBackupID : {0}", new Object[]{usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),parsedJson.get("COMPUTER_NAME").toString(),System.currentTimeMillis(),"STARTED",null);
                    break;
                // Completion order: the backup row fields are set first, then progress rows,
                // version status, resource count and the agent uninstall request are written, then
                // the optional computer-settings link, events and tracking, and finally the backup
                // row itself after the switch.
                case 3:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 1);
                    usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", true);
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
                    usmtBackupDetailRow.set("CAPTURED_OS",parsedJson.get("OS_NAME"));
                    // File size and average speed are taken as sent by the agent, without parsing.
                    usmtBackupDetailRow.set("USMT_BACKUP_FILE_SIZE",parsedJson.get("FILE_SIZE"));
                    usmtBackupDetailRow.set("AVERAGE_SPEED",parsedJson.get("AVG_SPEED"));
                    usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_COMPLETED", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_COMPLETED", new Object[0]),null));
                    updateUsmtBackupCompletedStatus(usmtBackupID);
                    DataObject usmtResourceDetailsDO = getUSMTResouceDetailsDO(osdResourceID);
                    Row usmtResourceDetailsRow = usmtResourceDetailsDO.getRow("USMTResourceDetails");
                    DataObject usmtBackupVerionDetailsDO = getUSMTBackupVersionDetailsDO(new Criteria(Column.getColumn("USMTBackupVersionDetails", "USMT_BACKUP_ID"), usmtBackupID, 0));
                    Row usmtBackupVersionDetailsRow = usmtBackupVerionDetailsDO.getRow("USMTBackupVersionDetails");
                    // Example: a resource with AVL_USMT_BACKUP_COUNT 2 gets 3 here;
                    // deleteUsmtBackupFromDB lowers it again, never below 0.
                    int avlUsmtBackupCount = Integer.parseInt(usmtResourceDetailsRow.get("AVL_USMT_BACKUP_COUNT").toString());
                    // Version STATUS 1 is one of the two conditions the UI listings and
                    // validateAllUsmtBackupFiles filter on, together with backup status 1.
                    usmtBackupVersionDetailsRow.set("STATUS",1);
                    usmtBackupVerionDetailsDO.updateRow(usmtBackupVersionDetailsRow);
                    OSDUtil.getInstance().getPersistence().update(usmtBackupVerionDetailsDO);
                    usmtResourceDetailsRow.set("AVL_USMT_BACKUP_COUNT", avlUsmtBackupCount + 1);
                    usmtResourceDetailsDO.updateRow(usmtResourceDetailsRow);
                    OSDUtil.getInstance().getPersistence().update(usmtResourceDetailsDO);
                    // Sent only after the version and resource updates have been saved.
                    OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);
                    boolean addToCmpSettings = false;
                    String osType = "--";
                    String osArch = "--";
                    DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                    // Computer-settings linking and the completion event run only when the OSD
                    // resource row still exists; tracking and the log entry below run either way.
                    if (!(osdResourceDO == null || osdResourceDO.isEmpty())) {
                        Row osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                        String computerName = osdResourceRow.get("COMPUTER_NAME").toString();
                        String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
                        int osTypeValue = Integer.parseInt(osdResourceRow.get("OS_TYPE").toString());
                         // OS_TYPE equal to neither constant keeps the "--" default.
                         if (osTypeValue == OSDConstants.SERVER_OS_STATUS) {
                            osType = "SERVER";
                         } else if(osTypeValue == OSDConstants.DESKTOP_OS_STATUS) {
                            osType = "WORKSTATION";
                         }
                         // Example: an OS_ARCHITECTURE of 64 becomes "64-bit".
                         osArch = osdResourceRow.get("OS_ARCHITECTURE").toString() + "-bit";
                         addToCmpSettings = Boolean.parseBoolean(usmtBackupDetailRow.get("ADD_TO_COMPUTER_SETTINGS").toString());
                         // When the backup was created with ADD_TO_COMPUTER_SETTINGS, the
                         // resource's MAC address, domain resource ID, root credential, serial
                         // number and the list of backed-up user IDs are handed to
                         // MacDeploymentSettings.
                         if (addToCmpSettings) {
                            Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, CustomerInfoUtil.getInstance().getCustomerId());
                            Long credentialID = OSDUtil.getInstance().getRootCredentialIDForDomain(domainName);
                            String macAddress = osdResourceRow.get("MAC_ADDRESS").toString().toUpperCase();
                            Long macAddressID = OSDUtil.getInstance().getMACAddressID(macAddress);
                            Long macSettingId =  macAddressID!=null ? MacDeploymentSettings.getInstance().getMacSettingId(macAddressID):null;
                            String serviceTag = osdResourceRow.get("SERIAL_NUMBER").toString();
                            // Each list element is a Hashtable holding one USMT_BACKUP_USER_ID,
                            // the shape populateCompleteMACSettings receives here.
                            List usmtBackupUserIDArray = new ArrayList();
                            DataObject backupUserProfileRelDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID);
                            if (!(backupUserProfileRelDO == null || backupUserProfileRelDO.isEmpty())) {
                                Iterator<Row> backupUserProfileRows = backupUserProfileRelDO.getRows("BackupUserProfileRel");
                                while(backupUserProfileRows.hasNext()) {
                                 Hashtable<String, Object> usmtBackupUserHash = new Hashtable<String,Object>();
                                 usmtBackupUserHash.put("USMT_BACKUP_USER_ID",Long.parseLong(backupUserProfileRows.next().get("USMT_BACKUP_USER_ID").toString()));
                                 usmtBackupUserIDArray.add(usmtBackupUserHash);
                                }
                                // Called only when the backup has relation rows; a backup without
                                // recorded profiles is not linked to computer settings.
                                MacDeploymentSettings.getInstance().populateCompleteMACSettings(macAddressID,macAddress, domainID,credentialID.toString(), null, null, computerName, serviceTag, null, usmtBackupID, usmtBackupUserIDArray);
                                osdLogger.log(Level.INFO, "Add usmt backup to to computer settings success usmtBackupID : {0} macAddress : {1}",new Object[]{usmtBackupID,macAddress});
                            }
                         }
                        String i18nKey = "osd.usmtLib.USMT_BACKUP_COMPLETED_EVENT";
                        // Arguments are joined with "@@@" in the order backup name, domain,
                        // computer; for example "PC1_X@@@CORP@@@PC1".
                        Object i18nArgs =  usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString()+"@@@"+domainName+"@@@"+computerName;
                        DCEventLogUtil.getInstance().addEvent(10056, usmtBackupDetailRow.get("BACKUP_CREATED_BY").toString(), null, i18nKey,i18nArgs,false);
                    }
                    Long shareRepositoryID = Long.parseLong(usmtBackupDetailRow.get("USMT_LOCATION_ID").toString());
                    // The branch office of the backup's share repository becomes the
                    // remoteOfficeID reported to tracking.
                    Long remoteOfficeID = Long.parseLong(OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                    // getBackupUserProfileRelDO joins UserProfileDetails, so the count runs over
                    // the profiles of this backup only.
                    int[] userCount = OSDUsmtBackupUtil.getInstance().getUserProfileUserCount(OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID));
                    int domainUserCount = userCount[0];
                    int localUserCount = userCount[1];
                    int usmtUserSettings =Integer.parseInt(usmtBackupDetailRow.get("USMT_USER_SETTINGS").toString());
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process completed status from agent usmtBackupID : {0}",new Object[]{usmtBackupID});
                    OSDMETrackUtil.getInstance().invokeUsmtBackupSuccessMETrackListener(osType, osArch, shareRepositoryID, parsedJson.get("OS_NAME").toString(),domainUserCount, localUserCount,remoteOfficeID,usmtUserSettings,addToCmpSettings,Long.parseLong(parsedJson.get("FILE_SIZE").toString()));
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),parsedJson.get("COMPUTER_NAME").toString(),System.currentTimeMillis(),"COMPLETED",null);
                    break;
                case 4:
                    // Stores the snapshot in USMTBackupInProgress before the status check below.
                    OSDUsmtBackupUtil.getInstance().processUSMTBackupInprogressCacheData(usmtBackupID,parsedJson);
                    int usmtBackupStatus = Integer.parseInt(usmtBackupDetailRow.get("USMT_BACKUP_STATUS").toString());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    // Status is forced back to 2 unless it is already 2, 4, 5, 6 or 7, so a
                    // snapshot does not override paused, stopped, pausing or stopping states.
                    // Resuming (8) is not in the list, so the first snapshot after a resume moves
                    // 8 to 2.
                    if(!(usmtBackupStatus == 2 || usmtBackupStatus == 4 || usmtBackupStatus == 5 || usmtBackupStatus == 6 || usmtBackupStatus == 7)){
                            usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                            usmtBackupDetailRow.set("BACKUP_CREATED_TIME",-1);
                            usmtBackupDetailRow.set("REMARKS",I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]));
                            usmtBackupDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]),null));
                     }
                            break;
                }
                // Runs for every state, including unlisted ones, and also saves the
                // LAST_UPDATED_TIME refreshed by each snapshot.
                usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
                OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processUSMTBackupProgressResponseJSON()", e);
        }
    }

    /**
     * Method to get Domain User and Local Users Count
     * @param userProfileDO
     * @return an Integer array with total Domain User count in index 0, total Local User count in index 1
     */
    public int[] getUserProfileUserCount(DataObject userProfileDO) {
        // Counts UserProfileDetails rows with IS_DOMAIN_USER equal to 1 as domain users and every
        // other row as local. Example: flags 1, 0, 1 give {2, 1}. A null or empty DataObject gives
        // {0, 0}, and an exception returns the counts reached before it.
        int domainUserCount = 0;
        int localUserCount = 0;
        try {
            if (userProfileDO != null && !userProfileDO.isEmpty()) {
                Iterator<Row> userProfileRow = userProfileDO.getRows("UserProfileDetails");
                while (userProfileRow.hasNext()) {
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
        // Keeps one error row per backup: inserts when none exists, otherwise overwrites every
        // field of the first existing row. Only DataAccessException is caught and logged; other
        // exceptions propagate to the caller.
        try {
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
        // Collects OS type, architecture, captured OS, share repository, branch office and
        // domain/local user counts from stored rows and reports a failed backup to OSDMETrackUtil.
        // Any exception is logged and only skips the report, so the caller's failure handling
        // continues.
        try {
            DataObject usmtBackupDetailsDO = getInstance().getUSMTBackupDetailsDO(usmtBackupID);
            Long osdResourceID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID").toString());
            // The OSD resource must still exist; without it the chained calls fail and no tracking
            // is sent.
            Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
            String osType = "--";
            int osTypeValue = Integer.parseInt(osdResourceRow.get("OS_TYPE").toString());
            if (osTypeValue == OSDConstants.SERVER_OS_STATUS.intValue()) {
                osType = "SERVER";
            } else if (osTypeValue == OSDConstants.DESKTOP_OS_STATUS.intValue()) {
                osType = "WORKSTATION";
            }
            // Example: a stored 32 becomes "32-bit".
            String osArch = osdResourceRow.get("OS_ARCHITECTURE").toString() + "-bit";
            String osName = usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "CAPTURED_OS").toString();
            Long shareRepositoryID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_LOCATION_ID").toString());
            Long remoteOfficeID = Long.parseLong(OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            // Counts run over the profiles joined to this backup's relation rows.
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
        // Request types 0, 1, 2 and 4 mean the backup itself failed: status 0, file flag cleared,
        // the agent's message as remarks, disk details and error code stored, failure tracked and
        // an event and log entry written. Types 3 and 5 put the row back to running status 2,
        // logged as a failed pause or stop; other types write the row unchanged.
        try {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            switch (usmtProfileReqType) {
                case 0:
                case 1:
                case 2:
                case 4:
                    // The Error table must carry ERROR_MESSAGE and the six numeric fields; a
                    // missing or non-numeric value throws and is logged below, leaving the backup
                    // row unwritten.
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

                    // Only the first element of DISK_PROPERTIES is read, and within it the value
                    // under whichever key the Hashtable's keySet yields first. Hashtable order is
                    // unspecified, so the element is expected to hold a single disk entry, for
                    // example [{"Disk0": {...}}].
                    ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) parsedJson.get("DISK_PROPERTIES");
                    Hashtable<String, Object> disksProperty = diskProperties.get(0);
                    Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
                    // Upserts the computer details row: existing rows are updated in place, and a
                    // new row keyed by the backup ID is added when none exists.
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

                    // The full module, line and file-access detail from the agent is stored,
                    // unlike the -1 values used for server-side failures.
                    updateUSMTBackupErrorCode(usmtBackupID, systemErrorCode, internalErrorCode,
                            systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
                    updateUSMTBackupFailureMETracking(usmtBackupID, systemErrorCode, internalErrorCode);
                    //DCEvent for failure and log
                    String usmtBackupName = OSDUtil.getInstance().getPersistence().get("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0)).getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME").toString();
                    String i18nKey = "osd.usmtLib.USMT_BACKUP_FAIL_EVENT";
                    Object i18nArgs = (Object) usmtBackupName;
                    // Event 10057 is raised under the backup's BACKUP_CREATED_BY value.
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
                    OSDMETrackUtil.getInstance().invokeUsmtBackupFailedMETrackListener(osType, osArch, shareRepositoryID, parsedJson.get("OS_NAME").toString(), systemErrorCode, internalErrorCode, domainUserCount, localUserCount, remoteOfficeID);
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID, usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(), parsedJson.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "FAILED", null);
                    break;
                // Reverting to 2 with BACKUP_CREATED_TIME -1 matches the values a running backup
                // carries in the progress handler.
                case 3:
                case 5:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", -1);
                    usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]));
                    usmtBackupDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS", new Object[0]), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup pause/stop failed status from agent usmtBackupID : {0}", new Object[]{usmtBackupID});
                    break;
            }
            // Written after the switch for every request type; an exception above is logged and
            // skips this write.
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
        // For backups at status 1 whose version STATUS is 1 and whose share belongs to branch
        // office 1, checks whether <STORAGE_LOCATION>\<backup name>\USMT\USMT.MIG is reachable and
        // sets IS_USMT_FILE_AVAILABLE to match. Backups on shares of other branch offices are left
        // untouched.
        try {
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), Integer.valueOf(1), 0);
            usmtBackupCriteria = usmtBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"), Integer.valueOf(1), 0));
            DataObject usmtBackupDO = getUsmtBackupVersionStorageDO(usmtBackupCriteria);
            if (usmtBackupDO != null && !usmtBackupDO.isEmpty()) {
                Iterator<Row> usmtBackupRows = usmtBackupDO.getRows("USMTBackupDetails");
                while (usmtBackupRows.hasNext()) {
                    Row usmtBackupRow = usmtBackupRows.next();
                    Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), usmtBackupRow.get("USMT_LOCATION_ID"), 0);
                    // The branch office is looked up in memory through the share repository of
                    // this backup.
                    if (Long.parseLong((usmtBackupDO.getValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID", shareRepositoryCriteria).toString())) == 1L) {
                        Row shareRepositoryRow = usmtBackupDO.getRow("ShareRepository", shareRepositoryCriteria);
                        String usmtBackupName = usmtBackupRow.get("USMT_BACKUP_NAME").toString();
                        String usmtBackupLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                        // Example: "\\srv\share\" gives "\\srv\share\PC1_X\USMT\USMT.MIG", and
                        // "\\srv\share" without the trailing backslash gets one inserted, giving
                        // the same path.
                        if (usmtBackupLocation.lastIndexOf('\\') == usmtBackupLocation.length() - 1) {
                            usmtBackupLocation = usmtBackupLocation + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
                        } else {
                            usmtBackupLocation = usmtBackupLocation + '\\' + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
                        }
                        osdLogger.log(Level.INFO, "Usmt Backup File Path : " + usmtBackupLocation);
                        // The share's own credential is used for the reachability check.
                        Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                        String returnValue = OSDShareRepository.getInstance().validateShare(usmtBackupLocation, credentialID, true, false);
                        // Only the string "true", compared without case, marks the file available;
                        // any other return value marks it unavailable.
                        if (returnValue.equalsIgnoreCase("true")) {
                            usmtBackupRow.set("IS_USMT_FILE_AVAILABLE", true);
                        } else {
                            usmtBackupRow.set("IS_USMT_FILE_AVAILABLE", false);
                        }
                        // Only rows that were checked are marked for update; the single write
                        // below covers all of them.
                        usmtBackupDO.updateRow(usmtBackupRow);
                    }
                }
            }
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
        // Wraps the single office ID in a list so the list overload applies the branch-office
        // filter for just that office.
        try {
            List remoteOfficeList = new ArrayList();
            remoteOfficeList.add(remoteOfficeID);
            return getUsmtBackupDetailsForUI(remoteOfficeList);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught in getting USMT Backup details for UI  : ", e);
            throw e;
        }
    }

	/**
	 * Lists backups at status 1 with version STATUS 1 as JSON objects with ID, name, storage path,
	 * computer domain and an isAD string. A null office list means every branch office; an empty
	 * result returns an empty array.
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
				// Filters on the branch office joined in getUsmtBackupVersionStorageDO; for
				// example [1, 3] keeps backups stored on shares of offices 1 and 3.
				usmtBackupCriteria = usmtBackupCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeIDs.toArray(), QueryConstants.IN));			
			}
			DataObject usmtBackupDO = getUsmtBackupVersionStorageDO(usmtBackupCriteria);
			if(!usmtBackupDO.isEmpty())
			{
				Iterator<Row> usmtBackupRows = usmtBackupDO.getRows("USMTBackupDetails");
				while(usmtBackupRows.hasNext())
				{
					Row usmtBackupRow = usmtBackupRows.next();
					JSONObject usmtBackupDetails = new JSONObject();
					usmtBackupDetails.put("USMT_BACKUP_ID",usmtBackupRow.get("USMT_BACKUP_ID"));
					usmtBackupDetails.put("USMT_BACKUP_NAME", usmtBackupRow.get("USMT_BACKUP_NAME").toString());
					// Storage path and resource details are read in memory from the joined tables,
					// with no extra queries per backup.
					Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), usmtBackupRow.get("USMT_LOCATION_ID"), QueryConstants.EQUAL);
					usmtBackupDetails.put("STORAGE_LOCATION", usmtBackupDO.getRow("ShareRepository", shareRepositoryCriteria).get("STORAGE_LOCATION").toString());
					Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), usmtBackupRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL);
					usmtBackupDetails.put("COMPUTER_DOMAIN_NAME", usmtBackupDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DOMAIN_NAME").toString());
					String dnsName = usmtBackupDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DNS_NAME").toString();
					// isAD is "true" when COMPUTER_DNS_NAME is not blank after trimming, and
					// "false" otherwise.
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
	 * Returns an empty JSON object when the template has no USMTBackupToTemplateRel row or the
	 * linked backup is not at status 1. Otherwise it adds the backup fields, isAD, the branch
	 * office name and, when the template's post-deployment actions have user mappings, a
	 * UsmtUserProfileDetails array.
	 */
	public JSONObject getUsmtBackupDetailsForTemplateUI( Long templateID) throws Exception
	{
			JSONObject usmtBackupDetails = new JSONObject();
			try
			{
				DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
				// containsTable tells whether the template's post-deployment DataObject carries a
				// backup link at all.
				int usmtMigrationState = postDeploymentDO.containsTable("USMTBackupToTemplateRel")?1:0;
				if(usmtMigrationState == 1)
				{
					Long usmtBackupID = Long.parseLong(postDeploymentDO.getFirstValue("USMTBackupToTemplateRel", "USMT_BACKUP_ID").toString());
					// Unlike the list view, this query does not require version STATUS 1; it only
					// requires backup status 1 and the linked ID.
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
						// Stored as the raw column value, not converted to a string.
						usmtBackupDetails.put("BRANCH_OFFICE_NAME",usmtBackupDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
					    Long postDeploymentActionsID = Long.parseLong(postDeploymentDO.getFirstValue("PostDeploymentActions", "ACTIONS_ID").toString());
					    // Mappings are looked up by the template's ACTIONS_ID, giving the user
					    // list offered for this template.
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
	 * For each post-deployment action linked to any of the given backups, deletes all of that
	 * action's UserProfileToTemplateRel rows, then deletes the links themselves. The mappings go
	 * first because they are found through the links. Errors are logged and swallowed.
	 */
	public void removeUsmtUserProfilesinPostDeployment(String[] usmtBackupIDs) {
		try
		{
			Criteria postDeploymentCriteria = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackupIDs , QueryConstants.IN);
			// DataObject.get(table, column) yields the ACTIONS_ID values of every matching link
			// row.
			Iterator<Long> postDeploymentActionsIDItr = OSDUtil.getInstance().getPersistence().get("USMTBackupToTemplateRel",postDeploymentCriteria).get("USMTBackupToTemplateRel", "ACTIONS_ID");
			while(postDeploymentActionsIDItr.hasNext()) {
				Long actionsID = postDeploymentActionsIDItr.next();
				Criteria userProfileCriteria = new Criteria(Column.getColumn("UserProfileToTemplateRel", "ACTIONS_ID"), actionsID , QueryConstants.EQUAL);
				// Deletes every user mapping of the action, not only those that came from the
				// listed backups.
				OSDUtil.getInstance().getPersistence().delete(userProfileCriteria);
			}
			// Links are deleted only after all of their actions' mappings have been removed.
			OSDUtil.getInstance().getPersistence().delete(postDeploymentCriteria);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE,"Exception in removeUsmtUserProfilesinPostDeployment :",e);
		}
	}
	/**
	 * MAC-settings counterpart: deletes the UserProfileToMacRel rows of every MAC setting linked
	 * to the listed backups, then the USMTBackupToMacRel links themselves, in the same order and
	 * for the same reason.
	 */
	public void removeUsmtUserProfilesinMacSettings(String[] usmtBackupIDs) {
		try 
		{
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
	/**
	 * Deletes the folder <share>\<backup name> on the share host with the share's credential and
	 * returns the provider's result. -1 is returned when the backup is not found or any step
	 * throws.
	 */
	public int deleteUsmtBackupFileFromShare(Long usmtBackupID)
	{
		int deleteShareResult = -1;
		try
		{
			Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL);
			DataObject usmtBackupDO = getUsmtBackupStorageDO(usmtCriteria );
			if(!usmtBackupDO.isEmpty())
			{
				Row usmtBackupRow = usmtBackupDO.getFirstRow("USMTBackupDetails");
				Row shareRepositoryRow = usmtBackupDO.getFirstRow("ShareRepository");
				String usmtBackupName = usmtBackupRow.get("USMT_BACKUP_NAME").toString();
				String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
				// Guarantees a trailing backslash, so "\\srv\share" and "\\srv\share\" both give
				// "\\srv\share\PC1_X" as the folder path.
				if(sharePath.lastIndexOf('\\') != sharePath.length()-1)
				{
					sharePath = sharePath + '\\' ;
				}
				String usmtBackupFolderPath = sharePath + usmtBackupName ; 
				Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
				// The credential details array is used by position: 0 is passed as the account
				// name, 1 is decrypted with the type parsed from 2.
				String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
				Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
				DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);	
				// Host part of the UNC share path
				String computerName = "";
				// Takes the host from the UNC path: in "\\srv\share\" the first backslash after
				// index 2 ends the host, giving "srv"; with no further backslash the rest of the
				// string after "\\" is used.
				if(sharePath.indexOf("\\",2)== -1)
				{  
					computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
				}
				else
				{
					computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\",2));
				}
				// The NetBIOS domain name and the AD flag come from the managed domain linked to
				// the same credential.
				String domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
				boolean isAD = Boolean.parseBoolean(domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString());
				deleteShareResult = OSDWinAccessProvider.getInstance().DeleteFolderFromRemote(isAD,computerName, credentialDetails[0], domainName, com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1],Integer.parseInt(credentialDetails[2])) , usmtBackupFolderPath);
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception caught while deleting Usmt Backup File from Share : ",e);
		}
		return deleteShareResult ;
	}
	
	/**
	 * True when any of the given backups is linked through PostDeploymentActions to a
	 * DeploymentTemplate with STATUS 1. The IDs stay as strings inside the IN criteria, and
	 * exceptions are logged and rethrown.
	 */
	public boolean isUsmtBackupsUsedinTemplates(String[] usmtBackupIDs) throws Exception
	{
		try
		{
			Criteria templateCriteria = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
			templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL));

			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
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
	/**
	 * Removes template and MAC user mappings and links, sets version STATUS 2 for the given
	 * backups and lowers each resource's AVL_USMT_BACKUP_COUNT. The backup and computer detail
	 * rows are deleted only when no restore row references any of the IDs and no active-template
	 * link remains; otherwise they stay, with version status 2. Only DataAccessException is logged
	 * before rethrow.
	 */
	public void deleteUsmtBackupFromDB(String[] usmtBackupIDs) throws Exception
	{
		try
		{
			// Both removal helpers log and swallow their own errors, so the version update below
			// runs even if one of them fails.
			removeUsmtUserProfilesinPostDeployment(usmtBackupIDs);
			removeUsmtUserProfilesinMacSettings(usmtBackupIDs);
			Criteria usmtBackupVersionCriteria = new Criteria(Column.getColumn("USMTBackupVersionDetails", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
			DataObject usmtBackupVersionDetailsDO = getUSMTBackupVersionDetailsDO(usmtBackupVersionCriteria);
			// STATUS 2 takes the version out of the STATUS 1 filters used by the UI listings and
			// file validation.
			usmtBackupVersionDetailsDO.set("USMTBackupVersionDetails", "STATUS", 2);
			OSDUtil.getInstance().getPersistence().update(usmtBackupVersionDetailsDO);
			for (String usmtBackupID : usmtBackupIDs) {
				// Each ID is looked up again to find its resource; the per-resource count is read
				// and written once per backup ID.
				Long osdResourceID = Long.parseLong(OSDUsmtBackupUtil.getInstance().getUSMTBackupVersionDetailsDO(new Criteria(Column.getColumn("USMTBackupVersionDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL)).getFirstValue("USMTBackupVersionDetails", "OSD_RESOURCE_ID").toString());
				DataObject usmtResourceDetailsDO = getUSMTResouceDetailsDO(new Criteria(Column.getColumn("USMTResourceDetails", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL));
				int avlBackupCount = Integer.parseInt(usmtResourceDetailsDO.getFirstValue("USMTResourceDetails","AVL_USMT_BACKUP_COUNT").toString());
				// Example: a count of 3 becomes 2, and a count of 0 stays 0.
				avlBackupCount = (avlBackupCount > 0 ? avlBackupCount - 1 : 0);
				usmtResourceDetailsDO.set("USMTResourceDetails","AVL_USMT_BACKUP_COUNT",avlBackupCount);
				OSDUtil.getInstance().getPersistence().update(usmtResourceDetailsDO);
			}
			Criteria restoreCriteria = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
			DataObject usmtRestoreDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(restoreCriteria);
			// Any restore row that references one of the IDs keeps every backup and computer
			// detail row of the whole batch.
			if(usmtRestoreDO==null || usmtRestoreDO.isEmpty())
			{
				Criteria templateCriteria = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
				DataObject usmtBackupTemplateDO = getUsmtBackupTemplateDO(templateCriteria);
				if(usmtBackupTemplateDO==null || usmtBackupTemplateDO.isEmpty())
				{
					// Backup rows are deleted before the computer detail rows.
					Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
					OSDUtil.getInstance().getPersistence().delete(usmtBackupCriteria);
					Criteria usmtComputerDetailsCriteria = new Criteria(Column.getColumn("USMTComputerDetails", "USMT_BACKUP_ID"), usmtBackupIDs, QueryConstants.IN);
					OSDUtil.getInstance().getPersistence().delete(usmtComputerDetailsCriteria);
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

    /**
     * Records the user profiles and computer details of a backup from parsed JSON carrying
     * OSD_RESOURCE_ID, CLIENT_ID, USMT_BACKUP_ID, DISK_PROPERTIES and UserAccounts, then builds
     * the UserProfileReq message with share and credential details and sends it through
     * processUsmtBackupDetails. Failures before the try block, such as missing keys or rows,
     * propagate to the caller; failures inside it run the catch below.
     */
    public void startUSMTBackup(Hashtable<String, Object> parsedJsonContent) throws  Exception{

        Long resID = Long.parseLong(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
        String osName = OSDUtil.getInstance().getOSDResourceDO(resID).getFirstRow("OSDResource").get("OS_NAME").toString();
        Long clientID = Long.valueOf(parsedJsonContent.get("CLIENT_ID").toString());
        Long usmtBackupID = Long.parseLong(parsedJsonContent.get("USMT_BACKUP_ID").toString());

        // As in the error handler, only the first DISK_PROPERTIES element and the first value of
        // its key set are used, so a single disk entry is expected.
        ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) parsedJsonContent.get("DISK_PROPERTIES");
        Hashtable<String, Object> disksProperty = diskProperties.get(0);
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

        // Read outside the try, so a backup ID without a row fails the call outright and nothing
        // is marked failed.
        Row usmtBackupDetailsRow = getUSMTBackupDetailsDO(usmtBackupID).getFirstRow("USMTBackupDetails");

        try {
            //To GET USMT User Account Details
            DataObject usmtUserProfileDetailsDO = getInstance().getUSMTUserProfileDetailsDO(resID);

            Long overallBackupSize = 0L;
            // Each element wraps its account in a UserAccount table; null elements are skipped.
            ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>)parsedJsonContent.get("UserAccounts");
            for(Hashtable<String, Object> userProfile : userProfiles){
                if (userProfile != null) {
                    boolean isUserProfileAlreadyExistsinDB = false;
                    Hashtable<String, Object> userProfileHash = (Hashtable<String, Object>) userProfile.get("UserAccount");
                    // Domain users, flagged "1", trigger populateDomainDetails for their
                    // DOMAIN_NAME before the profile is matched.
                    if (userProfileHash.get("IS_DOMAIN_USER").toString().equalsIgnoreCase("1")) {
                        OSDAgentUtil.getInstance().populateDomainDetails(userProfileHash.get("DOMAIN_NAME").toString());
                    }
                    Row selectedUserProfileDetailsRow = null;

                    //To Find whether the USER ACCOUNT's details are already present in DB
                    if (!usmtUserProfileDetailsDO.isEmpty()) {
                        // Scans every profile recorded for the resource, from this and earlier
                        // backups.
                        Iterator<Row> usmtUserProfileDetailsItr = usmtUserProfileDetailsDO.getRows("UserProfileDetails");

                        while (usmtUserProfileDetailsItr.hasNext()) {
                            Row userProfileDetailsRow = usmtUserProfileDetailsItr.next();
                            // A profile matches only when user name, domain-user flag, domain name
                            // and group name all match without case; for example the same user
                            // name in a different domain produces a new profile row.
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
                        // New profile rows are owned by the resource through OSD_RESOURCE_ID, so a
                        // later backup of the same computer can reuse them.
                        Row userProfileDetailsRow = new Row("UserProfileDetails");
                        userProfileDetailsRow.set("USER_NAME", userProfileHash.get("USER_NAME").toString());
                        userProfileDetailsRow.set("GROUP_NAME", userProfileHash.get("GROUP_NAME").toString());
                        userProfileDetailsRow.set("IS_DOMAIN_USER", userProfileHash.get("IS_DOMAIN_USER").toString());
                        userProfileDetailsRow.set("DOMAIN_NAME", userProfileHash.get("DOMAIN_NAME").toString());
                        userProfileDetailsRow.set("DOMAIN_DNS_NAME", userProfileHash.get("DOMAIN_DNS_NAME").toString());
                        userProfileDetailsRow.set("OSD_RESOURCE_ID", resID);
                        usmtBackupProcessDO.addRow(userProfileDetailsRow);
                        selectedUserProfileDetailsRow = userProfileDetailsRow;
                    }

                    if(selectedUserProfileDetailsRow != null){
                        //ADD to BackupUserProfileRel and USMTBackupInProgress Tables
                        //BackupUserProfileRel
                        Row backupUserProfileRel = new Row("BackupUserProfileRel");
                        backupUserProfileRel.set("USMT_BACKUP_ID", usmtBackupID);
                        // For a newly built profile row, the USER_PROFILE_ID read here is the
                        // value the row holds after addRow, before the add call below persists it.
                        backupUserProfileRel.set("USER_PROFILE_ID", selectedUserProfileDetailsRow.get("USER_PROFILE_ID"));
                        usmtBackupProcessDO.addRow(backupUserProfileRel);

                        //USMTBackupInProgress individual tables
                        Row usmtBackupInProgressRow = new Row("USMTBackupInProgress");
                        usmtBackupInProgressRow.set("USMT_BACKUP_ID", usmtBackupID);
                        // The progress row is keyed by the relation row's USMT_BACKUP_USER_ID,
                        // read from the row held in the DataObject in the same way as the profile
                        // ID.
                        usmtBackupInProgressRow.set("USMT_BACKUP_USER_ID", backupUserProfileRel.get("USMT_BACKUP_USER_ID"));
                        usmtBackupInProgressRow.set("TOTAL_SIZE", 0);
                        usmtBackupInProgressRow.set("COMPLETED_SIZE", 0);
                        usmtBackupInProgressRow.set("COMPLETED_PERCENT", 0F);
                        usmtBackupInProgressRow.set("ESTIMATED_TIME", 0);
                        usmtBackupInProgressRow.set("SPEED", 0);
                        usmtBackupInProgressRow.set("CURRENT_PHASE", 0);
                        // Every profile starts at zero; processUSMTBackupInprogressCacheData later
                        // updates these rows by USMT_BACKUP_USER_ID.
                        usmtBackupProcessDO.addRow(usmtBackupInProgressRow);
                    }
                }
            }

            Row usmtBackupInProgressRow = new Row("USMTBackupInProgress");
            //USMTBackupInProgress Tables for OVERALL PROCESS
            usmtBackupInProgressRow.set("USMT_BACKUP_ID", usmtBackupID);
            usmtBackupInProgressRow.set("USMT_BACKUP_USER_ID", -1);
            // overallBackupSize is still 0 here; the agent's snapshots fill in the real total
            // through processUSMTBackupInprogressCacheData.
            usmtBackupInProgressRow.set("TOTAL_SIZE", overallBackupSize);
            usmtBackupInProgressRow.set("COMPLETED_SIZE", 0);
            usmtBackupInProgressRow.set("COMPLETED_PERCENT", 0F);
            usmtBackupInProgressRow.set("ESTIMATED_TIME", 0);
            usmtBackupInProgressRow.set("SPEED", 0);
            usmtBackupInProgressRow.set("CURRENT_PHASE", 0);
            usmtBackupProcessDO.addRow(usmtBackupInProgressRow);

            usmtBackupDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            usmtBackupDetailsRow.set("CAPTURED_OS", osName);
            // The file flag stays false until the agent reports state 1, which sets it to true in
            // processUSMTBackupProgressResponseJSON.
            usmtBackupDetailsRow.set("IS_USMT_FILE_AVAILABLE", false);
            // Existing rows go into the update DataObject and new rows into the add DataObject, so
            // the two writes below each get one kind of change.
            usmtBackupProcessUpdateDO.updateRow(usmtBackupDetailsRow);

            // Update / Add Hard disk entry

            Criteria usmtBackupCmpCriteria = new Criteria(Column.getColumn("USMTComputerDetails", "USMT_BACKUP_ID"), usmtBackupID, 0);
            // Same upsert rule as the error handler: an existing computer row is updated,
            // otherwise a new one keyed by the backup ID is added.
            DataObject usmtComputerDetailsDO = OSDUtil.getInstance().getPersistence().get("USMTComputerDetails", usmtBackupCmpCriteria);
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
            // The share repository is read before anything is written, so all storage fields are
            // known before the rows are persisted.
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");
            String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
            String fqdn = shareRepositoryRow.get("FQDN").toString();
            // LAST_ACCESS is parsed as an int and SHARE_CREDENTIAL_ID is cast directly to Long.
            int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");

            // All new rows are added and existing rows updated before the agent message is built,
            // so the IDs sent to the agent already exist in the database.
            OSDUtil.getInstance().getPersistence().add(usmtBackupProcessDO);
            OSDUtil.getInstance().getPersistence().update(usmtBackupProcessUpdateDO);

            // Preparing Json Object response and send start request
            Iterator backupUserProfilesIterator = usmtBackupProcessDO.getRows("BackupUserProfileRel");
            // Rebuilds each user entry from a fresh profile query, giving the agent the stored
            // profile ID, names and domain details.
            JSONArray userProfilesArray = new JSONArray();
            while (backupUserProfilesIterator.hasNext()) {
                Row backupUserProfileRow = (Row) backupUserProfilesIterator.next(); //This will get the row from BackupUserProfileRel table

                Long userProfileID = (Long) backupUserProfileRow.get("USER_PROFILE_ID");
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
            // The share is marked available and saved before its details are put into the request.
            shareRepositoryDO.updateRow(shareRepositoryRow);
            OSDUtil.getInstance().getPersistence().update(shareRepositoryDO);

            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", usmtBackupDetailsRow.get("USMT_LOCATION_ID"));
            storageDetails.put("STORAGE_TYPE", storageType);
            storageDetails.put("SAVE_LOCATION", saveLocation);
            storageDetails.put("IP_ADDRESS", ipAddress);
            storageDetails.put("FQDN", fqdn);
            storageDetails.put("LAST_ACCESS", lastAccess);
            // FILE_NAME is the backup name, the same folder name that
            // deleteUsmtBackupFileFromShare and validateAllUsmtBackupFiles build paths from.
            storageDetails.put("FILE_NAME", usmtBackupDetailsRow.get("USMT_BACKUP_NAME"));

            if(storageType == 1){
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);
                DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                String computerName = "";
                // Same UNC host extraction as deleteUsmtBackupFileFromShare: "\\srv\share" yields
                // "srv".
                if(saveLocation.indexOf("\\", 2) == -1){
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\")+2);
                }else{
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\")+2, saveLocation.indexOf("\\", 2));
                }

                storageDetails.put("ID", credentialID);
                storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                storageDetails.put("COMPUTER_NAME", computerName);
                // The three credential entries are sent by position: 0 as NAME, 1 as DESCRIPTION
                // and 2 as ENC_TYPE, the same encryption type index deleteUsmtBackupFileFromShare
                // passes to decrypt.
                storageDetails.put("NAME", credentialDetails[0]);
                storageDetails.put("DESCRIPTION", credentialDetails[1]);
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            }

            usmtBackupObj.put("STORAGE_DETAILS", storageDetails);

            usmtBackupObj.put("PROFILE_REQ_TYPE", 2);
            // The final message has the shape {"UserProfileReq": {..., "STORAGE_DETAILS": {...},
            // "PROFILE_REQ_TYPE": 2}}.
            requestObj.put("UserProfileReq", usmtBackupObj);
            // A failure to write the request file or reach the agent throws here and runs the
            // catch below.
            getInstance().processUsmtBackupDetails(requestObj.toString(), resID, clientID);

            // The log entry carries the backup's BACKUP_INITIATED_TIME rather than the current
            // time.
            OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID, usmtBackupDetailsRow.get("USMT_BACKUP_NAME").toString(),
                    OSDUtil.getInstance().getOSDResourceDO(resID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(),
                    (Long)usmtBackupDetailsRow.get("BACKUP_INITIATED_TIME"), "REQUEST_SENT", null);

            String i18nKey = "osd.usmtLib.USMT_BACKUP_START_EVENT";
            Object i18nArgs = usmtBackupDetailsRow.get("USMT_BACKUP_NAME").toString();
            // Event 10052 is raised under BACKUP_CREATED_BY with the backup name as its argument.
            DCEventLogUtil.getInstance().addEvent(10052, usmtBackupDetailsRow.get("BACKUP_CREATED_BY").toString(), null, i18nKey, i18nArgs, false);

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while starting USMT Backup...", e);
            // Rows added before the failure point stay in the database; only the backup row is
            // changed here, to status 0 with the WS_NOT_CONNECTED remark.
            usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", 0);
            usmtBackupDetailsRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
            usmtBackupDetailsRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
            usmtBackupDetailsRow.set("REMARKS", I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]));
            usmtBackupDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]), null));
            usmtBackupProcessDO.updateRow(usmtBackupDetailsRow);
            OSDUtil.getInstance().getPersistence().update(usmtBackupProcessDO);
            // Server-side failures are recorded with system error 61001, internal code 0 and -1 in
            // the other fields, the same values terminateUnprocessedUsmtBackup uses.
            getInstance().updateUSMTBackupErrorCode(usmtBackupID, 61001, 0, -1, -1, -1, -1, -1);
            getInstance().updateUSMTBackupFailureMETracking(usmtBackupID, 61001, 0);

        }
    }

	/**
	 * For each resource ID, builds a backup name, advances the resource's LAST_USMT_VERSION, and
	 * inserts a version row and a backup row at status 14. Returns the new backup IDs, skips
	 * resources without an OSD resource row, and may queue an OSDAgentInstallation task at the
	 * end. Exceptions stop the loop, are logged, and the IDs collected so far are returned.
	 */
	public JSONArray startUSMTBackupMultiComputer(Long shareRepositoryID, Integer usmtUserSettings, Boolean addComputerSettingsState, JSONArray osdResourceIDArray, String backupCreatedBy) {

		JSONArray usmtBackupIDs = new JSONArray();
		try {
			// One timestamp is shared by every resource in the call, so names differ only by
			// computer name and every row gets the same initiated time.
			Long currentTimeMillis = System.currentTimeMillis();
			for(int index = 0; index < osdResourceIDArray.length(); index++){

				Long osdResourceID = Long.parseLong(osdResourceIDArray.get(index).toString());
				DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);

				if(osdResourceDO != null && !osdResourceDO.isEmpty()){

					String computerName = osdResourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
					Date currentDate = new Date(currentTimeMillis);
					DateFormat dataFormat = new SimpleDateFormat("ddMMMyyyy_HH-mm-ss");
					// Name format is the upper-cased computer name, an underscore and the time as
					// ddMMMyyyy_HH-mm-ss; two resources with the same computer name in one call
					// get the same backup name.
					String usmtBackupName = computerName.toUpperCase() + "_" + dataFormat.format(currentDate);
					int lastUsmtVersion = 0;

					DataObject usmtBackupProcessDO = OSDUtil.getInstance().getPersistence().constructDataObject();
					Row usmtBackupDetailsRow = new Row("USMTBackupDetails");

					DataObject usmtResourceDetailsDO = getInstance().getUSMTResouceDetailsDO(osdResourceID);
					// A resource without a counters row gets one with LAST_USMT_VERSION 1, added
					// together with the backup rows; an existing row is updated and saved
					// immediately.
					if(usmtResourceDetailsDO.isEmpty()){
						Row usmtResourceDetailsRow = new Row("USMTResourceDetails");
						usmtResourceDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
						usmtResourceDetailsRow.set("LAST_USMT_VERSION", lastUsmtVersion+1);
						usmtBackupProcessDO.addRow(usmtResourceDetailsRow);
					} else {
						Row usmtResourceDetailsRow = usmtResourceDetailsDO.getRow("USMTResourceDetails");
						// Example: LAST_USMT_VERSION 3 is stored as 4, and the new version row
						// below gets USMT_VERSION 4.
						lastUsmtVersion = Integer.parseInt(usmtResourceDetailsRow.get("LAST_USMT_VERSION").toString());
						usmtResourceDetailsRow.set("LAST_USMT_VERSION", lastUsmtVersion+1);
						usmtResourceDetailsDO.updateRow(usmtResourceDetailsRow);
						OSDUtil.getInstance().getPersistence().update(usmtResourceDetailsDO);
					}

					Row usmtBackupVersionDetailsRow = new Row("USMTBackupVersionDetails");
					usmtBackupVersionDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
					usmtBackupVersionDetailsRow.set("STATUS", 1);
					usmtBackupVersionDetailsRow.set("USMT_VERSION", lastUsmtVersion+1);
					usmtBackupProcessDO.addRow(usmtBackupVersionDetailsRow);

					// The backup row takes its USMT_BACKUP_ID from the version row held in the
					// same DataObject, so both rows share one ID when they are added together.
					usmtBackupDetailsRow.set("USMT_BACKUP_ID", usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID"));
					usmtBackupDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
					usmtBackupDetailsRow.set("CAPTURED_OS", osdResourceDO.getFirstValue("OSDResource", "OS_NAME"));
					usmtBackupDetailsRow.set("USMT_BACKUP_NAME", usmtBackupName);
					usmtBackupDetailsRow.set("USMT_LOCATION_ID", shareRepositoryID);
					usmtBackupDetailsRow.set("USMT_USER_SETTINGS", usmtUserSettings);
					usmtBackupDetailsRow.set("BACKUP_CREATED_BY", backupCreatedBy);
					usmtBackupDetailsRow.set("BACKUP_INITIATED_TIME", currentTimeMillis);
					usmtBackupDetailsRow.set("LAST_UPDATED_TIME", currentTimeMillis);
					usmtBackupDetailsRow.set("USMT_BACKUP_MODE", 2);
					// The file flag starts true here; startUSMTBackup sets it to false when the
					// start request is prepared.
					usmtBackupDetailsRow.set("IS_USMT_FILE_AVAILABLE", true);
					usmtBackupDetailsRow.set("ADD_TO_COMPUTER_SETTINGS", addComputerSettingsState);
					osdLogger.log(Level.INFO, "Usmt backup initiated in resource osdResourceID : {0} usmtBackupName : {1}",new Object[]{osdResourceID,usmtBackupName});

					// 14 : waiting for agent installation
					usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", 14);
					usmtBackupDetailsRow.set("REMARKS",I18N.getMsg("osd.usmtLib.WAITING_FOR_AGENT_INSTALL" , new Object[0]));
					usmtBackupDetailsRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_AGENT_INSTALL" , new Object[0]), null));
					usmtBackupProcessDO.addRow(usmtBackupDetailsRow);

					// Counter row, version row and backup row of one resource are persisted in a
					// single add call.
					OSDUtil.getInstance().getPersistence().add(usmtBackupProcessDO);
					usmtBackupIDs.put(Long.parseLong(usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID").toString()));
					osdLogger.log(Level.INFO, "Usmt backup entry added for resource {0} Usmt Backup {1}",new Object[]{osdResourceID, usmtBackupName});
				}else{
					osdLogger.log(Level.WARNING, "Invalid resource ID {0}",new Object[]{osdResourceID});
				}
			}

			// A null flag, meaning it was never set, schedules nothing; only an explicit false,
			// which processUsmtAgentInstallationTasks writes in its finally block, starts a new
			// run.
			Boolean isAgentInstallSchedulerInprogress = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE");
			if(isAgentInstallSchedulerInprogress != null && !isAgentInstallSchedulerInprogress){
				HashMap<String, Object> scheduleTaskInfoMap = new HashMap<>();
				scheduleTaskInfoMap.put("taskName", "OSDAgentInstallation");
				scheduleTaskInfoMap.put("schedulerTime", System.currentTimeMillis());
				// The osdPool pool name is added only when CustomerInfoUtil reports this is not
				// the OSD product.
				if(!CustomerInfoUtil.isOSDProduct()){
					scheduleTaskInfoMap.put("poolName", "osdPool");
				}
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.OSDAgentInstallation", scheduleTaskInfoMap, new Properties());
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in initiating usmt backup for multiple computers...",e);
		}
		return usmtBackupIDs;
	}

	/**
	 * Returns false when no WinPE 10 tool path is configured; otherwise ensures the USMT component
	 * archives exist and returns true. Errors during zip creation are logged inside the helper and
	 * do not change the result.
	 */
	public boolean checkifUSMTComponentsExists() throws Exception {
		try {
			String winPE10ToolPath = OSDPEMediaUtil.getInstance().getWinPE10ToolPath();
			if( winPE10ToolPath == null){
				return false;
			}
			checkAndCreateUSMTComponentsZip(winPE10ToolPath);
			return true;
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while checking usmt components existance : ",e);
		}
		return false;
	}

	/**
	 * A share is free while fewer than 10 backups on it are at status 2; for example 9 gives true
	 * and 10 gives false. With no matching rows, or on any exception, the default true is
	 * returned.
	 */
	public boolean isImageRepositoryFreeForUsmtBackup(Long shareRepositoryID) throws Exception{

		boolean isImageRepositoryFree = true;
		try {

			Criteria usmtBackupCriteria =  new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),Integer.valueOf(2),0);
			usmtBackupCriteria = usmtBackupCriteria.and(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"),shareRepositoryID,0);
			DataObject usmtBackupDO = getUSMTBackupDetailsDO(usmtBackupCriteria);
			if(usmtBackupDO != null && !usmtBackupDO.isEmpty()){
				int usmtBackupCount = usmtBackupDO.size("USMTBackupDetails");
				// A size of -1 from the DataObject is treated as zero backups.
				usmtBackupCount = (usmtBackupCount == -1) ? 0 : usmtBackupCount;
				isImageRepositoryFree = usmtBackupCount < 10;
				osdLogger.log(Level.INFO,"Repository Free check for Usmt backup process usmtBackupCount : {0} RepositoryFreeState : {1} : ",new Object[]{usmtBackupCount,isImageRepositoryFree});
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while checking usmt components existance : ",e);
		}
		return isImageRepositoryFree;
	}

	/**
	 * Creates agent/64bit/USMTComponents.zip from the User State Migration Tool amd64 folder and
	 * agent/32bit/USMTComponents.zip from its x86 folder, each only when missing, so existing
	 * archives are never rebuilt.
	 */
	private void checkAndCreateUSMTComponentsZip(String peToolPath){
		try {
			String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator+"agent";
			File usmt64bitZipFile = new File(osdAgentPath + File.separator + "64bit" + File.separator + "USMTComponents.zip");
			File usmt32bitZipFile = new File(osdAgentPath + File.separator + "32bit" + File.separator + "USMTComponents.zip");

			// The source folder is <peToolPath>\Assessment and Deployment Kit\User State Migration
			// Tool, with the architecture folder appended below.
			String usmtPathtoZip = peToolPath + File.separator + "Assessment and Deployment Kit" + File.separator + "User State Migration Tool";
			if(!usmt64bitZipFile.exists()){
				String usmt64bitPathtoZip = usmtPathtoZip + File.separator + "amd64" + File.separator;
				createZipFile(usmt64bitZipFile, usmt64bitPathtoZip);
			}
			if(!usmt32bitZipFile.exists()){
				String usmt32bitPathtoZip = usmtPathtoZip + File.separator + "x86" + File.separator;
				createZipFile(usmt32bitZipFile, usmt32bitPathtoZip);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in checkUSMTComponentsZipExists : ",ex);
		}
	}

	/**
	 * Collects the folder's files into a list, with "USMT" passed as the last argument to
	 * addFilesToZipList, and writes them into zipFile through one FileOutputStream. Errors are
	 * logged and not rethrown.
	 */
	private void createZipFile(File zipFile,String pathtoZip) throws Exception{
		FileOutputStream streamToWriteZip = null;
		try {
			ArrayList<Hashtable<String,String>> filesToZip = new ArrayList<>();
			OSDUtil.getInstance().addFilesToZipList(filesToZip, pathtoZip, "", "USMT");
			streamToWriteZip = new FileOutputStream(zipFile);
			OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
			streamToWriteZip.close();
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in createZipFile : ",ex);
		} finally {
			// The stream is also closed in the try block; closing an already closed
			// FileOutputStream has no effect, so the second close only matters when an exception
			// skipped the first.
			if(streamToWriteZip != null)
				streamToWriteZip.close();
		}
	}


	/**
	 * Handles backups at status 10 or 11 once the USMT components exist. A backup whose resource
	 * already has a backup or imaging in progress fails with status 0 and a reason; one whose
	 * share has capacity starts agent installation; any other is set or kept at 11.
	 */
	public void initiateWaitingUsmtBackup() throws Exception{
		try {

			// Nothing is processed until the WinPE 10 tools are present; waiting rows keep their
			// status for a later run.
			boolean isUSMTComponentExists = checkifUSMTComponentsExists();
			if(!isUSMTComponentExists){
				osdLogger.log(Level.INFO,"Initiate Waiting UsmtBackup skipped - Waiting for WinPE ADK 10 installation ...");
				return;
			}

			int [] backupStatusList = {10,11};
			Criteria waitingUsmtBackupCriteria =  new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),backupStatusList,8);
			DataObject waitingUsmtBackupDO = getUSMTBackupDetailsDO(waitingUsmtBackupCriteria);
			Iterator<Row> waitingUsmtBackupRows = waitingUsmtBackupDO.getRows("USMTBackupDetails");
			while (waitingUsmtBackupRows.hasNext()) {
				Row waitingRow = waitingUsmtBackupRows.next();
				Long osdResourceID = Long.parseLong(waitingRow.get("OSD_RESOURCE_ID").toString());
				String usmtBackupName = waitingRow.get("USMT_BACKUP_NAME").toString();
				Long shareRepositoryID = Long.parseLong(waitingRow.get("USMT_LOCATION_ID").toString());
				Long usmtBackupID = Long.parseLong(waitingRow.get("USMT_BACKUP_ID").toString());
				// Rows at 10 or 11 are not in isUSMTBackupInprogressInResource's status list, so
				// this row does not count against its own resource.
				if (getInstance().isUSMTBackupInprogressInResource(osdResourceID)) {
					osdLogger.log(Level.INFO,"Another usmt Backup inprogress in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",new Object[]{osdResourceID,usmtBackupName,usmtBackupID});
					waitingRow.set("USMT_BACKUP_STATUS",0);
					waitingRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
					waitingRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
					waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.ANOTHER_USMT_BACKUP_INPROGRESS" , new Object[0]));
					waitingRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.ANOTHER_USMT_BACKUP_INPROGRESS" , new Object[0]), null));
				} else if(OSDImagingUtil.getInstance().isImagingProgressInResource(osdResourceID)) {
					osdLogger.log(Level.INFO,"Imaging inprogress in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",new Object[]{osdResourceID,usmtBackupName,usmtBackupID});
					waitingRow.set("USMT_BACKUP_STATUS",0);
					waitingRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
					waitingRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
					waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS" , new Object[0]));
					waitingRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS" , new Object[0]), null));
				} else {
					// Capacity is checked per share with the 10-running-backups limit of
					// isImageRepositoryFreeForUsmtBackup.
					boolean isImageRepositoryFree = isImageRepositoryFreeForUsmtBackup(shareRepositoryID);
					if(isImageRepositoryFree){
						osdLogger.log(Level.INFO,"Usmt backup initiated in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",new Object[]{osdResourceID,usmtBackupName,usmtBackupID});
						initiateOSDAgentInstallation(usmtBackupID);
						// Skips updateRow, so the batch write below does not touch a row that
						// initiateOSDAgentInstallation updates on its own.
						continue;
					} else {
						osdLogger.log(Level.INFO,"Image Repository is not free for usmt backup in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",new Object[]{osdResourceID,usmtBackupName,usmtBackupID});
						// 11 : waiting for the image repository
						waitingRow.set("USMT_BACKUP_STATUS",11);
						// The remark explains the wait; the row is picked up again by the next run
						// of this method.
						waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY" , new Object[0]));
						waitingRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY" , new Object[0]), null));
					}
				}
				waitingUsmtBackupDO.updateRow(waitingRow);
			}
			// One write covers every row marked with updateRow in the loop.
			OSDUtil.getInstance().getPersistence().update(waitingUsmtBackupDO);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while terminating for unprocessed usmt backups : ",e);
		}
	}

    /**
     * Starts agent installation for one backup. It sets status 12, then sends the profile-info
     * request to a reachable agent, asks an older agent to reinstall, or pushes the agent through
     * the DC agent, the remote office or a direct copy and install. Missing rows or running
     * imaging end the call early, and exceptions are logged and swallowed.
     */
    public void initiateOSDAgentInstallation(Long usmtBackupID) {
        try {
            DataObject backupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            if (backupDetailsDO == null || backupDetailsDO.isEmpty()) {
                osdLogger.log(Level.INFO, "start usmt backup failed due to invalid usmtBackupID : {0}", new Object[]{usmtBackupID});
                return;
            }
            Long locationID = Long.parseLong(backupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_LOCATION_ID").toString());

            DataObject shareDO = OSDShareRepository.getInstance().getShareRepositoryDO(locationID);
            // Defaults to office 1 when the share repository is not found; otherwise the share's
            // branch office decides which install route is used below.
            Long remoteOfficeID = 1L;
            if (shareDO != null && !shareDO.isEmpty()) {
                remoteOfficeID = Long.parseLong(shareDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            }

            Long osdResID = Long.parseLong(backupDetailsDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID").toString());
            DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResID);
            if (osdResourceDO == null || osdResourceDO.isEmpty()) {
                osdLogger.log(Level.WARNING, "start usmt backup failed due to invalid osdResourceID : {0} usmtBackupID : {1} ", new Object[]{osdResID, usmtBackupID});
                return;
            }

            /** Check if another imaging operation is in progress */
            if (OSDImagingUtil.getInstance().isImagingProgressInResource(osdResID)) {
                osdLogger.log(Level.WARNING, "Imaging inprogress in resource osdResourceID : {0} usmtBackupID : {1}", new Object[]{osdResID, usmtBackupID});
                // Imaging on the resource fails the backup with status 0 before status 12 is ever
                // set.
                updateUsmtBackupStatus(usmtBackupID, 0, I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS"));
                return;
            }

            // Status 12 is written before any install attempt, so the -2 and -3 failures below
            // pass updateUsmtBackupStatus's guard and checkForUnprocessedUsmtAgentInstallation can
            // find the backup.
            updateUsmtBackupStatus(usmtBackupID, 12, I18N.getMsg("osd.usmtLib.AGENT_INSTALL_INPROGRESS"));

            Row osdResRow = osdResourceDO.getFirstRow("OSDResource");
            String computerName = osdResRow.get("COMPUTER_NAME").toString();
            String computerDomainName = osdResRow.get("COMPUTER_DOMAIN_NAME").toString();
            String computerIP = osdResRow.get("IP_ADDRESS").toString();
            // "--" marks a missing IP address and is turned into null before being passed to the
            // installers.
            computerIP = (computerIP.compareToIgnoreCase("--") == 0) ? null : computerIP;
            Long resourceCredID = null;

            // A credential mapped to the resource is preferred; otherwise the root credential of
            // the computer's domain is used.
            DataObject resourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResID, null);
            if (resourceCredentialDO != null && !resourceCredentialDO.isEmpty()) {
                resourceCredID = Long.parseLong(resourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString());
            } else {
                resourceCredID = OSDUtil.getInstance().getRootCredentialIDForDomain(computerDomainName);
            }
            if (OSDAgentUtil.getInstance().isAgentReachable(osdResID)) {
                // An agent that is reachable and not reported as an old version gets the
                // profile-info request directly; an old version is asked to reinstall instead.
                if (!OSDUtil.getInstance().isOldVersionAgentInstalled(osdResID)) {
                    OSDAgentUtil.getInstance().sendUSMTUserProfileInfoRequest(usmtBackupID);
                } else {
                    OSDAgentUtil.getInstance().sendReInstallRequest(osdResID, true, remoteOfficeID);
                    osdLogger.log(Level.INFO, "OSD agent re-installation initiated for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                }
            } else {
                // DC Agent
                boolean isDcAgentInstalled = OSDUtil.getInstance().pushOSDAgentThroughDCAgent(computerName, computerDomainName, remoteOfficeID);
                // The remote-office and direct install routes run only when the DC agent push
                // reports it did not install.
                if (isDcAgentInstalled) {
                    osdLogger.log(Level.INFO, "OSD agent installation initiated through DC Agentfor resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                } else {
                    // Offices numbered above LOCAL_OFFICE queue the install with their remote
                    // office under the "usmtRemoteOffice" type.
                    if (remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
                        OSDRemoteOfficeUtil.getInstance().installAgent(computerName, computerDomainName, computerIP, null, null, resourceCredID, remoteOfficeID, "usmtRemoteOffice");
                        osdLogger.log(Level.INFO, "OSD agent installation entry added to remote office for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                    } else {
                        int errorCode = 0;
                        String errorMsg = "";
                        // Direct install is two steps: copy the agent files, then validate and
                        // install. A copy failure gives status -2 and install failure gives -3,
                        // each with the error code and a tracking event.
                        AgentInstallServiceProvider agentinstall = new AgentInstallServiceProvider(osdResID, resourceCredID, null, computerIP, null, null, remoteOfficeID, "usmtAutomatic");
                        Hashtable<String, Object> copyResult = agentinstall.copyAgentFiles();
                        if ((Boolean) copyResult.get("OSD_AGENT_COPY_STATUS")) {
                            Hashtable<String, Object> installResult = agentinstall.validateAndInstallAgent(remoteOfficeID, osdResID);
                            if ((Boolean) installResult.get("OSD_AGENT_INSTALL_STATUS")) {
                                osdLogger.log(Level.INFO, "OSD agent installation initiated for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                            } else {
                                osdLogger.log(Level.WARNING, "OSD agent installation failed for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                                // The result Hashtables carry the error code and remarks used for
                                // the failure message; the localized prefix and the agent's remark
                                // are joined with " - ".
                                errorCode = Integer.parseInt(installResult.get("OSD_AGENT_INSTALL_CODE").toString());
                                errorMsg = I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED") + " - " + installResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
                                updateUsmtBackupStatus(usmtBackupID, -3, errorMsg);
                                updateUSMTBackupErrorCode(usmtBackupID, errorCode,0,-1,-1,-1,-1,-1);
                                OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", errorCode, remoteOfficeID, "usmtAutomatic");
                            }
                        } else {
                            osdLogger.log(Level.WARNING, "OSD agent copy failed for resource osdResourceID : {0} computerName : {1}", new Object[]{osdResID, computerName});
                            errorCode = Integer.parseInt(copyResult.get("OSD_AGENT_COPY_CODE").toString());
                            errorMsg = I18N.getMsg("osd.usmtLib.AGENT_COPY_FAILED") + " - " + copyResult.get("OSD_AGENT_COPY_REMARKS").toString();
                            updateUsmtBackupStatus(usmtBackupID, -2, errorMsg);
                            updateUSMTBackupErrorCode(usmtBackupID, errorCode,0,-1,-1,-1,-1,-1);
                            OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("COPY_FAILED", errorCode, remoteOfficeID, "usmtAutomatic");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in initiateOSDAgentInstallation : ", ex);
        }
    }

    /**
     * Copies Report.json from the computer into <OSD client data dir>/<resourceID>/Report.json
     * with the resource's mapped credential, and when the report shows an agent-installation
     * failure, records it on the resource's backup at status 12. Resources without a mapped
     * credential are skipped, and exceptions are logged.
     */
    private void checkforErrorReportJsonFromAgent(Long osdResourceID) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
            String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
            Row res = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
            String ComputerName = res.get("COMPUTER_NAME").toString();
            String DomainName = res.get("COMPUTER_DOMAIN_NAME").toString();
            DataObject resCredDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID, null);
            // Unlike initiateOSDAgentInstallation there is no fallback to the domain's root
            // credential here.
            if (!resCredDO.isEmpty()) {
                Long credentialID = (Long) resCredDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID");
                String credential[] = OSDUtil.getInstance().getCredentialDetails(credentialID);

                // The stored credential value is decrypted with the type from index 2 before being
                // passed to copyReport.
                boolean isErrorResponseReceived = OSDWinAccessProvider.getInstance().copyReport(ComputerName, errorFilePath, credential[0], DomainName, ApiFactoryProvider.getCryptoAPI().decrypt(credential[1], Integer.parseInt(credential[2])));
                osdLogger.log(Level.INFO, "Error JSON File written for osdRsource : {0} isErrorFileWritten : {1}", new Object[]{osdResourceID, isErrorResponseReceived});
                if (isErrorResponseReceived) {
                    Hashtable<String, Object> fileErrorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                    int errorCode = Integer.valueOf(fileErrorHash.get("OSD_ERROR_CODE").toString());
                    int taskID = Integer.parseInt(fileErrorHash.get("OSD_TASK_ID").toString());
                    osdLogger.log(Level.INFO, "Error JSON File written for osdRsource : {0} taskID : {1} errorCode : {2}", new Object[]{osdResourceID, taskID, errorCode});
                    // Only errors that OSDAgentUtil classifies as installation failures for the
                    // task ID are recorded; other reported errors are ignored.
                    if (OSDAgentUtil.getInstance().isAgentInstallationFailed(taskID, errorCode)) {
                        String errorMsg = fileErrorHash.get("OSD_ERROR_MESSAGE").toString();
                        OSDUsmtBackupUtil.getInstance().updateAgentInstallErrorinUsmtBackupStatus(osdResourceID, taskID, errorCode, errorMsg);
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt backups : ", e);
        }
    }

    /**
     * Runs checkforErrorReportJsonFromAgent for the resource of every backup at status 12; each
     * check handles its own exceptions, so one failing resource does not stop the rest.
     */
    public void checkForUnprocessedUsmtAgentInstallation() throws Exception {
        try {
            Criteria unprocessedUsmtBackupCriteria =  new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), 12, 0);
            DataObject unprocessedUsmtBackupDO = getUSMTBackupDetailsDO(unprocessedUsmtBackupCriteria);
            Iterator<Row> unprocessedUsmtBackupRows = unprocessedUsmtBackupDO.getRows("USMTBackupDetails");
            while (unprocessedUsmtBackupRows.hasNext()) {
                Row unprocessedRow = unprocessedUsmtBackupRows.next();
                Long osdResourceID = Long.parseLong(unprocessedRow.get("OSD_RESOURCE_ID").toString());
                checkforErrorReportJsonFromAgent(osdResourceID);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in checkUnprocessedUsmtAgentInstallation : ", e);
        }
    }

    /**
     * Starts installation for each backup at status 14, setting the in-progress cache flag while
     * looping and clearing it in finally. It also scans status-12 backups for error reports each
     * time more than two minutes have passed since the last scan.
     */
    public void processUsmtAgentInstallationTasks() throws Exception {
        try {
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), 14, 0);
            DataObject usmtBackupDO = getUSMTBackupDetailsDO(usmtBackupCriteria);
            Iterator<Row> usmtBackupRows = usmtBackupDO.getRows("USMTBackupDetails");
            // The timer starts when the loop starts, so the first scan happens only once the run
            // has lasted longer than two minutes.
            long lastCheckTimeForUnprocessedStatus = System.currentTimeMillis();
            while (usmtBackupRows.hasNext()) {
                // Set inside the loop, so with no rows at 14 the flag is never set true, while the
                // finally block still writes false and lets startUSMTBackupMultiComputer schedule
                // a new run.
                ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE", true);
                Row usmtRow = usmtBackupRows.next();
                Long usmtBackupID = Long.parseLong(usmtRow.get("USMT_BACKUP_ID").toString());
                osdLogger.log(Level.INFO, "Initiating OSD Agent Installation Task for usmtBackupID : " + usmtBackupID);

                initiateOSDAgentInstallation(usmtBackupID);

                // 1000 * 60 * 2 is 120000 ms.
                if (System.currentTimeMillis() - lastCheckTimeForUnprocessedStatus > 1000 * 60 * 2) { // Running check every 2 minutes
                    checkForUnprocessedUsmtAgentInstallation();
                    lastCheckTimeForUnprocessedStatus = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in processUsmtAgentInstallationTasks : ", e);
        } finally {
            // Written on every exit path, including exceptions, so a failed run does not leave the
            // flag stuck at true.
            ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE", false);
        }
    }

    /**
     * Fails backups at status -1, 2, 6, 7, 8, 9, 12 or 13 whose LAST_UPDATED_TIME passes the
     * fifteen-minute cutoff below. A row at 12 becomes -3 with an install-timeout remark and an
     * install-failed tracking event; every other row becomes 0 with a backup-timeout remark and
     * backup-failure tracking. All of them get error code 61001.
     */
    public void terminateUnprocessedUsmtBackup() throws Exception {
        try {
            int[] listOfUsmtBackupStatuses = new int[]{-1, 2, 6, 7, 8, 9, 12, 13};
            Criteria unprocessedUsmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), listOfUsmtBackupStatuses, 8);
            // The cutoff is now minus 15 * 60 * 1000 = 900000 ms, compared with comparator 6.
            unprocessedUsmtBackupCriteria = unprocessedUsmtBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupDetails", "LAST_UPDATED_TIME"), System.currentTimeMillis() - 15 * 60 * 1000, 6));
            DataObject unprocessedUsmtBackupDO = getUSMTBackupDetailsDO(unprocessedUsmtBackupCriteria);
            Iterator<Row> unprocessedUsmtBackupRows = unprocessedUsmtBackupDO.getRows("USMTBackupDetails");
            while (unprocessedUsmtBackupRows.hasNext()) {
                Row unprocessedRow = unprocessedUsmtBackupRows.next();
                Long usmtBackupID = Long.parseLong(unprocessedRow.get("USMT_BACKUP_ID").toString());
                // The -3 status is set on the row directly, not through updateUsmtBackupStatus, so
                // the 12-only guard there does not apply; the row is already known to be at 12.
                if (Integer.parseInt(unprocessedRow.get("USMT_BACKUP_STATUS").toString()) == 12) {
                    unprocessedRow.set("USMT_BACKUP_STATUS", -3);
                    unprocessedRow.set("IS_USMT_FILE_AVAILABLE", false);
                    unprocessedRow.set("REMARKS", I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED_TIME_OUT"));
                    unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED_TIME_OUT"),null));
                    DataObject shareDO = OSDShareRepository.getInstance().getShareRepositoryDO(Long.parseLong(unprocessedRow.get("USMT_LOCATION_ID").toString()));
                    Long remoteOfficeID = 1L;
                    if (shareDO != null && !shareDO.isEmpty()) {
                        remoteOfficeID = Long.parseLong(shareDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                    }
                    // Offices above 1 are reported as "usmtRemoteOffice", the same rule
                    // updateAgentInstallErrorinUsmtBackupStatus applies.
                    String agentInstallationType = remoteOfficeID > 1L ? "usmtRemoteOffice" : "usmtAutomatic";
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", 61001, remoteOfficeID, agentInstallationType);
                } else {
                    unprocessedRow.set("USMT_BACKUP_STATUS", 0);
                    unprocessedRow.set("IS_USMT_FILE_AVAILABLE", false);
                    unprocessedRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_FAILED_TIME_OUT"));
                    unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_FAILED_TIME_OUT"),null));
                    getInstance().updateUSMTBackupFailureMETracking(usmtBackupID, 61001,0);
                }
                // Both timestamps are restamped so that the next run's cutoff does not match the
                // row again.
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                unprocessedUsmtBackupDO.updateRow(unprocessedRow);
                osdLogger.log(Level.WARNING, "Usmt backup marked as failed as no response from agent usmtBackupID : {0}", new Object[]{usmtBackupID});                        
                // The error code is saved per row right away, while the status changes wait for
                // the single batch write below.
                getInstance().updateUSMTBackupErrorCode(usmtBackupID,61001,0,-1,-1,-1,-1,-1);
            }
            OSDUtil.getInstance().getPersistence().update(unprocessedUsmtBackupDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt backups : ", e);
        }
    }

    /**
     * To get String value for USMT Backup Phase
     *
     * @param lastPhase USMT phase number
     * @return phase value
     *
     */
    public String getUSMTPhaseValue(int lastPhase) {
        // Maps phase numbers 1 to 6 to localized labels, from INITIALIZING to APPLYING, and any
        // other number to NOT_DEFINED. Null is returned only when the I18N lookup throws.
        String phase = null;
        try {
            switch (lastPhase) {
                case 1:
                    phase = I18N.getMsg("osd.usmt.phase.INITIALIZING");//Initializing
                    break;
                case 2:
                    phase = I18N.getMsg("osd.usmt.phase.SCANNING");//Scanning
                    break;
                case 3:
                    phase = I18N.getMsg("osd.usmt.phase.ESTIMATING");//Estimating
                    break;
                case 4:
                    phase = I18N.getMsg("osd.usmt.phase.COLLECTING");//Collecting
                    break;
                case 5:
                    phase = I18N.getMsg("osd.usmt.phase.SAVING");//Saving
                    break;
                case 6:
                    phase = I18N.getMsg("osd.usmt.phase.APPLYING");//Applying to Target
                    break;
                default:
                    phase = I18N.getMsg("osd.usmt.phase.NOT_DEFINED");//Not yet defined
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting phase values : ", e);
        }
        return phase;
    }

}
