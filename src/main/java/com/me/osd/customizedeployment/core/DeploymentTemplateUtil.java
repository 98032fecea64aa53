/*
 * Reads deployment-template data through the persistence object from OSDCommonUtil and hands it
 * back as DataObjects. Simple lookups fetch one table by a caller's Criteria, and the
 * active-template lookup narrows one of them. Two methods build join queries: one returns a
 * template's version rows, and one gathers a template with its partitions, post-deployment
 * actions, image and repository data in a single result. Each lookup logs the failure it catches
 * to OSDLogger and returns null, so callers must check for null. The only state is the lazily
 * created single instance.
 */
package com.me.osd.customizedeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.osd.common.utils.OSDCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTemplateUtil {
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    private static DeploymentTemplateUtil deploymentTemplateUtil = null;

    private DeploymentTemplateUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DeploymentTemplateUtil getInstance() {
        deploymentTemplateUtil = deploymentTemplateUtil == null ? new DeploymentTemplateUtil() : deploymentTemplateUtil;
        return deploymentTemplateUtil;
    }

    /**
     * Fetches DeploymentTemplate rows that match the caller's criteria directly from persistence,
     * and returns null instead of an object when the read throws DataAccessException.
     */
    public DataObject getDeploymentTemplatesDO(Criteria criteria) {
        DataObject templateDO = null;
        try {
            templateDO = OSDCommonUtil.getInstance().getPersistence().get("DeploymentTemplate", criteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates DO", e);
        }
        return templateDO;
    }

    public DataObject getActiveDeploymentTemplatesDO(Criteria criteria) {
        DataObject templateDO = null;
        try {
            // This is a condition that STATUS equals 1. It is always applied, and it is combined
            // with the caller's criteria only when the caller passes one.
            Criteria activeTemplatesCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), 0);
            // A null criteria means the caller gave no filter, so only the status condition is
            // used. The reassignment changes only the local parameter.
            criteria = (criteria != null) ? criteria.and(activeTemplatesCriteria) : activeTemplatesCriteria;
            templateDO = getDeploymentTemplatesDO(criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates DO", e);
        }
        return templateDO;
    }

    /**
     * Returns every DeploymentTemplateVersion row whose UNIQUE_TEMPLATE_ID equals that of the
     * template with this TEMPLATE_ID. For example, if template 5 has UNIQUE_TEMPLATE_ID 40, then
     * all version rows carrying 40 come back.
     */
    public DataObject getTemplateVersionDO(Long templateID) {
        DataObject templateVersionDO = null;
        try {
            SelectQuery uniqueTemplateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplateVersion"));
            uniqueTemplateQuery.addJoin(new Join("DeploymentTemplateVersion", "DeploymentTemplate", new String[]{"UNIQUE_TEMPLATE_ID"}, new String[]{"UNIQUE_TEMPLATE_ID"}, 2));
            // Column(null, "*") requests every column of every table in the query, so the
            // DataObject holds rows from both joined tables.
            uniqueTemplateQuery.addSelectColumn(new Column(null, "*"));
            uniqueTemplateQuery.setCriteria(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, 0));
            templateVersionDO = OSDCommonUtil.getInstance().getPersistence().get(uniqueTemplateQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template version DO", e);
        }
        return templateVersionDO;
    }

    /**
     * Builds a TEMPLATE_ID match on OSDDeploymentTaskInfo and delegates to the Criteria overload
     * below. Any exception, including one raised while building the criteria, gives null.
     */
    public DataObject getTemplateUsedTaskDO(Long templateID) {
        DataObject templateUsedTaskDO = null;
        try {
            Criteria templateCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, 0);
            templateUsedTaskDO = getTemplateUsedTaskDO(templateCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template used Task DO", e);
        }
        return templateUsedTaskDO;
    }

    public DataObject getTemplateUsedTaskDO(Criteria templateCriteria) {
        DataObject templateUsedTaskDO = null;
        try {
            templateUsedTaskDO = OSDCommonUtil.getInstance().getPersistence().get("OSDDeploymentTaskInfo", templateCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template used Task DO", e);
        }
        return templateUsedTaskDO;
    }

    /**
     * Uses the same pattern for DeploymentDetails: the caller supplies the whole criteria, and a
     * DataAccessException gives null.
     */
    public DataObject getTemplatesUsedDeploymentDO(Criteria templateCriteria) {
        DataObject templatesUsedDeploymentDO = null;
        try {
            templatesUsedDeploymentDO = OSDCommonUtil.getInstance().getPersistence().get("DeploymentDetails", templateCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template used Deployments DO", e);
        }
        return templatesUsedDeploymentDO;
    }

    /**
     * Loads one template, or every template when templateID is null, into one DataObject. The
     * result also holds its partitions, its post-deployment actions with their domain, credential,
     * USMT, user, OU and package mappings, its image and share repository with branch offices, and
     * its partition settings.
     */
    public DataObject getCompleteDeploymentTemplateDO(Long templateID) {
        DataObject templateDO = null;
        try {
            SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));

            // Each join's first table is either the base table or a table joined above it, so any
            // new join must be placed after the table it hangs from.
            templateQuery.addJoin(new Join("DeploymentTemplate", "DeploymentPartitions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
            templateQuery.addJoin(new Join("DeploymentPartitions", "ImagePartitions", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, 2));

            templateQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));

            templateQuery.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1));
            // TargetComputerDetails.SET_DOMAIN_ID is matched to ManagedDomain.RESOURCE_ID, and
            // from there the query links on to Resource by RESOURCE_ID.
            templateQuery.addJoin(new Join("TargetComputerDetails", "ManagedDomain", new String[]{"SET_DOMAIN_ID"}, new String[]{"RESOURCE_ID"}, 1));
            templateQuery.addJoin(new Join("ManagedDomain", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
            // Credential is reached through SET_CREDENTIAL_ID, not through a column with the same
            // name.
            templateQuery.addJoin(new Join("TargetComputerDetails", "Credential", new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1));

            templateQuery.addJoin(new Join("PostDeploymentActions", "USMTBackupToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1));
            templateQuery.addJoin(new Join("USMTBackupToTemplateRel", "USMTBackupDetails", new String[]{"USMT_BACKUP_ID"}, new String[]{"USMT_BACKUP_ID"}, 1));

            templateQuery.addJoin(new Join("PostDeploymentActions", "UserProfileToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1));
            templateQuery.addJoin(new Join("UserProfileToTemplateRel", "TemplateUsmtUserPassword", new String[]{"USER_PROFILE_MAPPING_ID"}, new String[]{"USER_PROFILE_MAPPING_ID"}, 1));
            templateQuery.addJoin(new Join("UserProfileToTemplateRel", "BackupUserProfileRel", new String[]{"USMT_BACKUP_USER_ID"}, new String[]{"USMT_BACKUP_USER_ID"}, 1));
            templateQuery.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[]{"USER_PROFILE_ID"}, new String[]{"USER_PROFILE_ID"}, 1));

            templateQuery.addJoin(new Join("PostDeploymentActions", "UsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1));
            templateQuery.addJoin(new Join("UsersToTemplateMapping", "DeploymentUsers", new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, 1));

            templateQuery.addJoin(new Join("PostDeploymentActions", "DomainUsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1));
            templateQuery.addJoin(new Join("DomainUsersToTemplateMapping", "DomainUserAccounts", new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, 1));

            templateQuery.addJoin(new Join("PostDeploymentActions", "DomainOUToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1));
            templateQuery.addJoin(new Join("DomainOUToTemplateMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, 1));

            templateQuery.addJoin(new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1));
            templateQuery.addJoin(new Join("PackageToTemplateMapping", "OSDPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1));

            templateQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 1));
            // The image's IMAGE_LOCATION_ID points at a ShareRepository row, and branch offices
            // are reached from that row through ShareRepoToBranchOfficeRel.
            templateQuery.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 1));

            templateQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 1));
            templateQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 1));

            //partition setting
            templateQuery.addJoin(new Join("ImagePartitions", "ShrinkPartitionDetails", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, 1));
            // PartitionSettings rows attach to each DeploymentPartitions row by
            // DEPLOYMENT_PARTITION_ID, while the shrink details above follow the image partition.
            templateQuery.addJoin(new Join("DeploymentPartitions", "PartitionSettings", new String[]{"DEPLOYMENT_PARTITION_ID"}, new String[]{"DEPLOYMENT_PARTITION_ID"}, 1));


            templateQuery.addSelectColumn(new Column(null, "*"));
            // Without an ID no criteria is set, so the query spans all templates with all their
            // related rows.
            if (templateID != null) {
                templateQuery.setCriteria(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, 0));
            }

            templateDO = OSDCommonUtil.getInstance().getPersistence().get(templateQuery);
        } catch (Exception e) {
            // Because the catch is on Exception, any failure while building or running this query
            // is logged and gives null.
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates DO", e);
        }
        return templateDO;
    }
}
