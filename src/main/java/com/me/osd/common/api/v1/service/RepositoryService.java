/*
 * Provides the service operations behind the share-repository API for image repositories (storage
 * type 0), manual driver repositories (1) and automatic driver repositories (2). Most methods
 * build a Criteria over ShareRepository and its branch-office relation, load a DataObject through
 * RepositoryUtil, and then either return a small result map or write rows back through the
 * persistence layer. Adding and modifying follow one path: check the request map, validate name,
 * path, credential and office, probe the share live when the remote office ID is 1
 * (validateSharePath, then isShareAccessible), write to the database and log an event. The add and
 * configure paths for automatic driver repositories set the previously in-use DriverLibrary row
 * (LIBRARY_USE 1) to 0 and may move the OSDCommonDrivers folder between shares. Public wrappers
 * turn APIException into a WebApplicationException that carries an error response.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

import org.json.JSONObject;

public class RepositoryService 
{

	Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Each RepositoryService instance creates its own collaborators: commonService supplies
	 * default names, domainService credential details and checks, remoteOfficeService office
	 * existence checks, and resourceService sends the agent-side validation request.
	 */
	OSDCommonService commonService = new OSDCommonService();
	OSDDomainService domainService = new OSDDomainService();
	OSDRemoteOfficeService remoteOfficeService = new OSDRemoteOfficeService();
	ResourceService resourceService = new ResourceService();

	/**
	 * This method is to get next default repository name
	 * @return
	 */
	public Map getNextImageRepositoryName()
	{
		Map responseMap = new HashMap();
		// The table name and suffix key select which series of default names commonService
		// advances. The three getNext...Name methods differ only in these two arguments and in the
		// response key.
		responseMap.put("defaultImageRepoName", commonService.getNextDefaultName("ImageRepository", "image-repo-suffix"));
		return responseMap;
	}

	/**
	 * This method is to get next default auto driver repository name
	 * @return
	 */
	public Map getNextAutoDriverRepositoryName()
	{
		Map responseMap = new HashMap();
		responseMap.put("defaultAutoDriverRepoName", commonService.getNextDefaultName("AutomaticCollection", "automatic-repo-suffix"));
		return responseMap;
	}

	/**
	 * This method is to get next default manual driver repository name
	 * @return
	 */
	public Map getNextManualDriverRepositoryName()
	{
		Map responseMap = new HashMap();
		responseMap.put("defaultManualDriverRepoName", commonService.getNextDefaultName("ManualCollection", "manual-repo-suffix"));
		return responseMap;
	}

	/**
	 * This method is to get the driver details
	 * @param driverID
	 * @return
	 */
	public Map getDriverDetails(Long driverID)
	{
		try
		{
			Map driverDetailsMap = new HashMap();
			// The returned DataObject holds the driver details row together with the mapping,
			// share repository and library path rows read below. A null or empty result gives an
			// empty map, not an error.
			DataObject driverDO = RepositoryUtil.getInstance().getDriverDetailsDO(driverID);

			if (driverDO != null && !driverDO.isEmpty())
			{
				driverDetailsMap.put("driverName", driverDO.getFirstValue("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));

				// The set merges duplicates: two mapping rows that resolve to the same share and
				// library path give one entry. Because it is a HashSet, the list built from it has
				// no defined order.
				Set<String> driverPathSet = new HashSet();
				Iterator<Row> iterator = driverDO.getRows("HardwareTargetOSMapping");

				while (iterator.hasNext())
				{
					Row hwMappingRow = iterator.next();
					// Each mapping row is resolved against rows already loaded in the same
					// DataObject. LIBRARY_ID is matched to SHARE_REPOSITORY_ID and DRIVER_PATH to
					// DRIVER_LIBRARY_PATH_ID, so no further queries are made inside the loop.
					Row shareRepositoryRow = driverDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), hwMappingRow.get("LIBRARY_ID"), QueryConstants.EQUAL));
					Row libraryPathRow = driverDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), hwMappingRow.get("DRIVER_PATH"), QueryConstants.EQUAL));

					String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
					String pathLocation = libraryPathRow.get("DRIVER_LIBRARY_PATH").toString();
					// The join adds a separator only when needed. For example, location \\srv\drv
					// plus path net\intel gives \\srv\drv\net\intel, and a location already ending
					// in the separator gets no second one. File.separator is the platform's
					// separator, which is a backslash on Windows.
					shareLocation = shareLocation.endsWith(File.separator) ? shareLocation + pathLocation : shareLocation + File.separator + pathLocation;
					driverPathSet.add(shareLocation);
				}

				driverDetailsMap.put("driverPath", new ArrayList(driverPathSet));
			}
			return driverDetailsMap;

		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Caught exception while getting driver details...", e);
			// The no-argument WebApplicationException produces a plain 500 response, so the caller
			// gets no detail. The cause is only in the log.
			throw new WebApplicationException();
		}
	}

	/**
	 * This method is to scan driver repositories
	 * @param repositoriesMap
	 * @param isRescan
	 * @return
	 */
	public Map scanDriverRepositories(Map repositoriesMap, Boolean isRescan)
	{
		try
		{
			List repositoryIDList = null;
			Map driverRepoScanStatusMap = new HashMap();
			// Only storage type 1 repositories are scanned. When repositoryIDs is absent or empty,
			// no ID filter is added and every type-1 repository is scanned.
			Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 1, QueryConstants.EQUAL);

			if (repositoriesMap.containsKey("repositoryIDs"))
			{
				// A value that is not a List fails this cast. The ClassCastException is caught by
				// the outer handler and becomes a generic 500.
				repositoryIDList = (List) repositoriesMap.get("repositoryIDs");
			}

			if (repositoryIDList != null && !repositoryIDList.isEmpty())
			{
				repositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryIDList.toArray(), QueryConstants.IN));
			}

			//Mark the scan as in progress until all repositories are scanned
			OSDCommonUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS", Boolean.TRUE.toString());
			try
			{
				// This query runs after the parameter has been set to true, so a status poll made
				// while the query or any repository update is running reports a scan in progress.
				DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(repositoryCriteria);

				Iterator<Row> iterator = repositoryDO.getRows("ShareRepository");

				while (iterator.hasNext())
				{
					Row repositoryRow = iterator.next();
					Long repositoryID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
					Long repositoryUpdateTime = Long.parseLong(repositoryRow.get("LAST_UPDATE_TIME").toString());
					// Worked cases: a stored time of 5000 with isRescan false passes 5000; a
					// stored -1, or any value with isRescan true, passes 1. The value 1 is also
					// what addRepository passes for a newly added driver repository. isRescan is
					// unboxed here, so a null argument throws.
					repositoryUpdateTime = repositoryUpdateTime != -1 && !isRescan ? repositoryUpdateTime : 1;
					// Repositories are updated one after another. An exception from one ends the
					// loop, skips the rest, and still reaches the finally reset below.
					OSDDriverRepository.getInstance().updateDriversInDB(repositoryID, repositoryUpdateTime);
				}
			}
			finally
			{
				// This reset runs whether or not the scan succeeded. The response always reports
				// false here because the scan runs synchronously within this call.
				OSDCommonUtil.getInstance().updateOSDParameter("DRIVER_SCAN_DETAILS", Boolean.FALSE.toString());
			}
			driverRepoScanStatusMap.put("isDriverRepoScanInProgress", Boolean.FALSE);
			return driverRepoScanStatusMap;
		}
		catch (Exception e)
		{
			// This handler also covers a failure of the first updateOSDParameter call, which runs
			// before the inner try. In that case the flag is never reset by this method.
			osdLogger.log(Level.WARNING, "Exception occurred while scanning driver repositories...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to get driver repository scan status
	 * @return
	 */
	public Map getDriverRepositoryScanStatus()
	{
		Map responseMap = new HashMap();
		Boolean isScanInProgress = Boolean.FALSE;
		// This reads the same DRIVER_SCAN_DETAILS parameter that scanDriverRepositories sets to
		// "true" during a scan and to "false" afterwards. A missing parameter reads as not in
		// progress, and Boolean.parseBoolean treats any text other than a case-insensitive "true"
		// as false.
		Object scanCurrentStatus = OSDCommonUtil.getInstance().getOSDParameter("DRIVER_SCAN_DETAILS");

		if (scanCurrentStatus != null)
		{
			isScanInProgress = Boolean.parseBoolean(scanCurrentStatus.toString());
		}

		responseMap.put("isDriverRepoScanInProgress", isScanInProgress);
		return responseMap;
	}

	/**
	 * Method to get Repository Msg Status
	 * @param user
	 * @return
	 */
	public Map getRepositoryMsgStatus(User user)
	{
		try
		{
			Map responseMap = new HashMap();
			Boolean isRepoMsgHidden = Boolean.FALSE;
			// OSD_SHARE_ACCESS_MSG is stored per user. hideRepositoryMsg writes "true" to it, and
			// a missing value means the message is still shown.
			Object repoMsgStatus = SyMUtil.getUserParameter(user.getUserID(), "OSD_SHARE_ACCESS_MSG");

			if (repoMsgStatus != null)
			{
				isRepoMsgHidden = Boolean.parseBoolean(repoMsgStatus.toString());
			}
			responseMap.put("isRepoMsgHidden", isRepoMsgHidden);
			return responseMap;
		}
		catch (SyMException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting repository message status...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to hide repository message
	 * @param user
	 * @return
	 */
	public Map hideRepositoryMsg(User user)
	{
		try
		{
			Map responseMap = new HashMap();
			// Nothing in this class sets the parameter back to false, so once hidden the message
			// stays hidden for that user.
			SyMUtil.updateUserParameter(user.getUserID(), "OSD_SHARE_ACCESS_MSG", Boolean.TRUE.toString());
			responseMap.put("isRepoMsgHidden", Boolean.TRUE);
			return responseMap;
		}
		catch (SyMException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while updating repository message status...", e);
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Method to get Image Repository Status for branch office
	 * @param remoteOfficeID
	 * @param isCreateRepoStatus
	 * @return
	 */
	public Map getImageRepositoryStatus(Long remoteOfficeID, Boolean isCreateRepoStatus)
	{
		Map repoStatusMap = new HashMap();
		Criteria criteria = new Criteria(
		    Column.getColumn("ShareRepository", "STORAGE_TYPE"), 
		    0, 
		    QueryConstants.EQUAL);
		// A null remoteOfficeID falls back to office 1, the same office that the add and validate
		// paths treat as probe-able from the server.
		criteria = criteria.and(new Criteria(
		    Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), 
		    remoteOfficeID != null ? remoteOfficeID : 1L, 
		    QueryConstants.EQUAL));

		// With the flag set, STATUS -1 rows are excluded. deleteImageRepository marks a repository
		// STATUS -1 when it still holds images, so without the flag such a repository still counts
		// as created.
		if(isCreateRepoStatus!=null && isCreateRepoStatus){
			criteria = criteria.and(new Criteria(Column.getColumn(
			    "ShareRepository", "STATUS"), 
			    -1, 
			    QueryConstants.NOT_EQUAL));
		}
		
		DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
		// The answer depends only on whether at least one matching row exists. The rows' contents
		// are not inspected.
		Boolean isImageRepoCreated = repoDO!=null && !repoDO.isEmpty();
		repoStatusMap.put("isImageRepoCreated", isImageRepoCreated);
		return repoStatusMap;
	}

	/**
	 * Get Auto Driver Repo Status
	 * @return
	 */
	public Map getAutoDriverRepositoryStatus()
	{
		try
		{
			Map repoStatusMap = new HashMap();
			// LIBRARY_USE 1 marks the automatic driver library currently in use. The add and
			// configure paths set any previous one to 0 before marking a new one.
			Criteria configuredRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL);
			DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(configuredRepoCriteria);
			Boolean isAutoDriverRepoConfigured = Boolean.FALSE;

			if (repoDO != null && !repoDO.isEmpty())
			{
				isAutoDriverRepoConfigured = Boolean.TRUE;
				// getFirstValue returns only the first matching repository ID, so if more than one
				// library had LIBRARY_USE 1, only one would be reported.
				repoStatusMap.put("repositoryID", repoDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID"));
			}
			repoStatusMap.put("isAutoDriverRepoConfigured", isAutoDriverRepoConfigured);
			return repoStatusMap;
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Caught exception while getting Auto Driver Repo status...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to get Manual Driver Repository Status for branch office
	 * @param remoteOfficeID
	 * @return
	 */
	public Map getManualDriverRepositoryStatus(Long remoteOfficeID)
	{
		Map repoStatusMap = new HashMap();
		// Unlike the image status check, no STATUS filter is applied, so any type-1 repository
		// related to the office counts, whatever its status.
		Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 1, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID != null ? remoteOfficeID : 1L, QueryConstants.EQUAL));
		DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
		Boolean isManualDriverRepoCreated = repoDO != null && !repoDO.isEmpty();
		repoStatusMap.put("isManualDriverRepoCreated", isManualDriverRepoCreated);
		return repoStatusMap;
	}

	/**
	 * This method is to configure current auto driver repository
	 * @param repositoryID
	 * @param user
	 * @return
	 */
	public Map configureCurrentAutoDriverRepo(Long repositoryID, User user)
	{
		try
		{
			Map repoStatusMap = new HashMap();
			Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
			repositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 2, QueryConstants.EQUAL));
			// A null criteria loads every DriverLibrary row together with its ShareRepository
			// rows. This lets the target be checked in memory and lets both the old and new
			// library rows be changed in one update.
			DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(null);

			// The requested ID must match a ShareRepository row of storage type 2 in the loaded
			// set. Otherwise OSDREPO0001 is raised, and the handler below returns it as an error
			// response.
			if (repoDO != null && !repoDO.isEmpty() && repoDO.getRow("ShareRepository", repositoryCriteria) != null)
			{
				// LIBRARY_USE is cleared first and the chosen row is set back to 1 afterwards, so
				// the chosen library ends at 1 even if the clear touched it.
				repoDO.set("DriverLibrary", "LIBRARY_USE", 0);

				// This lookup works because addRepository stores each automatic library's
				// LIBRARY_ID as its SHARE_REPOSITORY_ID.
				Row newRepoRow = repoDO.getRow("DriverLibrary", new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), repositoryID, QueryConstants.EQUAL));

				if (newRepoRow != null)
				{
					newRepoRow.set("LIBRARY_USE", 1);
					repoDO.updateRow(newRepoRow);
				}
				// One update call persists both the clear and the new in-use flag.
				OSDCommonUtil.getInstance().getPersistence().update(repoDO);
				repoStatusMap.put("isAutoDriverRepoConfigured", Boolean.TRUE);

				Row repoRow = repoDO.getRow("ShareRepository");
				Row repoRORow = repoDO.getRow("ShareRepoToBranchOfficeRel");
				// The event is logged only after the update succeeds. logRepositoryModifiedEvent
				// handles its own DataAccessException, so a logging failure does not undo the
				// change.
				logRepositoryModifiedEvent(repositoryID, repoRow.get("STORAGE_LOCATION").toString(), 2, Long.parseLong(repoRow.get("SHARE_CREDENTIAL_ID").toString()), Long.parseLong(repoRORow.get("BRANCH_OFFICE_ID").toString()), user);
			}
			else
			{
				throw new APIException("OSDREPO0001");
			}
			return repoStatusMap;
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Caught exception while configuring Auto Driver Repo...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to get repositories list based on the criteria
	 * @param criteria
	 * @return
	 * @throws APIException
	 */
	public List<Map> getRepositoriesList(Criteria criteria) throws APIException
	{
		List<Map> repositoryList = new ArrayList<Map>();
		try
		{
			Criteria activeRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL);
			// STATUS -1 repositories are always excluded. A null criteria therefore means every
			// repository of any type that is not marked STATUS -1.
			criteria = criteria == null ? activeRepoCriteria : criteria.and(activeRepoCriteria);
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryCredentialDO(criteria);
			Iterator<Row> repositoryItr = repositoryDO.getRows("ShareRepository");
			while(repositoryItr.hasNext())
			{
				Row repositoryRow = repositoryItr.next();
				// Each repository's office relation, office and credential are found in memory by
				// ID. A missing credential row stays null and is accepted by getRepositoryDetails;
				// a missing relation or office row is not.
				Row repositoryRORow = repositoryDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), repositoryRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
				Row remoteOfficeRow = repositoryDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repositoryRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
				Row credentialRow = repositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), repositoryRow.get("SHARE_CREDENTIAL_ID"), QueryConstants.EQUAL));
				repositoryList.add(getRepositoryDetails(repositoryRow, credentialRow, remoteOfficeRow));
			}
			return repositoryList;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting repositories...", e);
			// Every failure, including an APIException from getRepositoryDetails, is rewrapped as
			// GENERIC0005 with the original message.
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to get Repository details
	 * @param repositoryRow
	 * @param credentialRow
	 * @param remoteOfficeRow
	 * @return
	 * @throws APIException
	 */
	public Map getRepositoryDetails(Row repositoryRow, Row credentialRow, Row remoteOfficeRow) throws APIException
	{
		if(repositoryRow!=null)
		{
			Map repoDetailsMap = new HashMap();
			Long repositoryID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
			// remoteOfficeRow must be non-null, because its ID is needed for the image count
			// below.
			Long remoteOfficeID = Long.parseLong(remoteOfficeRow.get("BRANCH_OFFICE_ID").toString());

			repoDetailsMap.put("repositoryID", repositoryID);
			repoDetailsMap.put("repositoryName", repositoryRow.get("SHARE_REPOSITORY_NAME"));
			repoDetailsMap.put("repositoryPath", repositoryRow.get("STORAGE_LOCATION"));
			repoDetailsMap.put("isRepositoryAvailable", repositoryRow.get("IS_SHARE_AVAILABLE"));
			repoDetailsMap.put("repositoryType", repositoryRow.get("STORAGE_TYPE"));
			Long repoFreeSize = Long.parseLong(repositoryRow.get("REPOSITORY_FREE_SIZE").toString());
			// A negative stored free size is shown as "--" instead of being converted. For
			// example, -1 becomes "--", while a non-negative byte count goes through
			// SYMClientUtil.convertBytesToGBorMB.
			String repoFreeSizeStr = repoFreeSize >= 0 ? SYMClientUtil.convertBytesToGBorMB(repoFreeSize) : "--";
			repoDetailsMap.put("repositoryFreeSpace", repoFreeSizeStr);

			repoDetailsMap.put("remoteOfficeID", remoteOfficeID);
			repoDetailsMap.put("remoteOfficeName", remoteOfficeRow.get("BRANCH_OFFICE_NAME"));

			// The credential fields are added only when a credential row was found, so clients
			// must tolerate their absence.
			if(credentialRow!=null)
			{
				repoDetailsMap.put("credentialID", credentialRow.get("CREDENTIAL_ID"));
				repoDetailsMap.put("credentialName", credentialRow.get("CREDENTIAL_NAME"));
				repoDetailsMap.put("credentialUserName", credentialRow.get("CRD_USERNAME"));
				repoDetailsMap.put("credentialType", credentialRow.get("CREDENTIAL_TYPE"));
			}

			// ImagingService is created and queried once per repository, so building a list costs
			// one image-count lookup for each row.
			repoDetailsMap.put("imageCount", new ImagingService().getImagesInRepository(repositoryID, remoteOfficeID));

			return repoDetailsMap;
		}
		else
		{
			throw new APIException("OSDREPO0002");
		}
	}

	/**
	 * Method to get repository details
	 * @param repositoryID
	 * @return
	 */
	public Map getRepositoryDetails(Long repositoryID)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryCredentialDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}

			// Plain getRow calls are enough here because the criteria limit the DataObject to a
			// single repository.
			return getRepositoryDetails(repositoryDO.getRow("ShareRepository"), repositoryDO.getRow("Credential"), repositoryDO.getRow("BranchOfficeDetails"));
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting Repository details...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to get Auto Driver Repositories
	 * @param remoteOfficeID
	 * @return
	 */
	public List<Map> getAutoDriverRepositories(Long remoteOfficeID)
	{
		try
		{
			// A null remoteOfficeID adds no office filter, so repositories from every office are
			// returned.
			return getRepositoriesList(2, remoteOfficeID);
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to get Image Repositories
	 * @param remoteOfficeID
	 * @return
	 */
	public List<Map> getImageRepositories(Long remoteOfficeID)
	{
		try
		{
			return getRepositoriesList(0, remoteOfficeID);
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to get repository list based on storage type and remote office id
	 * @param repositoryType
	 * @param remoteOfficeID
	 * @return
	 * @throws APIException
	 */
	public List<Map> getRepositoriesList(int repositoryType, Long remoteOfficeID) throws APIException
	{
		Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repositoryType, QueryConstants.EQUAL);
		if(remoteOfficeID!=null)
		{
			// The office filter is applied to the ShareRepoToBranchOfficeRel table, which the
			// DataObject built from the criteria list includes.
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
		}
		return getRepositoriesList(criteria);
	}

	/**
	 * Method to validate Repository
	 * @param repositoryID
	 * @param resourceID
	 * @return
	 */
	public Map validateRepository(Long repositoryID, Long resourceID)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}

			// Without a resourceID, the server probes the share itself, which is allowed only for
			// remote office 1; any other office gets OSDREPO0011. With a resourceID, the answer an
			// agent already returned for that resource is read from the cache instead.
			if(resourceID==null)
			{
				Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
				if(remoteOfficeID==1)
				{
					Map repositoryMap = new HashMap();
					repositoryMap.put("repositoryPath", repositoryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString());
					repositoryMap.put("ipAddress", repositoryDO.getFirstValue("ShareRepository", "IP_ADDRESS").toString());
					repositoryMap.put("fqdn", repositoryDO.getFirstValue("ShareRepository", "FQDN").toString());
					repositoryMap.put("credentialID", repositoryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID"));
					// repositoryMap is built with the keys validateSharePath reads.
					// createDriversFolder is false and checkWriteAccess is absent, so only
					// reachability and free space are checked.
					Map responseMap = validateSharePath(repositoryMap, false);
					repositoryMap.put("isRepositoryReachable", responseMap.get("isRepositoryReachable"));
					if (!repositoryDO.isEmpty())
					{
						Row repositoryRow = repositoryDO.getRow("ShareRepository");
						Long.parseLong(repositoryRow.get("LAST_UPDATE_TIME").toString());
						if(remoteOfficeID==1 || remoteOfficeID==-1)
						{
							// Free space is queried again through OSDShareRepository with path,
							// credential, IP and FQDN. IS_SHARE_AVAILABLE stores the probe result
							// as text.
							repositoryRow.set("REPOSITORY_FREE_SIZE", OSDShareRepository.getInstance().getShareFreeSpace(repositoryMap.get("repositoryPath").toString(), Long.parseLong(repositoryMap.get("credentialID").toString()), repositoryMap.get("ipAddress").toString(), repositoryMap.get("fqdn").toString()));
							repositoryRow.set("IS_SHARE_AVAILABLE", responseMap.get("isRepositoryReachable").toString());
							// lastShareAccess is missing when the share is unreachable, so the
							// stored LAST_ACCESS is kept in that case.
							if (responseMap.get("lastShareAccess") != null)
							{
								repositoryRow.set("LAST_ACCESS", responseMap.get("lastShareAccess").toString());
							}
						}
						else
						{
							repositoryRow.set("IS_SHARE_AVAILABLE", false);
							repositoryRow.set("STATUS", -2);
						}
						// Refreshing LAST_UPDATE_TIME also moves the baseline that
						// scanDriverRepositories passes to updateDriversInDB for this repository.
						repositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
						repositoryDO.updateRow(repositoryRow);
						OSDCommonUtil.getInstance().getPersistence().update(repositoryDO);
					}
					// The response is the request-shaped map itself, so it carries path, IP, FQDN
					// and credential ID as well as isRepositoryReachable.
					return repositoryMap;
				}
				else
				{
					throw new APIException("OSDREPO0011");
				}
			}
			else
			{
				return getRepositoryValidationStatus(repositoryID, resourceID);
			}
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while validating Repository...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to check Repository Validation response from agent
	 * @param repositoryID
	 * @param resourceID
	 * @return
	 * @throws APIException
	 */
	private Map getRepositoryValidationStatus(Long repositoryID, Long resourceID) throws APIException
	{
		try
		{
			Map responseMap = new HashMap();
			Boolean isRepositoryValidationResponseReceived = Boolean.FALSE;
			// The key depends only on resourceID. For resource 42, for example, the key is
			// ShareValidateResponse_42 whichever repository was asked about.
			String cacheName = "ShareValidateResponse_" + resourceID;
			Object shareValidationResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
			if (shareValidationResponse != null)
			{
				// The entry is removed as soon as it is read, so each agent response is delivered
				// once. Later polls report isRepositoryValidationResponseReceived false until a
				// new response is cached.
				ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName);
				isRepositoryValidationResponseReceived = Boolean.TRUE;
				JSONObject shareRepositoryDetails = new JSONObject(shareValidationResponse.toString());
				// Any non-zero STATUS from the agent counts as reachable and 0 as unreachable. On
				// failure, SYSTEM_ERROR_CODE and OSD_STATUS_MSG must be present.
				Boolean isShareReachable = Integer.parseInt(shareRepositoryDetails.get("STATUS").toString())!=0;
				if(isShareReachable)
				{
					Long repoFreeSpace = Long.parseLong(shareRepositoryDetails.get("REPOSITORY_FREE_SIZE").toString());
					// The raw free size from the agent is passed through getImageInProgressSizes
					// together with the repository ID before it is returned.
					responseMap.put("repositoryFreeSpace", OSDShareRepository.getInstance().getImageInProgressSizes(repoFreeSpace, repositoryID));
				}
				else
				{
					int errorCode = Integer.parseInt(shareRepositoryDetails.get("SYSTEM_ERROR_CODE").toString());
					// Error classification is by membership in the agent constant lists. A code
					// may fall into neither list, and both flags are then false.
					Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
					Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
					responseMap.put("isCredentialError", isCredentialError);
					responseMap.put("isNetworkError", isNetworkError);
					responseMap.put("repositoryErrorCode", errorCode);
					responseMap.put("repositoryRemarks", shareRepositoryDetails.get("OSD_STATUS_MSG").toString());
					String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
					responseMap.put("repositoryReadKBurl", readKBURL);
				}
				responseMap.put("isRepositoryReachable", isShareReachable);
			}
			responseMap.put("isRepositoryValidationResponseReceived", isRepositoryValidationResponseReceived);
			return responseMap;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception occurred while getting repository validation response...", e);
			// JSON parsing errors, missing keys and cache failures all become GENERIC0005 carrying
			// the original message.
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to send REPOSITORY_VALIDATE request to agent
	 * @param repositoryID
	 * @param resourceID
	 * @return
	 */
	public Map sendRepositoryValidationRequest(Long repositoryID, Long resourceID)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}

			// This only sends the request. The agent's answer arrives later and is read by
			// validateRepository when it is called with the same resourceID.
			resourceService.validateAndSendRepositoryRequest(resourceID, repositoryID);
			Map responseMap = new HashMap();
			// The response confirms only that the request was sent, not the share's state. Only
			// APIException is turned into an error response here.
			responseMap.put("isRepositoryValidationRequestSent", Boolean.TRUE);
			return responseMap;
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to validate repository name
	 * @param repositoryName
	 * @param repoType
	 * @return true if valid, else throw exception
	 * @throws APIException
	 */
	private Boolean validateRepositoryName(String repositoryName, int repoType) throws APIException
	{
		// The name is not trimmed here. addRepository trims before calling, but
		// createShareInServer passes the raw value.
		if (repositoryName != null && !repositoryName.isEmpty())
		{
			// Names up to 100 characters pass; a 101-character name raises OSDREPO0006.
			if (repositoryName.length() > 100)
			{
				throw new APIException("OSDREPO0006");
			}
			// The disallowed-name check is an exact List.contains match on the whole string.
			if (Arrays.asList(RepositoryServiceConstants.DISALLOWED_SHARE_NAMES).contains(repositoryName))
			{
				throw new APIException("OSDREPO0008", null, new String[] { repositoryName });
			}

			// Uniqueness is checked per storage type, so an image repository and a driver
			// repository may share a name. STATUS is not filtered, so a name held by a STATUS -1
			// repository is still taken.
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), repositoryName, QueryConstants.EQUAL, false);
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repoType, QueryConstants.EQUAL));
			DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);

			if (!repoDO.isEmpty())
			{
				throw new APIException("OSDREPO0005");
			}

			return Boolean.TRUE;
		}
		else
		{
			throw new APIException("GENERIC0003", null, new String[] { "repositoryName" });
		}
	}

	/**
	 * Method to validate Existing Repository path
	 * @param repositoryPath
	 * @return true if valid, else throw exception
	 * @throws APIException
	 */
	private Boolean validateExistingRepositoryPath(String repositoryPath, int repoType, Long remoteOfficeID, String ipAddress, String fqdn) throws APIException
	{
		if (repositoryPath != null && !repositoryPath.isEmpty())
		{
			// The folder part starts at the first backslash after the leading two. For
			// \\srv\share\sub it is \share\sub, and the candidates become \\ip\share\sub, the path
			// as given, and \\fqdn\share\sub.
			String folderPath = repositoryPath.substring(repositoryPath.indexOf("\\", 2));
			String ipSharePath = "\\\\" + ipAddress + folderPath;
			String fqdnSharePath = "\\\\" + fqdn + folderPath;
			String[] sharePaths = new String[] {ipSharePath, repositoryPath, fqdnSharePath};
			try
			{
				// Checking all three forms makes the same share registered under host name, IP or
				// FQDN count as a duplicate. An empty IP or FQDN produces a candidate beginning
				// with three backslashes, which real stored paths do not match.
				Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), sharePaths, QueryConstants.IN, false);
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repoType, QueryConstants.EQUAL));
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL));
				// Only active repositories of the same type in the same office conflict. The same
				// share may be registered for another type or another office.
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));

				DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);

				if (!repoDO.isEmpty())
				{
					// The error message names the conflicting repository, taken from the first
					// matching row.
					throw new APIException("OSDREPO0007", null, new String[] { repoDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString() });
				}
			}
			catch (DataAccessException e)
			{
				osdLogger.log(Level.WARNING, "Exception occurred while validating repository path...", e);
				throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
			}
			return Boolean.TRUE;
		}
		else
		{
			throw new APIException("GENERIC0003", null, new String[] { "repositoryPath" });
		}
	}

	/**
	 * Method to validate Share Path
	 * @param sharePath
	 * @return true if valid, else throw exception
	 * @throws APIException
	 */
	private Boolean validateSharePath(String sharePath) throws APIException
	{
		if (sharePath != null && !sharePath.isEmpty())
		{
			// Only the prefix and a minimum length are checked. \\a\b, at five characters, passes,
			// while \\ab is rejected with OSDREPO0003.
			if (!(sharePath.startsWith("\\\\") && sharePath.length() >= 5))
			{
				throw new APIException("OSDREPO0003");
			}

			return Boolean.TRUE;
		}
		else
		{
			throw new APIException("GENERIC0003", null, new String[] { "repositoryPath" });
		}
	}

	/**
	 * Method to check whether given share path is accessible or not
	 * @param repositoryMap
	 * @param createDriversFolder
	 * @return map with accessAbleSharePath, repositoryFreeSpace and isRepositoryReachable, isCredentialError, isNetworkError, repositoryErrorCode, repositoryRemarks, repositoryReadKBurl
	 * @throws APIException
	 */
	public Map validateSharePath(Map repositoryMap, Boolean createDriversFolder) throws APIException
	{
		try
		{
			Map responseMap = new HashMap();
			Boolean isShareReachable = Boolean.TRUE;
			int errorCode = -1;
			String errorMsg = "";
			// repositoryPath and credentialID are required. A missing key causes an exception that
			// the outer handler reports as GENERIC0005.
			String sharePath = repositoryMap.get("repositoryPath").toString();
			// Both optional flags default to false. The add and modify wrappers always set them
			// explicitly.
			Boolean isFilePath = repositoryMap.containsKey("isFilePath") ? Boolean.parseBoolean(repositoryMap.get("isFilePath").toString()) : Boolean.FALSE;
			Boolean checkWriteAccess = repositoryMap.containsKey("checkWriteAccess") ? Boolean.parseBoolean(repositoryMap.get("checkWriteAccess").toString()) : Boolean.FALSE;
			Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString());
			Map credentialDetailsMap = domainService.getCredentialDetails(credentialID);
			String userName = credentialDetailsMap.get("userName").toString();
			String ipAddress = repositoryMap.containsKey("ipAddress") ? repositoryMap.get("ipAddress").toString().trim() : null;
			String fqdn = repositoryMap.containsKey("fqdn") ? repositoryMap.get("fqdn").toString().trim() : null;
			String computerName = null;
			String password = credentialDetailsMap.get("password").toString();
			String domainName = credentialDetailsMap.get("domainName").toString();
			Boolean isADDomain = Boolean.parseBoolean(credentialDetailsMap.get("isADDomain").toString());
			String folderPath = sharePath.substring(sharePath.indexOf("\\", 2));

			// The computer name is the text between the leading \\ and the next backslash:
			// \\srv\share gives srv. If there is no further backslash, it is everything after the
			// \\.
			if (sharePath.indexOf("\\", 2) == -1)
			{
				computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
			}
			else
			{
				computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
			}

			String userNameWithDomain = isADDomain ? domainName + "\\" + userName : computerName + "\\" + userName;

			Map shareAccessResp = isShareAccessible(sharePath, userNameWithDomain, password, isFilePath);
			try
			{
				// The fallback order is the path as given, then the IP form, then the FQDN form.
				// Each later attempt runs only if the previous one failed, and the last response
				// decides the outcome.
				if (!Boolean.parseBoolean(shareAccessResp.get("status").toString()) && ipAddress != null && ipAddress != "")
				{
					String ipSharePath = "\\\\" + ipAddress + folderPath;
					shareAccessResp = isShareAccessible(ipSharePath, userNameWithDomain, password, isFilePath);
				}

				if (!Boolean.parseBoolean(shareAccessResp.get("status").toString()) && (fqdn != "" && fqdn != null))
				{
					String fqdnSharePath = "\\\\" + fqdn + folderPath;
					shareAccessResp = isShareAccessible(fqdnSharePath, userNameWithDomain, password, isFilePath);
				}

				if (!Boolean.parseBoolean(shareAccessResp.get("status").toString()))
				{
					// The error code and message come from the last failed attempt, which is the
					// FQDN form whenever an FQDN was supplied.
					errorCode = Integer.parseInt(shareAccessResp.get("errorCode").toString());
					errorMsg = shareAccessResp.get("errorMsg").toString();
					isShareReachable = Boolean.FALSE;
				}

				String accessAbleSharePath = null;

				if (Boolean.parseBoolean(shareAccessResp.get("status").toString()))
				{
					accessAbleSharePath = shareAccessResp.get("sharePath").toString();

					// lastShareAccess records which host form succeeded: 1 for the given name, 2
					// for the IP and 3 for the FQDN. It is later stored as LAST_ACCESS and read by
					// handleAutoDriverRepoMigration.
					if (accessAbleSharePath.contains(computerName))
					{
						responseMap.put("lastShareAccess", 1);
					}

					else if (accessAbleSharePath.contains(ipAddress))
					{
						responseMap.put("lastShareAccess", 2);
					}
					else if (accessAbleSharePath.contains(fqdn))
					{
						responseMap.put("lastShareAccess", 3);
					}
				}

				if (isShareReachable)
				{
					if (!isFilePath && checkWriteAccess)
					{
						// The write test runs only for folder shares whose caller asked for it.
						// Its item name is "ShareRepository" followed by a four-character random
						// code.
						DriverRepositoryHandler.getInstance().CheckWriteAccessOnShareFolder(accessAbleSharePath, computerName, domainName, userName, password, isADDomain, "ShareRepository" + OSDDeploymentUtil.getInstance().generateRandomCode(4), Boolean.TRUE);
					}

					// -1 stays as the free size for file paths, which getRepositoryDetails would
					// show as "--".
					Long repoFreeSpace = -1L;
					if(!isFilePath)
					{
						repoFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(accessAbleSharePath, computerName, domainName, userName, password, isADDomain);
					}

					if (createDriversFolder)
					{
						// An automatic driver repository needs free space strictly above
						// AUTO_DRIVER_REPO_SPACE_REQUIRED; an exactly equal amount fails. The
						// OSDREPO0004 thrown here is not a SyMException, so it reaches the outer
						// handler and becomes GENERIC0005 carrying its message.
						if (repoFreeSpace <= RepositoryServiceConstants.AUTO_DRIVER_REPO_SPACE_REQUIRED)
						{
							throw new APIException("OSDREPO0004");
						}

						// OSDCommonDrivers is the same folder that migrateDrivers later measures
						// and moves.
						DriverRepositoryHandler.getInstance().CreateFolderOnShare(accessAbleSharePath, computerName, domainName, userName, password, isADDomain, "OSDCommonDrivers");
					}

					responseMap.put("repositoryFreeSpace", repoFreeSpace);
					responseMap.put("accessAbleSharePath", accessAbleSharePath);
				}
			}
			catch (SyMException ex)
			{
				// A SyMException from the write test, the free-space query or folder creation
				// marks the share unreachable even though access succeeded, and its code replaces
				// any earlier one.
				isShareReachable = Boolean.FALSE;
				errorCode = ex.getErrorCode();
				errorMsg = ex.getMessage();
			}

			if (!isShareReachable)
			{
				Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
				Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
				responseMap.put("isCredentialError", isCredentialError);
				responseMap.put("isNetworkError", isNetworkError);
				responseMap.put("repositoryErrorCode", errorCode);
				responseMap.put("repositoryRemarks", errorMsg);
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
				responseMap.put("repositoryReadKBurl", readKBURL);
			}
			// isRepositoryReachable is always present in the response, and callers such as
			// addRepository and modifyRepository parse it without a null check.
			responseMap.put("isRepositoryReachable", isShareReachable);
			return responseMap;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while validating repository path...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to check share is accessible or not.
	 * @param sharePath
	 * @param userNameWithDomain
	 * @param password
	 * @param isFilePath
	 * @return
	 */
	private Map isShareAccessible(String sharePath, String userNameWithDomain, String password, Boolean isFilePath)
	{
		Map responseMap = new HashMap();
		try
		{
			// Success is assumed first and overwritten if the native call throws SyMException.
			// sharePath is echoed so the caller knows which host form worked.
			responseMap.put("status", true);
			responseMap.put("sharePath", sharePath);
			Boolean isLocked = Boolean.TRUE;
			// Only SyMException is caught here. Any other exception propagates to
			// validateSharePath's outer handler.
			OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, userNameWithDomain, password, sharePath, isLocked, isFilePath);
		}
		catch (SyMException ex)
		{
			responseMap.put("status", false);
			responseMap.put("errorCode", ex.getErrorCode());
			responseMap.put("errorMsg", ex.getMessage());
		}
		return responseMap;
	}

	/**
	 * Method to add image repository
	 * @param repositoryMap
	 * @param user
	 * @return
	 */
	public Map addImageRepository(Map repositoryMap, User user)
	{
		try
		{
			// The flags overwrite whatever the client sent, and the caller's map is changed in
			// place. Image and automatic driver repositories are write-tested; manual driver
			// repositories are not.
			repositoryMap.put("isFilePath", Boolean.FALSE);
			repositoryMap.put("checkWriteAccess", Boolean.TRUE);
			return addRepository(repositoryMap, 0, user);
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to add manual driver repository
	 * @param repositoryMap
	 * @param user
	 * @return
	 */
	public Map addManualDriverRepository(Map repositoryMap, User user)
	{
		try
		{
			repositoryMap.put("isFilePath", Boolean.FALSE);
			repositoryMap.put("checkWriteAccess", Boolean.FALSE);
			return addRepository(repositoryMap, 1, user);
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to add auto driver repository
	 * @param repositoryMap
	 * @param user
	 * @return
	 */
	public Map addAutoDriverRepository(Map repositoryMap, User user)
	{
		try
		{
			repositoryMap.put("isFilePath", Boolean.FALSE);
			repositoryMap.put("checkWriteAccess", Boolean.TRUE);
			return addRepository(repositoryMap, 2, user);
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to modify image repository details
	 * @param repositoryID
	 * @param repositoryMap
	 * @param user
	 * @return
	 */
	public Map modifyImageRepository(Long repositoryID, Map repositoryMap, User user)
	{
		try
		{
			// The same flag values as for adding are forced before modifyRepository probes the
			// share.
			repositoryMap.put("isFilePath", Boolean.FALSE);
			repositoryMap.put("checkWriteAccess", Boolean.TRUE);
			return modifyRepository(repositoryID, repositoryMap, 0, user);
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to modify Manual driver repository details
	 * @param repositoryID
	 * @param repositoryMap
	 * @param user
	 * @return
	 */
	public Map modifyManualDriverRepository(Long repositoryID, Map repositoryMap, User user)
	{
		try
		{
			repositoryMap.put("isFilePath", Boolean.FALSE);
			repositoryMap.put("checkWriteAccess", Boolean.FALSE);
			return modifyRepository(repositoryID, repositoryMap, 1, user);
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to modify auto driver repository details
	 * @param repositoryID
	 * @param repositoryMap
	 * @param user
	 * @return
	 */
	public Map modifyAutoDriverRepository(Long repositoryID, Map repositoryMap, User user)
	{
		try
		{
			repositoryMap.put("isFilePath", Boolean.FALSE);
			repositoryMap.put("checkWriteAccess", Boolean.TRUE);
			return modifyRepository(repositoryID, repositoryMap, 2, user);
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Method to add repository in DB
	 * @param repositoryMap
	 * @param repoType
	 * @param user
	 * @return map with isRepositoryAdded, isRepositoryReachable, remarks
	 * @throws APIException
	 */
	public Map addRepository(Map repositoryMap, int repoType, User user) throws APIException
	{
		try
		{
			// An empty map is rejected before any key is read.
			if (repositoryMap.isEmpty())
			{
				throw APIException.noDataAvailable();
			}

			// Only the first missing key is reported, in the order path, credentialID,
			// remoteOfficeID, repositoryName, then migrateDrivers for type 2. A map lacking both
			// credentialID and repositoryName therefore reports credentialID.
			String missingParam = !repositoryMap.containsKey("repositoryPath") ? "repositoryPath" : !repositoryMap.containsKey("credentialID") ? "credentialID" : !repositoryMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : !repositoryMap.containsKey("repositoryName") ? "repositoryName" : repoType == 2 && !repositoryMap.containsKey("migrateDrivers") ? "migrateDrivers" : null;

			if (missingParam != null)
			{
				throw new APIException("GENERIC0003", null, new String[] { missingParam });
			}

			Map responseMap = new HashMap();
			Boolean isRepositoryAdded = Boolean.FALSE;
			Boolean isRepositoryReachable = Boolean.FALSE;
			String repositoryName = repositoryMap.get("repositoryName").toString().trim();
			String repositoryPath = repositoryMap.get("repositoryPath").toString().trim();
			Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString());
			Long remoteOfficeID = Long.parseLong(repositoryMap.get("remoteOfficeID").toString());
			// IP and FQDN are optional and become empty strings, which is also what gets stored in
			// the new row.
			String ipAddress = repositoryMap.get("ipAddress") == null ? "" :repositoryMap.get("ipAddress").toString().trim();
			String fqdn = repositoryMap.get("fqdn") == null ? "" : repositoryMap.get("fqdn").toString().trim();

			// The validations run in a fixed order and the first failure throws, so a bad name is
			// reported before a bad or duplicate path, a missing credential or an unknown office.
			validateRepositoryName(repositoryName, repoType);
			validateSharePath(repositoryPath);
			validateExistingRepositoryPath(repositoryPath, repoType, remoteOfficeID, ipAddress, fqdn);
			domainService.validateExistingCredential(credentialID);
			remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);

			// Only office 1 is probed live. Other offices are accepted without contact, and the
			// private addRepository stores them with STATUS -2.
			if (remoteOfficeID == 1)
			{
				// For type 2, createDriversFolder is true, which adds the free-space requirement
				// and creates OSDCommonDrivers on the new share.
				responseMap = validateSharePath(repositoryMap, repoType == 2);//Share isReachable
				isRepositoryReachable = Boolean.parseBoolean(responseMap.get("isRepositoryReachable").toString());

				if (isRepositoryReachable && repoType == 2)
				{
					// Migration also clears the previously in-use library. If drivers could not be
					// moved, the result is false and no repository is added.
					isRepositoryReachable = handleAutoDriverRepoMigration(repositoryMap, responseMap);
				}
				if(!isRepositoryReachable && repoType == 0)
				{
					// repositoryErrorCode is set whenever validateSharePath reports the share
					// unreachable. Only image repositories report the failure to tracking.
					Integer errorCode = Integer.parseInt(responseMap.get("repositoryErrorCode").toString());
					OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(errorCode, "SHARE_ERROR");
				}
			}
			else
			{
				isRepositoryReachable = Boolean.TRUE;
			}

			if (isRepositoryReachable)
			{
				isRepositoryAdded = addRepository(repositoryName, repositoryPath, repoType, credentialID, remoteOfficeID, ipAddress, fqdn, responseMap);
			}

			// The added event is logged even when isRepositoryAdded is false.
			logRepositoryAddedEvent(repositoryName, repositoryPath, repoType, credentialID, remoteOfficeID, user);
			responseMap.put("isRepositoryAdded", isRepositoryAdded);
			return responseMap;
		}
		catch (APIException e)
		{
			throw e;
		}
	}

	/**
	 * Method to add repository details in DB
	 * @param repositoryName
	 * @param repositoryPath
	 * @param repoType
	 * @param credentialID
	 * @param remoteOfficeID
	 * @return
	 * @throws APIException
	 */
	private Boolean addRepository(String repositoryName, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, String ipAddress, String fqdn, Map responseMap) throws APIException
	{
		try
		{
			// All new rows go into one DataObject and are persisted by a single add below.
			DataObject shareRepositoryDO = OSDCommonUtil.getInstance().getPersistence().constructDataObject();
			Row shareRepositoryRow = new Row("ShareRepository");
			shareRepositoryRow.set("SHARE_REPOSITORY_NAME", repositoryName);
			shareRepositoryRow.set("STORAGE_LOCATION", repositoryPath);
			shareRepositoryRow.set("SHARE_CREDENTIAL_ID", credentialID);
			shareRepositoryRow.set("IP_ADDRESS", ipAddress);
			shareRepositoryRow.set("FQDN", fqdn);
			shareRepositoryRow.set("STORAGE_TYPE", repoType);
			// For office 1 or -1, LAST_ACCESS comes from responseMap. validateSharePath fills it
			// on the office-1 path, and createShareInServer sets it to 1 before calling.
			if (remoteOfficeID == 1 || remoteOfficeID == -1)
			{
				shareRepositoryRow.set("LAST_ACCESS", responseMap.get("lastShareAccess").toString());
				shareRepositoryRow.set("REPOSITORY_FREE_SIZE", OSDShareRepository.getInstance().getShareFreeSpace(repositoryPath, credentialID, ipAddress, fqdn));
			}
			else
			{
				// Repositories in other offices start as unavailable with STATUS -2 and
				// LAST_ACCESS -1.
				shareRepositoryRow.set("IS_SHARE_AVAILABLE", false);
				shareRepositoryRow.set("STATUS", -2);
				shareRepositoryRow.set("LAST_ACCESS", -1);
			}

			shareRepositoryRow.set("CREATED_TIME", System.currentTimeMillis());
			shareRepositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
			shareRepositoryDO.addRow(shareRepositoryRow);

			Row shareRepoROMappingRow = new Row("ShareRepoToBranchOfficeRel");
			shareRepoROMappingRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
			// The ID is taken from the row before it is saved. The same value links the relation,
			// driver repository and library rows, and once the add below completes the row yields
			// the Long read afterwards.
			shareRepoROMappingRow.set("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
			shareRepositoryDO.addRow(shareRepoROMappingRow);

			if (repoType == 1)
			{
				Row driverRepositoryRow = new Row("DriverRepository");
				driverRepositoryRow.set("DRIVER_REPOSITORY_NAME", repositoryName);
				driverRepositoryRow.set("STORAGE_TYPE", 1);
				driverRepositoryRow.set("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
				shareRepositoryDO.addRow(driverRepositoryRow);
			}

			if (repoType == 2)
			{
				// For remote office 1, handleAutoDriverRepoMigration has already set the previous
				// library to 0. Other offices skip that step, so it is done here.
				if (remoteOfficeID != 1)
				{
					DataObject inUseLibraryDO = RepositoryUtil.getInstance().getDriverLibraryDO(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL));
					if (inUseLibraryDO != null && !inUseLibraryDO.isEmpty())
					{
						inUseLibraryDO.set("DriverLibrary", "LIBRARY_USE", 0);
						OSDCommonUtil.getInstance().getPersistence().update(inUseLibraryDO);
					}
				}
				Row driverLibraryRow = new Row("DriverLibrary");
				driverLibraryRow.set("DRIVER_LIBRARY_NAME", repositoryName);
				// Setting LIBRARY_ID to the repository ID lets configureCurrentAutoDriverRepo find
				// the library row from a share repository ID.
				driverLibraryRow.set("LIBRARY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
				// A new auto driver library becomes the one in use (LIBRARY_USE 1).
				// The previous one has already been set to 0, so at most one library is in use
				// after a successful add.
				driverLibraryRow.set("LIBRARY_USE", 1);
				shareRepositoryDO.addRow(driverLibraryRow);
			}

			OSDCommonUtil.getInstance().getPersistence().add(shareRepositoryDO);

			// The office repository JSON is regenerated for offices other than 1, except for
			// automatic driver repositories.
			if (repoType != 2 && remoteOfficeID != 1)
			{
				OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
			}
			Long repositoryID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
			responseMap.put("repositoryID", repositoryID);

			if (repoType != 0)//driver repositories
			{
				// Both driver types are imported right away using baseline 1, the same value a
				// rescan uses.
				OSDDriverRepository.getInstance().updateDriversInDB(repositoryID, 1l);
			}
			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while adding repository...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to handle auto driver repository migration
	 * @param repositoryMap
	 * @param responseMap
	 * @return
	 * @throws APIException
	 */
	private Boolean handleAutoDriverRepoMigration(Map repositoryMap, Map responseMap) throws APIException
	{
		try
		{
			Boolean isRepositoryReachable = Boolean.TRUE;
			// The path that was actually reached is used, which may be the IP or FQDN form rather
			// than the path as typed.
			String repositoryPath = responseMap.get("accessAbleSharePath").toString().trim();

			Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString());

			if (!repositoryMap.containsKey("migrateDrivers"))
			{
				throw new APIException("GENERIC0003", null, new String[] { "migrateDrivers" });
			}

			Boolean migrateDrivers = Boolean.parseBoolean(repositoryMap.get("migrateDrivers").toString());
			Criteria configuredRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL);
			DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(configuredRepoCriteria);

			if (migrateDrivers)
			{
				// Migration needs a library currently in use. OSDREPO0001 raised here is rewrapped
				// as GENERIC0005 by the handler below.
				if (repoDO == null || repoDO.isEmpty())
				{
					throw new APIException("OSDREPO0001");
				}

				Row repositoryRow = repoDO.getRow("ShareRepository");
				String oldRepositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
				String oldRepositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
				Long oldCredentialID = Long.parseLong(repositoryRow.get("SHARE_CREDENTIAL_ID").toString());
				// LAST_ACCESS must be numeric; a non-numeric value throws and ends up as
				// GENERIC0005.
				int lastAccess = Integer.parseInt(repositoryRow.get("LAST_ACCESS").toString());
				String ipAddress = repositoryMap.get("ipAddress") == null ? "" : repositoryMap.get("ipAddress").toString().trim();
				String fqdn = repositoryMap.get("fqdn") == null ? "" : repositoryMap.get("fqdn").toString().trim();
				String folderPath = repositoryPath.substring(repositoryPath.indexOf("\\", 2));

				// The new path is rebuilt on the new repository's host in the old repository's
				// last successful host form: 3 is the FQDN and 2 is the IP address. Any other
				// value, or a missing host, keeps the accessible path as returned.
				if(lastAccess == 3 && !fqdn.isEmpty())
				{
					repositoryPath = "\\\\" + fqdn + folderPath;
				}
				else if(lastAccess == 2 && !ipAddress.isEmpty())
				{
					repositoryPath = "\\\\" + ipAddress + folderPath;
				}

				// Arguments are passed as new path and credential first, then the old name, path
				// and credential.
				isRepositoryReachable = migrateDrivers(repositoryPath, credentialID, oldRepositoryName, oldRepositoryPath, oldCredentialID, responseMap);
			}

			// The old library is cleared only when the result is true, so a failed migration
			// leaves it in use.
			if (isRepositoryReachable && repoDO != null)
			{
				repoDO.set("DriverLibrary", "LIBRARY_USE", 0);
				OSDCommonUtil.getInstance().getPersistence().update(repoDO);
			}
			return isRepositoryReachable;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while handling automatic driver repository migration...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to modify the repository details
	 * @param repositoryID
	 * @param repositoryMap
	 * @param repoType
	 * @param user
	 * @return map with isRepositoryModified, isRepositoryReachable, remarks, repositoryFreeSpace
	 * @throws APIException
	 */
	public Map modifyRepository(Long repositoryID, Map repositoryMap, int repoType, User user) throws APIException
	{
		try
		{
			if (repositoryMap.isEmpty())
			{
				throw APIException.noDataAvailable();
			}

			// The repository name is neither required nor changed by a modify.
			String missingParam = !repositoryMap.containsKey("repositoryPath") ? "repositoryPath" : !repositoryMap.containsKey("credentialID") ? "credentialID" : !repositoryMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : null;

			if (missingParam != null)
			{
				throw new APIException("GENERIC0003", null, new String[] { missingParam });
			}

			Map responseMap = new HashMap();
			Boolean isRepositoryModified = Boolean.FALSE;
			Boolean isRepositoryReachable = Boolean.FALSE;
			String repositoryPath = repositoryMap.get("repositoryPath").toString().trim();
			// IP, computer name, FQDN and validateMissingFiles must be present. A missing key
			// throws and becomes GENERIC0005 in the generic handler.
			String ipAddress = repositoryMap.get("ipAddress").toString().trim();
			String computerName = repositoryMap.get("computerName").toString().trim();
			String fqdn = repositoryMap.get("fqdn").toString().trim();
			Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString());
			Long remoteOfficeID = Long.parseLong(repositoryMap.get("remoteOfficeID").toString());
			Boolean validateMissingFiles = Boolean.parseBoolean(repositoryMap.get("validateMissingFiles").toString());

			validateSharePath(repositoryPath);
			domainService.validateExistingCredential(credentialID);
			remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
			// validateExistingRepository is the last check. It rejects both an unknown ID and a
			// request that changes nothing.
			validateExistingRepository(repositoryID, credentialID, repositoryPath, ipAddress, fqdn);

			// Offices other than 1 are not probed. The given path is taken as reachable and
			// recorded with LAST_ACCESS 1.
			if (remoteOfficeID == 1)
			{
				// createDriversFolder is false even for automatic driver repositories, so
				// modifying never creates OSDCommonDrivers or checks the space threshold.
				responseMap = validateSharePath(repositoryMap, false);//Share isReachable
				isRepositoryReachable = Boolean.parseBoolean(responseMap.get("isRepositoryReachable").toString());
			}
			else
			{
				isRepositoryReachable = Boolean.TRUE;
				responseMap.put("accessAbleSharePath", repositoryPath);
				responseMap.put("lastShareAccess", 1);
			}

			if (isRepositoryReachable)
			{
				// The duplicate check in OSDShareRepository runs before any write.
				OSDShareRepository.getInstance().checkDuplicateRepository(repositoryID, repositoryPath, computerName, ipAddress, fqdn, remoteOfficeID);
				if (validateMissingFiles)
				{
					responseMap.put("isImageFilesMissing", false);
					ArrayList<String> missingImageFiles = OSDShareRepository.getInstance().getMissingFiles(repositoryID, responseMap.get("accessAbleSharePath").toString(), credentialID);

					// If any recorded image files are missing on the new path, the method returns
					// the list without changing the database or logging an event. The client can
					// resend with validateMissingFiles false to go ahead.
					if (!missingImageFiles.isEmpty())
					{
						responseMap.put("isImageFilesMissing", true);
						responseMap.put("imageFilesMissingList", missingImageFiles);
						return responseMap;
					}
				}

				isRepositoryModified = modifyRepository(repositoryID, repositoryPath, repoType, credentialID, remoteOfficeID, ipAddress, fqdn, responseMap.get("lastShareAccess").toString());
			}

			// The modified event is logged even when the share was unreachable and nothing was
			// written.
			logRepositoryModifiedEvent(repositoryID, repositoryPath, repoType, credentialID, remoteOfficeID, user);
			responseMap.put("isRepositoryModified", isRepositoryModified);
			return responseMap;
		}
		catch (APIException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while updating repository...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to validate existing repository and credential
	 * @param repositoryID
	 * @param credentialID
	 * @return
	 * @throws APIException
	 */
	private Boolean validateExistingRepository(Long repositoryID, Long credentialID, String sharepath, String ipAddress, String fqdn) throws APIException
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}
				Long existingCredentialID = Long.parseLong(repositoryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID").toString());
				String existingIpAddress = repositoryDO.getFirstValue("ShareRepository", "IP_ADDRESS").toString();
				String existingFQDN = repositoryDO.getFirstValue("ShareRepository", "FQDN").toString();
				String existingPath = repositoryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();

			// The comparison uses exact String.equals. A path differing only in letter case, such
			// as \\srv\Share against \\srv\share, counts as a change and passes.
			if (credentialID.equals(existingCredentialID) && existingIpAddress.equals(ipAddress) && existingFQDN.equals(fqdn) && existingPath.equals(sharepath))
			{
				throw new APIException("OSDREPO0013");
			}
			return Boolean.TRUE;
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while validating repository and credential...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to modify repository details in DB
	 * @param repositoryID
	 * @param repositoryPath
	 * @param repoType
	 * @param credentialID
	 * @param remoteOfficeID
	 * @return
	 * @throws APIException
	 */
	private Boolean modifyRepository(Long repositoryID, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, String ipAddress, String fqdn, String lastAccess) throws APIException
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repoType, QueryConstants.EQUAL));
			// The row must match ID, type and office and must not be STATUS -1. A request naming
			// another type or office gets OSDREPO0002, so a repository cannot be moved this way.
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}

			Row repositoryRow = repositoryDO.getRow("ShareRepository");
			// The old LAST_UPDATE_TIME is read before it is overwritten and is used as the rescan
			// baseline for manual driver repositories.
			Long lastUpdatedTime = Long.parseLong(repositoryRow.get("LAST_UPDATE_TIME").toString());
			repositoryRow.set("SHARE_CREDENTIAL_ID", credentialID);
			if (remoteOfficeID == 1 || remoteOfficeID == -1)
			{
				// For office 1 or -1, free space is queried again and the share is marked
				// available with the LAST_ACCESS form the probe reported.
				repositoryRow.set("REPOSITORY_FREE_SIZE", OSDShareRepository.getInstance().getShareFreeSpace(repositoryPath, credentialID, ipAddress, fqdn));
				repositoryRow.set("IS_SHARE_AVAILABLE", true);
				repositoryRow.set("LAST_ACCESS", lastAccess);
			}
			else
			{
				// Other offices are marked unavailable with STATUS -2, matching how new
				// repositories in those offices are stored.
				repositoryRow.set("IS_SHARE_AVAILABLE", false);
				repositoryRow.set("STATUS", -2);
			}
			

			repositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
			repositoryRow.set("IP_ADDRESS", ipAddress);
			repositoryRow.set("FQDN", fqdn);
			repositoryRow.set("STORAGE_LOCATION", repositoryPath);
			repositoryDO.updateRow(repositoryRow);
			OSDCommonUtil.getInstance().getPersistence().update(repositoryDO);

			// The office repository JSON is regenerated after the update, except for automatic
			// driver repositories and office 1.
			if (repoType != 2 && remoteOfficeID != 1)
			{
				OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
			}

			if(repoType == 1)
			{
				// Only manual driver repositories are rescanned after a modify; automatic ones are
				// not.
				OSDDriverRepository.getInstance().updateDriversInDB(repositoryID, lastUpdatedTime);
			}

			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while modifying repository...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to delete Image Repository
	 * @param repositoryID
	 * @param user
	 * @return
	 */
	public Map deleteImageRepository(Long repositoryID, User user)
	{
		try
		{
			Map responseMap = new HashMap();
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
			// STATUS is not filtered, so a repository already marked -1 can be deleted again; once
			// its images are gone, the row is removed.
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 0, QueryConstants.EQUAL));
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}

			Row repositoryRow = repositoryDO.getRow("ShareRepository");
			String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
			String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
			Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			Integer imagesInRepo = new ImagingService().getImagesInRepository(repositoryID, remoteOfficeID);

			// A repository that still holds images is only marked STATUS -1, which hides it from
			// lists and validation while keeping its row. An empty one is removed.
			if (imagesInRepo > 0)
			{
				repositoryRow.set("STATUS", -1);
				repositoryDO.updateRow(repositoryRow);
			}
			else
			{
				repositoryDO.deleteRow(repositoryRow);
			}

			OSDCommonUtil.getInstance().getPersistence().update(repositoryDO);

			if (remoteOfficeID != 1)
			{
				OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
			}

			logRepositoryDeletedEvent(repositoryName, repositoryPath, 0, user);
			responseMap.put("isRepositoryDeleted", Boolean.TRUE);
			return responseMap;
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception while deleting Image repository...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to delete Manual Driver Repository
	 * @param repositoryID
	 * @param user
	 * @return
	 */
	public Map deleteManualDriverRepository(Long repositoryID, User user)
	{
		try
		{
			Map responseMap = new HashMap();
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 1, QueryConstants.EQUAL));
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}

			Row repositoryRow = repositoryDO.getRow("ShareRepository");
			String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
			String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
			Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			// Manual driver repositories are always removed outright, with no content check.
			repositoryDO.deleteRow(repositoryRow);
			OSDCommonUtil.getInstance().getPersistence().update(repositoryDO);

			if (remoteOfficeID != 1)
			{
				OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
			}

			logRepositoryDeletedEvent(repositoryName, repositoryPath, 1, user);
			responseMap.put("isRepositoryDeleted", Boolean.TRUE);
			return responseMap;
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception while deleting Manual Driver repository...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to delete Auto Driver Repository
	 * @param repositoryID
	 * @param repositoryMap
	 * @param user
	 * @return
	 */
	public Map deleteAutoDriverRepository(Long repositoryID, Map repositoryMap, User user)
	{
		try
		{
			Map responseMap = new HashMap();
			Boolean isRepositoryDeleted = Boolean.TRUE;
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 2, QueryConstants.EQUAL));
			// The automatic-library DataObject provides both the ShareRepository row and its
			// DriverLibrary row.
			DataObject repositoryDO = RepositoryUtil.getInstance().getDriverLibraryDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}

			Row repositoryRow = repositoryDO.getRow("ShareRepository");
			Row driverLibraryRow = repositoryDO.getRow("DriverLibrary");

			String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
			String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
			Long credentialID = Long.parseLong(repositoryRow.get("SHARE_CREDENTIAL_ID").toString());
			Integer driverLibraryStatus = Integer.parseInt(driverLibraryRow.get("LIBRARY_USE").toString());

			// The library in use cannot be deleted (OSDREPO0010). Another one must be configured
			// first.
			if (driverLibraryStatus == 1)
			{
				throw new APIException("OSDREPO0010");
			}

			if (!repositoryMap.containsKey("migrateDrivers"))
			{
				throw new APIException("GENERIC0003", null, new String[] { "migrateDrivers" });
			}

			Boolean migrateDrivers = Boolean.parseBoolean(repositoryMap.get("migrateDrivers").toString());
			if (migrateDrivers)
			{
				if (!repositoryMap.containsKey("repositoryID"))
				{
					throw new APIException("GENERIC0003", null, new String[] { "repositoryID" });
				}

					Long oldRepositoryID = Long.parseLong(repositoryMap.get("repositoryID").toString());

					Criteria oldRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), oldRepositoryID, QueryConstants.EQUAL);
					oldRepoCriteria = oldRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 2, QueryConstants.EQUAL));
					// The target must be an existing type-2 repository. STATUS is not filtered for
					// it.
					DataObject oldRepositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(oldRepoCriteria);

					if (oldRepositoryDO.isEmpty())
					{
						throw new APIException("OSDREPO0002");
					}

					Row oldRepositoryRow = oldRepositoryDO.getRow("ShareRepository");
					String oldRepositoryName = oldRepositoryRow.get("SHARE_REPOSITORY_NAME").toString();
					String oldRepositoryPath = oldRepositoryRow.get("STORAGE_LOCATION").toString();
					Long oldCredentialID = Long.parseLong(oldRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
					// Drivers are moved from the repository being deleted into the repository
					// named by the request's repositoryID, using that repository's path and
					// credential. Deletion goes ahead only if that move succeeds.
					isRepositoryDeleted = migrateDrivers(oldRepositoryPath, oldCredentialID, repositoryName, repositoryPath, credentialID, responseMap);
			}

			// When migration fails, the repository is kept and the response carries the error
			// fields from migrateDrivers. The deleted event is logged either way.
			if (isRepositoryDeleted)
			{
				repositoryDO.deleteRow(repositoryRow);
				OSDCommonUtil.getInstance().getPersistence().update(repositoryDO);
			}

			logRepositoryDeletedEvent(repositoryName, repositoryPath, 2, user);
			responseMap.put("isRepositoryDeleted", isRepositoryDeleted);
			return responseMap;
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception while deleting Automatic Driver repository...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to Migrate drivers from old repository to new repository
	 * @param repositoryPath
	 * @param credentialID
	 * @param oldRepositoryName
	 * @param oldRepositoryPath
	 * @param oldCredentialID
	 * @param responseMap
	 * @return
	 * @throws APIException
	 */
	private Boolean migrateDrivers(String repositoryPath, Long credentialID, String oldRepositoryName, String oldRepositoryPath, Long oldCredentialID, Map responseMap) throws APIException
	{
		try
		{
			
			// The same flag tracks reachability of the source and then success of the move.
			Boolean isRepositoryReachable = Boolean.FALSE;

			Map oldCredentialDetailsMap = domainService.getCredentialDetails(oldCredentialID);
			String oldRepoUserName = oldCredentialDetailsMap.get("userName").toString();
			String oldRepoPassword = oldCredentialDetailsMap.get("password").toString();
			String oldRepoDomainName = oldCredentialDetailsMap.get("domainName").toString();
			Boolean oldRepoISADDomain = Boolean.parseBoolean(oldCredentialDetailsMap.get("isADDomain").toString());
			String oldRepoComputerName;

			if (oldRepositoryPath.indexOf("\\", 2) == -1)
			{
				oldRepoComputerName = oldRepositoryPath.substring(oldRepositoryPath.indexOf("\\\\") + 2);
			}
			else
			{
				oldRepoComputerName = oldRepositoryPath.substring(oldRepositoryPath.indexOf("\\\\") + 2, oldRepositoryPath.indexOf("\\", 2));
			}

			String oldRepoUserNameWithDomain = oldRepoISADDomain ? oldRepoDomainName + "\\" + oldRepoUserName : oldRepoComputerName + "\\" + oldRepoUserName;

			Long oldRepositorySize = 0L;
			try
			{
				OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, oldRepoUserNameWithDomain, oldRepoPassword, oldRepositoryPath, Boolean.TRUE, Boolean.FALSE);
				// The size of the source OSDCommonDrivers folder is measured and later compared
				// with the destination's free space.
				oldRepositorySize = DriverRepositoryHandler.getInstance().GetShareFolderSize(oldRepositoryPath + "\\" + "OSDCommonDrivers", oldRepoComputerName, oldRepoDomainName, oldRepoUserName, oldRepoPassword, oldRepoISADDomain);
				isRepositoryReachable = Boolean.TRUE;
			}
			catch (SyMException ex)
			{
				int errorCode = ex.getErrorCode();
				Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
				Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
				responseMap.put("isCredentialError", isCredentialError);
				responseMap.put("isNetworkError", isNetworkError);
				responseMap.put("repositoryErrorCode", errorCode);
				// A source-side failure returns false with remarks that start with the localized
				// unable-to-migrate message naming the old repository.
				responseMap.put("repositoryRemarks", I18N.getMsg("osd.drivers.library.UNABLE_TO_MIGRATE_DRIVERS", new Object[] { oldRepositoryName }) + " - " + ex.getMessage());
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
				responseMap.put("repositoryReadKBurl", readKBURL);
			}

			if (isRepositoryReachable)
			{
				Map credentialDetailsMap = domainService.getCredentialDetails(credentialID);
				String userName = credentialDetailsMap.get("userName").toString();
				String password = credentialDetailsMap.get("password").toString();
				String domainName = credentialDetailsMap.get("domainName").toString();
				Boolean isADDomain = Boolean.parseBoolean(credentialDetailsMap.get("isADDomain").toString());
				String computerName = null;

				if (repositoryPath.indexOf("\\", 2) == -1)
				{
					computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\") + 2);
				}
				else
				{
					computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\") + 2, repositoryPath.indexOf("\\", 2));
				}

				String userNameWithDomain = isADDomain ? domainName + "\\" + userName : computerName + "\\" + userName;

				try
				{
					OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, userNameWithDomain, password, repositoryPath, Boolean.TRUE, Boolean.FALSE);
					// Free space is read before the folder is created, and the folder is created
					// whether or not the space turns out to be enough.
					Long repoFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(repositoryPath, computerName, domainName, userName, password, isADDomain);
					DriverRepositoryHandler.getInstance().CreateFolderOnShare(repositoryPath, computerName, domainName, userName, password, isADDomain, "OSDCommonDrivers");

					// Free space must be strictly larger than the folder size. For example, 500
					// free bytes against a 500-byte folder fails with OSDREPO0004.
					if (repoFreeSpace > oldRepositorySize)
					{
						DriverRepositoryHandler.getInstance().MoveDirectory(oldRepositoryPath + "\\" + "OSDCommonDrivers", oldRepoComputerName, oldRepoDomainName, oldRepoUserName, oldRepoPassword, oldRepoISADDomain, repositoryPath + "\\" + "OSDCommonDrivers", computerName, domainName, userName, password, isADDomain);
						isRepositoryReachable = Boolean.TRUE;
					}
					else
					{
						// This APIException is caught by the generic handler below, so it is never
						// raised. The method instead returns false with the message as remarks.
						throw new APIException("OSDREPO0004");
					}
				}
				catch (SyMException ex)
				{
					isRepositoryReachable = Boolean.FALSE;
					int errorCode = ex.getErrorCode();
					Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
					Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
					responseMap.put("isCredentialError", isCredentialError);
					responseMap.put("isNetworkError", isNetworkError);
					responseMap.put("repositoryErrorCode", errorCode);
					responseMap.put("repositoryRemarks", ex.getMessage());
					String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
					responseMap.put("repositoryReadKBurl", readKBURL);
				}
				catch(Exception e)
				{
					isRepositoryReachable = Boolean.FALSE;
					responseMap.put("repositoryRemarks", e.getMessage());
				}
			}
			return isRepositoryReachable;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while migrating drivers from repository...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}

	/**
	 * Method to get the number of images in the respository
	 * @param repositoryID
	 * @return
	 */
	public Map getImagesInRepository(Long repositoryID)
	{
		try
		{
			Map responseMap = new HashMap();
			// STATUS is not filtered, so counts are also available for repositories marked STATUS
			// -1.
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);

			if (repositoryDO.isEmpty())
			{
				throw new APIException("OSDREPO0002");
			}
			Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			responseMap.put("imageCount", new ImagingService().getImagesInRepository(repositoryID, remoteOfficeID));
			responseMap.put("isImageCreationInProgress", new ImagingService().isImageCreationProgressInRepository(repositoryID));
			return responseMap;
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Caught exception while getting images in repository...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Method to log repository added event
	 * @param repositoryName
	 * @param repositoryPath
	 * @param repoType
	 * @param credentialID
	 * @param remoteOfficeID
	 * @param user
	 */
	private void logRepositoryAddedEvent(String repositoryName, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, User user)
	{
		try
		{
			int eventCode = -1;
			String i18nKey = null;
			Object i18nArgs = null;
			String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
			String remoteOfficeName = OSDUtil.getInstance().getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();
			// The arguments are joined with "@@@" in an order that differs by type: the manual
			// driver event puts the office before the path. A repoType outside 0 to 2 leaves
			// eventCode -1 and a null key.
			switch (repoType)
			{
				case 0:
					eventCode = 10008;
					i18nKey = "osd.repository.share.IMAGE_REPO_CREATED_EVENT";
					i18nArgs = repositoryName + "@@@" + repositoryPath + "@@@" + remoteOfficeName + "@@@" + credentialName;
					break;
				case 1:
					eventCode = 10010;
					i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_CREATED_EVENT";
					i18nArgs = repositoryName + "@@@" + remoteOfficeName + "@@@" + repositoryPath + "@@@" + credentialName;
					break;
				case 2:
					eventCode = 10012;
					i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_CREATED";
					i18nArgs = repositoryName + "@@@" + repositoryPath + "@@@" + credentialName;
					break;
			}

			DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);

			// Only image repositories notify the per-office tracking listener.
			switch (repoType)
			{
				case 0:
					OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(remoteOfficeID);
					break;
			}
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while logging Repository created event...", e);
		}
	}


	/**
	 * Method to log repository modified event
	 * @param repositoryID
	 * @param repositoryPath
	 * @param repoType
	 * @param credentialID
	 * @param remoteOfficeID
	 * @param user
	 */
	private void logRepositoryModifiedEvent(Long repositoryID, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, User user)
	{
		try
		{
			int eventCode = -1;
			String i18nKey = null;
			Object i18nArgs = null;
			// The name is looked up by ID. The automatic driver event carries only name and path,
			// while the other two types also carry office and credential.
			String repositoryName = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL)).getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString();
			String credentialName = OSDUtil.getInstance().getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
			String remoteOfficeName = OSDUtil.getInstance().getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();
			switch (repoType)
			{
				case 0:
					eventCode = 10009;
					i18nKey = "osd.repository.share.IMAGE_REPO_MODIFIED_EVENT";
					i18nArgs = repositoryName + "@@@" + repositoryPath + "@@@" + remoteOfficeName + "@@@" + credentialName;
					break;
				case 1:
					eventCode = 10011;
					i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_MODIFIED_EVENT";
					i18nArgs = repositoryName + "@@@" + repositoryPath + "@@@" + remoteOfficeName + "@@@" + credentialName;
					break;
				case 2:
					eventCode = 10013;
					i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_MODIFIED";
					i18nArgs = repositoryName + "@@@" + repositoryPath;
					break;
			}
			DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while logging Repository modified event...", e);
		}
	}

	/**
	 * Method to log repository deleted event
	 * @param repositoryName
	 * @param repositoryPath
	 * @param repoType
	 * @param user
	 */
	private void logRepositoryDeletedEvent(String repositoryName, String repositoryPath, int repoType, User user)
	{
		try
		{
			int eventCode = -1;
			String i18nKey = null;
			Object i18nArgs = null;
			switch (repoType)
			{
				case 0:
					eventCode = 10028;
					i18nKey = "osd.repository.share.IMAGE_REPO_DELETED_EVENT";
					i18nArgs = repositoryName + "@@@" + repositoryPath;
					break;
				case 1:
					eventCode = 10031;
					i18nKey = "osd.repository.driver.MANUAL_REPO_DELETED_EVENT";
					i18nArgs = repositoryName + "@@@" + repositoryPath;
					break;
				case 2:
					eventCode = 10014;
					i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_DELETED";
					i18nArgs = repositoryName + "@@@" + repositoryPath;
					break;
			}
			DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while logging Repository deleted event...", e);
		}
	}

	/**
	 * This method used to get the next available location to create a new shared
	 * location on the server
	 *
	 * @return Map
	 */
	public Map getCreateShareLocation()
	{
		Map responseMap = new HashMap();
		Criteria automaticDriverCri = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, QueryConstants.EQUAL);
		automaticDriverCri = automaticDriverCri.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_ENABLED, QueryConstants.EQUAL));
		DataObject driverRepoExist = RepositoryUtil.getInstance().getShareRepositoryDO(automaticDriverCri);
		// The flag reports whether an enabled driver-library share repository exists, based on the
		// OSDConstants values.
		responseMap.put("isDriverRepositoryExist", !driverRepoExist.isEmpty());
		String drive = null;
		try
		{
			ArrayList<String> driveList = OSDWinAccessProvider.getInstance().getLocalDriveList();
			// The suggested location goes on the local drive with the most free space.
			drive = RepositoryUtil.getInstance().getDriveWithMoreFreeSpace(driveList);
		}
		catch (SyMException ex)
		{
			osdLogger.log(Level.WARNING, "SymException while fetching drive List, setting default C drive ", ex);
			// When the drive list cannot be read, C:\ is used.
			drive = "C:\\";
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in getting server share location", ex);
		}
		// The drive string is expected to end with a backslash: D:\ becomes D:\OSDRepository.
		drive = drive + "OSDRepository";
		responseMap.put("createShareLocation", drive);
		return responseMap;
	}

	/**
	 * This method used to create new shared location based on given credential id and folder path
	 * @param user
	 * @param createShareMap
	 * @return Map
	 */
	public Map createShareInServer(User user, Map createShareMap)
	{
		Map createShareResp = new HashMap();
		try
		{
			if (createShareMap.isEmpty())
			{
				throw APIException.noDataAvailable();
			}
			String missingParam = !createShareMap.containsKey("repositoryName") ? "repositoryName" : !createShareMap.containsKey("credentialID") ? "credentialID" : !createShareMap.containsKey("createShareLocation") ? "createShareLocation" : null;

			if (missingParam != null)
			{
				throw new APIException("GENERIC0003", null, new String[] { missingParam });
			}

			String repoName = createShareMap.get("repositoryName").toString();
			// The name is checked as an image repository (type 0) name, without trimming.
			validateRepositoryName(repoName, 0);
			String shareLocation = createShareMap.get("createShareLocation").toString();
			Long credentialId = Long.parseLong(createShareMap.get("credentialID").toString());
			boolean configureDriverRepo = false;
			if (createShareMap.get("configureDriverRepo") != null)
			{
				configureDriverRepo = Boolean.parseBoolean(createShareMap.get("configureDriverRepo").toString());
			}
			File folderPath = RepositoryUtil.getInstance().getShareFolderPath(shareLocation);
			String folderLocation = folderPath.toString();
			// The share name is the last path component: D:\OSDRepository gives OSDRepository.
			String shareName = folderPath.getName();
			int shareNamePostFix = 1;
			HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
			String serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
			String ipAddress = serverInfo.get("SERVER_MAC_IPADDR").toString();
			String fqdn = serverInfo.get("SERVER_FQDN").toString();
			//Try the next suffix while the share name is already in use (error 2118)
			for (; shareNamePostFix < 50; shareNamePostFix++)
			{
		        // Names are tried as OSDRepository-1, -2 and so on up to -49. If every attempt
		        // hits error 2118, the loop ends with postfix 50 and the last failure response.
		        createShareResp = createNetworkShare(shareName + "-" + shareNamePostFix, credentialId, folderLocation);
				// errorCode exists only on failure. On success the first test short-circuits, so
				// it is never read.
				if (Boolean.valueOf(createShareResp.get("isRepositoryCreated").toString()) == true || Long.parseLong(createShareResp.get("errorCode").toString()) != 2118L)
				{
					break;
				}
			}

			if (Boolean.valueOf(createShareResp.get("isRepositoryCreated").toString()) == true)
			{
				// The path uses the postfix that succeeded, for example \\SRV\OSDRepository-3.
				String sharePath = "\\\\" + serverComputerName + "\\" + shareName + "-" + shareNamePostFix;
				// The private addRepository reads lastShareAccess for office 1, so it is set
				// before the call.
				createShareResp.put("lastShareAccess", 1);
				// The repository is added for office 1, and its ID is written into the same
				// response map. An APIException from this call becomes an error response.
				addRepository(repoName, sharePath, 0, credentialId, 1l, ipAddress, fqdn, createShareResp);
				if (configureDriverRepo)
				{
					// When requested, the new share is also configured through OSDDriverLibrary
					// with a name built from AutomaticCollection and the same postfix.
					OSDDriverLibrary.getInstance().isShareValid(-1L, "AutomaticCollection" + shareNamePostFix, sharePath, credentialId, true, true, user.getName(), "", "", serverComputerName);
				}
				Properties listenerProperties = new Properties();
				listenerProperties.put("STATUS", "CREATE_SUCCESS");
				OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 10);
				return createShareResp;
			}
			else
			{
				OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(Integer.parseInt(createShareResp.get("errorCode").toString()), "CREATE_SHARE_ERROR");
				// Error code 1332 becomes OSDCOMMON0011. Any other failure returns the map with
				// isRepositoryCreated false and its errorCode and errorMsg.
				if(Long.parseLong(createShareResp.get("errorCode").toString()) == 1332)
				{
					throw new APIException("OSDCOMMON0011");
				}
				return createShareResp;
			}
		}
		catch (APIException e)
		{
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception adding repository after share creation ", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * This method used to create new network share
	 * @param sharename, credentialId, folderLocation
	 */
	public Map createNetworkShare(String shareName, Long credentialId, String folderLocation)
	{
		Map createShareMap = new HashMap();
		// The flag starts false and becomes true only after the native call returns without
		// throwing.
		createShareMap.put("isRepositoryCreated" , false);
		String userName = "";
		String password = "";
		try
		{
			// A credential ID of -1 creates the share with an empty user name and password.
			if(credentialId != -1)
			{
				// credentialDetails supplies the user name at index 0, the encrypted password at
				// index 1 and the value passed to decrypt at index 2.
				String[] credentialDetails = OSDCommonUtil.getInstance().getCredentialDetails(credentialId); 
				if(credentialDetails != null)
				{
					userName = credentialDetails[0];
					HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
					String serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
					Hashtable<String, String> serverDetails = OSDWinAccessProvider.getInstance().getMachineDomainDetails(serverComputerName);
					// The domain prefix is added only when the server itself is in a domain.
					// getShareUserAndDomainName runs only then, and throws if the credential has
					// no managed domain, and the outer catch then turns that into a
					// WebApplicationException.
					if (Boolean.valueOf(serverDetails.get("IsDomain")))
					{
						Hashtable<String, String> shareUserDomainNameHash = getShareUserAndDomainName(credentialId, userName);
						userName = shareUserDomainNameHash.get("DOMAIN_NAME") + "\\" + userName;
					}
					password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
				}
			}
			// SyMException is returned as errorCode and errorMsg rather than thrown, which
			// createShareInServer's retry loop depends on.
			OSDWinAccessProvider.getInstance().nativeCreateNetworkShare(null, null, shareName, folderLocation, true, userName, password);
		}
		catch(SyMException ex)
		{
			createShareMap.put("errorMsg", ex.getMessage());
			createShareMap.put("errorCode", ex.getErrorCode());
			return createShareMap;
		}
		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception while creating new network share ", ex);
			throw new WebApplicationException();
		}
		createShareMap.put("isRepositoryCreated", true);
		return createShareMap;
	}

	/**
	 * This method is used to generate user name and get domain name based on given credential id
	 * @param credentialID
	 * @param userName
	 * @return
	 * @throws Exception
	 */
	private Hashtable<String, String> getShareUserAndDomainName(Long credentialID, String userName) throws Exception
	{
		Hashtable<String, String> shareUserDomainNameHash = new Hashtable<String, String>();
		try
		{
			String domainName = null;
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			// The NetBIOS name comes from the first managed domain related to the credential.
			domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
			userName = domainName + "\\" + userName;
			shareUserDomainNameHash.put("DOMAIN_NAME", domainName);
			// The UserName entry is built, but createNetworkShare reads only DOMAIN_NAME.
			shareUserDomainNameHash.put("UserName", userName);
			return shareUserDomainNameHash;
		}
		catch (Exception e)
		{
			osdLogger.log(Level.WARNING, "Exception in getShareUserAndDomainName....", e);
			throw e;
		}
	}
	
	/**
	 * Method to validate Remote Office Repository and repository id in RODB
	 * @param remoteOfficeRepoList
	 * @return
	 * @throws APIException
	 */
	public Boolean validateRemoteOfficeRepositories(List remoteOfficeRepoList) throws APIException
	{
		try
		{
			if (remoteOfficeRepoList == null || remoteOfficeRepoList.isEmpty())
			{
				throw new APIException("GENERIC0003", null, new String[] { "remoteOfficeDetails" });
			}

			// Every office-repository relation is loaded once and each entry is filtered in
			// memory.
			DataObject remoteOfficeDO = com.me.osd.common.core.OSDRemoteOfficeUtil.getInstance().getRemoteOfficeRepositoryDO(null);

			for (Object remoteOfficeRepoObj : remoteOfficeRepoList)
			{
				Map remoteOfficeRepoMap = (Map) remoteOfficeRepoObj;

				String missingParam = !remoteOfficeRepoMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : !remoteOfficeRepoMap.containsKey("repositoryID") ? "repositoryID" : null;

				if (missingParam != null)
				{
					throw new APIException("GENERIC0003", null, new String[] { missingParam });
				}

				Iterator<Row> repoRORows = remoteOfficeDO.getRows("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeRepoMap.get("remoteOfficeID"), QueryConstants.EQUAL));

				if (repoRORows != null)
				{
					Boolean isRepoAvailable = Boolean.FALSE;
					while (repoRORows.hasNext())
					{
						Row repoRORow = repoRORows.next();
						long roRepoID = Long.parseLong(repoRORow.get("SHARE_REPOSITORY_ID").toString());
						// Both IDs are parsed to long, so a string "5" and a number 5 compare
						// equal.
						long repoID = Long.parseLong(remoteOfficeRepoMap.get("repositoryID").toString());

						if (roRepoID == repoID)
						{
							isRepoAvailable = Boolean.TRUE;
							break;
						}
					}

					// The first entry whose repository is not related to its office stops
					// validation with OSDREPO0002.
					if (!isRepoAvailable)
					{
						throw new APIException("OSDREPO0002");
					}
				}
				else
				{
					throw new APIException("OSDCOMMON0015");
				}
			}
			return Boolean.TRUE;
		}
		catch (DataAccessException e)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while validating remote office repositories...", e);
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
	}
	
	/**
	 * Method to check whether repository id is valid repository id or not 
	 * @param repositoryID
	 * @throws APIException
	 */
	public void validateExistingImageRepository(Long repositoryID) throws APIException
	{
		Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
		// Only image repositories not marked STATUS -1 pass this check.
		criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 0, QueryConstants.EQUAL));
		DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);

		if (repositoryDO == null || repositoryDO.isEmpty())
		{
			throw new APIException("OSDREPO0002");
		}
	}
}
