package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.server.constants.OSDConstants;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles status reports for post-deployment tasks and writes the results into the deployment
 * tables. Each handler works on the rows passed in or loaded by deployment ID, and the caller
 * persists the deployment row.
 */
public class OSDAgentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Reads the report, dispatches on TASK_ID and saves the updated deployment row. All
     * exceptions, including a missing key or a non-numeric value, are logged and swallowed here,
     * so the caller never sees a failure and nothing is saved for that report.
     */
    public void processPatcherStatusJSON(Hashtable<String, Object> patcherStatusHash) throws Exception {
        try {
            // Every key read before the dispatch is required. A missing key gives a
            // NullPointerException from toString(), which drops the whole report.
            int patcherTaskID = Integer.parseInt(patcherStatusHash.get("TASK_ID").toString());
            int taskStatus = Integer.parseInt(patcherStatusHash.get("TASK_STATUS").toString());
            String remarks = patcherStatusHash.get("MESSAGE").toString();
            int systemErrorCode = Integer.parseInt(patcherStatusHash.get("SYSTEM_ERROR_CODE").toString());
            int internalErrorCode = Integer.parseInt(patcherStatusHash.get("INTERNAL_ERROR_CODE").toString());
            String macAddress = patcherStatusHash.get("MAC_ADDRESS").toString();
            Long macAddressId = OSDUtil.getInstance().getMACAddressID(macAddress);
            // An unknown MAC address is registered on the spot, so the deployment lookup below
            // always gets an ID.
            if (macAddressId == null) {
                macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress, OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
            }
            Long timestamp = Long.valueOf(patcherStatusHash.get("TIMESTAMP").toString());
            // -1 is passed when the report carries no DEPLOYMENT_ID, leaving the lookup to rely on
            // the MAC address and timestamp.
            Long deploymentId = -1L;
            if (patcherStatusHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(patcherStatusHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(macAddressId, timestamp, deploymentId);
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            Long deploymentID = (Long)deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
            Long templateID = (Long)deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID");
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateID);
            // Reports are applied only when the template has post-deployment work or the override
            // preference is 1. Otherwise the report is ignored without any save.
            if (templateOverride == 1 || postDeploymentDO.containsTable("TargetComputerDetails") || postDeploymentDO.containsTable("UsersToTemplateMapping") || postDeploymentDO.containsTable("DeploymentDrivers") || postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                // Task 5 is the overall post-deployment progress report. Tasks 1 to 3 update a
                // sub-task and set the deployment status in the called methods or inline. Tasks 4,
                // 6 and 8 are also gated on their template table being present.
                if (patcherTaskID == 5) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Post Deployment...");
                    deploymentRow = processPostDeploymentJSON(taskStatus, deploymentRow, macAddress);
                    OSDMETrackUtil.getInstance().invokeMachineSettingsListener(3, null);
                } else if (patcherTaskID == 1) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Computer Name Change...");
                    deploymentRow = processComputerNameChangeJSON(deploymentRow, taskStatus, deploymentID, remarks, systemErrorCode, internalErrorCode);
                } else if (patcherTaskID == 2) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Domain Change...");
                    deploymentRow = processDomainChangeJSON(deploymentRow, taskStatus, deploymentID, remarks, systemErrorCode, internalErrorCode);
                } else if (patcherTaskID == 3) {
                    this.osdLogger.log(Level.INFO, "Received JSON for adding User Accounts...");
                    // IS_DOMAIN_USER chooses the key set: domain users are matched by
                    // DEPLOYMENT_USER_ID, local users by USER_NAME plus GROUP_NAME.
                    int isDomainUser = Integer.parseInt(patcherStatusHash.get("IS_DOMAIN_USER").toString());
                    if (isDomainUser == 1) {
                        processDomainUserAccountJSON(taskStatus, deploymentID, remarks, Long.parseLong(patcherStatusHash.get("DEPLOYMENT_USER_ID").toString()), systemErrorCode, internalErrorCode);
                    } else {
                        processUserAccountJSON(taskStatus, deploymentID, remarks, patcherStatusHash.get("USER_NAME").toString(), patcherStatusHash.get("GROUP_NAME").toString(), systemErrorCode, internalErrorCode);
                    }
                    // The deployment status is set to 10 whatever the account task status is,
                    // including failure.
                    deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(10));
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.ADDING_USER_ACCOUNTS", new Object[0]));
                } else if (patcherTaskID == 4 && postDeploymentDO.containsTable("DeploymentDrivers")) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Driver Installation...");
                    processDriverInstallationJSON(taskStatus, deploymentID);
                    deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(11));
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_DRIVERS", new Object[0]));
                } else if (patcherTaskID == 6 && postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                    this.osdLogger.log(Level.INFO, "Received JSON for Package Installation...");
                    // PACKAGE_ID is matched against DEPLOYMENT_PACKAGE_ID in PDPackageManagement.
                    processPackageJSON(taskStatus, deploymentID, remarks, Long.valueOf(Long.parseLong(patcherStatusHash.get("PACKAGE_ID").toString())), systemErrorCode, internalErrorCode);
                    deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(12));
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]));
                } else if (patcherTaskID == 8 && postDeploymentDO.containsTable("DomainOUToTemplateMapping")) {
                    this.osdLogger.log(Level.INFO, "Received JSON for OU Addition...");
                    processOUJSON(taskStatus, deploymentID, remarks, systemErrorCode, internalErrorCode);
                    // A completed OU task (status 4) also runs the domain-change completion, so
                    // the deployment moves on to the computer-name stage.
                    if (taskStatus == 4) {
                        deploymentRow = processDomainChangeJSON(deploymentRow, taskStatus, deploymentID, remarks, systemErrorCode, internalErrorCode);
                    }
                }
                // An unrecognised task ID, or a gated task whose table is absent, falls through to
                // here and still saves the row unchanged.
                deploymentDO.updateRow(deploymentRow);
                // Reads the row back from the data object so the current-targets table gets the
                // updated values.
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));
                OSDUtil.getInstance().getPersistence().update(deploymentDO);
            }
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processPatcherStatusJSON", e);
        }
    }

    /**
     * Task status 1 marks post-deployment in progress and 5 marks it done. Any other status
     * returns the row untouched. Errors are logged and rethrown, unlike the other handlers.
     */
    public Row processPostDeploymentJSON(int taskStatus, Row deploymentRow, String macAddress) throws Exception {
        try {
            if (taskStatus == 1) {
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(6));
                // -1 means the start time is not yet recorded. Only the first in-progress report
                // stamps it, so repeats keep the original start.
                if (Long.parseLong(deploymentRow.get("PD_START_TIME").toString()) == -1L) {
                    deploymentRow.set("PD_START_TIME", Long.valueOf(System.currentTimeMillis()));
                }
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS", new Object[0]));
            } else if (taskStatus == 5) {
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(7));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_COMPLETED", new Object[0]));
                Properties listenerProperties = new Properties();
                listenerProperties.put("MAC_ADDRESS", macAddress);
                // This is the status just set above (7), so listeners see the completed state.
                listenerProperties.put("DEPLOYMENT_STATUS", deploymentRow.get("DEPLOYMENT_STATUS"));
                invokeDeploymentListeners(listenerProperties, 0);
                // The image is resolved from the template so the success event carries the OS
                // type, architecture, location and name.
                Long templateId = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
                Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                OSDMETrackUtil.getInstance().invokePostDeploymentSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), (Long)imageHash.get("IMAGE_LOCATION_ID"), imageHash.get("OS_NAME").toString());
            }
            return deploymentRow;
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processPostDeploymentJSON", e);
            throw e;
        }
    }

    /**
     * Task status 1 is in progress, 4 is completed and 3 is failed, mapped to row STATUS 2, 1 and
     * 0. Both completion and failure move the deployment to status 12, the package stage, so a
     * failed rename does not stop later steps. Errors are logged and swallowed, and the row is
     * returned as it stands.
     */
    public Row processComputerNameChangeJSON(Row deploymentRow, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject computerNameChangeDO = OSDDeploymentUtil.getInstance().getComputerNameChangeDO(deploymentID);
            Row computerNameChangeRow = computerNameChangeDO.getFirstRow("PDComputerNameChange");
            // Any other task status leaves both rows unchanged, but the sub-task row is still
            // saved below.
            if (taskStatus == 1) {
                computerNameChangeRow.set("STATUS", Integer.valueOf(2));
                computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(8));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]));
            } else if (taskStatus == 4) {
                computerNameChangeRow.set("STATUS", Integer.valueOf(1));
                computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(12));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("COMPUTER_NAME_CHANGE_");
            } else if (taskStatus == 3) {
                computerNameChangeRow.set("STATUS", Integer.valueOf(0));
                computerNameChangeRow.set("REMARKS", remarks);
                computerNameChangeRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                computerNameChangeRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(12));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("COMPUTER_NAME_CHANGE_", systemErrorCode, internalErrorCode);
            }
            computerNameChangeDO.updateRow(computerNameChangeRow);
            OSDUtil.getInstance().getPersistence().update(computerNameChangeDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processComputerNameChangeJSON", e);
        }
        return deploymentRow;
    }

    /**
     * Same status mapping as the computer-name change. Completion or failure moves the deployment
     * to status 8, the computer-name stage, which is why the OU handler reuses this method.
     */
    public Row processDomainChangeJSON(Row deploymentRow, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject domainChangeDO = OSDDeploymentUtil.getInstance().getDomainChangeDO(deploymentID);
            Row domainChangeRow = domainChangeDO.getFirstRow("PDDomainChange");
            if (taskStatus == 1) {
                domainChangeRow.set("STATUS", Integer.valueOf(2));
                domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(9));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN", new Object[0]));
            } else if (taskStatus == 4) {
                domainChangeRow.set("STATUS", Integer.valueOf(1));
                domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(8));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("DOMAIN_CHANGE_");
            } else if (taskStatus == 3) {
                domainChangeRow.set("STATUS", Integer.valueOf(0));
                domainChangeRow.set("REMARKS", remarks);
                domainChangeRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                domainChangeRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                deploymentRow.set("DEPLOYMENT_STATUS", Integer.valueOf(8));
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) + ", " + I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("DOMAIN_CHANGE_", systemErrorCode, internalErrorCode);
            }
            domainChangeDO.updateRow(domainChangeRow);
            OSDUtil.getInstance().getPersistence().update(domainChangeDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDomainChangeJSON", e);
        }
        return deploymentRow;
    }

    /**
     * The local account row is found in two steps. First the user ID is looked up by name and
     * group, then the PDUserManagement row with that ID is taken from this deployment's data. A
     * name and group with no match makes the lookups fail, and the error is only logged.
     */
    public void processUserAccountJSON(int taskStatus, Long deploymentID, String remarks, String userName, String groupName, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject userAccountsDO = OSDDeploymentUtil.getInstance().getUserAccountsDO(deploymentID);
            Criteria userAccountCriteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, 0);
            userAccountCriteria = userAccountCriteria.and(new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, 0));
            Long userAccountID = (Long)OSDDeploymentUtil.getInstance().getDeploymentUsersDO(userAccountCriteria).getFirstValue("DeploymentUsers", "DEPLOYMENT_USER_ID");
            Row userAccountRow = userAccountsDO.getRow("PDUserManagement", new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_USER_ID"), userAccountID, 0));
            // Status mapping matches the other sub-tasks: 1 is in progress, 4 is completed, 3 is
            // failed with the agent's remarks and error codes.
            if (taskStatus == 1) {
                userAccountRow.set("STATUS", Integer.valueOf(2));
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
            } else if (taskStatus == 4) {
                userAccountRow.set("STATUS", Integer.valueOf(1));
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("LOCAL_USER_");
            } else if (taskStatus == 3) {
                userAccountRow.set("STATUS", Integer.valueOf(0));
                userAccountRow.set("REMARKS", remarks);
                userAccountRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                userAccountRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("LOCAL_USER_", systemErrorCode, internalErrorCode);
            }
            userAccountsDO.updateRow(userAccountRow);
            OSDUtil.getInstance().getPersistence().update(userAccountsDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processUserAccountJSON", e);
        }
    }

    /**
     * The domain account is addressed directly by DOMAIN_USER_ACCOUNT_ID, taken from the report's
     * DEPLOYMENT_USER_ID. Errors are logged and swallowed.
     */
    public void processDomainUserAccountJSON(int taskStatus, Long deploymentID, String remarks, Long userAccountID, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject userAccountsDO = OSDDeploymentUtil.getInstance().getDomainUserAccountsDO(deploymentID);
            Row userAccountRow = userAccountsDO.getRow("PDDomainUserManagement", new Criteria(Column.getColumn("PDDomainUserManagement", "DOMAIN_USER_ACCOUNT_ID"), userAccountID, 0));
            if (taskStatus == 1) {
                userAccountRow.set("STATUS", Integer.valueOf(2));
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
            } else if (taskStatus == 4) {
                userAccountRow.set("STATUS", Integer.valueOf(1));
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("DOMAIN_USER_");
            } else if (taskStatus == 3) {
                userAccountRow.set("STATUS", Integer.valueOf(0));
                userAccountRow.set("REMARKS", remarks);
                userAccountRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                userAccountRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("DOMAIN_USER_", systemErrorCode, internalErrorCode);
            }
            userAccountsDO.updateRow(userAccountRow);
            OSDUtil.getInstance().getPersistence().update(userAccountsDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDomainUserAccountJSON", e);
        }
    }

    /**
     * The package row is matched on DEPLOYMENT_PACKAGE_ID within this deployment's package data.
     * It uses the same status mapping as the other sub-tasks, and errors are logged and swallowed.
     */
    public void processPackageJSON(int taskStatus, Long deploymentID, String remarks, Long packageID, int systemErrorCode, int internalErrorCode) throws Exception {
        try {
            DataObject packagesDO = OSDDeploymentUtil.getInstance().getPackagesDO(deploymentID);
            Row packageRow = packagesDO.getRow("PDPackageManagement", new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID"), packageID, 0));
            if (taskStatus == 1) {
                packageRow.set("STATUS", Integer.valueOf(2));
                packageRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
            } else if (taskStatus == 4) {
                packageRow.set("STATUS", Integer.valueOf(1));
                packageRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("PACKAGE_");
            } else if (taskStatus == 3) {
                packageRow.set("STATUS", Integer.valueOf(0));
                packageRow.set("REMARKS", remarks);
                packageRow.set("SYSTEM_ERROR_CODE", Integer.valueOf(systemErrorCode));
                packageRow.set("INTERNAL_ERROR_CODE", Integer.valueOf(internalErrorCode));
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("PACKAGE_", systemErrorCode, internalErrorCode);
            }
            packagesDO.updateRow(packageRow);
            OSDUtil.getInstance().getPersistence().update(packagesDO);
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processPackageJSON", e);
        }
    }
}
