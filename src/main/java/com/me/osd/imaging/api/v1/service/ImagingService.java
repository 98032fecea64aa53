/*
 * Serves the imaging REST layer by reading image, partition, replication and progress rows through
 * ImagingUtil queries and flattening them into plain maps and lists for JSON responses. It also
 * drives the lifecycle actions on images and replications: stop, pause, resume, retry, delete,
 * move and replicate. Each of these loads the current row, checks its status, contacts the agent
 * or the remote-office utility, then updates the persisted row and logs an event. Public methods
 * facing the web layer turn APIException into WebApplicationException with an error response,
 * while helpers throw APIException for their callers to translate. Image file paths are rebuilt
 * everywhere by joining a repository storage location, a backslash and the image name plus
 * ".osdi".
 */
package com.me.osd.imaging.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.common.api.v1.service.ResourceService;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state; the only fields are a logger and three service objects, so one
 * instance can serve every call. Methods returning Map or List build new collections on each call.
 * Nothing is cached between calls except what the collaborating utilities keep themselves.
 */
public class ImagingService
{
    /**
     * Shared logger; each failure that is turned into a generic API error or an empty result is
     * logged here at WARNING first, so the stack trace stays in the server log even though the
     * client sees only an error code.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Used only by getNextImageName to produce the next default image name.
     */
    OSDCommonService commonService = new OSDCommonService();
    /**
     * Supplies share-path validation for image files (validateImageFilePath,
     * moveImageToRepository) and remote-office repository validation for replication requests.
     */
    RepositoryService repositoryService = new RepositoryService();
    /**
     * Adds the resource-level keys that getImagedComputerDetails merges into the imaged-computer
     * map.
     */
    ResourceService resourceService = new ResourceService();

    /**
     * Returns three flags about the requested partitions of one image, or throws. It loads the
     * image's partitions restricted to the given IDs and demands that every requested ID matched a
     * row. For example, asking for IDs 5, 6 and 7 when only 5 and 6 belong to the image gives two
     * ImagePartitions rows against a list size of three, so OSDIMAGE0002 is thrown. Database
     * failures while testing the matched rows become GENERIC0005 carrying the original message.
     */
    public Map validateSuccessfulImageWithPartitions(Long imageID, List partitionIDs) throws APIException
    {
        // A zero or negative image ID is rejected with the same missing-parameter code as null;
        // the array passed to APIException names the offending parameter for the message.
        if (imageID == null || imageID <= 0) {
            throw new APIException("GENERIC0003", null, new String[]{"imageID"});
        } else if(partitionIDs == null || partitionIDs.isEmpty()){
            throw new APIException("GENERIC0003", null, new String[]{"partitionIDs"});
        }
        // Both conditions go into one criteria, so the DataObject holds only this image and only
        // partitions whose ID is in the supplied list.
        Criteria imagePartitionCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
        imagePartitionCriteria = imagePartitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions","PARTITION_ID"), partitionIDs.toArray(), 8));
        DataObject imageDO = ImagingUtil.getInstance().getImagePartitionDO(imagePartitionCriteria);
        // No rows at all means the image ID itself is unknown or none of the partitions matched
        // it; both cases report OSDIMAGE0001.
        if(imageDO.isEmpty()){
            throw new APIException("OSDIMAGE0001");
        }
        // Compares request size with matched rows, so a list repeating an ID also fails here: [5,
        // 5, 7] has size 3 but can match at most two distinct partition rows.
        if(partitionIDs.size() != imageDO.size("ImagePartitions")){
            throw new APIException("OSDIMAGE0002");
        }
        try{
            // PARTITION_TYPE 1 is the value getPartitionTypes labels with the
            // osd.common.OS_PARTITION key.
            Criteria osPartitionCriteria = new Criteria(Column.getColumn("ImagePartitions", "PARTITION_TYPE"),1, 0);
            // Narrows the OS-partition criteria to encrypted rows; both criteria are used only to
            // look up rows in the DataObject already loaded, not to query the database again.
            Criteria encryptedOSPartitionCriteria = osPartitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "IS_ENCRYPTED"),true, 0));
            Map responseMap = new HashMap();
            // Always true once this point is reached, because the two checks above throw
            // otherwise.
            responseMap.put("isImagePartitions", true);
            // getRow returns a matching row or null, so each flag is a presence test limited to
            // the partitions the caller asked for, not every partition of the image.
            responseMap.put("isOSPartition", imageDO.getRow("ImagePartitions", osPartitionCriteria) != null);
            responseMap.put("isEncryptedOSPartition", imageDO.getRow("ImagePartitions", encryptedOSPartitionCriteria) != null);
            return responseMap;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while validating images with partitions..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Builds the template view of an image from a DataObject that must already hold ImageDetails
     * and ShareRepository rows; a null or incomplete object gives OSDTEMPLATE0002. When
     * ImageReplicationDetails is present, the row-based helper takes availability from the
     * replication instead of the image row. Specific APIExceptions pass through unchanged and any
     * other failure becomes GENERIC0005.
     */
    public Map getImageDetailsForTemplate(DataObject templateDO) throws APIException
    {
        try{
            if(templateDO == null || !templateDO.containsTable("ImageDetails") || !templateDO.containsTable("ShareRepository")){
                throw new APIException("OSDTEMPLATE0002");
            }
            Row imageRow = templateDO.getRow("ImageDetails");
            Row repoRow = templateDO.getRow("ShareRepository");
            Row roRow = templateDO.getRow("BranchOfficeDetails");
            Row replicationRow = null;
            // The replication row is optional; leaving it null makes the helper look up every
            // completed replication and list them instead of reporting a single remote copy.
            if(templateDO.containsTable("ImageReplicationDetails")){
                replicationRow = templateDO.getRow("ImageReplicationDetails");
            }
            Map imageMap = getImageDetailsForTemplate(imageRow, repoRow, roRow, replicationRow);
            return imageMap;
        }catch(APIException e){
            throw e;
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting image details for template..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }
    
    /**
     * Row-level builder shared by template, listing and detail lookups. It computes the .osdi path
     * and availability, then copies image, repository and office columns into fixed response keys.
     * With a replication row it describes that one replicated copy; without one it queries
     * replications with REPLICATION_STATUS 1 and adds an imageReplicatedDetails list. That query
     * runs once per image, so listing many images issues one extra query each.
     */
    private Map getImageDetailsForTemplate(Row imageRow, Row repoRow, Row roRow, Row replicationRow) throws DataAccessException
    {
        Map imageMap = new HashMap();
        String imageName = imageRow.get("IMAGE_NAME").toString();
        String sharePath = repoRow.get("STORAGE_LOCATION").toString();
        // A separator is added only when the last character is not a backslash: lastIndexOf equals
        // length-1 exactly when the path ends with one. So \\srv\share and \\srv\share\ both lead,
        // for image win10, to \\srv\share\win10.osdi.
        String imagePath = (sharePath.lastIndexOf("\\")==(sharePath.length()-1)? sharePath : sharePath+"\\") + imageName + ".osdi";
        // IS_IMAGE_AVAILABLE is parsed from its string form, so anything other than "true" in any
        // letter case reads as false.
        Boolean isImageAvailable = Boolean.parseBoolean(imageRow.get("IS_IMAGE_AVAILABLE").toString());
        if(replicationRow != null){
            // For a replicated copy only IMAGE_STATUS equal to 1 counts as available, and this
            // replaces the value taken from the image row.
            isImageAvailable = (Integer.parseInt(replicationRow.get("IMAGE_STATUS").toString()) == 1);
        }else{
            List replicatedROList = new ArrayList();
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageRow.get("IMAGE_ID"), 0);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, 0));
            // Loads the remote-office view for the image, limited to replications with
            // REPLICATION_STATUS 1.
            DataObject imageDO = ImagingUtil.getInstance().getROImageDO(imageCriteria);
            Iterator replicatedRORows = imageDO.getRows("BranchOfficeDetails");
            while(replicatedRORows.hasNext()){
                Row replicatedRORow = (Row) replicatedRORows.next();
                // Walks office to relation row to repository so each listed office shows the
                // storage location it holds the copy in; the relation and repository rows are
                // taken from the same DataObject, not queried again.
                Row replicatedRORepoMappingRow = imageDO.getRow("ShareRepoToBranchOfficeRel",new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID"),replicatedRORow.get("BRANCH_OFFICE_ID"),0));
                Row replicatedRORepoRow = imageDO.getRow("ShareRepository",new Criteria(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"),replicatedRORepoMappingRow.get("SHARE_REPOSITORY_ID"),0));
                Map replicatedROMap = new HashMap();
                replicatedROMap.put("remoteOfficeID", replicatedRORow.get("BRANCH_OFFICE_ID"));
                replicatedROMap.put("remoteOfficeName", replicatedRORow.get("BRANCH_OFFICE_NAME"));
                replicatedROMap.put("repositoryPath", replicatedRORepoRow.get("STORAGE_LOCATION"));
                replicatedROList.add(replicatedROMap);
            }
            // Present only when no replication row was given; callers passing a replication row
            // get no imageReplicatedDetails key.
            imageMap.put("imageReplicatedDetails", replicatedROList);
        }
        imageMap.put("imageID", imageRow.get("IMAGE_ID"));
        imageMap.put("imageName", imageName);
        imageMap.put("osName", imageRow.get("CAPTURED_OS"));
        imageMap.put("imageSize", imageRow.get("IMAGE_SIZE"));
        imageMap.put("isImageAvailable", isImageAvailable);
        // IMAGE_TYPE 2 is the value getImageCreationStatus selects for the "offline" filter.
        imageMap.put("isOfflineImage", Integer.parseInt(imageRow.get("IMAGE_TYPE").toString()) == 2);
        imageMap.put("repositoryID", repoRow.get("SHARE_REPOSITORY_ID"));
        imageMap.put("repositoryName", repoRow.get("SHARE_REPOSITORY_NAME"));
        imageMap.put("repositoryPath", sharePath);
        imageMap.put("imagePath", imagePath);
        imageMap.put("imageCreatedBy", imageRow.get("IMAGE_CREATED_BY"));
        // Office keys describe the office owning the image's repository (or the replication's
        // office when the DataObject came from a replication query).
        imageMap.put("remoteOfficeID", roRow.get("BRANCH_OFFICE_ID"));
        imageMap.put("remoteOfficeName", roRow.get("BRANCH_OFFICE_NAME"));
        return imageMap;
    }

    /**
     * The success criteria is passed in here; getImages adds the active-image criteria on top.
     */
    public List getAllSuccessFullImages()
    {
        return getImages(ImagingUtil.getInstance().getImageSuccessCriteria());
    }

    /**
     * Lists image maps for the given criteria, ANDed with the active-image criteria. A null
     * criteria is passed on unchanged, without the active filter. For each image row it resolves
     * the repository by IMAGE_LOCATION_ID, the relation row by repository ID and the office by
     * that row, all within one DataObject. A DataAccessException is logged and whatever was
     * collected so far is returned, possibly an empty list, instead of an error.
     */
    public List getImages(Criteria criteria)
    {
        List imagesList = new ArrayList();
        try{
            criteria = ((criteria!=null)? criteria.and(ImagingUtil.getInstance().getImageActiveCriteria()) : criteria);
            DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(criteria);
            Iterator imageIte = imageDO.getRows("ImageDetails");
            while(imageIte.hasNext()){
                Row imageRow = (Row) imageIte.next();
                // IMAGE_LOCATION_ID holds the repository ID, which is how an image is tied to its
                // share.
                Row repoRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"),imageRow.get("IMAGE_LOCATION_ID"),0));
                Row repoRORow = imageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","SHARE_REPOSITORY_ID"),repoRow.get("SHARE_REPOSITORY_ID"),0));
                Row roRow = imageDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"),repoRORow.get("BRANCH_OFFICE_ID"),0));
                // No replication row is passed, so each entry carries the list of completed
                // replications for that image.
                Map imageMap = getImageDetailsForTemplate(imageRow, repoRow, roRow, null);
                imagesList.add(imageMap);
            }
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while fetching successfully created images...", e);
        }
        return imagesList;
    }

    /**
     * Filters images by the office owning their repository; a null imageStatus adds no status
     * filter, leaving only the active-image filter applied in getImages.
     */
    public List getRemoteOfficeImages(Long remoteOfficeID, Integer imageStatus)
    {
        Criteria roImageCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID"),remoteOfficeID,0);
        if(imageStatus != null){
            roImageCriteria = roImageCriteria.and(new Criteria(Column.getColumn("ImageDetails","IMAGE_STATUS"),imageStatus,0));
        }
        return getImages(roImageCriteria);
    }

    /**
     * Reports whether any active image of the requested type exists and, if so, whether at least
     * one of those is successful. "online" filters IMAGE_TYPE 1, "offline" IMAGE_TYPE 2, and null
     * or any other string applies no type filter. isImageCreatedSuccessfully is present only when
     * some image was found, while isImageCreationTried is always written, even after a logged
     * database failure.
     */
    public Map getImageCreationStatus(String imageType)
    {
        Map imageMap = new HashMap();
        Boolean isImageCreationTried = false;
        try{
            Criteria criteria = null;
            // Switching on a null String throws NullPointerException, so the null check must stay
            // in front of the switch.
            if(imageType != null){
                switch(imageType){
                    case "online":
                        criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_TYPE"), 1, 0);
                        break;
                        
                    case "offline":
                        criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_TYPE"), 2, 0);
                        break;
                }
            }
            DataObject imageDO = ImagingUtil.getInstance().getActiveImageDO(criteria);
            // Any active image row, successful or not, counts as an attempt.
            if(imageDO != null && !imageDO.isEmpty()){
                isImageCreationTried = true;
                // Reuses the shared success criteria to search only the rows already loaded.
                Row imageRow = imageDO.getRow("ImageDetails", ImagingUtil.getInstance().getImageSuccessCriteria());
                Boolean isImageCreationSuccess = (imageRow != null);
                imageMap.put("isImageCreatedSuccessfully", isImageCreationSuccess);
            }
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Image creation status", e);
        }
        imageMap.put("isImageCreationTried", isImageCreationTried);
        return imageMap;
    }

    /**
     * Resolves one image for a template deployed to a given office. It first looks for the image
     * stored in a repository of that office; if nothing is found it falls back to the office's
     * replication view with the same criteria. The chosen DataObject then goes through the
     * DataObject-level builder, so a replication-based result reports availability from the
     * replication status.
     */
    public Map getROImageDetailsForTemplate(Long imageID, Long roID) throws APIException
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0));
            DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(imageCriteria);
            // The fallback query also runs when the first call returns null, so the builder never
            // receives null from this path unless the second query also returns null.
            imageDO = ((imageDO == null || imageDO.isEmpty()) ? ImagingUtil.getInstance().getROImageDO(imageCriteria) : imageDO);
            return getImageDetailsForTemplate(imageDO);
        }catch(APIException e){
            throw e;
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting RO image details for template..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Web-facing lookup of the machine an image was captured from. An unknown image becomes an
     * OSDIMAGE0001 error response; any other failure is logged and surfaces as a plain
     * WebApplicationException.
     */
    public Map getImagedComputerDetails(Long imageID)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = ImagingUtil.getInstance().getImageDomainDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            return getImagedComputerDetails(imageDO);
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting Imaged Computer details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Builds disk and firmware details from the ImageDetails row when that table is present, then
     * merges in the resource details from resourceService. Because putAll runs last, any key also
     * produced by the resource service overrides the one set here. Numeric columns are parsed from
     * their string form, so a null column makes the call throw.
     */
    public Map getImagedComputerDetails(DataObject imageDO) throws Exception
    {
        Map imagedComputerMap = new HashMap();
        if(imageDO.containsTable("ImageDetails")){
            Long diskSize = Long.parseLong(imageDO.getFirstValue("ImageDetails", "HARD_DISK_SIZE").toString());
            // A negative HARD_DISK_SIZE is shown as "--"; zero and above go through the byte
            // formatter.
            String diskSizeStr = (diskSize >= 0) ? SYMClientUtil.convertBytesToGBorMB(diskSize) : "--";
            imagedComputerMap.put("diskSize", diskSizeStr);

            Long diskDriveType = Long.parseLong(imageDO.getFirstValue("ImageDetails", "DISK_DRIVE_TYPE").toString());
            // The numeric drive type is turned into a display name by OSDUtil rather than returned
            // raw.
            imagedComputerMap.put("diskDriveType", OSDUtil.getInstance().getDiskDriveTypeName(diskDriveType));

            imagedComputerMap.put("diskStyle", imageDO.getFirstValue("ImageDetails","DISK_STYLE").toString());
            imagedComputerMap.put("biosMode", imageDO.getFirstValue("ImageDetails","BIOS_MODE").toString());

            Integer secureBootMode = Integer.parseInt(imageDO.getFirstValue("ImageDetails","SECURE_BOOT").toString());
            // 0 = off, 1 = on, anything else is unknown
            String secureBootModeStr = (secureBootMode == 0) ? I18N.getMsg("osd.common.OFF") : (secureBootMode == 1) ? I18N.getMsg("osd.common.ON") : "--";
            imagedComputerMap.put("secureBootMode", secureBootModeStr);
        }
        // Runs whether or not ImageDetails was present, so a DataObject without it still yields
        // the resource keys.
        imagedComputerMap.putAll(resourceService.getResourceDetails(imageDO));
        return imagedComputerMap;
    }

    /**
     * Turns ImagePartitions rows into partition maps, optionally enriched with shrink and
     * deployment settings from tables loaded in the same DataObject. A DataObject without
     * ImagePartitions is treated as an error (GENERIC0005) rather than an empty list. Shrink data
     * appears only when a ShrinkPartitionDetails row exists with SHRINK_STATUS 1, 2 or -2.
     * Deployment keys appear only when DeploymentPartitions was loaded, which lets the same method
     * serve image details and deployment templates.
     */
    public List getPartitionsList(DataObject partitionDO) throws APIException
    {
        try{
            if(!partitionDO.containsTable("ImagePartitions")){
                osdLogger.log(Level.WARNING, "No partitions to fetch...");
                throw new APIException("GENERIC0005");
            }
            List partitionsList = new ArrayList();
            Iterator partitionsIte = partitionDO.getRows("ImagePartitions");
            while(partitionsIte.hasNext()){
                Row partitionRow = (Row) partitionsIte.next();
                Map partitionMap = new HashMap();
                partitionMap.put("partitionID", partitionRow.get("PARTITION_ID"));
                partitionMap.put("partitionName", partitionRow.get("PARTITION_NAME"));
                partitionMap.put("partitionLetter", partitionRow.get("PARTITION_LETTER"));
                partitionMap.put("fileSystem", partitionRow.get("PARTITION_FILE_TYPE"));
                partitionMap.put("partitionType", partitionRow.get("PARTITION_TYPE"));
                partitionMap.put("isEncrypted", partitionRow.get("IS_ENCRYPTED"));
                partitionMap.put("totalSpace", partitionRow.get("PARTITION_CAPACITY"));
                partitionMap.put("usedSpace", partitionRow.get("PARTITION_USED_SPACE"));
                Boolean isPartitionShrunk = false;
                // Shrink rows are matched by partition ID within the loaded DataObject; a
                // partition without such a row keeps isPartitionShrunk false and gets no
                // sizeAfterShrunk key.
                Criteria shrinkPartitionCriteria = new Criteria(Column.getColumn("ShrinkPartitionDetails","PARTITION_ID"), partitionRow.get("PARTITION_ID"), 0);
                Row shrinkPartitionRow = partitionDO.getRow("ShrinkPartitionDetails",shrinkPartitionCriteria);
                if(shrinkPartitionRow != null){
                    int shrinkStatus = Integer.parseInt(shrinkPartitionRow.get("SHRINK_STATUS").toString());
                    // shrinkStatus is never reassigned, which keeps it effectively final as the
                    // lambda requires; for example status 2 matches and adds sizeAfterShrunk,
                    // status 3 does not.
                    if(IntStream.of(1, 2, -2).anyMatch(x -> x == shrinkStatus)){
                        isPartitionShrunk = true;
                        partitionMap.put("sizeAfterShrunk", shrinkPartitionRow.get("SIZE_AFTER_SHRINK"));
                    }
                }
                partitionMap.put("isPartitionShrunk", isPartitionShrunk);
                // The whole deployment block is skipped for plain image lookups, so those maps
                // have no isPartitionOverwrite key.
                if(partitionDO.containsTable("DeploymentPartitions")){
                    Criteria deploymentPartitionCriteria = new Criteria(Column.getColumn("DeploymentPartitions", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), 0);
                    Row deploymentPartitionRow = partitionDO.getRow("DeploymentPartitions",deploymentPartitionCriteria);
                    Criteria partitionSettingsCriteria = new Criteria(Column.getColumn("PartitionSettings", "DEPLOYMENT_PARTITION_ID"), deploymentPartitionRow.get("DEPLOYMENT_PARTITION_ID"), 0);
                    Row partitionSettingsRow = partitionDO.getRow("PartitionSettings",partitionSettingsCriteria);
                    Boolean isPartitionOverwrite = false;
                    // The -1 default is not sent: partitionNumber is added only when
                    // isPartitionOverwrite is true, and that is set only together with a parsed
                    // TARGET_PARTITION_NUMBER.
                    int partitionNumber = -1;
                    if(partitionSettingsRow != null){
                        // PartitionSettings PARTITION_TYPE 1 marks the partition as overwritten;
                        // any other value, or no settings row, leaves it false.
                        isPartitionOverwrite = Integer.parseInt(partitionSettingsRow.get("PARTITION_TYPE").toString()) == 1;
                        partitionNumber = Integer.parseInt(partitionSettingsRow.get("TARGET_PARTITION_NUMBER").toString());
                    }
                    partitionMap.put("isPartitionOverwrite", isPartitionOverwrite);
                    if(isPartitionOverwrite){
                        partitionMap.put("partitionNumber", partitionNumber);
                    }
                }
                partitionsList.add(partitionMap);
            }
            return partitionsList;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting partition details..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Web-facing partition list for one image; an unknown image and a missing ImagePartitions
     * table both reach the client as error responses, since getPartitionsList already converts
     * database failures to APIException.
     */
    public List getPartitionsForImage(Long imageID)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = ImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            return getPartitionsList(imageDO);
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Lists every value in ImagingServiceConstants.PARTITION_TYPES with a localized label; 0, 1
     * and 2 have labels, and any other value would get an empty label. Hashtable is used for each
     * entry, so neither key nor value may be null.
     */
    public List getPartitionTypes()
    {
        try{
            List<Hashtable> partitionTypesList = new ArrayList();
            for(Integer partitionType : ImagingServiceConstants.PARTITION_TYPES){
                Hashtable partitionTypeHash = new Hashtable();
                String partitionTypeLabel = "";
                switch(partitionType){
                    case 0:
                        partitionTypeLabel = I18N.getMsg("osd.common.NORMAL_PARTITION");
                        break;
                        
                    case 1:
                        partitionTypeLabel = I18N.getMsg("osd.common.OS_PARTITION");
                        break;
    
                    case 2:
                        partitionTypeLabel = I18N.getMsg("osd.common.INTERNAL_PARTITION");
                        break;
                }
                partitionTypeHash.put("partitionType", partitionType);
                partitionTypeHash.put("partitionTypeLabel", partitionTypeLabel);
                partitionTypesList.add(partitionTypeHash);
            }
            return partitionTypesList;
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting available Post deployment SID actions...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Counts the images held in a repository. It counts all ImageDetails rows located there, with
     * no status filter added here. For repositories of offices other than 1 it also adds the
     * ImageReplicationDetails rows targeting the repository; for example 3 stored images and 2
     * replications give 5. A database failure is logged and the count reached so far is returned.
     */
    public Integer getImagesInRepository(Long repositoryID, Long remoteOfficeID) throws APIException
    {
        Integer imageCount = 0;
        try{
            DataObject imagesDO = ImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, 0));
            if(!imagesDO.isEmpty()){
                imageCount += imagesDO.size("ImageDetails");
            }
            // Office 1 is the same value validateImage and validateImagesForReplication require of
            // the image's own office; for it, replication rows are not counted.
            if(remoteOfficeID.longValue() != 1L){
                DataObject imageReplicationDO = OSDCommonUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails","SHARE_REPOSITORY_ID"), repositoryID, 0));
                if(!imageReplicationDO.isEmpty()){
                    imageCount += imageReplicationDO.size("ImageReplicationDetails");
                }
            }
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting images count in repository...", e);
        }
        return imageCount;
    }

    /**
     * True when any image in the repository has IMAGE_STATUS 2, the only status pauseImageCreation
     * accepts. Database errors are not caught here.
     */
    public Boolean isImageCreationProgressInRepository(Long repositoryID) throws APIException
    {
        Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 2, 0));
        DataObject imagesDO = ImagingUtil.getInstance().getImageDO(criteria);
        return (imagesDO != null && !imagesDO.isEmpty());
    }

    /**
     * Stops image creation for an image whose status is 2 or 4. The order matters: the request is
     * sent to the agent before the row changes, so a failed send leaves the status untouched.
     * After the send the row is set to status 7 with a stopping remark and persisted. The image
     * file is then removed from the share and an event logged. Event logging failures are
     * swallowed inside the logger.
     */
    public Map stopImageCreation(Long imageID, User user)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            // Any other status gives OSDIMAGE0025 before the agent is contacted.
            if(imageStatus != 2 && imageStatus != 4) {
                throw new APIException("OSDIMAGE0025");
            }
            Map imageMap = new HashMap();
            // The agent address depends on the image type; see getClientIDForImage.
            Long clientID = getClientIDForImage(imageDO);
            // Checked before building the request so an offline agent yields OSDRESOURCE0004 with
            // no state change.
            if(!OSDAgentUtil.getInstance().isAgentReachable(clientID))
            {
                throw new APIException("OSDRESOURCE0004");
            }

            // The second argument selects the action sent to the agent: 2 here, 3 for pause, 4 for
            // resume and 17 for retry.
            String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 2);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
            imageDO.set("ImageDetails", "IMAGE_STATUS", 7);
            imageDO.set("ImageDetails", "REMARKS", I18N.getMsg("osd.imgLib.imaging.STOPPING_IMAGE"));
            OSDCommonUtil.getInstance().getPersistence().update(imageDO);
            // Runs after the database update, so the file is removed only once the stop has been
            // recorded.
            OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
            imageMap.put("isImageStopRequestSent", true);
            // The name is read from the DataObject already loaded, so no further query is needed
            // for the event text.
            logImageCreationStoppedEvent(imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString(), user);
            return imageMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting stopping Image creation...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Pauses creation: only status 2 is accepted (OSDIMAGE0003 otherwise); after a reachable agent
     * receives action 3 the row becomes status 6 with a pausing remark. No event is logged for
     * pause.
     */
    public Map pauseImageCreation(Long imageID)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            if(imageStatus != 2) {
                throw new APIException("OSDIMAGE0003");
            }
            Map imageMap = new HashMap();
            Long clientID = getClientIDForImage(imageDO);
            if(!OSDAgentUtil.getInstance().isAgentReachable(clientID))
            {
                throw new APIException("OSDRESOURCE0004");
            }

            String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 3);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
            imageDO.set("ImageDetails", "IMAGE_STATUS", 6);
            imageDO.set("ImageDetails", "REMARKS", I18N.getMsg("osd.imgLib.imaging.PAUSING_IMAGE"));
            OSDCommonUtil.getInstance().getPersistence().update(imageDO);
            imageMap.put("isImagePauseRequestSent", true);
            return imageMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting pausing Image creation...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Resumes creation: only status 4 is accepted (OSDIMAGE0004 otherwise); after the agent
     * receives action 4 the row becomes status 8 with a resuming remark. As with pause, no event
     * is logged.
     */
    public Map resumeImageCreation(Long imageID)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            if(imageStatus != 4) {
                throw new APIException("OSDIMAGE0004");
            }
            Map imageMap = new HashMap();
            Long clientID = getClientIDForImage(imageDO);
            if(!OSDAgentUtil.getInstance().isAgentReachable(clientID))
            {
                throw new APIException("OSDRESOURCE0004");
            }

            String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 4);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, requestJSON);
            imageDO.set("ImageDetails", "IMAGE_STATUS", 8);
            imageDO.set("ImageDetails", "REMARKS", I18N.getMsg("osd.imgLib.imaging.RESUMING_IMAGE"));
            OSDCommonUtil.getInstance().getPersistence().update(imageDO);
            imageMap.put("isImageResumeRequestSent", true);
            return imageMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting resuming Image creation...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Retries creation of an image with status 0 (OSDIMAGE0005 otherwise). Unlike stop, pause and
     * resume, the action-17 request goes through processImageDetails with the OSD resource ID
     * rather than being sent to the agent directly. A failure there is caught,
     * updateImageReCreationFailed is called and the response reports isImageRetryRequestSent false
     * rather than an error. The retry event is logged in both cases.
     */
    public Map retryImageCreation(Long imageID, User user)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = ImagingUtil.getInstance().getImageResourceDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            if(imageStatus != 0) {
                throw new APIException("OSDIMAGE0005");
            }
            Map imageMap = new HashMap();
            // The resource ID is read before the reachability check because processImageDetails
            // needs it along with the client ID.
            Long osdResourceID = Long.parseLong(imageDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID").toString());
            Long clientID = getClientIDForImage(imageDO);
            if(!OSDAgentUtil.getInstance().isAgentReachable(clientID))
            {
                throw new APIException("OSDRESOURCE0004");
            }
            String requestJSON = OSDImagingUtil.getInstance().getRequestJSON(imageID, 17);
            Boolean isRetryRequestSent = false;
            // Status 9 and the retrying remark are written only after processImageDetails returns
            // without throwing.
            try{
                OSDImagingUtil.getInstance().processImageDetails(requestJSON, osdResourceID, clientID);
                imageDO.set("ImageDetails", "IMAGE_STATUS", 9);
                imageDO.set("ImageDetails", "REMARKS", I18N.getMsg("osd.imgLib.imaging.RETRYING_IMAGE"));
                OSDCommonUtil.getInstance().getPersistence().update(imageDO);
                isRetryRequestSent = true;
            }catch(Exception e){
                OSDImagingUtil.getInstance().updateImageReCreationFailed(imageID);
            }
            imageMap.put("isImageRetryRequestSent", isRetryRequestSent);
            logImageCreationRetryEvent(imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString(), user);
            return imageMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting retrying Image creation...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Picks the agent ID for an image: IMAGE_TYPE 1 uses the OSDResource ID, every other type uses
     * the TIMESTAMP value of the image row. The values are cast to Long, so a ClassCastException
     * is not caught here and reaches the caller's general catch, which returns a plain
     * WebApplicationException.
     */
    private Long getClientIDForImage(DataObject imageDO) throws APIException
    {
        try{
            Long clientID = null;
            int imageType = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_TYPE").toString());
            if(imageType == 1){
                clientID = (Long) imageDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
            }else{
                clientID = (Long) imageDO.getFirstValue("ImageDetails", "TIMESTAMP");
            }
            return clientID;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting client ID for Image..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Single-ID entry point; it wraps the ID in a list so single and batch deletes share one path.
     */
    public Map deleteImage(Long imageID, User user)
    {
        try{
            List imageIDList = new ArrayList();
            imageIDList.add(imageID);
            return deleteImage(imageIDList, user);
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Batch entry point; the "imageIDs" value is cast to ArrayList and passed to the shared
     * delete.
     */
    public Map deleteImage(Map imageMap, User user)
    {
        try{
            if(!imageMap.containsKey("imageIDs")){
                throw new APIException("GENERIC0003", null, new String[]{"imageIDs"});
            }
            List imageIDList = (ArrayList) imageMap.get("imageIDs");
            return deleteImage(imageIDList, user);
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Deletes a batch of images as a whole: if any image is used by a template with STATUS 1, or
     * has a replication whose status is in NON_TERMINATED_REPLICATIONS, nothing is deleted.
     * Otherwise replications are marked deleted, each image's share file and log folder are
     * removed, and the images get STATUS 2. One update then persists both the image and
     * replication changes because they were made on the same DataObject. Rows are kept with a
     * status change rather than removed.
     */
    private Map deleteImage(List imageList, User user) throws APIException
    {
        try{
            // A missing ID in the list is not reported; OSDIMAGE0001 is thrown only when none of
            // the IDs match.
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageList.toArray(), 8);
            DataObject imageDO = ImagingUtil.getInstance().getImageUsageDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            // Searches the usage DataObject across all images in the batch, so one blocking
            // template stops the whole request with OSDIMAGE0006.
            Row templateRow = imageDO.getRow("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate","STATUS"),1,0));
            if(templateRow != null){
                throw new APIException("OSDIMAGE0006");
            }
            Row replicationRow = imageDO.getRow("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails","REPLICATION_STATUS"),ImagingServiceConstants.NON_TERMINATED_REPLICATIONS,8));
            if(replicationRow != null){
                throw new APIException("OSDIMAGE0007");
            }
            Map imageMap = new HashMap();
            // Names are collected before any change so the event text lists every deleted image.
            List imageNamesToDelete = DBUtil.getColumnValuesAsList(imageDO.getRows("ImageDetails"), "IMAGE_NAME");
            // Runs first; if it throws, no file, log folder or row has been changed yet.
            deleteReplicatedImages(imageDO);
            Iterator<Row> imageIte = imageDO.getRows("ImageDetails");
            while(imageIte.hasNext()){
                Long imageID = Long.parseLong(imageIte.next().get("IMAGE_ID").toString());
                OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
                deleteImagingLogs(imageID);
            }
            // Only the in-memory DataObject is changed here; the update on the next line writes it
            // together with the replication changes.
            imageDO.set("ImageDetails", "STATUS", 2);
            OSDCommonUtil.getInstance().getPersistence().update(imageDO);
            imageMap.put("isImageDeleted", true);
            logImageDeletedEvent(imageNamesToDelete, user);
            return imageMap;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while deleting image..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Tells each remote office that a replication was deleted, then marks every
     * ImageReplicationDetails row in the DataObject with status -2, a deleted remark and the
     * current time. The marks stay in memory; the caller must persist the DataObject, as
     * deleteImage does. Every failure, including the OSDIMAGE0001 thrown for a missing image or
     * relation row, is rewrapped as GENERIC0005 with the original message.
     */
    public Boolean deleteReplicatedImages(DataObject imageDO) throws APIException{
        try{
            Iterator replicationIte = imageDO.getRows("ImageReplicationDetails");
            while(replicationIte.hasNext()){
                Row replicationRow = (Row) replicationIte.next();
                Row imageRow = imageDO.getRow("ImageDetails",new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"),replicationRow.get("IMAGE_ID"),0));
                // The relation row gives the office that holds the replicated copy; it is matched
                // by the replication's target repository.
                Row roRow = imageDO.getRow("ShareRepoToBranchOfficeRel",new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","SHARE_REPOSITORY_ID"),replicationRow.get("SHARE_REPOSITORY_ID"),0));
                if(replicationRow == null || imageRow == null || roRow == null){
                    throw new APIException("OSDIMAGE0001");
                }
                OSDRemoteOfficeUtil.getInstance().handleJSONForDeletedImageReplications(replicationRow, imageRow, roRow);
            }
            // Guarded because an image batch with no replications has no such table, and setting a
            // column on an absent table is avoided.
            if(imageDO.containsTable("ImageReplicationDetails")){
                imageDO.set("ImageReplicationDetails", "REPLICATION_STATUS", -2);
                imageDO.set("ImageReplicationDetails", "REMARKS", I18N.getMsg("osd.ro.imagereplication.DELETED"));
                imageDO.set("ImageReplicationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
            }
            return Boolean.TRUE;
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Replicated images..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Removes an image's log folder if it exists and records the removal. The folder size is
     * measured before deletion because it cannot be measured afterwards and is stored in the
     * deletion entry. A folder that still exists after deletion is logged at INFO; the entry and
     * the success line are written after that check in either case.
     */
    private void deleteImagingLogs(Long imageID)
    {
        File file = new File(getImagingLogsFolder(imageID));
        if(OSDLogUtil.getInstance().isFileAvailableEx(file)){
            Long logFolderSize = FileUtils.sizeOfDirectory(file);
            OSDLogUtil.getInstance().deleteDirectory(file);
            if (OSDLogUtil.getInstance().isFileAvailableEx(file)) {
                osdLogger.log(Level.INFO, "Imaging log deletion failed for Image ID "+imageID);
            }
            OSDLogUtil.getInstance().addLogDeletionEntry(1, imageID, 0L, 0L, logFolderSize);
            osdLogger.log(Level.INFO, "Imaging log deleted successfully for Image ID "+imageID);
        }
    }

    /**
     * Builds installation path/logs/osDeployer/imagingLogs/<imageID> with the platform separator;
     * the same folder is used for reading, listing and deleting logs.
     */
    private String getImagingLogsFolder(Long imageID)
    {
        return OSDUtil.getInstance().getServerInstallationPath()+File.separator+ "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" +File.separator+imageID;
    }

    /**
     * Web-facing request to replicate one image to one or more offices. It checks required keys,
     * validates the office repositories, and reads the on-demand flag; an on-demand request also
     * requires dataTransferRate. It then validates the image for replication before building the
     * request, so invalid input never creates replication records.
     */
    public Map initiateImageReplication(Long imageID, Map imageReplicationMap, User user)
    {
        try{
            // Only the first missing key is reported: remoteOfficeDetails is checked before
            // isOnDemandReplication.
            String missingParam = (!imageReplicationMap.containsKey("remoteOfficeDetails"))? "remoteOfficeDetails" : (!imageReplicationMap.containsKey("isOnDemandReplication") ? "isOnDemandReplication" : null);
            if(missingParam != null){
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }

            List remoteOfficeList = (List) imageReplicationMap.get("remoteOfficeDetails");
            repositoryService.validateRemoteOfficeRepositories(remoteOfficeList);
            // Boolean.parseBoolean of the string form accepts only "true" in any letter case; any
            // other value means a scheduled replication.
            Boolean isOnDemandReplication = Boolean.parseBoolean(imageReplicationMap.get("isOnDemandReplication").toString());
            // Scheduled replications carry -1 as the rate; only on-demand ones require a value.
            Long dataTransferRate = -1L;
            if(isOnDemandReplication){
                if(!imageReplicationMap.containsKey("dataTransferRate")){
                    throw new APIException("GENERIC0003", null, new String[]{"dataTransferRate"});
                }
                dataTransferRate = Long.parseLong(imageReplicationMap.get("dataTransferRate").toString());
            }
            List<Long> imageList = new ArrayList();
            imageList.add(imageID);
            validateImagesForReplication(imageList);
            constructAndInitiateImageReplication(remoteOfficeList, imageList, isOnDemandReplication, dataTransferRate, user);
            Map responseMap = new HashMap();
            responseMap.put("isImageReplicationInitiated", true);
            return responseMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while initiating Image replication...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Builds one JSON object per office and passes the array with the user's ID to
     * OSDRemoteOfficeUtil, which stores the replication records. Each office object lists every
     * image paired with that office's chosen repository, plus the office ID, on-demand flag and
     * rate. For example, 2 offices and 3 images give 2 objects with 3 ImageReplicationDetails
     * entries each. Any failure, such as a missing map key, becomes GENERIC0005.
     */
    public void constructAndInitiateImageReplication(List remoteOfficeList, List<Long> imageList, Boolean isOnDemandReplication, Long dataTransferRate, User user) throws APIException
    {
        try{
            JSONArray roImageReplicationJSONArray = new JSONArray();
            for(Object remoteOfficeRepoObj : remoteOfficeList){
                Map remoteOfficeRepoMap = (Map) remoteOfficeRepoObj;
                // IDs are parsed from their string form, so numbers sent as integers or strings
                // both work.
                Long remoteOfficeToReplicate = Long.parseLong(remoteOfficeRepoMap.get("remoteOfficeID").toString());
                Long repositoryToReplicate = Long.parseLong(remoteOfficeRepoMap.get("repositoryID").toString());
                JSONObject roImageReplicationJSONObject = new JSONObject();
                JSONArray imageReplicationJSONArray = new JSONArray();
                for(Long imageID : imageList){
                    JSONObject imageReplicationJSONObject = new JSONObject();
                    imageReplicationJSONObject.put("IMAGE_ID", imageID);
                    imageReplicationJSONObject.put("SHARE_REPOSITORY_ID", repositoryToReplicate);
                    imageReplicationJSONArray.put(imageReplicationJSONObject);
                }
                roImageReplicationJSONObject.put("ImageReplicationDetails", imageReplicationJSONArray);
                roImageReplicationJSONObject.put("BRANCH_OFFICE_ID", remoteOfficeToReplicate);
                roImageReplicationJSONObject.put("IS_ON_DEMAND", isOnDemandReplication);
                roImageReplicationJSONObject.put("DATA_TRANSFER_RATE", dataTransferRate);
                roImageReplicationJSONArray.put(roImageReplicationJSONObject);
            }
            OSDRemoteOfficeUtil.getInstance().addImageReplicationDetails(roImageReplicationJSONArray, user.getUserID());
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while initiating Image replication...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Checks that an active, successful image held in office 1 is reachable as a file. An unknown
     * image gives OSDIMAGE0001 and an image in another office OSDIMAGE0017. The file is checked
     * with the repository's share credential, and an unreachable file gives OSDIMAGE0009. A
     * reachable file returns isImageFileAvailable true plus a hidden-share flag.
     */
    public Map validateImage(Long imageID)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria()).and(ImagingUtil.getInstance().getImageSuccessCriteria());
            DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            Long remoteOfficeID = Long.parseLong(imageDO.getFirstValue("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID").toString());
            if(remoteOfficeID.longValue() != 1L){
                throw new APIException("OSDIMAGE0017");
            }
            Map responseMap = new HashMap();
            String imagePath = imageDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            // Same trailing-backslash rule as elsewhere: \\srv\images plus win10 gives
            // \\srv\images\win10.osdi.
            imagePath = (imagePath.lastIndexOf("\\")==(imagePath.length()-1) ? imagePath : imagePath+"\\")+imageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString()+".osdi";
            Long credentialID = Long.parseLong(imageDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID").toString());
            Boolean isImageAvailable = validateImageFilePath(imagePath, credentialID);
            if(!isImageAvailable){
                throw new APIException("OSDIMAGE0009");
            }
            // Any "$" in the path sets the flag, for example \\srv\images$\win10.osdi.
            Boolean isImageInHiddenShare = imagePath.contains("$");
            responseMap.put("isImageInHiddenShare", isImageInHiddenShare);
            responseMap.put("isImageFileAvailable", true);
            return responseMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while validating Image...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Throws OSDIMAGE0001 unless the ID matches an image that is both successful and active;
     * returns nothing on success.
     */
    public void validateExistingImage(Long imageID) throws APIException
    {
        Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
        imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageSuccessCriteria()).and(ImagingUtil.getInstance().getImageActiveCriteria());
        DataObject imageDO = ImagingUtil.getInstance().getImageDO(imageCriteria);
        if(imageDO == null || imageDO.isEmpty()){
            throw new APIException("OSDIMAGE0001");
        }
    }

    /**
     * Validates a batch of images before replication. Every ID must match an active, successful
     * image, and the office read from the first relation row must be 1. Then each image file must
     * be reachable and outside a hidden share. Unreachable files are reported before hidden
     * shares, so a batch with both problems gets OSDIMAGE0009. Each file is checked over the
     * share, so time grows with the batch size.
     */
    public void validateImagesForReplication(List imageIDs) throws APIException
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDs.toArray(), 8);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageSuccessCriteria()).and(ImagingUtil.getInstance().getImageActiveCriteria());
            DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(imageCriteria);
            // Any missing, failed or inactive image makes the counts differ, so the whole batch is
            // rejected.
            if(imageIDs.size() != imageDO.size("ImageDetails")){
                throw new APIException("OSDIMAGE0001");
            }
            Long remoteOfficeID = Long.parseLong(imageDO.getFirstValue("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID").toString());
            if(remoteOfficeID.longValue() != 1L){
                throw new APIException("OSDIMAGE0008");
            }
            // Both joiners collect image names so one error can name every affected image.
            StringJoiner unAvailableImages = new StringJoiner(",");
            StringJoiner imagesInHiddenShare = new StringJoiner(",");
            Iterator<Row> imageIte = imageDO.getRows("ImageDetails");
            while(imageIte.hasNext()){
                Row imageRow = imageIte.next();
                Row repoRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"),imageRow.get("IMAGE_LOCATION_ID"),0));
                String imageName = imageRow.get("IMAGE_NAME").toString();
                String imagePath = repoRow.get("STORAGE_LOCATION").toString();
                imagePath = (imagePath.lastIndexOf("\\")==(imagePath.length()-1) ? imagePath : imagePath+"\\")+imageName+".osdi";
                Long credentialID = Long.parseLong(repoRow.get("SHARE_CREDENTIAL_ID").toString());
                Boolean isImageAvailable = validateImageFilePath(imagePath, credentialID);
                if(!isImageAvailable){
                    unAvailableImages.add(imageName);
                }
                Boolean isImageInHiddenShare = imagePath.contains("$");
                if(isImageInHiddenShare){
                    imagesInHiddenShare.add(imageName);
                }
            }
            // length() is the character count of the joined names, not the number of names: for
            // win10 and win11 the text win10,win11 has length 11, so the message naming the images
            // is used.
            if(unAvailableImages.length() > 0){
                if(unAvailableImages.length() == 1){
                    throw new APIException("OSDIMAGE0009");
                }
                throw new APIException("OSDIMAGE0009", I18N.getMsg("osd.imgLib.imaging.IMAGES_NOT_AVAILABLE"), new String[]{unAvailableImages.toString()});
            }
            if(imagesInHiddenShare.length() > 0){
                if(imagesInHiddenShare.length() == 1){
                    throw new APIException("OSDIMAGE0010");
                }
                throw new APIException("OSDIMAGE0010", I18N.getMsg("osd.imgLib.imaging.IMAGES_IN_HIDDEN_REPO"), new String[]{imagesInHiddenShare.toString()});
            }
        }catch(APIException e){
            throw e;
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while validating images for replication...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }
    
    /**
     * Reuses the repository share check on a file path: isFilePath marks the path as a file,
     * credentialID selects the share credential, and the second argument false is passed as is.
     * Only the isRepositoryReachable value of the result is used.
     */
    private Boolean validateImageFilePath(String imagePath, Long credentialID) throws APIException
    {
        Map repositoryMap = new HashMap();
        repositoryMap.put("repositoryPath", imagePath);
        repositoryMap.put("isFilePath", true);
        repositoryMap.put("credentialID", credentialID);
        return Boolean.parseBoolean(repositoryService.validateSharePath(repositoryMap, false).get("isRepositoryReachable").toString());
    }

    /**
     * Logs one event (code 10005) listing all deleted image names separated by commas; any failure
     * is logged and swallowed so the delete still succeeds.
     */
    private void logImageDeletedEvent(List imageNameList, User user)
    {
        try {
            StringJoiner imageNames = new StringJoiner(",");
            for (Object imageName : imageNameList) {
                imageNames.add(imageName.toString());
            }
            String i18nKey = "osd.imgLib.imaging.IMAGE_DELETED_EVENT";
            Object i18nArgs = imageNames.toString();
            DCEventLogUtil.getInstance().addEvent(10005, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Image deleted event...", e);
        }
    }

    /**
     * Logs event 10003 with the image name; failures are swallowed after logging so the stop
     * response is still returned.
     */
    private void logImageCreationStoppedEvent(String imageName, User user)
    {
        try {
            String i18nKey = "osd.imgLib.imaging.IMAGE_STOP_EVENT";
            Object i18nArgs = imageName;
            DCEventLogUtil.getInstance().addEvent(10003, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Image creation stopped event...", e);
        }
    }

    /**
     * Logs event 10004 with the image name; failures are swallowed after logging, as for the other
     * image events.
     */
    private void logImageCreationRetryEvent(String imageName, User user)
    {
        try {
            String i18nKey = "osd.imgLib.imaging.IMAGE_RETRY_EVENT";
            Object i18nArgs = imageName;
            DCEventLogUtil.getInstance().addEvent(10004, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Image creation retry event...", e);
        }
    }

    /**
     * Web-facing full view of one active image: the shared image map plus imaged-computer details,
     * partitions and compression and memory settings, all from one complete DataObject. A missing
     * ImagePartitions or OSImagingAttributes table makes the whole request fail with GENERIC0005
     * instead of returning partial data.
     */
    public Map getImageDetails(Long imageID)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria());
            DataObject imageDO = ImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            // Only one image row is expected, since the criteria fixes the image ID.
            Row imageRow = imageDO.getRow("ImageDetails");
            Row repoRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"),imageRow.get("IMAGE_LOCATION_ID"),0));
            Row repoRORow = imageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","SHARE_REPOSITORY_ID"),repoRow.get("SHARE_REPOSITORY_ID"),0));
            Row roRow = imageDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"),repoRORow.get("BRANCH_OFFICE_ID"),0));
            Map imageMap = getImageDetailsForTemplate(imageRow, repoRow, roRow, null);
            imageMap.put("imagedComputerDetails", getImagedComputerDetails(imageDO));
            imageMap.put("partitions", getPartitionsList(imageDO));
            imageMap.put("imageSettings", getImageSettings(imageDO));
            return imageMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while fetching image details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Reads compression and memory usage as stored numbers; the labels for those numbers come from
     * getAvailableCompressionLevels and getAvailableMemoryUsageLevels.
     */
    private Map getImageSettings(DataObject imageDO) throws APIException
    {
        try{
            if(!imageDO.containsTable("OSImagingAttributes")){
                osdLogger.log(Level.WARNING, "No Image settings...");
                throw new APIException("GENERIC0005");
            }
            Map imageSettingsMap = new HashMap();
            imageSettingsMap.put("compressionLevel", imageDO.getFirstValue("OSImagingAttributes", "COMPRESSION_TYPE"));
            imageSettingsMap.put("memoryUsage", imageDO.getFirstValue("OSImagingAttributes", "MEMORY_USAGE_LEVEL"));
            return imageSettingsMap;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting image settings..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Builds the status panel for one active image: status, remarks, formatted start and end
     * times, duration, error details and progress. Retry is offered only when an error code row
     * exists; the four-hour window equals 14,400,000 ms, measured from LAST_UPDATED_TIME. Error
     * codes listed in RETRY_NOT_ALLOWED_ERROR_CODES also suppress retry.
     */
    public Map getImageStatusDetails(Long imageID)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria());
            DataObject imageDO = ImagingUtil.getInstance().getImageStatusDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }
            Map imageStatusMap = new HashMap();
            int imageStatus = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString());
            Boolean showRetry = Boolean.FALSE;
            imageStatusMap.put("imageStatus", imageStatus);
            imageStatusMap.put("imageRemarks", imageDO.getFirstValue("ImageDetails", "REMARKS"));
            // Kept as milliseconds for the retry window check below.
            Long lastUpdatedTime = Long.parseLong(imageDO.getFirstValue("ImageDetails", "LAST_UPDATED_TIME").toString());
            Long imageStartTime = Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_INITIATED_TIME").toString());
            Long imageCompletedTime = Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_TIME").toString());
            // A negative completion time means the run has no end yet, so duration runs to now;
            // for example a start of 1,000 and a completion of 61,000 give 60,000 ms.
            Long duration = (imageCompletedTime >= 0) ? imageCompletedTime - imageStartTime : System.currentTimeMillis() - imageStartTime;
            imageStatusMap.put("imageStartTime", OSDUtil.getInstance().getDateString(imageStartTime));
            imageStatusMap.put("imageCompletedTime", OSDUtil.getInstance().getDateString(imageCompletedTime));
            imageStatusMap.put("imageDuration", OSDUtil.getInstance().getDurationString(duration));
            // Without an ImageErrorCode table no KB link or error flags are added and showRetry
            // stays false.
            if(imageDO.containsTable("ImageErrorCode")){
                int errorCode = Integer.parseInt(imageDO.getFirstValue("ImageErrorCode", "SYSTEM_ERROR_CODE").toString());
                String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "IMAGE CREATION");
                imageStatusMap.put("imageReadKBurl", readKBURL);
                // The same error code can count as a credential error, a network error, both or
                // neither, depending on the constant lists.
                Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? true : false;
                Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? true : false;
                imageStatusMap.put("isCredentialError", isCredentialError);
                imageStatusMap.put("isNetworkError", isNetworkError);
                // retry is offered only for failed images updated within the last four hours
                showRetry = (imageStatus == 0 && !((System.currentTimeMillis()-lastUpdatedTime) >= 4*60*60*1000) && (!Arrays.asList(OSDAgentConstants.RETRY_NOT_ALLOWED_ERROR_CODES).contains(errorCode)));
            }
            imageStatusMap.put("showRetry", showRetry);
            // Runs last and adds overallProgress and partitionsProgress to the same map.
            addImageProgressDetails(imageStatusMap, imageDO);
            return imageStatusMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while fetching image status details...", e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Splits ImageInProgress rows into overall progress (partition ID -1) and per-partition
     * progress. Sizes are passed through raw, speeds formatted as bytes per second and estimated
     * seconds turned into a duration string. averageSpeed is attached only to the overall entry
     * and only when it is not negative. If several rows have ID -1, the last one read replaces the
     * earlier overallProgress.
     */
    private void addImageProgressDetails(Map imageStatusMap, DataObject imageDO) throws DataAccessException
    {
        List partitionProgressList = new ArrayList();
        Long averageSpeed = Long.parseLong(imageDO.getFirstValue("ImageDetails", "AVERAGE_SPEED").toString());
        Iterator imageProgressIte = imageDO.getRows("ImageInProgress");
        while(imageProgressIte.hasNext()){
            Row imageProgressRow = (Row) imageProgressIte.next();
            Long partitionID = Long.parseLong(imageProgressRow.get("PARTITION_ID").toString());
            Long totalSize = Long.parseLong(imageProgressRow.get("IMAGE_SIZE").toString());
            Long completedSize = Long.parseLong(imageProgressRow.get("COMPLETED_SIZE").toString());
            Long speed = Long.parseLong(imageProgressRow.get("SPEED").toString());
            // ESTIMATED_TIME is multiplied by 1000 before formatting, so 90 becomes 90,000 for
            // getDurationString.
            Long estimatedTime = Long.parseLong(imageProgressRow.get("ESTIMATED_TIME").toString())*1000;
            Map imageProgressMap = new HashMap();
            imageProgressMap.put("totalSize", totalSize);
            imageProgressMap.put("completedSize", completedSize);
            imageProgressMap.put("completedPercent", imageProgressRow.get("COMPLETED_PERCENT"));
            imageProgressMap.put("speed", SYMClientUtil.convertBytesToGBorMB(speed)+"/sec");
            imageProgressMap.put("estimatedTime", OSDUtil.getInstance().getDurationString(estimatedTime));
            // partition ID -1 carries the overall progress
            if(partitionID == -1){
                if(averageSpeed >= 0){
                    imageProgressMap.put("averageSpeed", SYMClientUtil.convertBytesToGBorMB(averageSpeed)+"/sec");
                }
                imageStatusMap.put("overallProgress", imageProgressMap);
            }else{
                imageProgressMap.put("partitionID", partitionID);
                partitionProgressList.add(imageProgressMap);
            }
        }
        // The key is omitted rather than sent empty when only the overall row, or no row, exists.
        if(!partitionProgressList.isEmpty()){
            imageStatusMap.put("partitionsProgress", partitionProgressList);
        }
    }

    /**
     * Lists replications of one image, excluding the -2 status that deleteReplicatedImages writes,
     * and optionally keeping one status. APIExceptions from the shared builder become error
     * responses.
     */
    public List getImageReplicationDetails(Long imageID, Integer replicationStatus)
    {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -2, 1));
            if(replicationStatus != null){
                imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), replicationStatus, 0));
            }
            return getImageReplicationDetails(imageCriteria);
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Lists replications into one office's repositories, optionally for one status; unlike the
     * per-image variant it adds no condition on status -2 and throws APIException to the caller.
     */
    public List getRemoteOfficeImageReplicationDetails(Long remoteOfficeID, Integer replicationStatus) throws APIException
    {
        Criteria imageCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
        if(replicationStatus != null){
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), replicationStatus, 0));
        }
        return getImageReplicationDetails(imageCriteria);
    }

    /**
     * Shared builder for replication lists. For each ImageReplicationDetails row it resolves the
     * image, optional progress row, target repository, relation row and office from one
     * DataObject. It then fills image keys, replication fields, progress and, when an error code
     * table was loaded, KB link and error flags. Any failure other than APIException is logged and
     * becomes GENERIC0005.
     */
    public List getImageReplicationDetails(Criteria criteria) throws APIException
    {
        try{
            List imageReplicationList = new ArrayList();
    
            DataObject imageDO = ImagingUtil.getInstance().getImageReplicationDO(criteria);
            Iterator<Row> imageIte = imageDO.getRows("ImageReplicationDetails");
            while(imageIte.hasNext()){
                Map imageReplicationMap = new HashMap();
                Row imageReplicationRow = imageIte.next();
                Row imageRow = imageDO.getRow("ImageDetails",new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"),imageReplicationRow.get("IMAGE_ID"),0));
                // A replication without a progress row simply lacks the progress keys.
                Row replicationProgressRow = imageDO.getRow("ImageReplicationProgress",new Criteria(Column.getColumn("ImageReplicationProgress","IMAGE_REPLICATION_ID"),imageReplicationRow.get("IMAGE_REPLICATION_ID"),0));
                Row repoRow = imageDO.getRow("ShareRepository",new Criteria(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"),imageReplicationRow.get("SHARE_REPOSITORY_ID"),0));
                Row repoRORow = imageDO.getRow("ShareRepoToBranchOfficeRel",new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","SHARE_REPOSITORY_ID"),imageReplicationRow.get("SHARE_REPOSITORY_ID"),0));
                // The office is found through the relation row of the target repository, so it
                // names the office receiving the copy.
                Row roRow = imageDO.getRow("BranchOfficeDetails",new Criteria(Column.getColumn("BranchOfficeDetails","BRANCH_OFFICE_ID"),repoRORow.get("BRANCH_OFFICE_ID"),0));

                imageReplicationMap.put("imageID", imageRow.get("IMAGE_ID"));
                imageReplicationMap.put("imageName", imageRow.get("IMAGE_NAME"));
                imageReplicationMap.put("operatingSystem", imageRow.get("CAPTURED_OS"));
                imageReplicationMap.put("imageSize",imageRow.get("IMAGE_SIZE"));
                imageReplicationMap.put("repositoryPath", repoRow.get("STORAGE_LOCATION"));
                imageReplicationMap.put("remoteOfficeID",roRow.get("BRANCH_OFFICE_ID"));
                imageReplicationMap.put("remoteOfficeName",roRow.get("BRANCH_OFFICE_NAME"));
                includeReplicationDetails(imageReplicationRow,imageReplicationMap);
                if(replicationProgressRow != null){
                    includeReplicationProgress(replicationProgressRow,imageReplicationMap);
                }
                if(imageDO.containsTable("ImageReplicationErrorCode")){
                    int errorCode = Integer.parseInt(imageDO.getFirstValue("ImageReplicationErrorCode", "SYSTEM_ERROR_CODE").toString());
                    // The "IMAGE REPLICATION" context selects the KB link for replication errors,
                    // as "IMAGE CREATION" does for creation errors in getImageStatusDetails.
                    String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "IMAGE REPLICATION");
                    imageReplicationMap.put("imageReadKBurl", readKBURL);
                    Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? true : false;
                    Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? true : false;
                    imageReplicationMap.put("isCredentialError", isCredentialError);
                    imageReplicationMap.put("isNetworkError", isNetworkError);
                }
                imageReplicationList.add(imageReplicationMap);
            }
            return imageReplicationList;
        }catch(APIException e){
            throw e;
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while fetching image replication details...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Copies replication fields into the map and derives display values: availability is true only
     * for IMAGE_STATUS 1. The transfer rate is multiplied by 1024 before byte formatting, so a
     * stored 512 is passed as 524,288. Start and end times are formatted, and duration is computed
     * as in getImageStatusDetails.
     */
    private void includeReplicationDetails(Row imageReplicationRow,Map imageReplicationMap) throws Exception
    {
        imageReplicationMap.put("replicationID", imageReplicationRow.get("IMAGE_REPLICATION_ID"));
        imageReplicationMap.put("replicationStatus", imageReplicationRow.get("REPLICATION_STATUS"));
        imageReplicationMap.put("isImageAvailable", Integer.parseInt(imageReplicationRow.get("IMAGE_STATUS").toString()) == 1);

        Long dataTransferRate = Long.parseLong(imageReplicationRow.get("DATA_TRANSFER_RATE").toString()) * 1024;
        imageReplicationMap.put("dataTransferRate", SYMClientUtil.convertBytesToGBorMB(dataTransferRate)+"/sec");

        imageReplicationMap.put("replicationRemarks", imageReplicationRow.get("REMARKS"));
        imageReplicationMap.put("replicationTye", imageReplicationRow.get("REPLICATION_TYPE"));

        Long replicationStartTime = Long.parseLong(imageReplicationRow.get("REPLICATION_INITIATED_TIME").toString());
        Long replicationCompletedTime = Long.parseLong(imageReplicationRow.get("REPLICATION_COMPLETED_TIME").toString());
        // Negative completion time means duration runs to now; otherwise it is completion minus
        // start.
        Long duration = (replicationCompletedTime >= 0) ? replicationCompletedTime - replicationStartTime : System.currentTimeMillis() - replicationStartTime;
        imageReplicationMap.put("replicationStartTime", OSDUtil.getInstance().getDateString(replicationStartTime));
        imageReplicationMap.put("replicationCompletedTime", OSDUtil.getInstance().getDateString(replicationCompletedTime));
        imageReplicationMap.put("replicationDuration", OSDUtil.getInstance().getDurationString(duration));
    }

    /**
     * Adds replication progress: sizes raw, TOTAL_SPEED formatted per second, and ESTIMATED_TIME
     * multiplied by 1000 before being formatted as a duration.
     */
    private void includeReplicationProgress(Row replicationProgressRow,Map imageReplicationMap)
    {
        Long totalSize = Long.parseLong(replicationProgressRow.get("TOTAL_SIZE").toString());
        Long completedSize = Long.parseLong(replicationProgressRow.get("COMPLETED_SIZE").toString());
        Long speed = Long.parseLong(replicationProgressRow.get("TOTAL_SPEED").toString());
        Long estimatedTime = Long.parseLong(replicationProgressRow.get("ESTIMATED_TIME").toString())*1000;
        imageReplicationMap.put("totalSize", totalSize);
        imageReplicationMap.put("completedSize", completedSize);
        imageReplicationMap.put("completedPercent", replicationProgressRow.get("COMPLETED_PERCENT"));
        imageReplicationMap.put("speed", SYMClientUtil.convertBytesToGBorMB(speed)+"/sec");
        imageReplicationMap.put("estimatedTime", OSDUtil.getInstance().getDurationString(estimatedTime));
    }

    /**
     * Lists each value in AVAILABLE_COMPRESSION_LEVELS with a localized label: 0 has its own key,
     * 1 to 3 reuse the low, medium and high keys, and any other value gets an empty label.
     */
    public List<Map> getAvailableCompressionLevels()
    {
        try{
            List<Map> compressionLevelList = new ArrayList();
            for(Integer compressionLevel : ImagingServiceConstants.AVAILABLE_COMPRESSION_LEVELS){
                Map compressionLevelMap = new HashMap();
                String compressionLevelLabel = "";    
                switch(compressionLevel){
                    case 0:
                        compressionLevelLabel = I18N.getMsg("osd.imaging.online.NO_COMPRESSION");
                        break;
                        
                    case 1:
                        compressionLevelLabel = I18N.getMsg("osd.common.LOW");
                        break;
    
                    case 2:
                        compressionLevelLabel = I18N.getMsg("osd.common.MEDIUM");
                        break;
                        
                    case 3:
                        compressionLevelLabel = I18N.getMsg("osd.common.HIGH");
                        break;
                }
                compressionLevelMap.put("compressionLevel", compressionLevel);
                compressionLevelMap.put("compressionLevelLabel", compressionLevelLabel);
                compressionLevelList.add(compressionLevelMap);
            }
            return compressionLevelList;
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting available compression levels...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Lists each value in AVAILABLE_MEMORY_USAGE with a label: 0, 1 and 2 map to low, medium and
     * high, and any other value gets an empty label.
     */
    public List<Map> getAvailableMemoryUsageLevels()
    {
        try{
            List<Map> memoryUsageLevelList = new ArrayList();
            for(Integer memoryUsageLevel : ImagingServiceConstants.AVAILABLE_MEMORY_USAGE){
                Map memoryUsageLevelMap = new HashMap();
                String memoryUsageLevelLabel = "";
                switch(memoryUsageLevel){
                    case 0:
                        memoryUsageLevelLabel = I18N.getMsg("osd.common.LOW");
                        break;
                        
                    case 1:
                        memoryUsageLevelLabel = I18N.getMsg("osd.common.MEDIUM");
                        break;

                    case 2:
                        memoryUsageLevelLabel = I18N.getMsg("osd.common.HIGH");
                        break;
                }
                memoryUsageLevelMap.put("memoryUsage", memoryUsageLevel);
                memoryUsageLevelMap.put("memoryUsageLabel", memoryUsageLevelLabel);
                memoryUsageLevelList.add(memoryUsageLevelMap);
            }
            return memoryUsageLevelList;
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while getting available memory usage levels...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Stops a replication whose status is -1 or 2, otherwise OSDIMAGE0012. The office is found
     * through the relation row, the stop is delegated to OSDRemoteOfficeUtil and event code 5 is
     * logged. An unknown replication ID gives OSDIMAGE0011.
     */
    public Map stopImageReplication(Long replicationID, User user)
    {
        try{
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0);
            DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if(replicationDO == null || replicationDO.isEmpty()){
                throw new APIException("OSDIMAGE0011");
            }
            int imageReplicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
            if(imageReplicationStatus != -1 && imageReplicationStatus != 2) {
                throw new APIException("OSDIMAGE0012");
            }
            Map replicationStatusMap = new HashMap();
            Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().stopImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationStopped", true);
            logImageReplicationEvent(5, replicationDO, user);
            return replicationStatusMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while stopping image replication...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Pauses a replication only in status 2, sharing OSDIMAGE0012 with stop for other statuses,
     * then delegates and logs with code 6.
     */
    public Map pauseImageReplication(Long replicationID, User user)
    {
        try{
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0);
            DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if(replicationDO == null || replicationDO.isEmpty()){
                throw new APIException("OSDIMAGE0011");
            }
            int imageReplicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
            if(imageReplicationStatus != 2) {
                throw new APIException("OSDIMAGE0012");
            }
            Map replicationStatusMap = new HashMap();
            Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().pauseImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationPaused", true);
            logImageReplicationEvent(6, replicationDO, user);
            return replicationStatusMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while pausing image replication...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Resumes a replication only in status 4 (OSDIMAGE0013 otherwise), then delegates and logs
     * with code 7.
     */
    public Map resumeImageReplication(Long replicationID, User user)
    {
        try{
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0);
            DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if(replicationDO == null || replicationDO.isEmpty()){
                throw new APIException("OSDIMAGE0011");
            }
            int imageReplicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
            if(imageReplicationStatus != 4) {
                throw new APIException("OSDIMAGE0013");
            }
            Map replicationStatusMap = new HashMap();
            Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().resumeImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationResumed", true);
            logImageReplicationEvent(7, replicationDO, user);
            return replicationStatusMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while resuming image replication...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Deletes a replication in any status unless OSDRemoteOfficeUtil reports the copy is used for
     * a deployment (OSDIMAGE0014); then delegates and logs with code -2.
     */
    public Map deleteImageReplication(Long replicationID, User user)
    {
        try{
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0);
            DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if(replicationDO == null || replicationDO.isEmpty()){
                throw new APIException("OSDIMAGE0011");
            }
            Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            if(OSDRemoteOfficeUtil.getInstance().isReplicatedImageUsedForDeployment(remoteOfficeID, replicationID)){
                throw new APIException("OSDIMAGE0014");
            }
            Map replicationStatusMap = new HashMap();
            OSDRemoteOfficeUtil.getInstance().deleteImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationDeleted", true);
            logImageReplicationEvent(-2, replicationDO, user);
            return replicationStatusMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while deleting image replication...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Starts a replication immediately. A request is rejected only when the replication is on
     * demand and its status is not -1. A scheduled replication passes in any status, and an
     * on-demand one passes only in status -1. No event is logged.
     */
    public Map initiateImageReplicationNow(Long replicationID)
    {
        try{
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0);
            DataObject replicationDO = ImagingUtil.getInstance().getROImageDO(replicationCriteria);
            if(replicationDO == null || replicationDO.isEmpty()){
                throw new APIException("OSDIMAGE0011");
            }
            int imageReplicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());
            // IS_ON_DEMAND is read as a string, so only "true" in any letter case counts as on
            // demand.
            Boolean isOnDemand = Boolean.parseBoolean(replicationDO.getFirstValue("ImageReplicationDetails", "IS_ON_DEMAND").toString());
            if(imageReplicationStatus != -1 && isOnDemand){
                throw new APIException("OSDIMAGE0015");
            }
            Map replicationStatusMap = new HashMap();
            Long remoteOfficeID = Long.parseLong(replicationDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            OSDRemoteOfficeUtil.getInstance().invokeOnDemandImageReplication(remoteOfficeID, replicationID);
            replicationStatusMap.put("isImageReplicationInitiated", true);
            return replicationStatusMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while invoking on-demand image replication...", e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Maps the status passed by the caller to an event code and message key: -2 to 10047, 6 to
     * 10045, 7 to 10046 and 5 to 10043. These four are the only values its callers pass. Image and
     * office names come from the replication DataObject. Only DataAccessException is caught here,
     * so other failures reach the caller's catch after the action has already been carried out.
     */
    private void logImageReplicationEvent(int replicationStatus, DataObject imageReplicationDO, User user)
    {
        try {
            int eventCode = -1;
            String i18nKey = null;
            switch(replicationStatus){
                case -2:
                    eventCode = 10047;
                    i18nKey = "osd.ro.imagereplication.DELETED";
                    break;

                case 6:
                    eventCode = 10045;
                    i18nKey = "osd.ro.imagereplication.PAUSED_EVENT";
                    break;

                case 7:
                    eventCode = 10046;
                    i18nKey = "osd.ro.imagereplication.RESUME_EVENT";
                    break;

                case 5:
                    eventCode = 10043;
                    i18nKey = "osd.ro.imagereplication.STOPPED_EVENT";
                    break;
            }
            // Both names are taken with getFirstValue, as the DataObject was loaded for a single
            // replication ID.
            String imageName = imageReplicationDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
            String remoteOfficeName = imageReplicationDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();
            // event arguments are separated by "@@@"
            Object i18nArgs = imageName+"@@@"+remoteOfficeName;
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging image replication event...", e);
        }
    }

    /**
     * Reports whether imaging0.log exists in the image's log folder and, only then, how many log
     * files the folder holds; an image with no first log reports unavailable even if other files
     * exist.
     */
    public Map getImagingLogDetails(Long imageID)
    {
        Map imagingLogDetailsMap = new HashMap();
        String imagingLogsFolder = getImagingLogsFolder(imageID);
        Boolean isimagingLogAvailable = OSDLogUtil.getInstance().isFileAvailableEx(new File(imagingLogsFolder + File.separator + "imaging"+0+".log"));
        imagingLogDetailsMap.put("isImageLogAvailable", isimagingLogAvailable);
        if(isimagingLogAvailable){
            imagingLogDetailsMap.put("imagingLogFiles", OSDLogUtil.getInstance().getLogFilesCount(new File(imagingLogsFolder)));
        }
        return imagingLogDetailsMap;
    }

    /**
     * Returns the whole text of one log file, read as UTF-8. logFile is 1-based and defaults to 1:
     * 1 reads imaging0.log and 3 reads imaging2.log. A missing file, including the imaging-1.log a
     * value of 0 would name, gives OSDIMAGE0016.
     */
    public Map getImagingLogs(Long imageID, Integer logFile)
    {
        try{
            if(logFile == null){
                logFile = 1;
            }
            File file = new File(getImagingLogsFolder(imageID)+File.separator+"imaging"+(logFile-1)+".log");
            if (!OSDLogUtil.getInstance().isFileAvailableEx(file)) {
                throw new APIException("OSDIMAGE0016");
            }
            Map deploymentLogContent = new HashMap();
            deploymentLogContent.put("imagingLogContent", FileUtils.readFileToString(file, "UTF-8"));
            return deploymentLogContent;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting imaging log content..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Asks the common service for the next default name using the "Image" type and the
     * "image-suffix" key.
     */
    public Map getNextImageName()
    {
        Map responseMap = new HashMap();
        responseMap.put("defaultImageName", commonService.getNextDefaultName("Image", "image-suffix"));
        return responseMap;
    }

    /**
     * Returns isImageNameAvailable true only when every check in validateImageName passes; any
     * failure is sent as an error response instead of false.
     */
    public Map checkImageNameAvailability(String imageName)
    {
        try{
            validateImageName(imageName);
            Map responseMap = new HashMap();
            responseMap.put("isImageNameAvailable", true);
            return responseMap;
        }catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Checks a proposed name in order: present, not used by an active image (OSDIMAGE0020), at
     * most 100 characters (OSDIMAGE0021) and matching the file-name pattern (OSDIMAGE0022). The
     * database check runs before the cheaper length and pattern checks, so a taken name reports
     * 0020 even if it is also too long.
     */
    public void validateImageName(String imageName) throws APIException
    {
        if(imageName == null || imageName.isEmpty()){
            throw new APIException("GENERIC0003", null, new String[]{"imageName"});
        }
        if(!isImageNameAvailable(imageName)){
            throw new APIException("OSDIMAGE0020");
        }
        // 100 characters pass and 101 are rejected.
        if(imageName.length() > 100){
            throw new APIException("OSDIMAGE0021");
        }
        // must not start with a dot or contain characters reserved in file names
        if(!imageName.matches("^[^.\\\\/:*?\"<>|]?[^\\\\/:*?\"<>|]*")){
            // Examples: win10.v2 matches, .win10 fails on the leading dot, and a/b fails on the
            // slash.
            throw new APIException("OSDIMAGE0022");
        }
    }

    /**
     * A name is available when no active image row has it; the fourth Criteria argument is passed
     * as false for this comparison.
     */
    private Boolean isImageNameAvailable(String imageName)
    {
        Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, 0, false);
        DataObject imageDO = ImagingUtil.getInstance().getActiveImageDO(imageCriteria);
        return (imageDO == null || imageDO.isEmpty());
    }

    /**
     * Moves an active, successful image to another repository. The target must differ from the
     * current one (OSDREPO0012), must pass the repository query (OSDREPO0002) and must belong to
     * the same office (OSDIMAGE0018). For office 1 the file is expected to be at the target path
     * already, and the row is updated only if it is reachable and its size matches IMAGE_SIZE. Any
     * other office gets a move request instead of a direct update.
     */
    public Map moveImageToRepository(Long imageIDToMove, Long repoIDToMove)
    {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDToMove, 0);
            imageCriteria = imageCriteria.and(ImagingUtil.getInstance().getImageActiveCriteria()).and(ImagingUtil.getInstance().getImageSuccessCriteria());
            DataObject imageDO = ImagingUtil.getInstance().getImageLocationDO(imageCriteria);
            if(imageDO == null || imageDO.isEmpty()){
                throw new APIException("OSDIMAGE0001");
            }

            Long currentRepoID = Long.parseLong(imageDO.getFirstValue("ImageDetails","IMAGE_LOCATION_ID").toString());
            Long currentROID = Long.parseLong(imageDO.getFirstValue("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID").toString());
            if(repoIDToMove.equals(currentRepoID)){
                throw new APIException("OSDREPO0012");
            }
            // Combines a STATUS condition against -1 with the repository ID, so only a repository
            // passing both conditions counts as a move target.
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, 1);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"),repoIDToMove,0));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if(repositoryDO.isEmpty()){
                throw new APIException("OSDREPO0002");
            }
            Long roIDToMove = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID").toString());
            if(!roIDToMove.equals(currentROID)){
                throw new APIException("OSDIMAGE0018");
            }

            String imageName = imageDO.getFirstValue("ImageDetails","IMAGE_NAME").toString();
            String sharePath = repositoryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
            String imagePath = (sharePath.lastIndexOf("\\")==(sharePath.length()-1)? sharePath : sharePath+"\\")+imageName+".osdi";
            Long imageSize = Long.parseLong(imageDO.getFirstValue("ImageDetails","IMAGE_SIZE").toString());
            Map responseMap = new HashMap();
            Boolean isImageMoved = false, isImageMoveRequestSent = false;
            if(roIDToMove.longValue() == 1L){
                Long credentialID = Long.parseLong(repositoryDO.getFirstValue("ShareRepository","SHARE_CREDENTIAL_ID").toString());
                Map repositoryMap = new HashMap();
                repositoryMap.put("repositoryPath", imagePath);
                repositoryMap.put("isFilePath", true);
                repositoryMap.put("credentialID", credentialID);
                // responseMap is replaced by the validation result, so for office 1 the response
                // also carries the share validation keys next to the two move flags.
                responseMap = repositoryService.validateSharePath(repositoryMap,false);

                isImageMoved = Boolean.parseBoolean(responseMap.get("isRepositoryReachable").toString());
                if(isImageMoved){
                    // A size mismatch gives OSDIMAGE0019 naming the image, and the row keeps its
                    // old location.
                    Long availableImageSize = OSDImagingUtil.getInstance().getImageFileSizeFromShare(credentialID, sharePath, imagePath);
                    if(!imageSize.equals(availableImageSize)){
                        throw new APIException("OSDIMAGE0019", null, new String[]{imageName});
                    }
                    imageDO.set("ImageDetails","IMAGE_LOCATION_ID",repoIDToMove);
                    imageDO.set("ImageDetails","IS_IMAGE_AVAILABLE",true);
                    // Location and availability change in the same update, and only after the size
                    // check passed.
                    OSDCommonUtil.getInstance().getPersistence().update(imageDO);
                }
            }else{
                // For other offices the work is delegated and only isImageMoveRequestSent is
                // reported; isImageMoved stays false.
                OSDImagingUtil.getInstance().sendMoveImageRequest(imageIDToMove, repoIDToMove, roIDToMove, imageName, imageSize);
                isImageMoveRequestSent = true;
            }
            responseMap.put("isImageMoved", isImageMoved);
            responseMap.put("isImageMoveRequestSent", isImageMoveRequestSent);
            return responseMap;
        } catch(APIException e){
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch(Exception e){
            osdLogger.log(Level.WARNING, "Exception occurred while moving Image to another repository..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Polls a move: isImageMoved is true once an active image row has IMAGE_LOCATION_ID equal to
     * the target repository. Otherwise it looks for a cached share validation response, for image
     * win10 and repository 5 under ShareValidateResponse_win10.osdi_5, and returns it as
     * imageRemarks when present.
     */
    public Map getImagedMovedStatus(Long imageID, Long repositoryID)
    {
        try {
            Map responseMap = new HashMap();
            Boolean isImageFileMoved = false;
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails","IMAGE_LOCATION_ID"),repositoryID,0));
            DataObject imageDO = ImagingUtil.getInstance().getActiveImageDO(imageCriteria);
            if(imageDO != null && !imageDO.isEmpty()){
                isImageFileMoved = true;
            }else{
                // A second query by image ID alone fetches the name for the cache key, since the
                // first query found no row at the target location.
                String cacheName = "ShareValidateResponse_"+ImagingUtil.getInstance().getActiveImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0)).getFirstValue("ImageDetails", "IMAGE_NAME")+".osdi"+"_"+repositoryID;
                Object imageValidationResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
                if(imageValidationResponse != null){
                    responseMap.put("imageRemarks", imageValidationResponse);
                }
            }
            responseMap.put("isImageMoved", isImageFileMoved);
            return responseMap;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting Image moved status to another repository..", e);
            throw new WebApplicationException();
        }

    }

    /**
     * Returns the IDs of images whose replications into one office have a status in
     * SUCCESS_INPROGRESS_REPLICATIONS; database failures become GENERIC0005.
     */
    public List getRemoteOfficeReplicatedImages(Long remoteOfficeID) throws APIException
    {
        try{
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), ImagingServiceConstants.SUCCESS_INPROGRESS_REPLICATIONS, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            DataObject imageReplicationDO = ImagingUtil.getInstance().getImageReplicationDO(criteria);
            return DBUtil.getColumnValuesAsList(imageReplicationDO.getRows("ImageDetails"), "IMAGE_ID");
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting remote office replicated images...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

}
