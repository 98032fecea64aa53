package com.me.osd.imaging.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Read-only query helpers over ImageDetails and its related tables. Every getter returns null when
 * the persistence layer throws DataAccessException. Callers must therefore null-check the result
 * rather than expect an exception.
 */
public class ImagingUtil {
    
    private static Logger osdLogger                = Logger.getLogger("OSDLogger");
    
    private static ImagingUtil imagingUtil                  = null;
    
    
    /**
     * Private constructor for ImagingUtil class
     */
    private ImagingUtil() {
        
    }
    
    /**
     * Creates object only if already not created
     * @return static object of ImagingUtil
     */
    public static ImagingUtil getInstance() {
        // Creates the instance lazily on first call and returns the same object on every later
        // call.
        imagingUtil = (imagingUtil == null) ? new ImagingUtil() : imagingUtil;
        return imagingUtil;
    }
    
    /**
     * Gets Image DO from database
     * @param criteria can be null|specifies condition <br>
     * @return DataObject of ImageDetails Table<br>
     */
    public DataObject getImageDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            // A null criteria is passed straight to the persistence get, which then applies no
            // condition on ImageDetails.
            imageDO = OSDCommonUtil.getInstance().getPersistence().get("ImageDetails", criteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Image DO", e);
        }
        return imageDO;
    }
    
    /**
     * Gets Active Image DO from database
     * @param criteria can be null|specifies condition <br>
     * @return DataObject of ImageDetails Table<br>
     */
    public DataObject getActiveImageDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            Criteria activeImageCriteria = getImageActiveCriteria();
            // Narrows the caller's condition with AND rather than replacing it. A null criteria
            // means all images whose STATUS is 1.
            criteria = (criteria != null) ? criteria.and(activeImageCriteria): activeImageCriteria;
            imageDO = getImageDO(criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting active Image DO", e);
        }
        return imageDO;
    }
    
    /**
     * Gets Image and Resource details for Image ID specified by criteria
     * @param criteria specifies condition on which DO is obtained
     * @return complete Image DO inner joined with ImageDetails and OSDResource table
     */
    public DataObject getImageResourceDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // An inner join, so an image with no matching OSDResource row is left out of the
            // result.
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[] {"OSD_RESOURCE_ID"}, 
                    new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Image Resource DO", e);
        }
        return imageDO;
    }
    
    /**
     * Gets Image and Partition details for Image ID specified by criteria
     * @param criteria specifies condition on which DO is obtained
     * @return Image DO inner joined with ImagePartitions and left joined with ShrinkPartitionDetails table
     */
    public DataObject getImagePartitionDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ImagePartitions", new String[] {"IMAGE_ID"}, 
                                    new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
            // A left join, so partitions without a ShrinkPartitionDetails row still come back.
            // Their shrink columns are empty.
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[] {"PARTITION_ID"}, 
                    new String[] {"PARTITION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Image Partition DO", e);
        }
        return imageDO;
    }

    /**
     * Gets Image and Location details for Image ID specified by criteria
     * @param criteria specifies condition on which DO is obtained
     * @return Image DO inner joined with ShareRepository and its branch office details
     */
    public DataObject getImageLocationDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // The image's IMAGE_LOCATION_ID is matched to SHARE_REPOSITORY_ID. The chain of inner
            // joins drops any image whose repository has no branch office mapping.
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[] {"IMAGE_LOCATION_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, 
                    new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Image Location DO", e);
        }
        return imageDO;
    }

    /**
     * Gets Success criteria
     * @return image Success criteria
     */
    public Criteria getImageSuccessCriteria() {
        // Filters on IMAGE_STATUS = 1. This is a different column from the STATUS column used by
        // getImageActiveCriteria, so success and active are independent conditions.
        return new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, QueryConstants.EQUAL);
    }
    
    /**
     * Gets Image Active criteria
     * @return image active criteria
     */
    public Criteria getImageActiveCriteria() {
        // Filters on STATUS = 1, which getActiveImageDO ANDs into every query it runs.
        return new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL);
    }

    /**
     * Gets RO Image DO from database
     * @param criteria specifies the condition on which Image DO is obtained
     * @return RO Image DO from database
     */
    public DataObject getROImageDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // Reaches the repositories through ImageReplicationDetails rather than
            // IMAGE_LOCATION_ID. Only images with at least one replication are returned, with one
            // row set per replica location.
            query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[] {"IMAGE_ID"}, 
                    new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageReplicationDetails", "ShareRepository", new String[] {"SHARE_REPOSITORY_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, 
                    new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting RO Image DO", e);
        }
        return imageDO;
    }

    /**
     * Get image details along with computer domain and manufacturer model details
     * @param criteria specifies condition on which Image DO is obtained
     * @return Image DO
     */
    public DataObject getImageDomainDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[] {"OSD_RESOURCE_ID"}, 
                    new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            // Joins on the domain name column against Resource.NAME, not an ID. The left join
            // keeps resources whose domain has no matching Resource row.
            query.addJoin(new Join("OSDResource", "Resource", new String[] {"COMPUTER_DOMAIN_NAME"}, 
                    new String[] {"NAME"}, Join.LEFT_JOIN));
            // Manufacturer and Model hang off the optional mapping row. A resource without a
            // mapping still returns, with those columns empty.
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[] {"OSD_RESOURCE_ID"}, 
                    new String[] {"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[] {"MANUFACTURER_ID"}, 
                    new String[] {"MANUFACTURER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] {"MODEL_ID"}, 
                    new String[] {"MODEL_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Image Resource DO", e);
        }
        return imageDO;
    }
    
    /**
     * Get image details with replication details and deployment template usage
     * @param criteria Specifies on which condition DO will be obtained
     * @return image DataObject
     */
    public DataObject getImageUsageDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // Both left joins start from ImageDetails. An image with several templates and several
            // replications yields every combination of the two, and images with neither are still
            // returned.
            query.addJoin(new Join("ImageDetails", "DeploymentTemplate", new String[] {"IMAGE_ID"}, 
                    new String[] {"IMAGE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[] {"IMAGE_ID"}, 
                    new String[] {"IMAGE_ID"}, Join.LEFT_JOIN));
            // A left join keyed by the replication's repository. Images without replications keep
            // null branch office columns instead of being dropped.
            query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Image usage DO", e);
        }
        return imageDO;
    }

    /**
     * Get image details with attributes, location, partitions, resource and computer details
     * @param criteria Specifies on which condition DO will be obtained
     * @return image DataObject
     */
    public DataObject getCompleteImageDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // OSImagingAttributes, the repository chain, OSDResource and ImagePartitions are all
            // inner joins. An image missing any of them, for example one with no partition rows
            // yet, is left out entirely.
            query.addJoin(new Join("ImageDetails", "OSImagingAttributes", new String[] {"IMAGE_ID"}, 
                    new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[] {"IMAGE_LOCATION_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, 
                    new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[] {"OSD_RESOURCE_ID"}, 
                    new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "ImagePartitions", new String[] {"IMAGE_ID"}, 
                    new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
            // Only the shrink, domain and computer-model joins are optional. They add columns
            // without removing images.
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[] {"PARTITION_ID"}, 
                    new String[] {"PARTITION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDResource", "Resource", new String[] {"COMPUTER_DOMAIN_NAME"}, 
                    new String[] {"NAME"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[] {"OSD_RESOURCE_ID"}, 
                    new String[] {"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[] {"MANUFACTURER_ID"}, 
                    new String[] {"MANUFACTURER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] {"MODEL_ID"}, 
                    new String[] {"MODEL_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting complete Image DO", e);
        }
        return imageDO;
    }

    /**
     * Get image details with progress and error code details
     * @param criteria Specifies on which condition DO will be obtained
     * @return image DataObject
     */
    public DataObject getImageStatusDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // The inner join limits the result to images that have an ImageInProgress row. Error
            // codes are optional and come back empty when none were recorded.
            query.addJoin(new Join("ImageDetails", "ImageInProgress", new String[] {"IMAGE_ID"}, 
                    new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageDetails", "ImageErrorCode", new String[] {"IMAGE_ID"}, 
                    new String[] {"IMAGE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Image status DO", e);
        }
        return imageDO;
    }

    /**
     * Get image details with replication, location, progress and error code details
     * @param criteria Specifies on which condition DO will be obtained
     * @return image DataObject
     */
    public DataObject getImageReplicationDO(Criteria criteria) {
        DataObject imageDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            // The replication and location joins are inner, so only replicas with a mapped branch
            // office appear.
            query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[] {"IMAGE_ID"}, 
                    new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageReplicationDetails", "ShareRepository", new String[] {"SHARE_REPOSITORY_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"}, 
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, 
                    new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            // Progress and error code rows are joined per IMAGE_REPLICATION_ID and may be absent.
            // Replications without them are still listed.
            query.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[] {"IMAGE_REPLICATION_ID"}, 
                    new String[] {"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[] {"IMAGE_REPLICATION_ID"}, 
                    new String[] {"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            imageDO = OSDCommonUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while getting Image replication DO", e);
        }
        return imageDO;
    }
    
}
