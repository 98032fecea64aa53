/*
 * Reads and updates OS image records in ImageDetails and its joined repository, resource,
 * partition, replication and template tables, checks image files on network shares, and builds the
 * JSON sent to imaging and remote-office agents. Callers use the lazily created singleton. Most
 * methods build a Criteria, load a DataObject through one of the getImage...DO query builders,
 * change rows in memory and persist them with a single update. IMAGE_STATUS carries the image life
 * cycle, which the request, recreation and cleanup methods rewrite. Moving an image to a
 * remote-office repository is asynchronous: validateRemoteOfficeImageStatus sends a request, then
 * polls the database and a cache entry that processRemoteOfficeImageAvailableStatusJSON fills when
 * the agent replies.
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDImagingUtil {

    /**
     * One logger named OSDLogger serves every method. Failures are logged here and then either
     * rethrown or, in the methods that swallow them, replaced by a default result such as false,
     * 0, -1, null or an empty collection.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Holds the single shared instance, created on the first getInstance call. The class keeps no
     * other mutable fields, so the instance carries only the logger.
     */
    private static OSDImagingUtil osdImagingUtil = null;

    /**
     * Synchronized so that two threads calling before the instance exists still end up with one
     * object. Several methods below call getInstance() on themselves instead of using this, which
     * reaches the same object.
     */
    public static synchronized OSDImagingUtil getInstance() {
        if (osdImagingUtil == null) {
            osdImagingUtil = new OSDImagingUtil();
        }
        return osdImagingUtil;
    }

    /**
     * Parse the json string to json object, store it in the imageRequest.json file of the resource and send the request to the agent
     * @param jsonAsString
     * @param resourceID
     * @param clientID
     * @return String
     * @throws Exception
     */
    public String processImageDetails(String jsonAsString, Long resourceID, Long clientID) throws Exception {

        // Parsing comes first, so malformed input throws before any directory or file is created
        // and before anything is sent to the agent.
        try {
            Object json = getJSONObject(jsonAsString);
            //Storing the whole json in a file
            String osdClientDataDir = getOSDClientDataDir();
            osdLogger.log(Level.INFO, "osdClientDataDir : " + osdClientDataDir);
            // The parsed object is re-serialised with toString for the file, which lands at
            // <client data dir>/osDeployer/<resourceID>/imageRequest.json.
            String imageRequestFilePath = updateImageRequestJSONForResource(osdClientDataDir, resourceID, json.toString());
            //send the request to the agent
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, jsonAsString);
            return imageRequestFilePath;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processImageDetails() : ", e);
            throw e;
        }
    }

    /**
     * Returns the JSON object from the JSON string
     * @param jsonAsString
     * @return Object
     * @throws Exception
     */
    private Object getJSONObject(String jsonAsString) throws Exception {
        try {
            // Delegates to JSONCreator. processImageDetails uses the returned object only through
            // toString, and any parse failure is logged and rethrown unchanged.
            return JSONCreator.getInstance().getJson(jsonAsString);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getJSONObject() : ", e);
            throw e;
        }
    }

    /**
     * Parse the imageDetails JSON Object and return the parsed values as a Hashtable
     * @param json
     * @return Hashtable<String, Object>
     * @throws Exception
     */
    private Hashtable<String, Object> getParsedJSON(Object json) throws Exception {
        // Passes a new, empty Hashtable to JSONParser.parseJson and returns whatever that call
        // returns.
        return JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
    }

    /**
     * Creates the osDeployer directory under the client data directory if missing and returns its absolute path.
     * @return String
     * @throws Exception
     */
    public String getOSDClientDataDir() throws Exception {
        // The directory hangs off the current customer's client data directory, so each customer
        // ID resolves to its own osDeployer folder.
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        File osdDirectory = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "osDeployer");
        // mkdir creates only the last path element, and its boolean result is not checked. The
        // absolute path is returned whether or not creation succeeded.
        if (!osdDirectory.exists()) {
            osdDirectory.mkdir();
        }
        return osdDirectory.getAbsolutePath();
    }

    /**
     * Create a folder named after the resource ID and write the image request json into it.
     * @param osdClientDataDir
     * @param resourceID
     * @param jsonAsString
     * @return String
     * @throws Exception
     */
    private String updateImageRequestJSONForResource(String osdClientDataDir, Long resourceID, String jsonAsString) throws Exception {

        try {
            // One subfolder per resource ID; for example, resource 1205 gives osDeployer/1205. A
            // later request for the same resource reuses the folder and writes to the same
            // imageRequest.json name.
            File osdResourceDir = new File(osdClientDataDir + File.separator + resourceID);
            if (!osdResourceDir.exists()) {
                osdResourceDir.mkdir();
            }
            File osdImageRequestFile = OSDUtil.getInstance().writeJSONToFile(osdResourceDir.getAbsolutePath(), "imageRequest.json", jsonAsString);
            return osdImageRequestFile.getAbsolutePath();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateImageRequestJSONForResource() : ", e);
            throw e;
        }
    }

    /**
     * Loads images joined to their share repository and to that repository's branch-office
     * relation; a null criteria returns every such row. This is the same query that
     * getImageStorageDO builds. Only DataAccessException is caught and logged here; other
     * exceptions pass straight through.
     */
    public DataObject getImageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image DO : ", e);
            throw e;
        }
    }

    /**
     * Matches one IMAGE_ID and delegates to the Criteria overload, so the result carries the same
     * repository joins. An unknown ID yields an empty DataObject, which callers such as
     * getImageName check with isEmpty.
     */
    public DataObject getImageDO(Long imageID) throws Exception {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            return getImageDO(imageCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image DO : ", e);
            throw e;
        }
    }

    /**
     * Collects the CAPTURED_OS values of image rows of any STATUS through a direct RelationalAPI
     * query instead of the persistence layer. Any error, even midway through reading, is logged
     * and the list built so far is returned, so callers cannot tell a failure from an empty table.
     */
    public List<String> getOSList() throws Exception {

        List<String> osList = new ArrayList<String>();
        Connection conn = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();

            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));

            query.addSelectColumn(Column.getColumn("ImageDetails", "CAPTURED_OS"));
            // With distinct set, each OS string appears once in the list even when many images
            // captured it.
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            int i = 0;
            while (dataSet.next()) {
                String osName = dataSet.getValue("CAPTURED_OS").toString();
                osList.add(osName);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting os list ", e);
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return osList;
    }

    /**
     * Widest image query: it joins partitions, repository, branch-office relation, imaging
     * attributes, resource, the resource's manufacturer and model mapping, and the error-code and
     * shrink tables. getReCreateImageDO feeds this result to getImageReCreationJSON, which reads
     * several of these tables from it, and isLocalOfficeImage reads the branch office from it.
     */
    public DataObject getCompleteImageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ImagePartitions", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            // Here the branch-office relation is joined directly from IMAGE_LOCATION_ID instead of
            // through ShareRepository. Both columns hold the share repository ID, so the relation
            // row found is the one for the image's current repository.
            query.addJoin(new Join("ImageDetails", "ShareRepoToBranchOfficeRel", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addJoin(new Join("ImageDetails", "OSImagingAttributes", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, 2));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, 2));
            query.addJoin(new Join("ImageDetails", "ImageErrorCode", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 1));
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, 1));
            query.addJoin(new Join("ShrinkPartitionDetails", "ShrinkPartitionErrorCode", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete Image DO : ", e);
            throw e;
        }
    }

    /**
     * Pairs each image with its OSDResource row only. getImageDetailsHash uses it for OS details,
     * and getImageDomainDO uses it for domain filtering.
     */
    public DataObject getImageResourceDO(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Resource DO : ", e);
            throw e;
        }
    }

    /**
     * Same joins as the Criteria form of getImageDO. The validation, availability and
     * delete-from-share methods use it to reach STORAGE_LOCATION, SHARE_CREDENTIAL_ID and
     * BRANCH_OFFICE_ID together.
     */
    public DataObject getImageStorageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Storage DO : ", e);
            throw e;
        }
    }

    /**
     * Extends the storage query with BranchOfficeDetails, reached through the relation's
     * BRANCH_OFFICE_ID, so callers can filter on or read branch office columns.
     */
    public DataObject getImageROStorageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image RO Storage DO : ", e);
            throw e;
        }
    }

    /**
     * Joins repository and OSDResource but not the branch-office relation. getImageHash uses it
     * because it needs STORAGE_LOCATION together with the computer's domain and DNS names for each
     * image.
     */
    public DataObject getImageStorageDOForTemplates(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            query.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Image Storage DO : ", e);
            throw e;
        }
    }

    /**
     * Deletes the images from DB, or marks them with status 2 when they are referenced by deployment templates
     * @param imageIDs
     * @throws Exception
     */
    public void deleteImageFromDB(String[] imageIDs) throws Exception {

        try {
            // Both lookups take the whole ID array, so the choice below is made once for the
            // batch. A template referencing any one of the images sends the whole batch down the
            // status-update path instead of deletion.
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageIDs, 8);
            DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageIDs, 8));
            if (!templateDO.isEmpty()) {
                // Image used by an active template must not be deleted. Throw Exception. Handle it in caller
                if(templateDO.getRows("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0)).hasNext()) {
                    throw new Exception();
                }
                // When referencing templates exist but none has STATUS 1, the image rows are kept
                // and STATUS 2 is written instead of deleting them. Queries that require STATUS 1,
                // such as getImageHash, validateImageName and getImages, then no longer see those
                // images.
                DataObject imageDO = OSDUtil.getInstance().getPersistence().get("ImageDetails", imageCriteria);
                imageDO.set("ImageDetails", "STATUS", 2);
                OSDUtil.getInstance().getPersistence().update(imageDO);
            } else {

                // No template references any of the images, so rows matching the ID array are
                // removed outright.
                OSDUtil.getInstance().getPersistence().delete(imageCriteria);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while deleting  : ", e);
            throw e;
        }
    }

    /**
     * Deletes the imaging log folders of the given images
     * @param imageIDs
     */
    public void deleteImagingLogs(String[] imageIDs) {
        // The try wraps the whole loop. An exception for one ID, such as a non-numeric string
        // failing Long.valueOf, stops processing of all remaining IDs, and the error is only
        // logged.
        try {
            for (String imageID : imageIDs) {
                // Log folders live at <server install>/logs/osDeployer/imagingLogs/<imageID>, the
                // same path the long overload below deletes.
                String imagingLogDirectory = OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID;
                File fileLogDirectory = new File(imagingLogDirectory);
                if (OSDLogUtil.getInstance().isFileAvailableEx(fileLogDirectory)) {
                    // The size is measured before deletion because it cannot be read afterwards.
                    // It is recorded in the deletion entry only when deleteDirectory reports
                    // success.
                    Long logFolderSize = FileUtils.sizeOfDirectory(fileLogDirectory);
                    if (!OSDLogUtil.getInstance().deleteDirectory(fileLogDirectory)) {
                        osdLogger.log(Level.INFO, "Imaging log deletion failed for Image ID " + imageID);
                    } else {
                        OSDLogUtil.getInstance().addLogDeletionEntry(1, Long.valueOf(imageID), 0L, 0L, logFolderSize);
                        osdLogger.log(Level.INFO, "Imaging log deleted successfully for Image ID " + imageID);
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while deleting imaging logs : ", e);
        }
    }

    /**
     * The Hashtable contains the details of all successfully created active images
     * @return Hashtable stores each details of the details corresponding to the imageIDs.
     * @throws Exception
     */
    public Hashtable<Long, Hashtable> getImageHash() throws Exception {
        // Keys are IMAGE_ID values. Each value is a table of strings: IMAGE_NAME, IMAGE_TYPE,
        // STORAGE_LOCATION, COMPUTER_DOMAIN_NAME and isAD.
        Hashtable<Long, Hashtable> imageHash = new Hashtable<Long, Hashtable>();

        try {
            // Only images with both IMAGE_STATUS 1 and STATUS 1 are included. Images set to STATUS
            // 2 by deleteImageFromDB are left out.
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, 0);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, 0));
            DataObject imageDO = getImageStorageDOForTemplates(imageCriteria);
            if (!(imageDO.isEmpty())) {
                Iterator<Row> imageRows = imageDO.getRows("ImageDetails");
                while (imageRows.hasNext()) {
                    Row imageRow = imageRows.next();
                    Hashtable<String, String> imageDetails = new Hashtable<String, String>();
                    imageDetails.put("IMAGE_NAME", imageRow.get("IMAGE_NAME").toString());
                    imageDetails.put("IMAGE_TYPE", imageRow.get("IMAGE_TYPE").toString());
                    Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), 0);
                    // The joined DataObject holds rows of several tables side by side, so the
                    // matching repository and resource rows are looked up by ID rather than by
                    // position.
                    imageDetails.put("STORAGE_LOCATION", imageDO.getRow("ShareRepository", shareRepositoryCriteria).get("STORAGE_LOCATION").toString());
                    Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), imageRow.get("OSD_RESOURCE_ID"), 0);
                    imageDetails.put("COMPUTER_DOMAIN_NAME", imageDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DOMAIN_NAME").toString());
                    String dnsName = imageDO.getRow("OSDResource", resourceCriteria).get("COMPUTER_DNS_NAME").toString();
                    // isAD is "true" for any DNS name with non-space content, such as
                    // "pc1.corp.local", and "false" for "" or "   ".
                    if (dnsName != null && !dnsName.trim().equals("")) {
                        imageDetails.put("isAD", "true");
                    } else {
                        imageDetails.put("isAD", "false");
                    }
                    imageHash.put((Long) imageRow.get("IMAGE_ID"), imageDetails);
                }
            }
            return imageHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught in getting Image details Hash  : ", e);
            throw e;
        }
    }

    /**
     * The Hashtable contains the details of single image whose Image ID is passed in the agruments
     * @param imageID of the corresponding image
     * @return Hashtable stores the details
     * @throws Exception
     */
    public Hashtable<String, Object> getImageDetailsHash(Long imageID) throws Exception {
        // Returns an empty table when the image is not found. Otherwise the table holds
        // OS_ARCHITECTURE, OS_NAME and IMAGE_LOCATION_ID, plus OS_TYPE when the type is
        // recognised.
        Hashtable<String, Object> imageHash = new Hashtable<String, Object>();

        try {
            DataObject imageDO = getImageResourceDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0));
            if (!(imageDO.isEmpty())) {
                Row imageRow = imageDO.getFirstRow("ImageDetails");
                Row resourceRow = imageDO.getFirstRow("OSDResource");
                // OS_TYPE becomes "SERVER" or "WORKSTATION" only for the two constants compared
                // here. Any other value leaves the key absent, so callers must handle a missing
                // entry.
                int osType = Integer.parseInt(resourceRow.get("OS_TYPE").toString());
                if (osType == OSDConstants.SERVER_OS_STATUS) {
                    imageHash.put("OS_TYPE", "SERVER");
                } else if (osType == OSDConstants.DESKTOP_OS_STATUS) {
                    imageHash.put("OS_TYPE", "WORKSTATION");
                }
                // The architecture is stored as a number and gets a suffix, so a stored 64 becomes
                // "64-bit".
                imageHash.put("OS_ARCHITECTURE", resourceRow.get("OS_ARCHITECTURE")+"-bit");
                imageHash.put("OS_NAME", resourceRow.get("OS_NAME"));
                imageHash.put("IMAGE_LOCATION_ID", imageRow.get("IMAGE_LOCATION_ID"));
            }
            return imageHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught in getting Image details Hash  : ", e);
            throw e;
        }
    }

    /**
     * Get the partition details matching the given criteria
     * @param criteria
     * @return
     * @throws Exception
     */
    public DataObject getImagePartitionDO(Criteria criteria) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImagePartitions"));
            selectQuery.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, 1));
            selectQuery.addSelectColumn(new Column(null, "*"));
            // The criteria is applied as given, so null selects all partitions. The shrink-details
            // join lets callers read shrink rows next to their partitions.
            selectQuery.setCriteria(criteria);
            return OSDUtil.getInstance().getPersistence().get(selectQuery);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Caught exception while getting Image Partition DO  : ", e);
            throw e;
        }
    }

    /**
     * Get the image and partition details using the imageid and reset its progress details for re-creation
     * @param imageID
     * @return
     * @throws Exception
     */
    public DataObject getReCreateImageDO(Long imageID) throws Exception {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            // Loads through getCompleteImageDO so that partitions, shrink data, imaging attributes
            // and repository come back together for getImageReCreationJSON.
            DataObject imageDO = getInstance().getCompleteImageDO(imageCriteria);
            // ImageInProgress is attached to the loaded DataObject so its progress rows can be
            // reset in the same persisted update.
            imageDO.addJoin(new Join("ImageDetails", "ImageInProgress", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 1));
            Row imageDetailsRow = imageDO.getRow("ImageDetails");
            // Size, creation time, status and speed are set to -1 and both remark columns are
            // blanked. IMAGE_STATUS -1 is one of the statuses checkForUnprocessedImages marks
            // failed once the row goes unchanged past its 15-minute window.
            imageDetailsRow.set("IMAGE_SIZE", -1);
            imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            imageDetailsRow.set("IMAGE_CREATED_TIME", -1);
            imageDetailsRow.set("IMAGE_STATUS", -1);
            imageDetailsRow.set("REMARKS", "");
            imageDetailsRow.set("REMARKS_EN", "");
            imageDetailsRow.set("AVERAGE_SPEED", -1);
            imageDO.updateRow(imageDetailsRow);
            // Each progress row's size, percent, estimate and speed are zeroed.
            Iterator<Row> inProgressRows = imageDO.getRows("ImageInProgress");
            while (inProgressRows.hasNext()) {
                Row inProgressRow = inProgressRows.next();
                inProgressRow.set("COMPLETED_SIZE", 0);
                inProgressRow.set("COMPLETED_PERCENT", 0f);
                inProgressRow.set("ESTIMATED_TIME", 0);
                inProgressRow.set("SPEED", 0);
                imageDO.updateRow(inProgressRow);
            }
            // The update persists every reset before the caller builds or sends anything. Its
            // returned DataObject is what getRequestJSON passes to getImageReCreationJSON.
            return OSDUtil.getInstance().getPersistence().update(imageDO);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Caught exception while getting ReCreateImage DO  : ", e);
            throw e;
        }
    }

    /**
     * Re-Create Image JSON to send
     * @param imageDO
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getImageReCreationJSON(DataObject imageDO) throws Exception {
        try {
            // Output shape: {IMAGE_ID, DISK_INFO:[{"<DISK_NUMBER>":[partitions]}],
            // STORAGE_DETAILS:{...}, COMPRESSION_LEVEL, MEMORY_USAGE_LEVEL, COMPRESSION_LIBRARY,
            // AUTOMATIC_DRIVER_COLLECTION}. Columns are renamed on the way; for example,
            // PARTITION_NAME becomes DRIVE_NAME and PARTITION_START_OFFSET becomes
            // IMAGE_PART_START_OFFSET.
            Row imageDetailsRow = imageDO.getRow("ImageDetails");
            JSONObject selectedItems = new JSONObject();
            selectedItems.put("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
            JSONObject physicalDiskObj = new JSONObject();
            JSONArray partitionsArray = new JSONArray();
            // All partitions go into one array keyed by the image's DISK_NUMBER, so DISK_INFO
            // always holds exactly one disk entry.
            Iterator partitionsIterator = imageDO.getRows("ImagePartitions");
            while (partitionsIterator.hasNext()) {
                Row partitionRow = (Row) partitionsIterator.next();
                JSONObject partitionObj = new JSONObject();
                partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME"));
                partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER"));
                partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET"));
                partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET"));
                Criteria shrinkCriteria = new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), 0);
                // Only a shrink row for this partition with SHRINK_STATUS 1 counts. A partition
                // with no shrink row, or with another status, is sent with IS_SHRINK_AVAILABLE 0
                // and no size fields.
                shrinkCriteria = shrinkCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), 1, 0));
                Row shrinkPartitionRow = imageDO.getRow("ShrinkPartitionDetails", shrinkCriteria);
                if (shrinkPartitionRow != null) {
                    partitionObj.put("IS_SHRINK_AVAILABLE", 1);
                    partitionObj.put("MAX_SHRINK_SIZE", shrinkPartitionRow.get("MAX_SHRINK_SIZE"));
                    partitionObj.put("SIZE_AFTER_SHRINK", shrinkPartitionRow.get("SIZE_AFTER_SHRINK"));
                } else {
                    partitionObj.put("IS_SHRINK_AVAILABLE", 0);
                }
                partitionsArray.put(partitionObj);
            }
            physicalDiskObj.put(imageDetailsRow.get("DISK_NUMBER").toString(), partitionsArray);
            selectedItems.put("DISK_INFO", new JSONArray().put(physicalDiskObj));
            // storageType is fixed at 1, so the credential branch below always runs and
            // STORAGE_TYPE is always 1.
            int storageType = 1;
            // The repository is read fresh by IMAGE_LOCATION_ID instead of from imageDO.
            // IP_ADDRESS, FQDN and LAST_ACCESS must be non-null, since each goes through toString,
            // and LAST_ACCESS must also be an integer string.
            Row shareRepositoryRow = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageDetailsRow.get("IMAGE_LOCATION_ID"), 0)).getRow("ShareRepository");
            String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            Long shareRepoID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
            String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
            String fqdn = shareRepositoryRow.get("FQDN").toString();
            int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
            storageDetails.put("STORAGE_TYPE", storageType);
            storageDetails.put("SAVE_LOCATION", saveLocation);
            storageDetails.put("IP_ADDRESS", ipAddress);
            storageDetails.put("FQDN", fqdn);
            storageDetails.put("LAST_ACCESS", lastAccess);
            storageDetails.put("FILE_NAME", imageDetailsRow.get("IMAGE_NAME") + ".osdi");
            if (storageType == 1) {
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);
                DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                String computerName = "";
                // Takes the host from a UNC location. For \\fs01\images, the next backslash from
                // index 2 is at 6, giving substring(2, 6) = "fs01". For \\fs01 alone there is no
                // such backslash, and the rest after the leading pair, "fs01", is used.
                if (saveLocation.indexOf("\\", 2) == -1) {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                } else {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
                }
                storageDetails.put("ID", credentialID);
                storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                storageDetails.put("COMPUTER_NAME", computerName);
                // NAME, DESCRIPTION and ENC_TYPE take the first three elements returned by
                // getCredentialDetails, in order, with the third parsed as an int.
                storageDetails.put("NAME", credentialDetails[0]);
                storageDetails.put("DESCRIPTION", credentialDetails[1]);
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            }
            selectedItems.put("STORAGE_DETAILS", storageDetails);
            Row imagingAttributesRow = imageDO.getRow("OSImagingAttributes");
            selectedItems.put("COMPRESSION_LEVEL", imagingAttributesRow.get("COMPRESSION_TYPE"));
            selectedItems.put("MEMORY_USAGE_LEVEL", imagingAttributesRow.get("MEMORY_USAGE_LEVEL"));
            selectedItems.put("COMPRESSION_LIBRARY", 0);
            // Any setting other than "false" in any letter case, including an unexpected value
            // like "no", turns automatic driver collection on.
            selectedItems.put("AUTOMATIC_DRIVER_COLLECTION", !(OSDUtil.getInstance().getAutomaticDriverCollection().equalsIgnoreCase("false")));
            return selectedItems;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Caught exception while getting ReCreateImage JSON  : ", e);
            throw e;
        }
    }

    /**
     * mark the image re-creation as failed and add error code using the updateImageErrorCode in OSDAgentUtil
     * @param imageID
     * @throws Exception
     */
    public void updateImageReCreationFailed(Long imageID) throws Exception {
        try {
            // IMAGE_STATUS 0 is also the value checkForUnprocessedImages assigns and the value
            // validateAllImages ages out after four hours. The not-connected remark is stored both
            // localized and transformed to English.
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = getInstance().getImageDO(imageCriteria);
            Row imageRow = imageDO.getFirstRow("ImageDetails");
            imageRow.set("IMAGE_STATUS", 0);
            imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
            imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            imageRow.set("REMARKS", I18N.getMsg("osd.common.WS_NOT_CONNECTED"));
            imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED"), null));
            imageDO.updateRow(imageRow);
            OSDUtil.getInstance().getPersistence().update(imageDO);
            // The error code is recorded only after the row update succeeds, so a persistence
            // failure leaves no error entry. The ID is re-read from the row, where it equals the
            // argument.
            OSDAgentUtil.getInstance().updateImageErrorCode(Long.valueOf(imageRow.get("IMAGE_ID").toString()), 61001, 0, -1, -1, -1, -1, -1);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Caught exception while updating Image ReCreation Failed : ", e);
            throw e;
        }
    }

    /**
     * Image table row needs to be updated. Based on the requested operation image status value is set in this method.
     * The request types are 2-STOP, 3-PAUSE, 4-RESUME and 17-RETRY.
     * After changing the status, it is updated in the DO.
     * @param imageID
     * @param requestSent
     * @throws Exception
     */
    public void updateImageStatusForRequestSent(Long imageID, int requestSent) throws Exception {
        try {
            // Request types not listed fall through with status -1 and an empty remark, which
            // updateImageStatus still writes. For example, request 5 sets IMAGE_STATUS -1 with
            // blank remarks.
            int imageStatus = -1;
            String remarks = "";
            // Mapping: request 2 gives status 7 with the stopping remark, 3 gives 6 (pausing), 4
            // gives 8 (resuming) and 17 gives 9 (retrying). checkForUnprocessedImages fails images
            // left in these statuses, and isImagingProgressInResource counts them as busy.
            switch (requestSent) {
                case 2:
                    imageStatus = 7;
                    remarks = I18N.getMsg("osd.imgLib.imaging.STOPPING_IMAGE");
                    break;
                case 3:
                    imageStatus = 6;
                    remarks = I18N.getMsg("osd.imgLib.imaging.PAUSING_IMAGE");
                    break;
                case 4:
                    imageStatus = 8;
                    remarks = I18N.getMsg("osd.imgLib.imaging.RESUMING_IMAGE");
                    break;
                case 17:
                    imageStatus = 9;
                    remarks = I18N.getMsg("osd.imgLib.imaging.RETRYING_IMAGE");
                    break;
            }
            updateImageStatus(imageID, imageStatus, remarks);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Caught exception while updating Image status for request sent : ", e);
            throw e;
        }
    }

    /**
     * update the image status and remarks based on the imageID in the IMage Table DO
     * @param imageID
     * @param imageStatus
     * @param remarks
     * @throws Exception
     */
    public void updateImageStatus(Long imageID, int imageStatus, String remarks) throws Exception {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = getInstance().getImageDO(imageCriteria);
            // getFirstRow is used, so the image must exist; an unknown ID leaves no row to set,
            // and the failure is logged and rethrown.
            Row imageRow = imageDO.getFirstRow("ImageDetails");
            imageRow.set("IMAGE_STATUS", imageStatus);
            imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            imageRow.set("REMARKS", remarks);
            // REMARKS_EN is derived from the localized remark on every call, so both columns
            // change together. LAST_UPDATED_TIME is refreshed, which restarts the 15-minute window
            // checkForUnprocessedImages measures.
            imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(remarks, null));
            imageDO.updateRow(imageRow);
            OSDUtil.getInstance().getPersistence().update(imageDO);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Caught exception while updating Image status : ", e);
            throw e;
        }
    }

    /**
     * Validation for ALL the images to check the image are present in the network drive, if not it will be given as not active.
     * @param shareReposNotToValidate
     * @throws Exception
     */
    public void validateAllImages(List shareReposNotToValidate) throws Exception {
        try {
            // Candidates are STATUS 1 images in branch office 1, the office isLocalOfficeImage
            // treats as local, filtered against the given repository IDs. Remote-office images are
            // not checked here.
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, 0);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareReposNotToValidate.toArray(), 9));
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), 1, 0));
            DataObject imageDO = getImageStorageDO(imageCriteria);
            Iterator<Row> imageRows = imageDO.getRows("ImageDetails");
            while (imageRows.hasNext()) {
                Row imageRow = imageRows.next();
                Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), 0);
                Row shareRepositoryRow = imageDO.getRow("ShareRepository", shareRepositoryCriteria);
                Long imageID = Long.valueOf(imageRow.get("IMAGE_ID").toString());
                String imageName = imageRow.get("IMAGE_NAME").toString();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                // Appends a trailing backslash only when one is missing, so both \\fs01\images and
                // \\fs01\images\ lead to \\fs01\images\img01.osdi for an image named img01.
                if (sharePath.lastIndexOf('\\') != (sharePath.length() - 1)) {
                    sharePath += '\\';
                }
                String imageFilePath = sharePath + imageName + ".osdi";
                osdLogger.log(Level.INFO, "Image File Path : " + imageFilePath);
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                // getImageFileSizeFromShare returns -1 when the size cannot be read, which makes
                // the comparison below fail whenever the stored size differs from -1.
                Long imageFileSizeInShare = getImageFileSizeFromShare(credentialID, sharePath, imageFilePath);
                Long imageSize = Long.valueOf(imageRow.get("IMAGE_SIZE").toString());
                osdLogger.log(Level.INFO, "Image File Size DB : {0} - Share : {1}", new Object[]{imageSize.toString(), imageFileSizeInShare.toString()});
                String returnValue = OSDShareRepository.getInstance().validateShare(imageFilePath, credentialID, true, false);
                // Availability needs both a successful share validation and an exact byte match
                // with IMAGE_SIZE. A file present with a different size counts as unavailable.
                if(returnValue.equalsIgnoreCase("true") && imageSize.equals(imageFileSizeInShare)){
                    int imageStatus = Integer.parseInt(imageRow.get("IMAGE_STATUS").toString());
                    long lastUpdatedTime = Long.parseLong(imageRow.get("LAST_UPDATED_TIME").toString());
                    // failed images not updated for four hours are removed from the share
                    if (imageStatus == 0 && System.currentTimeMillis() - lastUpdatedTime > 14400000L) {
                        // The file is deleted before the flag is set. deleteImageFromShare
                        // swallows its own errors, so the row is marked unavailable even when the
                        // deletion failed.
                        getInstance().deleteImageFromShare(imageID);
                        imageRow.set("IS_IMAGE_AVAILABLE", false);
                    } else {
                        imageRow.set("IS_IMAGE_AVAILABLE",true);
                    }
                }
                else{
                    imageRow.set("IS_IMAGE_AVAILABLE",false);
                }
                imageDO.updateRow(imageRow);
            }
            // Rows are changed in memory and persisted in one update after the loop. An exception
            // for any image, for example a missing repository row, skips the update for every
            // image and is only logged.
            OSDUtil.getInstance().getPersistence().update(imageDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while validating all Share Repository : ", e);
        }
    }

    /**
     * Check whether the image is available in the given image repository and move it there
     * @param imageID
     * @param shareID
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject validateImageRepository(Long imageID, Long shareID) throws Exception {
        try {
            JSONObject imgRepoValidationJSON = new JSONObject();
            // The image's current repository comes from the storage join. Asking to move an image
            // to the repository it already uses returns STATUS false with the not-updated message
            // and changes nothing.
            DataObject imageDO = getImageStorageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0));
            Row imageRow = imageDO.getFirstRow("ImageDetails");
            Long currentShareID = (Long) imageRow.get("IMAGE_LOCATION_ID");
            if(currentShareID.equals(shareID)) {
                imgRepoValidationJSON.put("STATUS", false);
                imgRepoValidationJSON.put("ERROR_MESSAGE",I18N.getMsg("osd.imgLib.imaging.IMAGE_REPOSITORY_NOT_UPDATED"));
            } else {
                Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, 0);
                DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareID);
                Row shareRepositoryRow = shareRepoDO.getFirstRow("ShareRepository");
                String imageName = imageRow.get("IMAGE_NAME").toString();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                if (sharePath.lastIndexOf('\\') != (sharePath.length() - 1)) {
                    sharePath += '\\';
                }
                String imageFilePath = sharePath + imageName + ".osdi";
                osdLogger.log(Level.INFO, "Validating Image File Path : " + imageFilePath);
                // The local or remote path is chosen by the office of the image's current
                // repository, not by the office of the target shareID.
                if(isLocalOfficeImage(imageID)) {
                    // for local image
                    Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                    Long imageFileSizeInShare = getImageFileSizeFromShare(credentialID, sharePath, imageFilePath);
                    String returnValue = OSDShareRepository.getInstance().validateShare(imageFilePath, credentialID, true, false);
                    Long imageSize = Long.valueOf(imageRow.get("IMAGE_SIZE").toString());
                    // On success, ERROR_MESSAGE carries the image file path rather than an error,
                    // so callers must read STATUS first. On a size mismatch the row is still
                    // written below, with its values unchanged.
                    if(returnValue.equalsIgnoreCase("true")){
                        if(imageSize.equals(imageFileSizeInShare)){
                            imageRow.set("IMAGE_LOCATION_ID", shareID);
                            imageRow.set("IS_IMAGE_AVAILABLE", true);
                            imgRepoValidationJSON.put("STATUS", true);
                            imgRepoValidationJSON.put("ERROR_MESSAGE",imageFilePath);
                        }
                        else{
                            imgRepoValidationJSON.put("STATUS", false);
                            imgRepoValidationJSON.put("ERROR_MESSAGE",I18N.getMsg("osd.repository.share.IMAGE_VALIDATE_FILE_MISMATCH", new Object[]{imageName}));
                        }
                    }
                    else {
                        imgRepoValidationJSON.put("STATUS", false);
                        // When validateShare does not return "true", its returned text is passed
                        // through as the error message.
                        imgRepoValidationJSON.put("ERROR_MESSAGE",returnValue);
                    }
                    imageDO.updateRow(imageRow);
                    OSDUtil.getInstance().getPersistence().update(imageDO);
                } else {
                    // for remote office image
                    Criteria remoteOffCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), shareID, 0);
                    Row remoteOfficeShareRow = shareRepoDO.getRow("ShareRepoToBranchOfficeRel", remoteOffCriteria);
                    // Remote images are checked by the branch office's agent. This call blocks for
                    // up to about seven minutes, and the ImageDetails move is written by
                    // processRemoteOfficeImageAvailableStatusJSON when the reply arrives, not
                    // here.
                    validateRemoteOfficeImageStatus(imageID, shareID, Long.valueOf(remoteOfficeShareRow.get("BRANCH_OFFICE_ID").toString()) , imageRow.get("IMAGE_NAME").toString(), Long.valueOf(imageRow.get("IMAGE_SIZE").toString()), imgRepoValidationJSON);
                }
            }
            return imgRepoValidationJSON;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while validating Image Repository : ", e);
            throw e;
        }
    }

    /**
     * Deleting the image from its share
     * @param imageID
     * @return deleteShareResult
     */
    public int deleteImageFromShare(Long imageID) {
        // -1 is returned when the image is unknown, when the remote-office path is taken, or on
        // any exception. Only the local path returns the result of DeleteFileFromRemote.
        int deleteShareResult = -1;
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = getImageStorageDO(imageCriteria);
            if (!imageDO.isEmpty()) {
                Row imageRow = imageDO.getFirstRow("ImageDetails");
                Row shareRepositoryRow = imageDO.getFirstRow("ShareRepository");
                // Local images are deleted directly over the share with the repository's
                // credential. The second credential element is decrypted using the type held in
                // the third.
                if(getInstance().isLocalOfficeImage(imageID)) {
                    String imageName = imageRow.get("IMAGE_NAME").toString();
                    String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                    if (sharePath.lastIndexOf('\\') != (sharePath.length() - 1)) {
                        sharePath += '\\';
                    }
                    String imageFilePath = sharePath + imageName + ".osdi";
                    Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                    String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                    Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);
                    DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                    String computerName = "";
                    // Same UNC host extraction as in getImageReCreationJSON, but applied to
                    // sharePath after the trailing backslash is added. So \\fs01 becomes \\fs01\
                    // and still yields "fs01", through the second branch.
                    if (sharePath.indexOf("\\", 2) == -1) {
                        computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
                    } else {
                        computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
                    }
                    String domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
                    boolean isAD = Boolean.parseBoolean(domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString());
                    deleteShareResult = (OSDWinAccessProvider.getInstance().DeleteFileFromRemote(isAD, computerName, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])), imageFilePath));
                }
                else {
                    // remote office 
                    Row shareRepoBranchOfficeRow = imageDO.getFirstRow("ShareRepoToBranchOfficeRel");
                    // Remote images are handled by sending REQUEST_TYPE 2 to the office agent,
                    // with FILE_NAME including the .osdi extension. No reply is read here, so the
                    // result stays -1.
                    JSONObject fileOperationJSON = new JSONObject();
                    fileOperationJSON.put("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
                    fileOperationJSON.put("IMAGE_ID", imageID);
                    fileOperationJSON.put("FILE_NAME", imageRow.get("IMAGE_NAME") + ".osdi");
                    fileOperationJSON.put("REQUEST_TYPE", 2);
                    fileOperationJSON.put("IMAGE_SIZE", imageRow.get("IMAGE_SIZE"));
                    OSDRemoteOfficeUtil.getInstance().sendFileOperationRequest(fileOperationJSON, 2, imageID, Long.parseLong(shareRepoBranchOfficeRow.get("BRANCH_OFFICE_ID").toString()) , Long.parseLong(shareRepositoryRow.get("SHARE_REPOSITORY_ID").toString()) );
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while deleting Image File from Share : ", e);
        }
        return deleteShareResult;
    }

    /**
     * Validate the image creation name
     * @param imageName
     * @param shareRepoID
     * @return
     * @throws Exception
     */
    public boolean validateImageName(String imageName, Long shareRepoID) throws Exception { // shareRepoID unused. 
        try {
            // Names are matched against STATUS 1 images in every repository, so the name of an
            // image set to STATUS 2 can be reused. true means the name is free.
            Criteria imageNameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, 0,false);
            imageNameCriteria = imageNameCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, 0));
            return OSDUtil.getInstance().getPersistence().get("ImageDetails", imageNameCriteria).isEmpty();
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while validating Image name : ", e);
            throw e;
        }
    }

    /**
     * Pre validating the image creation. The parameters validated are Space in the share, Image name and Is any other image creation in progress.
     * @param sharePath
     * @param credentialID
     * @param requiredSpace
     * @param imageName
     * @param shareRepositoryID
     * @param doThread
     * @param osdResourceID
     * @param compressionLevel
     * @return String return the error message if any, otherwise true
     * @throws Exception
     */
    public String preValidateImageCreation(String sharePath, Long credentialID, Long requiredSpace, String imageName, Long shareRepositoryID, int doThread, Long osdResourceID, int compressionLevel) throws Exception {
        String preValidationStr = "";
        try {
            // Possible results: the localized name-exists or not-enough-space message; "true" when
            // the checks pass; "false" when doThread is 1 and isImagingProgressInShare returns
            // false; an empty string when free space reads -1; or the exception message on
            // failure.
            if (validateImageName(imageName,shareRepositoryID)) {
                JSONObject shareRepoDetails = OSDShareRepository.getInstance().getShareFreeSpaceFromImageCreator(osdResourceID, shareRepositoryID, true);
                // A FREE_SPACE of -1 leaves preValidationStr empty, and that empty string is
                // returned with no further checks.
                long freeSpace = shareRepoDetails.getLong("FREE_SPACE");
                if (freeSpace != -1) {
                    preValidationStr = "true";
                }
                if (preValidationStr.equalsIgnoreCase("true")) {
                    if(compressionLevel != -1) {
                        // The raw size is divided by the ratio for the chosen level: level 1 reads
                        // COMPRESSION_RATIO[0], and the long cast drops any fraction. A level of
                        // -1 skips the adjustment, while 0 or a level past the array's length
                        // indexes out of range and ends in the catch.
                        requiredSpace = (long) (requiredSpace/OSDConstants.COMPRESSION_RATIO[compressionLevel - 1]);
                    }
                    // Free space must strictly exceed the requirement; equal values are reported
                    // as not enough space.
                    if (freeSpace > requiredSpace) {
                        if (doThread == 1) {
                            if (isImagingProgressInShare(shareRepositoryID))
                                preValidationStr = "true";
                            else
                                preValidationStr = "false";
                        }
                    } else {
                        preValidationStr = I18N.getMsg("osd.imgLib.imaging.SPACE_NOT_ENOUGH");
                    }
                }
            }
            //Image Name already exists
            else {
                preValidationStr = I18N.getMsg("osd.imaging.online.IMAGE_NAME_EXISTS");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught pre validating Image Creation : ", e);
            // The exception text becomes the return value, and it is null for exceptions created
            // without a message.
            preValidationStr = e.getMessage();
        }
        return preValidationStr;
    }

    public void checkForUnprocessedImages() throws Exception {
        try {
            // -1 is the status getReCreateImageDO sets, 6 to 9 are the statuses
            // updateImageStatusForRequestSent sets, and 2 is the status isImageCreationInProgress
            // looks for.
            int[] unprocessedImageStatus = {-1, 2, 6, 7, 8, 9};
            Criteria unprocessedImageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), unprocessedImageStatus, 8);
            // The bound is now minus 900000 ms, that is fifteen minutes. Rows whose
            // LAST_UPDATED_TIME meets that condition get status 0, fresh timestamps and the
            // not-started remark.
            unprocessedImageCriteria = unprocessedImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "LAST_UPDATED_TIME"), System.currentTimeMillis() - 900000L, 6));
            DataObject unprocessedImageDO = getImageDO(unprocessedImageCriteria);
            Iterator<Row> unprocessedImageRows = unprocessedImageDO.getRows("ImageDetails");
            while (unprocessedImageRows.hasNext()) {
                Row unprocessedRow = unprocessedImageRows.next();
                unprocessedRow.set("IMAGE_STATUS", 0);
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_NOT_STARTED_REMARKS_LONG"));
                unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_NOT_STARTED_REMARKS_LONG"), null));
                unprocessedImageDO.updateRow(unprocessedRow);
            }
            // All marked rows are persisted in one update. Errors are only logged, despite the
            // throws clause.
            OSDUtil.getInstance().getPersistence().update(unprocessedImageDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while checking for unprocessed images : ", e);
        }
    }

    /**
     * Returns true when no image is being created in the given share repository
     * @param repositoryID
     * @return boolean
     */
    public boolean isImagingProgressInShare(Long repositoryID) {
        try {
            Criteria imageDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, 0);
            imageDetailsCriteria = imageDetailsCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 2, 0));
            // Errors return false, which preValidateImageCreation reports the same way as a
            // repository already in use.
            return getImageDO(imageDetailsCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isImagingProgressInShare : ", ex);
            return false;
        }
    }

    /**
     * Returns true when any image is being created
     * @return boolean 
     */
    public boolean isImageCreationInProgress() {
        try {
            Criteria imageDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 2, 0);
            // A lookup failure returns false, so an error reads the same as no creation in
            // progress.
            return !getImageDO(imageDetailsCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isImageCreationInProgress : ", ex);
            return false;
        }
    }

    /**
     * Returns true when an imaging operation is in progress for the given resource
     * @param resourceID
     * @return boolean 
     */
    public boolean isImagingProgressInResource(Long resourceID) {

        try {
            // Uses the statuses checkForUnprocessedImages sweeps, except -1, so an image at -1
            // after getReCreateImageDO does not make its resource busy.
            int [] imageStatusList = {2, 6, 7, 8, 9};
            Criteria imageDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), resourceID, 0);
            imageDetailsCriteria = imageDetailsCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), imageStatusList, 8));
            return !getImageDO(imageDetailsCriteria).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isImagingProgressInResource : ", ex);
            return false;
        }
    }

    public void deleteImagingLogs(long resourceID) throws Exception {
        // Unlike the String[] overload, folders are removed with deleteQuietly and no deletion
        // entry or size is recorded. Database errors while reading the IDs propagate to the
        // caller.
        Iterator<Long> imageIDIterator = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), Long.valueOf(resourceID), 0)).get("ImageDetails", "IMAGE_ID");
        ArrayList<Long> imageIDList = new ArrayList<Long>();
        while (imageIDIterator.hasNext()) {
            imageIDList.add(imageIDIterator.next());
        }
        for (Long imageID : imageIDList) {
            File imageLogsFolder = new File(OSDUtil.getInstance().getServerInstallationPath() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID);
            if (imageLogsFolder.exists()) {
                FileUtils.deleteQuietly(imageLogsFolder);
            }
        }
    }

    /**
     * A repository counts as in use when it is the current location of any image row of any
     * status, or appears in any ImageReplicationDetails row. Errors return false.
     */
    public boolean isImageExisting(Long shareID) {
        try {
            DataObject imagesDO = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareID, 0));
            if (imagesDO.isEmpty()) {
                DataObject imageReplicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), shareID, 0));
                if (imageReplicationDO.isEmpty()) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isImageExisting : ", ex);
            return false;
        }
    }

    /**
     * Removes only files, by calling deleteImageFromShare for each image located here; the
     * ImageDetails rows stay. Per-image failures are absorbed inside that call, so the loop
     * continues.
     */
    public void deleteAllImagesFromShare(Long shareID) {
        try {
            DataObject imagesDO = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareID, 0));
            Iterator<Row> imageRows = imagesDO.getRows("ImageDetails");
            while (imageRows.hasNext()) {
                Row imageRow = imageRows.next();
                getInstance().deleteImageFromShare(Long.parseLong(imageRow.get("IMAGE_ID").toString()));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in deleteAllImagesFromShare : ", ex);
        }
    }

    /**
     * Counts IMAGE_STATUS 1 rows from the joined getImageDO query without a STATUS filter, so
     * images set to STATUS 2 are included. Errors count as 0.
     */
    public int getImageSuccessCount() {
        try {
            Criteria imagDetailsCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, 0);
            DataObject imageDetailsDO = getImageDO(imagDetailsCriteria);
            if (imageDetailsDO.isEmpty()) {
                return 0;
            } else {
                return imageDetailsDO.size("ImageDetails");
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageSuccessCount  : ", ex);
            return 0;
        }
    }

    /**
     * Method to find total consumed space for an Image Repository
     * @param imageRepositoryID
     * @return long 
     * @throws Exception 
     */
    public long getConsumedSizeForImageRepository(Long imageRepositoryID) throws Exception {

        Connection conn = null;
        DataSet ds = null;
        long consumedSize = 0;
        try {
            // For branch office 1, sums IMAGE_SIZE of STATUS 1 images stored directly in the
            // repository and marked available. For any other office, sums sizes of images whose
            // replication row for this repository has REPLICATION_STATUS 1 and IMAGE_STATUS 1.
            DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(imageRepositoryID);
            long remoteOfficeId = (Long) shareRepoDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID");
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageDetails"));
            if (remoteOfficeId == 1L) {
                query.addSelectColumn(Column.getColumn("ImageDetails", "IMAGE_SIZE").summation());
                Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), imageRepositoryID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "IS_IMAGE_AVAILABLE"), true, 0));
                query.setCriteria(criteria);
            } else {
                query.addJoin(new Join("ImageDetails", "ImageReplicationDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
                query.addSelectColumn(Column.getColumn("ImageDetails", "IMAGE_SIZE").summation());
                Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), imageRepositoryID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_STATUS"), 1, 0));
                query.setCriteria(criteria);
            }
            conn = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(query, conn);
            // A summation over no rows gives a null value, which leaves consumedSize at 0.
            if (ds != null && ds.next()) {
                Object consumedSizeObj = ds.getValue(1);
                if (consumedSizeObj != null) {
                    consumedSize = Long.parseLong(consumedSizeObj.toString());
                }
            }
            return consumedSize;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getConsumedSizeForImageRepository  : ", e);
            throw e;
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Method to find SATA ControlSet Values
     * @param imageID Indicates ImageID 
     * @return SATAControlSet DO
     * @throws Exception 
     */
    public DataObject getControlSetDOForImage(Long imageID) throws Exception {

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SATAControlSetValues"));
            query.addJoin(new Join("SATAControlSetValues", "ImageControlSetMapping", new String[]{"SATA_CONTROL_SET_ID"}, new String[]{"SATA_CONTROL_SET_ID"}, 2));
            query.addSelectColumn(new Column(null, "*"));
            // A null imageID drops the filter and returns every control set that is mapped to some
            // image.
            if (imageID != null) {
                query.setCriteria(new Criteria(Column.getColumn("ImageControlSetMapping", "IMAGE_ID"), imageID, 0));
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getControlSetDOForImage  : ", e);
            throw e;
        }
    }

    /**
     * Set SATA Control set values
     * @param postDeploymentStatusHash Indicates PostDeployment Hashtable
     * @param deploymentDO Indicates DeploymentDO
     */
    public void processSATAControlSetValues(Hashtable<String, Object> postDeploymentStatusHash, DataObject deploymentDO) throws Exception {

        try {
            if (!deploymentDO.isEmpty()) {
                // Expects HDD_REGISTRY_INFO to be a Hashtable holding SATA_CONTROL_SET_VALUES, a
                // list of column-to-value tables, and SATA_REGISTRY_MODE. The control sets attach
                // to the image behind the deployment's template, while the mode is stored on the
                // deployment itself.
                Hashtable<String, Object> controlSetHash = (Hashtable<String, Object>) postDeploymentStatusHash.get("HDD_REGISTRY_INFO");
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID((Long) deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID"));
                //Need to set the SATA Registry Info to the Image/Template
                setSATAControlSetValues(imageID, (ArrayList) controlSetHash.get("SATA_CONTROL_SET_VALUES"));
                deploymentDO.set("DeploymentDetails", "SATA_REGISTRY_MODE", controlSetHash.get("SATA_REGISTRY_MODE"));
                OSDUtil.getInstance().getPersistence().update(deploymentDO);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown. Control sets already added by
            // setSATAControlSetValues stay even if the deployment update then fails.
            osdLogger.log(Level.WARNING, "Exception in processSATAControlSetValues : ", e);
        }
    }

    /**
     * Set SATA Control set values
     * @param imageID Indicates ImageID 
     * @param controlSetValues Indicates ControlSet Values
     */
    public void setSATAControlSetValues(Long imageID, ArrayList<Hashtable<String, Object>> controlSetValues) throws Exception {

        try {
            DataObject controlSetDO = getControlSetDOForImage(imageID);
            // Values are stored once per image. When any control set is already mapped, the new
            // list is ignored and only logged.
            if (controlSetDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding new ControlSet values for the image with ImageID : " + imageID);
                for (Hashtable<String, Object> controlSetValue : controlSetValues) {
                    Row controlSetRow = new Row("SATAControlSetValues");
                    Set<String> columns = controlSetValue.keySet();
                    // Each hashtable key is used directly as a SATAControlSetValues column name,
                    // so the payload keys must match that table's columns.
                    for (String column : columns) {
                        controlSetRow.set(column, controlSetValue.get(column));
                    }
                    controlSetDO.addRow(controlSetRow);
                    Row controlSetMappingRow = new Row("ImageControlSetMapping");
                    controlSetMappingRow.set("IMAGE_ID", imageID);
                    // The mapping row takes SATA_CONTROL_SET_ID from the new control-set row, and
                    // both rows go into the same DataObject so that one add call writes them
                    // together.
                    controlSetMappingRow.set("SATA_CONTROL_SET_ID", controlSetRow.get("SATA_CONTROL_SET_ID"));
                    controlSetDO.addRow(controlSetMappingRow);
                }
                OSDUtil.getInstance().getPersistence().add(controlSetDO);
                osdLogger.log(Level.INFO, "Added new ControlSet values for the image with ImageID : " + imageID);
            } else {
                osdLogger.log(Level.INFO, "ControlSet values already available for the image with ImageID : " + imageID);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so processSATAControlSetValues carries on to the
            // deployment update after a failed add.
            osdLogger.log(Level.WARNING, "Exception in setSATAControlSetValues : ", e);
        }
    }

    /**
     * Gets all Templates which has the respective imageID
     * @param imageID Indicates ImageID 
     * @return DataObject Template DO
     * @throws Exception 
     */
    public DataObject getTemplateDOForImage(Long imageID) throws Exception {
        try {
            Criteria imageCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageID, 0);
            // Delegates to the Criteria overload, which adds the STATUS 1 condition.
            return getTemplateDOForImage(imageCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateDOForImage : ", e);
            throw e;
        }
    }

    /**
     * Gets all Templates which has the respective imageID
     * @param imageCriteria Indicates image Criteria
     * @return DataObject Template DO
     * @throws Exception 
     */
    public DataObject getTemplateDOForImage(Criteria imageCriteria) throws Exception {
        try {
            // STATUS 1 is always required; a null imageCriteria returns every STATUS 1 template.
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0);
            if (imageCriteria != null) {
                templateCriteria = templateCriteria.and(imageCriteria);
            }
            return OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", templateCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getTemplateDOForImage : ", e);
            throw e;
        }
    }

    /**
     * Gets all Images available in all share repository
     * @param remoteOfficeId Indicates Remote Office ID
     * @param imageName ImageName
     * @return JSONArray Images list with Metadata
     */
    public JSONArray getImages(Long remoteOfficeId, String imageName) {
        JSONArray images = new JSONArray();
        try {

            // First obtain images which are replicated or are getting processed for replication in the remote office,
            // so that they can be excluded from the result.

            int[] replicationSearchStatus = {4, 6, 5, 7, 1, 2, -1, -3};

            Criteria excludeReplicationStatus = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), replicationSearchStatus, 8);
            Criteria remoteOffice = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
            excludeReplicationStatus = excludeReplicationStatus.and(remoteOffice);

            DataObject replicationDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(excludeReplicationStatus);
            ArrayList<Long> excludeImages = new ArrayList<>();
            if (!replicationDO.isEmpty()) {
                Iterator<Row> replications = replicationDO.getRows("ImageReplicationDetails");
                while (replications.hasNext()) {
                    Row replication = replications.next();
                    // The IDs are unboxed and boxed again as Long, and an image with several
                    // matching replication rows simply appears more than once in the exclusion
                    // list.
                    excludeImages.add(((Long) replication.get("IMAGE_ID")).longValue());
                }
            }

            SelectQuery imageDetailsSelectQuery = new SelectQueryImpl(Table.getTable("ImageDetails"));
            imageDetailsSelectQuery.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            imageDetailsSelectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            imageDetailsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, 0);
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, 0));
            // Only images in branch office 1 repositories with IMAGE_STATUS 1 and STATUS 1 are
            // listed, whatever remoteOfficeId is passed. remoteOfficeId only decides which images
            // are excluded.
            imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), 1, 0));

            // The exclusion condition is added only when something was collected, so an office
            // with no matching replications gets every eligible image.
            if (!excludeImages.isEmpty()) {
                imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), excludeImages.toArray(), 9));
            }
            // A null imageName skips name filtering; otherwise the name is added as a further
            // condition on IMAGE_NAME.
            if (imageName != null) {
                imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, 12, false));
            }
            imageDetailsSelectQuery.setCriteria(imageCriteria);
            DataObject imageDetailsDO = OSDUtil.getInstance().getPersistence().get(imageDetailsSelectQuery);

            if (!imageDetailsDO.isEmpty()) {
                for (Iterator imageRows = imageDetailsDO.getRows("ImageDetails"); imageRows.hasNext();) {
                    Row imageRow = (Row) imageRows.next();
                    // PROPS is a positional array of captured OS, formatted size and storage
                    // location, in that order, so consumers must read it by index.
                    JSONArray imageProperties = new JSONArray();
                    imageProperties.put(imageRow.get("CAPTURED_OS"));
                    imageProperties.put(OSDUtil.getInstance().getSizeString((Long) imageRow.get("IMAGE_SIZE"), false));
                    imageProperties.put(OSDShareRepository.getInstance().getStorageLocation((Long) imageRow.get("IMAGE_LOCATION_ID")));
                    JSONObject imageDetails = new JSONObject();
                    imageDetails.put("IMAGE_ID", imageRow.get("IMAGE_ID"));
                    imageDetails.put("IMAGE_NAME", imageRow.get("IMAGE_NAME"));
                    imageDetails.put("PROPS", imageProperties);
                    images.put(imageDetails);
                }
            }
        } catch (Exception ex) {
            // Any error is logged, and whatever was added so far is returned, which may be an
            // empty array.
            osdLogger.log(Level.WARNING, "Exception getImages() : ", ex);
        }
        return images;
    }

    public Hashtable<String,Object> getImageAvailableStatus (Long imageId) throws Exception {
        Hashtable<String, Object> imageAvailableHash = new Hashtable<>();
        try {
            Criteria image = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageId, 0);
            DataObject imageDetailsDO = getImageStorageDO(image);
            if (!imageDetailsDO.isEmpty()) {
                Row imageRow = imageDetailsDO.getRow("ImageDetails");
                Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), 0);
                Row shareRepositoryRow = imageDetailsDO.getRow("ShareRepository", shareRepositoryCriteria);
                String imageName = imageRow.get("IMAGE_NAME").toString();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                boolean isHiddenShare = false;
                // A '$' anywhere in the path, as in \\fs01\images$, marks the share as hidden.
                if (sharePath.contains("$")) {
                    isHiddenShare = true;
                }
                if (sharePath.lastIndexOf('\\') != (sharePath.length() - 1)) {
                    sharePath += '\\';
                }
                String imageFilePath = sharePath + imageName + ".osdi";
                osdLogger.log(Level.INFO, "Image File Path : " + imageFilePath);
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                // Availability here rests only on validateShare returning "true"; unlike
                // validateAllImages, the file size is not compared.
                String returnValue = OSDShareRepository.getInstance().validateShare(imageFilePath, credentialID, true, false);
                if (returnValue.equalsIgnoreCase("true")) {
                    imageRow.set("IS_IMAGE_AVAILABLE", true);
                } else {
                    imageRow.set("IS_IMAGE_AVAILABLE", false);
                }
                imageDetailsDO.updateRow(imageRow);
                // The flag is read back from the row just set and stored as a Boolean. An unknown
                // image gives an empty table, while an exception gives false, false and an empty
                // name.
                imageAvailableHash.put("IS_IMAGE_AVAILABLE", Boolean.parseBoolean((imageRow.get("IS_IMAGE_AVAILABLE").toString())));
                imageAvailableHash.put("IS_SHARE_HIDDEN", isHiddenShare);
                imageAvailableHash.put("IMAGE_NAME", imageName);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageAvailableStatus() : ", ex);
            imageAvailableHash.put("IS_IMAGE_AVAILABLE", Boolean.FALSE);
            imageAvailableHash.put("IS_SHARE_HIDDEN", Boolean.FALSE);
            imageAvailableHash.put("IMAGE_NAME", "");
        }
        return imageAvailableHash;
    }

    public String getImageName (Long imageId) throws Exception {
        try {
            // Returns null both when the image is not found and when the lookup fails, so callers
            // cannot tell the two apart.
            DataObject imageDetailsDO = getInstance().getImageDO(imageId);
            if (imageDetailsDO.isEmpty()) {
                return null;
            } else {
                return imageDetailsDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString();
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageName()  : ", ex);
        }
        return null;
    }

    public Long getImageReplicatedRoCount (Long imageId, boolean countOnlySuccessReplications) throws Exception {
        Connection connection = null;
        Long imageCount = 0L;
        try {
            // Counts the distinct branch offices that hold a replication of the image. With
            // countOnlySuccessReplications, only REPLICATION_STATUS 1 rows count, and all rows are
            // further filtered by a condition comparing REPLICATION_STATUS with -2.
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageId, 0);
            if (countOnlySuccessReplications) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, 0));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -2, 1));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").distinct().count());
            replicationQuery.setCriteria(criteria);
            connection = relationalAPI.getConnection();
            DataSet ds = relationalAPI.executeQuery(replicationQuery, connection);
            while (ds.next()) {
                Object value = ds.getValue(1);
                if (value != null) {
                    // The count arrives as an Integer and is widened to Long. On error the
                    // exception is logged and the count read so far, 0 unless a value was already
                    // read, is returned.
                    imageCount = ((Integer) value).longValue();
                }
            }
            ds.close();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Exception in getting image replication's remote office count", ex);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return imageCount;
    }

    /**
     * Partitions of the image joined to their ShrinkPartitionDetails rows and to those rows' error
     * codes. Query failures are logged and rethrown.
     */
    public DataObject getShrinkPartitionsDOForImage(Long imageID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImagePartitions"));
            query.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, 2));
            query.addJoin(new Join("ShrinkPartitionDetails", "ShrinkPartitionErrorCode", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0));
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Shrink partition DO for Image : ", e);
            throw e;
        }
    }

    /**
     * Sends REQ_TYPE 0 for this resource. Send failures are logged and not rethrown, so callers
     * see no error.
     */
    public void sendGetShrinkDataRequest(Long osdResourceID, JSONObject partitionDetails) throws Exception{
        try {
            OSDAgentUtil.getInstance().sendDataToAgent(osdResourceID, (getShrinkJSONObjectToSend(osdResourceID, 0, partitionDetails)).toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while sending get shrink data request...",e);
        }
    }

    /**
     * Identical to sendGetShrinkDataRequest except for REQ_TYPE 2; both log the same text on
     * failure.
     */
    public void sendDoShrinkRequest(Long osdResourceID, JSONObject partitionDetails) throws Exception{
        try {
            OSDAgentUtil.getInstance().sendDataToAgent(osdResourceID, (getShrinkJSONObjectToSend(osdResourceID, 2, partitionDetails)).toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while sending get shrink data request...",e);
        }
    }

    private JSONObject getShrinkJSONObjectToSend(Long osdResourceID, int reqType, JSONObject partitionDetails) throws Exception {
        try{
            JSONObject partitionShrinkDataJSON = new JSONObject();
            JSONObject partitionShrinkJSON = new JSONObject();
            // Shape: {PartitionShrink:{REQ_TYPE, OSD_RESOURCE_ID, DISK_INFO:[partitionDetails]}},
            // with the caller's object placed as the single DISK_INFO element.
            partitionShrinkJSON.put("REQ_TYPE",reqType);
            partitionShrinkJSON.put("OSD_RESOURCE_ID", osdResourceID);
            JSONArray diskInfo = new JSONArray();
            diskInfo.put(partitionDetails);
            partitionShrinkJSON.put("DISK_INFO",diskInfo);
            partitionShrinkDataJSON.put("PartitionShrink",partitionShrinkJSON);
            return partitionShrinkDataJSON;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred getting shrink data JSON...",e);
            throw e;
        }
    }

    public DataObject getImageDomainDO(String domainName) throws Exception{
        try {
            Criteria imageDomainCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, 0);
            // Selects STATUS 1 images whose capturing computer has the given COMPUTER_DOMAIN_NAME,
            // using the resource join of getImageResourceDO.
            imageDomainCriteria = imageDomainCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, 0,false));
            return getImageResourceDO(imageDomainCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting ImageDomainDO...",e);
            throw e;
        }
    }


    /**
     * Returns distinct branch office names for replication rows matching the caller's criteria,
     * which may refer to any of the three joined tables. Errors yield the names read so far.
     */
    public List<String> getImagedRoList(Criteria criteria) throws Exception{
        List<String> remoteOfficeList = new ArrayList<String>();
        Connection conn = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
            query.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
            query.setCriteria(criteria);
            query.setDistinct(true);
            dataSet = relApi.executeQuery(query, conn);
            while(dataSet.next()){
                String remoteOffice = dataSet.getValue("BRANCH_OFFICE_NAME").toString();
                remoteOfficeList.add(remoteOffice);
            }
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting os list ", e);
        }finally {
            if(conn != null){
                conn.close();
            }
            if(dataSet != null){
                dataSet.close();
            }
        }
        return remoteOfficeList;
    }
    //Checks if the partitions are of same image
    public boolean isPartitionsOfSameImage(Long imageID,List partitionIDArray) throws Exception {
        try{
            Criteria criteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0);
            // Returns true when the query finds at least one ImagePartitions row of this image
            // matching the given ID list, which is converted to an array for the criterion.
            criteria = criteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionIDArray.toArray(), 8));
            DataObject dataObject = getImagePartitionDO(criteria);
            return !dataObject.isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught Exception in isPartitionsOfSameImage...",ex);
            throw ex;
        }
    }
    //Checks if imageID is of local office
    public boolean isLocalOfficeImage(Long imageID) throws Exception {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0);
            DataObject imageDO = getCompleteImageDO(imageCriteria);
            // An image that cannot be found, or whose joined result comes back empty for any
            // reason, is treated as local.
            if(imageDO.isEmpty()) {
                return true;
            }
            Long remoteOfficeID = (Long) imageDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID");
            // Branch office ID 1 counts as the local office; every other ID is remote.
            return remoteOfficeID.longValue() == 1L ? true : false;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught Exception in isLocalOfficeImage...",ex);
            throw ex;
        }
    }

    //returns image share repo list for all the images
    public List getShareRepoListForImages(List imageList) {
        List shareRepoList = new ArrayList();
        try {
            // Returns IMAGE_LOCATION_ID for each matching image row, or an empty list when none
            // match or the lookup fails.
            DataObject shareRepoDO = getImageDO(new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"), imageList.toArray(), 8));
            if(!shareRepoDO.isEmpty()) {
                shareRepoList = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ImageDetails"), "IMAGE_LOCATION_ID");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred in getShareRepoListForImages", e);
        }
        return shareRepoList;
    }

    //Process the remote office image available status JSON and update the DB according to the values received.
    public void processRemoteOfficeImageAvailableStatusJSON(JSONObject shareDetails, Long imageID, Long shareRepositoryID) throws Exception {
        try{
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails","IMAGE_ID"), imageID, 0);
            DataObject imageStorageDO = getImageStorageDO(imageCriteria);
            if(!imageStorageDO.isEmpty()) {
                Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
                // Agent STATUS 0 moves the image to shareRepositoryID and marks it available. That
                // row change is exactly what validateRemoteOfficeImageStatus polls for.
                if(((Integer)shareDetails.get("STATUS")).intValue() == 0){
                    imageRow.set("IMAGE_LOCATION_ID",shareRepositoryID);
                    imageRow.set("IS_IMAGE_AVAILABLE",true);
                    imageStorageDO.updateRow(imageRow);
                    OSDUtil.getInstance().getPersistence().update(imageStorageDO);
                }
                else{
                    Long internalErrorCode = Long.valueOf(shareDetails.get("INTERNAL_ERROR_CODE").toString());
                    String errorMessage;
                    // Internal code 156 maps to the file-mismatch message and 153 to the
                    // invalid-path message; any other code uses the agent's OSD_ERROR_MESSAGE
                    // text.
                    if(internalErrorCode.longValue() == 156) {
                        errorMessage = I18N.getMsg("osd.repository.share.IMAGE_VALIDATE_FILE_MISMATCH", new Object[]{imageRow.get("IMAGE_NAME").toString()});
                    }
                    else if (internalErrorCode.longValue() == 153) {
                        errorMessage = I18N.getMsg("osd.common.INVALID_PATH");
                    }
                    else {
                        errorMessage = shareDetails.get("OSD_ERROR_MESSAGE").toString();
                    }
                    // We have to add error message to cache
                    String imageName = (imageStorageDO.getFirstValue("ImageDetails", "IMAGE_NAME").toString()) + ".osdi";
                    // The key must match the one validateRemoteOfficeImageStatus builds, for
                    // example ShareValidateResponse_img01.osdi_7 for image img01 and repository 7.
                    // Here the name comes from the database row; there it comes from the caller.
                    String cacheName = "ShareValidateResponse_"+imageName+"_"+shareRepositoryID;
                    ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, errorMessage);
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Exception in processing remote office image available status JSON...",ex);
            throw ex;
        }
    }

    //Sends move image request to Remote Office Agent to validate image available status
    public void sendMoveImageRequest(Long imageID, Long shareRepositoryID, Long remoteOfficeID, String imageName, Long imageSize) throws Exception {
        // FILE_NAME carries imageName as passed, and REQUEST_TYPE 1 is also given as the second
        // argument to sendFileOperationRequest.
        JSONObject fileOperationJSON = new JSONObject();
        fileOperationJSON.put("SHARE_REPOSITORY_ID", shareRepositoryID);
        fileOperationJSON.put("IMAGE_ID",imageID);
        fileOperationJSON.put("FILE_NAME", imageName);
        fileOperationJSON.put("REQUEST_TYPE", 1);
        fileOperationJSON.put("IMAGE_SIZE", imageSize);
        OSDRemoteOfficeUtil.getInstance().sendFileOperationRequest(fileOperationJSON,1,imageID,remoteOfficeID,shareRepositoryID);
    }

    //Validates remote office image status along with its existence in share repository
    public void validateRemoteOfficeImageStatus(Long imageID, Long shareRepositoryID, Long remoteOfficeID, String imageName, Long imageSize, JSONObject imgRepositoryJSON) throws Exception { // validates if the images is present
        try {
            // The request goes out before polling starts; the agent's reply is handled separately
            // by processRemoteOfficeImageAvailableStatusJSON.
            sendMoveImageRequest(imageID, shareRepositoryID, remoteOfficeID,imageName,imageSize);
            boolean gotResponseFromDS = false;
            Long timeToWait = 420000L;      //7 min
            Long currentMilliseconds;
            Long startTime = System.currentTimeMillis();
            // using cache to store the JSON response.
            String cacheName = "ShareValidateResponse_"+imageName+".osdi"+"_"+shareRepositoryID;
            String shareDetails = null;
            int status = -1; //Unknown
            // Success is detected once the image row points at the target repository, which
            // processRemoteOfficeImageAvailableStatusJSON sets on a STATUS 0 reply.
            Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0 );
            imageStorageCriteria = imageStorageCriteria.and(new Criteria(Column.getColumn("ImageDetails","IMAGE_LOCATION_ID"), shareRepositoryID, 0));
            // Polls every 3 seconds for up to 420000 ms, about 140 rounds. Once time is up the
            // flag is set, but the database and cache are still checked one more time, so a reply
            // arriving in the last round is not lost.
            while(!gotResponseFromDS) {
                Thread.sleep(3000);
                currentMilliseconds = System.currentTimeMillis();
                if(currentMilliseconds-startTime > timeToWait) { // time out
                    gotResponseFromDS = true;
                }
                DataObject imageStorageDO = getImageStorageDO(imageStorageCriteria);
                if(!imageStorageDO.isEmpty()) { // we can get reponse from ImageDetails also
                    status = 0; // Success
                    gotResponseFromDS = true;
                    break;
                }
                Object imageValidationResponse;
                imageValidationResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
                if(imageValidationResponse != null) {
                    shareDetails = imageValidationResponse.toString();
                    status = 1; // DS Failure
                    gotResponseFromDS = true;
                    break;
                }
            }
            // status stays -1 only when neither signal appeared before the timeout, which produces
            // the timeout message.
            if(status == 0){
                DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID);
                Row shareRepositoryRow = shareRepoDO.getFirstRow("ShareRepository");
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                if (sharePath.lastIndexOf('\\') != (sharePath.length() - 1)) {
                    sharePath += '\\';
                }
                String imageFilePath = sharePath + imageName + ".osdi";
                imgRepositoryJSON.put("STATUS", true);
                // As in the local path, a success carries the image file path in ERROR_MESSAGE.
                imgRepositoryJSON.put("ERROR_MESSAGE",imageFilePath);
            }
            else if(status == 1) {
                imgRepositoryJSON.put("STATUS", false);
                imgRepositoryJSON.put("ERROR_MESSAGE",shareDetails);
            }
            else {
                imgRepositoryJSON.put("STATUS", false);
                imgRepositoryJSON.put("ERROR_MESSAGE",I18N.getMsg("osd.repository.share.IMAGE_VALIDATE_TIMEOUT"));
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Exception in getting share free space from image creator component...",ex);
            throw ex;
        }
    }

    //check if image is used for deployment
    public boolean isImageUsedForDeployment(Long imageID) {
        // Returns true when any STATUS 1 deployment template uses the image. A lookup failure
        // returns false and is logged without the exception.
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageID,0);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0));
            DataObject templateDO = OSDUtil.getInstance().getPersistence().get("DeploymentTemplate", templateCriteria);
            return !(templateDO.isEmpty());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Exception in checking is ImageNotUsedForDeployment");
            return false;
        }
    }

    public Long getImageFileSizeFromShare(Long credentialID, String sharePath, String imageFilePath) {
        String userName = null, password = null;
        String computerName = null, domainName = null;
        boolean isADDomain = false;
        Long imageFileSizeInShare = -1L;
        try {
            // A credential ID of -1 skips the lookup and returns -1. Null credential details leave
            // the user name and password null, and they are still passed on.
            if (credentialID != -1L) {
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                if (credentialDetails != null) {
                    userName = credentialDetails[0];
                    password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
                }
                Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialID, sharePath, userName, true);
                domainName = userDomainNameHash.get("DOMAIN_NAME");
                computerName = userDomainNameHash.get("COMPUTER_NAME");
                isADDomain = Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN"));
                // Host, domain and AD flag come from getShareUserAndDomainName for the share path.
                // The password was decrypted above using the type in the third credential element.
                imageFileSizeInShare = DriverRepositoryHandler.getInstance().getShareFileSize(imageFilePath, computerName, domainName, userName, password, isADDomain);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting Image File Size From Share...", e);
        }
        // Any failure also yields -1, the value that validateAllImages and validateImageRepository
        // compare against IMAGE_SIZE.
        return imageFileSizeInShare;
    }

    /**
     * Method to get up to three resources with Imaging Agent installed
     * @return List<Properties>
     * @throws Exception
     */
    public List<Properties> getimageAgentInstalledList() throws Exception {

        List<Properties> imageAgentInstalledList = new ArrayList<Properties>();
        DataObject imageAgentInstalledDo = getImagingAgentInstalledDo(null);
        Iterator<Row> imageAgentInstalledRows = imageAgentInstalledDo.getRows("OSDResource");
        // The counter caps the list at three entries: rows are added at counts 0, 1 and 2, and the
        // check at 3 breaks before a fourth row is read. Entries follow the DataObject's row
        // order.
        int noOfResource = 0;
        while (imageAgentInstalledRows.hasNext()) {
            Properties resourceProp = new Properties();
            if (noOfResource > 2) {
                break;
            }
            noOfResource = noOfResource+1;
            Row imageAgentInstalledRow = imageAgentInstalledRows.next();
            String resID = String.valueOf(imageAgentInstalledRow.get("OSD_RESOURCE_ID"));
            String resName = (String) imageAgentInstalledRow.get("COMPUTER_NAME");
            resourceProp.setProperty("resID", resID);
            resourceProp.setProperty("resName", resName);
            imageAgentInstalledList.add(resourceProp);
        }
        return imageAgentInstalledList;
    }

    /**
    * Method to get imaging agent installed Computers
    * @param criteria specifies the criteria attribute
    * @return DataObject returns the corresponding data object
    * @throws DataAccessException thrown to report database errors
    */
    public DataObject getImagingAgentInstalledDo(Criteria criteria) throws DataAccessException {

        try {
            SelectQuery query = new SelectQueryImpl(new Table("ImagingAgentInstalled"));
            query.addJoin(new Join("ImagingAgentInstalled", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            // The criteria is set as given, so null returns every installed-agent row joined to
            // its resource.
            query.setCriteria(criteria);
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ImagingAgentInstalled DO : ", e);
            throw e;
        }

    }

    public String getRequestJSON(Long imageID, int requestType) throws Exception {

        try {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            // Shape: {OSDRequest:{ACTIVE_APPLICATION:4, REQUEST_TYPE, ImageCreation}}, where
            // ImageCreation is present only for request type 17.
            innerObj.put("ACTIVE_APPLICATION", 4);
            innerObj.put("REQUEST_TYPE", requestType);
            if (requestType == 17) {
                // Building a type 17 request first resets the image's progress in the database
                // through getReCreateImageDO. Calling this method therefore has that side effect
                // even if the request is never sent.
                DataObject reCreateImageDO = getReCreateImageDO(imageID);
                innerObj.put("ImageCreation", getImageReCreationJSON(reCreateImageDO));
            }
            requestObj.put("OSDRequest",innerObj);
            return requestObj.toString();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in JSON Formation...", e);
            throw e;
        }

    }
}
