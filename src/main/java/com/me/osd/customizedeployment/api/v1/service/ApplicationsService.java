/*
 * Serves the request layer for custom OS-deployment application packages. It lists, describes,
 * validates, creates, modifies and deletes packages stored as OSDPackage rows with their
 * OSDPackageSourceURL file rows, and it reports repository disk usage. Package folders on disk are
 * built from getHTTPBaseDirectory plus getOSDUploadDirRelative, which gives a per-customer
 * "osduploads" folder named after the package. isApplicationDirectory checks that folder before
 * files are moved into it or before it is deleted. Adding or modifying runs validation, builds an
 * unsaved DataObject, moves uploaded files into the package folder, persists the DataObject and
 * finally writes an event log entry. Handlers such as addOrModifyApplication and
 * getApplicationDetails turn an APIException into a WebApplicationException that carries the error
 * response, while internal helpers wrap other failures as GENERIC0005.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.customizedeployment.core.ApplicationsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

public class ApplicationsService {

    /**
     * Looked up by the name "OSDLogger", so every class using that name writes to the same
     * java.util.logging logger.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Supplies the next default package name used by getNextApplicationName.
     */
    OSDCommonService commonService = new OSDCommonService();

    /**
     * Used by copyFilesToApplicationsLocation to load the DCFiles row of an uploaded file ID,
     * scoped to the customer.
     */
    private FileAccess fileAccess = new FileAccess();

    public Hashtable isApplicationsAdded() {

        Hashtable hashtable = new Hashtable();
        Boolean isApplicationsAdded = Boolean.FALSE;

        try {
            // A null criteria asks for all active packages. A null or empty result, or any
            // exception, leaves the flag false, so callers get false instead of an error when the
            // lookup fails.
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationsDO((Criteria) null);
            isApplicationsAdded = applicationsDO != null ? !applicationsDO.isEmpty() : Boolean.FALSE.booleanValue();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Applications added status", e);
        }

        hashtable.put("isApplicationsAdded", isApplicationsAdded);

        return hashtable;
    }

    /**
     * Delegates naming to OSDCommonService with the "Application" base and the
     * "application-suffix" key, and returns the result under defaultApplicationName.
     */
    public Hashtable getNextApplicationName() {

        Hashtable hashtable = new Hashtable();
        hashtable.put("defaultApplicationName", commonService.getNextDefaultName("Application", "application-suffix"));

        return hashtable;
    }

    public Hashtable checkApplicationNameAvailability(Long customerID, String applicationName) {
        try {
            // The customer is checked before the name, so a request missing both reports
            // CUSTOMER0002.
            if (customerID == null) {
                throw new APIException("CUSTOMER0002");
            }

            if (applicationName == null || applicationName.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"applicationsName"});
            }

            Hashtable outputHash = new Hashtable();
            // True when no active package has this name together with the per-customer path
            // derived from it.
            outputHash.put("isApplicationNameAvailable", this.isApplicationNameAvailable(customerID, applicationName));
            return outputHash;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    public List<Hashtable> getApplicationsList() {
        List<Hashtable> applicationsList = new ArrayList<>();
        try {
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationsDO((Criteria) null);
            // A null lookup result is not handled here and ends in the generic
            // WebApplicationException below. Each row contributes only its ID and name.
            Iterator<Row> applicationsItr = applicationsDO.getRows("OSDPackage");
            while (applicationsItr.hasNext()) {
                Row applicationsRow = applicationsItr.next();

                Hashtable applicationsHash = new Hashtable();

                applicationsHash.put("applicationsID", applicationsRow.get("PACKAGE_ID"));
                applicationsHash.put("applicationsName", applicationsRow.get("PACKAGE_NAME"));

                applicationsList.add(applicationsHash);
            }

            return applicationsList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Applications list from db", e);
            throw new WebApplicationException();
        }
    }

    public Map getApplicationDetails(Long applicationID) {
        Map applicationsMap = new HashMap<>();

        try {
            // Loads the package together with its source-URL rows. A missing or empty result
            // becomes OSDAPPLICATIONS0001, which the first catch turns into an error response.
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationFilesDO(applicationID);
            if (applicationsDO == null || applicationsDO.isEmpty()) {
                throw new APIException("OSDAPPLICATIONS0001");
            }

            applicationsMap.put("applicationsName", applicationsDO.getFirstValue("OSDPackage", "PACKAGE_NAME"));
            applicationsMap.put("applicationsType", applicationsDO.getFirstValue("OSDPackage", "PACKAGE_TYPE"));
            applicationsMap.put("applicationsCommand", applicationsDO.getFirstValue("OSDPackage", "INSTALL_CMD"));
            applicationsMap.put("applicationsPath", applicationsDO.getFirstValue("OSDPackage", "PACKAGE_PATH"));

            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // The folder is resolved for the customer of the current request, not read from the
            // stored PACKAGE_PATH. For example, customer 7 and name "Drivers" give
            // <base>/7/osduploads/Drivers.
            String applicationsFolderName = getHTTPBaseDirectory() + File.separator + getOSDUploadDirRelative(customerID, applicationsMap.get("applicationsName").toString());

            List applicationFiles = new ArrayList<>();
            Iterator<Row> applicationFilesIte = applicationsDO.getRows("OSDPackageSourceURL");
            while (applicationFilesIte.hasNext()) {
                Map applicationFileMap = new HashMap<>();
                // The file name is taken after the last separator (backslash or slash) of the stored
                // URL. A URL with no separator yields the whole string.
                String[] fileName = applicationFilesIte.next().get("URL").toString().split("[\\\\/]");
                String applicationFilePath = applicationsFolderName + File.separator + fileName[fileName.length - 1];

                // -1 marks a file with no DCFiles row at the expected location.
                // copyFilesToApplicationsLocation and addFiles skip entries carrying -1, so
                // sending this list back on modify neither moves nor re-adds such files.
                Long fileID = -1L;
                // The lookup uses the folder path plus the bare file name. This is the same
                // folder-plus-name form that copyFilesToApplicationsLocation stores in
                // FILE_SYSTEM_LOCATION after moving a file.
                DataObject fileDO = OSDCommonUtil.getInstance().getPersistence().get("DCFiles", new Criteria(Column.getColumn("DCFiles", "FILE_SYSTEM_LOCATION"), applicationFilePath, 0, false));
                if (!fileDO.isEmpty()) {
                    fileID = Long.parseLong(fileDO.getFirstValue("DCFiles", "FILE_ID").toString());
                }

                applicationFileMap.put("fileID", fileID);
                applicationFileMap.put("fileName", fileName[fileName.length - 1]);
                applicationFiles.add(applicationFileMap);
            }
            applicationsMap.put("applicationsFiles", applicationFiles);

            return applicationsMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Applications details.", e);
            throw new WebApplicationException();
        }
    }

    public Map deleteApplications(Long applicationsID, User user) {
        try {
            // Wraps the single ID in a list, so single and bulk deletes share the list-based
            // deletion and its template check.
            List applicationsIDList = new ArrayList();
            applicationsIDList.add(applicationsID);

            return this.deleteApplications(applicationsIDList, user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    public Map deleteApplications(Map applicationsMap, User user) {
        try {
            if (!applicationsMap.containsKey("applicationsIDs")) {
                throw new APIException("GENERIC0003", null, new String[]{"applicationsIDs"});
            }

            // The value under applicationsIDs must be an ArrayList for this cast; beforehand only
            // the presence of the key is checked.
            List applicationsIDList = (ArrayList) applicationsMap.get("applicationsIDs");

            return this.deleteApplications(applicationsIDList, user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Unlike the wrappers above, failures leave this method as APIException: OSDAPPLICATIONS0006
     * unchanged, anything else as GENERIC0005 carrying the original message.
     */
    public Map deleteApplications(List applicationsIDList, User user) throws APIException {
        try {
            Map deleteResponseMap = new HashMap();
            // The result is read below for its DeploymentTemplate, OSDPackage and
            // PackageToTemplateMapping rows covering the requested IDs.
            DataObject applicationToTemplateDO = ApplicationsUtil.getInstance().getApplicationsTemplatesMappingDO(applicationsIDList);

            // If any mapped template has STATUS 1, nothing is deleted and OSDAPPLICATIONS0006 is
            // raised before any folder is touched.
            if (applicationToTemplateDO.getRow("DeploymentTemplate",
                    new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0)) != null) {
                throw new APIException("OSDAPPLICATIONS0006");
            }

            // Names are collected before any row changes, for the single deletion event logged
            // after the update.
            List applicationNamesToDelete = DBUtil.getColumnValuesAsList(applicationToTemplateDO.getRows("OSDPackage"), "PACKAGE_NAME");
            // Changes go into a clone while the loop iterates the original, so deleting rows does
            // not disturb the iterator. Only the clone is persisted.
            DataObject deleteApplicationDO = (DataObject) applicationToTemplateDO.clone();
            Iterator applicationIte = applicationToTemplateDO.getRows("OSDPackage");
            while (applicationIte.hasNext()) {
                Row applicationRow = (Row) applicationIte.next();

                Criteria templateMappingCriteria = new Criteria(Column.getColumn("PackageToTemplateMapping", "PACKAGE_ID"), applicationRow.get("PACKAGE_ID"), 0);
                Row templateMappingRow = applicationToTemplateDO.getRow("PackageToTemplateMapping", templateMappingCriteria);

                // The folder is removed for every package in the loop, whether its row is deleted
                // outright or only flagged, and this happens before the database update runs.
                this.deleteApplicationsFromHTTPRepository(applicationRow);

                // A package with no template mapping row is removed entirely. One still referenced
                // by a mapping is kept with IS_DELETED set to 1, so the mapping row still points
                // at an existing package.
                if (templateMappingRow == null) {
                    deleteApplicationDO.deleteRow(applicationRow);
                    continue;
                }

                applicationRow.set("IS_DELETED", 1);
                deleteApplicationDO.updateRow(applicationRow);
            }

            // A single update call persists all deletions and flag changes recorded in the clone.
            OSDCommonUtil.getInstance().getPersistence().update(deleteApplicationDO);
            deleteResponseMap.put("applicationsDeleteStatus", Boolean.TRUE);

            this.logApplicationDeletedEvent(applicationNamesToDelete, user);
            return deleteResponseMap;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Applications...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    private Boolean deleteApplicationsFromHTTPRepository(Row applicationsRow) throws Exception {
        // The folder is resolved from the current request's customer and the stored package name.
        String applicationName = applicationsRow.get("PACKAGE_NAME").toString();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

        return this.deleteApplicationsFromHTTPRepository(customerID, applicationName);
    }

    private Boolean deleteApplicationsFromHTTPRepository(Long customerID, String applicationName) throws Exception {
        String applicationFileDir = this.getHTTPBaseDirectory() + File.separator + getOSDUploadDirRelative(customerID, applicationName);
        // Deletion goes ahead only when the resolved folder sits directly inside the customer's
        // osduploads folder. Otherwise a warning is logged and FALSE is returned without touching
        // the disk.
        if (!this.isApplicationDirectory(customerID, applicationFileDir)) {
            osdLogger.log(Level.WARNING, "Application folder is not within the upload directory: {0}", applicationFileDir);
            return Boolean.FALSE;
        }

        return ApiFactoryProvider.getFileAccessAPI().deleteDirectory(applicationFileDir);
    }

    private boolean isApplicationDirectory(Long customerID, String applicationDirPath) throws IOException {
        // Both paths are canonicalised, which resolves ".." and redundant separators, before they
        // are compared. With uploads folder <base>/7/osduploads: name "Drivers" has that parent
        // and passes; "../x" resolves to <base>/7/x and fails; "a/b" has parent .../osduploads/a
        // and fails; an empty name resolves to the uploads folder itself and fails.
        File uploadsDir = new File(this.getHTTPBaseDirectory() + File.separator + getOSDUploadDirRelative(customerID, "")).getCanonicalFile();
        File applicationDir = new File(applicationDirPath).getCanonicalFile();
        return uploadsDir.equals(applicationDir.getParentFile());
    }

    /**
     * Returns the configured repository location, not its "osdrepository" subfolder. Any failure,
     * including a missing property, is logged and yields the empty string.
     */
    public String getHTTPBaseDirectory() {
        String baseDir = "";
        try {
            Properties webServerProps = WebServerUtil.getWebServerSettings();
            // Forward slashes are converted to the platform's separator, so the built paths use one
            // separator throughout.
            baseDir = webServerProps.getProperty("osdrepository.loc").replace("/", File.separator);
            // The subfolder is created only when absent, and only in that case is the base
            // location stored as the osdHttpRepo.loc parameter.
            File targetLocation = new File(baseDir + File.separator + "osdrepository");
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
                OSDCommonUtil.getInstance().updateOSDParameter("osdHttpRepo.loc", baseDir);
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting HTTP base directory...", e);
        }

        return baseDir;
    }

    public String getOSDUploadDirRelative(Long customerID, String applicationName) {
        // A customer ID of -1 is stored under customer folder 1
        String custIDPath = (customerID.longValue() != -1L ? customerID.longValue() : 1L) + File.separator;
        // For example, customer 7 and name "Drivers" give "7/osduploads/Drivers" with the platform
        // separator, and an empty name gives "7/osduploads/" with a trailing separator. customerID
        // must be non-null because it is unboxed.
        return custIDPath + "osduploads" + File.separator + applicationName;
    }

    public Boolean isApplicationNameAvailable(Long customerID, String applicationName) {
        // A name counts as taken only when an active package has both this name and the path
        // derived from it for this customer. The same name under another customer's path therefore
        // stays available.
        Criteria applicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_NAME"), applicationName, 0, false);
        applicationsCriteria = applicationsCriteria.and(Column.getColumn("OSDPackage", "PACKAGE_PATH"), getOSDUploadDirRelative(customerID, applicationName), 0, false);
        DataObject applicationDO = ApplicationsUtil.getInstance().getActiveApplicationsDO(applicationsCriteria);
        return (applicationDO == null || applicationDO.isEmpty());
    }

    public Boolean validateApplicationIDList(List applicationIDList) throws APIException {
        Criteria applicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationIDList.toArray(), 8);
        DataObject applicationDO = ApplicationsUtil.getInstance().getActiveApplicationsDO(applicationsCriteria);
        if (!(applicationDO == null || !applicationDO.isEmpty()) && (applicationDO.size("OSDPackage") != applicationIDList.size())) {
            throw new APIException("OSDAPPLICATIONS0001");
        }

        // Returns TRUE whenever no exception is raised, so callers see either TRUE or an
        // APIException.
        return Boolean.TRUE;
    }

    public List<Hashtable> getAvailableApplicationTypes() {
        try {
            List<Hashtable> applicationTypeList = new ArrayList<>();
            // Entries follow the order of AVAILABLE_APPLICATION_TYPES. Types 1 and 2 get the
            // driver-package and application-package labels; any other value gets an empty label.
            int[] applicationTypes = ApplicationsServiceConstants.AVAILABLE_APPLICATION_TYPES;
            for (int i : applicationTypes) {
                Integer availableApplicationType = i;
                Hashtable applicationType = new Hashtable();
                String applicationTypeLabelLabel = "";

                switch (availableApplicationType) {
                    case 1:
                        applicationTypeLabelLabel = I18N.getMsg("osd.package.DRIVER_PACKAGE", new Object[0]);
                        break;
                    case 2:
                        applicationTypeLabelLabel = I18N.getMsg("osd.package.APPLICATION_PACKAGE", new Object[0]);
                        break;
                    default:
                        break;
                }

                applicationType.put("applicationsType", availableApplicationType);
                applicationType.put("applicationsTypeLabel", applicationTypeLabelLabel);

                applicationTypeList.add(applicationType);
            }

            return applicationTypeList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting available Application Types...", e);
            throw new WebApplicationException();
        }
    }

    public Map addOrModifyApplication(Long customerID, Map applicationsMap, User user, Boolean isModify) {
        try {
            Map applicationStatusMap = new HashMap<>();
            // The response key depends on the mode; for example, a modify call reports under
            // applicationsModifiedStatus.
            String applicationStatus = isModify ? "applicationsModifiedStatus" : "applicationsAddedStatus";

            // Invalid input surfaces as an APIException from the validators, which the first catch
            // turns into an error response.
            if (this.validateApplicationsMap(customerID, applicationsMap, isModify)) {
                // Builds the DataObject without saving it; nothing reaches the database until the
                // add or update below.
                DataObject applicationsDO = this.addOrModifyApplicationDetails(customerID, applicationsMap, user, isModify);
                // Files are moved into the folder of the stored package name, which matches the
                // package path and the file URLs.
                Map copyFilesMap = new HashMap(applicationsMap);
                copyFilesMap.put("applicationsName", applicationsDO.getFirstValue("OSDPackage", "PACKAGE_NAME"));
                // Files are moved before the DataObject is saved. A failure while moving raises
                // GENERIC0005, and the package rows are not written.
                this.copyFilesToApplicationsLocation(customerID, copyFilesMap);

                if (isModify) {
                    // Modify updates the loaded rows; add inserts the new package row together
                    // with its version and source-URL rows.
                    OSDCommonUtil.getInstance().getPersistence().update(applicationsDO);
                } else {
                    OSDCommonUtil.getInstance().getPersistence().add(applicationsDO);
                }

                // PACKAGE_ID is read only after the add or update, from the DataObject that was
                // persisted.
                Long applicationID = Long.parseLong(applicationsDO.getFirstValue("OSDPackage", "PACKAGE_ID").toString());

                applicationStatusMap.put(applicationStatus, Boolean.TRUE);
                applicationStatusMap.put("applicationsID", applicationID);
                // The event is logged last, and a failure there is only logged, leaving the
                // returned status unchanged.
                this.logApplicationAddedOrModifiedEvent(applicationID, isModify, user);
            } else {
                osdLogger.log(Level.WARNING, "Not a valid Application to create/modify");
                applicationStatusMap.put(applicationStatus, Boolean.FALSE);
            }
            return applicationStatusMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            // Other failures end in a plain WebApplicationException with no error body.
            throw new WebApplicationException();
        }
    }

    private Boolean validateApplicationsMap(Long customerID, Map applicationsMap, Boolean isModify) throws APIException {
        // Required keys are checked first. On modify the ID must then match an active package; on
        // add the name must pass validateApplicationName. The name is not validated on modify
        // because the stored name is kept.
        Boolean isValidApplication = validateApplicationParamsForAdditionOrModification(applicationsMap, isModify);

        List applicationIDList = new ArrayList();
        applicationIDList.add(applicationsMap.get("applicationsID"));
        // Parsed as (isValidApplication && isModify) ? ... : ..., so the ID check runs only on
        // modify. On add the list holds null, but it is not used there.
        isValidApplication = isValidApplication && isModify ? validateApplicationIDList(applicationIDList) : isValidApplication;
        isValidApplication = isValidApplication && !isModify ? validateApplicationName(customerID, applicationsMap.get("applicationsName").toString()) : isValidApplication;

        return isValidApplication;
    }

    public Boolean validateApplicationName(Long customerID, String applicationName) throws APIException {
        // Checks run in order: missing or empty, longer than 100 characters, then already taken,
        // each with its own error code. A 101-character name fails with OSDAPPLICATIONS0002
        // without any database lookup.
        if (applicationName == null || applicationName.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[]{"applicationsName"});
        } else //Application Name should be unique within customer
        {
            if (applicationName.length() > 100) {
                throw new APIException("OSDAPPLICATIONS0002");
            } else if (!this.isApplicationNameAvailable(customerID, applicationName)) {
                throw new APIException("OSDAPPLICATIONS0003");
            }
        }

        return Boolean.TRUE;
    }

    private Boolean validateApplicationParamsForAdditionOrModification(Map applicationsMap, Boolean isModify) throws APIException {
        // An empty map fails as no data before any key is checked.
        if (applicationsMap.isEmpty()) {
            throw APIException.noDataAvailable();
        }

        // Reports only the first missing key in this order, and checks only presence, so null
        // values pass. An add map holding only applicationsName and applicationsCommand reports
        // applicationsType. applicationsName is required on modify too, though the stored name is
        // used there.
        String missingParam = isModify && !applicationsMap.containsKey("applicationsID") ? "applicationsID"
                : !applicationsMap.containsKey("applicationsName") ? "applicationsName"
                : !applicationsMap.containsKey("applicationsType") ? "applicationsType"
                : !applicationsMap.containsKey("applicationsCommand") ? "applicationsCommand"
                : !applicationsMap.containsKey("applicationsFiles") ? "applicationsFiles"
                : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }

        return Boolean.TRUE;
    }

    private DataObject addOrModifyApplicationDetails(Long customerID, Map applicationsMap, User user, Boolean isModify) throws APIException {
        DataObject applicationDO = null;
        Row applicationRow = null;
        try {
            String applicationName;
            if (isModify) {
                // Modify loads the stored package with its file rows and keeps its stored
                // PACKAGE_NAME. A different name in the map therefore renames neither the package
                // nor its folder.
                Long applicationsID = Long.parseLong(applicationsMap.get("applicationsID").toString());
                applicationDO = ApplicationsUtil.getInstance().getApplicationsFilesDO(applicationsID);
                applicationRow = applicationDO.getRow("OSDPackage");
                applicationName = applicationRow.get("PACKAGE_NAME").toString();
                applicationRow.set("MODIFIED_TIME", System.currentTimeMillis());
            } else {
                applicationDO = new WritableDataObject();
                applicationRow = new Row("OSDPackage");
                applicationName = applicationsMap.get("applicationsName").toString();
                applicationRow.set("PACKAGE_NAME", applicationName);
                applicationRow.set("CREATION_TIME", System.currentTimeMillis());
                applicationRow.set("MODIFIED_TIME", System.currentTimeMillis());

                // On add, a version row takes PACKAGE_ID from the new package row and uses the
                // current time in whole seconds as its version; for example, 1234567 ms gives
                // 1234.
                Row applicationVersionRow = new Row("OSDPackageVersion");
                applicationVersionRow.set("PACKAGE_ID", applicationRow.get("PACKAGE_ID"));
                applicationVersionRow.set("PACKAGE_VERSION", System.currentTimeMillis() / 1000);
                applicationDO.addRow(applicationVersionRow);
            }

            // These fields are set in both modes, so on modify the path and repository follow the
            // stored name, the current customer and the current HTTP repository.
            applicationRow.set("IS_FOR_ALL_CUSTOMERS", Boolean.FALSE);
            applicationRow.set("PACKAGE_PATH", getOSDUploadDirRelative(customerID, applicationName));
            // getCurrentHTTPRepositoryID may add a repository row to the database as a side
            // effect.
            applicationRow.set("HTTP_REPOSITORY_ID", getCurrentHTTPRepositoryID());
            applicationRow.set("INSTALL_CMD", applicationsMap.get("applicationsCommand"));

            // A non-numeric type fails with NumberFormatException and is reported as GENERIC0005.
            // A number outside AVAILABLE_APPLICATION_TYPES gives OSDAPPLICATIONS0004.
            int applicationType = Integer.parseInt(applicationsMap.get("applicationsType").toString());
            if (IntStream.of(ApplicationsServiceConstants.AVAILABLE_APPLICATION_TYPES).noneMatch(x -> x == applicationType)) {
                throw new APIException("OSDAPPLICATIONS0004");
            }

            applicationRow.set("PACKAGE_TYPE", applicationType);

            if (isModify) {
                applicationDO.updateRow(applicationRow);
            } else {
                applicationDO.addRow(applicationRow);
            }

            // Removals are applied only on modify, and before new files are added.
            if (isModify && applicationsMap.containsKey("removedFiles")) {
                deleteRemovedFiles(applicationsMap, applicationDO);
            }

            List applicationFiles = (ArrayList) applicationsMap.get("applicationsFiles");
            // The check runs after removals, so a modify request must still list at least one
            // file, even when files remain stored.
            if (applicationFiles.isEmpty()) {
                throw new APIException("OSDAPPLICATIONS0005");
            }

            this.addFiles(customerID, applicationName, applicationFiles, applicationDO, applicationRow);

        } catch (APIException e) {
            // APIException passes through unchanged; other failures become GENERIC0005 carrying
            // their message.
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Application Details..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }

        return applicationDO;
    }

    private void copyFilesToApplicationsLocation(Long customerID, Map applicationsMap) throws APIException {
        try {
            List applicationFiles = (ArrayList) applicationsMap.get("applicationsFiles");
            Iterator applicationFilesIte = applicationFiles.iterator();
            // A destination outside the customer's uploads folder raises an IOException here,
            // which is reported as GENERIC0005 before any file is touched.
            String destFolder = getHTTPBaseDirectory() + File.separator + getOSDUploadDirRelative(customerID, applicationsMap.get("applicationsName").toString());
            if (!this.isApplicationDirectory(customerID, destFolder)) {
                throw new IOException("Application folder is not within the upload directory");
            }
            while (applicationFilesIte.hasNext()) {
                Map applicationFile = (HashMap) applicationFilesIte.next();
                // Entries with fileID -1 are skipped; other IDs are looked up within the customer.
                Long fileID = Long.parseLong(applicationFile.get("fileID").toString());
                if (fileID != -1L) {
                    String fileName = applicationFile.get("fileName").toString();

                    DataObject fileDO = fileAccess.getFileDetailsDO(fileID, customerID);
                    Row filesRow = fileDO.getRow("DCFiles");

                    String sourceFilePath = filesRow.get("FILE_SYSTEM_LOCATION").toString();
                    String filename = filesRow.get("FILE_NAME").toString();
                    // The destination uses the FILE_NAME stored in DCFiles, not the fileName sent
                    // in the map.
                    String destFilePath = destFolder + File.separator + filename;

                    // A file already at its destination, as on a modify that resends existing
                    // files, is left alone.
                    if (!destFilePath.equals(sourceFilePath)) {
                        boolean isFileExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(sourceFilePath);
                        if (isFileExists) {
                            // The source is deleted and the DCFiles row repointed only after a
                            // successful copy. A missing source or a failed copy leaves the entry
                            // unchanged and raises no error.
                            boolean isFileCopied = ApiFactoryProvider.getFileAccessAPI().copyFile(sourceFilePath, destFilePath);
                            if (isFileCopied) {
                                ApiFactoryProvider.getFileAccessAPI().deleteFile(sourceFilePath);
                                filesRow.set("FILE_SYSTEM_LOCATION", destFilePath);
                                fileDO.updateRow(filesRow);

                                // Each file's row is saved as soon as that file is moved,
                                // separately from the package rows.
                                OSDCommonUtil.getInstance().getPersistence().update(fileDO);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while copying application files..", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    private void deleteRemovedFiles(Map applicationsMap, DataObject applicationDO) throws Exception {
        List removedFiles = (ArrayList) applicationsMap.get("removedFiles");
        // Iterates a clone, so rows can be deleted from applicationDO during the loop.
        DataObject applicationIteDO = (DataObject) applicationDO.clone();
        Iterator<Row> filesIte = applicationIteDO.getRows("OSDPackageSourceURL");
        while (filesIte.hasNext()) {
            Row fileRow = filesIte.next();
            // Stored URLs use the platform's separator, so the last segment is the bare file name
            // that is compared with the removedFiles entries.
            String[] includedFile = fileRow.get("URL").toString().split("[\\\\/]");
            // removedFiles must hold bare file names; for example, "setup.exe" matches any stored
            // URL ending in that name, whatever its folder.
            if (removedFiles.contains(includedFile[includedFile.length - 1])) {
                applicationDO.deleteRow(fileRow);
            }
        }
    }

    private void addFiles(Long customerID, String applicationName, List applicationFiles, DataObject applicationDO, Row applicationRow) throws Exception {
        // URLs are relative and start with "osdrepository". For example, customer 7, package
        // "Drivers" and file "setup.exe" give osdrepository/7/osduploads/Drivers/setup.exe with
        // the platform separator.
        String applicationBaseDir = "osdrepository" + File.separator + getOSDUploadDirRelative(customerID, applicationName);

        Iterator applicationFilesIte = applicationFiles.iterator();
        while (applicationFilesIte.hasNext()) {
            Map applicationFile = (HashMap) applicationFilesIte.next();
            Long fileID = Long.parseLong(applicationFile.get("fileID").toString());
            // Entries carrying -1 get no URL row.
            if (fileID != -1L) {
                String fileName = applicationFile.get("fileName").toString();

                String filePath = applicationBaseDir + File.separator + fileName;

                // A URL already present in the DataObject is not added again, so resending
                // existing files on modify creates no duplicate rows.
                if (applicationDO.getRow("OSDPackageSourceURL", new Criteria(Column.getColumn("OSDPackageSourceURL", "URL"), (Object) filePath, 0, false)) == null) {
                    Row fileRow = new Row("OSDPackageSourceURL");
                    // PACKAGE_ID comes from the package row in the same DataObject, so new file
                    // rows refer to the package being added or modified.
                    fileRow.set("PACKAGE_ID", applicationRow.get("PACKAGE_ID"));
                    fileRow.set("URL", filePath);
                    applicationDO.addRow(fileRow);
                }
            }

        }
    }

    public Long getCurrentHTTPRepositoryID() throws APIException {
        try {
            // Looks up the repository row flagged as current. When none exists, every row is
            // unflagged, a new row with the current base directory is added, and that row's ID is
            // returned.
            Criteria criteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "IS_CURRENT_REPO"), Boolean.TRUE, 0);
            DataObject httpRepoDO = ApplicationsUtil.getInstance().getHTTPRepositoryDO(criteria);
            if (httpRepoDO == null || httpRepoDO.isEmpty()) {
                this.deactivateAllHTTPRepositories();
                httpRepoDO = this.addNewHTTPRepository(this.getHTTPBaseDirectory());
            }

            return Long.parseLong(httpRepoDO.getFirstValue("HTTPRepositoryHistory", "HTTP_REPOSITORY_ID").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting current HTTP repository...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    private void deactivateAllHTTPRepositories() throws Exception {
        // No criteria is set, so the update covers every row of HTTPRepositoryHistory.
        UpdateQuery updateHttpRepositoryQuery = new UpdateQueryImpl("HTTPRepositoryHistory");
        updateHttpRepositoryQuery.setUpdateColumn("IS_CURRENT_REPO", Boolean.FALSE);
        OSDCommonUtil.getInstance().getPersistence().update(updateHttpRepositoryQuery);
    }

    private DataObject addNewHTTPRepository(String httpRepoLocation) throws Exception {
        DataObject httpRepoDO = new WritableDataObject();
        Row httpRepoRow = new Row("HTTPRepositoryHistory");
        // Only LOCATION is set here; HTTP_REPOSITORY_ID is read from this DataObject after the
        // add.
        httpRepoRow.set("LOCATION", httpRepoLocation);
        httpRepoDO.addRow(httpRepoRow);

        OSDCommonUtil.getInstance().getPersistence().add(httpRepoDO);
        return httpRepoDO;
    }

    private void logApplicationAddedOrModifiedEvent(Long applicationID, Boolean isModify, User user) {
        try {
            // The name is re-read from the database by ID after the save, so the event shows the
            // stored name.
            String applicationName = OSDCommonUtil.getInstance().getPersistence().get("OSDPackage", new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationID, 0)).getFirstValue("OSDPackage", "PACKAGE_NAME").toString();

            String i18nKey = isModify ? "osd.package.MODIFY_PACKAGE_EVENT"
                    : "osd.package.CREATE_PACKAGE_EVENT";
            Object i18nArgs = "" + applicationName;

            // The event code and message key depend on the mode; the package name is the only
            // message argument.
            int eventCode = isModify ? 10032
                    : 10015;

            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            // Failures are logged and swallowed, so a logging problem does not turn a completed
            // save into an error.
            osdLogger.log(Level.WARNING, "Exception occurred while logging Application added/modified event...", e);
        }
    }

    private void logApplicationDeletedEvent(List applicationNameList, User user) {
        try {
            // Names are joined with commas, for example "Drivers,Tools", into one event for the
            // whole batch.
            StringJoiner applicationNames = new StringJoiner(",");
            for (Object applicationName : applicationNameList) {
                applicationNames.add(applicationName.toString());
            }

            String i18nKey = "osd.package.DELETE_PACKAGE_EVENT";
            Object i18nArgs = applicationNames.toString();
            DCEventLogUtil.getInstance().addEvent(10016, user.getName(), null, i18nKey, i18nArgs, false);

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Application deleted event...", e);
        }
    }

    /**
     * Negative folder or free sizes are reported as "--".
     */
    public Map getApplicationRepositoryDetails(Row applicationRepoRow) {
        Map applicationRepoMap = new HashMap<>();

        applicationRepoMap.put("isDiskSpaceLow", applicationRepoRow.get("IS_LOW_DISK_SPACE"));

        // Sizes are parsed from their string form, so FOLDER_SIZE and FREE_SIZE must each hold an
        // integer. IS_LOW_DISK_SPACE is passed through unchanged.
        Long folderSize = Long.parseLong(applicationRepoRow.get("FOLDER_SIZE").toString());
        String folderSizeStr = folderSize >= 0 ? SYMClientUtil.convertBytesToGBorMB(folderSize) : "--";
        applicationRepoMap.put("totalSpace", folderSizeStr);

        Long freeSize = Long.parseLong(applicationRepoRow.get("FREE_SIZE").toString());
        String freeSizeStr = freeSize >= 0 ? SYMClientUtil.convertBytesToGBorMB(freeSize) : "--";
        applicationRepoMap.put("repositoryFreeSpace", freeSizeStr);

        return applicationRepoMap;
    }

}
