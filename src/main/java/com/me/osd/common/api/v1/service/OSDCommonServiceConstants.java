/*
 * Collects string constants for the osd common API service. Most are map and JSON key names for
 * alert, PXE server, secure communication, automatic driver collection and computer-name AD check
 * status flags. The rest are alert cache names, a PXE service name, pieces of the TFTP script
 * command line, log folder parts, tree node keys and error detail keys. All are public static
 * final String literals, so the compiler copies the values into each class that uses them, and a
 * changed value reaches callers only when they are recompiled.
 */
package com.me.osd.common.api.v1.service;

/**
 * Defines the static attribute names and the messages
 * 
 */
public class OSDCommonServiceConstants
   {
    public static final String ALERT_TYPE = "alertType";
    // constants for enabling/disabling alert status
    
    public static final String IS_ALERT_ENABLED = "isAlertEnabled";
    
    /**
     * The enabled and disabled flags are separate keys, so a value stored under one is never found
     * by a lookup of the other.
     */
    public static final String IS_ALERT_DISABLED = "isAlertDisabled";
    
    public static final String IS_PXE_SERVER_RUNNING = "isPXEServerRunning";
    
    public static final String IS_PXE_SERVER_STARTED = "isPXEServerStarted";
    
    /**
     * Running, started and stopped are three distinct keys for the PXE server rather than one
     * state key with three values.
     */
    public static final String IS_PXE_SERVER_STOPPED = "isPXEServerStopped";
       
    // constants for secure communication status
    public static final String SECURE_COMMUNICATION_STATUS = "secureCommunicationStatus";
    
    public static final String IS_SECURE_COMMUNICATION_ENABLED = "isSecureCommunicationEnabled";
    
    public static final String IS_SECURE_COMMUNICATION_DISABLED = "isSecureCommunicationDisabled";
    
    // constants for Automatic Driver Collection
    public static final String AUTOMATIC_DRIVER_COLLECTION_STATUS = "automaticDriverCollectionStatus";

    public static final String IS_AUTOMATIC_DRIVER_COLLECTION_ENABLED = "isAutomaticDriverCollectionEnabled";

    public static final String IS_AUTOMATIC_DRIVER_COLLECTION_DISABLED = "isAutomaticDriverCollectionDisabled";

    // constants for Computer AD Check
    public static final String COMPUTER_AD_CHECK_STATUS = "computerNameADCheckStatus";

    public static final String IS_COMPUTER_AD_CHECK_ENABLED = "isComputerNameADCheckEnabled";

    public static final String IS_COMPUTER_AD_CHECK_DISABLED = "isComputerNameADCheckDisabled";

    /**
     * These are upper-case parameter names, unlike the camelCase status keys above;
     * AUTOMATIC_DRIVER_COLLECTION_PARAM and AUTOMATIC_DRIVER_COLLECTION_STATUS hold different
     * strings and are not interchangeable.
     */
    public static final String AUTOMATIC_DRIVER_COLLECTION_PARAM = "AUTOMATIC_DRIVER_COLLECTION";

    public static final String COMPUTER_AD_CHECK_PARAM = "COMPUTER_AD_CHECK";
    
    public static final String SERVER_IP_ADDRESS = "serverIPAddress";
    
    public static final String IS_SERVER_INFO_UPDATED = "isServerInfoUpdated";
    
    public static final String IS_CREDENTIAL_ERROR = "isCredentialError";
    
    public static final String IS_NETWORK_ERROR = "isNetworkError";
    
    public static final String IS_LICENSE_RETIRED = "isLicenseRetired";
    
    public static final String PAGE_CLICK = "pageClick";
    
    public static final String IS_PAGE_CLICK_ADDED = "isPageClickAdded";
    
    /**
     * Readers must match the string values, not the constant names: APPLICATION_ALERT holds
     * "applicationDelete" and DEPLOYMENT_STATUS_ALERT holds "deploymentDelete".
     */
    public static final String IMAGE_DELETE_ALERT = "imageDelete";
    
    public static final String TEMPLATE_DELETE_ALERT = "templateDelete";
    
    public static final String APPLICATION_ALERT = "applicationDelete";
    
    public static final String DEPLOYMENT_STATUS_ALERT = "deploymentDelete";
    
    /**
     * Cache names are upper-case, and for the application alert the value differs from the
     * constant name: APPLICATION_ALERT_CACHE is "SOFTWARE_PACKAGE_ALERT_CACHE".
     */
    public static final String IMAGE_DELETE_ALERT_CACHE = "IMAGE_DELETE_ALERT_CACHE";
    
    public static final String TEMPLATE_DELETE_ALERT_CACHE = "TEMPLATE_DELETE_ALERT_CACHE";
    
    public static final String APPLICATION_ALERT_CACHE = "SOFTWARE_PACKAGE_ALERT_CACHE";
    
    public static final String DEPLOYMENT_STATUS_ALERT_CACHE = "DEPLOYMENT_STATUS_ALERT_CACHE";

    /**
     * The PXE server's service name is kept as exact text including spaces, so any lookup by this
     * name must use it unchanged.
     */
    public static final String PXE_SERVER_SERVICE_NAME = "ManageEngine OS Deployer PXE Server";
    
    // osd flags
    public static final String START_OPTION = " -t";

    /**
     * Both options begin with a space, so they can be appended straight to a command; appended to
     * TFTP_BAT_RUN_COMMAND, START_OPTION gives "cmd /c osd-tftp.bat -t".
     */
    public static final String STOP_OPTION = " -p";
    
    // command to run the TFTP bat file
    public static final String TFTP_BAT_RUN_COMMAND = "cmd /c osd-tftp.bat";
    
    /**
     * These path parts carry no separators, so a caller must join the two folder names itself and
     * add LOG_FILE_EXTENSION, which already includes its leading dot.
     */
    public static final String LOGS_FOLDER = "logs";
    public static final String OSD_LOGS_FOLDER = "osDeployer";
    public static final String LOG_FILE_EXTENSION = ".log";
    

	/**
	 * Keys for a node entry: its selected state, whether it can be selected or expanded, and its
	 * properties and data under their own keys.
	 */
	public static final String IS_SELECTED = "isSelected";
	public static final String SELECTABLE = "selectable";
	public static final String EXPANDABLE = "expandable";
	public static final String PROPERTIES = "properties";
	public static final String DATA = "data";

    public static final String FIELDS = "fields";
    public static final String DOWNLOAD_TOKEN = "downloadToken";
    /**
     * Error details come as two parallel triples, internal and system, each with an error code, a
     * module and a line number key.
     */
    public static final String INTERNAL_ERROR_CODE = "internalErrorCode";
    public static final String INTERNAL_MODULE = "internalModule";
    public static final String INTERNAL_LINE_NUMBER = "internalLineNumber";
    public static final String SYSTEM_ERROR_CODE = "systemErrorCode";
    public static final String SYSTEM_MODULE = "systemModule";
    public static final String SYSTEM_LINE_NUMBER = "systemLineNumber";
   }
