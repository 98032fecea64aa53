package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class OSDUsmtBackupUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Creates one waiting backup entry per valid resource ID and returns the new backup IDs.
	 * Unknown resource IDs are logged and skipped, so the result can be shorter than the input.
	 */
	public JSONArray startUSMTBackupMultiComputer(Long shareRepositoryID, Integer usmtUserSettings, Boolean addComputerSettingsState, JSONArray osdResourceIDArray, String backupCreatedBy) {

		JSONArray usmtBackupIDs = new JSONArray();
		try {
			// One timestamp is taken for the whole batch, so every computer in this call shares
			// the same initiated time, last-updated time and date suffix in its backup name.
			Long currentTimeMillis = System.currentTimeMillis();
			for(int index = 0; index < osdResourceIDArray.length(); index++){

				Long osdResourceID = Long.parseLong(osdResourceIDArray.get(index).toString());
				DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);

				if(osdResourceDO != null && !osdResourceDO.isEmpty()){

					String computerName = osdResourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
					Date currentDate = new Date(currentTimeMillis);
					DateFormat dataFormat = new SimpleDateFormat("ddMMMyyyy_HH-mm-ss");
					// The name is the upper-cased computer name plus the batch time, for example
					// PC01_05Mar2024_14-30-00. Two calls within the same second for one computer
					// produce the same name.
					String usmtBackupName = computerName.toUpperCase() + "_" + dataFormat.format(currentDate);
					int lastUsmtVersion = 0;

					DataObject usmtBackupProcessDO = OSDUtil.getInstance().getPersistence().constructDataObject();
					Row usmtBackupDetailsRow = new Row("USMTBackupDetails");

					// The per-resource version counter is bumped here: a resource with no row
					// starts at version 1, otherwise the stored LAST_USMT_VERSION plus one is
					// used, for example 3 becomes 4. The counter update is written immediately,
					// before the backup rows are added further down.
					DataObject usmtResourceDetailsDO = getInstance().getUSMTResouceDetailsDO(osdResourceID);
					if(usmtResourceDetailsDO.isEmpty()){
						Row usmtResourceDetailsRow = new Row("USMTResourceDetails");
						usmtResourceDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
						usmtResourceDetailsRow.set("LAST_USMT_VERSION", lastUsmtVersion+1);
						usmtBackupProcessDO.addRow(usmtResourceDetailsRow);
					} else {
						Row usmtResourceDetailsRow = usmtResourceDetailsDO.getRow("USMTResourceDetails");
						lastUsmtVersion = Integer.parseInt(usmtResourceDetailsRow.get("LAST_USMT_VERSION").toString());
						usmtResourceDetailsRow.set("LAST_USMT_VERSION", lastUsmtVersion+1);
						usmtResourceDetailsDO.updateRow(usmtResourceDetailsRow);
						OSDUtil.getInstance().getPersistence().update(usmtResourceDetailsDO);
					}

					Row usmtBackupVersionDetailsRow = new Row("USMTBackupVersionDetails");
					usmtBackupVersionDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
					usmtBackupVersionDetailsRow.set("STATUS", 1);
					usmtBackupVersionDetailsRow.set("USMT_VERSION", lastUsmtVersion+1);
					usmtBackupProcessDO.addRow(usmtBackupVersionDetailsRow);

					// The ID is read from the version row after it was added to the data object,
					// so both rows share the identifier the persistence layer assigns to that new
					// version row.
					usmtBackupDetailsRow.set("USMT_BACKUP_ID", usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID"));
					usmtBackupDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
					usmtBackupDetailsRow.set("CAPTURED_OS", osdResourceDO.getFirstValue("OSDResource", "OS_NAME"));
					usmtBackupDetailsRow.set("USMT_BACKUP_NAME", usmtBackupName);
					usmtBackupDetailsRow.set("USMT_LOCATION_ID", shareRepositoryID);
					usmtBackupDetailsRow.set("USMT_USER_SETTINGS", usmtUserSettings);
					usmtBackupDetailsRow.set("BACKUP_CREATED_BY", backupCreatedBy);
					usmtBackupDetailsRow.set("BACKUP_INITIATED_TIME", currentTimeMillis);
					usmtBackupDetailsRow.set("LAST_UPDATED_TIME", currentTimeMillis);
					usmtBackupDetailsRow.set("USMT_BACKUP_MODE", 2);
					usmtBackupDetailsRow.set("IS_USMT_FILE_AVAILABLE", true);
					usmtBackupDetailsRow.set("ADD_TO_COMPUTER_SETTINGS", addComputerSettingsState);
					osdLogger.log(Level.INFO, "Usmt backup initiated in resource osdResourceID : {0} usmtBackupName : {1}",new Object[]{osdResourceID,usmtBackupName});

					// 14 : waiting for agent installation
					usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", 14);
					usmtBackupDetailsRow.set("REMARKS",I18N.getMsg("osd.usmtLib.WAITING_FOR_AGENT_INSTALL" , new Object[0]));
					usmtBackupDetailsRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_AGENT_INSTALL" , new Object[0]), null));
					usmtBackupProcessDO.addRow(usmtBackupDetailsRow);

					// All new rows for this resource are added in one call, and the backup ID is
					// returned to the caller only after that add completes. An exception at any
					// point ends the loop, and the IDs collected so far are still returned.
					OSDUtil.getInstance().getPersistence().add(usmtBackupProcessDO);
					usmtBackupIDs.put(Long.parseLong(usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID").toString()));
					osdLogger.log(Level.INFO, "Usmt backup entry added for resource {0} Usmt Backup {1}",new Object[]{osdResourceID, usmtBackupName});
				}else{
					osdLogger.log(Level.WARNING, "Invalid resource ID {0}",new Object[]{osdResourceID});
				}
			}

			// The installation scheduler is started only when the cache holds an explicit false. A
			// missing cache entry or true leaves it unscheduled, and it is triggered once per
			// call, not once per computer.
			Boolean isAgentInstallSchedulerInprogress = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE");
			if(isAgentInstallSchedulerInprogress != null && !isAgentInstallSchedulerInprogress){
				HashMap<String, Object> scheduleTaskInfoMap = new HashMap<>();
				scheduleTaskInfoMap.put("taskName", "OSDAgentInstallation");
				scheduleTaskInfoMap.put("schedulerTime", System.currentTimeMillis());
				// The shared pool name is set only outside the OSD product.
				if(!CustomerInfoUtil.isOSDProduct()){
					scheduleTaskInfoMap.put("poolName", "osdPool");
				}
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.OSDAgentInstallation", scheduleTaskInfoMap, new Properties());
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in initiating usmt backup for multiple computers...",e);
		}
		return usmtBackupIDs;
	}

	/**
	 * Returns true once the WinPE 10 tool path is known, after the USMT component archives are
	 * ensured. It returns false when the path is null or an exception occurs.
	 */
	public boolean checkifUSMTComponentsExists() throws Exception {
		try {
			String winPE10ToolPath = OSDPEMediaUtil.getInstance().getWinPE10ToolPath();
			if( winPE10ToolPath == null){
				return false;
			}
			checkAndCreateUSMTComponentsZip(winPE10ToolPath);
			return true;
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while checking usmt components existance : ",e);
		}
		return false;
	}

	/**
	 * A repository counts as free while fewer than 10 backups on it have status 2. If no such rows
	 * exist, or if the lookup throws, it is reported as free.
	 */
	public boolean isImageRepositoryFreeForUsmtBackup(Long shareRepositoryID) throws Exception{

		boolean isImageRepositoryFree = true;
		try {

			Criteria usmtBackupCriteria =  new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),Integer.valueOf(2),0);
			usmtBackupCriteria = usmtBackupCriteria.and(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"),shareRepositoryID,0);
			DataObject usmtBackupDO = getUSMTBackupDetailsDO(usmtBackupCriteria);
			if(usmtBackupDO != null && !usmtBackupDO.isEmpty()){
				int usmtBackupCount = usmtBackupDO.size("USMTBackupDetails");
				// size() may return -1, which is treated as zero backups.
				usmtBackupCount = (usmtBackupCount == -1) ? 0 : usmtBackupCount;
				isImageRepositoryFree = usmtBackupCount < 10;
				osdLogger.log(Level.INFO,"Repository Free check for Usmt backup process usmtBackupCount : {0} RepositoryFreeState : {1} : ",new Object[]{usmtBackupCount,isImageRepositoryFree});
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while checking usmt components existance : ",e);
		}
		return isImageRepositoryFree;
	}

	/**
	 * Each architecture's archive is built only when its zip is missing, so an existing zip is
	 * never rebuilt even if the source folder changes.
	 */
	private void checkAndCreateUSMTComponentsZip(String peToolPath){
		try {
			String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator+"agent";
			File usmt64bitZipFile = new File(osdAgentPath + File.separator + "64bit" + File.separator + "USMTComponents.zip");
			File usmt32bitZipFile = new File(osdAgentPath + File.separator + "32bit" + File.separator + "USMTComponents.zip");

			String usmtPathtoZip = peToolPath + File.separator + "Assessment and Deployment Kit" + File.separator + "User State Migration Tool";
			if(!usmt64bitZipFile.exists()){
				String usmt64bitPathtoZip = usmtPathtoZip + File.separator + "amd64" + File.separator;
				createZipFile(usmt64bitZipFile, usmt64bitPathtoZip);
			}
			if(!usmt32bitZipFile.exists()){
				String usmt32bitPathtoZip = usmtPathtoZip + File.separator + "x86" + File.separator;
				createZipFile(usmt32bitZipFile, usmt32bitPathtoZip);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in checkUSMTComponentsZipExists : ",ex);
		}
	}

	/**
	 * A failure here is logged but not rethrown, so the caller cannot tell whether the zip was
	 * written. The stream is closed in finally whether or not the body succeeds.
	 */
	private void createZipFile(File zipFile,String pathtoZip) throws Exception{
		FileOutputStream streamToWriteZip = null;
		try {
			ArrayList<Hashtable<String,String>> filesToZip = new ArrayList<>();
			OSDUtil.getInstance().addFilesToZipList(filesToZip, pathtoZip, "", "USMT");
			streamToWriteZip = new FileOutputStream(zipFile);
			OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
			streamToWriteZip.close();
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in createZipFile : ",ex);
		} finally {
			if(streamToWriteZip != null)
				streamToWriteZip.close();
		}
	}


	/**
	 * Re-evaluates backups in status 10 or 11. Rows are released to agent installation only when
	 * the resource has no other backup or imaging running and the repository has room. Otherwise
	 * their status and remarks are updated, and all changed rows are saved in one update at the
	 * end.
	 */
	public void initiateWaitingUsmtBackup() throws Exception{
		try {

			boolean isUSMTComponentExists = checkifUSMTComponentsExists();
			if(!isUSMTComponentExists){
				osdLogger.log(Level.INFO,"Initiate Waiting UsmtBackup skipped - Waiting for WinPE ADK 10 installation ...");
				return;
			}

			int [] backupStatusList = {10,11};
			// Operator 8 matches any status in the array.
			Criteria waitingUsmtBackupCriteria =  new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),backupStatusList,8);
			DataObject waitingUsmtBackupDO = getUSMTBackupDetailsDO(waitingUsmtBackupCriteria);
			Iterator<Row> waitingUsmtBackupRows = waitingUsmtBackupDO.getRows("USMTBackupDetails");
			while (waitingUsmtBackupRows.hasNext()) {
				Row waitingRow = waitingUsmtBackupRows.next();
				Long osdResourceID = Long.parseLong(waitingRow.get("OSD_RESOURCE_ID").toString());
				String usmtBackupName = waitingRow.get("USMT_BACKUP_NAME").toString();
				Long shareRepositoryID = Long.parseLong(waitingRow.get("USMT_LOCATION_ID").toString());
				Long usmtBackupID = Long.parseLong(waitingRow.get("USMT_BACKUP_ID").toString());
				// A concurrent backup or imaging run on the same resource sets the row to status 0
				// and stamps its creation and update times.
				if (getInstance().isUSMTBackupInprogressInResource(osdResourceID)) {
					osdLogger.log(Level.INFO,"Another usmt Backup inprogress in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",new Object[]{osdResourceID,usmtBackupName,usmtBackupID});
					waitingRow.set("USMT_BACKUP_STATUS",0);
					waitingRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
					waitingRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
					waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.ANOTHER_USMT_BACKUP_INPROGRESS" , new Object[0]));
					waitingRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.ANOTHER_USMT_BACKUP_INPROGRESS" , new Object[0]), null));
				} else if(OSDImagingUtil.getInstance().isImagingProgressInResource(osdResourceID)) {
					osdLogger.log(Level.INFO,"Imaging inprogress in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",new Object[]{osdResourceID,usmtBackupName,usmtBackupID});
					waitingRow.set("USMT_BACKUP_STATUS",0);
					waitingRow.set("BACKUP_CREATED_TIME",System.currentTimeMillis());
					waitingRow.set("LAST_UPDATED_TIME",System.currentTimeMillis());
					waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS" , new Object[0]));
					waitingRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS" , new Object[0]), null));
				} else {
					boolean isImageRepositoryFree = isImageRepositoryFreeForUsmtBackup(shareRepositoryID);
					if(isImageRepositoryFree){
						osdLogger.log(Level.INFO,"Usmt backup initiated in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",new Object[]{osdResourceID,usmtBackupName,usmtBackupID});
						initiateOSDAgentInstallation(usmtBackupID);
						// Started rows skip the updateRow below, so initiateOSDAgentInstallation
						// alone decides their stored state.
						continue;
					} else {
						osdLogger.log(Level.INFO,"Image Repository is not free for usmt backup in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",new Object[]{osdResourceID,usmtBackupName,usmtBackupID});
						// 11 : waiting for the image repository
						waitingRow.set("USMT_BACKUP_STATUS",11);
						waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY" , new Object[0]));
						waitingRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY" , new Object[0]), null));
					}
				}
				waitingUsmtBackupDO.updateRow(waitingRow);
			}
			OSDUtil.getInstance().getPersistence().update(waitingUsmtBackupDO);
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while terminating for unprocessed usmt backups : ",e);
		}
	}
}
