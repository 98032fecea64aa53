package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public Row addDriverInstallationRow (Row driverDetailsRow, ArrayList hardwareIDList, ArrayList compatibleIDList, Long deploymentID, int driverStatus) throws Exception {
        try {
            Row driverInstallationRow = new Row("PDDriverInstallation");
            driverInstallationRow.set("DRIVER_ID", driverDetailsRow.get("DRIVER_ID"));
            driverInstallationRow.set("DEPLOYMENT_ID", deploymentID);
            driverInstallationRow.set("STATUS", driverStatus);
            // Only statuses 1 and 0 get REMARKS; any other status leaves the column unset.
            if(driverStatus == 1) {
                driverInstallationRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
            }
            else if(driverStatus == 0) {
                String errorMsg = OSDDriverRemoteRepositoryUtil.getInstance().getReplicationFailedMsgIfFailed(hardwareIDList, compatibleIDList, deploymentID);
                driverInstallationRow.set("REMARKS", errorMsg == null ? I18N.getMsg("osd.drivers.missed.MISSED_DRIVER", new Object[0]) : errorMsg);
                // A replication failure message overrides the missing-driver outcome and stores
                // status 2, so callers must read STATUS from the row rather than assume it equals
                // driverStatus.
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
     * Adds the driver, one AdditionalDriverDetails row per hardware ID (ID_TYPE 1) and per
     * compatible ID (ID_TYPE 2), and the installation row, all to the caller's DataObject; nothing
     * is persisted here.
     */
    public DataObject addNewDriver(String driverName, String driverDescription, ArrayList hardwareIDList, ArrayList compatibleIDList, int driverStatus, Long deploymentID, DataObject driverInstallationDO, String primaryHardwareID) throws Exception {
        try {
            Row driverDetailsRow = new Row("DeploymentDriverDetails");
            driverDetailsRow.set("DRIVER_NAME", driverName);
            driverDetailsRow.set("DESCRIPTION", driverDescription);
            // The details row must be in the DataObject before its DRIVER_ID is copied into child
            // rows, because the child rows refer to that value.
            driverInstallationDO.addRow(driverDetailsRow);
            Iterator hardwareIDIte = hardwareIDList.iterator();
            while(hardwareIDIte.hasNext()) {
                String hardwareID = hardwareIDIte.next().toString();
                Row additionalDriverDetailsRow = new Row("AdditionalDriverDetails");
                additionalDriverDetailsRow.set("DRIVER_ID", driverDetailsRow.get("DRIVER_ID"));
                additionalDriverDetailsRow.set("ID", hardwareID);
                additionalDriverDetailsRow.set("ID_TYPE", 1);
                // The comparison ignores case, and primaryHardwareID must not be null; if several
                // hardware IDs match, each is flagged as default.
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

    public boolean isAgentInstallationFailed(int taskID, int errorCode) throws Exception {
        boolean status = false;
        try {
            // A taskID that matches no case leaves status false, so unknown tasks are never
            // reported as failed.
            switch (taskID) {
                case 3: //Agent Validation
                        // Validation treats 0, 2, 1638, 80001 to 80004 and 80007 as outcomes that
                        // are not failures; any other code, including a negative one, marks the
                        // agent as failed.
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
     * Caches the agent's reported status per resource and task, logs it, and flags USMT backup
     * failures; every exception is logged and swallowed, so callers never see a failure.
     */
    public void processErrorReportJSON(Hashtable<String,Object> errroReportHash) throws Exception {
        try {
            Long remoteOfficeID = -1L;
            String resName = null;
            String domainName = null;
            Long resID;
            // When OSD_RESOURCE_ID is given but unknown, the computer name and domain in the
            // report are used to look the resource up again.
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
                    // Nothing is processed further for this report because resName stays null.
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
            // remoteOfficeID stays -1 when the resource lookup by OSD_RESOURCE_ID finds nothing
            // and the hash has no COMPUTER_NAME, so only resources tied to a branch office above
            // LOCAL_OFFICE are removed from the agent install request JSON.
            if(remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
                OSDRemoteOfficeUtil.getInstance().removeComputerFromAgentInstallReqJSON(resID, remoteOfficeID);
            }

            // resName is still null only in that unresolved case, so no status is cached or logged
            // for a report that names no known resource.
            if(resName != null) {
                int taskID = Integer.parseInt(errroReportHash.get("OSD_TASK_ID").toString());
                Hashtable<String, Object> statusHash = new Hashtable<String, Object>();

                // Agents report either OSD_ERROR_CODE and OSD_ERROR_MESSAGE or the
                // INTERNAL_ERROR_CODE and OSD_ERROR_MSG pair; if either of the first two keys is
                // absent, both are overwritten from the second pair, and a report with neither
                // pair fails at the parse below and is only logged.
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
                    processAgentInstallationJSON(resID, statusHash);
                    processAgentStatus(remoteOfficeID, resID, errroReportHash.get("OSD_ERROR_MESSAGE").toString(), 2);
                    OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resID, resName, domainName, null, null, System.currentTimeMillis(), "COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
                }
                else if(taskID == 14){
                    processAgentCopyStatus(resID, errroReportHash);
                    processAgentStatus(remoteOfficeID, resID, errroReportHash.get("OSD_ERROR_MESSAGE").toString(), 3);
                    OSDLogUtil.getInstance().logCopyAgent(resID, resName, domainName, null, null, System.currentTimeMillis(), "COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
                }
                // Task 4 and any unlisted task still reach this check; task 4 counts as failed for
                // every code except 80005, so it updates the USMT backup status, while unlisted
                // tasks never do.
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
            // The cache key is the resource ID plus a fixed suffix, so a later report for the same
            // resource and task replaces the earlier one.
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
     * Returns an empty table when the resource has no credential mapping or the uninstall throws,
     * so an empty result means nothing was attempted or the attempt failed.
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
     * Queue failures are logged and dropped; the data is not retried.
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
     * Keeps at most one AgentCommunicationError row per resource and status: a new row is inserted
     * the first time, and later calls overwrite its message, code and time.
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
            // If more than one row matches, only the first is updated.
            Row errorRow = errorDO.getRow("AgentCommunicationError");
            errorRow.set("ERROR_MESSAGE", errorMsg);
            errorRow.set("ERROR_CODE", errorCode);
            errorRow.set("UPDATED_TIME", System.currentTimeMillis());
            errorDO.updateRow(errorRow);
            OSDUtil.getInstance().getPersistence().update(errorDO);
        }
    }

    /**
     * The MST is generated only when no file exists at osdAgentMSTPath, so changed server settings
     * are not applied until that file is deleted; 0 is returned when generation is skipped.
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
                // The MSI is copied to the client-data temp directory and the transform is
                // generated against that copy; the copy is deleted only after success, so a
                // failure leaves it in place.
                String tempMSIPath = getAgentMSITemporaryPath() + File.separator + "OSDAgentSetup.msi";
                FileUtils.copyFile(new File(osdAgentMSIPath), new File(tempMSIPath));
                // The property names are passed as a separate list alongside the values; the list
                // follows the Properties key order, not the order from getMSTProperties.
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

    public boolean copyErrorReport(Long osdResourceID, Long credentialID, String errorFilePath) throws Exception {
        try{
            // A credential ID of -1 means no credential is stored, so the report copy is skipped
            // and false is returned.
            if(credentialID == -1L) {
                return false;
            }
            Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
            String osdResourceName = osdResourceRow.get("COMPUTER_NAME").toString();
            String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            // credentialDetails is read as user name, encrypted password and the key type used to
            // decrypt it, in that order, so the third entry must be an integer string.
            return OSDWinAccessProvider.getInstance().copyReport(osdResourceName, errorFilePath, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught exception in copyErrorReport() : ",e);
            throw e;
        }
    }

}
