/*
 * Relative URI templates for the deployment resource: DEPLOYMENTS_MODULE is the class-level root
 * and the rest are method paths under it, whose brace segments JAX-RS binds by name.
 */
package com.me.osd.deployment.core;

public class DeploymentAPIPaths {
  public static final String DEPLOYMENTS_MODULE = "osdeployer/deployments";

  public static final String DRIVER_ID = "{driverID}";
  public static final String DRIVER_DETAILS = "drivers/{driverID}";
  public static final String DEPLOYMENT_ID = "{deploymentID}";
  /**
   * With deploymentID 42 this becomes osdeployer/deployments/42/stop.
   */
  public static final String STOP_DEPLOYMENT = "{deploymentID}/stop";
  public static final String FORCE_STOP_DEPLOYMENT = "{deploymentID}/forcestop";
  public static final String DEPLOYMENT_STATUS = "{deploymentID}/status";
  public static final String DEPLOYMENT_LOG_INFO = "{deploymentID}/logs";
  public static final String DEPLOYMENT_LOGS = "{deploymentID}/deploymentLogs";
  public static final String POST_DEPLOYMENT_LOGS = "{deploymentID}/postDeploymentLogs";
  
}
