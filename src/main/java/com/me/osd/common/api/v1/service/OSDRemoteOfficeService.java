/*
 * Answers the remote office requests of OS deployment. It lists offices and reports one office's
 * details, and it checks that an office exists. It also streams the office's distribution server
 * zip, lists images by replication state, starts image replication and publishes PXE media. Office
 * data comes as DataObjects from OSDRemoteOfficeUtil and is copied into Maps keyed by
 * OSDRemoteOfficeServiceConstants. Several methods call validateExistingRemoteOffice first and
 * then hand off to ImagingService or RepositoryService. Apart from getRemoteOfficeList, which
 * turns every failure into a bare WebApplicationException, the endpoint methods wrap an
 * APIException in a WebApplicationException that carries its error response.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.OSDRemoteOfficeUtil;
import com.me.osd.customizedeployment.api.v1.service.ApplicationsService;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDPEMediaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Keeps no state besides the logger, so every call builds its own criteria and helper service
 * instances.
 */
public class OSDRemoteOfficeService

{

    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Both arguments are comma-separated lists, split without trimming, so "a, b" yields " b",
     * which matches nothing. For example, fields "replicationPolicyDetails,imageRepositories"
     * gives each office map its id and name plus a nested policy map and an image repository list.
     * Every map gets id and name whatever the fields are.
     */
    public List<Map> getRemoteOfficeList(String fieldsStr, String excludeReplicatedImagesStr) {

        List<Map> remoteOfficeList = new ArrayList<>();
        // A null string leaves fields null, so only id and name are returned for each office.
        List<String> fields = fieldsStr != null ? Arrays.asList(fieldsStr.split(",")) : null;
        List<String> excludeReplicatedImages = excludeReplicatedImagesStr != null ? Arrays.asList(excludeReplicatedImagesStr.split(",")) : null;
        try {
            Criteria criteria = null;
            // Given image IDs, offices that already hold or are receiving any of those images are
            // dropped from the query with a "not in" condition.
            if (excludeReplicatedImages!= null && !excludeReplicatedImages.isEmpty()) {
                // 9: not in
                criteria = new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), getImageReplicatedRemoteOffices(excludeReplicatedImages).toArray(), 9);
            }
            // The whole result is loaded once; per-office policy, name and repository rows are
            // then picked out of this one DataObject with criteria, not loaded again.
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getCompleteRemoteOfficeDO(criteria);
            Iterator<Row> remoteOfficeItr = remoteOfficeDO.getRows("OSDDSDetails");
            while (remoteOfficeItr.hasNext()) {
                Row osdRORow = remoteOfficeItr.next();
                // Going through toString turns the column value into a Long whatever numeric type
                // it has.
                Long remoteOfficeID = Long.parseLong(osdRORow.get("BRANCH_OFFICE_ID").toString());
                Row roRow = remoteOfficeDO.getRow(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_TABLE_NAME, new Criteria(Column.getColumn(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_TABLE_NAME, OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), remoteOfficeID, 0));
                Map remoteOfficeMap = new HashMap();
                remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.REMOTE_OFFICE_ID, remoteOfficeID);
                remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.REMOTE_OFFICE_NAME, roRow.get(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_NAME_COLUMN_NAME));
                if (fields != null && !fields.isEmpty()) {
                    if (fields.contains(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_DETAILS)) {
                        // An office with no policy link leaves policyRORow null, and its policy
                        // details are then left out.
                        Row policyRORow = remoteOfficeDO.getRow("OSDPolicyToBranchOfficeRel", new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), remoteOfficeID, 0));
                        if (policyRORow != null) {
                            Row policyRow = remoteOfficeDO.getRow(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_TABLE_NAME, new Criteria(Column.getColumn(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_TABLE_NAME, OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_ID_COLUMN_NAME), policyRORow.get(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_ID_COLUMN_NAME), 0));
                            this.includeReplicationPolicyDetails(policyRow, remoteOfficeMap);
                        }

                    }
                    // One pass serves either repository field; the helper then adds only the lists
                    // that were asked for.
                    if (fields.contains("imageRepositories") || fields.contains("driverRepositories")) {
                        this.includeRemoteOfficeRepositories(remoteOfficeID, remoteOfficeDO, fields, remoteOfficeMap);
                    }
                }
                remoteOfficeList.add(remoteOfficeMap);

            }

            return remoteOfficeList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Remote Office list from db", e);
            throw new WebApplicationException();

        }

    }

    /**
     * Returns the BRANCH_OFFICE_ID of each office that has a replication of one of the given
     * images whose status is in SUCCESS_INPROGRESS_REPLICATIONS. Both conditions must hold. For
     * example, images [5,7], office 3 with image 5 in progress and office 4 with image 7 in some
     * other status give [3].
     */
    private List getImageReplicatedRemoteOffices(List imageList) throws APIException {
        try {
            // 8: in
            Criteria criteria = (new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), ImagingServiceConstants.SUCCESS_INPROGRESS_REPLICATIONS, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageList.toArray(), 8));
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeReplicationsDO(criteria);
            return DBUtil.getColumnValuesAsList(remoteOfficeDO.getRows("OSDDSDetails"), "BRANCH_OFFICE_ID");
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting image replicated remote offices...", e);
            // DataAccessException is reported as GENERIC0005 with the database message.
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Puts a nested map under replicationPolicyDetails holding the policy id and name, the next
     * replication day and the window start time as text. The next day is worked out from
     * REP_DAYS_OF_WEEK and REP_WINDOW_START_TIME by the server.util OSDRemoteOfficeUtil, a
     * different class from the one imported at the top. Any failure, such as a null row or a
     * missing column value, becomes GENERIC0005.
     */
    private void includeReplicationPolicyDetails(Row policyRow, Map remoteOfficeMap) throws APIException {
        try {
            Map replicationPolicyMap = new HashMap();
            replicationPolicyMap.put(OSDRemoteOfficeServiceConstants.POLICY_ID, policyRow.get(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_ID_COLUMN_NAME));
            replicationPolicyMap.put(OSDRemoteOfficeServiceConstants.POLICY_NAME, policyRow.get(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_NAME_COLUMN_NAME));
            replicationPolicyMap.put(OSDRemoteOfficeServiceConstants.NEXT_REPLICATION_DAY, com.me.osd.server.util.OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(policyRow.get("REP_DAYS_OF_WEEK").toString(), policyRow.get("REP_WINDOW_START_TIME").toString()));
            replicationPolicyMap.put(OSDRemoteOfficeServiceConstants.NEXT_REPLICATION_TIME, policyRow.get("REP_WINDOW_START_TIME").toString());
            remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_DETAILS, replicationPolicyMap);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while including remote office policy details...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Walks the office's repository links, looks up each linked ShareRepository row and sorts it
     * by STORAGE_TYPE. Both lists are always filled, but only the requested ones go into the map.
     * A requested type with no repositories gets an empty list, not a missing key. The office row
     * roRow is passed to RepositoryService for each repository's details.
     */
    private void includeRemoteOfficeRepositories(Long remoteOfficeID, DataObject remoteOfficeDO, List<String> fields, Map remoteOfficeMap) throws APIException {
        try {
            Row roRow = remoteOfficeDO.getRow(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_TABLE_NAME, new Criteria(Column.getColumn(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_TABLE_NAME, OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), remoteOfficeID, 0));
            Iterator<Row> repositoryROItr = remoteOfficeDO.getRows("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), remoteOfficeID, 0));
            List imageRepoList = new ArrayList();
            List driverRepoList = new ArrayList();
            while (repositoryROItr.hasNext()) {
                Row repositoryRORow = repositoryROItr.next();
                Row repositoryRow = remoteOfficeDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryRORow.get("SHARE_REPOSITORY_ID"), 0));
                int repositoryType = Integer.parseInt(repositoryRow.get("STORAGE_TYPE").toString());
                // 0: image repository, 1: driver repository
                if (repositoryType == 0) {
                    imageRepoList.add(new RepositoryService().getRepositoryDetails(repositoryRow, null, roRow));
                } else if (repositoryType == 1) {
                    driverRepoList.add(new RepositoryService().getRepositoryDetails(repositoryRow, null, roRow));
                }
            }
            if(fields.contains("imageRepositories")) {
                remoteOfficeMap.put("imageRepositories", imageRepoList);
            }
            if(fields.contains("driverRepositories")) {
                remoteOfficeMap.put("driverRepositories", driverRepoList);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while including remote office repositories...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * ID 1 is accepted without a query. Any other ID must match a BranchOfficeDetails row, or
     * OSDCOMMON0015 is thrown. The method returns true or throws; it never returns false.
     */
    public Boolean validateExistingRemoteOffice(Long remoteOfficeID) throws APIException {
        if (remoteOfficeID != 1L) {
            Criteria remoteOfficeCriteria = new Criteria(Column.getColumn(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_TABLE_NAME, OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), remoteOfficeID, 0);
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDO(remoteOfficeCriteria);
            if (remoteOfficeDO.isEmpty()) {
                throw new APIException("OSDCOMMON0015");
            }
        }
        return true;
    }

    /**
     * Checks that the office exists and looks up its name. It then builds the office's zip for the
     * given customer and streams it through OSDCommonService.downloadZip with the download token.
     * The office name is passed along for the download. Validation errors come back as an error
     * response; any other failure is logged and ends as a bare WebApplicationException.
     */
    public Response downloadDSComponent(Long remoteOfficeID, String downloadToken, HttpServletRequest servletRequest, Long customerID) {
        try {
            validateExistingRemoteOffice(remoteOfficeID);
            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID);
            return new OSDCommonService().downloadZip(downloadToken, servletRequest, remoteOfficeName, com.me.osd.server.util.OSDRemoteOfficeUtil.getInstance().createDynamicBranchOfficeZip(remoteOfficeID, remoteOfficeName, customerID));
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while downloading DS component..", e);
            throw new WebApplicationException();
        }
    }


    /**
     * Returns the images that have not been replicated to this office. An image is listed only if
     * it passes ImagingUtil's success criteria and its repository is linked to branch office 1.
     * Only APIException is converted; unchecked exceptions propagate unchanged.
     */
    public List getNonReplicatedImages(Long remoteOfficeID)  {
        try {
            validateExistingRemoteOffice(remoteOfficeID);
            ImagingService imagingService = new ImagingService();
            // The "not in" list is the set of images already replicated to this office, so those
            // images are filtered out.
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imagingService.getRemoteOfficeReplicatedImages(remoteOfficeID).toArray(), 9);
            criteria = criteria.and(ImagingUtil.getInstance().getImageSuccessCriteria());
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), Integer.valueOf(1), 0));
            return imagingService.getImages(criteria);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }


    /**
     * Validates the office, then returns its image replication records from ImagingService,
     * filtered by the given replicationStatus.
     */
    public List getReplicatedImages(Long remoteOfficeID, Integer replicationStatus) {
        try {
            validateExistingRemoteOffice(remoteOfficeID);
            return new ImagingService().getRemoteOfficeImageReplicationDetails(remoteOfficeID, replicationStatus);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Validates the office, then returns the images ImagingService lists for it, filtered by the
     * given imageStatus.
     */
    public List getCreatedImages(Long remoteOfficeID, Integer imageStatus) {
        try {
            validateExistingRemoteOffice(remoteOfficeID);
            return new ImagingService().getRemoteOfficeImages(remoteOfficeID, imageStatus);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Starts replication of the given images to one office and repository, and returns only
     * {"isImageReplicationInitiated": true}. The request body must contain imageIDs,
     * isOnDemandReplication and repositoryID. An on-demand request must also carry
     * dataTransferRate.
     */
    public Map initiateImageReplication(Long remoteOfficeID, Map imageReplicationMap, User user) {
        try {
            // Keys are checked in a fixed order and only the first missing one is reported. For
            // example, a body lacking both imageIDs and repositoryID reports imageIDs.
            String missingParam = (!imageReplicationMap.containsKey("imageIDs")) ? "imageIDs" : (!imageReplicationMap.containsKey(OSDRemoteOfficeServiceConstants.IS_ON_DEMAND_REPLICATION)) ? OSDRemoteOfficeServiceConstants.IS_ON_DEMAND_REPLICATION : (!imageReplicationMap.containsKey("repositoryID")) ? "repositoryID" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            Map remoteOfficeMap = new HashMap();
            remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.REMOTE_OFFICE_ID, remoteOfficeID);
            remoteOfficeMap.put("repositoryID", imageReplicationMap.get("repositoryID"));
            List remoteOfficeList = new ArrayList();
            remoteOfficeList.add(remoteOfficeMap);
            // The repository is checked against the office through a one-element list, the same
            // list later passed to the replication call.
            new RepositoryService().validateRemoteOfficeRepositories(remoteOfficeList);
            // Only the text "true", in any letter case, gives true; every other value gives false.
            Boolean isOnDemandReplication = Boolean.parseBoolean(imageReplicationMap.get(OSDRemoteOfficeServiceConstants.IS_ON_DEMAND_REPLICATION).toString());
            // Stays -1 unless the request is on demand, and is then passed on unchanged.
            Long dataTransferRate = -1L;
            if (isOnDemandReplication) {
                if (!imageReplicationMap.containsKey(OSDRemoteOfficeServiceConstants.DATA_TRANSFER_RATE)) {
                    throw new APIException("GENERIC0003", null, new String[]{OSDRemoteOfficeServiceConstants.DATA_TRANSFER_RATE});
                }
                // A non-numeric rate throws NumberFormatException, which this method's
                // APIException handler does not catch.
                dataTransferRate = Long.parseLong(imageReplicationMap.get(OSDRemoteOfficeServiceConstants.DATA_TRANSFER_RATE).toString());
            }
            // The JSON body gives a list whose elements may be Integers; each becomes a Long.
            List<Long> imageList = ((List<?>) imageReplicationMap.get("imageIDs")).stream().map(imageID -> Long.parseLong(imageID.toString())).collect(java.util.stream.Collectors.toList());
            ImagingService imagingService = new ImagingService();
            imagingService.validateImagesForReplication(imageList);
            imagingService.constructAndInitiateImageReplication(remoteOfficeList, imageList, isOnDemandReplication, dataTransferRate, user);
            Map responseMap = new HashMap();
            responseMap.put("isImageReplicationInitiated", true);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Builds one office's detail map. A missing office gives OSDCOMMON0015, and a missing Resource
     * row gives OSDCOMMON0017. The map always has name, computer name, domain and the OSD flag.
     * The distribution server status, media name and the optional fields in fieldsStr are added
     * only when OSD is enabled. Without that, fieldsStr is ignored.
     */
    public Map getRemoteOfficeDetails(Long remoteOfficeID, String fieldsStr) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_TABLE_NAME, OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), remoteOfficeID, 0);
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getCompleteDCRemoteOfficeDO(criteria);
            if (remoteOfficeDO == null || remoteOfficeDO.isEmpty()) {
                throw new APIException("OSDCOMMON0015");
            }
            // With no criteria, getRow returns the first BranchOfficeDetails row of the loaded
            // object, which the criteria limit to this office.
            Row remoteOfficeRow = remoteOfficeDO.getRow(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_TABLE_NAME);

            Row dsResourceRow = remoteOfficeDO.getRow("Resource");
            if (dsResourceRow == null) {
                throw new APIException("OSDCOMMON0017");
            }
            Row osdStatusRow = remoteOfficeDO.getRow(OSDRemoteOfficeServiceConstants.OSD_RO_STATUS_TABLE_NAME);
            Map remoteOfficeMap = new HashMap();
            remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.REMOTE_OFFICE_NAME, remoteOfficeRow.get(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_NAME_COLUMN_NAME));
            remoteOfficeMap.put("computerName", dsResourceRow.get("NAME"));
            remoteOfficeMap.put("domainName", dsResourceRow.get("DOMAIN_NETBIOS_NAME"));
            // A missing status row counts as disabled; otherwise only a stored "true", in any
            // case, enables OSD.
            Boolean isOSDEnabled = osdStatusRow != null ? Boolean.parseBoolean(osdStatusRow.get(OSDRemoteOfficeServiceConstants.OSD_RO_STATUS_COLUMN_NAME).toString()) : Boolean.FALSE;
            remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.IS_OSD_ENABLED, isOSDEnabled);
            if (isOSDEnabled) {
                Row osdDSRow = remoteOfficeDO.getRow("OSDDSDetails");
                remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.DS_STATUS, osdDSRow.get("DS_STATUS"));
                remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.DS_PXE_SERVER_STATUS, osdDSRow.get("PXE_SERVER_STATUS"));
                remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.DS_PXE_MEDIA_PUBLISH_STATUS, osdDSRow.get("PXE_MEDIA_PUBLISH_STATUS"));
                remoteOfficeMap.put("remarks", osdDSRow.get("REMARKS"));
                // The media name is added only when the loaded object has a PEMediaDetails table.
                if (remoteOfficeDO.containsTable("PEMediaDetails")) {
                    remoteOfficeMap.put(OSDRemoteOfficeServiceConstants.RO_MEDIA_NAME, remoteOfficeDO.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME"));
                }
                List<String> fields = fieldsStr != null ? Arrays.asList(fieldsStr.split(",")) : null;
                if (fields != null && !fields.isEmpty()) {
                    if (fields.contains(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_DETAILS)) {
                        Row policyRORow = remoteOfficeDO.getRow("OSDPolicyToBranchOfficeRel", new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), remoteOfficeID, 0));
                        if (policyRORow != null) {
                            Row policyRow = remoteOfficeDO.getRow(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_TABLE_NAME, new Criteria(Column.getColumn(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_TABLE_NAME, OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_ID_COLUMN_NAME), policyRORow.get(OSDRemoteOfficeServiceConstants.REPLICATION_POLICY_ID_COLUMN_NAME), 0));
                            this.includeReplicationPolicyDetails(policyRow, remoteOfficeMap);
                        }

                    }
                    if (fields.contains("imageRepositories") || fields.contains("driverRepositories")) {
                        this.includeRemoteOfficeRepositories(remoteOfficeID, remoteOfficeDO, fields, remoteOfficeMap);
                    }
                    // Only this method supports applicationRepositoryDetails, and it adds it only
                    // when the HTTP repository table was loaded.
                    if(fields.contains("applicationRepositoryDetails") && remoteOfficeDO.containsTable("OSDHTTPRepositoryDetails")) {
                        Map applicationRepoMap = new ApplicationsService().getApplicationRepositoryDetails(remoteOfficeDO.getRow("OSDHTTPRepositoryDetails"));
                        remoteOfficeMap.put("applicationRepositoryDetails", applicationRepoMap);
                    }
                }
            }
            return remoteOfficeMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Remote Office details..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Publishes the current PXE media to one office by building its PXE zip. The office must exist
     * (OSDCOMMON0015), and its distribution server status must equal DS_INSTALLATION_SUCCESS
     * (OSDCOMMON0018). Its PXE server status must be in PXE_SERVER_LIVE (OSDCOMMON0019). Both
     * statuses are read from the first OSDDSDetails row before either check runs.
     */
    public Map publishPXEMedia(Long remoteOfficeID) {
        try {
            Criteria remoteOfficeCriteria = new Criteria(Column.getColumn(OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_TABLE_NAME, OSDRemoteOfficeServiceConstants.BRANCH_OFFICE_ID_COLUMN_NAME), remoteOfficeID, 0);
            DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDO(remoteOfficeCriteria);
            if (remoteOfficeDO == null || remoteOfficeDO.isEmpty()) {
                throw new APIException("OSDCOMMON0015");
            }
            int dsStatus = Integer.parseInt(remoteOfficeDO.getFirstValue("OSDDSDetails", "DS_STATUS").toString());
            int pxeServerStatus = Integer.parseInt(remoteOfficeDO.getFirstValue("OSDDSDetails", "PXE_SERVER_STATUS").toString());
            if (dsStatus != OSDRemoteOfficeServiceConstants.DS_INSTALLATION_SUCCESS) {
                throw new APIException("OSDCOMMON0018");
            }
            // Accepted PXE statuses are 1, 2 and 3. For example, status 4 or any negative value is
            // rejected, while 3 passes.
            if (IntStream.of(OSDRemoteOfficeServiceConstants.PXE_SERVER_LIVE).noneMatch(x -> x == pxeServerStatus)) {
                throw new APIException("OSDCOMMON0019");
            }
            // The media already published is looked up and zipped for this office with the "pxe"
            // kind.
            Long hostedPXEMedia = OSDPEMediaUtil.getInstance().getPublishedPxeMediaId();
            OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(hostedPXEMedia, remoteOfficeID, "pxe");
            Map responseMap = new HashMap();
            responseMap.put(OSDRemoteOfficeServiceConstants.IS_RO_PXE_MEDIA_PUBLISH_INITIATED, true);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while publishing PXE media to Remote Office..", e);
            throw new WebApplicationException();
        }
    }

}
