/*
 * Holds the shared names and numeric codes of the deployment API: String constants used as
 * parameter and field names, two driver attribute codes, and a run of integer status codes. The
 * controller binds its deploymentID path variable and logFile query parameter through these names,
 * so DEPLOYMENT_ID must stay equal to the brace name used in DeploymentAPIPaths.
 */
package com.me.osd.deployment.api.v1.service;

public class DeploymentServiceConstants {

  /**
   * Also the {deploymentID} placeholder text in DeploymentAPIPaths; changing one without the other
   * breaks path binding for every endpoint that takes a deployment ID.
   */
  public static final String DEPLOYMENT_ID = "deploymentID";
  
  public static final String DEPLOYMENT_IDS = "deploymentIDs";

  /**
   * Values from here through USER_PROFILE_RESTORE_STATUS are camelCase names, each unique within
   * this class; several come in pairs such as DEPLOYMENT_STATUS and STATUS whose values differ
   * only by the deployment prefix.
   */
  public static final String IS_DEPLOYMENT_STOPPED = "isDeploymentStopped";

  public static final String DEPLOYMENT_DELETE_STATUS = "deploymentDeleteStatus";

  public static final String DEPLOYMENT_TYPE = "deploymentType";

  public static final String DEPLOYMENT_INITIATED_BY = "deploymentInitiatedBy";

  public static final String DEPLOYED_COMPUTER_DETAILS = "deployedComputerDetails";

  public static final String DEPLOYMENT_STATUS = "deploymentStatus";

  public static final String DEPLOYMENT_REMARKS = "deploymentRemarks";
  
  public static final String DEPLOYMENT_READKB_URL = "deploymentReadKBurl";

  public static final String DEPLOYMENT_START_TIME = "deploymentStartTime";

  public static final String DEPLOYMENT_COMPLETED_TIME = "deploymentCompletedTime";

  public static final String DEPLOYMENT_DURATION = "deploymentDuration";

  public static final String IS_COMPUTER_NAME_ASSIGNED = "isComputerNameAssigned";

  public static final String TOTAL_SIZE = "totalSize";

  public static final String COMPLETED_SIZE = "completedSize";

  public static final String COMPLETED_PERCENT = "completedPercent";

  public static final String SPEED = "speed";

  public static final String AVERAGE_SPEED = "averageSpeed";

  public static final String ESTIMATED_TIME = "estimatedTime";

  public static final String STATUS = "status";

  public static final String REMARKS = "remarks";
  
  public static final String READKB_URL= "readKBurl";

  public static final String START_TIME = "startTime";

  public static final String COMPLETED_TIME = "completedTime";

  public static final String DURATION = "duration";

  /**
   * Query parameter name read by both log endpoints of the controller.
   */
  public static final String LOG_FILE = "logFile";

  public static final String IS_DEPLOYMENT_LOG_AVAILABLE = "isDeploymentLogAvailable";

  public static final String DEPLOYMENT_LOG_FILES = "deploymentLogFiles";

  public static final String DEPLOYMENT_LOG_CONTENT = "deploymentLogContent";

  public static final String IS_POST_DEPLOYMENT_LOG_AVAILABLE = "isPostDeploymentLogAvailable";

  public static final String POST_DEPLOYMENT_LOG_FILES = "postDeploymentLogFiles";

  public static final String POST_DEPLOYMENT_LOG_CONTENT = "postDeploymentLogContent";

  /**
   * These four come as folder and file pairs by name, one pair for deployment logs and one for
   * post-deployment logs; each folder value equals the last segment of the matching log path in
   * DeploymentAPIPaths.
   */
  public static final String DEPLOYMENT_LOGS_FOLDER = "deploymentLogs";

  public static final String DEPLOYMENT_LOGS_FILE = "deployment";

  public static final String POST_DEPLOYMENT_LOGS_FOLDER = "postDeploymentLogs";

  public static final String POST_DEPLOYMENT_LOGS_FILE = "osdPatcher";

  public static final String POST_DEPLOYMENT_PROGRESS = "postDeploymentProgress";

  public static final String SID_STATUS = "sidStatus";

  public static final String COMPUTER_NAME_STATUS = "computerNameStatus";

  public static final String DOMAIN_STATUS = "domainStatus";

  public static final String OU_STATUS = "ouStatus";

  public static final String USER_ACCOUNTS_STATUS = "userAccountsStatus";

  public static final String LOCAL_USER_STATUS = "localUserStatus";

  public static final String DOMAIN_USER_STATUS = "domainUserStatus";

  public static final String APPLICATIONS_STATUS = "applicationsStatus";

  public static final String USER_PROFILE_RESTORE_STATUS = "userProfileRestoreStatus";
  
  /**DRIVER ATTRIBUTES**/
  public static final int DRIVER_HARDWARE_ID = 1;
  
  /**
   * Attribute codes 1 and 2 are a numbering of their own; the status codes below reuse the same
   * values with other meanings.
   */
  public static final int DRIVER_COMPATIBLE_ID = 2;

  /**
   * Status codes form one contiguous range from -3 to 20 with no value repeated, so the next free
   * value is 21.
   */
  public static final int TARGET_FAILED_TO_CONNECT = -3;

  public static final int POST_DEPLOYMENT_NOT_STARTED = -2;

  public static final int DEPLOYMENT_NOT_STARTED = -1;

  public static final int DEPLOYMENT_FAILED = 0;

  public static final int DEPLOYMENT_SUCCESS = 1;

  public static final int DEPLOYMENT_IN_PROGRESS = 2;

  public static final int DEPLOYMENT_SCHEDULED = 3;

  public static final int DEPLOYMENT_PAUSED = 4;

  public static final int DEPLOYMENT_STOPPED = 5;

  public static final int POST_DEPLOYMENT_STARTED = 6;

  public static final int POST_DEPLOYMENT_COMPLETED = 7;

  public static final int SETTING_COMPUTER_NAME = 8;

  public static final int ADDING_DOMAIN = 9;

  public static final int CREATING_USER_ACCOUNTS = 10;

  public static final int INSTALLING_DRIVERS = 11;

  public static final int DEPLOYING_PACKAGES = 12;

  public static final int TARGET_CONFLICTS = 13;

  public static final int TARGET_CONNECTED = 14;

  public static final int LICENSE_LIMIT_EXCEEDS = 15;

  public static final int LICENSE_APPROVAL_PENDING = 16;

  public static final int LICENSE_DOWNGRADE_DENIED = 17;

  public static final int SLOW_RESPONSIVE_TARGET = 18;

  public static final int POST_DEPLOYMENT_FAILED = 19;

  public static final int CHANGING_SID = 20;

  /**
   * Literal copy of three codes above, in this order: 1 is DEPLOYMENT_SUCCESS, 0 is
   * DEPLOYMENT_FAILED and 2 is DEPLOYMENT_IN_PROGRESS; because it uses numbers rather than the
   * names, renumbering those constants leaves this array unchanged.
   */
  public static final int[] DEPLOYMENT_STATUS_FILTER = { 1, 0, 2 };
}
