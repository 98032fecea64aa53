package com.me.osd.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.webclient.admin.UserController;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Server-side helper for OSD agents: turns multicast responses from a deployment into rows and
 * cache entries, and builds the JSON requests sent to an agent. Every public method logs and
 * rethrows its exception except sendValidationRequest and sendReInstallRequest, which report
 * failure in the returned table.
 */
public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Reads the whole file as UTF-8 and returns only the object under "ErrorReport". If that key
     * is absent, null is returned and nothing is thrown; a missing file or bad JSON is logged and
     * rethrown.
     */
    public Hashtable<String, Object> getErrorHashFromFileWritten(final String errorFilePath) throws Exception {
        try {
            final String jsonString = FileUtils.readFileToString(new File(errorFilePath), "UTF-8");
            final Hashtable<String, Object> parsedErrorHash = JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(jsonString), new Hashtable<String, Object>());
            // This cast is unchecked, so a non-object "ErrorReport" value only fails later, at the
            // caller.
            final Hashtable<String, Object> errorHash = (Hashtable) parsedErrorHash.get("ErrorReport");
            return errorHash;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getErrorMessageFromFileWritten() : ", e);
            throw e;
        }
    }

    /**
     * Dispatches on RESPONSE_TYPE, which must parse as a short, or a NumberFormatException is
     * thrown. Codes outside 10 to 15 are ignored silently. The client details DataObject is loaded
     * once before the switch and passed into each handler.
     */
    public void processMulticastResponse(final Long clientID, final Hashtable<String, Object> responseHash) throws Exception {
        try {
            // A missing RESPONSE_TYPE key throws a NullPointerException here, before any database
            // lookup.
            final short responseType = Short.parseShort(responseHash.get("RESPONSE_TYPE").toString());
            final DataObject taskClientDetailsDO = OSDTaskProcessUtil.getInstance().getTaskClientDetailsDO(clientID);
            switch (responseType) {
                case 10: {
                    this.osdLogger.log(Level.INFO, "Received Group Join Response for Client ID : " + clientID);
                    this.addMulticastClientDetails(taskClientDetailsDO, clientID);
                    break;
                }
                case 11: {
                    this.osdLogger.log(Level.INFO, "Received Group Leave Response for Client ID : " + clientID);
                    // For a leave, the alive time is written before the completion flag. If no
                    // join row exists, that call throws, and the completion flag is not set.
                    this.updateMulticastClientAliveTime(taskClientDetailsDO);
                    this.updateMulticastDataCompletion(clientID);
                    break;
                }
                case 12: {
                    this.osdLogger.log(Level.INFO, "Received Keep Alive Response for Client ID : " + clientID);
                    this.updateMulticastClientAliveTime(taskClientDetailsDO);
                    break;
                }
                // Packet loss (13) and client error (14) take the same path, so both raise the
                // loss counter and can stop the deployment.
                case 13: {
                    this.osdLogger.log(Level.INFO, "Received Packet Loss Response for Client ID : " + clientID);
                    this.updateNegativeAck(responseHash, clientID, taskClientDetailsDO);
                    break;
                }
                case 14: {
                    this.osdLogger.log(Level.INFO, "Received Client Error Response for Client ID : " + clientID);
                    this.updateNegativeAck(responseHash, clientID, taskClientDetailsDO);
                    break;
                }
                case 15: {
                    this.osdLogger.log(Level.INFO, "Received Data Acknowledgement Response for Client ID : " + clientID);
                    this.osdLogger.log(Level.INFO, "Ack Sequence No : " + responseHash.get("SEQUENCE_NO"));
                    this.osdLogger.log(Level.INFO, "Ack Data Rate : " + responseHash.get("DATA_RATE"));
                    this.updateMulticastDataAck(responseHash, clientID);
                    break;
                }
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processMulticastResponse() : ", e);
            throw e;
        }
    }

    /**
     * Creates the single tracking row for a deployment, with the loss count at 0 and the connected
     * and alive times both set to now. A second join is rejected because the DataObject is not
     * empty, so only the first join creates a row.
     */
    public void addMulticastClientDetails(final DataObject taskClientDetailsDO, final Long deploymentID) throws Exception {
        try {
            if (!taskClientDetailsDO.isEmpty()) {
                throw new Exception("!!!!!!! Already received a Group Join Request for this Deployment !!!!!!!");
            }
            // The deploymentID parameter receives the clientID from processMulticastResponse. It
            // is stored as DEPLOYMENT_ID.
            final Row taskClientDetailsRow = new Row("DeploymentTaskClientDetails");
            taskClientDetailsRow.set("DEPLOYMENT_ID", (Object) deploymentID);
            taskClientDetailsRow.set("CONNECTED_TIME", (Object) System.currentTimeMillis());
            taskClientDetailsRow.set("PACKET_LOSS_COUNT", (Object) 0);
            taskClientDetailsRow.set("LAST_ALIVE_TIME", (Object) System.currentTimeMillis());
            taskClientDetailsDO.addRow(taskClientDetailsRow);
            OSDUtil.getInstance().getPersistence().add(taskClientDetailsDO);
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in addMulticastClientDetails() : ", e);
            throw e;
        }
    }

    /**
     * Needs the row created by a group join; if the DataObject is empty it throws instead of
     * creating one. Only the first DeploymentTaskClientDetails row is touched.
     */
    public void updateMulticastClientAliveTime(final DataObject taskClientDetailsDO) throws Exception {
        try {
            if (taskClientDetailsDO.isEmpty()) {
                throw new Exception("!!!!!!! Group Join Request not received for this Deployment !!!!!!!");
            }
            final Row taskClientDetailsRow = taskClientDetailsDO.getFirstRow("DeploymentTaskClientDetails");
            taskClientDetailsRow.set("LAST_ALIVE_TIME", (Object) System.currentTimeMillis());
            taskClientDetailsDO.updateRow(taskClientDetailsRow);
            OSDUtil.getInstance().getPersistence().update(taskClientDetailsDO);
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateMulticastClientAliveTime() : ", e);
            throw e;
        }
    }

    /**
     * Sets the per-task completion flag to true in the cache. The key is derived from the task
     * status ID, so every client of the same task writes to the same key.
     */
    public void updateMulticastDataCompletion(final Long clientID) throws Exception {
        try {
            final Long taskStatusID = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientID);
            this.updateMulticastDataCompletionCache(this.getMulticastDataCompletionCacheName(taskStatusID), true);
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateMulticastDataCompletion() : ", e);
            throw e;
        }
    }

    /**
     * Writes the latest acknowledged sequence number and data rate into the per-task caches. The
     * values are cast straight to Long, so an Integer value in the hash throws ClassCastException,
     * and a missing key stores null.
     */
    public void updateMulticastDataAck(final Hashtable<String, Object> responseHash, final Long clientID) throws Exception {
        try {
            final Long taskStatusID = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientID);
            this.updateMulticastDataAckCache(this.getMulticastDataAckCacheName(taskStatusID), (Long) responseHash.get("SEQUENCE_NO"));
            this.updateMulticastDataRateCache(this.getMulticastDataRateCacheName(taskStatusID), (Long) responseHash.get("DATA_RATE"));
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateMulticastDataAck() : ", e);
            throw e;
        }
    }

    /**
     * Reads the count, adds one, saves the row, and returns the new value. For example, a stored
     * 100 becomes 101 and 101 is returned. A null count throws a NullPointerException on unboxing.
     */
    public Long incrementMulticastClientPacketLossCount(final DataObject taskClientDetailsDO) throws Exception {
        try {
            if (taskClientDetailsDO.isEmpty()) {
                throw new Exception("!!!!!!! Group Join Request not received for this Deployment !!!!!!!");
            }
            final Row taskClientDetailsRow = taskClientDetailsDO.getFirstRow("DeploymentTaskClientDetails");
            // The read, add and write are not atomic across concurrent responses for the same
            // deployment.
            final Long packetLossCount = (Long) taskClientDetailsRow.get("PACKET_LOSS_COUNT");
            taskClientDetailsRow.set("PACKET_LOSS_COUNT", (Object) (packetLossCount + 1L));
            taskClientDetailsDO.updateRow(taskClientDetailsRow);
            OSDUtil.getInstance().getPersistence().update(taskClientDetailsDO);
            return packetLossCount + 1L;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateMulticastClientAliveTime() : ", e);
            throw e;
        }
    }

    /**
     * Builds the cache key for the last negatively acknowledged sequence number. For example, task
     * status 42 gives "42_MULTICAST_NEGATIVE_ACK_CACHE". A null ID is rejected, so the key never
     * becomes "null_...".
     */
    public String getMulticastSequenceNoCacheName(final Long taskStatusID) throws Exception {
        try {
            if (taskStatusID == null) {
                throw new Exception("!!!!!!! Task Status ID cannot be null !!!!!!!");
            }
            return taskStatusID + "_" + "MULTICAST_NEGATIVE_ACK_CACHE";
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getMulticastSequenceNoCacheName() : ", e);
            throw e;
        }
    }

    /**
     * Builds a key such as "42_MULTICAST_DATA_COMPLETION_CACHE".
     */
    public String getMulticastDataCompletionCacheName(final Long taskStatusID) throws Exception {
        try {
            if (taskStatusID == null) {
                throw new Exception("!!!!!!! Task Status ID cannot be null !!!!!!!");
            }
            return taskStatusID + "_" + "MULTICAST_DATA_COMPLETION_CACHE";
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getMulticastDataCompletionCacheName() : ", e);
            throw e;
        }
    }

    /**
     * Builds a key such as "42_MULTICAST_DATA_ACK_CACHE".
     */
    public String getMulticastDataAckCacheName(final Long taskStatusID) throws Exception {
        try {
            if (taskStatusID == null) {
                throw new Exception("!!!!!!! Task Status ID cannot be null !!!!!!!");
            }
            return taskStatusID + "_" + "MULTICAST_DATA_ACK_CACHE";
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getMulticastDataAckCacheName() : ", e);
            throw e;
        }
    }

    /**
     * Builds a key such as "42_MULTICAST_DATA_RATE_CACHE".
     */
    public String getMulticastDataRateCacheName(final Long taskStatusID) throws Exception {
        try {
            if (taskStatusID == null) {
                throw new Exception("!!!!!!! Task Status ID cannot be null !!!!!!!");
            }
            return taskStatusID + "_" + "MULTICAST_DATA_RATE_CACHE";
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getMulticastDataRateCacheName() : ", e);
            throw e;
        }
    }

    /**
     * A null cache name is skipped silently; every later write overwrites the earlier value.
     */
    public void updateMulticastSequenceNoCache(final String cacheName, final Long sequenceNo) throws Exception {
        try {
            if (cacheName != null) {
                ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, (Object) sequenceNo);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateMulticastSequenceNoCache() : ", e);
            throw e;
        }
    }

    public void updateMulticastDataCompletionCache(final String cacheName, final boolean isDataCompleted) throws Exception {
        try {
            if (cacheName != null) {
                ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, (Object) isDataCompleted);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateMulticastDataCache() : ", e);
            throw e;
        }
    }

    public void updateMulticastDataAckCache(final String cacheName, final Long sequenceNo) throws Exception {
        try {
            if (cacheName != null) {
                ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, (Object) sequenceNo);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateMulticastDataAckCache() : ", e);
            throw e;
        }
    }

    public void updateMulticastDataRateCache(final String cacheName, final Long dataRate) throws Exception {
        try {
            if (cacheName != null) {
                ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, (Object) dataRate);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateMulticastDataRateCache() : ", e);
            throw e;
        }
    }

    /**
     * Removes any one of the per-task keys above. A null name is a no-op.
     */
    public void removeMulticastCache(final String cacheName) throws Exception {
        try {
            if (cacheName != null) {
                ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in removeMulticastSequenceNoCache() : ", e);
            throw e;
        }
    }

    /**
     * The order matters here. The sequence number is cached first, then the loss counter is
     * increased, and only after that is the deployment checked for stopping. SEQUENCE_NO is parsed
     * from its string form, so both Integer and Long values work.
     */
    public void updateNegativeAck(final Hashtable<String, Object> responseHash, final Long clientID, final DataObject taskClientDetailsDO) throws Exception {
        try {
            final Long sequenceNo = Long.valueOf(responseHash.get("SEQUENCE_NO").toString());
            final Long taskStatusID = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientID);
            this.updateMulticastSequenceNoCache(this.getMulticastSequenceNoCacheName(taskStatusID), sequenceNo);
            final Long packetLossCount = this.incrementMulticastClientPacketLossCount(taskClientDetailsDO);
            // Too many packet losses: stop the deployment on the client
            if (packetLossCount > 100L) {
                // The deployment is identified by clientID here; sendStopDeploymentJSON resolves
                // the actual client from it.
                this.sendStopDeploymentJSON(clientID);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateNegativeAck() : ", e);
            throw e;
        }
    }

    /**
     * Never throws to the caller for failures during the send. The result table always holds the
     * agent type 7 plus the code, status and remarks. Code 0 with status true means the request
     * was handed to sendDataToAgent.
     */
    public Hashtable<String, Object> sendValidationRequest(final Long clientID, final Long remoteOfficeID) throws Exception {
        int errorCode = -1;
        boolean validationStatus = true;
        String remarks = "";
        final Hashtable<String, Object> validationHash = new Hashtable<String, Object>();
        validationHash.put("OSD_AGENT_TYPE", 7);
        try {
            final JSONObject requestObj = new JSONObject();
            final JSONObject innerObj = new JSONObject();
            innerObj.put("ACTIVE_APPLICATION", 1);
            innerObj.put("REQUEST_TYPE", 20);
            // Falls back to rebuilding the server info when the cached table is empty, so that
            // AGENT_VERSION can be read.
            DataObject osdServerDetails = SyMUtil.getCachedPersistence().get("OSDServerInfo", (Criteria) null);
            if (osdServerDetails.isEmpty()) {
                osdServerDetails = OSDUtil.getInstance().updateServerInfo("OSDServerInfo");
            }
            innerObj.put("OSD_VERSION", osdServerDetails.getFirstValue("OSDServerInfo", "AGENT_VERSION"));
            innerObj.put("BRANCH_OFFICE_ID", remoteOfficeID);
            innerObj.put("BRANCH_OFFICE_NAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));
            requestObj.put("OSDRequest", innerObj);
            // The code is set to 0 before the send; if the send throws, the catch block resets it
            // to -1.
            errorCode = 0;
            this.sendDataToAgent(clientID, requestObj.toString());
            remarks = I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS", new Object[0]);
        }
        catch (final Exception e) {
            errorCode = -1;
            this.osdLogger.log(Level.WARNING, "Exception in sending validation request...", e);
            validationStatus = false;
            // The remarks hold the raw exception message on failure, which may be null.
            remarks = e.getMessage();
        }
        validationHash.put("OSD_AGENT_VALIDATE_CODE", errorCode);
        validationHash.put("OSD_AGENT_VALIDATE_STATUS", validationStatus);
        validationHash.put("OSD_AGENT_VALIDATE_REMARKS", remarks);
        return validationHash;
    }

    /**
     * With installAgent true, nothing is sent and success is reported right away. Otherwise, both
     * the 32-bit and 64-bit MST files must be produced before request type 21 is sent. A result of
     * -1 from either one fails the request without sending anything.
     */
    public Hashtable<String, Object> sendReInstallRequest(final Long clientID, final boolean installAgent, final Long remoteOffice) throws Exception {
        final Hashtable<String, Object> installationHash = new Hashtable<String, Object>();
        int errorCode = -1;
        boolean installStatus = true;
        String remarks = "";
        try {
            if (!installAgent) {
                final JSONObject requestObj = new JSONObject();
                final JSONObject innerObj = new JSONObject();
                innerObj.put("ACTIVE_APPLICATION", 1);
                innerObj.put("REQUEST_TYPE", 21);
                final String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
                final String osdAgentMSTPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup" + ".mst";
                final String osdAgentMSTPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup" + ".mst";
                final String osdAgentMSIPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup" + ".msi";
                final String osdAgentMSIPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup" + ".msi";
                final HashMap<String, Object> serverDetailsHash = OSDUtil.getInstance().getServerDetailsHash();
                // Both architectures are generated even if the first one fails. The check only
                // happens after both have run.
                final Long creationStatus32 = getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, "download", remoteOffice);
                final Long creationStatus64 = getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, "download", remoteOffice);
                if (creationStatus32 != -1L && creationStatus64 != -1L) {
                    innerObj.put("SERVER_NAME", serverDetailsHash.get("SERVER_MAC_NAME"));
                    innerObj.put("SERVER_IP", serverDetailsHash.get("SERVER_MAC_IPADDR"));
                    innerObj.put("PORT", serverDetailsHash.get("SERVER_PORT"));
                    innerObj.put("SECURE_PORT", serverDetailsHash.get("HTTPS_PORT"));
                    requestObj.put("OSDRequest", innerObj);
                    this.sendDataToAgent(clientID, requestObj.toString());
                    errorCode = 0;
                    installStatus = true;
                    remarks = I18N.getMsg("osd.agent.install.AGENT_UNINSTALL_SUCCESS", new Object[0]);
                }
                else {
                    errorCode = -1;
                    installStatus = false;
                    remarks = I18N.getMsg("osd.agent.install.UNINSTALL_AGENT_FAILED", new Object[0]);
                }
            }
            else {
                errorCode = 0;
                installStatus = true;
                remarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS", new Object[0]);
            }
        }
        catch (final Exception e) {
            errorCode = -1;
            installStatus = false;
            this.osdLogger.log(Level.WARNING, "Exception in sending reinstall request...", e);
            remarks = e.getMessage();
        }
        installationHash.put("OSD_AGENT_INSTALL_CODE", errorCode);
        installationHash.put("OSD_AGENT_INSTALL_STATUS", installStatus);
        installationHash.put("OSD_AGENT_INSTALL_REMARKS", remarks);
        return installationHash;
    }

    /**
     * The deploymentID is mapped to its client. A result of -1 means no mapping and aborts before
     * anything is sent.
     */
    public void sendStopDeploymentJSON(final Long deploymentID) throws Exception {
        try {
            final Long clientID = OSDDeploymentUtil.getInstance().getClientIDForDeploymentID(deploymentID);
            if (clientID == -1L) {
                throw new Exception("Cannot fetch ClientID for this Deployment");
            }
            final JSONObject requestObj = new JSONObject();
            final JSONObject innerObj = new JSONObject();
            innerObj.put("ACTIVE_APPLICATION", 5);
            innerObj.put("REQUEST_TYPE", 2);
            requestObj.put("OSDRequest", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString());
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception while sending Stop Deployment JSON : ", e);
            throw e;
        }
    }

    /**
     * Sends the server identity, build information, and AD login domains. The key
     * SERVER_INSTALL_TIME carries SERVER_HASH_ID. Without a DEFAULT_DOMAIN (null or "dcLocal", in
     * any case), the default domain is left out of the request.
     */
    public void sendServerInfoJSON(final Long clientID) throws Exception {
        try {
            final JSONObject requestObj = new JSONObject();
            final JSONObject innerObj = new JSONObject();
            innerObj.put("SERVER_INSTALL_TIME", SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString());
            innerObj.put("BUILD_NUMBER", ProductUrlLoader.getInstance().getValue("buildnumber"));
            innerObj.put("BUILD_VERSION", ProductUrlLoader.getInstance().getValue("productversion"));
            innerObj.put("MEDIA_VERSION", OSDUtil.getInstance().getOSDProductProperty("osdMediaVersion"));
            final UserController uc = new UserController();
            final TreeMap domainList = uc.getADDomainNamesForLoginPage();
            // A null or empty domain map means AD auth is reported as unavailable, and no domain
            // list is sent.
            final Boolean isADAuthAvailable = domainList != null && !domainList.isEmpty();
            innerObj.put("IS_AD_AUTH_AVAILABLE", (Object) isADAuthAvailable);
            if (isADAuthAvailable) {
                innerObj.put("AD_AUTH_DOMAIN_LIST", domainList.keySet().toArray());
                final String defaultDomain = com.me.devicemanagement.onpremise.server.util.SyMUtil.getSyMParameter("DEFAULT_DOMAIN");
                if (defaultDomain != null && !defaultDomain.equalsIgnoreCase("dcLocal")) {
                    innerObj.put("DEFAULT_AD_AUTH_DOMAIN", (Object) defaultDomain);
                }
            }
            requestObj.put("OSDServerInfo", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString());
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception while sending Server Info JSON : ", e);
            throw e;
        }
    }

    /**
     * The repository array is wrapped twice under the same "ShareRepository" key, at the outer
     * level and the inner level.
     */
    public void sendShareRepositoryJSON(final Long clientID, final Long roID) throws Exception {
        try {
            final JSONObject requestObj = new JSONObject();
            final JSONObject innerObj = new JSONObject();
            innerObj.put("ShareRepository", this.getShareRepositoryJSONArray(OSDConstants.STORAGE_TYPE_SHARE.intValue(), roID));
            requestObj.put("ShareRepository", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString());
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception while sending Share Repository JSON : ", e);
            throw e;
        }
    }
}
