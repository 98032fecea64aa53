/*
 * Keeps network-share repositories in the ShareRepository table, each linked to a branch office
 * through ShareRepoToBranchOfficeRel. It adds, looks up, updates, deletes and validates them. Many
 * lookups go through getShareRepositoryDO(Criteria) or getShareRepositoryCredentialDO(Criteria),
 * which inner-join the office mapping, so a repository row without a mapping row is not returned.
 * Reachability and free space are checked natively through OSDWinAccessProvider and
 * DriverRepositoryHandler. Before each check, a stored credential is decrypted and
 * getShareUserAndDomainName derives a computer and domain name from the UNC path; a failed check
 * is retried through the stored IP address and then the FQDN. Free space can also be requested
 * from an agent, whose reply is polled from a per-client cache, and callers reach the one shared
 * instance through getInstance.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.constants.OSDWebConstants;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDShareRepository {

    /**
     * Created on the first getInstance call and reused afterwards; it is the only static field
     * that changes after class loading.
     */
    private static OSDShareRepository osdShareRepository = null;

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Because the method is synchronized, the null check and the creation run as one step, so two
     * threads making the first call at the same time still get the same instance.
     */
    public static synchronized OSDShareRepository getInstance() {
        if (osdShareRepository == null) {
            osdShareRepository = new OSDShareRepository();
        }
        return osdShareRepository;
    }

    /**
     * Builds the repository row and its office-mapping row in one DataObject and persists both
     * with a single add. Returns the new SHARE_REPOSITORY_ID. Returns null when a mandatory
     * argument is missing or the add throws DataAccessException. Any other exception, such as one
     * from the free-space lookup, propagates to the caller. remoteOfficeID must be non-null
     * because it is unboxed.
     */
    public Long addShareRepository(String shareRepositoryName, String shareLocation, Long credentialID, int shareType, final Long remoteOfficeID, String ipAddress, String fqdn, int lastAccess) throws Exception {

        Long shareRepositoryID = null;

        try {
            DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            // The mandatory-field check only logs and returns null; nothing is written to the
            // database.
            if (shareRepositoryName == null || shareLocation == null || credentialID == null) {
                osdLogger.log(Level.WARNING, "Mandatory fields were missing to add Share Repository");
                return shareRepositoryID;
            }

            Row shareRepositoryRow = new Row("ShareRepository");

            shareRepositoryRow.set("SHARE_REPOSITORY_NAME", shareRepositoryName);
            shareRepositoryRow.set("STORAGE_LOCATION", shareLocation);
            shareRepositoryRow.set("SHARE_CREDENTIAL_ID", credentialID);
            shareRepositoryRow.set("STORAGE_TYPE", shareType);
            shareRepositoryRow.set("IP_ADDRESS", ipAddress);
            shareRepositoryRow.set("FQDN", fqdn);
            shareRepositoryRow.set("LAST_ACCESS", lastAccess);
            // For office ID 1 or -1, the share is measured right away and its free size stored.
            // Any other office is stored unavailable with STATUS -2 and no free size, leaving the
            // measurement to a later step.
            if (remoteOfficeID.longValue() == 1L || remoteOfficeID.longValue() == -1L) {
                shareRepositoryRow.set("REPOSITORY_FREE_SIZE", this.getShareFreeSpace(shareRepositoryRow.get("STORAGE_LOCATION").toString(), Long.valueOf(Long.parseLong(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString())), ipAddress, fqdn));
            } else {
                shareRepositoryRow.set("IS_SHARE_AVAILABLE", false);
                shareRepositoryRow.set("STATUS", -2);
            }
            shareRepositoryRow.set("CREATED_TIME", System.currentTimeMillis());
            shareRepositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
            shareRepositoryDO.addRow(shareRepositoryRow);

            // The mapping row takes its SHARE_REPOSITORY_ID from the repository row in the same
            // DataObject, so both rows are written in one add and share the same key value.
            Row shareRepoROMappingRow = new Row("ShareRepoToBranchOfficeRel");
            shareRepoROMappingRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            shareRepoROMappingRow.set("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
            shareRepositoryDO.addRow(shareRepoROMappingRow);

            OSDUtil.getInstance().getPersistence().add(shareRepositoryDO);
            // The ID is read back from the row after the add, so it is the value the persisted row
            // ends up with.
            shareRepositoryID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
        } catch (DataAccessException dae) {
            osdLogger.log(Level.WARNING, "Exception in adding ShareRepository : ", dae);
        }

        return shareRepositoryID;
    }

    /**
     * A null ID leaves the criteria null, and that null is passed unchanged to the Criteria
     * overload, which sets it on the query as given.
     */
    public DataObject getShareRepositoryDO(final Long shareRepositoryID) throws Exception {
        try {
            Criteria shareRepositoryCriteria = null;
            if (shareRepositoryID != null) {
                shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL);
            }
            return getShareRepositoryDO(shareRepositoryCriteria);
        } catch (DataAccessException sde) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", sde);
            throw sde;
        }

    }

    /**
     * The inner join means only repositories that have a ShareRepoToBranchOfficeRel row are
     * returned, and criteria may filter on that table's columns such as BRANCH_OFFICE_ID.
     */
    public DataObject getShareRepositoryDO(final Criteria shareRepositoryCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ShareRepository"));
            final Join shareReposToROJoin = new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(shareReposToROJoin);
            query.setCriteria(shareRepositoryCriteria);
            query.addSelectColumn(Column.getColumn(null, "*"));

            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException sde) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", sde);
            throw sde;
        }

    }

    /**
     * Same as the plain lookup, but also inner-joins Credential on SHARE_CREDENTIAL_ID. A
     * repository whose credential row is missing is therefore dropped, and the Credential rows
     * come back in the same DataObject.
     */
    public DataObject getShareRepositoryCredentialDO(final Criteria shareRepositoryCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ShareRepository"));
            final Join shareCredJoin = new Join("ShareRepository", "Credential", new String[]{"SHARE_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN);
            query.addJoin(shareCredJoin);
            final Join shareReposToROJoin = new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN);
            query.addJoin(shareReposToROJoin);
            query.setCriteria(shareRepositoryCriteria);
            query.addSelectColumn(Column.getColumn(null, "*"));

            return OSDUtil.getInstance().getPersistence().get(query);
        } catch (DataAccessException sde) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", sde);
            throw sde;
        }

    }

    /**
     * Narrows to repositories of the given storage type with STATUS 0 in the given branch office,
     * and returns them with their credential rows.
     */
    public DataObject getShareRepositoryCredentialDO(final int storageType, Long roID) throws Exception {
        try {
            Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), storageType, QueryConstants.EQUAL);
            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), 0, QueryConstants.EQUAL));
            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            return getShareRepositoryCredentialDO(shareRepoCriteria);
        } catch (Exception sde) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", sde);
            throw sde;
        }

    }

    /**
     * Rewrites the credential, path, IP address and FQDN of one repository and sets
     * IS_SHARE_AVAILABLE. Returns true on success; any failure is logged and rethrown.
     */
    public boolean updateShareDetails(final Long shareID, final Long credentialID, final boolean isShareAvailable, final Long remoteOfficeId, final String sharePath, final String ipAddress, final String fqdn) throws Exception {
        try {
            final UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("SHARE_CREDENTIAL_ID", credentialID);
            updateQuery.setUpdateColumn("STORAGE_LOCATION", sharePath);
            updateQuery.setUpdateColumn("IP_ADDRESS", ipAddress);
            updateQuery.setUpdateColumn("FQDN", fqdn);
            // The free size is remeasured only when the share is marked available; otherwise the
            // previously stored REPOSITORY_FREE_SIZE is left as it is. The path measured is the
            // one getStorageLocation reads from the database for shareID.
            if (isShareAvailable) {
                updateQuery.setUpdateColumn("REPOSITORY_FREE_SIZE", this.getShareFreeSpace(OSDShareRepository.getInstance().getStorageLocation(shareID), credentialID,ipAddress,fqdn));
            }
            updateQuery.setUpdateColumn("LAST_UPDATE_TIME", System.currentTimeMillis());
            updateQuery.setUpdateColumn("IS_SHARE_AVAILABLE", isShareAvailable);
            OSDUtil.getInstance().getPersistence().update(updateQuery);
            // For any office other than 1, the office's repository JSON is regenerated after the
            // update has been written.
            if (remoteOfficeId.longValue() != 1L) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeId);
            }
            return true;
        } catch (Exception sde) {
            osdLogger.log(Level.WARNING, "Exception while updating ShareRepository Credential : ", sde);
            throw sde;
        }
    }

    /**
     * Maps each matching repository ID to its LAST_UPDATE_TIME. Callers can compare these
     * timestamps to see which repositories changed; an empty result gives an empty table.
     */
    public Hashtable<Long, Long> getShareRepositoryHash(final Criteria criteria) throws Exception {

        try {
            Hashtable<Long, Long> shareRepositoryHash = new Hashtable<Long, Long>();
            Iterator<Row> shareRepositoryIte = getShareRepositoryDO(criteria).getRows("ShareRepository");
            while (shareRepositoryIte.hasNext()) {
                Row shareRepositoryRow = shareRepositoryIte.next();
                shareRepositoryHash.put((Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID"), (Long) shareRepositoryRow.get("LAST_UPDATE_TIME"));
            }

            return shareRepositoryHash;
        } catch (Exception sde) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository Hashtable : ", sde);
            throw sde;
        }
    }

    /**
     * Returns null when no repository with that ID is joined to an office; otherwise it returns
     * the stored path exactly as saved, which may include quotes.
     */
    public String getStorageLocation(final Long shareRepositoryId) throws Exception {
        try {
            final Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryId, QueryConstants.EQUAL);
            final DataObject shareDO = getShareRepositoryDO(criteria);
            if (shareDO.isEmpty()) {
                return null;
            }
            return shareDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION").toString();
        } catch (final Exception ex) {
            OSDShareRepository.osdLogger.log(Level.WARNING, "Exception caught while getting storagelocation : ", ex);
            throw ex;
        }
    }

    /**
     * Collects, for the given office, share-type repositories whose status equals
     * STORAGE_STATUS_ENABLED. Each one is keyed by ID and holds its name, path and a formatted
     * free-size string for display.
     */
    public Hashtable<Long, Hashtable> getShareRepositoryHashUI(Long roID) throws Exception {

        try {
            Hashtable<Long, Hashtable> shareRepositoryHash = new Hashtable<Long, Hashtable>();

            Criteria enabledImageRepoCri = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL);
            enabledImageRepoCri = enabledImageRepoCri.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_ENABLED, QueryConstants.EQUAL));
            enabledImageRepoCri = enabledImageRepoCri.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));

            Iterator<Row> shareRepositoryIte = getShareRepositoryDO(enabledImageRepoCri).getRows("ShareRepository");
            while (shareRepositoryIte.hasNext()) {
                Hashtable shareDetails = new Hashtable();
                Row shareRepositoryRow = shareRepositoryIte.next();
                shareDetails.put("SHARE_REPOSITORY_NAME", shareRepositoryRow.get("SHARE_REPOSITORY_NAME"));
                shareDetails.put("STORAGE_LOCATION", shareRepositoryRow.get("STORAGE_LOCATION"));
                // REPOSITORY_FREE_SIZE must be set on every matched row, because a null value
                // fails at toString and aborts the whole table.
                shareDetails.put("REPOSITORY_FREE_SIZE", OSDUtil.getInstance().getSizeString(Long.parseLong(shareRepositoryRow.get("REPOSITORY_FREE_SIZE").toString()), false));
                shareRepositoryHash.put((Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID"), shareDetails);

            }

            return shareRepositoryHash;
        } catch (Exception sde) {
            osdLogger.log(Level.WARNING, "Exception caught while getting completeShareHash : ", sde);
            throw sde;
        }
    }

    /**
     * Checks whether a share path, or a file on it when isFilePath is true, can be reached with
     * the given credential. Returns the string "true" on success and a localized message
     * otherwise. Callers test the result with Boolean.valueOf or equalsIgnoreCase("true").
     * credentialID must be non-null.
     */
    public String validateShare(final String sharePath, final Long credentialID, final boolean isFilePath,boolean checkWriteAccess) throws Exception {

        String userName = null;
        String password = null;
        String computerName = null;
        String domainName = null;
        String userNameWithDomain = null;
        boolean isADDomain = false;
        boolean isLocked = false;
        String returnVal = "";
        String sharePathTemp = sharePath;

        // If the path contains a double quote anywhere, the first and last characters are dropped.
        // For example, "\\srv01\img" written with surrounding quotes becomes \\srv01\img.
        if (sharePathTemp.indexOf("\"") != -1) {
        	sharePathTemp = sharePathTemp.substring(1, sharePathTemp.length() - 1);
        }

        // Credential ID -1 means no credential: user name and password stay null and isLocked
        // stays false.
        if (credentialID.longValue() != -1L) {
            isLocked = true;
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }
            Hashtable<String, String> userDomainNameHash = getShareUserAndDomainName(credentialID, sharePathTemp, userName, true);
            userNameWithDomain = userDomainNameHash.get("UserName");
            domainName = userDomainNameHash.get("DOMAIN_NAME");
            computerName = userDomainNameHash.get("COMPUTER_NAME");
            isADDomain = Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN"));
            osdLogger.log(Level.INFO, "Username with domain : " + userNameWithDomain); // No I18N
        }
        int validInt = -1;
        try {

            // The generic share error is the default, so any return code other than 0, 1 or 2
            // leaves this message as the result.
            returnVal = I18N.getMsg("osd.common.NW_SHARE_ERROR");
            if (sharePathTemp != null) {
                validInt = OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, userNameWithDomain, password, sharePathTemp, isLocked, isFilePath);
                osdLogger.log(Level.INFO, "Return share validation : " + validInt); // No I18N
                // Code 1 yields "true"; 0 and 2 select the no-access and not-exist messages.
                if (1 == validInt) {
                    returnVal = "true";
                    // The write-access test runs only on folder paths when the caller asks for it.
                    // It uses a name made of "ShareRepository" plus a four-character random code.
                    if (!isFilePath && checkWriteAccess ) {
                    	validInt = DriverRepositoryHandler.getInstance().CheckWriteAccessOnShareFolder(sharePathTemp, computerName, domainName, userName, password, isADDomain,
                    			"ShareRepository" + OSDDeploymentUtil.getInstance().generateRandomCode(4), true);
                    } 
                } else if (0 == validInt) {
                    returnVal = I18N.getMsg("osd.common.NW_SHARE_NO_ACCESS");
                } else if (2 == validInt) {
                    returnVal = I18N.getMsg("osd.common.NW_SHARE_NOT_EXIST");
                }
            }
        } catch (SyMException sye) {
            // On a native error, the result becomes the exception message plus a KB link for its
            // error code.
            osdLogger.log(Level.WARNING, "Exception in validateShare with checkShareAccessibility....", sye.getMessage()); // No I18N
            returnVal = sye.getMessage();
            validInt = sye.getErrorCode();
            returnVal += OSDUtil.getInstance().getReadKBForErrorCode(validInt, "REPOSITORY");// No I18N
            // The error code is embedded as a hidden HTML input so a page showing this message can
            // read it. A credential hint naming credentialID is added only for codes listed in
            // CREDENTIAL_ERROR_CODES.
            returnVal += "<input type=\"hidden\" name=\"errorCode\" value=\"" + validInt + "\">";// No I18N
            if (Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(validInt)) {
                returnVal += "<br>" + "<span class=\"bodytext\">" + I18N.getMsg("osd.common.CREDENTIAL_ERROR", new Object[]{credentialID}) + "</span>";// No I18N
            }
        }
        return returnVal;
    }

    /**
     * Returns JSON with FREE_SPACE and ERROR_MESSAGE. On success ERROR_MESSAGE holds the formatted
     * "available space" text rather than an error. A SyMException gives FREE_SPACE -1 and a built
     * error message; other exceptions propagate.
     */
    public JSONObject getShareFreeSpaceInfo(final Long shareRepositoryID, boolean isImageRepo) throws Exception {
        JSONObject shareFreeSpaceJSON = new JSONObject();
        String shareFreeSpaceStr = "";
        long freeSpace = -1l;
        try {
            freeSpace = this.getShareFreeSpace(shareRepositoryID);
            // For image repositories, the measured space is first adjusted by
            // getImageInProgressSizes for images still being written.
            if(isImageRepo){
              freeSpace = getImageInProgressSizes(freeSpace, shareRepositoryID);
            }
            shareFreeSpaceStr = I18N.getMsg("osd.common.AVAILABLE_SPACE") + " : " + OSDUtil.getInstance().getSizeString(freeSpace, false);// No I18N

        } catch (SyMException syME) {
            // -1 in FREE_SPACE tells the caller the measurement failed.
            freeSpace = -1l;
            int errorCode = syME.getErrorCode();
            shareFreeSpaceStr = constructShareRepoErrorMessage(errorCode, syME.getMessage(), shareRepositoryID, -1l);
        }
        shareFreeSpaceJSON.put("FREE_SPACE", freeSpace);
        shareFreeSpaceJSON.put("ERROR_MESSAGE", shareFreeSpaceStr);
        return shareFreeSpaceJSON;
    }

    /**
     * Adds context to an error message using the repository's name, path, credential and type. Any
     * failure inside, such as an unknown repository ID, is logged, and whatever message has been
     * built so far is returned.
     */
    private String constructShareRepoErrorMessage(int errorCode, String errorMessage, Long shareRepositoryID, Long osdResourceID) {
        try {
            DataObject shareRepositoryDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL));
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");
            String shareName = shareRepositoryRow.get("SHARE_REPOSITORY_NAME").toString();// No I18N
            String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();// No I18N
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");// No I18N
            int shareType = (Integer) shareRepositoryRow.get("STORAGE_TYPE");
            // osdResourceID -1 skips the per-machine prefix; otherwise the machine's COMPUTER_NAME
            // is put in front of the message when its resource row exists.
            if (osdResourceID != -1l) {
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                if (!osdResourceDO.isEmpty()) {
                    errorMessage = I18N.getMsg("osd.imgLib.imaging.IMAGE_REPO_NOT_ACCESS", new Object[]{osdResourceDO.getFirstValue("OSDResource", "COMPUTER_NAME")}) + " - " + errorMessage;// No I18N
                }
            }

            // Network-error codes are checked first, so a code listed in both arrays gets only the
            // network hint.
            if (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode)) {
                errorMessage += "<br>" + "<span class=\"greytext\">" + I18N.getMsg("osd.repository.share.SHARE_NETWORK_ERROR") + "</span>";// No I18N
            } else if (Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode)) {
                // Backslashes in the path are doubled before being placed in the message. For
                // example, \\srv01\img is rendered as \\\\srv01\\img inside the message text.
                errorMessage += "<br>" + "<span class=\"greytext\">" + I18N.getMsg("osd.repository.share.SHARE_CREDENTIAL_ERROR", new Object[]{credentialID, shareName, sharePath.replace("\\", "\\\\"), shareRepositoryID, shareType}) + "</span>";// No I18N
            }

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in constructing Share repo validation Error Message");
        }
        return errorMessage;
    }

    /**
     * Adjusts freeSpace by the in-progress image rows of the repository and never returns a
     * negative value. Worked example: freeSpace 100 and one row with PARTITION_ID -1 and
     * IMAGE_SIZE 30 give 70. Adding a second row with partition 5, IMAGE_SIZE 10 and positive
     * completed size and percent changes the sum to 30 - 10 = 20, giving 80.
     */
    public long getImageInProgressSizes(Long freeSpace, Long shareRepositoryId) {
        try {
            long imageInProgressSize = 0;
            SelectQuery imageDetailsQuery = new SelectQueryImpl(new Table("ImageDetails"));
            Join imageDetailsToImageInProgress = new Join("ImageDetails", "ImageInProgress", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN);
            imageDetailsQuery.addJoin(imageDetailsToImageInProgress);
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareRepositoryId, QueryConstants.EQUAL);
            // Only images whose IMAGE_STATUS is 2 and which have a joined ImageInProgress row take
            // part.
            criteria = criteria.and(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 2, QueryConstants.EQUAL);
            imageDetailsQuery.setCriteria(criteria);
            imageDetailsQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(imageDetailsQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                // PARTITION_ID, IMAGE_SIZE, COMPLETED_SIZE and COMPLETED_PERCENT are all read from
                // the ImageInProgress rows, not from ImageDetails.
                Iterator<Row> rowIterator = dataObject.getRows("ImageInProgress");
                while (rowIterator.hasNext()) {
                    Row imageDetailsRow = rowIterator.next();
                    long partitionID = (Long) imageDetailsRow.get("PARTITION_ID");
                    // A row with partition -1 adds its IMAGE_SIZE to the sum; any other row
                    // subtracts its IMAGE_SIZE only when both the completed size and the completed
                    // percent are above zero.
                    if(partitionID == -1){
                       imageInProgressSize = imageInProgressSize + (Long)imageDetailsRow.get("IMAGE_SIZE");
                    }else{
                       long completedSize =  (Long)imageDetailsRow.get("COMPLETED_SIZE");
                       float completedPercent =  (Float)imageDetailsRow.get("COMPLETED_PERCENT");
                       if(completedSize > 0 && completedPercent > 0){
                          imageInProgressSize = imageInProgressSize - (Long)imageDetailsRow.get("IMAGE_SIZE");
                       }
                    }                  
                }
                freeSpace = freeSpace - imageInProgressSize;
            }
        } catch (Exception ex) {
            // A query failure is logged, and the unadjusted freeSpace is still clamped and
            // returned.
            osdLogger.log(Level.SEVERE, "Exception in getImageInProgressSizes:", ex);
        }

        // Clamping to zero keeps a large in-progress sum from reporting negative space.
        if (freeSpace < 0) {
            freeSpace = 0L;
        }
        return freeSpace;
    }

    /**
     * Loads the stored path, credential, IP address and FQDN for the ID and measures free space
     * through the path-based overload, which also handles the fallbacks.
     */
    public long getShareFreeSpace(final Long shareRepositoryID) throws Exception {

        try {
            osdLogger.log(Level.INFO, "Getting share free space from Server...");// No I18N
            DataObject shareRepositoryDO = getShareRepositoryDO(shareRepositoryID);
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");// No I18N
            String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();// No I18N
            Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");// No I18N
            // IP_ADDRESS and FQDN are read with toString, so both columns must hold a value,
            // possibly empty, for this lookup to work.
            String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
            String fqdn = shareRepositoryRow.get("FQDN").toString();

            return this.getShareFreeSpace(saveLocation, credentialID, ipAddress, fqdn);
        } catch (SyMException sye) {
            osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", sye);// No I18N
            throw sye;
        }

    }

    /**
     * Sends a share-validation request to the agent on clientID and waits for its reply, so free
     * space is measured from that machine. Returns the same FREE_SPACE / ERROR_MESSAGE JSON shape
     * as getShareFreeSpaceInfo.
     */
    public JSONObject getShareFreeSpaceFromImageCreator(Long clientID, final Long shareRepositoryID, boolean isImageRepo) throws Exception {
        JSONObject shareFreeSpaceJSON = new JSONObject();
        String shareFreeSpaceStr = "";
        long freeSpace = -1l;
        try {
            JSONObject shareValidateReqJSON = getShareValidateReqJSON(shareRepositoryID);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, shareValidateReqJSON.toString());

            boolean gotResponseFromAgent = false;
            boolean isTimedOut = false;
            Long threshold = 60000l;
            Long validationStartTime = System.currentTimeMillis();
            // The reply is expected under a cache key built from the client ID, so requests to
            // different agents do not read each other's replies.
            final String cacheName = "ShareValidateResponse_" + clientID;
            String shareDetails = null;
            // Poll the cache for the agent's reply until it arrives or the threshold passes
            while (!gotResponseFromAgent) {
                // The sleep comes before the first read, so every call waits at least 5 seconds.
                // With a 60000 ms threshold, polling ends after roughly 13 passes if nothing
                // arrives.
                Thread.sleep(5000);
                Object shareValidationResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName);
                if (shareValidationResponse != null) {
                    gotResponseFromAgent = true;
                    shareDetails = shareValidationResponse.toString();
                }
                Long currentMilliseconds = System.currentTimeMillis();
                if ((currentMilliseconds - validationStartTime) > threshold) {
                    gotResponseFromAgent = true;
                    if (shareValidationResponse != null) {
                        isTimedOut = true;
                    }
                }
            }
            if (isTimedOut) {
                String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(61001, "AGENT INSTALLATION");
                shareFreeSpaceStr = I18N.getMsg("osd.common.COMMUNICATION_FAILED") + kbUrl;// No I18N        	
            } else if (shareDetails != null) {
                JSONObject shareRepositoryDetails = new JSONObject(shareDetails);
                int status = (Integer) shareRepositoryDetails.get("STATUS");
                // STATUS 0 from the agent marks failure; its SYSTEM_ERROR_CODE and OSD_STATUS_MSG
                // are turned into a message, with the client ID used as the resource whose
                // computer name prefixes it.
                if (status == 0) {
                    int errorCode = (Integer) shareRepositoryDetails.get("SYSTEM_ERROR_CODE");
                    shareFreeSpaceStr = constructShareRepoErrorMessage(errorCode, shareRepositoryDetails.get("OSD_STATUS_MSG").toString(), shareRepositoryID, clientID);// No I18N
                } else {
                    // REPOSITORY_FREE_SIZE is cast straight to Long, so the agent's JSON must hold
                    // it as a long value.
                    freeSpace = (Long) shareRepositoryDetails.get("REPOSITORY_FREE_SIZE");
                    if(isImageRepo){
                       freeSpace = getImageInProgressSizes(freeSpace, shareRepositoryID);
                    }
                    shareFreeSpaceStr = I18N.getMsg("osd.common.AVAILABLE_SPACE") + " : " + OSDUtil.getInstance().getSizeString(freeSpace, false);// No I18N
                }
            } else {
                // No reply within the threshold falls back to the size last stored in the
                // database, so the caller still gets a number.
                freeSpace = (Long) getShareRepositoryDO(shareRepositoryID).getFirstValue("ShareRepository", "REPOSITORY_FREE_SIZE");// No I18N
                if(isImageRepo){
                   freeSpace = getImageInProgressSizes(freeSpace, shareRepositoryID);
                 }
                shareFreeSpaceStr = I18N.getMsg("osd.common.AVAILABLE_SPACE") + " : " + OSDUtil.getInstance().getSizeString(freeSpace, false);// No I18N
            }
        } catch (Exception ex) {
            // Any exception, including a failed send or a malformed reply, is reported as a
            // communication failure. FREE_SPACE then holds -1, or whatever value had been set
            // before the exception.
            osdLogger.log(Level.WARNING, "Exception in getting share free space from image creator component...", ex);
            String kbUrl = OSDUtil.getInstance().getReadKBForErrorCode(61001, "AGENT INSTALLATION");
            shareFreeSpaceStr = I18N.getMsg("osd.common.COMMUNICATION_FAILED") + kbUrl;// No I18N
            shareFreeSpaceJSON.put("FREE_SPACE", freeSpace);
            shareFreeSpaceJSON.put("ERROR_MESSAGE", shareFreeSpaceStr);
            return shareFreeSpaceJSON;

        }
        shareFreeSpaceJSON.put("FREE_SPACE", freeSpace);
        shareFreeSpaceJSON.put("ERROR_MESSAGE", shareFreeSpaceStr);
        return shareFreeSpaceJSON;
    }

    /**
     * Measures free bytes on a share through DriverRepositoryHandler. A SyMException on the stored
     * path leads to retries through the IP address and then the FQDN, and the method returns 0
     * when sharePath is null. ipAddress and fqdn must be non-null because isEmpty is called on
     * them.
     */
    public long getShareFreeSpace(final String sharePath, Long credentialID, String ipAddress, String fqdn) throws Exception {
        String userName = null;
        String password = null;
        String computerName = null;
        boolean isADDomain = false;
        String domainName = null;
        long freeSpace = 0;
        String sharePathTemp = sharePath;

        // Surrounding quotes are removed the same way as in validateShare.
        if (sharePathTemp.indexOf("\"") != -1) {
        	sharePathTemp = sharePathTemp.substring(1, sharePathTemp.length() - 1);
        }

        // A non-null credentialID of -1 skips the credential lookup, so the native call gets null
        // names and password.
        if (credentialID != -1L) {
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }
            // Passing false keeps the user name plain, because the native call takes the domain
            // name as a separate argument.
            Hashtable<String, String> userDomainNameHash = getShareUserAndDomainName(credentialID, sharePathTemp, userName, false);
            userName = userDomainNameHash.get("UserName");
            domainName = userDomainNameHash.get("DOMAIN_NAME");
            computerName = userDomainNameHash.get("COMPUTER_NAME");
            isADDomain = Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN"));
            osdLogger.log(Level.INFO, "Username with domain : " + userName); // No I18N
        }
        try {
            if (sharePathTemp != null) {
                freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(sharePathTemp, computerName, domainName, userName, password, isADDomain);
                osdLogger.log(Level.INFO, "Free Space in Share {0} : {1}", new Object[]{sharePathTemp, freeSpace});// No I18N
            }
        } catch (SyMException sye) {
            // Retry the same folder through the IP address, then through the FQDN
            String folder = sharePathTemp.substring(sharePathTemp.indexOf("\\", 2));
            // The retry keeps the folder part of the path, taken from the first backslash at index
            // 2 or later. For example, \\srv01\images\a gives \images\a. With neither an IP
            // address nor an FQDN there is nothing to retry, so the original error is rethrown.
            if(ipAddress.isEmpty() && fqdn.isEmpty()){
               osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", sye);// No I18N
               throw sye;
             }else{            
                 try{
                    if(!ipAddress.isEmpty()){
                        sharePathTemp = "\\\\"+ ipAddress + folder;                      
                    }else if(!fqdn.isEmpty()){
                        sharePathTemp = "\\\\"+ fqdn + folder; 
                    }
                    freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(sharePathTemp, computerName, domainName, userName, password, isADDomain);               
                  }catch(SyMException sye1){
                     // An empty IP address means the failed retry already used the FQDN, so its
                     // error is rethrown. Otherwise the IP attempt failed and the FQDN is tried
                     // last, with its error rethrown if it also fails.
                     if(ipAddress.isEmpty()){
                        osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", sye1);// No I18N
                        throw sye1;
                     }else{
                         try{
                           sharePathTemp = "\\\\"+ fqdn + folder; 
                           freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(sharePathTemp, computerName, domainName, userName, password, isADDomain); 
                         }catch(SyMException sye2){
                           osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", sye2);// No I18N
                           throw sye2;
                         }
                     }                   
                 }              
             }           
        }

        return freeSpace;
    }

    /**
     * Returns DOMAIN_NAME, UserName, COMPUTER_NAME and IS_AD_DOMAIN (as "true" or "false") for a
     * credential and UNC path. It uses the managed domain tied to the credential through
     * ManagedDomainCredentialRel, and any failure is logged and rethrown.
     */
    public Hashtable<String, String> getShareUserAndDomainName(Long credentialID, String sharePath, String userName, boolean combinedUserAndDomainName) throws Exception {
        Hashtable<String, String> shareUserDomainNameHash = new Hashtable<String, String>();
        try {
            String domainName = null, computerName = null;
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            Boolean isADDomain = (Boolean) domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN");

            // The computer name is the text after the leading double backslash, up to the next
            // backslash if one exists. For example, \\srv01\images gives srv01, and \\srv01 alone
            // also gives srv01.
            if (sharePath.indexOf("\\", 2) == -1) {
                computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
            } else {
                computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
            }

            // An AD domain supplies its NetBIOS name; otherwise the share host's own name serves
            // as the domain, as for a local account on that machine.
            if (isADDomain) {
                domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
            } else {
                domainName = computerName;
            }
            // With combining on, user admin on domain CORP becomes CORP\admin.
            if (combinedUserAndDomainName) {
                userName = domainName + "\\" + userName;
            }
            shareUserDomainNameHash.put("DOMAIN_NAME", domainName);
            shareUserDomainNameHash.put("UserName", userName);
            shareUserDomainNameHash.put("COMPUTER_NAME", computerName);
            shareUserDomainNameHash.put("IS_AD_DOMAIN", isADDomain.toString());
            return shareUserDomainNameHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getShareUserAndDomainName....", e);// No I18N
            throw e;
        }

    }

    /**
     * Unlike the four-argument overload, this one always prefixes the domain NetBIOS name and does
     * not check the AD flag or return a computer name. createNetworkShare uses only its
     * DOMAIN_NAME.
     */
    public Hashtable<String, String> getShareUserAndDomainName(final Long credentialID, String userName) throws Exception {
        Hashtable<String, String> shareUserDomainNameHash = new Hashtable<String, String>();
        try {
            String domainName = null;
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
            userName = domainName + "\\" + userName;
            shareUserDomainNameHash.put("DOMAIN_NAME", domainName);
            shareUserDomainNameHash.put("UserName", userName);
            return shareUserDomainNameHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getShareUserAndDomainName....", e);// No I18N
            throw e;
        }

    }

    /**
     * Revalidates active local-office repositories, except those whose storage type is 1 and those
     * listed in shareReposNotToValidate. It records availability, free size, the path that worked
     * and the update time, then writes all rows with one update. Exceptions are logged and not
     * rethrown, and any exception before the final update means none of the changes are persisted.
     */
    public void validateAllShareRepository(List shareReposNotToValidate) throws Exception {
        try {
            Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 1, QueryConstants.NOT_EQUAL);
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), 0, QueryConstants.EQUAL));
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), 1, QueryConstants.EQUAL));
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareReposNotToValidate.toArray(), QueryConstants.NOT_IN));
            DataObject shareRepositoryDO = getShareRepositoryDO(shareRepositoryCriteria);
            Iterator<Row> shareRepositoryRows = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryRows.hasNext()) {
            	boolean checkWriteAccess = false;
                Row shareRepositoryRow = shareRepositoryRows.next();
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());// No I18N
                String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
                String fqdn = shareRepositoryRow.get("FQDN").toString();
                // The folder part, taken from the first backslash at index 2 or later, is reused
                // to build the IP and FQDN paths below.
                String folderPath = sharePath.substring(sharePath.indexOf("\\", 2));
                int lastAccess = 1;
                int storageType = Integer.parseInt(shareRepositoryRow.get("STORAGE_TYPE").toString());// No I18N
                // Share and driver-library repositories are checked for write access as well as
                // reachability; driver repositories and any other type get a read-only check.
                if (storageType == OSDConstants.STORAGE_TYPE_SHARE || storageType == OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY) {
                	checkWriteAccess = true; // To check write access for Image and Drivers repo
                } else if (storageType == OSDConstants.STORAGE_TYPE_DRIVER) {
                	checkWriteAccess = false;
                }
                String returnVal = validateShare(sharePath, credentialID, false, checkWriteAccess);
                // Each fallback runs only while the result is still not "true". LAST_ACCESS ends
                // as 1, 2 or 3 for the stored path, the IP path or the FQDN path, whichever was
                // tried last.
                if (!ipAddress.equalsIgnoreCase("") && !Boolean.valueOf(returnVal)) {
                    sharePath = "\\\\" + ipAddress + folderPath; // No I18N
                    lastAccess = 2;
                    returnVal = OSDShareRepository.getInstance().validateShare(sharePath, credentialID, false, checkWriteAccess);
                }
                if (!fqdn.equalsIgnoreCase("") && !Boolean.valueOf(returnVal)) {
                    sharePath = "\\\\" + fqdn + folderPath; // No I18N
                    lastAccess = 3;
                    returnVal = OSDShareRepository.getInstance().validateShare(sharePath, credentialID, false, checkWriteAccess);
                }

                // Free space is measured on the path that passed validation, and that measurement
                // can itself retry through the IP address or FQDN.
                if (returnVal.equalsIgnoreCase("true")) {
                    shareRepositoryRow.set("IS_SHARE_AVAILABLE", true);
                    shareRepositoryRow.set("REPOSITORY_FREE_SIZE", getShareFreeSpace(sharePath, credentialID, ipAddress, fqdn));
                } else {
                    shareRepositoryRow.set("IS_SHARE_AVAILABLE", false);
                }
                shareRepositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                shareRepositoryRow.set("LAST_ACCESS", lastAccess);
                // Changes are collected in the DataObject here and written together by the single
                // update after the loop.
                shareRepositoryDO.updateRow(shareRepositoryRow);
            }
            OSDUtil.getInstance().getPersistence().update(shareRepositoryDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while validating all Share Repository : ", e);
        }
    }

    /**
     * Finds active repositories of the given type whose stored path matches the given folder under
     * any of three host forms: IP address, computer name or FQDN. The search covers either the
     * local office or all remote offices, depending on isRemoteOfficeShare.
     */
    public DataObject getShareRepositoryDO(final String sharePath, final int shareType, final boolean isRemoteOfficeShare, final String ipAddress, final String computerName, final String fqdn) throws Exception {
        try {
            final String folderPath = sharePath.substring(sharePath.indexOf("\\", 2));
            final String ipSharePath = "\\\\" + ipAddress + folderPath;
            final String computerNameSharePath = "\\\\" + computerName + folderPath;
            String fqdnSharePathName = fqdn;
            // The FQDN is made to start with the computer name. For example, computer srv01 with
            // fqdn corp.example.com gives host srv01.corp.example.com, while
            // srv01.corp.example.com is kept as given.
            if (!fqdn.startsWith(computerName)) {
                fqdnSharePathName = computerName + "." + fqdnSharePathName;
            }
            final String fqdnSharePath = "\\\\" + fqdnSharePathName + folderPath;
            final String[] sharePaths = new String[]{ipSharePath, computerNameSharePath, fqdnSharePath};
            Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), sharePaths, QueryConstants.IN, false);
            shareCriteria = shareCriteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL);
            shareCriteria = shareCriteria.and(Column.getColumn("ShareRepository", "STATUS"), 0, QueryConstants.EQUAL);
            // A remote-office search matches any office except LOCAL_OFFICE; otherwise only
            // LOCAL_OFFICE matches.
            if (isRemoteOfficeShare) {
                shareCriteria = shareCriteria.and(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.NOT_EQUAL);
            } else {
                shareCriteria = shareCriteria.and(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL);
            }
            final DataObject shareDO = this.getShareRepositoryDO(shareCriteria);
            return shareDO;
        } catch (final Exception ex) {
            OSDShareRepository.osdLogger.log(Level.WARNING, "Exception caught while getting ShareRepository DO : ", ex);
            throw ex;
        }
    }

    /**
     * Returns the matching repositories from the six-argument lookup; an empty result means no
     * active repository of that type already points at the folder under any of the three host
     * forms.
     */
    public DataObject validateSharePathAI(final String sharePath, final int shareType, final boolean isRemoteOfficeShare, final String ipAddress, final String computerName, final String fqdn) throws Exception {

        try {
            final DataObject shareDO = this.getShareRepositoryDO(sharePath, shareType, isRemoteOfficeShare, ipAddress, computerName, fqdn);

            return shareDO;
        } catch (final Exception ex) {
            OSDShareRepository.osdLogger.log(Level.WARNING, "Exception caught while validating  sharePathAI  : ", ex);
            throw ex;
        }
    }

    /**
     * Looks only in the local office, and returns the first matching repository's name, or null
     * when none matches.
     */
    public String getShareName(final String sharePath, final int shareType, final String ipAddress, final String fqdn, final String computerName) throws Exception {
        try {
            final DataObject shareDO = this.getShareRepositoryDO(sharePath, shareType, false, ipAddress, computerName, fqdn);
            if (shareDO.isEmpty()) {
                return null;
            }
            return shareDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString();
        } catch (final Exception ex) {
            OSDShareRepository.osdLogger.log(Level.WARNING, "Exception caught in getting shareName : ", ex);
            throw ex;
        }
    }

    /**
     * Removes a repository. One that still has images is soft-deleted with STATUS -1, and its
     * images are deleted too when deleteImages is true. One without images is deleted outright by
     * criteria. Exceptions are logged and not rethrown, and roID must be non-null.
     */
    public void deleteShareRepository(Long repositoryID, Long roID, boolean deleteImages) {
        Criteria repoCri = new Criteria(new Column("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);

        try {
            if (OSDImagingUtil.getInstance().isImageExisting(repositoryID)) {
                UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
                updateQuery.setUpdateColumn("STATUS", -1);
                updateQuery.setCriteria(repoCri);
                OSDUtil.getInstance().getPersistence().update(updateQuery);
                if (deleteImages) {
                    OSDImagingUtil.getInstance().deleteAllImagesFromShare(repositoryID);
                }
            } else {
                OSDUtil.getInstance().getPersistence().delete(repoCri);
            }
            // Offices other than 1 get their repository JSON regenerated after the change.
            if (roID.longValue() != 1L) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(roID);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught in deleting Image repository : ", ex);
        }
    }

    /**
     * Repositories are matched by name, using IN over shareRepoNames, and the given httpStatus is
     * written to their HTTP_STATUS column. DataAccessException is only logged; other exceptions
     * propagate.
     */
    public void updateHTTPStatusOfShareRepositories(Object[] shareRepoNames, int httpStatus) throws Exception{
    	
    	try {
			Criteria httpStatusCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoNames, QueryConstants.IN, false);
			DataObject shareRepoDO = OSDUtil.getInstance().getPersistence().get("ShareRepository", httpStatusCriteria);
			shareRepoDO.set("ShareRepository", "HTTP_STATUS", httpStatus);
			OSDUtil.getInstance().getPersistence().update(shareRepoDO);
		} catch (DataAccessException e) {
			OSDShareRepository.osdLogger.log(Level.WARNING, "Exception while updating HTTP status of Share repositories.."+ e);
		}
    }

	/**
	 * Opens a connection for each entry. Each failure is logged on its own, so one bad repository
	 * does not stop the rest. Every inner table must hold STORAGE_LOCATION and a Long
	 * SHARE_CREDENTIAL_ID.
	 */
	public void openNetworkConnectionForShareRepositories(Hashtable<Long, Hashtable<String, Object>> reposToOpenCon) {
		for(Long shareRepoID : reposToOpenCon.keySet()){
			Hashtable<String, Object> repoHash = reposToOpenCon.get(shareRepoID);
			try{
			  openNetworkConnectionForShareRepository(repoHash.get("STORAGE_LOCATION").toString(), (Long)repoHash.get("SHARE_CREDENTIAL_ID"));
			}catch(Exception e){
				osdLogger.log(Level.WARNING, "Exception while opening Network connection for Share repositories...", e);
			}
		}
	}

	/**
	 * Decrypts the credential and opens a native connection to the share. Returns the native code,
	 * where 0 means success and anything else is logged. Exceptions are logged and rethrown.
	 */
	public int openNetworkConnectionForShareRepository(String sharePath, Long credentialID) throws Exception {
		String userName = null;
	    String password = null;
		try {
			String[] credentialDetails =OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
               userName = credentialDetails[0];               
               password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }
			// The hash is built with combining on, but only its computer name, domain name and AD
			// flag are used; the plain user name is passed to the native call.
			Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialID, sharePath, userName, true);
			int response = DriverRepositoryHandler.getInstance().OpenNetworkConnection(sharePath, userDomainNameHash.get("COMPUTER_NAME"), userDomainNameHash.get("DOMAIN_NAME"), userName, password, Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN")) );
			if(response != 0){
			  osdLogger.log(Level.WARNING, "Share repository "+sharePath+" is not accessible with error code: "+response);	
			}
			return response;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while opening Network connection for Share repository.."+ e);
			throw e;
		}
		
	}
	
	/**
	 * Closes the native connection for the path and returns its code, where 0 means success and
	 * other codes are logged.
	 */
	public int closeNetworkConnectionForShareRepository(String sharePath) throws Exception {
		try{
		  int response = DriverRepositoryHandler.getInstance().CloseNetworkConnection(sharePath);
		  if(response != 0){
             osdLogger.log(Level.WARNING, "Failed to close share path with share repository "+sharePath+" is not accessible with error code: "+response);
          }
		  return response;
		}catch(Exception e){
		  osdLogger.log(Level.WARNING, "Exception while closing Network connection for Share repository.."+ e);
		  throw e;	
		}		
	}
	
	/**
	 * Returns the ID, name and path of every repository with STATUS 0, of any type and without the
	 * office join, converted to JSON. Returns null on any failure.
	 */
	public JSONObject getImageCreatedRepositoryDetails() {
		try {
			SelectQuery imageRepositoryQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
			imageRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
			imageRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"));
			imageRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
			Criteria activeImageCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"),0,QueryConstants.EQUAL);
			imageRepositoryQuery.setCriteria(activeImageCriteria);
			DataObject imageRepositoryDO = OSDUtil.getInstance().getPersistence().get(imageRepositoryQuery);
			return Do2JsonConverter.getJsonObject(imageRepositoryDO);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception getImageRepositoryDetails() : ", ex);
			return null;
		}
	}

	/**
	 * Returns true when the office has no repository of this type at exactly this path, meaning
	 * the path is free to use. Returns false when such a repository exists, and also when the
	 * query fails.
	 */
	public boolean validateRemoteOfficeSharePath(String sharePath, long remoteOfficeId, int shareType, String ipAddress, String fqdn) 
	{
		try {
			Criteria sharePathCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), sharePath, QueryConstants.EQUAL, false);
			sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL));
			sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));		
			return OSDShareRepository.getInstance().getShareRepositoryDO(sharePathCriteria).isEmpty();		
		} catch (Exception ex) {
			OSDShareRepository.osdLogger.log(Level.WARNING, "Exception in validating remote office share path, "+ex);
			return false;
		}
	}
	
	/**
	 * Returns true when the repository is not found as a non-deleted (STATUS not -1) repository of
	 * the given office. Failures are logged and rethrown.
	 */
	public boolean validateRemoteOfficeShareRepository(Long roID, Long repoID) throws Exception {
		try {
			Criteria sharePathCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repoID, QueryConstants.EQUAL);
			sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL));
			sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));		
			return OSDShareRepository.getInstance().getShareRepositoryDO(sharePathCriteria).isEmpty();		
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while validating Remote Office Share repository...", e);
			throw e;
		}		
	}

	/**
	 * Returns repositories, with their office mapping rows, whose credential is linked to the
	 * given domain resource through ManagedDomainCredentialRel.
	 */
	public DataObject getShareRepoDomainDO(final Long domainID) throws Exception {
		try {
			SelectQuery shareRepoQuery = new SelectQueryImpl(new Table("ShareRepository"));
			final Join shareReposToROJoin = new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN);
			shareRepoQuery.addJoin(shareReposToROJoin);
			final Join shareRepoToDomainJoin = new Join("ShareRepository", "ManagedDomainCredentialRel", new String[]{"SHARE_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN);
			shareRepoQuery.addJoin(shareRepoToDomainJoin);
			
			Criteria criteria = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL);
			shareRepoQuery.setCriteria(criteria);
			shareRepoQuery.addSelectColumn(new Column(null, "*"));
			return OSDUtil.getInstance().getPersistence().get(shareRepoQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Share repo Domain DO...", e);
			throw e;
		}		
	}

    /**
     * Builds the request sent to an agent for share validation, nested as ShareValidateRequest >
     * STORAGE_DETAILS. Returns an empty JSON object when the repository or its credential row is
     * not found.
     */
    public JSONObject getShareValidateReqJSON(Long shareRepositoryID) throws Exception {
        try {
            JSONObject shareValidateReqJSON = new JSONObject();
            Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL);
            DataObject shareRepositoryDO = getShareRepositoryCredentialDO(shareRepositoryCriteria);
            if (!shareRepositoryDO.isEmpty()) {
                Row shareRepositoryRow = shareRepositoryDO.getFirstRow("ShareRepository");
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
                String fqdn = shareRepositoryRow.get("FQDN").toString();
                int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
                Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");// No I18N
                // STORAGE_TYPE in the request is fixed at 1 whatever type the repository row
                // holds.
                int storageType = 1;
                Row credentialRow = shareRepositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
                String userName = credentialRow.get("CRD_USERNAME").toString();
                // The password is taken from CRD_PASSWORD as stored and sent under DESCRIPTION
                // together with ENC_TYPE; it is not decrypted here.
                String password = credentialRow.get("CRD_PASSWORD").toString();
                Hashtable<String, String> userDomainNameHash = getShareUserAndDomainName(credentialID, sharePath, userName, false);
                String domainName = userDomainNameHash.get("DOMAIN_NAME");
                String computerName = userDomainNameHash.get("COMPUTER_NAME");
                int encType = Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString());

                JSONObject shareRepositoryDetails = new JSONObject();
                shareRepositoryDetails.put("COMPUTER_NAME", computerName);
                shareRepositoryDetails.put("DESCRIPTION", password);
                shareRepositoryDetails.put("DOMAIN_NAME", domainName);
                shareRepositoryDetails.put("ENC_TYPE", encType);
                shareRepositoryDetails.put("ID", credentialID);
                shareRepositoryDetails.put("NAME", userName);
                shareRepositoryDetails.put("SAVE_LOCATION", sharePath);
                shareRepositoryDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
                shareRepositoryDetails.put("STORAGE_TYPE", storageType);
                shareRepositoryDetails.put("IP_ADDRESS", ipAddress);          
                shareRepositoryDetails.put("LAST_ACCESS", lastAccess);
                shareRepositoryDetails.put("FQDN", fqdn);

                JSONObject storageDetails = new JSONObject();
                storageDetails.put("STORAGE_DETAILS", shareRepositoryDetails);// No I18N
                shareValidateReqJSON.put("ShareValidateRequest", storageDetails);// No I18N
            }
            return shareValidateReqJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting share validation request JSON...", ex);
            throw ex;
        }
    }

    /**
     * Each entry is "drive,freeBytes". From several drives, it picks the one with the most free
     * space among drives whose name does not contain "C:", keeping the first on ties. For example,
     * ["C:,500", "D:,200", "E:,300"] gives E:. An empty list, or one with only C: drives or zero
     * free space, gives null.
     */
    public String getDriveWithMoreFreeSpace(ArrayList<String> driveList) {
        String drive = null;
        long maxSpace = 0;
        
        // A single entry is returned even if it is C:, and its size is not parsed.
        if (driveList.size() == 1)
            return driveList.get(0).split(",")[0];
        
        for (int i = 0; i < driveList.size(); i++) {
            String[] driveDetails = driveList.get(i).split(",");
            long freeSpace = Long.parseLong(driveDetails[1]);
            // A size is parsed only when a list has more than one entry, so every entry needs a
            // numeric second field there.
            if (!driveDetails[0].contains("C:")){
                if(freeSpace > maxSpace) {
                    maxSpace = freeSpace;
                    drive = driveDetails[0];
                }
                   
            }
        }

        return drive;
    }
    
    /**
     * Creates a Windows share named shareName over folderLocation and returns JSON with STATUS
     * true on success. On failure STATUS stays false and the JSON carries a localized Message, and
     * the native Error code when there is one. Other exceptions are logged and return STATUS false
     * with no message.
     */
    public JSONObject createNetworkShare(final String repoName, String shareName,final Long credentialId,final Boolean isConfigureDriverRepo,final String folderLocation) {
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("STATUS", false); // No I18N
		String userName = "";
		String password = "";
		try {
			if (repoName == null || repoName.isEmpty()) {
				responseJSON.put("Message", I18N.getMsg("osd.common.EMPTY_SHARE_NAME"));
				return responseJSON;
			}
			// The disallowed-name check uses List.contains, so it is case-sensitive.
			List<String> dissAllowedSharesList = Arrays.asList(OSDWebConstants.DISALLOWED_SHARE_NAMES);
			if (dissAllowedSharesList.contains(repoName)) {
				responseJSON.put("Message", I18N.getMsg("osd.common.DISALLOWED_SHARE_NAME", new Object[] { repoName }));
				return responseJSON;
			}
			// Credential ID -1 leaves the user name and password as empty strings; credentialId
			// must be non-null.
			if (credentialId != -1L) {
				String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialId);
				if (credentialDetails != null) {
					userName = credentialDetails[0];
					Hashtable<String, String> shareUserDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialId, userName);
					HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
					String serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
					Hashtable<String, String> serverDetails = OSDWinAccessProvider.getInstance().getMachineDomainDetails(serverComputerName);
					// The user name gets a DOMAIN\ prefix only when the server machine is reported
					// as a domain member; otherwise the plain name is used.
					if(Boolean.valueOf(serverDetails.get("IsDomain"))) {
					    userName = shareUserDomainNameHash.get("DOMAIN_NAME")+"\\"+userName;
					}
					password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
				}
			}
			OSDWinAccessProvider.getInstance().nativeCreateNetworkShare(null, null, shareName, folderLocation, true, userName, password);
			
		} catch (SyMException sye) {
			// The native error's message and code go back to the caller instead of being logged.
			responseJSON.put("Message", sye.getMessage()); // No I18N
			responseJSON.put("Error", sye.getErrorCode()); // No I18N
			return responseJSON;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while creating new network share ", e);
			return responseJSON;
		}
		// STATUS turns true only after the native share creation returns without an exception.
		responseJSON.put("STATUS", true); // No I18N
		return responseJSON;
	}

	/**
	 * The folder "OSDImages" in folderLocation is tried first, then "-1" up to "-49". After that
	 * the last candidate is returned even if it already exists.
	 */
	public File getShareFolderPath(String folderLocation) {
		// For example, with D:\Shares on Windows the first candidate is D:\Shares\OSDImages and
		// the next is D:\Shares\OSDImages-1.
		folderLocation = folderLocation + File.separator + "OSDImages";
		File file = new File(folderLocation);
		int i = 1;
		while (file.exists() && i < 50) {
			file = new File(folderLocation + "-" + i++);
		}
		return file;
	}
	
	/**
	 * Returns which of the given names are already used by share repositories of the given type
	 * whose status is ACTIVE_SHARE_STATUS or VALIDATION_PENDING_SHARE_STATUS. Such names conflict
	 * with the caller's proposal.
	 */
	public List getExistingShareNames(Long branchID,List shareNames,Integer shareType) throws Exception {
		List namesInDB = new LinkedList();
		// A null or empty name list returns an empty list without querying.
		if (shareNames == null || shareNames.isEmpty()) {
            return namesInDB;
        }
		// A null type defaults to STORAGE_TYPE_SHARE.
		if(shareType == null){
			shareType = OSDConstants.STORAGE_TYPE_SHARE;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareNames.toArray(), QueryConstants.IN, false);
			criteria = criteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ShareRepository", "STATUS"), new int[]{OSDConstants.ACTIVE_SHARE_STATUS.intValue(), OSDConstants.VALIDATION_PENDING_SHARE_STATUS.intValue()}, QueryConstants.IN);
			// With a branch ID, only names used in other offices are reported, so a branch does
			// not conflict with its own repositories; a null branch ID checks all offices.
			if (branchID != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.NOT_EQUAL));
			}
			DataObject shareNameDO = OSDShareRepository.getInstance().getShareRepositoryDO(criteria);
			if (shareNameDO != null && shareNameDO.size("ShareRepository") > 0) {
				Iterator shareIterator = shareNameDO.getRows("ShareRepository");
				while (shareIterator.hasNext()) {
					Row shareRow = (Row) shareIterator.next();
					namesInDB.add(shareRow.get("SHARE_REPOSITORY_NAME"));
				}
			}
			return namesInDB;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting existing share names from DB", ex);
			throw ex;
		}
	}
	
	/**
	 * Looks for an active repository in the office that points at the same folder as sharePath
	 * under the IP, computer-name or FQDN host form. A non-empty result triggers the
	 * duplicate-repository tracking listener. Unlike the six-argument lookup, fqdn is used as
	 * given.
	 */
	public DataObject checkDuplicateRepository(Long shareID, String sharePath, String computerName, String ipAddress, String fqdn, Long remoteOfficeId) throws Exception {
		// The type comes from the repository shareID; if that ID is not found, getShareType
		// returns -1 and the type filter is left off.
		int shareType = getShareType(shareID);
		DataObject duplicateShare = null;
		// The folder is the text from the first backslash at index 2 or later. For example,
		// \\srv01\images gives \images, which is then joined to each host form.
		String folder = sharePath.substring(sharePath.indexOf("\\", 2));
		String ipSharePath = "\\\\" + ipAddress + folder;
		String computerNameSharePath = "\\\\" + computerName + folder;
		String fqdnSharePath = "\\\\" + fqdn + folder;
		final String[] sharePaths = new String[] { ipSharePath, computerNameSharePath, fqdnSharePath };
		Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), sharePaths, QueryConstants.IN, false);
		if (shareType != -1) {
			shareCriteria = shareCriteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL);
		}
		shareCriteria = shareCriteria.and(Column.getColumn("ShareRepository", "STATUS"), 0, QueryConstants.EQUAL);
		shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
		duplicateShare = OSDUtil.getInstance().getPersistence().get("ShareRepository", shareCriteria);
		// The tracking listener is invoked only when at least one duplicate is found.
		if (!duplicateShare.isEmpty()) {
			OSDMETrackUtil.getInstance().invokeDuplicateRepoMETrackListener();
		}
		return duplicateShare;
	}
	
	/**
	 * Returns the repository's STORAGE_TYPE, or -1 when no ShareRepository row has that ID.
	 */
	public int getShareType(Long shareID) throws Exception {
		int shareType = -1;
		Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL, false);
		DataObject dataObject = OSDUtil.getInstance().getPersistence().get("ShareRepository", shareCriteria);
		if (dataObject.isEmpty()) {
			return shareType;
		}
		shareType = Integer.parseInt(dataObject.getRow("ShareRepository").get("STORAGE_TYPE").toString());
		return shareType;		
	}

	/**
	 * Lists the image files recorded for the repository that cannot be reached under sharePath
	 * with the given credential. Each file is checked separately, so the cost grows with the
	 * number of images.
	 */
	public ArrayList<String> getMissingFiles(Long shareID,String sharePath,Long credentialId) throws Exception {
		ArrayList<String> filesNotfound=new ArrayList<String>();
		ArrayList<String> mappedFileName = getImageFileName(shareID);
		if(mappedFileName.size() > 0){
			for(int i=0 ; i < mappedFileName.size() ;i++ ){
				String fileName = mappedFileName.get(i);
				// Each file is checked as a file path with no write test. Any result other than
				// "true", including an error message from a credential problem, counts the file as
				// missing.
				String isAvailable = OSDShareRepository.getInstance().validateShare(sharePath+"\\"+fileName, credentialId, true,false);
				if(!Boolean.valueOf(isAvailable)){
					filesNotfound.add(fileName);
				}
			}
		}
		return filesNotfound;
	}
	
	/**
	 * Builds file names from every ImageDetails row stored in this repository, whatever its
	 * status, by appending the .osdi extension to IMAGE_NAME. For example, image win10 becomes
	 * win10.osdi.
	 */
	private ArrayList<String> getImageFileName(Long shareID) throws DataAccessException{
		ArrayList<String> imageFileNames=new ArrayList<String>();
		Criteria imageNameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareID, QueryConstants.EQUAL, false);
		DataObject dataObject = OSDUtil.getInstance().getPersistence().get("ImageDetails", imageNameCriteria);
		if (dataObject.isEmpty()) {
			return imageFileNames;
		}
		Iterator<Row> rowIterator = dataObject.getRows("ImageDetails"); // No I18N
		String fileExtention = ".osdi";
		while (rowIterator.hasNext()) {
			Row mappedFiles = rowIterator.next();
			imageFileNames.add(mappedFiles.get("IMAGE_NAME")+fileExtention);
		}
		return imageFileNames;
	}

	/**
	 * Returns the same disallowed-name array that createNetworkShare checks repository names
	 * against.
	 */
	public String[] getNotAllowedShareNames() {
		return OSDWebConstants.DISALLOWED_SHARE_NAMES;
	}

}
