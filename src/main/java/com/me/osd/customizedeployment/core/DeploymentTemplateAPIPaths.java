/*
 * Defines string constants for REST path segments of deployment template resources, under the
 * module base path, with placeholder segments and sub-paths built from them.
 */
package com.me.osd.customizedeployment.core;

public class DeploymentTemplateAPIPaths {
	
	public static final String DEPLOYMENT_TEMPLATE_MODULE= "osdeployer/templates";
	public static final String DEPLOYMENT_TEMPLATE_AVAILABILITY_STATUS = "status";
	public static final String DEPLOYMENT_TEMPLATE_DEFAULT_NAME = "defaultName";
	/**
	 * Segments in braces are placeholders that take a value from the request path.
	 */
	public static final String DEPLOYMENT_TEMPLATE_ID= "{templateID}";
	public static final String DEPLOYMENT_TEMPLATE_NAME= "{templateName}";
	/**
	 * Resolves to "{templateName}/checkName", so the name check sits beneath a template name.
	 */
	public static final String CHECK_DEPLOYMENT_TEMPLATE_NAME= DEPLOYMENT_TEMPLATE_NAME + "/" + "checkName";
	public static final String DISK_ADJUSTMENT_ACTIONS = "diskAdjustmentActions";
	public static final String POST_DEPLOYMENT_MACHINE_ACTIONS = "postDeploymentMachineActions";
	public static final String POST_DEPLOYMENT_SID_ACTIONS = "postDeploymentSIDActions";
	/**
	 * Resolves to "{templateID}/associatedDetails", a sub-path of a single template.
	 */
	public static final String TEMPLATE_ASSOCIATED_DETAILS = DEPLOYMENT_TEMPLATE_ID + "/" + "associatedDetails";
	public static final String ASSOCIATED_TEMPLATES = "associatedTemplates";

}
