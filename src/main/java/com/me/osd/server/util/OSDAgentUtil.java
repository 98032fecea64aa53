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

/**
 * Agent-facing OSD utility: deployment listener hookup, agent install and metadata files,
 * and the routing of incoming agent JSON to the handlers that process each message type.
 */
public class OSDAgentUtil {


    private static OSDAgentUtil osdAgentUtil = null;

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Set<DeploymentListener> deploymentListeners = new HashSet();


    public static synchronized OSDAgentUtil getInstance() {
        if (osdAgentUtil == null) {
            osdAgentUtil = new OSDAgentUtil();
        }
        return osdAgentUtil;
    }

    /**
     * The listener set is filled with one default listener on first use, but only operation 0 does
     * any work, and it uses a fresh listener instance rather than the set.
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
     * Queues an immediate task of operation type 11 for the listed devices; failures are logged
     * and not reported back to the caller.
     */
    public void startAgentInstallation(ArrayList<Long> resourceList, String userName, Long credentialID) {
        try {
            osdLogger.log(Level.INFO, "Initiating agent installation for resources {0} by user {1}", new Object[]{resourceList, userName});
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
     * Writes agentInstallData.json with STATE 1 and the resolved resource ID. Null names are
     * logged and ignored; all other failures are logged, not thrown.
     */
    public void updateAgentData(String domainName, String resourceName) {
        try {
            if (domainName == null || resourceName == null) {
                osdLogger.log(Level.INFO, "Failed to update agent data : domain name is : {0} and resource name is : {1}", new Object[]{domainName, resourceName});
                return;
            }
            Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName, domainName);
            Hashtable<String, Object> agentInstallHash = new Hashtable<>();
            String osdDomainsResourceDirectory = this.getOSDDomainResourcesDir(domainName, resourceName);
            agentInstallHash.put("STATE", 1);
            agentInstallHash.put("OSD_RESOURCE_ID", resourceID);
            writeAgentDataToFile(osdDomainsResourceDirectory, "agentInstallData", agentInstallHash);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updateAgentData : ", e);
        }
    }


    /**
     * The caller's hash is modified in place: OSD_RESOURCE_ID and OSD_IMAGE_REQUEST_FILE_PATH are
     * added before it is written. A resource ID of -1 means no file is written.
     */
    public void updateAgentMetaData(String domainName, String resourceName, Hashtable<String, Object> agentInstallHash) {
        try {
            Long resourceID = OSDUtil.getInstance().getOSDResourceID(resourceName, domainName);
            if (resourceID != -1) {
                String osdDomainsResourceDirectory = this.getOSDDomainResourcesDir(domainName, resourceName);
                agentInstallHash.put("OSD_RESOURCE_ID", resourceID);
                // The request path is <OSD client data dir>/<resourceID>.json, for example
                // ".../42.json" for resource 42.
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
     * Builds client-data/domains/<domain>/osdresources/<resource> for the default customer,
     * creating it when absent, and returns its absolute path. A null name throws here and the
     * exception is logged and rethrown.
     */
    private String getOSDDomainResourcesDir(String domainName,String resourceName)throws Exception{
        try{
            Long customerID =  CustomerInfoUtil.getInstance().getDefaultCustomer();
            String domainsPath = DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "domains";
            // Domain and resource names are lowercased, so names differing only in case share one
            // directory.
            File osdDirectory = new File(domainsPath + File.separator+ domainName.toLowerCase() + File.separator + "osdresources" + File.separator + resourceName.toLowerCase());
            File domainsDirectory = new File(domainsPath);
            File domainDirectory = new File(domainsDirectory, domainName.toLowerCase());
            // Both the domain and the resource must resolve strictly under their parent
            // directories; a name that climbs out with ".." or is empty is rejected before any
            // directory is created.
            if (!isInsideDirectory(domainDirectory, domainsDirectory) || !isInsideDirectory(osdDirectory, new File(domainDirectory, "osdresources"))) {
                throw new IOException("Invalid domain name or resource name : " + domainName + " , " + resourceName);
            }
            if (!osdDirectory.exists()) {
                // The result of mkdirs is not checked; if creation fails, the path is still
                // returned and the later file write reports the error.
                osdDirectory.mkdirs();
            }
            return osdDirectory.getAbsolutePath();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getOSDDomainResourcesDir : ", e);
            throw e;
        }
    }

    private boolean isInsideDirectory(File directory, File baseDirectory) throws IOException {
        // The trailing separator keeps a sibling such as "domainsX" from matching base "domains";
        // canonical paths resolve ".." and links first, so a name like "../x" fails the check.
        return directory.getCanonicalPath().startsWith(baseDirectory.getCanonicalPath() + File.separator);
    }

    private String getOSDImageRequestDir(Long resourceID)throws Exception{
        try{
            return (OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + resourceID + ".json");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getOSDImageRequestDir : ", e);
            throw e;
        }
    }

    /**
     * Writes the hash as an OSDAgentParams data object rendered to JSON, replacing any earlier
     * file. Only IOException is logged here; other exceptions pass through unlogged.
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
            // Row IDs are assigned 1, 2, 3 and so on in the hash's key iteration order, which is
            // not the insertion order, so the ID given to a parameter can differ between runs.
            int count = 1;
            for (String key : keys) {
                Row agentDataRow = new Row("OSDAgentParams");
                agentDataRow.set("OSD_AGENT_PARAM_ID", count);
                agentDataRow.set("PARAM_NAME", key);
                agentDataRow.set("PARAM_VALUE", agentInstallHash.get(key));
                agentDataDO.addRow(agentDataRow);
                count++;
            }
            org.apache.commons.io.FileUtils.writeStringToFile(agentDataFile, (Do2JsonConverter.getJsonString(agentDataDO).toString()), "UTF-8");
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Exception in writeAgentDataToFile : ", e);
            throw e;
        }
    }

    /**
     * Writes {"AgentResourceState": {...}} with every key of the hash under that header, replacing
     * any earlier file.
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


    public void processIncomingAgentData(String incomingJSON) throws Exception {
        processIncomingAgentData(incomingJSON, null);
    }

    /**
     * Each top-level key of the incoming JSON is a message type and is routed on its own, so one
     * message may trigger several handlers in hash order. Any exception, including the missing
     * client ID checks, stops the remaining keys and is only logged.
     */
    public void processIncomingAgentData(String incomingJSON, Long clientID) throws Exception {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            Enumeration headers = parsedJson.keys();
            String incomingJSONHeader;
            while (headers.hasMoreElements()) {
                incomingJSONHeader = (String) headers.nextElement();
                Hashtable<String, Object> parsedJsonContent = (Hashtable) parsedJson.get(incomingJSONHeader);
                switch (incomingJSONHeader) {
                    case "AgentRegistration": {
                        osdLogger.log(Level.INFO, "Received JSON for Agent Registration - WebSocket Connection...");
                        if (clientID == null) {
                            throw new Exception("Client ID null for incoming data.. Cannot proceed further..");
                        }
                        // Disk information is requested only when no USMT backup is pending for
                        // this client.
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
                        JSONObject jsonObject = (JSONObject) json;
                        // The raw JSON is passed on with ClientID added, alongside the parsed
                        // form, so the handler receives both.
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
                        parsedJsonContent.put("ClientID", clientID);
                        JSONObject usmtQueueData = new JSONObject(parsedJsonContent);
                        // The client ID followed by nanoTime gives a per-message file name, such
                        // as "12" + "98765" -> "1298765-usmt.txt"; the ID and time are joined
                        // without a separator.
                        String usmtQueueFileName = clientID + System.nanoTime() + "-usmt.txt";
                        this.addDataToUsmtProgressQueue(usmtQueueData.toString(), usmtQueueFileName);
                        break;
                    }
                    case "AgentInstallation":
                    case "ROAgentInstallStatus":
                    case "ErrorReport":
                    case "ErrorReportDC":
                    case "ROAgentErrorReport": {
                        osdLogger.log(Level.INFO, "Received JSON for Agent Status...");
                        String agentInstallReqFileName = "osdAgent_" + System.nanoTime() + ".txt";
                        // Status and error messages are queued as the full raw JSON, not just this
                        // section.
                        this.addDataToQueue(incomingJSON, "osd-agent-install-queue", 1, agentInstallReqFileName);
                        break;
                    }
                    case "ComputerDetails": {
                        osdLogger.log(Level.INFO, "Received JSON for Computer Details...");
                        Hashtable computerDetailsJSON = (Hashtable) parsedJson.get("ComputerDetails");
                        // A resource ID, when present, identifies the computer; otherwise its name
                        // and domain are used instead.
                        if (computerDetailsJSON.containsKey("OSD_RESOURCE_ID")) {
                            parsedJsonContent.put("OSD_RESOURCE_ID", computerDetailsJSON.get("OSD_RESOURCE_ID"));
                        } else {
                            parsedJsonContent.put("COMPUTER_NAME", computerDetailsJSON.get("COMPUTER_NAME"));
                            parsedJsonContent.put("COMPUTER_DOMAIN_NAME", computerDetailsJSON.get("COMPUTER_DOMAIN_NAME"));
                        }
                        if (computerDetailsJSON.containsKey("BRANCH_OFFICE_ID")) {
                            parsedJsonContent.put("BRANCH_OFFICE_ID", computerDetailsJSON.get("BRANCH_OFFICE_ID"));
                        } else {
                            // A missing branch office ID defaults to 1.
                            parsedJsonContent.put("BRANCH_OFFICE_ID", 1L);
                        }
                        populateAgentAndComputerDetails(parsedJsonContent);
                        break;
                    }
                    case "ImageUserAccounts": {
                        osdLogger.log(Level.INFO, "Received JSON for Computer Details...");
                        populateUserAccountsInImage(parsedJsonContent);
                        break;
                    }
                    case "InProgress": {
                        osdLogger.log(Level.INFO, "Received JSON for InProgress details...");
                        // With a null client ID the file name begins with "null".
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
                        // These handlers take the section from a fresh parse of the raw JSON,
                        // since they expect a JSONObject rather than the parsed Hashtable.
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
                        OSDDriverLibraryUtil.getInstance().driverCopyStatusFromAgent(parsedJsonContent, clientID);
                        break;
                    }
                    case "LicenseValidation": {
                        osdLogger.log(Level.INFO, "Received JSON for OSD Manual License Validation...");
                        validateLicenseRequestJSON(clientID, parsedJsonContent);
                        break;
                    }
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
                        // BRANCH_OFFICE_ID must be present and numeric, or the exception ends
                        // processing of this message.
                        Long roID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                        String rofileName = "ro_" + roID + "_" + System.nanoTime() + ".txt";
                        OSDRemoteOfficeUtil.getInstance().addDataToImgReplicationQueue(incomingJSON, rofileName, "osd-imgrep-progress-queue", 1);
                        break;
                    }
                    case "OSDDSImageOperationStatus": {
                        osdLogger.log(Level.INFO, "Received JSON for DS File Operation Status...");
                        String dSfileOperationFile = "osdDSFileOperation_" + System.nanoTime() + ".txt";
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
                    // Unknown message types are ignored without logging.
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processIncomingAgentData()", e);
        }
    }


    /**
     * Replies to an agent asking whether deployment content is ready at its remote office.
     * Packages of type 1 or 2 are sent when replicated; otherwise the agent is told to wait. For
     * other types, with driver replication requested, a status reply goes out only while drivers
     * are not yet replicated.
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
                if (!deploymentDO.isEmpty()) {
                    Long templateID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID");
                    // DRIVER_REPLICATION and PACKAGE_TYPE are read only for non-default offices
                    // with an existing deployment; a missing key throws and is logged.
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

}
