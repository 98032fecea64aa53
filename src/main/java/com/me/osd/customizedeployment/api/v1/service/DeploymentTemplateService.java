/*
 * Validates request maps for OS deployment templates, builds each template with its partition,
 * post-deployment, user, backup and application rows inside one DataObject, stores it, reads a
 * stored template back as a map, and deletes or hides templates. Create and modify share one path:
 * validate the map, set up the version row, add the template details, on modify retarget tasks to
 * the new template, then write and log the event. A modify adds a new template row under the same
 * unique template ID with the version raised by one instead of editing the old row. Several public
 * entry points turn APIException into WebApplicationException, and most internal steps rewrap
 * other failures as GENERIC0005.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.OSDDomainService;
import com.me.osd.common.core.OSDDomainUtil;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.customizedeployment.core.DeploymentUsersUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.server.util.OSDMETrackUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

/**
 * Holds no per-request state: each call builds its own DataObjects and maps, and the fields below
 * are only logger and helper services set once per instance and never reassigned.
 */
public class DeploymentTemplateService {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Helper services used for default naming, image and partition checks, computer-name and
     * domain validation, and user, application and profile-backup lookups.
     */
    OSDCommonService commonService = new OSDCommonService();
    ImagingService imagingService = new ImagingService();
    ComputerSettingsService computerSettingsService = new ComputerSettingsService();
    OSDDomainService osdDomainService = new OSDDomainService();
    DeploymentUsersService deploymentUsersService = new DeploymentUsersService();
    ApplicationsService applicationsService = new ApplicationsService();
    USMTBackupService usmtBackupService = new USMTBackupService();

    /**
     * Reports whether at least one active template exists; a null or empty result, or any
     * exception while reading, yields false instead of an error.
     */
    public Hashtable isDeploymentTemplateCreated() {
        Hashtable hashtable = new Hashtable();
        Boolean isTemplateCreated = Boolean.FALSE;
        try {
            DataObject activeDeploymentTemplatesDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(null);
            isTemplateCreated = (activeDeploymentTemplatesDO != null) ? !activeDeploymentTemplatesDO.isEmpty() : Boolean.FALSE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Deployment Template added status", e);
        }
        hashtable.put("isTemplateCreated", isTemplateCreated);
        return hashtable;
    }

    /**
     * Returns the common service's next default name under the key defaultTemplateName; nothing
     * here checks that name against existing templates.
     */
    public Hashtable getNextDeploymentTemplateName() {
        Hashtable hashtable = new Hashtable();

        hashtable.put("defaultTemplateName", commonService.getNextDefaultName("Template", "template-suffix"));

        return hashtable;
    }

    /**
     * Unlike validateTemplateName, this checks only presence and availability, not the
     * 100-character limit, and returns the answer instead of throwing when the name is taken.
     */
    public Hashtable checkDeploymentTemplateAvailability(String templateName) {
        try {
            if ((templateName == null) || (templateName.isEmpty())) {
                // Thrown inside the try so the catch below turns it into a WebApplicationException
                // carrying the API error response.
                throw new APIException("GENERIC0003", null, new String[] {"templateName"});
            }
            Hashtable outputHash = new Hashtable();
            outputHash.put("isTemplateNameAvailable", isDeploymentTemplateNameAvailable(templateName));
            return outputHash;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }

    }

    /**
     * Returns TRUE or throws, never FALSE, so callers can chain it in boolean expressions and
     * still rely on the exception for failure. Checks run in order: presence, then length, then
     * availability among active templates.
     */
    public Boolean validateTemplateName(String templateName) throws APIException {
        if ((templateName == null) || (templateName.isEmpty())) {
            throw new APIException("GENERIC0003", null, new String[] {"templateName"});
        }
        // Length is counted in Java chars: a 100-char name passes, a 101-char name raises
        // OSDTEMPLATE0009.
        if (templateName.length() > 100) {
            throw new APIException("OSDTEMPLATE0009");
        }
        if (!isDeploymentTemplateNameAvailable(templateName)) {
            throw new APIException("OSDTEMPLATE0001");
        }
        return Boolean.TRUE;
    }

    /**
     * Only active templates are searched, and a null result from the lookup also counts as
     * available.
     */
    public Boolean isDeploymentTemplateNameAvailable(String templateName) {
        Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), templateName, 0, false);
        DataObject templatesDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(templateCriteria);
        return (templatesDO == null) || (templatesDO.isEmpty());
    }

    /**
     * Like validateTemplateName, returns TRUE or throws; a null ID fails before any lookup.
     */
    public Boolean validateTemplateID(Long templateID) throws APIException {
        if (templateID == null) {
            throw new APIException("GENERIC0003", null, new String[] {"templateID"});
        }
        if (!isDeploymentTemplateIDExists(templateID)) {
            throw new APIException("OSDTEMPLATE0002");
        }
        return Boolean.TRUE;
    }

    /**
     * Opposite null handling to the name check: a null or empty result means the ID does not exist
     * among active templates.
     */
    public Boolean isDeploymentTemplateIDExists(Long templateID) {
        Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, 0);
        DataObject templatesDO = DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(templateCriteria);
        return (templatesDO != null) && (!templatesDO.isEmpty());
    }

    /**
     * Builds one entry per configured disk adjustment code, pairing the code with its localized
     * label. Code 0 gets the disable label and 1 the enable label; any other code in the constants
     * would get an empty label. Any failure, label lookup included, becomes a bare
     * WebApplicationException.
     */
    public List<Hashtable> getAvailableDiskAdjustmentActions() {
        try {
            List<Hashtable> diskAdjustmentActionsList = new ArrayList<>();

            for (Integer availableDiskAdjustmentAction : DeploymentTemplateServiceConstants.AVAILABLE_DISK_ADJUSTMENT_ACTIONS) {
                Hashtable diskAdjustmentAction = new Hashtable();
                String diskAdjustmentLabel = "";
                switch (availableDiskAdjustmentAction) {
                case 0:
                    diskAdjustmentLabel = I18N.getMsg("osd.common.DISABLE");
                    break;
                case 1:
                    diskAdjustmentLabel = I18N.getMsg("osd.common.ENABLE");
                    break;
                }
                diskAdjustmentAction.put("diskAdjustmentAction", availableDiskAdjustmentAction);
                diskAdjustmentAction.put("diskAdjustmentActionLabel", diskAdjustmentLabel);
                diskAdjustmentActionsList.add(diskAdjustmentAction);
            }

            return diskAdjustmentActionsList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting available disk adjustment actions...", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Same shape as the disk adjustment list: code 1 gets the shutdown label, 2 the restart label,
     * and any other configured code an empty label.
     */
    public List<Hashtable> getAvailableMachineActions() {
        try {
            List<Hashtable> machineActionsList = new ArrayList<>();

            for (Integer availableMachineAction : DeploymentTemplateServiceConstants.AVAILABLE_MACHINE_ACTIONS) {
                Hashtable machineAction = new Hashtable();
                String machineActionLabel = "";
                switch (availableMachineAction) {
                case 1:
                    machineActionLabel = I18N.getMsg("osd.common.SHUTDOWN");
                    break;
                case 2:
                    machineActionLabel = I18N.getMsg("osd.common.RESTART");
                    break;
                }
                machineAction.put("machineAction", availableMachineAction);
                machineAction.put("machineActionLabel", machineActionLabel);
                machineActionsList.add(machineAction);
            }

            return machineActionsList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting available Post deployment machine actions...", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Rebuilds the whole action list on every call and returns the label of the first entry whose
     * code equals the argument, or "--" when none matches, e.g. code 3 with only 1 and 2
     * configured gives "--". The comparison unboxes machineAction, so values are compared, not
     * references.
     */
    private String getMachineActionLabel(Integer machineAction) {
        String machineActionLabel = "--";
        List<Hashtable> machineActionsList = getAvailableMachineActions();
        for (Hashtable machineActionHash : machineActionsList) {
            if (Integer.parseInt(machineActionHash.get("machineAction").toString()) == machineAction) {
                machineActionLabel = machineActionHash.get("machineActionLabel").toString();
                break;
            }
        }
        return machineActionLabel;
    }

    /**
     * Same shape as the other action lists: code 0 gets the retain-existing-SID label, 1 the
     * generate-new-SID label, other codes an empty label.
     */
    public List<Hashtable> getAvailableSIDActions() {
        try {
            List<Hashtable> sidActionsList = new ArrayList<>();

            for (Integer availableSIDAction : DeploymentTemplateServiceConstants.AVAILABLE_SID_ACTIONS) {
                Hashtable sidAction = new Hashtable();
                String sidActionLabel = "";
                switch (availableSIDAction) {
                case 0:
                    sidActionLabel = I18N.getMsg("osd.deployment.template.RETAIN_EXISTING_SID");
                    break;
                case 1:
                    sidActionLabel = I18N.getMsg("osd.deployment.template.GENERATE_NEW_SID");
                    break;
                }
                sidAction.put("sidAction", availableSIDAction);
                sidAction.put("sidActionLabel", sidActionLabel);
                sidActionsList.add(sidAction);
            }

            return sidActionsList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting available Post deployment SID actions...", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Same lookup as getMachineActionLabel, over the SID actions, with the same "--" fallback.
     */
    private String getSIDActionLabel(Integer sidAction) {
        String sidActionLabel = "--";
        List<Hashtable> sidActionsList = getAvailableSIDActions();
        for (Hashtable sidActionHash : sidActionsList) {
            if (Integer.parseInt(sidActionHash.get("sidAction").toString()) == sidAction) {
                sidActionLabel = sidActionHash.get("sidActionLabel").toString();
                break;
            }
        }
        return sidActionLabel;
    }

    /**
     * Runs the full create or modify flow and reports the outcome under templateCreatedStatus or
     * templateModifiedStatus. A false status comes back only when validation returns false, which
     * happens when the image check says the partitions are not image partitions; every other
     * rejection throws. Rows are collected in memory and written only after versioning, details
     * and task remapping succeed, apart from the domain user update made in
     * addDomainUsersToTemplate.
     */
    public Hashtable createOrModifyDeploymentTemplate(Map deploymentTemplateMap, User user, Boolean isModify) {
        try {
            Hashtable deploymentTemplateStatusHash = new Hashtable();
            String deploymentTemplateStatus = isModify ? "templateModifiedStatus" : "templateCreatedStatus";

            if (validateDeploymentTemplateMap(deploymentTemplateMap, isModify)) {
                // Empty DataObject that collects every new row: the version row on create, the new
                // template row, and all its child rows.
                DataObject templateDO = OSDCommonUtil.getInstance().getPersistence().constructDataObject();

                // Must run before the details step, which copies the unique template ID and the
                // version number from the DataObject returned here.
                DataObject templateVersionDO = handleTemplateVersioning(templateDO, deploymentTemplateMap, isModify);

                addDeploymentTemplateDetails(templateDO, templateVersionDO, deploymentTemplateMap, user);

                // Remapping runs only on modify and reads the new template's ID from templateDO
                // before it is added; the task rows are written only after that add.
                DataObject templateUsedTaskDO = isModify ? handleTemplateMappingToTask(templateDO, deploymentTemplateMap) : null;

                // On create the version row already lives in templateDO, so only a modify needs
                // this separate update, which stores the raised version number and the STATUS 2
                // set on the previous template data.
                if ((templateVersionDO != null) && (isModify)) {
                    OSDCommonUtil.getInstance().getPersistence().update(templateVersionDO);
                }

                // One add writes the new template together with all collected child rows.
                OSDCommonUtil.getInstance().getPersistence().add(templateDO);

                if (templateUsedTaskDO != null) {
                    OSDCommonUtil.getInstance().getPersistence().update(templateUsedTaskDO);
                }

                deploymentTemplateStatusHash.put(deploymentTemplateStatus, Boolean.TRUE);
                // Read from templateDO after the add, so the response carries the ID of the
                // template just stored.
                deploymentTemplateStatusHash.put("templateID", templateDO.getFirstValue("DeploymentTemplate", "TEMPLATE_ID"));
                // Logging runs last and catches its own errors, so a logging failure never turns a
                // stored template into an error response.
                logDeploymentTemplateCreatedOrModifiedEvent(templateDO, isModify, user);

            } else {
                osdLogger.log(Level.WARNING, "Not a valid Deployment Template to create/modify");
                deploymentTemplateStatusHash.put(deploymentTemplateStatus, Boolean.FALSE);
            }
            return deploymentTemplateStatusHash;
        } catch (APIException e) {
            // APIException keeps its code in the response body; any other failure becomes a
            // WebApplicationException with no error body.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while creating/modifying Deployment Template..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Every validator called here returns TRUE or throws, so isValidTemplate is still TRUE when
     * the image check starts and the only false result comes from that check.
     */
    private Boolean validateDeploymentTemplateMap(Map deploymentTemplateMap, Boolean isModify) throws APIException {

        Boolean isValidTemplate = validateTemplateParamsForCreationOrModification(deploymentTemplateMap, isModify);

        // Precedence groups these as (isValidTemplate && isModify) ? ... : ..., so the ID is
        // validated only on modify and the name only on create; a modify skips the name
        // availability check.
        isValidTemplate = isValidTemplate && isModify ? validateTemplateID(Long.parseLong(deploymentTemplateMap.get("templateID").toString()))
                : isValidTemplate;

        isValidTemplate = isValidTemplate && !isModify ? validateTemplateName(deploymentTemplateMap.get("templateName").toString()) : isValidTemplate;

        // The casts assume diskInfo is a map holding a list of partition maps; presence was
        // checked earlier but not type, so a wrong type or a non-numeric imageID throws and the
        // caller reports a generic WebApplicationException.
        Long imageID = Long.parseLong(deploymentTemplateMap.get("imageID").toString());
        Map diskInfoMap = (Map) deploymentTemplateMap.get("diskInfo");
        List<Map> partitionsList = (ArrayList<Map>) diskInfoMap.get("partitions");
        // Partition IDs are collected exactly as they arrived in the request, without conversion
        // to Long.
        List partitionIDsList = new ArrayList<Long>();
        for (Map partitionMap : partitionsList) {
            partitionIDsList.add(partitionMap.get("partitionID"));
        }

        if (isValidTemplate) {
            // The image service result supplies three flags: whether the listed partitions are
            // image partitions, whether the image has an OS partition, and whether that OS
            // partition is encrypted.
            Map imagePartitionResponseMap = imagingService.validateSuccessfulImageWithPartitions(imageID, partitionIDsList);
            Boolean isImagePartition = Boolean.parseBoolean(imagePartitionResponseMap.get("isImagePartitions").toString());
            Boolean isOSPartition = Boolean.parseBoolean(imagePartitionResponseMap.get("isOSPartition").toString());
            Boolean isEncryptedOSPartition = Boolean.parseBoolean(imagePartitionResponseMap.get("isEncryptedOSPartition").toString());
            if (deploymentTemplateMap.containsKey("postDeploymentActions")) {
                Map postDeploymentMap = (Map) deploymentTemplateMap.get("postDeploymentActions");
                // Post-deployment actions count as provided only when the map holds more than six
                // entries, e.g. seven keys; with six or fewer, neither OS partition rule below
                // applies.
                Boolean isPostDeploymentActionsProvided = postDeploymentMap.size() > 6;
                // Provided post-deployment actions need an OS partition in the image
                // (OSDTEMPLATE0011) and cannot target an encrypted one (OSDTEMPLATE0012).
                if (!isOSPartition && isPostDeploymentActionsProvided) {
                    throw new APIException("OSDTEMPLATE0011");
                }
                if (isEncryptedOSPartition && isPostDeploymentActionsProvided) {
                    throw new APIException("OSDTEMPLATE0012");
                }
            }

            // isValidTemplate is TRUE at this point, so the result becomes the image partition
            // flag.
            isValidTemplate = isValidTemplate ? isImagePartition : isValidTemplate;
        }

        return isValidTemplate;
    }

    /**
     * Returns TRUE or throws. Keys are checked in a fixed order and only the first missing one is
     * reported: templateID (modify only), templateName, imageID, diskInfo, then partitions and
     * isDiskErase inside diskInfo. templateName is required on modify as well.
     */
    private Boolean validateTemplateParamsForCreationOrModification(Map deploymentTemplateMap, Boolean isModify) throws APIException {
        if (deploymentTemplateMap.isEmpty()) {
            // An empty body is rejected before any key check.
            throw APIException.noDataAvailable();
        }

        String missingParam = ((isModify) && (!deploymentTemplateMap.containsKey("templateID"))) ? "templateID" : (!deploymentTemplateMap
                .containsKey("templateName")) ? "templateName" : (!deploymentTemplateMap.containsKey("imageID")) ? "imageID" : (!deploymentTemplateMap
                .containsKey("diskInfo")) ? "diskInfo" : null;

        if (missingParam == null) {
            // Reached only when diskInfo is present; a diskInfo value that is not a map fails this
            // cast.
            Map diskInfoMap = (Map) deploymentTemplateMap.get("diskInfo");
            missingParam = (!diskInfoMap.containsKey("partitions")) ? "partitions" : (!diskInfoMap.containsKey("isDiskErase")) ? "isDiskErase" : null;
        }

        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[] {missingParam});
        }
        return Boolean.TRUE;
    }

    /**
     * Prepares the version data for both modes and returns the DataObject from which the caller
     * reads the unique template ID and the version. On create the version starts at 1; on modify
     * the stored version is raised by one, e.g. 3 becomes 4.
     */
    private DataObject handleTemplateVersioning(DataObject templateDO, Map deploymentTemplateMap, Boolean isModify) throws APIException {
        DataObject templateVersionDO = null;
        try {
            if (!isModify) {// create template
                Row templateVersionRow = new Row("DeploymentTemplateVersion");
                templateVersionRow.set("CURRENT_VERSION", 1);
                templateDO.addRow(templateVersionRow);
                // On create the returned DataObject holds the version row taken from templateDO,
                // giving addDeploymentTemplateDetails the same lookup as on modify; it is never
                // written on its own.
                templateVersionDO = OSDCommonUtil.getInstance().getPersistence().constructDataObject();
                templateVersionDO.addRow(templateDO.getRow("DeploymentTemplateVersion"));
            } else {// modify template
                Long templateID = Long.valueOf(deploymentTemplateMap.get("templateID").toString());
                templateVersionDO = DeploymentTemplateUtil.getInstance().getTemplateVersionDO(templateID);

                if (templateVersionDO == null) {
                    // Because the catch below takes every Exception, this error reaches the caller
                    // rewrapped as GENERIC0005 with this exception's message.
                    throw new APIException("OSDTEMPLATE0002");
                }

                // The previous template data held in the version DataObject gets STATUS 2, while
                // the new template row is later given STATUS 1.
                templateVersionDO.set("DeploymentTemplate", "STATUS", 2);
                Row templateVersionRow = templateVersionDO.getFirstRow("DeploymentTemplateVersion");
                // The cast assumes CURRENT_VERSION is held as an Integer; any other type fails and
                // is rewrapped as GENERIC0005.
                templateVersionRow.set("CURRENT_VERSION", ((Integer) templateVersionRow.get("CURRENT_VERSION")) + 1);
                templateVersionDO.updateRow(templateVersionRow);
            }
            return templateVersionDO;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while handling Template versioning..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Builds the template row and its partition rows from the request, checking ranges on the way,
     * then adds post-deployment rows when that key is present. Child rows take TEMPLATE_ID from
     * the unsaved template row, linking them inside templateDO before anything is stored. Every
     * check throws before the caller writes templateDO.
     */
    private void addDeploymentTemplateDetails(DataObject templateDO, DataObject templateVersionDO, Map deploymentTemplateMap, User user) throws APIException {

        Row templateRow = null;
        try {
            templateRow = new Row("DeploymentTemplate");
            templateRow.set("UNIQUE_TEMPLATE_ID", templateVersionDO.getFirstValue("DeploymentTemplateVersion", "UNIQUE_TEMPLATE_ID"));
            templateRow.set("VERSION", templateVersionDO.getFirstValue("DeploymentTemplateVersion", "CURRENT_VERSION"));
            // On modify the name and image come from the request, not from the previous version,
            // so the new row can carry a different name or image.
            templateRow.set("TEMPLATE_NAME", deploymentTemplateMap.get("templateName"));
            templateRow.set("IMAGE_ID", deploymentTemplateMap.get("imageID"));

            Map diskInfoMap = (Map) deploymentTemplateMap.get("diskInfo");
            Boolean isDiskErase = Boolean.parseBoolean(diskInfoMap.get("isDiskErase").toString());
            // Erase mode is stored as DEPLOYMENT_TYPE 1 and partition mode as 0; getDiskInfo and
            // the event logger read it back the same way.
            templateRow.set("DEPLOYMENT_TYPE", isDiskErase ? 1 : 0);
            List partitionsList = (ArrayList) diskInfoMap.get("partitions");
            for (Object partitionObj : partitionsList) {
                Map<String, Object> partitionMap = (HashMap) partitionObj;
                Row partitionsRow = new Row("DeploymentPartitions");
                partitionsRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                partitionsRow.set("PARTITION_ID", partitionMap.get("partitionID"));
                templateDO.addRow(partitionsRow);

                // Per-partition settings exist only in partition mode; in erase mode any
                // isPartitionOverwrite or partitionNumber keys are ignored.
                if (!isDiskErase) {
                    Row partitionSettingsRow = new Row("PartitionSettings");
                    partitionSettingsRow.set("DEPLOYMENT_PARTITION_ID", partitionsRow.get("DEPLOYMENT_PARTITION_ID"));
                    // Preference defaults to 0 when isPartitionOverwrite is absent;
                    // Boolean.parseBoolean gives 1 only for "true" in any case, and any other
                    // value, a non-boolean string included, gives 0.
                    int partitionPreference = 0;
                    if (partitionMap.containsKey("isPartitionOverwrite")) {
                        Boolean isPartitionOverwrite = Boolean.parseBoolean(partitionMap.get("isPartitionOverwrite").toString());
                        partitionPreference = isPartitionOverwrite ? 1 : 0;
                        int finalPartitionPreference = partitionPreference;
                        // Only 0 or 1 can come out of the boolean above, so this rejects a value
                        // only when PARTITION_DEPLOYMENT_PREFERENCES omits it; the lambda needs
                        // the effectively final copy.
                        if (IntStream.of(DeploymentTemplateServiceConstants.PARTITION_DEPLOYMENT_PREFERENCES).noneMatch(x -> x == finalPartitionPreference)) {
                            throw new APIException("OSDTEMPLATE0005");
                        }
                    }
                    // -1 marks no target partition and is kept unless the preference is 1.
                    int targetPartitionNumber = -1;
                    if (partitionPreference == 1) {
                        if (!partitionMap.containsKey("partitionNumber")) {
                            throw new APIException("GENERIC0003", null, new String[] {"partitionNumber"});
                        }
                        targetPartitionNumber = Integer.parseInt(partitionMap.get("partitionNumber").toString());
                        // Accepted range is 1 to 128 inclusive: partitionNumber 128 passes, 0 or
                        // 129 raises OSDTEMPLATE0006.
                        if (!(targetPartitionNumber >= 1 && targetPartitionNumber <= 128)) {
                            throw new APIException("OSDTEMPLATE0006");
                        }
                    }
                    partitionSettingsRow.set("PARTITION_TYPE", partitionPreference);
                    partitionSettingsRow.set("TARGET_PARTITION_NUMBER", targetPartitionNumber);
                    templateDO.addRow(partitionSettingsRow);
                }
            }

            // Disk number defaults to 0 when absent and must lie in 0 to 128 inclusive, e.g. 129
            // raises OSDTEMPLATE0003. It is checked after the partition rows are added, which
            // leaves nothing behind because templateDO is not yet written.
            int targetDiskNumber = 0;
            if (diskInfoMap.containsKey("diskNumber")) {
                targetDiskNumber = Integer.parseInt(diskInfoMap.get("diskNumber").toString());
                if (!(targetDiskNumber >= 0 && targetDiskNumber <= 128)) {
                    throw new APIException("OSDTEMPLATE0003");
                }
            }
            templateRow.set("TARGET_DISK", targetDiskNumber);

            // Adjustment defaults to 1 and must appear in AVAILABLE_DISK_ADJUSTMENT_ACTIONS; only
            // 1 is stored as true, so any other accepted code, such as 0, is stored as false.
            int diskAdjustmentAction = 1;
            if (diskInfoMap.containsKey("diskAdjustmentAction")) {
                diskAdjustmentAction = Integer.parseInt(diskInfoMap.get("diskAdjustmentAction").toString());
                int finalDiskAdjustmentAction = diskAdjustmentAction;
                if (IntStream.of(DeploymentTemplateServiceConstants.AVAILABLE_DISK_ADJUSTMENT_ACTIONS).noneMatch(x -> x == finalDiskAdjustmentAction)) {
                    throw new APIException("OSDTEMPLATE0004");
                }
            }
            Boolean diskAdjustment = (diskAdjustmentAction == 1) ? Boolean.TRUE : Boolean.FALSE;
            templateRow.set("TARGET_DISK_ADJUSTMENT", diskAdjustment);

            // Creation and update times come from two separate clock reads, so they may differ
            // slightly.
            templateRow.set("CREATED_BY", user.getLoginID());
            templateRow.set("CREATED_TIME", System.currentTimeMillis());
            templateRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            // New rows start with STATUS 1; a later modify sets the previous version to 2 and a
            // hiding delete sets 0.
            templateRow.set("STATUS", 1);

            // Added before post-deployment handling, which also sets DELETE_EXISITING_USERS on
            // this same row object.
            templateDO.addRow(templateRow);

            if (deploymentTemplateMap.containsKey("postDeploymentActions")) {
                addPostDeploymentDetails(templateRow, templateDO, (Map) deploymentTemplateMap.get("postDeploymentActions"));
            }

        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Deployment Template Details..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Builds the PostDeploymentActions row and, depending on which keys are present, its computer
     * name, domain, OU, user, profile backup and application child rows. Each child copies this
     * row's ACTIONS_ID, and the row itself is added last.
     */
    private void addPostDeploymentDetails(Row templateRow, DataObject templateDO, Map postDeploymentMap) throws APIException {
        try {
            if (!postDeploymentMap.containsKey("retainTemplateSettings")) {
                throw new APIException("GENERIC0003", null, new String[] {"retainTemplateSettings"});
            }

            Row postDeploymentRow = new Row("PostDeploymentActions");
            postDeploymentRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
            // retainTemplateSettings must arrive as a Boolean; a string fails the cast and is
            // reported as GENERIC0005. The flag is stored inverted: true gives
            // COMPUTER_SETTING_OVERRIDE 0, false gives 1.
            postDeploymentRow.set("COMPUTER_SETTING_OVERRIDE", ((Boolean) postDeploymentMap.get("retainTemplateSettings")) ? 0 : 1);

            // Machine action defaults to 2 and SID action to 0 when absent; a supplied value must
            // appear in the matching constants list or raises OSDTEMPLATE0007 or OSDTEMPLATE0008.
            int machineAction = 2;
            if (postDeploymentMap.containsKey("machineAction")) {
                machineAction = Integer.parseInt(postDeploymentMap.get("machineAction").toString());
                int finalMachineAction = machineAction;
                if (IntStream.of(DeploymentTemplateServiceConstants.AVAILABLE_MACHINE_ACTIONS).noneMatch(x -> x == finalMachineAction)) {
                    throw new APIException("OSDTEMPLATE0007");
                }
            }
            postDeploymentRow.set("MACHINE_ACTION", machineAction);

            int sidAction = 0;
            if (postDeploymentMap.containsKey("sidAction")) {
                sidAction = Integer.parseInt(postDeploymentMap.get("sidAction").toString());
                int finalSidAction = sidAction;
                if (IntStream.of(DeploymentTemplateServiceConstants.AVAILABLE_SID_ACTIONS).noneMatch(x -> x == finalSidAction)) {
                    throw new APIException("OSDTEMPLATE0008");
                }
            }
            postDeploymentRow.set("SID_ACTION", sidAction);

            int computerNameAction = 0;
            // Manual naming is stored as 1 only for a value parsing as true; absent or other
            // values store 0.
            if (postDeploymentMap.containsKey("assignComputerNameManually")) {
                computerNameAction = Boolean.parseBoolean(postDeploymentMap.get("assignComputerNameManually").toString()) ? 1 : 0;
            }
            postDeploymentRow.set("MANUAL_COMPUTER_NAME", computerNameAction);

            // The target computer row is built only when a computer name or domain is given; an
            // ouInfo sent without domainInfo is ignored.
            if (postDeploymentMap.containsKey("computerName") || postDeploymentMap.containsKey("domainInfo")) {
                Row targetComputerRow = new Row("TargetComputerDetails");
                targetComputerRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));

                if (postDeploymentMap.containsKey("computerName")) {
                    String computerName = postDeploymentMap.get("computerName").toString();
                    // The name is validated as a pattern first, then the same string fills both
                    // name columns and a new dynamic pattern row whose last generated name starts
                    // empty.
                    computerSettingsService.validateComputerNamePattern(computerName);
                    targetComputerRow.set("SET_COMPUTER_NAME", computerName);
                    targetComputerRow.set("COMPUTER_FULL_NAME", computerName);
                    Row machineDynamicNameRow = new Row("DynamicMachinePattern");
                    machineDynamicNameRow.set("MACHINE_PATTERN_NAME", computerName);
                    machineDynamicNameRow.set("LAST_MACHINE_NAME", "");
                    machineDynamicNameRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                    templateDO.addRow(machineDynamicNameRow);
                }

                if (postDeploymentMap.containsKey("domainInfo")) {
                    Map domainDetailsMap = (Map) postDeploymentMap.get("domainInfo");
                    // The domain must pass the existing-domain check, and a credentialID is
                    // required and checked together with the domain ID before either is stored.
                    osdDomainService.validateExistingDomain(domainDetailsMap);
                    Long domainID = Long.parseLong(domainDetailsMap.get("domainID").toString());
                    targetComputerRow.set("SET_DOMAIN_ID", domainID);

                    if (!domainDetailsMap.containsKey("credentialID")) {
                        throw new APIException("GENERIC0003", null, new String[] {"credentialID"});
                    }
                    Long credentialID = Long.parseLong(domainDetailsMap.get("credentialID").toString());
                    osdDomainService.validateExistingDomainCredential(domainID, credentialID);
                    targetComputerRow.set("SET_CREDENTIAL_ID", credentialID);
                }
                // Added after its domain fields are set; the OU mapping below links to the actions
                // row, not to this row.
                templateDO.addRow(targetComputerRow);

                if (postDeploymentMap.containsKey("domainInfo") && postDeploymentMap.containsKey("ouInfo")) {
                    Map domainDetailsMap = (Map) postDeploymentMap.get("domainInfo");
                    Map ouMap = (Map) postDeploymentMap.get("ouInfo");

                    // These keys are read without presence checks here; a missing one throws
                    // NullPointerException, reported as GENERIC0005.
                    String domainName = domainDetailsMap.get("domainName").toString();
                    Boolean isADDomain = Boolean.parseBoolean(domainDetailsMap.get("isADDomain").toString());

                    String ouName = ouMap.get("ouName").toString();
                    String ouDistinguishedName = ouMap.get("distinguishedName").toString();

                    osdDomainService.validateDomainOUName(domainName, ouName, isADDomain);

                    // An OU with the same name and distinguished name is reused; otherwise a new
                    // DomainOU row is added to templateDO and stored with the template.
                    DataObject domainOUDO = OSDDomainUtil.getInstance().getDomainOUDO(ouName, ouDistinguishedName);
                    Row domainOURow;
                    if (domainOUDO.isEmpty()) {
                        domainOURow = new Row("DomainOU");
                        domainOURow.set("OU_LABEL_NAME", ouName);
                        domainOURow.set("OU_DISTINGUISHED_NAME", ouDistinguishedName);
                        templateDO.addRow(domainOURow);
                    } else {
                        domainOURow = domainOUDO.getFirstRow("DomainOU");
                    }

                    Row ouMappingRow = new Row("DomainOUToTemplateMapping");
                    ouMappingRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
                    ouMappingRow.set("DOMAIN_OU_ID", domainOURow.get("DOMAIN_OU_ID"));
                    templateDO.addRow(ouMappingRow);
                }
            }

            if (postDeploymentMap.containsKey("userAccounts")) {
                Map userAccountsMap = (Map) postDeploymentMap.get("userAccounts");

                if (!userAccountsMap.containsKey("deleteExistingUsers")) {
                    throw new APIException("GENERIC0003", null, new String[] {"deleteExistingUsers"});
                }
                // deleteExistingUsers is stored on the template row as given, without parsing.
                templateRow.set("DELETE_EXISITING_USERS", userAccountsMap.get("deleteExistingUsers"));
                // The whole post-deployment map is passed because domain users also need
                // domainInfo from it.
                addUserAccountsToTemplate(postDeploymentMap, templateDO, postDeploymentRow);
            }

            if (postDeploymentMap.containsKey("userProfileBackup")) {
                Map userProfileBackupMap = (Map) postDeploymentMap.get("userProfileBackup");

                // Profile backup data is validated by the backup service before any row is built.
                usmtBackupService.validateUserProfiles(userProfileBackupMap);

                addUserProfileBackupToTemplate(userProfileBackupMap, templateDO, postDeploymentRow);
            }

            if (postDeploymentMap.containsKey("applications")) {
                Map applicationsMap = (Map) postDeploymentMap.get("applications");
                addApplicationsToTemplate(templateDO, postDeploymentRow, applicationsMap);
            }

            // Added last, after every child row has copied its ACTIONS_ID.
            templateDO.addRow(postDeploymentRow);

        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Post Deployment Template Details..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Adds one profile mapping row per listed profile, an optional password row per profile, and
     * one backup link row when the list is non-empty; an empty list adds no rows at all.
     */
    private void addUserProfileBackupToTemplate(Map userProfileBackupMap, DataObject templateDO, Row postDeploymentRow) throws Exception {
        String missingParam = (!userProfileBackupMap.containsKey("userProfiles")) ? "userProfiles" : null;

        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[] {missingParam});
        }

        List userProfilesList = (ArrayList) userProfileBackupMap.get("userProfiles");

        for (Object userProfile : userProfilesList) {
            Map userProfileMap = (Map) userProfile;
            Row userProfileRow = new Row("UserProfileToTemplateRel");
            userProfileRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
            userProfileRow.set("USMT_BACKUP_USER_ID", userProfileMap.get("backupUserID"));

            if (userProfileMap.containsKey("password")) {
                Row usmtUserPasswordRow = new Row("TemplateUsmtUserPassword");
                // The password row links to the mapping row's ID before either row is added; the
                // password value is stored as received.
                usmtUserPasswordRow.set("USER_PROFILE_MAPPING_ID", userProfileRow.get("USER_PROFILE_MAPPING_ID"));
                usmtUserPasswordRow.set("USMT_USER_PASSWORD", userProfileMap.get("password"));
                templateDO.addRow(usmtUserPasswordRow);
            }

            templateDO.addRow(userProfileRow);
        }

        // The backup link uses backupID from the request; with no profiles it is skipped, so no
        // backup is tied to the template.
        if (!userProfilesList.isEmpty()) {
            Row usmtTemplateRelRow = new Row("USMTBackupToTemplateRel");
            usmtTemplateRelRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
            usmtTemplateRelRow.set("USMT_BACKUP_ID", userProfileBackupMap.get("backupID"));
            templateDO.addRow(usmtTemplateRelRow);
        }
    }

    /**
     * Local users are added when localUsers is present; domain users only when both domainUsers
     * and the post-deployment domainInfo are present, so domain users sent without a domain add no
     * rows.
     */
    private void addUserAccountsToTemplate(Map postDeploymentMap, DataObject templateDO, Row postDeploymentRow) throws Exception {
        String missingParam = (!postDeploymentMap.containsKey("userAccounts")) ? "userAccounts" : null;

        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[] {missingParam});
        }

        Map userAccountsMap = (Map) postDeploymentMap.get("userAccounts");

        if (userAccountsMap.containsKey("localUsers")) {
            addLocalUsersToTemplate(templateDO, postDeploymentRow, userAccountsMap);
        }

        if (userAccountsMap.containsKey("domainUsers") && postDeploymentMap.containsKey("domainInfo")) {
            addDomainUsersToTemplate(templateDO, postDeploymentRow, userAccountsMap, postDeploymentMap);
        }
    }

    /**
     * Requires localUsers with a userIDs list, validates the whole list through the users service,
     * then adds one mapping row per ID in list order.
     */
    private void addLocalUsersToTemplate(DataObject templateDO, Row postDeploymentRow, Map userAccountsMap) throws APIException {
        try {
            if (!userAccountsMap.containsKey("localUsers")) {
                throw new APIException("GENERIC0003", null, new String[] {"localUsers"});
            }

            Map localUserMap = (Map) userAccountsMap.get("localUsers");

            if (!localUserMap.containsKey("userIDs")) {
                throw new APIException("GENERIC0003", null, new String[] {"userIDs"});
            }

            List localUserIDList = (ArrayList) localUserMap.get("userIDs");
            deploymentUsersService.validateDeploymentUserIDList(localUserIDList);
            for (Object localUserID : localUserIDList) {
                Row userRow = new Row("UsersToTemplateMapping");
                userRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
                userRow.set("DEPLOYMENT_USER_ID", localUserID);
                templateDO.addRow(userRow);
            }

        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding local users to template..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Checks for domainUsers and domainInfo, validates the domain and the user names against it,
     * then hands the list to the public overload, which is chosen because the third argument is a
     * List.
     */
    private void addDomainUsersToTemplate(DataObject templateDO, Row postDeploymentRow, Map userAccountsMap, Map postDeploymentMap) throws Exception {
        String missingParam = (!userAccountsMap.containsKey("domainUsers")) ? "domainUsers" : (!postDeploymentMap.containsKey("domainInfo")) ? "domainInfo"
                : null;

        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[] {missingParam});
        }

        Map domainDetailsMap = (Map) postDeploymentMap.get("domainInfo");
        List domainUsersList = (ArrayList) userAccountsMap.get("domainUsers");
        osdDomainService.validateExistingDomain(domainDetailsMap);
        deploymentUsersService.validateDomainUserName(domainUsersList, domainDetailsMap);

        addDomainUsersToTemplate(templateDO, postDeploymentRow, domainUsersList, domainDetailsMap);
    }

    /**
     * For each user, looks for a stored domain account matching the domain name, DNS name, user
     * name and group name. An unmatched user becomes a new account row in templateDO; a matched
     * one gets the request's GUID. Either way a mapping row links the account to the actions row.
     */
    public void addDomainUsersToTemplate(DataObject templateDO, Row postDeploymentRow, List domainUsersList, Map domainDetailsMap) throws APIException {
        try {
            // All stored domain accounts are loaded once with no criteria and searched in memory
            // for each user.
            DataObject domainUsersDO = DeploymentUsersUtil.getInstance().getDomainUsersDO(null);

            String domainName = domainDetailsMap.get("domainName").toString();
            String adDomainName = domainDetailsMap.get("adDomainName").toString();

            // Each entry must hold userName, groupName and guid, and domainInfo must hold
            // domainName and adDomainName; a missing key throws NullPointerException, which this
            // catch does not take, and when reached from addPostDeploymentDetails it is reported
            // as GENERIC0005.
            Iterator domainUsersIte = domainUsersList.iterator();
            while (domainUsersIte.hasNext()) {
                Map domainUserMap = (Map) domainUsersIte.next();
                String domainUserName = domainUserMap.get("userName").toString();
                String domainGroupName = domainUserMap.get("groupName").toString();
                String guid = domainUserMap.get("guid").toString();

                Row domainUserRow = new Row("DomainUserAccounts");
                domainUserRow.set("DOMAIN_NAME", domainName);
                domainUserRow.set("DOMAIN_DNS_NAME", adDomainName);
                domainUserRow.set("USER_ACCOUNT_NAME", domainUserName);
                domainUserRow.set("USER_ACCOUNT_GROUP_NAME", domainGroupName);

                // The lookup uses the partly filled row before the GUID is set on it.
                if (domainUsersDO.getRow("DomainUserAccounts", domainUserRow) == null) {
                    domainUserRow.set("USER_ACCOUNT_GUID", guid);
                    templateDO.addRow(domainUserRow);
                } else {
                    domainUserRow = domainUsersDO.getRow("DomainUserAccounts", domainUserRow);
                    domainUserRow.set("USER_ACCOUNT_GUID", guid);
                    // This writes the whole domain account DataObject at once, ahead of and apart
                    // from the later add of templateDO, so the GUID change stays even if the
                    // template is never stored.
                    OSDCommonUtil.getInstance().getPersistence().update(domainUsersDO);
                }

                Row userRow = new Row("DomainUsersToTemplateMapping");
                userRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
                userRow.set("DOMAIN_USER_ACCOUNT_ID", domainUserRow.get("DOMAIN_USER_ACCOUNT_ID"));
                templateDO.addRow(userRow);
            }

        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Domain users to Template", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    private void addApplicationsToTemplate(DataObject templateDO, Row postDeploymentRow, Map applicationsMap) throws APIException {
        try {
            if (!applicationsMap.containsKey("applicationsIDs")) {
                throw new APIException("GENERIC0003", null, new String[] {"applicationsIDs"});
            }

            List applicationIDList = (ArrayList) applicationsMap.get("applicationsIDs");
            applicationsService.validateApplicationIDList(applicationIDList);
            for (Object applicationID : applicationIDList) {
                Row applicationRow = new Row("PackageToTemplateMapping");
                applicationRow.set("ACTIONS_ID", postDeploymentRow.get("ACTIONS_ID"));
                applicationRow.set("PACKAGE_ID", applicationID);
                templateDO.addRow(applicationRow);
            }

        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding applications to template..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Used only on modify: loads tasks tied to the previous template ID and sets their TEMPLATE_ID
     * to the new template's; a null or empty result is returned as is, and the caller skips the
     * update only when it is null.
     */
    private DataObject handleTemplateMappingToTask(DataObject templateDO, Map deploymentTemplateMap) throws APIException {
        try {
            Long templateID = Long.valueOf(deploymentTemplateMap.get("templateID").toString());
            DataObject templateUsedTaskDO = DeploymentTemplateUtil.getInstance().getTemplateUsedTaskDO(templateID);
            if ((templateUsedTaskDO != null) && (!templateUsedTaskDO.isEmpty())) {
                templateUsedTaskDO.set("OSDDeploymentTaskInfo", "TEMPLATE_ID", templateDO.getFirstValue("DeploymentTemplate", "TEMPLATE_ID"));
            }
            return templateUsedTaskDO;
        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while mapping template to task..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Single-ID form: wraps the ID in a list and reuses the batch delete, turning APIException
     * into a WebApplicationException.
     */
    public Map deleteDeploymentTemplate(Long templateID, User user) {
        try {
            List templateIDList = new ArrayList();
            templateIDList.add(templateID);

            return deleteDeploymentTemplate(templateIDList, user);

        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Batch form for a request body: templateIDs must be present and hold a list; any other type
     * fails the cast and escapes the APIException catch here.
     */
    public Map deleteDeploymentTemplate(Map deploymentTemplateMap, User user) {
        try {
            if (!deploymentTemplateMap.containsKey("templateIDs")) {
                throw new APIException("GENERIC0003", null, new String[] {"templateIDs"});
            }

            List templateIDList = (ArrayList) deploymentTemplateMap.get("templateIDs");

            return deleteDeploymentTemplate(templateIDList, user);

        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Decides for each requested ID whether to delete or hide every version sharing its unique
     * template ID, then applies all hides and deletes after the loop. Any unknown ID, or any
     * template in a task with COMMITTED 0, aborts the whole batch before anything changes. Hiding
     * sets STATUS 0 and keeps the rows; deleting removes them along with their task rows marked
     * COMMITTED -1.
     */
    public Map deleteDeploymentTemplate(List templateIDList, User user) throws APIException {
        try {
            Map deleteResponseMap = new HashMap();
            List templatesToDelete = new ArrayList();
            List templatesToHide = new ArrayList();

            // Loads all requested rows with one query, then matches each ID against them in
            // memory.
            Criteria templateListCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateIDList.toArray(), 8);
            DataObject templateDO = DeploymentTemplateUtil.getInstance().getDeploymentTemplatesDO(templateListCriteria);

            for (Object templateID : templateIDList) {
                Row templateRow = templateDO.getRow("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, 0));
                if (templateRow == null) {
                    throw new APIException("OSDTEMPLATE0002");
                }
                // All versions sharing this template's UNIQUE_TEMPLATE_ID are handled together,
                // e.g. deleting version 4 also deletes or hides versions 1 to 3.
                Criteria uniqueTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "UNIQUE_TEMPLATE_ID"), templateRow.get("UNIQUE_TEMPLATE_ID"),
                        0);
                DataObject uniqueTemplateDO = DeploymentTemplateUtil.getInstance().getDeploymentTemplatesDO(uniqueTemplateCriteria);
                List templateVersionsList = DBUtil.getColumnValuesAsList(uniqueTemplateDO.getRows("DeploymentTemplate"), "TEMPLATE_ID");

                // The ID is parsed from its string form, so Integer, Long or numeric-string IDs in
                // the request all work here.
                DataObject templateUsedTaskDO = DeploymentTemplateUtil.getInstance().getTemplateUsedTaskDO(Long.parseLong(templateID.toString()));

                // Priority order: a task with COMMITTED 0 blocks the delete with OSDTEMPLATE0010;
                // else a task with COMMITTED -2 forces hiding; else the versions are deleted only
                // if no deployment detail refers to any of them, and hidden otherwise.
                if (templateUsedTaskDO.getRows("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, 0))
                        .hasNext()) {
                    throw new APIException("OSDTEMPLATE0010");
                } else if (templateUsedTaskDO.getRows("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, 0))
                        .hasNext()) {
                    templatesToHide.addAll(templateVersionsList);
                } else {
                    Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "TEMPLATE_ID"), templateVersionsList.toArray(), 8);
                    if (DeploymentTemplateUtil.getInstance().getTemplatesUsedDeploymentDO(deploymentCriteria).isEmpty()) {
                        templatesToDelete.addAll(templateVersionsList);
                    } else {
                        templatesToHide.addAll(templateVersionsList);
                    }
                }
            }

            // Names come from the requested rows only, hidden and deleted alike, so the event
            // lists every requested template.
            List templateNamesToDelete = DBUtil.getColumnValuesAsList(templateDO.getRows("DeploymentTemplate"), "TEMPLATE_NAME");

            // Hidden versions keep their rows and task links and only get STATUS 0.
            UpdateQuery hideTemplateQuery = new UpdateQueryImpl("DeploymentTemplate");
            hideTemplateQuery.setUpdateColumn("STATUS", 0);
            hideTemplateQuery.setCriteria(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToHide.toArray(), 8));
            OSDCommonUtil.getInstance().getPersistence().update(hideTemplateQuery);

            // Task rows with COMMITTED -1 that point at deleted versions are removed before the
            // template rows themselves.
            OSDCommonUtil.getInstance().getPersistence().delete(
                    new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templatesToDelete.toArray(), 8).and(new Criteria(Column.getColumn(
                            "OSDDeploymentTaskInfo", "COMMITTED"), -1, 0)));

            OSDCommonUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToDelete.toArray(), 8));

            // Success is reported only after the hide, task delete and template delete calls all
            // return.
            deleteResponseMap.put("templateDeleteStatus", Boolean.TRUE);

            logDeploymentTemplateDeletedEvent(templateNamesToDelete, user);
            return deleteResponseMap;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting templates..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * REST form of getTemplateDetails: APIException becomes a WebApplicationException with the
     * error response; other exceptions were already wrapped as GENERIC0005 below.
     */
    public Map getDeploymentTemplateDetails(Long templateID) {
        try {
            return getTemplateDetails(templateID);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Loads the complete template DataObject for one ID and assembles name, disk info, image
     * details and post-deployment actions. If that DataObject has no PostDeploymentActions table,
     * getPostDeploymentActions fails the whole call with OSDTEMPLATE0002.
     */
    public Map getTemplateDetails(Long templateID) throws APIException {
        try {
            DataObject templateDO = DeploymentTemplateUtil.getInstance().getCompleteDeploymentTemplateDO(templateID);

            if (templateDO == null || templateDO.isEmpty()) {
                throw new APIException("OSDTEMPLATE0002");
            }

            Map templateMap = new HashMap();
            templateMap.put("templateName", templateDO.getFirstValue("DeploymentTemplate", "TEMPLATE_NAME"));
            templateMap.put("diskInfo", getDiskInfo(templateDO));
            templateMap.put("imageDetails", imagingService.getImageDetailsForTemplate(templateDO));
            templateMap.put("postDeploymentActions", getPostDeploymentActions(templateDO));
            return templateMap;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting template details..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Rebuilds diskInfo with the same keys addDeploymentTemplateDetails reads from a request. Both
     * DeploymentTemplate and ImagePartitions tables are required, else OSDTEMPLATE0002.
     */
    public Map getDiskInfo(DataObject templateDO) throws APIException {
        try {
            if (templateDO == null || (!templateDO.containsTable("DeploymentTemplate")) || (!templateDO.containsTable("ImagePartitions"))) {
                throw new APIException("OSDTEMPLATE0002");
            }

            Map diskInfoMap = new HashMap();
            diskInfoMap.put("diskNumber", templateDO.getFirstValue("DeploymentTemplate", "TARGET_DISK"));
            // Reverses the create mapping: a stored true becomes action 1 and false becomes 0, and
            // DEPLOYMENT_TYPE 1 becomes isDiskErase true.
            Boolean diskAdjustment = Boolean.parseBoolean(templateDO.getFirstValue("DeploymentTemplate", "TARGET_DISK_ADJUSTMENT").toString());
            diskInfoMap.put("diskAdjustmentAction", diskAdjustment ? 1 : 0);
            int deploymentType = Integer.parseInt(templateDO.getFirstValue("DeploymentTemplate", "DEPLOYMENT_TYPE").toString());
            diskInfoMap.put("isDiskErase", deploymentType == 1 ? Boolean.TRUE : Boolean.FALSE);
            diskInfoMap.put("partitions", imagingService.getPartitionsList(templateDO));
            return diskInfoMap;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting disk info for template..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Turns the stored actions row back into request-style keys with localized labels, and adds
     * domain, OU, profile backup and applications only when their tables are in the DataObject.
     * User accounts are always filled in through the users service.
     */
    public Map getPostDeploymentActions(DataObject templateDO) throws APIException {
        try {
            if (templateDO == null || (!templateDO.containsTable("DeploymentTemplate")) || (!templateDO.containsTable("PostDeploymentActions"))) {
                throw new APIException("OSDTEMPLATE0002");
            }

            Map postDeploymentMap = new HashMap();

            // The four columns are parsed from their string forms; a null value throws and is
            // reported as GENERIC0005.
            Integer machineAction = Integer.parseInt(templateDO.getFirstValue("PostDeploymentActions", "MACHINE_ACTION").toString());

            Integer manualComputerName = Integer.parseInt(templateDO.getFirstValue("PostDeploymentActions", "MANUAL_COMPUTER_NAME").toString());

            Integer sidAction = Integer.parseInt(templateDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString());

            Integer computerSettingOverride = Integer.parseInt(templateDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());

            postDeploymentMap.put("machineAction", machineAction);
            postDeploymentMap.put("machineActionLabel", getMachineActionLabel(machineAction));
            postDeploymentMap.put("assignComputerNameManually", manualComputerName == 1);
            postDeploymentMap.put("sidAction", sidAction);
            postDeploymentMap.put("sidActionLabel", getSIDActionLabel(sidAction));
            // Inverse of the create mapping: COMPUTER_SETTING_OVERRIDE 0 means
            // retainTemplateSettings true, and manual naming is true only for 1.
            postDeploymentMap.put("retainTemplateSettings", computerSettingOverride == 0);

            if (templateDO.containsTable("TargetComputerDetails")) {
                postDeploymentMap.put("computerName", templateDO.getFirstValue("TargetComputerDetails", "SET_COMPUTER_NAME"));
            }

            // Domain details appear only when both the Resource and Credential tables are loaded;
            // the domain and credential IDs come from TargetComputerDetails.
            if (templateDO.containsTable("Resource") && templateDO.containsTable("Credential")) {
                Map domainMap = new HashMap();
                domainMap.put("domainName", templateDO.getFirstValue("Resource", "NAME"));
                domainMap.put("domainID", templateDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID"));
                domainMap.put("isADDomain", templateDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN"));

                domainMap.put("credentialID", templateDO.getFirstValue("TargetComputerDetails", "SET_CREDENTIAL_ID"));
                domainMap.put("credentialName", templateDO.getFirstValue("Credential", "CREDENTIAL_NAME"));
                domainMap.put("credentialUserName", templateDO.getFirstValue("Credential", "CRD_USERNAME"));

                postDeploymentMap.put("domainInfo", domainMap);
            }

            if (templateDO.containsTable("DomainOU")) {
                Map ouMap = new HashMap();
                ouMap.put("ouID", templateDO.getFirstValue("DomainOU", "DOMAIN_OU_ID"));
                ouMap.put("ouName", templateDO.getFirstValue("DomainOU", "OU_LABEL_NAME"));
                ouMap.put("distinguishedName", templateDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME"));

                postDeploymentMap.put("ouInfo", ouMap);
            }

            postDeploymentMap.put("userAccounts", deploymentUsersService.getUserAccountDetails(templateDO));

            if (templateDO.containsTable("USMTBackupDetails")) {
                postDeploymentMap.put("userProfileBackup", usmtBackupService.getUserProfileBackupDetailsForTemplate(templateDO));
            }

            // Unlike the create input, a map with applicationsIDs, the output is a list of maps
            // holding applicationsID and applicationsName for each package.
            if (templateDO.containsTable("OSDPackage")) {
                Iterator<Row> applicationsIte = templateDO.getRows("OSDPackage");

                List applicationsList = new ArrayList();
                while (applicationsIte.hasNext()) {
                    Row applicationsRow = applicationsIte.next();
                    Map applicationMap = new HashMap();
                    applicationMap.put("applicationsID", applicationsRow.get("PACKAGE_ID"));
                    applicationMap.put("applicationsName", applicationsRow.get("PACKAGE_NAME"));
                    applicationsList.add(applicationMap);
                }

                postDeploymentMap.put("applications", applicationsList);
            }
            return postDeploymentMap;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting post deployment details for template..", ex);
            throw new APIException("GENERIC0005", ex.getMessage());
        }
    }

    /**
     * Counts and names the tasks with COMMITTED 0 that use exactly this template ID; the ID must
     * first exist among active templates.
     */
    public Map getDeploymentTemplateMappedTasks(Long templateID) {
        try {
            Map templateToTaskMap = new HashMap();

            validateTemplateID(templateID);

            Criteria templateCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, 0);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, 0));

            DataObject templateUsedTaskDO = DeploymentTemplateUtil.getInstance().getTemplateUsedTaskDO(templateCriteria);

            int taskCount = templateUsedTaskDO.size("OSDDeploymentTaskInfo");
            // A size of -1 from the DataObject is reported as 0.
            templateToTaskMap.put("templateToTaskMappedCount", (taskCount == -1) ? 0 : taskCount);

            List templateToMappedTaskList = new ArrayList();
            Iterator<Row> templateToTaskIte = templateUsedTaskDO.getRows("OSDDeploymentTaskInfo");
            while (templateToTaskIte.hasNext()) {
                templateToMappedTaskList.add(templateToTaskIte.next().get("TASK_NAME"));
            }

            templateToTaskMap.put("templateToTaskMappedDetails", templateToMappedTaskList);

            return templateToTaskMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting template to task mapped details..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Returns the distinct template IDs used by tasks with COMMITTED 0, limited to the given IDs;
     * an empty list drops the ID filter and covers every such task.
     */
    public List getDeploymentTemplatesMappedInTasks(List templateIDList) {
        try {
            List templateToMappedTaskList = new ArrayList();

            Criteria templateCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, 0);
            if (!templateIDList.isEmpty()) {
                templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateIDList.toArray(), 8));
            }

            DataObject templateUsedTaskDO = DeploymentTemplateUtil.getInstance().getTemplateUsedTaskDO(templateCriteria);

            if (!templateUsedTaskDO.isEmpty()) {
                // The HashSet removes duplicates but not order, e.g. task template IDs 5, 5, 7
                // give 5 and 7 in any order.
                templateToMappedTaskList = new ArrayList(new HashSet(DBUtil.getColumnValuesAsList(templateUsedTaskDO.getRows("OSDDeploymentTaskInfo"), "TEMPLATE_ID")));
            }

            return templateToMappedTaskList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting templates mapped to task..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Any exception is logged and not rethrown; a template without post-deployment actions makes
     * postDeploymentRow null, so the tracking call after the event log is skipped.
     */
    private void logDeploymentTemplateCreatedOrModifiedEvent(DataObject templateDO, Boolean isModify, User user) {
        try {
            Row templateRow = templateDO.getRow("DeploymentTemplate");
            Row postDeploymentRow = templateDO.getRow("PostDeploymentActions");

            // The image name is looked up by the template's IMAGE_ID; if no image row comes back
            // the chain throws and no event is logged.
            String imageName = OSDCommonUtil.getInstance().getPersistence()
                    .get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), templateRow.get("IMAGE_ID"), 0))
                    .getFirstValue("ImageDetails", "IMAGE_NAME").toString();

            String i18nKey = isModify ? "osd.deployment.template.TEMPLATE_MODIFIED_EVENT" : "osd.deployment.template.TEMPLATE_CREATED_EVENT";
            // Template name and image name travel as one argument joined by @@@, e.g. "T1@@@Img1".
            Object i18nArgs = templateRow.get("TEMPLATE_NAME") + "@@@" + imageName;
            // Create and modify use different event codes and message keys.
            int eventCode = isModify ? 10030 : 10006;
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);

            Integer sidAction = Integer.parseInt(postDeploymentRow.get("SID_ACTION").toString());

            // Partition deployment means DEPLOYMENT_TYPE 0; the backup state is 1 when a backup
            // link row was added to templateDO, else 0.
            Boolean isPartitionDeployment = Integer.parseInt(templateRow.get("DEPLOYMENT_TYPE").toString()) == 0;

            Integer usmtMigrationState = templateDO.containsTable("USMTBackupToTemplateRel") ? 1 : 0;
            OSDMETrackUtil.getInstance().invokeTemplateCreationMETrackListener(isModify, sidAction, isPartitionDeployment, usmtMigrationState);

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Template created or modified event...", ex);
        }
    }

    /**
     * Joins all requested names with commas, e.g. A and B give "A,B", and logs one delete event;
     * any failure is only logged.
     */
    private void logDeploymentTemplateDeletedEvent(List templateNameList, User user) {
        try {
            StringJoiner templateNames = new StringJoiner(",");

            for (Object templateName : templateNameList) {
                templateNames.add(templateName.toString());
            }

            String i18nKey = "osd.deployment.template.TEMPLATE_DELETED_EVENT";
            Object i18nArgs = templateNames.toString();
            DCEventLogUtil.getInstance().addEvent(10007, user.getName(), null, i18nKey, i18nArgs, false);

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Template deleted event...", ex);
        }
    }

}
