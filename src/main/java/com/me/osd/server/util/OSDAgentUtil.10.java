package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseImpl;
import com.me.osd.server.license.OSDLicenseOperations;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDAgentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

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
}
