/*
 * Serves the deployment API: reading driver, deployment, status and log details, stopping or
 * force-stopping a deployment, and soft-deleting deployments along with their log folders. Each
 * public method loads a DataObject through DeploymentUtil, flattens the rows it needs into a
 * HashMap for the response, and relies on the template, computer settings and imaging services for
 * the nested sections. Status details are put together in stages: top-level status, then
 * disk-write progress per partition, then one entry for each post-deployment action that has data.
 * Public entry points turn an APIException into a WebApplicationException carrying its error
 * response; other failures are logged and rethrown as a bare WebApplicationException.
 */
package com.me.osd.deployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.DynamicMachineNameUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.FileUtils;

public class DeploymentService {

	/**
	 * Shared by every method here for warnings and for the info messages written when log folders
	 * are deleted.
	 */
	Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Each DeploymentService instance creates its own helper services; the template and computer
	 * settings services are used only when building deployment details.
	 */
	DeploymentTemplateService deploymentTemplateService = new DeploymentTemplateService();
	ComputerSettingsService computerSettingsService = new ComputerSettingsService();
	/**
	 * Provides imaged-computer details and branch office image details for the details and status
	 * responses.
	 */
	ImagingService imagingService = new ImagingService();

	
	/**
	 * Retrieves the Driver Details
	 * @param driverID
	 * @return
	 */
	public Map getDeploymentDriverDetails(Long driverID) {
		// Driver IDs come from one AdditionalDriverDetails table and are told apart by ID_TYPE:
		// rows with 1 fill hardwareIDs and rows with 2 fill compatibleIDs. Any other type value is
		// left out of the response.
		try {
			DataObject driverDO = DeploymentUtil.getInstance().getDeploymentDriverDetailsDO(driverID);
			// A missing or empty result is reported as OSDDEPLOYMENT0001, separate from the
			// deployment-not-found code used elsewhere.
			if (driverDO == null || driverDO.isEmpty()) {
				throw new APIException("OSDDEPLOYMENT0001");
			}
			Map driverMap = new HashMap();
			driverMap.put("driverName", driverDO.getFirstValue("DeploymentDriverDetails", "DRIVER_NAME"));
			driverMap.put("driverDescription", driverDO.getFirstValue("DeploymentDriverDetails", "DESCRIPTION"));
			// Both lists are sent even when they have no rows, so the response holds an empty
			// array rather than leaving the key out.
			List hardwareIDList = new ArrayList<>();
			Iterator hardwareIDIte = driverDO.getRows("AdditionalDriverDetails",
					new Criteria(Column.getColumn("AdditionalDriverDetails", "ID_TYPE"), Integer.valueOf(1), 0));
			while (hardwareIDIte.hasNext()) {
				Row hardwareIDRow = (Row) hardwareIDIte.next();
				hardwareIDList.add(hardwareIDRow.get("ID"));
			}
			driverMap.put("hardwareIDs", hardwareIDList);
			List compatibleIDList = new ArrayList<>();
			Iterator compatibleIDIte = driverDO.getRows("AdditionalDriverDetails",
					new Criteria(Column.getColumn("AdditionalDriverDetails", "ID_TYPE"), Integer.valueOf(2), 0));
			while (compatibleIDIte.hasNext()) {
				Row hardwareIDRow = (Row) compatibleIDIte.next();
				compatibleIDList.add(hardwareIDRow.get("ID"));
			}
			driverMap.put("compatibleIDs", compatibleIDList);
			return driverMap;
		} catch (APIException e) {
			// An APIException becomes a WebApplicationException wrapping its error response; any
			// other exception is logged and thrown without a body.
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, " Exception occurred while getting Driver details..", e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Stops the deployment
	 * @param deploymentID
	 * @param user
	 * @return
	 */
	public Map stopDeployment(Long deploymentID, User user) {
		// The stop request is handed to OSDDeploymentUtil along with the deployment's stored
		// TIMESTAMP; this method only reports the boolean it returns and audits success.
		try {
			DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			if (deploymentDO == null || deploymentDO.isEmpty()) {
				throw new APIException("OSDDEPLOYMENT0002");
			}
			// TIMESTAMP is read through toString and parsed, so a Long or a numeric string both
			// work, while a null value throws and ends up in the generic exception branch.
			Long timestamp = Long
					.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TIMESTAMP").toString());
			Boolean isDeploymentStopped = OSDDeploymentUtil.getInstance().stopDeploymentReq(deploymentID, timestamp);
			// The audit event and usage tracking are written only when the stop actually took
			// effect; a false result is still returned normally as isDeploymentStopped false.
			if (isDeploymentStopped) {
				logDeploymentStoppedEvent(
						deploymentDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString(), user,
						Boolean.FALSE);
			}
			Map deploymentMap = new HashMap();
			deploymentMap.put("isDeploymentStopped", isDeploymentStopped);
			return deploymentMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while stopping deployment..", e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Checks and returns whether the deployment is stopped or not
	 * @param deploymentID
	 * @return
	 */
	public Map isDeploymentStopped(Long deploymentID) {
		// Looks for a DeploymentDetails row whose DEPLOYMENT_STATUS equals 5, the same value
		// forceStopDeployment writes, and reports true only when such a row exists.
		try {
			DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			if (deploymentDO == null || deploymentDO.isEmpty()) {
				throw new APIException("OSDDEPLOYMENT0002");
			}
			Map deploymentMap = new HashMap();
			Row deploymentRow = deploymentDO.getRow("DeploymentDetails", new Criteria(
					Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(5), 0));
			// A null row means no match, so a deployment in any other status gives false rather
			// than an error.
			Boolean isDeploymentStopped = deploymentRow != null;
			deploymentMap.put("isDeploymentStopped", isDeploymentStopped);
			return deploymentMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment stop status..", e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Force stops the deployment
	 * @param deploymentID
	 * @param user
	 * @return
	 */
	public Map forceStopDeployment(Long deploymentID, User user) {
		// Unlike stopDeployment, this does not ask the deployment to stop; it marks the record as
		// stopped directly and answers true whenever the update goes through.
		try {
			DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			if (deploymentDO == null || deploymentDO.isEmpty()) {
				throw new APIException("OSDDEPLOYMENT0002");
			}
			// Status 5, the current time as COMPLETED_TIME and a localized remark are written
			// together, so status readers get a finished duration instead of one measured against
			// the current clock.
			Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
			deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(5));
			deploymentRow.set("COMPLETED_TIME", Long.valueOf(System.currentTimeMillis()));
			deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_STOPPED", new Object[0]));
			// The row change is applied to the DataObject first and then the whole DataObject is
			// persisted; only after that are the current deployment targets refreshed from the
			// same row.
			deploymentDO.updateRow(deploymentRow);
			OSDCommonUtil.getInstance().getPersistence().update(deploymentDO);
			OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
			Map deploymentMap = new HashMap();
			deploymentMap.put("isDeploymentStopped", Boolean.TRUE);
			// Logged with the force flag set, so the tracking event is DEPLOYMENT_FORCE_STOP
			// rather than DEPLOYMENT_STOP.
			logDeploymentStoppedEvent(
					deploymentDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString(), user,
					Boolean.TRUE);
			return deploymentMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while force stopping deployment..", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Deletes the deployment
	 * @param deploymentID
	 * @return
	 */
	public Map deleteDeployment(Long deploymentID) {
		// Wraps the single ID in a list so single and bulk deletes share the same soft-delete and
		// log cleanup path.
		try {
			List deploymentIDList = new ArrayList();
			deploymentIDList.add(deploymentID);
			// Only APIException is caught here; deleteDeployments(List) converts
			// DataAccessException into an APIException, so database failures also come back as an
			// error response.
			return deleteDeployments(deploymentIDList);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	
	/**
	 * Deletes the list of deployments
	 * @param deploymentIDMap
	 * @return
	 */
	public Map deleteDeployments(Map deploymentIDMap) {
		try {
			// The body must carry a deploymentIDs key; without it GENERIC0003 is raised with the
			// key name as its argument.
			if (!deploymentIDMap.containsKey("deploymentIDs")) {
				throw new APIException("GENERIC0003", null, new String[] { "deploymentIDs" });
			}
			// The value is cast to ArrayList, matching how a JSON array is expected to arrive in
			// the map.
			List deploymentIDList = (ArrayList) deploymentIDMap.get("deploymentIDs");
			return deleteDeployments(deploymentIDList);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	
	/**
	 * Used by both delete entry points. It fetches every DeploymentDetails row whose ID is in the
	 * list with a single criteria, marks IS_REMOVED as 1 and persists it, then deletes the log
	 * folder of each requested ID.
	 */
	public Map deleteDeployments(List deploymentIDList) throws APIException {
		try {
			Map deleteResponseMap = new HashMap();
			Criteria criteria = new Criteria(
					Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),
					deploymentIDList.toArray(), 8);
			DataObject deploymentDO = DeploymentUtil.getInstance()
					.getDeploymentDetailsDO(criteria);
			// Raises not-found only when none of the IDs match; if some IDs match, the others are
			// passed over here but still reach the log cleanup loop.
			if (deploymentDO.isEmpty()) {
				throw new APIException("OSDDEPLOYMENT0002");
			}

			// Rows are flagged through IS_REMOVED instead of being deleted, so the records stay in
			// the database.
			deploymentDO.set("DeploymentDetails", "IS_REMOVED", Integer.valueOf(1));
			OSDCommonUtil.getInstance().getPersistence().update(deploymentDO);
			deleteResponseMap.put("deploymentDeleteStatus", Boolean.TRUE);
			// Log folders are removed only after the update has persisted; a DataAccessException
			// from the update skips this loop and leaves the logs in place. IDs go through
			// toString so Integer and Long list entries both parse.
			for (Object deploymentIDObj : deploymentIDList) {
				deleteDeploymentLogs(Long.parseLong(deploymentIDObj.toString()));
			}
			return deleteResponseMap;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while deleting deployment...", e);
			// Wraps the database failure as GENERIC0005 with its message, so the public callers
			// answer with an error response.
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}
	
	/**
	 * Retrieves the Deployment Details
	 * @param deploymentID
	 * @return
	 */
	public Map getDeploymentDetails(Long deploymentID) {
		try {
			// getDeploymentDO supplies the template, computer settings, task mapping and hardware
			// rows read below; imaged-computer details come from a second, complete DataObject
			// fetched separately.
			DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDO(deploymentID);
			if (deploymentDO == null || deploymentDO.isEmpty()) {
				throw new APIException("OSDDEPLOYMENT0002");
			}
			Map deploymentDetailsMap = getDeploymentDetailsForTemplateAndComputerSettings(deploymentDO);
			Row taskMappingRow = deploymentDO.getRow("OSDTaskToAuditMapping");
			// A deployment counts as scheduled when it has an OSDTaskToAuditMapping row and as
			// manual otherwise; both labels are localized strings.
			String deploymentType = taskMappingRow == null
					? I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT", new Object[0])
					: I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT", new Object[0]);
			deploymentDetailsMap.put("deploymentType", deploymentType);
			deploymentDetailsMap.put("deploymentInitiatedBy",
					deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_INITIATED_BY").toString());
			deploymentDetailsMap.put("deployedComputerDetails", getDeployedComputerDetails(deploymentDO));
			deploymentDetailsMap.put("imagedComputerDetails",
					imagingService.getImagedComputerDetails(DeploymentUtil.getInstance().getCompleteDeploymentDO(deploymentID)));
			return deploymentDetailsMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment details..", e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Retrieves the template and computer settings details of Deployment 
	 * @param deploymentDO
	 * @return
	 * @throws Exception
	 */
	public Map getDeploymentDetailsForTemplateAndComputerSettings(DataObject deploymentDO) throws Exception {
		// Returns the template details, with the post-deployment actions overlaid by the per-MAC
		// computer settings when those apply.
		Long templateID = Long
				.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());
		Long macAddrID = Long
				.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "MAC_ADDRESS_ID").toString());
		Map deploymentTemplateMap = deploymentTemplateService.getTemplateDetails(templateID);
		Map computerSettingsMap = computerSettingsService.getComputerSettingsDetailsForMac(macAddrID);
		
		Map postDeploymentMap = (Map) deploymentTemplateMap.get("postDeploymentActions");
		// The override applies only when the MAC has saved computer settings and the template's
		// retainTemplateSettings flag is false. Each setting is copied only if present, so a MAC
		// with only a computerName replaces that key and leaves domain, OU, accounts and profile
		// backup as the template defines them.
		if (!computerSettingsMap.isEmpty() && !(Boolean)postDeploymentMap.get("retainTemplateSettings")) {
			if(computerSettingsMap.containsKey("computerName")) {
				postDeploymentMap.put("computerName", computerSettingsMap.get("computerName"));
			}
			if(computerSettingsMap.containsKey("domainInfo")) {
				postDeploymentMap.put("domainInfo", computerSettingsMap.get("domainInfo"));
			}
			if(computerSettingsMap.containsKey("ouInfo")) {
				postDeploymentMap.put("ouInfo", computerSettingsMap.get("ouInfo"));
			}
			if(computerSettingsMap.containsKey("userAccounts")) {
				postDeploymentMap.put("userAccounts", computerSettingsMap.get("userAccounts"));
			}
			if(computerSettingsMap.containsKey("userProfileBackup")) {
				postDeploymentMap.put("userProfileBackup", computerSettingsMap.get("userProfileBackup"));
			}
			// postDeploymentMap is the same object already held in deploymentTemplateMap, so the
			// edits above are already visible there and this put stores that same object again.
			deploymentTemplateMap.put("postDeploymentActions", postDeploymentMap);
		}
		return deploymentTemplateMap;
	}
	
	/**
	 * Each hardware field falls back to "--" when its table is missing from the DataObject. The
	 * DeploymentDetails fields are added only when that table is present, so their keys can be
	 * absent altogether.
	 */
	public Map getDeployedComputerDetails(DataObject deploymentDO) throws Exception {
		Map deployedComputerMap = new HashMap();
		String macAddress = deploymentDO.containsTable("DeployedMACAddresses")
				? deploymentDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString() : "--";
		deployedComputerMap.put("macAddress", macAddress);
		String manufacturerName = deploymentDO.containsTable("Manufacturer")
				? deploymentDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME").toString() : "--";
		deployedComputerMap.put("manufacturerName", manufacturerName);
		String modelName = deploymentDO.containsTable("Model")
				? deploymentDO.getFirstValue("Model", "MODEL_NAME").toString() : "--";
		deployedComputerMap.put("modelName", modelName);
		if (deploymentDO.containsTable("DeploymentDetails")) {
			deployedComputerMap.put("serviceTag",
					deploymentDO.getFirstValue("DeploymentDetails", "SERIAL_NUMBER").toString());
			Long ramSize = Long
					.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "RAM_SIZE").toString());
			// A negative size is shown as "--" and anything else is formatted by SYMClientUtil;
			// the disk size below follows the same rule.
			String ramSizeStr = ramSize >= 0L ? SYMClientUtil.convertBytesToGBorMB(ramSize.longValue()) : "--";
			deployedComputerMap.put("ramSize", ramSizeStr);
			Long diskSize = Long
					.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "HARD_DISK_SIZE").toString());
			String diskSizeStr = diskSize >= 0L ? SYMClientUtil.convertBytesToGBorMB(diskSize.longValue()) : "--";
			deployedComputerMap.put("diskSize", diskSizeStr);
			// The stored architecture and disk drive type are numeric codes turned into display
			// names by OSDUtil; their meanings are defined there.
			Integer architecture = Integer.parseInt(deploymentDO
					.getFirstValue("DeploymentDetails", "PROCESSOR_ARCHITECTURE").toString());
			deployedComputerMap.put("architecture", OSDUtil.getInstance().getProcessorArchitecture(architecture));
			Long diskDriveType = Long
					.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "DISK_DRIVE_TYPE").toString());
			deployedComputerMap.put("diskDriveType", OSDUtil.getInstance().getDiskDriveTypeName(diskDriveType));
			deployedComputerMap.put("biosMode",
					deploymentDO.getFirstValue("DeploymentDetails", "BIOS_MODE").toString());
			Integer secureBootMode = Integer
					.parseInt(deploymentDO.getFirstValue("DeploymentDetails", "SECURE_BOOT").toString());
			// SECURE_BOOT 0 becomes the localized OFF, 1 becomes ON, and any other value, such as
			// -1, becomes "--".
			String secureBootModeStr = secureBootMode.intValue() == 0 ? I18N.getMsg("osd.common.OFF", new Object[0])
					: (secureBootMode.intValue() == 1 ? I18N.getMsg("osd.common.ON", new Object[0]) : "--");
			deployedComputerMap.put("secureBootMode", secureBootModeStr);
		}
		return deployedComputerMap;
	}
	
	/**
	 * Retrieves the Deployment Status Details
	 * @param deploymentID
	 * @return
	 */
	public Map getDeploymentStatusDetails(Long deploymentID) {
		// Builds the status response in stages: status and remarks, error-code hints, timing,
		// branch office image details, the manual computer name flag, then partition progress and
		// post-deployment progress added by the helper methods.
		try {
			DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentStatusDO(deploymentID);
			if (deploymentDO == null || deploymentDO.isEmpty()) {
				throw new APIException("OSDDEPLOYMENT0002");
			}
			Map deploymentStatusMap = new HashMap();
			deploymentStatusMap.put("deploymentStatus",
					deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS"));
			deploymentStatusMap.put("deploymentRemarks",
					deploymentDO.getFirstValue("DeploymentDetails", "REMARKS"));
			// KB link and error category flags are sent only when a DeploymentErrorCode row
			// exists; otherwise the keys are left out rather than set to false.
			if (deploymentDO.containsTable("DeploymentErrorCode")) {
				int errorCode = Integer.parseInt(deploymentDO
						.getFirstValue("DeploymentErrorCode", "SYSTEM_ERROR_CODE").toString());
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "DEPLOYMENT");
				deploymentStatusMap.put("deploymentReadKBurl", readKBURL);
				// The code is compared against the credential and network lists from
				// OSDAgentConstants; a code in neither list gives false for both flags.
				Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES)
						.contains(Integer.valueOf(errorCode)) ? Boolean.TRUE : Boolean.FALSE;
				Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES)
						.contains(Integer.valueOf(errorCode)) ? Boolean.TRUE : Boolean.FALSE;
				deploymentStatusMap.put("isCredentialError", isCredentialError);
				deploymentStatusMap.put("isNetworkError", isNetworkError);
			}
			Long deploymentStartTime = Long
					.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "START_TIME").toString());
			Long deploymentCompletedTime = Long
					.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "COMPLETED_TIME").toString());
			// A negative COMPLETED_TIME makes the duration run up to the current time. For
			// example, start 1000 and completed 61000 give 60000, while completed -1 with the
			// clock at 91000 gives 90000.
			Long duration = deploymentCompletedTime.longValue() >= 0L
					? (deploymentCompletedTime.longValue() - deploymentStartTime.longValue())
					: (System.currentTimeMillis() - deploymentStartTime.longValue());
			deploymentStatusMap.put("deploymentStartTime",
					OSDUtil.getInstance().getDateString(deploymentStartTime));
			deploymentStatusMap.put("deploymentCompletedTime",
					OSDUtil.getInstance().getDateString(deploymentCompletedTime));
			deploymentStatusMap.put("deploymentDuration", OSDUtil.getInstance().getDurationString(duration));
			// Image details for a branch office are added only when a branch office relation
			// exists and its ID is not 1; for ID 1 the key is left out.
			if (deploymentDO.containsTable("DeploymentToBranchOfficeRel")) {
				Long imageID = Long
						.parseLong(deploymentDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
				Long roID = Long.parseLong(deploymentDO
						.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
				if (roID.longValue() != 1L) {
					deploymentStatusMap.put("imageDetails", imagingService.getROImageDetailsForTemplate(imageID, roID));
				}
			}
			
			// The cache holds deployment IDs awaiting a manually assigned computer name; a missing
			// cache or an ID not in it is reported as isComputerNameAssigned true.
			HashSet<Long> manualComputerName = (HashSet) ApiFactoryProvider.getCacheAccessAPI()
						.getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED");
			deploymentStatusMap.put("isComputerNameAssigned", manualComputerName == null || !manualComputerName.contains(deploymentID));
			
			// Both helpers write into the same response map, and each adds its keys only when it
			// has data to report.
			addDeploymentProgressDetails(deploymentStatusMap, deploymentDO);
			addPostDeploymentProgressDetails(deploymentStatusMap, deploymentDO);
			return deploymentStatusMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment status details..", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Splits the DeploymentInProgress rows by PARTITION_ID: a row with -1 becomes overallProgress,
	 * and every other row joins the partitionsProgress list tagged with its partition ID.
	 */
	private void addDeploymentProgressDetails(Map deploymentStatusMap, DataObject deploymentDO) throws Exception {
		List partitionProgressList = new ArrayList();
		Iterator deploymentProgressIte = deploymentDO.getRows("DeploymentInProgress");
		while (deploymentProgressIte.hasNext()) {
			Row deploymentProgressRow = (Row) deploymentProgressIte.next();
			Long partitionID = Long.parseLong(deploymentProgressRow.get("PARTITION_ID").toString());
			Long totalSize = Long.parseLong(deploymentProgressRow.get("TOTAL_SIZE").toString());
			Long completedSize = Long.parseLong(deploymentProgressRow.get("COMPLETED_SIZE").toString());
			Long speed = Long.parseLong(deploymentProgressRow.get("SPEED").toString());
			// ESTIMATED_TIME is multiplied by 1000 to match the millisecond durations that
			// getDurationString receives elsewhere; a stored 90 becomes 90000 before formatting.
			Long estimatedTime = Long.parseLong(deploymentProgressRow.get("ESTIMATED_TIME").toString()) * 1000L;
			Map deploymentProgressMap = new HashMap();
			deploymentProgressMap.put("totalSize", totalSize);
			deploymentProgressMap.put("completedSize", completedSize);
			deploymentProgressMap.put("completedPercent", deploymentProgressRow.get("COMPLETED_PERCENT"));
			// Speed is formatted as bytes converted to GB or MB with "/sec" appended.
			deploymentProgressMap.put("speed",
					new StringBuilder().append(SYMClientUtil.convertBytesToGBorMB(speed.longValue())).append("/sec")
							.toString());
			deploymentProgressMap.put("estimatedTime", OSDUtil.getInstance().getDurationString(estimatedTime));
			// If several rows carry -1, each overwrites overallProgress, so the last one read is
			// the one kept.
			if (partitionID.longValue() == -1L) {
				deploymentStatusMap.put("overallProgress", deploymentProgressMap);
				continue;
			}
			deploymentProgressMap.put("partitionID", partitionID);
			partitionProgressList.add(deploymentProgressMap);
		}
		// The key is left out when only an overall row or no rows exist, so clients should treat
		// it as optional.
		if (!partitionProgressList.isEmpty()) {
			deploymentStatusMap.put("partitionsProgress", partitionProgressList);
		}
	}

	/**
	 * Collects one entry per post-deployment action under separate keys, so the order of these
	 * calls does not change the result; the parent key is added only when at least one action
	 * reported something.
	 */
	private void addPostDeploymentProgressDetails(Map deploymentStatusMap, DataObject deploymentDO)
			throws Exception {
		Map postDeploymentProgressMap = new HashMap();
		addSIDChangeProgressDetails(postDeploymentProgressMap, deploymentDO);
		addComputerNameChangeProgressDetails(postDeploymentProgressMap, deploymentDO);
		addDomainChangeProgressDetails(postDeploymentProgressMap, deploymentDO);
		addOUChangeProgressDetails(postDeploymentProgressMap, deploymentDO);
		addUserAccountsProgressDetails(postDeploymentProgressMap, deploymentDO);
		addApplicationsProgressDetails(postDeploymentProgressMap, deploymentDO);
		addUserProfileRestoreProgressDetails(postDeploymentProgressMap, deploymentDO);
		if (!postDeploymentProgressMap.isEmpty()) {
			deploymentStatusMap.put("postDeploymentProgress", postDeploymentProgressMap);
		}
	}

	private void addSIDChangeProgressDetails(Map postDeploymentProgressMap, DataObject deploymentDO)
			throws Exception {
		// SID change status appears only when a PDSIDChange row exists; its error code is looked
		// up under the POST DEPLOYMENT category to get the KB link.
		if (deploymentDO.containsTable("PDSIDChange")) {
			Map sidChangeMap = new HashMap();
			Row sidRow = deploymentDO.getRow("PDSIDChange");
			sidChangeMap.put("status", sidRow.get("STATUS"));
			sidChangeMap.put("remarks", sidRow.get("REMARKS"));
			int errorCode = Integer.parseInt(sidRow.get("SYSTEM_ERROR_CODE").toString());
			String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
			sidChangeMap.put("readKBurl", readKBURL);
			postDeploymentProgressMap.put("sidStatus", sidChangeMap);
		}
	}

	private void addComputerNameChangeProgressDetails(Map postDeploymentProgressMap, DataObject deploymentDO)
			throws Exception {
		// The computer name is looked up by deployment ID whether or not a name-change row exists,
		// so computerNameStatus can carry just the name, just the change status, or both.
		Long deploymentID = Long
				.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());
		String computerName = DynamicMachineNameUtil.getInstance().getComputerName(deploymentID);
		Map computerNameChangeMap = new HashMap();
		// A null or empty name adds nothing, and with no PDComputerNameChange row the whole entry
		// is left out.
		if (computerName != null && !computerName.isEmpty()) {
			computerNameChangeMap.put("computerName", computerName);
		}
		if (deploymentDO.containsTable("PDComputerNameChange")) {
			Row computerNameRow = deploymentDO.getRow("PDComputerNameChange");
			computerNameChangeMap.put("status", computerNameRow.get("STATUS"));
			computerNameChangeMap.put("remarks", computerNameRow.get("REMARKS"));
			int errorCode = Integer.parseInt(computerNameRow.get("SYSTEM_ERROR_CODE").toString());
			String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
			computerNameChangeMap.put("readKBurl", readKBURL);
		}
		if (!computerNameChangeMap.isEmpty()) {
			postDeploymentProgressMap.put("computerNameStatus", computerNameChangeMap);
		}
	}

	private void addDomainChangeProgressDetails(Map postDeploymentProgressMap, DataObject deploymentDO)
			throws Exception {
		// Domain join status uses the same status, remarks and KB link layout as the SID change,
		// keyed domainStatus.
		if (deploymentDO.containsTable("PDDomainChange")) {
			Map domainChangeMap = new HashMap();
			Row domainChangeRow = deploymentDO.getRow("PDDomainChange");
			domainChangeMap.put("status", domainChangeRow.get("STATUS"));
			domainChangeMap.put("remarks", domainChangeRow.get("REMARKS"));
			int errorCode = Integer.parseInt(domainChangeRow.get("SYSTEM_ERROR_CODE").toString());
			String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
			domainChangeMap.put("readKBurl", readKBURL);
			postDeploymentProgressMap.put("domainStatus", domainChangeMap);
		}
	}

	private void addOUChangeProgressDetails(Map postDeploymentProgressMap, DataObject deploymentDO)
			throws Exception {
		// OU placement status comes from PDDomainOUManagement and is reported under ouStatus in
		// the same layout.
		if (deploymentDO.containsTable("PDDomainOUManagement")) {
			Map ouChangeMap = new HashMap();
			Row ouChangeRow = deploymentDO.getRow("PDDomainOUManagement");
			ouChangeMap.put("status", ouChangeRow.get("STATUS"));
			ouChangeMap.put("remarks", ouChangeRow.get("REMARKS"));
			int errorCode = Integer.parseInt(ouChangeRow.get("SYSTEM_ERROR_CODE").toString());
			String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
			ouChangeMap.put("readKBurl", readKBURL);
			postDeploymentProgressMap.put("ouStatus", ouChangeMap);
		}
	}

	/**
	 * Local and domain accounts are listed separately, each item carrying the account's ID as
	 * userID; userAccountsStatus is added only when at least one of the two tables is present.
	 */
	private void addUserAccountsProgressDetails(Map postDeploymentProgressMap, DataObject deploymentDO)
			throws Exception {
		Map userAccountsMap = new HashMap();
		if (deploymentDO.containsTable("PDUserManagement")) {
			List localUserProgressList = new ArrayList();
			Iterator localUserProgressIte = deploymentDO.getRows("PDUserManagement");
			while (localUserProgressIte.hasNext()) {
				Map localUserProgressMap = new HashMap();
				Row localUserProgressRow = (Row) localUserProgressIte.next();
				// Local users are identified by DEPLOYMENT_USER_ID, while domain users below use
				// DOMAIN_USER_ACCOUNT_ID, both placed under the same userID key.
				localUserProgressMap.put("userID", localUserProgressRow.get("DEPLOYMENT_USER_ID"));
				localUserProgressMap.put("status", localUserProgressRow.get("STATUS"));
				localUserProgressMap.put("remarks", localUserProgressRow.get("REMARKS"));
				int errorCode = Integer.parseInt(localUserProgressRow.get("SYSTEM_ERROR_CODE").toString());
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
				localUserProgressMap.put("readKBurl", readKBURL);
				localUserProgressList.add(localUserProgressMap);
			}
			userAccountsMap.put("localUserStatus", localUserProgressList);
		}
		if (deploymentDO.containsTable("PDDomainUserManagement")) {
			List domainUserProgressList = new ArrayList();
			Iterator domainUserProgressIte = deploymentDO.getRows("PDDomainUserManagement");
			while (domainUserProgressIte.hasNext()) {
				Map domainUserProgressMap = new HashMap();
				Row domainUserProgressRow = (Row) domainUserProgressIte.next();
				domainUserProgressMap.put("userID", domainUserProgressRow.get("DOMAIN_USER_ACCOUNT_ID"));
				domainUserProgressMap.put("status", domainUserProgressRow.get("STATUS"));
				domainUserProgressMap.put("remarks", domainUserProgressRow.get("REMARKS"));
				int errorCode = Integer.parseInt(domainUserProgressRow.get("SYSTEM_ERROR_CODE").toString());
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
				domainUserProgressMap.put("readKBurl", readKBURL);
				domainUserProgressList.add(domainUserProgressMap);
			}
			userAccountsMap.put("domainUserStatus", domainUserProgressList);
		}
		if (!userAccountsMap.isEmpty()) {
			postDeploymentProgressMap.put("userAccountsStatus", userAccountsMap);
		}
	}

	private void addApplicationsProgressDetails(Map postDeploymentProgressMap, DataObject deploymentDO)
			throws Exception {
		// Adds one entry per PDPackageManagement row with its package ID, status, remarks and KB
		// link, under applicationsStatus.
		if (deploymentDO.containsTable("PDPackageManagement")) {
			List applicationsProgressList = new ArrayList();
			Iterator applicationsProgressIte = deploymentDO.getRows("PDPackageManagement");
			while (applicationsProgressIte.hasNext()) {
				Map applicationsProgressMap = new HashMap();
				Row applicationsProgressRow = (Row) applicationsProgressIte.next();
				applicationsProgressMap.put("applicationsID",
						applicationsProgressRow.get("DEPLOYMENT_PACKAGE_ID"));
				applicationsProgressMap.put("status", applicationsProgressRow.get("STATUS"));
				applicationsProgressMap.put("remarks", applicationsProgressRow.get("REMARKS"));
				int errorCode = Integer.parseInt(applicationsProgressRow.get("SYSTEM_ERROR_CODE").toString());
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
				applicationsProgressMap.put("readKBurl", readKBURL);
				applicationsProgressList.add(applicationsProgressMap);
			}
			postDeploymentProgressMap.put("applicationsStatus", applicationsProgressList);
		}
	}

	private void addUserProfileRestoreProgressDetails(Map postDeploymentProgressMap, DataObject deploymentDO)
			throws Exception {
		// Reports the user profile restore only when a USMTRestoreDetails row exists: overall
		// status, optional error hints, speed and timing, then one entry per restored profile.
		if (deploymentDO.containsTable("USMTRestoreDetails")) {
			Map userProfileRestoreMap = new HashMap();
			Row userProfileRestoreRow = deploymentDO.getRow("USMTRestoreDetails");
			userProfileRestoreMap.put("status", userProfileRestoreRow.get("USMT_RESTORE_STATUS"));
			userProfileRestoreMap.put("remarks", userProfileRestoreRow.get("REMARKS"));
			// Error hints come from a separate USMTRestoreErrorCode table and use the same
			// credential and network code lists as the deployment-level status.
			if (deploymentDO.containsTable("USMTRestoreErrorCode")) {
				int errorCode = Integer.parseInt(deploymentDO
						.getFirstValue("USMTRestoreErrorCode", "SYSTEM_ERROR_CODE").toString());
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
				userProfileRestoreMap.put("readKBurl", readKBURL);
				Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES)
						.contains(Integer.valueOf(errorCode)) ? Boolean.TRUE
								: Boolean.FALSE;
				Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES)
						.contains(Integer.valueOf(errorCode)) ? Boolean.TRUE
								: Boolean.FALSE;
				userProfileRestoreMap.put("isCredentialError", isCredentialError);
				userProfileRestoreMap.put("isNetworkError", isNetworkError);
			}
			Long averageSpeed = Long.parseLong(userProfileRestoreRow.get("AVERAGE_SPEED").toString());
			Long startTime = Long.parseLong(userProfileRestoreRow.get("RESTORE_INITIATED_TIME").toString());
			Long completedTime = Long.parseLong(userProfileRestoreRow.get("RESTORE_COMPLETED_TIME").toString());
			// Same rule as the deployment duration: a negative RESTORE_COMPLETED_TIME means the
			// restore is still running, so elapsed time is measured up to now.
			Long duration = completedTime.longValue() >= 0L ? (completedTime.longValue() - startTime.longValue())
					: (System.currentTimeMillis() - startTime.longValue());
			userProfileRestoreMap.put("speed",
					new StringBuilder().append(SYMClientUtil.convertBytesToGBorMB(averageSpeed.longValue()))
							.append("/sec").toString());
			userProfileRestoreMap.put("startTime", OSDUtil.getInstance().getDateString(startTime));
			userProfileRestoreMap.put("completedTime", OSDUtil.getInstance().getDateString(completedTime));
			userProfileRestoreMap.put("duration", OSDUtil.getInstance().getDurationString(duration));
			List userProfileProgressList = new ArrayList();
			// RestoreUserProfileRel links each profile to a USMT_RESTORE_USER_ID, which is then
			// used to find that profile's live row in USMTRestoreInProgress.
			Iterator userProfileProgressIte = deploymentDO.getRows("RestoreUserProfileRel");
			while (userProfileProgressIte.hasNext()) {
				Map userProfileProgressMap = new HashMap();
				Row userProfileProgressRelRow = (Row) userProfileProgressIte.next();
				userProfileProgressMap.put("userProfileID",
						userProfileProgressRelRow.get("USER_PROFILE_ID"));
				userProfileProgressMap.put("passwordExpiryStatus",
						userProfileProgressRelRow.get("USMT_EXPIRE_PASSWORD"));
				Row userProfileProgressRow = deploymentDO.getRow("USMTRestoreInProgress",
						new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_USER_ID"),
								userProfileProgressRelRow.get("USMT_RESTORE_USER_ID"), 0));
				// Profiles without a progress row keep only their ID and password expiry status;
				// size, speed, estimate and phase are added only when a progress row matched.
				if (userProfileProgressRow != null) {
					Long totalSize = Long
							.parseLong(userProfileProgressRow.get("TOTAL_SIZE").toString());
					Long completedSize = Long
							.parseLong(userProfileProgressRow.get("COMPLETED_SIZE").toString());
					Long speed = Long.parseLong(userProfileProgressRow.get("SPEED").toString());
					// Scaled by 1000 for getDurationString, as in the partition progress.
					Long estimatedTime = Long
							.parseLong(userProfileProgressRow.get("ESTIMATED_TIME").toString()) * 1000L;
					userProfileProgressMap.put("totalSize", totalSize);
					userProfileProgressMap.put("completedSize", completedSize);
					userProfileProgressMap.put("completedPercent",
							userProfileProgressRow.get("COMPLETED_PERCENT"));
					userProfileProgressMap.put("speed",
							new StringBuilder()
									.append(SYMClientUtil.convertBytesToGBorMB(speed.longValue()))
									.append("/sec").toString());
					userProfileProgressMap.put("estimatedTime",
							OSDUtil.getInstance().getDurationString(estimatedTime));
					// The numeric CURRENT_PHASE is turned into its display value by
					// OSDUsmtBackupUtil and reported as the profile's status.
					userProfileProgressMap.put("status", OSDUsmtBackupUtil.getInstance()
							.getUSMTPhaseValue(Integer
									.parseInt(userProfileProgressRow.get("CURRENT_PHASE").toString())));
				}
				userProfileProgressList.add(userProfileProgressMap);
			}
			userProfileRestoreMap.put("userProfiles", userProfileProgressList);
			postDeploymentProgressMap.put("userProfileRestoreStatus", userProfileRestoreMap);
		}
	}
	
	
	
	/**
	 * Retrieves the Deployment Logs Folder Location
	 * @param deploymentID
	 * @return
	 */
	private String getDeploymentLogsFolder(Long deploymentID) {
		// Resolves to the installation path followed by logs, osDeployer, deploymentLogs and the
		// deployment ID, using the platform separator.
		return new StringBuilder()
				.append(OSDUtil.getInstance().getServerInstallationPath()).append(File.separator).append("logs")
				.append(File.separator).append("osDeployer").append(File.separator).append("deploymentLogs")
				.append(File.separator).append(deploymentID)
				.toString();
	}
	
	/**
	 * Retrieves the Post Deployment Logs FOlder Location
	 * @param deploymentID
	 * @return
	 */
	private String getPostDeploymentLogsFolder(Long deploymentID) {
		// The post-deployment folder sits inside the deployment log folder, so deleting the
		// deployment folder also removes these logs.
		return new StringBuilder()
				.append(OSDUtil.getInstance().getServerInstallationPath()).append(File.separator).append("logs")
				.append(File.separator).append("osDeployer").append(File.separator).append("deploymentLogs")
				.append(File.separator).append(deploymentID).append(File.separator).append("postDeploymentLogs")
				.toString();
	}
	
	private void deleteDeploymentLogs(Long deploymentID) {
		// Nothing is done when the folder is absent, so deployments without logs pass through
		// deletion quietly.
		File file = new File(getDeploymentLogsFolder(deploymentID));
		if (OSDLogUtil.getInstance().isFileAvailableEx(file)) {
			// The folder size is measured before deletion, since afterwards there is nothing to
			// measure, and it is recorded in the deletion entry below.
			Long logFolderSize = Long.valueOf(FileUtils.sizeOfDirectory(file));
			OSDLogUtil.getInstance().deleteDirectory(file);
			// Checks the folder again after deletion and logs a message if it still exists; this
			// is not raised to the caller.
			if (OSDLogUtil.getInstance().isFileAvailableEx(file)) {
				osdLogger.log(Level.INFO, new StringBuilder().append("Deployment log deletion failed for Deployment ID ").append(deploymentID).toString());
			}

			OSDLogUtil.getInstance().addLogDeletionEntry(2, deploymentID, Long.valueOf(0L), Long.valueOf(0L),
					logFolderSize);
			osdLogger.log(Level.INFO, new StringBuilder().append("Deployment log deleted successfully for Deployment ID ").append(deploymentID).toString());
		}
	}
	
	/**
	 * Reports whether each log set exists by checking only its first file, deployment0.log or
	 * osdPatcher0.log, and gives a file count only for the sets that exist.
	 */
	public Map getDeploymentLogDetails(Long deploymentID) {
		Map deploymentLogDetailsMap = new HashMap();
		String deploymentLogsFolder = getDeploymentLogsFolder(deploymentID);
		Boolean isDeploymentLogAvailable = OSDLogUtil.getInstance().isFileAvailableEx(
				new File(new StringBuilder().append(deploymentLogsFolder).append(File.separator).append("deployment")
						.append(String.valueOf(Integer.valueOf(0))).append(".log").toString()));
		deploymentLogDetailsMap.put("isDeploymentLogAvailable", isDeploymentLogAvailable);
		if (isDeploymentLogAvailable) {
			deploymentLogDetailsMap.put("deploymentLogFiles",
					OSDLogUtil.getInstance().getLogFilesCount(new File(deploymentLogsFolder)));
		}
		String postDeploymentLogsFolder = getPostDeploymentLogsFolder(deploymentID);
		Boolean isPostDeploymentLogAvailable = OSDLogUtil.getInstance().isFileAvailableEx(
				new File(new StringBuilder().append(postDeploymentLogsFolder).append(File.separator)
						.append("osdPatcher").append(String.valueOf(Integer.valueOf(0))).append(".log").toString()));
		deploymentLogDetailsMap.put("isPostDeploymentLogAvailable", isPostDeploymentLogAvailable);
		if (isPostDeploymentLogAvailable) {
			deploymentLogDetailsMap.put("postDeploymentLogFiles",
					OSDLogUtil.getInstance().getLogFilesCount(new File(postDeploymentLogsFolder)));
		}
		return deploymentLogDetailsMap;
	}
	
	/**
	 * Retrieves the Deployment log Content by log File ID
	 * @param deploymentID
	 * @param logFile
	 * @return
	 */
	public Map getDeploymentLogs(Long deploymentID, Integer logFile) {
		try {
			// logFile counts from 1 while files on disk count from 0: null falls back to 1, which
			// reads deployment0.log, and 3 reads deployment2.log.
			if (logFile == null) {
				logFile = Integer.valueOf(1);
			}
			File file = new File(new StringBuilder().append(getDeploymentLogsFolder(deploymentID))
					.append(File.separator).append("deployment").append(logFile.intValue() - 1).append(".log")
					.toString());
			// A missing file raises OSDDEPLOYMENT0003 so the client gets an error response instead
			// of empty content.
			if (!OSDLogUtil.getInstance().isFileAvailableEx(file)) {
				throw new APIException("OSDDEPLOYMENT0003");
			}
			Map deploymentLogContent = new HashMap();
			// The whole file is read into memory as UTF-8 and returned as a single string.
			deploymentLogContent.put("deploymentLogContent", FileUtils.readFileToString(file, "UTF-8"));
			return deploymentLogContent;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment log content..", e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Retrieves the Post Deployment log Content by log File ID
	 * @param deploymentID
	 * @param logFile
	 * @return
	 */
	public Map getPostDeploymentLogs(Long deploymentID, Integer logFile) {
		try {
			// Same 1-based numbering as the deployment logs, mapped to osdPatcher files in the
			// post-deployment folder; a missing file raises OSDDEPLOYMENT0004.
			if (logFile == null) {
				logFile = Integer.valueOf(1);
			}
			File file = new File(new StringBuilder().append(getPostDeploymentLogsFolder(deploymentID))
					.append(File.separator).append("osdPatcher").append(logFile.intValue() - 1).append(".log")
					.toString());
			if (!OSDLogUtil.getInstance().isFileAvailableEx(file)) {
				throw new APIException("OSDDEPLOYMENT0004");
			}
			Map postDeploymentLogContent = new HashMap();
			postDeploymentLogContent.put("postDeploymentLogContent",
					FileUtils.readFileToString(file, "UTF-8"));
			return postDeploymentLogContent;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting post deployment log content..", e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Exceptions are caught and logged here so that a failure in event logging or tracking never
	 * changes the stop result already decided by the caller.
	 */
	private void logDeploymentStoppedEvent(String macAddress, User user, Boolean iaForceStop) {
		try {
			String i18nKey = "osd.audit.deployment.DEPLOYMENT_STOP_EVENT";
			Object i18nArgs = macAddress;
			// The MAC address is passed as the argument for the audit message's i18n key, and the
			// event is recorded under the requesting user's name.
			DCEventLogUtil.getInstance().addEvent(10052, user.getName(), null, i18nKey, i18nArgs, false);
			// The flag only chooses which tracking event is sent; the audit event is the same for
			// a normal stop and a force stop.
			String meTrackEvent = iaForceStop.booleanValue() ? "DEPLOYMENT_FORCE_STOP" : "DEPLOYMENT_STOP";
			OSDMETrackUtil.getInstance().invokeDeploymentStopMETrackListener(meTrackEvent);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while logging Deployment stopped event...", e);
		}
	}
}
