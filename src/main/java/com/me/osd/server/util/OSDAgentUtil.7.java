package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Handles one status report from a deployment target. STATUS 1 starts or restarts a
     * deployment, 2 marks the image as laid down, 3 marks it stopped; any other value only
     * refreshes the current-targets entry. Every exception, including a missing key or an
     * unparsable number in the hash, is logged and swallowed, so the caller never sees a failure.
     */
    public void processDeploymentStatusJSON(Hashtable<String, Object> deploymentStatusHash) throws Exception
    {
        try
        {
            // STATUS, TEMPLATE_ID, MAC_ADDRESS and TIMESTAMP are required; a missing one fails the
            // whole report.
            int imageStatus = Integer.parseInt(deploymentStatusHash.get("STATUS").toString());
            Long templateID = Long.valueOf(deploymentStatusHash.get("TEMPLATE_ID").toString());
            String macAddress = deploymentStatusHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            Long timestamp = Long.valueOf(deploymentStatusHash.get("TIMESTAMP").toString());
            // -1 means the agent sent no deployment ID, and lookups then rely on MAC address and
            // timestamp.
            Long deploymentId = -1L;
            if(deploymentStatusHash.containsKey("DEPLOYMENT_ID")){
            	deploymentId = Long.valueOf(deploymentStatusHash.get("DEPLOYMENT_ID").toString());
            }
            // Defaults to branch office 1 when the agent does not send one.
            Long roID = 1L;
            if(deploymentStatusHash.containsKey("BRANCH_OFFICE_ID")) {
                roID = Long.parseLong(deploymentStatusHash.get("BRANCH_OFFICE_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp,deploymentId);
            
            int isManualComputerNameAssigned = 0;
    		String assignComputerName = "";
            if(deploymentStatusHash.containsKey("IS_MANUAL_COMPUTER_NAME_ASSIGNED")){
				isManualComputerNameAssigned = Integer.parseInt(deploymentStatusHash.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
				// IS_MANUAL_COMPUTER_NAME_ENABLED must accompany IS_MANUAL_COMPUTER_NAME_ASSIGNED;
				// without it parsing fails.
				int isManualComputerNameEnabled = Integer.parseInt(deploymentStatusHash.get("IS_MANUAL_COMPUTER_NAME_ENABLED").toString());
				if(isManualComputerNameEnabled == 1 && isManualComputerNameAssigned == 0){
					// The leading space separates this note from the remark it is appended to.
					assignComputerName = " "+I18N.getMsg("osd.audit.deployment.MANUAL_COMPUTER_NAME");
				}
            }
            if (imageStatus == 1) { //Image Deployment Start
                //Terminate post deployments for previous deployment of same mac address.
                OSDDeploymentUtil.getInstance().terminateTargetPreviousPostDeployment(macAddress);
                addOrUpdateDeploymentComputerDetails(macAddressId, deploymentStatusHash.get("MANUFACTURER_NAME").toString(),
                													deploymentStatusHash.get("MODEL_NAME").toString(), deploymentDO);
                HashSet key=null;
                // No row matched this MAC address, timestamp and ID, so a fresh deployment is
                // created; otherwise the existing row is reused and refreshed.
                if (deploymentDO.isEmpty()) {
                    deploymentDO = addOrUpdateDeploymentDetails(deploymentId,macAddressId, timestamp, templateID, (ArrayList) deploymentStatusHash.get("DISK_PROPERTIES"));
                    Row deploymentRow = deploymentDO.getRow("DeploymentDetails");		//NO I18N
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS")+assignComputerName);
                    deploymentDO.updateRow(deploymentRow);
                    Iterator partitionsIterator = OSDUtil.getInstance().getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)).getRows("DeploymentPartitions");
                    while (partitionsIterator.hasNext()) {
                        Row partitionRow = (Row) partitionsIterator.next();
                        // One zero-percent progress row per template partition.
                        Row deploymentInProgressRow = new Row("DeploymentInProgress"); // NO I18N
                        deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                        deploymentInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                        deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f);
                        deploymentDO.addRow(deploymentInProgressRow);
                    }
                    Row deploymentInProgressRow = new Row("DeploymentInProgress");
                    deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                    // PARTITION_ID -1 holds overall progress across all partitions.
                    deploymentInProgressRow.set("PARTITION_ID", -1); // For total image deployment
                    deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f);    // NO I18N
                    deploymentDO.addRow(deploymentInProgressRow);
                    OSDUtil.getInstance().getPersistence().add(deploymentDO);
                    // The ID is read back by timestamp and MAC address because the value passed in
                    // may still be -1 when the agent sent no DEPLOYMENT_ID; the newly added row's
                    // ID is then used for post deployment setup.
                    deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress);
                    
                    populatePostDeploymentTables(deploymentRow, macAddressId,roID);
                    // Overwritten again from the added DataObject, so later steps use the ID that
                    // the add assigned to this row.
                    deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");  

                    OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, System.currentTimeMillis(), "STARTED", null);
                    OSDDeploymentUtil.getInstance().addClientData(deploymentId, Long.parseLong(deploymentStatusHash.get("CLIENT_ID").toString()));
                    String i18nKey = "osd.audit.deployment.DEPLOYMENT_START_EVENT";
                    Object i18nArgs = macAddress;
                    DCEventLogUtil.getInstance().addEvent(10024,deploymentStatusHash.get("USER_NAME").toString(),null,i18nKey,i18nArgs,false);  //No I18N
                }
                else { //Deployment details already exist for this target
                    ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList) deploymentStatusHash.get("DISK_PROPERTIES");
                    // Only the first disk entry is read, and only the value under the first key of
                    // that entry; an empty DISK_PROPERTIES list or an empty first entry throws and
                    // ends processing through the catch.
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
                    // Stamping the new timestamp makes this row the most recent deployment for the
                    // target.
                    deploymentRow.set("TIMESTAMP", timestamp);    //To identify the recent deployment   //No i18n
                    // Status 2 marks the reused deployment as in progress again.
                    deploymentRow.set("DEPLOYMENT_STATUS", 2);    // NO I18N
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS")+assignComputerName);
                    deploymentDO.updateRow(deploymentRow);
                    OSDUtil.getInstance().getPersistence().update(deploymentDO);
                    OSDDeploymentUtil.getInstance().addClientData(deploymentId, Long.parseLong(deploymentStatusHash.get("CLIENT_ID").toString()));
                    deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress);
                }
                // Only deployments where manual naming is enabled but no name was assigned are
                // tracked in this cache.
                if(!assignComputerName.equalsIgnoreCase("")){
                	key = (HashSet) ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED");
                	if(key==null)
                	{
                	key= new HashSet();
                	}
                	// Deployment IDs here must be the real persisted ID, which is why this runs
                	// after both branches have re-read deploymentId.
                	key.add(deploymentId);
                	// The set is put back after adding, so a set that was not yet cached becomes
                	// cached here.
                	ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", key);
                }
                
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
                // A completion report with no matching deployment is ignored apart from the final
                // current-targets refresh.
                if (!deploymentDO.isEmpty()) {
                    Long deploymentCompletedTimeInMillis = System.currentTimeMillis();
                    Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                    deploymentRow.set("COMPLETED_TIME", deploymentCompletedTimeInMillis);    // NO I18N
                    deploymentId = (Long) deploymentRow.get("DEPLOYMENT_ID");
                    DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
                    // The template's post deployment data must hold a PostDeploymentActions row,
                    // or this throws.
                    int generateSID = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString());   //No I18N
                    Boolean postDeploymentExists = Boolean.FALSE;
                    // A non-zero SID_ACTION always leaves the deployment in post deployment
                    // pending state (-2), whatever tables the template maps.
                    if (generateSID != 0) {        //Post Deployment Not Started
                        deploymentRow.set("DEPLOYMENT_STATUS", -2);
                        deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY") +", "+ I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED")+assignComputerName);
                        postDeploymentExists = Boolean.TRUE;
                    }
                    else {
                        // Only when the template has no target details, users, drivers or packages
                        // is the deployment final (status 1); any one of these keeps it pending as
                        // -2.
                        if (!postDeploymentDO.containsTable("TargetComputerDetails") && !postDeploymentDO.containsTable("UsersToTemplateMapping") &&
                            !postDeploymentDO.containsTable("DeploymentDrivers") && !postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                            deploymentRow.set("DEPLOYMENT_STATUS", 1);
                            deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY"));
                            
                            //Deleting the deployedmacaddresslogs only after the successful deployment
                            OSDDeploymentUtil.getInstance().deleteDeploymentLogs(Long.parseLong(deploymentRow.get("MAC_ADDRESS_ID").toString()));
                            
                        }
                        else {
                            deploymentRow.set("DEPLOYMENT_STATUS", -2);
                            // A MACHINE_ACTION of 2 starts the post deployment clock at the image
                            // completion time.
                            if(Integer.parseInt(postDeploymentDO.getRow("PostDeploymentActions").get("MACHINE_ACTION").toString()) == 2) { //No I18n
                            	deploymentRow.set("PD_START_TIME", deploymentCompletedTimeInMillis);
                            }
                            
                            deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY") +", "+ I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED")+assignComputerName);
                            postDeploymentExists = Boolean.TRUE;

                        }
                    }
                    deploymentDO.updateRow(deploymentRow);
                    // Every progress row of this deployment, per partition plus the -1 total row,
                    // is forced to 100 percent with no remaining time.
                    DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "DEPLOYMENT_ID"), deploymentRow.get("DEPLOYMENT_ID"), QueryConstants.EQUAL));
                    Iterator inProgressIte = inProgressDO.getRows("DeploymentInProgress");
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
                    // The image counts as a shrink deployment when at least one of its partitions
                    // has SHRINK_STATUS 2.
                    imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));
                    DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
                    boolean isShrinkDeployment = !imageDetailsDO.isEmpty();
                    OSDMETrackUtil.getInstance().invokeDeploymentSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), ((Long) imageHash.get("IMAGE_LOCATION_ID")), imageHash.get("OS_NAME").toString(), diskProperty.get("BIOS_MODE").toString(), (OSDUtil.getInstance().getDiskDriveType(Long.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString()))).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString(), diskProperty.get("SECURE_BOOT").toString(), Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()), Integer.parseInt(deploymentStatusHash.get("DEPLOYMENT_METHOD").toString()), isShrinkDeployment,roID);
                    OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, System.currentTimeMillis(), "COMPLETED", null);
                    
                    Properties listenerProperties = new Properties();
                    listenerProperties.put("MAC_ADDRESS", macAddress);
                    listenerProperties.put("DEPLOYMENT_STATUS", deploymentRow.get("DEPLOYMENT_STATUS"));
                    // Listeners receive the status just written: 1 for finished, -2 when post
                    // deployment is still pending.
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
                    // The stop path drops the deployment from the in-memory cache only after the
                    // stopped status has been persisted.
                    OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentId);    
                    
                    OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, System.currentTimeMillis(), "STOPPED", null);
                    String i18nKey = "osd.audit.deployment.DEPLOYMENT_FAIL_EVENT";
                    Object i18nArgs = macAddress;
                    
                    DCEventLogUtil.getInstance().addEvent(10025,deploymentStatusHash.get("USER_NAME").toString(),null,i18nKey,i18nArgs,false);  //No I18N
                    
                }
            }
            // Runs for every status, including when no deployment row exists; with an empty
            // DataObject the row passed here may be null.
            OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails")); 
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in processDeploymentStatusJSON", ex); // No I18N
        }
    }

  /**
   * Keeps one MacAddrComputerMapping row per MAC address ID: inserts it on first sight, otherwise
   * overwrites manufacturer and model. Failures are logged and not rethrown, so deployment
   * processing continues. deploymentDO is not used.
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
  

}
