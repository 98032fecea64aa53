package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil 
{
	
	private Logger osdLogger= Logger.getLogger("OSDLogger");

	public void processErrorJSON(Hashtable<String,Object> errorHash)
	{
		try
		{
			// Every field below is read before the code is checked, so a missing key or a
			// non-numeric value throws for every code. The catch at the end only logs it, and
			// nothing is written.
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
				// An IMAGE_ID of -1 means the agent did not know the image. The code first looks
				// for an existing offline image record, and only if that also gives -1 does it
				// create one. This way the failure is always stored against a real row.
				Long imageID = Long.valueOf(errorHash.get("IMAGE_ID").toString());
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
					// Only the first entry of DISK_PROPERTIES is used. Within it, only the value
					// under the first key of its Hashtable is used. Hashtable key order is not
					// defined, so this relies on the entry holding a single key.
					Hashtable<String, Object> disksProperty = diskProperties.get(0);
					Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
					Row imageRow = imageDO.getFirstRow("ImageDetails");
					String imageStatus;
					// REQ_TYPE 17 marks the image as interrupted (status 3). Every other request
					// type marks it as failed (status 0).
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
					updateImageErrorCode(imageID,systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
					//logging image creation
					OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(),OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(), System.currentTimeMillis(),"FAILED",errorMsg);
					Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
					String imageName = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID,QueryConstants.EQUAL)).getFirstValue("ImageDetails", "IMAGE_NAME").toString();
					String i18nKey = "osd.imgLib.imaging.IMAGE_FAIL_EVENT";
					// The event arguments are joined with "@@@", for example "Win10Base@@@failed".
					// The two parts fill the placeholders of the i18n key in this order.
					Object i18nArgs=(String)imageName + "@@@" + imageStatus;
					DCEventLogUtil.getInstance().addEvent(10001, imageRow.get("IMAGE_CREATED_BY").toString(),null,i18nKey,i18nArgs,false);
					/** for shrink change **/
					DataObject shrinkDetailsDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage(imageID);
					// The image counts as shrunk if any shrink-partition row exists for it.
					boolean isShrunkImage=  (!shrinkDetailsDO.isEmpty());
					OSDMETrackUtil.getInstance().
					invokeImageCreationFailedMETrackListener(imageHash.get("OS_TYPE").toString(),imageHash.get("OS_ARCHITECTURE").toString(),(Long)imageHash.get("IMAGE_LOCATION_ID"),
							imageHash.get("OS_NAME").toString(),systemErrorCode,internalErrorCode,diskProperty.get("BIOS_MODE").toString(),
							OSDUtil.getInstance().getDiskDriveType(Long.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString(),
							diskProperty.get("SECURE_BOOT").toString(),Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()),remoteOfficeID,isShrunkImage);					
					// Share content is kept for interrupted images and deleted only for failed
					// ones.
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
				// -1 stands for "not known yet". Both branches below set these again before they
				// are used.
				Long deploymentId = -1L;
				Long templateId = -1L;
				if(errorHash.containsKey("DEPLOYMENT_ID")){
					deploymentId = Long.parseLong(errorHash.get("DEPLOYMENT_ID").toString());
				}
				// If no branch office id comes with the deployment error, it defaults to office 1.
				Long roID = 1L;
				if(errorHash.containsKey("BRANCH_OFFICE_ID")) {
					roID = Long.parseLong(errorHash.get("BRANCH_OFFICE_ID").toString());
				}
				Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
				// An empty result means the server never recorded this deployment. The else branch
				// then creates it from the agent's data.
				DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp,deploymentId);
				addOrUpdateDeploymentComputerDetails(macAddressId,errorHash.get("MANUFACTURER_NAME").toString(), errorHash.get("MODEL_NAME").toString(),deploymentDO);
				ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) errorHash.get("DISK_PROPERTIES");
				Hashtable<String, Object> disksProperty = diskProperties.get(0);
				Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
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
					// The id is taken from the stored row, so later updates hit the same record
					// even when no DEPLOYMENT_ID was sent.
					deploymentId = Long.valueOf(deploymentRow.get("DEPLOYMENT_ID").toString());
					templateId = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
					OSDUtil.getInstance().getPersistence().update(deploymentDO);
				}else{		
					// This path requires TEMPLATE_ID in the payload. Without it, the lookup throws
					// and the error is only logged.
					templateId = Long.valueOf(errorHash.get("TEMPLATE_ID").toString());
					Row deploymentRow = new Row("DeploymentDetails");
					deploymentRow.set("MAC_ADDRESS_ID",macAddressId); 
					deploymentRow.set("TEMPLATE_ID",templateId);
					// A deployment created here gets DEPLOYMENT_TYPE 2. It is started and
					// completed at the same moment, as a failure.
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
					// Progress rows are added at 0 percent. The first has PARTITION_ID -1; after
					// it comes one row for each partition of the template.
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
					// The details row and all progress rows are added together in a single add
					// call.
					OSDUtil.getInstance().getPersistence().add(deploymentDO);
					// After the add, the id is looked up again by timestamp and MAC address. The
					// status, error-code and target updates that follow all depend on it.
					deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress);	
				}
				// These calls must run after deploymentId has been resolved by one of the two
				// branches above.
				OSDDeploymentUtil.getInstance().addOrUpdateDeploymentROStatus(roID,deploymentId);
				OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, macAddress);
				updateDeploymentErrorCode(deploymentId,systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
				OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));
				// Tracking runs only when a template id is known.
				if(templateId != -1)
				{
					Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
					Hashtable<String, Object> imageDeployedHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
					Criteria imageCriteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
					// An image counts as shrunk when any of its partitions has SHRINK_STATUS 2.
					imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails","SHRINK_STATUS"),Integer.valueOf(2),QueryConstants.EQUAL));
					DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
					boolean isShrinkDeployment = (!imageDetailsDO.isEmpty());
					OSDMETrackUtil.getInstance().invokeDeploymentFailedMETrackListener(imageDeployedHash.get("OS_TYPE").toString(),
							imageDeployedHash.get("OS_ARCHITECTURE").toString(),(Long)imageDeployedHash.get("IMAGE_LOCATION_ID"),imageDeployedHash.get("OS_NAME").toString(),
							systemErrorCode,internalErrorCode,diskProperty.get("BIOS_MODE").toString(),OSDUtil.getInstance().getDiskDriveType(Long.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType","DISK_DRIVE_NAME").toString(),
							diskProperty.get("SECURE_BOOT").toString(),Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()),isShrinkDeployment,roID);			
					}
				// The deployment log entry is written whether or not tracking ran.
				OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress,System.currentTimeMillis(), "FAILED",errorMsg);
			}
			/**
			 * agent installation failed
			 */
			else if(incomingCode == 1){
				// Agent installation failure sets the status to -1 and stores the message both
				// as-is and in English.
				DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
				Row resourceRow = resourceDO.getRow("OSDResource");
				resourceRow.set("AGENT_INSTALLATION_STATUS", -1);
				resourceRow.set("REMARKS", errorMsg);
				resourceRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));
				resourceDO.updateRow(resourceRow);
				OSDUtil.getInstance().getPersistence().update(resourceDO);
				// Codes 1, 2, 3 and 7 all record an error row for the resource. Any other code,
				// such as 6, is accepted and then ignored.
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
			// All failures, including bad payloads and database errors, end here. They are logged
			// as a warning and not passed on to the caller.
			osdLogger.log(Level.WARNING, "Caught exception in processError",e);
		}
	}
	
	/**
	 * Keeps a single ImageErrorCode row per image. It inserts the row on the first error and
	 * overwrites all its fields on later errors. Database errors are logged and not thrown.
	 */
	public  void updateImageErrorCode(Long imageID,int systemErrorCode,int internalErrorCode, int systemModuleNo,int systemLineNo,int internalModuleNo, int internalLineNo,int fileAccessType )
	{
		try{
			// This looks up the row by image id alone. If several rows somehow exist, only the
			// first one is updated.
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
	 * Does the same as updateImageErrorCode, keyed by deployment id. Only DataAccessException is
	 * handled here; any other exception reaches the caller.
	 */
	public  void updateDeploymentErrorCode(Long deploymentID,int systemErrorCode,int internalErrorCode, int systemModuleNo,int systemLineNo,int internalModuleNo, int internalLineNo,int fileAccessType ) throws Exception
	{
		try{
			// This looks up the row by deployment id alone. If several rows somehow exist, only
			// the first one is updated.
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
}
