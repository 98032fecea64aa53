/*
 * Vendor media types of the form application/<name>.v1+json that tag each deployment endpoint's
 * body, so the API version sits in the type rather than the path.
 */
package com.me.osd.deployment.core;

public class DeploymentMimeTypes {
	
  public static final String DEPLOYMENT_DRIVER_DETAILS_JSON = "application/deploymentDriverDetails.v1+json";

  /**
   * Shared by the stop, force-stop and is-stopped endpoints.
   */
  public static final String STOP_DEPLOYMENT_JSON = "application/deploymentStoppedStatus.v1+json";

  public static final String DELETE_DEPLOYMENT_JSON = "application/deploymentDeleteStatus.v1+json";

  public static final String DEPLOYMENT_MULTIPLE_ID_JSON = "application/deploymentIDs.v1+json";

  public static final String DEPLOYMENT_DETAILS_JSON = "application/deploymentDetails.v1+json";

  public static final String DEPLOYMENT_STATUS_JSON = "application/deploymentStatus.v1+json";

  public static final String DEPLOYMENT_LOG_INFO_JSON = "application/deploymentLogInfo.v1+json";

  public static final String DEPLOYMENT_LOGS_JSON = "application/deploymentLogs.v1+json";

  public static final String POST_DEPLOYMENT_LOGS_JSON = "application/postDeploymentLogs.v1+json";
}
