/*
 * Supplies shared helpers through a lazily created single instance. It fetches writable and
 * read-only persistence beans from a cache, reads and writes name/value rows in OSDParams, runs OS
 * commands, checks a Windows service, finds the per-customer client data folder and reads
 * credential details. Each persistence bean is taken from the cache first. On a miss it is looked
 * up by bean name and stored back, so later calls reuse it. The OSDParams methods all go through
 * getPersistence and log failures instead of throwing.
 */
package com.me.osd.common.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDCommonUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    private static OSDCommonUtil osdCommonUtil = null;

    private OSDCommonUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static OSDCommonUtil getInstance() {
        osdCommonUtil = (osdCommonUtil == null) ? new OSDCommonUtil() : osdCommonUtil;
        return osdCommonUtil;
    }
    
    /**
     * Checks the OSD_PERSISTENCE_CACHE entry first. On a miss it looks up the OSDPersistence bean
     * and stores it, so the next call is served from the cache. Any exception is logged here and
     * null is returned, including one rethrown by the cache helpers, so callers such as
     * ResourceUtil get null rather than an exception.
     */
    public Persistence getPersistence() {
        Persistence persistence = null;
        try {
            persistence = getPersistenceFromCache();
            if(persistence == null) {
                persistence = (Persistence) BeanUtil.lookup(OSDCommonConstants.OSD_PERSISTENCE_BEAN_NAME);
                putPersistenceToCache(persistence);
            }
            return persistence;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while looking up bean for OSD Persistence..", ex);
        }
        return null;
    }
    
    /**
     * getPersistence treats a null result from this method as a cache miss. Failures are logged
     * here and then rethrown to the caller.
     */
    public Persistence getPersistenceFromCache() {
        Persistence osdPersistence = null;
        try {
            osdPersistence = (Persistence) ApiFactoryProvider.getCacheAccessAPI().getCache(OSDCommonConstants.OSD_PERSISTENCE_CACHE);
            return osdPersistence;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception while getting OSD Persistence from Cache..", e);
            throw e;
        }
    }
    
    /**
     * An exception here is logged and rethrown. getPersistence then logs it again and returns
     * null, even though the bean lookup itself succeeded.
     */
    public void putPersistenceToCache(Persistence osdPersistence) {
        try {
            ApiFactoryProvider.getCacheAccessAPI().putCache(OSDCommonConstants.OSD_PERSISTENCE_CACHE, osdPersistence);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception while putting OSD Persistence to Cache..", e);
            throw e;
        }
    }
    
    /**
     * Read-only counterpart of getPersistence. It uses the OSDCachedPersistence bean and the
     * OSD_CACHEDPERSISTENCE_CACHE key, with the same miss, store and null-on-error behaviour.
     */
    public ReadOnlyPersistence getCachedPersistence() {
        ReadOnlyPersistence persistence = null;
        try {
            persistence = getCachedPersistenceFromCache();
            if(persistence == null) {
                persistence = (ReadOnlyPersistence) BeanUtil.lookup(OSDCommonConstants.OSD_CACHEDPERSISTENCE_BEAN_NAME);
                putCachedPersistenceToCache(persistence);
            }
            return persistence;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while looking up bean for OSD CachedPersistence..", ex);
        }
        return null;
    }
    
    public ReadOnlyPersistence getCachedPersistenceFromCache() {
        ReadOnlyPersistence osdPersistence = null;
        try {
            osdPersistence = (ReadOnlyPersistence) ApiFactoryProvider.getCacheAccessAPI().getCache(OSDCommonConstants.OSD_CACHEDPERSISTENCE_CACHE);
            return osdPersistence;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception while getting OSD Cached Persistence from Cache..", e);
            throw e;
        }
    }
    
    public void putCachedPersistenceToCache(ReadOnlyPersistence osdPersistence) {
        try {
            ApiFactoryProvider.getCacheAccessAPI().putCache(OSDCommonConstants.OSD_CACHEDPERSISTENCE_CACHE, osdPersistence);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception while putting OSD Cached Persistence to Cache..", e);
            throw e;
        }
    }
    
    /**
     * Inserts a new OSDParams row without checking for an existing row of the same name.
     * updateOSDParameter makes that check and calls this method only when no row is found. Errors
     * are logged at INFO and swallowed.
     */
    public void setOSDParams(String paramName, String paramValue) {
        try {
            Row row = new Row("OSDParams");
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            getPersistence().add(dataObject);
            osdLogger.log(Level.INFO, "Param Set : " + paramName + " : " + paramValue);
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "exception in setting osd param value", e);
        }
    }
    
    /**
     * Fetches the OSDParams rows whose PARAM_NAME equals paramName. If there are none, it inserts
     * one through setOSDParams. Otherwise it sets PARAM_VALUE on the row returned by getRow and
     * writes the DataObject back. When several rows share the name, only that first row changes.
     */
    public void updateOSDParameter(String paramName, String paramValue) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL, false);
            DataObject osdParamDO = getPersistence().get("OSDParams", criteria);

            if (osdParamDO.isEmpty()) {
                this.setOSDParams(paramName, paramValue);
            } else {
                Row invParamRow = osdParamDO.getRow("OSDParams");
                invParamRow.set("PARAM_VALUE", paramValue);
                osdParamDO.updateRow(invParamRow);
                getPersistence().update(osdParamDO);
                osdLogger.log(Level.INFO, "Parameter updated : " + paramName + " : " + paramValue);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while updating Parameter : " + paramName + " from DB.", ex);
        }
    }

    /**
     * Returns PARAM_VALUE as a string from the first OSDParams row named paramKey. It returns null
     * when no row exists or when anything throws, including toString on a null PARAM_VALUE, which
     * the catch below handles.
     */
    public String getOSDParameter(String paramKey) {
        try {
            Column col = Column.getColumn("OSDParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            DataObject dataObject = getPersistence().get("OSDParams", criteria);

            if (dataObject.isEmpty()) {
                return null;
            } else {
                return dataObject.getRow("OSDParams").get("PARAM_VALUE").toString();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while retrieving Parameter : " + paramKey + " from DB.", ex);
        }
        return null;
    }
    
    /**
     * Deletes the OSDParams rows whose PARAM_NAME equals paramKey. A null persistence from
     * getPersistence surfaces as the NullPointerException caught first. Both catches only log.
     */
    public void deleteOSDParameter(String paramKey) {
        try {
            Column col = Column.getColumn("OSDParams", "PARAM_NAME");
            Criteria crit = new Criteria(col, paramKey, QueryConstants.EQUAL, false);
            getPersistence().delete(crit);
        } catch (NullPointerException ex) {
            osdLogger.log(Level.SEVERE, "NullPointerException while retrieving Parameter : "+paramKey+" from DB.", ex);
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while retrieving Parameter : " + paramKey + " from DB.", ex);
        }
    }
    
    /**
     * Blocks in waitFor until the command exits, so the returned Process has already finished and
     * its output is read afterwards. Returns null if the command cannot start or the wait is
     * interrupted.
     */
    public Process executeRuntimeCmd(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            return process;
        } catch (IOException ex) {
            osdLogger.log(Level.INFO, "Exception in running command :{0}", cmd);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return null;
    }
    
    /**
     * Runs sc query with the quoted service name and scans each output line. It returns TRUE only
     * when a trimmed line starts with STATE and also contains both 4 and RUNNING, as in the line
     * "STATE : 4 RUNNING". A null process, no matching line or a read error all give FALSE.
     */
    public Boolean checkWindowsServiceState(String windowsServiceName) {
        try {
            Process process = executeRuntimeCmd(OSDCommonConstants.SERVICE_CONTROLLER_QUERY_RUN_CMD + " \"" + windowsServiceName + "\"");
            if (process != null) {
                BufferedReader commandInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String cmdDisplay = null;
                while ((cmdDisplay = commandInput.readLine()) != null) {
                    if (cmdDisplay.trim().startsWith("STATE") && cmdDisplay.contains("4") && cmdDisplay.contains("RUNNING")) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (IOException ex) {
            osdLogger.log(Level.INFO, "Exception in checking windows Service State :", ex);
        }
        return Boolean.FALSE;
    }
    
    /**
     * For the current customer it returns the client specific data folder.
     */
    public String getOSDClientDataDir() {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        File osdDirectory = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + OSDCommonConstants.OSD_CLIENT_DATA_DIR_NAME);
        // mkdir creates only the last folder level, and its result is not checked, so the absolute
        // path is returned whether or not the folder now exists.
        if (!osdDirectory.exists()) {
            osdDirectory.mkdir();
        }
        return osdDirectory.getAbsolutePath();
    }
    
    /**
     * Fills a five-slot array from the first row of each table. Slots 0 to 2 hold username,
     * password and encryption type from Credential, slot 3 holds DOMAIN_NETBIOS_NAME from
     * Resource, and slot 4 holds IS_AD_DOMAIN from ManagedDomain. The query runs through OSDUtil's
     * persistence, not this class's.
     */
    public String[] getCredentialDetails(Long credentialID) throws Exception {
        try {
            String[] credentialDetails = new String[5];
            SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
            query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 2));
            query.addJoin(new Join("ManagedDomainCredentialRel", "ManagedDomain", new String[]{"DOMAINRESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            query.setCriteria(credentialCriteria);
            DataObject credentialDO = OSDUtil.getInstance().getPersistence().get(query);

            // When no credential matches, all five slots stay null, so callers must check the
            // slots rather than the array.
            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("Credential");
                Row domainRow = credentialDO.getFirstRow("ManagedDomain");
                Row resourceRow = credentialDO.getFirstRow("Resource");
                credentialDetails[0] = credentialRow.get("CRD_USERNAME").toString();
                credentialDetails[1] = credentialRow.get("CRD_PASSWORD").toString();
                credentialDetails[2] = credentialRow.get("CRD_ENC_TYPE").toString();
                credentialDetails[3] = resourceRow.get("DOMAIN_NETBIOS_NAME").toString();
                credentialDetails[4] = domainRow.get("IS_AD_DOMAIN").toString();
            }
            return credentialDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Credential details for ID : " + credentialID, e);
            // Only DataAccessException is logged before being rethrown. Other exceptions pass
            // straight to the caller through the throws clause.
            throw e;
        }
    }
    
}
