/*
 * Serves resource (machine) operations behind a JAX-RS layer: listing and looking up resources,
 * registering them, delivering and then validating, installing or uninstalling an image-creator
 * component, fetching disk layout, shrinking partitions and starting image creation. Work is split
 * into request methods, which send something and often return an initiatedTime, and polling
 * methods. The polling methods read per-resource cache entries named "<resourceID>_<KIND>" and can
 * fall back to agent-communication error rows or a Report.json file. Most polling methods remove
 * the entry they consume, so each reply is reported once. An APIException becomes a
 * WebApplicationException carrying its error response; other failures are logged and become a bare
 * WebApplicationException.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.common.core.ResourceUtil;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state. Every public method except getResources, addResource and
 * getResourceDetails(DataObject) first loads the resource's data, by ID or, in getResourceDetails,
 * optionally by name. It fails with OSDRESOURCE0001 when nothing is found.
 */
public class ResourceService {
	
	/**
	 * Any other code that asks for the name "OSDLogger" gets this same logger; failures here are
	 * logged at WARNING before being converted.
	 */
	Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * Helper services created once per ResourceService. domainService checks domains and
	 * credentials and supplies credential details for image storage. remoteOfficeService checks
	 * remote office IDs, computerSettingsService checks IP strings, and commonService reports the
	 * automatic driver collection setting.
	 */
	OSDDomainService domainService = new OSDDomainService();
	OSDRemoteOfficeService remoteOfficeService = new OSDRemoteOfficeService();
	ComputerSettingsService computerSettingsService = new ComputerSettingsService();
	OSDCommonService commonService = new OSDCommonService();

	/**
	 * Returns one map per OSDResource row, holding only resourceID, computerName and domainName.
	 * For type "image" the rows are filtered by an AGENT_TYPE criteria built from 1, 3, 5 and 7,
	 * and with isComponentInstalled true the non-imaged installed query is tried first. For any
	 * other or null type the criteria stays null. No rows gives an empty list, and a
	 * DataAccessException is logged and surfaced as a bare WebApplicationException.
	 */
	public List<Map> getResources(String resourceType, Boolean isComponentInstalled) {

		List resourceList = new ArrayList();

		try {
			DataObject resourceDO = null;
			Criteria criteria = null;
			if(resourceType != null && resourceType.equalsIgnoreCase("image")) {
				criteria = new Criteria(Column.getColumn("OSDResource", "AGENT_TYPE"), new Integer[] {1, 3, 5, 7}, 8);
				if(isComponentInstalled != null && isComponentInstalled) {
					resourceDO = ResourceUtil.getInstance().getNonImagedInstalledResourceDO(criteria);//No I18N
				}
			}
			// Uses the plain resource query when the first branch was skipped or returned null, so
			// the image filter still applies without the installed restriction.
			resourceDO = resourceDO == null ? ResourceUtil.getInstance().getResourceDO(criteria) : resourceDO;//No I18N
			Iterator<Row> resourceItr = resourceDO.getRows("OSDResource");
			while(resourceItr.hasNext()) {
				Row resRow = resourceItr.next();
				Map resourceMap = new HashMap();
				resourceMap.put("resourceID", resRow.get("OSD_RESOURCE_ID"));//No I18N
				resourceMap.put("computerName", resRow.get("COMPUTER_NAME"));//No I18N
				resourceMap.put("domainName", resRow.get("COMPUTER_DOMAIN_NAME"));//No I18N
				resourceList.add(resourceMap);
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting resource list from db", e);//No I18N
			throw new WebApplicationException();
		}
		return resourceList;
	}

	/**
	 * Looks up one resource by a positive resourceID or, failing that, by computer and domain name
	 * together. With resourceID null, 0 or negative, a missing computerName is reported before a
	 * missing domainName, as GENERIC0003. An empty lookup raises OSDRESOURCE0001; otherwise the
	 * DataObject overload flattens the fields.
	 */
	public Map getResourceDetails(Long resourceID, String computerName, String domainName) {
		try {
			Criteria criteria = null;
			if(resourceID != null && resourceID > 0) {
				criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			} else {
				String missingParam = computerName == null ? "computerName" : domainName == null ? "domainName" : null;
				if(missingParam != null) {
					throw new APIException("GENERIC0003", null, new String[]{missingParam});
				}
				// Both name conditions are ANDed, so a matching computer name in another domain is
				// not returned.
				criteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), computerName, 0, Boolean.FALSE.booleanValue());
				criteria = criteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, 0, Boolean.FALSE.booleanValue()));
			}
			if(criteria == null) {
				throw new APIException("OSDRESOURCE0001");
			}
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDetailsDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			return getResourceDetails(resourceDO);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting resource details", e);//No I18N
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Builds the detail map from whichever tables the DataObject holds. Manufacturer and model
	 * default to "--" when their table is absent. The OSDResource fields, domain ID, AD flag,
	 * credential ID and remote office ID are added only when their tables are present, so callers
	 * must allow for missing keys.
	 */
	public Map getResourceDetails(DataObject resourceDO) throws Exception {
		Map resourceMap = new HashMap();
		String manufacturerName = resourceDO.containsTable("Manufacturer") ? resourceDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME").toString() : "--";  	//No I18N
		resourceMap.put("manufacturerName", manufacturerName);
		String modelName = resourceDO.containsTable("Model") ? resourceDO.getFirstValue("Model", "MODEL_NAME").toString() : "--";  	//No I18N
		resourceMap.put("modelName", modelName);
		if(resourceDO.containsTable("OSDResource")) {
			resourceMap.put("resourceID", resourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID").toString());	//No I18N
			resourceMap.put("computerName", resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString());	//No I18N
			resourceMap.put("domainName", resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString());	//No I18N
			resourceMap.put("macAddress", resourceDO.getFirstValue("OSDResource", "MAC_ADDRESS").toString());	//No I18N
			resourceMap.put("ipAddress", resourceDO.getFirstValue("OSDResource", "IP_ADDRESS").toString());	//No I18N
			resourceMap.put("fqdn", resourceDO.getFirstValue("OSDResource", "COMPUTER_DNS_NAME").toString());	//No I18N
			resourceMap.put("operatingSystem", resourceDO.getFirstValue("OSDResource", "OS_NAME").toString());	//No I18N
			resourceMap.put("serviceTag", resourceDO.getFirstValue("OSDResource", "SERIAL_NUMBER").toString());	//No I18N
			resourceMap.put("processorName", resourceDO.getFirstValue("OSDResource", "PROCESSOR_NAME").toString());	//No I18N
			// RAM_SIZE is parsed as a long. A negative value shows as "--" while ramSizeValue
			// keeps the raw number; for example, -1 gives "--" and -1.
			Long ramSize = Long.parseLong(resourceDO.getFirstValue("OSDResource", "RAM_SIZE").toString());
			String ramSizeStr = ramSize >= 0 ? SYMClientUtil.convertBytesToGBorMB(ramSize) : "--";	//No I18N
			resourceMap.put("ramSize", ramSizeStr);
			resourceMap.put("ramSizeValue", ramSize);	//No I18N
			// Only 64 and 32 map to localized labels; any other architecture value, such as 0,
			// shows "--".
			Integer architecture = Integer.parseInt(resourceDO.getFirstValue("OSDResource", "OS_ARCHITECTURE").toString());
			String architectureStr = architecture == 64 ? I18N.getMsg("osd.media.common.AMD_64") : architecture == 32 ? I18N.getMsg("osd.media.common.X_86") : "--";//No I18N
			resourceMap.put("architecture", architectureStr);	//No I18N
		}
		if(resourceDO.containsTable("Resource")) {
			resourceMap.put("domainID", resourceDO.getFirstValue("Resource", "RESOURCE_ID"));	//No I18N
		}
		if(resourceDO.containsTable("ManagedDomain")) {
			resourceMap.put("isADDomain", resourceDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN"));	//No I18N
		}
		if(resourceDO.containsTable("ResourceCredentialMapping")) {
			resourceMap.put("credentialID", resourceDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID"));	//No I18N
		}
		if(resourceDO.containsTable("OSDResourceBranchOfficeRel")) {
			resourceMap.put("remoteOfficeID", resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID"));	//No I18N
		}
		return resourceMap;
	}

	/**
	 * Reports four separate flags for one resource: image creation in progress, USMT backup in
	 * progress, DC agent installed and agent reachability. The DC agent lookup runs only when
	 * CustomerInfoUtil.isDC() is true; otherwise that flag is false without a query.
	 */
	public Map getResourceStatus(Long resourceID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map resourceStatusMap = new HashMap();
			String computerName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
			String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
			resourceStatusMap.put("isImageCreationInProgress", OSDImagingUtil.getInstance().isImagingProgressInResource(resourceID));	//No I18N
			resourceStatusMap.put("isUSMTBackupInProgress", OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resourceID));	//No I18N
			resourceStatusMap.put("isDCAgentInstalled", CustomerInfoUtil.isDC() ? DCOSDUtil.getInstance().isDCAgentInstalled(computerName,domainName) : Boolean.FALSE.booleanValue());	//No I18N
			resourceStatusMap.put("isWSConnectionAvailable", OSDAgentUtil.getInstance().isAgentReachable(resourceID));	//No I18N
			return resourceStatusMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Caught exception while getting resource status...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Registers a resource from a request map. Required keys are checked in the order
	 * computerName, domainName, remoteOfficeID, resourceType, and only the first missing one is
	 * reported. The domain and remote office must already exist before addOSDResource runs, and
	 * the new ID is returned under resourceID.
	 */
	public Map addResource(Map resourceMap) {
		try {
			String missingParam = !resourceMap.containsKey("computerName") ? 
					"computerName" : !resourceMap.containsKey("domainName") ?
							"domainName" : !resourceMap.containsKey("remoteOfficeID") ?
									"remoteOfficeID" : !resourceMap.containsKey("resourceType") ? "resourceType" : null;
									if(missingParam != null) {
										throw new APIException("GENERIC0003", null, new String[]{missingParam});
									}
			String computerName = resourceMap.get("computerName").toString();
			String domainName = resourceMap.get("domainName").toString();
			// remoteOfficeID must parse as a long. A non-numeric value throws
			// NumberFormatException, which lands in the generic catch rather than producing
			// GENERIC0003.
			Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
			// An unrecognized resourceType is not rejected here; getAgentType turns it into 0.
			int agentType = getAgentType(resourceMap.get("resourceType").toString());
			domainService.validateExistingDomain(domainName);
			remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);

			Map responseMap = new HashMap();
			Long resourceID = OSDUtil.getInstance().addOSDResource(computerName,domainName,remoteOfficeID,agentType);
			responseMap.put("resourceID", resourceID);	//No I18N
			return responseMap;
		}catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while adding Resource...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Maps the resourceType text to an agent type by exact, case-sensitive match: "image" gives 1,
	 * "driver" gives 2, "usmt" gives 4, and anything else gives 0. Callers merge the result with
	 * the stored AGENT_TYPE through getCombinedAgentType.
	 */
	private int getAgentType(String resourceType) {
		int agentType = 0;
		switch(resourceType) {
		case "image" : agentType = 1; break;	//No I18N
		case "driver" : agentType = 2; break;	//No I18N
		case "usmt" : agentType = 4; break;	//No I18N
		}
		return agentType;
	}

	/**
	 * Starts delivery of the image-creator component to a resource and records the chosen remote
	 * office and the combined agent type. There are three routes: the DC agent, a direct copy from
	 * this server, or an install request to a remote office. The returned flags show which route
	 * ran and, for the direct copy, whether it finished. The other routes are followed up through
	 * getComponentCopyStatus.
	 */
	public Map copyImageCreatorComponent(Long resourceID, Map resourceMap, User user) {
		try {
			String missingParam = !resourceMap.containsKey("remoteOfficeID") ? 
					"remoteOfficeID" : !resourceMap.containsKey("credentialID") ?
							"credentialID" : !resourceMap.containsKey("resourceType") ? "resourceType" : null;
							if(missingParam != null) {
								throw new APIException("GENERIC0003", null, new String[]{missingParam});
							}
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map resourceCopyStatusMap = new HashMap();
			String computerName = resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
			String domainName = resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
			Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
			Long credentialID = Long.parseLong(resourceMap.get("credentialID").toString());
			int agentType = getAgentType(resourceMap.get("resourceType").toString());
			// Optional address fields default to the empty string, which
			// validateInstallationParameters treats as absent and skips.
			String primaryIP = resourceMap.containsKey("ipAddress") ? resourceMap.get("ipAddress").toString():"";
			String secondaryIP = resourceMap.containsKey("secondaryIPAddress") ? resourceMap.get("secondaryIPAddress").toString():"";
			String fqdn = resourceMap.containsKey("fqdn") ? resourceMap.get("fqdn").toString():"";

			// Validation runs before any delivery. An invalid IP, an unknown credential or remote
			// office, or a resource busy with imaging or USMT backup leaves nothing sent and
			// nothing updated.
			validateInstallationParameters(primaryIP,secondaryIP,credentialID,remoteOfficeID);
			validateResourceFreeStatus(resourceID);

			Boolean isDCAgentAvailable = CustomerInfoUtil.isDC() ? DCOSDUtil.getInstance().isDCAgentInstalled(computerName, domainName) : Boolean.FALSE.booleanValue();
			// Each route sets only its own flag, and all four are always returned. For example, a
			// direct copy that fails with code 32 returns only isProcessAlreadyUsed true.
			Boolean isCopyRequestSentToDCAgent = Boolean.FALSE, isImageCreatorComponentCopied = Boolean.FALSE , isCopyRequestSentToRemoteOffice = Boolean.FALSE, isProcessAlreadyUsed = Boolean.FALSE;
			// The DC agent route is tried only for remote office 1 in a DC setup with the agent
			// installed. If that request is not sent, control falls through to the other routes.
			if(isDCAgentAvailable && remoteOfficeID == 1L) {
				isCopyRequestSentToDCAgent = DCOSDUtil.getInstance().installImageCreator(computerName,domainName,remoteOfficeID);
			}
			if(!isCopyRequestSentToDCAgent) {
				// Remote office 1 uses a synchronous copy from this server, whose result is known
				// at once. Every other remote office ID gets an install request, and its result
				// arrives later.
				if(remoteOfficeID == 1L) {
					final AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resourceID,credentialID,user.getName(),primaryIP,secondaryIP,fqdn,remoteOfficeID, "automatic");
					Hashtable agentCopyResult = agentInstallServiceProvider.copyAgentFiles();
					isImageCreatorComponentCopied = Boolean.parseBoolean(agentCopyResult.get("OSD_AGENT_COPY_STATUS").toString());
					if(!isImageCreatorComponentCopied) {
						int errorCode = Integer.parseInt(agentCopyResult.get("OSD_AGENT_COPY_CODE").toString());
						// Code 32 is reported as a process-in-use condition together with the task
						// ID that holds it, rather than as error details through
						// updateErrorDetails.
						if(errorCode == 32) {
							isProcessAlreadyUsed = Boolean.TRUE;
							resourceCopyStatusMap.put("processUsedFor",agentCopyResult.get("OSD_TASK_ID"));	//No I18N
						} else {
							String errorMessage = agentCopyResult.get("OSD_AGENT_COPY_REMARKS").toString();
							updateErrorDetails(errorCode,errorMessage,resourceCopyStatusMap);
						}
					} else {
						// On success, the copier's OSD_AGENT_TYPE value is returned as
						// initiatedBy.
						resourceCopyStatusMap.put("initiatedBy",agentCopyResult.get("OSD_AGENT_TYPE"));
					}
				} else {
					OSDRemoteOfficeUtil.getInstance().installAgent(computerName,domainName,primaryIP,secondaryIP,fqdn,credentialID,remoteOfficeID, "usmtRemoteOffice");
					isCopyRequestSentToRemoteOffice = Boolean.TRUE;
				}
			}
			// The merged AGENT_TYPE and the branch office are saved after all route handling, so
			// they are written whether or not the copy succeeded.
			agentType = OSDUtil.getInstance().getCombinedAgentType(Integer.parseInt(resourceDO.getFirstValue("OSDResource", "AGENT_TYPE").toString()), agentType);
			resourceDO.set("OSDResource", "AGENT_TYPE", agentType);
			resourceDO.set("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID", remoteOfficeID);
			OSDCommonUtil.getInstance().getPersistence().update(resourceDO);
			resourceCopyStatusMap.put("isCopyRequestSentToDCAgent",isCopyRequestSentToDCAgent);	//No I18N
			resourceCopyStatusMap.put("isImageCreatorComponentCopied",isImageCreatorComponentCopied);	//No I18N
			resourceCopyStatusMap.put("isCopyRequestSentToRemoteOffice",isCopyRequestSentToRemoteOffice);	//No I18N
			resourceCopyStatusMap.put("isProcessAlreadyUsed",isProcessAlreadyUsed);	//No I18N
			return resourceCopyStatusMap;
		}catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while copying Image creator component to Resource...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Checks what a component install needs. Each non-empty IP must pass validateIPAddress, and
	 * the credential and remote office must exist. Null or empty IPs are skipped, so both
	 * addresses are optional.
	 */
	private void validateInstallationParameters(String primaryIP, String secondaryIP , Long credentialID, Long remoteOfficeID) throws APIException {
		if(primaryIP != null && !primaryIP.isEmpty())
			computerSettingsService.validateIPAddress(primaryIP);
		if(secondaryIP != null && !secondaryIP.isEmpty())
			computerSettingsService.validateIPAddress(secondaryIP);
		domainService.validateExistingCredential(credentialID);
		remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
	}

	/**
	 * Refuses work on a busy resource, checked in this order: image creation in progress raises
	 * OSDRESOURCE0002, and a USMT backup raises OSDRESOURCE0003.
	 */
	private void validateResourceFreeStatus(Long resourceID) throws APIException {
		if(OSDImagingUtil.getInstance().isImagingProgressInResource(resourceID)) {
			throw new APIException("OSDRESOURCE0002");
		}
		if(OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resourceID)) {
			throw new APIException("OSDRESOURCE0003");
		}
	}

	/**
	 * Adds the error fields shared by every failure response. isCredentialError and isNetworkError
	 * come from membership in the OSDAgentConstants code lists, followed by the agent's remarks
	 * and a readKBurl for the code. A failed URL lookup is only logged, so the response still
	 * carries the other three keys, without readKBurl.
	 */
	private void updateErrorDetails(int errorCode, String errorMessage, Map responseMap) {
		Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
		Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
		responseMap.put("isCredentialError",isCredentialError);	//No I18N
		responseMap.put("isNetworkError",isNetworkError);	//No I18N
		responseMap.put("remarks",errorMessage);	//No I18N
		try {
			String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode,"AGENT INSTALLATION");//No I18N
			responseMap.put("readKBurl",readKBURL);	//No I18N
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while fetching readKB...",e);
		}
	}

	/**
	 * Polls for the result of a copy started by copyImageCreatorComponent. A null isThroughDCAgent
	 * counts as false. The flag picks which cache entry is read, so it has to match the route that
	 * was reported when the copy started.
	 */
	public Map getComponentCopyStatus(Long resourceID, Boolean isThroughDCAgent) {
		try {
			isThroughDCAgent = isThroughDCAgent == null ? Boolean.FALSE : isThroughDCAgent;
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			if(isThroughDCAgent) {
				return getComponentCopyStatusForDCAgent(resourceID);
			} else {
				return getComponentCopyStatusForRemoteOffice(resourceID);
			}
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting copy status...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Reads the reply cached under "<resourceID>_OSD_AGENT_COPY_CACHE", for example
	 * "42_OSD_AGENT_COPY_CACHE" for resource 42. With no entry yet, only isCopyResponseReceived
	 * false is returned. An entry is removed once read, so the next poll reports false again.
	 */
	private Map getComponentCopyStatusForRemoteOffice(Long resourceID) {
		Map copyStatusMap = new HashMap();
		Boolean isCopyResponseReceived = Boolean.FALSE;
		final String agentCopyCacheName = resourceID + "_" + "OSD_AGENT_COPY_CACHE";
		final Object agentCopyCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentCopyCacheName);
		osdLogger.log(Level.INFO,"Agent Copy Cache : {0} : {1}",new Object[]{agentCopyCacheName,agentCopyCacheHash});//No I18N
		if(agentCopyCacheHash != null) {
			isCopyResponseReceived = Boolean.TRUE;
			final Hashtable agentCopyHash = (Hashtable) agentCopyCacheHash;
			ApiFactoryProvider.getCacheAccessAPI().removeCache(agentCopyCacheName);
			// SYSTEM_ERROR_CODE 0 means the component was copied and reports initiatedBy 1; any
			// other code adds the error details instead.
			int errorCode = Integer.parseInt(agentCopyHash.get("SYSTEM_ERROR_CODE").toString());
			Boolean isImageCreatorComponentCopied = errorCode == 0;
			if(!isImageCreatorComponentCopied) {
				String errorMessage = agentCopyHash.get("OSD_ERROR_MSG").toString();
				updateErrorDetails(errorCode,errorMessage,copyStatusMap);
			} else {
				copyStatusMap.put("initiatedBy", 1);
			}
			copyStatusMap.put("isImageCreatorComponentCopied",isImageCreatorComponentCopied);	//No I18N
		}
		copyStatusMap.put("isCopyResponseReceived",isCopyResponseReceived);	//No I18N
		return copyStatusMap;
	}

	/**
	 * Mirrors the remote office poll for the DC agent. The entry is
	 * "<resourceID>_DC_AGENT_TASK_CACHE", the code and message come from OSD_ERROR_CODE and
	 * OSD_ERROR_MESSAGE, and success reports initiatedBy 8.
	 */
	private Map getComponentCopyStatusForDCAgent(Long resourceID) {
		Map copyStatusMap = new HashMap();
		Boolean isCopyResponseReceived = Boolean.FALSE;
		final String agentCopyCacheName = resourceID + "_" + "DC_AGENT_TASK_CACHE";
		final Object agentCopyCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentCopyCacheName);
		osdLogger.log(Level.INFO,"Agent Copy Cache : {0} : {1}",new Object[]{agentCopyCacheName,agentCopyCacheHash});//No I18N
		if(agentCopyCacheHash != null) {
			isCopyResponseReceived = Boolean.TRUE;
			final Hashtable agentCopyHash = (Hashtable) agentCopyCacheHash;
			ApiFactoryProvider.getCacheAccessAPI().removeCache(agentCopyCacheName);
			int errorCode = Integer.parseInt(agentCopyHash.get("OSD_ERROR_CODE").toString());
			Boolean isImageCreatorComponentCopied = errorCode == 0;
			if(!isImageCreatorComponentCopied) {
				String errorMessage = agentCopyHash.get("OSD_ERROR_MESSAGE").toString();
				updateErrorDetails(errorCode,errorMessage,copyStatusMap);
			} else {
				copyStatusMap.put("initiatedBy", 8);
			}
			copyStatusMap.put("isImageCreatorComponentCopied",isImageCreatorComponentCopied);	//No I18N
		}
		copyStatusMap.put("isCopyResponseReceived",isCopyResponseReceived);	//No I18N
		return copyStatusMap;
	}

	/**
	 * Starts validation of the component and records the remote office and the combined agent
	 * type. remoteOfficeID, credentialID, resourceType and initiateBy are all required, even
	 * though credentialID is read only on the credential route. The response carries
	 * isValidationInitiated and, when the code is 0, an initiatedTime for
	 * getComponentValidateStatus.
	 */
	public Map validateImageCreatorComponent(Long resourceID, Map resourceMap, User user) {
		try {
			String missingParam = !resourceMap.containsKey("remoteOfficeID") ? 
					"remoteOfficeID" : !resourceMap.containsKey("credentialID") ?
							"credentialID" : !resourceMap.containsKey("resourceType") ? "resourceType" : !resourceMap.containsKey("initiateBy") ? "initiateBy" : null;
							if(missingParam != null) {
								throw new APIException("GENERIC0003", null, new String[]{missingParam});
							}
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map resourceValidateStatusMap = new HashMap();
			Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
			int agentType = getAgentType(resourceMap.get("resourceType").toString());
			int initiateBy = Integer.parseInt(resourceMap.get("initiateBy").toString());
			validateResourceFreeStatus(resourceID);
			Hashtable<String, Object> agentValidationResult = new Hashtable<String, Object>();
			// initiateBy 7 sends the request to a reachable agent. A value of 7 with an
			// unreachable agent falls through to the credential route, not to the 8 branch.
			// initiateBy 8, the value the DC agent copy poll reports, is treated as code 0 and
			// nothing is sent.
			if(OSDAgentUtil.getInstance().isAgentReachable(resourceID) && initiateBy == 7) {
				agentValidationResult = OSDAgentUtil.getInstance().sendValidationRequest(resourceID,remoteOfficeID);
			} else if(initiateBy == 8){
				agentValidationResult.put("OSD_AGENT_VALIDATE_CODE", 0);
			} else {
				// Only this route checks IPs, credential and remote office, since it is the only
				// one that uses them to reach the resource.
				Long credentialID = Long.parseLong(resourceMap.get("credentialID").toString());
				String primaryIP = resourceMap.containsKey("ipAddress") ? resourceMap.get("ipAddress").toString():"";
				String secondaryIP = resourceMap.containsKey("secondaryIPAddress") ? resourceMap.get("secondaryIPAddress").toString():"";
				String fqdn = resourceMap.containsKey("fqdn") ? resourceMap.get("fqdn").toString():"";
				validateInstallationParameters(primaryIP,secondaryIP,credentialID,remoteOfficeID);
				AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resourceID,credentialID,user.getName(),primaryIP,secondaryIP,fqdn,remoteOfficeID, "automatic");
				agentValidationResult = agentInstallServiceProvider.validateAgent(initiateBy);
			}
			int errorCode = Integer.parseInt(agentValidationResult.get("OSD_AGENT_VALIDATE_CODE").toString());
			Boolean isValidationInitiated = errorCode == 0;
			if(!isValidationInitiated) {
				String errorMessage = agentValidationResult.get("OSD_AGENT_VALIDATE_REMARKS").toString();
				updateErrorDetails(errorCode,errorMessage,resourceValidateStatusMap);
			}
			// As in the copy step, the merged AGENT_TYPE and the branch office are saved whether
			// or not validation was initiated.
			agentType = OSDUtil.getInstance().getCombinedAgentType(Integer.parseInt(resourceDO.getFirstValue("OSDResource", "AGENT_TYPE").toString()), agentType);
			resourceDO.set("OSDResource", "AGENT_TYPE", agentType);
			resourceDO.set("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID", remoteOfficeID);
			OSDCommonUtil.getInstance().getPersistence().update(resourceDO);
			resourceValidateStatusMap.put("isValidationInitiated",isValidationInitiated);	//No I18N
			if(isValidationInitiated) {
				resourceValidateStatusMap.put("initiatedTime", System.currentTimeMillis());	//No I18N
			}
			return resourceValidateStatusMap;
		}catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while validating Image creator component to Resource...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Installs or uninstalls the component, depending on isInstall, over the same three routes as
	 * validation. Unlike validation, IPs, credential and remote office are checked for every
	 * route. resourceType is not required because AGENT_TYPE is not changed here. The response key
	 * is isInstallationInitiated or isUninstallationInitiated, plus initiatedTime when the code is
	 * 0.
	 */
	public Map installOrUninstallImageCreatorComponent(Long resourceID, Boolean isInstall, Map resourceMap, User user) {
		try {
			String missingParam = !resourceMap.containsKey("remoteOfficeID") ? 
					"remoteOfficeID" : !resourceMap.containsKey("credentialID") ?
							"credentialID" : isInstall == null ? "isInstall" : !resourceMap.containsKey("initiateBy") ? "initiateBy" : null;
							// A null isInstall argument is reported through the same
							// missing-parameter message as the map keys.
							if(missingParam != null) {
								throw new APIException("GENERIC0003", null, new String[]{missingParam});
							}
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map resourceInstallStatusMap = new HashMap();
			Long remoteOfficeID = Long.parseLong(resourceMap.get("remoteOfficeID").toString());
			Long credentialID = Long.parseLong(resourceMap.get("credentialID").toString());
			int initiateBy = Integer.parseInt(resourceMap.get("initiateBy").toString());

			String primaryIP = resourceMap.containsKey("ipAddress") ? resourceMap.get("ipAddress").toString():"";
			String secondaryIP = resourceMap.containsKey("secondaryIPAddress") ? resourceMap.get("secondaryIPAddress").toString():"";
			String fqdn = resourceMap.containsKey("fqdn") ? resourceMap.get("fqdn").toString():"";

			validateInstallationParameters(primaryIP,secondaryIP,credentialID,remoteOfficeID);
			validateResourceFreeStatus(resourceID);
			Hashtable<String, Object> agentInstallationResult = new Hashtable<String, Object>();
			
			if(OSDAgentUtil.getInstance().isAgentReachable(resourceID) && initiateBy == 7) {
				agentInstallationResult = OSDAgentUtil.getInstance().sendReInstallRequest(resourceID,isInstall,remoteOfficeID);
			} else if(initiateBy == 8){
				// initiateBy 8 is reported as initiated without any request being sent from here.
				agentInstallationResult.put("OSD_AGENT_INSTALL_CODE", 0);
			} else {
				final AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resourceID,credentialID,user.getName(),primaryIP,secondaryIP,fqdn,remoteOfficeID, "automatic");
				agentInstallationResult = agentInstallServiceProvider.installOrUninstallAgent(initiateBy,isInstall);
			}
			int errorCode = Integer.parseInt(agentInstallationResult.get("OSD_AGENT_INSTALL_CODE").toString());
			Boolean isInstallInitiated = errorCode == 0;
			if(!isInstallInitiated) {
				String errorMessage = agentInstallationResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
				updateErrorDetails(errorCode,errorMessage,resourceInstallStatusMap);
			}
			resourceInstallStatusMap.put(isInstall ? "isInstallationInitiated":"isUninstallationInitiated",isInstallInitiated);	//No I18N
			if(isInstallInitiated) {
				resourceInstallStatusMap.put("initiatedTime", System.currentTimeMillis()); //No I18N
			}
			return resourceInstallStatusMap;
		}catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while installing/uninstalling Image creator component to Resource...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Polls for the validation result. initiatedTime must be non-negative because
	 * getStatusFromFile measures elapsed time from it. The
	 * "<resourceID>_OSD_AGENT_VALIDATION_CACHE" entry is used first and removed once read;
	 * otherwise the agent's Report.json may be read.
	 */
	public Map getComponentValidateStatus(Long resourceID, Long validationInitiatedTime) {
		try {
			if(validationInitiatedTime == null || validationInitiatedTime < 0) {
				throw new APIException("GENERIC0003", null, new String[]{"initiatedTime"});
			}
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map validationStatusMap = new HashMap();
			Boolean isValidationResponseReceived = Boolean.FALSE;
			// The stored branch office decides how getStatusFromFile gets the report: office 1
			// fetches it with the resource's credential, and any other office expects it already
			// on disk.
			Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			final String agentValidationCacheName = resourceID + "_" + "OSD_AGENT_VALIDATION_CACHE";
			final Object agentValidationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentValidationCacheName);
			osdLogger.log(Level.INFO,"Agent Validate Cache : {0} : {1}",new Object[]{agentValidationCacheName,agentValidationCacheHash});//No I18N
			if(agentValidationCacheHash != null) {
				isValidationResponseReceived = Boolean.TRUE;
				final Hashtable agentValidationHash = (Hashtable) agentValidationCacheHash;
				ApiFactoryProvider.getCacheAccessAPI().removeCache(agentValidationCacheName);
				includeValidationStatus(remoteOfficeID,agentValidationHash,validationStatusMap);
			} else {
				// Without a credential mapping the ID is -1, which is passed on unchanged.
				Long credentialID = resourceDO.containsTable("ResourceCredentialMapping") ? Long.parseLong(resourceDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString()):-1L;
				final Hashtable agentValidationHash = getStatusFromFile(resourceID, remoteOfficeID, credentialID, validationInitiatedTime);
				if(agentValidationHash != null) {
					final int errorCode = Integer.parseInt(agentValidationHash.get("OSD_ERROR_CODE").toString());//No I18N
					final int taskID = Integer.parseInt(agentValidationHash.get("OSD_TASK_ID").toString());//No I18N
					// A file result counts only for task 3 with a code other than 80007, or for
					// task 4 with a code other than 80005. Any other file content leaves
					// isValidateResponseReceived false.
					if(((taskID == 3) && (errorCode != 80007)) ||
							(taskID == 4 && errorCode != 80005)) {
						isValidationResponseReceived = Boolean.TRUE;
						includeValidationStatus(remoteOfficeID,agentValidationHash,validationStatusMap);
					}
				}
			}
			validationStatusMap.put("isValidateResponseReceived",isValidationResponseReceived);	//No I18N
			return validationStatusMap;
		}catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting validation status...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Returns the contents of the agent's Report.json as a Hashtable. It returns null outside the
	 * time slot, when no file is available, or on any exception. For remote office 1 the report is
	 * first copied from the resource using the credential; for other offices only an existing
	 * local file is used.
	 */
	private Hashtable getStatusFromFile(Long resourceID, Long remoteOfficeID, Long credentialID, Long initiatedTime) {
		try {
			// Only look for the agent's report file during the 5-10 second slot of each elapsed minute
			long time = (System.currentTimeMillis() - initiatedTime) % 60000;//No I18N
			// For example, a request started 125000 ms ago gives 125000 % 60000 = 5000 and is
			// checked. At 130000 ms the remainder is 10000 and the file is skipped, so file work
			// happens in at most one 5-second slot per minute.
			if(time < 5000 || time >= 10000) {
				return null;
			}
			osdLogger.log(Level.INFO,"Checking for Error JSON File from Agent... ");//No I18N
			// The path is <client data dir>/<resourceID>/Report.json, so each resource has its own
			// report file.
			String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + resourceID + File.separator + "Report.json";//No I18N
			boolean errorFileWritten;
			if(remoteOfficeID == 1L) {
				errorFileWritten = OSDAgentUtil.getInstance().copyErrorReport(resourceID,credentialID,errorFilePath);
				osdLogger.log(Level.INFO,"Error JSON File written : {0}",new Object[]{errorFileWritten});//No I18N
			} else {
				errorFileWritten = new File(errorFilePath).exists();
				osdLogger.log(Level.INFO,"Error JSON File available for remote office agent : {0}",new Object[]{errorFileWritten});//No I18N
			}
			if(!errorFileWritten) {
				return null;
			}
			return OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting status from file...",e);
			return null;
		}
	}

	/**
	 * Turns a validation code into three flags. Codes 0, 2, 80004 and 1638 mean validated with
	 * nothing further. 80003 and 80002 mean validated with a disk info request to follow, and
	 * 80001 means validated with installation to follow. Any other code marks it not validated,
	 * adds the error details and fires invokeAgentInstallationFailedMETrackListener with
	 * VALIDATION_FAILED.
	 */
	private void includeValidationStatus(Long remoteOfficeID, Hashtable agentValidationHash,Map validateResponseMap) {
		int errorCode = Integer.parseInt(agentValidationHash.get("OSD_ERROR_CODE").toString());
		if(errorCode == 0 || errorCode == 2 || errorCode == 80004 || errorCode == 1638) {
			validateResponseMap.put("isImageCreatorComponentValidated",true);	//No I18N
			validateResponseMap.put("initiateInstallation",false);	//No I18N
			validateResponseMap.put("initiateDiskInfoRequest",false);	//No I18N
		} else if(errorCode == 80003 || errorCode == 80002) {
			validateResponseMap.put("isImageCreatorComponentValidated",true);	//No I18N
			validateResponseMap.put("initiateInstallation",false);	//No I18N
			validateResponseMap.put("initiateDiskInfoRequest",true);	//No I18N
		} else if(errorCode == 80001) {
			validateResponseMap.put("isImageCreatorComponentValidated",true);	//No I18N
			validateResponseMap.put("initiateInstallation",true);	//No I18N
			validateResponseMap.put("initiateDiskInfoRequest",false);	//No I18N
		} else {
			validateResponseMap.put("isImageCreatorComponentValidated",false);	//No I18N
			updateErrorDetails(errorCode,agentValidationHash.get("OSD_ERROR_MESSAGE").toString(),validateResponseMap);
			// Remote office IDs above 1 are labelled "remoteOffice" and 1 or lower "automatic".
			// Every failure listener call in this class uses the same rule.
			String agentInstallType = remoteOfficeID > 1L ? "remoteOffice" : "automatic";//No I18N
			OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("VALIDATION_FAILED",errorCode, remoteOfficeID, agentInstallType);//No I18N
		}
	}

	/**
	 * Polls for the uninstall result in the same way as validation. The
	 * "<resourceID>_OSD_AGENT_UNINSTALLATION_CACHE" entry is used first and removed once read;
	 * otherwise the timed Report.json check runs.
	 */
	public Map getComponentUninstallationStatus(Long resourceID, Long uninstallInitiatedTime) {
		try {
			if(uninstallInitiatedTime == null || uninstallInitiatedTime < 0) {
				throw new APIException("GENERIC0003", null, new String[]{"initiatedTime"});
			}
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map uninstallationStatusMap = new HashMap();
			Boolean isUninstallationResponseReceived = Boolean.FALSE;
			Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			final String agentUninstallationCacheName = resourceID + "_" + "OSD_AGENT_UNINSTALLATION_CACHE";
			final Object agentUninstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentUninstallationCacheName);
			osdLogger.log(Level.INFO,"Agent Uninstallation Cache : {0} : {1}",new Object[]{agentUninstallationCacheName,agentUninstallationCacheHash});//No I18N
			if(agentUninstallationCacheHash != null) {
				isUninstallationResponseReceived = Boolean.TRUE;
				final Hashtable agentUninstallationHash = (Hashtable) agentUninstallationCacheHash;
				ApiFactoryProvider.getCacheAccessAPI().removeCache(agentUninstallationCacheName);
				includeUninstallationStatus(resourceID, remoteOfficeID,agentUninstallationHash,uninstallationStatusMap);
			} else {
				Long credentialID = resourceDO.containsTable("ResourceCredentialMapping") ? Long.parseLong(resourceDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString()):-1L;
				final Hashtable agentUninstallationHash = getStatusFromFile(resourceID, remoteOfficeID, credentialID, uninstallInitiatedTime);
				if(agentUninstallationHash != null) {
					final int taskID = Integer.parseInt(agentUninstallationHash.get("OSD_TASK_ID").toString());//No I18N
					final int errorCode = Integer.parseInt(agentUninstallationHash.get("OSD_ERROR_CODE").toString());//No I18N
					// Only task 2 with a code other than 80007 is accepted from the file.
					if(taskID == 2 && errorCode != 80007) {
						isUninstallationResponseReceived = Boolean.TRUE;
						includeUninstallationStatus(resourceID, remoteOfficeID,agentUninstallationHash,uninstallationStatusMap);
					}
				}
			}
			uninstallationStatusMap.put("isUninstallResponseReceived",isUninstallationResponseReceived);	//No I18N
			return uninstallationStatusMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting uninstallation status...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Codes 0 and 1605 both count as uninstalled and record success through
	 * updateAgentInstallUninstallSuccess with false, meaning uninstall. Any other code adds the
	 * error details and fires the failure listener with UNINSTALLATION_FAILED.
	 */
	private void includeUninstallationStatus(Long resourceID, Long remoteOfficeID, Hashtable agentUninstallationHash,Map uninstallationStatusMap) {
		int errorCode = Integer.parseInt(agentUninstallationHash.get("OSD_ERROR_CODE").toString());
		String errorMsg = agentUninstallationHash.get("OSD_ERROR_MESSAGE").toString();
		Boolean isImageCreatorComponentUninstalled;
		if(errorCode == 0 || errorCode == 1605) {
			isImageCreatorComponentUninstalled = Boolean.TRUE;
			OSDUtil.getInstance().updateAgentInstallUninstallSuccess(false, resourceID , errorMsg);
		} else {
			isImageCreatorComponentUninstalled = Boolean.FALSE;
			updateErrorDetails(errorCode,errorMsg,uninstallationStatusMap);
			String agentInstallType = remoteOfficeID > 1L ? "remoteOffice" : "automatic";//No I18N
			OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("UNINSTALLATION_FAILED",errorCode,remoteOfficeID,agentInstallType);//No I18N
		}
		uninstallationStatusMap.put("isImageCreatorComponentUninstalled",isImageCreatorComponentUninstalled);	//No I18N
	}

	/**
	 * Only code 0 counts as installed and records success with true, meaning install. Any other
	 * code adds the error details and fires the failure listener with INSTALLATION_FAILED.
	 */
	private void includeInstallationStatus(Long resourceID, Long remoteOfficeID, Hashtable agentInstallationHash,Map installationStatusMap) {
		int errorCode = Integer.parseInt(agentInstallationHash.get("OSD_ERROR_CODE").toString());
		String errorMsg = agentInstallationHash.get("OSD_ERROR_MESSAGE").toString();
		Boolean isImageCreatorComponentInstalled;
		if(errorCode == 0) {
			isImageCreatorComponentInstalled = Boolean.TRUE;
			OSDUtil.getInstance().updateAgentInstallUninstallSuccess(true, resourceID , errorMsg);
		} else {
			isImageCreatorComponentInstalled = Boolean.FALSE;
			updateErrorDetails(errorCode,errorMsg,installationStatusMap);
			String agentInstallType = remoteOfficeID > 1L ? "remoteOffice" : "automatic";//No I18N
			OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED",errorCode, remoteOfficeID, agentInstallType);//No I18N
		}
		installationStatusMap.put("isImageCreatorComponentInstalled",isImageCreatorComponentInstalled);	//No I18N
	}

	/**
	 * Polls for the install result from up to four sources, in this order: agent communication
	 * error rows looked up with the initiated time, the success flag cache, the error cache, and
	 * the timed Report.json check. The first source that yields something decides the response.
	 */
	public Map getComponentInstallationStatus(Long resourceID, Long installInitiatedTime) {
		try {
			if(installInitiatedTime == null || installInitiatedTime < 0) {
				throw new APIException("GENERIC0003", null, new String[]{"initiatedTime"});
			}
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map installationStatusMap = new HashMap();
			Boolean isInstallationResponseReceived = Boolean.FALSE;
			Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			DataObject communicationErrorDO = ResourceUtil.getInstance().getResourceCommunicationErrorDOForInstallation(resourceID,installInitiatedTime);
			if(communicationErrorDO != null && !communicationErrorDO.isEmpty()) {
				isInstallationResponseReceived = Boolean.TRUE;
				int errorCode = Integer.parseInt(communicationErrorDO.getFirstValue("AgentCommunicationError","ERROR_CODE").toString());
				String errorMsg = communicationErrorDO.getFirstValue("AgentCommunicationError","ERROR_MESSAGE").toString();
				updateErrorDetails(errorCode,errorMsg,installationStatusMap);
				installationStatusMap.put("isImageCreatorComponentInstalled",Boolean.FALSE);	//No I18N
			} else {
				final String agentInstallationCacheName = resourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
				// The flag is cast to Boolean; null and false both mean no success has been seen.
				Boolean isAgentInstallationReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationCacheName);
				final String agentInstallationErrorCacheName = resourceID + "_" + "OSD_AGENT_INSTALLATION_ERROR_CACHE";
				final Object agentInstallationCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache(agentInstallationErrorCacheName);
				osdLogger.log(Level.INFO,"Agent Installation Cache : {0} : {1}",new Object[]{agentInstallationErrorCacheName,agentInstallationCacheHash});//No I18N
				// The success flag is not removed here, so it keeps reporting installed until
				// something resets it. getDiskInfoStatus sets it to false on each call.
				if(isAgentInstallationReceived != null && isAgentInstallationReceived) {
					isInstallationResponseReceived = Boolean.TRUE;
					installationStatusMap.put("isImageCreatorComponentInstalled",Boolean.TRUE);		//No I18N
				} else if(agentInstallationCacheHash != null) {
					isInstallationResponseReceived = Boolean.TRUE;
					final Hashtable agentInstallationHash = (Hashtable) agentInstallationCacheHash;
					// Only the error entry is removed once consumed.
					ApiFactoryProvider.getCacheAccessAPI().removeCache(agentInstallationErrorCacheName);
					includeInstallationStatus(resourceID, remoteOfficeID,agentInstallationHash,installationStatusMap);
				} else {
					Long credentialID = resourceDO.containsTable("ResourceCredentialMapping") ? Long.parseLong(resourceDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString()):-1L;
					final Hashtable agentInstallationHash = getStatusFromFile(resourceID, remoteOfficeID, credentialID, installInitiatedTime);
					if(agentInstallationHash != null) {
						final int taskID = Integer.parseInt(agentInstallationHash.get("OSD_TASK_ID").toString());//No I18N
						final int errorCode = Integer.parseInt(agentInstallationHash.get("OSD_ERROR_CODE").toString());//No I18N
						// Only task 1 with a code other than 80007 is accepted from the file.
						if(taskID == 1 && errorCode != 80007) {
							isInstallationResponseReceived = Boolean.TRUE;
							includeInstallationStatus(resourceID, remoteOfficeID,agentInstallationHash,installationStatusMap);
						}
					}
				}
			}
			installationStatusMap.put("isInstallResponseReceived",isInstallationResponseReceived);	//No I18N
			return installationStatusMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting installation status...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Sends a disk info request to a reachable agent and returns initiatedTime for
	 * getDiskInfoStatus. An unreachable agent raises OSDRESOURCE0004, and nothing is sent.
	 */
	public Map initiateDiskInfoRequest(Long resourceID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID)) {
				throw new APIException("OSDRESOURCE0004");
			}
			OSDAgentUtil.getInstance().sendDiskInfoRequestDataToAgent(resourceID,null);
			Map responseMap = new HashMap();
			responseMap.put("isDiskInfoRequestInitiated",Boolean.TRUE);	//No I18N
			responseMap.put("initiatedTime", System.currentTimeMillis()); //No I18N
			return responseMap;
		}catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while initiating Disk info request...",e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Polls for the disk layout. The flag "<resourceID>_PARTITION_DETAILS_CACHE" signals that the
	 * resource's entry in the shared "PARTITION_DETAILS_HASHTABLE_CACHE" is ready. Without that
	 * flag, the communication error rows for the initiated time are checked instead.
	 */
	public Map getDiskInfoStatus(Long resourceID, Long diskInfoRequestInitiatedTime) {
		try {
			if(diskInfoRequestInitiatedTime == null || diskInfoRequestInitiatedTime < 0) {
				throw new APIException("GENERIC0003", null, new String[]{"initiatedTime"});
			}
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map diskInfoMap = new HashMap();
			Boolean isDiskInfoResponseReceived = Boolean.FALSE;
			final String agentInstallationCacheName = resourceID + "_" + "OSD_AGENT_INSTALLATION_CACHE";
			// Each poll resets the installation success flag to false, which changes what
			// getComponentInstallationStatus reports afterwards for this resource.
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, Boolean.FALSE);
			final String partitionDetailsCacheName = resourceID + "_" + "PARTITION_DETAILS_CACHE";
			Boolean isPartitionDetailsReceived = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(partitionDetailsCacheName);
			if(isPartitionDetailsReceived != null && isPartitionDetailsReceived) {
				isDiskInfoResponseReceived = Boolean.TRUE;
				diskInfoMap.put("isDiskInfoFetched",Boolean.TRUE);	//No I18N
				final Hashtable<Long,String> partitionDetailsHashtable = (Hashtable) ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE");
				// The cached value is turned into JSON and parsed back into the Hashtable form
				// that getDiskInfoFromHash walks.
				Object json = JSONCreator.getInstance().getJson(partitionDetailsHashtable.get(resourceID));
				Hashtable partitionDetailsHash = JSONParser.getInstance().parseJson(json, new Hashtable());
				diskInfoMap.put("diskInfo",getDiskInfoFromHash(partitionDetailsHash));	//No I18N
				// IS_PENDING_UPDATES of 1 gives isUpdatesPending true; any other number gives
				// false.
				diskInfoMap.put("isUpdatesPending",Integer.parseInt(partitionDetailsHash.get("IS_PENDING_UPDATES").toString()) == 1);	//No I18N
				// Only the per-resource flag is removed; the resource's entry in the shared
				// partition table stays.
				ApiFactoryProvider.getCacheAccessAPI().removeCache(partitionDetailsCacheName);
			} else {
				DataObject communicationErrorDO = ResourceUtil.getInstance().getResourceCommunicationErrorDOForDiskInfo(resourceID,diskInfoRequestInitiatedTime);
				if(communicationErrorDO != null && !communicationErrorDO.isEmpty()) {
					isDiskInfoResponseReceived = Boolean.TRUE;
					diskInfoMap.put("isDiskInfoFetched",Boolean.FALSE);	//No I18N
					int errorCode = Integer.parseInt(communicationErrorDO.getFirstValue("AgentCommunicationError","ERROR_CODE").toString());
					String errorMsg = communicationErrorDO.getFirstValue("AgentCommunicationError","ERROR_MESSAGE").toString();
					updateErrorDetails(errorCode,errorMsg,diskInfoMap);
				}
			}
			diskInfoMap.put("isDiskInfoResponseReceived",isDiskInfoResponseReceived);	//No I18N
			return diskInfoMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting Disk info status...",e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Joins two lists from the agent reply by disk number. DISK_PROPERTIES holds one single-key
	 * Hashtable per disk, keyed by the disk number. DISK_INFO holds Hashtables keyed by disk
	 * number whose values are partition lists. Each disk becomes a map of its properties and
	 * partitions, and a disk with no DISK_INFO match gets an empty partition list.
	 */
	private List getDiskInfoFromHash(Hashtable diskHash) {
		List<Hashtable> diskInfoList = (ArrayList<Hashtable>) diskHash.get("DISK_INFO");
		List<Hashtable> diskPropertiesList = (ArrayList<Hashtable>) diskHash.get("DISK_PROPERTIES");
		List diskList = new ArrayList();
		for(Hashtable diskPropertyHashtable : diskPropertiesList) {
			// Only the first key of each property Hashtable is read. It must be a numeric string,
			// because it is parsed into diskNumber.
			String diskNumber = (String) diskPropertyHashtable.keys().nextElement();
			Hashtable diskPropertyHash = (Hashtable) diskPropertyHashtable.get(diskNumber);
			List<Hashtable> partitionsList = new ArrayList<Hashtable>();
			for(Hashtable diskInfoHash : diskInfoList) {
				if(diskInfoHash.containsKey(diskNumber)) {
					partitionsList = (ArrayList<Hashtable>) diskInfoHash.get(diskNumber);
					break;
				}
			}
			Map diskProperty = new HashMap();
			diskProperty.put("diskNumber",Integer.parseInt(diskNumber));	//No I18N
			Long diskDriveType = Long.parseLong(diskPropertyHash.get("DISK_DRIVE_TYPE").toString());
			diskProperty.put("diskDriveType",diskDriveType);	//No I18N
			diskProperty.put("diskDriveTypeLabel",OSDUtil.getInstance().getDiskDriveTypeName(diskDriveType));	//No I18N
			diskProperty.put("diskSize",diskPropertyHash.get("HARD_DISK_SIZE"));	//No I18N
			diskProperty.put("diskStyle",diskPropertyHash.get("PARTITION_STYLE"));	//No I18N
			diskProperty.put("biosMode",diskPropertyHash.get("BIOS_MODE"));	//No I18N
			diskProperty.put("secureBootMode",diskPropertyHash.get("SECURE_BOOT"));	//No I18N
			List partitions = new ArrayList();
			for(Hashtable partitionHash : partitionsList) {
				Map partition = new HashMap();
				partition.put("partitionNumber",partitionHash.get("PARTITION_NUMBER"));	//No I18N
				partition.put("partitionLetter",partitionHash.get("DRIVE_LETTER"));	//No I18N
				partition.put("partitionName",partitionHash.get("DRIVE_NAME"));	//No I18N
				Integer partitionType = Integer.parseInt(partitionHash.get("IS_OSAVAILABLE").toString());
				partition.put("partitionType",partitionType);	//No I18N
				// Only partitionType 1 also carries the operatingSystem field.
				if(partitionType == 1) {
					partition.put("operatingSystem",partitionHash.get("OS_NAME"));	//No I18N
				}
				partition.put("fileSystem",partitionHash.get("FILE_SYSTEM"));	//No I18N
				partition.put("isEncrypted",Integer.parseInt(partitionHash.get("ENCRYPTION_STATUS").toString()) == 1);	//No I18N
				partition.put("usedSpace",partitionHash.get("USED_SPACE"));	//No I18N
				partition.put("totalSpace",partitionHash.get("TOTAL_SIZE"));	//No I18N
				partition.put("startOffset",partitionHash.get("IMAGE_PART_START_OFFSET"));	//No I18N
				partition.put("endOffset",partitionHash.get("IMAGE_PART_END_OFFSET"));	//No I18N
				int shrinkState = Integer.parseInt(partitionHash.get("SHRINK_STATE").toString());
				// Shrink state 2 means completed and shrunk, and 3 means completed but not shrunk.
				// Any other state marks it not completed and leaves out isPartitionShrunk and the
				// shrink size fields.
				Boolean isShrinkCompleted = shrinkState == 2 || shrinkState == 3;
				partition.put("isShrinkCompleted",isShrinkCompleted);	//No I18N
				if(isShrinkCompleted) {
					partition.put("isPartitionShrunk",shrinkState == 2);	//No I18N
					partition.put("maximumShrinkSize",partitionHash.get("MAX_SHRINK_SIZE"));	//No I18N
					partition.put("sizeAfterShrunk",partitionHash.get("SIZE_AFTER_SHRINK"));	//No I18N
				}
				partitions.add(partition);
			}
			diskProperty.put("partitions",partitions);	//No I18N
			diskList.add(diskProperty);
		}
		return diskList;
	}
	
	/**
	 * Sends a repository share validation request to a reachable agent. Unlike the other public
	 * methods it throws APIException itself. Its own codes pass through unchanged, and any other
	 * failure is logged and wrapped as GENERIC0005 with the exception message.
	 */
	public void validateAndSendRepositoryRequest(Long resourceID, Long repositoryID) throws APIException {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID)) {
				throw new APIException("OSDRESOURCE0004");
			}
			OSDAgentUtil.getInstance().sendDataToAgent(resourceID,OSDShareRepository.getInstance().getShareValidateReqJSON(repositoryID).toString());
		} catch(APIException e) {
			throw e;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while sending repository validation request...",e);
			throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
	}
	
	/**
	 * Asks a reachable agent whether partitions can be shrunk, using request type 0. Clearing
	 * "<resourceID>_SHRINK_PARTITION_CACHE" first keeps getShrinkAvailabilityStatus from reporting
	 * a reply left over from an earlier request.
	 */
	public Map sendShrinkAvailabilityRequest(Long resourceID, Map shrinkMap) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID)) {
				throw new APIException("OSDRESOURCE0004");
			}
			ApiFactoryProvider.getCacheAccessAPI().removeCache(resourceID + "_" + "SHRINK_PARTITION_CACHE");
			OSDAgentUtil.getInstance().sendDataToAgent(resourceID,constructShrinkRequestJSON(resourceID,shrinkMap,0).toString());
			Map responseMap = new HashMap();
			responseMap.put("isShrinkAvailabilityRequestInitiated",Boolean.TRUE);	//No I18N
			return responseMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while sending Shrink availability request...",e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Works like the availability request but uses request type 2 to have the agent shrink. The
	 * cleared cache entry is later read by getShrinkStatus.
	 */
	public Map sendShrinkRequest(Long resourceID, Map shrinkMap) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID)) {
				throw new APIException("OSDRESOURCE0004");
			}
			ApiFactoryProvider.getCacheAccessAPI().removeCache(resourceID + "_" + "SHRINK_PARTITION_CACHE");
			OSDAgentUtil.getInstance().sendDataToAgent(resourceID,constructShrinkRequestJSON(resourceID,shrinkMap,2).toString());
			Map responseMap = new HashMap();
			responseMap.put("isShrinkRequestInitiated",Boolean.TRUE);	//No I18N
			return responseMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while sending Shrink request...",e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Builds
	 * {"PartitionShrink":{"DISK_INFO":[{"<diskNumber>":[partition,...]}],"REQ_TYPE":n,"OSD_RESOURCE_ID":id}}
	 * for one disk. diskNumber and partitions are required, and each partition needs
	 * partitionLetter, partitionName, startOffset and endOffset. The first missing key raises
	 * GENERIC0003 before anything is sent, since the JSON is built before sendDataToAgent.
	 */
	private JSONObject constructShrinkRequestJSON(Long resourceID, Map shrinkMap, int requestType) throws APIException {
		String missingParam = !shrinkMap.containsKey("diskNumber") ?
				"diskNumber" : !shrinkMap.containsKey("partitions") ? "partitions" :null;
				if(missingParam != null) {
					throw new APIException("GENERIC0003", null, new String[]{missingParam});
				}
		String diskNumber = shrinkMap.get("diskNumber").toString();//No I18N
		JSONArray diskArray = new JSONArray();
		JSONObject diskJSON = new JSONObject();
		List<Map> partitions = (ArrayList<Map>) shrinkMap.get("partitions");//No I18N
		JSONArray partitionsArray = new JSONArray();
		// An empty partitions list is accepted and produces an empty array for the disk.
		for(Map partition : partitions) {
			missingParam = !partition.containsKey("partitionLetter") ?
					"partitionLetter" : !partition.containsKey("partitionName") ? "partitionName" : !partition.containsKey("startOffset") ? "startOffset" : !partition.containsKey("endOffset") ? "endOffset" :null;
					if(missingParam != null) {
						throw new APIException("GENERIC0003", null, new String[]{missingParam});
					}
			JSONObject partitionJSON = new JSONObject();
			partitionJSON.put("DRIVE_LETTER", partition.get("partitionLetter"));//No I18N
			partitionJSON.put("DRIVE_NAME", partition.get("partitionName"));//No I18N
			partitionJSON.put("IMAGE_PART_START_OFFSET", partition.get("startOffset"));//No I18N
			partitionJSON.put("IMAGE_PART_END_OFFSET", partition.get("endOffset"));//No I18N
			partitionsArray.put(partitionJSON);
		}
		diskJSON.put(diskNumber, partitionsArray);
		diskArray.put(diskJSON);
		JSONObject diskInfoJSON = new JSONObject();
		diskInfoJSON.put("DISK_INFO", diskArray);//No I18N
		diskInfoJSON.put("REQ_TYPE", requestType);//No I18N
		diskInfoJSON.put("OSD_RESOURCE_ID", resourceID);//No I18N
		JSONObject shrinkJSON = new JSONObject();
		shrinkJSON.put("PartitionShrink", diskInfoJSON);//No I18N
		return shrinkJSON;
	}

	/**
	 * Answers only when the cached entry's REQ_TYPE is 1; any other type, or no entry, reports
	 * isShrinkAvailabilityResponseReceived false. The entry is not removed here. Only the first
	 * disk object and its first key are read, which matches the single-disk request from
	 * constructShrinkRequestJSON.
	 */
	public Map getShrinkAvailabilityStatus(Long resourceID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map responseMap = new HashMap();
			Boolean isShrinkAvailabilityResponseReceived = Boolean.FALSE;
			final String shrinkCacheName = resourceID + "_" + "SHRINK_PARTITION_CACHE";
			JSONObject shrinkJSON = (JSONObject) ApiFactoryProvider.getCacheAccessAPI().getCache(shrinkCacheName);
			if(shrinkJSON != null && shrinkJSON.getInt("REQ_TYPE") == 1){//No I18N
				isShrinkAvailabilityResponseReceived = Boolean.TRUE;
				JSONArray diskInfoArray = shrinkJSON.getJSONArray("DISK_INFO");//No I18N
				JSONObject diskInfoJSON = diskInfoArray.getJSONObject(0);
				JSONArray partitionsArray = diskInfoJSON.getJSONArray(diskInfoJSON.keys().next().toString());
				List partitions = new ArrayList();
				for(int i=0; i < partitionsArray.length(); i++) {
					JSONObject partitionJSON = partitionsArray.getJSONObject(i);
					Map partition = new HashMap();
					partition.put("partitionLetter",partitionJSON.get("DRIVE_LETTER"));	//No I18N
					partition.put("partitionName",partitionJSON.get("DRIVE_NAME"));	//No I18N
					partition.put("isShrinkAvailable", Integer.parseInt(partitionJSON.get("IS_SHRINK_AVAILABLE").toString()) == 1);	//No I18N
					partition.put("maximumShrinkSize",partitionJSON.get("MAX_SHRINK_SIZE"));	//No I18N
					partition.put("sizeAfterShrunk",partitionJSON.get("SIZE_AFTER_SHRINK"));	//No I18N
					partitions.add(partition);
				}
				responseMap.put("partitions",partitions);	//No I18N
			}
			responseMap.put("isShrinkAvailabilityResponseReceived",isShrinkAvailabilityResponseReceived);	//No I18N
			return responseMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting Shrink availability...",e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Answers when the cached REQ_TYPE is 3 or 4: 3 sets the overall isShrinkCompleted true and 4
	 * sets it false. For each partition, SHRINK_STATE 2 is success and 3 is completed without
	 * shrinking. Every partition that did not succeed has the fields of its Error object copied
	 * into its map.
	 */
	public Map getShrinkStatus(Long resourceID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Map responseMap = new HashMap();
			Boolean isShrinkResponseReceived = Boolean.FALSE;
			final String shrinkCacheName = resourceID + "_" + "SHRINK_PARTITION_CACHE";
			JSONObject shrinkJSON = (JSONObject) ApiFactoryProvider.getCacheAccessAPI().getCache(shrinkCacheName);
			if(shrinkJSON != null && (shrinkJSON.getInt("REQ_TYPE") == 3 || shrinkJSON.getInt("REQ_TYPE") == 4)){//No I18N
				isShrinkResponseReceived = Boolean.TRUE;
				Boolean isShrinkCompleted = shrinkJSON.getInt("REQ_TYPE") == 3;
				JSONArray diskInfoArray = shrinkJSON.getJSONArray("DISK_INFO");//No I18N
				JSONObject diskInfoJSON = diskInfoArray.getJSONObject(0);
				JSONArray partitionsArray = diskInfoJSON.getJSONArray(diskInfoJSON.keys().next().toString());
				List partitions = new ArrayList();
				for(int i=0; i < partitionsArray.length(); i++) {
					JSONObject partitionJSON = partitionsArray.getJSONObject(i);
					Map partition = new HashMap();
					partition.put("partitionLetter",partitionJSON.get("DRIVE_LETTER"));	//No I18N
					partition.put("partitionName",partitionJSON.get("DRIVE_NAME"));	//No I18N
					int shrinkState = Integer.parseInt(partitionJSON.get("SHRINK_STATE").toString());
					Boolean isShrinkSuccess = shrinkState == 2;
					partition.put("isShrinkCompleted",isShrinkSuccess || shrinkState == 3);	//No I18N
					partition.put("isPartitionShrunk",isShrinkSuccess);	//No I18N
					partition.put("maximumShrinkSize",partitionJSON.get("MAX_SHRINK_SIZE"));	//No I18N
					partition.put("sizeAfterShrunk",partitionJSON.get("SIZE_AFTER_SHRINK"));	//No I18N
					if(!isShrinkSuccess) {
						JSONObject errorJSON = partitionJSON.getJSONObject("Error");
						int errorCode = Integer.parseInt(errorJSON.get("SYSTEM_ERROR_CODE").toString());
						partition.put("remarks",errorJSON.get("ERROR_MESSAGE"));	//No I18N
						partition.put("internalErrorCode",errorJSON.get("INTERNAL_ERROR_CODE"));	//No I18N
						partition.put("internalModule",errorJSON.get("INTERNAL_MODULE"));	//No I18N
						partition.put("internalLineNumber",errorJSON.get("INTERNAL_LINE_NUM"));	//No I18N
						partition.put("systemErrorCode",errorCode);	//No I18N
						partition.put("systemModule",errorJSON.get("SYSTEM_MODULE"));	//No I18N
						partition.put("systemLineNumber",errorJSON.get("SYSTEM_LINE_NUM"));	//No I18N
						String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode,"SHRINK PARTITION");//No I18N
						// readKBurl is a single top-level key, so with several failed partitions
						// it holds the URL for the last one processed.
						responseMap.put("readKBurl",readKBURL);	//No I18N
					}
					partitions.add(partition);
				}
				responseMap.put("partitions",partitions);	//No I18N
				responseMap.put("isShrinkCompleted",isShrinkCompleted);	//No I18N
			}
			responseMap.put("isShrinkResponseReceived",isShrinkResponseReceived);	//No I18N
			return responseMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting Shrink status...",e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Records a timeout for one step by firing invokeAgentInstallationFailedMETrackListener with
	 * code 80006. state must be copy, validate, uninstall, install or diskInfo, each mapped to a
	 * failure status. Any other value raises GENERIC0003 for resourceState, and a null state makes
	 * the String switch throw NullPointerException, which ends in the generic error.
	 */
	public Map updateResourceTimeout(Long resourceID, String state) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			Long remoteOfficeID = Long.parseLong(resourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			String status = null;
			switch(state) {
			case "copy" : status="COPY_FAILED";break;
			case "validate" : status="VALIDATION_FAILED";break;
			case "uninstall" : status="UNINSTALLATION_FAILED";break;
			case "install" : status="INSTALLATION_FAILED";break;
			case "diskInfo" : status="FETCH_PARTITION_FAILED";break;
			}
			if(status == null) {
				throw new APIException("GENERIC0003", null, new String[]{"resourceState"});
			}
			String agentInstallType = remoteOfficeID > 1L ? "remoteOffice" : "automatic";//No I18N
			OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener(status,80006,remoteOfficeID,agentInstallType);//No I18N
			Map responseMap = new HashMap();
			responseMap.put("isResourceTimeoutUpdated",Boolean.TRUE);	//No I18N
			return responseMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while updating resource timeout...",e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Starts image creation on a reachable resource that is not busy. The order is: validate the
	 * request fields, check the resource is not imaging or running a USMT backup, store the image
	 * rows, send the request, and only then delete the resource's ImagingAgentInstalled rows. The
	 * new IMAGE_ID is returned.
	 */
	public Map startImaging(Long resourceID, Map resourceMap, User user) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(criteria);
			if(resourceDO == null || resourceDO.isEmpty()) {
				throw new APIException("OSDRESOURCE0001");
			}
			if(!OSDAgentUtil.getInstance().isAgentReachable(resourceID)) {
				throw new APIException("OSDRESOURCE0004");
			}
			validateImageCreationMap(resourceMap);
			validateResourceFreeStatus(resourceID);
			DataObject imageDO = addImageCreation(resourceID,resourceMap,user);
			// sendImageCreationRequest catches its own failures and marks the stored image as
			// failed, so a failed send still reaches the delete below and returns the image ID.
			sendImageCreationRequest(resourceID,imageDO,user);
			Criteria agentCriteria = new Criteria(Column.getColumn("ImagingAgentInstalled", "OSD_RESOURCE_ID"), resourceID, 0); //No I18N
			OSDCommonUtil.getInstance().getPersistence().delete(agentCriteria);
			Map responseMap = new HashMap();
			responseMap.put("imageID",imageDO.getFirstValue("ImageDetails","IMAGE_ID"));	//No I18N
			return responseMap;
		} catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while starting Image creation...",e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Checks the image creation request. An empty map raises noDataAvailable. Required keys are
	 * checked in a fixed order and only the first missing one is reported. imageID is needed only
	 * when isImageRecreate is true, and diskInfo needs disk number, size, drive type, style, BIOS
	 * mode, secure boot mode and partitions. After that the name, the repository and any imageID
	 * are checked, and the compression and memory levels must be allowed constants.
	 */
	private void validateImageCreationMap(Map resourceMap) throws APIException {
		if(resourceMap.isEmpty()) {
			throw APIException.noDataAvailable();
		}
		String missingParam = null;
		missingParam = !resourceMap.containsKey("imageName") ? "imageName" : missingParam;
		// The (missingParam == null) guard keeps an earlier result. For example, with both
		// imageName and diskInfo absent, the error still names imageName.
		missingParam = (missingParam == null) && !resourceMap.containsKey("repositoryID") ? "repositoryID" : missingParam;
		missingParam = (missingParam == null) && !resourceMap.containsKey("operatingSystem") ? "operatingSystem" : missingParam;
		missingParam = (missingParam == null) && !resourceMap.containsKey("diskInfo") ? "diskInfo" : missingParam;
		missingParam = (missingParam == null) && !resourceMap.containsKey("compressionLevel") ? "compressionLevel" : missingParam;
		missingParam = (missingParam == null) && !resourceMap.containsKey("memoryUsage") ? "memoryUsage" : missingParam;
		missingParam = (missingParam == null) && !resourceMap.containsKey("isImageRecreate") ? "isImageRecreate" : missingParam;
		Boolean isImageRecreate = Boolean.parseBoolean(resourceMap.get("isImageRecreate").toString());
		missingParam = (missingParam == null) && isImageRecreate && !resourceMap.containsKey("imageID") ? "imageID" : missingParam;
		Map diskInfoMap = (Map) resourceMap.get("diskInfo");//No I18N
		missingParam = (missingParam == null) && !diskInfoMap.containsKey("diskNumber") ? "diskNumber" : missingParam;
		missingParam = (missingParam == null) && !diskInfoMap.containsKey("diskSize") ? "diskSize" : missingParam;
		missingParam = (missingParam == null) && !diskInfoMap.containsKey("diskDriveType") ? "diskDriveType" : missingParam;
		missingParam = (missingParam == null) && !diskInfoMap.containsKey("diskStyle") ? "diskStyle" : missingParam;
		missingParam = (missingParam == null) && !diskInfoMap.containsKey("biosMode") ? "biosMode" : missingParam;
		missingParam = (missingParam == null) && !diskInfoMap.containsKey("secureBootMode") ? "secureBootMode" : missingParam;
		missingParam = (missingParam == null) && !diskInfoMap.containsKey("partitions") ? "partitions" : missingParam;
		if(missingParam != null) {
			throw new APIException("GENERIC0003", null, new String[]{missingParam});
		}
		new ImagingService().validateImageName(resourceMap.get("imageName").toString());	//No I18N
		new RepositoryService().validateExistingImageRepository(Long.parseLong(resourceMap.get("repositoryID").toString()));	//No I18N
		// imageID is validated whenever it is present, even when isImageRecreate is false.
		if(resourceMap.containsKey("imageID")) {//No I18N
			new ImagingService().validateExistingImage(Long.parseLong(resourceMap.get("imageID").toString()));	//No I18N
		}
		// compressionLevel is parsed as an int and must equal one of AVAILABLE_COMPRESSION_LEVELS;
		// otherwise OSDIMAGE0023 is raised.
		if(IntStream.of(ImagingServiceConstants.AVAILABLE_COMPRESSION_LEVELS).noneMatch(x -> x == Integer.parseInt(resourceMap.get("compressionLevel").toString()))) {//No I18N
			throw new APIException("OSDIMAGE0023");
		}
		if(IntStream.of(ImagingServiceConstants.AVAILABLE_MEMORY_USAGE).noneMatch(x -> x == Integer.parseInt(resourceMap.get("memoryUsage").toString()))) {//No I18N
			throw new APIException("OSDIMAGE0024");
		}
	}
	
	/**
	 * Checks one partition map before it becomes rows. Ten keys are always required. When
	 * isShrinkCompleted is true, the shrink outcome and both sizes are also required, and when the
	 * shrink did not succeed, all seven error detail keys are required too. Only the first missing
	 * key is reported.
	 */
	private void validatePartitionMap(Map partitionMap) throws APIException {
		String missingParam = null;
		missingParam = !partitionMap.containsKey("partitionName") ? "partitionName" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("partitionLetter") ? "partitionLetter" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("fileSystem") ? "fileSystem" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("totalSpace") ? "totalSpace" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("usedSpace") ? "usedSpace" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("partitionType") ? "partitionType" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("startOffset") ? "startOffset" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("endOffset") ? "endOffset" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("isEncrypted") ? "isEncrypted" : missingParam;
		missingParam = (missingParam == null) && !partitionMap.containsKey("isShrinkCompleted") ? "isShrinkCompleted" : missingParam;
		Boolean isShrinkCompleted = Boolean.parseBoolean(partitionMap.get("isShrinkCompleted").toString());
		missingParam = (missingParam == null) && isShrinkCompleted && !partitionMap.containsKey("isPartitionShrunk") ? 
				"isPartitionShrunk" : missingParam;
		missingParam = (missingParam == null) && isShrinkCompleted && !partitionMap.containsKey("maximumShrinkSize") ? 
				"maximumShrinkSize" : missingParam;
		missingParam = (missingParam == null) && isShrinkCompleted && !partitionMap.containsKey("sizeAfterShrunk") ? 
				"sizeAfterShrunk" : missingParam;
		if(isShrinkCompleted) {
			Boolean isShrinkSuccess = Boolean.parseBoolean(partitionMap.get("isPartitionShrunk").toString());
			missingParam = (missingParam == null) && !isShrinkSuccess && !partitionMap.containsKey("remarks") ? 
					"remarks" : missingParam;
			missingParam = (missingParam == null) && !isShrinkSuccess && !partitionMap.containsKey("internalErrorCode") ? 
					"internalErrorCode" : missingParam;
			missingParam = (missingParam == null) && !isShrinkSuccess && !partitionMap.containsKey("internalModule") ? 
					"internalModule" : missingParam;
			missingParam = (missingParam == null) && !isShrinkSuccess && !partitionMap.containsKey("internalLineNumber") ? 
					"internalLineNumber" : missingParam;
			missingParam = (missingParam == null) && !isShrinkSuccess && !partitionMap.containsKey("systemErrorCode") ? 
					"systemErrorCode" : missingParam;
			missingParam = (missingParam == null) && !isShrinkSuccess && !partitionMap.containsKey("systemModule") ? 
					"systemModule" : missingParam;
			missingParam = (missingParam == null) && !isShrinkSuccess && !partitionMap.containsKey("systemLineNumber") ? 
					"systemLineNumber" : missingParam;
		}
		if(missingParam != null) {
			throw new APIException("GENERIC0003", null, new String[]{missingParam});
		}
	}
	
	/**
	 * Builds all rows for a new image in one DataObject: ImageDetails, OSImagingAttributes and an
	 * optional ImageRecreationDetails row. Each partition adds an ImagePartitions row, an
	 * ImageInProgress row and its shrink rows, and one overall ImageInProgress row comes last. Any
	 * failure, including a partition's missing key, is logged and rethrown as GENERIC0005 with the
	 * message, and a failure before the final add stores nothing.
	 */
	private DataObject addImageCreation(Long resourceID, Map resourceMap, User user) throws APIException {
		try {
			Map diskInfoMap = (Map) resourceMap.get("diskInfo");//No I18N
			DataObject imageDO = OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			Row imageDetailsRow = new Row("ImageDetails");//No I18N
			imageDetailsRow.set("OSD_RESOURCE_ID", resourceID);
			imageDetailsRow.set("IMAGE_NAME", resourceMap.get("imageName"));//No I18N
			imageDetailsRow.set("IMAGE_TYPE", 1);
			imageDetailsRow.set("IMAGE_CREATED_BY", user.getName());//No I18N
			imageDetailsRow.set("IMAGE_INITIATED_TIME", System.currentTimeMillis()); //No I18N
			imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
			imageDetailsRow.set("IMAGE_LOCATION_ID",resourceMap.get("repositoryID"));//No I18N
			imageDetailsRow.set("CAPTURED_OS",resourceMap.get("operatingSystem"));//No I18N
			imageDetailsRow.set("IS_IMAGE_AVAILABLE",Boolean.FALSE);//No I18N
			imageDetailsRow.set("DISK_NUMBER",Integer.parseInt(diskInfoMap.get("diskNumber").toString()));
			imageDetailsRow.set("BIOS_MODE",diskInfoMap.get("biosMode"));//No I18N
			imageDetailsRow.set("HARD_DISK_SIZE",diskInfoMap.get("diskSize"));
			imageDetailsRow.set("DISK_DRIVE_TYPE",diskInfoMap.get("diskDriveType"));
			imageDetailsRow.set("SECURE_BOOT",diskInfoMap.get("secureBootMode"));//No I18N
			imageDetailsRow.set("DISK_STYLE",diskInfoMap.get("diskStyle"));
			Boolean isImageRecreate = Boolean.parseBoolean(resourceMap.get("isImageRecreate").toString());
			imageDetailsRow.set("RECREATE_TYPE",isImageRecreate ? 1 : 0);
			imageDO.addRow(imageDetailsRow);
			Row imagingAttributesRow = new Row("OSImagingAttributes");
			// IMAGE_ID is read from the ImageDetails row before the DataObject is stored and
			// reused as the link in every child row. PARTITION_ID is reused the same way for each
			// partition's progress and shrink rows.
			imagingAttributesRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
			imagingAttributesRow.set("COMPRESSION_TYPE",resourceMap.get("compressionLevel"));//No I18N
			imagingAttributesRow.set("MEMORY_USAGE_LEVEL",resourceMap.get("memoryUsage"));//No I18N

			imageDO.addRow(imagingAttributesRow);
			// RECREATE_TYPE is 1 for a recreate and 0 otherwise, and only a recreate links the new
			// image to the replaced imageID.
			if(isImageRecreate) {
				Row imageRecreationRow = new Row("ImageRecreationDetails");//No I18N
				imageRecreationRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
				imageRecreationRow.set("RECREATED_IMAGE_ID",resourceMap.get("imageID"));//No I18N
				imageDO.addRow(imageRecreationRow);
			}
			Long overallImageSize = 0L;
			List<Map> partitions = (ArrayList<Map>) diskInfoMap.get("partitions");//No I18N
			for(Map partition : partitions) {
				validatePartitionMap(partition);
				Row partitionRow = new Row("ImagePartitions");//No I18N
				partitionRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
				partitionRow.set("PARTITION_NAME",partition.get("partitionName"));//No I18N
				partitionRow.set("PARTITION_LETTER",partition.get("partitionLetter"));//No I18N
				partitionRow.set("PARTITION_FILE_TYPE",partition.get("fileSystem"));//No I18N
				Long totalSpace = Long.valueOf(partition.get("totalSpace").toString());//No I18N
				Long usedSpace = Long.valueOf(partition.get("usedSpace").toString());//No I18N
				partitionRow.set("PARTITION_CAPACITY",totalSpace);
				partitionRow.set("PARTITION_USED_SPACE",usedSpace);
				partitionRow.set("PARTITION_TYPE",Integer.parseInt(partition.get("partitionType").toString()));//No I18N
				partitionRow.set("PARTITION_START_OFFSET",Long.valueOf(partition.get("startOffset").toString()));//No I18N
				partitionRow.set("PARTITION_END_OFFSET",Long.valueOf(partition.get("endOffset").toString()));//No I18N
				Boolean isEncrypted = Boolean.parseBoolean(partition.get("isEncrypted").toString());//No I18N
				partitionRow.set("IS_ENCRYPTED",isEncrypted);//No I18N
				imageDO.addRow(partitionRow);
				
				Row partitionInProgressRow = new Row("ImageInProgress");//No I18N
				partitionInProgressRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
				partitionInProgressRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
				partitionInProgressRow.set("INPROGRESS_TYPE",4);//No I18N
				// Encrypted partitions are sized by total space and others by used space. For
				// example, an encrypted partition of 500 total and 200 used plus a plain one of
				// 300 total and 120 used give an overall size of 500 + 120 = 620.
				if(isEncrypted) {
					partitionInProgressRow.set("IMAGE_SIZE",totalSpace);
					overallImageSize += totalSpace;
				} else {
					partitionInProgressRow.set("IMAGE_SIZE",usedSpace);
					overallImageSize += usedSpace;
				}
				partitionInProgressRow.set("COMPLETED_SIZE",0);
				partitionInProgressRow.set("COMPLETED_PERCENT",0f);
				partitionInProgressRow.set("ESTIMATED_TIME",0);
				partitionInProgressRow.set("SPEED",0);
				imageDO.addRow(partitionInProgressRow);
				
				Boolean isShrinkCompleted = Boolean.parseBoolean(partition.get("isShrinkCompleted").toString());//No I18N
				// A shrink row is built for every partition but stored only when the shrink
				// completed. A successful shrink stores status 1 with a success remark. A failed
				// one stores -1 with the agent's remark, plus a ShrinkPartitionErrorCode row.
				Row shrinkPartitionRow = new Row("ShrinkPartitionDetails");//No I18N
				shrinkPartitionRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
				shrinkPartitionRow.set("MAX_SHRINK_SIZE",partition.get("maximumShrinkSize"));//No I18N
				shrinkPartitionRow.set("SIZE_AFTER_SHRINK",partition.get("sizeAfterShrunk"));//No I18N
				if(isShrinkCompleted) {
					Boolean isShrinkSuccess = Boolean.parseBoolean(partition.get("isPartitionShrunk").toString());//No I18N
					if(isShrinkSuccess) {
						shrinkPartitionRow.set("SHRINK_STATUS",1);
						shrinkPartitionRow.set("REMARKS",I18N.getMsg("osd.imaging.shrink.SHRINK_SUCCESS"));//No I18N
						imageDO.addRow(shrinkPartitionRow);
					} else {
						shrinkPartitionRow.set("SHRINK_STATUS",-1);
						shrinkPartitionRow.set("REMARKS",partition.get("remarks"));//No I18N
						imageDO.addRow(shrinkPartitionRow);
						Row shrinkPartitionErrorRow = new Row("ShrinkPartitionErrorCode");//No I18N
						shrinkPartitionErrorRow.set("PARTITION_ID",partitionRow.get("PARTITION_ID"));
						shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE",partition.get("internalErrorCode"));//No I18N
						shrinkPartitionErrorRow.set("INTERNAL_MODULE",partition.get("internalModule"));//No I18N
						shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER",partition.get("internalLineNumber"));//No I18N
						shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE",partition.get("systemErrorCode"));//No I18N
						shrinkPartitionErrorRow.set("SYSTEM_MODULE",partition.get("systemModule"));//No I18N
						shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER",partition.get("systemLineNumber"));//No I18N
						imageDO.addRow(shrinkPartitionErrorRow);
					}
				}
			}
			// PARTITION_ID -1 sets the whole-image progress row apart from the per-partition rows.
			// Its IMAGE_SIZE is the sum computed above, and all progress counters start at zero.
			Row overallInProgressRow = new Row("ImageInProgress");//No I18N
			overallInProgressRow.set("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));
			overallInProgressRow.set("INPROGRESS_TYPE",4);//No I18N
			overallInProgressRow.set("PARTITION_ID",-1);
			overallInProgressRow.set("IMAGE_SIZE",overallImageSize);
			overallInProgressRow.set("COMPLETED_SIZE",0);
			overallInProgressRow.set("COMPLETED_PERCENT",0f);
			overallInProgressRow.set("ESTIMATED_TIME",0);
			overallInProgressRow.set("SPEED",0);
			imageDO.addRow(overallInProgressRow);
			// The whole DataObject is added in a single call after every row is built.
			OSDCommonUtil.getInstance().getPersistence().add(imageDO);
			return imageDO;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while adding Image creation details..",e);
			throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
	}
	
	/**
	 * Turns the stored image rows into the OSDRequest JSON and passes it to processImageDetails,
	 * then logs the image start and adds an event. An exception after ImageDetails is read is
	 * logged rather than thrown, and the image is marked failed.
	 */
	private void sendImageCreationRequest(Long resourceID, DataObject imageDO, User user) throws Exception {
		Row imageDetailsRow = imageDO.getRow("ImageDetails");//No I18N
		try {
			Row imagingAttributesRow = imageDO.getRow("OSImagingAttributes");
			Iterator partitionsIterator = imageDO.getRows("ImagePartitions");//No I18N
			JSONArray partitionsArray = new JSONArray();
			while(partitionsIterator.hasNext()) {
				Row partitionRow = (Row) partitionsIterator.next();
				JSONObject partitionObj = new JSONObject();
				partitionObj.put("PARTITION_ID",partitionRow.get("PARTITION_ID"));//No I18N
				partitionObj.put("DRIVE_NAME",partitionRow.get("PARTITION_NAME"));//No I18N
				partitionObj.put("DRIVE_LETTER",partitionRow.get("PARTITION_LETTER"));//No I18N
				partitionObj.put("IMAGE_PART_START_OFFSET",partitionRow.get("PARTITION_START_OFFSET"));//No I18N
				partitionObj.put("IMAGE_PART_END_OFFSET",partitionRow.get("PARTITION_END_OFFSET"));//No I18N
				Criteria shrinkCriteria = new Criteria(Column.getColumn("ShrinkPartitionDetails","PARTITION_ID"),partitionRow.get("PARTITION_ID"),0);
				shrinkCriteria = shrinkCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails","SHRINK_STATUS"),1,0));
				// Only a shrink row with status 1 makes the partition report IS_SHRINK_AVAILABLE 1
				// along with its sizes. Failed or unrecorded shrinks report 0.
				Row shrinkPartitionRow = imageDO.getRow("ShrinkPartitionDetails",shrinkCriteria);
				if(shrinkPartitionRow != null) {
					partitionObj.put("IS_SHRINK_AVAILABLE",1);
					partitionObj.put("MAX_SHRINK_SIZE",shrinkPartitionRow.get("MAX_SHRINK_SIZE"));//No I18N
					partitionObj.put("SIZE_AFTER_SHRINK",shrinkPartitionRow.get("SIZE_AFTER_SHRINK"));//No I18N
				} else {
					partitionObj.put("IS_SHRINK_AVAILABLE",0);
				}
				partitionsArray.put(partitionObj);
			}
			JSONObject requestObj = new JSONObject();
			JSONObject imageCreationObj = new JSONObject();
			
			JSONObject selectedItems = new JSONObject();
			selectedItems.put("IMAGE_ID",imageDetailsRow.get("IMAGE_ID"));//No I18N
			JSONObject physicalDiskObj = new JSONObject();
			// The disk number from ImageDetails becomes the key of the single disk object in
			// DISK_INFO, the same shape that the shrink request uses.
			physicalDiskObj.put(imageDetailsRow.get("DISK_NUMBER").toString(),partitionsArray);
			selectedItems.put("DISK_INFO",new JSONArray().put(physicalDiskObj));	//No I18N
			Long repositoryID = Long.parseLong(imageDetailsRow.get("IMAGE_LOCATION_ID").toString());
			Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, 0);
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(repositoryCriteria);
			// The repository's share credential, not the resource's, goes into STORAGE_DETAILS
			// along with the save location.
			Long credentialID = Long.parseLong(repositoryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID").toString());	//No I18N
			String repositoryPath = repositoryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();	//No I18N
			String imageName = imageDetailsRow.get("IMAGE_NAME").toString();
			// storageType is fixed at 1, so the credential block below is always added.
			int storageType = 1;
			JSONObject storageDetails = new JSONObject();
			storageDetails.put("SHARE_REPOSITORY_ID",repositoryID);	//No I18N
			storageDetails.put("STORAGE_TYPE",storageType);
			storageDetails.put("SAVE_LOCATION",repositoryPath);
			storageDetails.put("FILE_NAME", imageName+".osdi");	//No I18N
			if(storageType == 1){
				Map credentialDetailsMap = domainService.getCredentialDetails(credentialID);
				String computerName = "";	//No I18N
				// Takes the host from a UNC path. For \\srv\share the next backslash after index 2
				// is at index 5, giving substring(2, 5) = "srv". For \\srv, with no further
				// backslash, everything after the leading pair is used, which is also "srv".
				if(repositoryPath.indexOf("\\", 2) == -1){
					computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\")+2);
				}
				else{
					computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\")+2,repositoryPath.indexOf("\\", 2));
				}
				storageDetails.put("ID", credentialID);
				storageDetails.put("DOMAIN_NAME", credentialDetailsMap.get("domainName"));	//No I18N
				storageDetails.put("COMPUTER_NAME", computerName);
				storageDetails.put("NAME", credentialDetailsMap.get("userName"));	//No I18N
				storageDetails.put("DESCRIPTION", credentialDetailsMap.get("encryptedPassword"));	//No I18N
				storageDetails.put("ENC_TYPE", credentialDetailsMap.get("encryptionType"));	//No I18N
			}
			selectedItems.put("STORAGE_DETAILS",storageDetails);	//No I18N
			selectedItems.put("MEMORY_USAGE_LEVEL",imagingAttributesRow.get("MEMORY_USAGE_LEVEL"));
			selectedItems.put("COMPRESSION_LEVEL",imagingAttributesRow.get("COMPRESSION_TYPE"));
			selectedItems.put("COMPRESSION_LIBRARY",0);	//No I18N
			selectedItems.put("AUTOMATIC_DRIVER_COLLECTION",commonService.isAutomaticDriverCollectionEnabled());
			imageCreationObj.put("ACTIVE_APPLICATION",4);	//No I18N
			imageCreationObj.put("REQUEST_TYPE",1);	//No I18N
			imageCreationObj.put("ImageCreation",selectedItems);	//No I18N
			requestObj.put("OSDRequest",imageCreationObj);	//No I18N
			// resourceID is passed for both ID arguments of processImageDetails.
			OSDImagingUtil.getInstance().processImageDetails(requestObj.toString(),resourceID,resourceID);
			
			Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, 0);
			// Logged with status REQUEST_SENT and the computer name read fresh from OSDResource.
			OSDLogUtil.getInstance().logImageCreation((Long)imageDetailsRow.get("IMAGE_ID"),imageName,
					ResourceUtil.getInstance().getResourceDO(resourceCriteria).getFirstValue("OSDResource", "COMPUTER_NAME").toString(),
					(Long)imageDetailsRow.get("IMAGE_INITIATED_TIME"),"REQUEST_SENT", null);//No I18N
			String i18nKey = "osd.imgLib.imaging.IMAGE_START_EVENT";	//No I18N
			Object i18nArgs = imageName;
			DCEventLogUtil.getInstance().addEvent(10000, user.getName(), null, i18nKey, (Object)i18nArgs, false);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception while starting Image Creation...",e);
			
			// On failure the image gets status 0, created and updated times of now, and a
			// communication-failed remark; the row is stored and error code 61001 is recorded
			// through updateImageErrorCode.
			imageDetailsRow.set("IMAGE_STATUS", 0);
			imageDetailsRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());//No I18N
			imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
			imageDetailsRow.set("REMARKS", I18N.getMsg("osd.common.COMMUNICATION_FAILED"));//No I18N
			imageDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED"), null));//No I18N
			imageDO.updateRow(imageDetailsRow);
			OSDUtil.getInstance().getPersistence().update(imageDO);
			OSDAgentUtil.getInstance().updateImageErrorCode(Long.valueOf(imageDetailsRow.get("IMAGE_ID").toString()), 61001, 0, -1, -1, -1, -1, -1);
		}
	}

}
