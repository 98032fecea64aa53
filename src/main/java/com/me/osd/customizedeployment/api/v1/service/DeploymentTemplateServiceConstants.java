/*
 * Defines string keys and small integer codes for deployment templates. Each group of codes (disk
 * adjustment, machine action, SID action, deployment preference, partition preference) has an
 * AVAILABLE_ or PREFERENCES array listing its valid values. The exception is the computer-name
 * codes at the end, which have no such array.
 */
package com.me.osd.customizedeployment.api.v1.service;

public class DeploymentTemplateServiceConstants {
	public static final String IS_TEMPLATE_CREATED = "isTemplateCreated";
	public static final String DEFAULT_TEMPLATE_NAME = "defaultTemplateName";

	public static final String IS_TEMPLATE_NAME_AVAILABLE = "isTemplateNameAvailable";

	public static final String TEMPLATE_NAME = "templateName";
	public static final String TEMPLATE_ID = "templateID";
	public static final String TEMPLATE_IDS = "templateIDs";
	public static final String IS_DISK_ERASE = "isDiskErase";
	public static final String IS_PARTITION_OVERWRITE = "isPartitionOverwrite";
	public static final String POST_DEPLOYMENT_ACTIONS = "postDeploymentActions";
	public static final String RETAIN_TEMPLATE_SETTINGS = "retainTemplateSettings";
	public static final String ASSIGN_COMPUTER_NAME_MANUALLY = "assignComputerNameManually";
	public static final String TEMPLATE_CREATED_STATUS = "templateCreatedStatus";
	public static final String TEMPLATE_MODIFIED_STATUS = "templateModifiedStatus";
	public static final String TEMPLATE_DELETE_STATUS = "templateDeleteStatus";
	public static final String TEMPLATE_TO_TASK_MAPPED_COUNT = "templateToTaskMappedCount";
	public static final String TEMPLATE_TO_TASK_MAPPED_DETAILS = "templateToTaskMappedDetails";

	public static final String DISK_ADJUSTMENT_ACTION = "diskAdjustmentAction";
	public static final String DISK_ADJUSTMENT_ACTION_LABEL = "diskAdjustmentActionLabel";

	public static final String MACHINE_ACTION = "machineAction";
	public static final String MACHINE_ACTION_LABEL = "machineActionLabel";

	public static final String SID_ACTION = "sidAction";
	public static final String SID_ACTION_LABEL = "sidActionLabel";
	
	public static final String TEMPLATE_SUFFIX = "template-suffix";
	public static final String TEMPLATE_NAME_PREFIX = "Template";
	/**
	 * Codes are only unique within their own group. The value 0 means disable here, retain in the
	 * SID group, partition in the deployment group and new partition in the partition group.
	 * Always compare a value against its own group's constants.
	 */
	public static final int DISABLE_DISK_ADJUSTMENT = 0;
	public static final int ENABLE_DISK_ADJUSTMENT = 1;
	/**
	 * The array order is {1, 0}, enable before disable, so it does not follow numeric order. Code
	 * that relies on position would see enable first.
	 */
	public static final int[] AVAILABLE_DISK_ADJUSTMENT_ACTIONS = { ENABLE_DISK_ADJUSTMENT, DISABLE_DISK_ADJUSTMENT };

	public static final int SHUTDOWN_MACHINE_ACTION = 1;
	public static final int RESTART_MACHINE_ACTION = 2;
	public static final int[] AVAILABLE_MACHINE_ACTIONS = { SHUTDOWN_MACHINE_ACTION, RESTART_MACHINE_ACTION };
	
	public static final int RETAIN_SID_ACTION = 0;
	public static final int GENERATE_UNIQUE_SID_ACTION = 1;
	public static final int[] AVAILABLE_SID_ACTIONS = { RETAIN_SID_ACTION, GENERATE_UNIQUE_SID_ACTION };

	public static final int DISK_DEPLOYMENT = 1;
	/**
	 * Disk is 1 and partition is 0, the reverse of the 0/1 order used by the partition and SID
	 * groups. DEPLOYMENT_PREFERENCES therefore reads {1, 0}.
	 */
	public static final int PARTITION_DEPLOYMENT = 0;
	public static final int[] DEPLOYMENT_PREFERENCES = { DISK_DEPLOYMENT, PARTITION_DEPLOYMENT };

	public static final int DEPLOY_AS_NEW_PARTITION = 0;
	public static final int OVERWRITE_PARTITION = 1;
	/**
	 * Lists {0, 1}, new partition before overwrite, matching numeric order.
	 */
	public static final int[] PARTITION_DEPLOYMENT_PREFERENCES = { DEPLOY_AS_NEW_PARTITION, OVERWRITE_PARTITION };

	/**
	 * These two codes, 0 and 1, have no companion array, unlike every group above.
	 */
	public static final int ASSIGN_COMPUTER_NAME_FROM_SETTINGS = 0;
	public static final int ASSIGN_COMPUTER_NAME_DURING_DEPLOYMENT = 1;
	
}
