package com.me.osd.server.util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.osd.server.listeners.DeploymentListener;
import com.me.osd.server.listeners.DeploymentListenerImpl;
import com.me.osd.server.taskengine.OSDTaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import java.util.List;
import com.adventnet.ds.query.QueryConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import java.util.Iterator;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.WritableDataObject;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDPackage;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.license.OSDLicenseOperations;
import org.json.JSONArray;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.util.HashMap;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.webclient.admin.UserController;
import java.util.TreeMap;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import java.util.Arrays;

	/**
	 * STATUS -1: Not Started
	 */
/**
 * Agent-facing OSD utility: deployment listener hookup, agent install and metadata files,
 * and the routing of incoming agent JSON to the handlers that process each message type.
 */
public class OSDAgentUtil {


    /**
     * Single shared instance, created on the first getInstance call; no other code in this class
     * assigns it, so every caller that goes through getInstance shares one listener set and
     * logger.
     */
    private static OSDAgentUtil osdAgentUtil = null;

    /**
     * Every handler logs to the shared OSDLogger name. Because most methods catch and log instead
     * of rethrowing, this log is usually the only place a failed agent message leaves a trace.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Starts empty and is seeded with one DeploymentListenerImpl the first time
     * invokeDeploymentListeners finds it empty.
     */
    private Set<DeploymentListener> deploymentListeners = new HashSet();


    /**
     * Synchronizing on the class makes the null check and the assignment atomic, so threads racing
     * on the first call still get the same object.
     */
    public static synchronized OSDAgentUtil getInstance() {
        if (osdAgentUtil == null) {
            osdAgentUtil = new OSDAgentUtil();
        }
        return osdAgentUtil;
    }

    /**
     * Called when a deployment reaches a final state: processDeploymentStatusJSON calls it when
     * imaging completes and processPostDeploymentJSON calls it when post deployment completes.
     * Both pass MAC_ADDRESS and DEPLOYMENT_STATUS. Only operation 0 does any work. It builds a
     * fresh DeploymentListenerImpl and hands it the properties. Any other operation value only
     * performs the one-time seeding of the set.
     */
    public void invokeDeploymentListeners(Properties listenerProperties, int operation) throws Exception {
        if (deploymentListeners.isEmpty())
            deploymentListeners.add(new DeploymentListenerImpl());
        if (operation == 0) {
            DeploymentListenerImpl deploymentlistenerimpl = new DeploymentListenerImpl();
            deploymentlistenerimpl.processDeploymentStatus(listenerProperties);
        }
    }

    /**
     * Packages the request as task Properties and hands it to OSDTaskExecutor.executeNow:
     * operationType 11, a calledFrom marker naming this method, the user, the credential and the
     * device list. Every failure is logged and swallowed, so the caller gets no signal that
     * installation could not be started.
     */
    public void startAgentInstallation(ArrayList<Long> resourceList, String userName, Long credentialID) {
        try {
            osdLogger.log(Level.INFO, "Initiating agent installation for resources {0} by user {1}", new Object[]{resourceList, userName});
            // Properties is a Hashtable, which rejects null values. A null userName, credentialID
            // or resourceList therefore throws NullPointerException at put, and the catch below
            // logs it.
            Properties taskProperties = new Properties();
            taskProperties.put("calledFrom", "startAgentInstallation");
            taskProperties.put("operationType", new Integer(11));
            taskProperties.put("userName", userName);
            taskProperties.put("credentialID", credentialID);
            taskProperties.put("devices", resourceList);
            OSDTaskExecutor osdTaskExecutor = new OSDTaskExecutor();
            osdTaskExecutor.executeNow(taskProperties);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in agent installation : ", e);
        }
    }


    /**
     * Writes agentInstallData.json under the resource's folder with {"AgentResourceState":
     * {"STATE": 1, "OSD_RESOURCE_ID": id}}. This is the same shape sendOSDResourceIDToAgent pushes
     * live over the websocket. A null domain or resource name is logged and nothing is written.
     */
    public void updateAgentData(String domainName, String resourceName) {
        try {
            if (domainName == null || resourceName == null) {
                osdLogger.log(Level.INFO, "Failed to update agent data : domain name is : {0} and resource name is : {1}", new Object[]{domainName, resourceName});
                return;
            }
            // The ID is written as returned. updateAgentMetaData treats -1 as "no such resource",
            // but this method does not check for it.
            Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName, domainName);
            Hashtable<String, Object> agentInstallHash = new Hashtable<>();
            // Creates the folder if needed and throws IOException for names that would resolve
            // outside the domains tree. That exception is caught below, so no file is written.
            String osdDomainsResourceDirectory = this.getOSDDomainResourcesDir(domainName, resourceName);
            agentInstallHash.put("STATE", 1);
            agentInstallHash.put("OSD_RESOURCE_ID", resourceID);
            writeAgentDataToFile(osdDomainsResourceDirectory, "agentInstallData", agentInstallHash);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updateAgentData : ", e);
        }
    }


    /**
     * Adds OSD_RESOURCE_ID and OSD_IMAGE_REQUEST_FILE_PATH into the caller's own table, so the
     * caller sees both keys afterwards. It then writes the table as agentDetails.json in
     * DataObject JSON form. The write happens only when the name and domain resolve to a resource.
     */
    public void updateAgentMetaData(String domainName, String resourceName, Hashtable<String, Object> agentInstallHash) {
        try {
            Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName, domainName);
            // getOSDResourceID signals "not found" with -1. The Long unboxes for the comparison,
            // so the test compares values, not references.
            if (resourceID != -1) {
                String osdDomainsResourceDirectory = this.getOSDDomainResourcesDir(domainName, resourceName);
                agentInstallHash.put("OSD_RESOURCE_ID", resourceID);
                // Example: resource ID 42 stores "<OSD client data dir>/42.json" as the path the
                // agent should use for image requests.
                agentInstallHash.put("OSD_IMAGE_REQUEST_FILE_PATH", getOSDImageRequestDir(resourceID));
                writeAgentMetaDataToFile(osdDomainsResourceDirectory, "agentDetails", agentInstallHash);
            } else {
                osdLogger.log(Level.INFO, "Failed to update agent meta data : Resource ID returned is -1");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updateAgentMetaData : ", e);
        }
    }


    /**
     * Builds <client data dir of the default customer>/domains/<domain
     * lower-case>/osdresources/<resource lower-case>, checks that the path stays inside that tree,
     * creates it when missing and returns its absolute path. Example: domain "CORP" and resource
     * "PC1" give ".../domains/corp/osdresources/pc1". Failures are logged and rethrown so the
     * calling writer skips the file.
     */
    private String getOSDDomainResourcesDir(String domainName,String resourceName)throws Exception{
        try{
            Long customerID =  CustomerInfoUtil.getInstance().getDefaultCustomer();
            String domainsPath = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "domains";
            // Both names are lower-cased, so "CORP/PC1" and "corp/pc1" share one folder.
            File osdDirectory = new File(domainsPath + File.separator+ domainName.toLowerCase() + File.separator + "osdresources" + File.separator + resourceName.toLowerCase());
            File domainsDirectory = new File(domainsPath);
            File domainDirectory = new File(domainsDirectory, domainName.toLowerCase());
            // Two containment checks. The domain folder must lie strictly below domains, and the
            // resource folder strictly below that domain's osdresources. A domain of ".."
            // canonicalizes to the client data folder itself and fails the first check. A resource
            // such as "..\\..\\x" fails the second.
            if (!isInsideDirectory(domainDirectory, domainsDirectory) || !isInsideDirectory(osdDirectory, new File(domainDirectory, "osdresources"))) {
                throw new IOException("Invalid domain name or resource name : " + domainName + " , " + resourceName);
            }
            if (!osdDirectory.exists()) {
                osdDirectory.mkdirs();
            }
            return osdDirectory.getAbsolutePath();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getOSDDomainResourcesDir : ", e);
            throw e;
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. The appended
     * separator means the base folder itself does not count as inside it. It also rejects sibling
     * prefixes: "/data/domainsX/a" does not start with "/data/domains/".
     */
    private boolean isInsideDirectory(File directory, File baseDirectory) throws IOException {
        return directory.getCanonicalPath().startsWith(baseDirectory.getCanonicalPath() + File.separator);
    }

    /**
     * Returns a file path "<OSD client data dir>/<resourceID>.json". Failures from OSDImagingUtil
     * are logged and rethrown to updateAgentMetaData, which logs them again.
     */
    private String getOSDImageRequestDir(Long resourceID)throws Exception{
        try{
            return (OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + resourceID + ".json");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getOSDImageRequestDir : ", e);
            throw e;
        }
    }

    /**
     * Replaces the file: deletes any old copy, creates it empty and writes UTF-8 JSON. Each table
     * entry becomes one OSDAgentParams row with PARAM_NAME and PARAM_VALUE. Only IOException is
     * logged here. Other exceptions, such as persistence errors while building the DataObject,
     * propagate to updateAgentMetaData without this log line.
     */
    private void writeAgentMetaDataToFile(String osdDomainsResourceDirectory,String fileName,Hashtable<String, Object> agentInstallHash)throws Exception{
        try {
            File agentDataFile = new File(osdDomainsResourceDirectory + File.separator + fileName + ".json");
            if (agentDataFile.exists()) {
                agentDataFile.delete();
            }
            agentDataFile.createNewFile();

            DataObject agentDataDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            Set<String> keys = agentInstallHash.keySet();
            // OSD_AGENT_PARAM_ID counts from 1 in Hashtable key order, which is unspecified. The
            // same keys can therefore get different IDs from one write to the next, and readers
            // should match on PARAM_NAME.
            int count = 1;
            for (String key : keys) {
                Row agentDataRow = new Row("OSDAgentParams");
                agentDataRow.set("OSD_AGENT_PARAM_ID", count);
                agentDataRow.set("PARAM_NAME", key);
                agentDataRow.set("PARAM_VALUE", agentInstallHash.get(key));
                agentDataDO.addRow(agentDataRow);
                count++;
            }
            // The DataObject is never persisted. It only serves as a container so Do2JsonConverter
            // produces the table-row JSON format.
            org.apache.commons.io.FileUtils.writeStringToFile(agentDataFile, (Do2JsonConverter.getJsonString(agentDataDO).toString()), "UTF-8");
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Exception in writeAgentDataToFile : ", e);
            throw e;
        }
    }

    /**
     * Same delete-create-write sequence as the metadata writer, but the output is plain org.json:
     * the table's entries become the body under the fixed header "AgentResourceState". Key order
     * inside the body is whatever the JSONObject produces.
     */
    private void writeAgentDataToFile(String osdDomainsResourceDirectory, String fileName, Hashtable<String, Object> agentInstallHash) throws Exception {

        try {
            File agentDataFile;
            agentDataFile = new File(osdDomainsResourceDirectory + File.separator + fileName + ".json");
            if (agentDataFile.exists()) {
                agentDataFile.delete();
            }
            agentDataFile.createNewFile();
            Set<String> Keys = agentInstallHash.keySet();
            JSONObject Header = new JSONObject();
            JSONObject Body = new JSONObject();
            for (String Key : Keys) {
                Body.put(Key, agentInstallHash.get(Key));
            }
            Header.put("AgentResourceState", Body);
            org.apache.commons.io.FileUtils.writeStringToFile(agentDataFile, Header.toString(), "UTF-8");
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Exception in writeAgentDataToFile : ", e);
            throw e;
        }
    }


    /**
     * Convenience entry with no websocket client ID. Headers that need one (AgentRegistration,
     * PartitionDetails, UserProfileReq) throw inside the loop. That stops processing of this
     * message and is logged by the catch below.
     */
    public void processIncomingAgentData(String incomingJSON) throws Exception {
        processIncomingAgentData(incomingJSON, null);
    }

    /**
     * Parses the text twice: JSONCreator gives an org.json object, and JSONParser turns it into
     * nested Hashtables keyed by header. Each top-level header is then routed by the switch.
     * Headers are visited in Hashtable enumeration order, not message order. Because the try wraps
     * the whole loop, the first exception abandons any headers not yet handled. The exception is
     * logged and never rethrown, despite the throws clause.
     */
    public void processIncomingAgentData(String incomingJSON, Long clientID) throws Exception {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            Enumeration headers = parsedJson.keys();
            String incomingJSONHeader;
            while (headers.hasMoreElements()) {
                incomingJSONHeader = (String) headers.nextElement();
                // Every header's value must have parsed to an object (Hashtable). A scalar or
                // array value throws ClassCastException here and ends processing of the message.
                Hashtable<String, Object> parsedJsonContent = (Hashtable) parsedJson.get(incomingJSONHeader);
                switch (incomingJSONHeader) {
                    case "AgentRegistration": {
                        osdLogger.log(Level.INFO, "Received JSON for Agent Registration - WebSocket Connection...");
                        // The reply to registration goes back over the websocket keyed by this ID,
                        // so without it nothing can be sent.
                        if (clientID == null) {
                            throw new Exception("Client ID null for incoming data.. Cannot proceed further..");
                        }
                        // isUsmtBackupProcessAvailableForResource both checks and acts. When it
                        // returns true it has already sent a UserProfileReq for the waiting
                        // backup, so the disk information request (REQUEST_TYPE 5) is skipped for
                        // this connection. Its own exceptions yield false, so a lookup failure
                        // falls back to the normal disk request.
                        if (!isUsmtBackupProcessAvailableForResource(clientID)) {
                            sendDiskInfoRequestDataToAgent(clientID, parsedJsonContent);
                        }
                        break;
                    }
                    case "PartitionDetails": {
                        osdLogger.log(Level.INFO, "Received JSON for Partition details...");
                        if (clientID == null) {
                            throw new Exception("Client ID null for incoming data.. Cannot proceed further..");
                        }
                        // The org.json form is reused instead of the Hashtable so the cached text
                        // keeps the agent's structure. ClientID is put into the PartitionDetails
                        // object in place, so the string cached by processPartitionDetailsJSON
                        // carries the sender's client ID while parsedJsonContent does not. The
                        // cast assumes the whole message is a JSON object.
                        JSONObject jsonObject = (JSONObject) json;
                        String jsonString = jsonObject.getJSONObject(incomingJSONHeader).put("ClientID", clientID).toString();
                        processPartitionDetailsJSON(parsedJsonContent, jsonString);
                        break;
                    }
                    case "UserProfileReq": {
                        osdLogger.log(Level.INFO, "Received JSON for USMT User Profile Request...");
                        if (clientID == null) {
                            osdLogger.log(Level.WARNING, "Client ID null for incoming data.. Cannot proceed further..");
                            throw new Exception("Client ID null for incoming data.. Cannot proceed further..");
                        }
                        // ClientID goes into the content before serializing so whichever code
                        // consumes the USMT queue knows which agent to answer. The file name is
                        // the client ID followed directly by nanoTime, for example 7 and 123456
                        // give "7123456-usmt.txt".
                        parsedJsonContent.put("ClientID", clientID);
                        JSONObject usmtQueueData = new JSONObject(parsedJsonContent);
                        String usmtQueueFileName = clientID + System.nanoTime() + "-usmt.txt";
                        this.addDataToUsmtProgressQueue(usmtQueueData.toString(), usmtQueueFileName);
                        break;
                    }
                    // These five status headers are not processed inline. The whole original
                    // message text is queued, not just this header's content, so the queued item
                    // still holds the ComputerDetails header that processAgentInstallJSONStatus
                    // reads. processAgentInstall accepts exactly these five headers.
                    case "AgentInstallation":
                    case "ROAgentInstallStatus":
                    case "ErrorReport":
                    case "ErrorReportDC":
                    case "ROAgentErrorReport": {
                        osdLogger.log(Level.INFO, "Received JSON for Agent Status...");
                        // nanoTime makes file names distinct within this JVM even for messages
                        // that arrive in the same millisecond.
                        String agentInstallReqFileName = "osdAgent_" + System.nanoTime() + ".txt";
                        this.addDataToQueue(incomingJSON, "osd-agent-install-queue", 1, agentInstallReqFileName);
                        break;
                    }
                    case "ComputerDetails": {
                        osdLogger.log(Level.INFO, "Received JSON for Computer Details...");
                        // computerDetailsJSON is the same table as parsedJsonContent, because this
                        // case runs for the ComputerDetails header. The copy lines therefore
                        // re-put values already present. Hashtable.put rejects null, so a message
                        // without OSD_RESOURCE_ID must carry both COMPUTER_NAME and
                        // COMPUTER_DOMAIN_NAME, or this throws before any resource is touched.
                        Hashtable computerDetailsJSON = (Hashtable) parsedJson.get("ComputerDetails");
                        if (computerDetailsJSON.containsKey("OSD_RESOURCE_ID")) {
                            parsedJsonContent.put("OSD_RESOURCE_ID", computerDetailsJSON.get("OSD_RESOURCE_ID"));
                        } else {
                            parsedJsonContent.put("COMPUTER_NAME", computerDetailsJSON.get("COMPUTER_NAME"));
                            parsedJsonContent.put("COMPUTER_DOMAIN_NAME", computerDetailsJSON.get("COMPUTER_DOMAIN_NAME"));
                        }
                        if (computerDetailsJSON.containsKey("BRANCH_OFFICE_ID")) {
                            parsedJsonContent.put("BRANCH_OFFICE_ID", computerDetailsJSON.get("BRANCH_OFFICE_ID"));
                        } else {
                            // Defaults to branch office 1, the office that processOSDStatusRequest
                            // and processApplicationRequest treat as needing no replication.
                            parsedJsonContent.put("BRANCH_OFFICE_ID", 1L);
                        }
                        // Resolves or creates the OSDResource, records make and model, merges the
                        // reported columns, marks the agent installed and sets the installation
                        // cache flag.
                        populateAgentAndComputerDetails(parsedJsonContent);
                        break;
                    }
                    case "ImageUserAccounts": {
                        osdLogger.log(Level.INFO, "Received JSON for Computer Details...");
                        populateUserAccountsInImage(parsedJsonContent);
                        break;
                    }
                    // Progress is queued rather than applied, which keeps frequent progress
                    // messages off the websocket thread. The queued object is the parsed table
                    // itself. processInProgressDetails takes that shape and routes on its CODE (4
                    // image creation, 5 deployment).
                    case "InProgress": {
                        osdLogger.log(Level.INFO, "Received JSON for InProgress details...");
                        // With a null client ID the file name starts with "null". Names use
                        // milliseconds here, unlike the nanoTime names above.
                        String fileName = clientID + System.currentTimeMillis() + ".txt";
                        this.addDataToQueue(parsedJsonContent, "osd-progress-queue", 1, fileName);
                        break;
                    }
                    case "ImageStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for Image Status...");
                        processImageStatusJSON(parsedJsonContent);
                        break;
                    }
                    case "Error": {
                        osdLogger.log(Level.INFO, "Received JSON for Error...");
                        processErrorJSON(parsedJsonContent);
                        break;
                    }
                    case "OSDRequest": {
                        osdLogger.log(Level.INFO, "Received JSON for OSD Request...");
                        // processRequestJSON reads ACTIVE_APPLICATION, REQUEST_TYPE and
                        // BRANCH_OFFICE_ID from this content and may answer the same client.
                        processRequestJSON(parsedJsonContent, clientID);
                        break;
                    }
                    case "PatcherStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for Patcher Status...");
                        processPatcherStatusJSON(parsedJsonContent);
                        break;
                    }
                    case "DriverStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for Drivers List...");
                        processDriverStatusJSON(parsedJsonContent);
                        break;
                    }
                    case "DRIVER_REQUEST": {
                        osdLogger.log(Level.INFO, "Received JSON for Driver Library Request...");
                        // The driver library methods take org.json objects, so the message text is
                        // parsed again and the DRIVER_REQUEST object is passed instead of the
                        // Hashtable form.
                        OSDDriverLibraryUtil.getInstance().sendDriversListToAgent((JSONObject) ((JSONObject) JSONCreator.getInstance().getJson(incomingJSON)).get("DRIVER_REQUEST"), clientID);
                        break;
                    }
                    case "ServerDBResponse": {
                        osdLogger.log(Level.INFO, "Received JSON for Driver Library Scan...");
                        OSDDriverLibraryUtil.getInstance().sendMissingDriversToAgent((JSONObject) ((JSONObject) JSONCreator.getInstance().getJson(incomingJSON)).get("ServerDBResponse"), clientID);
                        break;
                    }
                    case "DriverDBReply": {
                        osdLogger.log(Level.INFO, "Recieved JSON for Driver Library Agent Reply");
                        // Unlike the two driver cases above, this handler takes the Hashtable
                        // form.
                        OSDDriverLibraryUtil.getInstance().driverCopyStatusFromAgent(parsedJsonContent, clientID);
                        break;
                    }
                    case "LicenseValidation": {
                        osdLogger.log(Level.INFO, "Received JSON for OSD Manual License Validation...");
                        validateLicenseRequestJSON(clientID, parsedJsonContent);
                        break;
                    }
                    // Recognised but not acted on: only a log line is written and nothing is sent
                    // back.
                    case "ComputerNameRequest": {
                        osdLogger.log(Level.INFO, "Received JSON for OSD Manual License Validation...");
                        break;
                    }
                    case "PostDeploymentStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for Post deployment status...");
                        processPostDeploymentStatusJSON(parsedJsonContent);
                        break;
                    }
                    case "ComputerSettingRequest": {
                        osdLogger.log(Level.INFO, "Received JSON for Post deployment status...");
                        processComputerSettingRequest(clientID, parsedJsonContent);
                        break;
                    }
                    case "OSDROStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for Remote Office status...");
                        // BRANCH_OFFICE_ID is required here, and a missing value aborts the
                        // message. The three remote office headers share one queue, and the queue
                        // data type tells them apart: 1 for office status, 2 for DS file
                        // operations and 3 for package replication.
                        Long roID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                        String rofileName = "ro_" + roID + "_" + System.nanoTime() + ".txt";
                        OSDRemoteOfficeUtil.getInstance().addDataToImgReplicationQueue(incomingJSON, rofileName, "osd-imgrep-progress-queue", 1);
                        break;
                    }
                    case "OSDDSImageOperationStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for DS File Operation Status...");
                        String dSfileOperationFile = "osdDSFileOperation_" + System.nanoTime() + ".txt";
                        // No branch office ID is parsed for this header, so the file name carries
                        // only the nanoTime.
                        OSDRemoteOfficeUtil.getInstance().addDataToImgReplicationQueue(incomingJSON, dSfileOperationFile, "osd-imgrep-progress-queue", 2);
                        break;
                    }
                    case "ROPackageReplicationStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for remote office package replication status");
                        Long roID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                        String packageFileName = "roAppRepli" + roID + "_" + System.nanoTime() + ".txt";
                        OSDRemoteOfficeUtil.getInstance().addDataToImgReplicationQueue(incomingJSON, packageFileName, "osd-imgrep-progress-queue", 3);
                        break;
                    }
                    case "OSDDSAppRepRepoDetails": {
                        osdLogger.log(Level.INFO, "Received JSON for DS App repository details");
                        OSDPackageUtil.getInstance().processDSAppRepoDetails(parsedJsonContent);
                        break;
                    }
                    case "OSDRODriverReplicationStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for remote office driver replication status...");
                        // Parses the text again so the remote-repository utility gets the org.json
                        // object for this header.
                        OSDDriverRemoteRepositoryUtil.getInstance().procssStatusJSONFromRo(((JSONObject) JSONCreator.getInstance().getJson(incomingJSON)).getJSONObject("OSDRODriverReplicationStatus"));
                        break;
                    }
                    case "OSDRODriverScanDetails": {
                        osdLogger.log(Level.INFO, "Received JSON for remote office driver download status...");
                        OSDDriverRemoteRepositoryUtil.getInstance().procesRemoteOfficeDriverScan(((JSONObject) JSONCreator.getInstance().getJson(incomingJSON)).getJSONObject("OSDRODriverScanDetails"));
                        break;
                    }
                    case "PartitionShrink": {
                        osdLogger.log(Level.INFO, "Received JSON for Partition shrink status...");
                        // Gets the raw text too, because the shrink handler caches the org.json
                        // form of the PartitionShrink object.
                        processPartitionShrinkStatusJSON(parsedJsonContent, incomingJSON);
                        break;
                    }
                    case "ApplicationPackageRequest": {
                        osdLogger.log(Level.INFO, "Received JSON for ApplicationPackageRequest...");
                        processApplicationRequest(clientID, parsedJsonContent);
                        break;
                    }
                    case "OSDStatusRequest": {
                        osdLogger.log(Level.INFO, "Received JSON for OSDStatusRequest...");
                        processOSDStatusRequest(clientID, parsedJsonContent);
                        break;
                    }
                    case "ShareValidateResponse": {
                        osdLogger.log(Level.INFO, "Received JSON for SharevalidateRequest...");
                        processShareValidationRequest(parsedJsonContent, clientID);
                        break;
                    }
                    case "ManualComputerValidationRequest": {
                        osdLogger.log(Level.INFO, "Received JSON for Offline computer naming");
                        processManualComputerNameRequest(clientID, parsedJsonContent);
                        break;
                    }
                    case "ServerURLRequest": {
                        osdLogger.log(Level.INFO, "Received JSON for Server URL Request...");
                        processServerURLRequest(parsedJsonContent, clientID);
                        break;

                    }
                    // Unknown headers are ignored silently, with no log line.
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Catches everything from the loop, so callers never see a failure, and headers after
            // the failing one are skipped.
            osdLogger.log(Level.WARNING, "Caught exception in processIncomingAgentData()", e);
        }
    }


    /**
     * Answers an agent at a remote office that asks whether it may proceed. The deployment is
     * found from TIMESTAMP and MAC_ADDRESS; this message names the office REMOTE_OFFICE_ID, not
     * BRANCH_OFFICE_ID. For package types 1 and 2 the agent gets the package list when replication
     * is done, or a wait response otherwise. For other package types with DRIVER_REPLICATION 1,
     * only a wait is sent, and only while drivers are not replicated. Any other combination sends
     * nothing, and the agent gets no reply at all.
     */
    public void processOSDStatusRequest(Long clientId,Hashtable<String, Object> parsedJsonContent) {
        try {
            String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
            Long timeStamp = Long.parseLong(parsedJsonContent.get("TIMESTAMP").toString());
            Long deploymentID = OSDDeploymentUtil.getInstance().getDeploymentID(timeStamp, macAddress);
            long remoteOfficeId = Long.parseLong(parsedJsonContent.get("REMOTE_OFFICE_ID").toString());
            // Remote office ID 1 needs no replication check
            if(remoteOfficeId != 1L){
                DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
                // When no deployment matches, nothing is sent. DRIVER_REPLICATION and PACKAGE_TYPE
                // are read only after this point, so their absence matters only when a deployment
                // exists.
                if (!deploymentDO.isEmpty()) {
                    Long templateID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID");
                    int driverReplication = Integer.parseInt(parsedJsonContent.get("DRIVER_REPLICATION").toString());
                    int packageType = Integer.parseInt(parsedJsonContent.get("PACKAGE_TYPE").toString());
                    if(packageType == 2 || packageType == 1){
                        boolean isPackageReplicated = OSDPackageUtil.getInstance().isPackagesReplicated(templateID, remoteOfficeId, packageType);
                        if (isPackageReplicated) {
                            sendApplicationRequestDataToAgent(templateID, remoteOfficeId, clientId, packageType);
                        } else {
                            sendOSDStatusResponseJSON(clientId);
                        }
                    }else {
                        if (driverReplication == 1) {
                            // Driver replication is tracked per office, MAC address ID and
                            // deployment timestamp, so the MAC string is first turned into its ID.
                            long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
                            boolean isDriverReplicated = OSDDriverRemoteRepositoryUtil.getInstance().getDriverReplicatedStatus(remoteOfficeId, macAddressId, timeStamp);
                            if(!isDriverReplicated){
                                sendOSDStatusResponseJSON(clientId);
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            osdLogger.log(Level.WARNING,"Exception in processing OSD Status request : ",ex);
        }
    }

    /**
     * Handles the agent's manually typed computer name. It resolves the deployment from MAC,
     * TIMESTAMP and an optional DEPLOYMENT_ID. When IS_SAVE is 0 it validates the name and replies
     * with ManualComputerValidationResponse. When IS_SAVE is 1 it sends no reply: it counts the
     * event and stores the name with a pending PDComputerNameChange row. Example: the agent sends
     * "LAB-PC" with the AD check on and that name already taken; computerDomainCheck returns
     * "LAB-PC_1", the reply carries IS_COMPUTER_NAME_EXIST 1 and DYNAMIC_COMPUTER_NAME "LAB-PC_1".
     */
    private void processManualComputerNameRequest(Long clientID, Hashtable<String, Object> parsedJsonContent) {
        try {
            Long templateID = Long.parseLong(parsedJsonContent.get("TEMPLATE_ID").toString());
            String computerNameFromClient = parsedJsonContent.get("MANUAL_COMPUTER_NAME").toString();
            String domainName = parsedJsonContent.get("NEW_DOMAIN_NAME").toString();
            String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
            long timestamp = Long.parseLong(parsedJsonContent.get("TIMESTAMP").toString());

            String computerName;
            Long deploymentId = -1L;
            Long macAddresId = OSDUtil.getInstance().getMACAddressID(macAddress);
            if(parsedJsonContent.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(parsedJsonContent.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddresId, Long.valueOf(timestamp),deploymentId);
            // The ID sent by the agent is replaced by the one on the stored deployment row, so
            // later steps use the server's value.
            deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");

            // For sending JSON
            JSONObject manualComputerNameValidation = new JSONObject();
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("TEMPLATE_ID", templateID);
            // computerName stays "" unless the AD check runs. With the check off the reply carries
            // an empty DYNAMIC_COMPUTER_NAME and IS_COMPUTER_NAME_EXIST 0.
            computerName = "";
            boolean isAdCheckEnabled = Integer.parseInt(parsedJsonContent.get("IS_AD_CHECK_ENABLED").toString()) == 1;
            int isSave = Integer.parseInt(parsedJsonContent.get("IS_SAVE").toString());
            int isComputerNameAssigned = Integer.parseInt(parsedJsonContent.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
            // Once the agent says the name is assigned, the deployment leaves the manual-name
            // cache that processDeploymentStatusJSON filled.
            if(isComputerNameAssigned == 1 && deploymentId != -1L){
                OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentId);
            }
            // computerDomainCheck returns "" when it fails. That differs from any non-empty
            // requested name, so a failed check reports IS_COMPUTER_NAME_EXIST 1 with an empty
            // suggested name.
            if(isAdCheckEnabled && isSave != 1){
                computerName = computerDomainCheck(templateID,computerNameFromClient,domainName);
            }
            // The AD check returns a different name when the requested one already exists
            if(isAdCheckEnabled && !computerName.equalsIgnoreCase(computerNameFromClient)){
                responseJSON.put("IS_COMPUTER_NAME_EXIST", 1);
            } else{
                responseJSON.put("IS_COMPUTER_NAME_EXIST", 0);
            }
            responseJSON.put("DYNAMIC_COMPUTER_NAME", computerName);
            manualComputerNameValidation.put("ManualComputerValidationResponse",responseJSON);
            if(isSave == 1){
            	Properties props = new Properties();
            	props.put("STATUS", "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT");
            	// The same Properties object is reused: the first call counts every saved manual
            	// name, and the second overwrites STATUS and counts only saves made with the AD
            	// check enabled.
            	OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(props, 4);
            	if(isAdCheckEnabled){
            		props.put("STATUS", "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT_AD_CHECK");
                	OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(props, 4);
            	}
                // The name is stored only for a real deployment and a non-empty name. The
                // PDComputerNameChange row is then inserted with status -1 so the post-deployment
                // rename is tracked like a template-defined one.
                if(deploymentId > 0L && !computerNameFromClient.isEmpty()){
                    DynamicMachineNameUtil.getInstance().saveComputerName(deploymentId,computerNameFromClient);
                    DataObject populateComputerNameChangeDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                    populateComputerNameChangeDO.addRow(this.populateComputerNameChangeTable(deploymentId));
                    OSDUtil.getInstance().getPersistence().add(populateComputerNameChangeDO);
                    osdLogger.log(Level.INFO, "Updated manual computer name details successfully.");
                } else{
                    osdLogger.log(Level.INFO, "Error while updating manual computer name details.");
                }
            } else {
                sendDataToAgent(clientID, manualComputerNameValidation.toString());
            }

        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in processOfflineComputerNameRequest:", e);
        }
    }

    /**
     * Replies to an agent asking for post-deployment application packages. The branch office comes
     * from the stored deployment, or is 1 when none exists. For another office, the package list
     * is sent only when that office already holds the packages. Otherwise replication of package
     * types 1 and 2 is started, and the list is still sent when the template carries no driver
     * package. For office 1 the reply is built inline, with the same shape
     * sendApplicationRequestDataToAgent produces.
     */
    public void processApplicationRequest(Long clientID, Hashtable<String, Object> parsedJsonContent) {
        try {
            String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
            Long templateID = Long.parseLong(parsedJsonContent.get("TEMPLATE_ID").toString());
            Long timestamp = Long.valueOf(parsedJsonContent.get("TIMESTAMP").toString());
            Long deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress);
            osdLogger.log(Level.INFO, "DEPLOYMENT_ID ==> "+deploymentId);
            DataObject roDeploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId);
            if(roDeploymentDO.isEmpty())
                osdLogger.log(Level.INFO, "RO DEPLOYMENT DO IS EMPTY");
            // DeploymentToBranchOfficeRel is expected in the deployment object; the value is
            // parsed from its string form so either a Long or a string column value works.
            Long roID = roDeploymentDO.isEmpty() ? 1L : Long.parseLong(roDeploymentDO.getFirstValue("DeploymentToBranchOfficeRel","BRANCH_OFFICE_ID").toString());
            int packageType = Integer.parseInt(parsedJsonContent.get("PACKAGE_TYPE").toString());
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            if (roID.longValue() != 1L) {
                boolean isPackageReplicated = OSDPackageUtil.getInstance().isPackagesReplicated(templateID,roID,packageType);
                if(isPackageReplicated) {
                    sendApplicationRequestDataToAgent(templateID,roID,clientID,packageType);
                } else {
                    // Both package types are started regardless of which PACKAGE_TYPE the agent
                    // asked for.
                    OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID,roID,1);
                    OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID,roID,2);
                    if(!OSDDeploymentUtil.getInstance().isTemplateContainsDriverPackage(templateID)) {
                        sendApplicationRequestDataToAgent(templateID,roID,clientID,packageType);
                    }
                }
            } else {
                JSONObject postDeploymentSettingsObj = new JSONObject();
                if(postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                    // Without a PackageToTemplateMapping table the reply is
                    // {"ApplicationPackageResponse": {}}, which the agent receives as an empty
                    // package set.
                    postDeploymentSettingsObj.put("OSDPackages", OSDDeploymentUtil.getInstance().getPackagesForTemplate(postDeploymentDO, packageType, roID.longValue()));
                }
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("ApplicationPackageResponse", postDeploymentSettingsObj);
                sendDataToAgent(clientID,responseJSON.toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in processApplicationRequest:", e);
        }

    }

    /**
     * Builds {"ApplicationPackageResponse": {"OSDPackages": ...}} for the given office and package
     * type and sends it. The OSDPackages key is present only when the template maps packages.
     * Failures are logged without the stack trace and not rethrown, despite the throws clause.
     */
    public void sendApplicationRequestDataToAgent(Long templateID,Long remoteOfficeID,Long clientID,int packageType) throws Exception {
        try{
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            JSONObject postDeploymentSettingsObj = new JSONObject();
            if(postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                postDeploymentSettingsObj.put("OSDPackages", OSDDeploymentUtil.getInstance().getPackagesForTemplate(postDeploymentDO, packageType, remoteOfficeID.longValue()));
            }
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("ApplicationPackageResponse", postDeploymentSettingsObj);
            sendDataToAgent(clientID,responseJSON.toString());
        }catch(Exception ex){
            osdLogger.log(Level.WARNING,"Exception in sending application request data to agent for client : "+clientID+"  remote Office : "+remoteOfficeID+" template  : "+templateID);
        }
    }

    /**
     * Sends {"OSDStatusResponse": {"WaitForServerResponse": true}} to tell an agent to hold while
     * replication finishes. Send failures are logged without the exception.
     */
    public void sendOSDStatusResponseJSON(Long clientID){
        try {
            JSONObject osdStatusResponseJSON = new JSONObject();
            osdStatusResponseJSON.put("WaitForServerResponse",true);
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("OSDStatusResponse",osdStatusResponseJSON);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID,responseJSON.toString());
        } catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception in sending osdStatusResponse JSON to agent for client : "+clientID);
        }
    }

    /**
     * Decides whether a registering agent belongs to a pending USMT backup, using the client ID as
     * the OSD resource ID. Rows are read for the status values 12, -2 and -3 and sorted newest
     * BACKUP_INITIATED_TIME first. A status 12 row wins: the profile request is sent for it and
     * true is returned. Otherwise only resources with AGENT_TYPE 4 go on;
     * getAgentTypeFromAgentInstallStatus maps USMT install types to 4. For them the newest
     * remaining row, which must then be -2 or -3, is retried. Any exception gives false.
     */
    public boolean isUsmtBackupProcessAvailableForResource(Long clientID) throws Exception {
        try {
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails","OSD_RESOURCE_ID"),clientID,0);
            usmtBackupCriteria = usmtBackupCriteria.and(Column.getColumn("USMTBackupDetails","USMT_BACKUP_STATUS"),new int[]{12,-2,-3},8);
            DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupCriteria);
            if(usmtBackupDetailsDO != null && !usmtBackupDetailsDO.isEmpty()) {
                usmtBackupDetailsDO.sortRows("USMTBackupDetails",new SortColumn[]{new SortColumn("USMTBackupDetails","BACKUP_INITIATED_TIME",false)});
                Row inprogressRow = usmtBackupDetailsDO.getRow("USMTBackupDetails",new Criteria(Column.getColumn("USMTBackupDetails","USMT_BACKUP_STATUS"),Integer.valueOf(12),0));
                if(inprogressRow != null) {
                    Long usmtBackupID = Long.parseLong(inprogressRow.get("USMT_BACKUP_ID").toString());
                    osdLogger.log(Level.INFO,"Found usmt Backup process with Agent install in progress status for resource osdResourceID : {0} usmtBackupID : {1}",new Object[]{clientID,usmtBackupID});
                    this.sendUSMTUserProfileInfoRequest(usmtBackupID);
                    return true;
                } else {
                    int agentType = (Integer) OSDUtil.getInstance().getOSDResourceDO(clientID).getFirstValue("OSDResource", "AGENT_TYPE");
                    if(agentType != 4) {
                        return false;
                    }
                    // When no status 12 row matched, every row fetched carries -2 or -3. failedRow
                    // is therefore non-null whenever the object has rows, and getFirstValue below
                    // picks the newest of them after the sort.
                    Row failedRow = usmtBackupDetailsDO.getRow("USMTBackupDetails",new Criteria(Column.getColumn("USMTBackupDetails","USMT_BACKUP_STATUS"),new int[]{-2,-3},8));
                    if(failedRow == null) {
                        return false;
                    } else {
                        Long usmtBackupID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails","USMT_BACKUP_ID").toString());
                        osdLogger.log(Level.INFO,"Found usmt Backup process with Agent install failed status for resource osdResourceID : {0} usmtBackupID : {1}",new Object[]{clientID,usmtBackupID});
                        this.sendUSMTUserProfileInfoRequest(usmtBackupID);
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in sendDiskInfoRequestDataToAgent()",e);
            return false;
        }
    }

    /**
     * Sends {"OSDRequest": {"ACTIVE_APPLICATION": 4, "REQUEST_TYPE": 5}}, the disk information
     * request made when an agent registers. If sending fails, an AgentCommunicationError row with
     * status 3 and code 61001 is recorded against the client ID. An exception from updateErrorRow
     * propagates to processIncomingAgentData.
     */
    public void sendDiskInfoRequestDataToAgent(Long clientID, Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("ACTIVE_APPLICATION", 4);
            innerObj.put("REQUEST_TYPE", 5);
            requestObj.put("OSDRequest",innerObj);
            sendDataToAgent(clientID, requestObj.toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in sendDiskInfoRequestDataToAgent()", e);
            updateErrorRow(clientID, 3, I18N.getMsg("osd.common.COMMUNICATION_FAILED", new Object[0]), 61001);
        }
    }
    
    /**
     * Moves a USMT backup forward, with three outcomes, and persists the row in each. Status 10
     * means waiting for the ADK components. Status 11 means the image repository already runs its
     * maximum number of backups. Otherwise a UserProfileReq with PROFILE_REQ_TYPE 0 is sent and
     * the status becomes 13. The agent's answer returns as a UserProfileReq header queued by
     * processIncomingAgentData.
     */
    public void sendUSMTUserProfileInfoRequest(Long usmtBackupID) throws Exception {
        Long osdResourceID = null;
        try {
            DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailsRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            // osdResourceID stays null until this line, so a failure while loading the backup row
            // records the error row with a null resource ID.
            osdResourceID = Long.parseLong(usmtBackupDetailsRow.get("OSD_RESOURCE_ID").toString());
            Long shareRepositoryID = Long.parseLong(usmtBackupDetailsRow.get("USMT_LOCATION_ID").toString());
            boolean isUSMTComponentExists =OSDUsmtBackupUtil.getInstance().checkifUSMTComponentsExists();
            if(!isUSMTComponentExists) {
                osdLogger.log(Level.INFO,"Waiting for Adk tool installation to initiate usmt backup in resource osdResourceID : {0} usmtBackupID : {1}",new Object[]{osdResourceID,usmtBackupID});
                usmtBackupDetailsRow.set("USMT_BACKUP_STATUS",10);
                usmtBackupDetailsRow.set("REMARKS",I18N.getMsg("osd.usmtLib.WAITING_FOR_ADK_INSTALL",new Object[0]));
                usmtBackupDetailsRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_ADK_INSTALL",new Object[0]),null));
            } else if(!OSDUsmtBackupUtil.getInstance().isImageRepositoryFreeForUsmtBackup(shareRepositoryID)) {
                osdLogger.log(Level.WARNING, "Backup moved to waiting state as usmt backup inprogress count in Image repository reached max");
                usmtBackupDetailsRow.set("USMT_BACKUP_STATUS",11);
                usmtBackupDetailsRow.set("REMARKS",I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY",new Object[0]));
                usmtBackupDetailsRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY",new Object[0]),null));
            } else {
                JSONObject requestObj = new JSONObject();
                JSONObject innerObj = new JSONObject();
                innerObj.put("PROFILE_REQ_TYPE",0);
                innerObj.put("OSD_RESOURCE_ID",osdResourceID);
                innerObj.put("USMT_BACKUP_ID",usmtBackupID);
                innerObj.put("USMT_BACKUP_MODE",usmtBackupDetailsRow.get("USMT_BACKUP_MODE"));
                innerObj.put("USMT_USER_SETTINGS",usmtBackupDetailsRow.get("USMT_USER_SETTINGS"));
                requestObj.put("UserProfileReq",innerObj);
                // Sending comes before the status is set to 13. If the send throws, the row is not
                // updated here; the catch instead records a status 7 communication error and sets
                // the backup status to 0 with the not-connected remark.
                sendDataToAgent(osdResourceID, requestObj.toString());
                // 13 takes the backup out of the status 12 set that
                // isUsmtBackupProcessAvailableForResource looks for, so a later registration does
                // not send the same request again.
                usmtBackupDetailsRow.set("USMT_BACKUP_STATUS",13);
                usmtBackupDetailsRow.set("REMARKS",I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS",new Object[0]));
                usmtBackupDetailsRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS",new Object[0]),null));
                osdLogger.log(Level.INFO, "Usmt Backup request sent to agent usmtBackupID {0}",new Object[]{usmtBackupID});
            }
            usmtBackupDetailsDO.updateRow(usmtBackupDetailsRow);
            OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in sendUSMTUserProfileInfoRequest()", e);
            updateErrorRow(osdResourceID, 7, I18N.getMsg("osd.common.WS_NOT_CONNECTED",new Object[0]), 61001);
            OSDUsmtBackupUtil.getInstance().updateUsmtBackupStatus(usmtBackupID,0,I18N.getMsg("osd.common.WS_NOT_CONNECTED",new Object[0]));
        }
    }

    /**
     * Puts a USMT message on osd-usmt-progress-queue as data type 1 with no priority. Unlike
     * addDataToQueue, the payload is passed as the string argument of addToQueue and
     * qData.queueData is left unset. Failures are logged with the payload.
     */
    public void addDataToUsmtProgressQueue(String queueData,String fileName) {
        try {
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = 1;
            qData.postTime = System.currentTimeMillis();
            qData.fileName = fileName;
            qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
            qData.priority = Boolean.FALSE;
            DCQueueHandler.addToQueue("osd-usmt-progress-queue", qData, queueData);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception while adding data to queue : " +queueData,e);
        }
    }

    /**
     * Routes a USMT profile message on PROFILE_STATE first, then on PROFILE_REQ_TYPE. State 7
     * routes to error handlers: request types 0 to 5 to the backup utility, 6 to 9 to the restore
     * utility. Any other state routes to the progress and action handlers. Type 10 never reaches
     * the error branch, because its state stays at the default 0. Example: type 2 with state 3
     * calls processUSMTBackupProgressResponseJSON with state 3.
     */
    public void processUSMTUserProfileRequestdata(Long clientID, Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            Integer usmtProfileReqType = Integer.parseInt(parsedJsonContent.get("PROFILE_REQ_TYPE").toString());
            Integer usmtProfileState = 0;
            // Request type 10 carries no profile state
            if(usmtProfileReqType != 10) {
                usmtProfileState = Integer.parseInt(parsedJsonContent.get("PROFILE_STATE").toString());
            }
            switch(usmtProfileState) {
                // Profile state 7: the agent reported an error for the request
                case 7:
                    switch (usmtProfileReqType) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            OSDUsmtBackupUtil.getInstance().processUSMTBackupErrorResponseJSON(parsedJsonContent,usmtProfileReqType);
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            OSDUsmtRestoreUtil.getInstance().processUSMTRestoreErrorResponseJSON(parsedJsonContent,usmtProfileReqType);
                            break;
                    }
                    break;
                default:
                    switch(usmtProfileReqType) {
                        case 0:
                            osdLogger.log(Level.INFO,"Processing USMT User Profile Details from agent");
                            // Backup mode 1 goes through the profile-details step, which receives
                            // both the table and its JSON text. Any other mode starts the backup
                            // directly from this message.
                            if(Integer.parseInt(parsedJsonContent.get("USMT_BACKUP_MODE").toString()) == 1) {
                                String jsonString = new JSONObject(parsedJsonContent).toString();
                                OSDUsmtBackupUtil.getInstance().processUSMTUserProfileDetailsJSON(parsedJsonContent,jsonString);
                            } else {
                                OSDUsmtBackupUtil.getInstance().startUSMTBackup(parsedJsonContent);
                            }
                            break;
                        case 1:
                            osdLogger.log(Level.INFO, "Process for USMT User Profile Extended Details is not added Invalid code");
                            break;
                        case 2:
                            OSDUsmtBackupUtil.getInstance().processUSMTBackupProgressResponseJSON(parsedJsonContent,usmtProfileState,clientID);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            OSDUsmtBackupUtil.getInstance().processUSMTBackupActionResponseJSON(parsedJsonContent,usmtProfileReqType);
                            break;
                        case 6:
                            OSDUsmtRestoreUtil.getInstance().processUSMTRestoreProgressResponseJSON(parsedJsonContent,usmtProfileState);
                            break;
                        case 7:
                        case 8:
                        case 9:
                            OSDUsmtRestoreUtil.getInstance().processUSMTRestoreActionResponseJSON(parsedJsonContent,usmtProfileReqType);
                            break;
                        case 10:
                            OSDUsmtRestoreUtil.getInstance().sendUSMTMigrationDetailsToAgent(clientID, parsedJsonContent);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in processUSMTUserProfileRequestdata()",e);
        }
    }

    /**
     * Method that sends the OSD Resource ID to the agent.
     *
     * @param clientID The ID of the client the data is sent to.
     * @param resourceID The OSD Resource ID.
     * @throws Exception When the error row cannot be updated.
     */
    public void sendOSDResourceIDToAgent(Long clientID, Long resourceID) throws Exception {
        try {
            // The payload has the same {"AgentResourceState": {"STATE": 1, "OSD_RESOURCE_ID": id}}
            // shape that updateAgentData writes to agentInstallData.json, so online and file-based
            // agents receive the same data.
            JSONObject obj = new JSONObject();
            JSONObject object = new JSONObject();
            object.put("STATE", 1);
            object.put("OSD_RESOURCE_ID", resourceID);
            obj.put("AgentResourceState", object);
            sendDataToAgent(clientID, obj.toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in sendDiskInfoRequestDataToAgent()", ex);
            // The error row is keyed by the resource ID, not the client ID, with status 1 and code
            // 61001.
            updateErrorRow(resourceID, 1, I18N.getMsg("osd.common.COMMUNICATION_FAILED"), 61001);
        }
    }

    /**
     * Method to process the user accounts present in the image and add them to the database.
     *
     * @param parsedJsonContent Hashtable containing the user account details.
     */
    public void populateUserAccountsInImage(Hashtable<String, Object> parsedJsonContent) {
        try {
            // An IMAGE_ID of -1 marks an image created by an offline agent. It is resolved through
            // computer name, domain, image name and timestamp. getOfflineImageID returns -1 when
            // nothing matches, and that value is then written as the rows' IMAGE_ID.
            Long imageID = Long.parseLong(parsedJsonContent.get("IMAGE_ID").toString());
            if (imageID == -1L) {
                imageID = getOfflineImageID(parsedJsonContent);
            }
            // Each list element wraps the account in a "UserAccount" table with USER_NAME and
            // GROUP_NAME. All rows go in one add call, and an empty list writes nothing.
            ArrayList<Hashtable<String, Object>> userAccounts = (ArrayList<Hashtable<String, Object>>) parsedJsonContent.get("UserAccounts");
            if (userAccounts.size() != 0) {
                DataObject userAccountDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                for (Hashtable<String, Object> userAccount : userAccounts) {
                    Hashtable<String, Object> userAccountDetails = (Hashtable<String, Object>) userAccount.get("UserAccount");
                    Row userAccountRow = new Row("UserAccountsInImage");
                    userAccountRow.set("USER_ACCOUNT_NAME", userAccountDetails.get("USER_NAME").toString());
                    userAccountRow.set("USER_ACCOUNT_GROUP", userAccountDetails.get("GROUP_NAME").toString());
                    userAccountRow.set("IMAGE_ID", imageID);
                    userAccountDO.addRow(userAccountRow);
                }
                OSDUtil.getInstance().getPersistence().add(userAccountDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in populateUserAccountsInImage()", e);
        }
    }

    /**
     * Method to process the agent and computer details of the computer.
     *
     * @param parsedJsonContent Hashtable containing agent and computer details of the computer.
     * @throws Exception Declared only; errors are logged.
     */
    public void populateAgentAndComputerDetails(Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            // Reads OSD_RESOURCE_ID when present, or creates a resource from COMPUTER_NAME and
            // COMPUTER_DOMAIN_NAME under BRANCH_OFFICE_ID. BRANCH_OFFICE_ID must be present:
            // processIncomingAgentData and processAgentInstallJSONStatus both fill it with 1 when
            // the agent omits it.
            Long resourceID = getResourceIDFromJSON(parsedJsonContent);
            Long remoteOfficeID = Long.valueOf(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
            // Drops this computer from the branch office's list of pending agent install requests
            // before anything else, so that happens even when the resource row turns out to be
            // missing.
            OSDRemoteOfficeUtil.getInstance().removeComputerFromAgentInstallReqJSON(resourceID, remoteOfficeID);
            DataObject detailsDO = OSDUtil.getInstance().getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0));
            // A resource ID with no OSDResource row is logged and ignored. No details, cache flag
            // or domain are updated.
            if (detailsDO.isEmpty()) {
                osdLogger.log(java.util.logging.Level.INFO, "DO is empty for resourceID : " + resourceID);
                return;
            }
            int isOffline = 0;
            if (parsedJsonContent.containsKey("IS_OFFLINE_IMAGE")) {
                isOffline = Integer.parseInt(parsedJsonContent.get("IS_OFFLINE_IMAGE").toString());
            }
            // For an online agent the message's TIMESTAMP is passed as the client ID, and the
            // agent is told its resource ID at once. Offline-image agents (IS_OFFLINE_IMAGE 1) are
            // skipped.
            if (parsedJsonContent.containsKey("TIMESTAMP") && isOffline == 0) {
                sendOSDResourceIDToAgent(Long.valueOf(parsedJsonContent.get("TIMESTAMP").toString()), resourceID);
            }
            Row detailsRow = detailsDO.getFirstRow("OSDResource");
            Set<String> columns = parsedJsonContent.keySet();
            // Manufacturer and model are turned into IDs and written to OSDImageComputerMapping
            // only when the agent sent both.
            if (parsedJsonContent.get("MANUFACTURER_NAME") != null && parsedJsonContent.get("MODEL_NAME") != null) {
                Long resourceManufacturerID = OSDUtil.getInstance().getManufacturerID(parsedJsonContent.get("MANUFACTURER_NAME").toString());
                Long resourceModelID = OSDUtil.getInstance().getModelID(parsedJsonContent.get("MODEL_NAME").toString());
                this.addResourceComputerDetails(resourceID, resourceManufacturerID, resourceModelID);
            }
            int existingAgentType = (int) detailsDO.getFirstValue("OSDResource", "AGENT_TYPE");
            if (parsedJsonContent.containsKey("OSD_AGENT_INSTALLATION_STATUS")) {
                String agentInstallStatus = parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString();
                int newAgentType = OSDAgentUtil.getInstance().getAgentTypeFromAgentInstallStatus(agentInstallStatus);
                // The newly reported type is merged with the stored one through
                // getCombinedAgentType rather than replacing it. The raw install status string is
                // kept in AGENT_INSTALL_TYPE.
                int combinedAgentType = OSDUtil.getInstance().getCombinedAgentType(existingAgentType, newAgentType);
                detailsRow.set("AGENT_TYPE", combinedAgentType);
                detailsRow.set("AGENT_INSTALL_TYPE", agentInstallStatus);
            }
            // Runs after the merge above, so for a stored type of 2 this combination with 1
            // replaces whatever the merge produced.
            if (existingAgentType == 2) {
                detailsRow.set("AGENT_TYPE", OSDUtil.getInstance().getCombinedAgentType(existingAgentType, 1));
            }
            // Every message key that matches an OSDResource column name is copied when it is
            // non-null and not "". This runs after the AGENT_TYPE logic, so an AGENT_TYPE key in
            // the message would overwrite the computed value.
            List cols = detailsRow.getColumns();
            for (String column : columns) {
                if (cols.contains(column)) {
                    Object columnValue = parsedJsonContent.get(column);
                    if (columnValue != null && !"".equals(columnValue)) {
                        detailsRow.set(column, columnValue);
                    }
                }
            }
            // The resource is marked installed whatever the reported status was.
            detailsRow.set("AGENT_INSTALLATION_STATUS", 1);
            detailsDO.updateRow(detailsRow);
            OSDUtil.getInstance().getPersistence().update(detailsDO);
            // Example: resource 42 sets cache key "42_OSD_AGENT_INSTALLATION_CACHE" to true. The
            // key is written only after the database update succeeded.
            String agentInstallationCacheName = resourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, Boolean.valueOf(true));
            osdLogger.log(java.util.logging.Level.INFO, "Agent Installation Cache updated true for resourceID : " + resourceID);
            // COMPUTER_DOMAIN_NAME must be present here. If it is missing, the exception comes
            // after the row and cache have already been updated, and only the domain registration
            // is lost.
            String domainName = parsedJsonContent.get("COMPUTER_DOMAIN_NAME").toString();
            this.populateDomainDetails(domainName);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in populateAgentAndComputerDetails()", e);
        }
    }

    /**
     * Method to process and add the domain details of the computer.
     *
     * @param domainName Name of the domain.
     * @throws Exception Throws exception.
     */
    public void populateDomainDetails(String domainName) throws Exception {
        try {
            // Presence is checked against the default customer, while the lookup and insert below
            // use getCustomerId. The domain is registered only when the check reports no details.
            if (!DomainHandler.getInstance().isDomainDetailsAvailableInDB(domainName, CustomerInfoUtil.getInstance().getDefaultCustomer())) {
                osdLogger.log(java.util.logging.Level.INFO, "Domain details not available for domain : " + domainName);
                Properties prop = new Properties();
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                prop.put("DOMAIN_NETBIOS_NAME", domainName);
                prop.put("CUSTOMER_ID", customerID);
                Column dnameCol = Column.getColumn("Resource", "NAME");
                // The domain row is found by name with RESOURCE_TYPE 5 and the current customer
                // ID. When found, its Resource, ManagedDomain and ManagedDomainConfig rows are
                // turned into properties for addManagedDomainInfo. Otherwise null is passed.
                Criteria criteria = new Criteria(dnameCol, (Object) domainName, 0, false);
                Column typeCol = Column.getColumn("Resource", "RESOURCE_TYPE");
                criteria = criteria.and(new Criteria(typeCol, (Object) 5, 0));
                Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), (Object) customerID, 0);
                criteria = criteria.and(custCri);
                Properties domainProps = null;
                DataObject resultDO = DomainHandler.getInstance().getDomainsDO(criteria);
                if (!resultDO.isEmpty()) {
                    Row resRow = resultDO.getRow("Resource");
                    Row mdRow = resultDO.getRow("ManagedDomain");
                    Row configRow = resultDO.getRow("ManagedDomainConfig");
                    domainProps = SoMADUtil.getInstance().constructManagedDomainProps(resRow, mdRow, configRow);
                }
                this.addManagedDomainInfo(prop, domainProps);
            } else {
                osdLogger.log(java.util.logging.Level.INFO, "Domain details already available for domain : " + domainName);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in populateDomainDetails() : ", ex);
        }
    }

    /**
     * Decides whether to write a managed-domain record. It writes when the existing Resource ID or
     * IS_AD_DOMAIN flag is missing, or when HAS_MANAGED_COMPUTERS is false. The write uses
     * addOrUpdateManagedDomain with HAS_MANAGED_COMPUTERS "false". Example: domainProps null gives
     * both IDs null, so the write happens. A fully described domain whose HAS_MANAGED_COMPUTERS is
     * true is left alone. It returns domainProps unchanged; only SyMException is logged here and
     * rethrown.
     */
    private Properties addManagedDomainInfo(Properties prop, Properties domainProps) throws Exception {
        try {
            String domainName = (String) prop.get("DOMAIN_NETBIOS_NAME");
            Long customerId = (Long) prop.get("CUSTOMER_ID");
            Long domainResourceID = null;
            Boolean isADDomain = null;
            Boolean hasManagedComputers = null;
            boolean update = false;
            if (domainProps != null) {
                domainResourceID = (Long) domainProps.get("RESOURCE_ID");
                isADDomain = (Boolean) domainProps.get("IS_AD_DOMAIN");
                hasManagedComputers = (Boolean) domainProps.get("HAS_MANAGED_COMPUTERS");
            }
            if (domainResourceID == null || isADDomain == null) {
                osdLogger.log(java.util.logging.Level.INFO, "Domain data is not available in DB, going to update domain details of domain :" + domainName);
                if (domainResourceID == null) {
                    osdLogger.log(java.util.logging.Level.INFO, "Resource and ManagedDomain rows are not available in DB. Going to update both the tables");
                }
                if (domainResourceID != null && isADDomain == null) {
                    osdLogger.log(java.util.logging.Level.INFO, "Resource row is available in DB. ManagedDomain row is not available in DB. Going to update ManagedDomain table.");
                }
                update = true;
            }
            if (hasManagedComputers != null && hasManagedComputers.booleanValue() == Boolean.FALSE.booleanValue()) {
                update = true;
            }
            if (update) {
                Properties props = new Properties();
                props.setProperty("DOMAIN_NETBIOS_NAME", domainName);
                props.put("CUSTOMER_ID", customerId);
                props.setProperty("HAS_MANAGED_COMPUTERS", "false");
                DomainHandler.getInstance().addOrUpdateManagedDomain(props);
                osdLogger.log(java.util.logging.Level.INFO, "Added/Updated domain info for the domain :" + domainName + " in DB successfully!");
            }
            return domainProps;
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception in addManagedDomainInfo() : ", e);
            throw e;
        }
    }

    /**
     * Method to add/update the computer details present in the OSDImageComputerMapping table.
     *
     * @param resourceID Resource ID of the computer.
     * @param resourceManufacturerID Manufacturer ID of the computer.
     * @param resourceModelID Model ID of the computer.
     * @throws Exception Throws exception.
     */
    private void addResourceComputerDetails(Long resourceID, Long resourceManufacturerID, Long resourceModelID) throws Exception {
        try {
            osdLogger.log(java.util.logging.Level.INFO, "Inside addResourceComputerDetails ");
            DataObject imageComputerDetailsDO = OSDUtil.getInstance().getPersistence().get("OSDImageComputerMapping", new Criteria(Column.getColumn("OSDImageComputerMapping", "OSD_RESOURCE_ID"), resourceID, 0));
            // Upsert keyed on OSD_RESOURCE_ID: a first report inserts the mapping, later reports
            // overwrite manufacturer and model. Failures are logged and not rethrown.
            if (imageComputerDetailsDO.isEmpty()) {
                imageComputerDetailsDO = OSDUtil.getInstance().getPersistence().constructDataObject();
                Row imageComputerDetailsRow = new Row("OSDImageComputerMapping");
                imageComputerDetailsRow.set("OSD_RESOURCE_ID", resourceID);
                imageComputerDetailsRow.set("MANUFACTURER_ID", resourceManufacturerID);
                imageComputerDetailsRow.set("MODEL_ID", resourceModelID);
                imageComputerDetailsDO.addRow(imageComputerDetailsRow);
                OSDUtil.getInstance().getPersistence().add(imageComputerDetailsDO);
            } else {
                Row imageComputerDetailsRow = imageComputerDetailsDO.getFirstRow("OSDImageComputerMapping");
                imageComputerDetailsRow.set("MANUFACTURER_ID", resourceManufacturerID);
                imageComputerDetailsRow.set("MODEL_ID", resourceModelID);
                imageComputerDetailsDO.updateRow(imageComputerDetailsRow);
                OSDUtil.getInstance().getPersistence().update(imageComputerDetailsDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in addResourceComputerDetails() : ", ex);
        }
    }

    // Returns the OSD resource ID from the JSON, or adds a new resource from computer and domain name when none is given.
    private Long getResourceIDFromJSON(Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            parsedJsonContent = this.validateResourceJSON(parsedJsonContent);
            // && binds tighter than ||. The test therefore reads: no OSD_RESOURCE_ID key, or (ID
            // is -1 and BRANCH_OFFICE_ID present). An ID of -1 without BRANCH_OFFICE_ID skips
            // creation and returns -1. On the creation path the branch office value is parsed and
            // must exist.
            if (!parsedJsonContent.containsKey("OSD_RESOURCE_ID") || Long.parseLong(parsedJsonContent.get("OSD_RESOURCE_ID").toString()) == -1L && parsedJsonContent.containsKey("BRANCH_OFFICE_ID")) {
                if (parsedJsonContent.containsKey("COMPUTER_NAME") && parsedJsonContent.containsKey("COMPUTER_DOMAIN_NAME")) {
                    String computerName = parsedJsonContent.get("COMPUTER_NAME").toString();
                    String domainName = parsedJsonContent.get("COMPUTER_DOMAIN_NAME").toString();
                    Long remoteOfficeID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                    // Empty names are rejected, so a resource is never created with a blank
                    // computer or domain name.
                    if (computerName.isEmpty() || domainName.isEmpty()) {
                        osdLogger.log(java.util.logging.Level.INFO, "Computer Name : {0} and Domain Name : {1}", new Object[]{computerName, domainName});
                        throw new Exception("Cannot fetch ResourceID as either Computer Name or Domain Name is empty..");
                    }
                    // Registers, or looks up, the resource under the given branch office and
                    // returns its ID. The last argument is 0 here, while
                    // populateOfflineImageCreation passes 1.
                    return OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, 0);
                }
                throw new Exception("Cannot fetch ResourceID as either Computer Name or Domain Name is null..");
            }
            return Long.valueOf(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getResourceIDFromJSON()", e);
            throw e;
        }
    }

    private Hashtable<String, Object> validateResourceJSON(Hashtable<String, Object> resourceJSON) throws Exception {
        try {
            if (resourceJSON.get("OSD_RESOURCE_ID") == null) {
                resourceJSON.remove("OSD_RESOURCE_ID");
            }
            if (resourceJSON.get("COMPUTER_NAME") == null) {
                resourceJSON.remove("COMPUTER_NAME");
            }
            if (resourceJSON.get("COMPUTER_DOMAIN_NAME") == null) {
                resourceJSON.remove("COMPUTER_DOMAIN_NAME");
            }
            if (resourceJSON.get("MAC_ADDRESS") == null) {
                resourceJSON.remove("MAC_ADDRESS");
            }
            if (resourceJSON.containsKey("BRANCH_OFFICE_ID") && resourceJSON.get("BRANCH_OFFICE_ID") == null) {
                resourceJSON.remove("BRANCH_OFFICE_ID");
            }
            return resourceJSON;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in validateResourceJSON()", e);
            throw e;
        }
    }

    /**
     * Method to process the partition details of the computer.
     * @param parsedJson Hashtable containing the parsed contents of the JSON.
     * @param incomingJSON String containing the JSON.
     * @throws Exception When caching the partition details fails.
     */
    public void processPartitionDetailsJSON(Hashtable<String, Object> parsedJson, String incomingJSON) throws Exception {
        try {
            Long osdResourceID = Long.valueOf(parsedJson.get("OSD_RESOURCE_ID").toString());
            // A single cached table maps each resource ID to the newest PartitionDetails JSON
            // (with ClientID) for that resource; a newer message replaces the older entry. The
            // table is stored back after the change, then a per-resource flag is set.
            Object partitionDetailsCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE");
            Hashtable<Long, String> partitionDetailsHashtable;
            if (partitionDetailsCacheHash != null) {
                partitionDetailsHashtable = (Hashtable<Long, String>) partitionDetailsCacheHash;
                if (partitionDetailsHashtable.containsKey(osdResourceID)) {
                    partitionDetailsHashtable.put(osdResourceID, incomingJSON);
                } else {
                    partitionDetailsHashtable.put(osdResourceID, incomingJSON);
                }
            } else {
                partitionDetailsHashtable = new Hashtable<>();
                partitionDetailsHashtable.put(osdResourceID, incomingJSON);
            }
            ApiFactoryProvider.getCacheAccessAPI().putCache("PARTITION_DETAILS_HASHTABLE_CACHE", partitionDetailsHashtable);
            osdLogger.log(java.util.logging.Level.INFO, "Updated Hashtable in Cache with the received JSON for resourceID : " + osdResourceID);
            // Example: resource 42 sets "42_PARTITION_DETAILS_CACHE" to true after its JSON is in
            // the shared table.
            String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(partitionDetailsCacheName, Boolean.valueOf(true));
            osdLogger.log(java.util.logging.Level.INFO, "Updated Partition details Cache as true for resourceID : " + osdResourceID);
        } catch (NumberFormatException nfe) {
            osdLogger.log(Level.WARNING, "Caught exception in processPartitionDetailsJSON()", nfe);
        }
    }
    
    /**
     * Entry point for queued InProgress tables: CODE 4 goes to image creation progress and 5 to
     * deployment progress; other codes are ignored. All failures are logged.
     */
    public void processInProgressDetails(Hashtable<String, Object> inProgressHash) {
        try {
            Integer inProgressType = Integer.valueOf(inProgressHash.get("CODE").toString());
            if (inProgressType == 4) {
                this.processImageCreationInProgressJSON(inProgressHash);
            } else if (inProgressType == 5) {
                this.processDeploymentInProgressJSON(inProgressHash);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processInProgressDetails", e);
        }
    }

    /**
     * Updates image-creation progress. The first message for an image inserts an overall row
     * (PARTITION_ID -1) plus one row per PARTITION_COMPLETION entry. Later messages update those
     * rows by PARTITION_ID. Then ImageDetails gets a new LAST_UPDATED_TIME. Images in status -1,
     * 0, 1, 3, 8 or 9 move to 2 (in progress) with IMAGE_CREATED_TIME reset to -1. Statuses 4
     * (paused) and 5 (stopped), as set by processImageCreationStatusJSON, are left as they are.
     */
    public void processImageCreationInProgressJSON(Hashtable<String,Object> imageHash) throws Exception{
        try{                                                                                  
            Long imageSize=Long.valueOf(imageHash.get("IMAGE_SIZE").toString());//No I18N
            Long completedSize=Long.valueOf(imageHash.get("COMPLETED_SIZE").toString());//No I18N
            Float completedPercentage=Float.valueOf(imageHash.get("COMPLETED_PERCENT").toString());//No I18N
            String estimatedTime=imageHash.get("ESTIMATED_TIME").toString();//No I18N
            String speed=imageHash.get("SPEED").toString();//No I18N
            Long imageID=Long.valueOf(imageHash.get("IMAGE_ID").toString());//No I18N
            // An offline agent sends -1, and the image is found by name, domain, image name and
            // timestamp.
            if(imageID==-1){
                imageID=getOfflineImageID(imageHash);
            }
            Criteria imageIDCriteria=new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL); //No I18N
            Criteria finalCriteria=imageIDCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), imageHash.get("CODE"), QueryConstants.EQUAL));//No I18N
            DataObject imageInProgressDO=OSDUtil.getInstance().getPersistence().get("ImageInProgress", finalCriteria);    //No I18N
            // An existing image has its rows matched on INPROGRESS_TYPE too, so creation and
            // deployment progress rows for one image stay apart.
            if(imageInProgressDO.isEmpty()){
                Row imageRow=new Row("ImageInProgress");                                       //No I18N
                imageRow.set("IMAGE_ID", imageID);                                        //No I18N
                imageRow.set("INPROGRESS_TYPE", imageHash.get("CODE"));                         //No I18N
                imageRow.set("PARTITION_ID", -1);                                      //No I18N
                imageRow.set("IMAGE_SIZE", imageSize);                             //No I18N
                imageRow.set("COMPLETED_SIZE", completedSize);                     //No I18N
                imageRow.set("COMPLETED_PERCENT", completedPercentage);            //No I18N
                imageRow.set("ESTIMATED_TIME", estimatedTime);                     //No I18N
                imageRow.set("SPEED", speed);                                      //No I18N
                imageInProgressDO.addRow(imageRow);
                ArrayList<Hashtable<String,Object>> partitionCompletion=(ArrayList<Hashtable<String,Object>>) imageHash.get("PARTITION_COMPLETION");//No I18N
                for(Hashtable<String,Object> partitionHash:partitionCompletion){
                    Long partitionID=Long.valueOf(partitionHash.get("PARTITION_ID").toString());       //No I18N
                    Long partitionImageSize=Long.valueOf(partitionHash.get("IMAGE_SIZE").toString());  //No I18N
                    Long partitionCompletedSize=Long.valueOf(partitionHash.get("COMPLETED_SIZE").toString());  //No I18N
                    Float partitionCompletedPercentage=Float.valueOf(partitionHash.get("COMPLETED_PERCENT").toString());//No I18N
                    String partitionEstimatedTime=partitionHash.get("ESTIMATED_TIME").toString();//No I18N
                    String partitionSpeed=partitionHash.get("SPEED").toString();//No I18N
                    
                    Row partitionRow=new Row("ImageInProgress");                                       //No I18N
                    partitionRow.set("IMAGE_ID", imageID);                                        //No I18N
                    partitionRow.set("PARTITION_ID", partitionID);                                      //No I18N
                    partitionRow.set("INPROGRESS_TYPE", imageHash.get("CODE"));                         //No I18N
                    partitionRow.set("IMAGE_SIZE", partitionImageSize);                             //No I18N
                    partitionRow.set("COMPLETED_SIZE", partitionCompletedSize);                     //No I18N
                    partitionRow.set("COMPLETED_PERCENT", partitionCompletedPercentage);            //No I18N
                    partitionRow.set("ESTIMATED_TIME", partitionEstimatedTime);                     //No I18N
                    partitionRow.set("SPEED", partitionSpeed);                                      //No I18N
                    imageInProgressDO.addRow(partitionRow);
                }
                OSDUtil.getInstance().getPersistence().add(imageInProgressDO);
                
            }
            else{
                // The update branch expects the overall row created on the first message or at
                // creation start. If it is missing, getRow yields no row and the set fails into
                // the catch.
                Row imageRow=imageInProgressDO.getRow("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL));  //No I18N
                imageRow.set("IMAGE_SIZE", imageSize);                             //No I18N
                imageRow.set("COMPLETED_SIZE", completedSize);                     //No I18N
                imageRow.set("COMPLETED_PERCENT", completedPercentage);            //No I18N
                imageRow.set("ESTIMATED_TIME", estimatedTime);                     //No I18N
                imageRow.set("SPEED", speed);                                      //No I18N
                imageInProgressDO.updateRow(imageRow);
                ArrayList<Hashtable<String,Object>> partitionCompletion=(ArrayList<Hashtable<String,Object>>) imageHash.get("PARTITION_COMPLETION");//No I18N
                for(Hashtable<String,Object> partitionHash:partitionCompletion){
                    Long partitionID=Long.valueOf(partitionHash.get("PARTITION_ID").toString());       //No I18N
                    Long partitionImageSize=Long.valueOf(partitionHash.get("IMAGE_SIZE").toString());  //No I18N
                    Long partitionCompletedSize=Long.valueOf(partitionHash.get("COMPLETED_SIZE").toString());  //No I18N
                    Float partitionCompletedPercentage=Float.valueOf(partitionHash.get("COMPLETED_PERCENT").toString());//No I18N
                    String partitionEstimatedTime=partitionHash.get("ESTIMATED_TIME").toString();//No I18N
                    String partitionSpeed=partitionHash.get("SPEED").toString();//No I18N
                    // Only in the update branch, a partition ID of -1 is resolved through
                    // ImagePartitions by image, drive name and drive letter before the progress
                    // row is matched.
                    if(partitionID==-1){
                        Criteria partitionIDCriteria=new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);//No I18N
                        partitionIDCriteria=partitionIDCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_NAME"), partitionHash.get("DRIVE_NAME"), QueryConstants.EQUAL));//No I18N
                        partitionIDCriteria=partitionIDCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_LETTER"), partitionHash.get("DRIVE_LETTER"), QueryConstants.EQUAL));//No I18N
                        partitionID=(Long)OSDImagingUtil.getInstance().getImagePartitionDO(partitionIDCriteria).getFirstValue("ImagePartitions","PARTITION_ID");//No I18N
                    }
                    Row partitionRow=imageInProgressDO.getRow("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));  //No I18N
                    partitionRow.set("IMAGE_SIZE", partitionImageSize);                             //No I18N
                    partitionRow.set("COMPLETED_SIZE", partitionCompletedSize);                     //No I18N
                    partitionRow.set("COMPLETED_PERCENT", partitionCompletedPercentage);            //No I18N
                    partitionRow.set("ESTIMATED_TIME", partitionEstimatedTime);                     //No I18N
                    partitionRow.set("SPEED", partitionSpeed);                                      //No I18N
                    imageInProgressDO.updateRow(partitionRow);
                }
                OSDUtil.getInstance().getPersistence().update(imageInProgressDO);
            }
            DataObject imageDO=OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"), imageID, QueryConstants.EQUAL)); //No I18N
            Row imageDetailsrow=imageDO.getFirstRow("ImageDetails");                    //No I18N
            int imgStatus=(Integer)imageDetailsrow.get("IMAGE_STATUS");                 //No I18N
            imageDetailsrow.set("LAST_UPDATED_TIME", System.currentTimeMillis());       //No I18N
            // The listed statuses are overwritten to 2 so a progress message revives an image that
            // was new, failed or interrupted. Example: an image in status 3 (interrupted, set by
            // processErrorJSON) returns to 2 once progress arrives.
            if(imgStatus == -1 || imgStatus == 0 || imgStatus ==1 || imgStatus == 3|| imgStatus == 8|| imgStatus == 9){
                imageDetailsrow.set("IMAGE_STATUS", 2);                                               //No I18N    
                imageDetailsrow.set("IMAGE_CREATED_TIME",-1);                                         //No I18N            
                imageDetailsrow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]));//No I18N
                imageDetailsrow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]),null));//No I18N
            }
            imageDO.updateRow(imageDetailsrow);
            OSDUtil.getInstance().getPersistence().update(imageDO); 
        }
        catch (Exception e){
            osdLogger.log(Level.WARNING, "Caught exception in processImageCreationInProgressJSON",e); //No I18N
        }
    }
    /**
     * Updates deployment progress. The deployment is found from MAC, TIMESTAMP and optional
     * DEPLOYMENT_ID. The overall row and each reported partition row are updated; these rows must
     * already exist, created by processDeploymentStatusJSON or processErrorJSON. The
     * current-targets view is refreshed. Then the status is checked. A deployment in status 2, 5
     * or 0 that OSDDeploymentUtil reports as ended gets a stop request. Any other status is set to
     * 2.
     */
    public void processDeploymentInProgressJSON (Hashtable<String,Object> deploymentHash) throws Exception{
        try{
            Long totalSize=Long.valueOf(deploymentHash.get("IMAGE_SIZE").toString());       //No I18N
            Long completedSize=Long.valueOf(deploymentHash.get("COMPLETED_SIZE").toString());   //No I18N
            Float completedPercentage=Float.valueOf(deploymentHash.get("COMPLETED_PERCENT").toString()); //No I18N
            String estimatedTime=deploymentHash.get("ESTIMATED_TIME").toString(); //No I18N
            String speed=deploymentHash.get("SPEED").toString();                  //No I18N
            String macAddress=deploymentHash.get("MAC_ADDRESS").toString();       //No I18N
            Long macAddressID= OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timeStamp=Long.valueOf(deploymentHash.get("TIMESTAMP").toString());    //No I18N
            Long deploymentID=-1L;
            if(deploymentHash.containsKey("DEPLOYMENT_ID")) {
                deploymentID=Long.valueOf(deploymentHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDetailsDO=OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressID, timeStamp,deploymentID);
            Row deploymentRow=deploymentDetailsDO.getFirstRow("DeploymentDetails");                                         //No I18N
            deploymentID=(Long)deploymentRow.get("DEPLOYMENT_ID");                                                   //No I18N        
            DataObject deploymentInProgressDO=OSDUtil.getInstance().getPersistence().get("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress","DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));  //No I18N
            // getRow returns the row matching PARTITION_ID -1 among this deployment's rows, the
            // overall total.
            Row inProgres=deploymentInProgressDO.getRow("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "PARTITION_ID"), -1, QueryConstants.EQUAL));//No I18N
            inProgres.set("TOTAL_SIZE", totalSize);                                   //No I18N
            inProgres.set("COMPLETED_SIZE", completedSize);                           //No I18N
            inProgres.set("COMPLETED_PERCENT", completedPercentage);                  //No I18N
            inProgres.set("ESTIMATED_TIME", estimatedTime);                           //No I18N
            inProgres.set("SPEED", speed);                                            //No I18N
            deploymentInProgressDO.updateRow(inProgres);
            ArrayList<Hashtable<String,Object>> partitionCompletion=(ArrayList<Hashtable<String,Object>>) deploymentHash.get("PARTITION_COMPLETION");//No I18N
            for(Hashtable<String,Object> partitionHash:partitionCompletion){
                Long partitionID=Long.valueOf(partitionHash.get("PARTITION_ID").toString());       //No I18N
                Long partitionImageSize=Long.valueOf(partitionHash.get("IMAGE_SIZE").toString());  //No I18N
                Long partitionCompletedSize=Long.valueOf(partitionHash.get("COMPLETED_SIZE").toString());  //No I18N
                Float partitionCompletedPercentage=Float.valueOf(partitionHash.get("COMPLETED_PERCENT").toString());//No I18N
                String partitionEstimatedTime=partitionHash.get("ESTIMATED_TIME").toString();//No I18N
                String partitionSpeed=partitionHash.get("SPEED").toString();//No I18N

                Row partitionRow=deploymentInProgressDO.getRow("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));  //No I18N
                partitionRow.set("TOTAL_SIZE", partitionImageSize);                             //No I18N
                partitionRow.set("COMPLETED_SIZE", partitionCompletedSize);                     //No I18N
                partitionRow.set("COMPLETED_PERCENT", partitionCompletedPercentage);            //No I18N
                partitionRow.set("ESTIMATED_TIME", partitionEstimatedTime);                     //No I18N
                partitionRow.set("SPEED", partitionSpeed);                                      //No I18N
                deploymentInProgressDO.updateRow(partitionRow);
            }
            OSDUtil.getInstance().getPersistence().update(deploymentInProgressDO);
            OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
            int imgStatus=(Integer)deploymentRow.get("DEPLOYMENT_STATUS");
            int isManualComputerNameAssigned=Integer.parseInt(deploymentHash.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());//No I18N
            // Set of deployment IDs still waiting for a manual computer name, filled when
            // processDeploymentStatusJSON starts such a deployment. Once the agent reports the
            // name as assigned, the ID is removed and the remark is reset to the plain in-progress
            // text, dropping the manual-name note.
            HashSet key =(HashSet)ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED");//No I18N
            if(isManualComputerNameAssigned==1 && key!=null && key.contains(deploymentID)){
                key.remove(deploymentID);
                deploymentRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));  //No I18N
                deploymentDetailsDO.updateRow(deploymentRow);
                OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
                ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED",key);      //  No I18N
            }
            // 5 is the stopped status and 0 the failed status in this class. Progress for such a
            // deployment does not revive it: when isDeploymentEnded confirms it, the agent is told
            // to stop.
            if(imgStatus == 2 || imgStatus == 5 || imgStatus == 0){
                if(deploymentID!=-1){
                    if(OSDDeploymentUtil.getInstance().isDeploymentEnded(deploymentID)){
                        osdLogger.log(Level.INFO," deployment ended - send stop signal");//no i18n
                        JSONObject jsonObj = new JSONObject();
                        JSONObject jsonVal = new JSONObject();
                        // The stop request reuses the OSDRequest envelope with ACTIVE_APPLICATION
                        // 5, REQUEST_TYPE 2 and the deployment ID. It is sent to the client ID
                        // recorded by addClientData at deployment start.
                        jsonVal.put("ACTIVE_APPLICATION", 5);// No I18N
                        jsonVal.put("REQUEST_TYPE",OSDConstants.LONG_TWO);// No I18N
                        jsonVal.put("DEPLOYMENT_ID",deploymentID);// No I18N
                        jsonObj.put("OSDRequest", jsonVal);
                        Long tsamp = OSDDeploymentUtil.getInstance().getClientData(deploymentID);
                        OSDMETrackUtil.getInstance().invokeDeploymentStopMETrackListener("DEPLOYMENT_RECONNECT_STOP");//no i18n
                        OSDAgentUtil.getInstance().sendDataToAgent(tsamp, jsonObj.toString());
                    }
                }
            }
            else{
                deploymentRow.set("DEPLOYMENT_STATUS",2);    //No I18N
                if(isManualComputerNameAssigned==1 && key!=null && key.contains(deploymentID)){
                    key.remove(deploymentID);
                    deploymentRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));  //No I18N
                }
                ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED",key);      //  No I18N
                deploymentDetailsDO.updateRow(deploymentRow);
                OSDUtil.getInstance().getPersistence().update(deploymentDetailsDO);
            }
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception in processDeploymentInProgressJSON",e); //No I18N
        }   
    }
    /**
     * CODE 4 is image creation and 5 is deployment; other codes are ignored.
     */
    public void processImageStatusJSON(Hashtable<String,Object> imageHash) throws Exception{
        try{
            int incomingCode = Integer.parseInt(imageHash.get("CODE").toString()); //No I18N
            if(incomingCode == 4){
                processImageCreationStatusJSON(imageHash);
            } else if(incomingCode == 5){
                processDeploymentStatusJSON(imageHash);
            }
        }catch(Exception ex){
            osdLogger.log(Level.WARNING, "Caught exception in processImageStatusJSON",ex); //No I18N
        }
    }

	public void processImageCreationStatusJSON(Hashtable<String, Object> imageCreationStatusHash) throws Exception
	{
		try
		{
			// STATUS and BRANCH_OFFICE_ID are parsed before any branch, so both are required for
			// every status, including paused and resumed.
			int imageStatus = Integer.parseInt(imageCreationStatusHash.get("STATUS").toString());
			Long remoteOfficeID = Long.parseLong(imageCreationStatusHash.get("BRANCH_OFFICE_ID").toString());
			Long imageID = Long.valueOf(imageCreationStatusHash.get("IMAGE_ID").toString());
			if(imageID == -1)//imageID -1 will arrive for the offline imaging agents
			{
				if(imageStatus == 1)//so insert basic details, disk details, partition details etc.
				{
					// For an offline agent, the start message carries the full disk and partition
					// layout, and populateOfflineImageCreation inserts the image with its progress
					// rows. Later statuses only look the image up.
					imageID = populateOfflineImageCreation(imageCreationStatusHash);
				}
				else
				{
					imageID = getOfflineImageID(imageCreationStatusHash);
				}
			}
			DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
			Row imageRow = imageDO.getFirstRow("ImageDetails");
			Criteria inProgressCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
			inProgressCriteria = inProgressCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), imageCreationStatusHash.get("CODE"), QueryConstants.EQUAL));
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress",inProgressCriteria);
			if(imageStatus == 1)//started
			{
				imageRow.set("IMAGE_STATUS", 2);
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS" ));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS" ),null));
				imageRow.set("IS_IMAGE_AVAILABLE",true);
				// Progress rows are seeded only when none exist. The offline path above already
				// inserted them, so they are not duplicated.
				if(inProgressDO.isEmpty())
				{
					DataObject partitionDO = OSDUtil.getInstance().getPersistence().get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
					Iterator partitions = partitionDO.getRows("ImagePartitions");
					Long overallImageSize = 0L;
					while (partitions.hasNext()) 
					{
						Row partitionRow = (Row)partitions.next();

						Row partitionInProgressRow = new Row("ImageInProgress");
						partitionInProgressRow.set("IMAGE_ID",imageID);
						partitionInProgressRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
						partitionInProgressRow.set("INPROGRESS_TYPE",imageCreationStatusHash.get("CODE"));
						partitionInProgressRow.set("IMAGE_SIZE",partitionRow.get("PARTITION_USED_SPACE"));
						partitionInProgressRow.set("COMPLETED_SIZE",0);
						partitionInProgressRow.set("COMPLETED_PERCENT",0f);
						partitionInProgressRow.set("ESTIMATED_TIME",0);
						partitionInProgressRow.set("SPEED",0);
						inProgressDO.addRow(partitionInProgressRow);				
						// PARTITION_USED_SPACE must hold a Long for the cast. Example: partitions
						// of 40 and 10 give an overall IMAGE_SIZE of 50 on the PARTITION_ID -1
						// row.
						overallImageSize = overallImageSize+(Long) partitionRow.get("PARTITION_USED_SPACE");	
					}
					Row overallRow = new Row("ImageInProgress");
					overallRow.set("IMAGE_ID",imageID);
					overallRow.set("INPROGRESS_TYPE",imageCreationStatusHash.get("CODE"));
					overallRow.set("PARTITION_ID", -1);
					overallRow.set("IMAGE_SIZE", overallImageSize);
					overallRow.set("COMPLETED_SIZE", 0);
					overallRow.set("COMPLETED_PERCENT", 0f);
					overallRow.set("ESTIMATED_TIME", 0);
					overallRow.set("SPEED", 0);
					inProgressDO.addRow(overallRow);
					OSDUtil.getInstance().getPersistence().add(inProgressDO);
				}
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(),System.currentTimeMillis(), "STARTED",null);
			}
			else if(imageStatus == 2)//completed
			{
				imageRow.set("IMAGE_STATUS", 1);
				imageRow.set("IMAGE_CREATED_TIME",System.currentTimeMillis());
				imageRow.set("IMAGE_SIZE",imageCreationStatusHash.get("FILE_SIZE"));
				imageRow.set("AVERAGE_SPEED",imageCreationStatusHash.get("AVG_SPEED"));
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATED_SUCCESSFULLY" ));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATED_SUCCESSFULLY" ),null));
				// Every progress row, overall and per partition, is pinned to 100 percent with its
				// full size completed.
				if(!inProgressDO.isEmpty())
				{
					Iterator<Row> inProgressRows = inProgressDO.getRows("ImageInProgress");
					while(inProgressRows.hasNext())
					{
						Row inProgressRow = inProgressRows.next();
						inProgressRow.set("COMPLETED_SIZE",inProgressRow.get("IMAGE_SIZE"));
						inProgressRow.set("COMPLETED_PERCENT",100f);
						inProgressRow.set("ESTIMATED_TIME",0);
						inProgressDO.updateRow(inProgressRow);
					}
					OSDUtil.getInstance().getPersistence().update(inProgressDO); 
				}
				// The image's DISK_NUMBER selects which entry of DISK_INFO holds the partitions
				// whose offsets are stored.
				addImageOffsetDetails(imageID, imageCreationStatusHash, Integer.parseInt(imageRow.get("DISK_NUMBER").toString()));
				// With RECREATE_TYPE 2, templates that pointed at the replaced image now use this
				// one.
				mapReCreatedImage(imageID,Integer.parseInt(imageRow.get("RECREATE_TYPE").toString()));

				String imageType;
				// IMAGE_TYPE 1 is reported as Online. Every other value, including the 2 written
				// for offline images, is reported as Offline.
				if(Integer.parseInt(imageRow.get("IMAGE_TYPE").toString())==1)
				{
					imageType="Online";
				}
				else
				{
					imageType="Offline";
				}
			
				Row osdResourceRow = OSDUtil.getInstance().getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), imageRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL)).getFirstRow("OSDResource");
				String i18nKey="osd.imgLib.imaging.IMAGE_COMPLETED_EVENT";
				// The event arguments are joined with "@@@" in the order type, computer, domain,
				// image name.
				Object i18nArgs = imageType+"@@@"+osdResourceRow.get("COMPUTER_NAME").toString()+"@@@"+osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString()+"@@@"+imageRow.get("IMAGE_NAME").toString();
				DCEventLogUtil.getInstance().addEvent(10002, imageRow.get("IMAGE_CREATED_BY").toString(), null, i18nKey, i18nArgs, false);
				OSDImagingUtil.getInstance().deleteImagingLogs(Long.parseLong(imageRow.get("OSD_RESOURCE_ID").toString()));//clear the logs if imaging completed
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(),System.currentTimeMillis(), "COMPLETED",null);
				
				// METrack
				Hashtable<String,Object> imageHash 	= OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
				
				ArrayList<Hashtable<String,Object>> diskProperties = (ArrayList<Hashtable<String,Object>>)imageCreationStatusHash.get("DISK_PROPERTIES"); 
				// Only the first disk is used: the value under the first key of the first
				// DISK_PROPERTIES entry.
				Hashtable<String,Object> disksProperty = diskProperties.get(0);
				Hashtable<String,Object> diskProperty = (Hashtable<String,Object>)disksProperty.get(disksProperty.keySet().toArray()[0]);
				
				String agentInstallType=osdResourceRow.get("AGENT_INSTALL_TYPE").toString();
				
			    DataObject shrinkDO 			= 	OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage(imageID);
				// The image counts as shrunk when any shrink partition row exists for it.
				boolean shrunkStatus			=   !shrinkDO.isEmpty();
				
				OSDMETrackUtil.getInstance().invokeImageCreationSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), (Long)imageHash.get("IMAGE_LOCATION_ID"), imageHash.get("OS_NAME").toString(), diskProperty.get("BIOS_MODE").toString(), OSDUtil.getInstance().getDiskDriveType(Long.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString(), diskProperty.get("SECURE_BOOT").toString(), Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()), remoteOfficeID, agentInstallType, shrunkStatus);
				
			}
			else if(imageStatus == 3)//stopped
			{
				imageRow.set("IMAGE_STATUS", 5);
				imageRow.set("IMAGE_CREATED_TIME",System.currentTimeMillis());
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_STOPPED" ));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_STOPPED" ),null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(),System.currentTimeMillis(), "STOPPED",null);

				// A stopped creation also deletes the partial image from the share.
				OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
			}
			else if(imageStatus == 4)//paused
			{
				imageRow.set("IMAGE_STATUS", 4);
				imageRow.set("IMAGE_CREATED_TIME",System.currentTimeMillis());
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_PAUSED" ));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_PAUSED" ),null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(),System.currentTimeMillis(), "PAUSED",null);
			}
			else if(imageStatus==5)//resumed
			{
				imageRow.set("IMAGE_STATUS", 2);
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS" ));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS" ),null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(),System.currentTimeMillis(), "RESUMED",null);

			}
			
			
			// Runs for every status, including values not handled above, so LAST_UPDATED_TIME
			// moves even when nothing else changes.
			imageRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
			imageDO.updateRow(imageRow);	
			OSDUtil.getInstance().getPersistence().update(imageDO); 
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception in processImageCreationStatusJSON", e);
		}
	}
	
	/**
	 * Inserts an offline-created image in one add call: the resource (via addOSDResource with 1),
	 * the ImageDetails row with IMAGE_TYPE 2, imaging attributes, one ImagePartitions row and one
	 * progress row per partition, and an overall progress row. Child rows copy IMAGE_ID and
	 * PARTITION_ID from their parent rows before the add. The method returns the image's IMAGE_ID
	 * read from its row after the add.
	 */
	public Long populateOfflineImageCreation(Hashtable<String, Object> imageCreationStatusHash) throws Exception
	{
		try
		{
			DataObject imageDO = OSDUtil.getInstance().getPersistence().constructDataObject();
			String computerName = imageCreationStatusHash.get("COMPUTER_NAME").toString();
			String domainName = imageCreationStatusHash.get("COMPUTER_DOMAIN_NAME").toString();
			Long remoteOfficeID = Long.valueOf(imageCreationStatusHash.get("BRANCH_OFFICE_ID").toString());
			Long resID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID,1);				
			Row resRow = OSDUtil.getInstance().getOSDResourceDO(resID).getFirstRow("OSDResource");

			ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String,Object>>) imageCreationStatusHash.get("DISK_INFO");
			ArrayList<Hashtable<String,Object>> diskProperties = (ArrayList<Hashtable<String,Object>>)imageCreationStatusHash.get("DISK_PROPERTIES"); 
			
			Hashtable<String, Object> diskObject = diskArray.get(0);
			// The first key of the first DISK_INFO entry is the physical disk number as a string,
			// for example "0". The same string selects this disk's DISK_PROPERTIES entry and its
			// partition list.
			String physicalDiskString = (String)diskObject.keys().nextElement();
			int physicalDisk = Integer.parseInt(physicalDiskString);
			
			Hashtable<String, Object> disksProperty = diskProperties.get(0);
			Hashtable<String, Object> diskProperty = (Hashtable<String, Object>)disksProperty.get(physicalDiskString);
			
			
			Row imageDetailsRow = new Row("ImageDetails");
			imageDetailsRow.set("OSD_RESOURCE_ID",resID);
			imageDetailsRow.set("IMAGE_NAME",imageCreationStatusHash.get("IMAGE_NAME"));
			imageDetailsRow.set("IMAGE_TYPE",2);
			imageDetailsRow.set("IMAGE_CREATED_BY",imageCreationStatusHash.get("USER_NAME"));
			imageDetailsRow.set("TIMESTAMP",imageCreationStatusHash.get("TIMESTAMP"));
			imageDetailsRow.set("IMAGE_INITIATED_TIME",System.currentTimeMillis());
			imageDetailsRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
			imageDetailsRow.set("IMAGE_LOCATION_ID",imageCreationStatusHash.get("SHARE_REPOSITORY_ID"));
			imageDetailsRow.set("CAPTURED_OS",resRow.get("OS_NAME"));
			imageDetailsRow.set("IS_IMAGE_AVAILABLE",true);
			
			imageDetailsRow.set("DISK_NUMBER", physicalDisk);
			imageDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
			imageDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
			imageDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
			imageDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
			imageDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
			
			imageDO.addRow(imageDetailsRow);
			
			Row imagingAttributesRow = new Row("OSImagingAttributes");
			imagingAttributesRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
			imagingAttributesRow.set("COMPRESSION_TYPE",imageCreationStatusHash.get("COMPRESSION_LEVEL"));
			imagingAttributesRow.set("MEMORY_USAGE_LEVEL", imageCreationStatusHash.get("MEMORY_USAGE_LEVEL"));	
			imageDO.addRow(imagingAttributesRow);
			
			ArrayList<Hashtable<String,Object>> partitionArray = (ArrayList<Hashtable<String,Object>>) diskObject.get(Integer.toString(physicalDisk));
			Long overallImageSize = 0L;
			for(Hashtable<String,Object> partitionHash : partitionArray)
			{
				Row partitionRow = new Row("ImagePartitions");
				partitionRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
				partitionRow.set("PARTITION_NAME",partitionHash.get("DRIVE_NAME"));
				partitionRow.set("PARTITION_LETTER",partitionHash.get("DRIVE_LETTER"));
				partitionRow.set("PARTITION_FILE_TYPE",partitionHash.get("FILE_SYSTEM"));
				partitionRow.set("PARTITION_CAPACITY",partitionHash.get("TOTAL_SIZE"));
				partitionRow.set("PARTITION_USED_SPACE",partitionHash.get("USED_SPACE"));
				int osPartition = Integer.parseInt(partitionHash.get("IS_OSAVAILABLE").toString());
				// IS_OSAVAILABLE is stored as PARTITION_TYPE, and ENCRYPTION_STATUS 1 becomes
				// true.
				partitionRow.set("PARTITION_TYPE", osPartition);//0 for data parition and 1 for os partition
				int isPartitionEncrypted = Integer.parseInt(partitionHash.get("ENCRYPTION_STATUS").toString());
				partitionRow.set("IS_ENCRYPTED", isPartitionEncrypted == 1);//0 for un encrypted parition and 1 for encrypted partition
				partitionRow.set("PARTITION_START_OFFSET", partitionHash.get("IMAGE_PART_START_OFFSET"));
				partitionRow.set("PARTITION_END_OFFSET", partitionHash.get("IMAGE_PART_END_OFFSET"));

				imageDO.addRow(partitionRow);
				
				Row partitionInProgressRow = new Row("ImageInProgress");
				partitionInProgressRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
				partitionInProgressRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
				partitionInProgressRow.set("INPROGRESS_TYPE",4);
				partitionInProgressRow.set("IMAGE_SIZE",partitionHash.get("USED_SPACE"));
				partitionInProgressRow.set("COMPLETED_SIZE",0);
				partitionInProgressRow.set("COMPLETED_PERCENT",0f);
				partitionInProgressRow.set("ESTIMATED_TIME",0);
				partitionInProgressRow.set("SPEED",0);
				imageDO.addRow(partitionInProgressRow);				
				// Example: partitions with USED_SPACE 30 and 20 give an overall row of 50.
				// Progress type 4 is image creation, as in processInProgressDetails.
				overallImageSize = overallImageSize+Long.valueOf(partitionHash.get("USED_SPACE").toString());
			}
			Row overallInProgressRow = new Row("ImageInProgress");
			overallInProgressRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
			overallInProgressRow.set("INPROGRESS_TYPE",4);
			overallInProgressRow.set("PARTITION_ID",-1);
			overallInProgressRow.set("IMAGE_SIZE",overallImageSize);
			overallInProgressRow.set("COMPLETED_SIZE",0);
			overallInProgressRow.set("COMPLETED_PERCENT",0f);
			overallInProgressRow.set("ESTIMATED_TIME",0);
			overallInProgressRow.set("SPEED",0);
			imageDO.addRow(overallInProgressRow);
	
			
			OSDUtil.getInstance().getPersistence().add(imageDO); 
			return (Long) imageDetailsRow.get("IMAGE_ID");
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception in populateOfflineImageCreation", e);
			throw e;
		}
	}
	
	/**
	 * Finds an image by COMPUTER_NAME, COMPUTER_DOMAIN_NAME, IMAGE_NAME and TIMESTAMP through the
	 * image-resource join. It returns the first IMAGE_ID, or -1 when none matches. Lookup errors
	 * are logged and rethrown.
	 */
	public Long getOfflineImageID(Hashtable<String, Object> imageHash) throws Exception
	{
		try
		{
			Criteria offlineImageCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), imageHash.get("COMPUTER_NAME"), QueryConstants.EQUAL, false);
			offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), imageHash.get("COMPUTER_DOMAIN_NAME"), QueryConstants.EQUAL, false));
			offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageHash.get("IMAGE_NAME"), QueryConstants.EQUAL));
			offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "TIMESTAMP"), imageHash.get("TIMESTAMP"), QueryConstants.EQUAL));
			DataObject offlineImageDO = OSDImagingUtil.getInstance().getImageResourceDO(offlineImageCriteria);

			if(!offlineImageDO.isEmpty())
			{
				return (Long) offlineImageDO.getFirstValue("ImageDetails", "IMAGE_ID");
			}
			else
			{
				return -1L;
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception while getting offline image id", e);
			throw e;
		}
	}

    /**
     * Stores byte offsets for the image header (PARTITION_ID -1) and for each partition on the
     * image's disk. Each end offset is reduced by one before storing; example: a header reported
     * as ending at 4096 is stored as 4095. Partition IDs come from ImagePartitions, matched by
     * drive name, drive letter and the agent's PARTITION_ID. Only DataAccessException is caught;
     * parse or cast errors reach processImageCreationStatusJSON.
     */
    public void addImageOffsetDetails(Long imageID, Hashtable<String, Object> imageCreationStatusHash,
            int diskNumber) throws Exception {
        try {
            DataObject imageOffsetDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            Row imageOffsetRow = new Row("ImageOffsetDetails");
            imageOffsetRow.set("IMAGE_ID", imageID);
            imageOffsetRow.set("PARTITION_ID", -1); // Indicates, entry for header
            imageOffsetRow.set("START_OFFSET", imageCreationStatusHash.get("IMAGE_HEADER_START_OFFSET"));
            imageOffsetRow.set("END_OFFSET", Long.valueOf(imageCreationStatusHash.get("IMAGE_HEADER_END_OFFSET").toString()) - 1); // stored as inclusive end offset
            imageOffsetDO.addRow(imageOffsetRow);

            DataObject partitionDO = OSDUtil
                    .getInstance()
                    .getPersistence()
                    .get("ImagePartitions",
                            new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));

            ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String, Object>>) imageCreationStatusHash.get("DISK_INFO");
            ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>) diskArray.get(0).get(Integer.toString(diskNumber));
            for (Hashtable<String, Object> partitionHash : partitionArray) {

                Criteria partitionCriteria = new Criteria(Column.getColumn("ImagePartitions", "PARTITION_NAME"), partitionHash.get("DRIVE_NAME"), QueryConstants.EQUAL, false);
                partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_LETTER"), partitionHash.get("DRIVE_LETTER"), QueryConstants.EQUAL, false));
                partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), QueryConstants.EQUAL));

                Row partitionOffsetRow = new Row("ImageOffsetDetails");
                partitionOffsetRow.set("IMAGE_ID", imageID);
                partitionOffsetRow.set("PARTITION_ID", partitionDO.getValue("ImagePartitions", "PARTITION_ID", partitionCriteria) );
                partitionOffsetRow.set("START_OFFSET", partitionHash.get("IMAGE_PART_START_OFFSET"));
                partitionOffsetRow.set("END_OFFSET", Long.valueOf(partitionHash.get("IMAGE_PART_END_OFFSET").toString()) - 1); // stored as inclusive end offset
                imageOffsetDO.addRow(partitionOffsetRow);

            }

            OSDUtil.getInstance().getPersistence().add(imageOffsetDO);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addImageOffsetDetails", e);
        }

    }
    
    /**
     * Runs only when the image has an ImageRecreationDetails row and RECREATE_TYPE is 2. The
     * DeploymentTemplate rows fetched for the old image ID are given the new IMAGE_ID, so
     * templates follow the re-created image.
     */
    public void mapReCreatedImage(Long imageID, int reCreateType) throws Exception {
        try {
            DataObject imageRecreationDO  = OSDUtil.getInstance().getPersistence().
                    get("ImageRecreationDetails", new Criteria(Column.getColumn("ImageRecreationDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            if(!imageRecreationDO.isEmpty() && reCreateType == 2){
                Long oldImageID = (Long) imageRecreationDO.getFirstValue("ImageRecreationDetails", "RECREATED_IMAGE_ID");
                DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate",
                        new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), oldImageID, QueryConstants.EQUAL));
                templateDO.set("DeploymentTemplate", "IMAGE_ID", imageID);
                OSDUtil.getInstance().getPersistence().update(templateDO);
            }
        }catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in mapReCreatedImage", e);
        }
    }
    
    /**
     * The disk properties are read before the try, so an empty or missing list throws to the
     * caller. With a known deployment ID, the row matching both ID and MAC is updated and saved.
     * With -1, a new DeploymentDetails row (type 2, status 2) is only built here, not saved.
     * processDeploymentStatusJSON adds it together with its progress rows.
     */
    public DataObject addOrUpdateDeploymentDetails(Long deploymentId, Long macAddressId, Long timeStamp, Long templateID, ArrayList<Hashtable<String, Object>> diskProperties) throws Exception {
        DataObject deploymentDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        Hashtable<String, Object> disksProperty = diskProperties.get(0);
        Hashtable<String, Object> diskProperty = (Hashtable<String, Object>)disksProperty.get(disksProperty.keySet().toArray()[0]);
        try{
            if(deploymentId != -1L){
                        //Deployment task already exists
                        Criteria taskCriteria = new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_ID"),deploymentId,QueryConstants.EQUAL);
		   	taskCriteria = taskCriteria.and(Column.getColumn("DeploymentDetails","MAC_ADDRESS_ID"),macAddressId,QueryConstants.EQUAL);
		   	deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(taskCriteria);
                                    Row deploymentDetailsRow = deploymentDO.getRow("DeploymentDetails");
                                    deploymentDetailsRow.set("TIMESTAMP", timeStamp);
                                    deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
                                    deploymentDetailsRow.set("DEPLOYMENT_STATUS",2);
                                    //Setting agent properties;
                                    deploymentDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                                    deploymentDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                                    deploymentDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                                    deploymentDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                                    deploymentDetailsRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                                    deploymentDetailsRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                                    deploymentDetailsRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                                    deploymentDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                                    deploymentDO.updateRow(deploymentDetailsRow);
		   	OSDUtil.getInstance().getPersistence().update(deploymentDO);
		   }
		   else{
		   	//Add task row data
        			Row deploymentRow = new Row("DeploymentDetails");
        			deploymentRow.set("MAC_ADDRESS_ID",macAddressId);
        			deploymentRow.set("TEMPLATE_ID",templateID);
        			deploymentRow.set("DEPLOYMENT_TYPE",2);
        			deploymentRow.set("START_TIME",System.currentTimeMillis());
        			deploymentRow.set("DEPLOYMENT_STATUS",2);
        			deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
        			deploymentRow.set("TIMESTAMP", timeStamp);
        			//Setting agent properties;
        			deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                                deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                                deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                                deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                                deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                                deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                                deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                                deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
			deploymentDO.addRow(deploymentRow);
		   }
	   }
	   catch(Exception e){
	   	osdLogger.log(Level.SEVERE,"exception in add/ update of image deployment ",e);
	   }
        return deploymentDO;
    }

    /**
     * Tracks a deployment through STATUS 1 (start), 2 (complete) and 3 (stopped). The deployment
     * is found from MAC, TIMESTAMP and optional DEPLOYMENT_ID. When the agent reports manual
     * naming enabled but not yet assigned, a note is appended to the remarks and the deployment ID
     * joins OSD_MANUAL_COMPUTER_NAME_ASSIGNED, to be cleared later by
     * processDeploymentInProgressJSON. After any status the current-targets view is refreshed from
     * the DeploymentDetails row.
     */
    public void processDeploymentStatusJSON(Hashtable<String, Object> deploymentStatusHash) throws Exception
    {
        try
        {
            int imageStatus = Integer.parseInt(deploymentStatusHash.get("STATUS").toString());
            Long templateID = Long.valueOf(deploymentStatusHash.get("TEMPLATE_ID").toString());
            String macAddress = deploymentStatusHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timestamp = Long.valueOf(deploymentStatusHash.get("TIMESTAMP").toString());
            Long deploymentId = -1L;
            if(deploymentStatusHash.containsKey("DEPLOYMENT_ID")){
            	deploymentId = Long.valueOf(deploymentStatusHash.get("DEPLOYMENT_ID").toString());
            }
            Long roID = 1L;
            if(deploymentStatusHash.containsKey("BRANCH_OFFICE_ID")) {
                roID = Long.parseLong(deploymentStatusHash.get("BRANCH_OFFICE_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp,deploymentId);
            
            int isManualComputerNameAssigned = 0;
    		String assignComputerName = "";
            if(deploymentStatusHash.containsKey("IS_MANUAL_COMPUTER_NAME_ASSIGNED")){
				isManualComputerNameAssigned = Integer.parseInt(deploymentStatusHash.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
				int isManualComputerNameEnabled = Integer.parseInt(deploymentStatusHash.get("IS_MANUAL_COMPUTER_NAME_ENABLED").toString());
				if(isManualComputerNameEnabled == 1 && isManualComputerNameAssigned == 0){
					assignComputerName = " "+I18N.getMsg("osd.audit.deployment.MANUAL_COMPUTER_NAME");
				}
            }
            if (imageStatus == 1) { //Image Deployment Start
                //Terminate post deployments for previous deployment of same mac address.
                OSDDeploymentUtil.getInstance().terminateTargetPreviousPostDeployment(macAddress);
                addOrUpdateDeploymentComputerDetails(macAddressId, deploymentStatusHash.get("MANUFACTURER_NAME").toString(),
                													deploymentStatusHash.get("MODEL_NAME").toString(), deploymentDO);
                HashSet key=null;
                // First report for this target. The row from addOrUpdateDeploymentDetails, one
                // progress row per template partition and the overall PARTITION_ID -1 row are
                // saved together. Pending post-deployment rows are then created, the client ID is
                // recorded for later stop requests and a start event is logged.
                if (deploymentDO.isEmpty()) {
                    deploymentDO = addOrUpdateDeploymentDetails(deploymentId,macAddressId, timestamp, templateID, (ArrayList) deploymentStatusHash.get("DISK_PROPERTIES"));
                    Row deploymentRow = deploymentDO.getRow("DeploymentDetails");		//NO I18N
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS")+assignComputerName);
                    deploymentDO.updateRow(deploymentRow);
                    Iterator partitionsIterator = OSDUtil.getInstance().getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)).getRows("DeploymentPartitions");
                    while (partitionsIterator.hasNext()) {
                        Row partitionRow = (Row) partitionsIterator.next();
                        Row deploymentInProgressRow = new Row("DeploymentInProgress"); // NO I18N
                        deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                        deploymentInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                        deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f);
                        deploymentDO.addRow(deploymentInProgressRow);
                    }
                    Row deploymentInProgressRow = new Row("DeploymentInProgress");
                    deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                    deploymentInProgressRow.set("PARTITION_ID", -1); // For total image deployment
                    deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f);    // NO I18N
                    deploymentDO.addRow(deploymentInProgressRow);
                    OSDUtil.getInstance().getPersistence().add(deploymentDO);
                    deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress);
                    
                    populatePostDeploymentTables(deploymentRow, macAddressId,roID);
                    // From here on the ID is the one on the newly added row.
                    deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");  

                    OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, System.currentTimeMillis(), "STARTED", null);
                    OSDDeploymentUtil.getInstance().addClientData(deploymentId, Long.parseLong(deploymentStatusHash.get("CLIENT_ID").toString()));
                    String i18nKey = "osd.audit.deployment.DEPLOYMENT_START_EVENT";
                    Object i18nArgs = macAddress;
                    DCEventLogUtil.getInstance().addEvent(10024,deploymentStatusHash.get("USER_NAME").toString(),null,i18nKey,i18nArgs,false);  //No I18N
                }
                else { //Deployment details already exist for this target
                    // A repeated start, for example after a reconnect, refreshes hardware details
                    // and TIMESTAMP on the existing row, which marks it as the most recent
                    // deployment, and resets the status to 2.
                    ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList) deploymentStatusHash.get("DISK_PROPERTIES");
                    Hashtable<String, Object> disksProperty = diskProperties.get(0);        //To handle Multidisk deployment.
                    Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
                    
                    Row deploymentRow = deploymentDO.getRow("DeploymentDetails");
                    deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                    deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                    deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                    deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                    deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                    deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                    deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                    deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                    deploymentRow.set("TIMESTAMP", timestamp);    //To identify the recent deployment   //No i18n
                    deploymentRow.set("DEPLOYMENT_STATUS", 2);    // NO I18N
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS")+assignComputerName);
                    deploymentDO.updateRow(deploymentRow);
                    OSDUtil.getInstance().getPersistence().update(deploymentDO);
                    OSDDeploymentUtil.getInstance().addClientData(deploymentId, Long.parseLong(deploymentStatusHash.get("CLIENT_ID").toString()));
                    deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress);
                }
                if(!assignComputerName.equalsIgnoreCase("")){
                	key = (HashSet) ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED");
                	if(key==null)
                	{
                	key= new HashSet();
                	}
                	key.add(deploymentId);
                	ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", key);
                }
                
                // The office link, deployment-start counter and initiated-by status are updated
                // for every start, new or repeated.
                OSDDeploymentUtil.getInstance().addOrUpdateDeploymentROStatus(roID, deploymentId);
                int transferMode = Integer.parseInt(deploymentStatusHash.get("DEPLOYMENT_METHOD").toString());
                OSDMETrackUtil.getInstance().invokeDeploymentStartMETrackListener(transferMode);
                OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, macAddress);
                
                DataObject usmtRestoreDetailsDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("PDUsmtRestore", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL));
                if(usmtRestoreDetailsDO != null && !usmtRestoreDetailsDO.isEmpty()) {//No I18n
                	OSDMETrackUtil.getInstance().invokeUsmtDeploymentStartMETrackListener();
                }
                
            }
            else if (imageStatus == 2) { //Image Deployment Complete
                if (!deploymentDO.isEmpty()) {
                    Long deploymentCompletedTimeInMillis = System.currentTimeMillis();
                    Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                    deploymentRow.set("COMPLETED_TIME", deploymentCompletedTimeInMillis);    // NO I18N
                    deploymentId = (Long) deploymentRow.get("DEPLOYMENT_ID");
                    DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
                    // A non-zero SID_ACTION means post-deployment work always follows. The
                    // deployment then goes to -2 with "post deployment not started" instead of
                    // finishing.
                    int generateSID = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString());   //No I18N
                    Boolean postDeploymentExists = Boolean.FALSE;
                    if (generateSID != 0) {        //Post Deployment Not Started
                        deploymentRow.set("DEPLOYMENT_STATUS", -2);
                        deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY") +", "+ I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED")+assignComputerName);
                        postDeploymentExists = Boolean.TRUE;
                    }
                    else {
                        // Only these four tables count as post-deployment work here. When none is
                        // present the deployment finishes with status 1, and its stored logs are
                        // deleted because it succeeded.
                        if (!postDeploymentDO.containsTable("TargetComputerDetails") && !postDeploymentDO.containsTable("UsersToTemplateMapping") &&
                            !postDeploymentDO.containsTable("DeploymentDrivers") && !postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                            deploymentRow.set("DEPLOYMENT_STATUS", 1);
                            deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY"));
                            
                            //Deleting the deployedmacaddresslogs only after the successful deployment
                            OSDDeploymentUtil.getInstance().deleteDeploymentLogs(Long.parseLong(deploymentRow.get("MAC_ADDRESS_ID").toString()));
                            
                        }
                        else {
                            deploymentRow.set("DEPLOYMENT_STATUS", -2);
                            // MACHINE_ACTION 2 starts the post-deployment clock at completion
                            // time.
                            if(Integer.parseInt(postDeploymentDO.getRow("PostDeploymentActions").get("MACHINE_ACTION").toString()) == 2) { //No I18n
                            	deploymentRow.set("PD_START_TIME", deploymentCompletedTimeInMillis);
                            }
                            
                            deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY") +", "+ I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED")+assignComputerName);
                            postDeploymentExists = Boolean.TRUE;

                        }
                    }
                    deploymentDO.updateRow(deploymentRow);
                    DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "DEPLOYMENT_ID"), deploymentRow.get("DEPLOYMENT_ID"), QueryConstants.EQUAL));
                    Iterator inProgressIte = inProgressDO.getRows("DeploymentInProgress");
                    // All progress rows are pinned to 100 percent, and the agent's AVG_SPEED is
                    // stored as their speed.
                    while(inProgressIte.hasNext()) {
                        Row inProgressRow = (Row) inProgressIte.next();
                        inProgressRow.set("COMPLETED_PERCENT",100.0f); //No I18n
                        inProgressRow.set("ESTIMATED_TIME",0); //No I18n
                        inProgressRow.set("SPEED",deploymentStatusHash.get("AVG_SPEED"));
                        inProgressDO.updateRow(inProgressRow);
                    }
                    OSDUtil.getInstance().getPersistence().update(inProgressDO);
                    OSDUtil.getInstance().getPersistence().update(deploymentDO);
                    final Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
                    final Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);

                    ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList) deploymentStatusHash.get("DISK_PROPERTIES");
                    Hashtable<String, Object> disksProperty = diskProperties.get(0); //To handle MultiDisk Deployment
                    Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
                    Criteria imageCriteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID,QueryConstants.EQUAL);
                    imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));
                    DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
                    // A deployment counts as a shrink deployment when the image has a partition
                    // with SHRINK_STATUS 2.
                    boolean isShrinkDeployment = !imageDetailsDO.isEmpty();
                    OSDMETrackUtil.getInstance().invokeDeploymentSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), ((Long) imageHash.get("IMAGE_LOCATION_ID")), imageHash.get("OS_NAME").toString(), diskProperty.get("BIOS_MODE").toString(), (OSDUtil.getInstance().getDiskDriveType(Long.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString()))).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString(), diskProperty.get("SECURE_BOOT").toString(), Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()), Integer.parseInt(deploymentStatusHash.get("DEPLOYMENT_METHOD").toString()), isShrinkDeployment,roID);
                    OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, System.currentTimeMillis(), "COMPLETED", null);
                    
                    Properties listenerProperties = new Properties();
                    listenerProperties.put("MAC_ADDRESS", macAddress);
                    listenerProperties.put("DEPLOYMENT_STATUS", deploymentRow.get("DEPLOYMENT_STATUS"));
                    // Listeners receive the MAC and the final status (1, or -2 while post
                    // deployment is pending).
                    invokeDeploymentListeners(listenerProperties, 0);
                }
            }
            else if(imageStatus == 3) // Image Deployment Stopped
            {
                if(!deploymentDO.isEmpty())
                {
                    Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                    deploymentRow.set("DEPLOYMENT_STATUS", 5);
                    deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());    // NO I18N
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_STOPPED"));
                    deploymentDO.updateRow(deploymentRow);
                    OSDUtil.getInstance().getPersistence().update(deploymentDO); 
                    // A stopped deployment leaves the deployment-ID cache so later messages no
                    // longer resolve to it.
                    OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentId);    
                    
                    OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, System.currentTimeMillis(), "STOPPED", null);
                    String i18nKey = "osd.audit.deployment.DEPLOYMENT_FAIL_EVENT";
                    Object i18nArgs = macAddress;
                    
                    DCEventLogUtil.getInstance().addEvent(10025,deploymentStatusHash.get("USER_NAME").toString(),null,i18nKey,i18nArgs,false);  //No I18N
                    
                }
            }
            OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails")); 
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in processDeploymentStatusJSON", ex); // No I18N
        }
    }

  /**
   * Upsert of MacAddrComputerMapping keyed on MAC address ID: a first report inserts manufacturer
   * and model IDs, later ones overwrite them. Failures are logged and not rethrown.
   */
  private void addOrUpdateDeploymentComputerDetails(final long macAddressID, final String manufacturerName, final String modelName, final DataObject deploymentDO) throws Exception
  {
      try
      {
          final DataObject macAddrComputerMappingDO = OSDUtil.getInstance().getPersistence().get("MacAddrComputerMapping", new Criteria(Column.getColumn("MacAddrComputerMapping", "MAC_ADDRESS_ID"), Long.valueOf(macAddressID), QueryConstants.EQUAL));
          Row macAddrComputerMappingRow = new Row("MacAddrComputerMapping");
          if (macAddrComputerMappingDO.isEmpty()) {
              macAddrComputerMappingRow.set("MAC_ADDRESS_ID", macAddressID);
              macAddrComputerMappingRow.set("MANUFACTURER_ID", OSDUtil.getInstance().getManufacturerID(manufacturerName));
              macAddrComputerMappingRow.set("MODEL_ID", OSDUtil.getInstance().getModelID(modelName));
              macAddrComputerMappingDO.addRow(macAddrComputerMappingRow);
              OSDUtil.getInstance().getPersistence().add(macAddrComputerMappingDO);
          }
          else {
              macAddrComputerMappingRow = macAddrComputerMappingDO.getRow("MacAddrComputerMapping");
              macAddrComputerMappingRow.set("MANUFACTURER_ID", OSDUtil.getInstance().getManufacturerID(manufacturerName));
              macAddrComputerMappingRow.set("MODEL_ID", OSDUtil.getInstance().getModelID(modelName));
              macAddrComputerMappingDO.updateRow(macAddrComputerMappingRow);
              OSDUtil.getInstance().getPersistence().update(macAddrComputerMappingDO);
          }
      }
      catch (Exception ex) {
          osdLogger.log(Level.WARNING, "Exception in addOrUpdateDeploymentComputerDetails : ", ex);
      }
  }

	/**
	 * Creates every pending post-deployment row for a new deployment and saves them in one add.
	 * Each row starts with STATUS -1. When templateOverride is 1, per-MAC settings from
	 * MacDeploymentSettings take priority for computer name, domain, local users, domain users,
	 * OUs and USMT profiles, and the template fills anything the MAC settings lack. SID change,
	 * driver and package rows come from the template alone.
	 */
	public void populatePostDeploymentTables(Row deploymentRow, Long macAddressId, Long roID) throws Exception {
		try {
			Long deploymentID = (Long) deploymentRow.get("DEPLOYMENT_ID");
			Long templateID = (Long) deploymentRow.get("TEMPLATE_ID");
			
			Long timeStamp = Long.parseLong(deploymentRow.get("TIMESTAMP").toString());
			
			int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateID);
			DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
			DataObject postDeploymentInProgressDO = OSDUtil.getInstance().getPersistence().constructDataObject();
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
				boolean checking2 = macAddressId != -1 ;
				if(checking2){
					// get the corresponding settings table dataobject
					comSettingsDO = MacDeploymentSettings.getInstance().getAllComputerSettingsDO(macSettingId);
					if(comSettingsDO != null && !comSettingsDO.isEmpty()){
						 computerName = comSettingsDO.getFirstValue("MACToComputerSettings", "COMPUTER_NAME").toString();
						if(comSettingsDO.containsTable("MacSettingsDomains")){		
								domainID = Long.parseLong(comSettingsDO.getFirstValue("Resource", "RESOURCE_ID").toString());
						}
					}
				}
			}
			if(computerName.equals("--") && postDeploymentDO.containsTable("TargetComputerDetails")){
					computerName = postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_COMPUTER_NAME").toString();
			}
			if(!computerName.equalsIgnoreCase("--")){
				postDeploymentInProgressDO.addRow(populateComputerNameChangeTable(deploymentID));
			}
			// -1 means no domain join. The MAC setting's domain resource ID is used first, then
			// the template's SET_DOMAIN_ID; any other value adds a PDDomainChange row.
			if(postDeploymentDO.containsTable("TargetComputerDetails") && domainID == -1){
				domainID = (Long) postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID");
			}
			if(domainID != -1){
				postDeploymentInProgressDO.addRow(populateDomainChangeTable(deploymentID));
			}
			// Local user rows come from MacToUserMapping when overriding, otherwise from
			// UsersToTemplateMapping. The two sources are never mixed.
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
				
		if(postDeploymentDO.containsTable("DeploymentDrivers")){ 
			postDeploymentInProgressDO.addRow(populateDriverInstallationTable(deploymentID));		
			
		}
		// One PDPackageManagement row is added for each package mapped to the template.
		if(postDeploymentDO.containsTable("PackageToTemplateMapping")){
			Iterator<Row> packageItr = postDeploymentDO.getRows("PackageToTemplateMapping");
			while(packageItr.hasNext()){
				Long packageId = Long.parseLong(packageItr.next().get("PACKAGE_ID").toString());
				Row packageRow = OSDPackage.getInstance().getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"),packageId, 0)).getRow("OSDPackage");
				postDeploymentInProgressDO.addRow(populatePackageTable(deploymentID, packageRow));
			}
			
		}
		Long usmtBackupID = -1L;
		Iterator<Row> selUserProfilesItr = null;
		int templateUserMigrationState = OSDDeploymentUtil.getInstance().getTemplateUserMigrationState(templateID);
		int macUserMigrationState = OSDDeploymentUtil.getInstance().getMACUserMigrationState(macAddressId);
		DataObject userProfileToMacRelDO = null;
		// USMT restore source: the MAC's saved profile selection when overriding and the MAC's
		// migration state is 1, otherwise the template's backup and selected profiles when its
		// state is 1.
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
		// usmtBackupID and selUserProfilesItr are assigned together in every branch above, so the
		// iterator is set whenever this block runs.
		if(usmtBackupID != -1 ){
			Row usmtRestoreDetailsRow = populateUsmtRestoreDetailsTable(macAddressId, timeStamp, usmtBackupID, roID);
			postDeploymentInProgressDO.addRow(usmtRestoreDetailsRow);

			Row pdUsmtRestoreRow = new Row("PDUsmtRestore");
			pdUsmtRestoreRow.set("USMT_RESTORE_ID", usmtRestoreDetailsRow.get("USMT_RESTORE_ID"));
			pdUsmtRestoreRow.set("DEPLOYMENT_ID", deploymentID);
			postDeploymentInProgressDO.addRow(pdUsmtRestoreRow);
							
			while(selUserProfilesItr.hasNext()){
				Row selUserProfileRow = selUserProfilesItr.next();
				Long userProfileID = (Long) OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"),selUserProfileRow.get("USMT_BACKUP_USER_ID"), 0)).getFirstValue("BackupUserProfileRel", "USER_PROFILE_ID");
				Object usmtUserPassword = null;
				Long mappingID;
				// The profile's password is looked up in the same source that supplied the
				// profile: MacUsmtUserPassword for MAC settings, TemplateUsmtUserPassword for the
				// template.
				if((templateOverride == 1) && macUserMigrationState == 1){
					mappingID = Long.parseLong(selUserProfileRow.get("USER_MAC_MAPPING_ID").toString());
					usmtUserPassword = userProfileToMacRelDO.getValue("MacUsmtUserPassword", "USMT_USER_PASSWORD",new Criteria(Column.getColumn("UserProfileToMacRel", "USER_MAC_MAPPING_ID"),mappingID, 0));
				}
				else{
					mappingID = Long.parseLong(selUserProfileRow.get("USER_PROFILE_MAPPING_ID").toString());
					usmtUserPassword = postDeploymentDO.getValue("TemplateUsmtUserPassword", "USMT_USER_PASSWORD",new Criteria(Column.getColumn("UserProfileToTemplateRel", "USER_PROFILE_MAPPING_ID"),mappingID, 0));
				}
				// A profile with no stored password gets the default USMT password and is flagged
				// SET_DEFAULT_PASSWORD.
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
	 * Pending SID-change row (STATUS -1). Its later status arrives as PostDeploymentStatus TASK_ID
	 * 1 and goes to OSDDeploymentUtil.processSIDChange. The row is only built here;
	 * populatePostDeploymentTables saves it.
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

	/**
	 * Pending rename row (STATUS -1). processComputerNameChangeJSON later moves it to 2, 1 or 0.
	 * processManualComputerNameRequest also uses it for a saved manual name.
	 */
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

	/**
	 * Pending domain-join row (STATUS -1), later updated by processDomainChangeJSON.
	 */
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
	 * One pending row per local user to create; processUserAccountJSON finds it by
	 * DEPLOYMENT_USER_ID.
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

	/**
	 * One pending row per domain user; processDomainUserAccountJSON finds it by
	 * DOMAIN_USER_ACCOUNT_ID.
	 */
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

	/**
	 * One pending row per OU; processOUJSON updates a row found by the deployment ID.
	 */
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
	 * Builds the pending USMT restore row. The restore is refused up front when the deployment's
	 * branch office differs from the office of the repository holding the backup. Example: a
	 * deployment at office 3 using a backup stored at office 1 gets status -2 with the mismatch
	 * remark instead of -1. roID is a Long and usmtBackupROId a long, so != unboxes and compares
	 * values. A null roID skips the check.
	 */
	public Row populateUsmtRestoreDetailsTable(Long macAddressId, Long timeStamp, Long usmtBackupID, Long roID) throws Exception {
		try {
			DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"),usmtBackupID, 0));
			long usmtBackupROId = Long.parseLong(usmtBackupDetailsDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			Row usmtRestoreDetailsRow = new Row("USMTRestoreDetails");
			usmtRestoreDetailsRow.set("MAC_ADDRESS_ID", macAddressId);
			usmtRestoreDetailsRow.set("TIMESTAMP", timeStamp);
			usmtRestoreDetailsRow.set("USMT_BACKUP_ID", usmtBackupID);
			if(roID != null && roID != usmtBackupROId){
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", -2);
				usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH", new Object[0]));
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
	 * The password expiry flag is read from settings only when the default password is used. A
	 * password chosen for the profile never expires at first logon.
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
	 * One pending row per template package; processPackageJSON matches it on
	 * DEPLOYMENT_PACKAGE_ID.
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

	/**
	 * A single pending driver row per deployment; processDriverInstallationJSON updates it.
	 */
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

	/**
	 * Records a failure from an agent. All common error fields are parsed first, so a message
	 * missing any of them is dropped into the catch. CODE 4 fails the image: REQ_TYPE 17 sets
	 * status 3 ("interrupted") and keeps the image file, anything else sets 0 ("failed") and
	 * deletes it from the share. CODE 5 fails the deployment, creating its rows when none exist.
	 * CODE 1 fails the agent installation and also records an error row. CODE 2, 3 and 7 only
	 * record an AgentCommunicationError row.
	 */
	public void processErrorJSON(Hashtable<String,Object> errorHash)
	{
		try
		{
			int incomingCode = Integer.parseInt(errorHash.get("CODE").toString());
			Long osdResourceID = Long.valueOf(errorHash.get("OSD_RESOURCE_ID").toString());
			Long remoteOfficeID = Long.valueOf(errorHash.get("BRANCH_OFFICE_ID").toString());
			String errorMsg = errorHash.get("ERROR_MESSAGE").toString();
			int systemErrorCode = Integer.parseInt(errorHash.get("SYSTEM_ERROR_CODE").toString());
			int internalErrorCode = Integer.parseInt(errorHash.get("INTERNAL_ERROR_CODE").toString());
			int systemModuleNo = Integer.parseInt(errorHash.get("SYSTEM_MODULE").toString());
			int systemLineNo = Integer.parseInt(errorHash.get("SYSTEM_LINE_NUM").toString());
			int internalModuleNo = Integer.parseInt(errorHash.get("INTERNAL_MODULE").toString());
			int internalLineNo = Integer.parseInt(errorHash.get("INTERNAL_LINE_NUM").toString());
			int fileAccessType = Integer.parseInt(errorHash.get("FILE_ACCESS_TYPE").toString());
			int reqType = Integer.parseInt(errorHash.get("REQ_TYPE").toString());
			/**
			 * ImageCreationError failure
			 */
			if(incomingCode==4)
			{
				Long imageID = Long.valueOf(errorHash.get("IMAGE_ID").toString());
				// An offline image that failed before the server knew about it is inserted from
				// the error message's own layout, so the failure still has an image to attach to.
				if(imageID == -1){
					imageID = getOfflineImageID(errorHash);
					if(imageID == -1){
						imageID = populateOfflineImageCreation(errorHash);
					}
				}
				DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"),imageID,QueryConstants.EQUAL));
				if(!imageDO.isEmpty())
				{
					ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) errorHash.get("DISK_PROPERTIES");
					Hashtable<String, Object> disksProperty = diskProperties.get(0);
					Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
					Row imageRow = imageDO.getFirstRow("ImageDetails");
					String imageStatus;
					if(reqType == 17){
						imageRow.set("IMAGE_STATUS", 3);
						imageStatus = "interrupted";
					}else{
						imageRow.set("IMAGE_STATUS", 0);
						imageStatus = "failed";
					}
					imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
					imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
					imageRow.set("REMARKS", errorMsg);
					imageRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
					imageRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
					imageRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
					imageRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
					imageRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));	
					imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));
					imageDO.updateRow(imageRow);
					OSDUtil.getInstance().getPersistence().update(imageDO);
					// The detailed error codes go to ImageErrorCode, one row per image,
					// overwritten on each failure.
					updateImageErrorCode(imageID,systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
					//logging image creation
					OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(),OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(), System.currentTimeMillis(),"FAILED",errorMsg);
					Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
					String imageName = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID,QueryConstants.EQUAL)).getFirstValue("ImageDetails", "IMAGE_NAME").toString();
					String i18nKey = "osd.imgLib.imaging.IMAGE_FAIL_EVENT";
					// Event arguments are image name and "interrupted" or "failed", joined with
					// "@@@".
					Object i18nArgs=(String)imageName + "@@@" + imageStatus;
					DCEventLogUtil.getInstance().addEvent(10001, imageRow.get("IMAGE_CREATED_BY").toString(),null,i18nKey,i18nArgs,false);
					/** for shrink change **/
					DataObject shrinkDetailsDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage(imageID);
					boolean isShrunkImage=  (!shrinkDetailsDO.isEmpty());
					OSDMETrackUtil.getInstance().
					invokeImageCreationFailedMETrackListener(imageHash.get("OS_TYPE").toString(),imageHash.get("OS_ARCHITECTURE").toString(),(Long)imageHash.get("IMAGE_LOCATION_ID"),
							imageHash.get("OS_NAME").toString(),systemErrorCode,internalErrorCode,diskProperty.get("BIOS_MODE").toString(),
							OSDUtil.getInstance().getDiskDriveType(Long.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString(),
							diskProperty.get("SECURE_BOOT").toString(),Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()),remoteOfficeID,isShrunkImage);					
					if(reqType != 17){
						OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
					}
				}				
			}
			/**
			 * deployment failure
			 */
			else if(incomingCode == 5)
			{
				String macAddress = errorHash.get("MAC_ADDRESS").toString();
				Long timestamp = Long.valueOf(errorHash.get("TIMESTAMP").toString());
				Long deploymentId = -1L;
				Long templateId = -1L;
				if(errorHash.containsKey("DEPLOYMENT_ID")){
					deploymentId = Long.parseLong(errorHash.get("DEPLOYMENT_ID").toString());
				}
				Long roID = 1L;
				if(errorHash.containsKey("BRANCH_OFFICE_ID")) {
					roID = Long.parseLong(errorHash.get("BRANCH_OFFICE_ID").toString());
				}
				Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
				DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp,deploymentId);
				addOrUpdateDeploymentComputerDetails(macAddressId,errorHash.get("MANUFACTURER_NAME").toString(), errorHash.get("MODEL_NAME").toString(),deploymentDO);
				ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) errorHash.get("DISK_PROPERTIES");
				Hashtable<String, Object> disksProperty = diskProperties.get(0);
				Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
				// An existing deployment is marked failed (status 0) with the agent's message as
				// its remark.
				if(!deploymentDO.isEmpty()){
					Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
					deploymentRow.set("DEPLOYMENT_STATUS",0);
					deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
					deploymentRow.set("REMARKS", errorMsg);
					deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
					deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
					deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
					deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
					deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
					deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
					deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
					deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
					deploymentDO.updateRow(deploymentRow);
					deploymentId = Long.valueOf(deploymentRow.get("DEPLOYMENT_ID").toString());
					templateId = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
					OSDUtil.getInstance().getPersistence().update(deploymentDO);
				}else{		
					templateId = Long.valueOf(errorHash.get("TEMPLATE_ID").toString());
					Row deploymentRow = new Row("DeploymentDetails");
					deploymentRow.set("MAC_ADDRESS_ID",macAddressId); 
					deploymentRow.set("TEMPLATE_ID",templateId);
					deploymentRow.set("DEPLOYMENT_TYPE",2);
					deploymentRow.set("START_TIME",System.currentTimeMillis());
					deploymentRow.set("DEPLOYMENT_STATUS",0);
					deploymentRow.set("COMPLETED_TIME",System.currentTimeMillis());
					deploymentRow.set("REMARKS",errorMsg);
					deploymentRow.set("TIMESTAMP",timestamp);
					deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
					deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
					deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
					deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
					deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
					deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
					deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
					deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
					deploymentDO.addRow(deploymentRow);
					Row deploymentInProgressRow = new Row("DeploymentInProgress");
					deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
					deploymentInProgressRow.set("PARTITION_ID", -1);
					deploymentInProgressRow.set("COMPLETED_PERCENT", 0F);
					deploymentDO.addRow(deploymentInProgressRow);
					Iterator<?> partitionsIterator = OSDUtil.getInstance().getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)).getRows("DeploymentPartitions");
					while(partitionsIterator.hasNext()){
						Row partitionRow = (Row)partitionsIterator.next();
						Row deploymentPartitionRow = new Row("DeploymentInProgress");
						deploymentPartitionRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
						deploymentPartitionRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
						deploymentPartitionRow.set("COMPLETED_PERCENT", 0F);	
						deploymentDO.addRow(deploymentPartitionRow);
					}
					OSDUtil.getInstance().getPersistence().add(deploymentDO);
					// The new row's ID is found again by timestamp and MAC after the add.
					deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress);	
				}
				OSDDeploymentUtil.getInstance().addOrUpdateDeploymentROStatus(roID,deploymentId);
				OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, macAddress);
				updateDeploymentErrorCode(deploymentId,systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
				OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));
				if(templateId != -1)
				{
					Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
					Hashtable<String, Object> imageDeployedHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
					Criteria imageCriteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
					imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails","SHRINK_STATUS"),Integer.valueOf(2),QueryConstants.EQUAL));
					DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
					boolean isShrinkDeployment = (!imageDetailsDO.isEmpty());
					OSDMETrackUtil.getInstance().invokeDeploymentFailedMETrackListener(imageDeployedHash.get("OS_TYPE").toString(),
							imageDeployedHash.get("OS_ARCHITECTURE").toString(),(Long)imageDeployedHash.get("IMAGE_LOCATION_ID"),imageDeployedHash.get("OS_NAME").toString(),
							systemErrorCode,internalErrorCode,diskProperty.get("BIOS_MODE").toString(),OSDUtil.getInstance().getDiskDriveType(Long.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString(),
							diskProperty.get("SECURE_BOOT").toString(),Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()),isShrinkDeployment,roID);			
					}
				OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress,System.currentTimeMillis(), "FAILED",errorMsg);
			}
			/**
			 * agent installation failed
			 */
			else if(incomingCode == 1){
				DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
				Row resourceRow = resourceDO.getRow("OSDResource");
				// -1 marks the agent installation as failed on the resource, and the error message
				// becomes its remark.
				resourceRow.set("AGENT_INSTALLATION_STATUS", -1);
				resourceRow.set("REMARKS", errorMsg);
				resourceRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));
				resourceDO.updateRow(resourceRow);
				OSDUtil.getInstance().getPersistence().update(resourceDO);
				updateErrorRow(osdResourceID,incomingCode,errorMsg,systemErrorCode);
			}
			else if(incomingCode == 2)
			{
				updateErrorRow(osdResourceID,incomingCode,errorMsg,systemErrorCode);
			}
			else if(incomingCode == 3)
			{
				updateErrorRow(osdResourceID,incomingCode,errorMsg,systemErrorCode);
			}
			else if(incomingCode == 7)
			{
				updateErrorRow(osdResourceID,incomingCode,errorMsg,systemErrorCode);
			}
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception in processError",e);
		}
	}
	
	/**
	 * Upsert of ImageErrorCode keyed by IMAGE_ID: a first failure inserts the row, later failures
	 * overwrite all seven fields. Only DataAccessException is caught.
	 */
	public  void updateImageErrorCode(Long imageID,int systemErrorCode,int internalErrorCode, int systemModuleNo,int systemLineNo,int internalModuleNo, int internalLineNo,int fileAccessType )
	{
		try{
			DataObject errorCodeDO = OSDUtil.getInstance().getPersistence().get("ImageErrorCode",new Criteria(Column.getColumn("ImageErrorCode","IMAGE_ID"),imageID,QueryConstants.EQUAL));
			if(errorCodeDO.isEmpty()){
				Row errorCodeRow = new Row("ImageErrorCode");
				errorCodeRow.set("IMAGE_ID", imageID);
				errorCodeRow.set("SYSTEM_ERROR_CODE",systemErrorCode);
				errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
				errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
				errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
				errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
				errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
				errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
				errorCodeDO.addRow(errorCodeRow);
				OSDUtil.getInstance().getPersistence().add(errorCodeDO);
			}
			else{
				Row errorCodeRow = errorCodeDO.getFirstRow("ImageErrorCode");
				errorCodeRow.set("SYSTEM_ERROR_CODE",systemErrorCode);
				errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
				errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
				errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
				errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
				errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
				errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
				errorCodeDO.updateRow(errorCodeRow);
				OSDUtil.getInstance().getPersistence().update(errorCodeDO);
			}

		}catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Caught exception in updating Image ErrorCode",e);
		}
		
	}

	/**
	 * Same upsert for DeploymentErrorCode keyed by DEPLOYMENT_ID.
	 */
	public  void updateDeploymentErrorCode(Long deploymentID,int systemErrorCode,int internalErrorCode, int systemModuleNo,int systemLineNo,int internalModuleNo, int internalLineNo,int fileAccessType ) throws Exception
	{
		try{
			DataObject errorCodeDO = OSDUtil.getInstance().getPersistence().get("DeploymentErrorCode",new Criteria(Column.getColumn("DeploymentErrorCode","DEPLOYMENT_ID"),deploymentID,QueryConstants.EQUAL));
			if(errorCodeDO.isEmpty()){
				Row errorCodeRow = new Row("DeploymentErrorCode");
				errorCodeRow.set("DEPLOYMENT_ID", deploymentID);
				errorCodeRow.set("SYSTEM_ERROR_CODE",systemErrorCode);
				errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
				errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
				errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
				errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
				errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
				errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
				errorCodeDO.addRow(errorCodeRow);
				OSDUtil.getInstance().getPersistence().add(errorCodeDO);
			}
			else{
				Row errorCodeRow = errorCodeDO.getFirstRow("DeploymentErrorCode");
				errorCodeRow.set("SYSTEM_ERROR_CODE",systemErrorCode);
				errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
				errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
				errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
				errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
				errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
				errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
				errorCodeDO.updateRow(errorCodeRow);
				OSDUtil.getInstance().getPersistence().update(errorCodeDO);
			}

		}catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Caught exception in updating Deployment ErrorCode",e);
		}
		
	}

    /**
     * Routes an OSDRequest message. The (ACTIVE_APPLICATION 5, REQUEST_TYPE 8) pair goes to task
     * processing. Request types 15, 14, 16, 22 and 25 send server info, share repositories, driver
     * repositories, boot information handling and image-name validation. Other types are ignored.
     * BRANCH_OFFICE_ID is parsed first and so is required for every request.
     */
    public void processRequestJSON(Hashtable<String, Object> requestHash, Long clientID) throws Exception {
        try {
            int activeApplication = Integer.parseInt(requestHash.get("ACTIVE_APPLICATION").toString());
            int requestType = Integer.parseInt(requestHash.get("REQUEST_TYPE").toString());
            Long roID = Long.parseLong(requestHash.get("BRANCH_OFFICE_ID").toString());
            if (activeApplication == 5 && requestType == 8) {
                OSDTaskProcessUtil.getInstance().processAgentforTask(requestHash, clientID);
            } else if (requestType == 15) {
                this.sendServerInfoJSON(clientID);
            } else if (requestType == 14) {
                this.sendShareRepositoryJSON(clientID, roID);
            } else if (requestType == 16) {
                this.sendDriverRepositoryJSON(clientID, roID);
            } else if (requestType == 22) {
                OSDUtil.getInstance().processAgentBootInfoJSON(requestHash, clientID);
            } else if (requestType == 25) {
                this.sendImageValidationJSON(requestHash, clientID);
            }
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processRequestJSON", e);
        }
    }

    /**
     * Builds ComputerSettingResponse for a target about to be configured. It may hold UserAccounts
     * when any apply, ComputerNameResponse when a non-empty name was chosen and MachineSettings
     * when there are any. A MAC-level domain (template override on) takes the MAC's credentials
     * and OU. Otherwise the template's settings decide, including the domain used for naming. The
     * name comes from DynamicMachineNameUtil. The AD uniqueness check runs only when the request
     * is not for display in the agent UI and the COMPUTER_AD_CHECK parameter is true.
     */
    public void processComputerSettingRequest(Long clientID, Hashtable<String, Object> requestHash) throws Exception {
        try {
            Long templateId = Long.parseLong(requestHash.get("TEMPLATE_ID").toString());
            int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateId);
            String macAddress = requestHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timestamp = Long.valueOf(requestHash.get("TIMESTAMP").toString());
            Long deploymentId = -1L;
            if (requestHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(requestHash.get("DEPLOYMENT_ID").toString());
            }
            // The stored deployment ID replaces the agent's when a row is found, so naming and
            // settings are saved against the server's ID.
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
            if (!deploymentDO.isEmpty()) {
                deploymentId = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());
            }
            String serialNumber = requestHash.get("SERIAL_NUMBER").toString();
            JSONObject sendResponseObject = new JSONObject();
            String domainName = "";
            Long macSettingId = -1L;
            DataObject macSettingsDO = null;
            if (templateOverride == 1) {
                macSettingId = MacDeploymentSettings.getInstance().getMacSettingId(macAddressId);
                macSettingsDO = MacDeploymentSettings.getInstance().getAllComputerSettingsDO(macSettingId);
                if (macSettingsDO != null && !macSettingsDO.isEmpty() && macSettingsDO.containsTable("MacSettingsDomains")) {
                    domainName = macSettingsDO.getFirstValue("MacSettingsDomains", "DOMAIN_NAME").toString();
                }
            }
            JSONObject responseObj = new JSONObject();
            JSONArray userAccount = OSDDeploymentUtil.getInstance().getUserAccountsForMAC(macAddressId, templateOverride, templateId);
            if (userAccount.length() > 0) {
                responseObj.put("UserAccounts", userAccount);
            }
            JSONObject machineSettingsObj = new JSONObject();
            Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
            if (domainName.trim() != "") {
                machineSettingsObj = OSDDeploymentUtil.getInstance().getMachineSettingsForTemplate(null, imageDO, domainName);
                if (macSettingsDO.containsTable("Credential")) {
                    machineSettingsObj.put("ADMIN_NAME", (Object) macSettingsDO.getFirstValue("Credential", "CRD_USERNAME"));
                    machineSettingsObj.put("PASSWORD", (Object) macSettingsDO.getFirstValue("Credential", "CRD_PASSWORD"));
                }
                String ou = MacDeploymentSettings.getInstance().getDomainOUForSetting(macAddressId);
                if (ou != null) {
                    machineSettingsObj.put("DOMAIN_OU_INFO", ou);
                }
            } else {
                DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId);
                machineSettingsObj = OSDDeploymentUtil.getInstance().getMachineSettingsForTemplate(postDeploymentDO, imageDO, null);
                domainName = machineSettingsObj.getString("DOMAIN_NETBIOS_NAME");
            }
            int isAgentUIComputerNameRequest = Integer.parseInt(requestHash.get("DISPLAY_IN_AGENT_UI").toString());
            String computerName = DynamicMachineNameUtil.getInstance().getMachineName(macAddress, templateId, deploymentId, serialNumber, templateOverride, domainName, isAgentUIComputerNameRequest);
            if (isAgentUIComputerNameRequest != 1 && Boolean.valueOf(OSDUtil.getInstance().getOSDParameter("COMPUTER_AD_CHECK"))) {
                computerName = this.computerDomainCheck(templateId, computerName, domainName);
            }
            sendResponseObject.put("MACHINE_NAME_ASSIGNED", computerName);
            // The manual-name flag is sent even when no name is assigned, so the agent knows
            // whether to prompt.
            int manualComputerName = this.isManualComputerName(templateId);
            sendResponseObject.put("IS_MANUAL_COMPUTER_NAME_ENABLED", manualComputerName);
            if (computerName != null && !computerName.trim().equalsIgnoreCase("")) {
                responseObj.put("ComputerNameResponse", sendResponseObject);
            }
            if (machineSettingsObj != null && machineSettingsObj.length() > 0) {
                responseObj.put("MachineSettings", machineSettingsObj);
            }
            JSONObject computerSettingsResponse = new JSONObject();
            computerSettingsResponse.put("ComputerSettingResponse", responseObj);
            if (computerSettingsResponse.length() > 0) {
                MacDeploymentSettings.getInstance().saveDeploymentSettingsMac(macAddressId, deploymentId);
            }
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, computerSettingsResponse.toString());
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.SEVERE, "Exception in processComputerSettingRequest : ", ex);
        }
    }

    /**
     * Reads MANUAL_COMPUTER_NAME from the template's PostDeploymentActions row. Any failure,
     * including a missing row, yields 0.
     */
    public int isManualComputerName(Long templateId) {
        int manualComputerName = 0;
        Criteria templateCrit = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId, 0);
        try {
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("PostDeploymentActions", templateCrit);
            manualComputerName = Integer.parseInt(dataObject.getFirstValue("PostDeploymentActions", "MANUAL_COMPUTER_NAME").toString());
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting Manual computer name details : ", e);
        }
        return manualComputerName;
    }

    /**
     * Returns a computer name that is free in AD and fits 15 characters, the NetBIOS name limit.
     * The domain comes from the argument, or the template's target domain, or the domain of the
     * computer the image was captured from. For an AD domain the base (text before the first "_")
     * gets _1, _2 and so on until the AD lookup no longer finds the name. Example: "MY_PC" taken
     * gives "MY_1". Any exception returns "".
     */
    public String computerDomainCheck(Long templateId, String computerName, String domainName) {
        try {
            Properties domainProps = new Properties();
            if (domainName != null && !domainName.isEmpty()) {
                domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
            } else {
                DataObject postDOObject = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId);
                if (!postDOObject.isEmpty() && postDOObject.containsTable("TargetComputerDetails")) {
                    Long domainNameId = Long.parseLong(OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId).getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID").toString());
                    domainProps = DomainHandler.getInstance().getDomainInfo(domainNameId);
                } else {
                    Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
                    Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
                    DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
                    domainName = imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
                    domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                }
            }
            if (Boolean.valueOf(domainProps.get("IS_AD_DOMAIN").toString())) {
                // Add a numeric suffix until the AD check no longer matches the name
                int index = 0;
                boolean validateRes = ADAccessProvider.getInstance().isValidADObjectName(domainName, computerName, 1);
                while (validateRes) {
                    ++index;
                    computerName = computerName.split("_")[0] + "_" + index;
                    validateRes = ADAccessProvider.getInstance().isValidADObjectName(domainName, computerName, 1);
                }
            }
            // The base is cut so base, underscore and suffix fit in 15 characters. Example:
            // "WORKSTATION-01_12" is 17 long, so 2 characters are removed from the base, giving
            // "WORKSTATION-_12". A name over 15 characters with no "_" has no second part, and the
            // exception turns into the "" result.
            if (computerName.length() > 15) {
                int extraCharacters = computerName.length() - 15;
                computerName = computerName.split("_")[0].substring(0, computerName.split("_")[0].length() - extraCharacters) + "_" + computerName.split("_")[1];
            }
            return computerName;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in checking computer name assignment during deployment:", e);
            return "";
        }
    }

    /**
     * TEMPLATE_ID and MAC_ADDRESS are required; the exchange, including sending, runs in
     * processLicenseRequest, and all errors are logged here.
     */
    public void validateLicenseRequestJSON(Long clientID, Hashtable<String, Object> requestHash) throws Exception {
        try {
            Long templateId = Long.parseLong(requestHash.get("TEMPLATE_ID").toString());
            String macAddress = requestHash.get("MAC_ADDRESS").toString();
            this.processLicenseRequest(clientID, macAddress, templateId);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in validateLicenseRequestJSON", e);
        }
    }

    /**
     * A retired MAC is answered with LICENSE_REQUEST_TYPE 5 and no license is consumed. Otherwise
     * getLicenseResponse decides, and LICENSE_LIMIT_EXCEEDED defaults to 0 when it did not set it.
     * The reply goes out as {"LicenseValidation": ...}. Nothing here catches, so a send failure
     * reaches validateLicenseRequestJSON.
     */
    public void processLicenseRequest(Long clientID, String macAddress, Long templateId) throws Exception {
        Boolean isRetiredTarget = OSDDeploymentUtil.getInstance().isMACAddressesRetired(macAddress);
        JSONObject responseJSON = new JSONObject();
        if (!isRetiredTarget.booleanValue()) {
            responseJSON = this.getLicenseResponse(macAddress, templateId);
            if (!responseJSON.has("LICENSE_LIMIT_EXCEEDED")) {
                responseJSON.put("LICENSE_LIMIT_EXCEEDED", 0);
            }
        } else {
            responseJSON.put("LICENSE_REQUEST_TYPE", 5);
            responseJSON.put("LICENSE_LIMIT_EXCEEDED", 0);
        }
        JSONObject sendResponseObject = new JSONObject();
        sendResponseObject.put("LicenseValidation", responseJSON);
        OSDAgentUtil.getInstance().sendDataToAgent(clientID, sendResponseObject.toString());
    }

    /**
     * Chooses the license outcome for a deployment target. The template's OS type is the requested
     * license. A MAC with no license yet is refused (exceeded 1, type 4) only when the limit is
     * reached and the MAC is not already managed. Otherwise it is recorded as deployed with the
     * requested license (type 3), with an add-license event. A MAC that already holds a license is
     * compared against the request. On any exception the partly filled JSON is returned.
     */
    public JSONObject getLicenseResponse(String macAddress, Long templateId) {
        JSONObject responseJSON = new JSONObject();
        try {
            int requestedLicense = OSDTaskProcessUtil.getInstance().getOSTypeForTemplate(templateId);
            int machineLicense = OSDLicenseOperations.getInstance().getLicenseType(macAddress);
            if (machineLicense == OSDConstants.LICENSE_NOT_DEPLOYED.intValue()) {
                OSDLicenseImpl osdLicenseImpl = OSDLicenseImpl.class.newInstance();
                boolean isLicenseLimitReachedOrExceeded = osdLicenseImpl.isLicenseLimitReachedOrExceeded(requestedLicense);
                if (isLicenseLimitReachedOrExceeded && !LicenseProvider.getInstance().getDCLicenseAPI().isManagedMacAddress(macAddress, CustomerInfoUtil.getInstance().getCustomerId())) {
                    responseJSON.put("LICENSE_LIMIT_EXCEEDED", 1);
                    responseJSON.put("LICENSE_REQUEST_TYPE", 4);
                } else {
                    OSDDeploymentUtil.getInstance().updatedeployedMacAddress(macAddress, OSDConstants.TARGET_DEPLOYED_STATUS, requestedLicense);
                    responseJSON.put("LICENSE_REQUEST_TYPE", 3);
                    String keyToLocalise = "osd.license.ADD_LICENSE_EVENT";
                    // Requested type 1 is logged as a server license and any other value as a
                    // workstation license.
                    String licenseType = requestedLicense == 1 ? "osd.license.SERVER" : "osd.license.WORKSTATION";
                    Object argsToLocalise = macAddress + "@@@" + licenseType;
                    DCEventLogUtil.getInstance().addEvent(10026, "--", null, keyToLocalise, argsToLocalise, false);
                }
            } else {
                String requestType = OSDLicenseOperations.getInstance().getLicenseRequestResponse(machineLicense, requestedLicense);
                if (requestType == "LICENSE_UPGRADED_REQUEST") {
                    OSDLicenseImpl osdLicenseImpl = OSDLicenseImpl.class.newInstance();
                    boolean isLicenseLimitReachedOrExceeded = osdLicenseImpl.isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS.intValue());
                    if (!isLicenseLimitReachedOrExceeded) {
                        OSDDeploymentUtil.getInstance().updatedeployedMacAddress(macAddress, OSDConstants.TARGET_DEPLOYED_STATUS, requestedLicense);
                    } else {
                        responseJSON.put("LICENSE_LIMIT_EXCEEDED", 1);
                    }
                }
                String msg = requestType == "LICENSE_UPGRADED_REQUEST" ? I18N.getMsg("osd.license.UPGRADED", new Object[0]) : (requestType == "LICENSE_DOWNGRADE_REQUEST" ? I18N.getMsg("osd.license.DOWNGRADED", new Object[0]) : I18N.getMsg("osd.license.MATCHED", new Object[0]));
                String keyToLocalise = "osd.license.MODIFY_LICENSE_EVENT";
                Object argsToLocalise = macAddress + "@@@" + msg;
                DCEventLogUtil.getInstance().addEvent(10027, "--", null, keyToLocalise, argsToLocalise, false);
                responseJSON.put("LICENSE_REQUEST_TYPE", requestType == "LICENSE_DOWNGRADE_REQUEST" ? 1 : (requestType == "LICENSE_UPGRADED_REQUEST" ? 2 : 3));
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getLicenseResponse", e);
        }
        return responseJSON;
    }

    /**
     * Applies a post-deployment step report from the patcher. An unknown MAC is first registered
     * as not deployed. Nothing is updated unless the template overrides settings or has one of the
     * four post-deployment tables. TASK_ID 5 is the whole post-deployment phase, 1 rename, 2
     * domain join, 3 users, 4 drivers, 6 packages and 8 OU. Tasks 4, 6 and 8 also require their
     * template table. The deployment row is then saved and the current-targets view refreshed.
     */
    public void processPatcherStatusJSON(Hashtable<String, Object> patcherStatusHash) throws Exception {
        try {
            int patcherTaskID = Integer.parseInt(patcherStatusHash.get("TASK_ID").toString());
            int taskStatus = Integer.parseInt(patcherStatusHash.get("TASK_STATUS").toString());
            String remarks = patcherStatusHash.get("MESSAGE").toString();
            int systemErrorCode = Integer.parseInt(patcherStatusHash.get("SYSTEM_ERROR_CODE").toString());
            int internalErrorCode = Integer.parseInt(patcherStatusHash.get("INTERNAL_ERROR_CODE").toString());
            String macAddress = patcherStatusHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            if (macAddressId == null) {
                macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress, OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
            }
            Long timestamp = Long.valueOf(patcherStatusHash.get("TIMESTAMP").toString());
            Long deploymentId = -1L;
            if (patcherStatusHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(patcherStatusHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            Long deploymentID = (Long)deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
            Long templateID = (Long)deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID");
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateID);
            if (templateOverride == 1 || postDeploymentDO.containsTable("TargetComputerDetails") || postDeploymentDO.containsTable("UsersToTemplateMapping") || postDeploymentDO.containsTable("DeploymentDrivers") || postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                if (patcherTaskID == 5) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Post Deployment...");
                    deploymentRow = processPostDeploymentJSON(taskStatus, deploymentRow, macAddress);
                    OSDMETrackUtil.getInstance().invokeMachineSettingsListener(3, null);
                } else if (patcherTaskID == 1) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Computer Name Change...");
                    deploymentRow = processComputerNameChangeJSON(deploymentRow, taskStatus, deploymentID, remarks, systemErrorCode, internalErrorCode);
                } else if (patcherTaskID == 2) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Domain Change...");
                    deploymentRow = processDomainChangeJSON(deploymentRow, taskStatus, deploymentID, remarks, systemErrorCode, internalErrorCode);
                } else if (patcherTaskID == 3) {
                    this.osdLogger.log(Level.INFO, "Received JSON for adding User Accounts...");
                    int isDomainUser = Integer.parseInt(patcherStatusHash.get("IS_DOMAIN_USER").toString());
                    if (isDomainUser == 1) {
                        processDomainUserAccountJSON(taskStatus, deploymentID, remarks, Long.parseLong(patcherStatusHash.get("DEPLOYMENT_USER_ID").toString()), systemErrorCode, internalErrorCode);
                    } else {
                        processUserAccountJSON(taskStatus, deploymentID, remarks, patcherStatusHash.get("USER_NAME").toString(), patcherStatusHash.get("GROUP_NAME").toString(), systemErrorCode, internalErrorCode);
                    }
                    // Whatever the user step's outcome, the deployment shows status 10 with the
                    // "adding user accounts" remark. Drivers (11) and packages (12) below follow
                    // the same pattern.
                    deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(10));
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.ADDING_USER_ACCOUNTS", new Object[0]));
                } else if (patcherTaskID == 4 && postDeploymentDO.containsTable("DeploymentDrivers")) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Driver Installation...");
                    processDriverInstallationJSON(taskStatus, deploymentID);
                    deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(11));
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_DRIVERS", new Object[0]));
                } else if (patcherTaskID == 6 && postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Package Installation...");
                    processPackageJSON(taskStatus, deploymentID, remarks, Long.valueOf(Long.parseLong(patcherStatusHash.get("PACKAGE_ID").toString())), systemErrorCode, internalErrorCode);
                    deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(12));
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]));
                } else if (patcherTaskID == 8 && postDeploymentDO.containsTable("DomainOUToTemplateMapping")) {
                    this.osdLogger.log(Level.INFO, "Received JSON for OU Addition...");
                    processOUJSON(taskStatus, deploymentID, remarks, systemErrorCode, internalErrorCode);
                    // A successful OU placement also completes the domain-join row, because the OU
                    // step finishes the join.
                    if (taskStatus == 4) {
                        deploymentRow = processDomainChangeJSON(deploymentRow, taskStatus, deploymentID, remarks, systemErrorCode, internalErrorCode);
                    }
                }
                deploymentDO.updateRow(deploymentRow);
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));
                OSDUtil.getInstance().getPersistence().update(deploymentDO);
            }
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processPatcherStatusJSON", e);
        }
    }

    /**
     * Task status 1 starts the phase: status 6, and PD_START_TIME is set only when still -1, so a
     * repeated start or a time set at completion is kept. Task status 5 ends it: status 7,
     * listeners notified and success counted. Other statuses return the row unchanged.
     */
    public Row processPostDeploymentJSON(int taskStatus, Row deploymentRow, String macAddress) throws Exception {
        try {
            if (taskStatus == 1) {
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(6));
                if (Long.parseLong(deploymentRow.get("PD_START_TIME").toString()) == -1L) {
                    deploymentRow.set("PD_START_TIME", Long.valueOf(System.currentTimeMillis()));
                }
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS", new Object[0]));
            } else if (taskStatus == 5) {
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(7));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_COMPLETED", new Object[0]));
                Properties listenerProperties = new Properties();
                listenerProperties.put("MAC_ADDRESS", macAddress);
                listenerProperties.put("DEPLOYMENT_STATUS", deploymentRow.get("DEPLOYMENT_STATUS"));
                invokeDeploymentListeners(listenerProperties, 0);
                Long templateId = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
                Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                OSDMETrackUtil.getInstance().invokePostDeploymentSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), (Long)imageHash.get("IMAGE_LOCATION_ID"), imageHash.get("OS_NAME").toString());
            }
            return deploymentRow;
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processPostDeploymentJSON", e);
            throw e;
        }
    }

    /**
     * Task status 1 marks the rename row 2 (in progress) and the deployment 8. Success (4) marks
     * the row 1 and failure (3) marks it 0 with error codes. Either way the deployment moves on to
     * 12 ("installing packages"), so a failed rename does not stop later steps.
     */
    public Row processComputerNameChangeJSON(Row deploymentRow, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject computerNameChangeDO = OSDDeploymentUtil.getInstance().getComputerNameChangeDO(deploymentID);
            Row computerNameChangeRow = computerNameChangeDO.getFirstRow("PDComputerNameChange");
            if (taskStatus == 1) {
                computerNameChangeRow.set("STATUS", Integer.valueOf(2));
                computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(8));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]));
            } else if (taskStatus == 4) {
                computerNameChangeRow.set("STATUS", Integer.valueOf(1));
                computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(12));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("COMPUTER_NAME_CHANGE_");
            } else if (taskStatus == 3) {
                computerNameChangeRow.set("STATUS", Integer.valueOf(0));
                computerNameChangeRow.set("REMARKS", remarks);
                computerNameChangeRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                computerNameChangeRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(12));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("COMPUTER_NAME_CHANGE_", systemErrorCode, internalErrorCode);
            }
            computerNameChangeDO.updateRow(computerNameChangeRow);
            OSDUtil.getInstance().getPersistence().update(computerNameChangeDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processComputerNameChangeJSON", e);
        }
        return deploymentRow;
    }

    /**
     * Task status 1 marks the join row 2 and the deployment 9. Both success (4) and failure (3)
     * move the deployment to 8 ("changing computer name"), so the rename step follows the domain
     * step whatever its outcome.
     */
    public Row processDomainChangeJSON(Row deploymentRow, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject domainChangeDO = OSDDeploymentUtil.getInstance().getDomainChangeDO(deploymentID);
            Row domainChangeRow = domainChangeDO.getFirstRow("PDDomainChange");
            if (taskStatus == 1) {
                domainChangeRow.set("STATUS", Integer.valueOf(2));
                domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(9));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN", new Object[0]));
            } else if (taskStatus == 4) {
                domainChangeRow.set("STATUS", Integer.valueOf(1));
                domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(8));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("DOMAIN_CHANGE_");
            } else if (taskStatus == 3) {
                domainChangeRow.set("STATUS", Integer.valueOf(0));
                domainChangeRow.set("REMARKS", remarks);
                domainChangeRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                domainChangeRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(8));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("DOMAIN_CHANGE_", systemErrorCode, internalErrorCode);
            }
            domainChangeDO.updateRow(domainChangeRow);
            OSDUtil.getInstance().getPersistence().update(domainChangeDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDomainChangeJSON", e);
        }
        return deploymentRow;
    }

    /**
     * The local user is identified by USER_NAME and GROUP_NAME through DeploymentUsers. Its
     * DEPLOYMENT_USER_ID then selects this deployment's PDUserManagement row. Row statuses follow
     * the same mapping: 1 gives 2, 4 gives 1 and 3 gives 0 with error codes.
     */
    public void processUserAccountJSON(int taskStatus, Long deploymentID, String remarks, String userName, String groupName, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject userAccountsDO = OSDDeploymentUtil.getInstance().getUserAccountsDO(deploymentID);
            Criteria userAccountCriteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, 0);
            userAccountCriteria = userAccountCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, 0));
            Long userAccountID = (Long)OSDDeploymentUtil.getInstance().getDeploymentUsersDO(userAccountCriteria).getFirstValue("DeploymentUsers", "DEPLOYMENT_USER_ID");
            Row userAccountRow = userAccountsDO.getRow("PDUserManagement", new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_USER_ID"), userAccountID, 0));
            if (taskStatus == 1) {
                userAccountRow.set("STATUS", Integer.valueOf(2));
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
            } else if (taskStatus == 4) {
                userAccountRow.set("STATUS", Integer.valueOf(1));
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("LOCAL_USER_");
            } else if (taskStatus == 3) {
                userAccountRow.set("STATUS", Integer.valueOf(0));
                userAccountRow.set("REMARKS", remarks);
                userAccountRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                userAccountRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("LOCAL_USER_", systemErrorCode, internalErrorCode);
            }
            userAccountsDO.updateRow(userAccountRow);
            OSDUtil.getInstance().getPersistence().update(userAccountsDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processUserAccountJSON", e);
        }
    }

    /**
     * Same status mapping for domain users, with the row selected directly by
     * DOMAIN_USER_ACCOUNT_ID.
     */
    public void processDomainUserAccountJSON(int taskStatus, Long deploymentID, String remarks, Long userAccountID, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject userAccountsDO = OSDDeploymentUtil.getInstance().getDomainUserAccountsDO(deploymentID);
            Row userAccountRow = userAccountsDO.getRow("PDDomainUserManagement", new Criteria(Column.getColumn("PDDomainUserManagement", "DOMAIN_USER_ACCOUNT_ID"), userAccountID, 0));
            if (taskStatus == 1) {
                userAccountRow.set("STATUS", Integer.valueOf(2));
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
            } else if (taskStatus == 4) {
                userAccountRow.set("STATUS", Integer.valueOf(1));
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("DOMAIN_USER_");
            } else if (taskStatus == 3) {
                userAccountRow.set("STATUS", Integer.valueOf(0));
                userAccountRow.set("REMARKS", remarks);
                userAccountRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                userAccountRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("DOMAIN_USER_", systemErrorCode, internalErrorCode);
            }
            userAccountsDO.updateRow(userAccountRow);
            OSDUtil.getInstance().getPersistence().update(userAccountsDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDomainUserAccountJSON", e);
        }
    }

    /**
     * Same status mapping for packages, with the row selected by DEPLOYMENT_PACKAGE_ID.
     */
    public void processPackageJSON(int taskStatus, Long deploymentID, String remarks, Long packageID, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject packagesDO = OSDDeploymentUtil.getInstance().getPackagesDO(deploymentID);
            Row packageRow = packagesDO.getRow("PDPackageManagement", new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID"), packageID, 0));
            if (taskStatus == 1) {
                packageRow.set("STATUS", Integer.valueOf(2));
                packageRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
            } else if (taskStatus == 4) {
                packageRow.set("STATUS", Integer.valueOf(1));
                packageRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("PACKAGE_");
            } else if (taskStatus == 3) {
                packageRow.set("STATUS", Integer.valueOf(0));
                packageRow.set("REMARKS", remarks);
                packageRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                packageRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("PACKAGE_", systemErrorCode, internalErrorCode);
            }
            packagesDO.updateRow(packageRow);
            OSDUtil.getInstance().getPersistence().update(packagesDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processPackageJSON", e);
        }
    }

    public void processOUJSON(int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject ouDO = OSDDeploymentUtil.getInstance().getDomainOUDO(deploymentID);
            // The OU row is matched on deployment ID alone, so getRow picks a single row even when
            // several OUs were queued.
            Row ouRow = ouDO.getRow("PDDomainOUManagement",
                        new Criteria(Column.getColumn("PDDomainOUManagement", "DEPLOYMENT_ID"), deploymentID, 0));
            if (taskStatus == 1) {
                ouRow.set("STATUS", 2);
                ouRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
            }
            else if (taskStatus == 4) {
                ouRow.set("STATUS", 1);
                ouRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("OU_");
            }
            else if (taskStatus == 3) {
                ouRow.set("STATUS", 0);
                ouRow.set("REMARKS", remarks);
                ouRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                ouRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("OU_", systemErrorCode, internalErrorCode);
            }
            ouDO.updateRow(ouRow);
            OSDUtil.getInstance().getPersistence().update(ouDO);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processOUJSON", e);
        }
    }

    public void processDriverInstallationJSON(int taskStatus, Long deploymentID) throws Exception {
        try {
            DataObject driverInstallationInProgressDO = OSDDeploymentUtil.getInstance().getDriverInstallationInProgressDO(deploymentID);
            if (!driverInstallationInProgressDO.isEmpty()) {
                Row driverInstallationInProgressRow = driverInstallationInProgressDO.getFirstRow("PDDriverInProgress");
                // The driver step uses task status 5 for completion, not the 4 used by the other
                // steps, and has no failure branch.
                if (taskStatus == 1) {
                    driverInstallationInProgressRow.set("STATUS", 2);
                    driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                }
                else if (taskStatus == 5) {
                    driverInstallationInProgressRow.set("STATUS", 1);
                    driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                }
                driverInstallationInProgressDO.updateRow(driverInstallationInProgressRow);
                OSDUtil.getInstance().getPersistence().update(driverInstallationInProgressDO);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processComputerNameChangeJSON", e);
        }
    }

    /**
     * TASK_ID 1 carries the SID change result and 2 the SATA control-set registry values. Both are
     * handed over with the resolved deployment object, and other task IDs are ignored.
     */
    public void processPostDeploymentStatusJSON(Hashtable<String, Object> postDeploymentStatusHash) throws Exception {
        try {
            int taskID = Integer.parseInt(postDeploymentStatusHash.get("TASK_ID").toString());
            String macAddress = postDeploymentStatusHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timestamp = Long.valueOf(postDeploymentStatusHash.get("TIMESTAMP").toString());
            Long deploymentId = -1L;
            if (postDeploymentStatusHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(postDeploymentStatusHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
            switch (taskID) {
                case 1:
                    osdLogger.log(Level.INFO, "Received JSON for SID change...");
                    OSDDeploymentUtil.getInstance().processSIDChange(postDeploymentStatusHash, deploymentDO);
                    break;
                case 2:
                    osdLogger.log(Level.INFO, "Received JSON for SATA Registry values...");
                    OSDImagingUtil.getInstance().processSATAControlSetValues(postDeploymentStatusHash, deploymentDO);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processPostDeploymentStatusJSON", e);
        }
    }

    public void processDriverStatusJSON(Hashtable<String, Object> driverStatusHash) throws Exception {
        try {
            String macAddress = driverStatusHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timestamp = Long.valueOf(driverStatusHash.get("TIMESTAMP").toString());
            Long deploymentId = -1L;
            if (driverStatusHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.parseLong(driverStatusHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
            Long deploymentID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
            ArrayList<Hashtable<String, Object>> installedDriverList = (ArrayList<Hashtable<String, Object>>) driverStatusHash.get("INSTALLED_DRIVER_LIST");
            ArrayList<Hashtable<String, Object>> missedDriverList = (ArrayList<Hashtable<String, Object>>) driverStatusHash.get("MISSING_DRIVER_LIST");
            // Installed drivers are stored with status 1 and missing drivers with 0. A missing
            // list key throws in populateDrivers and is logged there.
            populateDrivers(installedDriverList, 1, deploymentID);
            populateDrivers(missedDriverList, 0, deploymentID);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processDriverStatusJSON", e);
        }
    }

    /**
     * The parsed table drives the logic, while the org.json PartitionShrink object is what gets
     * cached.
     */
    public void processPartitionShrinkStatusJSON(Hashtable<String, Object> shrinkStatusHash, String incomingJSON) throws Exception {
        try {
            JSONObject shrinkJSON = new JSONObject(incomingJSON).getJSONObject("PartitionShrink");
            Long osdResourceID = Long.valueOf(shrinkStatusHash.get("OSD_RESOURCE_ID").toString());
            int reqType = Integer.parseInt(shrinkStatusHash.get("REQ_TYPE").toString());
            // Request type 5 is a revert; type 6 is ignored; others update the status cache
            if (reqType == 5) {
                processPartitionShrinkRevertStatusJSON(shrinkStatusHash, osdResourceID);
            }
            else if (reqType != 6) {
                // Example: resource 42 caches the object under "42_SHRINK_PARTITION_CACHE",
                // replacing the previous one.
                String shrinkCacheName = osdResourceID + "_" + "SHRINK_PARTITION_CACHE";
                ApiFactoryProvider.getCacheAccessAPI().putCache(shrinkCacheName, shrinkJSON);
                osdLogger.log(Level.INFO, "Updated Shrink status cache for resourceID : " + osdResourceID);
                // Request type 4 reports finished shrinks. Each partition with SHRINK_STATE 2 logs
                // a completed or failed event under the current login name and updates the success
                // or failure counters.
                if (reqType == 4) {
                    ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String, Object>>) shrinkStatusHash.get("DISK_INFO");
                    int diskNumber = Integer.parseInt((String) diskArray.get(0).keySet().iterator().next());
                    ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>) diskArray.get(0).get(Integer.toString(diskNumber));
                    for (Hashtable<String, Object> partitionHash : partitionArray) {
                        if (Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 2) {
                            String i18nKey;
                            int eventConstant;
                            if (Integer.parseInt(partitionHash.get("IS_SHRINK_ERROR").toString()) == 1) {
                                i18nKey = "osd.imgLib.shrink.SHRINK_FAILED_EVENT";
                                eventConstant = 10049;
                                Hashtable<String, Object> shrinkErrorHash = (Hashtable<String, Object>) partitionHash.get("Error");
                                OSDMETrackUtil.getInstance().invokeShrinkPartitionFailedMETrackListener(Integer.parseInt(shrinkErrorHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(shrinkErrorHash.get("INTERNAL_ERROR_CODE").toString()));
                            }
                            else {
                                i18nKey = "osd.imgLib.shrink.SHRINK_COMPLETED_EVENT";
                                eventConstant = 10048;
                                OSDMETrackUtil.getInstance().invokeShrinkPartitionSuccessMETrackListener();
                            }
                            Object i18nArgs = partitionHash.get("DRIVE_NAME").toString() + "@@@" + partitionHash.get("DRIVE_LETTER").toString() + "@@@" + OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString();
                            DCEventLogUtil.getInstance().addEvent(eventConstant, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processPartitionShrinkStatusJSON...", e);
        }
    }

    /**
     * Handles a shrink revert for the resource's newest image, the one with the highest IMAGE_ID.
     * Each partition with SHRINK_STATE 2 gets SHRINK_STATUS -2 on failure, with its error codes
     * upserted into ShrinkPartitionErrorCode, or 2 on success. An event is logged under the
     * image's creator. All changes are saved in one update, and a resource without images is
     * ignored.
     */
    public void processPartitionShrinkRevertStatusJSON(Hashtable<String, Object> shrinkStatusHash, Long osdResourceID) throws Exception {
        try {
            int eventConstant;
            osdLogger.log(Level.INFO, "Received Shrink revert status for resourceID : " + osdResourceID);
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), osdResourceID, 0));
            imageDO.sortRows("ImageDetails", new SortColumn[] { new SortColumn("ImageDetails", "IMAGE_ID", false) });
            if (!imageDO.isEmpty()) {
                // The newest image's DISK_NUMBER chooses which disk in DISK_INFO holds the
                // reported partitions.
                int diskNumber = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "DISK_NUMBER").toString());
                ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String, Object>>) shrinkStatusHash.get("DISK_INFO");
                ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>) diskArray.get(0).get(Integer.toString(diskNumber));
                DataObject shrinkPartitionDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage((Long) imageDO.getFirstValue("ImageDetails", "IMAGE_ID"));
                for (Hashtable<String, Object> partitionHash : partitionArray) {
                    if (Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 2) {
                        int shrinkStatus;
                        String i18nKey;
                        if (Integer.parseInt(partitionHash.get("IS_SHRINK_ERROR").toString()) == 1) {
                            shrinkStatus = -2;
                            i18nKey = "osd.imgLib.shrink.SHRINK_REVERT_FAILED_EVENT";
                            eventConstant = 10051;
                            Hashtable<String, Object> shrinkErrorHash = (Hashtable<String, Object>) partitionHash.get("Error");
                            Row shrinkPartitionErrorRow = shrinkPartitionDO.getRow("ShrinkPartitionErrorCode", new Criteria(Column.getColumn("ShrinkPartitionErrorCode", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), 0));
                            if (shrinkPartitionErrorRow == null) {
                                shrinkPartitionErrorRow = new Row("ShrinkPartitionErrorCode");
                                shrinkPartitionErrorRow.set("PARTITION_ID", partitionHash.get("PARTITION_ID"));
                                shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkErrorHash.get("INTERNAL_ERROR_CODE"));
                                shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkErrorHash.get("INTERNAL_MODULE"));
                                shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkErrorHash.get("INTERNAL_LINE_NUM"));
                                shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkErrorHash.get("SYSTEM_ERROR_CODE"));
                                shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkErrorHash.get("SYSTEM_MODULE"));
                                shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkErrorHash.get("SYSTEM_LINE_NUM"));
                                shrinkPartitionDO.addRow(shrinkPartitionErrorRow);
                            }
                            else {
                                shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkErrorHash.get("INTERNAL_ERROR_CODE"));
                                shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkErrorHash.get("INTERNAL_MODULE"));
                                shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkErrorHash.get("INTERNAL_LINE_NUM"));
                                shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkErrorHash.get("SYSTEM_ERROR_CODE"));
                                shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkErrorHash.get("SYSTEM_MODULE"));
                                shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkErrorHash.get("SYSTEM_LINE_NUM"));
                                shrinkPartitionDO.updateRow(shrinkPartitionErrorRow);
                            }
                            OSDMETrackUtil.getInstance().invokeShrinkPartitionRevertFailedMETrackListener(Integer.parseInt(shrinkErrorHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(shrinkErrorHash.get("INTERNAL_ERROR_CODE").toString()));
                        }
                        else {
                            shrinkStatus = 2;
                            i18nKey = "osd.imgLib.shrink.SHRINK_REVERT_COMPLETED_EVENT";
                            eventConstant = 10050;
                            OSDMETrackUtil.getInstance().invokeShrinkPartitionRevertSuccessMETrackListener();
                        }
                        Row shrinkPartitionRow = shrinkPartitionDO.getRow("ShrinkPartitionDetails", new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), 0));
                        if (shrinkPartitionRow != null) {
                            shrinkPartitionRow.set("SHRINK_STATUS", shrinkStatus);
                            shrinkPartitionDO.updateRow(shrinkPartitionRow);
                        }
                        Object i18nArgs = partitionHash.get("DRIVE_NAME").toString() + "@@@" + partitionHash.get("DRIVE_LETTER").toString() + "@@@" + OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString();
                        DCEventLogUtil.getInstance().addEvent(eventConstant, imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_BY").toString(), null, i18nKey, i18nArgs, false);
                    }
                }
                OSDUtil.getInstance().getPersistence().update(shrinkPartitionDO);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processPartitionShrinkStatusJSON...", e);
        }
    }


    /**
     * Records each reported driver against the deployment. A driver already known by name and
     * description is reused only when all its IDs are stored; otherwise a new driver with its IDs
     * is added. All rows go into one DataObject saved with a single add. After that, remote office
     * driver pre-bundling is triggered for the deployment, even when the list was empty.
     */
    public void populateDrivers(ArrayList<Hashtable<String, Object>> driversList, int driverStatus, Long deploymentID) throws Exception {
        try {
            Iterator<Hashtable<String, Object>> driversListIte = driversList.iterator();
            DataObject driverInstallationDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            while (driversListIte.hasNext()) {
                Hashtable<String, Object> driverHash = driversListIte.next();
                String driverName = driverHash.get("DEVICE_NAME").toString();
                String driverDescription = driverHash.get("DEVICE_DESCRIPTION").toString();
                String primaryHardwareID = driverHash.get("PRIMARY_HARDWARE_ID").toString();
                // Either ID list may arrive missing or as the string "null". Both cases become an
                // empty list, so a driver without compatible IDs still matches when its stored
                // count is 0.
                ArrayList<String> hardwareIDList = getIDListForDriver(this.isNullValue(driverHash.get("HARDWARE_ID_LIST")) ? new ArrayList<>() : (ArrayList) driverHash.get("HARDWARE_ID_LIST"));
                ArrayList<String> compatibleIDList = getIDListForDriver(this.isNullValue(driverHash.get("COMPATIBLE_ID_LIST")) ? new ArrayList<>() : (ArrayList) driverHash.get("COMPATIBLE_ID_LIST"));
                DataObject deploymentDriverDO = OSDDeploymentUtil.getInstance().getDriverDetailsDO(driverName, driverDescription);
                if (!deploymentDriverDO.isEmpty()) {
                    Row driverIdRow = deploymentDriverDO.getRow("DeploymentDriverDetails");
                    int hardwareIDCountInDB = OSDDeploymentUtil.getInstance().getAdditionalDriverDetailsDO((Long) driverIdRow.get("DRIVER_ID"),
                                                                                                           hardwareIDList,
                                                                                                           1);

                    int compatibleIDCountInDB = OSDDeploymentUtil.getInstance().getAdditionalDriverDetailsDO((Long) driverIdRow.get("DRIVER_ID"),
                                                                                                               compatibleIDList,
                                                                                                               2);

                    // Reuse the known driver only when all of its hardware and compatible IDs are already stored
                    if (hardwareIDCountInDB == hardwareIDList.size() && compatibleIDCountInDB == compatibleIDList.size()) {
                        driverInstallationDO.addRow(addDriverInstallationRow(driverIdRow, hardwareIDList, compatibleIDList, deploymentID, driverStatus));
                    }
                    else {
                        driverInstallationDO = addNewDriver(driverName, driverDescription, hardwareIDList, compatibleIDList, driverStatus, deploymentID,
                                                            driverInstallationDO, primaryHardwareID);
                    }
                }
                else {
                    driverInstallationDO = addNewDriver(driverName, driverDescription, hardwareIDList, compatibleIDList, driverStatus, deploymentID,
                                                        driverInstallationDO, primaryHardwareID);
                }
            }
            OSDUtil.getInstance().getPersistence().add(driverInstallationDO);
            OSDDriverRemoteRepositoryUtil.getInstance().handlePreBundleForRemoteOfficeDriverReplication(deploymentID);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in populateDrivers", e);
        }
    }

    // The agent may send the literal string "null" for an absent value
    private boolean isNullValue(final Object object) {
        return object == null || (object instanceof String && "null".equals(object));
    }

    /**
     * Runs a select of all AdditionalDriverDetails columns restricted by the given criteria;
     * errors are logged and rethrown.
     */
    public DataObject getAdditonalDriversDO(Criteria additionalDriverDetailsCriteria) throws Exception {
        try {
            SelectQuery additionalDriverDetailsSelQuery = new SelectQueryImpl(Table.getTable("AdditionalDriverDetails"));
            additionalDriverDetailsSelQuery.addSelectColumn(Column.getColumn("AdditionalDriverDetails", "*"));
            additionalDriverDetailsSelQuery.setCriteria(additionalDriverDetailsCriteria);
            return OSDUtil.getInstance().getPersistence().get(additionalDriverDetailsSelQuery);
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getDriverDetailsID() : ", ex);
            throw ex;
        }
    }

    /**
     * Each element is a table whose keys are the IDs, and the values are ignored. Example: [{"A":
     * x}, {"B": y, "C": z}] gives ["A", "B", "C"], in each table's key order.
     */
    public ArrayList<String> getIDListForDriver(ArrayList<Hashtable<String, Object>> idHashList) throws Exception {
        try {
            ArrayList<String> idList = new ArrayList<String>();
            Iterator<Hashtable<String, Object>> hardwareIDIte = idHashList.iterator();
            while (hardwareIDIte.hasNext()) {
                Hashtable<String, Object> hardwareIDHash = hardwareIDIte.next();
                idList.addAll(hardwareIDHash.keySet());
            }
            return idList;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getIDListForDriver", e);
            throw e;
        }
    }

    /**
     * Builds an unsaved PDDriverInstallation row. Status 1 gets the completed remark. Status 0
     * gets the missing-driver remark, unless remote office replication for those IDs failed; then
     * the row carries that failure message and status 2.
     */
    public Row addDriverInstallationRow (Row driverDetailsRow, ArrayList hardwareIDList, ArrayList compatibleIDList, Long deploymentID, int driverStatus) throws Exception {
        try {
            Row driverInstallationRow = new Row("PDDriverInstallation");
            driverInstallationRow.set("DRIVER_ID", driverDetailsRow.get("DRIVER_ID"));
            driverInstallationRow.set("DEPLOYMENT_ID", deploymentID);
            driverInstallationRow.set("STATUS", driverStatus);
            if(driverStatus == 1) {
                driverInstallationRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
            }
            else if(driverStatus == 0) {
                String errorMsg = OSDDriverRemoteRepositoryUtil.getInstance().getReplicationFailedMsgIfFailed(hardwareIDList, compatibleIDList, deploymentID);
                driverInstallationRow.set("REMARKS", errorMsg == null ? I18N.getMsg("osd.drivers.missed.MISSED_DRIVER", new Object[0]) : errorMsg);
                driverInstallationRow.set("STATUS", errorMsg == null ? driverStatus : 2);
            }
            return driverInstallationRow;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDriverInstallationRow", e);
            throw e;
        }
    }

    /**
     * Adds a new DeploymentDriverDetails row, one AdditionalDriverDetails row per hardware ID
     * (ID_TYPE 1) and per compatible ID (ID_TYPE 2), and the installation row. All go into the
     * caller's DataObject. The hardware ID equal to the primary one, compared ignoring case, is
     * flagged as the default search ID. DRIVER_ID is read from the new row before saving so the
     * child rows reference it.
     */
    public DataObject addNewDriver(String driverName, String driverDescription, ArrayList hardwareIDList, ArrayList compatibleIDList, int driverStatus, Long deploymentID, DataObject driverInstallationDO, String primaryHardwareID) throws Exception {
        try {
            Row driverDetailsRow = new Row("DeploymentDriverDetails");
            driverDetailsRow.set("DRIVER_NAME", driverName);
            driverDetailsRow.set("DESCRIPTION", driverDescription);
            driverInstallationDO.addRow(driverDetailsRow);
            Iterator hardwareIDIte = hardwareIDList.iterator();
            while(hardwareIDIte.hasNext()) {
                String hardwareID = hardwareIDIte.next().toString();
                Row additionalDriverDetailsRow = new Row("AdditionalDriverDetails");
                additionalDriverDetailsRow.set("DRIVER_ID", driverDetailsRow.get("DRIVER_ID"));
                additionalDriverDetailsRow.set("ID", hardwareID);
                additionalDriverDetailsRow.set("ID_TYPE", 1);
                if(primaryHardwareID.equalsIgnoreCase(hardwareID)) {
                    additionalDriverDetailsRow.set("IS_DEFAULT_SEARCH_ID", true);
                }
                driverInstallationDO.addRow(additionalDriverDetailsRow);
            }
            Iterator compatibleIDIte = compatibleIDList.iterator();
            while(compatibleIDIte.hasNext()){
                Row additionalDriverDetailsRow = new Row("AdditionalDriverDetails");
                additionalDriverDetailsRow.set("DRIVER_ID", driverDetailsRow.get("DRIVER_ID"));
                additionalDriverDetailsRow.set("ID", compatibleIDIte.next());
                additionalDriverDetailsRow.set("ID_TYPE", 2);
                driverInstallationDO.addRow(additionalDriverDetailsRow);
            }
            driverInstallationDO.addRow(addDriverInstallationRow(driverDetailsRow, hardwareIDList, compatibleIDList, deploymentID, driverStatus));
            return driverInstallationDO;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addNewDriver", e);
            throw e;
        }
    }

    /**
     * Decides from the task and error code whether an agent task failed. Each task has its own
     * codes that count as success; for example install (1) accepts 0 and 80007, and task 4
     * succeeds only on 80005. Unknown task IDs give false. processErrorReportJSON uses the result
     * to fail a waiting USMT backup.
     */
    public boolean isAgentInstallationFailed(int taskID, int errorCode) throws Exception {
        boolean status = false;
        try {
            switch (taskID) {
                case 3: //Agent Validation
                        status = errorCode != 0 && errorCode != 2 && errorCode != 1638 && errorCode != 80004 && errorCode != 80003 && errorCode != 80002 && errorCode != 80001 && errorCode != 80007;
                        break;
                case 1: //Agent Installation
                        status = errorCode != 0 && errorCode != 80007;
                        break;
                case 2: //Agent Uninstallation
                        status = errorCode != 0 && errorCode != 1605 && errorCode != 80007;
                        break;
                case 4:
                        status = errorCode != 80005;
                        break;
                case 5://DC Agent Task
                case 14://Agent Copy
                        status = errorCode != 0;
                        break;
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in isAgentInstallationFailed", e);
        }
        return status;
    }

    /**
     * Handles queued agent error reports. The resource is found by OSD_RESOURCE_ID, or by
     * COMPUTER_NAME and domain when the ID is absent or unknown. The computer is removed from its
     * branch office's pending install list. The normalized code and message are stored in the
     * cache key for the task: 3 validation, 1 and 15 install, 2 uninstall, 5 DC agent task, 14
     * copy. When isAgentInstallationFailed says so, the USMT backup waiting on this agent is
     * updated. No resource name means only the office cleanup runs.
     */
    public void processErrorReportJSON(Hashtable<String,Object> errroReportHash) throws Exception {
        try {
            Long remoteOfficeID = -1L;
            String resName = null;
            String domainName = null;
            Long resID;
            if(errroReportHash.containsKey("OSD_RESOURCE_ID")){
                resID = Long.valueOf(errroReportHash.get("OSD_RESOURCE_ID").toString());
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resID);
                if(!osdResourceDO.isEmpty()){
                    resName = osdResourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
                    domainName = osdResourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
                    remoteOfficeID = (Long) osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID");
                }
                else if(errroReportHash.containsKey("COMPUTER_NAME")){
                    resName = errroReportHash.get("COMPUTER_NAME").toString();
                    domainName = errroReportHash.get("COMPUTER_DOMAIN_NAME").toString();
                    osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resName, domainName);
                    resID = (Long) osdResourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
                    remoteOfficeID = (Long) osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID");
                }
                else{
                    osdLogger.log(Level.WARNING,"invalid resource : {0}",new Object[]{resID});
                }
            }
            else{
                resName = errroReportHash.get("COMPUTER_NAME").toString();
                domainName = errroReportHash.get("COMPUTER_DOMAIN_NAME").toString();
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resName, domainName);
                resID = (Long) osdResourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
                remoteOfficeID = (Long) osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID");
            }
            if(remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
                OSDRemoteOfficeUtil.getInstance().removeComputerFromAgentInstallReqJSON(resID, remoteOfficeID);
            }

            if(resName != null) {
                int taskID = Integer.parseInt(errroReportHash.get("OSD_TASK_ID").toString());
                Hashtable<String, Object> statusHash = new Hashtable<String, Object>();

                // Reports lacking either normalized field take both from INTERNAL_ERROR_CODE and
                // OSD_ERROR_MSG. Hashtable.put rejects null, so such a report must carry those two
                // keys.
                if(!errroReportHash.containsKey("OSD_ERROR_CODE") || !errroReportHash.containsKey("OSD_ERROR_MESSAGE") ) {
                    errroReportHash.put("OSD_ERROR_CODE",errroReportHash.get("INTERNAL_ERROR_CODE"));
                    errroReportHash.put("OSD_ERROR_MESSAGE", errroReportHash.get("OSD_ERROR_MSG"));
                }
                int errorCode = Integer.parseInt(errroReportHash.get("OSD_ERROR_CODE").toString());
                String errorMsg = errroReportHash.get("OSD_ERROR_MESSAGE").toString();
                statusHash.put("OSD_ERROR_CODE", errorCode);
                statusHash.put("OSD_ERROR_MESSAGE", errorMsg);

                if(taskID == 3) {
                    processAgentValidationJSON(resID, statusHash);
                    OSDLogUtil.getInstance().logValidateAgent(resID, resName , domainName, null, null, System.currentTimeMillis(), "COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
                }
                else if(taskID == 1) {
                    processAgentInstallationJSON(resID, statusHash);
                    OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resID, resName, domainName, null, null, System.currentTimeMillis(), "COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
                }
                else if(taskID == 2) {
                    processAgentUnInstallationJSON(resID, statusHash);
                    OSDLogUtil.getInstance().logInstallOrUninstallAgent(false, resID, resName, domainName, null, null, System.currentTimeMillis(), "COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
                }
                else if(taskID == 5) {
                    processDCAgentTaskJSON(resID, statusHash);
                }
                else if(taskID == 15){
                    // Task 15 is treated as an install result and also sets the resource's
                    // AGENT_INSTALLATION_STATUS to 2 with the message as remark. Task 14 sets 3
                    // below.
                    processAgentInstallationJSON(resID, statusHash);
                    processAgentStatus(remoteOfficeID, resID, errroReportHash.get("OSD_ERROR_MESSAGE").toString(), 2);
                    OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resID, resName, domainName, null, null, System.currentTimeMillis(), "COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
                }
                else if(taskID == 14){
                    processAgentCopyStatus(resID, errroReportHash);
                    processAgentStatus(remoteOfficeID, resID, errroReportHash.get("OSD_ERROR_MESSAGE").toString(), 3);
                    OSDLogUtil.getInstance().logCopyAgent(resID, resName, domainName, null, null, System.currentTimeMillis(), "COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
                }
                if(isAgentInstallationFailed(taskID, errorCode)) {
                    OSDUsmtBackupUtil.getInstance().updateAgentInstallErrorinUsmtBackupStatus(resID, taskID, errorCode, errorMsg);
                }
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processErrorReportJSON", e);
        }
    }

    public void processAgentCopyStatus(Long osdResourceID, Hashtable<String,Object> agentCopyHash) throws Exception {
        try{
            // Each of these writers stores the report table under "<resource ID>_<suffix>";
            // example: resource 42 and a copy report use "42_OSD_AGENT_COPY_CACHE". A newer report
            // replaces the older one.
            String agentCopyCacheName = osdResourceID + "_" + "OSD_AGENT_COPY_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentCopyCacheName, agentCopyHash);
        }catch(Exception ex){
            osdLogger.log(Level.WARNING,"Exception in processing Agent copy Status...",ex);
        }
    }

    public void processAgentValidationJSON(Long osdResourceID, Hashtable<String,Object> agentValidationHash) throws Exception {
        try {
            String agentValidationCacheName = osdResourceID + "_" + "OSD_AGENT_VALIDATION_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentValidationCacheName, agentValidationHash);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processAgentValidationJSON", e);
        }
    }

    public void processAgentInstallationJSON(Long osdResourceID, Hashtable<String,Object> agentInstallationHash) throws Exception {
        try {
            String agentInstallationCacheName = osdResourceID + "_" + "OSD_AGENT_INSTALLATION_ERROR_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, agentInstallationHash);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processAgentInstallationJSON", e);
        }
    }

    public void processAgentUnInstallationJSON(Long osdResourceID, Hashtable<String,Object> agentUnInstallationHash) throws Exception {
        try {
            String agentUnInstallationCacheName = osdResourceID + "_" + "OSD_AGENT_UNINSTALLATION_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentUnInstallationCacheName, agentUnInstallationHash);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processAgentUnInstallationJSON", e);
        }
    }

    public void processDCAgentTaskJSON(Long osdResourceID, Hashtable<String,Object> dcAgentTaskHash) throws Exception {
        try {
            String dcAgentTaskCacheName = osdResourceID + "_" + "DC_AGENT_TASK_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(dcAgentTaskCacheName, dcAgentTaskHash);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processDCAgentTaskJSON", e);
        }
    }

    /**
     * Runs the uninstall through AgentInstallServiceProvider only when the resource has a
     * ResourceCredentialMapping row. Without one, or on any exception, an empty table is returned.
     */
    public Hashtable<String, Object> uninstallAgent(Long resID) {
        Hashtable<String, Object> uninstallAgentHash = new Hashtable<String, Object>();
        try {
            DataObject resourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(resID, null);
            if(!resourceCredentialDO.isEmpty() && resourceCredentialDO.getRow("ResourceCredentialMapping") != null) {
                Long credentialID = (Long)resourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID");
                String ipAddress=resourceCredentialDO.getFirstValue("OSDResource", "IP_ADDRESS").toString();
                AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, null, ipAddress, null, null, 1L, "automatic");
                uninstallAgentHash = agentInstallServiceProvider.installOrUninstallAgent(1, false);
                osdLogger.log(Level.INFO,"Agent with ResourceID : "+resID+" uninstalled successfully");
            }
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while uninstalling agent : ", e);
        }
        return uninstallAgentHash;
    }

    /**
     * Sends over the websocket session registered for the client ID. The full JSON is logged at
     * INFO, including any credential fields the payload carries. Send failures are logged and
     * rethrown, which lets callers such as sendDiskInfoRequestDataToAgent record a communication
     * error.
     */
    public void sendDataToAgent(Long clientID, String jsonString) throws Exception {
        try {
            ImageCreationClientManager.sendMessageToClient(clientID, jsonString);
            osdLogger.log(Level.INFO,"Sent message to agent with ClientID {0} : {1} ", new Object[]{clientID, jsonString});
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in sendDataToAgent()", e);
            throw e;
        }
    }

    /**
     * Asks the websocket manager whether a session exists for the client; errors are logged and
     * rethrown.
     */
    public boolean isAgentReachable(Long clientID) throws Exception {
        try {
            boolean isAgentReachable = ImageCreationClientManager.isClientAvailable(clientID);
            osdLogger.log(Level.INFO,"Agent availability for ClientID {0} : {1} ", new Object[]{clientID, isAgentReachable});
            return isAgentReachable;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in isAgentReachable()", e);
            throw e;
        }
    }

    /**
     * Queues any object as qData.queueData under the given queue name and data type, with the
     * current customer and no priority. Failures are logged with the payload and not rethrown.
     */
    public void addDataToQueue(Object queueData, String queueName, int queueDataType, String fileName) {
        try {
            DCQueueData qData        = new DCQueueData();
            qData.queueDataType = queueDataType;
            qData.postTime      = System.currentTimeMillis();
            qData.fileName      = fileName;
            qData.customerID    = CustomerInfoUtil.getInstance().getCustomerId();
            qData.priority      = false;
            qData.queueData     = queueData;
            DCQueueHandler.addToQueue(queueName, qData, (String) null);
        }
        catch (Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while adding data to queue : "+queueData, e);
        }
    }

    /**
     * Upsert keyed on resource ID and STATUS_ID: the first error inserts a row, later errors of
     * the same status overwrite message, code and time. Failures propagate to the caller.
     */
    public void updateErrorRow(Long osdResourceID,int statusCode, String errorMsg, int errorCode) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), statusCode, 0));
        DataObject errorDO = OSDUtil.getInstance().getPersistence().get("AgentCommunicationError", criteria);
        if(errorDO.isEmpty()) {
            Row errorRow = new Row("AgentCommunicationError");
            errorRow.set("OSD_RESOURCE_ID", osdResourceID);
            errorRow.set("STATUS_ID", statusCode);
            errorRow.set("ERROR_MESSAGE", errorMsg);
            errorRow.set("ERROR_CODE", errorCode);
            errorRow.set("UPDATED_TIME", System.currentTimeMillis());
            errorDO.addRow(errorRow);
            OSDUtil.getInstance().getPersistence().add(errorDO);
        }
        else {
            Row errorRow = errorDO.getRow("AgentCommunicationError");
            errorRow.set("ERROR_MESSAGE", errorMsg);
            errorRow.set("ERROR_CODE", errorCode);
            errorRow.set("UPDATED_TIME", System.currentTimeMillis());
            errorDO.updateRow(errorRow);
            OSDUtil.getInstance().getPersistence().update(errorDO);
        }
    }

    /**
     * Builds the agent MST transform only when the file does not exist yet; an existing MST
     * returns 0 without checking its contents. The MSI is copied to the client-data temp folder,
     * generateMST runs with the MST properties, and the temp copy is deleted. The code returned by
     * generateMST is passed back; sendReInstallRequest treats -1 as failure.
     */
    public Long checkAndGenerateAgentMST(HashMap<String,Object> serverHash, String osdAgentMSIPath, String osdAgentMSTPath, String osdAgentInstallationType, Long remoteOfficeID) throws Exception {
        try{
            Hashtable mstProperties;
            if(!(new File(osdAgentMSTPath).exists())) {
                mstProperties = getMSTProperties(serverHash, osdAgentInstallationType, remoteOfficeID);
                Set keys = mstProperties.keySet();
                Properties agentProperties = new Properties();
                for (Object key : keys) {
                    agentProperties.put(key, mstProperties.get(key));
                }
                String tempMSIPath = getAgentMSITemporaryPath() + File.separator + "OSDAgentSetup.msi";
                FileUtils.copyFile(new File(osdAgentMSIPath), new File(tempMSIPath));
                ArrayList properties = new ArrayList(agentProperties.keySet());
                osdLogger.log(Level.INFO, "Agent Properties : {0}", new Object[]{agentProperties});
                Long returnCode = OSDWinAccessProvider.getInstance().generateMST(osdAgentMSIPath, tempMSIPath, osdAgentMSTPath, agentProperties, properties);
                osdLogger.log(Level.INFO, "Agent MST created successfully : {0}", new Object[]{osdAgentMSTPath});
                new File(tempMSIPath).delete();
                return returnCode;
            } else{
                osdLogger.log(Level.INFO, "Agent MST is already created in : {0}", new Object[]{osdAgentMSTPath});
            }
            return 0L;
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while creating agent MST: ", e);
            throw e;
        }
    }

    public String getAgentMSITemporaryPath(){
        return DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator + "temp";
    }

    /**
     * Copies an error report from the computer using the stored credential. A credential ID of -1
     * returns false without trying. The credential details array is used as user name, encrypted
     * password and encryption type, and the password is decrypted just before the copy.
     */
    public boolean copyErrorReport(Long osdResourceID, Long credentialID, String errorFilePath) throws Exception {
        try{
            if(credentialID == -1L) {
                return false;
            }
            Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
            String osdResourceName = osdResourceRow.get("COMPUTER_NAME").toString();
            String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            return OSDWinAccessProvider.getInstance().copyReport(osdResourceName, errorFilePath, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught exception in copyErrorReport() : ",e);
            throw e;
        }
    }

    /**
     * Reads the file as UTF-8, parses it with the same JSON helpers used for live messages and
     * returns the table under "ErrorReport". The result is null when that header is absent.
     */
    public Hashtable<String, Object> getErrorHashFromFileWritten(final String errorFilePath) throws Exception {
        try {
            final String jsonString = FileUtils.readFileToString(new File(errorFilePath), "UTF-8");
            final Hashtable<String, Object> parsedErrorHash = JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(jsonString), new Hashtable<String, Object>());
            final Hashtable<String, Object> errorHash = (Hashtable) parsedErrorHash.get("ErrorReport");
            return errorHash;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getErrorMessageFromFileWritten() : ", e);
            throw e;
        }
    }

    /**
     * Routes multicast responses: 10 join, 11 leave (alive time plus data-completion flag), 12
     * keep-alive, 13 and 14 negative acknowledgement, 15 data acknowledgement. The client ID is
     * passed where the helpers expect a deployment ID. Errors are logged and rethrown.
     */
    public void processMulticastResponse(final Long clientID, final Hashtable<String, Object> responseHash) throws Exception {
        try {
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
                    this.updateMulticastClientAliveTime(taskClientDetailsDO);
                    this.updateMulticastDataCompletion(clientID);
                    break;
                }
                case 12: {
                    this.osdLogger.log(Level.INFO, "Received Keep Alive Response for Client ID : " + clientID);
                    this.updateMulticastClientAliveTime(taskClientDetailsDO);
                    break;
                }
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
     * A second join for the same deployment throws, so each deployment has at most one client
     * details row, starting with zero packet losses.
     */
    public void addMulticastClientDetails(final DataObject taskClientDetailsDO, final Long deploymentID) throws Exception {
        try {
            if (!taskClientDetailsDO.isEmpty()) {
                throw new Exception("!!!!!!! Already received a Group Join Request for this Deployment !!!!!!!");
            }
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
     * Requires a prior join; otherwise it throws instead of creating the row.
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
     * SEQUENCE_NO and DATA_RATE are cast directly to Long, so they must already be Long after
     * parsing. updateNegativeAck parses from text instead.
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
     * Requires a prior join. It returns the new count; example: a stored 4 is saved and returned
     * as 5.
     */
    public Long incrementMulticastClientPacketLossCount(final DataObject taskClientDetailsDO) throws Exception {
        try {
            if (taskClientDetailsDO.isEmpty()) {
                throw new Exception("!!!!!!! Group Join Request not received for this Deployment !!!!!!!");
            }
            final Row taskClientDetailsRow = taskClientDetailsDO.getFirstRow("DeploymentTaskClientDetails");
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
     * Each name builder rejects a null task status ID and appends a fixed suffix; example: 9 gives
     * "9_MULTICAST_NEGATIVE_ACK_CACHE".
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
     * The cache writers and removeMulticastCache skip a null name without error.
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
     * Stores the latest lost sequence number for the task and counts the loss on the client row.
     * Once the count passes 100, on the 101st loss and every one after, a stop request goes to the
     * deployment's client.
     */
    public void updateNegativeAck(final Hashtable<String, Object> responseHash, final Long clientID, final DataObject taskClientDetailsDO) throws Exception {
        try {
            final Long sequenceNo = Long.valueOf(responseHash.get("SEQUENCE_NO").toString());
            final Long taskStatusID = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientID);
            this.updateMulticastSequenceNoCache(this.getMulticastSequenceNoCacheName(taskStatusID), sequenceNo);
            final Long packetLossCount = this.incrementMulticastClientPacketLossCount(taskClientDetailsDO);
            // Too many packet losses: stop the deployment on the client
            if (packetLossCount > 100L) {
                this.sendStopDeploymentJSON(clientID);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updateNegativeAck() : ", e);
            throw e;
        }
    }

    /**
     * Sends validation request type 20 with the agent version and branch office. The result table
     * always has OSD_AGENT_TYPE 7, with code 0 and status true on success, or -1, false and the
     * exception message on failure. Server info is read from the cached table and refreshed when
     * empty.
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
            DataObject osdServerDetails = SyMUtil.getCachedPersistence().get("OSDServerInfo", (Criteria) null);
            if (osdServerDetails.isEmpty()) {
                osdServerDetails = OSDUtil.getInstance().updateServerInfo("OSDServerInfo");
            }
            innerObj.put("OSD_VERSION", osdServerDetails.getFirstValue("OSDServerInfo", "AGENT_VERSION"));
            innerObj.put("BRANCH_OFFICE_ID", remoteOfficeID);
            innerObj.put("BRANCH_OFFICE_NAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));
            requestObj.put("OSDRequest", innerObj);
            errorCode = 0;
            this.sendDataToAgent(clientID, requestObj.toString());
            remarks = I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS", new Object[0]);
        }
        catch (final Exception e) {
            errorCode = -1;
            this.osdLogger.log(Level.WARNING, "Exception in sending validation request...", e);
            validationStatus = false;
            remarks = e.getMessage();
        }
        validationHash.put("OSD_AGENT_VALIDATE_CODE", errorCode);
        validationHash.put("OSD_AGENT_VALIDATE_STATUS", validationStatus);
        validationHash.put("OSD_AGENT_VALIDATE_REMARKS", remarks);
        return validationHash;
    }

    /**
     * When installAgent is false, both 32-bit and 64-bit MSTs are made to exist for the "download"
     * type, and request type 21 with server name, IP and ports is sent. Either generateMST
     * returning -1 reports failure without sending. When installAgent is true nothing is sent and
     * success is reported directly.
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
     * Resolves the deployment's client ID, where -1 means unknown and throws, then sends
     * {"OSDRequest": {"ACTIVE_APPLICATION": 5, "REQUEST_TYPE": 2}} without a deployment ID.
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
     * Sends server identity, build numbers and media version. When the login page lists AD
     * domains, their names are sent too, and the default domain unless it is "dcLocal".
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
     * Share and driver repository replies use the same inner key "ShareRepository" and differ in
     * the outer key and the storage type requested.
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

	public void sendDriverRepositoryJSON(final Long clientID, final Long roID) throws Exception
	{
		try
		{
			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();

			innerObj.put("ShareRepository", this.getShareRepositoryJSONArray(OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue(), roID));
			requestObj.put("DriverRepository", (Object)innerObj);
			this.sendDataToAgent(clientID, requestObj.toString());
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while sending Driver Repository JSON : ", e);
			throw e;
		}
	}

	/**
	 * Reports whether the image name is usable in the chosen repository and whether a driver
	 * repository share is configured.
	 */
	public void sendImageValidationJSON(final Hashtable<String, Object> imageValidationHash, final Long clientID) throws Exception
	{
		try
		{
			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();
			final String imageName = imageValidationHash.get("IMAGE_NAME").toString();
			final Long imageRepoID = Long.valueOf(imageValidationHash.get("SHARE_REPOSITORY_ID").toString());

			innerObj.put("IsValidImageName", (Object)OSDImagingUtil.getInstance().validateImageName(imageName, imageRepoID));
			innerObj.put("IsDriverRepoConfigured", (Object)OSDDriverLibrary.getInstance().isShareConfigured());

			requestObj.put("OfflineImageValidation", (Object)innerObj);
			this.sendDataToAgent(clientID, requestObj.toString());
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while sending Image validation JSON : ", e);
			throw e;
		}
	}

	/**
	 * Request type 1 returns the image creation page path, with ?resID=<id> when the resource is
	 * known by ID or by name and domain. Type 2 returns the help URL for an error code: internal
	 * code 200 means the system error code is used instead. Other types send an empty URL.
	 */
	public void processServerURLRequest(final Hashtable<String, Object> requestURLHash, final Long clientID) throws Exception
	{
		try
		{
			final int requestType = Integer.parseInt(requestURLHash.get("REQUEST_TYPE").toString());

			String responseURL = "";

			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();

			switch (requestType)
			{
				case 1:
				{
					Long osdResourceID = Long.parseLong(requestURLHash.get("OSD_RESOURCE_ID").toString());
					responseURL = "/webclient#/uems/osd/images/create";

					if (osdResourceID == -1L)
					{
						String computerName = requestURLHash.get("COMPUTER_NAME").toString();
						String computerDomainName = requestURLHash.get("COMPUTER_DOMAIN_NAME").toString();
						osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, computerDomainName);
					}

					if (osdResourceID != -1L)
					{
						responseURL = responseURL + "?resID=" + (Object)osdResourceID;
					}

				}
				break;
				case 2:
				{
					int errorCode = Integer.parseInt(requestURLHash.get("INTERNAL_ERROR_CODE").toString());
					errorCode = ((errorCode == 200) ? Integer.parseInt(requestURLHash.get("SYSTEM_ERROR_CODE").toString()) : errorCode);
					responseURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, null);
					break;
				}
			}

			innerObj.put("URL", (Object)responseURL);
			requestObj.put("ServerURLResponse", (Object)innerObj);
			this.sendDataToAgent(clientID, requestObj.toString());
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while sending Image validation JSON : ", e);
			throw e;
		}
	}

	/**
	 * Builds one STORAGE_DETAILS entry per repository of the given storage type and office. Each
	 * entry takes its credential row from the same DataObject, matched by SHARE_CREDENTIAL_ID.
	 */
	public JSONArray getShareRepositoryJSONArray(final int storageType, final Long roID) throws Exception
	{
		try
		{
			final JSONArray shareRepositoryJSONArray = new JSONArray();
			final DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryCredentialDO(storageType, roID);
			final Iterator<Row> shareRepositoryIte = shareRepositoryDO.getRows("ShareRepository");

			while (shareRepositoryIte.hasNext())
			{
				final Row shareRepositoryRow = shareRepositoryIte.next();
				final String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
				final Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
				final String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
				final String fqdn = shareRepositoryRow.get("FQDN").toString();
				final String lastAccess = shareRepositoryRow.get("LAST_ACCESS").toString();

				final Row credentialRow = shareRepositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), (Object)credentialID, 0));

				final Long shareRepositoryID = (Long)shareRepositoryRow.get("SHARE_REPOSITORY_ID");
				final String userName = credentialRow.get("CRD_USERNAME").toString();
				final String password = credentialRow.get("CRD_PASSWORD").toString();
				final int encType = Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString());
				shareRepositoryJSONArray.put(this.getStorageDetailsJSON(shareRepositoryID, shareLocation, credentialID, userName, password, encType, ipAddress, fqdn, lastAccess));
			}

			return shareRepositoryJSONArray;
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while getting Storage Repository JSONArray : ", e);
			throw e;
		}
	}

	/**
	 * Builds the storage entry for one share. STORAGE_TYPE is written as 1 whatever type was
	 * requested. LAST_ACCESS must be numeric text. The domain comes from the managed domain linked
	 * to the credential. The stored, still-encrypted password is sent under DESCRIPTION with its
	 * ENC_TYPE.
	 */
	public JSONObject getStorageDetailsJSON(final Long shareRepositoryID, final String saveLocation, final Long credentialID, final String userName, final String password, final int encType, final String ipAddress, final String fqdn, final String lastAccess) throws Exception
	{
		try
		{
			final JSONObject storageDetails = new JSONObject();
			storageDetails.put("SHARE_REPOSITORY_ID", (Object)shareRepositoryID);
			storageDetails.put("SAVE_LOCATION", (Object)saveLocation);
			storageDetails.put("STORAGE_TYPE", 1);
			storageDetails.put("IP_ADDRESS", (Object)ipAddress);
			storageDetails.put("FQDN", (Object)fqdn);
			storageDetails.put("LAST_ACCESS", Integer.parseInt(lastAccess));
			final Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), (Object)credentialID, 0);
			final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			String computerName = "";

			// Host part of the UNC path (\\host or \\host\share...)
			if (saveLocation.indexOf("\\", 2) == -1)
			{
				// Example: "\\\\srv" has no later backslash and gives "srv"; "\\\\srv\\share" is
				// cut at the backslash after the host, also giving "srv".
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
			}
			else
			{
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
			}

			storageDetails.put("ID", (Object)credentialID);
			storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
			storageDetails.put("COMPUTER_NAME", (Object)computerName);
			storageDetails.put("NAME", (Object)userName);
			storageDetails.put("DESCRIPTION", (Object)password);
			storageDetails.put("ENC_TYPE", encType);
			return new JSONObject().put("STORAGE_DETAILS", (Object)storageDetails);
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while getting Storage details JSON : ", e);
			throw e;
		}
	}

	/**
	 * Sends request type 23 and logs success once the message is handed to the socket; failures
	 * are logged only.
	 */
	public void sendUninstallAgentRequest(final Long clientID)
	{
		try
		{
			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();
			innerObj.put("ACTIVE_APPLICATION", 1);
			innerObj.put("REQUEST_TYPE", 23);
			requestObj.put("OSDRequest", (Object)innerObj);
			this.sendDataToAgent(clientID, requestObj.toString());
			this.osdLogger.log(Level.INFO, "Agent with ResourceID : " + clientID + " uninstalled successfully");
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while uninstalling agent : ", e);
		}
	}

	/**
	 * An empty request JSON from OSDShareRepository means there is nothing to validate, and
	 * nothing is sent. The agent's answer returns as ShareValidateResponse.
	 */
	public void sendShareValidationReqeust(final Long clientID, final Long shareRepositoryID)
	{
		try
		{
			final JSONObject shareValidationReqJSON = OSDShareRepository.getInstance().getShareValidateReqJSON(shareRepositoryID);

			if (shareValidationReqJSON.length() > 0)
			{
				this.sendDataToAgent(clientID, shareValidationReqJSON.toString());
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while share validation request to  agent : ", e);
		}
	}

	/**
	 * A successful check (STATUS 1) stores the repository's free size and availability. Every
	 * response is cached as JSON text under "ShareValidateResponse_<id>" for whoever waits on it.
	 * The old entry is removed first so a reader never sees the previous answer.
	 */
	private void processShareValidationRequest(final Hashtable<String, Object> parsedJsonContent, final Long osdResourceID) throws Exception
	{
		try
		{
			final Long shareRepositoryID = Long.parseLong(parsedJsonContent.get("SHARE_REPOSITORY_ID").toString());
			final Long repositoryFreeSize = Long.parseLong(parsedJsonContent.get("REPOSITORY_FREE_SIZE").toString());
			final int status = Integer.parseInt(parsedJsonContent.get("STATUS").toString());
			final int internalErrorCode = Integer.parseInt(parsedJsonContent.get("INTERNAL_ERROR_CODE").toString());
			final int systemErrorCode = Integer.parseInt(parsedJsonContent.get("SYSTEM_ERROR_CODE").toString());
			final String message = parsedJsonContent.get("OSD_STATUS_MSG").toString();

			if (status == 1)
			{
				final DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID);

				if (!shareRepoDO.isEmpty())
				{
					final Row row = shareRepoDO.getFirstRow("ShareRepository");
					row.set("REPOSITORY_FREE_SIZE", (Object)repositoryFreeSize);
					row.set("LAST_UPDATE_TIME", (Object)System.currentTimeMillis());
					row.set("IS_SHARE_AVAILABLE", (Object)(status == 1));
					shareRepoDO.updateRow(row);
					OSDUtil.getInstance().getPersistence().update(shareRepoDO);
				}
			}

			final JSONObject shareValidationJSON = new JSONObject();
			shareValidationJSON.put("SHARE_REPOSITORY_ID", (Object)shareRepositoryID);
			shareValidationJSON.put("REPOSITORY_FREE_SIZE", (Object)repositoryFreeSize);
			shareValidationJSON.put("STATUS", status);
			shareValidationJSON.put("INTERNAL_ERROR_CODE", internalErrorCode);
			shareValidationJSON.put("SYSTEM_ERROR_CODE", systemErrorCode);
			shareValidationJSON.put("OSD_STATUS_MSG", (Object)message);

			final String cacheName = "ShareValidateResponse_" + osdResourceID;
			final CacheAccessAPI cacheAccessAPI = ApiFactoryProvider.getCacheAccessAPI();
			cacheAccessAPI.removeCache(cacheName);
			cacheAccessAPI.putCache(cacheName, (Object)shareValidationJSON.toString());
		}
		catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in processing share validation response from agent : ", ex);
		}
	}

	/**
	 * Sets the resource's remark and AGENT_INSTALLATION_STATUS when the resource exists; errors
	 * are logged and rethrown.
	 */
	public void processAgentStatus(final Long branchOfficeID, final Long osdResourceID, final String remarks, final int agentInstallStatus) throws Exception
	{
		try
		{
			final DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);

			if (!resourceDO.isEmpty())
			{
				final Row resourceRow = resourceDO.getFirstRow("OSDResource");
				resourceRow.set("REMARKS", (Object)remarks);
				resourceRow.set("AGENT_INSTALLATION_STATUS", agentInstallStatus);
				resourceDO.updateRow(resourceRow);
				OSDUtil.getInstance().getPersistence().update(resourceDO);
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception in updating osd-resource details for resource - {0}, {1}", new Object[] { osdResourceID, e });
			throw e;
		}
	}

	/**
	 * Collects the MSI properties that configure an agent: server names, addresses and ports,
	 * websocket ports, protocol (https when secure communication is on), branch office, customer
	 * names, install type and the two auth values. On any exception the partly filled table is
	 * returned and the MST is built from it.
	 */
	public Hashtable getMSTProperties(final HashMap<String, Object> serverHash, final String osdAgentInstallationType, final Long remoteOfficeID) {
		final Hashtable mstHash = new Hashtable();

		try {
			final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			final Properties webSettingsProps = WebServerUtil.getWebServerSettings(Boolean.valueOf(false));
			OSDUtil.getInstance().updateDefaultCustomerIsLogoEnable(customerID);
			final Properties customerInfoProps = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
			final Properties  dcServerInfoProps= SyMUtil.getDCServerInfo();
			mstHash.put("SERVERNAME", serverHash.get("SERVER_FQDN").toString());
			mstHash.put("SERVERIPADDRESS", serverHash.get("SERVER_MAC_IPADDR").toString());
			mstHash.put("SERVERSECIPADDRESS", serverHash.get("SERVER_SEC_IPADDR").toString());
			mstHash.put("SERVERPORT", serverHash.get("SERVER_PORT").toString());
			mstHash.put("SERVERFLATNAME", serverHash.get("SERVER_MAC_NAME").toString());
			mstHash.put("SERVERSECUREPORT", serverHash.get("HTTPS_PORT").toString());
			mstHash.put("Manufacturer", "ExampleVendor");
			mstHash.put("AGENTVERSION", serverHash.get("AGENT_VERSION").toString());
			mstHash.put("ProductVersion", serverHash.get("AGENT_VERSION").toString());
			mstHash.put("WSPORT", webSettingsProps.getProperty("ws.port"));
			mstHash.put("WSSPORT", webSettingsProps.getProperty("wss.port"));
			mstHash.put("SERVERINSTALLTIME", dcServerInfoProps.get("SERVER_HASH_ID").toString());
			mstHash.put("ISWSCLIENTCONNECTED", "0");
			mstHash.put("WSPOLLTIME", "15000");
			mstHash.put("WSTIMEOUT", "18000000");

			if (OSDUtil.getInstance().getSecureCommunicationStatus()) {
				mstHash.put("SERVERPROTOCOL", "https");
			} else {
				mstHash.put("SERVERPROTOCOL", "http");
			}

			mstHash.put("ENABLEREMOTEOFFICEMGMT", "no");
			mstHash.put("REMOTEOFFICEID", remoteOfficeID.toString());
			mstHash.put("REMOTEOFFICENAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));
			mstHash.put("ENABLEPROXY", "no");
			mstHash.put("ALLUSERS", "1");
			mstHash.put("ENABLESILENT", "YES");
			mstHash.put("MSPNAME", customerInfoProps.get("MSP_NAME").toString());
			mstHash.put("CUSTOMERNAME", customerInfoProps.get("CUSTOMER_NAME").toString());
			mstHash.put("CUSTOMERID", customerID.toString());
			mstHash.put("MSIRESTARTMANAGERCONTROL", "Disable");
			mstHash.put("AGENTINSTALLSTATUS", osdAgentInstallationType);
			final Properties authProps = OSDUtil.getInstance().getAuthProperties();
			mstHash.put("VALUE1", authProps.get("VALUE1").toString());
			mstHash.put("VALUE2", authProps.get("VALUE2").toString());
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception in getting MST properties...", e);
		}

		return mstHash;
	}

	/**
	 * Processes a queued agent-install message. The four error-report headers go to
	 * processErrorReportJSON, and AgentInstallation goes to processAgentInstallJSONStatus with the
	 * whole parsed message. Other headers are skipped. Unlike processIncomingAgentData, exceptions
	 * are rethrown to the queue consumer.
	 */
	public void processAgentInstall(final String incomingJSON) throws Exception {
		try {
			final Object json = JSONCreator.getInstance().getJson(incomingJSON);
			final JSONParser parser = JSONParser.getInstance();
			final Hashtable<String, Object> parsedJson = parser.parseJson(json, new Hashtable<String, Object>());

			for (Enumeration<String> headers = parsedJson.keys(); headers.hasMoreElements(); ) {
				final String incomingJSONHeader = headers.nextElement();
				final Hashtable<String, Object> parsedJsonContent = (Hashtable)parsedJson.get(incomingJSONHeader);

				switch (incomingJSONHeader)
				{
					case "ROAgentInstallStatus":
					case "ErrorReportDC":
					case "ErrorReport":
					case "ROAgentErrorReport":
					{
						this.osdLogger.log(Level.INFO, "Received JSON for ErrorReport...");
						this.processErrorReportJSON(parsedJsonContent);
						continue;
					}
					case "AgentInstallation":
					{
						this.osdLogger.log(Level.INFO, "Received JSON for Agent Installation Status...");
						this.processAgentInstallJSONStatus(parsedJson, parsedJsonContent);
						continue;
					}
				}
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office Agent install status JSON..." + e);
			throw e;
		}
	}

	private void processAgentInstallJSONStatus(final Hashtable<String, Object> parsedJson, final Hashtable<String, Object> parsedJsonContent) throws Exception
	{
		try
		{
			// The same message must hold a ComputerDetails header. Its resource ID, or name and
			// domain, and its branch office (1 when absent) are copied into the installation
			// content before the install is counted and stored.
			final Hashtable<String, Object> computerDetails = (Hashtable)parsedJson.get("ComputerDetails");

			if (computerDetails.containsKey("OSD_RESOURCE_ID"))
			{
				parsedJsonContent.put("OSD_RESOURCE_ID", computerDetails.get("OSD_RESOURCE_ID"));
			}
			else
			{
				parsedJsonContent.put("COMPUTER_NAME", computerDetails.get("COMPUTER_NAME"));
				parsedJsonContent.put("COMPUTER_DOMAIN_NAME", computerDetails.get("COMPUTER_DOMAIN_NAME"));
			}

			if (computerDetails.containsKey("BRANCH_OFFICE_ID"))
			{
				parsedJsonContent.put("BRANCH_OFFICE_ID", computerDetails.get("BRANCH_OFFICE_ID"));
				OSDMETrackUtil.getInstance().invokeAgentInstallationSuccessMETrackListener(parsedJsonContent.get("OS_NAME").toString(), parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString(), Long.valueOf(computerDetails.get("BRANCH_OFFICE_ID").toString()));
			}
			else
			{
				parsedJsonContent.put("BRANCH_OFFICE_ID", 1L);
				OSDMETrackUtil.getInstance().invokeAgentInstallationSuccessMETrackListener(parsedJsonContent.get("OS_NAME").toString(), parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString(), 1L);
			}

			this.populateAgentAndComputerDetails(parsedJsonContent);
			final ArrayList imagingAgentTypes = new ArrayList<String>(Arrays.asList("download", "ro_download"));

			// For the imaging install types "download" and "ro_download", a computer that has no
			// image and no earlier record gets an ImagingAgentInstalled row.
			if (parsedJsonContent.containsKey("OSD_AGENT_INSTALLATION_STATUS") && imagingAgentTypes.contains(parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString()))
			{
				final Long resourceId = this.getResourceIDFromJSON(parsedJsonContent);
				final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), (Object)resourceId, 0);
				final DataObject imageDo = OSDImagingUtil.getInstance().getImageDO(imageCriteria);
				final Criteria imageAgentInstalledCriteria = new Criteria(Column.getColumn("ImagingAgentInstalled", "OSD_RESOURCE_ID"), (Object)resourceId, 0);
				final DataObject imageAgentInstalledDo = OSDImagingUtil.getInstance().getImagingAgentInstalledDo(imageAgentInstalledCriteria);

				if (imageDo.isEmpty() && imageAgentInstalledDo.isEmpty())
				{
					final Row row = new Row("ImagingAgentInstalled");
					row.set("OSD_RESOURCE_ID", (Object)resourceId);
					imageAgentInstalledDo.addRow(row);
					OSDUtil.getInstance().getPersistence().update(imageAgentInstalledDo);
				}
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office Agent install status JSON..." + e);
			throw e;
		}
	}

	/**
	 * USMT install types give 4, and every other value, listed or not, gives 1. A null status
	 * makes the string switch throw NullPointerException, which is logged, and 1 is returned.
	 */
	public int getAgentTypeFromAgentInstallStatus(final String agentInstallStatus) {
		int agentType = 1;

		try {
			switch (agentInstallStatus) {
				case "ro_download":
				case "remoteOffice":
				case "download":
				case "automatic":
				case "dcAgent": {
					agentType = 1;
					break;
				}
				case "usmt_ro_download":
				case "usmtRemoteOffice":
				case "usmtDownload":
				case "usmtAutomatic": {
					agentType = 4;
					break;
				}
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception IN getAgentTypeFromAgentInstallStatus : ", e);
		}

		return agentType;
	}

}
