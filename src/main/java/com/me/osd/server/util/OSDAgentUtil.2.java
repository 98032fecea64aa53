package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Handles the agent's manual computer name request. With IS_SAVE 1 it records the name;
     * otherwise it replies with whether the name already exists. Missing keys or non-numeric
     * values throw, and the exception is only logged here.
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
            // The deployment id is always replaced by the one in the looked-up DeploymentDetails
            // row. The client's DEPLOYMENT_ID, or -1 when absent, only narrows that lookup.
            deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");

            // For sending JSON
            JSONObject manualComputerNameValidation = new JSONObject();
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("TEMPLATE_ID", templateID);
            // Starts empty so that, when the AD check is skipped, DYNAMIC_COMPUTER_NAME is sent as
            // an empty string and the comparison below has a non-null value.
            computerName = "";
            boolean isAdCheckEnabled = Integer.parseInt(parsedJsonContent.get("IS_AD_CHECK_ENABLED").toString()) == 1;
            int isSave = Integer.parseInt(parsedJsonContent.get("IS_SAVE").toString());
            int isComputerNameAssigned = Integer.parseInt(parsedJsonContent.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
            // Once the agent reports the manual name as assigned, the cached entry for this
            // deployment is dropped. The -1 guard skips deployments that could not be resolved.
            if(isComputerNameAssigned == 1 && deploymentId != -1L){
                OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentId);
            }
            // The AD lookup runs only while validating, not when saving. When saving, no response
            // is sent to the agent, so the check result would be unused.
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
            // A save updates only usage tracking and the stored name. The validation response is
            // built but sent only in the non-save branch.
            if(isSave == 1){
            	Properties props = new Properties();
            	props.put("STATUS", "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT");
            	OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(props, 4);
            	// The AD-check counter is tracked in addition to the general manual-name counter,
            	// so one save with AD check enabled triggers two listener calls.
            	if(isAdCheckEnabled){
            		props.put("STATUS", "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT_AD_CHECK");
                	OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(props, 4);
            	}
                // The name is persisted only for a resolved deployment (id above 0) and a
                // non-empty client name. Otherwise it is logged and nothing is written.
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
     * Replies with the post-deployment packages for the template. For a remote office, the reply
     * may be held until packages are replicated there.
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
            // When the deployment has no branch-office relation, roID defaults to 1. The branch
            // below treats 1 as the local server, where packages are served without any
            // replication check.
            Long roID = roDeploymentDO.isEmpty() ? 1L : Long.parseLong(roDeploymentDO.getFirstValue("DeploymentToBranchOfficeRel","BRANCH_OFFICE_ID").toString());
            int packageType = Integer.parseInt(parsedJsonContent.get("PACKAGE_TYPE").toString());
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            if (roID.longValue() != 1L) {
                boolean isPackageReplicated = OSDPackageUtil.getInstance().isPackagesReplicated(templateID,roID,packageType);
                if(isPackageReplicated) {
                    sendApplicationRequestDataToAgent(templateID,roID,clientID,packageType);
                } else {
                    // Replication is started for package types 1 and 2 whatever packageType was
                    // requested, so both kinds are prepared in one pass.
                    OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID,roID,1);
                    OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID,roID,2);
                    // A template with a driver package gets no reply until replication finishes.
                    // Without driver packages the list is sent right away even though replication
                    // is still pending.
                    if(!OSDDeploymentUtil.getInstance().isTemplateContainsDriverPackage(templateID)) {
                        sendApplicationRequestDataToAgent(templateID,roID,clientID,packageType);
                    }
                }
            } else {
                JSONObject postDeploymentSettingsObj = new JSONObject();
                // Without a PackageToTemplateMapping table the reply still goes out, with an empty
                // settings object.
                if(postDeploymentDO.containsTable("PackageToTemplateMapping")) {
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
     * Failures are logged and swallowed, so callers never see an exception despite the throws
     * clause.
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

    public void sendOSDStatusResponseJSON(Long clientID){
        try {
            JSONObject osdStatusResponseJSON = new JSONObject();
            // Tells the agent to keep waiting for a further server response.
            osdStatusResponseJSON.put("WaitForServerResponse",true);
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("OSDStatusResponse",osdStatusResponseJSON);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID,responseJSON.toString());
        } catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception in sending osdStatusResponse JSON to agent for client : "+clientID);
        }
    }

    /**
     * Returns true only after a USMT user profile request has been issued for this resource.
     * Status-12 rows win over failed ones. Any exception is logged and yields false rather than
     * being rethrown.
     */
    public boolean isUsmtBackupProcessAvailableForResource(Long clientID) throws Exception {
        try {
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails","OSD_RESOURCE_ID"),clientID,0);
            // The first criterion uses comparator 0 for a single value; this one uses 8 with an
            // int array, so the status may be any of 12, -2 or -3. Status 12 is the
            // agent-install-in-progress state, and -2 and -3 are the failed states logged below.
            usmtBackupCriteria = usmtBackupCriteria.and(Column.getColumn("USMTBackupDetails","USMT_BACKUP_STATUS"),new int[]{12,-2,-3},8);
            DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupCriteria);
            if(usmtBackupDetailsDO != null && !usmtBackupDetailsDO.isEmpty()) {
                // Rows are sorted newest first by BACKUP_INITIATED_TIME, so the getRow and
                // getFirstValue lookups below pick the most recently started backup when several
                // rows match.
                usmtBackupDetailsDO.sortRows("USMTBackupDetails",new SortColumn[]{new SortColumn("USMTBackupDetails","BACKUP_INITIATED_TIME",false)});
                Row inprogressRow = usmtBackupDetailsDO.getRow("USMTBackupDetails",new Criteria(Column.getColumn("USMTBackupDetails","USMT_BACKUP_STATUS"),Integer.valueOf(12),0));
                if(inprogressRow != null) {
                    Long usmtBackupID = Long.parseLong(inprogressRow.get("USMT_BACKUP_ID").toString());
                    osdLogger.log(Level.INFO,"Found usmt Backup process with Agent install in progress status for resource osdResourceID : {0} usmtBackupID : {1}",new Object[]{clientID,usmtBackupID});
                    this.sendUSMTUserProfileInfoRequest(usmtBackupID);
                    return true;
                } else {
                    // Failed backups are re-requested only for resources whose AGENT_TYPE is 4.
                    // Any other agent type with only failed rows reports that no backup process is
                    // available.
                    int agentType = (Integer) OSDUtil.getInstance().getOSDResourceDO(clientID).getFirstValue("OSDResource", "AGENT_TYPE");
                    if(agentType != 4) {
                        return false;
                    }
                    Row failedRow = usmtBackupDetailsDO.getRow("USMTBackupDetails",new Criteria(Column.getColumn("USMTBackupDetails","USMT_BACKUP_STATUS"),new int[]{-2,-3},8));
                    if(failedRow == null) {
                        return false;
                    } else {
                        // This reads the first row of the whole sorted set, which is the newest
                        // row of any status in 12, -2 or -3, not necessarily failedRow. With no
                        // status-12 row present, that newest row is one of the failed ones.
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
            // A send failure is recorded against the resource as a communication failure rather
            // than rethrown.
            updateErrorRow(clientID, 3, I18N.getMsg("osd.common.COMMUNICATION_FAILED", new Object[0]), 61001);
        }
    }
    
    /**
     * Moves a USMT backup to one of three statuses: 10 while ADK/USMT components are missing, 11
     * while the image repository is at its in-progress limit, or 13 once the profile request is
     * sent.
     */
    public void sendUSMTUserProfileInfoRequest(Long usmtBackupID) throws Exception {
        // Kept outside the try so the error handler can use it. It stays null if the failure
        // happens before the backup row is read.
        Long osdResourceID = null;
        try {
            DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailsRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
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
                // The request is sent before the status becomes 13. If sending throws, the row
                // update is skipped and the handler marks the backup with status 0 instead.
                sendDataToAgent(osdResourceID, requestObj.toString());
                usmtBackupDetailsRow.set("USMT_BACKUP_STATUS",13);
                usmtBackupDetailsRow.set("REMARKS",I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS",new Object[0]));
                usmtBackupDetailsRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS",new Object[0]),null));
                osdLogger.log(Level.INFO, "Usmt Backup request sent to agent usmtBackupID {0}",new Object[]{usmtBackupID});
            }
            // The single update here persists whichever of the three status changes above was
            // made.
            usmtBackupDetailsDO.updateRow(usmtBackupDetailsRow);
            OSDUtil.getInstance().getPersistence().update(usmtBackupDetailsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in sendUSMTUserProfileInfoRequest()", e);
            updateErrorRow(osdResourceID, 7, I18N.getMsg("osd.common.WS_NOT_CONNECTED",new Object[0]), 61001);
            OSDUsmtBackupUtil.getInstance().updateUsmtBackupStatus(usmtBackupID,0,I18N.getMsg("osd.common.WS_NOT_CONNECTED",new Object[0]));
        }
    }

    public void addDataToUsmtProgressQueue(String queueData,String fileName) {
        try {
            DCQueueData qData = new DCQueueData();
            // Queue entries are posted with normal priority under the current customer id; the
            // payload string travels separately from qData.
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

    public void processUSMTUserProfileRequestdata(Long clientID, Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            Integer usmtProfileReqType = Integer.parseInt(parsedJsonContent.get("PROFILE_REQ_TYPE").toString());
            // Request type 10 has no PROFILE_STATE, so its state stays 0 and it is dispatched
            // through the default branch.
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
                // Request types outside 0 to 10 fall through without any action or log entry.
                default:
                    switch(usmtProfileReqType) {
                        case 0:
                            osdLogger.log(Level.INFO,"Processing USMT User Profile Details from agent");
                            // Backup mode 1 first processes the reported profile details using a
                            // JSON copy of the whole message. Any other mode starts the backup
                            // directly.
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

}
