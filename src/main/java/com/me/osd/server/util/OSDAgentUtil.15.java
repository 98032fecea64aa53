package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.cache.CacheAccessAPI;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds JSON requests sent to OSD agents and handles the status and validation payloads they
 * return. Public senders either rethrow after logging or swallow and log, method by method.
 */
public class OSDAgentUtil
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public void sendDriverRepositoryJSON(final Long clientID, final Long roID) throws Exception
	{
		try
		{
			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();

			// Only repositories of the driver-repository storage type for the given remote office
			// are sent.
			innerObj.put("ShareRepository", this.getShareRepositoryJSONArray(OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue(), roID));
			requestObj.put("DriverRepository", (Object)innerObj);
			this.sendDataToAgent(clientID, requestObj.toString());
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while sending Driver Repository JSON : ", e);
			throw e;
		}
	}

	public void sendImageValidationJSON(final Hashtable<String, Object> imageValidationHash, final Long clientID) throws Exception
	{
		try
		{
			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();
			// IMAGE_NAME and SHARE_REPOSITORY_ID must both be present, and the ID must parse as a
			// long.
			final String imageName = imageValidationHash.get("IMAGE_NAME").toString();
			final Long imageRepoID = Long.valueOf(imageValidationHash.get("SHARE_REPOSITORY_ID").toString());

			innerObj.put("IsValidImageName", (Object)OSDImagingUtil.getInstance().validateImageName(imageName, imageRepoID));
			innerObj.put("IsDriverRepoConfigured", (Object)OSDDriverLibrary.getInstance().isShareConfigured());

			requestObj.put("OfflineImageValidation", (Object)innerObj);
			this.sendDataToAgent(clientID, requestObj.toString());
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while sending Image validation JSON : ", e);
			throw e;
		}
	}

	public void processServerURLRequest(final Hashtable<String, Object> requestURLHash, final Long clientID) throws Exception
	{
		try
		{
			final int requestType = Integer.parseInt(requestURLHash.get("REQUEST_TYPE").toString());

			// Stays empty for request types other than 1 and 2, and an empty URL is still sent to
			// the agent.
			String responseURL = "";

			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();

			switch (requestType)
			{
				case 1:
				{
					Long osdResourceID = Long.parseLong(requestURLHash.get("OSD_RESOURCE_ID").toString());
					responseURL = "/webclient#/uems/osd/images/create";

					// -1 means the agent did not know its resource ID, so it is resolved from
					// computer name and domain. Both keys must then be present, or toString()
					// throws.
					if (osdResourceID == -1L)
					{
						String computerName = requestURLHash.get("COMPUTER_NAME").toString();
						String computerDomainName = requestURLHash.get("COMPUTER_DOMAIN_NAME").toString();
						osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, computerDomainName);
					}

					// If the lookup still yields -1, the bare create page is returned without a
					// resID query.
					if (osdResourceID != -1L)
					{
						responseURL = responseURL + "?resID=" + (Object)osdResourceID;
					}

				}
				break;
				case 2:
				{
					int errorCode = Integer.parseInt(requestURLHash.get("INTERNAL_ERROR_CODE").toString());
					// An internal code of 200 defers to the system error code, so the KB link is
					// chosen from the system code in that case and from the internal code
					// otherwise.
					errorCode = ((errorCode == 200) ? Integer.parseInt(requestURLHash.get("SYSTEM_ERROR_CODE").toString()) : errorCode);
					responseURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, null);
					break;
				}
			}

			innerObj.put("URL", (Object)responseURL);
			requestObj.put("ServerURLResponse", (Object)innerObj);
			this.sendDataToAgent(clientID, requestObj.toString());
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while sending Image validation JSON : ", e);
			throw e;
		}
	}

	public JSONArray getShareRepositoryJSONArray(final int storageType, final Long roID) throws Exception
	{
		try
		{
			final JSONArray shareRepositoryJSONArray = new JSONArray();
			final DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryCredentialDO(storageType, roID);
			final Iterator<Row> shareRepositoryIte = shareRepositoryDO.getRows("ShareRepository");

			while (shareRepositoryIte.hasNext())
			{
				final Row shareRepositoryRow = shareRepositoryIte.next();
				// Every column read here must be non-null, because toString() on a missing value
				// aborts the whole list rather than skipping the row.
				final String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
				final Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
				final String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
				final String fqdn = shareRepositoryRow.get("FQDN").toString();
				final String lastAccess = shareRepositoryRow.get("LAST_ACCESS").toString();

				// The Credential row is taken from the same DataObject as the repository rows,
				// matched on the repository's credential ID. A repository whose credential is
				// absent gives a null row, and the next line then throws, failing the whole array.
				final Row credentialRow = shareRepositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), (Object)credentialID, 0));

				final Long shareRepositoryID = (Long)shareRepositoryRow.get("SHARE_REPOSITORY_ID");
				final String userName = credentialRow.get("CRD_USERNAME").toString();
				final String password = credentialRow.get("CRD_PASSWORD").toString();
				final int encType = Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString());
				shareRepositoryJSONArray.put(this.getStorageDetailsJSON(shareRepositoryID, shareLocation, credentialID, userName, password, encType, ipAddress, fqdn, lastAccess));
			}

			return shareRepositoryJSONArray;
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while getting Storage Repository JSONArray : ", e);
			throw e;
		}
	}

	public JSONObject getStorageDetailsJSON(final Long shareRepositoryID, final String saveLocation, final Long credentialID, final String userName, final String password, final int encType, final String ipAddress, final String fqdn, final String lastAccess) throws Exception
	{
		try
		{
			final JSONObject storageDetails = new JSONObject();
			storageDetails.put("SHARE_REPOSITORY_ID", (Object)shareRepositoryID);
			storageDetails.put("SAVE_LOCATION", (Object)saveLocation);
			// Always reported as 1, whatever storage type was used to select the repositories.
			storageDetails.put("STORAGE_TYPE", 1);
			storageDetails.put("IP_ADDRESS", (Object)ipAddress);
			storageDetails.put("FQDN", (Object)fqdn);
			// LAST_ACCESS travels as text from the row and must parse as an int here, or the entry
			// fails with NumberFormatException.
			storageDetails.put("LAST_ACCESS", Integer.parseInt(lastAccess));
			final Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), (Object)credentialID, 0);
			// Domains are matched by the share's credential ID. Only the first Resource row's
			// NetBIOS name is used, and an empty result throws at the DOMAIN_NAME step.
			final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			String computerName = "";

			// Host part of the UNC path (\\host or \\host\share...)
			if (saveLocation.indexOf("\\", 2) == -1)
			{
				// Called only when no backslash follows the leading pair, so the whole rest of the
				// string is the host, e.g. "\\\\fs01" gives "fs01".
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
			}
			else
			{
				// The search for the closing backslash starts at index 2, past the leading "\\\\"
				// pair, so "\\\\fs01\\images\\win10" gives "fs01". This assumes the location
				// starts with "\\\\"; otherwise the host is cut from the wrong place.
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
			}

			storageDetails.put("ID", (Object)credentialID);
			storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
			storageDetails.put("COMPUTER_NAME", (Object)computerName);
			storageDetails.put("NAME", (Object)userName);
			storageDetails.put("DESCRIPTION", (Object)password);
			storageDetails.put("ENC_TYPE", encType);
			// Each entry is wrapped under "STORAGE_DETAILS", so the array holds objects of the
			// form {"STORAGE_DETAILS": {...}}.
			return new JSONObject().put("STORAGE_DETAILS", (Object)storageDetails);
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while getting Storage details JSON : ", e);
			throw e;
		}
	}

	/**
	 * Exceptions are logged and swallowed, so callers get no signal that sending failed.
	 */
	public void sendUninstallAgentRequest(final Long clientID)
	{
		try
		{
			final JSONObject requestObj = new JSONObject();
			final JSONObject innerObj = new JSONObject();
			innerObj.put("ACTIVE_APPLICATION", 1);
			innerObj.put("REQUEST_TYPE", 23);
			requestObj.put("OSDRequest", (Object)innerObj);
			this.sendDataToAgent(clientID, requestObj.toString());
			// Logged once the request has been handed over, not after the agent confirms removal.
			this.osdLogger.log(Level.INFO, "Agent with ResourceID : " + clientID + " uninstalled successfully");
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while uninstalling agent : ", e);
		}
	}

	public void sendShareValidationReqeust(final Long clientID, final Long shareRepositoryID)
	{
		try
		{
			final JSONObject shareValidationReqJSON = OSDShareRepository.getInstance().getShareValidateReqJSON(shareRepositoryID);

			// An empty request object means there is nothing to validate, and nothing is sent.
			if (shareValidationReqJSON.length() > 0)
			{
				this.sendDataToAgent(clientID, shareValidationReqJSON.toString());
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception while share validation request to  agent : ", e);
		}
	}

	private void processShareValidationRequest(final Hashtable<String, Object> parsedJsonContent, final Long osdResourceID) throws Exception
	{
		try
		{
			final Long shareRepositoryID = Long.parseLong(parsedJsonContent.get("SHARE_REPOSITORY_ID").toString());
			final Long repositoryFreeSize = Long.parseLong(parsedJsonContent.get("REPOSITORY_FREE_SIZE").toString());
			final int status = Integer.parseInt(parsedJsonContent.get("STATUS").toString());
			final int internalErrorCode = Integer.parseInt(parsedJsonContent.get("INTERNAL_ERROR_CODE").toString());
			final int systemErrorCode = Integer.parseInt(parsedJsonContent.get("SYSTEM_ERROR_CODE").toString());
			final String message = parsedJsonContent.get("OSD_STATUS_MSG").toString();

			// Repository details are touched only for a successful status of 1. Any other status
			// still reaches the cache below, so the caller sees the failure codes.
			if (status == 1)
			{
				final DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID);

				if (!shareRepoDO.isEmpty())
				{
					final Row row = shareRepoDO.getFirstRow("ShareRepository");
					row.set("REPOSITORY_FREE_SIZE", (Object)repositoryFreeSize);
					row.set("LAST_UPDATE_TIME", (Object)System.currentTimeMillis());
					// Inside this branch status is always 1, so this always sets true.
					row.set("IS_SHARE_AVAILABLE", (Object)(status == 1));
				}
			}

			final JSONObject shareValidationJSON = new JSONObject();
			shareValidationJSON.put("SHARE_REPOSITORY_ID", (Object)shareRepositoryID);
			shareValidationJSON.put("REPOSITORY_FREE_SIZE", (Object)repositoryFreeSize);
			shareValidationJSON.put("STATUS", status);
			shareValidationJSON.put("INTERNAL_ERROR_CODE", internalErrorCode);
			shareValidationJSON.put("SYSTEM_ERROR_CODE", systemErrorCode);
			shareValidationJSON.put("OSD_STATUS_MSG", (Object)message);

			final String cacheName = "ShareValidateResponse_" + osdResourceID;
			final CacheAccessAPI cacheAccessAPI = ApiFactoryProvider.getCacheAccessAPI();
			// Removing before putting leaves exactly one entry per resource, holding the most
			// recent response, under "ShareValidateResponse_" plus the resource ID.
			cacheAccessAPI.removeCache(cacheName);
			cacheAccessAPI.putCache(cacheName, (Object)shareValidationJSON.toString());
		}
		catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in processing share validation response from agent : ", ex);
		}
	}

	public void processAgentStatus(final Long branchOfficeID, final Long osdResourceID, final String remarks, final int agentInstallStatus) throws Exception
	{
		try
		{
			final DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);

			if (!resourceDO.isEmpty())
			{
				final Row resourceRow = resourceDO.getFirstRow("OSDResource");
				resourceRow.set("REMARKS", (Object)remarks);
				resourceRow.set("AGENT_INSTALLATION_STATUS", agentInstallStatus);
				// The row is marked updated in the DataObject before it is persisted, so the
				// update writes the new remarks and status. A resource with no row is left
				// untouched.
				resourceDO.updateRow(resourceRow);
				OSDUtil.getInstance().getPersistence().update(resourceDO);
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception in updating osd-resource details for resource - {0}, {1}", new Object[] { osdResourceID, e });
			throw e;
		}
	}

	/**
	 * Values are added in order, so a failure partway returns a partially filled table instead of
	 * throwing. Every serverHash, customer and auth key read here must be present or the rest are
	 * skipped.
	 */
	public Hashtable getMSTProperties(final HashMap<String, Object> serverHash, final String osdAgentInstallationType, final Long remoteOfficeID) {
		final Hashtable mstHash = new Hashtable();

		try {
			final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
			final Properties webSettingsProps = WebServerUtil.getWebServerSettings(Boolean.valueOf(false));
			OSDUtil.getInstance().updateDefaultCustomerIsLogoEnable(customerID);
			final Properties customerInfoProps = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
			final Properties  dcServerInfoProps= SyMUtil.getDCServerInfo();
			mstHash.put("SERVERNAME", serverHash.get("SERVER_FQDN").toString());
			mstHash.put("SERVERIPADDRESS", serverHash.get("SERVER_MAC_IPADDR").toString());
			mstHash.put("SERVERSECIPADDRESS", serverHash.get("SERVER_SEC_IPADDR").toString());
			mstHash.put("SERVERPORT", serverHash.get("SERVER_PORT").toString());
			mstHash.put("SERVERFLATNAME", serverHash.get("SERVER_MAC_NAME").toString());
			mstHash.put("SERVERSECUREPORT", serverHash.get("HTTPS_PORT").toString());
			mstHash.put("Manufacturer", "ExampleVendor");
			mstHash.put("AGENTVERSION", serverHash.get("AGENT_VERSION").toString());
			mstHash.put("ProductVersion", serverHash.get("AGENT_VERSION").toString());
			mstHash.put("WSPORT", webSettingsProps.getProperty("ws.port"));
			mstHash.put("WSSPORT", webSettingsProps.getProperty("wss.port"));
			mstHash.put("SERVERINSTALLTIME", dcServerInfoProps.get("SERVER_HASH_ID").toString());
			mstHash.put("ISWSCLIENTCONNECTED", "0");
			mstHash.put("WSPOLLTIME", "15000");
			mstHash.put("WSTIMEOUT", "18000000");

			// The protocol follows the secure-communication setting, and both ports are always
			// included regardless.
			if (OSDUtil.getInstance().getSecureCommunicationStatus()) {
				mstHash.put("SERVERPROTOCOL", "https");
			} else {
				mstHash.put("SERVERPROTOCOL", "http");
			}

			mstHash.put("ENABLEREMOTEOFFICEMGMT", "no");
			mstHash.put("REMOTEOFFICEID", remoteOfficeID.toString());
			mstHash.put("REMOTEOFFICENAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));
			mstHash.put("ENABLEPROXY", "no");
			mstHash.put("ALLUSERS", "1");
			mstHash.put("ENABLESILENT", "YES");
			mstHash.put("MSPNAME", customerInfoProps.get("MSP_NAME").toString());
			mstHash.put("CUSTOMERNAME", customerInfoProps.get("CUSTOMER_NAME").toString());
			mstHash.put("CUSTOMERID", customerID.toString());
			mstHash.put("MSIRESTARTMANAGERCONTROL", "Disable");
			mstHash.put("AGENTINSTALLSTATUS", osdAgentInstallationType);
			final Properties authProps = OSDUtil.getInstance().getAuthProperties();
			mstHash.put("VALUE1", authProps.get("VALUE1").toString());
			mstHash.put("VALUE2", authProps.get("VALUE2").toString());
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception in getting MST properties...", e);
		}

		return mstHash;
	}

	public void processAgentInstall(final String incomingJSON) throws Exception {
		try {
			final Object json = JSONCreator.getInstance().getJson(incomingJSON);
			final JSONParser parser = JSONParser.getInstance();
			final Hashtable<String, Object> parsedJson = parser.parseJson(json, new Hashtable<String, Object>());

			for (Enumeration<String> headers = parsedJson.keys(); headers.hasMoreElements(); ) {
				final String incomingJSONHeader = headers.nextElement();
				final Hashtable<String, Object> parsedJsonContent = (Hashtable)parsedJson.get(incomingJSONHeader);

				switch (incomingJSONHeader)
				{
					case "ROAgentInstallStatus":
					case "ErrorReportDC":
					case "ErrorReport":
					case "ROAgentErrorReport":
					{
						this.osdLogger.log(Level.INFO, "Received JSON for ErrorReport...");
						this.processErrorReportJSON(parsedJsonContent);
						// Headers not listed here are ignored. Each matching header is handled
						// independently, and the order follows Hashtable enumeration, not the
						// order in the incoming JSON.
						continue;
					}
					case "AgentInstallation":
					{
						this.osdLogger.log(Level.INFO, "Received JSON for Agent Installation Status...");
						this.processAgentInstallJSONStatus(parsedJson, parsedJsonContent);
						continue;
					}
				}
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office Agent install status JSON..." + e);
			throw e;
		}
	}

	private void processAgentInstallJSONStatus(final Hashtable<String, Object> parsedJson, final Hashtable<String, Object> parsedJsonContent) throws Exception
	{
		try
		{
			// The payload must carry a ComputerDetails section, or containsKey below throws.
			final Hashtable<String, Object> computerDetails = (Hashtable)parsedJson.get("ComputerDetails");

			// An explicit resource ID takes precedence. Name and domain are copied only when it is
			// absent, for lookup further on.
			if (computerDetails.containsKey("OSD_RESOURCE_ID"))
			{
				parsedJsonContent.put("OSD_RESOURCE_ID", computerDetails.get("OSD_RESOURCE_ID"));
			}
			else
			{
				parsedJsonContent.put("COMPUTER_NAME", computerDetails.get("COMPUTER_NAME"));
				parsedJsonContent.put("COMPUTER_DOMAIN_NAME", computerDetails.get("COMPUTER_DOMAIN_NAME"));
			}

			if (computerDetails.containsKey("BRANCH_OFFICE_ID"))
			{
				parsedJsonContent.put("BRANCH_OFFICE_ID", computerDetails.get("BRANCH_OFFICE_ID"));
				// OS_NAME and OSD_AGENT_INSTALLATION_STATUS are required here, so the containsKey
				// check further down cannot guard against a missing status.
				OSDMETrackUtil.getInstance().invokeAgentInstallationSuccessMETrackListener(parsedJsonContent.get("OS_NAME").toString(), parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString(), Long.valueOf(computerDetails.get("BRANCH_OFFICE_ID").toString()));
			}
			else
			{
				// Without a branch office ID the install is attributed to office 1, both in the
				// content and in the tracking call.
				parsedJsonContent.put("BRANCH_OFFICE_ID", 1L);
				OSDMETrackUtil.getInstance().invokeAgentInstallationSuccessMETrackListener(parsedJsonContent.get("OS_NAME").toString(), parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString(), 1L);
			}

			this.populateAgentAndComputerDetails(parsedJsonContent);
			// Only these two plain install types mark a machine for imaging. USMT variants are
			// excluded.
			final ArrayList imagingAgentTypes = new ArrayList<String>(Arrays.asList("download", "ro_download"));

			if (parsedJsonContent.containsKey("OSD_AGENT_INSTALLATION_STATUS") && imagingAgentTypes.contains(parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString()))
			{
				final Long resourceId = this.getResourceIDFromJSON(parsedJsonContent);
				final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), (Object)resourceId, 0);
				final DataObject imageDo = OSDImagingUtil.getInstance().getImageDO(imageCriteria);
				final Criteria imageAgentInstalledCriteria = new Criteria(Column.getColumn("ImagingAgentInstalled", "OSD_RESOURCE_ID"), (Object)resourceId, 0);
				final DataObject imageAgentInstalledDo = OSDImagingUtil.getInstance().getImagingAgentInstalledDo(imageAgentInstalledCriteria);

				// The marker row is inserted only when the resource has no image yet and no marker
				// already, so repeated install reports do not create duplicates.
				if (imageDo.isEmpty() && imageAgentInstalledDo.isEmpty())
				{
					final Row row = new Row("ImagingAgentInstalled");
					row.set("OSD_RESOURCE_ID", (Object)resourceId);
					imageAgentInstalledDo.addRow(row);
					OSDUtil.getInstance().getPersistence().update(imageAgentInstalledDo);
				}
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office Agent install status JSON..." + e);
			throw e;
		}
	}

	public int getAgentTypeFromAgentInstallStatus(final String agentInstallStatus) {
		// Any unrecognised or empty status falls back to type 1. A null status makes the switch
		// throw, which is caught, and 1 is still returned.
		int agentType = 1;

		try {
			switch (agentInstallStatus) {
				case "ro_download":
				case "remoteOffice":
				case "download":
				case "automatic":
				case "dcAgent": {
					agentType = 1;
					break;
				}
				// All USMT install variants map to agent type 4.
				case "usmt_ro_download":
				case "usmtRemoteOffice":
				case "usmtDownload":
				case "usmtAutomatic": {
					agentType = 4;
					break;
				}
			}
		}
		catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Caught exception IN getAgentTypeFromAgentInstallStatus : ", e);
		}

		return agentType;
	}
}
