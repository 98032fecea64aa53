package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Class that handles methods related to Agent Communication for OSD.
 *
 */
public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Method that sends the OSD Resource ID to the agent.
     *
     * @param clientID The ID of the client the data is sent to.
     * @param resourceID The OSD Resource ID.
     * @throws Exception When the error row cannot be updated.
     */
    public void sendOSDResourceIDToAgent(Long clientID, Long resourceID) throws Exception {
        try {
            JSONObject obj = new JSONObject();
            JSONObject object = new JSONObject();
            object.put("STATE", 1);
            object.put("OSD_RESOURCE_ID", resourceID);
            obj.put("AgentResourceState", object);
            sendDataToAgent(clientID, obj.toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in sendDiskInfoRequestDataToAgent()", ex);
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
            Long imageID = Long.parseLong(parsedJsonContent.get("IMAGE_ID").toString());
            if (imageID == -1L) {
                imageID = getOfflineImageID(parsedJsonContent);
            }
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
            Long resourceID = getResourceIDFromJSON(parsedJsonContent);
            Long remoteOfficeID = Long.valueOf(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().removeComputerFromAgentInstallReqJSON(resourceID, remoteOfficeID);
            DataObject detailsDO = OSDUtil.getInstance().getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0));
            if (detailsDO.isEmpty()) {
                osdLogger.log(java.util.logging.Level.INFO, "DO is empty for resourceID : " + resourceID);
                return;
            }
            int isOffline = 0;
            if (parsedJsonContent.containsKey("IS_OFFLINE_IMAGE")) {
                isOffline = Integer.parseInt(parsedJsonContent.get("IS_OFFLINE_IMAGE").toString());
            }
            if (parsedJsonContent.containsKey("TIMESTAMP") && isOffline == 0) {
                sendOSDResourceIDToAgent(Long.valueOf(parsedJsonContent.get("TIMESTAMP").toString()), resourceID);
            }
            Row detailsRow = detailsDO.getFirstRow("OSDResource");
            Set<String> columns = parsedJsonContent.keySet();
            if (parsedJsonContent.get("MANUFACTURER_NAME") != null && parsedJsonContent.get("MODEL_NAME") != null) {
                Long resourceManufacturerID = OSDUtil.getInstance().getManufacturerID(parsedJsonContent.get("MANUFACTURER_NAME").toString());
                Long resourceModelID = OSDUtil.getInstance().getModelID(parsedJsonContent.get("MODEL_NAME").toString());
                this.addResourceComputerDetails(resourceID, resourceManufacturerID, resourceModelID);
            }
            int existingAgentType = (int) detailsDO.getFirstValue("OSDResource", "AGENT_TYPE");
            if (parsedJsonContent.containsKey("OSD_AGENT_INSTALLATION_STATUS")) {
                String agentInstallStatus = parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString();
                int newAgentType = OSDAgentUtil.getInstance().getAgentTypeFromAgentInstallStatus(agentInstallStatus);
                int combinedAgentType = OSDUtil.getInstance().getCombinedAgentType(existingAgentType, newAgentType);
                detailsRow.set("AGENT_TYPE", combinedAgentType);
                detailsRow.set("AGENT_INSTALL_TYPE", agentInstallStatus);
            }
            if (existingAgentType == 2) {
                detailsRow.set("AGENT_TYPE", OSDUtil.getInstance().getCombinedAgentType(existingAgentType, 1));
            }
            List cols = detailsRow.getColumns();
            for (String column : columns) {
                if (cols.contains(column)) {
                    Object columnValue = parsedJsonContent.get(column);
                    if (columnValue != null && !"".equals(columnValue)) {
                        detailsRow.set(column, columnValue);
                    }
                }
            }
            detailsRow.set("AGENT_INSTALLATION_STATUS", 1);
            detailsDO.updateRow(detailsRow);
            OSDUtil.getInstance().getPersistence().update(detailsDO);
            String agentInstallationCacheName = resourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, Boolean.valueOf(true));
            osdLogger.log(java.util.logging.Level.INFO, "Agent Installation Cache updated true for resourceID : " + resourceID);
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
            if (!DomainHandler.getInstance().isDomainDetailsAvailableInDB(domainName, CustomerInfoUtil.getInstance().getDefaultCustomer())) {
                osdLogger.log(java.util.logging.Level.INFO, "Domain details not available for domain : " + domainName);
                Properties prop = new Properties();
                Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
                prop.put("DOMAIN_NETBIOS_NAME", domainName);
                prop.put("CUSTOMER_ID", customerID);
                Column dnameCol = Column.getColumn("Resource", "NAME");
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
            if (!parsedJsonContent.containsKey("OSD_RESOURCE_ID") || (Long) parsedJsonContent.get("OSD_RESOURCE_ID") == -1L && parsedJsonContent.containsKey("BRANCH_OFFICE_ID")) {
                if (parsedJsonContent.containsKey("COMPUTER_NAME") && parsedJsonContent.containsKey("COMPUTER_DOMAIN_NAME")) {
                    String computerName = parsedJsonContent.get("COMPUTER_NAME").toString();
                    String domainName = parsedJsonContent.get("COMPUTER_DOMAIN_NAME").toString();
                    Long remoteOfficeID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                    if (computerName.isEmpty() || domainName.isEmpty()) {
                        osdLogger.log(java.util.logging.Level.INFO, "Computer Name : {0} and Domain Name : {1}", new Object[]{computerName, domainName});
                        throw new Exception("Cannot fetch ResourceID as either Computer Name or Domain Name is empty..");
                    }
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
            String partitionDetailsCacheName = osdResourceID + "_" + "PARTITION_DETAILS_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().putCache(partitionDetailsCacheName, Boolean.valueOf(true));
            osdLogger.log(java.util.logging.Level.INFO, "Updated Partition details Cache as true for resourceID : " + osdResourceID);
        } catch (NumberFormatException nfe) {
            osdLogger.log(Level.WARNING, "Caught exception in processPartitionDetailsJSON()", nfe);
        }
    }
    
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
}
