/*
 * Keeps the server's image-replication rows in step with JSON files that the offices read, and
 * turns the offices' answers back into database rows. A change follows one path. A row in
 * ImageReplicationDetails, or a request object, is written first. Then the matching file under the
 * office's folder is rewritten and a version key in that office's ROConfig.json is set to the
 * current time. Finally sendOnDemandRequestToRO pushes the config to a connected DS. Status
 * messages come back through processRemoteOfficeStatusJSON and processROFileOperationStatusJSON,
 * which update rows and drop finished entries from the files. The synchronized file edits lock the
 * instance they run on, so nested calls such as addImageReplicationEntries into modifyROConfigJSON
 * re-enter the same monitor.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server side of the remote offices (branch offices running an OSD distribution server, "DS"):
 * image replication to their repositories, the JSON files each office fetches from its
 * client-data folder remoteOffice/<id> (ROConfig.json carries one version per file so the office
 * sees what changed), the office's status messages, its component zip and agent installation
 * through it. Requests reach the office's DS through its agent connection, whose client ID is the
 * DS resource ID.
 */
public class OSDRemoteOfficeUtil {

    /**
     * Logger.getLogger returns the same logger for the same name, so this logger is shared with
     * any other class that asks for "OSDLogger".
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Set once by getInstance and returned on every later call.
     */
    private static OSDRemoteOfficeUtil osdRemoteOfficeUtil = null;

    /**
     * Branch office ID of the server's own site. Office lists skip it, its image shares are the
     * replication sources, and generateRORepositoryJSON writes no file for it.
     */
    private static final long LOCAL_OFFICE_ID = 1L;

    // OSDDSDetails.DS_STATUS of an office whose DS installed successfully.
    private static final int DS_INSTALLED = 1;

    // ImageReplicationDetails.REPLICATION_STATUS values (see ImagingServiceConstants).
    private static final int REPLICATION_FAILED = 0;
    private static final int REPLICATION_SUCCESS = 1;
    private static final int REPLICATION_IN_PROGRESS = 2;
    private static final int REPLICATION_STOPPED = 3;
    private static final int REPLICATION_PAUSED = 4;
    private static final int REPLICATION_STOP_REQUESTED = 5;
    private static final int REPLICATION_PAUSE_REQUESTED = 6;
    private static final int REPLICATION_RESUME_REQUESTED = 7;
    private static final int REPLICATION_YET_TO_START = -1;
    private static final int REPLICATION_DELETED = -2;
    private static final int REPLICATION_QUEUED = -3;

    // ImageReplicationDetails.REPLICATION_TYPE, as for package replication.
    private static final int SCHEDULED_REPLICATION = 1;
    private static final int ON_DEMAND_REPLICATION = 2;

    // REPLICATION_TASK of an entry in the image replication files: what the office is to do.
    private static final int TASK_REPLICATE = 1;
    private static final int TASK_STOP = 3;
    private static final int TASK_PAUSE = 4;
    private static final int TASK_RESUME = 5;
    private static final int TASK_DELETE = 7;

    /**
     * Each of these files lives in the folder from getRemoteOfficeDir. Every rewrite of one is
     * followed by a new millisecond value under its own key in ROConfig.json (RepositoryVersion,
     * FileOperationVersion, AgentInstallRequestVersion, and one key per replication file).
     */
    private static final String RO_CONFIG_FILE = "ROConfig.json";
    private static final String REPOSITORY_FILE = "RepositoryDetails.json";
    private static final String FILE_OPERATION_FILE = "FileOperationRequest.json";
    private static final String AGENT_INSTALL_FILE = "AgentInstallRequest.json";
    /**
     * Array key under which both replication files, on-demand and scheduled, list their {"Images":
     * ...} entries.
     */
    private static final String IMAGE_REPLICATION_KEY = "OSDImageReplication";

    /**
     * Synchronized so that two threads calling at the same moment cannot build two instances. The
     * returned object is the monitor used by the synchronized instance methods below.
     */
    public static synchronized OSDRemoteOfficeUtil getInstance() {
        if (osdRemoteOfficeUtil == null) {
            osdRemoteOfficeUtil = new OSDRemoteOfficeUtil();
        }
        return osdRemoteOfficeUtil;
    }

    // ---------------------------------------------------------------- look-ups

    public DataObject getDSDO(Criteria criteria) throws Exception {
        // Takes any criteria on OSDDSDetails. Errors are logged here and rethrown unchanged, so
        // callers still see the exception.
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDDSDetails", criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting OSD DS details DO...", e);
            throw e;
        }
    }

    public DataObject getDSDO(Long remoteOfficeID) throws Exception {
        // Comparator 0 is equality, so this reads the DS row of exactly one office. Callers test
        // the result with isEmpty, because an office without a DS row gives an empty DataObject.
        return getDSDO(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
    }

    /**
     * Replications with their image, destination repository, office, and the optional progress
     * and error-code rows.
     */
    public DataObject getImageReplicationDO(Criteria criteria) throws Exception {
        // The four inner joins mean that a replication whose image, repository or
        // repository-to-office relation row is missing does not appear at all. Progress and
        // error-code rows are left joins, so their tables may be absent from the result, which is
        // why readers test containsTable before using them.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            query.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageReplicationDetails", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            // Every column of every joined table is selected, so callers can pick rows of each
            // table out of this one DataObject by key instead of querying again.
            query.addSelectColumn(new Column(null, "*"));
            // With a null criteria every replication is returned, deleted ones included.
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting image replication DO...", e);
            throw e;
        }
    }

    public DataObject getImageReplicationDO(Long replicationID) throws Exception {
        // Used both to read one replication and, through isEmpty, to test that it exists.
        return getImageReplicationDO(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
    }

    public DataObject getPolicyDO(long remoteOfficeID) throws Exception {
        // Reads only the office-to-policy relation row; the policy's own values are fetched in
        // getPolicyTransferRate through DCOSDUtil.getReplicationPolicyDetails.
        try {
            return OSDUtil.getInstance().getPersistence().get("OSDPolicyToBranchOfficeRel", new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), Long.valueOf(remoteOfficeID), 0));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting replication policy of remote office : " + remoteOfficeID, e);
            throw e;
        }
    }

    public DataObject getROPolicyDO(Long remoteOfficeID) throws Exception {
        // Unboxes the ID, so a null office ID throws NullPointerException before any query runs.
        return getPolicyDO(remoteOfficeID.longValue());
    }

    /**
     * The office's driver repository (not deleted) with its office relation.
     */
    public DataObject getShareRepoDOForRO(Long remoteOfficeID) throws Exception {
        // Three conditions: this office, the driver storage type, and STATUS not equal to -1. The
        // office's image repositories are not returned here.
        Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, 1));
        return OSDShareRepository.getInstance().getShareRepositoryDO(criteria);
    }

    /**
     * Name of the office that owns the repository; null when the repository has no office.
     */
    public String getRemoteOfficeForShare(Long shareRepositoryID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ShareRepoToBranchOfficeRel"));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), shareRepositoryID, 0));
            DataObject officeDO = OSDUtil.getInstance().getPersistence().get(query);
            // When the repository has several office relations, only the first row's office name
            // is returned.
            return officeDO.isEmpty() ? null : String.valueOf(officeDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting remote office of repository : " + shareRepositoryID, e);
            throw e;
        }
    }

    /**
     * The PXE media published to the office: PE_MEDIA_ID, PE_MEDIA_NAME, MEDIA_STATUS and the
     * office's PXE_MEDIA_PUBLISH_STATUS; empty when none was published.
     */
    public Hashtable<String, Object> getPeMediaForRO(Long remoteOfficeID) throws Exception {
        // Created empty up front, so an office with no published media gets an empty table and not
        // null.
        Hashtable<String, Object> mediaHash = new Hashtable<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PeMediaToBranchOfficeRel"));
            query.addJoin(new Join("PeMediaToBranchOfficeRel", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            DataObject mediaDO = OSDUtil.getInstance().getPersistence().get(query);
            // Only the first media row is read when several are related to the office.
            if (!mediaDO.isEmpty()) {
                Row mediaRow = mediaDO.getFirstRow("PEMediaDetails");
                putIfNotNull(mediaHash, "PE_MEDIA_ID", mediaRow.get("PE_MEDIA_ID"));
                putIfNotNull(mediaHash, "PE_MEDIA_NAME", mediaRow.get("PE_MEDIA_NAME"));
                putIfNotNull(mediaHash, "MEDIA_STATUS", mediaRow.get("MEDIA_STATUS"));
                // The publish state is kept on the office's DS row, not on the media row. It
                // therefore needs its own lookup and is left out when the office has no DS row.
                DataObject dsDO = getDSDO(remoteOfficeID);
                if (!dsDO.isEmpty()) {
                    putIfNotNull(mediaHash, "PXE_MEDIA_PUBLISH_STATUS", dsDO.getFirstValue("OSDDSDetails", "PXE_MEDIA_PUBLISH_STATUS"));
                }
            }
            return mediaHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting PE media of remote office : " + remoteOfficeID, e);
            throw e;
        }
    }

    /**
     * Offices (IDs) where any of the images is replicated successfully.
     */
    public List getImageReplicatedRemoteOffices(List imageIDs) throws Exception {
        // Comparator 8 matches any ID in the array. The office IDs are gathered in a set, so each
        // appears once and the list order follows the set, not the image order.
        Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageIDs.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), REPLICATION_SUCCESS, 0));
        return new ArrayList<>(getReplicationOfficeIDs(criteria));
    }

    /**
     * OSD offices whose DS is installed, as BRANCH_OFFICE_ID / BRANCH_OFFICE_NAME tables.
     */
    public ArrayList<Hashtable<String, Object>> getOSDRemoteOffices() throws Exception {
        // DS_STATUS must equal DS_INSTALLED. The local office is dropped by getOSDRemoteOfficeList
        // whatever its status.
        return getOSDRemoteOfficeList(new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), DS_INSTALLED, 0));
    }

    /**
     * Every OSD office (any DS status), with its DS and PXE statuses.
     */
    public ArrayList<Hashtable<String, Object>> getAllOSDRemoteOffices() throws Exception {
        return getOSDRemoteOfficeList(null);
    }

    public String getAllOSDRemoteOfficesWithDS() throws Exception {
        // Each office table becomes one JSON object with the same keys; keys left out for null
        // columns stay absent.
        JSONArray remoteOffices = new JSONArray();
        for (Hashtable<String, Object> remoteOffice : getOSDRemoteOfficeList(null)) {
            remoteOffices.put(new JSONObject(remoteOffice));
        }
        return remoteOffices.toString();
    }

    private ArrayList<Hashtable<String, Object>> getOSDRemoteOfficeList(Criteria criteria) throws Exception {
        ArrayList<Hashtable<String, Object>> remoteOffices = new ArrayList<>();
        // The DataObject comes from DCOSDUtil. Each OSDDSDetails row drives one entry, so an
        // office without a DS row is not listed.
        DataObject remoteOfficeDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDO(criteria);
        Iterator<Row> dsRows = remoteOfficeDO.getRows("OSDDSDetails");
        while (dsRows.hasNext()) {
            Row dsRow = dsRows.next();
            // The ID is parsed through toString, so it works whatever numeric type the column
            // holds; the comparison with LOCAL_OFFICE_ID unboxes the Long.
            Long remoteOfficeID = Long.valueOf(dsRow.get("BRANCH_OFFICE_ID").toString());
            if (remoteOfficeID == LOCAL_OFFICE_ID) {
                continue;
            }
            // The name is looked up in the same DataObject. An office whose details row is missing
            // still gets an entry, only without BRANCH_OFFICE_NAME.
            Row officeRow = remoteOfficeDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            Hashtable<String, Object> remoteOffice = new Hashtable<>();
            remoteOffice.put("BRANCH_OFFICE_ID", remoteOfficeID);
            putIfNotNull(remoteOffice, "BRANCH_OFFICE_NAME", officeRow != null ? officeRow.get("BRANCH_OFFICE_NAME") : null);
            putIfNotNull(remoteOffice, "DS_STATUS", dsRow.get("DS_STATUS"));
            putIfNotNull(remoteOffice, "PXE_SERVER_STATUS", dsRow.get("PXE_SERVER_STATUS"));
            putIfNotNull(remoteOffice, "PXE_MEDIA_PUBLISH_STATUS", dsRow.get("PXE_MEDIA_PUBLISH_STATUS"));
            remoteOffices.add(remoteOffice);
        }
        return remoteOffices;
    }

    // ---------------------------------------------------------------- JSON for the pages

    /**
     * Offices as a JSON array (office, DS status, replication policy, image repositories).
     * (null, null): every OSD office; (office, null): that office; (null, image): offices with an
     * installed DS that neither hold nor are replicating the image.
     */
    public String getRemoteOfficeDetails(Long remoteOfficeID, Long imageID) throws Exception {
        // An office ID takes precedence: when both IDs are given, the image is ignored.
        if (remoteOfficeID != null) {
            return getRemoteOfficesJSON(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0), null, null, null).toString();
        }
        if (imageID != null) {
            // Offices where the image is already replicated or still replicating (the
            // SUCCESS_INPROGRESS_REPLICATIONS statuses) are passed as the excluded set, so the
            // result lists only offices where neither applies.
            Criteria replicatedCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageID, 0);
            replicatedCriteria = replicatedCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), ImagingServiceConstants.SUCCESS_INPROGRESS_REPLICATIONS, 8));
            return getRemoteOfficesJSON(getDSInstalledCriteria(), null, null, getReplicationOfficeIDs(replicatedCriteria)).toString();
        }
        // With no office and no image the criteria is null, so offices with any DS status are
        // listed.
        return getRemoteOfficesJSON(null, null, null, null).toString();
    }

    /**
     * Offices with an installed DS whose name contains the text (case ignored); all of them when
     * the text is empty.
     */
    public String getRemoteOfficeDetailsJSON(String remoteOfficeName) throws Exception {
        // The name filter is applied after the query, in getRemoteOfficesJSON, as a
        // case-insensitive substring match; null or blank text matches every office.
        return getRemoteOfficesJSON(getDSInstalledCriteria(), remoteOfficeName, null, null).toString();
    }

    /**
     * Offices with an installed DS where the image is replicated successfully (any office when no
     * image is given), filtered by name when a name is given.
     */
    public String getRoDetailsForSearch(Long imageID, String remoteOfficeName) throws Exception {
        // null means no office restriction. An empty collection means no office passes, which is
        // what happens when the image is replicated nowhere.
        Collection<Long> imageOffices = null;
        if (imageID != null) {
            Criteria replicatedCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageID, 0);
            replicatedCriteria = replicatedCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), REPLICATION_SUCCESS, 0));
            imageOffices = getReplicationOfficeIDs(replicatedCriteria);
        }
        return getRemoteOfficesJSON(getDSInstalledCriteria(), remoteOfficeName, imageOffices, null).toString();
    }

    /**
     * The offices a deployment task can run in: those holding the task's image.
     */
    public String getTaskRemoteOfficeDetails(Long imageID, Long taskID) throws Exception {
        // getRoDetailsForSearch returns a JSON string, which is parsed back into an array so it
        // nests here as an array and not as an escaped string.
        JSONObject taskOffices = new JSONObject();
        taskOffices.put("TASK_ID", taskID);
        taskOffices.put("IMAGE_ID", imageID);
        taskOffices.put("REMOTEOFFICES", new JSONArray(getRoDetailsForSearch(imageID, null)));
        return taskOffices.toString();
    }

    /**
     * Replication rows as a JSON array when isReplicatedImages, else the images created in
     * remote-office repositories; narrowed to the image and/or office when given, and by the
     * extra criteria (on REPLICATION_STATUS or IMAGE_STATUS).
     */
    public String getImageReplicationStatus(Long imageID, Long remoteOfficeID, Criteria statusCriteria, boolean isReplicatedImages) throws Exception {
        JSONArray images = new JSONArray();
        // The two branches read different sources. One reads replication rows, that is destination
        // copies. The other reads images whose own location is a remote-office repository.
        // statusCriteria must name a column of the tables that the chosen branch queries.
        if (isReplicatedImages) {
            // Deleted replications (-2) are always left out of this list.
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), REPLICATION_DELETED, 1);
            if (imageID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageID, 0));
            }
            if (remoteOfficeID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            }
            if (statusCriteria != null) {
                criteria = criteria.and(statusCriteria);
            }
            DataObject replicationDO = getImageReplicationDO(criteria);
            Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
            while (replicationRows.hasNext()) {
                Row replicationRow = replicationRows.next();
                Object replicationID = replicationRow.get("IMAGE_REPLICATION_ID");
                // Null columns are left out of the object rather than written as JSON null.
                JSONObject image = toJSON(replicationRow, "IMAGE_REPLICATION_ID", "IMAGE_ID", "SHARE_REPOSITORY_ID", "REPLICATION_STATUS", "IMAGE_STATUS", "REMARKS", "DATA_TRANSFER_RATE", "IS_ON_DEMAND", "REPLICATION_TYPE", "REPLICATION_INITIATED_TIME", "REPLICATION_COMPLETED_TIME");
                // Each related row is found by key inside the same joined DataObject, so no
                // further query runs per replication.
                Row imageRow = replicationDO.getRow("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0));
                Row repositoryRow = replicationDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), 0));
                Row officeRelRow = replicationDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), 0));
                // Progress rows come from a left join, so the table may be missing from the
                // DataObject. containsTable covers that case, and copyColumns ignores a null row.
                Row progressRow = replicationDO.containsTable("ImageReplicationProgress") ? replicationDO.getRow("ImageReplicationProgress", new Criteria(Column.getColumn("ImageReplicationProgress", "IMAGE_REPLICATION_ID"), replicationID, 0)) : null;
                copyColumns(imageRow, image, "IMAGE_NAME", "IMAGE_SIZE");
                copyColumns(repositoryRow, image, "SHARE_REPOSITORY_NAME", "STORAGE_LOCATION");
                if (officeRelRow != null) {
                    Row officeRow = replicationDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeRelRow.get("BRANCH_OFFICE_ID"), 0));
                    copyColumns(officeRow, image, "BRANCH_OFFICE_ID", "BRANCH_OFFICE_NAME");
                }
                copyColumns(progressRow, image, "TOTAL_SIZE", "COMPLETED_SIZE", "COMPLETED_PERCENT", "TOTAL_SPEED", "ESTIMATED_TIME");
                images.put(image);
            }
        } else {
            // ImageDetails.STATUS equal to 1 and an office other than the local one select the
            // images stored in remote-office repositories; IMAGE_LOCATION_ID is the repository
            // that holds each image.
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), LOCAL_OFFICE_ID, 1));
            if (imageID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0));
            }
            if (remoteOfficeID != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            }
            if (statusCriteria != null) {
                criteria = criteria.and(statusCriteria);
            }
            DataObject imageDO = OSDImagingUtil.getInstance().getImageROStorageDO(criteria);
            Iterator<Row> imageRows = imageDO.getRows("ImageDetails");
            while (imageRows.hasNext()) {
                Row imageRow = imageRows.next();
                JSONObject image = toJSON(imageRow, "IMAGE_ID", "IMAGE_NAME", "IMAGE_STATUS", "IMAGE_SIZE", "REMARKS", "IMAGE_LOCATION_ID");
                Row repositoryRow = imageDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), 0));
                copyColumns(repositoryRow, image, "SHARE_REPOSITORY_NAME", "STORAGE_LOCATION");
                Row officeRelRow = imageDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), imageRow.get("IMAGE_LOCATION_ID"), 0));
                if (officeRelRow != null) {
                    Row officeRow = imageDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeRelRow.get("BRANCH_OFFICE_ID"), 0));
                    copyColumns(officeRow, image, "BRANCH_OFFICE_ID", "BRANCH_OFFICE_NAME");
                }
                images.put(image);
            }
        }
        return images.toString();
    }

    /**
     * Next day on which the replication window opens: the localized "today" when today's window
     * has not started yet, else the weekday's name; "--" when no day is set. The days are
     * comma-separated, as Calendar day numbers (1 Sunday .. 7 Saturday) or day names; the start
     * time is H:mm or H:mm:ss.
     */
    public String getNextReplicationPeriod(String daysOfWeek, String windowStartTime) {
        Set<DayOfWeek> replicationDays = new HashSet<>();
        // Days are split on commas, semicolons or whitespace. A digit 1 to 7 is a Calendar day: 1
        // maps to SUNDAY and 2 to 7 map to DayOfWeek.of(1 to 6), so "2,4" gives MONDAY and
        // WEDNESDAY.
        for (String day : daysOfWeek.trim().split("[,;\\s]+")) {
            if (day.matches("[1-7]")) {
                int calendarDay = Integer.parseInt(day);
                replicationDays.add(calendarDay == 1 ? DayOfWeek.SUNDAY : DayOfWeek.of(calendarDay - 1));
            } else if (day.length() >= 2) {
                for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
                    if (dayOfWeek.name().startsWith(day.toUpperCase(Locale.ENGLISH))) {
                        replicationDays.add(dayOfWeek);
                    }
                }
            }
        }
        // An empty day list ends here. For example, "" splits into one empty token, and that token
        // matches neither branch.
        if (replicationDays.isEmpty()) {
            return "--";
        }
        LocalTime startTime = LocalTime.MIDNIGHT;
        // Only hours and minutes are read; seconds are ignored. Values wrap, so "25:70" becomes
        // 01:10. Anything else, such as "9" or "9am:00", leaves the start at midnight.
        String[] timeParts = windowStartTime.trim().split(":");
        if (timeParts.length >= 2 && timeParts[0].matches("[0-9]{1,2}") && timeParts[1].matches("[0-9]{1,2}")) {
            startTime = LocalTime.of(Integer.parseInt(timeParts[0]) % 24, Integer.parseInt(timeParts[1]) % 60);
        }
        // Walks from today up to the same weekday next week. Today counts only while the current
        // time is before the start, so a midnight start never yields today. Example, days MONDAY
        // and WEDNESDAY with start 09:30: on a Monday at 08:00 the localized "today" is returned.
        // At 10:00 on that Monday, Tuesday fails and Wednesday's name is returned. With only
        // MONDAY set, at 10:00 on a Monday, offset 7 returns Monday.
        LocalDateTime now = LocalDateTime.now();
        for (int offset = 0; offset <= 7; offset++) {
            LocalDate day = now.toLocalDate().plusDays(offset);
            if (replicationDays.contains(day.getDayOfWeek()) && (offset > 0 || now.toLocalTime().isBefore(startTime))) {
                // Weekday names follow the JVM default locale, while "today" comes from I18N.
                return offset == 0 ? I18N.getMsg("osd.common.TODAY") : day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
            }
        }
        return "--";
    }

    // ---------------------------------------------------------------- image replication

    /**
     * Adds the replications described per office: BRANCH_OFFICE_ID, IS_ON_DEMAND,
     * DATA_TRANSFER_RATE (on-demand only; scheduled ones use the office policy's rate) and
     * ImageReplicationDetails [{IMAGE_ID, SHARE_REPOSITORY_ID}] (the office's first image
     * repository when no repository is named). Each office gets the new entries in its on-demand
     * or scheduled replication file; on-demand offices are asked to start at once.
     */
    public void addImageReplicationDetails(JSONArray remoteOffices, Long userID) throws Exception {
        try {
            for (int i = 0; i < remoteOffices.length(); i++) {
                JSONObject remoteOffice = remoteOffices.getJSONObject(i);
                // getLong throws when BRANCH_OFFICE_ID is missing, which stops the whole batch;
                // offices earlier in the array have already been stored and written to their
                // files.
                long remoteOfficeID = remoteOffice.getLong("BRANCH_OFFICE_ID");
                boolean isOnDemand = remoteOffice.optBoolean("IS_ON_DEMAND", false);
                long dataTransferRate = remoteOffice.optLong("DATA_TRANSFER_RATE", -1L);
                // A given rate is kept only for an on-demand office. Scheduled offices, and
                // on-demand ones sent without a rate (default -1), take the policy's rate, which
                // is -1 when the office has no policy. Example: on-demand with 512 stores 512;
                // scheduled with 512 stores the policy rate.
                if (!isOnDemand || dataTransferRate < 0) {
                    dataTransferRate = getPolicyTransferRate(remoteOfficeID);
                }
                JSONArray images = remoteOffice.getJSONArray("ImageReplicationDetails");
                JSONArray replicationEntries = new JSONArray();
                for (int j = 0; j < images.length(); j++) {
                    JSONObject image = images.getJSONObject(j);
                    // The destination repository is chosen in order: the image's own
                    // SHARE_REPOSITORY_ID, else the one on the office object, else the office's
                    // first active or validation-pending image share. getImageRepositoryOfOffice
                    // throws when there is none.
                    long repositoryID = image.has("SHARE_REPOSITORY_ID") ? image.getLong("SHARE_REPOSITORY_ID") : remoteOffice.has("SHARE_REPOSITORY_ID") ? remoteOffice.getLong("SHARE_REPOSITORY_ID") : getImageRepositoryOfOffice(remoteOfficeID);
                    Row replicationRow = new Row("ImageReplicationDetails");
                    replicationRow.set("IMAGE_ID", image.getLong("IMAGE_ID"));
                    replicationRow.set("SHARE_REPOSITORY_ID", repositoryID);
                    // Every new row starts yet to start (-1), with IMAGE_STATUS 0 and
                    // REPLICATION_COMPLETED_TIME -1; the office's reports move it on through
                    // processImageReplicationStatus.
                    replicationRow.set("REPLICATION_STATUS", REPLICATION_YET_TO_START);
                    replicationRow.set("IMAGE_STATUS", 0);
                    replicationRow.set("IS_ON_DEMAND", isOnDemand);
                    replicationRow.set("REPLICATION_TYPE", isOnDemand ? ON_DEMAND_REPLICATION : SCHEDULED_REPLICATION);
                    replicationRow.set("DATA_TRANSFER_RATE", dataTransferRate);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.replication.YET_TO_REPLICATE"));
                    replicationRow.set("USER_ID", userID);
                    replicationRow.set("REPLICATION_INITIATED_TIME", System.currentTimeMillis());
                    replicationRow.set("REPLICATION_COMPLETED_TIME", -1L);
                    replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    // Each row is stored on its own before its file entry is built, so a failure
                    // part way through leaves the earlier rows stored.
                    DataObject replicationDO = new WritableDataObject();
                    replicationDO.addRow(replicationRow);
                    OSDUtil.getInstance().getPersistence().add(replicationDO);
                    // The entry is built from the stored row with TASK_REPLICATE, and its
                    // REPLICATION_ID is read from that row.
                    replicationEntries.put(getImageReplicationEntry(replicationRow, null, TASK_REPLICATE));
                }
                // All entries of one office go into one file write and one version change.
                // On-demand entries go to OndemandImageReplicationInfo.json and scheduled ones to
                // ScheduledImageReplicationInfo.json.
                addImageReplicationEntries(remoteOfficeID, isOnDemand, replicationEntries);
                // Scheduled offices get no request here; the new version in ROConfig.json is the
                // only change they see.
                if (isOnDemand) {
                    sendOnDemandRequestToRO(remoteOfficeID);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in adding image replication details...", e);
            throw e;
        }
    }

    /**
     * A replication not yet started is stopped at once; otherwise the office is told to stop it
     * and the row waits as "stop requested" for the office's answer.
     */
    public void stopImageReplication(Long remoteOfficeID, Long replicationID) throws Exception {
        // getReplicationRow throws for an unknown ID before any file or row is touched.
        Row replicationRow = getReplicationRow(replicationID);
        // Example: a row still at -1 was never acted on by the office, so its entry is removed and
        // the row goes straight to stopped (3). A row in progress (2) gets TASK_STOP in its entry
        // and stays at stop requested (5) until the office reports 3.
        if (getInt(replicationRow, "REPLICATION_STATUS") == REPLICATION_YET_TO_START) {
            removeImageReplicationEntry(remoteOfficeID, replicationID);
            updateReplicationStatus(replicationID, REPLICATION_STOPPED, I18N.getMsg("osd.common.STOPPED"));
        } else {
            setImageReplicationTask(remoteOfficeID, replicationID, TASK_STOP);
            updateReplicationStatus(replicationID, REPLICATION_STOP_REQUESTED, I18N.getMsg("osd.common.STOPPING"));
        }
        // The request is sent in both cases, so the office also learns of a removed entry.
        sendOnDemandRequestToRO(remoteOfficeID);
    }

    public void pauseImageReplication(Long remoteOfficeID, Long replicationID) throws Exception {
        // Called only for its check: it throws when the replication does not exist.
        getReplicationRow(replicationID);
        // The office answers with status 4, which processImageReplicationStatus records as paused;
        // the entry stays in its file while paused.
        setImageReplicationTask(remoteOfficeID, replicationID, TASK_PAUSE);
        updateReplicationStatus(replicationID, REPLICATION_PAUSE_REQUESTED, I18N.getMsg("osd.common.PAUSING"));
        sendOnDemandRequestToRO(remoteOfficeID);
    }

    public void resumeImageReplication(Long remoteOfficeID, Long replicationID) throws Exception {
        // Called only for its existence check. The office's next report for this replication, for
        // example 2 with progress, overwrites the resume-requested status.
        getReplicationRow(replicationID);
        setImageReplicationTask(remoteOfficeID, replicationID, TASK_RESUME);
        updateReplicationStatus(replicationID, REPLICATION_RESUME_REQUESTED, I18N.getMsg("osd.common.RESUMING"));
        sendOnDemandRequestToRO(remoteOfficeID);
    }

    /**
     * Replicate now: the entry moves to the office's on-demand file (rebuilt if the office no
     * longer lists it), the row becomes on-demand (a failed or stopped one starts over), and the
     * office is asked to start.
     */
    public void invokeOnDemandImageReplication(Long remoteOfficeID, Long replicationID) throws Exception {
        Row replicationRow = getReplicationRow(replicationID);
        // Removing before adding keeps the entry in one file only. A removed entry keeps the task
        // and timestamp it had, while a rebuilt one gets TASK_REPLICATE.
        JSONObject entry = removeImageReplicationEntry(remoteOfficeID, replicationID);
        if (entry == null) {
            entry = getImageReplicationEntry(replicationRow, null, TASK_REPLICATE);
        }
        // The on-demand file is written and its version changed before the row update, so a
        // failing update leaves the entry already moved.
        addImageReplicationEntries(remoteOfficeID, true, new JSONArray().put(entry));
        UpdateQuery updateQuery = new UpdateQueryImpl("ImageReplicationDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
        int replicationStatus = getInt(replicationRow, "REPLICATION_STATUS");
        // Other statuses, such as in progress or paused, keep their status and remarks and only
        // switch to on-demand.
        if (replicationStatus == REPLICATION_FAILED || replicationStatus == REPLICATION_STOPPED) {
            // A failed or stopped replication starts over.
            updateQuery.setUpdateColumn("REPLICATION_STATUS", REPLICATION_YET_TO_START);
            updateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.ro.replication.YET_TO_REPLICATE"));
            updateQuery.setUpdateColumn("REPLICATION_COMPLETED_TIME", -1L);
        }
        // IS_ON_DEMAND and REPLICATION_TYPE are set together so that the two columns agree, as
        // addImageReplicationDetails also keeps them.
        updateQuery.setUpdateColumn("IS_ON_DEMAND", Boolean.TRUE);
        updateQuery.setUpdateColumn("REPLICATION_TYPE", ON_DEMAND_REPLICATION);
        updateQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
        OSDUtil.getInstance().getPersistence().update(updateQuery);
        sendOnDemandRequestToRO(remoteOfficeID);
    }

    public void deleteImageReplication(Long remoteOfficeID, Long replicationID) throws Exception {
        // Reads through the joined query, so the image row and the office relation are at hand for
        // the delete entry; a replication whose joined rows are missing counts as not found here.
        DataObject replicationDO = getImageReplicationDO(replicationID);
        if (replicationDO.isEmpty()) {
            throw new Exception("No image replication with ID " + replicationID);
        }
        Row replicationRow = replicationDO.getFirstRow("ImageReplicationDetails");
        // The office is told first and the row is marked deleted afterwards. From then on,
        // processImageReplicationStatus acts only on the office's deleted confirmation for this
        // replication.
        handleJSONForDeletedImageReplications(replicationRow, replicationDO.getFirstRow("ImageDetails"), replicationDO.getFirstRow("ShareRepoToBranchOfficeRel"));
        updateReplicationStatus(replicationID, REPLICATION_DELETED, I18N.getMsg("osd.ro.imagereplication.DELETED"));
    }

    /**
     * Deletes every replicated copy of the images: each office is told to delete them and the
     * rows are marked deleted.
     */
    public void deleteReplicatedImages(String[] imageIDs) throws Exception {
        try {
            List<Long> imageIDList = new ArrayList<>();
            for (String imageID : imageIDs) {
                // Every ID is trimmed and parsed before any query, so a non-numeric ID throws
                // NumberFormatException with nothing changed.
                imageIDList.add(Long.valueOf(imageID.trim()));
            }
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageIDList.toArray(), 8);
            // Rows already deleted are skipped, so deleting twice sends no second delete request.
            criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), REPLICATION_DELETED, 1));
            DataObject replicationDO = getImageReplicationDO(criteria);
            Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
            while (replicationRows.hasNext()) {
                Row replicationRow = replicationRows.next();
                Row imageRow = replicationDO.getRow("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0));
                Row officeRelRow = replicationDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), 0));
                // Replications are handled one at a time; an exception ends the loop, leaving
                // earlier rows deleted and later ones untouched.
                handleJSONForDeletedImageReplications(replicationRow, imageRow, officeRelRow);
                updateReplicationStatus(Long.valueOf(replicationRow.get("IMAGE_REPLICATION_ID").toString()), REPLICATION_DELETED, I18N.getMsg("osd.ro.imagereplication.DELETED"));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in deleting replicated images...", e);
            throw e;
        }
    }

    /**
     * Tells the office to delete its copy of a replication: an entry it still lists gets the
     * delete task; otherwise, when the office may hold files of it, a delete entry is added to
     * its on-demand file. The caller marks the row deleted.
     */
    public void handleJSONForDeletedImageReplications(Row replicationRow, Row imageRow, Row remoteOfficeRow) throws Exception {
        // Callers pass the repository's ShareRepoToBranchOfficeRel row; only its BRANCH_OFFICE_ID
        // is read.
        long remoteOfficeID = Long.parseLong(remoteOfficeRow.get("BRANCH_OFFICE_ID").toString());
        long replicationID = Long.parseLong(replicationRow.get("IMAGE_REPLICATION_ID").toString());
        int replicationStatus = getInt(replicationRow, "REPLICATION_STATUS");
        // setImageReplicationTask runs first, and the status is tested only when it returns false.
        // If the entry is still listed, its task becomes TASK_DELETE. If it is not listed and the
        // row is yet to start or already deleted, nothing is written. If it is not listed and the
        // row is in any other state, such as completed (1) or failed (0), a new on-demand
        // TASK_DELETE entry is added.
        if (!setImageReplicationTask(remoteOfficeID, replicationID, TASK_DELETE) && replicationStatus != REPLICATION_YET_TO_START && replicationStatus != REPLICATION_DELETED) {
            addImageReplicationEntries(remoteOfficeID, true, new JSONArray().put(getImageReplicationEntry(replicationRow, imageRow, TASK_DELETE)));
        }
        // Sent in every case, including when no file changed.
        sendOnDemandRequestToRO(remoteOfficeID);
    }

    /**
     * True when a deployment in this office that uses the replicated image is in progress
     * (DEPLOYMENT_STATUS 2).
     */
    public boolean isReplicatedImageUsedForDeployment(Long remoteOfficeID, Long replicationID) throws Exception {
        // Only the replication's IMAGE_ID is used: the deployment's template must use that image
        // and the deployment must be tied to this office.
        Row replicationRow = getReplicationRow(replicationID);
        SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
        query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0));
        criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 2, 0));
        query.setCriteria(criteria);
        return !OSDUtil.getInstance().getPersistence().get(query).isEmpty();
    }

    /**
     * Merges new entries into those of the JSON file under the key (the file is read when it
     * exists) and returns the merged object for the caller to write.
     */
    public JSONObject checkAndUpdateReplicationJSONFromFile(String filePath, JSONObject jsonFromFile, JSONArray newEntries, String key) throws Exception {
        // A file on disk replaces jsonFromFile entirely, so jsonFromFile only seeds the object
        // when there is no file.
        JSONObject replicationJSON = jsonFromFile != null ? jsonFromFile : new JSONObject();
        File file = new File(filePath);
        if (file.isFile()) {
            replicationJSON = readJSON(file);
        }
        JSONArray entries = replicationJSON.optJSONArray(key);
        if (entries == null) {
            entries = new JSONArray();
        }
        // Entries are appended without looking for an existing REPLICATION_ID, so adding the same
        // replication twice lists it twice. invokeOnDemandImageReplication removes an entry before
        // adding it back.
        for (int i = 0; i < newEntries.length(); i++) {
            entries.put(newEntries.get(i));
        }
        // Only builds the object; nothing is written to disk here.
        replicationJSON.put(key, entries);
        return replicationJSON;
    }

    // ---------------------------------------------------------------- messages from the offices

    public void addDataToImgReplicationQueue(String queueData, String fileName, String queueName, int queueDataType) {
        // addDataToQueue takes the file name last, so the arguments are passed in a different
        // order from this method's.
        OSDAgentUtil.getInstance().addDataToQueue(queueData, queueName, queueDataType, fileName);
    }

    /**
     * {"OSDROStatus": {BRANCH_OFFICE_ID, ...}}: DS_STATUS / PXE_SERVER_STATUS /
     * PXE_MEDIA_PUBLISH_STATUS / REMARKS update the office's DS row; REPLICATION_ID with STATUS
     * (and progress or error fields) reports one image replication.
     */
    public void processRemoteOfficeStatusJSON(String statusJSON) throws Exception {
        try {
            // A message without the OSDROStatus object or BRANCH_OFFICE_ID throws JSONException,
            // which is logged and rethrown.
            JSONObject status = new JSONObject(statusJSON).getJSONObject("OSDROStatus");
            long remoteOfficeID = status.getLong("BRANCH_OFFICE_ID");
            // REMARKS alone does not trigger a DS update; it is written only together with one of
            // the three status keys. A message may carry DS fields and a replication report, and
            // both parts then run.
            if (status.has("DS_STATUS") || status.has("PXE_SERVER_STATUS") || status.has("PXE_MEDIA_PUBLISH_STATUS")) {
                updateDSDetails(remoteOfficeID, status);
            }
            if (status.has("REPLICATION_ID")) {
                processImageReplicationStatus(remoteOfficeID, status);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in processing remote office status JSON...", e);
            throw e;
        }
    }

    /**
     * {"OSDDSImageOperationStatus": {IMAGE_ID, SHARE_REPOSITORY_ID, REQUEST_TYPE, STATUS, ...}}:
     * the answer to a move (1) or delete (2) request. A move answer updates the image's location;
     * either way the request leaves the office's file.
     */
    public void processROFileOperationStatusJSON(String statusJSON) throws Exception {
        try {
            JSONObject operation = new JSONObject(statusJSON).getJSONObject("OSDDSImageOperationStatus");
            long imageID = operation.getLong("IMAGE_ID");
            long repositoryID = operation.getLong("SHARE_REPOSITORY_ID");
            // A missing REQUEST_TYPE is read as 1, a move; any other type is only logged.
            int requestType = operation.optInt("REQUEST_TYPE", 1);
            if (requestType == 1) {
                OSDImagingUtil.getInstance().processRemoteOfficeImageAvailableStatusJSON(operation, imageID, repositoryID);
            } else {
                osdLogger.log(Level.INFO, "Remote office file operation {0} for image {1} ended with status {2}", new Object[]{requestType, imageID, operation.opt("STATUS")});
            }
            // The office is taken from the message when present, else from the repository's first
            // office relation.
            long remoteOfficeID = operation.has("BRANCH_OFFICE_ID") ? operation.getLong("BRANCH_OFFICE_ID") : getOfficeOfRepository(repositoryID);
            // Removes every queued request for this image with the same request type. When none
            // matches, the file and its version stay as they are.
            editJSONArrayFile(remoteOfficeID, FILE_OPERATION_FILE, "OSDDSFileOperation", "FileOperationVersion", entry -> entry.optLong("IMAGE_ID") == imageID && entry.optInt("REQUEST_TYPE") == requestType, null);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in processing remote office file operation status JSON...", e);
            throw e;
        }
    }

    /**
     * Queues a file request (REQUEST_TYPE 1 move/validate, 2 delete) for the office, replacing an
     * earlier request of the same type for the image, and asks the office to act.
     */
    public void sendFileOperationRequest(JSONObject fileOperationJSON, int requestType, Long imageID, long remoteOfficeID, long shareRepositoryID) throws Exception {
        // The caller's object is changed in place and becomes the stored entry itself, with a
        // fresh TIMESTAMP.
        fileOperationJSON.put("REQUEST_TYPE", requestType);
        fileOperationJSON.put("IMAGE_ID", imageID);
        fileOperationJSON.put("SHARE_REPOSITORY_ID", shareRepositoryID);
        fileOperationJSON.put("BRANCH_OFFICE_ID", remoteOfficeID);
        fileOperationJSON.put("TIMESTAMP", System.currentTimeMillis());
        // Matching requests are removed and the new one is appended, so a replaced request moves
        // to the end. Example: [move 5, delete 5] plus a new move for image 5 gives [delete 5,
        // move 5].
        editJSONArrayFile(remoteOfficeID, FILE_OPERATION_FILE, "OSDDSFileOperation", "FileOperationVersion", entry -> entry.optLong("IMAGE_ID") == imageID.longValue() && entry.optInt("REQUEST_TYPE") == requestType, fileOperationJSON);
        sendOnDemandRequestToRO(remoteOfficeID);
    }

    // ---------------------------------------------------------------- office files and requests

    /**
     * Sets one key of the office's ROConfig.json (typically a file's version time).
     */
    public synchronized void modifyROConfigJSON(Long remoteOfficeID, String key, long value) throws Exception {
        // Read-modify-write of the whole config under the instance lock; a missing or blank file
        // starts from an empty object.
        File configFile = new File(getRemoteOfficeDir(remoteOfficeID), RO_CONFIG_FILE);
        JSONObject config = readJSON(configFile);
        // BRANCH_OFFICE_ID is rewritten each time, so a config created by this call already names
        // its office.
        config.put("BRANCH_OFFICE_ID", remoteOfficeID);
        config.put(key, value);
        writeJSON(configFile, config);
    }

    /**
     * Sends the office's DS its current ROConfig.json so it fetches whatever changed. When the DS
     * is not connected it picks the changes up at its next check.
     */
    public void sendOnDemandRequestToRO(long remoteOfficeID) {
        try {
            // The DS resource ID is the agent client ID; null or -1 means no DS agent is known for
            // the office.
            Long dsClientID = DCOSDUtil.getInstance().getDSResourceIDForRemoteOffice(remoteOfficeID);
            // isAgentReachable runs only after the null and -1 tests have passed, so it always
            // gets a real client ID.
            if (dsClientID == null || dsClientID == -1L || !OSDAgentUtil.getInstance().isAgentReachable(dsClientID)) {
                osdLogger.log(Level.INFO, "DS of remote office {0} is not connected; it gets the changes at its next check", remoteOfficeID);
                return;
            }
            JSONObject request = new JSONObject();
            request.put("BRANCH_OFFICE_ID", remoteOfficeID);
            // The whole ROConfig.json goes in the request with every version key; nothing in it
            // says which version changed.
            request.put("ROConfig", readJSON(new File(getRemoteOfficeDir(remoteOfficeID), RO_CONFIG_FILE)));
            request.put("TIMESTAMP", System.currentTimeMillis());
            OSDAgentUtil.getInstance().sendDataToAgent(dsClientID, new JSONObject().put("OSDROOnDemandRequest", request).toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in sending on demand request to remote office : " + remoteOfficeID, e);
        }
    }

    /**
     * Writes RepositoryDetails.json for the office: its image and driver repositories (not
     * deleted) and the local office's image repositories replications copy from, each with the
     * credential to reach it; then tells the office.
     */
    public void generateRORepositoryJSON(Long remoteOfficeID) {
        try {
            // No file is written for a null ID or for the local office.
            if (remoteOfficeID == null || remoteOfficeID == LOCAL_OFFICE_ID) {
                return;
            }
            Criteria officeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
            // STATUS not equal to -1 keeps repositories that are not deleted. The DataObject also
            // holds their Credential rows, which getStorageDetails reads.
            officeCriteria = officeCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, 1));
            JSONArray imageRepositories = new JSONArray();
            JSONArray driverRepositories = new JSONArray();
            DataObject repositoryDO = OSDShareRepository.getInstance().getShareRepositoryCredentialDO(officeCriteria);
            Iterator<Row> repositoryRows = repositoryDO.getRows("ShareRepository");
            while (repositoryRows.hasNext()) {
                Row repositoryRow = repositoryRows.next();
                int storageType = getInt(repositoryRow, "STORAGE_TYPE");
                JSONObject storageDetails = getStorageDetails(repositoryRow, repositoryDO);
                // A repository whose details cannot be built, for example one without its
                // credential row, is left out instead of failing the whole file.
                if (storageDetails == null) {
                    continue;
                }
                // Only the share and driver storage types are written; rows of any other type are
                // dropped.
                if (storageType == OSDConstants.STORAGE_TYPE_SHARE) {
                    imageRepositories.put(storageDetails);
                } else if (storageType == OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY) {
                    driverRepositories.put(storageDetails);
                }
            }
            // Source repositories are the local office's image shares that are not deleted; every
            // office's file lists all of them.
            Criteria sourceCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), LOCAL_OFFICE_ID, 0);
            sourceCriteria = sourceCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, 0));
            sourceCriteria = sourceCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, 1));
            JSONArray sourceRepositories = new JSONArray();
            DataObject sourceDO = OSDShareRepository.getInstance().getShareRepositoryCredentialDO(sourceCriteria);
            Iterator<Row> sourceRows = sourceDO.getRows("ShareRepository");
            while (sourceRows.hasNext()) {
                JSONObject storageDetails = getStorageDetails(sourceRows.next(), sourceDO);
                if (storageDetails != null) {
                    sourceRepositories.put(storageDetails);
                }
            }
            JSONObject repositoryDetails = new JSONObject();
            repositoryDetails.put("BRANCH_OFFICE_ID", remoteOfficeID);
            repositoryDetails.put("ImageRepository", imageRepositories);
            repositoryDetails.put("DriverRepository", driverRepositories);
            repositoryDetails.put("SourceRepository", sourceRepositories);
            // The file is rewritten whole, so a repository removed from the database also
            // disappears from it.
            writeJSON(new File(getRemoteOfficeDir(remoteOfficeID), REPOSITORY_FILE), new JSONObject().put("RORepositoryDetails", repositoryDetails));
            // The version is set only after the file is written, so an office that reads the new
            // version finds the new file.
            modifyROConfigJSON(remoteOfficeID, "RepositoryVersion", System.currentTimeMillis());
            sendOnDemandRequestToRO(remoteOfficeID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in generating repository JSON for remote office : " + remoteOfficeID, e);
        }
    }

    /**
     * After a repository was added for the office: its repository file is rewritten and the new
     * share is sent to the office's DS to validate.
     */
    public void addRepositoryToRO(String repositoryName, String repositoryPath, Long credentialID, Integer storageType, Long remoteOfficeID) {
        try {
            // The repository file is regenerated, and the office notified, before the validation
            // request is sent.
            generateRORepositoryJSON(remoteOfficeID);
            Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), repositoryPath, 0, false));
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), storageType, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"), credentialID, 0));
            DataObject repositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(criteria);
            Long dsClientID = DCOSDUtil.getInstance().getDSResourceIDForRemoteOffice(remoteOfficeID);
            // The validation request is sent only when the repository is found by office,
            // location, type and credential and the DS is reachable; otherwise only the log line
            // below is written.
            if (!repositoryDO.isEmpty() && dsClientID != -1L && OSDAgentUtil.getInstance().isAgentReachable(dsClientID)) {
                OSDAgentUtil.getInstance().sendShareValidationReqeust(dsClientID, (Long) repositoryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID"));
            }
            osdLogger.log(Level.INFO, "Repository {0} ({1}) added to remote office {2}", new Object[]{repositoryName, repositoryPath, remoteOfficeID});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in adding repository to remote office : " + remoteOfficeID, e);
        }
    }

    /**
     * A credential changed: rewrites the repository file of every office that uses it; of every
     * OSD office when a local-office image repository (a replication source) uses it.
     */
    public void regenerateRepoJSONForCredModRO(Long credentialID) {
        try {
            DataObject repositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"), credentialID, 0));
            Set<Long> remoteOfficeIDs = new HashSet<>();
            boolean isSourceRepository = false;
            Iterator<Row> officeRows = repositoryDO.getRows("ShareRepoToBranchOfficeRel");
            while (officeRows.hasNext()) {
                Long remoteOfficeID = Long.valueOf(officeRows.next().get("BRANCH_OFFICE_ID").toString());
                // A local-office repository is a replication source listed in every office's file,
                // so its credential affects all offices.
                if (remoteOfficeID == LOCAL_OFFICE_ID) {
                    isSourceRepository = true;
                } else {
                    remoteOfficeIDs.add(remoteOfficeID);
                }
            }
            if (isSourceRepository) {
                // getOSDRemoteOfficeList(null) gives every office with a DS row except the local
                // one, whatever its DS status. Example: a credential used by a local share and by
                // office 5's share regenerates every office's file, with office 5 once because the
                // set drops duplicates.
                for (Hashtable<String, Object> remoteOffice : getOSDRemoteOfficeList(null)) {
                    remoteOfficeIDs.add((Long) remoteOffice.get("BRANCH_OFFICE_ID"));
                }
            }
            for (Long remoteOfficeID : remoteOfficeIDs) {
                // generateRORepositoryJSON catches its own errors, so one failing office does not
                // stop the rest.
                generateRORepositoryJSON(remoteOfficeID);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in regenerating repository JSON for credential : " + credentialID, e);
        }
    }

    /**
     * Queues an agent installation on a computer of the office: an entry (computer, addresses,
     * credential, install type) in the office's AgentInstallRequest.json, replacing an earlier one
     * for the computer; then tells the office.
     */
    public void installAgent(String computerName, String domainName, String primaryIP, String secondaryIP, String fqdn, Long credentialID, Long remoteOfficeID, String installType) throws Exception {
        try {
            Long resourceID = OSDUtil.getInstance().getOSDResourceID(computerName, domainName);
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            JSONObject computer = new JSONObject();
            // A computer unknown to OSD gets -1, which makes isSameComputer compare by name and
            // domain instead of by ID.
            computer.put("OSD_RESOURCE_ID", resourceID != null ? resourceID : -1L);
            computer.put("COMPUTER_NAME", computerName);
            computer.put("COMPUTER_DOMAIN_NAME", domainName);
            // Missing addresses are stored as empty strings, so the office always finds these
            // keys.
            computer.put("IP_ADDRESS", primaryIP != null ? primaryIP : "");
            computer.put("SECONDARY_IP_ADDRESS", secondaryIP != null ? secondaryIP : "");
            computer.put("FQDN", fqdn != null ? fqdn : "");
            computer.put("AGENT_INSTALL_TYPE", installType);
            computer.put("BRANCH_OFFICE_ID", remoteOfficeID);
            JSONObject credential = new JSONObject();
            credential.put("ID", credentialID);
            if (credentialDetails != null) {
                // The password travels encrypted, with ENC_TYPE for the receiver to decrypt it.
                credential.put("NAME", credentialDetails[0]);
                credential.put("DESCRIPTION", credentialDetails[1]);
                // The third credential detail must be numeric; otherwise parseInt throws and
                // nothing is queued.
                credential.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            }
            computer.put("CREDENTIAL", credential);
            computer.put("TIMESTAMP", System.currentTimeMillis());
            // Replaces any entry for the same computer, appends this one and changes
            // AgentInstallRequestVersion.
            editJSONArrayFile(remoteOfficeID, AGENT_INSTALL_FILE, "OSDAgentInstallRequest", "AgentInstallRequestVersion", entry -> isSameComputer(entry, computer), computer);
            sendOnDemandRequestToRO(remoteOfficeID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in installing agent through remote office : " + remoteOfficeID, e);
            throw e;
        }
    }

    public void removeComputerFromAgentInstallReqJSON(Long resourceID, Long remoteOfficeID) {
        try {
            // Matches on OSD_RESOURCE_ID only. Entries of computers queued without a resource ID
            // hold -1 and are removed only when -1 is passed; an entry lacking the key reads as 0.
            editJSONArrayFile(remoteOfficeID, AGENT_INSTALL_FILE, "OSDAgentInstallRequest", "AgentInstallRequestVersion", entry -> entry.optLong("OSD_RESOURCE_ID") == resourceID.longValue(), null);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in removing computer " + resourceID + " from agent install request of remote office : " + remoteOfficeID, e);
        }
    }

    /**
     * The distribution-server component for the office: BranchOfficeConfig.json (office, customer
     * and this server's addresses) and the component files of osdeployer/BranchOffice in the
     * installation folder.
     */
    public byte[] createDynamicBranchOfficeZip(Long remoteOfficeID, String remoteOfficeName, Long customerID) throws IOException {
        try {
            // BranchOfficeConfig.json is the first entry of the zip; the component files follow in
            // sorted path order.
            JSONObject officeConfig = new JSONObject();
            officeConfig.put("BRANCH_OFFICE_ID", remoteOfficeID);
            officeConfig.put("BRANCH_OFFICE_NAME", remoteOfficeName);
            officeConfig.put("CUSTOMER_ID", customerID);
            officeConfig.put("SERVER_URL", OSDUtil.getInstance().getServerURL());
            HashMap<String, Object> serverDetails = OSDUtil.getInstance().getServerDetailsHash();
            // A null server-details map gives an empty object, so ServerDetails is always present.
            officeConfig.put("ServerDetails", serverDetails != null ? new JSONObject(serverDetails) : new JSONObject());
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            // toByteArray runs only after the try block has closed the ZipOutputStream, which
            // writes the zip's central directory; bytes taken before the close would not form a
            // complete zip.
            try (ZipOutputStream zipOut = new ZipOutputStream(zipBytes)) {
                zipOut.putNextEntry(new ZipEntry("BranchOfficeConfig.json"));
                zipOut.write(new JSONObject().put("BranchOfficeConfig", officeConfig).toString().getBytes(StandardCharsets.UTF_8));
                zipOut.closeEntry();
                Path componentDir = new File(SyMUtil.getInstallationDir() + File.separator + "osdeployer" + File.separator + "BranchOffice").toPath();
                if (Files.isDirectory(componentDir)) {
                    List<Path> componentFiles;
                    try (Stream<Path> walk = Files.walk(componentDir)) {
                        // The walk stream is closed right after collecting, and sorting makes the
                        // entry order the same on every call.
                        componentFiles = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
                    }
                    for (Path componentFile : componentFiles) {
                        // Entry names are relative to the component folder and use '/' as the zip
                        // format requires, whatever the platform separator; on Windows
                        // "conf\a.json" becomes "conf/a.json".
                        zipOut.putNextEntry(new ZipEntry(componentDir.relativize(componentFile).toString().replace(File.separatorChar, '/')));
                        Files.copy(componentFile, zipOut);
                        zipOut.closeEntry();
                    }
                } else {
                    // Without the folder the zip holds only the config entry.
                    osdLogger.log(Level.WARNING, "Branch office component folder not found : {0}", componentDir);
                }
            }
            return zipBytes.toByteArray();
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Exception in creating branch office zip for remote office : " + remoteOfficeID, e);
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in creating branch office zip for remote office : " + remoteOfficeID, e);
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private Criteria getDSInstalledCriteria() {
        // Filter shared by the page queries: the office's DS must be installed.
        return new Criteria(Column.getColumn("OSDDSDetails", "DS_STATUS"), DS_INSTALLED, 0);
    }

    private Collection<Long> getReplicationOfficeIDs(Criteria replicationCriteria) throws Exception {
        // A set, so an office with several matching replications is counted once.
        Set<Long> remoteOfficeIDs = new HashSet<>();
        Iterator<Row> officeRows = getImageReplicationDO(replicationCriteria).getRows("ShareRepoToBranchOfficeRel");
        while (officeRows.hasNext()) {
            remoteOfficeIDs.add(Long.valueOf(officeRows.next().get("BRANCH_OFFICE_ID").toString()));
        }
        return remoteOfficeIDs;
    }

    /**
     * Offices as JSON: BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME, DS_STATUS, PXE_SERVER_STATUS, the
     * replication policy (POLICY_ID, POLICY_NAME, DATA_TRANSFER_RATE, NEXT_REPLICATION) and the
     * image repositories in ShareRepository. Offices without a replication policy are left out.
     */
    private JSONArray getRemoteOfficesJSON(Criteria criteria, String nameFilter, Collection<Long> onlyOffices, Collection<Long> excludedOffices) throws Exception {
        JSONArray remoteOffices = new JSONArray();
        // The complete office DataObject holds DS, office, policy and repository rows, which are
        // matched below by key; it comes from a separate class with the same simple name.
        DataObject remoteOfficeDO = com.me.osd.common.core.OSDRemoteOfficeUtil.getInstance().getCompleteRemoteOfficeDO(criteria);
        if (remoteOfficeDO == null || remoteOfficeDO.isEmpty()) {
            return remoteOffices;
        }
        // Lower-cased once with the English locale, as each office name is below, so the match
        // ignores case the same way under any default locale.
        String filter = nameFilter != null ? nameFilter.trim().toLowerCase(Locale.ENGLISH) : "";
        Iterator<Row> dsRows = remoteOfficeDO.getRows("OSDDSDetails");
        while (dsRows.hasNext()) {
            Row dsRow = dsRows.next();
            Long remoteOfficeID = Long.valueOf(dsRow.get("BRANCH_OFFICE_ID").toString());
            // onlyOffices keeps just the listed offices and excludedOffices drops the listed ones;
            // null for either means no restriction. All three tests run before the name is looked
            // up.
            if (remoteOfficeID == LOCAL_OFFICE_ID || (onlyOffices != null && !onlyOffices.contains(remoteOfficeID)) || (excludedOffices != null && excludedOffices.contains(remoteOfficeID))) {
                continue;
            }
            Criteria officeCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
            Row officeRow = remoteOfficeDO.getRow("BranchOfficeDetails", officeCriteria);
            // An office without a details row gets an empty name, which a non-empty filter never
            // matches.
            String officeName = officeRow != null ? String.valueOf(officeRow.get("BRANCH_OFFICE_NAME")) : "";
            if (!filter.isEmpty() && !officeName.toLowerCase(Locale.ENGLISH).contains(filter)) {
                continue;
            }
            JSONObject remoteOffice = toJSON(dsRow, "BRANCH_OFFICE_ID", "DS_STATUS", "PXE_SERVER_STATUS");
            remoteOffice.put("BRANCH_OFFICE_NAME", officeName);
            Row policyRelRow = remoteOfficeDO.getRow("OSDPolicyToBranchOfficeRel", new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            // An office without a policy relation is still listed, only without the policy fields
            // and NEXT_REPLICATION.
            if (policyRelRow != null) {
                Row policyRow = remoteOfficeDO.getRow("ReplicationPolicyDetails", new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyRelRow.get("POLICY_ID"), 0));
                copyColumns(policyRow, remoteOffice, "POLICY_ID", "POLICY_NAME", "DATA_TRANSFER_RATE");
                // NEXT_REPLICATION is set only when both the days and the window start are
                // present.
                if (policyRow != null && policyRow.get("REP_DAYS_OF_WEEK") != null && policyRow.get("REP_WINDOW_START_TIME") != null) {
                    remoteOffice.put("NEXT_REPLICATION", getNextReplicationPeriod(policyRow.get("REP_DAYS_OF_WEEK").toString(), policyRow.get("REP_WINDOW_START_TIME").toString()));
                }
            }
            JSONArray repositories = new JSONArray();
            if (remoteOfficeDO.containsTable("ShareRepoToBranchOfficeRel")) {
                Iterator<Row> repositoryRelRows = remoteOfficeDO.getRows("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
                while (repositoryRelRows.hasNext()) {
                    Row repositoryRow = remoteOfficeDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryRelRows.next().get("SHARE_REPOSITORY_ID"), 0));
                    // Only image shares that are not deleted are listed; the office's driver
                    // repositories are skipped here.
                    if (repositoryRow != null && getInt(repositoryRow, "STORAGE_TYPE") == OSDConstants.STORAGE_TYPE_SHARE && getInt(repositoryRow, "STATUS") != -1) {
                        repositories.put(toJSON(repositoryRow, "SHARE_REPOSITORY_ID", "SHARE_REPOSITORY_NAME", "STORAGE_LOCATION", "STATUS", "REPOSITORY_FREE_SIZE", "IS_SHARE_AVAILABLE"));
                    }
                }
            }
            remoteOffice.put("ShareRepository", repositories);
            remoteOffices.put(remoteOffice);
        }
        return remoteOffices;
    }

    private Row getReplicationRow(Long replicationID) throws Exception {
        // Reads this table alone, with no joins, so a replication is found even when its image or
        // repository row is gone.
        DataObject replicationDO = OSDUtil.getInstance().getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
        if (replicationDO.isEmpty()) {
            throw new Exception("No image replication with ID " + replicationID);
        }
        return replicationDO.getFirstRow("ImageReplicationDetails");
    }

    private void updateReplicationStatus(Long replicationID, int replicationStatus, String remarks) throws Exception {
        // Updates by ID without reading the row first; only the status, remarks and update time
        // change.
        UpdateQuery updateQuery = new UpdateQueryImpl("ImageReplicationDetails");
        updateQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
        updateQuery.setUpdateColumn("REPLICATION_STATUS", replicationStatus);
        updateQuery.setUpdateColumn("REMARKS", remarks);
        updateQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
        OSDUtil.getInstance().getPersistence().update(updateQuery);
    }

    private long getPolicyTransferRate(long remoteOfficeID) throws Exception {
        // -1 stands for no rate, meaning the office has no policy or its policy has no
        // DATA_TRANSFER_RATE. The first policy related to the office is the one read.
        DataObject policyDO = getPolicyDO(remoteOfficeID);
        if (policyDO.isEmpty()) {
            return -1L;
        }
        Object rate = DCOSDUtil.getInstance().getReplicationPolicyDetails((Long) policyDO.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID")).get("DATA_TRANSFER_RATE");
        return rate != null ? Long.parseLong(rate.toString()) : -1L;
    }

    private long getImageRepositoryOfOffice(long remoteOfficeID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), Long.valueOf(remoteOfficeID), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, 0));
        // Comparator 8 matches either status, so a share still waiting for validation can be
        // chosen; the first row of the result wins.
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), new Object[]{OSDConstants.ACTIVE_SHARE_STATUS, OSDConstants.VALIDATION_PENDING_SHARE_STATUS}, 8));
        DataObject repositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(criteria);
        if (repositoryDO.isEmpty()) {
            throw new Exception("Remote office " + remoteOfficeID + " has no image repository");
        }
        return Long.parseLong(repositoryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID").toString());
    }

    private long getOfficeOfRepository(long shareRepositoryID) throws Exception {
        DataObject repositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(Long.valueOf(shareRepositoryID));
        // Reads the repository's first office relation.
        return Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
    }

    /**
     * {"Images": {...}} entry of a replication file. The source is named by
     * SOURCE_SHARE_REPOSITORY_ID, whose credentials the office finds in its repository file.
     */
    private JSONObject getImageReplicationEntry(Row replicationRow, Row imageRow, int replicationTask) throws Exception {
        // Callers without an image row get it loaded here by the replication's IMAGE_ID.
        if (imageRow == null) {
            imageRow = OSDUtil.getInstance().getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0)).getFirstRow("ImageDetails");
        }
        JSONObject image = new JSONObject();
        image.put("REPLICATION_ID", replicationRow.get("IMAGE_REPLICATION_ID"));
        image.put("IMAGE_ID", replicationRow.get("IMAGE_ID"));
        image.put("IMAGE_NAME", imageRow.get("IMAGE_NAME"));
        // Example: IMAGE_NAME "Win10" gives FILE_NAME "Win10.osdi".
        image.put("FILE_NAME", imageRow.get("IMAGE_NAME") + ".osdi");
        // Nulls are replaced so the office always gets numbers: IMAGE_SIZE 0, DATA_TRANSFER_RATE
        // -1.
        image.put("IMAGE_SIZE", imageRow.get("IMAGE_SIZE") != null ? imageRow.get("IMAGE_SIZE") : 0L);
        // The image's own location is the source repository; the replication's repository is the
        // destination.
        image.put("SOURCE_SHARE_REPOSITORY_ID", imageRow.get("IMAGE_LOCATION_ID"));
        image.put("SHARE_REPOSITORY_ID", replicationRow.get("SHARE_REPOSITORY_ID"));
        image.put("DATA_TRANSFER_RATE", replicationRow.get("DATA_TRANSFER_RATE") != null ? replicationRow.get("DATA_TRANSFER_RATE") : -1L);
        image.put("REPLICATION_TASK", replicationTask);
        image.put("TIMESTAMP", System.currentTimeMillis());
        // Wrapped as {"Images": {...}}, the shape that setImageReplicationTask and
        // removeImageReplicationEntry look for.
        return new JSONObject().put("Images", image);
    }

    private String getImageReplicationFile(boolean isOnDemand) {
        // Each of the two files has its matching version key in getImageReplicationVersionKey.
        return isOnDemand ? "OndemandImageReplicationInfo.json" : "ScheduledImageReplicationInfo.json";
    }

    private String getImageReplicationVersionKey(boolean isOnDemand) {
        return isOnDemand ? "OndemandImageReplicationVersion" : "ScheduledImageReplicationVersion";
    }

    private synchronized void addImageReplicationEntries(long remoteOfficeID, boolean isOnDemand, JSONArray entries) throws Exception {
        // An empty batch writes nothing and leaves the version as it was.
        if (entries.length() == 0) {
            return;
        }
        File replicationFile = new File(getRemoteOfficeDir(remoteOfficeID), getImageReplicationFile(isOnDemand));
        // The existing file is read inside checkAndUpdateReplicationJSONFromFile, so new entries
        // are appended to what the office already has.
        JSONObject replicationJSON = checkAndUpdateReplicationJSONFromFile(replicationFile.getPath(), new JSONObject(), entries, IMAGE_REPLICATION_KEY);
        writeJSON(replicationFile, replicationJSON);
        modifyROConfigJSON(remoteOfficeID, getImageReplicationVersionKey(isOnDemand), System.currentTimeMillis());
    }

    /**
     * Sets the task of the replication's entry in whichever replication file lists it; false when
     * none does.
     */
    private synchronized boolean setImageReplicationTask(long remoteOfficeID, long replicationID, int replicationTask) throws Exception {
        // The on-demand file is searched first, and only the first matching entry is changed.
        for (boolean isOnDemand : new boolean[]{true, false}) {
            File replicationFile = new File(getRemoteOfficeDir(remoteOfficeID), getImageReplicationFile(isOnDemand));
            JSONObject replicationJSON = readJSON(replicationFile);
            JSONArray entries = replicationJSON.optJSONArray(IMAGE_REPLICATION_KEY);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject image = entries.getJSONObject(i).optJSONObject("Images");
                // optLong gives 0 for an entry without REPLICATION_ID, so such an entry matches
                // only ID 0.
                if (image != null && image.optLong("REPLICATION_ID") == replicationID) {
                    image.put("REPLICATION_TASK", replicationTask);
                    image.put("TIMESTAMP", System.currentTimeMillis());
                    // Only the file that held the entry is rewritten, and only its version key
                    // changes.
                    writeJSON(replicationFile, replicationJSON);
                    modifyROConfigJSON(remoteOfficeID, getImageReplicationVersionKey(isOnDemand), System.currentTimeMillis());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the replication's entry from whichever replication file lists it and returns it;
     * null when none does.
     */
    private synchronized JSONObject removeImageReplicationEntry(long remoteOfficeID, long replicationID) throws Exception {
        for (boolean isOnDemand : new boolean[]{true, false}) {
            File replicationFile = new File(getRemoteOfficeDir(remoteOfficeID), getImageReplicationFile(isOnDemand));
            JSONObject replicationJSON = readJSON(replicationFile);
            JSONArray entries = replicationJSON.optJSONArray(IMAGE_REPLICATION_KEY);
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject image = entries.getJSONObject(i).optJSONObject("Images");
                if (image != null && image.optLong("REPLICATION_ID") == replicationID) {
                    // The removed element is returned with its wrapper, so it can be added to the
                    // other file unchanged.
                    JSONObject entry = (JSONObject) entries.remove(i);
                    writeJSON(replicationFile, replicationJSON);
                    modifyROConfigJSON(remoteOfficeID, getImageReplicationVersionKey(isOnDemand), System.currentTimeMillis());
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Test that editJSONArrayFile uses to pick the entries to remove; callers pass lambdas.
     */
    private interface EntryMatcher {
        boolean matches(JSONObject entry);
    }

    /**
     * Removes the entries of the array under the key that match, adds the new entry when given,
     * and rewrites the file and its version when anything changed.
     */
    private synchronized void editJSONArrayFile(long remoteOfficeID, String fileName, String key, String versionKey, EntryMatcher matcher, JSONObject newEntry) throws Exception {
        // Example: entries [A for image 5, B for image 6] with a matcher for image 5 and new entry
        // C give [B, C]. The same matcher with no new entry gives [B]. A matcher for image 7 with
        // no new entry changes nothing.
        File file = new File(getRemoteOfficeDir(remoteOfficeID), fileName);
        JSONObject fileJSON = readJSON(file);
        JSONArray entries = fileJSON.optJSONArray(key);
        JSONArray keptEntries = new JSONArray();
        // A new entry always counts as a change; otherwise only a removed entry does.
        boolean isChanged = newEntry != null;
        for (int i = 0; entries != null && i < entries.length(); i++) {
            // Elements that are not JSON objects are kept as they are.
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && matcher.matches(entry)) {
                isChanged = true;
            } else {
                keptEntries.put(entries.get(i));
            }
        }
        // When nothing matched and no entry is new, the file and version stay untouched, so the
        // office sees no change.
        if (!isChanged) {
            return;
        }
        if (newEntry != null) {
            keptEntries.put(newEntry);
        }
        fileJSON.put(key, keptEntries);
        writeJSON(file, fileJSON);
        modifyROConfigJSON(remoteOfficeID, versionKey, System.currentTimeMillis());
    }

    private boolean isSameComputer(JSONObject entry, JSONObject computer) {
        // A known resource ID decides first; otherwise both the computer name and the domain name
        // must match, case ignored. Example: entry (-1, "PC1", "corp") matches a new ("pc1",
        // "CORP") whether the new one has no resource ID or a different one.
        if (computer.getLong("OSD_RESOURCE_ID") != -1L && entry.optLong("OSD_RESOURCE_ID", -1L) == computer.getLong("OSD_RESOURCE_ID")) {
            return true;
        }
        return computer.getString("COMPUTER_NAME").equalsIgnoreCase(entry.optString("COMPUTER_NAME")) && computer.getString("COMPUTER_DOMAIN_NAME").equalsIgnoreCase(entry.optString("COMPUTER_DOMAIN_NAME"));
    }

    private void updateDSDetails(long remoteOfficeID, JSONObject status) throws Exception {
        DataObject dsDO = getDSDO(remoteOfficeID);
        // A status for an office with no DS row creates that row.
        boolean isNew = dsDO.isEmpty();
        Row dsRow = isNew ? new Row("OSDDSDetails") : dsDO.getFirstRow("OSDDSDetails");
        dsRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
        for (String column : new String[]{"DS_STATUS", "PXE_SERVER_STATUS", "PXE_MEDIA_PUBLISH_STATUS", "REMARKS"}) {
            if (status.has(column)) {
                // Values are copied as the JSON holds them; only keys present in the message
                // change, and the rest of the row keeps its values.
                dsRow.set(column, status.get(column));
            }
        }
        if (isNew) {
            dsDO.addRow(dsRow);
            OSDUtil.getInstance().getPersistence().add(dsDO);
        } else {
            dsDO.updateRow(dsRow);
            OSDUtil.getInstance().getPersistence().update(dsDO);
        }
    }

    /**
     * STATUS: 2 in progress (with TOTAL_SIZE, COMPLETED_SIZE, COMPLETED_PERCENT, ESTIMATED_TIME,
     * TOTAL_SPEED), 1 done, 0 failed (ERROR_MESSAGE and error codes), 3 stopped, 4 paused,
     * -3 queued at the office, -2 deleted at the office. A finished replication leaves the
     * office's replication file. Reports for a replication deleted here only confirm the delete.
     */
    private void processImageReplicationStatus(long remoteOfficeID, JSONObject status) throws Exception {
        long replicationID = status.getLong("REPLICATION_ID");
        int replicationStatus = status.getInt("STATUS");
        // The joined read brings the progress and error-code rows along, so they can be added or
        // changed in the same DataObject.
        DataObject replicationDO = getImageReplicationDO(Long.valueOf(replicationID));
        if (replicationDO.isEmpty()) {
            osdLogger.log(Level.WARNING, "Status received for unknown image replication {0}", replicationID);
            return;
        }
        Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
        // Once a replication is deleted here, only the office's deleted confirmation (-2) changes
        // anything: it drops any remaining entry and clears IMAGE_STATUS. Every other report is
        // ignored.
        if (getInt(replicationRow, "REPLICATION_STATUS") == REPLICATION_DELETED) {
            if (replicationStatus == REPLICATION_DELETED) {
                removeImageReplicationEntry(remoteOfficeID, replicationID);
                replicationRow.set("IMAGE_STATUS", 0);
                replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                replicationDO.updateRow(replicationRow);
                OSDUtil.getInstance().getPersistence().update(replicationDO);
            }
            return;
        }
        // Example: status 2 with COMPLETED_PERCENT 40 sets in progress and stores the progress
        // columns, with keys missing from the message stored as 0. Status 1 sets IMAGE_STATUS 1
        // and the completion time and removes the entry from the office's file. Statuses 4 and -3
        // keep the entry.
        switch (replicationStatus) {
            case REPLICATION_IN_PROGRESS:
                replicationRow.set("REPLICATION_STATUS", REPLICATION_IN_PROGRESS);
                replicationRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));
                Row progressRow = replicationDO.containsTable("ImageReplicationProgress") ? replicationDO.getFirstRow("ImageReplicationProgress") : null;
                boolean isNewProgress = progressRow == null;
                if (isNewProgress) {
                    progressRow = new Row("ImageReplicationProgress");
                    progressRow.set("IMAGE_REPLICATION_ID", replicationID);
                }
                for (String column : new String[]{"TOTAL_SIZE", "COMPLETED_SIZE", "COMPLETED_PERCENT", "ESTIMATED_TIME", "TOTAL_SPEED"}) {
                    progressRow.set(column, status.has(column) ? status.get(column) : 0);
                }
                if (isNewProgress) {
                    replicationDO.addRow(progressRow);
                } else {
                    replicationDO.updateRow(progressRow);
                }
                break;
            case REPLICATION_SUCCESS:
                replicationRow.set("REPLICATION_STATUS", REPLICATION_SUCCESS);
                replicationRow.set("IMAGE_STATUS", 1);
                replicationRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));
                replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                // The file entry is removed before the database update at the end, so a failing
                // update leaves the entry already gone.
                removeImageReplicationEntry(remoteOfficeID, replicationID);
                break;
            case REPLICATION_FAILED:
                replicationRow.set("REPLICATION_STATUS", REPLICATION_FAILED);
                // The office's ERROR_MESSAGE becomes the remark, else the localized failed text.
                replicationRow.set("REMARKS", status.optString("ERROR_MESSAGE", I18N.getMsg("osd.common.FAILED")));
                replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                Row errorRow = replicationDO.containsTable("ImageReplicationErrorCode") ? replicationDO.getFirstRow("ImageReplicationErrorCode") : null;
                boolean isNewError = errorRow == null;
                if (isNewError) {
                    errorRow = new Row("ImageReplicationErrorCode");
                    errorRow.set("IMAGE_REPLICATION_ID", replicationID);
                }
                errorRow.set("SYSTEM_ERROR_CODE", status.optInt("SYSTEM_ERROR_CODE", 0));
                errorRow.set("INTERNAL_ERROR_CODE", status.optInt("INTERNAL_ERROR_CODE", 0));
                errorRow.set("SYSTEM_MODULE", status.optInt("SYSTEM_MODULE", 0));
                errorRow.set("INTERNAL_MODULE", status.optInt("INTERNAL_MODULE", 0));
                // The message keys SYSTEM_LINE_NUM and INTERNAL_LINE_NUM fill the LINE_NUMBER
                // columns; missing codes are stored as 0.
                errorRow.set("SYSTEM_LINE_NUMBER", status.optInt("SYSTEM_LINE_NUM", 0));
                errorRow.set("INTERNAL_LINE_NUMBER", status.optInt("INTERNAL_LINE_NUM", 0));
                if (isNewError) {
                    replicationDO.addRow(errorRow);
                } else {
                    replicationDO.updateRow(errorRow);
                }
                removeImageReplicationEntry(remoteOfficeID, replicationID);
                break;
            case REPLICATION_STOPPED:
                replicationRow.set("REPLICATION_STATUS", REPLICATION_STOPPED);
                replicationRow.set("REMARKS", I18N.getMsg("osd.common.STOPPED"));
                replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                removeImageReplicationEntry(remoteOfficeID, replicationID);
                break;
            case REPLICATION_PAUSED:
                replicationRow.set("REPLICATION_STATUS", REPLICATION_PAUSED);
                replicationRow.set("REMARKS", I18N.getMsg("osd.common.PAUSED"));
                break;
            case REPLICATION_QUEUED:
                replicationRow.set("REPLICATION_STATUS", REPLICATION_QUEUED);
                replicationRow.set("REMARKS", I18N.getMsg("osd.ro.replication.YET_TO_REPLICATE"));
                break;
            // A delete reported for a replication not deleted here keeps its REPLICATION_STATUS
            // and only clears IMAGE_STATUS.
            case REPLICATION_DELETED:
                replicationRow.set("IMAGE_STATUS", 0);
                removeImageReplicationEntry(remoteOfficeID, replicationID);
                break;
            default:
                // An unknown status returns before the update, so the row is left as it was,
                // LAST_UPDATED_TIME included.
                osdLogger.log(Level.WARNING, "Unknown status {0} for image replication {1}", new Object[]{replicationStatus, replicationID});
                return;
        }
        // One update writes the replication row together with any progress or error-code row added
        // or changed above.
        replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
        replicationDO.updateRow(replicationRow);
        OSDUtil.getInstance().getPersistence().update(replicationDO);
    }

    /**
     * {"STORAGE_DETAILS": {...}} of a repository row read with its Credential row, as the agents
     * get it, plus SHARE_REPOSITORY_NAME and STATUS; null (logged) when it cannot be built.
     */
    private JSONObject getStorageDetails(Row repositoryRow, DataObject repositoryDO) {
        try {
            // The Credential row must be in the same DataObject, as getShareRepositoryCredentialDO
            // provides. A missing one throws, and the catch below turns that into null.
            Long credentialID = Long.valueOf(repositoryRow.get("SHARE_CREDENTIAL_ID").toString());
            Row credentialRow = repositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0));
            // A null LAST_ACCESS is sent as "0".
            Object lastAccess = repositoryRow.get("LAST_ACCESS");
            JSONObject storageDetails = OSDAgentUtil.getInstance().getStorageDetailsJSON(Long.valueOf(repositoryRow.get("SHARE_REPOSITORY_ID").toString()), String.valueOf(repositoryRow.get("STORAGE_LOCATION")), credentialID, String.valueOf(credentialRow.get("CRD_USERNAME")), String.valueOf(credentialRow.get("CRD_PASSWORD")), getInt(credentialRow, "CRD_ENC_TYPE"), String.valueOf(repositoryRow.get("IP_ADDRESS")), String.valueOf(repositoryRow.get("FQDN")), lastAccess != null ? lastAccess.toString() : "0");
            // The two extra fields go inside STORAGE_DETAILS, not beside it.
            JSONObject details = storageDetails.getJSONObject("STORAGE_DETAILS");
            details.put("SHARE_REPOSITORY_NAME", repositoryRow.get("SHARE_REPOSITORY_NAME"));
            details.put("STATUS", repositoryRow.get("STATUS"));
            return storageDetails;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting storage details of repository : " + repositoryRow.get("SHARE_REPOSITORY_ID"), e);
            return null;
        }
    }

    private File getRemoteOfficeDir(long remoteOfficeID) throws Exception {
        // One folder per office, <client data>/remoteOffice/<id>; writeJSON creates it on the
        // first write.
        return new File(OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID);
    }

    private JSONObject readJSON(File file) throws IOException {
        // A missing file and a blank one both read as an empty object, so a new office behaves
        // like one with empty files; malformed content throws JSONException.
        if (!file.isFile()) {
            return new JSONObject();
        }
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        return content.isEmpty() ? new JSONObject() : new JSONObject(content);
    }

    private void writeJSON(File file, JSONObject json) throws IOException {
        // Creates the office folder when needed; Files.write then replaces the whole file,
        // truncating what was there.
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private int getInt(Row row, String column) {
        Object value = row.get(column);
        // null reads as 0; any other value is parsed from its text, so a non-numeric value throws
        // NumberFormatException.
        return value != null ? Integer.parseInt(value.toString()) : 0;
    }

    private JSONObject toJSON(Row row, String... columns) {
        JSONObject json = new JSONObject();
        copyColumns(row, json, columns);
        return json;
    }

    private void copyColumns(Row row, JSONObject json, String... columns) {
        // A null row, such as a missing left-join or related row, adds nothing. Null columns are
        // skipped, so the key is absent rather than JSON null.
        if (row == null) {
            return;
        }
        for (String column : columns) {
            Object value = row.get(column);
            if (value != null) {
                json.put(column, value);
            }
        }
    }

    private void putIfNotNull(Map<String, Object> map, String key, Object value) {
        // Needed because Hashtable throws NullPointerException on a null value.
        if (value != null) {
            map.put(key, value);
        }
    }
}
