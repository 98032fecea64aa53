/*
 * Defines media type strings that label the JSON bodies of deployment template requests and
 * responses. Each string names one kind of payload, such as a status, a name, a list of IDs or a
 * list of actions, and ends in ".v1+json", so the format version is part of the type. A client and
 * a handler agree on a body only when both use the same string.
 */
package com.me.osd.customizedeployment.core;

public class DeploymentTemplateMimeTypes {
	
	/**
	 * Used for the availability status body served at the status path.
	 */
	public static final String DEPLOYMENT_TEMPLATE_STATUS_JSON = "application/deploymentTemplateStatus.v1+json";
	public static final String DEPLOYMENT_TEMPLATE_DEFAULT_NAME_JSON = "application/defaultDeploymentTemplateName.v1+json";
	public static final String DEPLOYMENT_TEMPLATE_NAME_AVAILABILITY_JSON = "application/deploymentTemplateNameAvailability.v1+json";
	public static final String DEPLOYMENT_TEMPLATE_CREATED_STATUS_JSON = "application/deploymentTemplateCreatedStatus.v1+json";
	public static final String DEPLOYMENT_TEMPLATE_MODIFIED_STATUS_JSON = "application/deploymentTemplateModifiedStatus.v1+json";
	public static final String DEPLOYMENT_TEMPLATE_DELETED_STATUS_JSON = "application/deploymentTemplateDeletedStatus.v1+json";
	/**
	 * The plural form is distinct from the single-template deleted status, so bulk and single
	 * deletions carry different types.
	 */
	public static final String DEPLOYMENT_TEMPLATES_DELETED_STATUS_JSON = "application/deploymentTemplatesDeletedStatus.v1+json";
	public static final String DEPLOYMENT_TEMPLATE_DETAILS_JSON = "application/deploymentTemplateDetails.v1+json";
	public static final String DEPLOYMENT_TEMPLATE_JSON= "application/deploymentTemplates.v1+json";
	public static final String DISK_ADJUSTMENT_ACTIONS_JSON = "application/diskAdjustmentActions.v1+json";
	public static final String POST_DEPLOYMENT_MACHINE_ACTIONS_JSON = "application/postDeploymentMachineActions.v1+json";
	public static final String POST_DEPLOYMENT_SID_ACTIONS_JSON = "application/postDeploymentSIDActions.v1+json";
	/**
	 * Labels a body that holds several template IDs at once.
	 */
	public static final String DEPLOYMENT_TEMPLATE_MULTIPLE_ID_JSON = "application/deploymentTemplateIDs.v1+json";
	/**
	 * Pairs with the associatedDetails path.
	 */
	public static final String TEMPLATE_ASSOCIATED_DETAILS_JSON = "application/deploymentTemplateAssociatedDetails.v1+json";

}
