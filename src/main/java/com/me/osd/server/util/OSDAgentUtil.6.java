package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records image offset ranges and deployment rows for OSD agents, using the persistence layer
 * obtained from OSDUtil.
 */
public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Writes one header offset row (PARTITION_ID -1) plus one row per partition of the given disk,
     * all added in a single persistence call. A DataAccessException is logged and swallowed, so
     * callers see no failure and no rows are written.
     */
    public void addImageOffsetDetails(Long imageID, Hashtable<String, Object> imageCreationStatusHash,
            int diskNumber) throws Exception {
        try {
            DataObject imageOffsetDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            Row imageOffsetRow = new Row("ImageOffsetDetails");
            imageOffsetRow.set("IMAGE_ID", imageID);
            imageOffsetRow.set("PARTITION_ID", -1); // Indicates, entry for header
            imageOffsetRow.set("START_OFFSET", imageCreationStatusHash.get("IMAGE_HEADER_START_OFFSET"));
            // The agent reports an exclusive end, so 1 is subtracted: a header spanning 0 to 4096
            // is stored as START 0, END 4095. The value is parsed from its string form, so
            // Integer, Long or String input all work.
            imageOffsetRow.set("END_OFFSET", Long.valueOf(imageCreationStatusHash.get("IMAGE_HEADER_END_OFFSET").toString()) - 1); // stored as inclusive end offset
            imageOffsetDO.addRow(imageOffsetRow);

            DataObject partitionDO = OSDUtil
                    .getInstance()
                    .getPersistence()
                    .get("ImagePartitions",
                            new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));

            ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String, Object>>) imageCreationStatusHash.get("DISK_INFO");
            // Only the first DISK_INFO entry is read, keyed by the disk number as a string, e.g.
            // "0".
            ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>) diskArray.get(0).get(Integer.toString(diskNumber));
            for (Hashtable<String, Object> partitionHash : partitionArray) {

                // Name and letter match ignoring case (the false flag); PARTITION_ID must match
                // exactly. If no partition row matches, the offset row gets a null PARTITION_ID.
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

            // Header and partition rows are added together only after every partition has been
            // mapped.
            OSDUtil.getInstance().getPersistence().add(imageOffsetDO);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addImageOffsetDetails", e);
        }

    }
    
    /**
     * Only for reCreateType 2, and only when a recreation record exists, the deployment templates
     * that pointed at the previously recreated image are repointed to the new imageID.
     */
    public void mapReCreatedImage(Long imageID, int reCreateType) throws Exception {
        try {
            DataObject imageRecreationDO  = OSDUtil.getInstance().getPersistence().
                    get("ImageRecreationDetails", new Criteria(Column.getColumn("ImageRecreationDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            if(!imageRecreationDO.isEmpty() && reCreateType == 2){
                // The first recreation row is used if several exist.
                Long oldImageID = (Long) imageRecreationDO.getFirstValue("ImageRecreationDetails", "RECREATED_IMAGE_ID");
                DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate",
                        new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), oldImageID, QueryConstants.EQUAL));
                // If no template referenced the old image, this set has no row to change.
                templateDO.set("DeploymentTemplate", "IMAGE_ID", imageID);
                OSDUtil.getInstance().getPersistence().update(templateDO);
            }
        }catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in mapReCreatedImage", e);
        }
    }
    
    /**
     * Updates the existing deployment row when deploymentId is not -1, otherwise builds a new one.
     * A new row is only added to the returned DataObject and is not persisted here; the caller
     * must add it. Any exception is logged and the DataObject is still returned, possibly partly
     * filled.
     */
    public DataObject addOrUpdateDeploymentDetails(Long deploymentId, Long macAddressId, Long timeStamp, Long templateID, ArrayList<Hashtable<String, Object>> diskProperties) throws Exception {
        DataObject deploymentDO = OSDUtil.getInstance().getPersistence().constructDataObject();
        // Hardware properties come from the first value of the first disk entry; keySet order of a
        // Hashtable is not defined, so with several keys the chosen disk is arbitrary. An empty
        // list or map throws here, outside the try block.
        Hashtable<String, Object> disksProperty = diskProperties.get(0);
        Hashtable<String, Object> diskProperty = (Hashtable<String, Object>)disksProperty.get(disksProperty.keySet().toArray()[0]);
        try{
            if(deploymentId != -1L){
                        //Deployment task already exists
                        Criteria taskCriteria = new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_ID"),deploymentId,QueryConstants.EQUAL);
		   	// The row must match both the deployment and the MAC address.
		   	taskCriteria = taskCriteria.and(Column.getColumn("DeploymentDetails","MAC_ADDRESS_ID"),macAddressId,QueryConstants.EQUAL);
		   	deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(taskCriteria);
                                    Row deploymentDetailsRow = deploymentDO.getRow("DeploymentDetails");
                                    deploymentDetailsRow.set("TIMESTAMP", timeStamp);
                                    deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
                                    // Status 2 is the same value used for new rows, marking the
                                    // deployment as in progress alongside the remarks.
                                    deploymentDetailsRow.set("DEPLOYMENT_STATUS",2);
                                    //Setting agent properties;
                                    deploymentDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                                    deploymentDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                                    deploymentDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                                    deploymentDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                                    deploymentDetailsRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                                    deploymentDetailsRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                                    deploymentDetailsRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                                    // The agent's PARTITION_STYLE is stored as DISK_STYLE.
                                    deploymentDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                                    deploymentDO.updateRow(deploymentDetailsRow);
		   	OSDUtil.getInstance().getPersistence().update(deploymentDO);
		   }
		   else{
		   	//Add task row data
        			Row deploymentRow = new Row("DeploymentDetails");
        			deploymentRow.set("MAC_ADDRESS_ID",macAddressId);
        			deploymentRow.set("TEMPLATE_ID",templateID);
        			// New rows created here are always DEPLOYMENT_TYPE 2 with START_TIME set to
        			// the server's current time.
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
}
