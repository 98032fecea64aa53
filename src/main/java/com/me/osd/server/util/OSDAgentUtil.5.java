package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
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
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void processImageCreationStatusJSON(Hashtable<String, Object> imageCreationStatusHash) throws Exception
	{
		try
		{
			// Every failure in this method, including a missing hash key or a non-numeric value,
			// is caught and only logged below, so the agent's status update is dropped without the
			// caller seeing an error.
			int imageStatus = Integer.parseInt(imageCreationStatusHash.get("STATUS").toString());
			Long remoteOfficeID = Long.parseLong(imageCreationStatusHash.get("BRANCH_OFFICE_ID").toString());
			Long imageID = Long.valueOf(imageCreationStatusHash.get("IMAGE_ID").toString());
			// Offline agents send -1 because the server has no image row for them yet; a start
			// report creates the rows, and any later report looks the image up by computer,
			// domain, image name and timestamp.
			if(imageID == -1)//imageID -1 will arrive for the offline imaging agents
			{
				if(imageStatus == 1)//so insert basic details, disk details, partition details etc.
				{
					imageID = populateOfflineImageCreation(imageCreationStatusHash);
				}
				else
				{
					// If no matching offline image is found this still yields -1, and the image
					// lookup that follows then finds no ImageDetails row.
					imageID = getOfflineImageID(imageCreationStatusHash);
				}
			}
			DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
			Row imageRow = imageDO.getFirstRow("ImageDetails");
			// Progress rows are keyed by image and by the CODE sent in the report, so rows from
			// another in-progress type for the same image are neither reused nor updated here.
			Criteria inProgressCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
			inProgressCriteria = inProgressCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), imageCreationStatusHash.get("CODE"), QueryConstants.EQUAL));
			DataObject inProgressDO = OSDUtil.getInstance().getPersistence().get("ImageInProgress",inProgressCriteria);
			// Agent status codes and stored IMAGE_STATUS values differ: agent 1 (started) and 5
			// (resumed) store 2, agent 2 (completed) stores 1, agent 3 (stopped) stores 5, and
			// agent 4 (paused) stores 4.
			if(imageStatus == 1)//started
			{
				imageRow.set("IMAGE_STATUS", 2);
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS" ));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS" ),null));
				imageRow.set("IS_IMAGE_AVAILABLE",true);
				// Progress rows are created only when none exist for this image and code, so a
				// repeated start report does not duplicate them; for an offline image they already
				// exist if the offline create used the same code.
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
						// The overall size is the sum of used space over all partitions, for
						// example partitions using 40 and 25 give 65. This cast fails if
						// PARTITION_USED_SPACE is null.
						overallImageSize = overallImageSize+(Long) partitionRow.get("PARTITION_USED_SPACE");	
					}
					Row overallRow = new Row("ImageInProgress");
					overallRow.set("IMAGE_ID",imageID);
					overallRow.set("INPROGRESS_TYPE",imageCreationStatusHash.get("CODE"));
					// PARTITION_ID -1 marks the whole-image summary row that sits beside the
					// per-partition rows.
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
				// On completion every progress row, including the -1 summary row, is set to 100
				// percent with completed size equal to its image size, whatever progress the agent
				// last reported.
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
				// DISK_NUMBER, RECREATE_TYPE and IMAGE_TYPE are parsed through toString, so a null
				// value in any of these columns throws and the whole completion update is skipped.
				addImageOffsetDetails(imageID, imageCreationStatusHash, Integer.parseInt(imageRow.get("DISK_NUMBER").toString()));
				mapReCreatedImage(imageID,Integer.parseInt(imageRow.get("RECREATE_TYPE").toString()));

				String imageType;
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
				// The event arguments are joined with "@@@" in the order image type, computer
				// name, domain and image name, which the i18n key's placeholders are expected to
				// follow.
				Object i18nArgs = imageType+"@@@"+osdResourceRow.get("COMPUTER_NAME").toString()+"@@@"+osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString()+"@@@"+imageRow.get("IMAGE_NAME").toString();
				DCEventLogUtil.getInstance().addEvent(10002, imageRow.get("IMAGE_CREATED_BY").toString(), null, i18nKey, i18nArgs, false);
				// Imaging logs for the resource are cleared only on completion; stop, pause and
				// resume keep them.
				OSDImagingUtil.getInstance().deleteImagingLogs(Long.parseLong(imageRow.get("OSD_RESOURCE_ID").toString()));//clear the logs if imaging completed
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(),System.currentTimeMillis(), "COMPLETED",null);
				
				// METrack
				Hashtable<String,Object> imageHash 	= OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
				
				ArrayList<Hashtable<String,Object>> diskProperties = (ArrayList<Hashtable<String,Object>>)imageCreationStatusHash.get("DISK_PROPERTIES"); 
				// Only the first entry of DISK_PROPERTIES is read, and within it only the first
				// key, so an empty list or empty map throws here.
				Hashtable<String,Object> disksProperty = diskProperties.get(0);
				Hashtable<String,Object> diskProperty = (Hashtable<String,Object>)disksProperty.get(disksProperty.keySet().toArray()[0]);
				
				String agentInstallType=osdResourceRow.get("AGENT_INSTALL_TYPE").toString();
				
			    DataObject shrinkDO 			= 	OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage(imageID);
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

				// A stopped image is removed from the share while its ImageDetails row is still
				// updated below with status 5.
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
			
			
			// For any status code outside 1 to 5 only this timestamp changes on the row.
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
	 * Creates the resource, image, attribute, partition and progress rows for an image from an
	 * offline agent in one add call, and returns the new IMAGE_ID. Errors are logged and rethrown,
	 * so the caller's catch handles them.
	 */
	public Long populateOfflineImageCreation(Hashtable<String, Object> imageCreationStatusHash) throws Exception
	{
		try
		{
			DataObject imageDO = OSDUtil.getInstance().getPersistence().constructDataObject();
			String computerName = imageCreationStatusHash.get("COMPUTER_NAME").toString();
			String domainName = imageCreationStatusHash.get("COMPUTER_DOMAIN_NAME").toString();
			Long remoteOfficeID = Long.valueOf(imageCreationStatusHash.get("BRANCH_OFFICE_ID").toString());
			// The resource is added before the image data object is saved, so if a later step
			// throws, the resource row still remains.
			Long resID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID,1);				
			Row resRow = OSDUtil.getInstance().getOSDResourceDO(resID).getFirstRow("OSDResource");

			ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String,Object>>) imageCreationStatusHash.get("DISK_INFO");
			ArrayList<Hashtable<String,Object>> diskProperties = (ArrayList<Hashtable<String,Object>>)imageCreationStatusHash.get("DISK_PROPERTIES"); 
			
			Hashtable<String, Object> diskObject = diskArray.get(0);
			// The disk number is the first key of the first DISK_INFO entry, and the same string
			// picks the matching DISK_PROPERTIES entry. The key must be numeric or parseInt
			// throws.
			String physicalDiskString = (String)diskObject.keys().nextElement();
			int physicalDisk = Integer.parseInt(physicalDiskString);
			
			Hashtable<String, Object> disksProperty = diskProperties.get(0);
			Hashtable<String, Object> diskProperty = (Hashtable<String, Object>)disksProperty.get(physicalDiskString);
			
			
			Row imageDetailsRow = new Row("ImageDetails");
			imageDetailsRow.set("OSD_RESOURCE_ID",resID);
			imageDetailsRow.set("IMAGE_NAME",imageCreationStatusHash.get("IMAGE_NAME"));
			// 2 marks an offline image; the completion branch treats any IMAGE_TYPE other than 1
			// as "Offline".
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
			// IMAGE_ID and PARTITION_ID are read from rows that are not yet saved, so the child
			// rows are linked to their parents inside the same data object before the add.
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
				partitionRow.set("PARTITION_TYPE", osPartition);//0 for data parition and 1 for os partition
				int isPartitionEncrypted = Integer.parseInt(partitionHash.get("ENCRYPTION_STATUS").toString());
				// Only the value 1 counts as encrypted; any other number is stored as false.
				partitionRow.set("IS_ENCRYPTED", isPartitionEncrypted == 1);//0 for un encrypted parition and 1 for encrypted partition
				partitionRow.set("PARTITION_START_OFFSET", partitionHash.get("IMAGE_PART_START_OFFSET"));
				partitionRow.set("PARTITION_END_OFFSET", partitionHash.get("IMAGE_PART_END_OFFSET"));

				imageDO.addRow(partitionRow);
				
				Row partitionInProgressRow = new Row("ImageInProgress");
				partitionInProgressRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
				partitionInProgressRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
				// Offline progress rows use type 4, so later status reports find them only when
				// their CODE is also 4.
				partitionInProgressRow.set("INPROGRESS_TYPE",4);
				partitionInProgressRow.set("IMAGE_SIZE",partitionHash.get("USED_SPACE"));
				partitionInProgressRow.set("COMPLETED_SIZE",0);
				partitionInProgressRow.set("COMPLETED_PERCENT",0f);
				partitionInProgressRow.set("ESTIMATED_TIME",0);
				partitionInProgressRow.set("SPEED",0);
				imageDO.addRow(partitionInProgressRow);				
				// Unlike the online path this parses USED_SPACE through its string form, so
				// numbers of any boxed type add up; for example 40 and 25 give 65.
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
			// The key is read from the row after the add, where the persistence layer is expected
			// to have filled in the generated IMAGE_ID.
			return (Long) imageDetailsRow.get("IMAGE_ID");
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception in populateOfflineImageCreation", e);
			throw e;
		}
	}
	
	/**
	 * Looks up an offline image by computer name and domain, both compared without case, plus the
	 * exact image name and timestamp. It returns -1 when nothing matches, and the first match if
	 * several do.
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
 }
